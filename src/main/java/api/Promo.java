/*
 * Models a promotion record and wraps four server calls on it: select, insert, update and delete.
 * Each static method builds a private AsyncTask and runs it with its endpoint path. The task shows
 * a loading dialog on the UI thread when asked. It then posts a JSON body carrying the hash of the
 * business record stored in shared preferences plus its own fields, parses the reply and reports
 * through a callback. Replies are read as a JSON object with success, message, code and data keys
 * named by Global constants. Select reports through CallbackSelect and the three write calls
 * through Callback, and the two differ in how failures reach the caller.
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

public class Promo {
    /**
     * These names map the fields to the server's snake_case keys for Gson; the JSONObject
     * constructor below reads the same keys by hand and does not use these annotations.
     */
    @SerializedName("code")
    public String code       ;
    @SerializedName("alias")
    public String alias      ;
    @SerializedName("name")
    public String name       ;
    @SerializedName("type")
    public String type       ;
    @SerializedName("value")
    public String value      ;
    @SerializedName("minimum_spend")
    public String minimumSpend;
    @SerializedName("maximum_promo")
    public String maximumPromo;
    @SerializedName("online")
    public String online     ;
    @SerializedName("store")
    public String store      ;

    /**
     * Returns only the name, so any code that turns a Promo into text shows its name; this is null
     * if parsing stopped before name was set.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Every field is read as a string, with a default when the key is absent: empty for code,
     * alias and name, "0" for type, value, minimum spend and maximum promo, and "1" for online and
     * store. For example {"name":"Promo A"} gives code "", type "0" and online "1".
     */
    public Promo(JSONObject source) {
        try {
            code        = source.has("code")        ? source.getString("code")        : "";
            alias       = source.has("alias")       ? source.getString("alias")       : "";
            name        = source.has("name")        ? source.getString("name")        : "";
            type        = source.has("type")        ? source.getString("type")        : "0";
            value       = source.has("value")       ? source.getString("value")       : "0";
            minimumSpend= source.has("minimum_spend")? source.getString("minimum_spend"): "0";
            maximumPromo= source.has("maximum_promo")? source.getString("maximum_promo"): "0";
            online      = source.has("online")      ? source.getString("online")      : "1";
            store       = source.has("store")       ? source.getString("store")       : "1";
        } catch (JSONException e) {
            // A JSONException stops the chain at the failing field, so that field and every one
            // after it stay null while the object is still returned.
            e.printStackTrace();
        }
    }


    /**
     * Starts the select request and returns at once; the result arrives later on the UI thread
     * through callback. withDelivery is passed through unchanged as the with_delivery field.
     */
    public static void select(Activity activity, String withDelivery, Boolean useLoading,
                              CallbackSelect callback) {
        new select(activity, withDelivery, useLoading, callback).execute("v1/promo/select");
    }

    /**
     * Holds the Activity through a WeakReference so that a slow request does not keep a finished
     * screen alive. Every activity.get() here can therefore return null once the screen is gone;
     * the snackbars then show nothing and the callbacks still run.
     */
    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String withDelivery;
        final Boolean useLoading;
        final CallbackSelect callback;

        private select(Activity activity, String withDelivery, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.withDelivery = withDelivery;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject dataJson = new JSONObject();
            try {
                // Every task rebuilds the business record from the JSON string stored under the
                // USER key and sends only its hash, so a request needs that record saved first. If
                // parsing or a put fails, the error is only printed and the body is posted with
                // whatever fields were added before the failure.
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences,
                        Global.SHARED_INDEX.USER, "")));
                dataJson.put("hash", business.hash);
                dataJson.put("with_delivery", withDelivery);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The endpoint comes from the path passed to execute(), so strings[0] is the only
            // argument read.
            return Global.executePost(strings[0], dataJson, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is hidden before the reply is parsed, so it closes on success, server
            // error and parse failure alike.
            if (useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                // A reply with success true hands the data array to the caller; getJSONArray
                // throws if data is missing or not an array, which lands in the catch and reports
                // an error.
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success(object.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(),
                            object.getString(Global.RESPONSE_MESSAGE));
                    // Failure is split by the numeric response code: 401 (HTTP_UNAUTHORIZED) goes
                    // to noCredential, any other code to error. A missing code field throws and is
                    // treated as a connection failure.
                    if (object.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) callback.noCredential();
                    else callback.error();
                }
            } catch (Exception e) {
                // Any exception, including a result that does not parse as JSON, shows the fixed
                // Connect Failed text and calls error, so every path through select ends in a
                // callback.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog appears before the
            // request starts.
            if (useLoading) Global.showLoading(activity.get(),"","Loading");
        }
    }

    /**
     * Sends a new promo with all values exactly as given and no defaults applied; no code is sent
     * here, unlike update and delete.
     */
    public static void insert(Activity activity, String alias, String name, String type, String value,
                              String online, String store, String minimumSpend, String maximumPromo,
                              Boolean useLoading, Callback callback) {
        new insert(activity, alias, name, type, value, online, store, minimumSpend, maximumPromo,
                useLoading, callback).execute("v1/promo/insert");
    }

    /**
     * Carries the eight promo values from the call into the request body; they are kept as final
     * fields because doInBackground reads them on a worker thread after the constructor returns.
     */
    private static class insert extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String alias;
        final String name;
        final String type;
        final String value;
        final String online;
        final String store;
        final String minimumSpend;
        final String maximumPromo;
        final Boolean useLoading;
        final Callback callback;

        private insert(Activity activity, String alias, String name, String type, String value,
                       String online, String store, String minimumSpend, String maximumPromo,
                       Boolean useLoading, Callback callback) {
            this.activity       = new WeakReference<>(activity);
            this.callback       = callback;
            this.useLoading     = useLoading;
            this.alias          = alias;
            this.name           = name;
            this.type           = type;
            this.value          = value;
            this.online         = online;
            this.store          = store;
            this.minimumSpend   = minimumSpend;
            this.maximumPromo   = maximumPromo;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject dataJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences,
                        Global.SHARED_INDEX.USER, "")));
                // The body keys use the same names the Promo constructor reads.
                dataJson.put("hash", business.hash);
                dataJson.put("alias", alias);
                dataJson.put("name", name);
                dataJson.put("type", type);
                dataJson.put("value", value);
                dataJson.put("online", online);
                dataJson.put("store", store);
                dataJson.put("minimum_spend", minimumSpend);
                dataJson.put("maximum_promo", maximumPromo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(strings[0], dataJson, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(),
                            object.getString(Global.RESPONSE_MESSAGE));
                    // Unlike select, failure is classified by searching the message text for
                    // credential rather than by response code; other failures only show the
                    // snackbar and call nothing, since Callback has no error method.
                    if (Global.contains(object.getString(Global.RESPONSE_MESSAGE),"credential"))
                        callback.noCredential();
                }
            } catch (Exception e) {
                // Exceptions show Connect Failed and call no callback, so the caller gets no
                // signal beyond the snackbar.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) Global.showLoading(activity.get(),"","Loading");
        }
    }

    /**
     * Same body as insert plus code, which identifies the promo to change; every field is sent
     * exactly as given.
     */
    public static void update(Activity activity, String code, String alias, String name, String type, String value,
                              String online, String store, String minimumSpend, String maximumPromo,
                              Boolean useLoading, Callback callback) {
        new update(activity, code, alias, name, type, value, online, store, minimumSpend, maximumPromo,
                useLoading, callback).execute("v1/promo/update");
    }

    private static class update extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String code;
        final String alias;
        final String name;
        final String type;
        final String value;
        final String online;
        final String store;
        final String minimumSpend;
        final String maximumPromo;
        final Boolean useLoading;
        final Callback callback;

        private update(Activity activity, String code, String alias, String name, String type, String value,
                       String online, String store, String minimumSpend, String maximumPromo,
                       Boolean useLoading, Callback callback) {
            this.activity      = new WeakReference<>(activity);
            this.callback      = callback;
            this.useLoading    = useLoading;
            this.code          = code;
            this.alias         = alias;
            this.name          = name;
            this.type          = type;
            this.value         = value;
            this.online        = online;
            this.store         = store;
            this.minimumSpend  = minimumSpend;
            this.maximumPromo  = maximumPromo;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject dataJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences,
                        Global.SHARED_INDEX.USER, "")));
                dataJson.put("hash", business.hash);
                dataJson.put("code", code);
                dataJson.put("alias", alias);
                dataJson.put("name", name);
                dataJson.put("type", type);
                dataJson.put("value", value);
                dataJson.put("online", online);
                dataJson.put("store", store);
                dataJson.put("minimum_spend", minimumSpend);
                dataJson.put("maximum_promo", maximumPromo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(strings[0], dataJson, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                // Reply handling matches insert: success without data, a credential message to
                // noCredential, anything else only a snackbar.
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(),
                            object.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(object.getString(Global.RESPONSE_MESSAGE),"credential"))
                        callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) Global.showLoading(activity.get(),"","Loading");
        }
    }

    /**
     * Sends only the hash and the promo code; the reply is handled as for insert and update.
     */
    public static void delete(Activity activity, String code, Boolean useLoading, Callback callback) {
        new delete(activity, code, useLoading, callback).execute("v1/promo/delete");
    }

    private static class delete extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final String code;
        final Boolean useLoading;
        final Callback callback;

        private delete(Activity activity, String code, Boolean useLoading, Callback callback) {
            this.activity      = new WeakReference<>(activity);
            this.callback      = callback;
            this.useLoading    = useLoading;
            this.code          = code;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject dataJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences,
                        Global.SHARED_INDEX.USER, "")));
                dataJson.put("hash", business.hash);
                dataJson.put("code", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(strings[0], dataJson, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject object = new JSONObject(result);
                if (object.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(),
                            object.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(object.getString(Global.RESPONSE_MESSAGE),"credential"))
                        callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) Global.showLoading(activity.get(),"","Loading");
        }
    }

    /**
     * Used by select: error covers non-401 failures and exceptions, noCredential covers a 401
     * response code.
     */
    public interface CallbackSelect {
        void success(JSONArray data);
        void error();
        void noCredential();
    }
    /**
     * Used by insert, update and delete; with no error method, those calls signal failure only
     * through the snackbar, or through noCredential when the message mentions credential.
     */
    public interface Callback {
        void success();
        void noCredential();
    }
}
