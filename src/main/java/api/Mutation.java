/*
 * Represents one mutation row (date, description, credit, debit, saldo, status, image) and fetches
 * the rows for a date range from v1/online/mutation. select builds a one-shot AsyncTask that, off
 * the UI thread, posts the stored user's hash with the two dates. Then, on the UI thread, it hides
 * the optional loading dialog, parses the reply and reports through CallbackSelect. The data array
 * is handed over unparsed; the JSONObject constructor turns each element into a Mutation.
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

@SuppressWarnings("unused")
public class Mutation {

    @SerializedName("date")
    public String date;
    @SerializedName("description")
    public String description;
    @SerializedName("credit")
    public String credit;
    @SerializedName("debit")
    public String debit;
    @SerializedName("saldo")
    public String saldo;
    @SerializedName("status")
    public String status;
    @SerializedName("image")
    public String image;

    public Mutation() {

    }

    /**
     * Missing keys default to an empty string except credit and status, which default to "0"; so
     * {"debit":"500"} gives credit "0", status "0", debit "500" and empty date, description, saldo
     * and image. A JSONException is printed, leaving later fields null.
     */
    public Mutation(JSONObject jsonObject) {
        try {
            date = jsonObject.has("date") ? jsonObject.getString("date") : "";
            description = jsonObject.has("description") ? jsonObject.getString("description") : "";
            credit = jsonObject.has("credit") ? jsonObject.getString("credit") : "0";
            debit = jsonObject.has("debit") ? jsonObject.getString("debit") : "";
            saldo = jsonObject.has("saldo") ? jsonObject.getString("saldo") : "";
            status = jsonObject.has("status") ? jsonObject.getString("status") : "0";
            image = jsonObject.has("image") ? jsonObject.getString("image") : "";
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * dateStart and dateEnd are sent unchanged as date-start and date-end, so their format is
     * whatever the server accepts; showLoading must not be null because it is unboxed.
     */
    public static void select(Activity activity, String dateStart, String dateEnd, Boolean showLoading, CallbackSelect callback) {
        new select(activity, dateStart, dateEnd, showLoading, callback).execute("v1/online/mutation");
    }

    private static class select extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final String dateStart;
        final String dateEnd;
        final CallbackSelect callback;
        final Boolean showLoading;

        private select(Activity activity, String dateStart, String dateEnd, Boolean showLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.dateStart = dateStart;
            this.dateEnd = dateEnd;
            this.callback = callback;
            this.showLoading = showLoading;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject jsonObjectParam = new JSONObject();
            try {
                Business businessBean = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                jsonObjectParam.put("hash", businessBean.hash);
                jsonObjectParam.put("date-start", dateStart);
                jsonObjectParam.put("date-end", dateEnd);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // This request passes 5000 to Global.executePost where the other calls in these files
            // pass 3000.
            return Global.executePost(strings[0], jsonObjectParam, 5000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (showLoading) {
                Global.hideLoading();
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                // success false with code 401 goes to noCredential, any other code to error; a
                // reply that isn't JSON or lacks a key read here shows Connect Failed and also
                // calls error.
                if (jsonObject.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(jsonObject.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    if (jsonObject.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoading) {
                Global.showLoading(activity.get(), "", "Loading");
            }
        }

    }

    /**
     * success gets the raw data array; noCredential follows a 401 and error every other failure,
     * including a reply that cannot be parsed.
     */
    public interface CallbackSelect {
        void success(JSONArray jsonArrayList);
        void noCredential();
        void error();
    }

    public interface Callback {
        void success();
        void noCredential();
    }

}
