// Stand-in for Play Core, a Play Store service that is not rebuilt here.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
