/*
 * Part of the stand-in backend (see StubServer): the point of sale's sales and receipt settings. Written from api/Sales.java and api/Receipt.java.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;

import stub.StubServer.Fail;
import stub.StubServer.Session;

import static stub.ReportApi.number;
import static stub.ReportApi.plain;
import static stub.ReportApi.text;
import static stub.StubServer.ok;

class SalesApi {
    static final String[] RECEIPT_LINES = {"header_1", "header_2", "header_3", "header_4", "header_5",
            "footer_1", "footer_2", "footer_3", "footer_4", "footer_5"};

    static void register(StubServer s) {
        s.route("v1/sales/save", r -> {
            Session session = r.session();
            String business = session.business.get("code").getAsString();
            String codeOffline = r.required("code_offline", "Receipt code");
            // A retry of a sale already stored (same receipt code) stores nothing new.
            if (s.find("sale", x -> x.get("business").getAsString().equals(business)
                    && x.get("code_offline").getAsString().equals(codeOffline)) != null) {
                return ok(null, "Sale saved");
            }
            String customerCode = r.required("code_customer", "Customer");
            JsonObject customer = s.find("customer", c -> c.get("business").getAsString().equals(business)
                    && c.get("code").getAsString().equals(customerCode));
            if (customer == null) throw new Fail(404, "Customer not found");
            String promoCode = r.str("promo_code");
            if (!promoCode.isEmpty() && s.find("promo", p -> p.get("business").getAsString().equals(business)
                    && p.get("code").getAsString().equals(promoCode)) == null) {
                throw new Fail(404, "Promo not found");
            }

            JsonArray detail = new JsonArray();
            BigDecimal subtotal = BigDecimal.ZERO;
            for (JsonElement e : json(r.str("detail"), "detail").getAsJsonArray()) {
                JsonObject line = e.getAsJsonObject();
                String qty = text(line, "qty");
                if (!qty.matches("\\d+") || Integer.parseInt(qty) < 1) throw new Fail(400, "Quantity is not valid");
                BigDecimal price = number(text(line, "price"), "Price");
                subtotal = subtotal.add(price.multiply(new BigDecimal(qty)));
                JsonObject row = new JsonObject();
                row.addProperty("code", s.nextCode("sale_detail"));
                row.addProperty("item_code", text(line, "item_code"));
                row.addProperty("item_name", text(line, "item_name"));
                row.addProperty("qty", qty);
                row.addProperty("price", plain(price));
                row.addProperty("note", text(line, "note"));
                detail.add(row);
            }
            if (detail.size() == 0) throw new Fail(400, "The sale has no items");

            JsonObject sent = json(r.str("payment"), "payment").getAsJsonObject();
            BigDecimal value = number(text(sent, "value"), "Payment");
            BigDecimal change = number(text(sent, "change"), "Change");
            if (change.signum() < 0) throw new Fail(400, "The amount paid is less than the total");
            // The app sends no promo amount: it is what the payment leaves of the subtotal.
            BigDecimal promo = subtotal.subtract(value.subtract(change));
            if (promo.signum() < 0) throw new Fail(400, "The payment does not match the sale");
            JsonObject payment = new JsonObject();
            payment.addProperty("code", s.nextCode("sale_payment"));
            payment.addProperty("paymentmethod_code", text(sent, "paymentmethod_code"));
            payment.addProperty("paymentmethod_name", text(sent, "paymentmethod_name"));
            payment.addProperty("value", plain(value));
            payment.addProperty("change", plain(change));

            JsonObject sale = new JsonObject();
            sale.addProperty("code", s.nextCode("sale"));
            sale.addProperty("business", business);
            sale.addProperty("user", session.user == null ? "" : session.user.get("code").getAsString());
            sale.addProperty("code_offline", codeOffline);
            sale.addProperty("customer_code", customerCode);
            sale.addProperty("customer_name", customer.get("name").getAsString());
            sale.addProperty("customer_phone", customer.get("phone").getAsString());
            sale.addProperty("date", r.str("date").isEmpty() ? StubServer.now() : r.str("date"));
            sale.addProperty("promo_code", promoCode);
            sale.addProperty("promo", plain(promo));
            sale.addProperty("total", plain(subtotal.subtract(promo)));
            sale.addProperty("table", "");
            sale.addProperty("notes", "");
            sale.addProperty("cost_shipping", "0");
            sale.addProperty("status", "done");
            sale.addProperty("source", "pos");
            sale.add("payment", payment);
            JsonObject online = new JsonObject();
            online.addProperty("cost", "0");
            sale.add("online", online);
            sale.add("detail", detail);
            s.table("sale").add(sale);
            return ok(null, "Sale saved");
        });

        s.route("v1/receipt/select", r -> {
            JsonObject business = r.session().business;
            JsonObject receipt = business.has("receipt") ? business.getAsJsonObject("receipt") : new JsonObject();
            // Until lines are set, the receipt is headed by the shop's name, address and phone.
            String[] defaults = {business.get("business_name").getAsString(), business.get("address").getAsString(),
                    business.get("phone").getAsString(), "", "", "Terima kasih", "", "", "", ""};
            JsonObject lines = new JsonObject();
            for (int i = 0; i < RECEIPT_LINES.length; i++) {
                JsonElement line = receipt.get(RECEIPT_LINES[i]);
                lines.addProperty(RECEIPT_LINES[i], line == null || line.isJsonNull() ? defaults[i] : line.getAsString());
            }
            return ok(lines);
        });
    }

    /** A value the app sends as Gson JSON text inside a string. */
    static JsonElement json(String text, String label) throws Fail {
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonArray() || e.isJsonObject()) return e;
        } catch (RuntimeException ignored) {
        }
        throw new Fail(400, "The sale's " + label + " is not valid");
    }
}
