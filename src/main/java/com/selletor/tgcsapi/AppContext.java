/*
 * Holds one static Context for the library; setContext must run before IOUSBCommunicationBulk or
 * IOUSBCommunicationHid read it through getContext, which returns null until then.
 */
package com.selletor.tgcsapi;

import android.app.Application;
import android.content.Context;

public class AppContext extends Application{

	 private static AppContext  instance = new AppContext();
	 private static Context mContext = null;

	 private  AppContext(){
	 }

	 public static AppContext getInstance(){
	  return instance;
	 }
	 public static Context getContext() {
	        return mContext;
	    }

	 public static void setContext(Context context) {
		 mContext = context;
	    }
	}
