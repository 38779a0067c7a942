/*
 * Base activity that takes the shared API from TaldelorService.api and finishes at once if it is
 * null.
 */
package com.taldelor.gotyesdk_demo;

import android.app.Activity;
import android.os.Bundle;

import com.taldelor.api.TaldelorAPI;

public class TaldelorApiActivity extends Activity{

	private TaldelorAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		api = TaldelorService.api;
		if(api == null){
			finish();
			return;
		}
		_onCreate(savedInstanceState);
	}
	/**
	 * Runs only once api is set; subclasses put their setup here instead of in onCreate.
	 */
	protected void _onCreate(Bundle savedInstanceState){
	}
	
	public TaldelorAPI getApi() {
		return api;
	}
}
