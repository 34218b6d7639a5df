/*
 * Static helpers shared by the screens: font caching, failure handling, logout, a registry of open
 * activities, decimal arithmetic, formatting, device ids, preferences, location checks, camera and
 * gallery intents, and image files. A failed request goes through onFailure: code 1001 leads to
 * remoteLoginDialog or a direct logOut, and any other code leads to hintDialog. serviceError
 * covers thrown network exceptions. logOut finishes every activity registered with add, so screens
 * pair add with remove for that list to stay accurate. The font cache, activity list and login
 * dialog are static and shared across calls.
 */
package com.pelritix.ride.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritix.ride.R;
import com.pelritix.ride.login.activity.RegisterActivity;
import com.pelritix.ride.personal.bean.EditInfoBean;
import com.pelritix.ride.personal.bean.EditUserInfoBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CommonUtils {

    private static final String TAG = "CommonUtils";
    /** Server code for a token that is no longer valid (expired, or the account logged in on another device). */
    public static final int CODE_TOKEN_INVALID = 1001;
    /** Signature permission (AndroidManifest.xml) that the app's own receivers ask of a sender, so other apps can't reach them. */
    public static final String APP_BROADCAST_PERMISSION = "com.pelritix.ride.permission.APP_BROADCAST";

    /**
     * Typefaces keyed by font name. A font that failed to load is cached as null, so its asset is
     * not read again and the view keeps its typeface.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<>();
    /**
     * Filled by add and emptied by logOut. Held references keep activities reachable until remove
     * is called.
     */
    private static final List<Activity> ACTIVITIES = new ArrayList<>();
    /**
     * The login-expired dialog now showing, or null. It keeps remoteLoginDialog from stacking a
     * second copy.
     */
    private static AlertDialog loginDialog;

    public static void setFont(Context context, View view, String fontName) {
        // Null and non-text views are skipped, so findViewById results can be passed directly.
        // Buttons and EditTexts are TextViews and pass.
        if (!(view instanceof TextView)) {
            return;
        }
        Typeface typeface;
        // containsKey, rather than a null check on get, so cached failures are hits too.
        if (FONTS.containsKey(fontName)) {
            typeface = FONTS.get(fontName);
        } else {
            // For example, "Montserrat-Bold" reads the asset "fonts/Montserrat-Bold.ttf".
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
            } catch (RuntimeException e) {
                typeface = null;
            }
            FONTS.put(fontName, typeface);
        }
        if (typeface != null) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    public static void onFailure(Context context, int code, String tag) {
        Log.i(tag, "onFailure: code=" + code);
        if (code == CODE_TOKEN_INVALID) {
            // Only an Activity can host the dialog. Any other context broadcasts and logs out at
            // once, with no prompt.
            if (context instanceof Activity) {
                remoteLoginDialog((Activity) context);
            } else {
                context.sendBroadcast(new Intent("remote_login_broadcast"));
                logOut(context);
            }
        } else {
            // The failing code is filled into the message text.
            hintDialog(context, context.getString(R.string.base_request_failed, code));
        }
    }

    public static void serviceError(Context context, Throwable t) {
        Log.i(TAG, "serviceError: " + t);
        // A timeout gives the timeout text, and a refused connection or failed host lookup gives
        // the unreachable text. Every other throwable gets the generic error.
        int msg = t instanceof SocketTimeoutException ? R.string.base_service_timeout
                : t instanceof ConnectException || t instanceof UnknownHostException ? R.string.base_service_unreachable
                : R.string.base_service_error;
        Toast.makeText(context, context.getString(msg), Toast.LENGTH_SHORT).show();
    }

    public static void hintDialog(Context context, String message) {
        // A finishing activity's window is going away, so no dialog is shown on it.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.network_hint))
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.countersign), null)
                .show();
    }

    /** "Logged in elsewhere / session expired": OK tells the map screen and ends the session. */
    public static void remoteLoginDialog(final Activity activity) {
        // Shown at most once at a time. It cannot be cancelled, so only OK closes it.
        if (activity.isFinishing() || (loginDialog != null && loginDialog.isShowing())) {
            return;
        }
        loginDialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.network_hint))
                .setMessage(activity.getString(R.string.base_login_invalid))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.countersign), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared first so a later expiry can show a fresh dialog.
                        loginDialog = null;
                        // The broadcast goes out before logOut finishes the registered activities
                        // and opens sign-up.
                        activity.sendBroadcast(new Intent("remote_login_broadcast"));
                        logOut(activity);
                        activity.finish();
                    }
                })
                .show();
    }

    public static void networkDialog(final Activity activity, final boolean finish) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.network_hint))
                .setMessage(activity.getString(R.string.base_no_network))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.countersign), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The finish flag decides whether OK also closes the calling screen.
                        if (finish) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    public static boolean isNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Ends the session: keeps the lock/area/bike of a ride and the phone code in "save_login" (the
     * sign-up screen restores them), clears "save_name", closes the map screens and opens sign-up.
     */
    public static void logOut(Context context) {
        SharedPreferences sp = context.getSharedPreferences("save_name", Context.MODE_PRIVATE);
        // Values copied into "save_login" survive the clear of "save_name" below.
        SharedPreferences.Editor shared = context.getSharedPreferences("save_login", Context.MODE_PRIVATE).edit();
        keep(sp, "sp_mac_address", shared, "exit_mac_address");
        keep(sp, "sp_red_bike_area_id", shared, "exit_area_id");
        keep(sp, "bike_id", shared, "exit_bike_id");
        keep(sp, "sp_phone_code", shared, "phone_login_phone_code");
        // commit writes synchronously, so the copies exist before "save_name" is cleared and
        // before sign-up reads them.
        shared.commit();
        sp.edit().clear().commit();
        // finish() does not destroy at once. Walking a copy keeps any remove call made meanwhile
        // from changing the list being iterated.
        for (Activity activity : new ArrayList<>(ACTIVITIES)) {
            activity.finish();
        }
        ACTIVITIES.clear();
        Intent intent = new Intent(context, RegisterActivity.class);
        // NEW_TASK allows starting from a non-activity context. CLEAR_TASK drops the old back
        // stack, so Back cannot return to a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static void keep(SharedPreferences sp, String from, SharedPreferences.Editor shared, String to) {
        String value = sp.getString(from, "");
        // An empty or literal "null" value removes the old saved key instead of leaving a stale
        // one. For example, an empty bike_id removes exit_bike_id.
        if (!TextUtils.isEmpty(value) && !"null".equals(value)) {
            shared.putString(to, value);
        } else {
            shared.remove(to);
        }
    }

    public static void add(Activity activity) {
        // Duplicates are skipped, so one finish per activity.
        if (!ACTIVITIES.contains(activity)) {
            ACTIVITIES.add(activity);
        }
    }

    public static void remove(Activity activity) {
        ACTIVITIES.remove(activity);
    }

    public static double add(double v1, double v2) {
        // Goes through Double.toString so the decimal text is added. add(0.1, 0.2) gives 0.3, not
        // 0.30000000000000004.
        return new BigDecimal(Double.toString(v1)).add(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    public static double sub(double v1, double v2) {
        // sub(1.0, 0.9) gives 0.1, not 0.09999999999999998.
        return new BigDecimal(Double.toString(v1)).subtract(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    public static String DoubleRetainTwo(double value) {
        // Locale.US keeps a dot as the separator whatever the device language, so 3 gives "3.00".
        return String.format(Locale.US, "%.2f", value);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example, 5
        // dp at density 1.5 gives 7.5 + 0.5 = 8.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        // Looked up by name among the platform's resources, giving 0 when absent.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, and & 0xff stops negative bytes from
                // sign-extending. The result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNumber(String text) {
        // matches needs the whole string to be digits, so signs, spaces and decimals fail. Null
        // and empty give false.
        return !TextUtils.isEmpty(text) && text.matches("[0-9]+");
    }

    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A non-empty ANDROID_ID is returned as is and never stored.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences shared = context.getSharedPreferences("save_login", Context.MODE_PRIVATE);
        id = shared.getString("device_uuid", "");
        if (TextUtils.isEmpty(id)) {
            // Created once and kept in "save_login", which logOut does not clear, so it survives
            // logouts.
            id = UUID.randomUUID().toString();
            shared.edit().putString("device_uuid", id).apply();
        }
        return id;
    }

    /** which 1: versionCode, 2: versionName. */
    public static String getVersionInfo(Context context, int which) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any value other than 1 returns versionName. Lookup failures return an empty string.
            return which == 1 ? String.valueOf(info.versionCode) : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void saveUserInfo(SharedPreferences sp, EditInfoBean bean) {
        EditUserInfoBean info = bean.getUserInfo();
        // A missing userInfo leaves every stored value unchanged.
        if (info == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("info_firstName", text(info.getFirstname()));
        editor.putString("info_lastName", text(info.getLastname()));
        editor.putString("sp_key_gender", text(info.getGender()));
        editor.putString("info_email", text(info.getEmail()));
        editor.putString("email_auth", text(info.getEmail_auth()));
        editor.putString("sp_phone_code", text(info.getPhoneCode()));
        editor.putString("invite_code", text(info.getInvite_code()));
        editor.apply();
    }

    private static String text(String value) {
        // Null and the text "null" become empty, so readers never see the word null.
        return value == null || "null".equals(value) ? "" : value;
    }

    public static int getAmOrPm(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Gives Calendar.AM (0) or Calendar.PM (1) in the device's time zone.
        return calendar.get(Calendar.AM_PM);
    }

    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /** Shows seconds as mm:ss, or hh:mm:ss from one hour on. */
    public static void setTime(long seconds, TextView textView) {
        // For example, 3725 gives 1 h 2 m 5 s, shown as "01:02:05", and 125 gives "02:05". Hours
        // are not wrapped, so 90000 gives "25:00:00".
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            textView.setText(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs));
        } else {
            textView.setText(String.format(Locale.US, "%02d:%02d", minutes, secs));
        }
    }

    /** Scooter marker by battery percent. */
    public static int getScooterType(String powerPercent) {
        int power;
        try {
            // Parsed as a double and then truncated, so "59.9" becomes 59. Null or non-numeric
            // text throws and falls back to 0.
            power = (int) Double.parseDouble(powerPercent);
        } catch (RuntimeException e) {
            power = 0;
        }
        // Values from 60 up are high and 30 to 59 are medium; below 30, including failed parses,
        // is low.
        if (power >= 60) {
            return R.drawable.scooter_marker_high;
        } else if (power >= 30) {
            return R.drawable.scooter_marker_medium;
        }
        return R.drawable.scooter_marker_low;
    }

    public static boolean isOpenLocService(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on is enough.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void gotoLocServiceSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void hideSoftinput(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, the keyboard is left as is.
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Opens the camera writing its photo to a new file, which is returned. */
    public static File startCameraPicCut(Activity activity, int requestCode) {
        // The millisecond timestamp keeps names distinct between calls.
        File file = new File(imageDir(activity), "photo_" + System.currentTimeMillis() + ".jpg");
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            Log.i(TAG, "startCameraPicCut: " + e);
        }
        // Returned even when no camera app started, so callers must check the file exists before
        // using it.
        return file;
    }

    /** Opens the gallery to pick an image. */
    public static void startImageCapture(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            Log.i(TAG, "startImageCapture: " + e);
        }
    }

    /** Scales a bitmap down to at most 1024 px on its longer side. */
    public static Bitmap comp(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // For example, 4000×3000 gives a ratio of 0.256 and a result of 1024×768. Images already
        // within 1024 come back as the same object.
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max <= 1024) {
            return bitmap;
        }
        float ratio = 1024f / max;
        // Math.max(1, …) keeps a very thin side from rounding to 0, which createScaledBitmap
        // rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    /** Saves a bitmap as JPEG and returns the file's path, or null. */
    public static String saveImageToGallery(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Written to the directory from imageDir, not to a shared gallery.
        File file = new File(imageDir(context), "img_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // The path is returned after finally closes the stream.
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.i(TAG, "saveImageToGallery: " + e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static File imageDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir gives null when external storage is unavailable, so internal storage
        // is used instead.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // An existing directory is fine here; the mkdirs result is not checked.
        dir.mkdirs();
        return dir;
    }
}
