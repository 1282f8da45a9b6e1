/*
 * Holds the two summary values withdraw_pending and saldo and sends two calls: select reads them
 * from v1/online/mutation_header and withdraw posts to v1/online/withdraw. Each call runs a fresh
 * AsyncTask that posts only the stored user's hash, built off the UI thread from the
 * shared-preference user JSON, then parses the reply on the UI thread. select turns the first
 * element of the data array into a MutationHeader for its callback, while withdraw reports only
 * the outcome.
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

@SuppressWarnings("unused")
public class MutationHeader {

    @SerializedName("withdraw_pending")
    public String withdrawPending;
    @SerializedName("saldo")
    public String saldo;

    /**
     * Absent keys become empty strings, so {"saldo":"1000"} gives saldo "1000" and withdrawPending
     * ""; a JSONException is printed and leaves the later field null.
     */
    public MutationHeader(JSONObject jsonObject) {
        try {
            withdrawPending = jsonObject.has("withdraw_pending") ? jsonObject.getString("withdraw_pending") : "";
            saldo = jsonObject.has("saldo") ? jsonObject.getString("saldo") : "";
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public static void select(Activity activity, Boolean showLoading, CallbackSelect callback) {
        new select(activity, showLoading, callback).execute("v1/online/mutation_header");
    }

    /**
     * withdraw sends no amount, only the hash; the reply's success flag and code decide the
     * callback.
     */
    public static void withdraw(Activity activity, Boolean showLoading, Callback callback) {
        new withdraw(activity, showLoading, callback).execute("v1/online/withdraw");
    }

    private static class select extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final Boolean showLoading;

        private select(Activity activity, Boolean showLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.showLoading = showLoading;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject jsonObjectParam = new JSONObject();
            try {
                Business businessBean = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                jsonObjectParam.put("hash", businessBean.hash);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return Global.executePost(strings[0], jsonObjectParam, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Called whether or not showLoading was set, unlike the Link and Mutation tasks, which
            // hide only when they showed.
            Global.hideLoading();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean(Global.RESPONSE_SUCCESS)) {
                    // Only element 0 of the data array is used; an empty array makes
                    // getJSONObject(0) throw, which lands in the catch and calls error after
                    // Connect Failed.
                    callback.success(new MutationHeader(jsonObject.getJSONArray(Global.RESPONSE_DATA).getJSONObject(0)));
                } else {
                    // CallbackSelect has no noCredential, so a 401 is reported through error like
                    // any other failure.
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    callback.error();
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

    private static class withdraw extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final Boolean showLoading;
        final Callback callback;

        private withdraw(Activity activity, Boolean showLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.showLoading = showLoading;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject jsonObjectParam = new JSONObject();
            try {
                Business businessBean = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                jsonObjectParam.put("hash", businessBean.hash);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return Global.executePost(strings[0], jsonObjectParam, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // As in select, the dialog is hidden even when showLoading was false.
            Global.hideLoading();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    // A 401 goes to noCredential, any other failure to error.
                    if (jsonObject.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) callback.noCredential();
                    else callback.error();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A reply that can't be parsed, or lacks the code key on a failure, ends here and
                // calls error.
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
     * Unlike the other callbacks, success receives one parsed MutationHeader rather than a raw
     * array.
     */
    public interface CallbackSelect {
        void success(MutationHeader mutationHeader);
        void error();
    }

    /**
     * noCredential follows a 401 reply; error covers other failures and parse errors.
     */
    public interface Callback {
        void success();
        void noCredential();
        void error();
    }

}
