package com.bn.nook.shop.common.cloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.util.GPBAppConstants;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.shop.common.util.ShopQuery;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * Process a request for customer reviews, one page per request.
 */
public abstract class AbstractGetCustomReviewsTask extends AbstractCursorQueryTask {
  
  private static final String TAG = AbstractGetCustomReviewsTask.class.getSimpleName();
  
  public static final String[] CUSTOMER_REVIEW_PROJECTION = {
    "_id",
    "review_id",
    "header",
    "review",
    "rating",
    "author",
    "date",
    "is_nook_friend",
    "image_url",
    "account_id"
  };
  
  /**
   * Page size of each review request
   */
  private static final int REVIEW_REQUEST_COUNT = 10;
  
  /**
   * The EAN for which the review is for
   */
  private final String mEan;
  
  /**
   * The sort order to apply to the list of reviews
   */
  private final GPBAppConstants.ReviewSortOrder mReviewSortOrder;
  
  /**
   * Total number of reviews in cloud for the product EAN.
   * The total stays -1 until a response is parsed, so -1 means not fetched yet, while 0 means the
   * product has no reviews.
   */
  private int mTotalReviewCount = -1;
  
  /**
   * Offset used for paging
   */
  private int mOffset;
  
  /**
   * The selection used for the content provider query
   */
  private String mSelection;
  
  protected AbstractGetCustomReviewsTask(ContentResolver cr, IBnCloudRequestHandler cloudRequestHandler, 
      String ean, GPBAppConstants.ReviewSortOrder reviewSortOrder) {
    super(cr, cloudRequestHandler, new ShopQuery());
    
    this.mEan = ean;
    this.mReviewSortOrder = reviewSortOrder;
  }

  /*
   * (non-Javadoc)
   * @see com.bn.nook.shop.common.cloud.AbstractCursorQueryTask#binder_parseResponseAndStore(byte[])
   */
  @Override
  protected final void binder_parseResponseAndStore(byte[] contents) throws InvalidProtocolBufferException {
    final ProductInfo.CustomerReviewResponseV2 reviewResponse = ProductInfo.CustomerReviewResponseV2.parseFrom(contents);
    final List<ProductInfo.CustomerReviewV2> reviews = reviewResponse.getReviews().getReviewsList();
    // The cloud reports the full review count on every page. The query's absolute total is updated
    // from it, not from the rows stored so far.
    this.mTotalReviewCount = reviewResponse.getTotal();
    
    this.mQuery.setAbsoluteTotal(this.mTotalReviewCount);
    
    if (!reviews.isEmpty()) {
      final List<ContentValues> cvs = new ArrayList<ContentValues>(reviews.size());
      
      for (final ProductInfo.CustomerReviewV2 review : reviews) {
        final ContentValues cv = new ContentValues();
        
        // Type 2 marks these rows as customer reviews. The selection in obtainCursorFromDB filters
        // on the same value, so both must change together.
        cv.put("type", 2);
        cv.put("ean", this.mEan);
        cv.put("header", review.getHeader());
        cv.put("date", review.getReviewDate());
        cv.put("rating", review.getRating());
        cv.put("review", review.getText());
        cv.put("review_id", review.getReviewId());
        
        cv.put("is_nook_friend", review.getIsNookFriend());
        
        if (review.getIsNookFriend()) {
          // NOOK Friend reviews carry an account ID and image URL.
          cv.put("account_id", review.getAccountId());
          cv.put("image_url", review.getImageUrl());
          
          // Construct the display name from first & last name; it is empty if neither is set.
          cv.put("author", createDisplayName(review));
        } else {
          cv.put("author", review.getPenName());
        }
        
        cvs.add(cv);
      }
      
      this.mContentResolver.bulkInsert(ShopItems.ProductReviews.CONTENT_URI, cvs.toArray(new ContentValues[cvs.size()]));
    }
    
    // mOffset counts pages, not rows, and is sent as the page number. It advances once per parsed
    // response, even when the page came back empty.
    this.mOffset++;
  }
  
  /*
   * (non-Javadoc)
   * @see com.bn.nook.shop.common.cloud.AbstractCursorQueryTask#main_createRequest()
   */
  @Override
  protected final BnCloudRequest main_createRequest() {
    final ProductInfo.CustomerReviewRequestV1 customerReviewRequest = ProductInfo.CustomerReviewRequestV1.newBuilder()
        .setEan(this.mEan)
        .setPage(this.mOffset)
        .setPageSize(REVIEW_REQUEST_COUNT)
        .setSortOrder(this.mReviewSortOrder.getValue())
        .build();
    
    return new BnCloudRequest(
        BnCloudRequest.Protocol.GPB, 
        "CustomerReviews", 
        "2",
        customerReviewRequest.toByteArray(), 
        DEFAULT_CLOUD_REQUEST_TIMEOUT,
        BnCloudRequest.Priority.HIGH);
  }
  
  /*
   * (non-Javadoc)
   * @see com.bn.nook.shop.common.cloud.AbstractCursorQueryTask#obtainCursorFromLocalOrNull()
   */
  @Override
  protected final Cursor obtainCursorFromLocalOrNull() {
    return this.obtainCursorFromDB();
  }

  
  /**
   * This helper method goes to the database and looks at what is cached there...
   * @return The reviews obtained by this request, or null if there are none.
   * 
   */
  private Cursor obtainCursorFromDB()
  {
    // Built once and reused. The EAN is bound as a selection argument rather than appended to the
    // string.
    if (this.mSelection == null) {
      final StringBuilder customerReviewSelectionBuilder = new StringBuilder();
      customerReviewSelectionBuilder.append("type").append('=').append(2)
                                    .append(" AND ")
                                    .append("ean").append("=?");
      this.mSelection = customerReviewSelectionBuilder.toString();
    }
    
    Cursor customerReviewCursor;
    
    // At offset 0 no page has been fetched by this task, so any cached reviews for the EAN are
    // removed. Null is returned so nothing cached is reported. Later offsets read back every
    // stored page, oldest insert first.
    if (this.mOffset == 0) {
      // delete the custom reviews for this EAN
      this.mContentResolver.delete(ShopItems.ProductReviews.CONTENT_URI, this.mSelection, new String[] { this.mEan });
      customerReviewCursor = null;
    } else {
      customerReviewCursor = this.mContentResolver.query(
          ShopItems.ProductReviews.CONTENT_URI, 
          CUSTOMER_REVIEW_PROJECTION,
          this.mSelection, 
          new String[] { this.mEan },
          "_id ASC");
      // An empty result is closed and replaced by null, so the caller gets either a cursor on its
      // first row or null.
      if (!customerReviewCursor.moveToFirst()) {
        customerReviewCursor.close();
        customerReviewCursor = null;
      }
    }
    
    return customerReviewCursor;
  }
  
  /**
   * Joins the first and last name, then trims. First "A" with last "B" gives "A B". First "A"
   * alone gives "A", because trim drops the trailing space. Neither name set gives "".
   */
  private String createDisplayName(ProductInfo.CustomerReviewV2 review) {
    final StringBuilder displayName = new StringBuilder();
    
    if (!TextUtils.isEmpty(review.getFirstName())) {
      displayName.append(review.getFirstName()).append(" ");
    }
    if (!TextUtils.isEmpty(review.getLastName())) {
      displayName.append(review.getLastName());
    }
    
    return displayName.toString().trim();
  }
  
  public int getTotalReviewCount() {
    return this.mTotalReviewCount;
  }
}
