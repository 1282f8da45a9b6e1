/*
 * Broadcast is a parsed broadcast record, and its static methods start one background request per
 * server action: select, insert, add detail, update, delete and mark sent. Each action is a nested
 * task. It shows an optional loading indicator, builds a JSON body on a worker thread starting
 * with the business hash from the stored user, and posts it through Global.executePost. It then
 * parses the reply on the main thread and reports through a callback. Every static method returns
 * immediately, and results arrive only through the callback.
 */
package api;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import id.alrotix.crm.Global;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public fields are filled by the JSONObject constructor below. The SerializedName annotations
 * name the same keys for Gson mapping.
 */
public class Broadcast {
    @SerializedName("code") public String code;
    @SerializedName("message") public String message;
    @SerializedName("date") public String date;
    @SerializedName("fix") public Boolean fix;

    /**
     * Returns the message, so anything that displays a Broadcast through toString shows its text.
     */
    @Override
    public String toString() {
        return message;
    }

    /**
     * A missing key becomes an empty string, and fix is always false whatever the JSON holds. For
     * example, {"code":"B1"} yields code "B1", message "", date "" and fix false.
     */
    public Broadcast (JSONObject objectBroadcast){
        try {
            this.code = objectBroadcast.has("code") ? objectBroadcast.getString("code") : "";
            this.message = objectBroadcast.has("message") ? objectBroadcast.getString("message") : "";
            this.date = objectBroadcast.has("date") ? objectBroadcast.getString("date") : "";
            this.fix = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The endpoint path is passed to execute and reaches doInBackground as apiName[0]. The same
     * pattern is used by every static method below.
     */
    public static void select(Activity activity, Boolean loading, Broadcast.CallbackSelect callback) {
        new Broadcast.select(activity, loading, callback).execute("v1/broadcast/select");
    }

    public static void insert(Activity activity, String message, ArrayList<String> customer, Boolean loading, Broadcast.Callback callback) {
        new Broadcast.insert(activity, message, customer, loading, callback).execute("v1/broadcast/insert");
    }

    /**
     * The code argument is forwarded to the task, which posts it under the key "broadcast" rather
     * than "code".
     */
    public static void addDetail(Activity activity, String code, String message, ArrayList<String> customer, Boolean loading, Broadcast.Callback callback) {
        new Broadcast.addDetail(activity,code, message, customer, loading, callback).execute("v1/broadcast/add_detail");
    }

    public static void update(Activity activity, String code, String message, Boolean loading, Broadcast.Callback callback) {
        new Broadcast.update(activity,code, message, loading, callback).execute("v1/broadcast/update");
    }

    public static void delete(Activity activity, String code, Boolean loading, Broadcast.Callback callback) {
        new Broadcast.delete(activity,code, loading, callback).execute("v1/broadcast/delete");
    }

    public static void sent(Activity activity, String code, Boolean loading, Broadcast.Callback callback) {
        new Broadcast.sent(activity,code, loading, callback).execute("v1/broadcast/detail_sent");
    }

    /**
     * Marks a broadcast as sent. It posts the hash and the broadcast code to the detail_sent
     * endpoint and reports plain success or a credential problem.
     */
    private static class sent extends AsyncTask<String, Void, String> {
        /**
         * A weak reference keeps the task from holding the activity reachable. get() may return
         * null if the activity has been collected before the reply arrives.
         */
        final WeakReference<Activity> activity;
        final Broadcast.Callback callback;
        final Boolean useLoading;
        final String code;

        private sent(Activity activity, String code, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
        }

        @Override
        protected String doInBackground(String... apiName) {
            JSONObject objectJson = new JSONObject();
            try {
                // The stored user JSON is parsed on every request. If that string is empty or not
                // valid JSON, the JSONException is caught and the body is posted without a hash.
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))) ;
                objectJson.put("hash", business.hash);
                objectJson.put("code", this.code);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returns the raw reply text unparsed, and onPostExecute turns it into a JSONObject.
            return Global.executePost(apiName[0], objectJson,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread. The loading indicator is hidden before
            // parsing, so it closes on the success path, the error path and the exception path
            // alike.
            super.onPostExecute(result);
            if(this.useLoading) Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                // Reads the flag named by Global.RESPONSE_SUCCESS. When it is true, success() is
                // the only callback made and no message is shown.
                if(response.getBoolean(Global.RESPONSE_SUCCESS)) this.callback.success();
                else {
                    Global.showSnackbar(this.activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    // A failure always shows the server message. For example, a false flag with
                    // the message "Invalid credential" shows a snackbar and then calls
                    // noCredential(), provided Global.contains finds "credential" in it. Any other
                    // message only shows the snackbar.
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE),"credential")) this.callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(this.activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground. The indicator is shown only when
            // useLoading is true, and onPostExecute hides it under the same condition.
            if(this.useLoading) Global.showLoading(this.activity.get(), "","Loading");
        }
    }

    /**
     * Deletes a broadcast. The body and reply handling are the same as in sent, only the endpoint
     * differs.
     */
    private static class delete extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Broadcast.Callback callback;
        final Boolean useLoading;
        final String code;

        private delete(Activity activity, String code, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
        }

        @Override
        protected String doInBackground(String... apiName) {
            JSONObject objectJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))) ;
                objectJson.put("hash", business.hash);
                objectJson.put("code", this.code);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(apiName[0], objectJson,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(this.useLoading) Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if(response.getBoolean(Global.RESPONSE_SUCCESS)) this.callback.success();
                else {
                    Global.showSnackbar(this.activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE),"credential")) this.callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(this.activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(this.useLoading) Global.showLoading(this.activity.get(), "","Loading");
        }
    }

    /**
     * Changes the text of an existing broadcast. It posts the hash, the code and the new message,
     * and handles the reply the same way as sent.
     */
    private static class update extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Broadcast.Callback callback;
        final Boolean useLoading;
        final String message;
        final String code;

        private update(Activity activity, String code, String message, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
            this.message = message;
        }

        @Override
        protected String doInBackground(String... apiName) {
            JSONObject objectJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))) ;
                objectJson.put("hash", business.hash);
                objectJson.put("code", this.code);
                objectJson.put("message", this.message);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(apiName[0], objectJson,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(this.useLoading) Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if(response.getBoolean(Global.RESPONSE_SUCCESS)) this.callback.success();
                else {
                    Global.showSnackbar(this.activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE),"credential")) this.callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(this.activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(this.useLoading) Global.showLoading(this.activity.get(), "","Loading");
        }
    }

    /**
     * Adds recipients and a message to an existing broadcast, identified by the broadcast field.
     */
    private static class addDetail extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Broadcast.Callback callback;
        final Boolean useLoading;
        final String broadcast;
        final String message;
        final ArrayList<String> customers;

        /**
         * The argument order (broadcast, message, customers) matches the call in the static
         * addDetail, where the broadcast code comes first.
         */
        private addDetail(Activity activity,String broadcast, String message, ArrayList<String> customers, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.customers = customers;
            this.message = message;
            this.broadcast = broadcast;
        }

        @Override
        protected String doInBackground(String... apiName) {
            JSONObject objectJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))) ;
                objectJson.put("hash", business.hash);
                // Wrapped, so the ids go out as a JSON array.
                objectJson.put("customer", new JSONArray(this.customers));
                objectJson.put("message", this.message);
                objectJson.put("broadcast", this.broadcast);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(apiName[0], objectJson,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(this.useLoading) Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if(response.getBoolean(Global.RESPONSE_SUCCESS)) this.callback.success();
                else {
                    Global.showSnackbar(this.activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE),"credential")) this.callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(this.activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(this.useLoading) Global.showLoading(this.activity.get(), "","Loading");
        }
    }

    /**
     * Creates a new broadcast with a message and a list of customer ids. It sends no code, and the
     * reply only signals success or a credential problem.
     */
    private static class insert extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Broadcast.Callback callback;
        final Boolean useLoading;
        final String message;
        final ArrayList<String> customers;

        private insert(Activity activity, String message, ArrayList<String> customers, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.customers = customers;
            this.message = message;
        }

        @Override
        protected String doInBackground(String... apiName) {
            JSONObject objectJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))) ;
                objectJson.put("hash", business.hash);
                // Wrapped, so the ids go out as a JSON array.
                objectJson.put("customer", new JSONArray(this.customers));
                objectJson.put("message", this.message);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(apiName[0], objectJson,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(this.useLoading) Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                if(response.getBoolean(Global.RESPONSE_SUCCESS)) this.callback.success();
                else {
                    Global.showSnackbar(this.activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE),"credential")) this.callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(this.activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(this.useLoading) Global.showLoading(this.activity.get(), "","Loading");
        }
    }

    /**
     * Fetches the broadcast list. It differs from the other tasks in three ways: it passes the
     * data array to success, it checks the numeric response code instead of the message text, and
     * it calls error() on failures.
     */
    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final Boolean useLoading;

        private select(Activity activity, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
        }

        @Override
        protected String doInBackground(String... apiName) {
            JSONObject objectJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))) ;
                objectJson.put("hash", business.hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(apiName[0], objectJson,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(this.useLoading) Global.hideLoading();
            try {
                JSONObject response = new JSONObject(result);
                // The array under Global.RESPONSE_DATA is handed over unparsed, so the caller
                // builds Broadcast objects from it. A missing array throws and falls into the
                // catch below.
                if(response.getBoolean(Global.RESPONSE_SUCCESS)) this.callback.success(response.getJSONArray(Global.RESPONSE_DATA));
                else {
                    Global.showSnackbar(this.activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    // For example, a false success flag with code 401 (HTTP_UNAUTHORIZED) calls
                    // noCredential(), while code 500 calls error(). The snackbar is shown in both
                    // cases.
                    if(response.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) this.callback.noCredential();
                    else this.callback.error();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(this.activity.get(), "Connect Failed");
                // The exception path also calls error(), so a caller waiting on this request
                // always gets one of the three callbacks.
                this.callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(this.useLoading) Global.showLoading(this.activity.get(), "","Loading");
        }
    }

    /**
     * Used by every action except select. Failures other than credential ones produce only a
     * snackbar.
     */
    public interface Callback {
        void success();
        void noCredential();
    }

    /**
     * Each select request ends in exactly one of these methods, unless the callback itself throws
     * inside the try.
     */
    public interface CallbackSelect {
        void success(JSONArray items);
        void error();
        void noCredential();
    }
}
