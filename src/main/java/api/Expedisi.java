/*
 * Holds one courier option and fetches the full courier list from the rajaongkir courier_complete
 * endpoint. select posts only the stored user's hash, then passes the reply's data array to
 * CallbackSelect or reports a failure. Each array element can be turned into an Expedisi by the
 * constructor.
 */
package api;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import static id.alrotix.crm.Global.*;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Expedisi {
    @SerializedName("code") public String code;
    @SerializedName("name") public String name;
    @SerializedName("check") public String check;

    /**
     * The name alone is the text form of an option.
     */
    @Override public String toString() { return name; }

    public interface CallbackSelect {
        void success(JSONArray data);
        void noCredential();
        void error();
    }

    public interface Callback {
        void success();
        void noCredential();
    }

    public static void select(Activity activity, Boolean useLoading, final CallbackSelect callback) {
        new select(activity, useLoading, callback).execute("v1/rajaongkir/courier_complete");
    }

    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final Boolean useLoading;

        private select(Activity activity, Boolean useLoading, final CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
        }

        @Override protected String doInBackground(String... args) {
            JSONObject param = new JSONObject();
            try {
                // With no stored user, parsing "" throws, the catch only logs it, and the post
                // goes out with an empty body.
                param.put("hash", new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, ""))).hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return executePost(args[0], param, 3000);
        }

        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (useLoading) {
                hideLoading();
            }

            try {
                JSONObject json = new JSONObject(result);
                if (json.getBoolean(RESPONSE_SUCCESS)) {
                    // Unlike the customer list, a success reply without a data array throws here,
                    // so the caller gets error() and a "Connect Failed" snackbar.
                    callback.success(json.getJSONArray(RESPONSE_DATA));
                } else {
                    showSnackbar(activity.get(), json.getString(RESPONSE_MESSAGE));
                    // Credentials are judged by the reply's code field equalling 401, not by the
                    // message text. If the code field is missing, getInt throws after the message
                    // snackbar, and the catch then shows "Connect Failed" and calls error().
                    if (json.getInt(RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) {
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
     * check defaults to "0" when absent, while code and name default to "".
     */
    public Expedisi(JSONObject data) {
        try {
            this.code   = data.has("code") ? data.getString("code") : "";
            this.name   = data.has("name") ? data.getString("name") : "";
            this.check  = data.has("check") ? data.getString("check") : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
