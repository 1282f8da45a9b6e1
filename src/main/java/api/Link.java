/*
 * Represents one link record with code, name, link, color and color_text, and sends the server
 * calls that list, add, change and remove such records. Each public static method builds a fresh
 * AsyncTask holding its arguments and executes it with the endpoint path, which the task reads
 * back as strings[0]. On the background thread a task reads the stored user JSON from shared
 * preferences, takes its hash through Business and posts the hash with its own fields. Back on the
 * UI thread it hides the optional loading dialog, parses the reply and reports to the caller's
 * callback, after onPreExecute first showed that dialog when showLoading is true.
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
public class Link {

    @SerializedName("code")
    public String code;
    @SerializedName("name")
    public String name;
    @SerializedName("link")
    public String link;
    @SerializedName("color")
    public String color;
    /**
     * Gson maps the JSON key color_text to this field through the annotation; the JSONObject
     * constructor below reads the same key by hand, so both paths fill the same fields.
     */
    @SerializedName("color_text")
    public String colorText;

    /**
     * Gives the name as the text form of a Link, so anything that prints or concatenates a Link
     * shows its name; on an instance from the empty constructor that is null.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Leaves every field null; Gson can use it to create an instance before filling fields by
     * their serialized names.
     */
    public Link() {

    }

    /**
     * Reads each key only when present and otherwise stores an empty string, so {"name":"Home"}
     * gives name "Home" and an empty code, link, color and colorText. If getString throws, the
     * exception is printed and not rethrown: fields assigned before the failing key keep their
     * values and those after it stay null.
     */
    public Link(JSONObject jsonObject) {
        try {
            code = jsonObject.has("code") ? jsonObject.getString("code") : "";
            name = jsonObject.has("name") ? jsonObject.getString("name") : "";
            link = jsonObject.has("link") ? jsonObject.getString("link") : "";
            color = jsonObject.has("color") ? jsonObject.getString("color") : "";
            colorText = jsonObject.has("color_text") ? jsonObject.getString("color_text") : "";
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists links through v1/link/select. A new task is created per call because an AsyncTask
     * instance can run only once; showLoading must not be null, since the task unboxes it in
     * onPreExecute and onPostExecute.
     */
    public static void select(Activity activity, Boolean showLoading, CallbackSelect callback) {
        new select(activity, showLoading, callback).execute("v1/link/select");
    }

    /**
     * Adds a link through v1/link/insert with the given name, link, color and text color; the
     * reply is read only for its success flag and message, so the Callback learns just success or
     * a credential problem.
     */
    public static void insert(Activity activity, String name, String link, String color, String colorText, Boolean showLoading, Callback callback) {
        new insert(activity, name, link, color, colorText, showLoading, callback).execute("v1/link/insert");
    }

    /**
     * Changes the link whose code is given, sending the same fields as insert plus code to
     * v1/link/update.
     */
    public static void update(Activity activity, String code, String name, String link, String color, String colorText, Boolean showLoading, Callback callback) {
        new update(activity, code, name, link, color, colorText, showLoading, callback).execute("v1/link/update");
    }

    /**
     * Removes the link with the given code through v1/link/delete; only the hash and code are
     * posted.
     */
    public static void delete(Activity activity, String code, Boolean showLoading, Callback callback) {
        new delete(activity, code, showLoading, callback).execute("v1/link/delete");
    }

    /**
     * The Activity is held weakly so a pending request does not keep it alive; activity.get() may
     * return null once it is gone, and its snackbar then shows nothing.
     */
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
            // Built before the try so that, if reading the user fails, the request still goes out
            // with whatever keys were put before the failure; a stored user that is not JSON, such
            // as an empty string, makes the JSONObject constructor throw, so neither hash nor
            // default is sent.
            JSONObject jsonObjectParam = new JSONObject();
            try {
                Business businessBean = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                jsonObjectParam.put("hash", businessBean.hash);
                jsonObjectParam.put("default", "0");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // The path, the parameters and 3000 go to Global.executePost; the string it returns
            // becomes result in onPostExecute.
            return Global.executePost(strings[0], jsonObjectParam, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hiding comes before parsing so the dialog is dismissed on every outcome, including
            // the exception path below.
            if (showLoading) {
                Global.hideLoading();
            }
            try {
                // A reply whose RESPONSE_SUCCESS value is true passes its RESPONSE_DATA array to
                // success; false shows the RESPONSE_MESSAGE text and then picks the callback by
                // RESPONSE_CODE.
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(jsonObject.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    // A code of 401 goes to noCredential, any other code to error. If the code key
                    // is missing, getInt throws after the message snackbar, and the catch below
                    // shows Connect Failed and calls error.
                    if (jsonObject.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception ex) {
                // Reached when result is null or not JSON, a key read above is missing or of the
                // wrong type, or a callback throws; the user sees Connect Failed and error is
                // called.
                ex.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoading) {
                // Runs on the UI thread before doInBackground; the empty string and Loading are
                // passed as the dialog's two text arguments.
                Global.showLoading(activity.get(), "", "Loading");
            }
        }

    }

    /**
     * Same flow as select but posts name, link, color and color_text, and its Callback has no
     * error method.
     */
    private static class insert extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final Callback callback;
        final String name;
        final String link;
        final String color;
        final String colorText;
        final Boolean showLoading;

        private insert(Activity activity, String name, String link, String color, String colorText, Boolean showLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.showLoading = showLoading;
            this.name = name;
            this.link = link;
            this.color = color;
            this.colorText = colorText;
        }

        protected String doInBackground(String... strings) {
            JSONObject jsonObjectParam = new JSONObject();
            try {
                Business businessBean = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                jsonObjectParam.put("hash", businessBean.hash);
                jsonObjectParam.put("name", name);
                jsonObjectParam.put("link", link);
                jsonObjectParam.put("color", color);
                jsonObjectParam.put("color_text", colorText);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return Global.executePost(strings[0], jsonObjectParam, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (showLoading) {
                Global.hideLoading();
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    // Credential problems are detected by the message text containing credential
                    // rather than by response code; when it doesn't, no callback fires and the
                    // user sees only the snackbar.
                    if (Global.contains(jsonObject.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    }
                }
            } catch (Exception ex) {
                // On a parse or key failure only the Connect Failed snackbar is shown; the
                // caller's Callback is not called.
                ex.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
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
     * Matches insert except that it also posts code, which names the record to change.
     */
    private static class update extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final Callback callback;
        final String code;
        final String name;
        final String link;
        final String color;
        final String colorText;
        final Boolean showLoading;

        private update(Activity activity, String code, String name, String link, String color, String colorText, Boolean showLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.showLoading = showLoading;
            this.code = code;
            this.name = name;
            this.link = link;
            this.color = color;
            this.colorText = colorText;
        }

        protected String doInBackground(String... strings) {
            JSONObject jsonObjectParam = new JSONObject();
            try {
                Business businessBean = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                jsonObjectParam.put("hash", businessBean.hash);
                jsonObjectParam.put("code", code);
                jsonObjectParam.put("name", name);
                jsonObjectParam.put("link", link);
                jsonObjectParam.put("color", color);
                jsonObjectParam.put("color_text", colorText);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return Global.executePost(strings[0], jsonObjectParam, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (showLoading) {
                Global.hideLoading();
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(jsonObject.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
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
     * Posts only hash and code; reply handling matches insert and update.
     */
    private static class delete extends AsyncTask<String, Void, String> {

        final WeakReference<Activity> activity;
        final Callback callback;
        final String code;
        final Boolean showLoading;

        private delete(Activity activity, String code, Boolean showLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.showLoading = showLoading;
            this.code = code;
        }

        protected String doInBackground(String... strings) {
            JSONObject jsonObjectParam = new JSONObject();
            try {
                Business businessBean = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                jsonObjectParam.put("hash", businessBean.hash);
                jsonObjectParam.put("code", code);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return Global.executePost(strings[0], jsonObjectParam, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (showLoading) {
                Global.hideLoading();
            }
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), jsonObject.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(jsonObject.getString(Global.RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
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
     * Used by select: success receives the raw data array, whose elements the caller can turn into
     * Link objects with the JSONObject constructor; noCredential follows a 401 and error covers
     * every other failure.
     */
    public interface CallbackSelect {
        void success(JSONArray jsonArrayList);
        void noCredential();
        void error();
    }

    /**
     * Used by insert, update and delete; a failure whose message lacks credential reaches neither
     * method.
     */
    public interface Callback {
        void success();
        void noCredential();
    }

}
