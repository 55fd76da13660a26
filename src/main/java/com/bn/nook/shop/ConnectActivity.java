/*
 * Shows a store screen inviting the user to connect an account. Its connect button launches the
 * connection activity. Once onConnected is called, the screen closes itself without animation.
 * Most inherited buttons and the connecting dialog are switched off, and the cloud handler,
 * disconnection and in-store session callbacks do nothing. Each start logs a Shop view usage event
 * with the detail "connect".
 */
package com.bn.nook.shop;

import android.view.View;
import android.widget.Button;

import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Usage;

/**
 * A Connect Activity to invite the user to connect an account to the store
 */
public class ConnectActivity extends MainActivity
{
    /*
     * CONSTANTS
     */
    private static final String TAG = ConnectActivity.class.getName();

    /*
     * FIELDS
     */
    // tap to connect button
    private Button mConnectButton;

    /*
     * IMPLEMENTATIONS
     */
    // MainActivity
    @Override
    protected int getContentLayoutId()
    {
        // onContentViewAdded looks for connect_button inside the storedisconnected view, so this
        // layout must contain both ids.
        return R.layout.storedisconnected;
    }

    // MainActivity
    @Override
    protected String getTag()
    {
        return TAG;
    }

    // MainActivity
    @Override
    protected void onContentViewAdded()
    {
        // initiate button click listener
        mConnectButton = (Button)findViewById(R.id.storedisconnected).findViewById(
                R.id.connect_button);
        // The activity is its own listener, so taps reach onClick below.
        mConnectButton.setOnClickListener(this);
    }

    // MainActivity
    @Override
    protected void onCloudRequestHandlerReady()
    {
        // do nothing
    }

    // OnClickListener - ConnectActivity
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.connect_button:
                // launch connection activity
                LaunchUtils.launchConnectionActivity(this, false);
                // This screen stays open here; it closes only when onConnected is called.
                break;
            default:
                break;
        }
    }

    // ConnectActivity
    private void finishConnectActivity()
    {
        finish();
        // Passing 0, 0 right after finish removes the exit animation.
        overridePendingTransition(0, 0);
    }

    // MainActivity
    @Override
    public void onStart()
    {
        super.onStart();

        // usage log - Shop:view connect
        Usage.log(this, Usage.Shop__view, "connect");
    }

    // MainActivity
    @Override
    protected void onConnected()
    {
        finishConnectActivity();
    }

    // MainActivity
    @Override
    protected void onDisconnected()
    {
        // do nothing
    }

    /**
     * This and the next three overrides hide the home, account, sorts and views buttons on this
     * screen.
     */
    @Override
    protected boolean isHomeButtonVisible()
    {
        return (false);
    }

    @Override
    protected boolean isMyAccountButtonVisible()
    {
        return (false);
    }

    @Override
    protected boolean isSortsButtonVisible()
    {
        return (false);
    }

    @Override
    protected boolean isViewsButtonVisible()
    {
        return (false);
    }

    @Override
    protected boolean shouldShowConnectingDialog()
    {
        return false;
    }

    @Override
    protected void onInStoreSessionStateChange(boolean b) {

    }
}
