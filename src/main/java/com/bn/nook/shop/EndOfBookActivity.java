/*
 * Shows the end-of-book view for the EAN in the product_details_ean extra, once the cloud request
 * handler is ready.
 */
package com.bn.nook.shop;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bn.nook.shop.widget.EndOfBookView;
import com.bn.nook.util.StyleUtilities;

/**
 * Displays the basic EndOfBook View for the given EAN.
 */
public class EndOfBookActivity extends CloudRequestActivity {

	private static final String TAG = "EndOfBookActivity";

	/*
     * FIELDS
     */
	private EndOfBookView mLayout;
	private String mEan;


	/**
	 *
	 * IMPLEMENTATIONS - Activity life cycles
	 *
	 */
	public void onCreate(Bundle savedInstanceState){

		// The theme is set before super.onCreate so the window is created with it.
		setTheme(StyleUtilities.getThemeResource(getIntent(), 0));
		super.onCreate(savedInstanceState);

		// getExtras() is used without a null check, so the launching intent must carry extras.
		mEan = getIntent().getExtras().getString(
				"product_details_ean");

		if ( TextUtils.isEmpty(mEan) ){
			Log.e(TAG, "EndOfBookActivity: Invalid EAN");
			finish();
		}

		return;
	}

	@Override
	protected void onStop() {
		// Leaving the screen ends it, so it is never resumed from the back stack.
		finish();
		super.onStop();
	}

	/**
	 * Cloud Request Handler initialization.
	 */
	@Override
	protected void onCloudRequestHandlerReady(){

		mLayout = new EndOfBookView(this, mEan, getCloudRequestHandler());
		setContentView(mLayout);

		return;
	}
}
