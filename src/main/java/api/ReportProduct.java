/*
 * Models one row of a product sales report: item name, nominal, quantity and price, all kept as
 * strings. The constructor fills them from a JSON object. select() posts the stored business hash
 * and the start and end dates to the product sales endpoint from a background task. On the UI
 * thread, the response's data array goes to CallbackSelect.success; a failed response shows its
 * message and calls noCredential() or error().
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

public class ReportProduct {

    @SerializedName("item_name")
    public String item;
    @SerializedName("nominal")
    public String nominal;
    @SerializedName("qty")
    public String qty;
    @SerializedName("price")
    public String price;


    /**
     * Example: {"item_name":"Tea","qty":"2"} gives item "Tea", qty "2", nominal "0" and price "0".
     * If a read throws, the fields after it stay null.
     */
    public ReportProduct(JSONObject data) {
        try {
            this.item = data.has("item_name") ? data.getString("item_name") : "";
            this.nominal = data.has("nominal") ? data.getString("nominal") : "0";
            this.qty = data.has("qty") ? data.getString("qty") : "0";
            this.price = data.has("price") ? data.getString("price") : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both dates are put into the request body exactly as given; nothing here parses or checks
     * them.
     */
    public static void select(Activity activity, String dateStart, String dateEnd, Boolean useLoading, CallbackSelect callback) {
        new select(activity, dateStart, dateEnd, useLoading, callback).execute("v1/report/product-sales");
    }

    public interface Callback {
        void success();

        void noCredential();
    }

    public interface CallbackSelect {
        /**
         * success receives a JSON array. A response whose data is an object therefore throws in
         * onPostExecute and ends in error().
         */
        void success(JSONArray data);

        void noCredential();

        void error();
    }

    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String dateStart;
        final String dateEnd;
        final Boolean useLoading;
        final CallbackSelect callback;

        private select(Activity activity, String dateStart, String dateEnd, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.dateStart = dateStart;
            this.dateEnd = dateEnd;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject body = new JSONObject();
            try {
                // If the stored user cannot be parsed, the exception skips all three puts, so an
                // empty body is posted.
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                body.put("hash", business.hash);
                body.put("date_start", dateStart);
                body.put("date_end", dateEnd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(strings[0], body, 3000);
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            if (useLoading)
                Global.hideLoading();

            try {
                JSONObject data = new JSONObject(json);

                if (data.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(data.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), data.getString(Global.RESPONSE_MESSAGE));
                    // noCredential() is chosen by the message containing "credential", not by a
                    // response code.
                    if (Global.contains(data.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the Activity is already gone, activity.get() is null and no snackbar shows.
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) {
                // Runs on the UI thread before doInBackground. The dialog gets the Activity from
                // the weak reference, which may already be cleared.
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }
}
