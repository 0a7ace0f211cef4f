/*
 * Exercises MainUtilities' static helpers on a Robolectric activity: toasts, Bluetooth, tones, the
 * intents it starts for sharing and for opening files and links, battery readings, screen capture,
 * copying images into MediaStore, expression evaluation and screen brightness. Most helpers start
 * their intent wrapped in a chooser, and chosen unwraps the next one so the test can inspect the
 * intent inside. Results that go back to the native side, such as evaluated expressions, are read
 * from NativeSide's log.
 */
package com.welmeza.guioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import com.welmeza.guioapp.java.MainActivity;
import com.welmeza.guioapp.java.MainUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

// Native graphics, so that images are really encoded and decoded.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainUtilitiesTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own freshly set-up
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** The intent inside the chooser that the activity started. */
    private Intent chosen() {
        // Each call pops the next started activity, so calls must follow the order in which the
        // helpers started them.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void toastShowsTheText() {
        MainUtilities.makeToast("Saved", true, activity);
        // The toast is read only after work queued on the main looper has run.
        idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void bluetoothFeatureAndPairing() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(MainUtilities.hasFeatureBluetoothLE(activity));

        // setCreatedBond(true) makes bonding with this device succeed, so pairing returns true.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).setCreatedBond(true);
        assertTrue(MainUtilities.pairBluetoothDevice("00:11:22:33:44:55", activity));
        // An address the adapter cannot parse gives false rather than an exception.
        assertFalse(MainUtilities.pairBluetoothDevice("not an address", activity));
    }

    @Test
    public void tonePlays() {
        MainUtilities.playTone(activity, ToneGenerator.TONE_PROP_BEEP, 200);
        // The shadow records played tones, so type and duration can be checked without any audio.
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, tone.type());
        assertEquals(Duration.ofMillis(200), tone.duration());
    }

    @Test
    public void emailAndSharedTextGoThroughChoosers() {
        MainUtilities.sendEmail("help@example.com", "Question", activity);
        Intent email = chosen();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // SENDTO with a bare mailto: URI leaves the recipient out of the URI; it travels in
        // EXTRA_EMAIL as an array.
        assertEquals(Uri.parse("mailto:"), email.getData());
        assertArrayEquals(new String[] {"help@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Question", email.getStringExtra(Intent.EXTRA_SUBJECT));

        MainUtilities.shareApp("Share", "Try it", "<b>Try</b> it", activity);
        Intent app = chosen();
        assertEquals(Intent.ACTION_SEND, app.getAction());
        assertEquals("text/plain", app.getType());
        assertEquals("Try it", app.getStringExtra(Intent.EXTRA_TEXT));
        // A plain and an HTML version of the text are attached to the same intent.
        assertEquals("<b>Try</b> it", app.getStringExtra(Intent.EXTRA_HTML_TEXT));

        MainUtilities.shareText("Share", "plain words", activity);
        assertEquals("plain words", chosen().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void filesAreOfferedThroughTheFileProvider() {
        // Every file is offered as a content URI under this authority; the expected URIs map the
        // app's files dir to files/, its cache dir to cache/ and external storage to external/.
        // None of these files is written, so the URIs are built from the path alone.
        String provider = "content://com.welmeza.guioapp.fileprovider/";
        MainUtilities.shareImage(new File(activity.getFilesDir(), "shot.png").getPath(), "Look", activity);
        Intent image = chosen();
        assertEquals(Uri.parse(provider + "files/shot.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look", image.getStringExtra(Intent.EXTRA_TEXT));

        MainUtilities.shareTextFile(new File(activity.getCacheDir(), "notes.txt").getPath(), activity);
        Intent shared = chosen();
        assertEquals(Uri.parse(provider + "cache/notes.txt"), shared.getData());
        assertEquals("text/*", shared.getType());

        MainUtilities.openTextFile(new File(activity.getCacheDir(), "notes.txt").getPath(), activity);
        assertEquals(Intent.ACTION_VIEW, chosen().getAction());

        MainUtilities.openPdfFile(new File(Environment.getExternalStorageDirectory(), "report.pdf").getPath(), activity);
        Intent pdf = chosen();
        assertEquals(Uri.parse(provider + "external/report.pdf"), pdf.getData());
        assertEquals("application/pdf", pdf.getType());
        // The receiving app can read the content URI only because this grant flag is set.
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void linkGetsASchemeWhenItHasNone() {
        MainUtilities.openUrlLink("example.com/page", activity);
        assertEquals(Uri.parse("http://example.com/page"), chosen().getData());
        MainUtilities.openUrlLink("https://example.com", activity);
        assertEquals(Uri.parse("https://example.com"), chosen().getData());
    }

    @Test
    public void batteryComesFromTheBatteryBroadcast() {
        // Worked example: level 30 on a scale of 40 gives 30 * 100 / 40 = 75 percent, and status
        // FULL counts as charging.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 40).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(75, MainUtilities.getBatteryPercentage(activity));
        assertTrue(MainUtilities.isBatteryCharging(activity));
    }

    @Test
    public void screenIsCapturedAsAPng() throws Exception {
        File capture = new File(activity.getCacheDir(), "capture.png");
        assertTrue(MainUtilities.captureScreen(capture.getPath(), activity));
        // Every PNG file starts with 0x89 followed by PNG, so this confirms the capture was
        // encoded as PNG.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(capture.toPath()), 4));
    }

    @Test
    public void imageIsCopiedToThePublicPicturesOnly() throws Exception {
        File image = new File(activity.getFilesDir(), "drawing.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 2x1 bitmap, red then blue: the pixel at (1, 0) reads blue only if the image
            // content itself was copied.
            Bitmap.createBitmap(new int[] {Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(MainUtilities.copyImageToPublic(image.getPath(), activity));
        try (Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {"drawing.png"}, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals(Environment.DIRECTORY_PICTURES, saved.getString(1));
            Uri copy = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getLong(0));
            try (InputStream in = activity.getContentResolver().openInputStream(copy)) {
                assertEquals(Color.BLUE, BitmapFactory.decodeStream(in).getPixel(1, 0));
            }
        }

        File text = new File(activity.getFilesDir(), "notes.txt");
        Files.writeString(text.toPath(), "not an image");
        // A file that does not decode as an image is refused.
        assertFalse(MainUtilities.copyImageToPublic(text.getPath(), activity));
    }

    @Test
    public void expressionIsEvaluatedOrReportedInvalid() throws Exception {
        // 2^10 - 4*6 is 1024 - 24 = 1000, so ^ is taken as a power and binds tighter than minus.
        MainUtilities.evaluateExpression("a", "2^10 - 4*6");
        // Evaluation reports off the main thread, so the test waits for the call. Each expression
        // uses its own uid, so the prefix matches only its own result, because the log is not
        // cleared between them.
        assertEquals("expressionEvaluated(a, 1000.0, true)", NativeSide.await("expressionEvaluated(a"));
        // Empty, incomplete and dividing-by-zero expressions all report 0.0 with success false.
        MainUtilities.evaluateExpression("b", "");
        assertEquals("expressionEvaluated(b, 0.0, false)", NativeSide.await("expressionEvaluated(b"));
        MainUtilities.evaluateExpression("c", "2 *");
        assertEquals("expressionEvaluated(c, 0.0, false)", NativeSide.await("expressionEvaluated(c"));
        MainUtilities.evaluateExpression("d", "1/0");
        assertEquals("expressionEvaluated(d, 0.0, false)", NativeSide.await("expressionEvaluated(d"));
    }

    @Test
    public void brightnessNeedsTheRightToWriteSettings() throws Exception {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With the write-settings app-op denied, the helper opens the settings screen where this
        // package can be granted it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        MainUtilities.setScreenBrightness(40, activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.welmeza.guioapp"), settings.getData());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        MainUtilities.setScreenBrightness(40, activity);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // 102 is 40 * 255 / 100, so the 40 passed in is applied as a share of the 0 to 255
        // brightness range, after switching to manual mode.
        assertEquals(102, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }
}
