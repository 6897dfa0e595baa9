/*
 * Walks the user through configuring mobile data: it requests the runtime permissions listed in
 * PermissionTable, checks the SIM, obtains carrier privileges and then applies the APN setup.
 * Progress is kept in the default SharedPreferences under "state" (0 permissions missing, 1
 * permissions granted, 2 APN set up) and "cp_install" (1 once the privilege SMS was sent). The
 * boot Receiver reads and writes these same keys. onCreate wires the buttons and fires the
 * permission requests. Every onResume and every permission result then goes through
 * checkPermissionsAndRun, which refreshes "state" before updateView picks what to show.
 */
package fr.evvizo.android.mobileconf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.prirevex.operator.EvviZo;
import com.prirevex.operator.PrirevexIt;

import fr.evvizo.android.common.carrierprivileges.CarrierPrivilegesUtils;
import fr.evvizo.android.common.carrierprivileges.DualSimTools;
import fr.evvizo.android.common.carrierprivileges.Utils;
import fr.evvizo.android.common.log.Logger;
import fr.evvizo.android.mobileconf.Utils.PermissionTable;

import java.util.ArrayList;

import mobile.config.common.CommonConstant;

public class MainActivity extends AppCompatActivity {

    private static final Logger logger = Logger.getLogger(MainActivity.class);
    private CarrierPrivilegesUtils mCPU;
    private Button bClose, bAPN, bPerm, bRate;
    private TextView tvStep;
    private TextView tvApnok;
    private ViewSwitcher vs;
    private ProgressBar pgWait;
    private LinearLayout layoutButtons;
    /**
     * Guards against running setupApn twice while this activity instance lives, since updateView
     * runs on every resume; it is not persisted, so a new instance relies on "state" instead.
     */
    private boolean setupDone = false;
    private TelephonyManager tMgr;
    /**
     * Shared with Receiver through the default preferences file, so the boot-time path and this
     * screen see the same "state" and "cp_install" values.
     */
    SharedPreferences prefs;

    /**
     * Kept so the anonymous dialog listener can pass the activity to
     * ActivityCompat.requestPermissions.
     */
    private Activity mActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.d("MobileConfig, what's ur flavor ? " + CommonConstant.SAY_HELLO);


        setContentView(R.layout.activity_main);
        mActivity = this;

        //setup ActionBar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.actionbar_logo);


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mCPU = new CarrierPrivilegesUtils(getApplicationContext());

        bClose = findViewById(R.id.buttonClose);
        bAPN = findViewById(R.id.buttonAPN);
        bPerm = findViewById(R.id.buttonPermissions);
        bRate = findViewById(R.id.buttonRate);
        tvStep = findViewById(R.id.tvStep);
        tvApnok = findViewById(R.id.tvApnok);
        vs = findViewById(R.id.switcher);
        pgWait = findViewById(R.id.pgWait);
        layoutButtons = findViewById(R.id.layoutButtons);

        tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        logger.d("MobileConfig start...");
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        bRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the Play Store app first; the catch below falls back to the web page when
                // no activity handles the market scheme.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // To count with Play market backstack, After pressing back button,
                // to taken back to our application, we need to add following flags to intent.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        bAPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Opens the data roaming settings screen; the long toast is shown just before
                    // it so the hint stays visible over the settings page.
                    Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    Toast.makeText(getApplicationContext(), getString(R.string.apnToast), Toast.LENGTH_LONG).show();
                    startActivity(intent);
            }
        });
        bPerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));

                    // Any failure to open the app details page is only logged, leaving the user on
                    // this screen.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        logger.e(e.toString());
                    }
            }
        });

        // Check the permissions required
        ArrayList<String> permissionList = new ArrayList<String>();
        // Permissions for which the system wants a rationale each get their own dialog and a
        // request coded with their table index; all others are collected and requested together in
        // one call with request code 100. For example, if two permissions are missing and one
        // needs a rationale, one dialog appears and one batch request carries the other.
        for (int i = 0; i < PermissionTable.permissionTable.length; i++) {
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    PermissionTable.permissionTable[i].androidPermission) !=
                    PackageManager.PERMISSION_GRANTED) {
                //do we have to show a dialog ?
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                        PermissionTable.permissionTable[i].androidPermission)) {
                    //we show a dialog and we will ask again for this premission it later
                    showPermissionDialog(i);
                } else {
                    permissionList.add(PermissionTable.permissionTable[i].androidPermission);
                }
            }
        }
        // An empty list means nothing to request, so no system prompt is shown.
        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    permissionList.toArray(new String[permissionList.size()]), 100);
        }

        tvStep.setText(R.string.checks_running );

        // Any SIM state other than ready ends the flow with a dialog that closes the app; the return
        // only skips the rest of onCreate, and onResume still runs afterwards.
        if (tMgr.getSimState() != TelephonyManager.SIM_STATE_READY) {
            //Show Dialog
            showCantContinueDialog(getString(R.string.SIM_not_ready));
            return;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.d("On Resume");
        checkPermissionsAndRun();
    }

    /**
     * Chooses the screen from the persisted "state": 0 shows the permission button, any other
     * value continues with the SIM provider check, the carrier privilege request and finally the
     * APN setup. Both status views are hidden first so each call starts from a clean display.
     */
    private void updateView() {
        tvApnok.setVisibility(View.GONE);
        pgWait.setVisibility(View.GONE);

        if (prefs.getInt(Utils.prefkey_state, 0) != 0) {

            //If we have free flavor, we check if dual SIM
            if ((CommonConstant.SAY_HELLO == PrirevexIt.HELLO && !(DualSimTools.getSimProvider(getApplicationContext()) == DualSimTools.SIM_PROVIDER.SIM_PRIREVEX_ITALY))
                    || (CommonConstant.SAY_HELLO == EvviZo.HELLO && !(DualSimTools.getSimProvider(getApplicationContext()) == DualSimTools.SIM_PROVIDER.SIM_FREE_MAINLAND) && !(DualSimTools.getSimProvider(getApplicationContext()) == DualSimTools.SIM_PROVIDER.SIM_FREE_REUNION))) {
                //maybe dual sim ?
                //Show Dialog
                showCantContinueDialog(getString(R.string.SIM_maybe_dualsim));
                // Stops here without touching privileges or APN; the dialog finishes the activity.
                return;
            }


            // Reaching this point means permissions are granted, so the permission button is no
            // longer needed.
            bPerm.setVisibility(View.GONE);
            // Check we have the carrier privileges
            if (!mCPU.hasCarrierPrivileges()) {
                //did we ask already for it ?
                if (prefs.getInt(Utils.prefkey_cp_install, 0) != 1) {
                    // The flag is committed before sending so a resume during the send does not
                    // issue a second request.
                    Editor editor = prefs.edit();
                    editor.putInt(Utils.prefkey_cp_install, 1);
                    editor.commit();
                    if (mCPU.sendSMSCP()) {
                        //We ask to update, let's wait
                        tvStep.setText(R.string.SIM_update_running);
                        pgWait.setVisibility(View.VISIBLE);
                    } else {//probably a dual sim card
                        // When the SMS could not be sent the flag is rolled back to 0, so the next
                        // updateView tries again.
                        Editor editor2 = prefs.edit();
                        editor2.putInt(Utils.prefkey_cp_install, 0);
                        editor2.commit();
                        tvStep.setText(R.string.SIM_maybe_dualsim);
                    }
                } else {
                    //if we asked before and still no card... let's print a message
                    tvStep.setText(R.string.SIM_not_uptodate);
                    // The spinner stays visible while waiting for privileges that were already
                    // requested.
                    pgWait.setVisibility(View.VISIBLE);
                }
            } else {
                //if we have carrier privileges, we go on with setting up APN
                tvStep.setText(R.string.keep_app);
                // setupApn returning null is treated as success; short-circuit evaluation keeps it
                // from being called again once setupDone is true.
                if (!setupDone && mCPU.setupApn() == null) {
                    //If the APN setup succeeded
                    tvApnok.setText(R.string.mobile_updated);
                    tvApnok.setVisibility(View.VISIBLE);
                    Editor editor = prefs.edit();
                    // Writing 2 tells Receiver on the next boot that no APN setup is needed.
                    editor.putInt(Utils.prefkey_state, 2);
                    editor.commit();
                    setupDone = true;
                    // Only advances the switcher when it still shows its first child, so repeated
                    // success never moves it past the second view.
                    if (vs.getDisplayedChild() == 0) {
                        vs.showNext();
                    }
                    // Reveals the button row after 5000 ms; the 1000 ms ticks do nothing.
                    new CountDownTimer(5000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            layoutButtons.setVisibility(View.VISIBLE);
                        }
                    }.start();

                } else {
                    // After an earlier success in this instance, a later call shows the success
                    // message again instead of reporting failure.
                    if (!setupDone) {
                        tvApnok.setText(R.string.mobile_not_updated);
                    }
                    tvApnok.setVisibility(View.VISIBLE);
                }
            }
        } else {
            //Try to force permissions to be reads...
            tvStep.setText(R.string.ask_rights);
            // With "state" 0 the user can open the app details page to grant the missing
            // permissions by hand.
            bPerm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Non-cancelable, so the only way out is OK, which dismisses the dialog and finishes the
     * activity. The msg text is followed directly by the app_will_close string.
     */
    private void showCantContinueDialog(String msg) {
        AlertDialog alertDialogCantContinue = new AlertDialog.Builder(MainActivity.this).create();
        alertDialogCantContinue.setTitle("Information");
        String strContinue = msg + this.getString(R.string.app_will_close);
        alertDialogCantContinue.setMessage(strContinue);
        alertDialogCantContinue.setCancelable(false);
        alertDialogCantContinue.setIcon(R.mipmap.ic_launcher);
        alertDialogCantContinue.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        finish();
                    }
                });
        alertDialogCantContinue.show();
    }

    /**
     * The table index doubles as the request code of the follow-up permission request. The request
     * is made only when the user presses the button, not when the dialog is shown.
     */
    private void showPermissionDialog(int i) {
        //Ok we need to show a dialog and we will ask for permission when the user hit the button
        final int index = i;
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle(this.getString(R.string.app_name));
        alertDialog.setMessage(this.getString(R.string.specific_permission_needed) + this.getString(PermissionTable.permissionTable[index].reason));
        alertDialog.setCancelable(false);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.getString(R.string.next),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //let's ask for this permission
                        ActivityCompat.requestPermissions(mActivity, new String[]{PermissionTable.permissionTable[index].androidPermission}, index);
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Recomputes "state" from the actual permissions each time. A grant moves 0 to 1 but never
     * lowers 2, while any missing permission forces 0, even after a completed setup.
     */
    private void checkPermissionsAndRun() {
        if (PermissionTable.checkPermissions(this)) {
            //OK we can go on
            if (prefs.getInt(Utils.prefkey_state, 0) == 0) {
                Editor editor = prefs.edit();
                editor.putInt(Utils.prefkey_state, 1);
                editor.commit();
            }
        } else {
            //We force the app to ask permission
            Editor editor = prefs.edit();
            editor.putInt(Utils.prefkey_state, 0);
            editor.commit();
        }


        // Always runs, so the screen reflects the state just written.
        updateView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code and results are only logged; both request paths (code 100 and table
        // indices) end in the same full recheck.
        logger.d("onRequestPermissionsResult : " + requestCode);
        checkPermissionsAndRun();
    }

}
