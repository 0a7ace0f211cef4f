// Stand-in for Play Core, a Play Store service that is not rebuilt here.
// No review screen is drawn: a launched flow completes at once.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {

    private static boolean requestFails = false;

    /** Makes the store refuse review requests, or grant them again. */
    public static void setRequestFails(boolean fails) {
        requestFails = fails;
    }

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return requestFails ? new Task<>(null, false) : new Task<>(new ReviewInfo(), true);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(null, true);
    }
}
