/*
 * Application subclass whose only startup work is a debug log line.
 */
package fr.evvizo.android.mobileconf;

import android.app.Application;

import fr.evvizo.android.common.log.Logger;

public class MobileConfig extends Application{
	private static final Logger logger = Logger.getLogger(MobileConfig.class);
	
	@Override
	public void onCreate() {
		super.onCreate();
		logger.d("START");
		
	}
}
