/*
 * Boot-completed receiver that continues the setup begun in MainActivity using the same default
 * preferences. A pending carrier privilege request (cp_install 1) becomes 2, which lets the
 * activity ask again if privileges are still missing. If "state" is not yet 2 and privileges are
 * now present, it runs setupApn. A null result counts as success, so it stores 2 and shows a
 * toast.
 */
package fr.evvizo.android.mobileconf.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import fr.evvizo.android.common.carrierprivileges.CarrierPrivilegesUtils;
import fr.evvizo.android.common.carrierprivileges.Utils;
import fr.evvizo.android.common.log.Logger;
import fr.evvizo.android.mobileconf.R;

public class Receiver extends BroadcastReceiver {
    private static final Logger logger = Logger.getLogger(Receiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("onReceive !");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            CarrierPrivilegesUtils mCPU = new CarrierPrivilegesUtils(context.getApplicationContext());
            SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            int cpInstall = prefs.getInt(Utils.prefkey_cp_install, 0);
            logger.d("onReceive CP INSTALL = " + cpInstall);
            // Only 1 is promoted; 0 and 2 are left unchanged, so repeated boots keep the value at
            // 2.
            if (cpInstall == 1) {
                logger.d("onReceive cp_install goes 2");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(Utils.prefkey_cp_install, 2);
                editor.commit();
            }
            int state = prefs.getInt(Utils.prefkey_state, 0);
            logger.d("onReceive STATE = " + state);
            // A stored 2 means setup already succeeded, so later boots skip the privilege check
            // and APN setup.
            if (state != 2) {
                logger.d("onReceive CP = " + mCPU.hasCarrierPrivileges());
                // After the first reboot, check if we have privileges set
                if (mCPU.hasCarrierPrivileges()) {
                    // On a non-null result "state" is left as it was, so the next boot tries
                    // again.
                    if (mCPU.setupApn() == null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(Utils.prefkey_state, 2);
                        editor.commit();
                        Toast.makeText(context, context.getString(R.string.configDone), Toast.LENGTH_LONG).show();

                        logger.d("onReceive TOAST DONE ");
                    } else
                        logger.d("onReceive setup APN failed");
                }
            }
        }
        else {
            logger.d("onReceive NOT BOOT COMPLETED");
        }
    }
}
