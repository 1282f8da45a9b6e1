/*
 * Models a receipt's five header and five footer text lines and fetches them from the server.
 * Receipt(JSONObject) copies each line from a JSON object. select() starts a background task that
 * posts the stored business hash to the receipt endpoint. Back on the UI thread, the task hands
 * the response's data object to CallbackSelect.success, or shows a snackbar and calls
 * noCredential() or error(). When requested, a loading dialog is shown before the request and
 * hidden before any callback runs.
 */
package api;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import id.alrotix.crm.Global;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {

    @SerializedName("header_1")
    public String header1;
    @SerializedName("header_2")
    public String header2;
    @SerializedName("header_3")
    public String header3;
    @SerializedName("header_4")
    public String header4;
    @SerializedName("header_5")
    public String header5;
    @SerializedName("footer_1")
    public String footer1;
    @SerializedName("footer_2")
    public String footer2;
    @SerializedName("footer_3")
    public String footer3;
    @SerializedName("footer_4")
    public String footer4;
    @SerializedName("footer_5")
    public String footer5;

    /**
     * Keys are read in order, and a missing key gives an empty string. If a read throws, every
     * field after it stays null. Example: {"header_1":"Shop"} gives header1 "Shop" and "" for the
     * other nine fields.
     */
    public Receipt(JSONObject data) {
        try {
            this.header1 = data.has("header_1") ? data.getString("header_1") : "";
            this.header2 = data.has("header_2") ? data.getString("header_2") : "";
            this.header3 = data.has("header_3") ? data.getString("header_3") : "";
            this.header4 = data.has("header_4") ? data.getString("header_4") : "";
            this.header5 = data.has("header_5") ? data.getString("header_5") : "";

            this.footer1 = data.has("footer_1") ? data.getString("footer_1") : "";
            this.footer2 = data.has("footer_2") ? data.getString("footer_2") : "";
            this.footer3 = data.has("footer_3") ? data.getString("footer_3") : "";
            this.footer4 = data.has("footer_4") ? data.getString("footer_4") : "";
            this.footer5 = data.has("footer_5") ? data.getString("footer_5") : "";

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The endpoint path passed to execute() arrives in doInBackground as strings[0]. useLoading
     * must not be null, because it is unboxed in both onPreExecute and onPostExecute.
     */
    public static void select(Activity activity, Boolean useLoading, CallbackSelect callback) {
        new select(activity, useLoading, callback).execute("v1/receipt/select");
    }

    public interface CallbackSelect {
        void success(JSONObject data);

        void noCredential();

        void error();
    }

    /**
     * Holds the Activity only through a WeakReference, so a pending request does not keep it
     * alive. For the same reason, activity.get() may return null once the response arrives.
     */
    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Boolean useLoading;
        final CallbackSelect callback;

        private select(Activity activity, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject body = new JSONObject();
            try {
                // When no user is stored, the default "" cannot be parsed as JSON. The
                // JSONException is caught and the request still goes out, with no "hash" in the
                // body.
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                body.put("hash", business.hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(strings[0], body, 5000);
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            // Hidden before parsing, so the dialog closes on the success path and on every failure
            // path.
            if (useLoading)
                Global.hideLoading();

            try {
                // A null or malformed response, a missing field, or a data value that is not an
                // object all throw here or below, so they land in the catch block.
                JSONObject data = new JSONObject(json);

                if (data.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(data.getJSONObject(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), data.getString(Global.RESPONSE_MESSAGE));
                    // The response code decides the branch: 401 leads to noCredential() and any
                    // other code to error(). If the code field is missing, getInt throws, so
                    // "Connect Failed" is shown after the server message and error() is called.
                    if (data.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the Activity has been collected, activity.get() is null and no snackbar
                // shows.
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
