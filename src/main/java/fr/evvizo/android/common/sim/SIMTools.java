/*
 * Classifies up to two active SIM subscriptions by the start of their ICC ID and stores the result
 * in two static arrays shared by every instance, indexed by list position. checkSIMStates resets
 * the statuses, then records a status and subscription id for each card matching one of two
 * imported prefixes. Below API level 22 nothing is queried and every slot stays NOSIM.
 */
package fr.evvizo.android.common.sim;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import com.prirevex.operator.EvviZo;
import com.prirevex.operator.EvviZoReunion;

import fr.evvizo.android.common.log.Logger;

import java.util.List;

public class SIMTools {

    public static SIM_STATUS[] SimsStatus = {SIM_STATUS.NOSIM, SIM_STATUS.NOSIM};
    public static int[] SimId = {-1, -1};
    private static final Logger logger = Logger.getLogger(SIMTools.class);
    private Context mContext;


    public enum SIM_STATUS {
        NOSIM, FREE_MAINLAND, FREE_REUNION;
    }


    public SIMTools(Context context) {
        // The application context is kept, which outlives any activity passed in.
        mContext = context.getApplicationContext();
    }

    public void checkSIMStates() {


        int i;
        for (i = 0; i < SimsStatus.length; i++) {
            SimsStatus[i] = SIM_STATUS.NOSIM;
        }
        try {
            //Code for Lollipop
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                final SubscriptionManager sm = SubscriptionManager.from(mContext);
                final List<SubscriptionInfo> sil = sm.getActiveSubscriptionInfoList();
                logger.d("List:" + sil);

                if (sil != null) {
                    i = 0;
                    // The slot counter advances for every subscription, matched or not, so each
                    // slot equals its list position.
                    for (SubscriptionInfo info : sil) {
                        int id = info.getSubscriptionId();
                        logger.d("subid : " + id + " - " + info.getIccId());
                        if (info.getIccId().startsWith(EvviZo.PREFIX_ICC_ID)) {
                            SimsStatus[i] = SIM_STATUS.FREE_MAINLAND;
                            SimId[i] = id;
                        } else if (info.getIccId().startsWith(EvviZoReunion.PREFIX_ICC_ID)) {
                            SimsStatus[i] = SIM_STATUS.FREE_REUNION;
                            SimId[i] = id;
                        }
                        i++;
                    }
                } else {
                    // A null list only shows a toast; all statuses stay NOSIM.
                    Toast.makeText(mContext, "SIM Detection pb", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            logger.e(e.getMessage());
        }
        logger.d("SIM1:" + SimId[0] + "/" + SimsStatus[0] + " SIM2:" + SimId[1] + "/" + SimsStatus[1]);
    }

}
