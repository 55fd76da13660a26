/*
 * Shows details of a side-loaded document stored in the media provider and lets the user open it
 * or close the activity. The constructor inflates the layout, then starts a background thread that
 * queries the given URI. A URI outside the internal docs content URI simply finishes the activity.
 * doMediaProviderFetch fills a DocBean with raw columns and prebuilt bold-label text, stores it in
 * data, and posts a message. updateUi then runs on the handler's thread and shows either the
 * details panel or a load error. performOpen sends doc files to the reader and other files to a
 * generic view intent.
 */
package com.bn.nook.shop.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.shop.R;
import com.bn.nook.util.FileUtils;
import com.bn.nook.util.FileViewHelper;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.widget.ProductView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SideLoadedDetailsView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = SideLoadedDetailsView.class.getSimpleName();
    private Uri mUri;
    /**
     * Holds one row's raw values plus labels formatted on the fetch thread. Size and modified stay
     * -1 when unknown, and the author, size and modified labels stay null when their values are
     * missing.
     */
    private static class DocBean {
        int productType;
        String title;
        String displayName;
        String author;
        String coverUrl;
        String launcherType;
        String filePath;
        String thumbnailUrl;
        long size = -1;
        long modified = -1;

        Spanned authorFormatedLabel;
        Spanned sizeFormatedLabel;
        Spanned modifiedFormatedLabel;
        Spanned whereFormatedLabel;
    }

    /**
     * Null until a row is read; updateUi treats null as a load error.
     */
    private DocBean data = null;

    /**
     * Column indexes into MEDIA_PROVIDER_DETAILS_PROJECTION; they must match its order.
     */
    private static final int IDX_PRODUCT_TYPE = 0;
    private static final int IDX_TITLE = 1;
    private static final int IDX_DISPLAY_NAME = 2;
    private static final int IDX_AUTHOR = 3;
    private static final int IDX_THUMB = 4;
    private static final int IDX_COVER = 5;
    private static final int IDX_LAUNCHER_TYPE = 6;
    private static final int IDX_FILEPATH = 7;
    private static final int IDX_DATE_LAST_ACCESSED = 8;
    public static final String[] MEDIA_PROVIDER_DETAILS_PROJECTION = new String[] {
            "product_type", "title",
            "_display_name", "authors",
            "thumb_image", "cover_image",
            "launcher_type", "_data",
            "date_last_accessed"
    };

    private Button mOpenButton;
    private ProductView mIcon;
    private TextView mTitle, mAuthor, mSize, mModified, mWhere;

    /**
     * Bound to the looper of the thread that constructs the view, so updateUi runs there rather
     * than on the fetch thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateUi();
        };
    };

    /**
     * The title falls back from title to display name to the file name in the path, and is left
     * untouched when all three are missing. The author row is hidden when there is no author
     * label. The open button shows only when the file still exists on disk.
     */
    protected void updateUi() {
        if (data == null) {
            // error
            findViewById(R.id.pd_progress).setVisibility(View.GONE);
            findViewById(R.id.pd_load_error).setVisibility(View.VISIBLE);
        } else {
            if (!TextUtils.isEmpty(data.title)) {
                mTitle.setText(data.title);
            } else if (!TextUtils.isEmpty(data.displayName)) {
                mTitle.setText(data.displayName);
            } else if (data.filePath != null) {
                mTitle.setText(FileUtils.getFileName(data.filePath));
            }
            
            if (data.authorFormatedLabel != null) {
                mAuthor.setText(data.authorFormatedLabel);
            } else {
                mAuthor.setVisibility(View.GONE);
            }
            
            // Null labels, from an unknown size or date, leave these views with empty text.
            mSize.setText(data.sizeFormatedLabel);
            mWhere.setText(data.whereFormatedLabel);            
            mModified.setText(data.modifiedFormatedLabel);
            
            // Builds a product from just the cover, title and author so the badge can draw the
            // cover, or the title and author when no image is available.
            Product p = new ParcelableProduct.ManualBuilder()
                    .setThumbImageUri(data.coverUrl)
                    .setTitle(data.title)
                    .setAuthor(data.author)
                    .create();
            BadgeInfo bi = new BadgeInfo.Builder()
                    .showTitleAuthorIfImageIsUnavailable()
                    .create(p);
            mIcon.setBadgeInfo(bi);

            findViewById(R.id.pd_progress).setVisibility(View.GONE);
            findViewById(R.id.pd_load_error).setVisibility(View.GONE);
            findViewById(R.id.book_details_panel).setVisibility(View.VISIBLE);
            if (data.filePath != null && FileUtils.doesFileExist(data.filePath)) {
                mOpenButton.setVisibility(View.VISIBLE);
            } else {
                mOpenButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Prepends the label resource string and bolds only that prefix. For example, a label reading
     * "Size: " with "2 MB" gives "Size: 2 MB" with the first six characters bold.
     */
    private Spanned applyFormat(int labelResource, String label) {
        String bold = getContext().getResources().getString(labelResource);
        SpannableString ss = new SpannableString(bold + label);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public SideLoadedDetailsView(final Activity ctx, Uri uri) {
        super(ctx);
        mUri = uri;
        ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.sideloaded_detail, this);

        findViewById(R.id.pd_close).setOnClickListener(this);

        mIcon = (ProductView)findViewById(R.id.sd_image);
        mTitle = (TextView)findViewById(R.id.sd_title);
       
        mAuthor = (TextView)findViewById(R.id.sd_author);
        mOpenButton = (Button)findViewById(R.id.sideloaded_open);
        mOpenButton.setOnClickListener(this);
        mSize = (TextView)findViewById(R.id.sd_size);
        mModified = (TextView)findViewById(R.id.sd_modified);
        mWhere = (TextView)findViewById(R.id.sd_where);
        
        // The query and file checks run off the constructing thread, and results reach the views
        // only through mHandler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Only the internal docs media URI is supported; anything else finishes the
                // activity without showing details.
                if (mUri.toString().startsWith(
                    MediaStore.Docs.Media.INTERNAL_CONTENT_URI.toString())) {
                doMediaProviderFetch(ctx);
                } else {
                ctx.finish();
                }
            }
        }, TAG).start();
    }

    protected void doMediaProviderFetch(Activity ctx) {
        // Created per fetch because SimpleDateFormat is not thread-safe, so a local instance is
        // never shared.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
        Cursor c = null;
        try {
            // An empty cursor leaves data null, so the message still sent below makes updateUi
            // show the load error.
            c = ctx.getContentResolver().query(mUri, MEDIA_PROVIDER_DETAILS_PROJECTION, null, null, null);
            if (c.moveToFirst()) {
                DocBean item = new DocBean();
                item.author = c.getString(IDX_AUTHOR);
                item.coverUrl = c.getString(IDX_COVER);
                item.displayName = c.getString(IDX_DISPLAY_NAME);
                item.filePath = c.getString(IDX_FILEPATH);

                item.launcherType = c.getString(IDX_LAUNCHER_TYPE);
                item.productType = c.getInt(IDX_PRODUCT_TYPE);

                item.thumbnailUrl = c.getString(IDX_THUMB);
                item.title = c.getString(IDX_TITLE);

                // The column holds seconds; Date needs milliseconds, so 1,000,000 becomes
                // 1,000,000,000.
                item.modified = c.getLong(IDX_DATE_LAST_ACCESSED) * 1000;
                data = item;

                // Size is the file length in bytes when the file exists, otherwise -1, in which
                // case no size label is built.
                if (FileUtils.doesFileExist(item.filePath)) {
                    File f = new File(item.filePath);
                    item.size = f.length();
                } else {
                    item.size = -1;
                }

                if (!TextUtils.isEmpty(item.author)) {
                    item.authorFormatedLabel = applyFormat(R.string.sd_author, item.author);
                }

                if (item.size >= 0) {
                    item.sizeFormatedLabel = applyFormat(R.string.sd_size,
                            Formatter.formatFileSize(getContext(), item.size));
                }

                if (item.modified >= 0) {
                    item.modifiedFormatedLabel = applyFormat(R.string.sd_modified,
                            sdf.format(new Date(item.modified)));
                }

                // The where label is always built, directly from the raw path.
                item.whereFormatedLabel = applyFormat(R.string.sd_where, item.filePath);
            }
            // Sent whether or not a row was found; if anything above throws, no message is sent.
            mHandler.sendEmptyMessage(0);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released on success and on exceptions alike.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.pd_close:
            ((Activity)getContext()).finish();
            break;
        case R.id.sideloaded_open:
            performOpen();
            break;

        }
    }

    protected Bitmap decode(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * Reachable only after updateUi has shown the open button, so data is set. Doc files open in
     * the reader with the stored type, launcher type and cover. Other files go to whatever handles
     * ACTION_VIEW on the URI, and if starting that throws, the button is hidden.
     */
    private void performOpen() {
        // file view helper
        if (FileViewHelper.isDocFile(data.filePath)) {
            ReaderUtils.launchReader(getContext(), null, data.filePath, data.productType,
                    data.launcherType, data.coverUrl, false, true, false);
        } else {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, mUri));
            } catch (Throwable t) {
                mOpenButton.setVisibility(View.GONE);
            }
        }
    }

}
