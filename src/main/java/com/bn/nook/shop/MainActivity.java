/*
 * Provides the shared frame for the shop screens. onCreate inflates a common layout, wires the nav
 * bar, the account drop-down and the search box, then inflates the subclass's content layout into
 * the content frame and calls onContentViewAdded. Typing in the search box is debounced through
 * mHandler into startSuggestionQuery, which shows either the local search history or quick-search
 * suggestions fetched by MyQuickSearchExecutor. MainReceiver is registered in onResume and
 * unregistered in onPause; it turns connectivity and network-check broadcasts into showState calls
 * or the connecting dialog, and passes in-store and cache-refresh broadcasts to subclass hooks.
 */
package com.bn.nook.shop;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.shop.common.ShopApplication;
import com.bn.nook.shop.common.cloud.AbstractGetSearchResultsTask;
import com.bn.nook.shop.common.cloud.QuickSearchExecutor;
import com.bn.nook.shop.common.constants.ShopConstants;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.widget.SearchSuggestionView;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.NvClient.NvState;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

import java.text.NumberFormat;
import java.util.List;

/**
 * Base activity for the shop screens: search box with suggestions, nav bar,
 * my account drop down and connectivity handling.
 */
public abstract class MainActivity extends CloudRequestActivity implements
		OnClickListener {

	/**
	 * Milliseconds the connecting dialog may stay up before mRemoveConnectingDialogRunnable hides
	 * it and reports disconnected: 20 * 1000 = 20000 ms, that is 20 seconds.
	 */
	private static final int CONNECTING_DIALOG_TIMEOUT = 20 * 1000;

	private static boolean TRACE = false;

	/**
	 * Replaced in onCreate by the subclass's getTag(), so only logging before that uses this
	 * class's simple name.
	 */
	private String TAG = MainActivity.class.getSimpleName();

	/**
	 * ORed with the connected flag in showState; while it is false, the enabled state of search
	 * and the nav buttons follows the connection exactly.
	 */
	private final boolean IGNORE_CONNECT_STATUS = false;

	/**
	 * History rows are read by the history adapter, and their count decides the empty-history
	 * header; the activity manages the cursor's lifecycle through startManagingCursor.
	 */
	private Cursor mHistoryCursor;
	private SimpleCursorAdapter mHistoryAdapter;

	/**
	 * Last state applied by showState: -1 before any call, then 1 for connected or 0 for
	 * disconnected. Starting at -1 makes the first showState call act whichever way it goes.
	 */
	private int mConnected = -1;
	private View mHomeNavBarDivider;
	private ImageButton mHomeNavBarButton;
	private Button mSortsButton;
	private Button mViewsButton;
	private Button mMyAccountButton;
	private NumberFormat mNumberFormat;
	private SearchSuggestionView mSearchSuggestionView;
	public EditText mSearchBox;
	/**
	 * True while the suggestion panel is shown; turnOnSearch and turnOffSearch check it so the
	 * usage event is logged only on a real change.
	 */
	private boolean mSearchOn;
	/**
	 * True while the list shows server suggestions, false while it shows history. Switching to
	 * true clears old suggestions and forgets the no-match keyword.
	 */
	private boolean mSuggestionMode;
	private ArrayAdapter<Spanned> mSuggestionsAdapter;
	private Drawable mClearIcon;

	private View mSearchBoxFrame;

	/** Inflates the rows of the suggestion list **/
	private LayoutInflater mInflater;

	/**
	 * Posted CONNECTING_DIALOG_TIMEOUT after displayConnectingDialog. It treats the device as
	 * disconnected, which opens ConnectActivity through onDisconnected if the state actually
	 * changes.
	 */
	private Runnable mRemoveConnectingDialogRunnable = new Runnable() {
		public void run() {
			hideConnectingDialog();
			showState(false);
		}
	};

	private PopupWindow myStuffPopup;

	private LinearLayout myAccountDropDown;

	// for display
	private ViewGroup mShopSuggestionAnchor;
	/**
	 * Keyword of a quick search that returned nothing. Later keywords starting with it, ignoring
	 * case, are not sent; null when no such keyword is held.
	 */
	private String mLastQuickSearchKeywordNothing;
	/**
	 * Most recent keyword sent to quick search; copied into mLastQuickSearchKeywordNothing when
	 * its response is empty.
	 */
	private String mLastQuickSearchKeyword;

	private ProgressDialog mConnectingDialog;

	/**
	 * Shows the error dialog only when the resolution is not SUCCESS and the caller asks for
	 * display; otherwise the error is dropped.
	 */
	public final void processError(CloudRequestError err, boolean shouldDisplayError) {
		if (err.getResolution() != CloudRequestExecutor.Resolution.SUCCESS) {
			if (shouldDisplayError) {
				LaunchUtils.launchErrorDialog(this, null, null, 0,
						err.getCloudErrorCodeOrNull(), null);
			}
		}
	}

	@Override
	public void onPause() {

		// Paired with the registerReceiver call in onResume, so broadcasts are handled only while
		// the activity is in the foreground.
		unregisterReceiver(mMainReceiver);

		super.onPause();

	}

	@Override
	protected void onDestroy() {
		// The connecting dialog goes with the screen, and no pending timeout or suggestion query
		// runs after it.
		if (mConnectingDialog != null) {
			mConnectingDialog.dismiss();
		}
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Method to simulate In-Store based on PlatformIface
	 * 
	 */
	private void simulateInStoreTest() {
		// Toggles a simulated in-store session. With no session id (negative), it broadcasts a
		// start with fixed session and store extras; otherwise it broadcasts a stop.
		PlatformIface piface = PlatformIface.getImpl();
		// Go Go Gadget BroadcastReceiver for InStore
		Intent intent = new Intent(
				piface.InStoreConsts.ACTION_BN_INSTORE_SESSION_STATE_CHANGE);
		if (ShopApplication.getInStoreSessionId() < 0) {
			Toast.makeText(this, "Establishing In-Store Session...", 5).show();
			intent.putExtra(
					piface.InStoreConsts.EXTRA_BN_READINSTORE_SESSION_STATE,
					piface.InStoreConsts.SESSION_START);
			intent.putExtra(
					piface.InStoreConsts.EXTRA_BN_READINSTORE_SESSIONID, 1234L);
			intent.putExtra(
					piface.InStoreConsts.EXTRA_BN_READINSTORE_STOREID, "2084");
			sendBroadcast(intent);
		} else {
			Toast.makeText(this, "Terminating In-Store Session...", 5).show();
			intent.putExtra(
					piface.InStoreConsts.EXTRA_BN_READINSTORE_SESSION_STATE,
					piface.InStoreConsts.SESSION_STOP);
			sendBroadcast(intent);
		}
	}

	@Override
	public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		TAG = getTag();
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.main_layout);

		initMainViews();

		FrameLayout contentView = (FrameLayout) findViewById(R.id.content);
		getLayoutInflater().inflate(getContentLayoutId(), contentView, true);

		onContentViewAdded();
	}

	private void initMainViews() {
		// Must run before setupMyAccountDropDown, which uses mMyAccountButton looked up here.
		initializeNavBarViews();
		setupMyAccountDropDown();

		mShopSuggestionAnchor = (RelativeLayout) findViewById(R.id.main_content);

		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Used by the history row binder to format result counts, for example 12345 becomes
		// "12,345" in an English locale.
		mNumberFormat = NumberFormat.getIntegerInstance();

		mHistoryCursor = AbstractGetSearchResultsTask
				.getLocalSearchHistory(getContentResolver());
		startManagingCursor(mHistoryCursor);

		mHistoryAdapter = new SimpleCursorAdapter(this,
				R.layout.searchsuggestion_listitem, mHistoryCursor,
				new String[] { "keyword" }, new int[] { R.id.listitem });
		mHistoryAdapter
				.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

					// Shows the HTML-escaped keyword followed by its count in gray, for example
					// keyword "a&b" with count 3 displays as "a&b (3)". Escaping keeps the
					// keyword's own characters from being read as markup. The tag keeps the raw
					// keyword, and returning true stops the adapter from binding the value itself.
					public boolean setViewValue(View view, Cursor cursor,
							int columnIndex) {
						String keyword = cursor.getString(columnIndex);
						view.setTag(keyword);
						int count = cursor.getInt(cursor
								.getColumnIndex("result_count"));
						TextView v = (TextView) view;
						v.setText(Html.fromHtml(TextUtils.htmlEncode(keyword)
								+ "<font color=#999999> (" + mNumberFormat.format(count)
								+ ")</font>"));
						cursor.getCount();
						return true;
					}
				});

		mSearchSuggestionView = new SearchSuggestionView(this, mHistoryAdapter);
		mSearchSuggestionView.measure(
				View.MeasureSpec.UNSPECIFIED, 
				View.MeasureSpec.UNSPECIFIED);
		// The cast expects RelativeLayout params already on the view; a 65-pixel bottom margin is
		// set before it is added to the anchor.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) 
				mSearchSuggestionView.getLayoutParams();
		lp.bottomMargin = 65;
		mSearchSuggestionView.setLayoutParams(lp);
		// do final placement of SearchSuggestionView
		mShopSuggestionAnchor.addView(mSearchSuggestionView);
		// hide the search suggestion on start up
		mSearchSuggestionView.setVisibility(View.GONE);

		mSearchBox = (EditText) findViewById(R.id.searchbox);
		mSearchBox.setOnClickListener(this);

		mSearchBoxFrame = findViewById(R.id.search_box_frame);
		// Touches on the frame inside the rectangle 150..600 by 0..83 pixels are forwarded to the
		// search box, so taps around the field still reach it.
		mSearchBoxFrame.setTouchDelegate(new TouchDelegate(new Rect(150, 0, 600,
				83), mSearchBox));

		mSuggestionsAdapter = new MyArrayAdapter<Spanned>(this,
				R.layout.searchsuggestion_listitem);

		mClearIcon = getResources()
				.getDrawable(R.drawable.search_text_clear);
		
		// Bounds are set by hand because setCompoundDrawables uses the drawable's current bounds.
		// The 50-pixel width matches the clear zone checked in the touch listener.
		mClearIcon.setBounds(0, 0, 50, 50);

		showSearchBoxClearIcon(false);

		mSearchBox.setOnKeyListener(new OnKeyListener() {

			// On an Enter key-down with non-empty trimmed text, opens the results screen with no
			// transition, logs the search and closes the panel; empty or whitespace-only text does
			// nothing. It always returns false, so the EditText still handles the key itself.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				String keyword = mSearchBox.getText().toString().trim();
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (keyword.length() > 0) {
							ShopQuery q = new ShopQuery(
									ShopQuery.QueryType.Search)
									.setKeyword(keyword);
							startActivity(new Intent(
									"com.bn.nook.shop.action.show.results")
									.putExtras(q.getBundle()));
							overridePendingTransition(0, 0);
							Usage.log(MainActivity.this,
									Usage.Shop__search_user, keyword);
							turnOffSearch();
						}
					}
				}
				return false;
			}
		});

		mSearchBox.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int before, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Trimming means whitespace-only text counts as empty: the clear icon is hidden
				// and the pending query shows history.
				String keyword = s.toString().trim();

				showSearchBoxClearIcon(keyword.length() > 0);
				// debounce: query suggestions once typing pauses
				mHandler.removeMessages(81);
				// Each change replaces any pending message 81, so typing "abc" quickly posts three
				// messages, but only the one for "abc" survives the 600 ms delay.
				Message m = mHandler.obtainMessage(
						81, keyword);
				mHandler.sendMessageDelayed(m, 600);
			}
		});

		mSearchBox.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// A down touch within the rightmost 50 pixels hits the clear icon. For example,
				// with width 450, x = 420 > 400 clears the text and shows history at once; the
				// text watcher then also schedules a query with the empty text.
				int width = mSearchBox.getMeasuredWidth();
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& event.getX() > width - 50) {
					mSearchBox.setText("");
					startSuggestionQuery(null);
				} else {
					// block click outside the search box frame to pass thru
					// and cause the panel to close
					if (event.getY() < mSearchBoxFrame.getTop()) {
						return true;
					}

				}
				return false;
			}
		});

		// Starts in history mode, so the list already has the history adapter before the first
		// tap.
		startSuggestionQuery(null);
	}

	private void showSearchBoxClearIcon(boolean show) {
		mSearchBox.setCompoundDrawables(null, null,
				show ? mClearIcon : null, null);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "(+) onNewIntent");
		// Stored so later getIntent calls see the new intent; the search panel is closed for the
		// new request.
		setIntent(intent);
		turnOffSearch();
	}

	/**
	 * Always hides the connecting dialog and its timeout, but acts further only when the state
	 * changes. For example, two showState(false) calls in a row open ConnectActivity once; the
	 * second call only hides the dialog.
	 */
	protected final void showState(boolean connected) {
		hideConnectingDialog();

		int connectState;
		if (connected) {
			connectState = 1;
		} else {
			connectState = 0;
		}

		if (mConnected != connectState) {
			mConnected = connectState;

			enableSearch(connected || IGNORE_CONNECT_STATUS);
			setNavButtonsEnabled(connected || IGNORE_CONNECT_STATUS);

			if (!connected) {
				onDisconnected();
			} else {
				onConnected();
			}
		}
	}

	private void displayConnectingDialog() {
		// The dialog is created once, indeterminate and not cancelable, and is shown again on
		// later calls. Each call posts another timeout; hideConnectingDialog removes every pending
		// one.
		if (shouldShowConnectingDialog()) {
			if (mConnectingDialog == null) {
				mConnectingDialog = ProgressDialog
						.show(this, "Connecting",
								"Establishing Wi-Fi connection...", true,
								false);
			} else {
				mConnectingDialog.show();
			}
			mHandler.postDelayed(mRemoveConnectingDialogRunnable,
					CONNECTING_DIALOG_TIMEOUT);
		}
	}

	private void hideConnectingDialog() {
		if (mConnectingDialog != null) {
			if (mConnectingDialog.isShowing()) {
				// hide rather than dismiss keeps the dialog for reuse; onDestroy dismisses it.
				mConnectingDialog.hide();
			}
		}
		// Removing the timeout means a state resolved within 20 seconds is not overridden by the
		// disconnected fallback.
		mHandler.removeCallbacks(mRemoveConnectingDialogRunnable);
	}

	@Override
	public void onStart() {
		super.onStart();
		Usage.log(this, Usage.Shop__start, null);
	}

	@Override
	public void onStop() {
		Usage.log(this, Usage.Shop__end, null);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bn.nook.NV_INFO");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("com.bn.nook.shop.action.instore.connected");
		filter.addAction("com.bn.nook.shop.action.instore.disconnected");
		filter.addAction("com.bn.nook.locker.ean.cache.refreshed");
		registerReceiver(mMainReceiver, filter);
		
		// Broadcasts were not received while paused, so the buttons are refreshed from the current
		// connection. This does not touch mConnected, so the next showState still compares against
		// the last state it applied.
		setNavButtonsEnabled(SystemUtils.isConnectedNoThrowable(this));

	}

	/**
	 * Turns on the suggestions and changes mode
	 */
	private void turnOnSearch() {
		// Shows the panel, the soft keyboard and the cursor; "search;1" is logged only when search
		// was off.
		mSearchSuggestionView.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mSearchBox, 0);
		mSearchBox.setCursorVisible(true);
		if (!mSearchOn) {
			Usage.log(this, Usage.Shop__view, "search;" + 1);
		}
		mSearchOn = true;
	}

	public final void turnOffSearch() {
		// Mirror of turnOnSearch. Called after a search is submitted, on a new intent, and when
		// the suggestion request fails with a bad response status.
		mSearchSuggestionView.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
		mSearchBox.setCursorVisible(false);
		if (mSearchOn) {
			Usage.log(this, Usage.Shop__view, "search;" + 0);
		}
		mSearchOn = false;
	}

	private void enableSearch(boolean flag) {
		mSearchBox.setEnabled(flag);
		mSearchBoxFrame.setEnabled(flag);
		// TYPE_NULL stops keyboard input while disabled; enabled input is plain text with the
		// keyboard's own suggestions turned off.
		mSearchBox.setInputType(flag ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				: InputType.TYPE_NULL);
	}

	public void onClick(View v) {
		// Only the search box and home ids are handled; other ids that share this listener, such
		// as the sorts and views buttons, fall through with no action.
		switch (v.getId()) {
		case R.id.searchbox:
			turnOnSearch();
			break;
		case R.id.home_button:
			Intent i = new Intent(this, StorefrontActivity.class);
			// CLEAR_TOP returns to an existing storefront and closes the activities above it,
			// instead of stacking another one.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition(0, 0);
			break;

		}

	}

	/**
	 * handles a new key
	 * 
	 * @param str
	 */
	public void startSuggestionQuery(String str) {
		// Null or empty input shows history, with the "no history" header visible only when the
		// cursor has no rows. Non-empty input switches to suggestion mode; the first switch clears
		// the list, swaps in the suggestions adapter and resets the no-match keyword.
		if (str == null || str.length() == 0) {
			mSuggestionMode = false;
			mSearchSuggestionView.setNoHistoryHeader();
			mSearchSuggestionView
					.setHeaderVisible(mHistoryCursor.getCount() == 0);
			mSearchSuggestionView.mSearchDynamicTitle.setText("Recent Searches");
			if (mSearchSuggestionView.mListView.getAdapter() != mHistoryAdapter) {
				mSearchSuggestionView.mListView.setAdapter(mHistoryAdapter);
			}
		} else {
			mSearchSuggestionView.setNoSuggestionsHeader();
			if (!mSuggestionMode) {
				mSuggestionMode = true;
				mSuggestionsAdapter.clear();
				mSearchSuggestionView.mListView
						.setAdapter(mSuggestionsAdapter);
				mSearchSuggestionView.mSearchDynamicTitle.setText("Suggestions");
				mSearchSuggestionView.setHeaderVisible(false);
				mLastQuickSearchKeywordNothing = null;
			}

			// don't try to search if the last result was no results and the
			// current
			// keyword includes that
			if (mLastQuickSearchKeywordNothing != null
					&& mLastQuickSearchKeywordNothing.length() > 0) {
				// Skips the request when str starts, ignoring case, with the last no-match
				// keyword. For example, after "xyzq" returned nothing, "xyzqa" and "XYZQ b" are
				// not sent, but "xyz" is.
				if (str.length() >= mLastQuickSearchKeywordNothing.length()) {
					if (str.regionMatches(true, 0,
							mLastQuickSearchKeywordNothing, 0,
							mLastQuickSearchKeywordNothing.length())) {
						// noop
						return;
					}
				}
			}
			// Hidden again by main_post of MyQuickSearchExecutor.
			mSearchSuggestionView.setProgressVisible(true);
			getSuggestions(str);
		}
		mSearchSuggestionView
				.setSuggestionMode(mSuggestionMode);
	}

	private void getSuggestions(String keyword) {
		// Recorded so an empty response can mark this keyword as a no-match prefix. No request is
		// made while getCloudRequestHandler returns null.
		mLastQuickSearchKeyword = keyword;

		ShopQuery q = new ShopQuery().setKeyword(keyword).setLimit(ShopConstants.QUICKSEARCH_SUGGESTIONS_LIMIT);

		if (getCloudRequestHandler() != null) {
			QuickSearchExecutor qse = new MyQuickSearchExecutor(
					getCloudRequestHandler(), q);
			qse.execute();
		}

	}

	/**
	 * Applies one quick-search outcome to the shared suggestions adapter and the panel header.
	 */
	private class MyQuickSearchExecutor extends QuickSearchExecutor {

		protected MyQuickSearchExecutor(IBnCloudRequestHandler cloudRequestHandler,
				ShopQuery query) {
			super(cloudRequestHandler, query);
		}

		@Override
		protected void main_processError(CloudRequestError cre) {
			// A bad response status closes the panel entirely; any other error keeps it open with
			// the error header shown.
			if (cre.getResolution() == CloudRequestExecutor.Resolution.FAIL_RESPONSE_STATUS_NOT_OK) {
				mSearchSuggestionView.setVisibility(View.GONE);
				turnOffSearch();
			} else {
				mSearchSuggestionView.setErrorHeader();
				mSearchSuggestionView.setHeaderVisible(true);
			}

		}

		@Override
		protected void main_processResponse(GpbSearch.QuickSearchResultV1 result) {
			// A null result leaves the list unchanged. Otherwise the list is replaced with each
			// entry parsed as HTML, and in suggestion mode the "no suggestions" header shows only
			// for an empty list.
			if (result != null) {
				mSuggestionsAdapter.clear();
				List<String> list = result.getResultList();
				for (String s : list) {
					mSuggestionsAdapter.add(Html.fromHtml(s));
				}
				mSuggestionsAdapter.notifyDataSetChanged();
				if (mSuggestionMode) {
					mSearchSuggestionView.setHeaderVisible(list
							.size() == 0);
					if (list.size() == 0) {
						// nothing matched, so set the last non-match quickly
						if (mLastQuickSearchKeywordNothing == null) {
							// Only the first no-match is kept; any non-empty result clears it, so
							// new keywords are sent again.
							mLastQuickSearchKeywordNothing = mLastQuickSearchKeyword;
						}
					} else {
						// (re)enable searching
						mLastQuickSearchKeywordNothing = null;
					}
				}
			}
		}

		@Override
		protected void main_post() {
			mSearchSuggestionView.setProgressVisible(false);
		}

	}

	/**
	 * Shared integer format for subclasses; it is null until initMainViews has run in onCreate.
	 */
	protected final NumberFormat getNumberFormatInstance() {
		return mNumberFormat;
	}

	private void initializeNavBarViews() {
		mHomeNavBarButton = (ImageButton) findViewById(R.id.home_button);
		mHomeNavBarDivider = findViewById(R.id.home_button_divider);
		mMyAccountButton = (Button) findViewById(R.id.my_account_button);
		mSortsButton = (Button) findViewById(R.id.sorts_container);
		mViewsButton = (Button) findViewById(R.id.views_container);

		mHomeNavBarButton.setOnClickListener(this);
		mSortsButton.setOnClickListener(this);
		mViewsButton.setOnClickListener(this);

		// INVISIBLE rather than GONE keeps each hidden button's space, so the rest of the bar does
		// not shift between screens.
		if (isHomeButtonVisible()) {
			mHomeNavBarButton.setVisibility(ImageButton.VISIBLE);
			mHomeNavBarDivider.setVisibility(View.VISIBLE);
		} else {
			mHomeNavBarButton.setVisibility(ImageButton.INVISIBLE);
			mHomeNavBarDivider.setVisibility(View.INVISIBLE);
		}

		if (isMyAccountButtonVisible()) {
			mMyAccountButton.setVisibility(Button.VISIBLE);
		} else {
			mMyAccountButton.setVisibility(Button.INVISIBLE);
		}

		if (isSortsButtonVisible()) {
			mSortsButton.setVisibility(Button.VISIBLE);
		} else {
			mSortsButton.setVisibility(View.INVISIBLE);
		}

		if (isViewsButtonVisible()) {
			mViewsButton.setVisibility(Button.VISIBLE);
		} else {
			mViewsButton.setVisibility(View.INVISIBLE);
		}

		setNavButtonsEnabled(SystemUtils.isConnectedNoThrowable(this));
		if (isHomeButtonVisible()) {

			// touch delegate so clicks outside on the edge respond
			View parent = (View) mHomeNavBarButton.getParent();
			// Posted so the runnable runs after layout, when the button's hit rect and the
			// parent's height are known.
			parent.post(mTouchDelegateRunnable);
		}
	}

	private Runnable mTouchDelegateRunnable = new Runnable() {
		public void run() {

			// Widens the home button's touch area to the parent's full height and from x 0 to 30
			// pixels past its right edge. For example, hit rect (10,5,80,60) in a parent 70 pixels
			// tall becomes (0,0,110,70).
			View parent = (View) mHomeNavBarButton.getParent();
			Rect delegateArea = new Rect();
			mHomeNavBarButton.getHitRect(delegateArea);
			delegateArea.top = 0;
			delegateArea.bottom = parent.getHeight();
			delegateArea.left = 0;
			delegateArea.right += 30;

			TouchDelegate expandedArea = new TouchDelegate(
					delegateArea, mHomeNavBarButton);
			parent.setTouchDelegate(expandedArea);
		}
	};

	private void setNavButtonsEnabled(boolean enabled) {
		// Does nothing until initializeNavBarViews has looked up the buttons; only the home button
		// is checked because all four are set there together.
		if (mHomeNavBarButton != null) {
			mMyAccountButton.setEnabled(enabled);
			mHomeNavBarButton.setEnabled(enabled);
			mSortsButton.setEnabled(enabled);
			mViewsButton.setEnabled(enabled);
		}
	}

	protected abstract void onContentViewAdded();

	protected abstract int getContentLayoutId();

	private void setupMyAccountDropDown() {

		// Every child with an id gets the shared listener. It deselects the account button, runs
		// the action for that id and then dismisses the popup; an id outside the switch only
		// dismisses the popup.
		myAccountDropDown = (LinearLayout) View.inflate(
				this.getApplicationContext(),
				R.layout.my_account_dropdown, null);

		OnClickListener listener = new OnClickListener() {

			public void onClick(View v) {
				mMyAccountButton.setSelected(false);
				switch (v.getId()) {
				case R.id.recently_viewed:
					goToRecentlyViewed();
					break;
				case R.id.my_credit_cards:
					startActivity(new Intent().setAction("com.bn.nook.launch.MANAGE_CREDIT_CARDS"));
					break;
				case R.id.my_gift_cards:
					startActivity(new Intent().setAction("com.bn.nook.launch.MANAGE_GIFT_CARDS"));
					break;
				case R.id.my_wishlist:
					goToWishList();
					break;
				}
				myStuffPopup.dismiss();
			}
		};

		int childCount = myAccountDropDown.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = myAccountDropDown.getChildAt(i);
			// Children without an id get no listener.
			if (view.getId() != View.NO_ID)
				view.setOnClickListener(listener);
		}

		myStuffPopup = setupDropDownPopupWindowAndToggle(myAccountDropDown,
				R.drawable.s_dropdown_myaccount);
	}

	/**
	 * Returns a basic drop down popup window toggled by the my account button.
	 * 
	 * 
	 * @param contentView
	 *            The view that will contain the drop down
	 * @param bgDrawableId
	 *            The background of the dropdown window
	 * @return Popup window that handles the show/hide of the popupwindow in the
	 *         setonClick of the button.
	 */
	private PopupWindow setupDropDownPopupWindowAndToggle(
			View contentView,
			int bgDrawableId) {

		// Focusable, so the popup takes focus while open. The account button is selected on open
		// and deselected by the dismiss listener however the popup closes. It drops down from the
		// button, offset -63 and -10 pixels.
		final PopupWindow popupWindow = new PopupWindow(contentView);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				bgDrawableId));
		popupWindow.setFocusable(true);
		popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				mMyAccountButton.setSelected(false);
			}
		});
		mMyAccountButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mMyAccountButton.setSelected(true);
				popupWindow
						.showAsDropDown(v, -63,
								-10);
			}
		});

		return popupWindow;
	}

	private void goToRecentlyViewed() {
		// Both account lists open the results screen as a CustomList, sorted most recent first and
		// labelled by its breadcrumb.
		ShopQuery q = new ShopQuery(ShopQuery.QueryType.CustomList)
				.setBreadcrumbLabel("Recently Viewed");
		q.setSortType(ShopQuery.SORT_TYPE_MOST_RECENT);
		startResultsActivity(q);
	}

	private void goToWishList() {
		ShopQuery q = new ShopQuery(ShopQuery.QueryType.CustomList)
				.setBreadcrumbLabel("My Wishlist");
		q.setSortType(ShopQuery.SORT_TYPE_MOST_RECENT);
		startResultsActivity(q);
	}

	private void startResultsActivity(ShopQuery q) {
		// Unlike a keyword search, this launch keeps the default transition.
		final Intent i = new Intent()
				.setAction("com.bn.nook.shop.action.show.results")
				.putExtras(q.getBundle());
		startActivity(i);
	}

	protected abstract String getTag();

	protected abstract boolean isHomeButtonVisible();

	protected abstract boolean isMyAccountButtonVisible();

	protected abstract boolean isSortsButtonVisible();

	protected abstract boolean isViewsButtonVisible();

	protected void onConnected() {
	}

	/**
	 * Default reaction to losing the connection; SINGLE_TOP reuses ConnectActivity if it is
	 * already on top instead of stacking another.
	 */
	protected void onDisconnected() {
		Intent i = new Intent(this, ConnectActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		overridePendingTransition(0, 0);
	}

	/**
	 * Called for both in-store broadcasts with the current value of
	 * ShopApplication.inStoreWifiConnected().
	 */
	protected abstract void onInStoreSessionStateChange(boolean connected);

	protected void onLockerCacheRefreshed() {
	}

	/**
	 * Subclasses return false to suppress the connecting dialog and therefore its timeout.
	 */
	protected boolean shouldShowConnectingDialog() {
		return true;
	}

	// For Search suggestion box
	class MyArrayAdapter<T> extends ArrayAdapter<T> {

		/**
		 * Row layout id, kept so getView can inflate it.
		 */
		int layout;

		public MyArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			layout = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			T s = getItem(position);
			TextView v = (TextView) mInflater.inflate(layout, parent, false);
			String text = s.toString();
			v.setText(text);
			v.setTag(text);
			return v;
		}

	}

	public class MainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// System connectivity broadcasts only ever open the connecting dialog; connected and
			// disconnected outcomes come from the network-check broadcast.
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION
					.equals(action)) {
				NetworkInfo ni = intent.getParcelableExtra(
						ConnectivityManager.EXTRA_NETWORK_INFO);
				if (ni != null) {
					State state = ni.getState();
					if (state == State.CONNECTING) {
						displayConnectingDialog();
					}
				}
			} else if ("com.bn.nook.NV_INFO".equals(action)) {
				// Success maps to connected, failure or redirect to disconnected, and a running
				// check to the connecting dialog. When idle, the Wi-Fi state decides: connecting
				// opens the dialog, connected changes nothing, and anything else reports
				// disconnected.
				String stateAsString = intent
						.getStringExtra("extra_state");
				if (stateAsString.equals(NvState.RESOLVED__SUCCESS__REACHED_INTERNET
						.toString())) {
					showState(true);
				} else if (stateAsString
						.equals(NvState.RESOLVED__FAILED.toString())) {
					showState(false);
				} else if (stateAsString
						.equals(NvState.RESOLVED__ALTERNATIVE__REDIRECTED
								.toString())) {
					showState(false);
				} else if (stateAsString
						.equals(NvState.RUNNING.toString())) {
					displayConnectingDialog();
				} else if (stateAsString
						.equals(NvState.IDLE
								.toString())) {
					// check the wifi network state
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (cm != null) {
						NetworkInfo ni = cm
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if (ni != null) {
							State state = ni.getState();
							if (state == State.CONNECTING) {
								displayConnectingDialog();
							} else if (state != State.CONNECTED) {
								showState(false);
							}
						}
					}
				}
			} else if ("com.bn.nook.shop.action.instore.connected"
					.equals(action)
					|| "com.bn.nook.shop.action.instore.disconnected"
							.equals(action)) {
				onInStoreSessionStateChange(ShopApplication
						.inStoreWifiConnected());
			} else if ("com.bn.nook.locker.ean.cache.refreshed"
					.equals(action)) {
				onLockerCacheRefreshed();
			}
		}
	}

	/**
	 * Single instance that onResume registers and onPause unregisters.
	 */
	private MainReceiver mMainReceiver = new MainReceiver();

	/**
	 * Created with the looper of the thread that constructs the activity, so suggestion queries
	 * run on that thread. Message 81 carries the trimmed keyword from the text watcher.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 81:
				String str = (String) msg.obj;
				startSuggestionQuery(str);
				break;
			}
		}
	};
}
