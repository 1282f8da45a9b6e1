/*
 * Lists, creates, renames and deletes categories. Each operation is an AsyncTask that posts the
 * stored user hash plus its own fields to a v1/category endpoint. select passes the raw data array
 * to the caller and tells an unauthorized response code apart from other failures. insert, update
 * and delete instead look for "credential" in the reply message. The loading flag controls both
 * showing and hiding the dialog, so the two calls stay paired.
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

public class Category {

    @SerializedName("code")   public String code;
    @SerializedName("name")   public String name;
    @SerializedName("system") public String system;
    @SerializedName("count")  public String count;

    /**
     * Leaves every field null, unlike the JSON constructor, which defaults each one.
     */
    public Category(){}

    public Category(JSONObject object){
        try {
            code = object.has("code") ? object.getString("code") : "";
            name = object.has("name") ? object.getString("name") : "";
            // system defaults to "0" when absent; the other three fields default to "".
            system = object.has("system") ? object.getString("system") : "0";
            count = object.has("count") ? object.getString("count") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Returns only the name, which is null for an instance built with the no-argument
        // constructor and never filled in.
        return name;
    }

    /**
     * The callback receives the raw JSONArray, so turning its elements into Category objects is
     * left to the caller.
     */
    public static void select(Activity activity, Boolean loading, CallbackSelect callbackSelect){
        new select(activity, loading, callbackSelect).execute("v1/category/select");
    }

    public static void insert(Activity activity, String name, Boolean loading, Callback callback){
        new insert(activity, name, loading, callback).execute("v1/category/insert");
    }

    public static void update(Activity activity, String code, String name, Boolean loading, Callback callback){
        new update(activity, code, name, loading, callback).execute("v1/category/update");
    }

    public static void delete(Activity activity, String code, Boolean loading, Callback callback){
        new delete(activity, code, loading, callback).execute("v1/category/delete");
    }

    private static class select extends AsyncTask<String, Void, String>{
        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final Boolean loading;

        private select(Activity activity, Boolean loading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.loading = loading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(loading) Global.showLoading(activity.get(), "", "Loading");
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject object = new JSONObject();
            try {
                // If the stored user JSON fails to parse, the exception is caught and the request
                // is sent without a hash.
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This post passes 5000 to executePost; the other category posts pass 3000.
            return Global.executePost(strings[0], object, 5000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden only when it was shown, which keeps the show and hide calls paired.
            if(loading) Global.hideLoading();
            try{
                JSONObject object = new JSONObject(result);
                if(object.getBoolean(Global.RESPONSE_SUCCESS)){
                    callback.success(object.getJSONArray(Global.RESPONSE_DATA));
                }else{
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    // Reads the reply's code field: 401 goes to noCredential and any other code
                    // goes to error. If the code field is missing, getInt throws, so the catch
                    // shows a second snackbar and calls error.
                    if(object.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) callback.noCredential();
                    else callback.error();
                }
            }catch (Exception e){
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }
    }

    /**
     * Task behind insert(). Callback has no error method, so a failed reply whose message lacks
     * "credential", or any exception, ends with only a snackbar.
     */
    private static class insert extends AsyncTask<String, Void, String>{
        final WeakReference<Activity> activity;
        final String name;
        final Boolean loading;
        final Callback callback;

        private insert(Activity activity, String name, Boolean loading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.loading = loading;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(loading) Global.showLoading(activity.get(), "", "Loading");
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject object = new JSONObject();
            try {
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                // The name is sent as given; a null name is left out, because JSONObject.put with
                // a null value removes the key.
                object.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(strings[0], object, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(loading) Global.hideLoading();
            try{
                JSONObject object = new JSONObject(result);
                if(object.getBoolean(Global.RESPONSE_SUCCESS)){
                    callback.success();
                }else{
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    // Matches on the message text rather than a code. Global.contains decides
                    // whether "credential" counts as present.
                    if(Global.contains(object.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                }
            }catch (Exception e){
                e.printStackTrace();
                // No callback runs on this path.
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

    }

    /**
     * Task behind update(). It follows the same flow as insert, with both code and name in the
     * body.
     */
    private static class update extends AsyncTask<String, Void, String>{
        final WeakReference<Activity> activity;
        final Boolean loading;
        final String name, code;
        final Callback callback;

        private update(Activity activity, String code, String name, Boolean loading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.loading = loading;
            this.code = code;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(loading) Global.showLoading(activity.get(), "", "Loading");
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject object = new JSONObject();
            try {
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                object.put("code", code);
                object.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(strings[0], object, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(loading) Global.hideLoading();
            try{
                JSONObject object = new JSONObject(result);
                if(object.getBoolean(Global.RESPONSE_SUCCESS)){
                    callback.success();
                }else{
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    // Same message-text check as insert: only a match reaches the callback,
                    // through noCredential.
                    if(Global.contains(object.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                }
            }catch (Exception e){
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }
    }

    /**
     * Task behind delete(). The body holds only the hash and code, and failures are routed the
     * same way as in insert.
     */
    private static class delete extends AsyncTask<String, Void, String>{
        final WeakReference<Activity> activity;
        final Callback callback;
        final String code;
        final Boolean loading;

        private delete(Activity activity, String code, Boolean loading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.loading = loading;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(loading) Global.showLoading(activity.get(), "", "Loading");
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject object = new JSONObject();
            try {
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                object.put("code", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return Global.executePost(strings[0], object, 3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(loading) Global.hideLoading();
            try{
                JSONObject object = new JSONObject(result);
                if(object.getBoolean(Global.RESPONSE_SUCCESS)){
                    callback.success();
                }else{
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    // Same message-text check as insert: only a match reaches the callback,
                    // through noCredential.
                    if(Global.contains(object.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                }
            }catch (Exception e){
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

    }

    /**
     * Used by insert, update and delete. success carries no payload.
     */
    public interface Callback {
        void success();
        void noCredential();
    }

    /**
     * Used by select: noCredential follows a 401 code, and error follows any other failure.
     */
    public interface CallbackSelect {
        void success(JSONArray data);
        void error();
        void noCredential();
    }

}
