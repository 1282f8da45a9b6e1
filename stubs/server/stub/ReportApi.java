/*
 * Part of the stand-in backend (see StubServer): the reports, computed from the stored sales, and the balance statement and withdrawal. Written from api/ReportDashboard.java, ReportProduct.java, ReportPromoHeader.java, ReportPromoDetail.java, Sales.java, Mutation.java and MutationHeader.java.
 *
 * The reports read the done sales (table "sale"); their date ranges compare the date part only, both
 * ends included, and a missing bound is open. The balance is business.saldo with its movements in
 * table "mutation" (each row carries the balance after it). A withdrawal (online/withdraw) takes the
 * whole balance, at least 100,000: it becomes withdraw_pending and a debit row with status "0" until
 * the bank pays it out.
 * POST /test/credit {email, amount, description?} stands for a paid web payment crediting the balance.
 * POST /test/payout {email} stands for the bank paying out the business's pending withdrawals.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.StubServer.Fail;
import stub.StubServer.Session;

import static stub.StubServer.ok;

class ReportApi {
    static final BigDecimal WITHDRAW_MINIMUM = new BigDecimal(100000);

    static void register(StubServer s) {
        s.route("v1/report/dashboard", r -> {
            Session session = r.session();
            LocalDate day = r.str("date").length() >= 10 ? date(r.str("date")) : LocalDate.now();
            List<JsonObject> sales = sales(s, session, day.toString(), day.toString());
            BigDecimal nominal = BigDecimal.ZERO;
            for (JsonObject sale : sales) nominal = nominal.add(number(sale, "total"));
            // One point a day for the week that ends on the day asked for, oldest first.
            JsonArray graph = new JsonArray();
            for (int i = 6; i >= 0; i--) {
                String d = day.minusDays(i).toString();
                BigDecimal sum = BigDecimal.ZERO;
                for (JsonObject sale : sales(s, session, d, d)) sum = sum.add(number(sale, "total"));
                JsonObject point = new JsonObject();
                point.addProperty("date", d);
                point.addProperty("nominal", plain(sum));
                graph.add(point);
            }
            JsonObject data = new JsonObject();
            data.addProperty("transaction", sales.size());
            data.addProperty("nominal", plain(nominal));
            data.add("graph", graph);
            return ok(data);
        });

        s.route("v1/report/transaction", r -> {
            List<JsonObject> sales = sales(s, r.session(), r.str("date_start"), r.str("date_end"));
            sales.sort(Comparator.comparing((JsonObject x) -> x.get("date").getAsString()).reversed());
            JsonArray rows = new JsonArray();
            for (JsonObject sale : sales) rows.add(sale.deepCopy());
            return ok(rows);
        });

        s.route("v1/report/product-sales", r -> {
            // One row per product and unit price.
            Map<String, JsonObject> lines = new LinkedHashMap<>();
            for (JsonObject sale : sales(s, r.session(), r.str("date_start"), r.str("date_end"))) {
                for (JsonElement e : sale.getAsJsonArray("detail")) {
                    JsonObject line = e.getAsJsonObject();
                    BigDecimal price = number(line, "price");
                    BigDecimal qty = number(line, "qty");
                    JsonObject row = lines.computeIfAbsent(line.get("item_code").getAsString() + "@" + plain(price), k -> {
                        JsonObject n = new JsonObject();
                        n.add("item_name", line.get("item_name"));
                        n.addProperty("qty", "0");
                        n.addProperty("price", plain(price));
                        n.addProperty("nominal", "0");
                        return n;
                    });
                    row.addProperty("qty", plain(number(row, "qty").add(qty)));
                    row.addProperty("nominal", plain(number(row, "nominal").add(qty.multiply(price))));
                }
            }
            List<JsonObject> rows = new ArrayList<>(lines.values());
            rows.sort(Comparator.comparing((JsonObject x) -> x.get("item_name").getAsString().toLowerCase()));
            return ok(array(rows));
        });

        s.route("v1/report/promo-header", r -> {
            Session session = r.session();
            Map<String, JsonObject> promos = new LinkedHashMap<>();
            for (JsonObject sale : sales(s, session, r.str("date_start"), r.str("date_end"))) {
                String code = sale.get("promo_code").getAsString();
                if (code.isEmpty()) continue;
                JsonObject row = promos.computeIfAbsent(code, k -> {
                    JsonObject promo = s.find("promo", p -> p.get("business").equals(session.business.get("code")) && p.get("code").getAsString().equals(code));
                    JsonObject n = new JsonObject();
                    n.addProperty("promo_code", code);
                    n.addProperty("promo_alias", promo == null ? "" : promo.get("alias").getAsString());
                    n.addProperty("promo_name", promo == null ? "" : promo.get("name").getAsString());
                    n.addProperty("total_transaction", "0");
                    n.addProperty("total_discount", "0");
                    return n;
                });
                row.addProperty("total_transaction", plain(number(row, "total_transaction").add(BigDecimal.ONE)));
                row.addProperty("total_discount", plain(number(row, "total_discount").add(number(sale, "promo"))));
            }
            return ok(array(new ArrayList<>(promos.values())));
        });

        s.route("v1/report/promo-detail", r -> {
            String promoCode = r.str("promo_code");
            JsonArray rows = new JsonArray();
            for (JsonObject sale : sales(s, r.session(), r.str("date_start"), r.str("date_end"))) {
                String code = sale.get("promo_code").getAsString();
                // Without a promo code, every sale that used a promo.
                if (code.isEmpty() || !promoCode.isEmpty() && !code.equals(promoCode)) continue;
                JsonObject row = new JsonObject();
                row.add("receipt", sale.get("code_offline"));
                row.add("date", sale.get("date"));
                row.add("customer_name", sale.get("customer_name"));
                row.add("total_promo", sale.get("promo"));
                row.add("total_paid", sale.get("total"));
                rows.add(row);
            }
            return ok(rows);
        });

        s.route("v1/online/mutation_header", r -> {
            JsonObject business = r.session().business;
            JsonObject header = new JsonObject();
            header.addProperty("saldo", plain(number(business, "saldo")));
            header.addProperty("withdraw_pending", plain(number(business, "withdraw_pending")));
            JsonArray data = new JsonArray();
            data.add(header);
            return ok(data);
        });

        s.route("v1/online/mutation", r -> {
            Session session = r.session();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : s.filter("mutation", m -> m.get("business").equals(session.business.get("code"))
                    && StubServer.inRange(m.get("date").getAsString(), r.str("date-start"), r.str("date-end")))) {
                rows.add(e.getAsJsonObject());
            }
            // Oldest first: each row's saldo is the balance after it.
            rows.sort(Comparator.comparing((JsonObject m) -> m.get("date").getAsString())
                    .thenComparing(m -> Integer.parseInt(m.get("code").getAsString())));
            return ok(array(rows));
        });

        s.route("v1/online/withdraw", r -> {
            JsonObject business = r.session().business;
            BigDecimal saldo = number(business, "saldo");
            if (saldo.compareTo(WITHDRAW_MINIMUM) < 0) throw new Fail(400, "The minimum withdrawal is IDR 100.000");
            String bank = text(business, "bank_name") + " " + text(business, "bank_number");
            if (text(business, "bank_number").isEmpty()) throw new Fail(400, "No bank account to pay out to");
            business.addProperty("withdraw_pending", plain(number(business, "withdraw_pending").add(saldo)));
            mutation(s, business, "Penarikan dana ke " + bank, BigDecimal.ZERO, saldo, "0");
            return ok(null, "Withdrawal requested");
        });

        // A paid web payment credits the business's balance.
        s.route("test/credit", r -> {
            JsonObject business = byEmail(s, r.str("email"));
            BigDecimal amount = number(r.required("amount", "amount"), "amount");
            if (amount.signum() <= 0) throw new Fail(400, "amount must be positive");
            String description = r.str("description").isEmpty() ? "Pembayaran online" : r.str("description");
            return ok(mutation(s, business, description, amount, BigDecimal.ZERO, "1"));
        });

        // The bank pays out the business's pending withdrawals.
        s.route("test/payout", r -> {
            JsonObject business = byEmail(s, r.str("email"));
            BigDecimal pending = number(business, "withdraw_pending");
            for (JsonElement e : s.filter("mutation", m -> m.get("business").equals(business.get("code")) && m.get("status").getAsString().equals("0"))) {
                e.getAsJsonObject().addProperty("status", "1");
                pending = pending.subtract(number(e.getAsJsonObject(), "debit"));
            }
            business.addProperty("withdraw_pending", plain(pending.max(BigDecimal.ZERO)));
            return ok(null, "Paid out");
        });
    }

    /** The business's done sales whose date lies in the range. */
    static List<JsonObject> sales(StubServer s, Session session, String start, String end) {
        List<JsonObject> sales = new ArrayList<>();
        for (JsonElement e : s.filter("sale", x -> x.get("business").equals(session.business.get("code"))
                && x.get("status").getAsString().equals("done") && StubServer.inRange(x.get("date").getAsString(), start, end))) {
            sales.add(e.getAsJsonObject());
        }
        return sales;
    }

    /** Adds a balance movement and moves business.saldo with it. */
    static JsonObject mutation(StubServer s, JsonObject business, String description, BigDecimal credit, BigDecimal debit, String status) {
        BigDecimal saldo = number(business, "saldo").add(credit).subtract(debit);
        business.addProperty("saldo", plain(saldo));
        JsonObject mutation = new JsonObject();
        mutation.addProperty("code", s.nextCode("mutation"));
        mutation.add("business", business.get("code"));
        mutation.addProperty("date", StubServer.now());
        mutation.addProperty("description", description + "#" + mutation.get("code").getAsString());
        mutation.addProperty("credit", plain(credit));
        mutation.addProperty("debit", plain(debit));
        mutation.addProperty("saldo", plain(saldo));
        mutation.addProperty("status", status);
        mutation.addProperty("image", "");
        s.table("mutation").add(mutation);
        return mutation;
    }

    static JsonObject byEmail(StubServer s, String email) throws Fail {
        JsonObject business = s.find("business", b -> b.get("email").getAsString().equalsIgnoreCase(email));
        if (business == null) throw new Fail(404, "No business " + email);
        return business;
    }

    static LocalDate date(String text) throws Fail {
        try {
            return LocalDate.parse(text.substring(0, 10));
        } catch (RuntimeException e) {
            throw new Fail(400, "The date is not valid");
        }
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A stored amount; missing or empty is 0. */
    static BigDecimal number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(e.getAsString());
    }

    static BigDecimal number(String text, String label) throws Fail {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, label + " is not a number");
        }
    }

    /** "135000.0" as "135000", "1.50" as "1.5". */
    static String plain(BigDecimal n) {
        BigDecimal stripped = n.stripTrailingZeros();
        return (stripped.scale() < 0 ? stripped.setScale(0) : stripped).toPlainString();
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) array.add(row);
        return array;
    }
}
