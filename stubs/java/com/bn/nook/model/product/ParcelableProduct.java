/*
 * Stand-in for the platform's parcelable product: a copy of a product that travels in an Intent,
 * and products built by hand (ManualBuilder) from what a caller knows of them.
 */
package com.bn.nook.model.product;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableProduct extends Product implements Parcelable {

    public static final Parcelable.Creator<ParcelableProduct> CREATOR = new Parcelable.Creator<ParcelableProduct>() {
        @Override
        public ParcelableProduct createFromParcel(Parcel in) {
            String ean = in.readString();
            ContentValues row = ContentValues.CREATOR.createFromParcel(in);
            boolean valid = in.readInt() != 0;
            boolean sample = in.readInt() != 0;
            return new ParcelableProduct(ean, row, valid, sample);
        }

        @Override
        public ParcelableProduct[] newArray(int size) {
            return new ParcelableProduct[size];
        }
    };

    ParcelableProduct(Product product) {
        this(product.mEan, new ContentValues(product.mRow), product.mValid, product.mSample);
    }

    private ParcelableProduct(String ean, ContentValues row, boolean valid, boolean sample) {
        super(null, false, ean, row, valid, sample);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mEan);
        mRow.writeToParcel(out, flags);
        out.writeInt(mValid ? 1 : 0);
        out.writeInt(mSample ? 1 : 0);
    }

    /**
     * Builds a valid product from the values set.
     */
    public static class ManualBuilder {
        private final ContentValues mRow = new ContentValues();
        private String mEan;
        private boolean mSample;

        public ManualBuilder setEan(String ean) {
            mEan = ean;
            return this;
        }

        public ManualBuilder setAuthor(String author) {
            mRow.put("author", author);
            return this;
        }

        public ManualBuilder setTitle(String title) {
            mRow.put("title", title);
            return this;
        }

        public ManualBuilder setProductType(int productType) {
            mRow.put("producttype", productType);
            return this;
        }

        public ManualBuilder setFormatCode(String formatCode) {
            mRow.put("formatcode", formatCode);
            return this;
        }

        public ManualBuilder isNew(boolean isNew) {
            mRow.put("isrecent", isNew);
            return this;
        }

        public ManualBuilder isSample(boolean isSample) {
            mSample = isSample;
            return this;
        }

        public ManualBuilder isLendable(boolean isLendable) {
            mRow.put("islendable", isLendable);
            return this;
        }

        public ManualBuilder isPreorder(boolean isPreorder) {
            mRow.put("iscoming", isPreorder);
            return this;
        }

        public ManualBuilder setCoverImageUri(String uri) {
            mRow.put("imgcoverurl", uri);
            return this;
        }

        public ManualBuilder setThumbImageUri(String uri) {
            mRow.put("imgthumburl", uri);
            return this;
        }

        /**
         * How a stack of the product is drawn; the drawing here shows no stacks.
         */
        public ManualBuilder setStackType(int stackType) {
            return this;
        }

        public Product create() {
            return new ParcelableProduct(mEan, new ContentValues(mRow), true, mSample);
        }
    }
}
