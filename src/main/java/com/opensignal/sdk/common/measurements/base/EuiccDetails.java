/*
 * Carries the eSIM manager, telephony manager, SDK level and package manager together as public
 * final fields fixed at construction. The constructor stores its arguments without checks, so a
 * null passes straight through to whatever reads the fields.
 */
package com.opensignal.sdk.common.measurements.base;

import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.telephony.euicc.EuiccManager;

import device.DeviceSdk;

/** What the eSIM reading needs, each of which may be missing. */
public final class EuiccDetails {

    public final EuiccManager euiccManager;
    public final TelephonyManager telephonyManager;
    public final DeviceSdk deviceSdk;
    public final PackageManager packageManager;

    public EuiccDetails(
            EuiccManager euiccManager,
            TelephonyManager telephonyManager,
            DeviceSdk deviceSdk,
            PackageManager packageManager
    ) {
        this.euiccManager = euiccManager;
        this.telephonyManager = telephonyManager;
        this.deviceSdk = deviceSdk;
        this.packageManager = packageManager;
    }
}
