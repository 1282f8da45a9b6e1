/*
 * Holds the business feature settings returned by the feature endpoint. select posts the stored
 * user's hash and wraps the reply's data object in a Feature for CallbackSelect. On failure it
 * shows a snackbar and calls noCredential or error, depending on whether the message contains
 * "credential".
 */
package api;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import static id.alrotix.crm.Global.*;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class Feature {
    @SerializedName("user") public String user;
    @SerializedName("qris") public String qris;

    public interface CallbackSelect {
        void success(Feature data);
        void noCredential();
        void error();
    }

    public static void select(Activity activity, Boolean useLoading, final CallbackSelect callback) {
        new select(activity, useLoading, callback).execute("v1/business/feature");
    }

    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final Boolean useLoading;

        private select(Activity activity, Boolean useLoading, final CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.useLoading = useLoading;
            this.callback = callback;
        }

        @Override protected String doInBackground(String... args) {
            JSONObject param = new JSONObject();
            try {
                // If no user is stored, parsing "" throws, the catch only logs it, and the post
                // goes out with an empty body.
                param.put("hash", new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, ""))).hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return executePost(args[0], param, 3000);
        }

        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideLoading();

            try {
                JSONObject json = new JSONObject(result);
                if (json.getBoolean(RESPONSE_SUCCESS)) {
                    // A success reply whose data is missing or not an object throws and falls to
                    // the catch, so the caller gets error() instead of a Feature.
                    callback.success(new Feature(json.getJSONObject(RESPONSE_DATA)));
                } else {
                    showSnackbar(activity.get(), json.getString(RESPONSE_MESSAGE));
                    // Credentials are judged by the message text, not by a response code.
                    if (contains(json.getString(RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) {
                showLoading(activity.get(), "", "Loading");
            }
        }
    }

    /**
     * Absent keys fall back to "2" for user and "0" for qris rather than to "", while a key that
     * is present is kept as its String value.
     */
    public Feature(JSONObject data) {
        try {
            this.user   = data.has("user") ? data.getString("user") : "2";
            this.qris   = data.has("qris") ? data.getString("qris") : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
