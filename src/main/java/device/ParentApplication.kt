package device

import android.content.Context
import android.content.pm.PackageInfo

/** The host app that the SDK runs inside. */
class ParentApplication(val context: Context) {

    private fun packageInfo(): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    fun versionCode(): Long = packageInfo().longVersionCode

    fun versionName(): String? = packageInfo().versionName
}
