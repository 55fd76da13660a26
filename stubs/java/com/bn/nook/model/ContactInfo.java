/*
 * Stand-in for the platform's contact (a friend of the user) as ContactView shows it.
 */
package com.bn.nook.model;

public class ContactInfo {
    private final String mPictureUrl;

    private ContactInfo(String pictureUrl) {
        mPictureUrl = pictureUrl;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public static class Builder {
        private String mPictureUrl;

        public Builder pictureUrl(String pictureUrl) {
            mPictureUrl = pictureUrl;
            return this;
        }

        public ContactInfo create() {
            return new ContactInfo(mPictureUrl);
        }
    }
}
