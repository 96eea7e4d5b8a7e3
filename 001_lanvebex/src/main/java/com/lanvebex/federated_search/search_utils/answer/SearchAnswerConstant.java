package com.lanvebex.federated_search.search_utils.answer;

/** Fixed values of answers. */
public final class SearchAnswerConstant {

    private SearchAnswerConstant() {
    }

    public static final class JSONHIT {
        /**
         * Placeholder for a hit the security refused: it keeps the hit's place in the answer and is
         * not written.
         */
        public static final JSONHit DELETE = new JSONHit();

        private JSONHIT() {
        }
    }
}
