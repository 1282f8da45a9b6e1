/*
 * Fetches the cities for a given state from v1/system/city and models each one as a code and name
 * pair. Unlike the other endpoints, the body holds only the state and no user hash. The callback
 * receives the raw data array, and toString returns the name.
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

public class City {

    @SerializedName("code") public String code;
    @SerializedName("name") public String name;

    public City(JSONObject object){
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
     * The loading flag must not be null, since both onPreExecute and onPostExecute unbox it.
     */
    public static void select(Activity activity, String state, Boolean loading, CallbackSelect callback){
        new select(activity, state, loading, callback).execute("v1/system/city");
    }

    private static class select extends AsyncTask<String, Void, String>{
        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final String state;
        final Boolean loading;

        private select(Activity activity, String state, Boolean loading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.loading = loading;
            this.state = state;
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
                // A null state leaves the key out, because JSONObject.put with a null value
                // removes the mapping.
                object.put("state", state);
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
                    // The raw array goes to the callback; building City objects from its elements
                    // is left to the caller.
                    callback.success(object.getJSONArray(Global.RESPONSE_DATA));
                }else{
                    Global.showSnackbar(activity.get(), object.getString(Global.RESPONSE_MESSAGE));
                    // There is no credential branch: a refused reply and a parse failure both end
                    // in error.
                    callback.error();
                }
            }catch (Exception e){
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }
    }

    /**
     * error covers both a reply whose success flag is false and any exception while reading the
     * reply.
     */
    public interface CallbackSelect {
        void success(JSONArray data);
        void error();
    }


    public interface Callback {
        void success();
    }

}
