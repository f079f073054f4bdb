/*
 * Shows the app label and "版本" followed by the versionName, both read from this package's own
 * installed info, and closes when the top-bar return arrow is tapped.
 */
package com.zaldanix.zaldanix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 关于我们: the app's name and version, read from the installed package.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView name = (TextView) findViewById(R.id.id_about_name);
        TextView version = (TextView) findViewById(R.id.id_about_version);
        name.setText(getApplicationInfo().loadLabel(getPackageManager()));
        try {
            // If the package lookup throws, the exception is printed and the version view keeps
            // the text its layout gave it.
            version.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageView reBtn = (ImageView) findViewById(R.id.id_top_return);
        reBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
