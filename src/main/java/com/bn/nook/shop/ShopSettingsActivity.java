/*
 * Shows the shop settings screen and keeps three of its entries in step with stored state.
 * Toggling password protection never changes the checkbox directly. Instead it starts
 * PurchaseActivity with the password action, and it flips the stored preference and the checkbox
 * only when that activity returns RESULT_OK. On each resume a background task checks for search
 * and browse history and enables the clear entry only if some exists, while demo mode disables the
 * password and card entries. Clearing history is confirmed by a dialog, runs in a background task
 * and is followed by a fresh check; both tasks share the one progress dialog in mDialog.
 */
package com.bn.nook.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.util.Usage;

public class ShopSettingsActivity extends PreferenceActivity  implements Preference.OnPreferenceClickListener{

  private static final String TAG = ShopSettingsActivity.class.getSimpleName();

  private static final String KEY_PREF__PASSWORD = "pref_password";
  private static final String KEY_PREF__CREDIT_CARD = "credit_card";
  private static final String KEY_PREF__GIFT_CARD = "gift_card";
  private static final String KEY_PREF__CLEAR_SHOP_SEARCH = "clear_shop_search";

  /**
   * Request code matched in onActivityResult to recognise the password check started by the
   * checkbox.
   */
  private static final int REQUEST_PASSWORD_DIALOG = 1;
  /**
   * Dialog id passed to showDialog and matched in onCreateDialog.
   */
  private static final int CLEAR_SHORTCUTS_CONFIRM_DIALOG = 0;

  private CheckBoxPreference mPasswordProtect;
  private Preference mCreditCardPreference;
  private Preference mGiftCardPreference;
  private Preference mClearShopSearchPreference;

  /**
   * Shared by both background tasks: a task shows the dialog and stores it here, and
   * CheckBrowseHistoryTask dismisses and clears it when its check ends; onDestroy dismisses any
   * that is left.
   */
  private ProgressDialog mDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.settings);

    mPasswordProtect = (CheckBoxPreference) findPreference(KEY_PREF__PASSWORD);

    mPasswordProtect.setChecked(ShopApplication.getPreferences().isPasswordProtectionEnabled());
    mPasswordProtect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        // Returning false leaves the click to the default handling, which then calls the change
        // listener below.
        return false;
      }
    });
    mPasswordProtect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The logged value is the opposite of the current setting, that is the state being
        // requested, and it is logged before the password is checked.
        Usage.log(ShopSettingsActivity.this, Usage.Shop__settings_password_toggle, "set password protect to " + !ShopApplication.getPreferences().isPasswordProtectionEnabled());
        // request a password from the user for specified action
        Intent i = new Intent(ShopSettingsActivity.this,PurchaseActivity.class);
        // set the action to indicate that we are changing the preference
        i.setAction("com.bn.nook.shop.action.password");
        startActivityForResult(i, REQUEST_PASSWORD_DIALOG);

        // return false, so that preference will NOT be updated
        // until we know that it's been validated
        return false;
      }
    });
    mCreditCardPreference = findPreference(KEY_PREF__CREDIT_CARD);
    mGiftCardPreference = findPreference(KEY_PREF__GIFT_CARD);
    mClearShopSearchPreference = findPreference(KEY_PREF__CLEAR_SHOP_SEARCH);
    mClearShopSearchPreference.setOnPreferenceClickListener(this);

  }

  @Override
  protected void onResume() {
    super.onResume();

    updateClearShortcutsPreference();
    reactToDemoMode();
  }

  @Override
  protected void onDestroy() {
    if (mDialog != null) {
      mDialog.dismiss();
      mDialog = null;
    }
    super.onDestroy();
  }

  private void reactToDemoMode() {
    boolean isDemo = PlatformIface.getImpl().isDemoMode(this);
    // In demo mode the password and card entries are disabled; the clear-history entry is left to
    // the history check.
    mPasswordProtect.setEnabled(!isDemo);
    mCreditCardPreference.setEnabled(!isDemo);
    mGiftCardPreference.setEnabled(!isDemo);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case REQUEST_PASSWORD_DIALOG:

        // A cancelled or failed password check leaves both the stored preference and the checkbox
        // unchanged.
        if (resultCode == RESULT_OK) {
          togglePreference();
        }

        break;
    }
  }

  /**
   * Handles the change of password protection.
   */
  private void togglePreference() {
    // Flips based on the stored value rather than the checkbox, and writes both so they stay
    // matched.
    if (ShopApplication.getPreferences().isPasswordProtectionEnabled()) {
      ShopApplication.getPreferences().setPurchasePasswordProtection(false);
      mPasswordProtect.setChecked(false);
    } else {
      ShopApplication.getPreferences().setPurchasePasswordProtection(true);
      mPasswordProtect.setChecked(true);
    }
  }

  private void updateClearShortcutsPreference() {
    new CheckBrowseHistoryTask().execute();
  }


  @Override
  public synchronized boolean onPreferenceClick(Preference preference) {
    boolean consumed = false;
    // Only the clear-history entry is handled here; returning false for any other preference
    // leaves it to the default handling.
    if (preference == mClearShopSearchPreference) {
      showDialog(CLEAR_SHORTCUTS_CONFIRM_DIALOG);
      consumed = true;
    }
    return consumed;
  }


  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case CLEAR_SHORTCUTS_CONFIRM_DIALOG:
        // showDialog builds this once for its id and reuses it on later calls.
        dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.clear_shop_search_history)
        .setMessage(R.string.clear_shop_search_dialog_msg)
        .setPositiveButton(R.string.clear_shop_search_pos_button,
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // The delete runs only from the positive button; the negative button just closes the
            // dialog.
            DeleteSearchHistoryTask dt = new DeleteSearchHistoryTask();
            dt.execute();
          }
        }
        )
        .setNegativeButton(R.string.clear_shop_search_neg_button, null)
        .create();
        return dialog;
    }
    Log.e(TAG, "unknown dialog" + id);
    dialog = null;
    return dialog;
  }


  //=========================================================================================
  // private classes
  //=========================================================================================
  private class DeleteSearchHistoryTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPreExecute(){
      mDialog = ProgressDialog.show(ShopSettingsActivity.this, "", "Processing. Please wait...", true, false);
    }

    @Override
    protected Void doInBackground(Void... p) {
      ShopProviderHelper.deleteSearchAndBrowseHistory(getApplicationContext());
      return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
      // The recheck reuses the Processing dialog still held in mDialog: CheckBrowseHistoryTask
      // finds it non-null and showing, dismisses it when done, and then disables the clear entry
      // because the history is gone.
      updateClearShortcutsPreference();
    }
  }

  private class CheckBrowseHistoryTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected void onPreExecute() {
      // Creates a dialog only when none is held, so a dialog left by DeleteSearchHistoryTask is
      // reused rather than stacked.
      if (mDialog == null) {
        mDialog = ProgressDialog.show(ShopSettingsActivity.this, "", "Updating. Please wait...", true, false);
      }
      if (!mDialog.isShowing()) {
        mDialog.show();
      }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      return ShopProviderHelper.hasSearchAndBrowseHistory(getApplicationContext());
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // onDestroy or an earlier check of a second resume may have dismissed the dialog already.
      if (mDialog != null) {
        mDialog.dismiss();
        mDialog = null;
      }
      // result is true only when history exists, so the clear entry is enabled only then.
      mClearShopSearchPreference.setEnabled(result);
    }
  }
}
