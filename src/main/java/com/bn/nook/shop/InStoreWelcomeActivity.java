/*
 * Shows an in-store welcome dialog, with the store's nickname in the title when it can be fetched
 * and a generic title when it can't. Each resume before a result has been shown starts
 * GetStoreNameTask, which fetches and parses JSON off the UI thread. Its onPostExecute inflates
 * the layout, fills the title and wires the dismiss and shop buttons, and both buttons log their
 * choice and finish the activity. The activity also finishes whenever it is stopped, so every new
 * launch fetches the name again.
 */
package com.bn.nook.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.util.Usage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class InStoreWelcomeActivity extends Activity {

    private static final String TAG = InStoreWelcomeActivity.class.getSimpleName();
    /**
     * The same limit covers connecting and each wait for data, so one request can take about ten
     * seconds to connect plus ten more for each stalled read.
     */
    private static final int HTTP_TIMEOUT = 10*1000; // ms
    /**
     * Set only in onPostExecute, so a resume that comes before any result posts starts a fresh
     * fetch, while resumes after the dialog is built leave it alone.
     */
    private boolean mExecutedStoreNameTask = false;
    private GetStoreNameTask mGetStoreNameTask;
    private TextView mWelcomeTitle;
    private Button mDismiss;
    private Button mConnectToShop;

    @Override
    protected void onResume() {
        super.onResume();
        if (!mExecutedStoreNameTask) {
            // Only one fetch runs at a time: an earlier task still in flight is cancelled before
            // its replacement starts.
            if (mGetStoreNameTask != null) {
                mGetStoreNameTask.cancel(true);
            }
            mGetStoreNameTask = new GetStoreNameTask();
            mGetStoreNameTask.execute();
        }
    }

    @Override
    protected void onStop() {
        // Finishing here means the dialog never comes back from the background.
        this.finish();
        super.onStop();
    }

    private class GetStoreNameTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Stays null on any failure, such as a network error, malformed JSON or a reply
            // without "Request", and onPostExecute then uses the generic title.
            String storeName = null;

            // The store id from ShopApplication goes straight into the query string.
            String url = "http://store-locator.example/StoreLocator/Stores.aspx?uiaction=getstore&storeid=" + 
                ShopApplication.getInStoreStoreId() + "&device=y&sat=0&sze=5";
            
            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT);
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpGet get = new HttpGet(url);
                HttpResponse response = client.execute(get);
                // The whole body is read into a string before parsing, and the parse error of a
                // partly read body is caught below like any other failure.
                JSONObject json = new JSONObject(convertStreamToString(response.getEntity().getContent()));
                if (json.has("Request")) {
                    storeName = json.getJSONObject("Request").getString("Nickname");
                }
            } catch (Exception e) {
                /* no-op */
            }

            return storeName;
        }

        @Override
        protected void onPostExecute(String storeName) {
            // Runs on the UI thread, so the flag and the layout change together before any later
            // onResume can read the flag.
            mExecutedStoreNameTask = true;

            // Nothing is shown until the request succeeds, fails or times out, because the content
            // view is set only here.
            setContentView(R.layout.in_store_welcome_dialog);
            //describe the window. A -2 value for format means transparent.
            getWindow().setFormat(PixelFormat.TRANSPARENT);

            mWelcomeTitle = (TextView)findViewById(R.id.in_store_welcome_title);
            // TextUtils.isEmpty treats null and "" alike, so both give the generic title.
            if (!TextUtils.isEmpty(storeName)) {
                mWelcomeTitle.setText(getString(R.string.in_store_welcome_title, storeName));
            }
            else {
                mWelcomeTitle.setText(getString(R.string.in_store_welcome_title_generic));
            }

            mDismiss = (Button) findViewById(R.id.btn_dismiss);
            mDismiss.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Usage.log(InStoreWelcomeActivity.this, Usage.Shop__instore_welcome, "dismiss");
                    finish();
                }
            });

            mConnectToShop = (Button) findViewById(R.id.btn_connect_to_shop);
            mConnectToShop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Starts the storefront with the in-store connected action, logs the choice,
                    // then finishes so this dialog is not left behind it.
                    Intent goTo = new Intent(InStoreWelcomeActivity.this, StorefrontActivity.class);
                    goTo.setAction("com.bn.nook.shop.action.instore.connected");
                    startActivity(goTo);
                    Usage.log(InStoreWelcomeActivity.this, Usage.Shop__instore_welcome, "shop");
                    finish();
                }
            });
        }
    }

    /**
     * Reads line by line and appends '\n' after each line, so "\r\n" endings become "\n" and any
     * non-empty result ends in a newline. The stream is closed in the finally block, and a read
     * error returns whatever was read before it.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
