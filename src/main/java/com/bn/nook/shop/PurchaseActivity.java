/*
 * Gates a shop purchase, or a change to the purchase-password setting, behind an online password
 * check. onCreate picks the mode from the intent. The password action, or a purchase while
 * password protection is on, asks for a cloud request handler, and its ready callback builds the
 * password dialog; any other purchase broadcasts at once. OK sends the typed password through
 * VerifyAccountExecutor, whose response handler either sets RESULT_OK, broadcasts the purchase
 * when mDoPurchase is set and finishes, or counts a failed try. After three failures the dialog
 * becomes a reset-password prompt, and the handler is shut down in onDestroy.
 */
package com.bn.nook.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.account.GpbAccount;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class PurchaseActivity extends Activity implements IBnCloudRequestHandler.IUser {

  public PurchaseActivity() {
  }

  private static final String TAG = PurchaseActivity.class.getSimpleName();

  /**
   * Number of rejected passwords after which the dialog stops taking input and offers a password
   * reset; with 3, the third wrong answer makes the switch.
   */
  private static final int MAX_NUM_TRIES = 3;

  /**
   * EAN read from the launching intent; only broadcast when mDoPurchase is true.
   */
  private String mEAN;

  private EditText mPassword;
  private TextView mErrorMessage;
  private Button mOkButton;
  private Button mCancelButton;

  /**
   * Set by bnCloudRequestHandlerReady before the dialog is built, so every VerifyAccountExecutor
   * created from the OK button gets a handler; shut down and cleared in onDestroy.
   */
  private IBnCloudRequestHandler mCloudRequestHandler;

  /**
   * Rejected passwords for the current dialog; reset in showPasswordEntryDialog and raised only by
   * invalid responses, never by request errors.
   */
  private int mNumTries;

  /**
   * True when a successful check must also broadcast the purchase; false when the check only
   * confirms the password for the settings screen.
   */
  private boolean mDoPurchase = false;

  /**
   * Only asks for a handler; the dialog appears later through bnCloudRequestHandlerReady, or
   * bnCloudRequestHandlerFailure shows an error and finishes.
   */
  private void requestShowPasswordEntryDialog() {
    try {
      BnCloudRequestManager.getRequestHandler(this, this);
    } catch (ServiceUnavailableException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void bnCloudRequestHandlerFailure() {
    // Finishes without setting a result, so a caller that used startActivityForResult gets
    // RESULT_CANCELED, the Activity default.
    LaunchUtils.launchErrorDialog(this, 
          getString(R.string.dialog_error_general_title),
          getString(R.string.dialog_error_general_msg),
          0,
          "bcrhf",
          null);
    finish();
  }

  @Override
  public void bnCloudRequestHandlerReady(IBnCloudRequestHandler cloudRequestHandler) {
    mCloudRequestHandler = cloudRequestHandler;
    showPasswordEntryDialog();
  }

  /**
   * Send a purchase broadcast for the given EAN.
   *
   * @param ean EAN to purchase.
   */
  private void sendPurchaseIntent(String ean) {
    // The broadcast carries only the EAN, and this activity does not wait for the purchase
    // outcome.
    Intent i = new Intent("com.bn.nook.intent.action.do.purchase");
    i.putExtra("com.bn.intent.extra.do.purchase.ean", ean);
    sendBroadcast(i);

    // also log usage of this purchase event
    Usage.log(this, Usage.Shop__product_purchase, ean);
  }


  private void showPasswordEntryDialog() {
    mNumTries = 0;

    // show the purchase password dialog
    setContentView(R.layout.purchase_password_protect_dialog);

    mPassword = (EditText)findViewById(R.id.password);
    // The OK button is only enabled when there is input in the text field
    mPassword.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start,
          int count, int after) {
        // beforeTextChanged sees the old text and onTextChanged the new one; onTextChanged runs
        // last, so deleting the last character leaves OK disabled.
        if(s != null && s.length() > 0)
          mOkButton.setEnabled(true);
        else
          mOkButton.setEnabled(false);
      }

      @Override
      public void onTextChanged(CharSequence s, int start,
          int before, int count) {
        if(s != null && s.length() > 0)
          mOkButton.setEnabled(true);
        else
          mOkButton.setEnabled(false);
      }
    });

    mPassword.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter is consumed even when the field is empty, so it never reaches the EditText; with
        // text it acts like tapping OK and takes the same verify-or-reset path.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
            (keyCode == KeyEvent.KEYCODE_ENTER)) {
          if(mPassword.getText().length() > 0)
            mOkButton.performClick();
          return true;
        }
        return false;  
      }
    });

    mErrorMessage = (TextView)findViewById(R.id.response);
    mCancelButton = (Button)findViewById(R.id.btn_cancel);
    mCancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).
          hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
        // The cancelled result tells the settings screen not to toggle its preference.
        setResult(Activity.RESULT_CANCELED);
        finish();
      }
    });

    mOkButton = (Button)findViewById(R.id.btn_ok);
    mOkButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The button label picks the branch: once convertToResetPasswordDialog sets the
        // change-password text, OK opens the reset page in a browser and finishes as cancelled
        // instead of verifying.
        if(((Button)v).getText().equals(getResources().getString(R.string.password_btn_change_password))) {
          Intent intent =
              new Intent(Intent.ACTION_VIEW, Uri.parse("https://cart2.bookstore.example/account/op.asp?x=&step=forgotPassword"));
          startActivity(intent);			
          ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).
            hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
          setResult(Activity.RESULT_CANCELED);
          finish();
        } else {
          // verify the password using online check
          if(!SystemUtils.isConnectedNoThrowable(PurchaseActivity.this)) {
            // avoid sending the network request
            mErrorMessage.setText(getString(R.string.password_wifi_not_connected));
          } else {
            // Each tap starts a new request with the text as it is at that moment.
            new VerifyAccountExecutor(mPassword.getText().toString(), mCloudRequestHandler).execute();
          }
        }
      }
    });
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getIntent() != null) {
      // The settings screen sends this action: only the password is confirmed, and no EAN is read.
      if ("com.bn.nook.shop.action.password".equals(getIntent().getAction())) {
        mDoPurchase = false;
        // request the dialog
        requestShowPasswordEntryDialog();
      } else {
        if (getIntent().getExtras() != null) {
          Bundle b = getIntent().getExtras();
          // The sample EAN wins when both keys are present.
          if (b.containsKey("product_details_sample_ean")) {
            mEAN = b.getString("product_details_sample_ean");
          } else if (b.containsKey("product_details_ean")) {
            mEAN = b.getString("product_details_ean");
          } else {
            return;
          }

          mDoPurchase = true;
          // check if this user has password protect enabled
          if (ShopApplication.getPreferences().isPasswordProtectionEnabled()) {
            // request the dialog
            requestShowPasswordEntryDialog();
            // the callback will display the dialog
          } else {
            // password protected was not enabled do the purchase
            // just send the intent for a purchase
            setResult(RESULT_OK);
            sendPurchaseIntent(mEAN);
            finish();
          }
        }
      }
    } else {
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }


  @Override
  protected void onDestroy() {
    if (mCloudRequestHandler != null) {
      try {
        mCloudRequestHandler.shutdown();
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        // Cleared in finally so the handler is never shut down twice, even when shutdown throws.
        mCloudRequestHandler = null;
      }
    }

    super.onDestroy();
  }


  /**
   * Sends the typed password in a version "1" VerifyAccount request over the handler passed in,
   * then acts on the answer through the activity's views and fields.
   */
  private class VerifyAccountExecutor extends CloudRequestExecutor<GpbAccount.VerifyAccountResponseV1> {

    private final String mPasswordToVerify;

    private VerifyAccountExecutor(String passwordToVerify, IBnCloudRequestHandler cloudRequestHandler) {
      super(cloudRequestHandler);

      mPasswordToVerify = passwordToVerify;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
      GpbAccount.VerifyAccountRequestV1 verifyAccountRequestV1 =
          GpbAccount.VerifyAccountRequestV1.newBuilder()
          .setPassword(mPasswordToVerify)
          .build();
      return new BnCloudRequest(
          BnCloudRequest.Protocol.GPB,
          "VerifyAccount",
          "1",
          verifyAccountRequestV1.toByteArray(),
          20L,
          BnCloudRequest.Priority.DEFAULT);
    }

    @Override
    protected GpbAccount.VerifyAccountResponseV1 binder_parseResponse(byte[] response)
        throws InvalidProtocolBufferException {
      return GpbAccount.VerifyAccountResponseV1.parseFrom(response);
    }

    @Override
    protected void main_processResponse(GpbAccount.VerifyAccountResponseV1 verifyAccountResponseV1) {


      // A response without the valid field counts as a failed attempt, the same as valid being
      // false.
      if (verifyAccountResponseV1.hasValid() && verifyAccountResponseV1.getValid()) {
        setResult(Activity.RESULT_OK);

        if (mDoPurchase) {
          // send the intent to make the purchase
          sendPurchaseIntent(mEAN);
        }

       ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
        // finish the activity
        finish();
      } else {
        // Trace: the first wrong password gives 1 and relabels OK, the second gives 2, the third
        // reaches 3 >= MAX_NUM_TRIES and swaps in the reset prompt.
        mNumTries++;

        if (mNumTries >= MAX_NUM_TRIES) {
          // remove the password box and change the text
          convertToResetPasswordDialog();
        } else {
          mErrorMessage.setText(getString(R.string.password_invalid_message));
          mPassword.setText("");

          // Only the first failure sets the Retry label; it stays until the third failure replaces
          // it with the change-password text.
          if (mNumTries == 1) {
            mOkButton.setText("Retry");
          }
        }
      }
    }

    @Override
    protected void main_processError(CloudRequestError cre) {
      // Request errors show a message but leave mNumTries alone, so they never lead to the reset
      // prompt.
      mErrorMessage.setText(getString(R.string.password_error_processing_message));
    }
  }


  /*
   * Removes the edit text box used for password input and converts
   * the dialog into a link that loads forgot password  
   */
  private void convertToResetPasswordDialog() {
    // Hiding the field leaves OK as the only action; its new label is the text the OK listener
    // compares against.
    mPassword.setVisibility(View.GONE);
    mErrorMessage.setVisibility(View.GONE);
    ((TextView)findViewById(R.id.password_dialog_title)).setText
    (R.string.password_forgot_password_title);
    ((TextView)findViewById(R.id.password_dialog_instructions)).setText
    (R.string.password_forgot_password_instructions);
    mOkButton.setText(R.string.password_btn_change_password);
    mOkButton.invalidate();
  }
}
