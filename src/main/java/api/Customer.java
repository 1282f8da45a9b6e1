/*
 * Holds one customer record and sends the customer list, create, edit and remove requests to the
 * backend. Each static entry point builds a one-shot AsyncTask and executes it with its endpoint
 * path. That task's doInBackground builds a JSON body that starts with the hash of the user saved
 * in shared preferences, then posts it through executePost. Back on the UI thread, onPostExecute
 * closes the loading dialog when one was opened, parses the reply, and routes it to the caller's
 * callback or a snackbar. The constructor fills a Customer from one JSON object, such as an
 * element of the array handed to CallbackSelect.success.
 */
package api;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import static id.alrotix.crm.Global.*;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields map the same JSON keys for Gson and for the JSONObject constructor below; every value,
 * including dates and quantities, is kept as a String.
 */
public class Customer {
    @SerializedName("code")     public String code;
    @SerializedName("name")     public String name;
    @SerializedName("phone")    public String phone;
    @SerializedName("gender")   public String gender;
    @SerializedName("birthdate") public String birthdate;
    @SerializedName("item_favourite") public String itemFavourite;
    @SerializedName("item_favourite_qty") public String itemFavouriteQty;
    @SerializedName("date_last_visit") public String dateLastVisit;

    /**
     * success receives the data array, noCredential runs when the failure message contains
     * "credential", and error covers any other refusal or a reply that cannot be read.
     */
    public interface CallbackSelect {
        void success(JSONArray data);
        void noCredential();
        void error();
    }

    /**
     * insert calls success(JSONObject) with the reply's data object, while update and delete call
     * the no-argument success(); none of these three tasks calls anything on a refusal that does
     * not mention credentials.
     */
    public interface Callback {
        void success();
        void noCredential();
        void success(JSONObject data);
    }

    /**
     * Not bound to any JSON key; the JSONObject constructor starts it at false, and no request
     * here reads or sends it.
     */
    public Boolean select;

    /**
     * Unfiltered list: passing "" for every filter means doInBackground adds no filter key, so
     * only the hash is posted.
     */
    public static void select(Activity activity, Boolean useLoading, final CallbackSelect callback) {
        new select(activity, "", "", "", "", useLoading, callback).execute("v1/customer/select");
    }

    /**
     * Filters must be non-null; pass "" to leave one out. For gender "1", ageMin "", ageMax "30"
     * and dateVisitMin "", the body becomes hash, gender "1" and age_max "30". A null filter
     * throws NullPointerException in doInBackground instead of being skipped.
     */
    public static void select(Activity activity, String gender, String ageMin, String ageMax, String dateVisitMin, Boolean useLoading, final CallbackSelect callback) {
        new select(activity, gender, ageMin, ageMax, dateVisitMin, useLoading, callback).execute("v1/customer/select");
    }

    /**
     * gender goes out as a JSON number here, though the list filter and the model hold it as a
     * String.
     */
    public static void insert(Activity activity, String name, String phone, int gender, String birthdate, Boolean useLoading, final Callback callback) {
        new insert(activity, name, phone, gender, birthdate, useLoading, callback).execute("v1/customer/insert");
    }

    /**
     * Same body as insert plus code, which picks the record to change.
     */
    public static void update(Activity activity, String code, String name, String phone, int gender, String birthdate, Boolean useLoading, final Callback callback) {
        new update(activity, code, name, phone, gender, birthdate, useLoading, callback).execute("v1/customer/update");
    }

    /**
     * Only the hash and the record code are posted.
     */
    public static void delete(Activity activity, String code, Boolean useLoading, final Callback callback) {
        new delete(activity, code, useLoading, callback).execute("v1/customer/delete");
    }

    /**
     * Background task for the customer list. The activity is held weakly so a pending request does
     * not keep it alive. A collected activity shows no snackbar in the failure paths, and the
     * callbacks still run.
     */
    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final Boolean useLoading;
        final String gender, ageMin, ageMax, dateVisitMin;

        private select(Activity activity, String gender, String ageMin, String ageMax, String dateVisitMin, Boolean useLoading, final CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.gender = gender;
            this.ageMin = ageMin;
            this.ageMax = ageMax;
            this.dateVisitMin = dateVisitMin;
            this.callback = callback;
            this.useLoading = useLoading;
        }

        @Override protected String doInBackground(String... args) {
            JSONObject param = new JSONObject();
            try {
                // With no stored user, getShared returns "", and new JSONObject("") throws
                // JSONException. The catch only logs it, so the request still goes out, without
                // the hash and without any filter, since the puts below are skipped.
                param.put("hash", new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, ""))).hash);
                if (!gender.equals("")) {
                    param.put("gender", gender);
                }
                if (!ageMin.equals("")) {
                    param.put("age_min", ageMin);
                }
                if (!ageMax.equals("")) {
                    param.put("age_max", ageMax);
                }
                if (!dateVisitMin.equals("")) {
                    param.put("date_visit_min", dateVisitMin);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Blocks this worker thread until executePost returns; its String result is handed to
            // onPostExecute on the UI thread. The list passes 5000 as the last argument, where the
            // write tasks pass 3000.
            return executePost(args[0], param, 5000);
        }

        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Loading is closed before the reply is parsed, so it is dismissed on every path,
            // including the catch below.
            if (useLoading) {
                hideLoading();
            }

            try {
                JSONObject json = new JSONObject(result);
                if (json.getBoolean(RESPONSE_SUCCESS)) {
                    // A successful reply without data yields an empty array rather than an error.
                    JSONArray data = json.has(RESPONSE_DATA) ? json.getJSONArray(RESPONSE_DATA) : new JSONArray();
                    callback.success(data);
                } else {
                    // The message is shown before deciding which callback to run.
                    showSnackbar(activity.get(), json.getString(RESPONSE_MESSAGE));
                    if (contains(json.getString(RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    } else {
                        callback.error();
                    }
                }
            } catch (Exception e) {
                // Any failure to read the reply, such as non-JSON text, a missing success flag or
                // a missing message, lands here and is reported as error().
                e.printStackTrace();
                showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is up before the post starts.
         */
        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) {
                showLoading(activity.get(), "", "Loading");
            }
        }
    }

    private static class insert extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final Boolean useLoading;
        final String name, phone, birthdate;
        final int gender;

        private insert(Activity activity, String name, String phone, int gender, String birthdate, Boolean useLoading, final Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.name = name;
            this.phone = phone;
            this.gender = gender;
            this.birthdate = birthdate;
        }

        @Override protected String doInBackground(String... args) {
            JSONObject param = new JSONObject();
            try {
                // As in select, a failure here also skips name, phone, gender and birthdate.
                param.put("hash", new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, ""))).hash);
                param.put("name", name);
                param.put("phone", phone);
                param.put("gender", gender);
                param.put("birthdate", birthdate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return executePost(args[0], param, 3000);
        }

        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (useLoading) {
                hideLoading();
            }

            try {
                JSONObject json = new JSONObject(result);
                if (json.getBoolean(RESPONSE_SUCCESS)) {
                    // A success reply without a data object throws JSONException, which is caught
                    // below, so the caller gets no callback and only sees the connection snackbar.
                    callback.success(json.getJSONObject(RESPONSE_DATA));
                } else {
                    showSnackbar(activity.get(), json.getString(RESPONSE_MESSAGE));
                    // A refusal whose message lacks "credential" only shows the snackbar; no
                    // callback runs.
                    if (contains(json.getString(RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    }
                }
            } catch (Exception e) {
                // Unlike select, no callback runs when the reply cannot be read.
                e.printStackTrace();
                showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) {
                showLoading(activity.get(), "", "Loading");
            }
        }
    }

    private static class update extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final String code, name, phone, birthdate;
        final int gender;
        final Boolean useLoading;

        private update(Activity activity, String code, String name, String phone, int gender, String birthdate, Boolean useLoading, final Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
            this.name = name;
            this.phone = phone;
            this.gender = gender;
            this.birthdate = birthdate;
        }

        @Override protected String doInBackground(String... args) {
            JSONObject param = new JSONObject();
            try {
                // A missing stored user skips the hash and every field below, as in insert.
                param.put("hash", new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, ""))).hash);
                param.put("code", code);
                param.put("name", name);
                param.put("phone", phone);
                param.put("gender", gender);
                param.put("birthdate", birthdate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return executePost(args[0], param, 3000);
        }

        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (useLoading) {
                hideLoading();
            }

            try {
                JSONObject json = new JSONObject(result);
                if (json.getBoolean(RESPONSE_SUCCESS)) {
                    // The reply's data, if any, is not passed on.
                    callback.success();
                } else {
                    showSnackbar(activity.get(), json.getString(RESPONSE_MESSAGE));
                    if (contains(json.getString(RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) {
                showLoading(activity.get(), "", "Loading");
            }
        }
    }

    private static class delete extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final Boolean useLoading;
        final String code;

        private delete(Activity activity, String code, Boolean useLoading, final Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
        }

        @Override protected String doInBackground(String... args) {
            JSONObject param = new JSONObject();
            try {
                param.put("hash", new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, ""))).hash);
                param.put("code", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return executePost(args[0], param, 3000);
        }

        @Override protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (useLoading) {
                hideLoading();
            }

            try {
                JSONObject json = new JSONObject(result);
                if (json.getBoolean(RESPONSE_SUCCESS)) {
                    // As in update, success carries no data and only the success flag is read.
                    callback.success();
                } else {
                    showSnackbar(activity.get(), json.getString(RESPONSE_MESSAGE));
                    if (contains(json.getString(RESPONSE_MESSAGE), "credential")) {
                        callback.noCredential();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) {
                showLoading(activity.get(), "", "Loading");
            }
        }
    }

    /**
     * Each key absent from data becomes "", so no field is left null by a missing key; select is
     * cleared last.
     */
    public Customer(JSONObject data) {
        try {
            this.code       = data.has("code") ? data.getString("code") : "";
            this.name       = data.has("name") ? data.getString("name") : "";
            this.phone      = data.has("phone") ? data.getString("phone") : "";
            this.gender     = data.has("gender") ? data.getString("gender") : "";
            this.birthdate  = data.has("birthdate") ? data.getString("birthdate") : "";
            this.itemFavourite = data.has("item_favourite") ? data.getString("item_favourite") : "";
            this.itemFavouriteQty = data.has("item_favourite_qty") ? data.getString("item_favourite_qty") : "";
            this.dateLastVisit = data.has("date_last_visit") ? data.getString("date_last_visit") : "";

            select = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
