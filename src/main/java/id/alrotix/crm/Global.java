package id.alrotix.crm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the app: preferences, the backend call, dialogs and snackbars, date and number
 * formatting, language, files and images. Everything is static; the constructor only has to run
 * once per activity before any of it is used.
 */
public class Global {
    private static final String PREFERENCES_NAME = "alrotix_crm";

    public static final String RESPONSE_SUCCESS = "success";
    public static final String RESPONSE_CODE = "code";
    public static final String RESPONSE_MESSAGE = "message";
    public static final String RESPONSE_DATA = "data";

    public static final String DATETIME_DATABASE = "yyyy-MM-dd HH:mm:ss";
    public static final String DATETIME_DATE_DATABASE = "yyyy-MM-dd";
    // Only used in PDF file names, so it carries no ':'.
    public static final String DATETIME_TIME_DATABASE = "HHmmss";
    public static final String DATETIME_SHOW = "dd MMM yyyy HH:mm";
    public static final String DATETIME_DATE_SHOW = "dd MMM yyyy";
    public static final String DATETIME_TIME_SHOW = "HH:mm";
    public static final String DATETIME_DATEMONTH_SHOW = "dd MMM";
    public static final String DATETIME_DAY = "EEEE";
    public static final String DATETIME_NOSPACE = "yyyyMMddHHmmss";
    public static final String DATETIME_PRINT = "dd/MM/yyyy HH:mm";

    public static final String in = "in";
    public static final String en = "en";

    public static String folderImage = "/Alrotix/Image";
    public static String folderImageShow = "/Alrotix/QR";
    public static String folderReceipt = "/Alrotix/Receipt";

    public static SharedPreferences sharedPreferences;

    private static Context context;
    private static ProgressDialog loadingDialog;
    private static ProgressDialog progressDialog;
    private static int progressCount, progressTotal;

    public static final class SHARED_INDEX {
        public static final String USER = "user";
        public static final String USER_LOGIN = "user_login";
        public static final String LANGUAGE = "language";
        public static final String APP_FIRST_TIME_OPEN = "app_first_time_open";
        public static final String CATEGORY = "category";
        public static final String CUSTOMER = "customer";
        public static final String ITEM = "item";
        public static final String PAYMENTMETHOD = "paymentmethod";
        public static final String PROMO = "promo";
        public static final String RECEIPT = "receipt";
        public static final String PRINTER = "printer";
        public static final String TOKEN = "token";
        public static final String TRANSACTION_CART = "transaction_cart";
        public static final String TRANSACTION_CUSTOMER = "transaction_customer";
        public static final String TRANSACTION_DATE = "transaction_date";
        public static final String TRANSACTION_OFFLINECODE = "transaction_offlinecode";
        public static final String TRANSACTION_PAYMENT = "transaction_payment";
        public static final String TRANSACTION_PROMO = "transaction_promo";
        public static final String OFFLINECODE = "offlinecode";
        public static final String PENDING_CART = "pending_cart";
        public static final String PENDING_CODE = "pending_code";
        public static final String PENDING_CODE_OFFLINE = "pending_code_offline";
        public static final String PENDING_COST = "pending_cost";
        public static final String PENDING_CUSTOMER = "pending_customer";
        public static final String PENDING_DATE = "pending_date";
        public static final String PENDING_PAYMENT = "pending_payment";
        public static final String PENDING_PROMO = "pending_promo";
        public static final String PENDING_PROMO_CODE = "pending_promo_code";
    }

    /**
     * Opens the preferences and keeps the application context, which the backend call needs for
     * its base URL.
     */
    public Global(Activity activity) {
        // The application context is kept rather than the activity, so this static field does not
        // hold on to a finished activity.
        context = activity.getApplicationContext();
        sharedPreferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    //region Shared preferences
    public static String getShared(SharedPreferences sharedPreferences, String key, String def) {
        return sharedPreferences.getString(key, def);
    }

    /**
     * Written with commit, so a read right after this call already sees the new value.
     */
    public static void setShared(SharedPreferences sharedPreferences, String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    /**
     * Appends item to the "data" array of the object stored under key; an empty value starts a new
     * {"data":[item]}.
     */
    public static void addShared(SharedPreferences sharedPreferences, String key, JSONObject item) {
        try {
            String value = getShared(sharedPreferences, key, "");
            // A stored value that is not a JSON object throws, and then nothing is written.
            JSONObject object = value.equals("") ? new JSONObject() : new JSONObject(value);
            JSONArray data = object.optJSONArray("data");
            if (data == null) {
                data = new JSONArray();
                object.put("data", data);
            }
            // Items are appended as given, so an equal item added twice is stored twice.
            data.put(item);
            setShared(sharedPreferences, key, object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Backend
    /**
     * Posts body as JSON to the base URL plus path and returns the response text, also for HTTP
     * error codes. Any failure returns null. Runs on the calling thread.
     */
    public static String executePost(String path, JSONObject body, int timeout) {
        HttpURLConnection connection = null;
        try {
            // context is set only by the constructor. Before it has run, this line throws and the
            // call returns null through the catch.
            URL url = new URL(context.getString(R.string.base_url) + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The timeout is in milliseconds and applies to the connect and again to the read, so
            // one call can wait about twice the timeout. A value of 0 waits without limit.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");

            OutputStream os = connection.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.close();

            // A status of 400 or above is read from the error stream, so the server's error body
            // reaches the caller. A response without a body has no stream and gives null.
            InputStream is = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (is == null) return null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets its newline back, so a non-empty response ends with '\n', which
                // JSON parsing ignores.
                response.append(line).append('\n');
            }
            reader.close();
            return response.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is disconnected on every path, including the early null return.
            if (connection != null) connection.disconnect();
        }
    }
    //endregion

    //region UI
    public static void showSnackbar(View view, String message) {
        if (view == null) return;
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows the message on the activity's content; an activity that is already gone (a request's
     * weak reference cleared) shows nothing.
     */
    public static void showSnackbar(Activity activity, String message) {
        if (activity == null) return;
        showSnackbar(activity.findViewById(android.R.id.content), message);
    }

    /** A null context, such as a collected activity, shows nothing. */
    public static void showToast(Context context, String message) {
        if (context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows one modal loading dialog; a dialog already showing is replaced. A null context shows
     * nothing.
     */
    public static void showLoading(Context context, String title, String message) {
        if (context == null) return;
        // A finishing activity can no longer show a window, so nothing is shown.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        dismiss(loadingDialog);
        // The dialog is indeterminate and not cancelable, so back does not close it. Only
        // hideLoading or another showLoading does.
        loadingDialog = ProgressDialog.show(context, title, message, true, false);
    }

    /**
     * Closes the loading dialog and the progress dialog; nothing showing is fine.
     */
    public static void hideLoading() {
        dismiss(loadingDialog);
        loadingDialog = null;
        dismiss(progressDialog);
        progressDialog = null;
    }

    /**
     * Shows a progress dialog counting up to total; addProgress closes it at the last step.
     */
    public static void showProgress(Context context, String title, int total) {
        if (context == null) return;
        dismiss(progressDialog);
        // Counting starts over. With total 3 the third addProgress closes the dialog, and with
        // total 0 the first one does.
        progressCount = 0;
        progressTotal = total;
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(total);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void addProgress() {
        if (progressDialog == null) return;
        progressCount++;
        progressDialog.setProgress(progressCount);
        // The check is >=, so a count that passes total still closes the dialog. Later calls find
        // no dialog and return.
        if (progressCount >= progressTotal) {
            dismiss(progressDialog);
            progressDialog = null;
        }
    }

    private static void dismiss(ProgressDialog dialog) {
        // The activity that showed the dialog may be gone already.
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) view = new View(activity);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void ReplaceFragment(FragmentManager fragmentManager, int containerId, Fragment fragment, String tag) {
        // The fragment is tagged on the back stack, so back returns to the previous fragment.
        // commit runs later on the main thread and throws IllegalStateException once the activity
        // has saved its state.
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public static void AddFragment(FragmentManager fragmentManager, int containerId, Fragment fragment) {
        // Not added to the back stack, so back does not undo this add.
        fragmentManager.beginTransaction()
                .add(containerId, fragment)
                .commit();
    }

    public static void shorten(View view) {
        beginTransition(view);
        view.setVisibility(View.GONE);
    }

    public static void expand(View view) {
        beginTransition(view);
        view.setVisibility(View.VISIBLE);
    }

    private static void beginTransition(View view) {
        // Animating from the root lets the views around the section move along with it.
        View root = view.getRootView();
        if (root instanceof ViewGroup) TransitionManager.beginDelayedTransition((ViewGroup) root);
    }

    /**
     * Opens url in a Chrome Custom Tab, or in any app that views it when no browser supports tabs.
     */
    public static void openUrlInChromeCustomTab(Activity activity, Context context, String url) {
        Uri uri = Uri.parse(url);
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .build();
            customTabsIntent.launchUrl(activity, uri);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Applies lang to the app's resources, then opens target as a new task and finishes activity,
     * so the whole screen comes up again in that language.
     */
    public static void changeLanguage(String lang, Activity activity, Class<?> target) {
        applyLocale(activity, lang);

        Intent intent = new Intent(activity, target);
        // Together with NEW_TASK, CLEAR_TASK removes every activity in the task, so none is left
        // showing strings in the old language.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Applies the stored language, Global.in when none is stored.
     */
    public static void setLocale(Context context) {
        applyLocale(context, getShared(sharedPreferences, SHARED_INDEX.LANGUAGE, in));
    }

    private static void applyLocale(Context context, String lang) {
        Locale locale = new Locale(lang);
        // formatDate and getCurrentDate also use the default locale, so month and day names follow
        // the chosen language.
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
        // The application's resources are updated too, so strings read through an application
        // context follow the same locale.
        updateLocale(context.getApplicationContext().getResources(), locale);
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
    //endregion

    //region Formatting
    /**
     * Re-formats date from one pattern to another. "", "0000-00-00" and null give ""; a date that
     * does not parse is returned unchanged.
     */
    public static String formatDate(String date, String fromPattern, String toPattern) {
        // startsWith also catches a zero date that carries a time, such as "0000-00-00 00:00:00".
        if (date == null || date.equals("") || date.startsWith("0000-00-00")) return "";
        try {
            // A new SimpleDateFormat is made on each call because one instance must not be shared
            // between threads. Month names are parsed and written in the default locale.
            Date parsed = new SimpleDateFormat(fromPattern, Locale.getDefault()).parse(date);
            return new SimpleDateFormat(toPattern, Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * Whole days from today to date: "0" today, negative once past. A date that does not parse
     * counts as past ("-1").
     */
    public static String getInterval(String date, String pattern) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            Date target = format.parse(date);
            // Today is formatted and then parsed with the same pattern. With "yyyy-MM-dd" that
            // gives today's midnight, so a date two days ahead gives "2", and a 23-hour day
            // (0.958) still rounds to 1.
            Date today = format.parse(format.format(new Date()));
            // Rounded, so a day shortened or lengthened by a clock change still counts as one.
            return String.valueOf(Math.round((target.getTime() - today.getTime()) / 86400000.0));
        } catch (Exception e) {
            // A null or unparsable date lands here and reads the same as yesterday.
            return "-1";
        }
    }

    /**
     * Groups thousands the Indonesian way: "350000" gives "350.000", "15000.0" gives "15.000",
     * "1500.5" gives "1.500,5". Text that is not a number is returned unchanged.
     */
    public static String delimeter(String number) {
        if (number == null) return "";
        try {
            BigDecimal value = new BigDecimal(number.trim());
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            symbols.setGroupingSeparator('.');
            symbols.setDecimalSeparator(',');
            // At most two decimals are kept, rounded half-even, so "0.125" gives "0,12" and
            // "0.135" gives "0,14". Locale.US is only a base, since both separators are set by
            // hand above.
            return new DecimalFormat("#,##0.##", symbols).format(value);
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /**
     * Undoes delimeter: "1.500" gives "1500", "1.500,5" gives "1500.5", "" stays "".
     */
    public static String unformatNumber(String formatted) {
        if (formatted == null) return "";
        // Dots go first, so "1.500,5" becomes "1500,5" and then "1500.5". In the other order the
        // comma would become a dot and be removed along with the grouping dots, giving "15005".
        return formatted.replace(".", "").replace(",", ".");
    }

    /**
     * Formats the field with delimeter while the user types; the cursor goes to the end.
     */
    public static class decimalWatcher implements TextWatcher {
        private final EditText editText;

        public decimalWatcher(Context context, EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            String value = unformatNumber(text);
            String formatted = value.equals("") ? "" : delimeter(value);
            // Only a changed text is written back, so text that is already formatted ends the
            // cycle.
            if (!formatted.equals(text)) {
                // The listener is removed while the text is replaced, so setText does not run this
                // method again for its own change. It is added back afterwards.
                editText.removeTextChangedListener(this);
                editText.setText(formatted);
                editText.setSelection(editText.getText().length());
                editText.addTextChangedListener(this);
            }
        }
    }

    /**
     * Case-insensitive search; an empty or null query matches everything, a null text nothing.
     */
    public static boolean contains(String text, String query) {
        if (query == null || query.equals("")) return true;
        if (text == null) return false;
        // Locale.ROOT keeps case folding independent of the device language. Under a Turkish
        // default, "I" would not lower to "i".
        return text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    public static String hashToMD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // A negative byte still prints as two hex digits, so the result is always 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Masks text with '*'. A negative n keeps the last -n characters (-4: "081234567890" gives
     * "********7890"), a positive n keeps the first n.
     */
    public static String convertToAsterisk(String text, int n) {
        if (text == null) return "";
        int keep = Math.abs(n);
        // Text no longer than |n| is returned unmasked. An n of 0 masks every character, and ""
        // stays "".
        if (text.length() <= keep) return text;
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < text.length() - keep; i++) {
            masked.append('*');
        }
        return n < 0 ? masked + text.substring(text.length() - keep) : text.substring(0, keep) + masked;
    }

    public static String leftPad(String text, int length, char pad) {
        StringBuilder builder = new StringBuilder();
        // Padding only goes up to length, so leftPad("7", 3, '0') gives "007". Longer text is
        // returned unchanged, not cut.
        while (builder.length() + text.length() < length) {
            builder.append(pad);
        }
        builder.append(text);
        return builder.toString();
    }
    //endregion

    //region Device, files and images
    /**
     * The low byte of value, for writing printer commands.
     */
    public static byte intToByteArray(int value) {
        // Only the low 8 bits survive: 27 stays 27, 300 becomes 44, and 255 becomes -1 as a byte.
        return (byte) value;
    }

    public static String getStringImage(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // NO_WRAP keeps the Base64 text on one line, so no line breaks end up inside a JSON value.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // An angle of 0 returns the same bitmap. Any other angle returns a new bitmap and leaves
        // the input unchanged.
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) the photo's EXIF data asks for. The
     * file at path is read; without a path the uri is opened instead.
     */
    public static int getCameraPhotoOrientation(Context context, Uri uri, String path) {
        try {
            ExifInterface exif;
            if (path != null && !path.equals("")) {
                exif = new ExifInterface(path);
            } else {
                InputStream is = context.getContentResolver().openInputStream(uri);
                if (is == null) return 0;
                exif = new ExifInterface(is);
                // ExifInterface reads the stream in its constructor, so the stream can be closed
                // before the tags are read.
                is.close();
            }
            // Gives 0 when the photo has no orientation tag.
            return exif.getRotationDegrees();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Saves bitmap as a JPEG under external storage + folder and returns its content URI (through
     * the app's FileProvider) as a string, or "" when saving fails.
     */
    public static String downloadReceipt(Context context, Bitmap bitmap, String fileName, String folder) {
        try {
            // The folder constants start with '/', so they are appended directly to the storage
            // path.
            File dir = new File(Environment.getExternalStorageDirectory() + folder);
            // A failed mkdirs is only logged. The write below then fails, and the method returns
            // "".
            if (!dir.exists() && !dir.mkdirs()) {
                Log.d("debug", "downloadReceipt: create folder failed");
            }
            // The name may be a link, so characters a file name can't hold are replaced.
            File file = new File(dir, fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // The authority must be the one the app's FileProvider is declared with, which is the
            // package name plus ".provider".
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean checkWhatsapp(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        return isInstalled(packageManager, "com.whatsapp") || isInstalled(packageManager, "com.whatsapp.w4b");
    }

    /**
     * WhatsApp when installed, otherwise WhatsApp Business.
     */
    public static String getPackageWhatsapp(Activity activity) {
        return isInstalled(activity.getPackageManager(), "com.whatsapp") ? "com.whatsapp" : "com.whatsapp.w4b";
    }

    private static boolean isInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVersion(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
    //endregion
}
