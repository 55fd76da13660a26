/*
 * Stand-in for the platform's product model: one product as the shop stores it (a row of the
 * shop provider's products table, or of a list's projection) together with its state in the
 * user's library (LockerEanCache). The row is a copy: a product holds no cursor.
 */
package com.bn.nook.model.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.bn.gpb.sync.v2.SyncGPB;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.util.LockerEanCache;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Product {
    public static final int PURCHASE_STATUS_DECLINED = SyncGPB.PurchaseStatus.DECLINED_STATUS.getNumber();
    public static final int PURCHASE_STATUS_DISABLED = SyncGPB.PurchaseStatus.DISABLED_STATUS.getNumber();

    /** The format code of comics. */
    private static final String FORMAT_COMIC = "CM";

    /** Set for a product read from the store by EAN, so that requery can read it again. */
    private final Context mContext;
    private final boolean mFromLocker;
    final String mEan;
    ContentValues mRow;
    boolean mValid;
    /** A sample by the builder's word; samples in the library are known by the library. */
    final boolean mSample;

    Product(Context context, boolean fromLocker, String ean, ContentValues row, boolean valid, boolean sample) {
        mContext = context;
        mFromLocker = fromLocker;
        mEan = ean;
        mRow = (row != null) ? row : new ContentValues();
        mValid = valid;
        mSample = sample;
    }

    public static String getPriceString(float price) {
        return getPriceString(NumberFormat.getCurrencyInstance(), price);
    }

    public static String getPriceString(NumberFormat nf, float price) {
        return nf.format(price);
    }

    /**
     * The products row of the EAN as stored, or null.
     */
    static ContentValues readRow(Context context, String ean) {
        Cursor c = context.getContentResolver().query(ShopItems.Products.CONTENT_URI, null, "_id=?",
                new String[] { ean }, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? copyRow(c, c.getColumnNames()) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Copies the named columns of the cursor's current row; columns it lacks are left out.
     */
    static ContentValues copyRow(Cursor c, String[] columns) {
        ContentValues row = new ContentValues();
        for (String column : columns) {
            int index = c.getColumnIndex(column);
            if (index < 0) {
                continue;
            }
            switch (c.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                row.put(column, c.getLong(index));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                row.put(column, c.getDouble(index));
                break;
            case Cursor.FIELD_TYPE_STRING:
                row.put(column, c.getString(index));
                break;
            default:
                row.putNull(column);
                break;
            }
        }
        return row;
    }

    /**
     * A store product is valid when the store holds it and still sells it; a library product when
     * it is in the library. A sample in the library is described by its product's row.
     */
    void load() {
        ContentValues row = readRow(mContext, mEan);
        if (row == null && mFromLocker && isSample()) {
            row = readRow(mContext, getProductEan());
        }
        mRow = (row != null) ? row : new ContentValues();
        mValid = mFromLocker ? isInLocker() : (row != null) && getBoolean("available", true);
    }

    public boolean isValid() {
        return mValid;
    }

    /**
     * Reads the product again from the store; the library state is always read live.
     */
    public void requery() {
        if (mContext != null) {
            load();
        }
    }

    /**
     * Nothing to release: the product holds a copy of its row.
     */
    public void close() {
    }

    private String getString(String column) {
        return mRow.getAsString(column);
    }

    private String getEanString(String column) {
        String ean = mRow.getAsString(column);
        return (ean != null) ? ean : "";
    }

    private int getInt(String column, int defaultValue) {
        Integer value = mRow.getAsInteger(column);
        return (value != null) ? value : defaultValue;
    }

    private long getLong(String column) {
        Long value = mRow.getAsLong(column);
        return (value != null) ? value : 0L;
    }

    private float getFloat(String column, float defaultValue) {
        Float value = mRow.getAsFloat(column);
        return (value != null) ? value : defaultValue;
    }

    private boolean getBoolean(String column, boolean defaultValue) {
        Boolean value = mRow.getAsBoolean(column);
        return (value != null) ? value : defaultValue;
    }

    public String getEan() {
        return mEan;
    }

    /**
     * For a sample, the full product's EAN; otherwise this EAN.
     */
    public String getProductEan() {
        String productEan = LockerEanCache.getProductEanOfSample(mEan);
        return (productEan != null) ? productEan : mEan;
    }

    public String getPurchaseableEan() {
        String ean = getProductEan();
        return (ean != null) ? ean : "";
    }

    public String getSampleEan() {
        return getEanString("sampleean");
    }

    public String getIssueEan() {
        return getEanString("issueean");
    }

    public String getSubscriptionEan() {
        return getEanString("subscription_ean");
    }

    public int getProductType() {
        return getInt("producttype", 0);
    }

    public int getPurchaseStatus() {
        return SyncGPB.PurchaseStatus.NORMAL_STATUS.getNumber();
    }

    public boolean isApp() {
        return getProductType() == 4;
    }

    public boolean isPeriodical() {
        return getProductType() == 2 || getProductType() == 3;
    }

    public boolean isComic() {
        return FORMAT_COMIC.equals(getFormatCode());
    }

    public boolean isSample() {
        return mSample || LockerEanCache.getProductEanOfSample(mEan) != null;
    }

    /**
     * A periodical's subscription product names itself as its subscription.
     */
    public boolean isSubscription() {
        return isPeriodical() && getSubscriptionEan().equals(mEan);
    }

    /**
     * An issue of a periodical names its subscription product.
     */
    public boolean isIssue() {
        return isPeriodical() && !TextUtils.isEmpty(getSubscriptionEan()) && !isSubscription();
    }

    public boolean isFree() {
        if (mRow.containsKey("isfree")) {
            return getBoolean("isfree", false);
        }
        return mRow.containsKey("onlineprice") && getPrice() <= 0f;
    }

    public boolean isPurchasable() {
        return getBoolean("available", true) && LockerEanCache.isPurchasable(mEan);
    }

    public boolean isPreorder() {
        return getBoolean("iscoming", false);
    }

    public boolean isNew() {
        return getBoolean("isrecent", false);
    }

    public boolean isContentSupported() {
        return getBoolean("is_compatible", true);
    }

    public boolean isInLocker() {
        return LockerEanCache.isPurchasedAndNotBorrowed(mEan);
    }

    /** The library here holds no apps that came with the device. */
    public boolean isBundledApp() {
        return false;
    }

    public boolean isSubscribed() {
        return LockerEanCache.isPurchasedAndNotBorrowed(getSubscriptionEan());
    }

    public boolean isArchivable() {
        return isInLocker() && !isArchived();
    }

    public boolean isArchived() {
        return LockerEanCache.isArchived(mEan);
    }

    /** Samples are deleted from the library; purchases are archived. */
    public boolean isUserDeletable() {
        return isInLocker() && isSample();
    }

    public boolean isUserOpenable() {
        return isInLocker() && LockerEanCache.getValidFilePathOrPackageName(mEan) != null;
    }

    public boolean isUserDownloadable() {
        return isInLocker() && !isArchived() && LockerEanCache.getValidFilePathOrPackageName(mEan) == null;
    }

    public boolean isLendable() {
        return getBoolean("islendable", false);
    }

    /** The library here has no lending: no offers, nothing lent or borrowed. */
    public boolean isLendingOffer() {
        return false;
    }

    public boolean isLent() {
        return LockerEanCache.isLent(mEan);
    }

    public boolean isBorrowed() {
        return false;
    }

    public boolean isAwaitingConfirmationForBorrowing() {
        return false;
    }

    public String getLendee() {
        return null;
    }

    public long getLendEnds() {
        return 0L;
    }

    public long getLendOfferExpires() {
        return 0L;
    }

    public String getTitle() {
        return getString("title");
    }

    public String getAuthor() {
        return getString("author");
    }

    public String getPublisher() {
        return getString("publisher");
    }

    public String getShortSynopsis() {
        return getString("shortsynopsis");
    }

    public String getLongSynopsis() {
        return getString("long_synopsis");
    }

    public String getFormatCode() {
        return getString("formatcode");
    }

    public String getSoldBy() {
        return getString("soldby");
    }

    public String getAgeRange() {
        return getString("age_range");
    }

    public String getAppSupportUrl() {
        return getString("extra_support_url");
    }

    public String getAppSupportEmail() {
        return getString("extra_support_email");
    }

    public String getAppVersionString() {
        return getString("extra_version_name");
    }

    public String getAppVersionDate() {
        long date = getLong("extra_version_date");
        return (date > 0) ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(date)) : null;
    }

    /** The installed app's package; none here, as there is no installer. */
    public String getAppPackageName() {
        return isApp() ? LockerEanCache.getValidFilePathOrPackageName(mEan) : null;
    }

    public String getDeliveryFrequency() {
        return getString("deliveryfrequencystring");
    }

    public String getDateOfCurrentIssue() {
        return getString("currentissuedate");
    }

    public String getLocalFilePath() {
        return LockerEanCache.getLocalFilePath(mEan);
    }

    /**
     * The kind of reader for the local file: its extension ("epub", "pdf"), or null.
     */
    public String getLauncherType() {
        String path = getLocalFilePath();
        if (path == null || path.lastIndexOf('.') < 0) {
            return null;
        }
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    /**
     * The cover image, or the thumbnail when there is no cover.
     */
    public String getCoverImageUri() {
        String cover = getString("imgcoverurl");
        return TextUtils.isEmpty(cover) ? getString("imgthumburl") : cover;
    }

    public String getPottermoreUrl() {
        return getString("pottermore_url");
    }

    public String getSubAuthDiscType() {
        return getString("subauthdisc_type");
    }

    public float getSubAuthDiscount() {
        return getFloat("subauthdisc_value", 0f);
    }

    public long getPublicationDate() {
        return getLong("publishdate");
    }

    public long getFileSize() {
        return getLong("file_size");
    }

    public float getRating() {
        return getFloat("avgrating", 0f);
    }

    public int getRatingCount() {
        return getInt("ratings", 0);
    }

    public float getPrice() {
        return getFloat("onlineprice", 0f);
    }

    public float getIssuePrice() {
        return getFloat("issueprice", 0f);
    }

    /** Negative when there is no subscription. */
    public float getSubscriptionPrice() {
        return getFloat("subscription_price", -1f);
    }

    public int getBrowsableMinutes() {
        return getInt("browseable_minutes", 0);
    }

    /**
     * The screenshots: each pair is the image URL and its thumbnail URL.
     */
    public List<Pair<String, String>> getAppScreenshotUrls() {
        List<Pair<String, String>> urls = new ArrayList<Pair<String, String>>();
        String stored = getString("extra_screenshot_urls");
        if (!TextUtils.isEmpty(stored)) {
            for (String line : stored.split("\n")) {
                int tab = line.indexOf('\t');
                urls.add((tab < 0) ? new Pair<String, String>(line, null)
                        : new Pair<String, String>(line.substring(0, tab), line.substring(tab + 1)));
            }
        }
        return urls;
    }
}
