package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zaldanix.common.User;

/**
 * The app's start: with no saved uid it opens the login screen in first-run mode,
 * otherwise the main screen.
 */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (User.uid(this).equals("")) {
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("first", true);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
