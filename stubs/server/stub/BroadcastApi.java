/*
 * Part of the stand-in backend (see StubServer): WhatsApp broadcasts and their recipients. Written from api/Broadcast.java and api/BroadcastCustomer.java.
 * The phone sends the messages itself: the server keeps each broadcast's template and one row per
 * recipient with that customer's own message (the @customerName, @customerPhone and @date tokens
 * filled in) and the day it was sent.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import stub.StubServer.Fail;
import stub.StubServer.Session;

import static stub.StubServer.ok;

class BroadcastApi {
    static void register(StubServer s) {
        s.route("v1/broadcast/select", r -> {
            String business = r.session().business.get("code").getAsString();
            // The newest broadcast comes first.
            JsonArray rows = s.filter("broadcast", b -> b.get("business").getAsString().equals(business));
            JsonArray broadcasts = new JsonArray();
            for (int i = rows.size() - 1; i >= 0; i--) broadcasts.add(broadcastView(rows.get(i).getAsJsonObject()));
            return ok(broadcasts);
        });

        s.route("v1/broadcast/insert", r -> {
            Session session = r.session();
            String message = r.required("message", "Message");
            Set<JsonObject> customers = customers(s, session, r.body.get("customer"));
            JsonObject broadcast = new JsonObject();
            broadcast.addProperty("code", s.nextCode("broadcast"));
            broadcast.addProperty("business", session.business.get("code").getAsString());
            broadcast.addProperty("message", message);
            broadcast.addProperty("date", StubServer.now());
            s.table("broadcast").add(broadcast);
            for (JsonObject customer : customers) addRecipient(s, broadcast, customer);
            return ok(broadcastView(broadcast), "Broadcast saved");
        });

        s.route("v1/broadcast/add_detail", r -> {
            Session session = r.session();
            JsonObject broadcast = businessBroadcast(s, session, r.str("broadcast"));
            Set<JsonObject> customers = customers(s, session, r.body.get("customer"));
            // A customer already on the broadcast keeps the row it has.
            for (JsonObject customer : customers) {
                if (s.find("broadcast_customer", d -> d.get("broadcast").equals(broadcast.get("code")) && d.get("customer_code").equals(customer.get("code"))) == null) {
                    addRecipient(s, broadcast, customer);
                }
            }
            return ok(null, "Recipients added");
        });

        s.route("v1/broadcast/update", r -> {
            JsonObject broadcast = businessBroadcast(s, r.session(), r.str("code"));
            broadcast.addProperty("message", r.required("message", "Message"));
            // Messages already sent stay as they went out; the others follow the new text.
            for (JsonElement d : s.filter("broadcast_customer", d -> d.get("broadcast").equals(broadcast.get("code")) && d.get("sent").getAsString().isEmpty())) {
                JsonObject row = d.getAsJsonObject();
                row.addProperty("message", fill(broadcast.get("message").getAsString(), row.get("customer").getAsString(), row.get("phone").getAsString()));
            }
            return ok(broadcastView(broadcast), "Broadcast saved");
        });

        s.route("v1/broadcast/delete", r -> {
            JsonObject broadcast = businessBroadcast(s, r.session(), r.str("code"));
            s.table("broadcast").remove(broadcast);
            for (JsonElement d : s.filter("broadcast_customer", d -> d.get("broadcast").equals(broadcast.get("code")))) {
                s.table("broadcast_customer").remove(d);
            }
            return ok(null, "Broadcast deleted");
        });

        s.route("v1/broadcast/select_customer", r -> {
            JsonObject broadcast = businessBroadcast(s, r.session(), r.str("broadcast"));
            JsonArray rows = new JsonArray();
            for (JsonElement d : s.filter("broadcast_customer", d -> d.get("broadcast").equals(broadcast.get("code")))) {
                JsonObject view = new JsonObject();
                for (String key : new String[]{"code", "customer", "phone", "message", "sent"}) view.add(key, d.getAsJsonObject().get(key));
                rows.add(view);
            }
            return ok(rows);
        });

        s.route("v1/broadcast/detail_sent", r -> {
            Session session = r.session();
            JsonObject row = s.find("broadcast_customer", d -> d.get("business").equals(session.business.get("code")) && d.get("code").getAsString().equals(r.str("code")));
            if (row == null) throw new Fail(404, "Recipient not found");
            row.addProperty("sent", StubServer.today());
            return ok(null, "Marked as sent");
        });
    }

    static JsonObject businessBroadcast(StubServer s, Session session, String code) throws Fail {
        JsonObject broadcast = s.find("broadcast", b -> b.get("business").equals(session.business.get("code")) && b.get("code").getAsString().equals(code));
        if (broadcast == null) throw new Fail(404, "Broadcast not found");
        return broadcast;
    }

    /**
     * The business's customers named by a list of codes, sent as a JSON array or as the text
     * "[c1, c2]"; at least one is needed.
     */
    static Set<JsonObject> customers(StubServer s, Session session, JsonElement list) throws Fail {
        JsonArray codes = MasterApi.list(list, "Customers");
        if (codes.size() == 0) throw new Fail(400, "Choose at least one customer");
        Set<JsonObject> customers = new LinkedHashSet<>();
        for (JsonElement code : codes) {
            JsonObject customer = s.find("customer", c -> c.get("business").equals(session.business.get("code")) && c.get("code").getAsString().equals(code.getAsString()));
            if (customer == null) throw new Fail(404, "Customer " + code.getAsString() + " not found");
            customers.add(customer);
        }
        return customers;
    }

    static void addRecipient(StubServer s, JsonObject broadcast, JsonObject customer) {
        JsonObject row = new JsonObject();
        row.addProperty("code", s.nextCode("broadcast_customer"));
        row.add("business", broadcast.get("business"));
        row.add("broadcast", broadcast.get("code"));
        row.add("customer_code", customer.get("code"));
        row.add("customer", customer.get("name"));
        row.add("phone", customer.get("phone"));
        row.addProperty("message", fill(broadcast.get("message").getAsString(), customer.get("name").getAsString(), customer.get("phone").getAsString()));
        row.addProperty("sent", "");
        s.table("broadcast_customer").add(row);
    }

    /** The template with the tokens filled in for one customer; @date is today as the app shows dates, in its default language. */
    static String fill(String template, String name, String phone) {
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy", new Locale("id")));
        return template.replace("@customerName", name).replace("@customerPhone", phone).replace("@date", date);
    }

    static JsonObject broadcastView(JsonObject broadcast) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"code", "message", "date"}) view.add(key, broadcast.get(key));
        return view;
    }
}
