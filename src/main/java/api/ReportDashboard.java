/*
 * Models the dashboard summary: transaction and nominal strings plus a list of Graph points, each
 * holding a date and a nominal. The constructor fills these from a JSON object. select() posts the
 * stored business hash and today's date to the dashboard report endpoint from a background task.
 * On the UI thread, the data object goes to CallbackSelect.success; on failure, the server message
 * is shown and noCredential() or error() is called.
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

public class ReportDashboard {

    @SerializedName("transaction")
    public String transaction;
    @SerializedName("nominal")
    public String nominal;
    @SerializedName("graph")
    public ArrayList<Graph> graph;

    public ReportDashboard(JSONObject data) {
        try {
            // Missing counts default to "0", not to an empty string.
            this.transaction = data.has("transaction") ? data.getString("transaction") : "0";
            this.nominal = data.has("nominal") ? data.getString("nominal") : "0";
            // Unlike the two fields above, "graph" has no has() check. If the key is missing, this
            // line throws and graph stays null, while transaction and nominal are already set. If
            // an element fails later in the loop, graph keeps only the points added before it.
            JSONArray results = data.getJSONArray("graph");
            this.graph = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                this.graph.add(new Graph(results.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void select(Activity activity, Boolean useLoading, CallbackSelect callback) {
        new select(activity, useLoading, callback).execute("v1/report/dashboard");
    }

    /**
     * Unlike CallbackSelect, this interface has no data parameter and no error(); select() takes
     * CallbackSelect.
     */
    public interface Callback {
        void success();

        void noCredential();
    }

    public interface CallbackSelect {
        void success(JSONObject data);

        void noCredential();

        void error();
    }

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
                // If the stored user cannot be parsed, the exception skips both puts below, so the
                // request body is empty and carries no date.
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                body.put("hash", business.hash);
                // The date is read on the background thread when the request runs, so the request
                // asks for the device's current day.
                body.put("date", Global.getCurrentDate(Global.DATETIME_DATE_DATABASE));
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
                    callback.success(data.getJSONObject(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), data.getString(Global.RESPONSE_MESSAGE));
                    // The failure branch is chosen by the message text: noCredential() when
                    // Global.contains finds "credential" in it, and error() otherwise. The
                    // response code is not checked.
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

    public static class Graph {
        @SerializedName("date")
        public String date;
        @SerializedName("nominal")
        public String nominal;

        public Graph(String date, String nominal) {
            this.date = date;
            this.nominal = nominal;
        }

        /**
         * Package-private, unlike the two-argument constructor. A missing date becomes "" and a
         * missing nominal becomes "0".
         */
        Graph(JSONObject data) {
            try {
                this.date = data.has("date") ? data.getString("date") : "";
                this.nominal = data.has("nominal") ? data.getString("nominal") : "0";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
