/*
 * Abstract Activity base that gives subclasses getSharedPref(), the app's private
 * SharedPreferences named by ConstantManager.SHARED_PREFERENCES.
 */
package com.ralledor.mobile.restaurantinstantview.activities;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ralledor.mobile.restaurantinstantview.utils.ConstantManager;

/*
 * Ereditarietà
 * Metodo da richiamare sull'activity: getSharedPref()
 * */
public abstract class BaseActivity extends Activity {

	public SharedPreferences getSharedPref(){

		return getSharedPreferences(ConstantManager.SHARED_PREFERENCES, MODE_PRIVATE);
	}



}
