package com.ralledor.mobile.restaurantinstantview.activities;

import android.app.Activity;
import android.content.SharedPreferences;

/*
 * Ereditarietà
 * Metodo da richiamare sull'activity: getSharedPref()
 * */
public abstract class BaseActivity extends Activity {

	public SharedPreferences getSharedPref(){

		SharedPreferences settings = getSharedPreferences("com.ralledor.mobile.restaurantinstantview.utils.SHARED_PREFERENCES", 0);
		return settings;
	}



}
