/*
 * Support-library FragmentActivity that only inflates the test_acivity_for_fragments layout when
 * it is created.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class Test_Activity_for_fragment extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_acivity_for_fragments);
	}
}
