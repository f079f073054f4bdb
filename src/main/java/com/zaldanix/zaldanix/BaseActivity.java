/*
 * Activity base whose only addition is Prev, a public handler taking a View that finishes the
 * current screen.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
		public void Prev(View view) {
		finish( );
	}

}
