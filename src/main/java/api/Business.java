/*
 * Wraps the business-account endpoints (login, registration, profile update and refresh, password
 * reset and change, business-code check and update) as one-shot background tasks that POST JSON
 * and report back through callbacks. Each public static method builds a fresh task and starts it
 * with the endpoint path, which reaches doInBackground as params[0]. Authenticated tasks read the
 * "hash" field from the business JSON stored under SHARED_INDEX.USER, and detail writes an updated
 * copy back there. Results are handled on the main thread: the response's success flag, message
 * and code decide which callback runs and whether a snackbar or dialog appears.
 */
package api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import dialog.QuestionDialog;

import fragment.UserFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.R;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the parsed business record and the namespace for the request tasks; a record is
 * built from server JSON or from the stored USER JSON.
 */
public class Business {
    /**
     * The serialized names match the keys the JSONObject constructor reads, so the Gson output
     * that detail stores under USER can be parsed back by that constructor.
     */
    @SerializedName("alrotix_admin")
    public String alrotixAdmin;
    @SerializedName("logo")
    public String logo;
    @SerializedName("hash_business")
    public String hashBusiness;
    @SerializedName("hash")
    public String hash;
    @SerializedName("token_alrotix")
    public String tokenAlrotix;
    @SerializedName("code")
    public String code;
    @SerializedName("name")
    public String name;
    @SerializedName("email")
    public String email;
    @SerializedName("business_name")
    public String businessName;
    @SerializedName("business_code")
    public String businessCode;
    @SerializedName("address")
    public String address;
    @SerializedName("city_code")
    public String cityCode;
    @SerializedName("city_name")
    public String cityName;
    @SerializedName("phone")
    public String phone;
    @SerializedName("currency")
    public String currency;
    @SerializedName("date_expired")
    public String dateExpired;
    @SerializedName("feature_user")
    public String featureUser;
    @SerializedName("feature_qris")
    public String featureQris;
    @SerializedName("access_owner")
    public String accessOwner;
    @SerializedName("version")
    public String version;

    /**
     * Copies each known key as a string, using a fallback when the key is absent, so a partial
     * object still yields a usable record.
     */
    public Business(JSONObject jsonObject){
        try {
            this.alrotixAdmin = jsonObject.has("alrotix_admin") ? jsonObject.getString("alrotix_admin") : "";
            this.logo = jsonObject.has("logo") ? jsonObject.getString("logo") : "";
            this.hashBusiness = jsonObject.has("hash_business") ? jsonObject.getString("hash_business") : "";
            this.hash = jsonObject.has("hash") ? jsonObject.getString("hash") : "";
            this.tokenAlrotix = jsonObject.has("token_alrotix") ? jsonObject.getString("token_alrotix") : "";
            this.code = jsonObject.has("code") ? jsonObject.getString("code") : "";
            this.name = jsonObject.has("name") ? jsonObject.getString("name") : "";
            this.email = jsonObject.has("email") ? jsonObject.getString("email") : "";
            this.businessName = jsonObject.has("business_name") ? jsonObject.getString("business_name") : "";
            this.businessCode = jsonObject.has("business_code") ? jsonObject.getString("business_code") : "";
            this.address = jsonObject.has("address") ? jsonObject.getString("address") : "";
            this.cityCode = jsonObject.has("city_code") ? jsonObject.getString("city_code") : "";
            this.cityName = jsonObject.has("city_name") ? jsonObject.getString("city_name") : "";
            this.phone = jsonObject.has("phone") ? jsonObject.getString("phone") : "";
            this.currency = jsonObject.has("currency") ? jsonObject.getString("currency") : "";
            this.dateExpired = jsonObject.has("date_expired") ? jsonObject.getString("date_expired") : "";
            // Only these four fields have non-empty fallbacks; the version fallback "0.0.0" keeps
            // the three-part split in detail from indexing past the array.
            this.featureUser = jsonObject.has("feature_user") ? jsonObject.getString("feature_user") : "2";
            this.featureQris = jsonObject.has("feature_qris") ? jsonObject.getString("feature_qris") : "0";
            this.accessOwner = jsonObject.has("access_owner") ? jsonObject.getString("access_owner") : "0";
            this.version = jsonObject.has("version") ? jsonObject.getString("version") : "0.0.0";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * noCredential is used only when a response carries an HTTP 401 code; which of the three
     * methods a given task calls differs per task.
     */
    public interface Callback {
        void noCredential();
        void success();
        void error();
    }

    /**
     * Used only by login, which hands the parsed record to the caller instead of storing it.
     */
    public interface CallbackSelect {
        void success(Business data);
        void error();
    }

    /**
     * An AsyncTask instance can run only once, so every call creates a new task; call these from
     * the main thread, as AsyncTask requires.
     */
    public static void login(Activity activity, String email , String password, CallbackSelect callback){
        new login(activity, email, password, callback).execute("v1/business/login");
    }

    public static void register(Activity activity, String name , String email, String password, String businessName, String address, String cityCode, String cityName, String phone, String currency, Callback callback){
        new register(activity, name, email, password, businessName, address, cityCode, cityName, phone, currency, callback).execute("v1/business/register");
    }

    public static void update(Activity activity, String name, String address, String phone, String currency, Callback callback){
        new update(activity, name, address, phone, currency, callback).execute("v1/business/update");
    }

    /**
     * auto controls whether the header view is refreshed after the stored record is updated.
     */
    public static void detail(Activity activity, boolean auto, Callback callback){
        new detail(activity, auto, callback).execute("v1/business/detail");
    }

    public static void forgotPassword(Activity activity, String email, Callback callback){
        new forgotPassword(activity, email, callback).execute("v1/business/password_forgot");
    }

    public static void changepassword(Activity activity, String oldpassword, String newpassword, Callback callback){
        new changepassword(activity, oldpassword, newpassword, callback).execute("v1/business/password_change");
    }

    public static void checkCode(Activity activity, String businessCode, Callback callback){
        new checkCode(activity, businessCode, callback).execute("v1/business/check_code");
    }

    public static void updateCode(Activity activity, String businessCode, Callback callback){
        new updateCode(activity, businessCode, callback).execute("v1/business/update_code");
    }

    /**
     * Marks the login state with "2" and shows the user screen in the fragment container without
     * leaving the current activity.
     */
    public static void logout(FragmentManager fragmentManager) {
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER_LOGIN, "2");
        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new UserFragment(), "CrudMasterUser");
    }

    /**
     * Marks the login state with "0" and hands the saved language (defaulting to Global.in) to
     * changeLanguage together with MainActivity.class.
     */
    public static void logout(Activity activity) {
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER_LOGIN, "0");
        Global.changeLanguage(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, Global.in), activity, MainActivity.class);
    }

    /**
     * Every task holds its Activity weakly, so a finished or rotated Activity can be collected.
     * activity.get() may then return null; a snackbar for it then shows nothing.
     */
    private static class updateCode extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final String businessCode;

        private updateCode(Activity activity, String businessCode, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.businessCode = businessCode;
        }

        /**
         * Runs on a worker thread; the request body is assembled here, so the stored USER is read
         * at execution time rather than when the task is created.
         */
        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                // When nothing is stored under USER, new JSONObject("") throws, and the catch
                // skips this put and the business_code put after it, so the body goes out empty.
                jsonObject.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                jsonObject.put("business_code", businessCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(params[0], jsonObject, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hiding the loading indicator first means it closes whether the response parses or
            // not.
            Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if (response.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    // The server message is shown before the 401 check, so on a 401 the snackbar
                    // appears and noCredential also runs.
                    if(response.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED){
                        callback.noCredential();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // activity.get() is read on the main thread just before the request starts.
            Global.showLoading(activity.get(), "", "Loading");
            super.onPreExecute();
        }
    }

    /**
     * Sends only the code, with no stored hash; a success means the code was accepted and a 404
     * code is reported through error.
     */
    private static class checkCode extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final String businessCode;

        private checkCode(Activity activity, String businessCode, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.businessCode = businessCode;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("business_code", businessCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(params[0], jsonObject, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if (response.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    // Codes other than 401 and 404 on a failed response trigger no callback and no
                    // message.
                    if(response.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED){
                        callback.noCredential();
                    } else if(response.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_NOT_FOUND){
                        callback.error();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Global.showLoading(activity.get(), "", "Loading");
            super.onPreExecute();
        }
    }

    /**
     * Shows its own dialogs on both outcomes, in addition to calling the callback.
     */
    private static class changepassword extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final String oldpassword;
        final String newpassword;

        private changepassword(Activity activity, String oldpassword, String newpassword, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.oldpassword = oldpassword;
            this.newpassword = newpassword;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The request also carries the old password, so a wrong old password comes back as
                // a non-success response.
                jsonObject.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                jsonObject.put("password_old", oldpassword);
                jsonObject.put("password_new", newpassword);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(params[0], jsonObject, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if (response.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                    // callback.success() runs before the dialog is built, so the caller's reaction
                    // happens first.
                    new QuestionDialog(activity.get(), "Ubah Password Berhasil","Proses perubahan password telah selesai", "Ok", "").show();
                } else {
                    if(response.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED){
                        callback.noCredential();
                    }
                    // This failure dialog is shown for every non-success response, including a 401
                    // that has already called noCredential.
                    QuestionDialog questionDialog = new QuestionDialog(activity.get(), "Ubah Password Gagal dilakukan", "Proses penggantian password gagal.", "Masukkan Kembali", "");
                    questionDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Global.showLoading(activity.get(), "", "Loading");
            super.onPreExecute();
        }
    }

    /**
     * Needs no stored hash, since it is meant for users who cannot sign in; only the email is
     * sent.
     */
    private static class forgotPassword extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final String email;

        private forgotPassword(Activity activity, String email, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.email = email;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email", email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(params[0], jsonObject, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if (response.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                    // The confirmation dialog text comes straight from the server message; the two
                    // flags are passed to QuestionDialog as they are.
                    new QuestionDialog(activity.get(), "", response.getString(Global.RESPONSE_MESSAGE), true, false).show();
                } else {
                    // A failed response shows nothing to the user; only a 401 reaches the
                    // callback, through noCredential.
                    if(response.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED){
                        callback.noCredential();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            Global.showLoading(activity.get(), "", "Loading");
            super.onPreExecute();
        }
    }

    /**
     * Refreshes the stored record from the server and, on success, compares the installed app
     * version with the version the server sends.
     */
    private static class detail extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        /**
         * True when the caller also wants MainActivity's header rebuilt from the refreshed record.
         */
        final boolean auto;

        private detail(Activity activity, boolean auto, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.auto = auto;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(params[0], jsonObject, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // This task never shows or hides the loading indicator, unlike the others.
                JSONObject response = new JSONObject(result);
                if (response.getBoolean(Global.RESPONSE_SUCCESS)) {
                    Business response_business = new Business(response.getJSONObject(Global.RESPONSE_DATA));
                    try {
                        // Merges onto the stored record rather than replacing it, so hash, email,
                        // code, businessCode, accessOwner and the other fields not copied below
                        // keep their stored values.
                        Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                        business.alrotixAdmin = response_business.alrotixAdmin;
                        business.logo = response_business.logo;
                        business.businessName = response_business.businessName;
                        business.address = response_business.address;
                        business.phone = response_business.phone;
                        business.currency = response_business.currency;
                        business.dateExpired = response_business.dateExpired;
                        business.featureUser = response_business.featureUser;
                        business.featureQris = response_business.featureQris;
                        // Written before initHeaderView and callback.success(), so both already
                        // see the refreshed values.
                        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, new Gson().toJson(business));
                        if(auto) MainActivity.initHeaderView();

                        // Compare major.minor.patch of the installed app with the version sent by the server
                        String currentVersion = Global.getVersion(activity.get());
                        // The dot is escaped because split takes a regex. Example: installed
                        // 1.2.3, server 1.3.0; the majors match, minor 2 > 3 is false, so upToDate
                        // is false and the dialog appears. Installed 2.0.0, server 1.9.9; 2 > 1,
                        // so it counts as up to date. Equal versions pass on the patch >= test.
                        String[] newVersion = response_business.version.split("\\.");
                        String[] oldVersion = currentVersion.split("\\.");
                        boolean upToDate;
                        // A non-numeric part makes parseInt throw NumberFormatException, which the
                        // inner catch does not handle; it reaches the outer catch, so
                        // callback.success() is skipped.
                        if (Integer.parseInt(oldVersion[0]) == Integer.parseInt(newVersion[0])) {
                            if (Integer.parseInt(oldVersion[1]) == Integer.parseInt(newVersion[1])) {
                                upToDate = Integer.parseInt(oldVersion[2]) >= Integer.parseInt(newVersion[2]);
                            } else upToDate = Integer.parseInt(oldVersion[1]) > Integer.parseInt(newVersion[1]);
                        } else upToDate = Integer.parseInt(oldVersion[0]) > Integer.parseInt(newVersion[0]);
                        if(!upToDate){
                            QuestionDialog questionDialog = new QuestionDialog(activity.get(), "", "New version is coming, please update your application", true, true);
                            // aBoolean is true when the user confirms; the activity is read again
                            // at click time, not when the dialog is built.
                            questionDialog.setDialogResult(aBoolean -> {
                                if(aBoolean){
                                    final String appPackageName = activity.get().getPackageName();
                                    try {
                                        // Tries the store app's scheme first and opens the web
                                        // listing only when no activity handles that intent.
                                        activity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        anfe.printStackTrace();
                                        activity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            });
                            // Not cancelable, so the dialog can only be closed through its
                            // buttons.
                            questionDialog.setCancelable(false);
                            questionDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Also runs when the stored USER could not be parsed; in that case the merge
                    // and the version check were skipped by the inner catch.
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    if(response.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED){
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Nothing else happens before the request starts, so a background refresh does not block
         * the screen.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the edited profile fields. It does not update the stored USER record, so a caller has
     * to refresh it, for example through detail.
     */
    private static class update extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final String name;
        final String address;
        final String phone;
        final String currency;

        private update(Activity activity, String name, String address, String phone, String currency, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.name = name;
            this.address = address;
            this.phone = phone;
            this.currency = currency;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                jsonObject.put("business_name", name);
                jsonObject.put("address", address);
                jsonObject.put("phone", phone);
                jsonObject.put("currency", currency);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(params[0], jsonObject, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden first so the indicator closes on every path, including the failure snackbar
            // in the catch block.
            Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if (response.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    if(response.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED){
                        callback.noCredential();
                    }
                }
            } catch (Exception e) {
                // Any parse failure, including a missing or non-JSON result, is shown as a
                // connection failure, but no callback runs.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        /**
         * The call order against super differs from updateCode, but the base onPreExecute does
         * nothing, so behaviour is the same.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.showLoading(activity.get(), "", "Loading");
        }
    }

    /**
     * Creates a new account from the form fields. It sends no stored hash, and a failure is never
     * reported through noCredential.
     */
    private static class register extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final String name;
        final String email;
        final String password;
        final String businessName;
        final String address;
        final String cityCode;
        final String cityName;
        final String phone;
        final String currency;

        private register(Activity activity, String name, String email, String password, String businessName, String address, String cityCode, String cityName, String phone, String currency, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.name = name;
            this.email = email;
            this.password = password;
            this.businessName = businessName;
            this.address = address;
            this.cityCode = cityCode;
            this.cityName = cityName;
            this.phone = phone;
            this.currency = currency;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", name);
                jsonObject.put("email", email);
                jsonObject.put("password", password);
                jsonObject.put("business_name", businessName);
                jsonObject.put("address", address);
                jsonObject.put("city_code", cityCode);
                jsonObject.put("city_name", cityName);
                jsonObject.put("phone", phone);
                jsonObject.put("currency", currency);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(params[0], jsonObject, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if (response.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    // Every non-success response, whatever its code, goes to error after the
                    // server message is shown.
                    callback.error();
                }
            } catch (Exception e) {
                // Parse failures show a generic message and also call error, so the caller always
                // hears back once the task finishes.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.showLoading(activity.get(), "", "Loading");
        }
    }

    /**
     * The only task that uses CallbackSelect; on success the caller receives the parsed record and
     * decides what to store.
     */
    private static class login extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final String email;
        final String password;

        private login(Activity activity, String email, String password, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.email = email;
            this.password = password;
        }

        @Override
        protected String doInBackground(final String... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email", email);
                jsonObject.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(params[0], jsonObject, 3000);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if (response.getBoolean(Global.RESPONSE_SUCCESS)) {
                    // The record is built from the response's data object; keys missing there get
                    // the constructor's fallbacks.
                    callback.success(new Business(response.getJSONObject(Global.RESPONSE_DATA)));
                } else {
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    callback.error();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.showLoading(activity.get(), "", "Loading");
        }
    }
}
