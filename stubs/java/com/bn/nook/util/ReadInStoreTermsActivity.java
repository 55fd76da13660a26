/*
 * Stand-in for the platform's read-in-store terms screen: a plain screen with the terms and an
 * Accept button, which opens this app's InStoreProgressActivity with the same extras. Back declines.
 */
package com.bn.nook.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.shop.InStoreProgressActivity;

public class ReadInStoreTermsActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView terms = new TextView(this);
        terms.setText("Read \"" + getIntent().getStringExtra("title") + "\" free in this store for "
                + getIntent().getLongExtra("browse_minutes", 0) + " minutes.");
        layout.addView(terms);
        Button accept = new Button(this);
        accept.setText("Accept");
        accept.setOnClickListener(this);
        layout.addView(accept);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, InStoreProgressActivity.class).putExtras(getIntent()));
        finish();
    }
}
