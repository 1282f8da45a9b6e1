/*
 * Models one transaction in a promo's detail report: receipt, date, customer name, promo total and
 * amount paid. The constructor copies these from a JSON object. select() sends the business hash,
 * promo code and date range to the promo detail endpoint from a background task. Back on the UI
 * thread, the data array is delivered to CallbackSelect.success, or the server message is shown
 * and noCredential() or error() is called.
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

public class ReportPromoDetail {

    @SerializedName("receipt")
    public String receipt;
    @SerializedName("date")
    public String date;
    @SerializedName("customer_name")
    public String customerName;
    @SerializedName("total_promo")
    public String totalPromo;
    @SerializedName("total_paid")
    public String totalPaid;


    /**
     * Text fields default to "" and totals to "0". Example: {"receipt":"R1","total_paid":"50"}
     * gives receipt "R1", totalPaid "50", date and customerName "", and totalPromo "0".
     */
    public ReportPromoDetail(JSONObject data) {
        try {
            this.receipt = data.has("receipt") ? data.getString("receipt") : "";
            this.date = data.has("date") ? data.getString("date") : "";
            this.customerName = data.has("customer_name") ? data.getString("customer_name") : "";
            this.totalPromo = data.has("total_promo") ? data.getString("total_promo") : "0";
            this.totalPaid = data.has("total_paid") ? data.getString("total_paid") : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three strings go into the body as given. Putting a null value removes that key from a
     * JSONObject, so a null promoCode sends no "promo_code".
     */
    public static void select(Activity activity, String promoCode, String dateStart, String dateEnd, Boolean useLoading, CallbackSelect callback) {
        new select(activity, promoCode, dateStart, dateEnd, useLoading, callback).execute("v1/report/promo-detail");
    }

    public interface Callback {
        void success();

        void noCredential();
    }

    public interface CallbackSelect {
        void success(JSONArray data);

        void noCredential();

        void error();
    }

    /**
     * The task captures all its parameters at construction; execute() supplies only the endpoint
     * path.
     */
    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String dateStart;
        final String dateEnd;
        final String promoCode;
        final Boolean useLoading;
        final CallbackSelect callback;

        private select(Activity activity, String promoCode, String dateStart, String dateEnd, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.promoCode = promoCode;
            this.callback = callback;
            this.useLoading = useLoading;
            this.dateStart = dateStart;
            this.dateEnd = dateEnd;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject body = new JSONObject();
            try {
                // Read from shared preferences on the background thread for each request. If it
                // cannot be parsed, the exception skips all four puts and an empty body is posted.
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                body.put("hash", business.hash);
                body.put("promo_code", promoCode);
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
            // Closed before parsing, so the dialog never stays up after a response, whatever its
            // outcome.
            if (useLoading)
                Global.hideLoading();

            try {
                JSONObject data = new JSONObject(json);

                if (data.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(data.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), data.getString(Global.RESPONSE_MESSAGE));
                    // The branch depends on the message text containing "credential"; the response
                    // code is not checked.
                    if (Global.contains(data.getString(Global.RESPONSE_MESSAGE), "credential")) {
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
            if (useLoading) {
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }
}
