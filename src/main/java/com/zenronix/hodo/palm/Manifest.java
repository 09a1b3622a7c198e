package com.zenronix.hodo.palm;

public final class Manifest {
    public static final class permission {
        /**
         * Generated from the manifest, so this value must match the permission declared there.
         */
        public static final String palm="getui.permission.GetuiService.com.zenronix.hodo.palm";
    }
}
