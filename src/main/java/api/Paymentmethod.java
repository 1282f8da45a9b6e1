/*
 * Turns payment-method JSON into fields, builds a fixed QRIS entry, and sends three authenticated
 * POST requests. Each request is an AsyncTask. It shows loading first, then posts a body with the
 * user's hash, plus a JSON array for toggleOn. Finally it hides loading and routes the reply. The
 * two select tasks call error both on a server refusal and on a reply that fails to parse, while
 * toggleOn calls only success or noCredential.
 */
package api;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import id.alrotix.crm.Global;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Paymentmethod {

    @SerializedName("code")
    public String code;

    @SerializedName("name")
    public String name;

    @SerializedName("system")
    public String system;

    @SerializedName("existing")
    public String existing;

    @SerializedName("image")
    public String image;

    /**
     * Filled from the "selected" key, defaulting to false when the key is absent.
     */
    @SerializedName("selected")
    public Boolean _selected;

    /**
     * QRIS is the only constant, and it is the one entry the second constructor fills.
     */
    public enum TYPE {
        QRIS
    }

    /**
     * Missing text keys become empty text, and a missing "existing" becomes "0". For example,
     * {"code":"7","name":"Cash"} gives system "", existing "0", image "" and _selected false.
     */
    public Paymentmethod(JSONObject unformattedPaymentmethod) {
        try {
            this.code = unformattedPaymentmethod.has("code") ? unformattedPaymentmethod.getString("code") : "";
            this.name = unformattedPaymentmethod.has("name") ? unformattedPaymentmethod.getString("name") : "";
            this.system = unformattedPaymentmethod.has("system") ? unformattedPaymentmethod.getString("system") : "";
            this.existing = unformattedPaymentmethod.has("existing") ? unformattedPaymentmethod.getString("existing") : "0";
            this.image = unformattedPaymentmethod.has("image") ? unformattedPaymentmethod.getString("image") : "";
            // The && short-circuits, so getBoolean runs only when the key exists. A value that
            // cannot be read as a boolean throws into the catch, leaving _selected null.
            this._selected = unformattedPaymentmethod.has("selected") && unformattedPaymentmethod.getBoolean("selected");
                } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the entry locally rather than from server JSON. A null type throws
     * NullPointerException at equals, and since QRIS is the only constant, every non-null type
     * fills all six fields.
     */
    public Paymentmethod(TYPE type) {
        if (type.equals(TYPE.QRIS)) {
            this.code = "-1";
            this.name = "QRIS";
            this.system = "1";
            this.existing = "1";
            this.image = "https://api.shopcrm.example/asset/image/payment/qris.png";
            this._selected = false;
        }
    }

    /**
     * success hands over the reply's data array unparsed for the caller to turn into entries.
     */
    public interface CallbackSelect {
        void success(JSONArray data);
        void noCredential();
        void error();
    }

    /**
     * Returns immediately; the callback runs later on the main thread.
     */
    public static void select(Activity activity, Boolean useLoading, CallbackSelect callback) {
        new select(activity, useLoading, callback).execute("v1/paymentmethod/select");
    }

    private static class select extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final Boolean useLoading;

        private select(Activity activity, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject object = new JSONObject();
            try {
                // Parses the stored user text and wraps it in Business to read its hash. A parse
                // failure is printed and the body goes out without a hash.
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Passes 3000 as the third argument, against 10000 in the online-order requests.
            return Global.executePost(params[0], object, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden first, so the indicator is dismissed on every outcome.
            if (this.useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(object.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    // A refusal whose message Global.contains reports as holding "credential" goes
                    // to noCredential; any other refusal goes to error.
                    if (Global.contains(object.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception e) {
                // A reply that is not a JSON object with the expected keys lands here. Unlike the
                // online-order tasks, this one also calls error, so the caller always hears back.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.useLoading) Global.showLoading(activity.get(), "", "Loading");
        }
    }

    /**
     * Same flow and error handling as select, posted to the select_complete path.
     */
    public static void selectComplete(Activity activity, Boolean useLoading, CallbackSelect callback) {
        new selectComplete(activity, useLoading, callback).execute("v1/paymentmethod/select_complete");
    }

    private static class selectComplete extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final Boolean useLoading;

        private selectComplete(Activity activity, Boolean useLoading, CallbackSelect callback) {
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

            return Global.executePost(params[0], object, 3000);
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
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.useLoading) Global.showLoading(activity.get(), "", "Loading");
        }
    }

    /**
     * There is no error method, so toggleOn reports only success or a credential refusal.
     */
    public interface Callback {
        void success();
        void noCredential();
    }

    /**
     * The list is taken as a raw List and goes out in the request body as a JSON array.
     */
    public static void toggleOn(Activity activity, List systempaymentmethods, Boolean useLoading, Callback callback) {
        new toggleOn(activity, systempaymentmethods, useLoading, callback).execute("v1/paymentmethod/toggle_on");
    }

    private static class toggleOn extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final Callback callback;
        final Boolean useLoading;
        /**
         * Holds the caller's list by reference. It is read only when doInBackground builds the
         * JSONArray, so changes made before then show up in the body.
         */
        final List systempaymentmethods;

        private toggleOn(Activity activity, List systempaymentmethods, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.systempaymentmethods = systempaymentmethods;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject object = new JSONObject();
            try {
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                // Wrapped into a JSONArray, so the list goes out as an array.
                object.put("systempaymentmethods", new JSONArray(this.systempaymentmethods));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // toggleOn passes the same 3000 as the select calls.
            return Global.executePost(params[0], object, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (this.useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                // success carries no data, even when the reply has some.
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(object.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        // Other refusals only show the snackbar; no callback runs, so a caller
                        // waiting on this hears nothing.
                        callback.noCredential();
                    }
                }
            } catch (Exception e) {
                // A failed parse also calls no callback, leaving only the snackbar.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background post starts.
            if (this.useLoading) Global.showLoading(activity.get(), "", "Loading");
        }
    }
}
