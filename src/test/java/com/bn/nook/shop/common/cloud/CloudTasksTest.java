/*
 * Runs the shop's cloud tasks end to end. Each test resets ShopCloudService, waits for
 * BnCloudRequestManager to hand over a request handler, and then runs tasks that fetch from the
 * cloud, store the results through the ContentResolver, and deliver a Cursor. The inner Search and
 * ListResults subclasses only record their callbacks: the cursor they were given, how many cursors
 * arrived, and how many cloud fetches began. A repeated query must be answered from the stored
 * rows without a new request, paging must grow the result up to the query's total, and a failure
 * must reach both onError and the ShopQuery. The wishlist and category tests write through the
 * helpers and read the provider back directly.
 */
package com.bn.nook.shop.common.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;

import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.service.ShopCloudService;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.search.GpbSearch;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.shop.Idle;
import com.bn.nook.shop.common.util.ShopQuery;
import com.bn.nook.shop.common.util.ShopQueryHelper;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud tasks against the stand-in shop cloud, with ShopProvider as their cache. */
@RunWith(RobolectricTestRunner.class)
public class CloudTasksTest {
    private IBnCloudRequestHandler mHandler;
    private ContentResolver mResolver;

    @Before
    public void connect() throws Exception {
        ShopCloudService.reset();
        Context context = RuntimeEnvironment.getApplication();
        mResolver = context.getContentResolver();
        // A one-element array lets the anonymous callback pass the handler out; the failure
        // callback leaves it null, so the wait below never succeeds.
        final IBnCloudRequestHandler[] ready = new IBnCloudRequestHandler[1];
        BnCloudRequestManager.getRequestHandler(context, new IBnCloudRequestHandler.IUser() {
            @Override
            public void bnCloudRequestHandlerReady(IBnCloudRequestHandler h) {
                ready[0] = h;
            }

            @Override
            public void bnCloudRequestHandlerFailure() {
            }
        });
        Idle.until(() -> ready[0] != null);
        mHandler = ready[0];
    }

    /**
     * Reads the title column of every row in order from the first; this moves the cursor, so
     * callers see it left after the last row.
     */
    private static List<String> titles(Cursor c) {
        List<String> titles = new ArrayList<String>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex("title")));
        }
        return titles;
    }

    /**
     * Counts callbacks: mCursors rises with each cursor delivered and mFetches with each cloud
     * fetch started, so a cache hit shows up as a cursor with zero fetches.
     */
    private class Search extends AbstractGetSearchResultsTask {
        Cursor mCursor;
        int mCursors;
        int mFetches;

        Search(ShopQuery query) {
            super(mResolver, mHandler, query);
        }

        @Override
        protected void onCursorObtained(Cursor c) {
            mCursor = c;
            mCursors++;
        }

        @Override
        protected void onPreCloudFetch() {
            mFetches++;
        }

        @Override
        protected void onError(CloudRequestError error) {
        }
    }

    /**
     * Keeps the last cursor and the last error, so a test can wait on whichever of the two
     * arrives.
     */
    private class ListResults extends AbstractGetCuratedListResultsTask {
        Cursor mCursor;
        CloudRequestError mError;

        ListResults(ShopQuery query) {
            super(mResolver, mHandler, query);
        }

        @Override
        protected void onCursorObtained(Cursor c) {
            mCursor = c;
        }

        @Override
        protected void onPreCloudFetch() {
        }

        @Override
        protected void onError(CloudRequestError error) {
            mError = error;
        }
    }

    /**
     * limit is the page size, meaning how many results one request asks for.
     */
    private static ShopQuery search(String keyword, int limit) {
        return new ShopQuery(ShopQuery.QueryType.Search).setKeyword(keyword).setLimit(limit);
    }

    @Test
    public void searchIsFetchedStoredAndThenAnsweredFromTheCache() {
        Search first = new Search(search("harbor", 30));
        first.execute();
        Idle.until(() -> first.mCursor != null);
        assertEquals(1, first.mFetches);
        assertEquals(List.of("The Harbor at Dusk", "The Harbor in Winter", "The Harbor Lights"), titles(first.mCursor));

        Search second = new Search(search("harbor", 30));
        second.execute();
        Idle.until(() -> second.mCursor != null);
        // The same keyword and limit match the stored search, so the second task answers without
        // going to the cloud.
        assertFalse(second.hasIssuedCloudRequest());
        assertEquals(0, second.mFetches);
        assertEquals(3, second.mCursor.getCount());
    }

    @Test
    public void fetchMoreResultsLoadsTheNextPageUpToTheTotal() {
        // A page size of 2 against 3 matches forces a second page.
        ShopQuery query = search("harbor", 2);
        Search task = new Search(query);
        task.execute();
        Idle.until(() -> task.mCursor != null);
        assertEquals(2, task.mCursor.getCount());
        // After the first page, the query holds the full total from the response, which is 3 here.
        assertEquals(3, query.getAbsoluteTotal());

        // The next page starts at offset 2, the number of rows already held, and a new cursor with
        // all three rows is delivered, which makes mCursors 2.
        task.fetchMoreResults();
        Idle.until(() -> task.mCursors == 2);
        assertEquals(2, query.getOffset());
        assertEquals(List.of("The Harbor at Dusk", "The Harbor in Winter", "The Harbor Lights"), titles(task.mCursor));

        task.fetchMoreResults(); // all held: nothing more is asked
        Idle.settle();
        // There are two fetches, one per page; the third call finds 3 of the 3 rows held and
        // starts none.
        assertEquals(2, task.mFetches);
    }

    @Test
    public void curatedListShowsEveryProductFromTheCloudThenFromTheCache() {
        // List 501 has six products, and a limit of 30 covers all of them in one page.
        ListResults first = new ListResults(new ShopQuery(ShopQuery.QueryType.CuratedList).setId(501).setLimit(30));
        first.execute();
        Idle.until(() -> first.mCursor != null);
        assertTrue(first.hasIssuedCloudRequest());
        assertEquals(6, first.mCursor.getCount());
        assertEquals("The Harbor at Dusk", titles(first.mCursor).get(0));

        ListResults second = new ListResults(new ShopQuery(ShopQuery.QueryType.CuratedList).setId(501).setLimit(30));
        second.execute();
        Idle.until(() -> second.mCursor != null);
        assertFalse(second.hasIssuedCloudRequest());
        assertEquals(6, second.mCursor.getCount());
    }

    @Test
    public void aFailingRequestReachesOnErrorAndTheQuery() {
        // Id 4242 makes the request fail; the test checks that the same resolution reaches both
        // the task and the query.
        ShopQuery query = new ShopQuery(ShopQuery.QueryType.CuratedList).setId(4242).setLimit(30);
        ListResults task = new ListResults(query);
        task.execute();
        Idle.until(() -> task.mError != null);
        assertNotEquals(CloudRequestExecutor.Resolution.SUCCESS, task.mError.getResolution());
        assertEquals(task.mError.getResolution(), query.getError());
        // A non-null cloud error code shows that the failure was reported by the cloud rather than
        // raised locally.
        assertNotNull(task.mError.getCloudErrorCodeOrNull());
    }

    @Test
    public void quickSearchGivesTheSuggestionsForAPrefix() {
        // The ShopQuery also holds the answer: QuickSearchExecutor stores the response in it as
        // the result.
        final ShopQuery query = new ShopQuery().setKeyword("Harb").setLimit(5);
        final boolean[] done = new boolean[1];
        new QuickSearchExecutor(mHandler, query) {
            @Override
            protected void main_processResponse(GpbSearch.QuickSearchResultV1 result) {
                done[0] = true;
            }
        }.execute();
        Idle.until(() -> done[0]);
        List<String> suggestions = ((GpbSearch.QuickSearchResultV1) query.getResult()).getResultList();
        assertFalse(suggestions.isEmpty());
        for (String s : suggestions) {
            // Suggestions may wrap the matched text in HTML markup, so each one is turned into
            // plain text and lower-cased before the prefix check.
            assertTrue(s, Html.fromHtml(s).toString().toLowerCase().contains("harb"));
        }
    }

    @Test
    public void myWishlistListsAddedItemsAndNotRemovedOnes() {
        // The breadcrumb label picks the custom list, and the wishlist helpers write to the list
        // named My Wishlist.
        ShopQuery wishlist = new ShopQuery(ShopQuery.QueryType.CustomList).setBreadcrumbLabel("My Wishlist");
        WishListHelper.addToLocalWishList(mResolver, "9781400000012");
        Cursor c = ShopQueryHelper.getCustomListItems(mResolver, wishlist);
        assertEquals(1, c.getCount());
        assertEquals("9781400000012", c.getString(c.getColumnIndex("child_id")));
        c.close();

        WishListHelper.removeFromLocalWishList(mResolver, "9781400000012");
        c = ShopQueryHelper.getCustomListItems(mResolver, wishlist);
        assertEquals(0, c.getCount());
        // Removing the item drops its row, and the total the query carries drops to zero along
        // with it.
        assertEquals(0, wishlist.getAbsoluteTotal());
        c.close();
    }

    @Test
    public void deletingTheWholeWishlistEndsEvenWhenEmptyAndDropsTheRowsOnceTheCloudConfirms() {
        // An array lets the local class count how many delete runs have finished.
        final int[] done = new int[1];
        class DeleteAll extends WishListHelper.AbstractDeleteWishListTask {
            DeleteAll() {
                super(RuntimeEnvironment.getApplication(), mHandler);
            }

            @Override
            protected void onPostCloudRequest() {
                done[0]++;
            }
        }
        // The first run happens on an empty wishlist and must still reach onPostCloudRequest; if
        // it doesn't, the wait never ends.
        new DeleteAll().execute();
        Idle.until(() -> done[0] == 1);

        WishListHelper.addToLocalWishList(mResolver, "9781400000012");
        WishListHelper.addToLocalWishList(mResolver, "9781400000029");
        new DeleteAll().execute();
        Idle.until(() -> done[0] == 2);
        // Rows are checked only after onPostCloudRequest, meaning after the cloud has answered;
        // parent_id holds the list's label.
        Cursor rows = mResolver.query(ShopItems.UserListProducts.CONTENT_URI, null, "parent_id='My Wishlist'", null, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void aCategoryPageWithFewerItemsThanItsTotalStoresTheItemsItCarries() throws Exception {
        ShopQuery query = new ShopQuery(ShopQuery.QueryType.Category).setId(0);
        AbstractGetCategoriesTask task = new AbstractGetCategoriesTask(mResolver, mHandler, query) {
            @Override
            protected void onCursorObtained(Cursor c) {
            }

            @Override
            protected void onPreCloudFetch() {
            }

            @Override
            protected void onError(CloudRequestError error) {
            }
        };
        // The response claims 40 categories in total but carries only two, and only those two may
        // end up stored.
        GpbSearch.CategoryListV1.Builder items = GpbSearch.CategoryListV1.newBuilder();
        items.addCategory(ProductInfo.CategoryV1.newBuilder().setId(31).setName("Fiction"));
        items.addCategory(ProductInfo.CategoryV1.newBuilder().setId(32).setName("History"));
        // Calls the parse-and-store step directly with encoded bytes, so storage is tested without
        // a network round trip.
        task.binder_parseResponseAndStore(GpbSearch.CategoryResponseV1.newBuilder().setTotal(40).setItems(items)
                .build().toByteArray());

        Cursor c = mResolver.query(ShopItems.Categories.CONTENT_URI, new String[] { "name" }, null, null, "rank");
        assertEquals(2, c.getCount());
        c.close();
    }
}
