/*
 * Checks how a results row is bound. A search for "harbor" is started through ResultsActivity with
 * the user_query extra, and the test waits until the activity has put a list into
 * top_frame_content and that list has items. It then forces a 600x800 measure and layout so the
 * list creates its child views. The first row must show the title, the author, the ratings count
 * in parentheses with a thousands separator, and the price.
 */
package com.bn.nook.shop.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;
import com.bn.nook.shop.Idle;
import com.bn.nook.shop.R;
import com.bn.nook.shop.ResultsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class ResultsCursorAdapterTest {

    @Test
    public void aResultRowShowsTitleAuthorRatingsAndPrice() {
        ShopCloudService.reset();
        Intent intent = new Intent("com.bn.nook.shop.action.show.results").putExtra("user_query", "harbor");
        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
        FrameLayout frame = (FrameLayout) activity.findViewById(R.id.top_frame_content);
        // Both conditions are needed, because the frame gets its list before the cloud answer
        // fills the adapter.
        Idle.until(() -> frame.getChildCount() > 0 && ((AbsListView) frame.getChildAt(0)).getCount() > 0);
        AbsListView list = (AbsListView) frame.getChildAt(0);
        // An explicit measure and layout makes the list create its rows now; without it,
        // getChildAt(0) can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);

        View row = list.getChildAt(0);
        assertEquals("The Harbor at Dusk", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Elena Marsh", ((TextView) row.findViewById(R.id.author)).getText().toString());
        assertEquals("(2,140)", ((TextView) row.findViewById(R.id.ratingCount)).getText().toString());
        assertEquals("$9.99", ((TextView) row.findViewById(R.id.buy)).getText().toString());
    }
}
