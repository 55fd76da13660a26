package com.bn.nook.shop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.Usage;

import java.io.File;

/**
 * An activity used to display download progress for in store book
 */
public class InStoreProgressActivity extends Activity implements View.OnClickListener
{
    /*
    * CONSTANTS
    */
    private final static String TAG = InStoreProgressActivity.class.getSimpleName();
    /**
     * A single platform instance supplies both the filter's action names and the receiver's extra
     * keys, so the two always match.
     */
    private static final PlatformIface spf = PlatformIface.getImpl();

    /*
    * FIELDS
    */
    // ean of the book
    private String mEan;
    /// author
    private String mAuthor;
    // title
    private String mTitle;
    // published date
    private long mDatePublished;
    // time in browse mode
    private long mBrowseMinutes;
    // cover image url
    private String mCoverImageUrl;
    // progress bar
    private ProgressBar mProgressBar;
    // cancel button
    private Button mCancelButton;
    // read button
    private Button mReadButton;
    // download receiver
    private DownloadReceiver mReceiver = new DownloadReceiver();

    /* IMPLEMENTATIONS - Activity life cycles */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.read_in_store_progress_dialog);

        Window window = getWindow();
        // Gives the window a 32-bit format with an alpha channel.
        window.setFormat(PixelFormat.RGBA_8888);

        if (getIntent() == null || getIntent().getExtras() == null)
        {
            // nothing to show without extras
            finish();
        }

        // get the requires information
        mEan = getIntent().getStringExtra("ean");
        // A missing extra reads as 0 for the browse minutes and the publish date.
        mBrowseMinutes = getIntent().getLongExtra("browse_minutes", 0);
        mAuthor = getIntent().getStringExtra("author");
        mTitle = getIntent().getStringExtra("title");
        mDatePublished = getIntent().getLongExtra("date_published", 0);
        mCoverImageUrl = getIntent().getStringExtra("cover_uri");

        if (mEan == null)
        {
            // nothing to show without an ean
            finish();
        }

        // obtain references from the view
        mProgressBar = (ProgressBar)findViewById(R.id.progress);
        // cancel button
        mCancelButton = (Button)findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(this);
        // read button
        mReadButton = (Button)findViewById(R.id.btn_read_in_store_book);
        mReadButton.setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        // The receiver is registered only while resumed. Broadcasts sent while paused are missed,
        // so the bar may jump when the activity resumes.
        super.onResume();

        // register the download receiver
        registerReceiver(mReceiver, new DownloadFilter());
    }


    @Override
    public void onPause()
    {
        // Must stay paired with registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        super.onPause();

        // unregister the download receiver
        unregisterReceiver(mReceiver);
    }

    /*
    * Inner Class - Intent filter
    */
    private class DownloadFilter extends IntentFilter
    {
        /**
         * These three actions must match the branches in DownloadReceiver.onReceive. An action
         * added here without a branch there is silently ignored.
         */
        public DownloadFilter()
        {
            addAction(spf.DownloadConsts.ACTION_BROADCAST_PROGRESS_FOR_EAN);
            addAction(spf.DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST);
            addAction(spf.DownloadConsts.ACTION_BROADCAST_FAILED_DOWNLOAD);
        }
    }

    /**
     * A Broadcast receiver for the download progress, completion and failure broadcasts.
     */
    private class DownloadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (spf.DownloadConsts.ACTION_BROADCAST_PROGRESS_FOR_EAN.equals(action))
            {
                String ean = intent.getStringExtra(spf.DownloadConsts.EXTRA_DOWNLOADING_EAN);
                // Progress broadcasts for other books are ignored.
                if (ean.equals(mEan))
                {
                    // A missing percent reads as 0, which resets the bar.
                    int progress = intent.getIntExtra(spf.DownloadConsts.EXTRA_DOWNLOADING_PERCENT, 0);
                    mProgressBar.setProgress(progress);
                }
            }
            else if (spf.DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST.equals(action))
            {
                String ean = intent.getStringExtra(spf.DownloadConsts.EXTRA_DOWNLOADED_EAN);
                if (ean.equals(mEan))
                {
                    // Completion sets the bar to 100 whatever the last reported progress was. This
                    // branch is the only place the read button is enabled.
                    mProgressBar.setProgress(100);
                    // changes button text color to white
                    mReadButton.setTextColor(Color.WHITE);
                    // give the read button the buy style and enable it
                    mReadButton.setBackgroundResource(R.drawable.btn_default_buy);
                    mReadButton.setEnabled(true);
                }
            }
            else if (spf.DownloadConsts.ACTION_BROADCAST_FAILED_DOWNLOAD.equals(action)
                    && mEan.equals(intent.getStringExtra(spf.DownloadConsts.EXTRA_FAILED_EAN)))
            {
                // As in the other two branches, failures of other books are ignored. The failing
                // EAN and status also appear in the error dialog's detail text.
                mReadButton.setEnabled(false);
                mProgressBar.setVisibility(View.INVISIBLE);

                // add error occurs, display error dialog and finish the activity
                LaunchUtils.launchErrorDialog(InStoreProgressActivity.this,
                                              getResources().getString(
                                                      R.string.dialog_error_download_title),
                                              getResources().getString(
                                                      R.string.dialog_error_download_msg), 0,
                                              null,
                                              "ACTION_BROADCAST_FAILED_DOWNLOAD ean="
                                              + intent.getStringExtra(
                                                      spf.DownloadConsts.EXTRA_FAILED_EAN)
                                              + " status=" + intent.getIntExtra(
                                                      spf.DownloadConsts.EXTRA_FAILED_STATUS, 0));
                // Finishes right after launching the error dialog, so only the dialog remains.
                finish();
            }
        }
    }

	/**
	 * Cancel closes at once. Read and any other tap close the screen 5 seconds later.
	 */
	@Override
	public void onClick(View v) {
		boolean finishNeeded;
		switch( v.getId() ){
			case R.id.cancel:
				finishNeeded = true;

				break;
			case R.id.btn_read_in_store_book : {
                // The reader starts only when the locker cache has a path for this EAN and the
                // file exists. Otherwise the tap only schedules the close.
                String filePath = LockerEanCache.getInStoreEan(mEan);
                if (filePath != null)
                {
                    try {
                        if (new File(filePath).exists())
                        {
                            ReaderUtils.launchReaderInStore(InStoreProgressActivity.this, mEan, filePath, mBrowseMinutes, mAuthor, mTitle, mDatePublished, mCoverImageUrl);
                            // usage log
                            Usage.log(InStoreProgressActivity.this, Usage.Shop__product_readinstore, mEan + ";" + mBrowseMinutes);
                        }
                    } catch(Exception e) {
                        // A launch failure is only logged, and the delayed finish below still
                        // closes the screen.
                        Log.e(TAG, e.toString());
                    }
                }

                finishNeeded = false;

                break;
            }

			default:
				finishNeeded = false;
		}

		if( finishNeeded ){
			finish();
		}else{
			// close the dialog after a short delay
			v.getHandler().postDelayed(new Runnable(){
				@Override
				public void run() {
					finish();
				}

			}, 5000);
		}


	}

	public void broadcastReadInStoreDownloadIntent(Context context, String ean, long browseMinutes, long sessionId)
	{

	}
}
