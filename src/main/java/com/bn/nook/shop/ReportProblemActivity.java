/*
 * Lets the user send a free-text problem report about one product to the cloud service. onCreate
 * takes the EAN from the intent or, after a configuration change, from the retained instance. A
 * fresh EAN is first checked by GetProductEanTask in the background, and init then wires the views
 * only if a valid EAN came back. Posting builds a ReportProblemExecutor around the current review
 * text and mEan: success closes the screen, failure shows a toast and re-enables the post button.
 * onRetainNonConfigurationInstance hands mEan back, so a rotation skips the lookup.
 */
package com.bn.nook.shop;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.BnCloudRequest;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.StyleUtilities;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class ReportProblemActivity extends CloudRequestActivity
        implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

  public ReportProblemActivity() {
  }

  private static final String TAG = ReportProblemActivity.class.getSimpleName();

  /**
   * Limits for the character counters, which display the remaining count rather than the typed
   * length.
   */
  private static final int HEADLINE_MAX_CHAR = 250;
  private static final int REVIEW_MAX_CHAR = 1000;

  private ImageView mClose;

  private TextView mHeadlineChar;
  private TextView mReviewChar;

  private String mEan;

  private EditText mEditReview;
  private Button mPostConfirmation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate and setContentView so the chosen theme applies to every view
    // inflated afterwards.
    setTheme(StyleUtilities.getThemeResource(getIntent(), 0));
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    String ean = extras.getString("product_details_ean");

    setContentView(R.layout.report_problem_layout);

    // Check if there is a valid retained EAN from a config change
    mEan = (String) getLastNonConfigurationInstance();

    if (TextUtils.isEmpty(mEan)) {
      // we need to fetch the EAN on a background thread,
      // because we don't want to do that block on the main
      // thread that we're going to be displaying Views in.
      new GetProductEanTask().execute(ean);
    } else {
      // We can proceed with creation on this thread
      init(mEan);
    }
  }

  private void init(String ean) {
    // A null EAN, as GetProductEanTask returns when the lookup finds no valid product, closes the
    // activity before any view is wired.
    if(TextUtils.isEmpty(ean)) {
      Log.e(TAG, "Invalid info!");
      finish();
    } else {
      mEan = ean;

      mClose = (ImageView) findViewById(R.id.pd_close);
      mClose.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          finish();
        }
      });

      mReviewChar = (TextView) findViewById(R.id.char_count_review);
      mReviewChar.setText(String.valueOf(REVIEW_MAX_CHAR));
      mEditReview = (EditText) findViewById(R.id.edit_review);
      mEditReview.addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          int inputLength = s.length();
          // The count can go negative: 1003 typed characters show -3.
          int validLength = REVIEW_MAX_CHAR - inputLength;
          mReviewChar.setText(String.valueOf(validLength));
        }
      });

      findViewById(R.id.cancel).setOnClickListener(this);

      mPostConfirmation = (Button) findViewById(R.id.confirm_post);
      mPostConfirmation.setOnClickListener(this);
    }
  }

  private class GetProductEanTask extends AsyncTask<String, String, String> {
    protected String doInBackground(String... eans) {
      String validEan = eans[0];
      Product p = null;
      try {
        // A blocking lookup, allowed here because doInBackground runs on a background thread; the
        // EAN returned is the product's own rather than the extra.
        p = Products.newPurchasableProductFromEanBlocking(ReportProblemActivity.this, validEan);
        if (!p.isValid()) {
          validEan = null;
        } else {
          validEan = p.getEan();
        }
      } finally {
        // The product is closed even when the lookup or the validity check throws.
        if (p != null) {
          p.close();
        }
      }
      return validEan;
    }

    protected void onPostExecute(String ean) {
      init(ean);
    }
  }

  private class ReportProblemExecutor extends CloudRequestExecutor<GpbCommons.BasicResponse> {
    private ProductInfo.ReportProblemRequest.Builder mBuilder = ProductInfo.ReportProblemRequest.newBuilder();

    public ReportProblemExecutor(String text) {
      super(getCloudRequestHandler());
      // EAN and text are captured at construction, so edits made after tapping post don't change
      // this request.
      mBuilder.setEan(mEan).setText(text);
    }

    @Override
    protected BnCloudRequest main_createRequest() {
      // disable post button when sending request
      mPostConfirmation.setEnabled(false);

      return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "ReportProblem", "1",
              mBuilder.build().toByteArray(), 60L, BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected GpbCommons.BasicResponse binder_parseResponse(byte[] response)
            throws InvalidProtocolBufferException {
      return GpbCommons.BasicResponse.parseFrom(response);
    }

    @Override
    protected void main_processResponse(GpbCommons.BasicResponse reportProblemResponse) {
      // Any response that parses counts as success; the BasicResponse content is not inspected.
      finish();
    }

    @Override
    protected void main_processError(CloudRequestError cre) {
      Toast.makeText(ReportProblemActivity.this, "Unable to send report, please try again later.", 3).show();
      // Re-enabling lets the user post the kept text again.
      mPostConfirmation.setEnabled(true);
    }
  }

  @Override
  protected void onCloudRequestHandlerReady() {
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Hands the checked EAN to the next instance, whose onCreate then calls init directly.
    return mEan;
  }

  public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
    // Post is enabled only with a non-zero rating and both counters in [0, max): an empty review
    // shows 1000 and disables it, exactly 1000 characters show 0 and allow it, -3 blocks it.
    if(rating == 0.0f)
      mPostConfirmation.setEnabled(false);
    else {
      int headlineChar = Integer.valueOf(mHeadlineChar.getText().toString());
      int reviewChar = Integer.valueOf(mReviewChar.getText().toString());

      mPostConfirmation.setEnabled(headlineChar >= 0 && headlineChar < HEADLINE_MAX_CHAR &&
                                   reviewChar >= 0 && reviewChar < REVIEW_MAX_CHAR);
    }
  }

  public void onClick(View v) {
    if(v == mPostConfirmation) {
      new ReportProblemExecutor(mEditReview.getText().toString()).execute();
      return;
    }
    // Any other view using this listener, here the cancel button, closes the activity.
    finish();
  }
}
