/*
 * Loads and saves a business's online-shop settings over HTTP and maps the returned JSON into
 * string fields. Each static entry point starts an AsyncTask. On the UI thread, onPreExecute shows
 * the loading dialog. On a worker thread, doInBackground builds a JSON body that starts with the
 * hash of the Business stored under the USER shared preference and posts it through
 * Global.executePost. Back on the UI thread, onPostExecute hides the dialog, reads the reply's
 * success flag and calls the matching callback. The tasks hold the Activity through a
 * WeakReference, so a pending request does not keep it reachable.
 */
package api;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import id.alrotix.crm.Global;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessOnline {

    /**
     * Each SerializedName key matches the literal the JSONObject constructor reads by hand, so
     * renaming a server key means changing both places.
     */
    @SerializedName("image")               public String image;
    @SerializedName("bank_name")           public String bankName;
    @SerializedName("bank_account")        public String bankAccount;
    @SerializedName("bank_number")         public String bankNumber;
    @SerializedName("cutoff")              public String cutoff;
    @SerializedName("shipping_min_day")    public String shippingMinDay;
    @SerializedName("shipping_cost")       public String shippingCost;
    @SerializedName("shipping_cost_mode")  public String shippingCostMode;
    @SerializedName("shipping_date_use")   public String shippingDateUse;
    @SerializedName("city_code")           public String cityCode;
    @SerializedName("info_bank")           public String infoBank;
    @SerializedName("info_credit")         public String infoCredit;
    @SerializedName("info_ewallet")        public String infoEwallet;
    @SerializedName("price_1")             public String price1;
    @SerializedName("price_3")             public String price3;
    @SerializedName("price_12")            public String price12;
    @SerializedName("xendit")              public String xendit;
    @SerializedName("count_order")         public String countOrder;
    @SerializedName("count_cash")          public String countCash;
    @SerializedName("count_item")          public String countItem;
    @SerializedName("color_background")    public String colorBackground;
    @SerializedName("color_text")          public String colorText;
    @SerializedName("date_expired")        public String dateExpired;

    /**
     * Fills every field from the server's data object. A missing key gives an empty string, except
     * the three counts, which default to "0" so a missing count still reads as zero.
     */
    public BusinessOnline(JSONObject object){
        try {
            // Because has() guards each read, the catch is reached only if getString fails on a
            // key that is present; any field after that key then stays null rather than getting
            // its default.
            image = object.has("image") ? object.getString("image") : "";
            bankName = object.has("bank_name") ? object.getString("bank_name") : "";
            bankAccount = object.has("bank_account") ? object.getString("bank_account") : "";
            bankNumber = object.has("bank_number") ? object.getString("bank_number") : "";
            cutoff = object.has("cutoff") ? object.getString("cutoff") : "";
            shippingMinDay = object.has("shipping_min_day") ? object.getString("shipping_min_day") : "";
            shippingCost = object.has("shipping_cost") ? object.getString("shipping_cost") : "";
            shippingCostMode = object.has("shipping_cost_mode") ? object.getString("shipping_cost_mode") : "";
            shippingDateUse = object.has("shipping_date_use") ? object.getString("shipping_date_use") : "";
            cityCode = object.has("city_code") ? object.getString("city_code") : "";
            infoBank = object.has("info_bank") ? object.getString("info_bank") : "";
            infoCredit = object.has("info_credit") ? object.getString("info_credit") : "";
            infoEwallet = object.has("info_ewallet") ? object.getString("info_ewallet") : "";
            price1 = object.has("price_1") ? object.getString("price_1") : "";
            price3 = object.has("price_3") ? object.getString("price_3") : "";
            price12 = object.has("price_12") ? object.getString("price_12") : "";
            xendit = object.has("xendit") ? object.getString("xendit") : "";
            countOrder = object.has("count_order") ? object.getString("count_order") : "0";
            countCash = object.has("count_cash") ? object.getString("count_cash") : "0";
            countItem = object.has("count_item") ? object.getString("count_item") : "0";
            colorBackground = object.has("color_background") ? object.getString("color_background") : "";
            colorText = object.has("color_text") ? object.getString("color_text") : "";
            dateExpired = object.has("date_expired") ? object.getString("date_expired") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the settings. The loading flag only decides whether the dialog is shown;
     * onPostExecute hides it either way.
     */
    public static void select(Activity activity, Boolean loading, CallbackSelect callback){
        new select(activity, loading, callback).execute("v1/business/detail_online");
    }

    /**
     * Posts the image string together with the user hash. The reply's data is ignored and only
     * success or error is reported.
     */
    public static void image(Activity activity, String image, Callback callback){
        new image(activity, image, callback).execute("v1/business/image");
    }

    /**
     * expedisi goes into the request body as a JSON array of courier codes.
     */
    public static void update(Activity activity, String cutoff, String shippingMinDay, String shippingCost, String shippingMode, String shippingDateUse, String cityCode, String cityName, ArrayList<String> expedisi, String colorBackground, String colorText, Callback callback){
        // The endpoint path passed to execute arrives in doInBackground as strings[0].
        new update(activity, cutoff, shippingMinDay, shippingCost, shippingMode, shippingDateUse, cityCode, cityName, expedisi, colorBackground, colorText, callback).execute("v1/business/update_detail_online");
    }

    /**
     * Task behind select(). The worker thread only returns the raw reply text; all parsing and
     * callbacks happen in onPostExecute on the UI thread.
     */
    private static class select extends AsyncTask<String, Void, String>{
        final WeakReference<Activity> activity;
        final Boolean loading;
        final CallbackSelect callback;

        private select(Activity activity, Boolean loading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.loading = loading;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The if unboxes loading, so the flag must not be null.
            if(loading) Global.showLoading(activity.get(), "", "Loading");
        }

        @Override
        protected String doInBackground(String... strings) {
            // The body carries only the hash.
            JSONObject object = new JSONObject();
            try {
                // Reads the stored user JSON on the worker thread. If it fails to parse, the
                // JSONException is caught and the post goes out without a hash.
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // strings[0] is the path given to execute() in select(); 3000 is passed through to
            // executePost unchanged.
            return Global.executePost(strings[0], object, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Called on every path, even when loading was false and no dialog was shown.
            Global.hideLoading();
            try{
                // Expects an object with a boolean success key. Non-JSON text, a missing key or a
                // missing data object all throw and fall through to the catch below.
                JSONObject data = new JSONObject(result);
                if(data.getBoolean(Global.RESPONSE_SUCCESS)){
                    // The nested data object goes through the constructor, so absent fields get
                    // its defaults.
                    callback.success(new BusinessOnline(data.getJSONObject(Global.RESPONSE_DATA)));
                }else{
                    // activity.get() returns null once the Activity has been collected; the
                    // snackbar then shows nothing and error() still runs.
                    Global.showSnackbar(activity.get(), data.getString(Global.RESPONSE_MESSAGE));
                    callback.error();
                }
            }catch (Exception e){
                // Every failure ends here with a "Connect Failed" snackbar and error(), including
                // a malformed reply and an exception thrown inside callback.success.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }
    }

    /**
     * Task behind image(). It follows the same flow as select, except the dialog is always shown.
     */
    private static class image extends AsyncTask<String, Void, String>{
        final WeakReference<Activity> activity;
        final String image;
        final Callback callback;

        private image(Activity activity, String image, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.image = image;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown unconditionally; onPostExecute hides it on every path.
            Global.showLoading(activity.get(), "", "Loading");

        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject object = new JSONObject();
            try {
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                // The image string is sent exactly as the caller passed it.
                object.put("image", image);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(strings[0], object, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Global.hideLoading();
            try{
                JSONObject data = new JSONObject(result);
                // success() takes no arguments, so any data in the reply is dropped.
                if(data.getBoolean(Global.RESPONSE_SUCCESS)){
                    callback.success();
                }else{
                    Global.showSnackbar(activity.get(), data.getString(Global.RESPONSE_MESSAGE));
                    callback.error();
                }
            }catch (Exception e){
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }
    }

    /**
     * Task behind update(). The arguments are held in final fields; the expedisi list is held by
     * reference, so changing it before doInBackground runs changes what is sent.
     */
    private static class update extends AsyncTask<String, Void, String>{
        final WeakReference<Activity> activity;
        final String cutoff, shippingMinDay, shippingCost, shippingMode, shippingDateUse, cityCode, cityName, colorBackground, colorText;
        final ArrayList<String> expedisi;
        final Callback callback;

        private update(Activity activity, String cutoff, String shippingMinDay, String shippingCost, String shippingMode, String shippingDateUse, String cityCode, String cityName, ArrayList<String> expedisi, String colorBackground, String colorText, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.cutoff = cutoff;
            this.shippingMinDay = shippingMinDay;
            this.shippingCost = shippingCost;
            this.shippingMode = shippingMode;
            this.shippingDateUse = shippingDateUse;
            this.cityCode = cityCode;
            this.cityName = cityName;
            this.expedisi = expedisi;
            this.colorBackground = colorBackground;
            this.colorText = colorText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.showLoading(activity.get(), "", "Loading");
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject object = new JSONObject();
            try {
                // The hash is read the same way as in select; if that read fails, the
                // JSONException skips every later put as well, and a body with no fields is
                // posted.
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                object.put("cutoff", cutoff);
                object.put("shipping_min_day", shippingMinDay);
                object.put("shipping_cost", shippingCost);
                // Sent under the key shipping_mode, while the constructor reads
                // shipping_cost_mode.
                object.put("shipping_mode", shippingMode);
                object.put("shipping_date_use", shippingDateUse);
                object.put("city_code", cityCode);
                object.put("city_name", cityName);
                // new JSONArray(collection) turns each string into an array element; for example,
                // a list of two codes is sent as a two-element array, and an empty list is sent as
                // [].
                object.put("expedisi", new JSONArray(expedisi));
                object.put("color_background", colorBackground);
                object.put("color_text", colorText);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(strings[0], object, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Global.hideLoading();
            try{
                JSONObject data = new JSONObject(result);
                // Same success/error routing as the other two tasks; noCredential is not called
                // here.
                if(data.getBoolean(Global.RESPONSE_SUCCESS)){
                    callback.success();
                }else{
                    Global.showSnackbar(activity.get(), data.getString(Global.RESPONSE_MESSAGE));
                    callback.error();
                }
            }catch (Exception e){
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }
    }

    /**
     * success receives the parsed settings. error covers both a reply whose success flag is false
     * and any failure to parse it.
     */
    public interface CallbackSelect {
        void success(BusinessOnline response);
        void error();
    }

    public interface CallbackXendit {
        void success(String xendit);
        void noCredential();
    }

    /**
     * Used by image and update, which call only success and error.
     */
    public interface Callback {
        void success();
        void error();
        void noCredential();
    }

}
