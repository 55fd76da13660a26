/*
 * Shows a product's like button, a like-count sentence and up to three friend photos, and lets the
 * user like or unlike the product. Callers must set the cloud request handler and the product,
 * then call retrieveLikeInfo, which throws if either is missing. The fetch executor stores the
 * friend and public counts, then calls setWidgetState and setContactPhotos to redraw the view. A
 * button click either starts the social account link or runs the change executor, whose direction
 * comes from mUnlike; a broadcast registered while the view is attached triggers a fresh fetch.
 */
package com.bn.nook.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityRecommend;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.shop.R;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Oauth;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.social.FacebookLikeExecutor;
import com.lorvoro.cloudcall.social.GetFacebookLikeCountsExecutor;

import java.util.List;

public class ProductLikeLayout extends RelativeLayout implements
        View.OnClickListener {

    private static final String TAG = ProductLikeLayout.class.getSimpleName();
    /**
     * Equals the length of CONTACT_PHOTOS, so no photo index passed to setContactPhoto goes past
     * the last view id.
     */
    private static final int MAX_CONTACT_PHOTOS = 3;
    private static final int[] CONTACT_PHOTOS = { R.id.contact1, R.id.contact2,
            R.id.contact3 };

    private IBnCloudRequestHandler mCloudRequestHandler;

    private Context mSocialContext;
    private Button mButton;
    private TextView mText;

    private LikeReceiver mLikeReceiver;

    /**
     * True while the product is shown as liked, so the next click sends an unlike; only
     * setWidgetState changes it.
     */
    private boolean mUnlike = false;
    private String mPurhasableEan;

    /**
     * Plural form, also used after "You" even when only one other person is counted.
     */
    private static final String SUFFIX = "like this";
    private static final String SUFFIX_SINGULAR = "likes this";

    private int mNumFriendsLiked;
    /**
     * Public like count with the user's own like subtracted, so the sentence doesn't count the
     * user twice.
     */
    private long mNumOthersLiked;

    private String mComponent;

    public ProductLikeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProductLikeLayout setCloudRequestHandler(
            IBnCloudRequestHandler cloudRequestHandler) {
        mCloudRequestHandler = cloudRequestHandler;
        return this;
    }

    /**
     * Only the purchasable EAN is kept; retrieveLikeInfo checks it with Products.isValidEan.
     */
    public ProductLikeLayout setProductInfo(Product product) {
        if (null == product) {
            throw new IllegalArgumentException("product is null.");
        }
        mPurhasableEan = product.getPurchaseableEan();
        return this;
    }

    public ProductLikeLayout setComponent(String component) {
        mComponent = component;
        return this;
    }

    private void init(Context context) {
        // Kept for the link check in onClick, which is made against this social context rather
        // than the view's context.
        mSocialContext = Oauth.createSocialContext(getContext());
        LayoutInflater.from(context).inflate(R.layout.product_like_layout,
                this, true);
        mText = (TextView) findViewById(R.id.like_desc);
        mButton = (Button) findViewById(R.id.like_button);
        mButton.setOnClickListener(this);
    }

    /**
     * Throws if either setter was skipped, but does nothing when there is no connection, leaving
     * the current text in place.
     */
    public void retrieveLikeInfo() {
        if (null == mCloudRequestHandler) {
            throw new IllegalArgumentException(
                    "cloud request handler null - make sure to setCloudRequestHandler()");
        }
        if (!Products.isValidEan(mPurhasableEan)) {
            throw new IllegalArgumentException(
                    "ean is null - make sure to set setProductInfo()");
        }

        if (SystemUtils.isConnectedNoThrowable(getContext())) {
            new FetchLikeCountsExecutor(mCloudRequestHandler, mPurhasableEan)
                    .execute();
        }
    }

    @Override
    public void onClick(View v) {
        // Acts only when the restriction check lets the action go ahead and a connection is
        // available; if the account is not linked, the link flow is launched and no like change is
        // sent on this click.
        if (!LaunchUtils.isSocialRestrictedHandled(getContext(), 0)
                && SystemUtils.isConnectedHandleReconnect(getContext())) {
            if (!Oauth.isOauthLinked(mSocialContext, 1)) {
                Oauth.launchOauth(getContext(), 1, null);
            } else {
                new ChangeLikeStatusExecutor(mCloudRequestHandler).execute();
            }
        }
    }

    private void setContactPhoto(int index,
            CommunityRecommend.CommunityContactV1 communityContact) {
        // The index selects one of the three photo views and makes it visible.
        ContactView cv = (ContactView) findViewById(CONTACT_PHOTOS[index]);
        cv.setVisibility(View.VISIBLE);
        ContactInfo.Builder builder = new ContactInfo.Builder()
                .pictureUrl(communityContact.getPictureUrl());
        cv.setContactInfo(builder.create());
        // Only contacts with a positive account id get tags and a click listener; the listener
        // reads the id, full name and picture URL back from those tags to open that friend's feed.
        if (communityContact.getAccountId() > 0) {
            cv.setTag(R.id.error_dialog_action, communityContact.getAccountId());
            cv.setTag(R.id.error_dialog_background, communityContact
                    .getFirstName() + " " + communityContact.getLastName());
            cv.setTag(R.id.error_dialog_close, communityContact.getPictureUrl());
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LaunchUtils.launchSingleFriendFeedActivity(getContext(),
                            (Long) v.getTag(R.id.error_dialog_action),
                            (String) v.getTag(R.id.error_dialog_background),
                            (String) v.getTag(R.id.error_dialog_close),
                            ProductLikeLayout.this.getClass().getName());
                }
            });
        }
    }

    /**
     * Fills up to three photo slots in two passes: contacts with account ids first, then the rest.
     * For example, with contacts [A id 0, B id 5, C id 0, D id 7], the slots get B, D, A. Slots
     * beyond the number filled are left as they were.
     */
    private void setContactPhotos(List<CommunityRecommend.CommunityContactV1> friendsList) {
        int i = 0;
        Log.d(TAG, "Friends list size: " + friendsList.size());
        for (CommunityRecommend.CommunityContactV1 communityContact : friendsList) {
            if (i == MAX_CONTACT_PHOTOS) {
                break;
            }

            // Show the contacts with account ids first - indicating these can
            // be drilled into
            if (communityContact.getAccountId() > 0) {
                setContactPhoto(i, communityContact);
                i++;
            }
        }

        for (CommunityRecommend.CommunityContactV1 communityContact : friendsList) {
            if (i == MAX_CONTACT_PHOTOS) {
                break;
            }

            if (communityContact.getAccountId() <= 0) {
                setContactPhoto(i, communityContact);
                i++;
            }
        }
    }

    /**
     * Method sets:
     * 
     * State of the like button (liked/like) With or Without the "You and" for
     * the like text
     * 
     * @param youLike
     */
    public void setWidgetState(boolean youLike) {
        if (youLike) {
            mUnlike = true;
            mButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getContext().getResources().getDrawable(
                            R.drawable.fb_like_close_s1), null);
            mButton.setTag(Integer.valueOf(2));
            mButton.setText("Liked");
        } else {
            mUnlike = false;
            mButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getContext().getResources().getDrawable(
                            R.drawable.fb_like_thumb), null);
            mButton.setTag(Integer.valueOf(1));
            mButton.setText("Like");
        }

        // Always re-enabled here, so a completed change request or fetch leaves the button usable.
        mButton.setCompoundDrawablePadding(5);
        mButton.setEnabled(true);

        // The sentence uses the counts last stored by the fetch executor.
        mText.setText(createLikeText(youLike));
    }
    
    /**
     * Builds the like sentence, putting friend counts before public counts. Examples: you=false
     * with one friend gives "1 friend likes this"; you=true with one other person gives "You and 1
     * person like this"; two friends and ten others give "2 friends like this"; you=true with no
     * one else gives "You like this"; no likes at all falls back to the no_likes string.
     */
    private String createLikeText(boolean you) {
        StringBuffer sbuf = new StringBuffer();
        boolean others = mNumFriendsLiked > 0 || mNumOthersLiked > 0;
        boolean appendedSingularString = false;
        if (you) {
            sbuf.append("You ");

            if (others) {
                sbuf.append("and ");
            }
        }

        if (others) {
            if (mNumFriendsLiked == 1) {
                sbuf.append(mNumFriendsLiked).append(" friend ");
                appendedSingularString = true;
            } else if (mNumFriendsLiked > 1) {
                sbuf.append(mNumFriendsLiked).append(" friends ");
            } else if (mNumOthersLiked == 1) {
                sbuf.append(mNumOthersLiked).append(" person ");
                appendedSingularString = true;
            } else if (mNumOthersLiked > 1) {
                sbuf.append(mNumOthersLiked).append(" people ");
            }
        }
        if (!TextUtils.isEmpty(sbuf)) {
            // If we append at least one of the numbers (people or friends)
            // we have to figure out whether to append SUFFIX or SUFFIX_SINGULAR
            if (appendedSingularString && !you) {
                sbuf.append(SUFFIX_SINGULAR);
            } else {
                sbuf.append(SUFFIX);
            }
        } else {
            // If no one at all liked it (neither the user herself nor any
            // friends nor anyone else at all), then the sbuf string is
            // currently empty. In that case, use the no_likes string.
            sbuf.append(getContext().getString(R.string.no_likes));
        }

        return sbuf.toString();
    }

    /**
     * Executor for changing the Facebook like status of the product.
     */
    public class ChangeLikeStatusExecutor extends FacebookLikeExecutor {

        /**
         * Constructor.
         * 
         * @param cloudRequestHandler
         *            Handler for a BN cloud request.
         */
        public ChangeLikeStatusExecutor(
                IBnCloudRequestHandler cloudRequestHandler) {
            // The EAN and the like direction are captured when the executor is built, so the
            // request matches the state at the time of the click.
            super(cloudRequestHandler, mPurhasableEan, mUnlike);
        }

        @Override
        protected void main_pre() {
            // The button stays disabled for the whole request, so repeated taps can't send
            // overlapping changes.
            mButton.setEnabled(false);
        }

        @Override
        protected void main_post() {
            mButton.setEnabled(true);
        }

        @Override
        protected void main_processResponse(CommunityRecommend.FacebookLikeResponseV1 response) {
            // The usage entry is logged from mUnlike before the state flips, so it records the
            // action that was just sent, formatted as component;ean;.
            Usage.log(ProductLikeLayout.this.getContext(), mUnlike ? Usage.Social__unlike
                    : Usage.Social__like, mComponent + ";" + mPurhasableEan
                    + ";");
            // Flips the state locally without fetching the counts again, so the sentence reuses
            // the counts already stored.
            ProductLikeLayout.this.setWidgetState(!mUnlike);
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            Toast.makeText(ProductLikeLayout.this.getContext(), "Error changing like status",
                    3).show();
        }
    }

    public class FetchLikeCountsExecutor extends GetFacebookLikeCountsExecutor {

        public FetchLikeCountsExecutor(
                IBnCloudRequestHandler cloudRequestHandler, String ean) {
            super(cloudRequestHandler, ean);
        }

        @Override
        protected void main_processResponse(
                CommunityRecommend.GetFacebookLikeCountsResponseV1 response) {
            // Counts as liked only when the field is present and true.
            boolean youLike = response.hasLikedByUser()
                    && response.getLikedByUser();
            mNumFriendsLiked = response.getFriendsCount();
            // For example, a public count of 5 with the user's like gives 4 others; a missing
            // public count gives 0.
            mNumOthersLiked = response.hasPublicCount() ? response
                    .getPublicCount() - (youLike ? 1 : 0) : 0;

            ProductLikeLayout.this.setWidgetState(youLike);
            ProductLikeLayout.this.setContactPhotos(response.getFriendsList());
        }

        /**
         * Fetch errors leave the button and text as they were.
         */
        @Override
        protected void main_processError(CloudRequestError cre) {
            // no-op
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The null check stops the receiver from being registered twice if the view is attached
        // again before it is detached.
        if (mLikeReceiver == null) {
            mLikeReceiver = new LikeReceiver();
            getContext().registerReceiver(mLikeReceiver,
                    new IntentFilter("com.encore.intent.action.share.like_changed_from_menu"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mLikeReceiver != null) {
            getContext().unregisterReceiver(mLikeReceiver);
            // Clearing the field lets the next attach register a new receiver.
            mLikeReceiver = null;
        }
    }

    private class LikeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A like changed from the menu triggers a refetch, which throws if the handler or
            // product was never set.
            if ("com.encore.intent.action.share.like_changed_from_menu".equals(intent.getAction())) {
                retrieveLikeInfo();
            }
        }
    }
}
