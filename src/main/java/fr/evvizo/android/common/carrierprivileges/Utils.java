/*
 * Shares preference keys and small helpers: a cached SIM operator check, a decoder that turns
 * base-36 character groups into a string, and a hex formatter used in logging.
 */
package fr.evvizo.android.common.carrierprivileges;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.prirevex.operator.EvviZo;
import com.prirevex.operator.EvviZoReunion;

import fr.evvizo.android.common.log.Logger;

public class Utils {
	public static final String prefkey_cp_install = "cp_install";
	public static final String prefkey_state = "state";
	
	private static final Logger logger = Logger.getLogger(Utils.class);

	/**
	 * -1 unchecked, 0 no, 1 yes. Only 1 is kept across calls; 0 and -1 trigger a new check each
	 * time.
	 */
	private static int isFreeSIM = -1;
	
	@Deprecated
	public static boolean getSIMState(Context ctx) {
		if (isFreeSIM != 1) {
			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm == null)
				isFreeSIM = 0;
			else if (tm.getSimOperator().equals(EvviZo.PLMN) || tm.getSimOperator().equals(EvviZoReunion.PLMN))
				isFreeSIM = 1;
			else 
				isFreeSIM = 0;
		}

		return isFreeSIM==1?true:false;
	}
	
	/**
	 * Each four-character group is read as a base-36 number v and becomes the byte (v%256 + v/256
	 * - 254)/2; v = 1000 gives (232 + 3 - 254)/2 = -9, with division truncating toward zero. A
	 * length that is not a multiple of four makes substring throw.
	 */
	public static String getClearString(String in) {
		String out = "";
		int i;
		int length = in.length();
		byte val[] = new byte[length / 2];
		int a = 0;
		for (i = 0; i < length; i+=4) {
			int v = Integer.parseInt(in.substring(i, i+4), 36);
			val[a] = (byte)((v%256 + v/256 - 254)/2);
			a++;
		}
		// val has length/2 slots but only length/4 are filled, so just the first a bytes form the
		// string, using the default charset.
		out = new String(val, 0, a);
		return out;
	}
	
	public static String getHexString(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
				// 0x0A becomes "10a" and then "0a".
				result.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1)).append(" ");
			}
		}
		return result.toString();
	}
}
