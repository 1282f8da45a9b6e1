/*
 * Part of the stand-in backend (see StubServer): businesses, their staff users, the PIN login and the
 * city lists. Written from the app's callers in api/Business.java, api/User.java, api/City.java and
 * api/RajaOngkirCity.java.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.regex.Pattern;

import stub.StubServer.Fail;
import stub.StubServer.Session;

import static stub.StubServer.ok;

class AccountApi {
    static void register(StubServer s) {
        s.route("v1/business/register", r -> {
            String email = r.required("email", "Email").toLowerCase();
            String password = r.required("password", "Password");
            if (!email.contains("@")) throw new Fail(400, "Email is not valid");
            if (password.length() < 8) throw new Fail(400, "Password must be at least 8 characters");
            if (s.find("business", b -> b.get("email").getAsString().equals(email)) != null) {
                throw new Fail(409, "Email " + email + " is already registered");
            }
            JsonObject business = new JsonObject();
            business.addProperty("code", s.nextCode("business"));
            business.addProperty("email", email);
            business.addProperty("password", StubServer.sha256(password));
            business.addProperty("name", r.required("name", "Name"));
            business.addProperty("business_name", r.required("business_name", "Business name"));
            business.addProperty("business_code", "");
            business.addProperty("address", r.str("address"));
            business.addProperty("city_code", r.str("city_code"));
            business.addProperty("city_name", r.str("city_name"));
            business.addProperty("phone", r.required("phone", "Phone"));
            business.addProperty("currency", r.str("currency").isEmpty() ? "IDR" : r.str("currency"));
            business.addProperty("logo", "");
            // No paid time yet: the subscription ended the day before registration.
            business.addProperty("date_expired", LocalDate.now().minusDays(1).toString());
            business.addProperty("feature_user", "2");
            business.addProperty("feature_qris", "0");
            business.addProperty("date_created", StubServer.now());
            s.table("business").add(business);

            JsonObject owner = new JsonObject();
            owner.addProperty("code", s.nextCode("user"));
            owner.addProperty("business", business.get("code").getAsString());
            owner.addProperty("name", business.get("name").getAsString());
            owner.addProperty("pin", "123456");
            owner.addProperty("owner", "1");
            s.table("user").add(owner);
            return ok(null, "Registration successful");
        });

        s.route("v1/business/login", r -> {
            String email = r.required("email", "Email").toLowerCase();
            JsonObject business = s.find("business", b -> b.get("email").getAsString().equals(email));
            if (business == null || !business.get("password").getAsString().equals(StubServer.sha256(r.str("password")))) {
                throw new Fail(400, "Wrong email or password");
            }
            JsonObject view = businessView(s, business);
            view.addProperty("hash", token(s, business, ""));
            view.addProperty("access_owner", "1");
            return ok(view);
        });

        s.route("v1/business/password_forgot", r -> {
            String email = r.str("email").trim().toLowerCase();
            JsonObject business = s.find("business", b -> b.get("email").getAsString().equals(email));
            if (business == null) throw new Fail(404, "Email " + email + " is not registered");
            JsonObject reset = new JsonObject();
            reset.addProperty("business", business.get("code").getAsString());
            reset.addProperty("token", s.newToken());
            reset.addProperty("date", StubServer.now());
            s.table("password_reset").add(reset);
            return ok(null, "A link to reset the password has been sent to " + email);
        });

        s.route("v1/business/detail", r -> ok(businessView(s, r.session().business)));

        s.route("v1/user/select", r -> {
            Session session = r.session();
            JsonArray users = new JsonArray();
            // The owner comes first.
            for (String owner : new String[]{"1", "0"}) {
                for (JsonElement u : s.filter("user", u -> u.get("business").equals(session.business.get("code")) && u.get("owner").getAsString().equals(owner))) {
                    users.add(userView(u.getAsJsonObject()));
                }
            }
            return ok(users);
        });

        s.route("v1/user/login", r -> {
            Session session = r.session();
            JsonObject user = s.find("user", u -> u.get("business").equals(session.business.get("code")) && u.get("code").getAsString().equals(r.str("code")));
            if (user == null) throw new Fail(404, "User not found");
            if (!user.get("pin").getAsString().equals(r.str("pin"))) throw new Fail(400, "Wrong PIN");
            user.addProperty("token_firebase", r.str("token_firebase"));
            JsonObject view = businessView(s, session.business);
            view.addProperty("hash", token(s, session.business, user.get("code").getAsString()));
            view.addProperty("name", user.get("name").getAsString());
            view.addProperty("access_owner", user.get("owner").getAsString());
            return ok(view);
        });

        s.route("v1/user/insert", r -> {
            Session session = r.session();
            String business = session.business.get("code").getAsString();
            int limit = Integer.parseInt(session.business.get("feature_user").getAsString());
            if (s.filter("user", u -> u.get("business").getAsString().equals(business)).size() >= limit) {
                throw new Fail(403, "Your plan allows " + limit + " users");
            }
            JsonObject user = new JsonObject();
            user.addProperty("code", s.nextCode("user"));
            user.addProperty("business", business);
            user.addProperty("name", r.required("name", "Name"));
            user.addProperty("pin", pin(r.str("pin")));
            user.addProperty("owner", "0");
            s.table("user").add(user);
            return ok(userView(user), "User added");
        });

        s.route("v1/user/update", r -> {
            JsonObject user = businessUser(s, r.session(), r.str("code"));
            user.addProperty("name", r.required("name", "Name"));
            user.addProperty("pin", pin(r.str("pin")));
            return ok(userView(user), "User saved");
        });

        s.route("v1/user/delete", r -> {
            JsonObject user = businessUser(s, r.session(), r.str("code"));
            if (user.get("owner").getAsString().equals("1")) throw new Fail(403, "The owner can't be deleted");
            s.table("user").remove(user);
            for (JsonElement token : s.filter("token", t -> t.get("user").getAsString().equals(user.get("code").getAsString()))) {
                s.table("token").remove(token);
            }
            return ok(null, "User deleted");
        });

        s.route("v1/rajaongkir/city", r -> {
            JsonArray cities = new JsonArray();
            for (JsonElement c : StubServer.data("cities.json").getAsJsonArray()) {
                JsonObject city = new JsonObject();
                city.add("city_id", c.getAsJsonObject().get("city_id"));
                city.add("city_name", c.getAsJsonObject().get("city_name"));
                cities.add(city);
            }
            return ok(cities);
        });

        s.route("v1/system/city", r -> {
            // The state is a LIKE pattern on the province: "%" matches every city.
            Pattern pattern = Pattern.compile("\\Q" + r.str("state").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E", Pattern.CASE_INSENSITIVE);
            JsonArray cities = new JsonArray();
            for (JsonElement c : StubServer.data("cities.json").getAsJsonArray()) {
                JsonObject row = c.getAsJsonObject();
                if (r.str("state").isEmpty() || pattern.matcher(row.get("province").getAsString()).matches()) {
                    JsonObject city = new JsonObject();
                    city.add("code", row.get("city_id"));
                    city.add("name", row.get("city_name"));
                    cities.add(city);
                }
            }
            return ok(cities);
        });
    }

    static JsonObject businessUser(StubServer s, Session session, String code) throws Fail {
        JsonObject user = s.find("user", u -> u.get("business").equals(session.business.get("code")) && u.get("code").getAsString().equals(code));
        if (user == null) throw new Fail(404, "User not found");
        return user;
    }

    static String pin(String pin) throws Fail {
        if (!pin.matches("\\d{6}")) throw new Fail(400, "The PIN must be 6 digits");
        return pin;
    }

    /** A new token for the business, and for one of its users after a PIN login. */
    static String token(StubServer s, JsonObject business, String user) {
        JsonObject token = new JsonObject();
        token.addProperty("hash", s.newToken());
        token.addProperty("business", business.get("code").getAsString());
        token.addProperty("user", user);
        s.table("token").add(token);
        return token.get("hash").getAsString();
    }

    /** The business as the app's api.Business reads it, without its password. */
    static JsonObject businessView(StubServer s, JsonObject business) {
        JsonObject view = business.deepCopy();
        view.remove("password");
        JsonObject platform = s.platform();
        view.add("alrotix_admin", platform.get("admin_phone"));
        view.add("version", platform.get("version"));
        return view;
    }

    static JsonObject userView(JsonObject user) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"code", "name", "pin", "owner"}) view.add(key, user.get(key));
        return view;
    }
}
