/*
 * Stand-in for the shop's cloud server (it cannot be had): answers each shop command in the same
 * process. It decodes the request message, computes the answer from the catalogue
 * (shop_catalogue.json, see Catalogue) and the user's writes, and encodes the response message.
 * An unknown command, EAN, id or a request that does not decode is answered with a
 * GpbCommons.Error. What the user writes (review flags and reports, list items, likes, ratings)
 * is kept in memory for the life of the process and shows in later answers.
 */
package com.bn.cloud.service;

import android.text.TextUtils;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;
import com.bn.gpb.community.CommunityList;
import com.bn.gpb.community.CommunityRecommend;
import com.bn.gpb.p13n.PnR;
import com.bn.gpb.p13n.Storefront;
import com.bn.gpb.productinfo.ProductInfo.CategoryType;
import com.bn.gpb.productinfo.ProductInfo.CategoryV1;
import com.bn.gpb.productinfo.ProductInfo.ContributorV1;
import com.bn.gpb.productinfo.ProductInfo.CuratedDataItemV1;
import com.bn.gpb.productinfo.ProductInfo.CuratedDataListV1;
import com.bn.gpb.productinfo.ProductInfo.CuratedListResponseV1;
import com.bn.gpb.productinfo.ProductInfo.CuratedListV1;
import com.bn.gpb.productinfo.ProductInfo.CustomerReviewListV2;
import com.bn.gpb.productinfo.ProductInfo.CustomerReviewRequestV1;
import com.bn.gpb.productinfo.ProductInfo.CustomerReviewResponseV1;
import com.bn.gpb.productinfo.ProductInfo.CustomerReviewResponseV2;
import com.bn.gpb.productinfo.ProductInfo.CustomerReviewV2;
import com.bn.gpb.productinfo.ProductInfo.EditorialReviewListV1;
import com.bn.gpb.productinfo.ProductInfo.EditorialReviewRequestV1;
import com.bn.gpb.productinfo.ProductInfo.EditorialReviewResponseV1;
import com.bn.gpb.productinfo.ProductInfo.ImagePairV1;
import com.bn.gpb.productinfo.ProductInfo.ImageV1;
import com.bn.gpb.productinfo.ProductInfo.ProductSynopsisRequestV1;
import com.bn.gpb.productinfo.ProductInfo.ProductSynopsisResponseV1;
import com.bn.gpb.productinfo.ProductInfo.ProductTypeV1;
import com.bn.gpb.productinfo.v2.ProductInfo.CuratedDataListDetailsResponseV2;
import com.bn.gpb.productinfo.v2.ProductInfo.CuratedDataListDetailsV2;
import com.bn.gpb.productinfo.v2.ProductInfo.FlagReviewRequest;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsRequestV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductDetailsResponseV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.gpb.productinfo.v2.ProductInfo.RateProductRequestV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ReportProblemRequest;
import com.bn.gpb.productinfo.v2.ProductInfo.ReportReviewRequest;
import com.bn.gpb.search.GpbSearch.CategoryListV1;
import com.bn.gpb.search.GpbSearch.CategoryRequestV1;
import com.bn.gpb.search.GpbSearch.CategoryRequestV2;
import com.bn.gpb.search.GpbSearch.CategoryResponseV1;
import com.bn.gpb.search.GpbSearch.QuickSearchResultV1;
import com.bn.gpb.search.GpbSearch.QuickSearchV1;
import com.bn.gpb.search.GpbSearch.SearchType;
import com.bn.gpb.search.GpbSearch.SortOrder;
import com.bn.gpb.search.v2.GpbSearch.ProductSearchV2;
import com.bn.gpb.search.v2.GpbSearch.SearchResultV2;
import com.bn.gpb.util.GPBAppConstants;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ShopCloudService {
    /** Page size of a search or list request that asks for none. */
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int DEFAULT_REVIEW_PAGE_SIZE = 10;

    private static ShopCloudService sInstance;

    /** The password VerifyAccount accepts; null (the default) refuses every password. */
    private static String sAccountPassword;

    private final Catalogue mCatalogue;

    // The user's writes.
    /** Review id to the user's flag: 1 helpful, 0 not helpful. */
    private final Map<Integer, Integer> mReviewFlags = new HashMap<Integer, Integer>();
    private final Set<Integer> mReportedReviews = new HashSet<Integer>();
    /** List name to the EANs on it, in the order added. */
    private final Map<String, Set<String>> mUserLists = new HashMap<String, Set<String>>();
    private final Set<String> mLikes = new HashSet<String>();
    /** EAN to the user's rating, 1 to 5. */
    private final Map<String, Integer> mRatings = new HashMap<String, Integer>();
    /** EAN to the text of the last problem reported for it. */
    private final Map<String, String> mProblemReports = new HashMap<String, String>();

    /** What a command answers: either the encoded response or the encoded GpbCommons.Error. */
    public static final class Reply {
        private final byte[] mResponse;
        private final byte[] mError;

        private Reply(byte[] response, byte[] error) {
            mResponse = response;
            mError = error;
        }

        public byte[] getResponse() {
            return mResponse;
        }

        /** Null unless the command failed. */
        public byte[] getError() {
            return mError;
        }
    }

    private static final class CloudError extends Exception {
        final String code;

        CloudError(String code, String text) {
            super(text);
            this.code = code;
        }
    }

    private ShopCloudService(Catalogue catalogue) {
        mCatalogue = catalogue;
    }

    /**
     * The one service of the process, started on first use.
     *
     * @throws IllegalStateException when the catalogue cannot be read
     */
    public static synchronized ShopCloudService getInstance() {
        if (sInstance == null) {
            sInstance = new ShopCloudService(Catalogue.load());
        }
        return sInstance;
    }

    /** Test hook: the account password that VerifyAccount accepts from now on (null refuses all). */
    public static synchronized void setAccountPassword(String password) {
        sAccountPassword = password;
    }

    /** Test hook: forgets every write of the user and the account password. */
    public static void reset() {
        ShopCloudService service;
        synchronized (ShopCloudService.class) {
            sAccountPassword = null;
            service = sInstance;
        }
        if (service != null) {
            service.forgetWrites();
        }
    }

    private synchronized void forgetWrites() {
        mReviewFlags.clear();
        mReportedReviews.clear();
        mUserLists.clear();
        mLikes.clear();
        mRatings.clear();
        mProblemReports.clear();
    }

    /** Test hook: the last problem report kept for the product, or null. */
    public synchronized String getProblemReport(String ean) {
        return mProblemReports.get(ean);
    }

    /** Answers one command; called on a background thread. */
    public synchronized Reply answer(String command, String version, byte[] payload) {
        try {
            MessageLite response = dispatch(command + "/" + version, payload != null ? payload : new byte[0]);
            return new Reply(response.toByteArray(), null);
        } catch (InvalidProtocolBufferException e) {
            return error("BAD_REQUEST", command + " request does not decode");
        } catch (CloudError e) {
            return error(e.code, e.getMessage());
        }
    }

    private static Reply error(String code, String text) {
        return new Reply(null, GpbCommons.Error.newBuilder().setErrorCode(code).setErrorText(text).build().toByteArray());
    }

    private MessageLite dispatch(String command, byte[] payload) throws InvalidProtocolBufferException, CloudError {
        switch (command) {
            case "QuickSearch/1":
                return quickSearch(QuickSearchV1.parseFrom(payload));
            case "ProductSearch/2":
                return productSearch(ProductSearchV2.parseFrom(payload));
            case "ProductCategory/1":
                return categories(CategoryRequestV1.parseFrom(payload));
            case "BrowseShopTopCategory/1":
                CategoryRequestV2.parseFrom(payload);
                return topCategories();
            case "CuratedList/2":
                return curatedLists(CuratedListV1.parseFrom(payload));
            case "CuratedListDetails/2":
                return curatedListDetails(CuratedDataListDetailsV2.parseFrom(payload));
            case "ProductDetails/2":
                return productDetails(ProductDetailsRequestV2.parseFrom(payload));
            case "ProductSynopsis/1":
                return synopsis(ProductSynopsisRequestV1.parseFrom(payload));
            case "EditorialReviews/1":
                return editorialReviews(EditorialReviewRequestV1.parseFrom(payload));
            case "CustomerReviews/2":
                return customerReviews(CustomerReviewRequestV1.parseFrom(payload));
            case "CustomerReviews/1":
                // The version 1 reply carries no review: it only confirms the product.
                requireProduct(CustomerReviewRequestV1.parseFrom(payload).getEan());
                return CustomerReviewResponseV1.getDefaultInstance();
            case "GetRelatedProducts/1":
                return relatedProducts(PnR.GetRelatedProductsV1.parseFrom(payload));
            case "GetAllShopMerchandising/1":
                return merchandising(Storefront.GetAllShopMerchandisingV1.parseFrom(payload));
            case "FlagReview/1":
                return flagReview(FlagReviewRequest.parseFrom(payload));
            case "ReportReview/1":
                return reportReview(ReportReviewRequest.parseFrom(payload));
            case "ReportProblem/1":
                return reportProblem(ReportProblemRequest.parseFrom(payload));
            case "RateProduct/1":
                return rateProduct(RateProductRequestV2.parseFrom(payload));
            case "AddListItem/1":
                return addListItem(CommunityList.AddListItemRequestV1.parseFrom(payload));
            case "DeleteListItems/1":
                return deleteListItems(CommunityList.DeleteListItemsRequestV1.parseFrom(payload));
            case "FacebookLike/1":
                return like(CommunityRecommend.FacebookLikeRequestV1.parseFrom(payload));
            case "GetFacebookLikeCounts/1":
                return likeCounts(CommunityRecommend.GetFacebookLikeCountsRequestV1.parseFrom(payload));
            case "VerifyAccount/1":
                return verifyAccount(GpbAccount.VerifyAccountRequestV1.parseFrom(payload));
            default:
                throw new CloudError("UNKNOWN_COMMAND", "no command " + command);
        }
    }

    private long expiryTime() {
        return System.currentTimeMillis() + mCatalogue.cacheMinutes * 60L * 1000L;
    }

    private Catalogue.Product requireProduct(String ean) throws CloudError {
        Catalogue.Product product = mCatalogue.findProduct(ean);
        if (product == null) {
            throw new CloudError("PRODUCT_NOT_FOUND", "no product " + ean);
        }
        return product;
    }

    // Searches

    /**
     * Suggestions for the typed text: the titles and contributor names with a word starting with
     * it, best-selling first, as plain text (the global search shows and searches them as given).
     */
    private QuickSearchResultV1 quickSearch(QuickSearchV1 request) {
        String text = request.getSearchText().trim().toLowerCase(Locale.US);
        int limit = request.getLimit() > 0 ? request.getLimit() : DEFAULT_PAGE_SIZE;
        QuickSearchResultV1.Builder result = QuickSearchResultV1.newBuilder();
        if (text.length() == 0) {
            return result.build();
        }
        Set<String> suggestions = new LinkedHashSet<String>();
        for (Catalogue.Product product : byRank(mCatalogue.products.values())) {
            List<String> candidates = new ArrayList<String>();
            candidates.add(product.title);
            for (ContributorV1 contributor : product.contributors) {
                candidates.add(displayName(contributor));
            }
            for (String candidate : candidates) {
                String lower = candidate.toLowerCase(Locale.US);
                if (lower.startsWith(text) || lower.contains(" " + text)) {
                    suggestions.add(candidate);
                }
            }
        }
        for (String suggestion : suggestions) {
            if (result.getResultCount() == limit) {
                break;
            }
            result.addResult(suggestion);
        }
        return result.build();
    }

    private SearchResultV2 productSearch(ProductSearchV2 request) throws CloudError {
        if (request.getCategoryId() != 0 && !mCatalogue.categories.containsKey(request.getCategoryId())) {
            throw new CloudError("CATEGORY_NOT_FOUND", "no category " + request.getCategoryId());
        }
        final Map<Catalogue.Product, Integer> relevance = new HashMap<Catalogue.Product, Integer>();
        String text = request.getSearchText().trim();
        if (request.getSearch() == SearchType.SERIES_ID) {
            Catalogue.Product seriesTitle = requireProduct(text);
            for (Catalogue.Product product : mCatalogue.products.values()) {
                if (seriesTitle.seriesName != null && seriesTitle.seriesName.equals(product.seriesName)) {
                    relevance.put(product, -product.seriesNumber);
                }
            }
        } else if (request.getSearch() == SearchType.CONTRIBUTOR) {
            Set<String> name = words(text);
            for (Catalogue.Product product : mCatalogue.products.values()) {
                for (ContributorV1 contributor : product.contributors) {
                    if (!name.isEmpty() && name.equals(words(displayName(contributor)))) {
                        relevance.put(product, 0);
                    }
                }
            }
        } else {
            Set<String> keywords = words(text);
            for (Catalogue.Product product : mCatalogue.products.values()) {
                int score = keywordScore(product, keywords);
                if (score >= 0) {
                    relevance.put(product, score);
                }
            }
        }

        List<Catalogue.Product> hits = new ArrayList<Catalogue.Product>();
        for (Catalogue.Product product : mCatalogue.products.values()) {
            if (relevance.containsKey(product)
                    && (request.getType() == ProductTypeV1.NULLPTYPE || request.getType() == product.type)
                    && (request.getCategoryId() == 0 || isInCategory(product, request.getCategoryId()))) {
                hits.add(product);
            }
        }
        Collections.sort(hits, searchOrder(request.getSort(), relevance));

        SearchResultV2.Builder result = SearchResultV2.newBuilder()
                .setTotal(hits.size())
                .setExpiryTime(expiryTime());
        for (Catalogue.Product product : page(hits, request.getOffset(), request.getLimit())) {
            result.addItems(productV2(product, product.ean));
        }
        return result.build();
    }

    /**
     * -1 when a keyword is missing, else 2 for each keyword in the title and 1 for each found
     * only among the contributors, series and publisher. Words match by their beginning. No
     * keyword matches every product with score 0.
     */
    private static int keywordScore(Catalogue.Product product, Set<String> keywords) {
        Set<String> titleWords = words(product.title);
        StringBuilder other = new StringBuilder();
        for (ContributorV1 contributor : product.contributors) {
            other.append(displayName(contributor)).append(' ');
        }
        other.append(product.seriesName != null ? product.seriesName : "").append(' ')
                .append(product.json.optString("publisher", ""));
        Set<String> otherWords = words(other.toString());
        int score = 0;
        for (String keyword : keywords) {
            if (hasWordStartingWith(titleWords, keyword)) {
                score += 2;
            } else if (hasWordStartingWith(otherWords, keyword)) {
                score += 1;
            } else {
                return -1;
            }
        }
        return score;
    }

    private static boolean hasWordStartingWith(Set<String> words, String prefix) {
        for (String word : words) {
            if (word.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<String>();
        for (String word : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 0) {
                words.add(word);
            }
        }
        return words;
    }

    private static String displayName(ContributorV1 contributor) {
        return (contributor.getFirstName() + " " + contributor.getLastName()).trim();
    }

    private boolean isInCategory(Catalogue.Product product, int categoryId) {
        for (int category : product.categories) {
            if (mCatalogue.isInCategory(category, categoryId)) {
                return true;
            }
        }
        return false;
    }

    private static Comparator<Catalogue.Product> searchOrder(final SortOrder sort,
            final Map<Catalogue.Product, Integer> relevance) {
        return new Comparator<Catalogue.Product>() {
            @Override
            public int compare(Catalogue.Product a, Catalogue.Product b) {
                int order;
                switch (sort) {
                    case TITLE_ASC:
                        order = a.title.compareToIgnoreCase(b.title);
                        break;
                    case TITLE_DESC:
                        order = b.title.compareToIgnoreCase(a.title);
                        break;
                    case PRICE_ASC:
                        order = Float.compare(a.price, b.price);
                        break;
                    case PRICE_DESC:
                        order = Float.compare(b.price, a.price);
                        break;
                    case PUBLICATION_DATE_ASC:
                        order = Long.compare(a.publishDate, b.publishDate);
                        break;
                    case PUBLICATION_DATE_DESC:
                        order = Long.compare(b.publishDate, a.publishDate);
                        break;
                    case SALESRANK_ASC:
                        order = 0;
                        break;
                    default:
                        order = relevance.get(b) - relevance.get(a);
                        break;
                }
                // Equal by the asked order: best-selling first.
                return order != 0 ? order : a.salesRank - b.salesRank;
            }
        };
    }

    private static List<Catalogue.Product> byRank(Iterable<Catalogue.Product> products) {
        List<Catalogue.Product> ranked = new ArrayList<Catalogue.Product>();
        for (Catalogue.Product product : products) {
            ranked.add(product);
        }
        Collections.sort(ranked, searchOrder(SortOrder.SALESRANK_ASC, null));
        return ranked;
    }

    private static <T> List<T> page(List<T> all, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), all.size());
        int to = Math.min(from + (limit > 0 ? limit : DEFAULT_PAGE_SIZE), all.size());
        return all.subList(from, to);
    }

    // Categories and lists

    private CategoryResponseV1 categories(CategoryRequestV1 request) throws CloudError {
        int parent = request.getParentid();
        if (parent != 0 && !mCatalogue.categories.containsKey(parent)) {
            throw new CloudError("CATEGORY_NOT_FOUND", "no category " + parent);
        }
        CategoryListV1.Builder items = CategoryListV1.newBuilder();
        for (Catalogue.Category category : mCatalogue.childCategories(parent, request.getType())) {
            items.addCategory(CategoryV1.newBuilder()
                    .setId(category.id)
                    .setName(category.name)
                    .setChildCount(mCatalogue.childCategories(category.id, category.type).size())
                    .setCategoryType(CategoryType.CATEGORY)
                    .setImageUrl(category.imageUrl)
                    .setProductType(category.type));
        }
        return CategoryResponseV1.newBuilder()
                .setExpiryTime(expiryTime())
                .setTotal(items.getCategoryCount())
                .setItems(items)
                .build();
    }

    /** The departments, then the curated lists and lists of lists of the shop's top level. */
    private CategoryResponseV1 topCategories() {
        CategoryListV1.Builder items = CategoryListV1.newBuilder();
        for (Catalogue.TopCategory top : mCatalogue.topCategories) {
            CategoryV1.Builder item = CategoryV1.newBuilder().setCategoryType(top.categoryType);
            if (top.categoryType == CategoryType.DEPARTMENT) {
                item.setName(top.name)
                        .setProductType(top.type)
                        .setImageUrl(top.imageUrl)
                        .setChildCount(mCatalogue.childCategories(0, top.type).size());
            } else {
                Catalogue.CuratedList list = mCatalogue.curatedLists.get(top.listId);
                item.setId(list.id)
                        .setName(list.name)
                        .setProductType(list.department)
                        .setImageUrl(list.imageUrl)
                        .setChildCount(list.lists != null ? list.lists.size() : list.items.size());
            }
            items.addCategory(item);
        }
        return CategoryResponseV1.newBuilder()
                .setExpiryTime(expiryTime())
                .setTotal(items.getCategoryCount())
                .setItems(items)
                .build();
    }

    /**
     * Without a pid: the shop's curated lists (neither lists of lists nor lists inside one).
     * With the pid of a list of lists: the lists in it.
     */
    private CuratedListResponseV1 curatedLists(CuratedListV1 request) throws CloudError {
        List<Catalogue.CuratedList> lists = new ArrayList<Catalogue.CuratedList>();
        if (request.getPid() > 0) {
            Catalogue.CuratedList parent = mCatalogue.curatedLists.get(request.getPid());
            if (parent == null || parent.lists == null) {
                throw new CloudError("LIST_NOT_FOUND", "no list of lists " + request.getPid());
            }
            for (int id : parent.lists) {
                lists.add(mCatalogue.curatedLists.get(id));
            }
        } else {
            for (Catalogue.CuratedList list : mCatalogue.curatedLists.values()) {
                if (list.lists == null && !mCatalogue.listsInListsOfLists.contains(list.id)) {
                    lists.add(list);
                }
            }
        }
        CuratedDataListV1.Builder items = CuratedDataListV1.newBuilder();
        for (Catalogue.CuratedList list : lists) {
            items.addItem(CuratedDataItemV1.newBuilder()
                    .setName(list.name)
                    .setId(list.id)
                    .setDescription(list.description)
                    .setImageUrl(list.imageUrl)
                    .setDepartment(list.department)
                    .setType(list.display));
        }
        return CuratedListResponseV1.newBuilder()
                .setCuratedList(items)
                .setExpiryTime(expiryTime())
                .build();
    }

    private CuratedDataListDetailsResponseV2 curatedListDetails(CuratedDataListDetailsV2 request) throws CloudError {
        Catalogue.CuratedList list = mCatalogue.curatedLists.get(request.getId());
        if (list == null || list.lists != null) {
            throw new CloudError("LIST_NOT_FOUND", "no curated list " + request.getId());
        }
        CuratedDataListDetailsResponseV2.Builder result = CuratedDataListDetailsResponseV2.newBuilder()
                .setName(list.name)
                .setTotal(list.items.size())
                .setExpiryTime(expiryTime());
        for (String ean : page(list.items, request.getOffset(), request.getLimit())) {
            Catalogue.Product product = requireProduct(ean);
            result.addItems(productV2(product, ean));
        }
        return result.build();
    }

    private Storefront.GetAllShopMerchandisingResponseV1 merchandising(Storefront.GetAllShopMerchandisingV1 request) {
        Storefront.ShopPromosV1.Builder promos = Storefront.ShopPromosV1.newBuilder();
        Storefront.DisplayTablesV1.Builder tables = Storefront.DisplayTablesV1.newBuilder();
        if (request.getStoreId() > 0) {
            String store = Integer.toString(request.getStoreId());
            for (String url : mCatalogue.storePromoUrls) {
                promos.addShopPromoUrls(url.replace("{store_id}", store));
            }
            for (String url : mCatalogue.storeTableUrls) {
                tables.addDisplayTableUrls(url.replace("{store_id}", store));
            }
        } else {
            promos.addAllShopPromoUrls(mCatalogue.promoUrls);
            tables.addAllDisplayTableUrls(mCatalogue.tableUrls);
        }
        return Storefront.GetAllShopMerchandisingResponseV1.newBuilder()
                .setPromos(promos)
                .setTables(tables)
                .build();
    }

    // Products

    private ProductDetailsResponseV2 productDetails(ProductDetailsRequestV2 request) throws CloudError {
        Catalogue.Product product = requireProduct(request.getEan());
        return ProductDetailsResponseV2.newBuilder()
                .setProduct(productV2(product, request.getEan()))
                .build();
    }

    private ProductSynopsisResponseV1 synopsis(ProductSynopsisRequestV1 request) throws CloudError {
        Catalogue.Product product = requireProduct(request.getEan());
        String synopsis = product.json.optString("synopsis", "");
        if (synopsis.length() == 0) {
            synopsis = "<p>" + TextUtils.htmlEncode(product.json.optString("short_synopsis", "")) + "</p>";
        }
        return ProductSynopsisResponseV1.newBuilder().setSynopsis(synopsis).build();
    }

    private EditorialReviewResponseV1 editorialReviews(EditorialReviewRequestV1 request) throws CloudError {
        Catalogue.Product product = requireProduct(request.getEan());
        return EditorialReviewResponseV1.newBuilder()
                .setReviews(EditorialReviewListV1.newBuilder().addAllReviews(product.editorialReviews))
                .build();
    }

    private PnR.GetRelatedProductsResponseV1 relatedProducts(PnR.GetRelatedProductsV1 request) throws CloudError {
        Catalogue.Product product = requireProduct(request.getEan());
        PnR.GetRelatedProductsResponseV1.Builder result = PnR.GetRelatedProductsResponseV1.newBuilder();
        for (String ean : product.related) {
            if (request.getLimit() > 0 && result.getRelatedProductsCount() == request.getLimit()) {
                break;
            }
            result.addRelatedProducts(productV2(requireProduct(ean), ean));
        }
        return result.build();
    }

    /**
     * The product as answered under the EAN: a periodical asked for by its subscription EAN is
     * answered as the subscription (that EAN, at the subscription price). The rating counts the
     * user's own rating.
     */
    private ProductV2 productV2(Catalogue.Product product, String ean) {
        JSONObject json = product.json;
        boolean subscription = ean.equals(product.subscriptionEan);
        ProductV2.Builder builder = ProductV2.newBuilder()
                .addTitles(product.title)
                .setEan(ean)
                .addAllContributors(product.contributors)
                .setProductType(product.type)
                .setIsLendable(json.optBoolean("is_lendable", false))
                .setIsComingSoon(json.optBoolean("is_coming_soon", false))
                .setImages(imagePair(mCatalogue.largeCoverUrl.replace("{ean}", product.ean),
                        mCatalogue.smallCoverUrl.replace("{ean}", product.ean)))
                .setPrice(subscription ? (float) json.optDouble("subscription_price") : product.price)
                .setShortSynopsis(json.optString("short_synopsis", ""))
                .setPublisher(json.optString("publisher", ""))
                .setPublishDate(product.publishDate)
                .setAvailable(json.optBoolean("available", true));

        Integer userRating = mRatings.get(product.ean);
        if (userRating == null) {
            builder.setAvgRating(product.avgRating).setRatingCount(product.ratingCount);
        } else {
            int count = product.ratingCount + 1;
            builder.setAvgRating((product.avgRating * product.ratingCount + userRating) / count).setRatingCount(count);
        }

        for (String key : new String[] { "format_code", "sample_ean", "sold_by", "issue_ean", "subscription_ean",
                "delivery_frequency", "current_issue_date", "subauth_discount_type", "age_range", "support_url",
                "support_email", "version_name", "pottermore_url" }) {
            // The catalogue keys are the field names of ProductV2.
            if (json.has(key)) {
                builder.setField(ProductV2.getDescriptor().findFieldByName(key), json.optString(key));
            }
        }
        if (json.has("file_size")) {
            builder.setFileSize(json.optLong("file_size"));
        }
        if (json.has("browseable_minutes")) {
            builder.setBrowseableMinutes(json.optInt("browseable_minutes"));
        }
        if (json.has("issue_price")) {
            builder.setIssuePrice((float) json.optDouble("issue_price"));
        }
        if (json.has("subscription_price")) {
            builder.setSubscriptionPrice((float) json.optDouble("subscription_price"));
        }
        if (json.has("subauth_discount_value")) {
            builder.setSubauthDiscountValue((float) json.optDouble("subauth_discount_value"));
        }
        if (json.has("version_date")) {
            try {
                builder.setVersionDate(Catalogue.parseDate(json.optString("version_date")));
            } catch (JSONException e) {
                // checked when the catalogue was read
            }
        }
        JSONArray screenshots = json.optJSONArray("screenshots");
        for (int i = 0; screenshots != null && i < screenshots.length(); i++) {
            String url = screenshots.optString(i);
            builder.addScreenshots(imagePair(url, url));
        }
        return builder.build();
    }

    private static ImagePairV1 imagePair(String largeUrl, String smallUrl) {
        return ImagePairV1.newBuilder()
                .setLargeImage(ImageV1.newBuilder().setUrl(largeUrl))
                .setSmallImage(ImageV1.newBuilder().setUrl(smallUrl))
                .build();
    }

    // Reviews

    private CustomerReviewResponseV2 customerReviews(CustomerReviewRequestV1 request) throws CloudError {
        Catalogue.Product product = requireProduct(request.getEan());
        List<Catalogue.Review> reviews = new ArrayList<Catalogue.Review>();
        for (Catalogue.Review review : product.customerReviews) {
            // A review the user reported is withdrawn from the user's view.
            if (!mReportedReviews.contains(review.id)) {
                reviews.add(review);
            }
        }
        Collections.sort(reviews, reviewOrder(request.getSortOrder()));

        int pageSize = request.getPageSize() > 0 ? request.getPageSize() : DEFAULT_REVIEW_PAGE_SIZE;
        CustomerReviewListV2.Builder page = CustomerReviewListV2.newBuilder();
        for (Catalogue.Review review : page(reviews, request.getPage() * pageSize, pageSize)) {
            CustomerReviewV2.Builder item = CustomerReviewV2.newBuilder()
                    .setHeader(review.header)
                    .setReviewDate(review.date)
                    .setRating(review.rating)
                    .setText(review.text)
                    .setReviewId(review.id)
                    .setPenName(review.penName);
            CommunityRecommend.CommunityContactV1 friend = mCatalogue.friends.get(review.accountId);
            item.setIsNookFriend(friend != null);
            if (friend != null) {
                item.setAccountId(friend.getAccountId())
                        .setFirstName(friend.getFirstName())
                        .setLastName(friend.getLastName())
                        .setImageUrl(friend.getPictureUrl());
            }
            page.addReviews(item);
        }
        return CustomerReviewResponseV2.newBuilder()
                .setTotal(reviews.size())
                .setReviews(page)
                .build();
    }

    /** The order for a ReviewSortOrder value; an unknown value sorts by helpfulness. */
    private Comparator<Catalogue.Review> reviewOrder(int sortOrderValue) {
        GPBAppConstants.ReviewSortOrder order = GPBAppConstants.ReviewSortOrder.MOST_HELPFUL;
        for (GPBAppConstants.ReviewSortOrder candidate : GPBAppConstants.ReviewSortOrder.values()) {
            if (candidate.getValue() == sortOrderValue) {
                order = candidate;
            }
        }
        final GPBAppConstants.ReviewSortOrder sortOrder = order;
        return new Comparator<Catalogue.Review>() {
            @Override
            public int compare(Catalogue.Review a, Catalogue.Review b) {
                int result;
                switch (sortOrder) {
                    case HIGHEST_TO_LOWEST:
                        result = b.rating - a.rating;
                        break;
                    case LOWEST_TO_HIGHEST:
                        result = a.rating - b.rating;
                        break;
                    case MOST_HELPFUL:
                        result = helpfulVotes(b) - helpfulVotes(a);
                        break;
                    default:
                        result = 0;
                        break;
                }
                // Then the newest first.
                return result != 0 ? result : Long.compare(b.date, a.date);
            }
        };
    }

    /** The net helpful votes, counting the user's flag: helpful adds one, not helpful takes one. */
    private int helpfulVotes(Catalogue.Review review) {
        Integer flag = mReviewFlags.get(review.id);
        return review.helpful + (flag == null ? 0 : flag == 1 ? 1 : -1);
    }

    private GpbCommons.BasicResponse flagReview(FlagReviewRequest request) {
        boolean valid = mCatalogue.reviews.containsKey(request.getReviewId())
                && (request.getFlag() == 0 || request.getFlag() == 1);
        if (valid) {
            mReviewFlags.put(request.getReviewId(), request.getFlag());
        }
        return GpbCommons.BasicResponse.newBuilder().setIsError(!valid).build();
    }

    private GpbCommons.BasicResponse reportReview(ReportReviewRequest request) {
        boolean valid = false;
        for (GPBAppConstants.ReviewCommentValue reason : GPBAppConstants.ReviewCommentValue.values()) {
            valid |= reason.getValue() == request.getValue();
        }
        valid &= mCatalogue.reviews.containsKey(request.getReviewId());
        if (valid) {
            mReportedReviews.add(request.getReviewId());
        }
        return GpbCommons.BasicResponse.newBuilder().setIsError(!valid).build();
    }

    private GpbCommons.BasicResponse reportProblem(ReportProblemRequest request) throws CloudError {
        mProblemReports.put(requireProduct(request.getEan()).ean, request.getText());
        return GpbCommons.BasicResponse.getDefaultInstance();
    }

    private GpbCommons.BasicResponse rateProduct(RateProductRequestV2 request) throws CloudError {
        Catalogue.Product product = requireProduct(request.getEan());
        boolean valid = request.getRating() >= 1 && request.getRating() <= 5;
        if (valid) {
            // A later rating replaces the user's earlier one.
            mRatings.put(product.ean, request.getRating());
        }
        return GpbCommons.BasicResponse.newBuilder().setIsError(!valid).build();
    }

    // The user's lists, likes and account

    private CommunityList.AddListItemResponseV1 addListItem(CommunityList.AddListItemRequestV1 request) throws CloudError {
        requireList(request.getListName());
        requireProduct(request.getEan());
        Set<String> list = mUserLists.get(request.getListName());
        if (list == null) {
            list = new LinkedHashSet<String>();
            mUserLists.put(request.getListName(), list);
        }
        list.add(request.getEan());
        return CommunityList.AddListItemResponseV1.getDefaultInstance();
    }

    /** EANs that are not on the list are passed over. */
    private CommunityList.DeleteListItemsResponseV1 deleteListItems(CommunityList.DeleteListItemsRequestV1 request)
            throws CloudError {
        requireList(request.getListName());
        Set<String> list = mUserLists.get(request.getListName());
        if (list != null) {
            list.removeAll(request.getEansList());
        }
        return CommunityList.DeleteListItemsResponseV1.getDefaultInstance();
    }

    private static void requireList(String listName) throws CloudError {
        if (listName.length() == 0) {
            throw new CloudError("LIST_NOT_FOUND", "no list name");
        }
    }

    private CommunityRecommend.FacebookLikeResponseV1 like(CommunityRecommend.FacebookLikeRequestV1 request)
            throws CloudError {
        Catalogue.Product product = requireProduct(request.getEan());
        if (request.getUnlike()) {
            mLikes.remove(product.ean);
        } else {
            mLikes.add(product.ean);
        }
        return CommunityRecommend.FacebookLikeResponseV1.getDefaultInstance();
    }

    /** The public count includes the user. */
    private CommunityRecommend.GetFacebookLikeCountsResponseV1 likeCounts(
            CommunityRecommend.GetFacebookLikeCountsRequestV1 request) throws CloudError {
        Catalogue.Product product = requireProduct(request.getEan());
        boolean liked = mLikes.contains(product.ean);
        CommunityRecommend.GetFacebookLikeCountsResponseV1.Builder result =
                CommunityRecommend.GetFacebookLikeCountsResponseV1.newBuilder()
                        .setLikedByUser(liked)
                        .setPublicCount(product.publicLikes + (liked ? 1 : 0));
        for (long accountId : product.friendLikes) {
            result.addFriends(mCatalogue.friends.get(accountId));
        }
        return result.build();
    }

    private static GpbAccount.VerifyAccountResponseV1 verifyAccount(GpbAccount.VerifyAccountRequestV1 request) {
        String password;
        synchronized (ShopCloudService.class) {
            password = sAccountPassword;
        }
        return GpbAccount.VerifyAccountResponseV1.newBuilder()
                .setValid(password != null && password.equals(request.getPassword()))
                .build();
    }
}
