/*
 * Models a user account parsed from JSON and wraps five server calls on users: list, login,
 * create, update and delete. Each public static method starts its own AsyncTask with the endpoint
 * path. Its doInBackground builds a JSON body whose hash comes from a Business rebuilt from the
 * user JSON in shared preferences, and posts it through Global.executePost. When useLoading is
 * true, onPreExecute and onPostExecute show and hide the loading dialog, and onPostExecute then
 * parses the reply and routes it to the callback. select and login detect credential failures by
 * the response code, while insert, update and delete look for "credential" in the message.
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

public class User {

    @SerializedName("code")
    public String code;
    @SerializedName("owner")
    public String owner;
    @SerializedName("name")
    public String name;
    @SerializedName("pin")
    public String pin;

    /**
     * Returns only name, so a User shown as text displays its name, or null when name is unset.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Leaves all four fields null, unlike the JSON constructor, which fills in defaults.
     */
    public User(){}

    /**
     * Missing keys get defaults: "" for code and name, "123456" for pin and "0" for owner. For
     * example, {"code":"7"} gives name "", pin "123456" and owner "0". If a getString call throws,
     * the catch only logs it, and that field and later ones stay null.
     */
    public User(JSONObject object) {
        try {
            this.code = object.has("code") ? object.getString("code") : "";
            this.name = object.has("name") ? object.getString("name") : "";
            this.pin = object.has("pin") ? object.getString("pin") : "123456";
            this.owner = object.has("owner") ? object.getString("owner") : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface CallbackLogin {
        void success(JSONObject data);
        void error();
        void noCredential();
    }
    public interface CallbackSelect {
        void success(JSONArray data);
        void error();
        void noCredential();
    }
    public interface Callback {
        void success();
        void noCredential();
    }

    /**
     * Each of these wrappers returns immediately. The path passed to execute arrives in
     * doInBackground as params[0], and the callback runs later on the UI thread.
     */
    public static void select(Activity activity, Boolean useLoading, CallbackSelect callback) {
        new select(activity, useLoading, callback).execute("v1/user/select");
    }

    public static void login(Activity activity, String code, String pin, Boolean useLoading, CallbackLogin callback) {
        new login(activity, code, pin, useLoading, callback).execute("v1/user/login");
    }

    public static void insert(Activity activity, String name, String pin, Boolean useLoading, Callback callback) {
        new insert(activity, name, pin, useLoading, callback).execute("v1/user/insert");
    }

    public static void update(Activity activity, String code, String name, String pin, Boolean useLoading, Callback callback) {
        new update(activity, code, name, pin, useLoading, callback).execute("v1/user/update");
    }

    public static void delete(Activity activity, String code, Boolean useLoading, Callback callback) {
        new delete(activity, code, useLoading, callback).execute("v1/user/delete");
    }

    private static class select extends AsyncTask<String, Void, String> {
        /**
         * Weak, so a pending request does not keep a closed Activity alive; get() may return null
         * by the time the reply arrives.
         */
        final WeakReference<Activity> activity;
        final Boolean useLoading;
        final CallbackSelect callback;

        private select(Activity activity, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject data = new JSONObject();
            try {
                // select and login send hashBusiness, while insert, update and delete send hash.
                // If the stored user entry is missing, its "" default fails to parse, the
                // JSONException is only logged, and the body goes out empty.
                data.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hashBusiness);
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

            // Hidden before parsing, so the dialog closes on success, on server failure and on
            // unreadable replies alike.
            if (useLoading) {
                Global.hideLoading();
            }

            try {
                JSONObject jsonObject = new JSONObject(strResponse);
                if (jsonObject.getBoolean(Global.RESPONSE_SUCCESS)) {
                    // The data field must be a JSON array here. Any other shape throws into the
                    // catch, and the caller gets error().
                    callback.success(jsonObject.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    // For example, a reply with code 401 calls noCredential, while a code of 500
                    // or any other value calls error; either way the server message is shown
                    // first.
                    if (jsonObject.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // activity.get() can be null once the Activity has been collected; no snackbar
                // shows then.
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread before doInBackground, so the dialog is up before
            // the request starts.
            if (useLoading) {
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }

    private static class login extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String code, pin;
        final Boolean useLoading;
        final CallbackLogin callback;

        private login(Activity activity, String code, String pin, Boolean useLoading, CallbackLogin callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
            this.pin = pin;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject data = new JSONObject();
            try {
                data.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hashBusiness);
                data.put("code", code);
                data.put("pin", pin);
                // Also sends the stored TOKEN entry, which defaults to "" when none is saved. A
                // missing user entry makes the hash parse throw, which skips this put as well as
                // the code and pin puts.
                data.put("token_firebase", Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TOKEN, ""));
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
                    // Unlike select, login expects an object under the data key and passes it to
                    // success unchanged.
                    callback.success(jsonObject.getJSONObject(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    // Same routing as select: 401 means noCredential and anything else means
                    // error, and a parse failure below also ends in error.
                    if (jsonObject.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) {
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

    /**
     * A separate nested class from Support's insert, posting to its own endpoint with a name and
     * pin.
     */
    private static class insert extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String name, pin;
        final Boolean useLoading;
        final Callback callback;

        private insert(Activity activity, String name, String pin, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.name = name;
            this.pin = pin;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject data = new JSONObject();
            try {
                // name and pin join the body only after the hash, so if the hash step throws,
                // neither is sent.
                data.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                data.put("name", name);
                data.put("pin", pin);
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
                    // Callback has no error method, so only success and credential failures reach
                    // the caller from insert, update and delete.
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    // Routes on the message text rather than the code. A failed reply whose
                    // message includes "credential" calls noCredential after the snackbar; any
                    // other failed reply shows the snackbar only.
                    if (Global.contains(jsonObject.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    }
                }
            } catch (Exception e) {
                // A reply that is not JSON, or that lacks a key read above, lands here, and the
                // caller hears nothing back.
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

    private static class update extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String code, name, pin;
        final Boolean useLoading;
        final Callback callback;

        private update(Activity activity, String code, String name, String pin, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
            this.name = name;
            this.pin = pin;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject data = new JSONObject();
            try {
                // code selects the user to change. A null name or pin leaves that key out of the
                // body, since JSONObject.put with a null value removes the key.
                data.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                data.put("code", code);
                data.put("name", name);
                data.put("pin", pin);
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
                // success takes no arguments, so whatever data the server returns is ignored.
                if (jsonObject.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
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

    private static class delete extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String code;
        final Boolean useLoading;
        final Callback callback;

        private delete(Activity activity, String code, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject data = new JSONObject();
            try {
                // Only the hash and the code of the user to remove are sent.
                data.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                data.put("code", code);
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
                    // Same handling as insert and update: success, noCredential on a "credential"
                    // message, or a snackbar alone.
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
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

            // useLoading is final, so the dialog shown here is the one hidden in onPostExecute.
            if (useLoading) {
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }
}
