/*
 * Part of the stand-in backend (see StubServer): categories, products with their variants and photos, customers, promos and payment methods. Written from api/Category.java, Item.java, Customer.java, Promo.java, Paymentmethod.java and Feature.java.
 * A business gets its defaults on its first master call: one system category and cash enabled.
 * The payment-method catalogue is data/paymentmethods.json.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import stub.StubServer.Fail;
import stub.StubServer.Request;
import stub.StubServer.Session;

import static stub.StubServer.ok;

class MasterApi {
    static void register(StubServer s) {
        s.route("v1/business/feature", r -> {
            JsonObject business = session(s, r).business;
            JsonObject data = new JsonObject();
            data.add("user", business.get("feature_user"));
            data.add("qris", business.get("feature_qris"));
            return ok(data);
        });

        /* Categories */

        s.route("v1/category/select", r -> {
            Session session = session(s, r);
            JsonArray rows = new JsonArray();
            for (JsonElement c : mine(s, "category", session)) {
                JsonObject view = c.getAsJsonObject().deepCopy();
                view.addProperty("count", s.filter("item", i -> i.get("business").equals(view.get("business"))
                        && i.get("category_code").equals(view.get("code"))).size());
                rows.add(view);
            }
            return ok(rows);
        });

        s.route("v1/category/insert", r -> {
            Session session = session(s, r);
            JsonObject category = row(s, "category", session);
            category.addProperty("name", r.required("name", "Name"));
            category.addProperty("system", "0");
            s.table("category").add(category);
            return ok(category, "Category added");
        });

        s.route("v1/category/update", r -> {
            JsonObject category = mineByCode(s, "category", session(s, r), r.str("code"), "Category");
            category.addProperty("name", r.required("name", "Name"));
            return ok(category, "Category saved");
        });

        s.route("v1/category/delete", r -> {
            Session session = session(s, r);
            JsonObject category = mineByCode(s, "category", session, r.str("code"), "Category");
            if (category.get("system").getAsString().equals("1")) throw new Fail(403, "The system category can't be deleted");
            // Its products move to the system category.
            JsonObject system = systemCategory(s, session.business);
            for (JsonElement i : s.filter("item", i -> i.get("business").equals(category.get("business")) && i.get("category_code").equals(category.get("code")))) {
                i.getAsJsonObject().add("category_code", system.get("code"));
            }
            s.table("category").remove(category);
            return ok(null, "Category deleted");
        });

        /* Products */

        s.route("v1/item/select", r -> {
            Session session = session(s, r);
            JsonArray rows = new JsonArray();
            for (JsonElement i : mine(s, "item", session)) rows.add(itemView(s, i.getAsJsonObject()));
            return ok(rows);
        });

        s.route("v1/item/insert", r -> {
            Session session = session(s, r);
            JsonObject item = row(s, "item", session);
            item.addProperty("variant_type", "0");
            item.add("variant", new JsonArray());
            item.addProperty("note", "");
            item.addProperty("image", "");
            fillItem(s, r, session, item);
            s.table("item").add(item);
            return ok(item.get("code"), "Product added");
        });

        s.route("v1/item/update", r -> {
            Session session = session(s, r);
            JsonObject item = mineByCode(s, "item", session, r.str("code"), "Product");
            fillItem(s, r, session, item);
            return ok(null, "Product saved");
        });

        s.route("v1/item/update_variant_mobile", r -> {
            JsonObject item = mineByCode(s, "item", session(s, r), r.str("item_code"), "Product");
            String type = r.str("type").isEmpty() ? "0" : r.str("type");
            if (!type.matches("\\d+")) throw new Fail(400, "Variant type is not valid");
            JsonArray variants = new JsonArray();
            if (!type.equals("0")) {
                for (JsonElement e : array(r.body.get("variant"))) {
                    JsonObject v = e.getAsJsonObject();
                    String name = v.has("name") && !v.get("name").isJsonNull() ? v.get("name").getAsString().trim() : "";
                    String extra = v.has("extra") && !v.get("extra").isJsonNull() ? v.get("extra").getAsString().trim() : "";
                    if (name.isEmpty()) throw new Fail(400, "Variant name is required");
                    JsonObject variant = new JsonObject();
                    variant.addProperty("name", name);
                    variant.addProperty("extra", number(extra, "Variant price", null));
                    variants.add(variant);
                }
            }
            item.addProperty("variant_type", type);
            item.add("variant", variants);
            return ok(null, "Variants saved");
        });

        s.route("v1/item/update_online", r -> {
            JsonObject item = mineByCode(s, "item", session(s, r), r.str("code"), "Product");
            item.addProperty("online", flag(r.str("online")));
            return ok(null, "Product saved");
        });

        s.route("v1/item/delete", r -> {
            JsonObject item = mineByCode(s, "item", session(s, r), r.str("code"), "Product");
            s.table("item").remove(item);
            return ok(null, "Product deleted");
        });

        /* Customers */

        s.route("v1/customer/select", r -> {
            Session session = session(s, r);
            String gender = r.str("gender");
            String ageMin = r.str("age_min");
            String ageMax = r.str("age_max");
            String visitMin = r.str("date_visit_min");
            JsonArray rows = new JsonArray();
            for (JsonElement c : mine(s, "customer", session)) {
                JsonObject view = customerView(s, c.getAsJsonObject());
                if (!gender.isEmpty() && !view.get("gender").getAsString().equals(gender)) continue;
                if (!ageMin.isEmpty() || !ageMax.isEmpty()) {
                    String birthdate = view.get("birthdate").getAsString();
                    if (birthdate.isEmpty()) continue;
                    int age = Period.between(LocalDate.parse(birthdate), LocalDate.now()).getYears();
                    if (!ageMin.isEmpty() && age < Integer.parseInt(ageMin)) continue;
                    if (!ageMax.isEmpty() && age > Integer.parseInt(ageMax)) continue;
                }
                // Visited on or after the day given (the filter's "last visit within N days").
                if (!visitMin.isEmpty()) {
                    String visit = view.get("date_last_visit").getAsString();
                    if (visit.isEmpty() || !StubServer.inRange(visit, visitMin, "")) continue;
                }
                rows.add(view);
            }
            return ok(rows);
        });

        s.route("v1/customer/insert", r -> {
            Session session = session(s, r);
            JsonObject customer = row(s, "customer", session);
            fillCustomer(r, customer);
            customer.addProperty("date_created", StubServer.now());
            s.table("customer").add(customer);
            return ok(customerView(s, customer), "Customer added");
        });

        s.route("v1/customer/update", r -> {
            JsonObject customer = mineByCode(s, "customer", session(s, r), r.str("code"), "Customer");
            fillCustomer(r, customer);
            return ok(null, "Customer saved");
        });

        s.route("v1/customer/delete", r -> {
            JsonObject customer = mineByCode(s, "customer", session(s, r), r.str("code"), "Customer");
            s.table("customer").remove(customer);
            return ok(null, "Customer deleted");
        });

        /* Promos */

        s.route("v1/promo/select", r -> {
            Session session = session(s, r);
            // "0" is the POS list: free shipping only applies to online orders.
            boolean all = r.str("with_delivery").equals("1");
            JsonArray rows = new JsonArray();
            for (JsonElement p : mine(s, "promo", session)) {
                if (all || !p.getAsJsonObject().get("type").getAsString().equals("3")) rows.add(p);
            }
            return ok(rows);
        });

        s.route("v1/promo/insert", r -> {
            Session session = session(s, r);
            JsonObject promo = row(s, "promo", session);
            fillPromo(r, promo);
            s.table("promo").add(promo);
            return ok(promo, "Promo added");
        });

        s.route("v1/promo/update", r -> {
            JsonObject promo = mineByCode(s, "promo", session(s, r), r.str("code"), "Promo");
            fillPromo(r, promo);
            return ok(null, "Promo saved");
        });

        s.route("v1/promo/delete", r -> {
            JsonObject promo = mineByCode(s, "promo", session(s, r), r.str("code"), "Promo");
            s.table("promo").remove(promo);
            return ok(null, "Promo deleted");
        });

        /* Payment methods */

        s.route("v1/paymentmethod/select", r -> {
            JsonObject business = session(s, r).business;
            JsonArray rows = new JsonArray();
            for (JsonElement m : catalogue(business)) {
                if (m.getAsJsonObject().get("existing").getAsString().equals("1")) rows.add(m);
            }
            return ok(rows);
        });

        s.route("v1/paymentmethod/select_complete", r -> ok(catalogue(session(s, r).business)));

        s.route("v1/paymentmethod/toggle_on", r -> {
            JsonObject business = session(s, r).business;
            JsonArray enabled = new JsonArray();
            enabled.add("1");
            for (JsonElement e : list(r.body.get("systempaymentmethods"), "Payment methods")) {
                String code = e.getAsString().trim();
                JsonObject method = method(code);
                if (method == null) throw new Fail(400, "Unknown payment method " + code);
                if (method.has("feature") && !business.get(method.get("feature").getAsString()).getAsString().equals("1")) {
                    throw new Fail(403, method.get("name").getAsString() + " is not part of your plan");
                }
                if (!enabled.contains(new JsonPrimitive(code))) enabled.add(code);
            }
            business.add("paymentmethods", enabled);
            return ok(null, "Payment methods saved");
        });
    }

    /** The caller's session, after giving its business the defaults on its first master call. */
    static Session session(StubServer s, Request r) throws Fail {
        Session session = r.session();
        systemCategory(s, session.business);
        if (!session.business.has("paymentmethods")) {
            JsonArray enabled = new JsonArray();
            enabled.add("1");
            session.business.add("paymentmethods", enabled);
        }
        return session;
    }

    /** The business's system category, created when missing. */
    static JsonObject systemCategory(StubServer s, JsonObject business) {
        JsonObject system = s.find("category", c -> c.get("business").equals(business.get("code")) && c.get("system").getAsString().equals("1"));
        if (system == null) {
            system = new JsonObject();
            system.addProperty("code", s.nextCode("category"));
            system.add("business", business.get("code"));
            system.addProperty("name", "Umum");
            system.addProperty("system", "1");
            s.table("category").add(system);
        }
        return system;
    }

    static JsonArray mine(StubServer s, String table, Session session) {
        return s.filter(table, row -> row.get("business").equals(session.business.get("code")));
    }

    static JsonObject mineByCode(StubServer s, String table, Session session, String code, String label) throws Fail {
        JsonObject row = s.find(table, x -> x.get("business").equals(session.business.get("code")) && x.get("code").getAsString().equals(code));
        if (row == null) throw new Fail(404, label + " not found");
        return row;
    }

    /** A new row of the table for the session's business. */
    static JsonObject row(StubServer s, String table, Session session) {
        JsonObject row = new JsonObject();
        row.addProperty("code", s.nextCode(table));
        row.add("business", session.business.get("code"));
        return row;
    }

    /** A whole number as text; empty gives the fallback, or fails when there is none. */
    static String number(String value, String label, String fallback) throws Fail {
        value = value.trim();
        if (value.isEmpty() && fallback != null) return fallback;
        if (value.isEmpty()) throw new Fail(400, label + " is required");
        if (!value.matches("\\d+(\\.0+)?")) throw new Fail(400, label + " is not a valid number");
        return String.valueOf(Long.parseLong(value.replaceFirst("\\..*", "")));
    }

    static String flag(String value) {
        return value.equals("1") || value.equalsIgnoreCase("true") ? "1" : "0";
    }

    /** A list sent as a JSON array, as JSON text, or as Java's "[a, b]" text. */
    static JsonArray array(JsonElement value) {
        if (value == null || value.isJsonNull()) return new JsonArray();
        if (value.isJsonArray()) return value.getAsJsonArray();
        String text = value.getAsString().trim();
        if (text.isEmpty() || text.equals("null")) return new JsonArray();
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonArray()) return parsed.getAsJsonArray();
        } catch (RuntimeException e) {
            // Not JSON: Java's List.toString() form.
        }
        JsonArray list = new JsonArray();
        for (String part : text.replaceAll("^\\[|]$", "").split(",")) {
            if (!part.trim().isEmpty()) list.add(part.trim());
        }
        return list;
    }

    /** A list of codes, which the app sends as a JSON array. */
    static JsonArray list(JsonElement value, String label) throws Fail {
        if (value == null || value.isJsonNull()) return new JsonArray();
        if (!value.isJsonArray()) throw new Fail(400, label + " is not a list");
        return value.getAsJsonArray();
    }

    static void fillItem(StubServer s, Request r, Session session, JsonObject item) throws Fail {
        JsonObject category = mineByCode(s, "category", session, r.str("category"), "Category");
        String name = r.required("name", "Name");
        String price = number(r.str("price"), "Price", null);
        String discount = number(r.str("discount"), "Discount", "0");
        if (Long.parseLong(discount) > Long.parseLong(price)) throw new Fail(400, "The discount can't be higher than the price");
        String online = flag(r.str("online"));
        String weight = number(r.str("weight"), "Weight", online.equals("1") ? null : "1");
        String image = r.str("image");
        if (image.isEmpty()) item.addProperty("image", "");
        else if (!image.startsWith("http")) item.addProperty("image", s.saveImage(image));
        item.add("category_code", category.get("code"));
        item.addProperty("name", name);
        item.addProperty("alias", r.str("alias"));
        item.addProperty("price", price);
        item.addProperty("discount", discount);
        item.addProperty("weight", weight);
        item.addProperty("online", online);
        item.addProperty("description", r.str("description"));
    }

    static JsonObject itemView(StubServer s, JsonObject item) {
        JsonObject view = item.deepCopy();
        JsonObject category = s.find("category", c -> c.get("business").equals(item.get("business")) && c.get("code").equals(item.get("category_code")));
        view.addProperty("category", category == null ? "" : category.get("name").getAsString());
        return view;
    }

    static void fillCustomer(Request r, JsonObject customer) throws Fail {
        String name = r.required("name", "Name");
        String phone = r.required("phone", "Phone");
        String gender = r.str("gender");
        if (!gender.equals("1") && !gender.equals("2")) throw new Fail(400, "Gender is required");
        String birthdate = r.str("birthdate").trim();
        if (!birthdate.isEmpty()) {
            try {
                birthdate = LocalDate.parse(birthdate.length() > 10 ? birthdate.substring(0, 10) : birthdate).toString();
            } catch (DateTimeParseException e) {
                throw new Fail(400, "Birthdate is not valid");
            }
            if (birthdate.compareTo(StubServer.today()) > 0) throw new Fail(400, "The birthdate can't be in the future");
        }
        customer.addProperty("name", name);
        customer.addProperty("phone", phone);
        customer.addProperty("gender", gender);
        customer.addProperty("birthdate", birthdate);
    }

    /** The customer with its last visit and favourite product, from its done sales. */
    static JsonObject customerView(StubServer s, JsonObject customer) {
        String last = "";
        Map<String, Long> qty = new LinkedHashMap<>();
        for (JsonElement e : s.filter("sale", x -> x.get("business").equals(customer.get("business"))
                && x.has("customer_code") && x.get("customer_code").equals(customer.get("code"))
                && x.get("status").getAsString().equals("done"))) {
            JsonObject sale = e.getAsJsonObject();
            if (sale.get("date").getAsString().compareTo(last) > 0) last = sale.get("date").getAsString();
            for (JsonElement d : array(sale.get("detail"))) {
                JsonObject line = d.getAsJsonObject();
                qty.merge(line.get("item_name").getAsString(), (long) Double.parseDouble(line.get("qty").getAsString()), Long::sum);
            }
        }
        String favourite = "";
        long most = 0;
        for (Map.Entry<String, Long> entry : qty.entrySet()) {
            if (entry.getValue() > most) {
                favourite = entry.getKey();
                most = entry.getValue();
            }
        }
        JsonObject view = customer.deepCopy();
        view.addProperty("date_last_visit", last);
        view.addProperty("item_favourite", favourite);
        view.addProperty("item_favourite_qty", favourite.isEmpty() ? "" : String.valueOf(most));
        return view;
    }

    static void fillPromo(Request r, JsonObject promo) throws Fail {
        String name = r.required("name", "Name");
        String type = r.str("type");
        if (!type.matches("[123]")) throw new Fail(400, "Promo type is not valid");
        String value = type.equals("3") ? number(r.str("value"), "Value", "0") : number(r.str("value"), "Value", null);
        if (type.equals("2") && Long.parseLong(value) > 100) throw new Fail(400, "A percentage can't be more than 100");
        String online = flag(r.str("online"));
        String alias = r.str("alias").trim();
        if (online.equals("1") && alias.isEmpty()) throw new Fail(400, "An online promo needs a code");
        promo.addProperty("alias", alias);
        promo.addProperty("name", name);
        promo.addProperty("type", type);
        promo.addProperty("value", value);
        promo.addProperty("minimum_spend", number(r.str("minimum_spend"), "Minimum spend", "0"));
        promo.addProperty("maximum_promo", number(r.str("maximum_promo"), "Maximum", "0"));
        promo.addProperty("online", online);
        promo.addProperty("store", flag(r.str("store")));
    }

    static JsonObject method(String code) {
        for (JsonElement m : StubServer.data("paymentmethods.json").getAsJsonArray()) {
            if (m.getAsJsonObject().get("code").getAsString().equals(code)) return m.getAsJsonObject();
        }
        return null;
    }

    /** The whole catalogue, each method with existing "1" when the business has it on; QRIS only with its feature. */
    static JsonArray catalogue(JsonObject business) {
        JsonArray enabled = business.getAsJsonArray("paymentmethods");
        JsonArray rows = new JsonArray();
        for (JsonElement m : StubServer.data("paymentmethods.json").getAsJsonArray()) {
            JsonObject method = m.getAsJsonObject();
            boolean allowed = !method.has("feature") || business.get(method.get("feature").getAsString()).getAsString().equals("1");
            JsonObject view = new JsonObject();
            for (String key : new String[]{"code", "name", "system", "image"}) view.add(key, method.get(key));
            view.addProperty("existing", allowed && enabled.contains(method.get("code")) ? "1" : "0");
            rows.add(view);
        }
        return rows;
    }
}
