/*
 * Holds a catalogue item's fields, builds items and their variants from server JSON, and sends
 * item requests to the server from background tasks. Each public static method creates a one-shot
 * AsyncTask for a fixed endpoint path and runs it. onPreExecute can show a loading indicator.
 * doInBackground builds a JSON body that starts with a hash taken from the stored user record and
 * posts it through Global.executePost. onPostExecute hides the indicator, parses the reply by its
 * success flag, message and optional data, and routes the outcome to the caller's callback.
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

/**
 * The public fields serve two roles: their SerializedName keys give the Gson mapping, and the JSON
 * constructor fills them. Every value, prices and weight included, is kept as a String.
 */
public class Item{
    /**
     * Used by update, updatevariant, updateOnline and delete. success carries no data, and
     * noCredential fires only when a failed reply's message contains "credential".
     */
    public interface Callback{
        void success();
        void noCredential();
    }
    /**
     * Only select uses this callback, and only select ever calls error(). It does so for a failed
     * reply whose message lacks "credential" and for any exception while handling the reply.
     */
    public interface CallbackSelect{
        void success(JSONArray data);
        void noCredential();
        void error();
    }
    /**
     * success receives the reply's data field read as a String.
     */
    public interface CallbackInsert{
        void success(String code);
        void noCredential();
    }

    @SerializedName("code") public String code;
    @SerializedName("name") public String name;
    @SerializedName("alias") public String alias;
    @SerializedName("category") public String category;
    @SerializedName("category_code") public String categoryCode;
    @SerializedName("price") public String price;
    @SerializedName("discount") public String discount;
    @SerializedName("description") public String description;
    @SerializedName("image") public String image;
    /**
     * The Gson key here is "type", but the JSON constructor reads this value from "variant_type".
     */
    @SerializedName("type") public String type;
    @SerializedName("note") public String note;
    /**
     * Gson maps this list under "variant", with each entry using the keys "name" and "extra". The
     * JSON constructor fills it from the same "variant" key.
     */
    @SerializedName("variant") public ArrayList<dataVariant> variant;
    @SerializedName("weight") public String weight;
    @SerializedName("online") public String online;


    /**
     * Neither constructor sets this, so it starts at 0 for every new Item.
     */
    public int _orderQty = 0;

    /**
     * image is always set to "" here. weight and online are not parameters, so they stay null on
     * items built this way.
     */
    public Item(String code, String name, String alias, String category, String categoryCode, String price, String discount, String description, String type, String note,ArrayList<dataVariant> variant) {
        this.code = code;
        this.name = name;
        this.alias = alias;
        this.category = category;
        this.categoryCode = categoryCode;
        this.price = price;
        this.discount = discount;
        this.description = description;
        this.image = "";
        this.type = type;
        this.note = note;
        this.variant = variant;
    }

    /**
     * Missing keys get defaults instead of failing: "" for text fields, "0" for category_code,
     * price, discount and online, and "1" for weight. Any JSONException is printed and swallowed,
     * and the fields assigned before it keep their values.
     */
    public Item(JSONObject data) {
        try{

            this.code = data.has("code") ? data.getString("code") : "";
            this.name = data.has("name") ? data.getString("name") : "";
            this.alias = data.has("alias") ? data.getString("alias") : "";
            this.category = data.has("category") ? data.getString("category") : "";
            this.categoryCode = data.has("category_code") ? data.getString("category_code") : "0";
            this.price = data.has("price") ? data.getString("price") : "0";
            this.discount = data.has("discount") ? data.getString("discount") : "0";
            this.weight = data.has("weight") ? data.getString("weight") : "1";
            this.online = data.has("online") ? data.getString("online") : "0";
            this.image = data.has("image") ? data.getString("image") : "";
            this.description = data.has("description") ? data.getString("description") : "";
            this.type = data.has("variant_type") ? data.getString("variant_type") : "";
            this.note = data.has("note") ? data.getString("note") : "";

            // variant is the only key read without a has() check. If "variant" is absent or not an
            // array, getJSONArray throws and the catch below swallows it. The scalar fields above
            // are already set, but variant stays null.
            JSONArray _variant = data.getJSONArray("variant");
            this.variant = new ArrayList<>();

            // Each element becomes a dataVariant. If element i is not an object, the loop stops
            // there and the list keeps only the earlier entries. For example, [object, object, 5]
            // throws at i = 2 and leaves two variants.
            for(int i = 0; i < _variant.length(); i++){
                this.variant.add( new dataVariant(_variant.getJSONObject(i)));
            }

        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
    //Model Variant
    public static class dataVariant{
        /**
         * "name" and "extra" are the keys the JSON constructor reads and the keys Gson writes when
         * updatevariant sends the list. A variant parsed from a reply therefore serializes back
         * under the same keys.
         */
        @SerializedName("name") public String namevariant;
        @SerializedName("extra") public String pricevariant;

        //Constructor
        public dataVariant(String namevariant,String pricevariant){
            this.namevariant = namevariant;
            this.pricevariant = pricevariant;


        }
        /**
         * Either missing key becomes "". A variant with no "extra" therefore gets pricevariant "",
         * whereas Item's own price defaults to "0".
         */
        public dataVariant(JSONObject data){
            try{
                this.namevariant = data.has("name") ? data.getString("name") : "";
                this.pricevariant = data.has("extra") ? data.getString("extra") : "";
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * On a success reply, the data array goes to callback.success. If a success reply has no data
     * key, an empty array is passed instead.
     */
    public static void select(Activity activity, Boolean useLoading, final CallbackSelect callback){
        new select(activity, useLoading, callback).execute("v1/item/select");
    }
    /**
     * The Activity is held weakly so a pending request does not keep a finished screen alive.
     * activity.get() can therefore return null by the time a callback step runs; its snackbar then
     * shows nothing.
     */
    private static class select extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final CallbackSelect callback;
        final Boolean useLoading;


        private select(Activity activity, Boolean useLoading, CallbackSelect callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;

        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject parameter = new JSONObject();
            try {
                // The stored user record is a JSON string from shared preferences, wrapped in
                // Business to obtain its hash. If that record fails to parse, the exception is
                // printed and the request is still posted without a hash.
                parameter.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // params[0] is the endpoint path given to execute(). select passes 10000 as
            // executePost's third argument, while the other requests here pass 3000.
            return Global.executePost(params[0], parameter,10000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The indicator is hidden before parsing, so it is dismissed on every outcome below,
            // including the exception branch.
            if(useLoading){
                Global.hideLoading();
            }

            try{
                // A null or non-JSON result, or a reply without the success key, throws here and
                // lands in the catch at the end.
                JSONObject response = new JSONObject(result);
                if(response.getBoolean(Global.RESPONSE_SUCCESS)){
                    JSONArray data = response.has(Global.RESPONSE_DATA) ? response.getJSONArray(Global.RESPONSE_DATA) : new JSONArray();
                    callback.success(data);
                }
                else{
                    // The server message is shown before the callback is chosen, so the user sees
                    // it whichever callback follows.
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    // Global.contains on the message decides the route. A message containing
                    // "credential" goes to noCredential, and any other failure goes to error().
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE), "credential")){
                        callback.noCredential();
                    }else{
                        callback.error();
                    }
                }
            }
            catch(Exception e){
                // This catch also receives exceptions thrown by the caller's own success or
                // noCredential code. Those then show "Connect Failed" and trigger an extra error()
                // call.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
                callback.error();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(useLoading){
                // onPreExecute runs on the UI thread before doInBackground starts, so the
                // indicator stays up for the whole request.
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }


    //Insert Items
    public static void insert(Activity activity, String category, String name, String alias, String price, String discount, String description, String weight, String online, String image, Boolean useLoading, final CallbackInsert callback){
        // Sends no item code. The server's data string from a success reply is handed to
        // CallbackInsert.success.
        new insert(activity, category, name, alias, price, discount, description, weight, online, image, useLoading, callback).execute("v1/item/insert");
    }
    private static class insert extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final CallbackInsert callback;
        final Boolean useLoading;
        final String category;
        final String name;
        final String alias;
        final String price;
        final String discount;
        final String description;
        final String weight;
        final String online;
        final String image;


        private insert(Activity activity, String category, String name, String alias, String price, String discount, String description, String weight, String online, String image, Boolean useLoading, CallbackInsert callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.category = category;
            this.name = name;
            this.alias = alias;
            this.price = price;
            this.discount = discount;
            this.description = description;
            this.weight = weight;
            this.online = online;
            this.image = image;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject parameter = new JSONObject();
            try {
                // The hash comes first, as in every request here. The remaining keys are the item
                // fields exactly as the caller passed them, all as strings.
                parameter.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                parameter.put("category", category);
                parameter.put("alias", alias);
                parameter.put("name", name);
                parameter.put("price", price);
                parameter.put("discount", discount);
                parameter.put("description", description);
                parameter.put("weight", weight);
                parameter.put("online", online);
                parameter.put("image", image);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Uses 3000 as the third executePost argument, the same value as the other write
            // requests and shorter than select's 10000.
            return Global.executePost(params[0], parameter,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            if(useLoading){
                Global.hideLoading();
            }
            try{
                JSONObject response = new JSONObject(result);
                if(response.getBoolean(Global.RESPONSE_SUCCESS)){
                    // getString on the data key throws if a success reply lacks it. The catch then
                    // shows "Connect Failed" and no callback runs.
                    callback.success(response.getString(Global.RESPONSE_DATA));
                }
                else{
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    // Unlike select, a failure whose message lacks "credential" gets no callback
                    // at all; the snackbar is the only signal.
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE), "credential")){
                        callback.noCredential();
                    }


                }
            }
            catch(Exception e){
                // No callback method is invoked after an exception here, so the caller hears
                // nothing back.
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");

            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            if(useLoading){
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }



    //Update Items
    public static void update(Activity activity, String code, String category, String name, String alias, String price, String discount, String description, String weight, String online, String image, Boolean useLoading, final Callback callback){

        // Same body as insert, plus the item code that names the item to change.
        new update(activity, code, category, name, alias, price, discount, description, weight, online, image, useLoading, callback).execute("v1/item/update");

    }
    private static class update extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final Boolean useLoading;
        final String code;
        final String category;
        final String name;
        final String alias;
        final String price;
        final String discount;
        final String description;
        final String weight;
        final String online;
        final String image;

        private update(Activity activity, String code, String category, String name, String alias, String price, String discount, String description, String weight, String online, String image, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
            this.category = category;
            this.name = name;
            this.alias = alias;
            this.price = price;
            this.discount = discount;
            this.description = description;
            this.weight = weight;
            this.online = online;
            this.image = image;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject parameter = new JSONObject();
            try {
                parameter.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                // code goes right after the hash; the other keys match insert's body.
                parameter.put("code", code);
                parameter.put("category", category);
                parameter.put("alias", alias);
                parameter.put("name", name);
                parameter.put("price", price);
                parameter.put("discount", discount);
                parameter.put("description", description);
                parameter.put("weight", weight);
                parameter.put("online", online);
                parameter.put("image", image);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(params[0], parameter,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(useLoading){
                Global.hideLoading();
            }
            try{
                JSONObject response = new JSONObject(result);
                if(response.getBoolean(Global.RESPONSE_SUCCESS)){
                    // success() carries no data, so a caller that needs the changed item must
                    // fetch it again, for example through select.
                    callback.success();
                }
                else{
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE), "credential")){
                        callback.noCredential();
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(useLoading){
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }



    //Update item variant
    public static void updatevariant(Activity activity, String code, String types,ArrayList<dataVariant> variant, Boolean useLoading, final Callback callback){

        // Replaces an item's variant type and list in one request to its own endpoint.
        new updatevariant(activity, code, types,variant, useLoading, callback).execute("v1/item/update_variant_mobile");
    }

    private static class updatevariant extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final Boolean useLoading;
        final String code;
        final String types;
        final ArrayList<dataVariant> variant;

        private updatevariant(Activity activity, String code, String types,ArrayList<dataVariant> variant, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
            this.types = types;
            this.variant = variant;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject parameter = new JSONObject();
            try {
                parameter.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                // This endpoint takes the item code under "item_code", not under "code" as update,
                // updateOnline and delete do.
                parameter.put("item_code", code);
                parameter.put("type", types);
                // Gson turns the whole list into one JSON text, so "variant" is sent as a string
                // value, not a nested array. For example, one variant ("Large", "5000") is sent as
                // the string [{"name":"Large","extra":"5000"}].
                parameter.put("variant", new Gson().toJson(variant));


            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs on the background thread; the reply string is handed to onPostExecute on the UI
            // thread.
            return Global.executePost(params[0], parameter,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(useLoading){
                Global.hideLoading();
            }
            try{
                JSONObject response = new JSONObject(result);
                if(response.getBoolean(Global.RESPONSE_SUCCESS)){
                    callback.success();
                }
                else{
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE), "credential")){
                        // Only the credential case reaches the callback on failure; other failures
                        // just show the server message.
                        callback.noCredential();
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(useLoading){
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }
    public static void updateOnline(Activity activity, String code, String online, Boolean useLoading, final Callback callback){

        // Changes only the online value of one item, so the caller does not need to resend the
        // other fields.
        new updateOnline(activity, code, online, useLoading, callback).execute("v1/item/update_online");

    }
    private static class updateOnline extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final Boolean useLoading;
        final String code;
        final String online;

        private updateOnline(Activity activity, String code, String online, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
            this.online = online;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject parameter = new JSONObject();
            try {
                parameter.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                parameter.put("code", code);
                // online is sent as the caller's string, not a boolean. This matches the string
                // default "0" that the JSON constructor uses.
                parameter.put("online", online);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Global.executePost(params[0], parameter,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(useLoading){
                Global.hideLoading();
            }
            try{
                JSONObject response = new JSONObject(result);
                if(response.getBoolean(Global.RESPONSE_SUCCESS)){
                    // A success reply's data is ignored here; only the success flag matters.
                    callback.success();
                }
                else{
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE), "credential")){
                        callback.noCredential();
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(useLoading){
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }
    public static void delete(Activity activity, String code, Boolean useLoading, final Callback callback){

        // Removes the item named by code on the server.
        new delete(activity, code, useLoading, callback).execute("v1/item/delete");

    }
    private static class delete extends AsyncTask<String, Void, String> {
        final WeakReference<Activity> activity;
        final Callback callback;
        final Boolean useLoading;
        final String code;

        private delete(Activity activity, String code, Boolean useLoading, Callback callback) {
            this.activity = new WeakReference<>(activity);
            this.callback = callback;
            this.useLoading = useLoading;
            this.code = code;
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject parameter = new JSONObject();
            try {
                parameter.put("hash", new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).hash);
                // The body holds only the hash and the code.
                parameter.put("code", code);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Same third argument as the other write requests.
            return Global.executePost(params[0], parameter,3000);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(useLoading){
                Global.hideLoading();
            }
            try{
                JSONObject response = new JSONObject(result);
                if(response.getBoolean(Global.RESPONSE_SUCCESS)){
                    // Only the success flag is checked; no item data is read from the reply.
                    callback.success();
                }
                else{
                    Global.showSnackbar(activity.get(), response.getString(Global.RESPONSE_MESSAGE));
                    if(Global.contains(response.getString(Global.RESPONSE_MESSAGE), "credential")){
                        // Failure handling is the same as update: the snackbar always, and a
                        // callback only in the credential case.
                        callback.noCredential();
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
                // As with the other write requests, an exception while handling the reply leaves
                // the caller without any callback.
                Global.showSnackbar(activity.get(), "Connect Failed");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(useLoading){
                // If the Activity has already been collected, activity.get() passes null to
                // showLoading.
                Global.showLoading(activity.get(), "", "Loading");
            }
        }
    }

}
