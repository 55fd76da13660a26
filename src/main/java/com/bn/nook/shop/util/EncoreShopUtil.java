package com.bn.nook.shop.util;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.common.util.ShopUtil;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Usage;

import java.net.URLDecoder;

public class EncoreShopUtil extends ShopUtil
{
	private static final String TAG = EncoreShopUtil.class.getSimpleName();
	
	private EncoreShopUtil()
	{
		
	}
	
	/**
	 * Direct the given context to the location indicated by url.
	 * @param context
	 * @param url
	 * @param promo whether the selection is logged as a promo or a merch selection
	 * @return true if the URL was handled
	 */
	public static boolean matchesNookURL(Context context, String url, boolean promo)
	{
		if (url.contains("://com.bn.nook.shop"))
		{
			// This is a NOOK URL.
			Uri uri = Uri.parse(url);
			// The selection is logged before matching, so URLs that match nothing are logged too.
			Usage.log(context, promo ? Usage.Shop__promo_select : Usage.Shop__merch_select, uri.toString());

			String id = uri.getLastPathSegment();
			// A NO_MATCH still returns true, so the URL counts as handled even though nothing is
			// launched. Codes with no case, such as SEARCH, fall through to default and return false.
			switch (sUriMatcher.match(uri))
			{
			case UriMatcher.NO_MATCH:
				return true;
			case BUY:
			{
				Intent intent = new Intent("com.bn.nook.shop.action.prompt.purchase").putExtra("product_details_ean", id);
				context.startActivity(intent);
				return true;
			}
			case DETAILS:
			{
				LaunchUtils.launchDetailsActivity(context, id, 1, 1, true);
				return true;
			}
			case POPUP:
			{
				Intent intent = new Intent("com.bn.nook.shop.action.show.html");
				// Removes only the host and "popup/" path, then percent-decodes the rest, which
				// becomes the data URI for the HTML action.
				String webString = url.replace("com.bn.nook.shop/popup/", "");
				webString = URLDecoder.decode(webString);
				intent.setData(Uri.parse(webString));
				context.startActivity(intent);
				return true;
			}
			case LIST:
			{
				// Integer.parseInt throws NumberFormatException if the last path segment is not
				// numeric. It is not caught here.
				ShopQuery q = new ShopQuery(ShopQuery.QueryType.CuratedList).setId(Integer.parseInt(id));
				startResultsActivity(context, q);
				return true;
			}
			default:
				break;
			}
		}
		else
		{
			return false;
		}

		return false;
	}
	
	public static void alignProductGalleryToLeft(Context context, View parent, Gallery productGallery, int containerWidth)
    {
    	int parentWidth = parent.getMeasuredWidth();
    	
    	int galleryFillMultiplier = 2;
    	int offset = 10;
    	int leftMargin = 0;
    	
    	// Determine if scrolling mechanism is needed
    	if (parentWidth <= containerWidth)
    	{
    		// Position product gallery in a stationary position
			leftMargin = (parentWidth / galleryFillMultiplier) - (containerWidth / galleryFillMultiplier) - offset;
    	}
    	else
    	{
    		// Position product gallery in a scrollable position
    		leftMargin = parentWidth - containerWidth - (offset * 2);
    	}
    	
    	// The gallery's layout params must be MarginLayoutParams, or this cast throws
    	// ClassCastException.
    	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) productGallery.getLayoutParams();
    	params.setMargins(-leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
    }
}
