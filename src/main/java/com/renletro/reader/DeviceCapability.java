package com.renletro.reader;

import android.os.Build;

/**
 * How ConnectThread opens its RFCOMM socket on this device, decided from its Android version.
 */
class DeviceCapability {

    /** Before Android 2.0 (API 5) there is no service-record lookup: use the fixed channel. */
    static boolean shouldUseFixChannel() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }

    /** Insecure service-record sockets exist from API 10 on; before that only secure ones. */
    static boolean shouldUseSecure() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
    }
}
