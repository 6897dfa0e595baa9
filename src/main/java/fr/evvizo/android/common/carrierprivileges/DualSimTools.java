/*
 * Finds which known provider's SIM is active and picks an SmsManager for it, and reads system
 * properties through the getprop binary. On API 22 and up both lookups walk SubscriptionManager's
 * active list, matching ICCID prefixes, plus MCC/MNC pairs for the SmsManager. They fall back to
 * TelephonyManager only when that list is null or the query throws SecurityException, and that
 * fallback first checks READ_PHONE_STATE. The public enums give callers names for provider and
 * dual-SIM states.
 */
package fr.evvizo.android.common.carrierprivileges;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.prirevex.operator.EvviZo;
import com.prirevex.operator.EvviZoReunion;
import com.prirevex.operator.PrirevexIt;

import fr.evvizo.android.common.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class DualSimTools {
	
	private static final Logger logger = Logger.getLogger(DualSimTools.class);
	
	public static final int UNKNOWN_NETWORK = -1;
	
	private enum IS_DUAL_SIM {
		DUAL_SIM_YES,
		DUAL_SIM_NO,
		DUAL_SIM_MAYBE
	}
	
	public enum DUAL_SIM_STATE {
		DUAL_SIM_MAYBE_FREE,
		DUAL_SIM_MAYBE_NO_FREE,
		DUAL_SIM_FREE,
		DUAL_SIM_NO_FREE,
		DUAL_SIM_MULTI_FREE,
		DUAL_SIM_DATA_KO,
		SINGLE_SIM_FREE,
		SINGLE_SIM_NO_FREE
	}
	
	public enum SIM_PROVIDER {
		SIM_UNKOWN,
		SIM_FREE_MAINLAND,
		SIM_FREE_REUNION,
		SIM_PRIREVEX_ITALY
	}
	
	/**
	 * Runs getprop with the key and returns its last output line, or an empty string when there is
	 * no output or starting or reading the process fails. Stderr is merged into stdout, so error
	 * text from getprop would be returned as the value.
	 */
	public static String getProp(String key) {
    	String lvBuf = "";
    	
        try {
        	String line;
            java.lang.Process lvProcess = new java.lang.ProcessBuilder("/system/bin/getprop", key).redirectErrorStream(true).start();
            BufferedReader lvReader = new BufferedReader(new InputStreamReader(lvProcess.getInputStream()));
 
            // keep the last line of output
            while ((line = lvReader.readLine()) != null) {
                lvBuf = line;
            }
            // Called after the output is read to its end; the exit code is never checked.
            lvProcess.destroy();

        } catch (IOException e) {
        	logger.e(e.getMessage() + " : " + lvBuf);
        }
        
        return lvBuf;
    }
	
	/**
	 * The first subscription with a known prefix decides the result. A non-null but empty or
	 * unmatched list returns SIM_UNKOWN without trying TelephonyManager. Only a null list, a query
	 * refused for want of the phone-state permission, or API below 22, falls back to it.
	 */
	public static SIM_PROVIDER getSimProvider(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			SubscriptionManager sm = SubscriptionManager.from(ctx);
			try {
				List<SubscriptionInfo> subInfoList = sm.getActiveSubscriptionInfoList();
				if (subInfoList != null) {
					for (SubscriptionInfo subscriptionInfo : subInfoList) {
						int subId = subscriptionInfo.getSubscriptionId();
						logger.d("subscriptionInfo: isRoaming ? " + sm.isNetworkRoaming(subId));
							if (subscriptionInfo.getIccId().startsWith(EvviZo.PREFIX_ICC_ID)) {
								return SIM_PROVIDER.SIM_FREE_MAINLAND;
							} else if (subscriptionInfo.getIccId().startsWith(EvviZoReunion.PREFIX_ICC_ID)) {
								return SIM_PROVIDER.SIM_FREE_REUNION;
							} else if (subscriptionInfo.getIccId().startsWith(PrirevexIt.PREFIX_ICC_ID)) {
								return SIM_PROVIDER.SIM_PRIREVEX_ITALY;
							}
					}
					
					return SIM_PROVIDER.SIM_UNKOWN;
				}
			} catch (SecurityException e) {
				// no phone state permission: the fallback below checks it
			}
				//If SubscriptionManager does not work, fall back to TM
		}
		
		TelephonyManager tm = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
		if (tm != null){
			// Without READ_PHONE_STATE, getSimSerialNumber would throw SecurityException, so the
			// method returns SIM_UNKOWN before calling it.
			if (ContextCompat.checkSelfPermission(ctx.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return SIM_PROVIDER.SIM_UNKOWN;
			} else {
				String tmICCID = tm.getSimSerialNumber();
				if (tmICCID == null) {
					return SIM_PROVIDER.SIM_UNKOWN;
				} else {
					if (tmICCID.startsWith(EvviZo.PREFIX_ICC_ID)) {
						return SIM_PROVIDER.SIM_FREE_MAINLAND;
					} else if (tmICCID.startsWith(EvviZoReunion.PREFIX_ICC_ID)) {
						return SIM_PROVIDER.SIM_FREE_REUNION;
					} else if (tmICCID.startsWith(PrirevexIt.PREFIX_ICC_ID)) {
						return SIM_PROVIDER.SIM_PRIREVEX_ITALY;
					}
				}
				return SIM_PROVIDER.SIM_UNKOWN;
			}
		}
		return SIM_PROVIDER.SIM_UNKOWN;
	}
	
	/**
	 * Returns the SmsManager of the first active subscription whose ICCID prefix or MCC/MNC pair
	 * matches one of the three providers. A non-null list with no match gives null with no
	 * fallback. The fallback, used for a null list, a SecurityException or API below 22, accepts
	 * only a subscriber id that starts with the mainland or Reunion PLMN and then returns the
	 * default SmsManager.
	 */
	public static SmsManager getSmsManager(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			SubscriptionManager sm = SubscriptionManager.from(ctx);
			try {
			List<SubscriptionInfo> subInfoList = sm.getActiveSubscriptionInfoList();
			int subId;
			if (subInfoList != null) {
				for (SubscriptionInfo subscriptionInfo : subInfoList) {
					subId = subscriptionInfo.getSubscriptionId();
					logger.d("subscriptionInfo: isRoaming ? " + sm.isNetworkRoaming(subId));
						if (subscriptionInfo.getIccId().startsWith(EvviZo.PREFIX_ICC_ID)
								|| subscriptionInfo.getIccId().startsWith(EvviZoReunion.PREFIX_ICC_ID)
								|| subscriptionInfo.getIccId().startsWith(PrirevexIt.PREFIX_ICC_ID)
								|| (subscriptionInfo.getMcc() == Integer.parseInt(EvviZo.MCC) && subscriptionInfo.getMnc() == Integer.parseInt(EvviZo.MNC))
								|| (subscriptionInfo.getMcc() == Integer.parseInt(PrirevexIt.MCC) && subscriptionInfo.getMnc() == Integer.parseInt(PrirevexIt.MNC))
								|| (subscriptionInfo.getMcc() == Integer.parseInt(EvviZoReunion.MCC) && subscriptionInfo.getMnc() == Integer.parseInt(EvviZoReunion.MNC))) {
							logger.d("FREE");
							return SmsManager.getSmsManagerForSubscriptionId(subId);
						}
						logger.d("NOT FREE");
						logger.d("subscriptionInfo:" + subscriptionInfo.toString());
				}
				return null;
			}
			} catch (SecurityException e) {
				// no phone state permission: the fallback below checks it
			}
		}
		TelephonyManager tm = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
		if (tm == null) return null;

		if (ContextCompat.checkSelfPermission(ctx.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		} else {
			String subscriberId = tm.getSubscriberId();
			if (subscriberId == null 
					|| (!subscriberId.startsWith(EvviZo.PLMN) && !subscriberId.startsWith(EvviZoReunion.PLMN))) {
				return null;
			}
			else
				return SmsManager.getDefault();
		}
	}
}
