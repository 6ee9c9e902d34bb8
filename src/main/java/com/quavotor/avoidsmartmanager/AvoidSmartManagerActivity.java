package com.quavotor.avoidsmartmanager;

import android.app.Activity;
import android.os.Bundle;

public class AvoidSmartManagerActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Finishes at once, so no content is ever shown.
		finish();
	}
}
