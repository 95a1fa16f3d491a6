package storage

import android.os.Environment
import android.os.StatFs

/** Free and total bytes of the file system holding a path, read from StatFs each time. */
class StorageInfoProvider {

    fun getFreeStorageBytesForPath(path: String): Long = StatFs(path).freeBytes

    fun getTotalStorageBytesForPath(path: String): Long = StatFs(path).totalBytes

    companion object {

        /** Applies [f] to the path of the data directory. */
        @JvmStatic
        fun forDataDirectory(f: (String) -> Long?): Long? = f(Environment.getDataDirectory().path)
    }
}
