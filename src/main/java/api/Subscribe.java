/*
 * Models a subscription record read from server JSON and sends subscription requests through three
 * AsyncTask subclasses: listing records, creating a QRIS payment and checking a payment by
 * external id. Each static method builds its task and executes it with an endpoint path. Each task
 * posts a JSON body that starts with the stored user's hash, and its onPostExecute reads the
 * reply's success flag, message and data. The optional loading indicator is shown in onPreExecute
 * and hidden at the start of onPostExecute. A failed reply always shows its message in a snackbar,
 * and a message that matches "credential" also triggers noCredential.
 */
package api;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import id.alrotix.crm.Global;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subscribe {
    /**
     * Result of insertQris. success receives the external_id and qr strings taken from the reply's
     * data object.
     */
    public interface Callback {
        public void success(String externalId, String qr);
        public void noCredential();
    }

    public interface CallbackSelect {
        public void success(JSONArray data);
        public void noCredential();
        public void error();
    }

    /**
     * Result of check. There is no error method, so a non-credential failure or a parse failure
     * only shows a snackbar.
     */
    public interface CallbackCheck {
        public void success(String data);
        public void noCredential();
    }

    @SerializedName("code")
    public String code;
    @SerializedName("external_id")
    public String externalId;
    @SerializedName("type")
    public String type;
    @SerializedName("price")
    public String price;
    @SerializedName("month")
    public String month;
    @SerializedName("link")
    public String link;
    @SerializedName("paid")
    public String paid;
    @SerializedName("status")
    public String status;
    @SerializedName("date")
    public String date;

    /**
     * String conversion shows only the code, which is "" when the source JSON had no "code".
     */
    @Override
    public String toString() {
        return code;
    }

    /**
     * type, price, paid and status default to "0", while the other fields default to "". A
     * JSONException prints its trace and leaves later fields null.
     */
    public Subscribe(JSONObject object) {
        try {
            this.code = object.has("code") ? object.getString("code"):"";
            this.externalId = object.has("external_id") ? object.getString("external_id"):"";
            this.type = object.has("type") ? object.getString("type"):"0";
            this.price = object.has("price") ? object.getString("price"):"0";
            this.month = object.has("month") ? object.getString("month"):"";
            this.link = object.has("link") ? object.getString("link"):"";
            this.paid = object.has("paid") ? object.getString("paid"):"0";
            this.status = object.has("status") ? object.getString("status"):"0";
            this.date = object.has("date") ? object.getString("date"):"";
        } catch (JSONException e) {e.printStackTrace();}
    }

    /**
     * Posts only the hash to v1/subscribe/select and hands the data array to the callback.
     */
    public static void select(Activity activity, Boolean useLoading, CallbackSelect callback) {
        select getData = new select(activity, useLoading, callback);
        getData.execute("v1/subscribe/select");
    }

    /**
     * Posts the hash and an external id to v1/subscribe/check. The external id can be the one
     * received from insertQris.
     */
    public static void check(Activity activity, String externalId, Boolean useLoading, CallbackCheck callback) {
        check getData = new check(activity, externalId, useLoading, callback);
        getData.execute("v1/subscribe/check");
    }

    /**
     * Posts the hash, month and amount to v1/subscribe/insert_qris.
     */
    public static void insertQris(Activity activity, String month, String amount, Boolean useLoading, Callback callback) {
        insertQris getData = new insertQris(activity, month, amount, useLoading, callback);
        getData.execute("v1/subscribe/insert_qris");
    }

    private static class insertQris extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activity;
        private final Callback callback;
        private final Boolean useLoading;
        private final String month;
        private final String amount;

        private insertQris(Activity activity, String month, String amount, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.month = month;
            this.amount = amount;
        }

        protected String doInBackground(String... urls) {
            JSONObject json = new JSONObject();
            try {
                json.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER,""))).hash);
                json.put("month", month);
                json.put("amount", amount);
            } catch (JSONException e) {e.printStackTrace();}
            // The Subscribe tasks pass 3000 as the third argument, where the Sales tasks pass
            // 10000.
            return Global.executePost(urls[0], json, 3000);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getBoolean(Global.RESPONSE_SUCCESS)) {
                    // Both values come from the data object. If either key is missing, getString
                    // throws, the catch shows "Connect Failed" and success is not called.
                    callback.success(jo.getJSONObject(Global.RESPONSE_DATA).getString("external_id"), jo.getJSONObject(Global.RESPONSE_DATA).getString("qr"));
                } else {
                    Global.showSnackbar(activity.get(), jo.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(jo.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) Global.showLoading(activity.get(),"", "Loading");
        }
    }

    private static class check extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activity;
        private final CallbackCheck callback;
        private final Boolean useLoading;
        private final String externalId;

        private check(Activity activity, String externalId, Boolean useLoading, CallbackCheck callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.externalId = externalId;
        }

        protected String doInBackground(String... urls) {
            JSONObject json = new JSONObject();
            try {
                json.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER,""))).hash);
                json.put("external_id", externalId);
            } catch (JSONException e) {e.printStackTrace();}
            // The body carries only the hash and external_id. If the hash parse fails, external_id
            // is skipped too.
            return Global.executePost(urls[0], json, 3000);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getBoolean(Global.RESPONSE_SUCCESS)) {
                    // The data value is passed on as a string.
                    callback.success(jo.getString(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), jo.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(jo.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) Global.showLoading(activity.get(),"", "Loading");
        }
    }

    private static class select extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activity;
        private final CallbackSelect callback;
        private final Boolean useLoading;

        private select(Activity activity, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
        }

        protected String doInBackground(String... urls) {
            JSONObject json = new JSONObject();
            try {
                json.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER,""))).hash);
            } catch (JSONException e) {e.printStackTrace();}
            // The body holds only the hash, so a failed hash parse posts an empty object.
            return Global.executePost(urls[0], json, 3000);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(jo.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), jo.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(jo.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                    else callback.error();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                // Unlike check and insertQris, this task also reports parse failures to the
                // caller, through error after the snackbar.
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) Global.showLoading(activity.get(),"", "Loading");
        }
    }


}
