/*
 * Fetches the currency list from v1/system/currency and models each entry as a code and name pair,
 * with toString returning the name. The request posts the stored user hash. On failure, the reply
 * message is checked for "credential" to choose between noCredential and error.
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

public class Currency {

    @SerializedName("code") public String code;
    @SerializedName("name") public String name;

    public Currency(JSONObject object){
        try {
            code = object.has("code") ? object.getString("code") : "";
            name = object.has("name") ? object.getString("name") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The callback receives the raw data array and builds Currency objects from it itself.
     */
    public static void select(Activity activity, Boolean loading, CallbackSelect callbackSelect){
        new select(activity, loading, callbackSelect).execute("v1/system/currency");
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
                // If the stored user JSON fails to parse, the exception is caught and the post is
                // sent without a hash.
                object.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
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
                    callback.success(object.getJSONArray(Global.RESPONSE_DATA));
                }else{
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    // Decides by message text through Global.contains, where Category's select
                    // compares the numeric code instead. A message without the match calls error.
                    if(Global.contains(object.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                    else callback.error();
                }
            }catch (Exception e){
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                // A parse failure, or an exception inside a callback, also ends in error, after
                // the "Connect Failed" snackbar.
                callback.error();
            }
        }
    }

    /**
     * Every path through the select task calls exactly one of these three methods, unless a
     * callback method itself throws a second time from inside the catch.
     */
    public interface CallbackSelect {
        void success(JSONArray data);
        void error();
        void noCredential();
    }

    public interface Callback {
        void success();
        void noCredential();
    }

}
