package com.solrevio.cool.cool;

public final class Manifest {

    public static final class permission {
        /**
         * Must stay equal to CoolAction.PERMISSION_RCV.
         */
        public static final String me = "wzm.android.permission.send.me";
    }
}
