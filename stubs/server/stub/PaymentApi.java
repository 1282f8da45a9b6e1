/*
 * Part of the stand-in backend (see StubServer): payments: the platform subscription, QRIS requests,
 * the shop code, and the /test/ routes that stand for the payment gateway and the platform admin.
 * Written from api/Subscribe.java, api/Qris.java and api/Business.java. Nothing is paid until a
 * test's own call to /test/pay marks an invoice paid, as the gateway would.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;

import stub.StubServer.Fail;
import stub.StubServer.Session;

import static stub.StubServer.ok;

class PaymentApi {
    /** Where a payer opens a QRIS request or an invoice; the QR codes hold this link. */
    static final String PAY_LINK = "https://pay.example/qr/";

    static void register(StubServer s) {
        s.route("v1/business/check_code", r -> {
            // Success means the code is free; a code in use answers 404.
            String code = shopCode(r.str("business_code"));
            if (s.find("business", b -> b.get("business_code").getAsString().equalsIgnoreCase(code)) != null) {
                throw new Fail(404, "The shop code " + code + " is already used");
            }
            return ok(null, "The shop code is free");
        });

        s.route("v1/business/update_code", r -> {
            Session session = r.session();
            String code = shopCode(r.str("business_code"));
            JsonObject owner = s.find("business", b -> b.get("business_code").getAsString().equalsIgnoreCase(code));
            if (owner != null && owner != session.business) throw new Fail(409, "The shop code " + code + " is already used");
            session.business.addProperty("business_code", code);
            return ok(null, "Shop code saved");
        });

        s.route("v1/subscribe/insert_qris", r -> {
            Session session = r.session();
            String month = r.required("month", "Month");
            if (!month.matches("\\d+") || Integer.parseInt(month) < 1) throw new Fail(400, "Month is not valid");
            JsonObject invoice = new JsonObject();
            invoice.addProperty("code", s.nextCode("subscription"));
            invoice.addProperty("business", session.business.get("code").getAsString());
            invoice.addProperty("external_id", "SUB-" + session.business.get("code").getAsString() + "-" + invoice.get("code").getAsString());
            invoice.addProperty("type", "1");
            invoice.addProperty("month", month);
            invoice.addProperty("price", r.required("amount", "Amount"));
            invoice.addProperty("link", PAY_LINK + invoice.get("external_id").getAsString());
            invoice.addProperty("paid", "0");
            invoice.addProperty("status", "0");
            invoice.addProperty("date", StubServer.now());
            s.table("subscription").add(invoice);
            JsonObject data = new JsonObject();
            data.add("external_id", invoice.get("external_id"));
            data.add("qr", invoice.get("link"));
            return ok(data);
        });

        s.route("v1/subscribe/check", r -> {
            Session session = r.session();
            JsonObject invoice = s.find("subscription", i -> i.get("business").equals(session.business.get("code"))
                    && i.get("external_id").getAsString().equals(r.str("external_id")));
            if (invoice == null) throw new Fail(404, "Invoice not found");
            return ok(invoice.get("paid"));
        });

        s.route("v1/subscribe/select", r -> {
            Session session = r.session();
            JsonArray rows = new JsonArray();
            JsonArray mine = s.filter("subscription", i -> i.get("business").equals(session.business.get("code")));
            for (int i = mine.size() - 1; i >= 0; i--) rows.add(mine.get(i));
            return ok(rows);
        });

        s.route("v1/qris/insert", r -> {
            Session session = r.session();
            String business = session.business.get("code").getAsString();
            if (!session.business.get("feature_qris").getAsString().equals("1")) throw new Fail(403, "QRIS is not active for this business");
            String code = r.required("code", "Code");
            double amount = amount(r.str("amount"));
            JsonObject qris = s.find("qris", q -> q.get("business").getAsString().equals(business) && q.get("external_id").getAsString().endsWith("-" + code));
            if (qris == null) {
                // A retry with the same code gets the request it already made.
                qris = new JsonObject();
                qris.addProperty("code", s.nextCode("qris"));
                qris.addProperty("business", business);
                qris.addProperty("external_id", "QRIS-" + business + "-" + code);
                qris.addProperty("type", r.str("type"));
                qris.addProperty("amount", amount % 1 == 0 ? String.valueOf((long) amount) : String.valueOf(amount));
                qris.addProperty("notes", r.str("notes"));
                qris.addProperty("customer_name", r.str("customer_name"));
                qris.addProperty("customer_phone", r.str("customer_phone"));
                qris.addProperty("qr", PAY_LINK + code);
                qris.addProperty("paid", "0");
                qris.addProperty("date_paid", "");
                qris.addProperty("date_created", StubServer.now());
                s.table("qris").add(qris);
            }
            return ok(qris.get("qr"));
        });

        s.route("v1/qris/check", r -> {
            Session session = r.session();
            String code = r.str("code");
            JsonObject qris = s.find("qris", q -> q.get("business").equals(session.business.get("code")) && q.get("external_id").getAsString().endsWith("-" + code));
            if (qris == null) throw new Fail(404, "Payment not found");
            return ok(qris.get("paid"));
        });

        s.route("v1/qris/select", r -> {
            Session session = r.session();
            return ok(s.filter("qris", q -> q.get("business").equals(session.business.get("code"))
                    && StubServer.inRange(q.get("date_created").getAsString(), r.str("date_start"), r.str("date_end"))));
        });

        s.route("v1/qris/select_complete_50", r -> {
            Session session = r.session();
            JsonArray mine = s.filter("qris", q -> q.get("business").equals(session.business.get("code")) && q.get("type").getAsString().equals(r.str("type")));
            JsonArray rows = new JsonArray();
            for (int i = mine.size() - 1; i >= 0 && rows.size() < 50; i--) rows.add(mine.get(i));
            return ok(rows);
        });

        // The payment gateway reports an invoice or a QRIS request paid.
        s.route("test/pay", r -> {
            String id = r.required("external_id", "external_id");
            JsonObject qris = s.find("qris", q -> q.get("external_id").getAsString().equals(id));
            if (qris != null) {
                qris.addProperty("paid", "1");
                qris.addProperty("date_paid", StubServer.now());
                return ok(null, "Paid");
            }
            JsonObject invoice = s.find("subscription", i -> i.get("external_id").getAsString().equals(id));
            if (invoice == null) throw new Fail(404, "Nothing to pay under " + id);
            if (invoice.get("paid").getAsString().equals("0")) {
                invoice.addProperty("paid", "1");
                invoice.addProperty("status", "1");
                JsonObject business = s.find("business", b -> b.get("code").equals(invoice.get("business")));
                LocalDate expired = LocalDate.parse(business.get("date_expired").getAsString());
                LocalDate from = expired.isBefore(LocalDate.now()) ? LocalDate.now() : expired;
                business.addProperty("date_expired", from.plusMonths(invoice.get("month").getAsLong()).toString());
            }
            return ok(null, "Paid");
        });

        // The platform admin changes what a business may use.
        s.route("test/business", r -> {
            JsonObject business = s.find("business", b -> b.get("email").getAsString().equalsIgnoreCase(r.str("email")));
            if (business == null) throw new Fail(404, "No business " + r.str("email"));
            for (String key : new String[]{"feature_qris", "feature_user", "date_expired"}) {
                if (r.body.has(key)) business.addProperty(key, r.str(key));
            }
            return ok(AccountApi.businessView(s, business));
        });

        // The newest app version, which business/detail reports.
        s.route("test/platform", r -> {
            JsonObject platform = new JsonObject();
            platform.addProperty("version", r.required("version", "version"));
            s.db.add("platform", platform);
            return ok(s.platform());
        });
    }

    static String shopCode(String code) throws Fail {
        String trimmed = code.trim();
        if (!trimmed.matches("[A-Za-z0-9-]{3,30}")) throw new Fail(400, "The shop code must be 3 to 30 letters, digits or dashes");
        return trimmed;
    }

    static double amount(String text) throws Fail {
        try {
            double amount = Double.parseDouble(text);
            if (amount <= 0) throw new NumberFormatException();
            return amount;
        } catch (NumberFormatException e) {
            throw new Fail(400, "Amount is not valid");
        }
    }
}
