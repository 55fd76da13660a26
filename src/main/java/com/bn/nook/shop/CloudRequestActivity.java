package com.bn.nook.shop;

import android.app.Activity;
import android.os.Bundle;

import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.nook.util.LaunchUtils;

/**
 * There is often a need to have a Cloud Request Handler available.
 * This template class will get one when the activity is created
 * and manage its lifecycle.
 */
public abstract class CloudRequestActivity extends Activity implements IBnCloudRequestHandler.IUser
{
    /**
     * Set only by bnCloudRequestHandlerReady and cleared only by release. It is null before the
     * handler arrives and after shutdown.
     */
    private IBnCloudRequestHandler mCloudRequestHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // The result is not kept here. The handler arrives through bnCloudRequestHandlerReady
            // or bnCloudRequestHandlerFailure, since this activity is passed as the IUser.
            BnCloudRequestManager.getRequestHandler(this, this);
        }
        catch (ServiceUnavailableException e)
        {
            e.printStackTrace();
            // No callback follows a refused request, so the failure is handled here.
            bnCloudRequestHandlerFailure();
        }
    }

    @Override
    protected void onDestroy()
    {
        release();
        super.onDestroy();
    }

    /**
     * Returns null until the ready callback has run, and again after release.
     */
    public final IBnCloudRequestHandler getCloudRequestHandler()
    {
        return mCloudRequestHandler;
    }

    /**
     * IBnCloudRequestHandler.IUser
     */
    @Override
    public final void bnCloudRequestHandlerReady(IBnCloudRequestHandler handler)
    {
        mCloudRequestHandler = handler;
        onCloudRequestHandlerReady();
    }

    @Override
    public final void bnCloudRequestHandlerFailure()
    {
        release();
        // The handler is released before the error dialog is shown and the activity finishes.
        LaunchUtils.launchErrorDialog(this, getString(R.string.dialog_error_general_title), getString(R.string.dialog_error_general_msg), 0, "bcrhf", null);
        finish();
    }

    /**
     * A failing shutdown is only logged. The field is cleared in finally, so a second call does
     * nothing.
     */
    private final void release()
    {
        if (mCloudRequestHandler != null)
        {
            try
            {
                mCloudRequestHandler.shutdown();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                mCloudRequestHandler = null;
            }
        }
    }

    protected abstract void onCloudRequestHandlerReady();
}
