/*
 * Converts the shop's view-toggle and sort button ids into view-type and sort-type constants,
 * converts view types back into button ids, and fills a ProductView with badge info built from a
 * version-2 product record. The two id-to-type lookups return -1 for an unknown id, while the
 * type-to-id lookup throws. The product adapter copies fields into a ParcelableProduct builder and
 * wraps the result in a BadgeInfo before setting it on the view.
 */
package com.bn.nook.shop.util;

import android.text.TextUtils;
import android.view.View;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.shop.R;
import com.bn.nook.shop.common.constants.ShopConstants;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.widget.ProductView;

public final class ShopViewHelper
{
	private ShopViewHelper()
	{
		
	}

	/**
	 * Returns the type of view to which viewId corresponds.
	 */
	public static int viewTypeFromViewId(int viewId)
	{
		// -1 is what callers get for any view id that isn't one of the three toggle buttons.
		int viewType = -1;
		switch (viewId)
		{
			case R.id.btn_view_grid:
			{
				viewType = ShopConstants.VIEW_TYPE_GRID;
				break;
			}
				
			case R.id.btn_detail_grid:
			{
				viewType = ShopConstants.VIEW_TYPE_DETAILED_LIST;
				break;
			}
			
			case R.id.btn_list_grid:
			{
				viewType = ShopConstants.VIEW_TYPE_LIST;
				break;
			}
				
			default:
				break;
		}
		return viewType;
	}
	
	/**
	 * This is the inverse of viewTypeFromViewId for the three known types only. Any other value
	 * throws IllegalArgumentException, so passing the -1 that viewTypeFromViewId returns for an
	 * unknown id also throws here.
	 */
	public static int viewIdFromViewType(int viewType)
	{
		int id;

		switch (viewType)
		{
		case ShopConstants.VIEW_TYPE_GRID:
			id = R.id.btn_view_grid;
			break;

		case ShopConstants.VIEW_TYPE_DETAILED_LIST:
			id = R.id.btn_detail_grid;
			break;

		case ShopConstants.VIEW_TYPE_LIST:
			id = R.id.btn_list_grid;
			break;

		default:
			throw new IllegalArgumentException("Unsupported view type: " + viewType);
		}
		
		return id;
	}

	/**
	 * Returns the sort type to which viewId corresponds.
	 */
	public static int sortTypeFromViewId(int viewId)
	{
		// Any id outside the eight sort buttons leaves this at -1.
		int sortType = -1;
		switch (viewId)
		{
			case R.id.sort_by_topmatch:
			{
				sortType = ShopQuery.SORT_TYPE_TOPMATCH;
				break;
			}
				
			case R.id.sort_by_rank:
			{
				sortType = ShopQuery.SORT_TYPE_RANK;
				break;
			}
			
			case R.id.sort_by_title_asc:
			{
				sortType = ShopQuery.SORT_TYPE_TITLE_ASC;
				break;
			}
			
			case R.id.sort_by_title_desc:
			{
				sortType = ShopQuery.SORT_TYPE_TITLE_DESC;
				break;
			}
			
			case R.id.sort_by_price_asc:
			{
				sortType = ShopQuery.SORT_TYPE_PRICE_ASC;
				break;
			}
			
			case R.id.sort_by_price_desc:
			{
				sortType = ShopQuery.SORT_TYPE_PRICE_DESC;
				break;
			}
			
			case R.id.sort_by_pubdate_asc:
			{
				sortType = ShopQuery.SORT_TYPE_PUBDATE_ASC;
				break;
			}
			
			case R.id.sort_by_pubdate_desc:
			{
				sortType = ShopQuery.SORT_TYPE_PUBDATE_DESC;
				break;
			}
				
			default:
				break;
		}
		return sortType;
	}
	
	/**
	 * Sets badge info built from the given product on the view.
	 * @param view
	 * @param product
	 * @return the given view
	 */
	public static View adaptProductV2ToMoreLikeThisItem(final ProductView view, ProductInfo.ProductV2 product)
	{
		// Only the first title is used; protobuf repeated-field getters index into the list, so a
		// product with no titles throws here.
		String title = product.getTitles(0);

		// New and sample are fixed to false for these items, and the preorder flag is taken from
		// the product's coming-soon flag.
		ParcelableProduct.ManualBuilder productBuilder = new ParcelableProduct.ManualBuilder()
			.setEan(product.getEan())
			.setAuthor(CloudUtils.formatAuthor(product.getContributorsList()))
			.setTitle(title)
			.setProductType(product.getProductType().getNumber())
			.setFormatCode(product.getFormatCode())
			.isNew(false)
			.isSample(false)
			.isLendable(product.getIsLendable())
			.isPreorder(product.getIsComingSoon());

		com.bn.gpb.productinfo.ProductInfo.ImagePairV1 imagePairV1 = product.getImages();
		if (imagePairV1 != null)
		{
			// Each image URL is copied only when non-empty, the large image as the cover and the
			// small image as the thumbnail.
			if (!TextUtils.isEmpty(imagePairV1.getLargeImage().getUrl()))
			{
				productBuilder.setCoverImageUri(imagePairV1.getLargeImage().getUrl());
			}
			
			if (!TextUtils.isEmpty(imagePairV1.getSmallImage().getUrl()))
			{
				productBuilder.setThumbImageUri(imagePairV1.getSmallImage().getUrl());
			}
		}
		
		productBuilder.setStackType(0);

		// The badge falls back to showing title and author text when no image can be shown, plus
		// the standard badge details.
		BadgeInfo badgeInfo = new BadgeInfo.Builder()
			.showTitleAuthorIfImageIsUnavailable()
			.showStandardBadgeInfo()
			.create(productBuilder.create());
		
		view.setBadgeInfo(badgeInfo);
		
		// The same view is returned, so a caller can return it directly from an adapter.
		return view;
	}
}
