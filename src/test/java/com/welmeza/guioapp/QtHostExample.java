package com.welmeza.guioapp;

import com.welmeza.guioapp.java.MainActivity;
import com.welmeza.guioapp.java.MainUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does Android's and Qt's part and no more. It builds the activity, registers the
 * natives as Qt does, resumes, evaluates -Dexpression, then pauses, finishes and destroys the
 * activity; the native side prints each call that reaches it. Run it with -Dtest=QtHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class QtHostExample {

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        activity.registerNativesComplete();
        controller.resume();

        MainUtilities.evaluateExpression("example", System.getProperty("expression", ""));
        NativeSide.await("expressionEvaluated");

        controller.pause();
        activity.finish();
        controller.stop().destroy();
    }
}
