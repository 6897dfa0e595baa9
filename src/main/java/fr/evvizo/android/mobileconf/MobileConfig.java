/*
 * Application subclass: at start it hands the flavor's operator greeting on to
 * CommonConstant.SAY_HELLO, which MainActivity checks the SIM against, and logs a debug line.
 */
package fr.evvizo.android.mobileconf;

import android.app.Application;

import com.prirevex.operator.PrirevexIt;

import fr.evvizo.android.common.log.Logger;
import mobile.config.common.CommonConstant;

public class MobileConfig extends Application{
	private static final Logger logger = Logger.getLogger(MobileConfig.class);
	
	@Override
	public void onCreate() {
		super.onCreate();
		CommonConstant.SAY_HELLO = PrirevexIt.HELLO;
		logger.d("START");
		
	}
}
