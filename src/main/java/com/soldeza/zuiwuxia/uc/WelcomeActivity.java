/*
 * Launch screen: it stores the package name before GameConfig.check_storage builds paths from it,
 * then opens updateActivity and closes.
 */
package com.soldeza.zuiwuxia.uc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WelcomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameConfig.package_name = getPackageName();
		GameConfig.check_storage();
		startActivity(new Intent(this, updateActivity.class));
		finish();
	}
}
