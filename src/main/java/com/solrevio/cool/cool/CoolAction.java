/*
 * Holds one public, non-final permission name string with the same text as Manifest.permission.me.
 */
package com.solrevio.cool.cool;

public class CoolAction {
    public static String PERMISSION_RCV = "wzm.android.permission.send.me";
}
