/*
 * Models a support question parsed from JSON and sends new questions to the server. insert starts
 * a background task that rebuilds a Business from the user JSON stored in shared preferences and
 * posts its hash with the question to the endpoint path. On the UI thread it then hides any
 * loading dialog and either hands the response data string to the callback or shows the server
 * message.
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

public class Support {

    @SerializedName("code")
    public String code;
    @SerializedName("question")
    public String question;
    @SerializedName("date")
    public String date;

    /**
     * Absent keys become empty strings. If a getString call throws, the catch only logs it, so
     * that field and any later ones stay null.
     */
    public Support(JSONObject object) {
        try {
            this.code = object.has("code") ? object.getString("code") : "";
            this.question = object.has("question") ? object.getString("question") : "";
            this.date = object.has("date") ? object.getString("date") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public interface CallbackSelect {
        void success(JSONArray data);
        void error();
        void noCredential();
    }
    public interface Callback {
        void success(String data);
        void noCredential();
    }

    /**
     * Returns at once. The endpoint path travels through execute as params[0], and the callback
     * fires later on the UI thread.
     */
    public static void insert(Activity activity, String question, Boolean useLoading, Callback callback) {
        new insert(activity, question, useLoading, callback).execute("v1/support/insert");
    }

    private static class insert extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String question;
        final Boolean useLoading;
        final Callback callback;

        private insert(Activity activity, String question, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.question = question;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject data = new JSONObject();
            try {
                // Both puts share one try. If the stored user entry is missing, its "" default
                // fails to parse and the post is sent without hash or question.
                data.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                data.put("question", question);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(
                    params[0],
                    data,
                    3000
            );
        }

        @Override
        protected void onPostExecute(String strResponse) {
            super.onPostExecute(strResponse);

            if (useLoading) {
                Global.hideLoading();
            }

            try {
                JSONObject jsonObject = new JSONObject(strResponse);
                if (jsonObject.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(jsonObject.getString(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    // Only a message holding "credential" reaches the callback. Other failures,
                    // and the catch below, just show a snackbar.
                    if (Global.contains(jsonObject.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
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

            if (useLoading) {
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }
}
