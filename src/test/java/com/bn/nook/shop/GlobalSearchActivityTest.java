/*
 * Tests the shop's global search entry points. The suggestions content provider is queried as the
 * platform would, off the main thread. A picked suggestion or a typed query is handed to the
 * global search activity, which is expected to finish and start the results screen. firstResultOf
 * builds that results activity from the started intent and reads its first title.
 */
package com.bn.nook.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.bn.cloud.service.ShopCloudService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class GlobalSearchActivityTest {
    private Application mApp;

    @Before
    public void setUp() {
        ShopCloudService.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** The results screen the global search hands the intent on to, once it shows its first title. */
    private static String firstResultOf(Activity search) {
        // The search activity only forwards, so it must already be finishing once built.
        assertTrue(search.isFinishing());
        Activity results = Robolectric.buildActivity(ResultsActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        // Only the title view's presence is waited on before its text is read.
        Idle.until(() -> results.findViewById(R.id.title) != null);
        return ((TextView) results.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void theSuggestionsComeFromTheCloudAndAPickedOneOpensItsResults() throws Exception {
        Uri suggestions = Uri.parse("content://com.bn.nook.shop.qsb/search_suggest_query/gull");
        // The platform creates the provider on the main thread and queries it from its own.
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, mApp.getContentResolver().getType(suggestions));
        CompletableFuture<Cursor> query = CompletableFuture.supplyAsync(
                () -> mApp.getContentResolver().query(suggestions, null, null, null, null));
        // The background query may post work to the main thread, which runs only when the looper
        // is idled, so the test idles in 100 ms steps until the future is done; a query that never
        // completes keeps this loop running.
        while (!query.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        Cursor cursor = query.get();
        List<String> texts = new ArrayList<String>();
        while (cursor.moveToNext()) {
            texts.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        // Shown and searched as the title reads, apostrophe and all.
        assertEquals(Arrays.asList("Gulliver's Travels"), texts);

        cursor.moveToFirst();
        // The picked suggestion is rebuilt from its action and data columns and aimed at the
        // global search activity.
        Intent picked = new Intent(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)))
                .setData(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
                .setClass(mApp, GlobalSearchActivity.class);
        cursor.close();
        assertEquals("Gulliver's Travels",
                firstResultOf(Robolectric.buildActivity(GlobalSearchActivity.class, picked).setup().get()));
    }

    @Test
    public void aTypedQueryOpensItsResults() {
        // The query is padded with spaces and is still expected to lead with Pride and Prejudice.
        Intent typed = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " austen ")
                .setClass(mApp, GlobalSearchActivity.class);
        assertEquals("Pride and Prejudice",
                firstResultOf(Robolectric.buildActivity(GlobalSearchActivity.class, typed).setup().get()));
    }
}
