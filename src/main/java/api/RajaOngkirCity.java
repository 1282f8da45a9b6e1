/*
 * Models a city with an id and a name and fetches the city list from the server. select starts an
 * AsyncTask that posts only the saved business hash. Back on the UI thread, it hands the data
 * array to CallbackSelect or reports failure by response code.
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

public class RajaOngkirCity {
    @SerializedName("city_id")
    public String cityId;
    @SerializedName("city_name")
    public String cityName;

    /**
     * Returns the name alone, so text built from a city shows its name.
     */
    @Override
    public String toString() {
        return cityName;
    }

    /**
     * Builds a city from values the caller already has; nothing is defaulted, so a null argument
     * stays null.
     */
    public RajaOngkirCity(String cityId, String cityName) {
        this.cityId     = cityId;
        this.cityName   = cityName;
    }

    /**
     * Missing keys give empty strings; a JSONException leaves the failing field and any after it
     * null.
     */
    public RajaOngkirCity(JSONObject source) {
        try {
            cityId      = source.has("city_id")         ? source.getString("city_id")       : "";
            cityName    = source.has("city_name")       ? source.getString("city_name")     : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static void select(Activity activity, Boolean useLoading, CallbackSelect callback) {
        new select(activity, useLoading, callback).execute("v1/rajaongkir/city");
    }

    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Boolean useLoading;
        final CallbackSelect callback;

        private select(Activity activity, Boolean useLoading, CallbackSelect callback) {
            this.activity   = new WeakReference<>(activity);
            this.callback   = callback;
            this.useLoading = useLoading;
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject dataJson = new JSONObject();
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences,
                        Global.SHARED_INDEX.USER, "")));
                // The body holds only the hash; if the stored business record cannot be parsed,
                // the error is printed and an empty body is posted.
                dataJson.put("hash", business.hash);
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
                    callback.success(object.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(),
                            object.getString(Global.RESPONSE_MESSAGE));
                    // A 401 response code goes to noCredential; any other failure, and any
                    // exception below, goes to error after a snackbar.
                    if (object.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) callback.noCredential();
                    else callback.error();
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
            if (useLoading) Global.showLoading(activity.get(),"","Loading");
        }
    }

    public interface Callback {
        void success();
        void noCredential();
    }
    /**
     * Used by select; the caller receives the raw array and can build each entry with the
     * JSONObject constructor above.
     */
    public interface CallbackSelect {
        void success(JSONArray data);
        void error();
        void noCredential();
    }
}
