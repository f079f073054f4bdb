/*
 * Shows the payment screen, whose submit button opens the pay-success screen without sending or
 * checking anything first.
 */
package com.zaldanix.zaldanix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class ActivePayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_pay);

        Button submitBtn = (Button) findViewById(R.id.id_pay_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are attached, so the success screen gets nothing from this one.
                Intent intent = new Intent(ActivePayActivity.this ,PaySuccessActivity.class);
                startActivity(intent);
            }
        });
    }
}
