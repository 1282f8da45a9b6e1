/*
 * Models one line of a promo summary report: promo code, alias, name, transaction count and
 * discount total, all as strings. The constructor fills them from a JSON object. select() posts
 * the business hash and a date range to the promo header endpoint from a background task. On the
 * UI thread, the data array is passed to CallbackSelect.success, or the server message is shown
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

public class ReportPromoHeader {
    @SerializedName("promo_code")
    public String promoCode;
    @SerializedName("promo_alias")
    public String promoAlias;
    @SerializedName("promo_name")
    public String promoName;
    @SerializedName("total_transaction")
    public String totalTransaction;
    @SerializedName("total_discount")
    public String totalDiscount;


    /**
     * promoName falls back to an empty string like the other texts; the totals fall back to "0".
     */
    public ReportPromoHeader(JSONObject data) {
        // If a read throws, the fields after it stay null. Example:
        // {"promo_code":"P1","total_discount":"10"} gives promoCode "P1", totalDiscount "10",
        // promoAlias "" and totalTransaction "0".
        try {
            this.promoCode = data.has("promo_code") ? data.getString("promo_code") : "";
            this.promoAlias = data.has("promo_alias") ? data.getString("promo_alias") : "";
            this.promoName = data.has("promo_name") ? data.getString("promo_name") : "";
            this.totalTransaction = data.has("total_transaction") ? data.getString("total_transaction") : "0";
            this.totalDiscount = data.has("total_discount") ? data.getString("total_discount") : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the detail request, this one sends no promo code, only the hash and the two dates.
     * useLoading must be non-null because it is unboxed.
     */
    public static void select(Activity activity, String dateStart, String dateEnd, Boolean useLoading, CallbackSelect callback) {
        new select(activity, dateStart, dateEnd, useLoading, callback).execute("v1/report/promo-header");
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
     * Keeps the Activity weakly so the pending task does not hold it in memory. By the callback,
     * activity.get() may return null.
     */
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
                // With no parsable stored user, the exception skips the date puts as well, so an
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
                    // If data is an object rather than an array, getJSONArray throws and the catch
                    // block calls error() instead.
                    callback.success(data.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), data.getString(Global.RESPONSE_MESSAGE));
                    // noCredential() is chosen when Global.contains finds "credential" in the
                    // message, and error() otherwise.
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
            // Shown before doInBackground starts, on the UI thread, and closed first thing in
            // onPostExecute.
            if (useLoading) {
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }
}
