/*
 * Checks two paths from the Android side to the native side. Lifecycle callbacks are held back
 * until registerNativesComplete has been called. File selection turns the chooser's result into a
 * filesystem path before fileSelectedPath is called.
 */
package com.welmeza.guioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.welmeza.guioapp.java.MainActivity;
import com.welmeza.guioapp.java.MainUtilities;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void lifecycleReachesTheNativeSideOnceNativesAreRegistered() {
        // Before registration, pausing and resuming log nothing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        assertEquals(List.of(), NativeSide.CALLS);

        controller.get().registerNativesComplete();
        // After registration each lifecycle step is reported, in the order it happened.
        controller.pause().resume();
        assertEquals(List.of("mainActivityPaused()", "mainActivityResumed()"), NativeSide.CALLS);
    }

    @Test
    public void selectedFileReachesTheNativeSideAsAPath() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainUtilities.selectFile("Pick a file", activity);
        ShadowActivity shadow = shadowOf(activity);
        // selectFile starts a chooser for result, and the picker it wraps is the intent inspected
        // below.
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(MainUtilities.SELECT_FILE_REQUEST, chooser.requestCode);
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // A MediaStore image gives a content URI that has to be resolved to its file path, unlike
        // the file URI given first.
        ContentValues image = new ContentValues();
        image.put(MediaStore.MediaColumns.DISPLAY_NAME, "b.png");
        image.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures");
        Uri content = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.txt")));
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(content));
        // A result with no data URI reports nothing, which is why two calls are expected for three
        // results.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals(2, NativeSide.CALLS.size());
        assertEquals("fileSelectedPath(/sdcard/a.txt)", NativeSide.CALLS.get(0));
        // The pattern allows characters between b and .png and any storage root before Pictures.
        assertTrue(NativeSide.CALLS.get(1), NativeSide.CALLS.get(1).matches("fileSelectedPath\\(/.+/Pictures/b.*\\.png\\)"));
    }
}
