/*
 * Checks the details of a side-loaded document opened by its content URI. The test writes a
 * 2048-byte file into the app's files directory and starts details with only the URI. It expects
 * the file's name, size and location, and Open must launch the reader on that file.
 */
package com.bn.nook.shop.productdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.bn.nook.shop.Idle;
import com.bn.nook.shop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1024dp-port-mdpi")
public class SideLoadedDetailsTest {

    @Test
    public void documentDetailsComeFromItsContentUriAndOpenStartsTheReader() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File document = new File(app.getFilesDir(), "documents/field-notes.pdf");
        document.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(document)) {
            // The 2048 zero bytes show below as 2.05 kB, that is 2048 divided by 1000 and rounded
            // to two places.
            out.write(new byte[2048]);
        }
        // The library opens a side-loaded document's details by its content URI.
        Intent intent = new Intent("com.bn.nook.shop.action.show.details").setPackage(app.getPackageName())
                .putExtra("product_details_extra_contenturi",
                        Uri.parse("content://com.bn.nook.media/internal/docs/media/field-notes.pdf"));
        ProductDetailsActivity details = Details.start(ProductDetailsActivity.class, intent);
        // Waits until book_details_panel is shown, instead of the pd_progress spinner that
        // waitForPane watches.
        Idle.until(() -> details.findViewById(R.id.book_details_panel).isShown());

        // The title is the file name without its extension, and the location shown is the file
        // written here, though the intent names only the content URI.
        assertEquals(Arrays.asList("field-notes", "Size: 2.05 kB"), Details.texts(details).subList(0, 2));
        assertTrue(Details.texts(details).contains("Location: " + document.getPath()));
        Details.tap(details, "Open");
        Intent reader = shadowOf(details).getNextStartedActivity();
        assertEquals("com.bn.nook.intent.action.LAUNCH_READER", reader.getAction());
        assertEquals(document.getPath(), reader.getStringExtra("com.bn.intent.extra.reader.path"));
    }
}
