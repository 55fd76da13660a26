/*
 * Stand-in for the cloud client's request codes: review sort orders and review report reasons.
 */
package com.bn.gpb.util;

public class GPBAppConstants {
    /** CustomerReviewRequestV1.sort_order. */
    public enum ReviewSortOrder {
        MOST_HELPFUL(1), MOST_RECENT(2), HIGHEST_TO_LOWEST(3), LOWEST_TO_HIGHEST(4);

        private final int mValue;

        ReviewSortOrder(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** ReportReviewRequest.value. */
    public enum ReviewCommentValue {
        VIOLATE_TERMS(1), SPAM(2), PLOT_SPOILER(3), UNDERAGE(4), INAPPROPRIATE(5), OFF_TOPIC(6);

        private final int mValue;

        ReviewCommentValue(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
