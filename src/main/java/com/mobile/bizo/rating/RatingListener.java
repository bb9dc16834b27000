package com.mobile.bizo.rating;

public interface RatingListener {
    /**
     * @param rating stars given (0 when the dialog was hidden)
     * @param rateNow true when the user chose to rate (the store page opens for a high rating)
     */
    void onRated(int rating, boolean rateNow);
}
