/*
 * Pairs each runtime permission the app relies on with a string resource id giving the reason, all
 * kept in one static table. checkPermissions walks that table in order and stops at the first
 * permission not granted for the given context.
 */
package fr.evvizo.android.mobileconf.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import fr.evvizo.android.mobileconf.R;

public class PermissionTable {

    public String androidPermission;
    /**
     * String resource id from R, not the text itself.
     */
    public int reason;

    PermissionTable(String androidPermission, int reason) {
        this.androidPermission = androidPermission;
        this.reason = reason;
    }

    // Permissions the app needs, each with the string resource explaining why.
    public static final PermissionTable[] permissionTable = new PermissionTable[] {
            new PermissionTable(Manifest.permission.READ_PHONE_STATE, R.string.perm_sim_access),
            new PermissionTable(Manifest.permission.SEND_SMS, R.string.perm_SMS),
    };

    public static boolean checkPermissions(Context context) {
        // True only when every permission in the table is granted.

        for (int i = 0; i < PermissionTable.permissionTable.length; i++) {
            // An empty table would skip the loop and report true.
            if (ContextCompat.checkSelfPermission(context, PermissionTable.permissionTable[i].androidPermission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
