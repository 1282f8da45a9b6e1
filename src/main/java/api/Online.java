/*
 * Parses online-order JSON into plain fields and sends three authenticated POST requests about
 * online orders. The constructor reads each key with a default when it is absent, and builds one
 * Detail per element of the "detail" array. selectNew, selectProcess and process each start an
 * AsyncTask. onPreExecute can show a loading indicator. doInBackground posts a body carrying the
 * user's hash from shared preferences. onPostExecute hides the indicator and routes the reply to
 * success, noCredential or error.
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

/**
 * getString turns numeric JSON values into text, so total and the item figures stay strings here
 * and nothing in this class converts them.
 */
public class Online {

    @SerializedName("code")
    public String code;

    @SerializedName("receipt")
    public String receipt;

    @SerializedName("total")
    public String total;

    @SerializedName("customer_name")
    public String customerName;

    @SerializedName("customer_phone")
    public String customerPhone;

    @SerializedName("customer_address")
    public String customerAddress;

    @SerializedName("date_shipping")
    public String dateShipping;

    @SerializedName("date_created")
    public String dateCreated;

    @SerializedName("detail")
    public ArrayList<Online.Detail> detail;

    /**
     * Not filled from JSON by the constructor; it is set to false only after the detail array has
     * parsed.
     */
    @SerializedName("date_created")
    public Boolean firstDate;

    /**
     * Detail is an inner, non-static class, so each instance needs an enclosing Online; that is
     * why the constructor creates it with this.new.
     */
    public class Detail {

        @SerializedName("item_name")
        public String itemName;

        @SerializedName("item_qty")
        public String itemQty;

        @SerializedName("item_price")
        public String itemPrice;

        /**
         * A missing name becomes empty text, and a missing quantity or price becomes "0". If a
         * JSONException is thrown, the fields not yet assigned stay null.
         */
        public Detail(JSONObject unformattedProduct) {
            try {
                this.itemName = unformattedProduct.has("item_name") ? unformattedProduct.getString("item_name") : "";
                this.itemQty = unformattedProduct.has("item_qty") ? unformattedProduct.getString("item_qty") : "0";
                this.itemPrice = unformattedProduct.has("item_price") ? unformattedProduct.getString("item_price") : "0";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * For example, {"code":"A1","detail":[{"item_name":"X"}]} gives code "A1", receipt "", total
     * "0", and one Detail with itemName "X", itemQty "0" and itemPrice "0", and firstDate false.
     */
    public Online(JSONObject unformattedOnline) {
        try {
            this.code = unformattedOnline.has("code") ? unformattedOnline.getString("code") : "";
            this.receipt = unformattedOnline.has("receipt") ? unformattedOnline.getString("receipt") : "";
            this.total = unformattedOnline.has("total") ? unformattedOnline.getString("total") : "0";
            this.customerName = unformattedOnline.has("customer_name") ? unformattedOnline.getString("customer_name") : "";
            this.customerPhone = unformattedOnline.has("customer_phone") ? unformattedOnline.getString("customer_phone") : "";
            this.customerAddress = unformattedOnline.has("customer_address") ? unformattedOnline.getString("customer_address") : "";
            this.dateShipping = unformattedOnline.has("date_shipping") ? unformattedOnline.getString("date_shipping") : "";
            this.dateCreated = unformattedOnline.has("date_created") ? unformattedOnline.getString("date_created") : "";
            ArrayList<Online.Detail> _detail = new ArrayList<>();

            // "detail" is looked up again for the bound check and for each element. If it is
            // missing or not an array, this throws into the catch, leaving detail and firstDate
            // null while the string fields above keep their values.
            for (int i = 0; i < unformattedOnline.getJSONArray("detail").length(); i++) {
                _detail.add(this.new Detail(unformattedOnline.getJSONArray("detail").getJSONObject(i)));
            }

            // Assigned only after every element has parsed, so a failure partway through never
            // leaves a partial list in detail.
            this.detail = _detail;
            this.firstDate = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * success receives the reply's data array unparsed; noCredential and error carry nothing.
     */
    public interface CallbackSelect {
        void success(JSONArray data);
        void noCredential();
        void error();
    }

    /**
     * Returns at once; the callback runs later, when onPostExecute gets the reply on the main
     * thread.
     */
    public static void selectNew(Activity activity, Boolean useLoading, CallbackSelect callback) {
        new selectNew(activity, useLoading, callback).execute("v1/online/transaction_new");
    }

    public static void selectProcess(Activity activity, Boolean useLoading, CallbackSelect callback) {
        new selectProcess(activity, useLoading, callback).execute("v1/online/transaction_process");
    }

    /**
     * Holds the activity weakly, so a pending request does not keep the activity alive.
     * activity.get() returns null once the activity has been collected; its snackbar then shows
     * nothing.
     */
    private static class selectNew extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final Boolean useLoading;
        final CallbackSelect callback;

        private selectNew(Activity activity, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject object = new JSONObject();
            try {
                // The stored user text is parsed and wrapped in Business to read its hash. If
                // parsing fails, the exception is printed and the body goes out without a hash
                // field.
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Online requests pass 10000 as the third argument, where the payment-method requests
            // pass 3000.
            return Global.executePost(params[0], object, 10000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden before the reply is parsed, so the indicator goes away on every outcome,
            // including the catch below.
            if (this.useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(object.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    // When Global.contains reports the server message holds "credential",
                    // noCredential runs; any other refusal goes to error.
                    if (Global.contains(object.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception e) {
                // A reply that is not a JSON object with the expected keys lands here; these tasks
                // then show a snackbar but call no callback.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.useLoading) Global.showLoading(activity.get(), "", "Loading");
        }
    }

    /**
     * Same flow as selectNew; only the path handed over by selectProcess() differs.
     */
    private static class selectProcess extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final Boolean useLoading;
        final CallbackSelect callback;

        private selectProcess(Activity activity, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject object = new JSONObject();
            try {
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(params[0], object, 10000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (this.useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(object.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(object.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.useLoading) Global.showLoading(activity.get(), "", "Loading");
        }
    }

    public interface Callback {
        void success();
        void noCredential();
        void error();
    }

    /**
     * Like the select calls, but it also sends the given order code, and success carries no data.
     */
    public static void process(Activity activity, String code, Boolean useLoading, Callback callback) {
        new process(activity, code, useLoading, callback).execute("v1/online/process");
    }

    private static class process extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final Callback callback;
        final Boolean useLoading;
        final String code;

        private process(Activity activity, String code, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject object = new JSONObject();
            try {
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                // Android's JSONObject.put removes the key when the value is null, so a null code
                // is simply left out of the body.
                object.put("code", this.code);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(params[0], object, 10000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (this.useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                // Only the success flag is read on this path; any data in the reply is ignored.
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(object.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // As in the select tasks, a failed parse reaches no callback.
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the indicator is up while the
            // request is in flight.
            if (this.useLoading) Global.showLoading(activity.get(), "", "Loading");
        }
    }
}
