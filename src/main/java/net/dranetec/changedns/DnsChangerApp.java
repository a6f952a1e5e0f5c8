/*
 * Saves the application context statically at startup, so other classes can read shared
 * preferences through it.
 */
package net.dranetec.changedns;

import android.app.Application;
import android.content.Context;

public class DnsChangerApp extends Application {


	public static Context appContext;

	
	

	@Override
	public void onCreate() {

		super.onCreate();

		appContext = getApplicationContext();
		
		


		
	}

}
