/*
 * Adapts a cursor of shop products into grid, abridged list or detailed list rows, one row per
 * product. In grid mode it pads the item count to whole rows of three and appends shelf or
 * invisible placeholder cells past the data, so getCount, getItemViewType and getView must agree
 * on the same arithmetic. newView inflates a layout chosen by mode and product type, caches child
 * views in a ViewContainer tag, and bindView fills that holder from the cursor row: pricing,
 * rating or added date, a format indicator, badges and the purchase button. Purchase buttons
 * report back through the listener methods, which track the single EAN shown in confirm state and
 * rebind all rows when it changes.
 */
package com.bn.nook.shop.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.util.ShopUtil;
import com.bn.nook.shop.widget.PaddedDrawable;
import com.bn.nook.shop.widget.PurchaseFlowButton;
import com.bn.nook.shop.widget.RatingDrawable;
import com.bn.nook.util.DateUtils;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.widget.ProductView;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Row views carry two tags: the plain tag holds the view type, and R.id.results_view holds the
 * product type that chose the layout; getView and bindView both rely on them.
 */
public class ResultsCursorAdapter extends CursorAdapter implements PurchaseFlowButton.OnPurchaseFlowChangedListener {
    private static final String TAG = ResultsCursorAdapter.class.getSimpleName();

    public static final int GRID_VIEW = 0;
    public static final int LIST_VIEW = 1;
    public static final int DETAILED_LIST_VIEW = 2;

    private static final int VIEW_TYPE_PRODUCT = 0;
    private static final int VIEW_TYPE_SHELF = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPE_COUNT = 3;

    private final LayoutInflater mInflater;
    private final Context mContext;

    private boolean mGrid;
    private int mLayout;
    private View.OnClickListener mOnClickListener;
    private NumberFormat mNF;
    private CustomListListener mOnContentChangedListener = null;
    /**
     * Total result count across all pages; used only by getCount to add one extra grid cell when
     * more results exist than the cursor holds.
     */
    private int mTotal = 0;
    /**
     * Created lazily by bindView for custom lists, or replaced through refreshCalendarInstance.
     */
    private Calendar mCalendar;
    

    private final boolean mIsCustomList;
    private boolean mIsAppBrowseList;
    /**
     * EAN whose purchase button should show its confirm state, or null; at most one row is in
     * confirm state at a time.
     */
    private String mEanToConfirm;

    /**
     * Passing false to the superclass turns off automatic requery, so content changes reach this
     * adapter through onContentChanged.
     */
    public ResultsCursorAdapter(Context context, Cursor c, int layout, boolean isCustomList, boolean isAppBrowseList) {
        super(context, c, false);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setLayout(layout);
        mFreeString = context.getResources().getString(R.string.free);
        mIsCustomList = isCustomList;
        mIsAppBrowseList = isAppBrowseList;
        // Integer formatter with locale grouping, used for rating counts.
        mNF = NumberFormat.getIntegerInstance();
    }

    /**
     * Reports the raw cursor count, not the padded getCount value, so a listener sees only real
     * items.
     */
    @Override
	public void onContentChanged() {
    	super.onContentChanged();
    	
    	if(this.mOnContentChangedListener != null) {
    		this.mOnContentChangedListener.onContentChanged(getCursor().getCount());
    	}
	}

	public void setOnContentChangedListener(CustomListListener listener) {
    	this.mOnContentChangedListener = listener;
    }
    
    /**
     * set whether or not this adapter is a grid or list view
     * 
     * @param layout layout mode
     */
    public void setLayout(int layout) {
        // Any value other than GRID_VIEW or LIST_VIEW falls through to the detailed list layout in
        // newView.
        mLayout = layout;
        mGrid = mLayout == GRID_VIEW; 
    }

    /**
     * set the onclick listener that will be attached to each entry in the list
     * 
     * @param l the onclick listener
     */
    public void setOnClickListener(View.OnClickListener l ) {
        // The listener is attached in newView, so it reaches only views created after this call.
        mOnClickListener = l;
    }

    /**
     * Sets the total number of items in the entire book list so that we can
     * display an empty "shelf" to let us know where we need to query for more
     * results.
     * 
     * @param total
     */
    public void setTotal(int total) {
        mTotal  = total;
    }
    
    /**
     * Has no effect.
     * 
     * @param offset
     */
    public void setQueryOffset(int offset) {
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Positions below the cursor count are products; past it, only grid mode has placeholder
     * cells. For example, with 7 rows in a non-custom grid, positions 7 and 8 give 7%3=1 and
     * 8%3=2, both below 9, so they are shelves; position 9 gives 9%3=0 and becomes an empty cell.
     */
    @Override
    public int getItemViewType(int position) {
        int view_type = VIEW_TYPE_PRODUCT;
        boolean show_shelf = false;
        boolean show_empty_view = false;
        
        Cursor c = getCursor();
        // A null or closed cursor makes every position an invisible empty cell rather than
        // touching the cursor.
        if (c != null && !c.isClosed()) {
            int count = c.getCount();
            // if we are in grid mode and the position is in the 'dummy' area
            // of the grid (i.e. either an empty space, or a shelf), return the
            // shelf view type
            if (position >= count && mGrid) {
                int type = position % 3;
                // cells past the data that aren't the right-most grid cell
                // show a shelf
                if ((type != 0) && position < count + 2) {
                    show_shelf = true;
                }
                
                // if this was a custom list we don't ever show the empty item in the grid
                if (!mIsCustomList) {
                    // if we're on the right-most grid spot, show an empty grid space
                    if (type == 0) {
                        show_empty_view = true;
                    }
                }
            }

            // The empty check wins over the shelf check, though the two conditions never hold at
            // once because they need different remainders.
            if (show_empty_view) {
                view_type = VIEW_TYPE_EMPTY;
            } else if (show_shelf) {
                view_type = VIEW_TYPE_SHELF;
            }
        } else {
            view_type = VIEW_TYPE_EMPTY;
        }
        
        return view_type;
    }

    /**
     * Works from the cursor count, then pads. Example: 7 rows in grid mode round up to 9; with
     * mTotal of 20 and a non-custom list, one more cell makes 10. List modes return the cursor
     * count unchanged.
     */
    @Override
    public int getCount() {
        int count = 0;
        if(getCursor() != null) {
            // for custom lists the cursor returns the correct count of items so we ignore the total count
            count = getCursor().getCount();
    
            if (mGrid) {
                // if we are showing a grid view, round the count up to fill the
                // last row (for the dummy spaces)
                if (count % 3 != 0) {
                    count += (3 - (count % 3));
                }
            }
            
            // The extra cell only applies in grid mode; in list modes mTotal has no effect on the
            // count.
            if (!mIsCustomList && mTotal > count) {
                if (mGrid) {
                    count += 1;
                }
            }
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        Cursor c = getCursor();

        // The view type decides whether the cursor is touched at all; placeholder cells never move
        // it.
        int view_type = getItemViewType(position);

        switch (view_type) {
            case VIEW_TYPE_PRODUCT:
            	// If the cursor cannot move to the position, v stays null.
            	if (c.moveToPosition(position)) {
            		// app items use different layouts, so only recycle a view of the same kind
            		if (convertView == null 
            				|| ((Integer)convertView.getTag() != VIEW_TYPE_PRODUCT) 
            				|| (((Integer)convertView.getTag(R.id.results_view) == 4 
            						&& c.getInt(c.getColumnIndex("producttype")) != 4))
            				|| (((Integer)convertView.getTag(R.id.results_view) != 4 
    	            				&& c.getInt(c.getColumnIndex("producttype")) == 4))) {
            			// A recycled view is reused only when it is a product view and both it and
            			// the row are apps (product type 4) or both are not, since the two use
            			// different layouts.
            			v = newView(mContext, c, parent);
            		} 
            		else {
            			v = convertView;
            		}
	                // bindView runs for reused and new views alike, so every field it sets must be
	                // reset on each bind.
	                bindView(v, mContext, c);
	            }
                break;
            case VIEW_TYPE_SHELF:
                // Placeholder cells are inflated fresh each time and convertView is ignored, so
                // their tag never reaches bindView as a product.
                v = mInflater.inflate(R.layout.results_grid_shelf, parent, false);
                v.setTag(VIEW_TYPE_SHELF);
                break;
            case VIEW_TYPE_EMPTY:
                v = mInflater.inflate(R.layout.results_grid_shelf, parent, false);
                v.setTag(VIEW_TYPE_EMPTY);
                // INVISIBLE keeps the cell's space in the grid while hiding the shelf graphic.
                v.setVisibility(View.INVISIBLE);
                break;
        }

        return v;

    }
    
    /**
     * private helper to set the pricing information display for newspapers and magazines
     * 
     * @param price price of product
     * @param subPrice monthly subscription price
     * 
     * @return String wth display pricing
     * 
     */
    private String buildPeriodicalPricingString(float price, float subPrice) {
    	// A negative subscription price leaves out the second line; for example 1.99 and -1 give
    	// only the current issue line, while 1.99 and 5.99 add a monthly subscription line below
    	// it in the default locale's currency.
    	String updatePricing = "Current Issue: " + getCurrencyNumberFormatInstance().format(price);
    	if (subPrice >= 0) {
    		updatePricing += "\n"+"Subscribe: " + getCurrencyNumberFormatInstance().format(subPrice) + "/Mo.";
    	}
		return updatePricing;	
    }
    
    private NumberFormat mCurrencyNumberFormat;
    
    /**
     * Created on first use and then reused for every price on this adapter.
     */
    private NumberFormat getCurrencyNumberFormatInstance() {
       	if (mCurrencyNumberFormat == null) {
       		mCurrencyNumberFormat = NumberFormat.getCurrencyInstance();
    	}
    	return mCurrencyNumberFormat;

    }

    private final String mFreeString;
    private String buildBuyTextString(float price) {
        // Zero and negative prices both show the localized free string instead of a currency
        // amount.
        return price <= 0 ? mFreeString : getCurrencyNumberFormatInstance().format(price);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // Views not tagged as products, such as shelves, are left untouched.
        if (cursor == null || cursor.isClosed()) return;
        if (v.getTag() == null || ((Integer)v.getTag() != VIEW_TYPE_PRODUCT)) return;
        
        // Holder was stored by newView; its child views may be null where a layout lacks them,
        // which is why desc and contentIdSeparator are null-checked below.
        ViewContainer holder = (ViewContainer) v.getTag(R.id.views_container);

  
        // populate the view from the cursor
        String title, author;
        String ean = "";
        
        // The product is built from the cursor's current row, so the cursor must already be
        // positioned; the holder keeps it and the position for click handlers.
        Product product = Products.newPurchasableProductFromCursorAtPosition(cursor, cursor.getPosition());
        holder.buy.setProduct(product);
        holder.product = product;
        holder.position = cursor.getPosition();
        
        title = product.getTitle();
        
        author = product.getAuthor();
                
        if (product.isPeriodical()) {
        	// Periodicals are identified by their subscription EAN when there is one, so the buy
        	// button and confirm state follow the subscription rather than the single issue.
        	if (!TextUtils.isEmpty(product.getSubscriptionEan())){
            	ean = product.getSubscriptionEan();
            }
        	else {
        		ean = product.getEan();
        	}
        	
        	// The author field is reused for the publisher in list modes and hidden in the grid.
        	if (mLayout != GRID_VIEW ) {
        		holder.author.setVisibility(View.VISIBLE);
        		holder.author.setText(product.getPublisher());
        	}
        	else {
            	holder.author.setVisibility(View.GONE);
            }
        	String pubFreq = product.getDeliveryFrequency();
        	if (holder.desc != null) {
        		if (pubFreq != null){

                	holder.desc.setVisibility(View.VISIBLE);
                	holder.desc.setText("Delivered: " + pubFreq);
                }
                else{
                	holder.desc.setVisibility(View.GONE);
                }
        	}
        	        	
            holder.buy.setToBuyNow(true);   
        								        	
        	// Periodicals always use the two-line periodical pricing text and hide the app price,
        	// whatever their price.
        	String updatePricing = buildPeriodicalPricingString(product.getIssuePrice(), product.getSubscriptionPrice());
        	holder.appPricing.setVisibility(View.GONE);
        	holder.periodicalPricing.setVisibility(View.VISIBLE);
        	holder.periodicalPricing.setText(updatePricing);
        	        	
            // for periodicals in a custom list the rating count shows the date the item was added
        	if (mIsCustomList) {
        		long updatedTime = cursor.getLong(cursor.getColumnIndex("time_updated"));

	            holder.mRatingsCount.setVisibility(View.VISIBLE);
                if(mCalendar == null) {
                    refreshCalendarInstance();
                }
	            holder.mRatingsCount.setText("Added: " + DateUtils.getFormattedDateString(mCalendar, updatedTime, true /* yearAgo */, true /* relativeDate */, false /* includeTime */ ));
        	}
        	else {
        		holder.mRatingsCount.setVisibility(View.GONE);
        	}

        } 
        else {
        	ean = product.getEan();
        	// Only paid apps get a buy now button with a separate price label; free apps and every
        	// other product show the price or free text on the button itself.
        	if (product.isApp() && product.getPrice() > 0f){
        		
        		holder.buy.setToBuyNow(true);
        		// Paid apps not marked purchasable in the locker EAN cache show no price label at
        		// all.
        		if(LockerEanCache.isPurchasable(ean)) {
	        		String appPrice = buildBuyTextString(product.getPrice());
					holder.periodicalPricing.setVisibility(View.GONE);
					holder.appPricing.setVisibility(View.VISIBLE);
					holder.appPricing.setText(appPrice);
				} else {
					holder.appPricing.setVisibility(View.GONE);
					holder.periodicalPricing.setVisibility(View.GONE);
				}
        	} else {
        		holder.buy.setToBuyNow(false);
        		holder.buy.setBuyText(buildBuyTextString(product.getPrice()));
        		holder.appPricing.setVisibility(View.GONE);
        		holder.periodicalPricing.setVisibility(View.GONE);
        	}
        	
        	
        	holder.author.setVisibility(View.VISIBLE);
        	holder.author.setText(author);
        	if (holder.desc != null) {
	            String desc = product.getShortSynopsis();
	            if (!TextUtils.isEmpty(desc)){
	            	holder.desc.setVisibility(View.VISIBLE);
	            	holder.desc.setText(desc);	
	            	// Apps get a single line of synopsis and other products up to three.
	            	if (product.isApp()){
	            		holder.desc.setMaxLines(1);
	            	} else {
	            		holder.desc.setMaxLines(3);
	            	}
	            }
	            else{
	            	holder.desc.setVisibility(View.GONE);
	            }
        	}
            // Unlike periodicals, non-periodicals always show this view, with either the added
            // date or the rating.
            holder.mRatingsCount.setVisibility(View.VISIBLE);
            
            if (mIsCustomList) {
            	// show the date the item was added
            	long updatedTime = cursor.getLong(cursor.getColumnIndex("time_updated"));

            	if(mCalendar == null) {
                    refreshCalendarInstance();
                }
                
            	holder.mRatingsCount.setText("Added: " + DateUtils.getFormattedDateString(updatedTime, true /* yearAgo */, true /* relativeDate */, false /* includeTime */ ));
            }
            else {
	            // The star drawable is set on the holder's own RatingDrawable and then placed to
	            // the left of the count text, e.g. a count of 1234 shows as (1,234) in a US
	            // locale.
	            holder.rating.setRating(product.getRating());
	            holder.mRatingsCount.setText("(" + mNF.format(product.getRatingCount()) + ")");
	            holder.mRatingsCount.setCompoundDrawablesWithIntrinsicBounds(holder.rating, null, null, null);
            }
        }
        // The format code is checked before product kind, so a K2, K3 or K5 product shows that
        // indicator even if it is also an app or comic.
        String contentID = product.getFormatCode();
        if ("K2".equals(contentID)) {

        	if (holder.contentIdSeparator != null) {
        		holder.contentIdSeparator.setVisibility(View.VISIBLE);
	        }
        	holder.contentId.setVisibility(View.VISIBLE);
        	holder.contentId.setText("read to me");
        	holder.contentId.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.content_id_readtome_icon), null, null, null);
        	holder.contentId.setCompoundDrawablePadding(5);

        } 
        else if ("K3".equals(contentID)) {

        	if (holder.contentIdSeparator != null) {
        		holder.contentIdSeparator.setVisibility(View.VISIBLE);
	        }
        	holder.contentId.setVisibility(View.VISIBLE);
        	holder.contentId.setText("read and play");
        	holder.contentId.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.content_id_readandplay_icon), null, null, null);
        	holder.contentId.setCompoundDrawablePadding(5);

        } 
        else if ("K5".equals(contentID)) {

        	if (holder.contentIdSeparator != null) {
        		holder.contentIdSeparator.setVisibility(View.VISIBLE);
	        }
        	holder.contentId.setVisibility(View.VISIBLE);
        	holder.contentId.setText("enhanced");
        	holder.contentId.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.content_id_enhanced_icon), null, null, null);
        	holder.contentId.setCompoundDrawablePadding(5);

        } else if (product.isApp() && !mIsAppBrowseList) {

        	if (holder.contentIdSeparator != null) {
        		holder.contentIdSeparator.setVisibility(View.VISIBLE);
	        }
        	holder.contentId.setVisibility(View.VISIBLE);
        	holder.contentId.setText("NOOK app");
        	holder.contentId.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.content_id_nook_app_icon), null, null, null);
        	holder.contentId.setCompoundDrawablePadding(5);

        } else if (product.isComic()) {

        	if (holder.contentIdSeparator != null) {
        		holder.contentIdSeparator.setVisibility(View.VISIBLE);
	        }
        	holder.contentId.setVisibility(View.VISIBLE);
        	holder.contentId.setText("NOOK Comics");
        	holder.contentId.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.content_id_comic_icon), null, null, null);
        	holder.contentId.setCompoundDrawablePadding(5);

        } else {

    		// INVISIBLE rather than GONE keeps the indicator's space so rows stay aligned.
    		holder.contentId.setVisibility(View.INVISIBLE);
        	if (holder.contentIdSeparator != null) {
	    		holder.contentIdSeparator.setVisibility(View.INVISIBLE);
	        }

        }

        holder.ean = ean;
        // Confirm state is set on every bind because row views are recycled; a reused view must
        // drop a confirm state that belonged to another EAN.
        holder.buy.setEan(ean).setConfirmState(ean.equals(mEanToConfirm));
                
        
        
        // SPANNABLE lets the title text be styled after it is set.
        holder.title.setText(title, TextView.BufferType.SPANNABLE);
        BadgeInfo badgeInfo = new BadgeInfo.Builder().
                showLendingInfo().
                showStandardBadgeInfo().
                showReadInStore(ShopUtil.isReadableInStore(product)).
                showDownloadProgress().create(product);
        // Badges cover lending, standard badges, read-in-store availability and download progress
        // for this product.
        holder.cover.setBadgeInfo(badgeInfo);
        
        // Called last, after EAN, product, buy mode and confirm state are all set on the button.
        holder.buy.reinit();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup vg) {
    	View v;
    	// Product type 4 selects the app variant of each layout, and the same value is stored as a
    	// tag for getView's recycle check.
    	int productType = cursor.getInt(cursor.getColumnIndex("producttype"));

        switch (mLayout) {
        case GRID_VIEW:
        	if(productType == 4) {
        		v = mInflater.inflate(R.layout.results_grid_item_app, vg, false);
        	} else {
        		v = mInflater.inflate(R.layout.results_grid_item, vg, false);
        	}
            break;
        case LIST_VIEW:
        	if(productType == 4) {
        		v = mInflater.inflate(R.layout.results_abridged_list_item_app, vg, false);
        	} else {
        		v = mInflater.inflate(R.layout.results_abridged_list_item, vg, false);
        	}
            break;
        default: // DETAILED_LIST_VIEW
        	if(productType == 4) {
                v = mInflater.inflate(R.layout.results_detailed_list_item_app, vg, false);
            } else {
            	v = mInflater.inflate(R.layout.results_detailed_list_item, vg, false);
            }
            break;
        }

        v.setTag(R.id.results_view, productType);
        
        if(mGrid) {
        	// Grid cells get the shelf background, padded 55 pixels from the top so the shelf sits
        	// under the item.
        	PaddedDrawable d = new PaddedDrawable(context.getResources().getDrawable(R.drawable.s_shelves_grid_bg), 0 /* left */, 55 /* top */, 0 /* right */, 0 /* bottom */);
        	v.setBackgroundDrawable(d);
        }
        // fill in the view holder
        ViewContainer holder = new ViewContainer();
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.author = (TextView) v.findViewById(R.id.author);
        holder.desc = (TextView) v.findViewById(R.id.description);
        holder.mRatingsCount = (TextView) v.findViewById(R.id.ratingCount);
        holder.buy = (PurchaseFlowButton) v.findViewById(R.id.buy);
        // Every purchase button reports back to this adapter, which keeps the shared confirm
        // state.
        holder.buy.setListener(this);
        holder.contentId = (TextView) v.findViewById(R.id.contentIdIndicator);
        holder.contentIdSeparator = (ImageView) v.findViewById(R.id.contentIdSeparator);
        holder.periodicalPricing = (TextView) v.findViewById(R.id.periodical_pricing);
        holder.appPricing = (TextView) v.findViewById(R.id.app_pricing);
        // Each holder owns its own rating drawable, so recycled rows don't share star state.
        holder.rating = new RatingDrawable(mContext, R.drawable.rate_star_big_on,
                R.drawable.rate_star_small_off, R.drawable.rate_star_small_half, 15);        
        holder.cover = (ProductView) v.findViewById(R.id.cover);
        holder.cover.setVisibility(View.VISIBLE);
        
        // mark view as a book entry (as opposed to 'shelf', or 'dummy
        // space', grid entries)
        v.setTag(VIEW_TYPE_PRODUCT);

        // set the holder as the view's tag
        v.setTag(R.id.views_container, holder);
        
        // set the on click listener 
        v.setOnClickListener(mOnClickListener);

        return v;
    }

    /**
     * Delegates unchanged; per CursorAdapter the previous cursor is closed.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    /**
     * Replaces the calendar with one set to the current time; bindView only creates one when none
     * exists.
     */
    public void refreshCalendarInstance() {
        mCalendar = Calendar.getInstance();
    }
    
    /**
     * Per-row cache of child views and the bound product, EAN and position, stored under the
     * R.id.views_container tag.
     */
    public static class ViewContainer {
        public TextView title;
        public TextView author;
        public TextView desc;
        public ProductView cover;
        public PurchaseFlowButton buy;
        public TextView contentId;
        public ImageView contentIdSeparator;
        public TextView mRatingsCount;
        public RatingDrawable rating;
        public TextView periodicalPricing;
        public TextView appPricing;
        public String ean;
        public Product product;
        public int position;
    }

    /**
     * Receives the raw cursor count whenever the adapter's content changes.
     */
    public static interface CustomListListener {
        public void onContentChanged(int count);
    }

    @Override
    public void onConfirmButtonClicked(String ean) {
        // Clears the pending EAN only if the click came from that same EAN; a click from another
        // button leaves it set.
        if(mEanToConfirm != null && mEanToConfirm.equals(ean)) {
            mEanToConfirm = null;
        }
    }

    @Override
    public void onSwitchToConfirm(String ean) {
        // Rebinding every row lets the newly chosen button enter confirm state and any previously
        // confirming button leave it.
        mEanToConfirm = ean;
        notifyDataSetChanged();
    }

    
}
