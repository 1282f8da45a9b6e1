/*
 * Models a QRIS payment record and wraps four server calls: creating a payment, checking one,
 * listing payments in a date range and listing a fixed selection. Each public method starts a
 * private AsyncTask with its endpoint path. The task optionally shows a loading dialog, posts a
 * JSON body built around the hash of the business record saved in shared preferences, and parses
 * the reply on the UI thread. The tasks handle failure differently: insert may log the user out,
 * check stays silent on a refused request, and the two list calls report through CallbackSelect.
 */
package api;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import id.alrotix.crm.Global;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Qris {
    /**
     * Gson names for the server keys; the JSONObject constructor reads the same keys by hand.
     */
    @SerializedName("external_id")
    public String externalId;
    @SerializedName("customer_name")
    public String customerName;
    @SerializedName("customer_phone")
    public String customerPhone;
    @SerializedName("amount")
    public String amount;
    @SerializedName("notes")
    public String notes;
    @SerializedName("qr")
    public String qr;
    @SerializedName("paid")
    public String paid;
    @SerializedName("date_paid")
    public String datePaid;
    @SerializedName("date_created")
    public String dateCreated;

    /**
     * All fields are read as strings; missing keys give an empty string, except paid, which
     * defaults to "0". For example {"amount":"15000"} gives amount "15000", paid "0" and qr "". A
     * JSONException leaves the failing field and all later ones null.
     */
    public Qris(JSONObject source) {
        try {
            externalId      = source.has("external_id")     ? source.getString("external_id")       : "";
            customerName    = source.has("customer_name")   ? source.getString("customer_name")     : "";
            customerPhone   = source.has("customer_phone")  ? source.getString("customer_phone")    : "";
            amount          = source.has("amount")          ? source.getString("amount")            : "";
            notes           = source.has("notes")           ? source.getString("notes")             : "";
            qr              = source.has("qr")              ? source.getString("qr")                : "";
            paid            = source.has("paid")            ? source.getString("paid")              : "0";
            datePaid        = source.has("date_paid")       ? source.getString("date_paid")         : "";
            dateCreated     = source.has("date_created")    ? source.getString("date_created")      : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Always shows the loading dialog, because true is passed for useLoading.
     */
    public static void insert(Activity activity, String code, String amount, String notes, String type,
                              String customerName, String customerPhone, Callback callback) {
        new insert(activity, code, amount, notes, type, customerName, customerPhone, true, callback)
                .execute("v1/qris/insert");
    }

    /**
     * Holds the six payment values from insert until doInBackground reads them on a worker thread.
     */
    private static class insert extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String code;
        final String amount;
        final String notes;
        final String type;
        final String customerName;
        final String customerPhone;
        final Boolean useLoading;
        final Callback callback;

        private insert(Activity activity, String code, String amount, String notes, String type,
                       String customerName, String customerPhone, Boolean useLoading, Callback callback) {
            this.activity       = new WeakReference<>(activity);
            this.callback       = callback;
            this.useLoading     = useLoading;
            this.code           = code;
            this.amount         = amount;
            this.notes          = notes;
            this.type           = type;
            this.customerName   = customerName;
            this.customerPhone  = customerPhone;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject dataJson = new JSONObject();
            try {
                // The request carries the saved business hash with the payment code, amount,
                // notes, type and customer details; if the stored record cannot be parsed, the
                // error is only printed and the body goes out with the fields added so far.
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences,
                        Global.SHARED_INDEX.USER, "")));
                dataJson.put("hash", business.hash);
                dataJson.put("code", code);
                dataJson.put("amount", amount);
                dataJson.put("notes", notes);
                dataJson.put("type", type);
                dataJson.put("customer_name", customerName);
                dataJson.put("customer_phone", customerPhone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(strings[0], dataJson, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    // On success the data field is read with getString, which coerces a non-string
                    // value, so the caller always receives text.
                    callback.success(object.getString(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(),
                            object.getString(Global.RESPONSE_MESSAGE));
                    // Here a credential message does not reach the caller: Business.logout is
                    // called with the activity, which may be null once the screen is gone. Any
                    // other failure shows only the snackbar and calls neither callback method.
                    if (Global.contains(object.getString(Global.RESPONSE_MESSAGE),"credential"))
                        Business.logout(activity.get());
                }
            } catch (Exception e) {
                // Exceptions, such as a reply that is not JSON, call error without any snackbar,
                // the reverse of the failure branch above.
                e.printStackTrace();
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) Global.showLoading(activity.get(),"","Loading");
        }
    }

    /**
     * total is sent to the server under the amount key; unlike insert, the loading dialog is
     * optional here.
     */
    public static void check(Activity activity, String code, String total, Boolean showLoading, Callback callback) {
        new check(activity, code, total, showLoading, callback).execute("v1/qris/check");
    }

    private static class check extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String code;
        final String amount;
        final Boolean showLoading;
        final Callback callback;

        private check(Activity activity, String code, String amount, Boolean showLoading, Callback callback) {
            this.activity       = new WeakReference<>(activity);
            this.callback       = callback;
            this.code           = code;
            this.amount         = amount;
            this.showLoading    = showLoading;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject dataJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences,
                        Global.SHARED_INDEX.USER, "")));
                dataJson.put("hash", business.hash);
                dataJson.put("code", code);
                dataJson.put("amount", amount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(strings[0], dataJson, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (showLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                // Only success reaches the caller; a reply with success false is dropped with no
                // message and no callback, so the caller hears nothing until a check succeeds.
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(object.getString(Global.RESPONSE_DATA));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions show Connect Failed as a toast, not a snackbar, and the callback is
                // not called.
                Global.showToast(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, so when showLoading is true the dialog is
            // up for the whole call.
            if (showLoading) Global.showLoading(activity.get(),"","Loading");
        }
    }

    /**
     * Lists payments between dateStart and dateEnd, sent as date_start and date_end exactly as
     * given; no format is checked here.
     */
    public static void select(Activity activity, String dateStart, String dateEnd,
                              Boolean showLoading, CallbackSelect callback) {
        new select(activity, dateStart, dateEnd, showLoading, callback).execute("v1/qris/select");
    }

    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String dateStart;
        final String dateEnd;
        final Boolean useLoading;
        final CallbackSelect callback;

        private select(Activity activity, String dateStart, String dateEnd, Boolean useLoading,
                       CallbackSelect callback) {
            this.activity   = new WeakReference<>(activity);
            this.dateStart  = dateStart;
            this.dateEnd    = dateEnd;
            this.callback   = callback;
            this.useLoading = useLoading;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject dataJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences,
                        Global.SHARED_INDEX.USER, "")));
                dataJson.put("hash", business.hash);
                dataJson.put("date_start", dateStart);
                dataJson.put("date_end", dateEnd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The path comes from execute(), so strings[0] is the only argument used.
            return Global.executePost(strings[0], dataJson, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    // The data field must be a JSON array; anything else throws and is reported as
                    // Connect Failed plus error.
                    callback.success(object.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(),
                            object.getString(Global.RESPONSE_MESSAGE));
                    // Only the numeric code decides between noCredential for 401 and error for
                    // everything else; a missing code field throws and ends in the catch.
                    if (object.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) callback.noCredential();
                    else callback.error();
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
            if (useLoading) Global.showLoading(activity.get(),"","Loading");
        }
    }

    /**
     * Takes no filter from the caller; the task sends the hash and a fixed type to the
     * select_complete_50 endpoint.
     */
    public static void selectComplete50(Activity activity, Boolean showLoading, CallbackSelect callback) {
        new selectComplete50(activity, showLoading, callback).execute("v1/qris/select_complete_50");
    }

    private static class selectComplete50 extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Boolean useLoading;
        final CallbackSelect callback;

        private selectComplete50(Activity activity, Boolean useLoading, CallbackSelect callback) {
            this.activity   = new WeakReference<>(activity);
            this.callback   = callback;
            this.useLoading = useLoading;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject dataJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences,
                        Global.SHARED_INDEX.USER, "")));
                dataJson.put("hash", business.hash);
                // The type is fixed in the body, so this call cannot ask for another type.
                dataJson.put("type", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(strings[0], dataJson, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    // Reply handling matches select: the array on success, 401 to noCredential,
                    // and other failures and exceptions to error after a snackbar.
                    callback.success(object.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(),
                            object.getString(Global.RESPONSE_MESSAGE));
                    if (object.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) callback.noCredential();
                    else callback.error();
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
            if (useLoading) Global.showLoading(activity.get(),"","Loading");
        }
    }

    /**
     * Used by insert and check; success carries the data field as a string. check never calls
     * error, and insert calls it only when an exception is caught.
     */
    public interface Callback {
        void success(String data);
        void error();
    }
    /**
     * Used by select and selectComplete50; error follows a non-401 failure or any exception, and
     * noCredential follows a 401 code.
     */
    public interface CallbackSelect {
        void success(JSONArray data);
        void error();
        void noCredential();
    }
}
