/*
 * Part of the stand-in shop cloud (it replaces the shop's server): the catalogue the answers are
 * computed from, read once from shop_catalogue.json beside this class on the class path.
 */
package com.bn.cloud.service;

import com.bn.gpb.community.CommunityRecommend.CommunityContactV1;
import com.bn.gpb.productinfo.ProductInfo.CategoryType;
import com.bn.gpb.productinfo.ProductInfo.ContributorV1;
import com.bn.gpb.productinfo.ProductInfo.DisplayType;
import com.bn.gpb.productinfo.ProductInfo.EditorialReviewV1;
import com.bn.gpb.productinfo.ProductInfo.ProductTypeV1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Catalogue {
    private static final String RESOURCE = "shop_catalogue.json";

    static final class Product {
        /** The whole entry; the fields that only go into the answer are read from it. */
        final JSONObject json;
        final String ean;
        final ProductTypeV1 type;
        final String title;
        final List<ContributorV1> contributors = new ArrayList<ContributorV1>();
        final Set<Integer> categories = new HashSet<Integer>();
        final float price;
        final float avgRating;
        final int ratingCount;
        final int salesRank;
        final long publishDate;
        /** A periodical's subscription EAN, or null. */
        final String subscriptionEan;
        final String seriesName;
        final int seriesNumber;
        final List<String> related = new ArrayList<String>();
        final List<EditorialReviewV1> editorialReviews = new ArrayList<EditorialReviewV1>();
        final List<Review> customerReviews = new ArrayList<Review>();
        final long publicLikes;
        final List<Long> friendLikes = new ArrayList<Long>();

        Product(JSONObject o) throws JSONException {
            json = o;
            ean = o.getString("ean");
            type = ProductTypeV1.valueOf(o.getString("type"));
            title = o.getString("title");
            JSONArray contributors = o.optJSONArray("contributors");
            for (int i = 0; contributors != null && i < contributors.length(); i++) {
                JSONObject c = contributors.getJSONObject(i);
                ContributorV1.Builder builder = ContributorV1.newBuilder().setFirstName(c.getString("first_name"));
                if (c.has("last_name")) {
                    builder.setLastName(c.getString("last_name"));
                }
                this.contributors.add(builder.setRole(c.getString("role")).build());
            }
            JSONArray categories = o.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                this.categories.add(categories.getInt(i));
            }
            price = (float) o.getDouble("price");
            avgRating = (float) o.getDouble("avg_rating");
            ratingCount = o.getInt("rating_count");
            salesRank = o.getInt("salesrank");
            publishDate = parseDate(o.getString("publish_date"));
            subscriptionEan = o.optString("subscription_ean", null);
            JSONObject series = o.optJSONObject("series");
            seriesName = series == null ? null : series.getString("name");
            seriesNumber = series == null ? 0 : series.getInt("number");
            JSONArray related = o.optJSONArray("related");
            for (int i = 0; related != null && i < related.length(); i++) {
                this.related.add(related.getString(i));
            }
            JSONArray editorial = o.optJSONArray("editorial_reviews");
            for (int i = 0; editorial != null && i < editorial.length(); i++) {
                JSONObject e = editorial.getJSONObject(i);
                editorialReviews.add(EditorialReviewV1.newBuilder()
                        .setSource(e.getString("source"))
                        .setContent(e.getString("content"))
                        .build());
            }
            JSONArray reviews = o.optJSONArray("customer_reviews");
            for (int i = 0; reviews != null && i < reviews.length(); i++) {
                customerReviews.add(new Review(reviews.getJSONObject(i)));
            }
            JSONObject likes = o.optJSONObject("likes");
            publicLikes = likes == null ? 0 : likes.getLong("public");
            JSONArray friends = likes == null ? null : likes.getJSONArray("friends");
            for (int i = 0; friends != null && i < friends.length(); i++) {
                friendLikes.add(friends.getLong(i));
            }
        }
    }

    static final class Review {
        final int id;
        final String header;
        final String text;
        final int rating;
        final long date;
        final String penName;
        /** The reviewer's account when a friend of the user wrote it, else 0. */
        final long accountId;
        /** Net helpful votes of other users. */
        final int helpful;

        Review(JSONObject o) throws JSONException {
            id = o.getInt("id");
            header = o.getString("header");
            text = o.getString("text");
            rating = o.getInt("rating");
            date = parseDate(o.getString("date"));
            penName = o.getString("pen_name");
            accountId = o.optLong("account_id", 0);
            helpful = o.getInt("helpful");
        }
    }

    static final class Category {
        final int id;
        final String name;
        final ProductTypeV1 type;
        /** 0 for a root category of its product type. */
        final int parent;
        final String imageUrl;

        Category(JSONObject o) throws JSONException {
            id = o.getInt("id");
            name = o.getString("name");
            type = ProductTypeV1.valueOf(o.getString("type"));
            parent = o.getInt("parent");
            imageUrl = o.getString("image_url");
        }
    }

    static final class CuratedList {
        final int id;
        final String name;
        final String description;
        final String imageUrl;
        final ProductTypeV1 department;
        final DisplayType display;
        /** The product EANs; empty for a list of lists. */
        final List<String> items = new ArrayList<String>();
        /** The ids of the lists in a list of lists, else null. */
        final List<Integer> lists;

        CuratedList(JSONObject o) throws JSONException {
            id = o.getInt("id");
            name = o.getString("name");
            description = o.getString("description");
            imageUrl = o.getString("image_url");
            department = ProductTypeV1.valueOf(o.getString("department"));
            display = DisplayType.valueOf(o.optString("display", DisplayType.NORMAL.name()));
            JSONArray items = o.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                this.items.add(items.getString(i));
            }
            JSONArray lists = o.optJSONArray("lists");
            if (lists != null) {
                this.lists = new ArrayList<Integer>();
                for (int i = 0; i < lists.length(); i++) {
                    this.lists.add(lists.getInt(i));
                }
            } else {
                this.lists = null;
            }
        }
    }

    /** An entry of the shop's top level: a department, a curated list or a list of lists. */
    static final class TopCategory {
        final CategoryType categoryType;
        /** For a department. */
        final String name;
        final ProductTypeV1 type;
        final String imageUrl;
        /** For a curated list or a list of lists: its id. */
        final int listId;

        TopCategory(JSONObject o) throws JSONException {
            categoryType = CategoryType.valueOf(o.getString("category_type"));
            name = o.optString("name", null);
            type = o.has("type") ? ProductTypeV1.valueOf(o.getString("type")) : null;
            imageUrl = o.optString("image_url", null);
            listId = o.optInt("list", 0);
        }
    }

    final int cacheMinutes;
    final String largeCoverUrl;
    final String smallCoverUrl;
    final List<TopCategory> topCategories = new ArrayList<TopCategory>();
    final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
    final Map<Integer, CuratedList> curatedLists = new LinkedHashMap<Integer, CuratedList>();
    /** Every id of a list that belongs to a list of lists. */
    final Set<Integer> listsInListsOfLists = new HashSet<Integer>();
    final Map<Long, CommunityContactV1> friends = new LinkedHashMap<Long, CommunityContactV1>();
    final List<String> promoUrls;
    final List<String> tableUrls;
    /** In-store pages; "{store_id}" stands for the store. */
    final List<String> storePromoUrls;
    final List<String> storeTableUrls;
    /** In catalogue order, which is also the order of equal search hits. */
    final Map<String, Product> products = new LinkedHashMap<String, Product>();
    /** Periodicals by their subscription EAN. */
    final Map<String, Product> subscriptions = new LinkedHashMap<String, Product>();
    final Map<Integer, Review> reviews = new LinkedHashMap<Integer, Review>();

    private Catalogue(JSONObject o) throws JSONException {
        cacheMinutes = o.getInt("cache_minutes");
        largeCoverUrl = o.getJSONObject("cover_urls").getString("large");
        smallCoverUrl = o.getJSONObject("cover_urls").getString("small");
        JSONArray top = o.getJSONArray("top_categories");
        for (int i = 0; i < top.length(); i++) {
            topCategories.add(new TopCategory(top.getJSONObject(i)));
        }
        JSONArray categories = o.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            Category category = new Category(categories.getJSONObject(i));
            this.categories.put(category.id, category);
        }
        JSONArray lists = o.getJSONArray("curated_lists");
        for (int i = 0; i < lists.length(); i++) {
            CuratedList list = new CuratedList(lists.getJSONObject(i));
            curatedLists.put(list.id, list);
            if (list.lists != null) {
                listsInListsOfLists.addAll(list.lists);
            }
        }
        JSONArray friends = o.getJSONArray("friends");
        for (int i = 0; i < friends.length(); i++) {
            JSONObject f = friends.getJSONObject(i);
            this.friends.put(f.getLong("account_id"), CommunityContactV1.newBuilder()
                    .setAccountId(f.getLong("account_id"))
                    .setFirstName(f.getString("first_name"))
                    .setLastName(f.getString("last_name"))
                    .setPictureUrl(f.getString("picture_url"))
                    .build());
        }
        JSONObject merchandising = o.getJSONObject("merchandising");
        promoUrls = strings(merchandising.getJSONArray("promos"));
        tableUrls = strings(merchandising.getJSONArray("tables"));
        storePromoUrls = strings(merchandising.getJSONArray("store_promos"));
        storeTableUrls = strings(merchandising.getJSONArray("store_tables"));
        JSONArray products = o.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            Product product = new Product(products.getJSONObject(i));
            this.products.put(product.ean, product);
            if (product.subscriptionEan != null) {
                subscriptions.put(product.subscriptionEan, product);
            }
            for (Review review : product.customerReviews) {
                reviews.put(review.id, review);
            }
        }
    }

    /**
     * @throws IllegalStateException when the catalogue is missing or malformed
     */
    static Catalogue load() {
        InputStream in = Catalogue.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException(RESOURCE + " not on the class path");
        }
        try {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return new Catalogue(new JSONObject(bytes.toString("UTF-8")));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        } catch (JSONException e) {
            throw new IllegalStateException("malformed " + RESOURCE, e);
        }
    }

    /** The product of the EAN, also of a periodical's subscription EAN; null when unknown. */
    Product findProduct(String ean) {
        Product product = products.get(ean);
        return product != null ? product : subscriptions.get(ean);
    }

    /** True when the category or one of its ancestors is the given one. */
    boolean isInCategory(int categoryId, int ancestorId) {
        Category category = categories.get(categoryId);
        while (category != null) {
            if (category.id == ancestorId) {
                return true;
            }
            category = categories.get(category.parent);
        }
        return false;
    }

    List<Category> childCategories(int parentId, ProductTypeV1 type) {
        List<Category> children = new ArrayList<Category>();
        for (Category category : categories.values()) {
            if (category.parent == parentId && category.type == type) {
                children.add(category);
            }
        }
        return children;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return Collections.unmodifiableList(strings);
    }

    /** "2011-05-03" as epoch milliseconds, at midnight UTC. */
    static long parseDate(String date) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            throw new JSONException("bad date " + date);
        }
    }
}
