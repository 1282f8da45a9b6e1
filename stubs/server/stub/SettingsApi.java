/*
 * Part of the stand-in backend (see StubServer): the business profile, password change, support questions and currencies. Written from api/Business.java, api/Support.java and api/Currency.java.
 */
package stub;

import com.google.gson.JsonObject;

import stub.StubServer.Fail;
import stub.StubServer.Session;

import static stub.StubServer.ok;

class SettingsApi {
    static void register(StubServer s) {
        s.route("v1/business/update", r -> {
            Session session = r.session();
            String name = r.required("business_name", "Business name");
            String phone = r.required("phone", "Phone");
            session.business.addProperty("business_name", name);
            session.business.addProperty("address", r.str("address"));
            session.business.addProperty("phone", phone);
            if (!r.str("currency").isEmpty()) session.business.addProperty("currency", r.str("currency"));
            return ok(null, "Profile saved");
        });

        s.route("v1/business/password_change", r -> {
            Session session = r.session();
            if (!session.business.get("password").getAsString().equals(StubServer.sha256(r.str("password_old")))) {
                throw new Fail(400, "The old password is wrong");
            }
            String password = r.required("password_new", "New password");
            if (password.length() < 8) throw new Fail(400, "Password must be at least 8 characters");
            session.business.addProperty("password", StubServer.sha256(password));
            return ok(null, "Password changed");
        });

        s.route("v1/support/insert", r -> {
            Session session = r.session();
            JsonObject support = new JsonObject();
            support.addProperty("code", s.nextCode("support"));
            support.addProperty("business", session.business.get("code").getAsString());
            support.addProperty("question", r.required("question", "Question"));
            support.addProperty("date", StubServer.now());
            s.table("support").add(support);
            return ok(support.get("code"), "Question sent");
        });

        s.route("v1/system/currency", r -> {
            r.session();
            return ok(StubServer.data("currencies.json"));
        });
    }
}
