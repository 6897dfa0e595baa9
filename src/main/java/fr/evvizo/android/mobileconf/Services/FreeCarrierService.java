/*
 * Carrier configuration service that answers the system's onLoadConfig with a fixed set of five
 * boolean settings. Each call sets the public static loaded flag and, when the identifier is
 * non-null, keeps it in ci. Both fields are static and public, so any class in the process can
 * read them. A null identifier leaves the previous ci untouched.
 */
package fr.evvizo.android.mobileconf.Services;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;
import android.service.carrier.CarrierService;
import android.telephony.CarrierConfigManager;

import fr.evvizo.android.common.log.Logger;

@TargetApi(Build.VERSION_CODES.M)
public class FreeCarrierService extends CarrierService {

    private static final Logger logger = Logger.getLogger(FreeCarrierService.class);
    public static boolean loaded = false;
    public static CarrierIdentifier ci;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public PersistableBundle onLoadConfig(CarrierIdentifier id) {
        logger.d("onLoadConfig...");
        loaded = true;
        if(id != null)
            ci=id;
        //create my own config here !!
        PersistableBundle config = new PersistableBundle();
        config.putBoolean(CarrierConfigManager.KEY_PREFER_2G_BOOL,true);
        config.putBoolean(CarrierConfigManager.KEY_CARRIER_SETTINGS_ENABLE_BOOL,false);
        config.putBoolean(CarrierConfigManager.KEY_CARRIER_VT_AVAILABLE_BOOL,false);
        config.putBoolean(CarrierConfigManager.KEY_HIDE_CARRIER_NETWORK_SETTINGS_BOOL, false);
        config.putBoolean(CarrierConfigManager.KEY_OPERATOR_SELECTION_EXPAND_BOOL,true);
        return config;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.d("Creation du service !!! ");
    }



}
