package com.bn.nook.shop.productdetails;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.Idle;
import com.bn.nook.shop.R;
import com.bn.nook.widget.EndlessAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerReviewsPagingTest {

    @Test
    public void thePendingRowAsksForTheNextPage() {
        ShopCloudService.reset();
        Intent intent = new Intent("com.bn.nook.shop.action.show.details")
                .putExtra("product_details_ean", "9781400000012").putExtra("product_details_type", 1);
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        Idle.until(() -> activity.findViewById(R.id.tab_host) != null
                && activity.findViewById(R.id.tab_host).getVisibility() == View.VISIBLE);
        TabHost tabs = (TabHost) activity.findViewById(R.id.tab_host);
        tabs.setCurrentTabByTag(activity.getString(R.string.pd_tab_lbl_reviews));

        ListView list = (ListView) activity.findViewById(R.id.pd_reviews_list);
        Idle.until(() -> ((EndlessAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 10);
        EndlessAdapter adapter = (EndlessAdapter) list.getAdapter();
        assertEquals(11, adapter.getCount()); // ten reviews and the pending row

        adapter.getView(10, null, list); // the list shows its pending row
        Idle.until(() -> ((EndlessAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 20);
    }
}
