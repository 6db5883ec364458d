/*
 * Keeps one FeedbackItem of indexed ratings plus free text, stored as JSON under a single key
 * through DiskUtils. The constructor restores the stored item, or starts a fresh one sized to the
 * rates array. changeRate writes to disk on every call. tellUsMore and submitToServer change only
 * the in-memory item.
 */
package com.calvitia.ui.utils.repositories;

import android.content.Context;

import com.calvitia.ui.R;
import com.calvitia.ui.models.internal.FeedbackItem;
import com.calvitia.ui.utils.ui.DiskUtils;

public class FeedbackRepository {
    private final int[] expectedRates;
    private DiskUtils diskUtils;
    private FeedbackItem feedbackItem;

    /**
     * The rates array fixes how many rating slots exist. For example, with 5 rates and a stored
     * item holding 4, the stored entry is cleared and replaced by a new 5-slot item.
     */
    public FeedbackRepository(DiskUtils diskUtils, int[] rates) {
        expectedRates = rates;
        this.diskUtils = diskUtils;
        feedbackItem = diskUtils.loadFromDisk("FEEDBACK_ITEM", FeedbackItem.class);
        if (feedbackItem == null) {
            feedbackItem = new FeedbackItem(rates.length);
        }
        if (feedbackItem.getRateSize() != rates.length) {
            diskUtils.clearDisk("FEEDBACK_ITEM");
            feedbackItem = new FeedbackItem(rates.length);
        }
    }

    public void changeRate(int rating, float strength) {
        feedbackItem.setRate(rating, strength);
        diskUtils.saveToDisk("FEEDBACK_ITEM", feedbackItem);
    }

    public float getRate(int rating) {
        return feedbackItem.getRate(rating);
    }

    public void tellUsMore(String tellUsMore) {
        feedbackItem.setTellUsMore(tellUsMore);
    }

    public void submitToServer(Context applicationContext) {
        // A count mismatch ends submission before anything is read or marked.
        if (feedbackItem.getRateSize() != expectedRates.length) return;
        for (int i = 0; i < feedbackItem.getRateSize(); i++)
            if (feedbackItem.getRate(i) > 0 && feedbackItem.isChanged(i)) {
                applicationContext.getString(R.string.feedback_submission_rates_screen_header);
                feedbackItem.getRate(i);
            }
        if (!feedbackItem.getTellUsMore().isEmpty() && !feedbackItem.getTellUsMore().equals("")) {
            applicationContext.getString(R.string.feedback_submission_tell_us_more_screen_header);
            applicationContext.getResources().getInteger(R.integer.feedbackTellMeMoreCustomDimensionID);
            feedbackItem.getTellUsMore();
        }
        // The submitted flag is set in memory only. It reaches disk only when a later changeRate
        // saves the whole item.
        feedbackItem.setSubmited();
    }

    public void submitAnalytics() {

    }
}
