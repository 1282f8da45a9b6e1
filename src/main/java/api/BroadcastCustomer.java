/*
 * BroadcastCustomer represents one recipient row of a broadcast: customer, phone, message and sent
 * status. Its select method fetches the rows for a given broadcast code. The request runs as a
 * background task that posts the stored business hash with the code. On the main thread, it passes
 * the returned data array to the callback, or reports a credential problem or a generic error. The
 * flow, including the optional loading indicator, matches the select in Broadcast, but it uses a
 * different endpoint and sends an extra field.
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

public class BroadcastCustomer {
    @SerializedName("code") public String code;
    @SerializedName("customer") public String customer;
    @SerializedName("phone") public String phone;
    @SerializedName("message") public String message;
    @SerializedName("sent") public String sent;

    @Override
    public String toString() {
        return message;
    }

    /**
     * Each field becomes an empty string when its key is missing. For example,
     * {"customer":"C1","sent":"1"} yields code "", phone "" and message "".
     */
    public BroadcastCustomer (JSONObject objectBroadcastCustomer){
        try {
            this.code = objectBroadcastCustomer.has("code") ? objectBroadcastCustomer.getString("code") : "";
            this.customer = objectBroadcastCustomer.has("customer") ? objectBroadcastCustomer.getString("customer") : "";
            this.phone = objectBroadcastCustomer.has("phone") ? objectBroadcastCustomer.getString("phone") : "";
            this.message = objectBroadcastCustomer.has("message") ? objectBroadcastCustomer.getString("message") : "";
            this.sent = objectBroadcastCustomer.has("sent") ? objectBroadcastCustomer.getString("sent") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The code argument is posted under the key "broadcast", naming which broadcast's recipients
     * to return.
     */
    public static void select(Activity activity, String code, Boolean loading, BroadcastCustomer.CallbackSelect callback) {
        new BroadcastCustomer.select(activity, code, loading, callback).execute("v1/broadcast/select_customer");
    }

    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final BroadcastCustomer.CallbackSelect callback;
        final Boolean useLoading;
        final String broadcast;

        private select(Activity activity, String broadcast, Boolean useLoading, BroadcastCustomer.CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.broadcast = broadcast;
            this.useLoading = useLoading;
        }

        @Override
        protected String doInBackground(String... apiName) {
            JSONObject objectJson = new JSONObject();
            try {
                // The business hash comes from the stored user JSON. If parsing fails, the
                // exception is caught and the body is posted without hash or broadcast.
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))) ;
                objectJson.put("hash", business.hash);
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
                // The array under Global.RESPONSE_DATA is passed to the caller unparsed, to be
                // turned into BroadcastCustomer objects.
                if(response.getBoolean(Global.RESPONSE_SUCCESS)) this.callback.success(response.getJSONArray(Global.RESPONSE_DATA));
                else {   Global.showSnackbar(this.activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    // Only code 401 (HTTP_UNAUTHORIZED) leads to noCredential(); any other failure
                    // code leads to error(). The server message is shown first in both cases.
                    if(response.getInt(Global.RESPONSE_CODE) == HttpURLConnection.HTTP_UNAUTHORIZED) this.callback.noCredential();
                    else this.callback.error();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(this.activity.get(), "Connect Failed");
                // A null reply, invalid JSON or a missing key also ends in error(), after the
                // "Connect Failed" snackbar.
                this.callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(this.useLoading) Global.showLoading(this.activity.get(), "","Loading");
        }
    }

    public interface Callback {
        void success();
        void noCredential();
    }

    public interface CallbackSelect {
        void success(JSONArray items);
        void error();
        void noCredential();
    }
}
