/*
 * Launcher screen that routes to the right activity and then finishes itself. With no running
 * application but a stored logged-in flag it opens CmsLoginActivity. After an exit-only shutdown
 * it restarts the application and resumes the last activity on BaseActivity's stack, or
 * HomeActivity if the stack is empty. Otherwise logged-in users resume the same way and everyone
 * else goes to login.
 */
package com.oblezo.android.ucdc.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.preferences.Prefs;

public class BSStartActivity extends Activity {
	
	@SuppressWarnings({ "unused", "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//init preferences 
		Prefs.init();
		
		boolean loggedIn = Prefs.isLoggedIn();
		Class lastActivity = null;
		UcdcTask.isInGoBack = true;
		
		if (!UcdcApplication.isApplicationWorking&&loggedIn) {
			//create intent
			Intent intent = new Intent(BSStartActivity.this, CmsLoginActivity.class);
			startActivity(intent);
			finish();
		}
		else if (Prefs.isLoggedInWithExitOnly()){
			UcdcApplication.startApplication();
			int stackSize = BaseActivity.stackSize();
			//create intent
			Intent intent;
			// An empty activity stack, as in a fresh process, falls back to HomeActivity.
			if (stackSize>0) {
				lastActivity = BaseActivity.getLastActivityClass();
				intent = new Intent(BSStartActivity.this, lastActivity);
			}
			else {
				intent = new Intent(BSStartActivity.this, HomeActivity.class);
			}
			startActivity(intent);
			finish();
		}
		else{
			Intent intent;
			if (loggedIn) {
				int stackSize = BaseActivity.stackSize();
				if (stackSize>0) {
					lastActivity = BaseActivity.getLastActivityClass();
					intent = new Intent(BSStartActivity.this, lastActivity);
				}
				else {
					intent = new Intent(BSStartActivity.this, HomeActivity.class);
				}
			}
			else {
				intent = new Intent(BSStartActivity.this, CmsLoginActivity.class);
			}
			startActivity(intent);
			finish();
		}

		

	}
}
