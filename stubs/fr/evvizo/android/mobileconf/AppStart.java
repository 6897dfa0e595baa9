/*
 * Not part of the app: a stand-in for the phone. It plays Android's part to start the app under
 * Robolectric for the README's start command (mvn -B test -Dtest=AppStart), asserts nothing and
 * is not run by the plain test command. It creates the Application, then MainActivity through
 * create, start and resume, answers the permission request as a user would, and prints what the
 * screen then shows. Properties: iccid (the SIM, default an Italian one), refuse=true (the user
 * refuses the permissions), privileges=true (the SIM gives the app carrier privileges). The APN
 * table is TelephonyProvider's; its rows are printed last.
 */
package fr.evvizo.android.mobileconf;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import fr.evvizo.android.common.carrierprivileges.APNData;
import fr.evvizo.android.common.carrierprivileges.TelephonyProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final int SUB_ID = 7;

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(SUB_ID)
                        .setIccId(System.getProperty("iccid", "8939500012345678901")).buildSubscriptionInfo());
        shadowOf(app.getSystemService(TelephonyManager.class)).setHasCarrierPrivileges(Boolean.getBoolean("privileges"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Permissions asked: " + Arrays.toString(request.requestedPermissions));
            int[] results = new int[request.requestedPermissions.length];
            if (Boolean.getBoolean("refuse")) {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            } else {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        System.out.println("Application: " + app.getClass().getName() + ", package " + app.getPackageName());
        show(activity, R.id.tvStep);
        show(activity, R.id.tvApnok);
        for (int id : new int[] {R.id.buttonPermissions, R.id.buttonAPN, R.id.buttonRate, R.id.buttonClose}) {
            if (activity.findViewById(id).isShown()) {
                System.out.println("Button shown: " + ((TextView) activity.findViewById(id)).getText());
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        ShadowSmsManager.DataMessageParams sms =
                shadowOf(SmsManager.getSmsManagerForSubscriptionId(SUB_ID)).getLastSentDataMessageParams();
        if (sms != null) {
            System.out.println("Data SMS sent: port " + sms.getDestinationPort() + ", " + sms.getData().length + " bytes");
        }
        try (Cursor preferred = app.getContentResolver().query(APNData.APN_PREFER_URI, null, null, null, null);
                Cursor apn = app.getContentResolver().query(APNData.APN_TABLE_URI,
                        new String[] {"_id", "name", "numeric", "mvno_match_data", "sub_id"}, null, null, null)) {
            long preferredId = preferred.moveToFirst() ? preferred.getLong(0) : -1;
            while (apn.moveToNext()) {
                System.out.println("APN: " + apn.getString(1) + ", " + apn.getString(2) + ", " + apn.getString(3)
                        + ", sub_id " + apn.getInt(4) + (apn.getLong(0) == preferredId ? ", preferred" : ""));
            }
        }
    }

    private static void show(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        if (view.isShown()) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) view).getText());
        }
    }
}
