/*
 * Models a sales transaction and its payment, online-cost and item-line parts as string fields
 * filled from server JSON, and sends sales requests to the server through AsyncTask subclasses.
 * Each static entry point builds one task from its arguments and executes it with an endpoint
 * path. onPreExecute can show a loading indicator, doInBackground posts a JSON body that starts
 * with the stored user's hash through Global.executePost, and onPostExecute hides the indicator
 * and passes the reply to a callback. Replies are read as a JSON object with a success flag, a
 * message and, for selects, a data array. The nested classes are parse targets and, through their
 * SerializedName keys, Gson payloads.
 */
package api;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import id.alrotix.crm.Global;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sales {
    /**
     * Reports the result of save, pendingConfirm and delete. success carries no data. noCredential
     * runs only for a failed reply whose message Global.contains matches against "credential". Any
     * other failed reply, or a reply that can't be read, calls neither method and only shows a
     * snackbar.
     */
    public interface Callback {
        public void success();
        public void noCredential();
    }

    /**
     * Used by select and selectPending. error runs for a failed reply without "credential" in its
     * message. When the reply can't be parsed, none of the three methods runs.
     */
    public interface CallbackSelect {
        public void success(JSONArray data);
        public void noCredential();
        public void error();
    }

    /**
     * Holds the online cost of a sale, read from the sale's "online" object.
     */
    public static class SalesOnline {
        @SerializedName("cost")
        public String cost;

        public SalesOnline(String cost) {
            this.cost = cost;
        }

        /**
         * A missing "cost" key gives "0". If parsing throws, the trace is printed and cost stays
         * null.
         */
        public SalesOnline(JSONObject object) {
            try {
                this.cost = object.has("cost") ? object.getString("cost"):"0";
            } catch (JSONException e) {e.printStackTrace();}
        }
    }

    /**
     * Gson writes these fields under the snake_case SerializedName keys, so the payment sent by
     * save and pendingConfirm uses the same keys this class reads.
     */
    public static class SalesPayment {
        @SerializedName("code")
        public String code;
        @SerializedName("paymentmethod_code")
        public String paymentmethodCode;
        @SerializedName("paymentmethod_name")
        public String paymentmethodName;
        @SerializedName("value")
        public String value;
        @SerializedName("change")
        public String change;

        public SalesPayment(String code, String paymentmethodCode, String paymentmethodName, String value, String change) {
            this.code = code;
            this.paymentmethodCode = paymentmethodCode;
            this.paymentmethodName = paymentmethodName;
            this.value = value;
            this.change = change;
        }

        /**
         * Missing text keys become "" and missing amount keys become "0". For example, an object
         * holding only value 5000 gives code "", value "5000" and change "0".
         */
        public SalesPayment(JSONObject object) {
            try {
                this.code = object.has("code") ? object.getString("code"):"";
                this.paymentmethodCode = object.has("paymentmethod_code") ? object.getString("paymentmethod_code"):"";
                this.paymentmethodName = object.has("paymentmethod_name") ? object.getString("paymentmethod_name"):"";
                this.value = object.has("value") ? object.getString("value"):"0";
                this.change = object.has("change") ? object.getString("change"):"0";
            } catch (JSONException e) {e.printStackTrace();}
        }
    }

    /**
     * One item line of a sale, read from the "detail" array and sent back by save.
     */
    public static class SalesDetail {
        @SerializedName("code")
        public String code;
        @SerializedName("item_code")
        public String itemCode;
        @SerializedName("item_name")
        public String itemName;
        @SerializedName("qty")
        public String qty;
        @SerializedName("price")
        public String price;
        @SerializedName("note")
        public String note;

        /**
         * This constructor leaves note null. Gson skips null fields by default, so a detail built
         * here is sent without a note key.
         */
        public SalesDetail(String code, String itemCode, String itemName, String qty, String price) {
            this.code = code;
            this.itemCode = itemCode;
            this.itemName = itemName;
            this.qty = qty;
            this.price = price;
        }

        /**
         * Missing text keys default to "", and missing qty and price default to "0".
         */
        public SalesDetail(JSONObject object) {
            try {
                this.code = object.has("code") ? object.getString("code"):"";
                this.itemCode = object.has("item_code") ? object.getString("item_code"):"";
                this.itemName = object.has("item_name") ? object.getString("item_name"):"";
                this.qty = object.has("qty") ? object.getString("qty"):"0";
                this.price = object.has("price") ? object.getString("price"):"0";
                this.note = object.has("note") ? object.getString("note"):"";
            } catch (JSONException e) {e.printStackTrace();}
        }
    }

    @SerializedName("code")
    public String code;
    @SerializedName("code_offline")
    public String codeOffline;
    @SerializedName("customer_code")
    public String customerCode;
    @SerializedName("customer_name")
    public String customerName;
    @SerializedName("customer_phone")
    public String customerPhone;
    @SerializedName("promo")
    public String promo;
    @SerializedName("total")
    public String total;
    @SerializedName("date")
    public String date;
    @SerializedName("table")
    public String table;
    @SerializedName("notes")
    public String notes;
    @SerializedName("cost_shipping")
    public String costShipping;
    @SerializedName("payment")
    public SalesPayment payment;
    @SerializedName("online")
    public SalesOnline online;
    @SerializedName("detail")
    public ArrayList<SalesDetail> detail;

    /**
     * Fields are set in order inside one try block. Text fields default to "", while promo and
     * total default to "0". payment and online stay null when their keys are absent.
     */
    public Sales(JSONObject object) {
        try {
            this.code = object.has("code") ? object.getString("code"):"";
            this.codeOffline = object.has("code_offline") ? object.getString("code_offline"):"";
            this.customerCode = object.has("customer_code") ? object.getString("customer_code"):"";
            this.customerName = object.has("customer_name") ? object.getString("customer_name"):"";
            this.customerPhone = object.has("customer_phone") ? object.getString("customer_phone"):"";
            this.promo = object.has("promo") ? object.getString("promo"):"0";
            this.total = object.has("total") ? object.getString("total"):"0";
            this.date = object.has("date") ? object.getString("date"):"";
            this.table = object.has("table") ? object.getString("table"):"";
            this.notes = object.has("notes") ? object.getString("notes"):"";
            this.costShipping = object.has("cost_shipping") ? object.getString("cost_shipping"):"";
            this.payment = object.has("payment") ? new SalesPayment(object.getJSONObject("payment")):null;
            this.online = object.has("online") ? new SalesOnline(object.getJSONObject("online")):null;
            // Unlike the keys above, "detail" is read without a has() check. If it is missing, the
            // JSONException skips the loop and detail stays null, while every field set earlier
            // keeps its value.
            JSONArray arr = object.getJSONArray("detail");
            this.detail = new ArrayList<>();
            for (int i=0;i<arr.length();i++) {
                this.detail.add(new SalesDetail(arr.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to v1/sales/save. The detail list and payment are kept by reference and only
     * serialized on the background thread, so changes made to them before that point go into the
     * request.
     */
    public static void save(Activity activity, String codeOffline, String codeCustomer, String date, String promoCode, ArrayList<SalesDetail> detail, SalesPayment payment, Boolean useLoading, Callback callback) {
        new save(activity, codeOffline, codeCustomer, date, promoCode, detail, payment, useLoading, callback).execute("v1/sales/save");
    }

    /**
     * Posts to v1/sales/pending_confirm. It sends a sale code, subtotal, promo code and payment,
     * but no item lines.
     */
    public static void pendingConfirm(Activity activity, String code, String subtotal, String promoCode, SalesPayment payment, Boolean useLoading, Callback callback) {
        new pendingConfirm(activity, code, subtotal, promoCode, payment, useLoading, callback).execute("v1/sales/pending_confirm");
    }

    /**
     * Posts only the sale code to v1/sales/delete.
     */
    public static void delete(Activity activity, String code, Boolean useLoading, Callback callback) {
        new delete(activity, code, useLoading, callback).execute("v1/sales/delete");
    }

    /**
     * Posts the date range to v1/report/transaction. The data array of the reply goes unparsed to
     * the callback.
     */
    public static void select(Activity activity, String dateStart, String dateEnd, Boolean useLoading, CallbackSelect callback) {
        new select(activity, dateStart, dateEnd, useLoading, callback).execute("v1/report/transaction");
    }

    /**
     * Reuses the select task with both dates empty, on the v1/online/transaction_pending endpoint.
     */
    public static void selectPending(Activity activity, Boolean useLoading, CallbackSelect callback) {
        new select(activity, "", "", useLoading, callback).execute("v1/online/transaction_pending");
    }

    /**
     * Holds the activity weakly so a finished screen can be collected while the request runs.
     * activity.get() may then return null in the callbacks; its snackbar then shows nothing.
     */
    private static class save extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activity;
        private final Callback callback;
        private final Boolean useLoading;
        private final String codeOffline;
        private final String codeCustomer;
        private final String date;
        private final String promoCode;
        private final ArrayList<SalesDetail> detail;
        private final SalesPayment payment;

        private save(Activity activity, String codeOffline, String codeCustomer, String date, String promoCode, ArrayList<SalesDetail> detail, SalesPayment payment, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.codeOffline = codeOffline;
            this.codeCustomer = codeCustomer;
            this.date = date;
            this.promoCode = promoCode;
            this.detail = detail;
            this.payment = payment;
        }

        /**
         * Builds the request body and returns the raw reply text from Global.executePost. This is
         * the same pattern every task here follows.
         */
        protected String doInBackground(String... urls) {
            JSONObject json = new JSONObject();
            try {
                // The hash comes from the USER shared preference parsed into a Business. Because
                // hash is put first, a parse failure skips every later put and posts a body with
                // no fields.
                json.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER,""))).hash);
                json.put("code_offline", codeOffline);
                json.put("code_customer", codeCustomer);
                json.put("date", date);
                json.put("promo_code", promoCode);
                // Gson returns a string, so "detail" and "payment" go into the body as
                // JSON-encoded text values rather than as a nested array and object.
                json.put("detail", new Gson().toJson(detail));
                json.put("payment", new Gson().toJson(payment));
            } catch (JSONException e) {e.printStackTrace();}
            // The select, save, pendingConfirm and delete tasks pass 10000 as the third argument,
            // while the Subscribe tasks pass 3000.
            return Global.executePost(urls[0], json, 10000);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The indicator is hidden before parsing, so it is dismissed on every path that
            // follows, including the catch block. It pairs with the showLoading call in
            // onPreExecute under the same flag.
            if (useLoading) Global.hideLoading();
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    // activity.get() may be null by now if the screen was collected.
                    Global.showSnackbar(activity.get(), jo.getString(Global.RESPONSE_MESSAGE));
                    // The snackbar always shows the server message first. noCredential then runs
                    // only when that message matches "credential".
                    if (Global.contains(jo.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the indicator is up before the
            // request starts.
            if (useLoading) Global.showLoading(activity.get(),"", "Loading");
        }
    }

    /**
     * Same flow as save, with a smaller body: code, subtotal, promo_code and a Gson-encoded
     * payment string.
     */
    private static class pendingConfirm extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activity;
        private final Callback callback;
        private final Boolean useLoading;
        private final String code;
        private final String subtotal;
        private final String promoCode;
        private final SalesPayment payment;

        private pendingConfirm(Activity activity, String code, String subtotal, String promoCode, SalesPayment payment, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
            this.subtotal = subtotal;
            this.promoCode = promoCode;
            this.payment = payment;
        }

        protected String doInBackground(String... urls) {
            JSONObject json = new JSONObject();
            try {
                json.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER,""))).hash);
                json.put("code", code);
                json.put("subtotal", subtotal);
                json.put("promo_code", promoCode);
                // As in save, the payment goes in as a JSON text value, and a null payment makes
                // Gson write "null".
                json.put("payment", new Gson().toJson(payment));
            } catch (JSONException e) {e.printStackTrace();}
            return Global.executePost(urls[0], json, 10000);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), jo.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(jo.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) Global.showLoading(activity.get(),"", "Loading");
        }
    }

    /**
     * Sends only the hash and the sale code. Its reply handling matches save.
     */
    private static class delete extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activity;
        private final Callback callback;
        private final Boolean useLoading;
        private final String code;

        private delete(Activity activity, String code, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
        }

        protected String doInBackground(String... urls) {
            JSONObject json = new JSONObject();
            try {
                json.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER,""))).hash);
                json.put("code", code);
            } catch (JSONException e) {e.printStackTrace();}
            return Global.executePost(urls[0], json, 10000);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getBoolean(Global.RESPONSE_SUCCESS)) {
                    callback.success();
                } else {
                    Global.showSnackbar(activity.get(), jo.getString(Global.RESPONSE_MESSAGE));
                    if (Global.contains(jo.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) Global.showLoading(activity.get(),"", "Loading");
        }
    }

    /**
     * Shared by select and selectPending. The two differ only in the URL and in the date values
     * they pass.
     */
    private static class select extends AsyncTask<String, Void, String> {
        private final WeakReference<Activity> activity;
        private final CallbackSelect callback;
        private final Boolean useLoading;
        private final String dateStart;
        private final String dateEnd;

        private select(Activity activity, String dateStart, String dateEnd, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.dateStart = dateStart;
            this.dateEnd = dateEnd;
        }

        protected String doInBackground(String... urls) {
            JSONObject json = new JSONObject();
            try {
                json.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER,""))).hash);
                json.put("date_start", dateStart);
                json.put("date_end", dateEnd);
            } catch (JSONException e) {e.printStackTrace();}
            return Global.executePost(urls[0], json, 10000);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (useLoading) Global.hideLoading();
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getBoolean(Global.RESPONSE_SUCCESS)) {
                    // The success branch needs a data array. If RESPONSE_DATA is missing or isn't
                    // an array, the catch block runs instead and success is never called.
                    callback.success(jo.getJSONArray(Global.RESPONSE_DATA));
                } else {
                    Global.showSnackbar(activity.get(), jo.getString(Global.RESPONSE_MESSAGE));
                    // Unlike the Callback tasks, a failed reply here always reaches the caller,
                    // through either noCredential or error.
                    if (Global.contains(jo.getString(Global.RESPONSE_MESSAGE), "credential")) callback.noCredential();
                    else callback.error();
                }
            } catch (Exception e) {
                // Parse failures show "Connect Failed" but call no CallbackSelect method. A caller
                // waiting for error does not hear about them.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (useLoading) Global.showLoading(activity.get(),"", "Loading");
        }
    }


}
