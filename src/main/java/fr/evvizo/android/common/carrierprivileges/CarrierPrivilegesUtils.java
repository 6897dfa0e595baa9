/*
 * Configures APN rows and network selection on a device whose app holds carrier privileges, and
 * sends an encrypted data SMS whose send and delivery results are stored in preferences. The
 * constructor takes the TelephonyManager and caches the privilege check in mCp, which gates
 * setMobileNetworkAuto, setupApn and apnRead. setupApn calls apnDo, which refreshes the three
 * static subscription ids through checkSubInfo, deletes existing rows for the mainland and Reunion
 * MCC/MNC pairs, inserts six new rows and then marks preferred rows by name. sendSMSCP builds its
 * payload with encryptData, which takes its key from getKey and getFixedKey, reading an asset at
 * an offset equal to the app's version code.
 */
package fr.evvizo.android.common.carrierprivileges;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.prirevex.operator.EvviZo;
import com.prirevex.operator.EvviZoReunion;
import com.prirevex.operator.PrirevexIt;

import fr.evvizo.android.common.R;
import fr.evvizo.android.common.log.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"MissingPermission"})
public class CarrierPrivilegesUtils {
	
	private static final Logger logger = Logger.getLogger(CarrierPrivilegesUtils.class);
	
	Context mContext = null;
	TelephonyManager telephonyManager = null;
	// Computed once in the constructor; a privilege granted or lost later is only seen by a new
	// instance.
	boolean mCp = false;
	
	// Subscription ids set by checkSubInfo, -1 when no active SIM matched. They are static, so
	// every instance shares them; apnDo reads them right after checkSubInfo refreshes them.
	private static int freeMainlandSubInfo = -1;
	private static int freeReunionSubInfo = -1;
	private static int prirevexItalySubInfo = -1;

	// The only code that getErrorCause maps to a message.
	public static final int CP_ERR_NO_CP = -1;
	
	public CarrierPrivilegesUtils(Context context) {
		mContext = context;
		telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Must follow the telephonyManager assignment, since hasCarrierPrivileges calls it.
		mCp = hasCarrierPrivileges();
	}
	
	// Below API 22 this returns false without asking TelephonyManager.
	public boolean hasCarrierPrivileges() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            result = telephonyManager.hasCarrierPrivileges();
		}
		return result;
	}

	// Returns null on success or an error text. The caller picks the int passed to the hidden
	// method, and the no-privilege text here differs from the getErrorCause message used by the
	// overload below.
	public String setMobileNetworkAuto(int networkSelMode) {
		if (!mCp) return "No Carrier Privileges !";
		
		try {
			// If the lookup fails, getHiddenMethod returns null, invoke then throws
			// NullPointerException, and the catch turns that into the returned error text.
			Method method = getHiddenMethod("setNetworkSelectionModeAutomatic", TelephonyManager.class, new Class[] { int.class });
			method.invoke(telephonyManager, networkSelMode);
			logger.d("Reselection request.");
			return null;
		} catch (Exception e) {
			logger.e(e.toString());
			return "Error " + e.toString() + " - " + e.getCause();
		}
    }
	
	// Same call as the overload above with the argument fixed at 1 and no success log.
	public String setMobileNetworkAuto() {
		if (!mCp) return getErrorCause(CP_ERR_NO_CP);
		
		try {
			Method method = getHiddenMethod("setNetworkSelectionModeAutomatic", TelephonyManager.class, new Class[] { int.class });
			method.invoke(telephonyManager, 1);
			return null;
		} catch (Exception e) {
			logger.e(e.toString());
			return "Error " + e.toString() + " - " + e.getCause();
		}
    }
	
	// Finds a public method of c by name and parameter types and makes it accessible. Lookup
	// errors are printed and swallowed, so callers receive null rather than an exception.
	private Method getHiddenMethod(String name, Class c, Class[] classes) {
        Method m = null;
        try {
            Class clazz = Class.forName(c.getName());
            m = clazz.getMethod(name, classes);
            m.setAccessible(true);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return m;
    }
	
	// Returns null when apnDo succeeds, the no-privilege message, or a fixed error string when
	// apnDo returns false.
	@SuppressWarnings("MissingPermission")
	public String setupApn() {
		if (!mCp) return getErrorCause(CP_ERR_NO_CP);
		
		if (apnDo()) {
			return null;
		} else {
			return "ERR CODE 42";
		}
    }
	
	// ICCID prefixes decide the provider. If several subscriptions match the same prefix, the last
	// one in the list wins; a SIM no longer present loses its id. Without carrier privileges or
	// below API 22 nothing changes.
	private void checkSubInfo() {
		/*
		 * Scan for FREE and PRIREVEX subID
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && mCp) {
			freeMainlandSubInfo = freeReunionSubInfo = prirevexItalySubInfo = -1;
			SubscriptionManager sm = SubscriptionManager.from(this.mContext);
			List<SubscriptionInfo> subInfoList = sm.getActiveSubscriptionInfoList();
	
			if (subInfoList != null) {
				for (SubscriptionInfo subscriptionInfo : subInfoList) {
					int subId = subscriptionInfo.getSubscriptionId();
					logger.d("subscriptionInfo: isRoaming ? " + sm.isNetworkRoaming(subId));
					// Prefixes are tested in this order, so an ICCID matching more than one counts
					// only for the first.
					if (subscriptionInfo.getIccId().startsWith(EvviZo.PREFIX_ICC_ID)) {
						freeMainlandSubInfo = subId;
						logger.d("FREE Mainland destected subid="+freeMainlandSubInfo);
					} else if (subscriptionInfo.getIccId().startsWith(EvviZoReunion.PREFIX_ICC_ID)) {
						freeReunionSubInfo = subId;
						logger.d("FREE Reunion destected subid="+freeReunionSubInfo);
					} else if (subscriptionInfo.getIccId().startsWith(PrirevexIt.PREFIX_ICC_ID)) {
						prirevexItalySubInfo = subId;
						logger.d("Prirevex Italy destected subid="+prirevexItalySubInfo);
					} else {
						logger.d("NO VALID SIM CARD for SUBID "+subId);
					}
					logger.d("subscriptionInfo:" + subscriptionInfo.toString());
				}
			}
		}
	}
	
	// Finds the first APN row whose name equals apnName and writes its _id as apn_id to the
	// preferred-APN URI. Returns true only when the update reports exactly one row; a null cursor,
	// no matching row or any other count gives false. When several rows share the name, only the
	// first is used.
	private boolean setPreferredApn(Context _ctx, String apnName) {
		boolean result = false;
		String[] mProjection = {
				"_id",		    // 0
				"name"
		};

		String selection = "name = ?";
		String[] selectionArgs = { apnName };

		//Find APN
		Cursor c = _ctx.getContentResolver().query(APNData.APN_TABLE_URI, mProjection, selection, selectionArgs, null);

		if (c != null) {
			if(c.moveToFirst())	{
				//SET PREFERRED APN
				ContentValues values = new ContentValues(1);
				values.put("apn_id", c.getLong(0));
				if (_ctx.getContentResolver().update(APNData.APN_PREFER_URI, values, null, null) == 1) {
					logger.d("PREFEREDID:"+c.getLong(0));		
					result = true;
				}
			}
			c.close();
		}
		return result;
	}
	
	// Returns false only when the query or a delete throws. Insert and preference results are
	// logged or ignored, so true does not show that every row was written or made preferred.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	@SuppressWarnings("MissingPermission")
	private boolean apnDo() {
		
		//Check Subscriptions
		checkSubInfo();
		
		Uri uri = Telephony.Carriers.CONTENT_URI;
		String select = null;
        ContentResolver resolver = mContext.getContentResolver();
        
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, APNData.APN_PROJECTION, select, null, null);
        } catch (Exception e) {
            logger.e(e.getMessage());
            return false;
        }
        
        //RESET APN FIRST
        if (cursor != null) {
            try {
        		if (cursor.moveToFirst()){        			
        			while(!cursor.isAfterLast()){
        				String valMcc = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.MCC));
        				String valMnc = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.MNC));
    					// Deletion matches rows with the mainland or Reunion MCC/MNC pair; a row
    					// with a null MCC or MNC is skipped.
    					if (valMcc != null && valMnc != null && ((valMcc.equals(EvviZo.MCC) && valMnc.equals(EvviZo.MNC))
    							|| (valMcc.equals(EvviZoReunion.MCC) && valMnc.equals(EvviZoReunion.MNC)))) {    					
    						try {
        						// Built here only so the row can be logged before it is deleted.
        						APNData apnData = new APNData(cursor);
            					logger.d("FOUND:"+apnData.toString());
            					logger.d("Delete APN : " + cursor.getString(cursor.getColumnIndex(Telephony.Carriers.NAME)) + "-" + valMcc + "-" + valMnc);
            					// Rows are deleted by their numeric _id, placed straight into the
            					// where clause.
            					resolver.delete(uri, Telephony.Carriers._ID + " = " + cursor.getInt(cursor.getColumnIndex(Telephony.Carriers._ID)), null);
        					} catch (Exception e) {
        						logger.e("Scan APN : " + e.getMessage());
        						// A failure here ends the setup before any insert; the finally
        						// block still closes the cursor.
        						return false;
        					}
        				}
    					cursor.moveToNext();
        			}
        		}
            } finally {
                // all done with the cursor.  close it.
                if (cursor != null)
                	cursor.close();
            }
        }
        
		//SIM FREE Mainland
		APNData tData_Free = new APNData(APNData.APN_SUB_FULL, APNData.APN_TYPE_MAINLAND_INTERNET);
		APNData tData_FreeMms = new APNData(APNData.APN_SUB_FULL, APNData.APN_TYPE_MAINLAND_MMS);
		//SIM FREE Reunion
		APNData tData_FreeRe = new APNData(APNData.APN_SUB_NONE, APNData.APN_TYPE_REUNION_ISLAND);
		APNData tData_FreeReInt = new APNData(APNData.APN_SUB_NONE, APNData.APN_TYPE_REUNION_INT);
		//SIM ITALY Prirevex network
		APNData tData_PrirevexIta = new APNData(APNData.APN_SUB_NONE, APNData.APN_TYPE_ITALY_MAINLAND);
		APNData tData_PrirevexItaInt = new APNData(APNData.APN_SUB_NONE, APNData.APN_TYPE_ITALY_INT);

		//Enable for the detected SUB ID
		if (freeMainlandSubInfo != -1) {
			// Only the mainland internet row gets enableAPN; the mainland MMS row is inserted as
			// built above.
			tData_Free.enableAPN(freeMainlandSubInfo);
		}
		if (freeReunionSubInfo != -1) {
			tData_FreeRe.enableAPN(freeReunionSubInfo);
			tData_FreeReInt.enableAPN(freeReunionSubInfo);
		}
		if (prirevexItalySubInfo != -1) {
			tData_PrirevexIta.enableAPN(prirevexItalySubInfo);
			tData_PrirevexItaInt.enableAPN(prirevexItalySubInfo);
		}
		
		//INSERT everywhere!
		Uri result = resolver.insert(uri, tData_PrirevexItaInt.getData());
		// All six rows are inserted whether or not their SIM was detected. Each returned URI is
		// only logged, so a null from a failed insert does not change the result.
		logger.d("URI:"+result);
		logger.d("INSERT:"+tData_PrirevexItaInt.toString());
		
		result = resolver.insert(uri, tData_FreeReInt.getData());
		logger.d("URI:"+result);
		logger.d("INSERT:"+tData_FreeReInt.toString());
		
		result = resolver.insert(uri, tData_Free.getData());
		logger.d("URI:"+result);
		logger.d("INSERT:"+tData_Free.toString());
		
		result = resolver.insert(uri, tData_FreeMms.getData());
		logger.d("URI:"+result);
		logger.d("INSERT:"+tData_FreeMms.toString());
		
		result = resolver.insert(uri, tData_FreeRe.getData());
		logger.d("URI:"+result);
		logger.d("INSERT:"+tData_FreeRe.toString());
		
		result = resolver.insert(uri, tData_PrirevexIta.getData());
		logger.d("URI:"+result);
		logger.d("INSERT:"+tData_PrirevexIta.toString());
        
        //SET PREFERRED APNs
		//try preferred APNs
		if (freeReunionSubInfo != -1) {
			//FREE RE
			setPreferredApn(this.mContext, "Free Re");
			// Base name, then the Int name, then the base name again: when both rows exist the
			// base row is written last, and when only the Int row exists its update is the one
			// that succeeds.
			setPreferredApn(this.mContext, "Free Re Int");
			// Retry 
			setPreferredApn(this.mContext, "Free Re");
		}
		if (prirevexItalySubInfo != -1) {
			//PRIREVEX ITALY
			setPreferredApn(this.mContext, "Prirevex");
			// Same three-step sequence as the Reunion block, with the Italy names.
			setPreferredApn(this.mContext, "Prirevex Int");
			// Retry 
			setPreferredApn(this.mContext, "Prirevex");
		}
		// Preference calls run for Reunion, Italy, then mainland, and each call's boolean result
		// is ignored.
		if (freeMainlandSubInfo != -1) {
			//FREE
			setPreferredApn(this.mContext, "Free");
		}
        
		logger.d("APNs inserted");
        return true;
	}
	
	// Both receivers are registered again on every call, and each unregisters itself once its
	// broadcast is handled. The two PendingIntents use request code 0 with fixed actions "SS" and
	// "SD", so the broadcasts only reach receivers filtering on those actions. Returns false only
	// when no matching SIM has an SmsManager. A true result means the send was requested, not that
	// it succeeded.
	public boolean sendSMSCP() {
        
      	// The plain payload is the app's package name followed by a suffix from getClearString,
      	// turned into bytes with the platform default charset.
      	String message = this.mContext.getApplicationContext().getPackageName() + Utils.getClearString("1aix1aid");
      	// encryptData returns null when any step throws.
      	byte[] messageData = encryptData(this.mContext, message.getBytes());

      	PendingIntent sentPI = PendingIntent.getBroadcast(this.mContext, 0,new Intent("SS"), 0);
      	PendingIntent deliveredPI = PendingIntent.getBroadcast(this.mContext, 0,new Intent("SD"), 0);

      	//---when the SMS has been sent---
      	this.mContext.registerReceiver(new BroadcastReceiver(){
      	    @Override
      	    public void onReceive(Context context, Intent intent) {
      	    	logger.d("SMS_SENT result:"+getResultCode());
      	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CarrierPrivilegesUtils.this.mContext);
      	    	SharedPreferences.Editor editor = prefs.edit();
      	        switch (getResultCode()) {
      	            case Activity.RESULT_OK:
      	                Toast.makeText(context, R.string.SMS_SENT_OK, Toast.LENGTH_SHORT).show();
      	                // 1 records a successful send; each listed failure code stores 0.
      	                editor.putInt(Utils.prefkey_cp_install, 1);
      	                break;
      	            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
      	                Toast.makeText(context, R.string.SMS_SENT_GEN_FAIL, Toast.LENGTH_SHORT).show();
      	                editor.putInt(Utils.prefkey_cp_install, 0);
      	                break;
      	            case SmsManager.RESULT_ERROR_NO_SERVICE:
      	                Toast.makeText(context, R.string.SMS_SENT_NO_SERVICE, Toast.LENGTH_SHORT).show();
      	                editor.putInt(Utils.prefkey_cp_install, 0);
      	                break;
      	            case SmsManager.RESULT_ERROR_NULL_PDU:
      	                Toast.makeText(context, R.string.SMS_SENT_NULL_PDU, Toast.LENGTH_SHORT).show();
      	                editor.putInt(Utils.prefkey_cp_install, 0);
      	                break;
      	            case SmsManager.RESULT_ERROR_RADIO_OFF:
      	                Toast.makeText(context, R.string.SMS_SENT_RADIO_OFF, Toast.LENGTH_SHORT).show();
      	                editor.putInt(Utils.prefkey_cp_install, 0);
      	                break;
      	        }
      	        // Any result code not listed stores nothing, but the commit and unregistration
      	        // still run.
      	        editor.commit();
      	        CarrierPrivilegesUtils.this.mContext.unregisterReceiver(this);
      	    }
      	}, new IntentFilter("SS"));
    
      	//---when the SMS has been delivered---
      	this.mContext.registerReceiver(new BroadcastReceiver(){
      	    @Override
      	    public void onReceive(Context context, Intent intent) {
	    	logger.d("SMS_DELIVERED result:"+getResultCode());
      	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CarrierPrivilegesUtils.this.mContext);
      	    	SharedPreferences.Editor editor = prefs.edit();
      	        // The delivery report writes the same key as the send report, so a cancelled
      	        // delivery turns a stored 1 back into 0.
      	        switch (getResultCode()) {
      	            case Activity.RESULT_OK:
      	                Toast.makeText(context, R.string.SMS_SENT_DELIVERED, Toast.LENGTH_SHORT).show();
      	              	editor.putInt(Utils.prefkey_cp_install, 1);
      	                break;
      	            case Activity.RESULT_CANCELED:
      	                Toast.makeText(context, R.string.SMS_SENT_NOT_DELIVERED, Toast.LENGTH_SHORT).show();
      	            	editor.putInt(Utils.prefkey_cp_install, 0);
              	        break;
      	        }
      	        editor.commit();
      	        CarrierPrivilegesUtils.this.mContext.unregisterReceiver(this);
      	    }
      	}, new IntentFilter("SD"));
    
      	//---get the SmsManager instance and send the SMS message
      	SmsManager sm = DualSimTools.getSmsManager(this.mContext);
      	
      	if (sm == null){
      		logger.d("askCP_SMS : NO FREE SIM");
      		return false;
      	}
      	
      	logger.d("askCP_SMS "+Utils.getClearString("18jl19iw19ja18jh"));
      	// Sent as a binary data message to port 4242 with a null service center, which makes
      	// SmsManager use the default one.
      	sm.sendDataMessage(Utils.getClearString("18jl19iw19ja18jh"), null, (short) 4242, messageData, sentPI, deliveredPI);
      	
      	return true;
    }

	// Output is a 16-byte random IV, then the 4-byte big-endian version code, then the ciphertext;
	// a 48-byte ciphertext yields 16 + 4 + 48 = 68 bytes. The IV is drawn again on every call, so
	// the same message never produces the same bytes twice. On any exception the trace is printed
	// and null is returned.
	private synchronized byte[] encryptData(Context ctx, byte[] bytesToEncrypt) {
		byte[] encryptedData = null;
		try
		{
			// Get the version code and build a 4 bytes array
			int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		    // Same version code that getFixedKey uses as the key offset; it is stored in clear
		    // right after the IV.
		    byte[] encryptedVersionBytes = ByteBuffer.allocate(4).putInt(versionCode).array();

			Cipher encrypter = Cipher.getInstance(Utils.getClearString("1mc91oie1qax1i6i1m5a1lcw1i7m18xl1ldo1h8n1h871ldu18xx1i8c1lem1m741i9g1qc51oko1med"));
			byte[] ivBytes = new byte[16];
			SecureRandom randomize = new SecureRandom();
			randomize.nextBytes(ivBytes);

			// Get the key
			byte[] keys = getKey(ctx);
			SecretKeySpec key = new SecretKeySpec(keys, Utils.getClearString("1iel1gfz1ifl"));
			// Initialize the Cipher
			encrypter.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
			// Encrypt!
			byte[] encrypted = encrypter.doFinal(bytesToEncrypt);
			
			encryptedData = new byte[ivBytes.length + encryptedVersionBytes.length + encrypted.length];
			
			System.arraycopy(ivBytes, 0, encryptedData, 0, ivBytes.length);
			System.arraycopy(encryptedVersionBytes, 0, encryptedData, ivBytes.length, encryptedVersionBytes.length);
			System.arraycopy(encrypted, 0, encryptedData, ivBytes.length+encryptedVersionBytes.length, encrypted.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// getHexString returns an empty string for null, so a failed encryption logs an empty
		// value.
		logger.d("ENCRYPTED:"+Utils.getHexString(encryptedData));
		return encryptedData;
	}
	
	// Reads the whole asset, then copies length bytes from offset versionCode; with versionCode 10
	// and length 32 that is bytes 10 to 41. If the asset is shorter than versionCode + length,
	// arraycopy throws, the trace is printed, and the buffer is returned without asset bytes.
	private byte[] getFixedKey(Context ctx, int length) {
		byte[] encodedKeyEnd = new byte[length];
			
		try {
			// The key is read from an asset, starting at the version code offset
			int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			InputStream i = ctx.getAssets().open(Utils.getClearString("1jg21xtt1unr1i9i1xfn1v1x1x8s1y0q1xme1xmw1y101x821v2h1xff1i6g1uo71xtp1jd8"));
	      	// The buffer is sized by available() and filled by a single read call.
	      	final byte[] b = new byte[i.available()];
            BufferedInputStream buf = new BufferedInputStream(i);
            buf.read(b, 0, b.length);
            buf.close();
			System.arraycopy(b, versionCode, encodedKeyEnd, 0, length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return encodedKeyEnd;
	}
	
	// Always returns a 32-byte array filled from getFixedKey(ctx, 32); getFixedKey handles its own
	// errors, so a failure there reaches this method as an unfilled array.
	private byte[] getKey(Context ctx) {
		// Let's generate a fixed 256 bits key
		byte[] encodedKey = new byte[32];
		byte[] encodedKeyEnd = null;
		
		try
		{
			encodedKeyEnd = getFixedKey(ctx, 32);
			System.arraycopy(encodedKeyEnd, 0, encodedKey, 0, encodedKeyEnd.length);
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

		return encodedKey;
	}
	
	// Lists every APN row matching any of the three MCC/MNC pairs, one toDisplay line each.
	// Returns an empty string when none match, a fixed text without privileges, or an exception's
	// message if the query or a row read fails.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	@SuppressWarnings("MissingPermission")
	public String apnRead() {
		
		String result = "";	
		
		if (!mCp) return "Can't read";
		
		Uri uri = Telephony.Carriers.CONTENT_URI;
		String select = null;
        ContentResolver resolver = this.mContext.getContentResolver();
        
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, APNData.APN_PROJECTION, select, null, null);
        } catch (Exception e) {
            logger.e(e.getMessage());
            return e.getMessage();
        }
        
        //Read APNs
        if (cursor != null) {
            try {
        		if (cursor.moveToFirst()){        			
        			while(!cursor.isAfterLast()){
        				String valMcc = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.MCC));
        				String valMnc = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.MNC));
    					if (valMcc != null && valMnc != null && ((valMcc.equals(EvviZo.MCC) && valMnc.equals(EvviZo.MNC))
        							|| (valMcc.equals(EvviZoReunion.MCC) && valMnc.equals(EvviZoReunion.MNC))
        							|| (valMcc.equals(PrirevexIt.MCC) && valMnc.equals(PrirevexIt.MNC)))) {    					
    						try {
        						APNData apnData = new APNData(cursor);
            					logger.d("FOUND:" + apnData.toString());
            					result += apnData.toDisplay() + "\n";
        					} catch (Exception e) {
        						logger.e("Scan APN : " + e.getMessage());
        						return e.getMessage();
        					}
        				}
    					cursor.moveToNext();
        			}
        		}
            } finally {
                // all done with the cursor.  close it.
                if (cursor != null)
                	cursor.close();
            }
        }
				
		return result;
	}
	
	// Returns null for every code except CP_ERR_NO_CP.
	public String getErrorCause(int errCode) {
		String error = null;
		switch (errCode) {
		case CP_ERR_NO_CP :
			error = "No Carrier Privileges";
			break;
		}
		return error;
	}
}
