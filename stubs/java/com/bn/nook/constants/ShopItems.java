/*
 * Stand-in for the platform's contract of the shop provider (com.bn.nook.shop.common.provider.ShopProvider):
 * the content URIs of its tables, each with the path the provider matches.
 */
package com.bn.nook.constants;

import android.net.Uri;

public final class ShopItems {
    private static final String AUTHORITY = "com.bn.nook.shop";

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    public static final class Categories {
        public static final Uri CONTENT_URI = uri("categories");
    }

    public static final class CuratedLists {
        public static final Uri CONTENT_URI = uri("curated_lists");
    }

    public static final class CuratedListProducts {
        public static final Uri CONTENT_URI = uri("curated_list_products");
    }

    public static final class UserLists {
        public static final Uri CONTENT_URI = uri("user_lists");
    }

    public static final class UserListProducts {
        public static final Uri CONTENT_URI = uri("user_list_products");
    }

    public static final class Searches {
        public static final Uri CONTENT_URI = uri("search");
    }

    public static final class SearchProducts {
        public static final Uri CONTENT_URI = uri("search_products");
    }

    public static final class Products {
        public static final Uri CONTENT_URI = uri("products");
    }

    public static final class ProductReviews {
        public static final Uri CONTENT_URI = uri("product_reviews");
    }

    public static final class Mappings {
        public static final Uri CONTENT_URI = uri("mappings");
    }

    public static final class Links {
        public static final Uri CONTENT_URI = uri("links");
    }
}
