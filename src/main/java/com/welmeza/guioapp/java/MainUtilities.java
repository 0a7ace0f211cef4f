/*
 * Thin Android helpers that a Qt activity calls from native code, covering Play review and update
 * checks, toasts, Bluetooth pairing, tones, share and open intents, battery state, file picking,
 * screenshots, gallery export, expression evaluation and screen brightness. Most methods build an
 * Intent or query a system service and return at once. Asynchronous outcomes (review flow, update
 * check, expression result, missing handler app) come back through the native methods at the end
 * of the class rather than through return values. The only shared state is the static tone
 * generator, which each tone call replaces.
 */
package com.welmeza.guioapp.java;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainUtilities {

    /**
     * Request code for the file chooser; the activity's result callback must compare against this
     * same value to recognise the picked file.
     */
    public static final int SELECT_FILE_REQUEST = 1;
    /**
     * Holds the last generator created by playTone so the next call can stop and release it before
     * making a new one; null until the first tone.
     */
    public static ToneGenerator toneGenerator;

    /**
     * Asks Play for review info, then launches the review flow with it; the outcome reaches the
     * native side only through appReviewFlowComplete, never as a return value.
     */
    public static void appReviewPrompt(final QtActivity activity) {

        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> task = manager.requestReviewFlow();

        task.addOnCompleteListener(completedTask -> {
            if (completedTask.isSuccessful()) {

                ReviewInfo reviewInfo = completedTask.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);

                // True reports only that the launched flow finished, because the completion
                // listener ignores flowTask's own result.
                flow.addOnCompleteListener(flowTask -> MainUtilities.appReviewFlowComplete(true));

            } else {
                // The review info request failed, so no flow is launched.
                MainUtilities.appReviewFlowComplete(false);
            }
        });
    }

    /**
     * Queries Play for update information and reports a yes or no through appUpdateAvailable,
     * where yes means UPDATE_AVAILABLE and any other availability state means no.
     */
    public static void appUpdateAvailability(final QtActivity activity) {

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Only a success listener is attached, so a failed info request triggers no callback to
        // the native side at all.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {

            Log.d("Qt", "appUpdateAvailability: " + appUpdateInfo.updateAvailability());

            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                MainUtilities.appUpdateAvailable(true);
            } else {
                MainUtilities.appUpdateAvailable(false);
            }
        });
    }

    /**
     * Shows a toast whose length is LENGTH_LONG when duration is true and LENGTH_SHORT otherwise.
     */
    public static void makeToast(final String message, final boolean duration, final QtActivity activity) {
        // Toast creation needs a thread with a Looper, so the work is posted to the UI thread and
        // this method may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(activity, message,
                        duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

                // for android 10 and below to add background to toast
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    View view = toast.getView();
                    view.setBackgroundResource(android.R.drawable.toast_frame);
                    TextView text = view.findViewById(android.R.id.message);
                    text.setBackgroundColor(Color.TRANSPARENT);
                }

                toast.show();
            }
        });
    }

    public static boolean hasFeatureBluetoothLE(final QtActivity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Starts bonding with the device at address and returns the result of createBond, which only
     * says whether bonding could begin; the final bond outcome is not reported to the caller. An
     * invalid address or a device without a Bluetooth adapter returns false before any receiver is
     * registered.
     */
    public static boolean pairBluetoothDevice(String address, Context context) {

        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return false;
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Stays registered while bonding is in progress and unregisters itself on the first
        // bond-state broadcast that reports any state other than BOND_BONDING.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    // Bonding has ended, bonded or not.
                    if (state != BluetoothDevice.BOND_BONDING) {
                        context.unregisterReceiver(this);
                    }
                }
            }
        };
        context.registerReceiver(receiver, filter);

        return device.createBond();
    }

    /**
     * Plays toneType for duration milliseconds on the alarm stream at maximum volume, cutting off
     * any tone still playing from an earlier call.
     */
    public static void playTone(Context context, int toneType, int duration) {

        // Any exception, for example from constructing the generator, is discarded, so a failure
        // plays nothing and reports nothing.
        try {

            // Releasing the old generator first frees its native audio resources before a new one
            // is allocated.
            if (toneGenerator != null) {
                toneGenerator.stopTone();
                toneGenerator.release();
                toneGenerator = null;
            }

            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(toneType, duration);

        } catch (Exception $e) { }
    }

    /**
     * Opens a chooser of mail apps with the recipient and subject filled in; the mailto data
     * limits matches to email handlers.
     */
    public static void sendEmail(final String address, final String subject, final QtActivity activity) {

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // From API 30 the chooser is started without checking resolveActivity; at API 29 and below
        // a null resolve result sends an error message to the native side instead of starting
        // anything.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            activity.startActivity(Intent.createChooser(emailIntent, "Send email with:"));
        } else if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(emailIntent, "Send email with:"));
        } else {
            MainUtilities.utilitiesIntentError("Please install any email app.");
        }
    }

    /**
     * Shares text that may contain HTML markup together with a subject.
     */
    public static void shareApp(final String chooserTitle, final String subject, final String text, final QtActivity activity) {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Receivers that read only EXTRA_TEXT get the markup stripped to plain text, while
        // EXTRA_HTML_TEXT keeps the original markup.
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString());
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, text);

        activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    /**
     * Shares the file at filePath, with optional text attached only when it is non-null and
     * non-empty; the type is left as any so the receiver set is not narrowed.
     */
    public static void shareImage(final String filePath, final String text, final QtActivity activity) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        PackageManager pm = activity.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // From API 24 a file URI passed in an intent raises an exception, so a content URI is
            // built through the FileProvider registered under the package name plus
            // ".fileprovider"; getUriForFile throws if the path lies outside that provider's
            // configured roots.
            Uri photoURI = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", new File(filePath));

            shareIntent.setType("*/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);

            if (text != null && !text.isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }

        } else {

            // Below API 24 a plain file URI is allowed, so no provider or read grant is needed.
            Uri photoURI = Uri.parse("file://" + filePath);

            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            if (text != null && !text.isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
        }

        // Same resolve rule as sendEmail: the check is skipped from API 30 and a failed check at
        // or below API 29 reports to the native side.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            activity.startActivity(Intent.createChooser(shareIntent, "Share with:"));
        } else if (shareIntent.resolveActivity(pm) != null) {
            activity.startActivity(Intent.createChooser(shareIntent, "Share with:"));
        } else {
            MainUtilities.utilitiesIntentError("Please install any sharing app.");
        }
    }

    public static void shareText(String chooserTitle, String text, QtActivity activity) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Shares a text file, choosing the URI form by API level as shareImage does.
     */
    public static void shareTextFile(final String filePath, final QtActivity activity) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        PackageManager pm = activity.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Uri fileUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", new File(filePath));

            // The URI is set both as intent data with a text type and as EXTRA_STREAM, so apps
            // that read either one find the file.
            shareIntent.setDataAndType(fileUri, "text/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        } else {

            Uri fileUri = Uri.parse("file://" + filePath);

            shareIntent.setDataAndType(fileUri, "text/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            activity.startActivity(Intent.createChooser(shareIntent, "Share file with:"));
        } else if (shareIntent.resolveActivity(pm) != null) {
            activity.startActivity(Intent.createChooser(shareIntent, "Share file with:"));
        } else {
            MainUtilities.utilitiesIntentError("Please install any sharing app.");
        }
    }

    /**
     * Opens a text file in a viewer; the read grant on API 24 and above lets the chosen app open
     * the provider URI.
     */
    public static void openTextFile(final String filePath, final QtActivity activity) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        PackageManager pm = activity.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Uri fileUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", new File(filePath));

            intent.setDataAndType(fileUri, "text/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        } else {

            Uri fileUri = Uri.parse("file://" + filePath);
            intent.setDataAndType(fileUri, "text/*");
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            activity.startActivity(Intent.createChooser(intent, "Open file with:"));
        } else if (intent.resolveActivity(pm) != null) {
            activity.startActivity(Intent.createChooser(intent, "Open file with:"));
        } else {
            MainUtilities.utilitiesIntentError("Please install text viewer.");
        }
    }

    /**
     * Same flow as openTextFile with the PDF MIME type, so only PDF-capable viewers are offered.
     */
    public static void openPdfFile(final String filePath, final QtActivity activity) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        PackageManager pm = activity.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Uri fileUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", new File(filePath));

            intent.setDataAndType(fileUri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        } else {

            Uri fileUri = Uri.parse("file://" + filePath);
            intent.setDataAndType(fileUri, "application/pdf");
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            activity.startActivity(Intent.createChooser(intent, "Open file with:"));
        } else if (intent.resolveActivity(pm) != null) {
            activity.startActivity(Intent.createChooser(intent, "Open file with:"));
        } else {
            MainUtilities.utilitiesIntentError("Please install pdf viewer.");
        }
    }

    /**
     * Opens url in a browser or other handler chosen by the user.
     */
    public static void openUrlLink(final String url, final QtActivity activity) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        final String new_url = (url.startsWith("http://") || url.startsWith("https://")) ? url : "http://" + url;
        intent.setData(Uri.parse(new_url));

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            activity.startActivity(Intent.createChooser(intent, "Open link with:"));
        } else if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(intent, "Open link with:"));
        } else {
            MainUtilities.utilitiesIntentError("Link type cannot be handled.");
        }
    }

    /**
     * Returns the battery charge as a whole percentage computed from the level and scale extras.
     */
    public static int getBatteryPercentage(final Context context) {

        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver this registers nothing and returns the current sticky battery
        // broadcast.
        final Intent batteryStatus = context.registerReceiver(null, ifilter);

        final int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        final int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Level is divided as a double and the cast truncates: level 45 with scale 100 gives 45,
        // level 2 with scale 3 gives 66.
        return (int) (level / (double) scale * 100);
    }

    /**
     * Reads the same sticky battery broadcast as getBatteryPercentage.
     */
    public static boolean isBatteryCharging(final Context context) {

        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        final Intent batteryStatus = context.registerReceiver(null, ifilter);

        final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // A full battery counts as charging, so a device on the charger at 100 percent returns
        // true.
        return (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
    }

    /**
     * Opens a chooser for any content type; the picked item arrives in the activity's result
     * callback under SELECT_FILE_REQUEST, not as a return value here.
     */
    public static void selectFile(final String chooserTitle, final QtActivity activity) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");

        final Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
        activity.startActivityForResult(chooserIntent, SELECT_FILE_REQUEST);
    }

    /**
     * Turns a content or file Uri into a filesystem path, or returns null when no path can be
     * found.
     */
    public static String getPath(final Context context, final Uri contentUri) {

        String path = null;

        // Content URIs are resolved by asking the provider for its DATA column; a provider without
        // that column, a null cursor or an empty result all leave path null.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(contentUri.getScheme())) {

            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;

            // Any query failure is swallowed, so the caller sees only a null path, while finally
            // still closes a cursor that was opened.
            try {
                cursor = context.getContentResolver().query(contentUri, projection, null, null, null);

                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                if (cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
            } catch (Exception $e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(contentUri.getScheme())) {
            // File URIs already carry the path, so no query is needed.
            path = contentUri.getPath();
        }

        // Any other scheme, such as http, falls through and returns null.
        return path;
    }

    /**
     * Draws the activity's root view into a bitmap and writes it as a PNG to capturePath,
     * returning true only if opening, writing, flushing and closing the file all succeed.
     */
    public static boolean captureScreen(final String capturePath, final QtActivity activity) {

        final Window screenWindow = activity.getWindow();
        final View currentView = screenWindow.getDecorView().getRootView();

        // Uses the measured size, so this must run after layout; a measured width or height of
        // zero makes createBitmap throw.
        final Bitmap screenshot = Bitmap.createBitmap(currentView.getMeasuredWidth(),
                currentView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        currentView.draw(canvas);

        final File screenFile = new File(capturePath);

        OutputStream output = null;

        try {

            output = new FileOutputStream(screenFile);

            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();

        } catch (FileNotFoundException $e) {
            return false;
        } catch (IOException $e) {
            return false;
        } finally {

            // once the stream is open, a failed close also reports failure
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    return false;
                }
            }
        }

        // Reached only when no catch or close failure returned false first.
        return true;
    }

    /**
     * Re-encodes the image at imagePath as a PNG into the shared Pictures collection under the
     * same file name, returning false if the file cannot be decoded or the target cannot be
     * opened.
     */
    public static boolean copyImageToPublic(final String imagePath, final QtActivity activity) {

        // A null bitmap means the file is missing or not a decodable image, so nothing is written.
        final Bitmap imageImported = BitmapFactory.decodeFile(imagePath);

        if (imageImported == null) {
            return false;
        }

        final File imageFile = new File(imagePath);
        final String imageName = imageFile.getName();

        String imagePathToSave;

        OutputStream output = null;

        // From API 29 the image goes through a MediaStore insert with a relative Pictures path
        // instead of a direct file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            // The MIME type is always image/png because the bitmap is compressed as PNG below,
            // whatever the source format was.
            Uri imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            try {
                output = activity.getContentResolver().openOutputStream(imageUri);
            } catch (FileNotFoundException $e) {
                return false;
            }

        } else {

            // Below API 29 the file is written directly into the public Pictures directory, which
            // needs external storage write access.
            imagePathToSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();

            File targetFile = new File(imagePathToSave, imageName);

            try {
                output = new FileOutputStream(targetFile);
            } catch (FileNotFoundException $e) {
                return false;
            }
        }

        try {

            // The stream was opened in one of the two branches above, so this is the single write
            // point for both storage paths.
            imageImported.compress(Bitmap.CompressFormat.PNG, 100, output);

        } finally {

            if (output != null) {
                try {
                    output.close();
                    // Success is decided by a clean close, since the return in finally replaces
                    // any result from the try block.
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }

        // Reached only if no output stream exists.
        return false;
    }

    /**
     * Native callback that delivers an evaluation result matched to the caller by uid.
     */
    native static private void expressionEvaluated(final String uid, final double result, final boolean success);

    /**
     * Parses and evaluates expr with exp4j on a new background thread and returns at once; the
     * result comes back through expressionEvaluated with the same uid, so several evaluations can
     * be in flight and told apart.
     */
    static public void evaluateExpression(final String uid, final String expr) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {

                    final Expression expression = new ExpressionBuilder(expr).build();
                    double result = expression.evaluate();

                    expressionEvaluated(uid, result, true);

                } catch (IllegalArgumentException | ArithmeticException e) {
                    // Parse errors and arithmetic failures such as division by zero report success
                    // false with a result of 0.0.
                    expressionEvaluated(uid, 0.0, false);
                }
            }
        };

        // A fresh thread per call keeps evaluation off the calling thread.
        new Thread(runnable).start();
    }

    /**
     * Native callback for an intent that no installed app can handle, carrying a user-facing
     * message.
     */
    native static private void utilitiesIntentError(final String message);

    /**
     * Sets system brightness to percent of the device maximum; percent is expected in 0 to 100.
     */
    static public void setScreenBrightness(final int percent, final QtActivity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the write-settings grant from API 23, the settings screen for this package
            // is opened and nothing is changed, so the caller must call again once the grant is
            // given.
            if (!Settings.System.canWrite(activity)) {
                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                return;
            }
        }

        // The device maximum is read by reflection from a PowerManager field named BRIGHTNESS_ON;
        // if the field is not found or cannot be read, 255 is used.
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        int systemBrightness = 255;

        if (pm != null) {
            Class<?> pmClass = pm.getClass();
            Field[] fields = pmClass.getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().equals("BRIGHTNESS_ON")) {
                    field.setAccessible(true);
                    try {
                        systemBrightness = (Integer) field.get(pm);
                    } catch (IllegalAccessException iae) {
                        // Can't work with this
                    }
                }
            }
        }

        // Brightness is written in manual mode so the stored value is the one applied; percent 50
        // with a maximum of 255 gives 127.5, truncated to 127.
        final ContentResolver cResolver = activity.getApplicationContext().getContentResolver();

        // Turn off auto brightness mode
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

        // Set the brightness
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, (int) (percent * systemBrightness * 0.01));
    }

    /**
     * Native callback for appReviewPrompt.
     */
    native static private void appReviewFlowComplete(final boolean result);

    /**
     * Native callback for appUpdateAvailability.
     */
    native static private void appUpdateAvailable(final boolean result);
}
