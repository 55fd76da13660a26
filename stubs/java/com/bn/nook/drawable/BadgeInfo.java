/*
 * Stand-in for the platform widget library's BadgeInfo: the description of what a ProductView
 * draws (the image to fetch, the text cover fallback and the badges on the cover).
 */
package com.bn.nook.drawable;

import com.bn.nook.model.product.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BadgeInfo {

    private final String mImageUri;
    private final String mTitle;
    private final String mAuthor;
    private final boolean mShowTitleAuthor;
    private final boolean mScreenshot;
    private final List<String> mBadges;

    private BadgeInfo(String imageUri, String title, String author, boolean showTitleAuthor,
            boolean screenshot, List<String> badges) {
        mImageUri = imageUri;
        mTitle = title;
        mAuthor = author;
        mShowTitleAuthor = showTitleAuthor;
        mScreenshot = screenshot;
        mBadges = Collections.unmodifiableList(badges);
    }

    /** The http(s) URL or android.resource:// URI of the image; null or empty when there is none. */
    public String getImageUri() {
        return mImageUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    /** True when the placeholder shows title and author while there is no image. */
    public boolean showTitleAuthor() {
        return mShowTitleAuthor;
    }

    /** A screenshot is no cover: it is drawn without the cover shadow. */
    public boolean isScreenshot() {
        return mScreenshot;
    }

    /** The labels of the badges to draw, in drawing order. */
    public List<String> getBadges() {
        return mBadges;
    }

    public static class Builder {
        private boolean mTitleAuthor;
        private boolean mLendingInfo;
        private boolean mStandardBadges;
        private boolean mMagnification;
        private boolean mReadInStore;

        /**
         * Asked for by the callers; the Product carries no download progress, so nothing is
         * drawn for it.
         */
        public Builder showDownloadProgress() {
            return this;
        }

        public Builder showTitleAuthorIfImageIsUnavailable() {
            mTitleAuthor = true;
            return this;
        }

        public Builder showLendingInfo() {
            mLendingInfo = true;
            return this;
        }

        public Builder showStandardBadgeInfo() {
            mStandardBadges = true;
            return this;
        }

        public Builder showMagnificationBadge() {
            mMagnification = true;
            return this;
        }

        public Builder showReadInStore(boolean readInStore) {
            mReadInStore = readInStore;
            return this;
        }

        public BadgeInfo create(Product product) {
            List<String> badges = new ArrayList<String>();
            if (mStandardBadges) {
                if (product.isNew()) {
                    badges.add("NEW");
                }
                if (product.isSample()) {
                    badges.add("SAMPLE");
                }
                if (product.isPreorder()) {
                    badges.add("PRE-ORDER");
                }
            }
            if (mLendingInfo) {
                if (product.isLent()) {
                    badges.add("LENT");
                } else if (product.isBorrowed()) {
                    badges.add("BORROWED");
                }
            }
            if (mReadInStore) {
                badges.add("READ IN STORE");
            }
            // Comics can be zoomed panel by panel.
            if (mMagnification && product.isComic()) {
                badges.add("ZOOM");
            }
            return new BadgeInfo(product.getCoverImageUri(), product.getTitle(),
                    product.getAuthor(), mTitleAuthor, false, badges);
        }
    }

    public static class ImageOnlyBuilder {
        private boolean mScreenshot;

        public ImageOnlyBuilder isScreenshot() {
            mScreenshot = true;
            return this;
        }

        public BadgeInfo create(String imageUrlOrUri) {
            return new BadgeInfo(imageUrlOrUri, null, null, false, mScreenshot,
                    new ArrayList<String>());
        }
    }
}
