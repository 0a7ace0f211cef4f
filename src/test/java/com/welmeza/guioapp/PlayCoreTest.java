/*
 * Checks that appReviewPrompt and appUpdateAvailability report their outcome to the native side,
 * with ReviewManager and AppUpdateManager steered through static switches. Each call is answered
 * before the next switch is flipped, so results land in the log in call order without idling the
 * looper.
 */
package com.welmeza.guioapp;

import static org.junit.Assert.assertEquals;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.review.ReviewManager;
import com.welmeza.guioapp.java.MainActivity;
import com.welmeza.guioapp.java.MainUtilities;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayCoreTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void reviewFlowCompletesOrReportsARefusedRequest() {
        ReviewManager.setRequestFails(true);
        MainUtilities.appReviewPrompt(activity);
        // The switch is static, so it is set back before the second prompt, which completes with
        // true.
        ReviewManager.setRequestFails(false);
        MainUtilities.appReviewPrompt(activity);
        assertEquals(List.of("appReviewFlowComplete(false)", "appReviewFlowComplete(true)"), NativeSide.CALLS);
    }

    @Test
    public void updateIsAvailableOnlyWhenTheStoreHoldsANewerVersion() {
        AppUpdateManager.setStoreVersionCode(1); // the installed version, from the manifest
        MainUtilities.appUpdateAvailability(activity);
        AppUpdateManager.setStoreVersionCode(2);
        MainUtilities.appUpdateAvailability(activity);
        // Left at 0 afterwards so the static version does not carry into later tests.
        AppUpdateManager.setStoreVersionCode(0);
        assertEquals(List.of("appUpdateAvailable(false)", "appUpdateAvailable(true)"), NativeSide.CALLS);
    }
}
