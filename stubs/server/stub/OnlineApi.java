/*
 * Part of the stand-in backend (see StubServer): the online store: its settings and picture, web-shop orders (taken from the shop page through /shop/order), pending cash orders and the link page. Written from api/BusinessOnline.java, Online.java, Sales.java, Link.java and Expedisi.java.
 *
 * The shop's web page (not part of this project) sends its orders to POST /shop/order, a JSON body:
 *   shop              the shop code (business_code), required
 *   items             [{code, qty}]: product codes of the shop's products shown online, qty a whole number > 0
 *                     (a JSON array, or the same as a JSON string)
 *   customer_name, customer_phone   required
 *   customer_address  required unless the order is for a table
 *   payment           "online" (paid through the shop's payment gateway; the shop's online payment must be
 *                     active) or "cash" (paid at the cashier)
 *   table             a dine-in table from the table QR code ("cash" only; no shipping)
 *   courier           a courier code the shop has chosen, when it ships per courier (each has a flat rate in
 *                     data/online.json, standing for the courier's quote)
 *   date_shipping     yyyy-MM-dd, when the shop lets customers choose the date: at least shipping_min_day days
 *                     ahead, one more once the day's cutoff has passed (cutoff 00:00 = none)
 *   notes             optional
 * The total is the products' prices (less their discounts) times qty, plus shipping: the shop's flat
 * shipping_cost or the courier's rate (none for a table). A shop whose subscription has ended takes no orders.
 * It answers {code, receipt, total, payment, external_id, qr}. An "online" order waits unpaid until the gateway
 * reports it paid (POST /test/pay-order {external_id}, tests only); it then counts as a new order
 * (online/transaction_new) and its total is credited to the balance (a "mutation" row and business.saldo).
 * A "cash" order becomes a pending sale (table "sale", status "pending", source "online") that the cashier
 * confirms with sales/pending_confirm or deletes with sales/delete.
 * POST /test/activate-online {email, bank_name, bank_number, bank_account} stands for the platform admin
 * activating a shop's online payment (after the WhatsApp request).
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer.Fail;
import stub.StubServer.Session;

import static stub.ReportApi.number;
import static stub.ReportApi.plain;
import static stub.StubServer.ok;

class OnlineApi {
    static final String HEX_COLOR = "#[0-9A-Fa-f]{6}";

    static void register(StubServer s) {
        s.route("v1/business/detail_online", r -> ok(detailOnline(s, r.session().business)));

        s.route("v1/business/image", r -> {
            Session session = r.session();
            String url = s.saveImage(r.required("image", "Image"));
            session.business.addProperty("image", url);
            session.business.addProperty("logo", url);
            return ok(null, "Picture saved");
        });

        s.route("v1/business/update_detail_online", r -> {
            Session session = r.session();
            JsonObject settings = new JsonObject();
            String cutoff = r.required("cutoff", "Cutoff");
            if (!cutoff.matches("([01]?\\d|2[0-3]):[0-5]\\d")) throw new Fail(400, "The cutoff must be a time like 17:00");
            settings.addProperty("cutoff", cutoff);
            settings.addProperty("shipping_min_day", digits(r.required("shipping_min_day", "Minimum days"), "The minimum days"));
            settings.addProperty("shipping_cost", digits(r.str("shipping_cost").isEmpty() ? "0" : r.str("shipping_cost"), "The shipping cost"));
            String mode = r.str("shipping_mode");
            if (!mode.equals("1") && !mode.equals("2")) throw new Fail(400, "The shipping mode must be 1 (flat) or 2 (per courier)");
            settings.addProperty("shipping_cost_mode", mode);
            settings.addProperty("shipping_date_use", r.str("shipping_date_use").equals("1") ? "1" : "0");
            JsonObject city = null;
            for (JsonElement c : StubServer.data("cities.json").getAsJsonArray()) {
                if (c.getAsJsonObject().get("city_id").getAsString().equals(r.str("city_code"))) city = c.getAsJsonObject();
            }
            if (city == null) throw new Fail(400, "Choose the city the orders ship from");
            settings.add("city_code", city.get("city_id"));
            settings.add("city_name", city.get("city_name"));
            JsonArray couriers = new JsonArray();
            for (JsonElement sent : MasterApi.list(r.body.get("expedisi"), "Couriers")) {
                String code = sent.getAsString();
                if (courier(code) == null) throw new Fail(400, "Unknown courier " + code);
                if (!couriers.contains(new JsonPrimitive(code))) couriers.add(code);
            }
            if (mode.equals("2") && couriers.size() == 0) throw new Fail(400, "Choose at least one courier");
            settings.add("expedisi", couriers);
            settings.addProperty("color_background", color(r.str("color_background")));
            settings.addProperty("color_text", color(r.str("color_text")));
            session.business.add("online", settings);
            return ok(null, "Store settings saved");
        });

        s.route("v1/rajaongkir/courier_complete", r -> {
            JsonArray chosen = settings(r.session().business).getAsJsonArray("expedisi");
            JsonArray rows = new JsonArray();
            for (JsonElement c : couriers()) {
                JsonObject row = new JsonObject();
                row.add("code", c.getAsJsonObject().get("code"));
                row.add("name", c.getAsJsonObject().get("name"));
                row.addProperty("check", chosen.contains(c.getAsJsonObject().get("code")) ? "1" : "0");
                rows.add(row);
            }
            return ok(rows);
        });

        s.route("v1/online/transaction_new", r -> ok(orders(s, r.session(), "new")));

        s.route("v1/online/transaction_process", r -> ok(orders(s, r.session(), "done")));

        s.route("v1/online/process", r -> {
            Session session = r.session();
            JsonObject order = s.find("online_order", o -> o.get("business").equals(session.business.get("code")) && o.get("code").getAsString().equals(r.str("code")));
            if (order == null) throw new Fail(404, "Order not found");
            if (order.get("status").getAsString().equals("unpaid")) throw new Fail(409, "Order " + order.get("receipt").getAsString() + " is not paid yet");
            if (order.get("status").getAsString().equals("done")) throw new Fail(409, "Order " + order.get("receipt").getAsString() + " is already done");
            order.addProperty("status", "done");
            order.addProperty("date_done", StubServer.now());
            return ok(null, "Order done");
        });

        s.route("v1/online/transaction_pending", r -> {
            Session session = r.session();
            return ok(s.filter("sale", x -> x.get("business").equals(session.business.get("code")) && x.get("status").getAsString().equals("pending")));
        });

        s.route("v1/sales/pending_confirm", r -> {
            Session session = r.session();
            JsonObject sale = pendingSale(s, session, r.str("code"));
            JsonElement sent = r.body.get("payment");
            if (sent == null || sent.isJsonNull()) throw new Fail(400, "Payment is required");
            JsonObject paid = sent.isJsonObject() ? sent.getAsJsonObject() : JsonParser.parseString(sent.getAsString()).getAsJsonObject();
            if (!paid.has("paymentmethod_code") || paid.get("paymentmethod_code").getAsString().isEmpty()) throw new Fail(400, "Choose a payment method");
            String promoCode = r.str("promo_code");
            if (!promoCode.isEmpty() && s.find("promo", p -> p.get("business").equals(session.business.get("code")) && p.get("code").getAsString().equals(promoCode)) == null) {
                throw new Fail(404, "Promo not found");
            }
            BigDecimal subtotal = BigDecimal.ZERO;
            for (JsonElement line : sale.getAsJsonArray("detail")) {
                subtotal = subtotal.add(number(line.getAsJsonObject(), "qty").multiply(number(line.getAsJsonObject(), "price")));
            }
            BigDecimal value = number(paid.has("value") ? paid.get("value").getAsString() : "", "The payment");
            BigDecimal change = number(paid.has("change") ? paid.get("change").getAsString() : "", "The change");
            if (change.signum() < 0) throw new Fail(400, "The amount paid is less than the total");
            // As in sales/save, the app sends no promo amount: it is what the payment leaves of the subtotal and shipping.
            BigDecimal promo = subtotal.add(number(sale.getAsJsonObject("online"), "cost")).subtract(value.subtract(change));
            BigDecimal half = new BigDecimal("0.5");
            if (promo.compareTo(half.negate()) < 0 || (promo.compareTo(half) > 0 && promoCode.isEmpty())) throw new Fail(400, "The payment does not match the order");
            promo = promo.max(BigDecimal.ZERO);
            JsonObject payment = new JsonObject();
            payment.addProperty("code", s.nextCode("sale_payment"));
            payment.add("paymentmethod_code", paid.get("paymentmethod_code"));
            payment.addProperty("paymentmethod_name", paid.has("paymentmethod_name") ? paid.get("paymentmethod_name").getAsString() : "");
            payment.addProperty("value", plain(value));
            payment.addProperty("change", plain(change));
            sale.add("payment", payment);
            sale.addProperty("promo_code", promoCode);
            sale.addProperty("promo", plain(promo));
            sale.addProperty("total", plain(subtotal.subtract(promo)));
            sale.addProperty("user", session.user == null ? "" : session.user.get("code").getAsString());
            sale.addProperty("status", "done");
            return ok(null, "Order paid");
        });

        s.route("v1/sales/delete", r -> {
            Session session = r.session();
            s.table("sale").remove(pendingSale(s, session, r.str("code")));
            return ok(null, "Order deleted");
        });

        s.route("v1/link/select", r -> {
            Session session = r.session();
            return ok(s.filter("link", l -> l.get("business").equals(session.business.get("code"))));
        });

        s.route("v1/link/insert", r -> {
            Session session = r.session();
            JsonObject link = new JsonObject();
            link.addProperty("code", s.nextCode("link"));
            link.add("business", session.business.get("code"));
            setLink(link, r);
            s.table("link").add(link);
            return ok(link, "Link added");
        });

        s.route("v1/link/update", r -> {
            JsonObject link = link(s, r.session(), r.str("code"));
            setLink(link, r);
            return ok(link, "Link saved");
        });

        s.route("v1/link/delete", r -> {
            s.table("link").remove(link(s, r.session(), r.str("code")));
            return ok(null, "Link deleted");
        });

        // The shop's web page places an order (see the top of this file).
        s.route("shop/order", r -> {
            String shop = r.required("shop", "Shop");
            JsonObject business = s.find("business", b -> b.get("business_code").getAsString().equalsIgnoreCase(shop));
            if (business == null) throw new Fail(404, "No shop " + shop);
            if (LocalDate.parse(business.get("date_expired").getAsString()).isBefore(LocalDate.now())) throw new Fail(403, "This shop is closed");
            String payment = r.str("payment");
            if (!payment.equals("online") && !payment.equals("cash")) throw new Fail(400, "The payment must be online or cash");
            if (payment.equals("online") && xendit(business).isEmpty()) throw new Fail(403, "This shop does not take online payment yet");
            String table = r.str("table").trim();
            if (!table.isEmpty() && payment.equals("online")) throw new Fail(400, "A table order is paid at the cashier");
            String name = r.required("customer_name", "Name");
            String phone = r.required("customer_phone", "Phone");
            String address = table.isEmpty() ? r.required("customer_address", "Address") : "";

            JsonArray detail = new JsonArray();
            BigDecimal subtotal = BigDecimal.ZERO;
            JsonElement items = r.body.get("items");
            if (items != null && items.isJsonPrimitive()) items = JsonParser.parseString(items.getAsString());
            if (items == null || !items.isJsonArray() || items.getAsJsonArray().size() == 0) throw new Fail(400, "The order has no items");
            for (JsonElement e : items.getAsJsonArray()) {
                JsonObject wanted = e.getAsJsonObject();
                String code = wanted.has("code") ? wanted.get("code").getAsString() : "";
                JsonObject item = s.find("item", i -> i.get("business").equals(business.get("code")) && i.get("code").getAsString().equals(code));
                if (item == null || !item.get("online").getAsString().equals("1")) throw new Fail(400, "Product " + code + " is not sold online");
                String qty = wanted.has("qty") ? wanted.get("qty").getAsString() : "";
                if (!qty.matches("[1-9]\\d{0,3}")) throw new Fail(400, "The quantity of " + item.get("name").getAsString() + " is not valid");
                BigDecimal price = number(item, "price").subtract(number(item, "discount"));
                subtotal = subtotal.add(price.multiply(new BigDecimal(qty)));
                JsonObject line = new JsonObject();
                line.addProperty("code", s.nextCode("sale_detail"));
                line.add("item_code", item.get("code"));
                line.add("item_name", item.get("name"));
                line.addProperty("qty", qty);
                line.addProperty("price", plain(price));
                line.addProperty("note", "");
                detail.add(line);
            }

            JsonObject settings = settings(business);
            BigDecimal cost = BigDecimal.ZERO;
            String dateShipping = "0000-00-00";
            String courier = "";
            if (table.isEmpty()) {
                if (settings.get("shipping_cost_mode").getAsString().equals("2")) {
                    courier = r.str("courier");
                    if (!settings.getAsJsonArray("expedisi").contains(new JsonPrimitive(courier))) throw new Fail(400, "Choose one of the shop's couriers");
                    // Each courier's rate here is one fixed amount read from data/online.json,
                    // whatever the address, the weight or the shop's city_code. A real RajaOngkir
                    // quote depends on the origin, the destination and the weight, so it varies
                    // from order to order.
                    cost = number(courier(courier), "rate");
                } else {
                    cost = number(settings, "shipping_cost");
                }
                if (settings.get("shipping_date_use").getAsString().equals("1")) {
                    LocalDate earliest = LocalDate.now().plusDays(settings.get("shipping_min_day").getAsLong());
                    String cutoff = settings.get("cutoff").getAsString();
                    LocalTime cut = LocalTime.parse(cutoff.length() == 4 ? "0" + cutoff : cutoff);
                    if (!cut.equals(LocalTime.MIDNIGHT) && LocalTime.now().isAfter(cut)) earliest = earliest.plusDays(1);
                    LocalDate chosen;
                    try {
                        chosen = LocalDate.parse(r.str("date_shipping"));
                    } catch (RuntimeException ex) {
                        throw new Fail(400, "Choose the shipping date");
                    }
                    if (chosen.isBefore(earliest)) throw new Fail(400, "The earliest shipping date is " + earliest);
                    dateShipping = chosen.toString();
                }
            }

            JsonObject answer = new JsonObject();
            String receipt = "WEB" + StubServer.today().replace("-", "");
            if (payment.equals("cash")) {
                JsonObject sale = new JsonObject();
                sale.addProperty("code", s.nextCode("sale"));
                sale.add("business", business.get("code"));
                sale.addProperty("user", "");
                receipt += "-S" + sale.get("code").getAsString();
                sale.addProperty("code_offline", receipt);
                JsonObject customer = s.find("customer", c -> c.get("business").equals(business.get("code")) && c.get("phone").getAsString().equals(phone));
                sale.addProperty("customer_code", customer == null ? "" : customer.get("code").getAsString());
                sale.addProperty("customer_name", name);
                sale.addProperty("customer_phone", phone);
                sale.addProperty("date", StubServer.now());
                sale.addProperty("promo_code", "");
                sale.addProperty("promo", "0");
                sale.addProperty("total", plain(subtotal));
                sale.addProperty("table", table);
                sale.addProperty("notes", r.str("notes"));
                sale.addProperty("cost_shipping", plain(cost));
                sale.addProperty("status", "pending");
                sale.addProperty("source", "online");
                JsonObject unpaid = new JsonObject();
                for (String key : new String[]{"code", "paymentmethod_code", "paymentmethod_name"}) unpaid.addProperty(key, "");
                unpaid.addProperty("value", "0");
                unpaid.addProperty("change", "0");
                sale.add("payment", unpaid);
                JsonObject online = new JsonObject();
                online.addProperty("cost", plain(cost));
                sale.add("online", online);
                sale.add("detail", detail);
                s.table("sale").add(sale);
                answer.add("code", sale.get("code"));
            } else {
                JsonObject order = new JsonObject();
                order.addProperty("code", s.nextCode("online_order"));
                order.add("business", business.get("code"));
                receipt += "-O" + order.get("code").getAsString();
                order.addProperty("receipt", receipt);
                order.addProperty("external_id", "ORD-" + business.get("code").getAsString() + "-" + order.get("code").getAsString());
                order.addProperty("status", "unpaid");
                order.addProperty("customer_name", name);
                order.addProperty("customer_phone", phone);
                order.addProperty("customer_address", address);
                order.addProperty("courier", courier);
                order.addProperty("cost", plain(cost));
                order.addProperty("total", plain(subtotal.add(cost)));
                order.addProperty("notes", r.str("notes"));
                order.addProperty("date_shipping", dateShipping);
                order.addProperty("date_created", StubServer.now());
                order.addProperty("date_paid", "");
                order.add("detail", detail);
                s.table("online_order").add(order);
                answer.add("code", order.get("code"));
                answer.add("external_id", order.get("external_id"));
                answer.addProperty("qr", PaymentApi.PAY_LINK + order.get("external_id").getAsString());
            }
            answer.addProperty("receipt", receipt);
            answer.addProperty("total", plain(subtotal.add(cost)));
            answer.addProperty("payment", payment);
            return ok(answer, "Order placed");
        });

        // The payment gateway reports a web-shop order paid: it becomes a new order and its total is credited.
        s.route("test/pay-order", r -> {
            String id = r.required("external_id", "external_id");
            JsonObject order = s.find("online_order", o -> o.get("external_id").getAsString().equals(id));
            if (order == null) throw new Fail(404, "No order " + id);
            if (order.get("status").getAsString().equals("unpaid")) {
                order.addProperty("status", "new");
                order.addProperty("date_paid", StubServer.now());
                JsonObject business = s.find("business", b -> b.get("code").equals(order.get("business")));
                ReportApi.mutation(s, business, "Online order " + order.get("receipt").getAsString(),
                        new BigDecimal(order.get("total").getAsString()), BigDecimal.ZERO, "1");
            }
            return ok(null, "Paid");
        });

        // The platform admin activates a shop's online payment.
        s.route("test/activate-online", r -> {
            JsonObject business = s.find("business", b -> b.get("email").getAsString().equalsIgnoreCase(r.str("email")));
            if (business == null) throw new Fail(404, "No business " + r.str("email"));
            business.addProperty("xendit", "xnd-" + business.get("code").getAsString());
            for (String key : new String[]{"bank_name", "bank_number", "bank_account"}) business.addProperty(key, r.str(key));
            return ok(detailOnline(s, business));
        });
    }

    /** The online store as api.BusinessOnline reads it. */
    static JsonObject detailOnline(StubServer s, JsonObject business) {
        JsonObject view = settings(business).deepCopy();
        view.remove("expedisi");
        String image = business.has("image") ? business.get("image").getAsString() : "";
        if (image.isEmpty()) image = business.get("logo").getAsString();
        // No picture yet: a URL that serves nothing, so the app keeps its placeholder.
        view.addProperty("image", image.isEmpty() ? "http://localhost:" + s.port + "/" + StubServer.IMAGES + "none.jpg" : image);
        view.addProperty("xendit", xendit(business));
        for (String key : new String[]{"bank_name", "bank_account", "bank_number"}) {
            view.addProperty(key, business.has(key) ? business.get(key).getAsString() : "");
        }
        JsonObject platform = StubServer.data("online.json").getAsJsonObject();
        for (String key : new String[]{"info_bank", "info_credit", "info_ewallet", "price_1", "price_3", "price_12"}) {
            view.add(key, platform.get(key));
        }
        JsonElement code = business.get("code");
        view.addProperty("count_order", s.filter("online_order", o -> o.get("business").equals(code) && o.get("status").getAsString().equals("new")).size());
        view.addProperty("count_cash", s.filter("sale", x -> x.get("business").equals(code) && x.get("status").getAsString().equals("pending")).size());
        view.addProperty("count_item", s.filter("item", i -> i.get("business").equals(code) && i.get("online").getAsString().equals("1")).size());
        view.add("date_expired", business.get("date_expired"));
        return view;
    }

    /** The shop's saved settings, or those a new shop starts with. */
    static JsonObject settings(JsonObject business) {
        if (business.has("online")) return business.getAsJsonObject("online");
        JsonObject settings = new JsonObject();
        settings.addProperty("cutoff", "00:00");
        settings.addProperty("shipping_min_day", "0");
        settings.addProperty("shipping_cost", "0");
        settings.addProperty("shipping_cost_mode", "1");
        settings.addProperty("shipping_date_use", "0");
        settings.addProperty("city_code", "0");
        settings.addProperty("city_name", "");
        settings.add("expedisi", new JsonArray());
        settings.addProperty("color_background", "#1565C0");
        settings.addProperty("color_text", "#FFFFFF");
        return settings;
    }

    static String xendit(JsonObject business) {
        return business.has("xendit") ? business.get("xendit").getAsString() : "";
    }

    static JsonArray couriers() {
        return StubServer.data("online.json").getAsJsonObject().getAsJsonArray("couriers");
    }

    static JsonObject courier(String code) {
        for (JsonElement c : couriers()) {
            if (c.getAsJsonObject().get("code").getAsString().equals(code)) return c.getAsJsonObject();
        }
        return null;
    }

    /** The business's orders in the given status, by shipping date (the app groups them under date headers). */
    static JsonArray orders(StubServer s, Session session, String status) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement o : s.filter("online_order", o -> o.get("business").equals(session.business.get("code")) && o.get("status").getAsString().equals(status))) {
            rows.add(o.getAsJsonObject());
        }
        rows.sort((a, b) -> a.get("date_shipping").getAsString().compareTo(b.get("date_shipping").getAsString()));
        JsonArray view = new JsonArray();
        for (JsonObject o : rows) {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"code", "receipt", "total", "customer_name", "customer_phone", "customer_address", "date_shipping", "date_created"}) {
                row.add(key, o.get(key));
            }
            JsonArray detail = new JsonArray();
            for (JsonElement line : o.getAsJsonArray("detail")) {
                JsonObject item = new JsonObject();
                item.add("item_name", line.getAsJsonObject().get("item_name"));
                item.add("item_qty", line.getAsJsonObject().get("qty"));
                item.add("item_price", line.getAsJsonObject().get("price"));
                detail.add(item);
            }
            row.add("detail", detail);
            view.add(row);
        }
        return view;
    }

    static JsonObject pendingSale(StubServer s, Session session, String code) throws Fail {
        JsonObject sale = s.find("sale", x -> x.get("business").equals(session.business.get("code")) && x.get("code").getAsString().equals(code));
        if (sale == null) throw new Fail(404, "Order not found");
        if (!sale.get("status").getAsString().equals("pending")) throw new Fail(409, "Order " + sale.get("code_offline").getAsString() + " is already paid");
        return sale;
    }

    static JsonObject link(StubServer s, Session session, String code) throws Fail {
        JsonObject link = s.find("link", l -> l.get("business").equals(session.business.get("code")) && l.get("code").getAsString().equals(code));
        if (link == null) throw new Fail(404, "Link not found");
        return link;
    }

    static void setLink(JsonObject link, StubServer.Request r) throws Fail {
        link.addProperty("name", r.required("name", "Name"));
        link.addProperty("link", r.required("link", "Link"));
        link.addProperty("color", color(r.str("color")));
        link.addProperty("color_text", color(r.str("color_text")));
    }

    static String color(String color) throws Fail {
        if (!color.matches(HEX_COLOR)) throw new Fail(400, "Colours must be # and 6 hex digits, like #1565C0");
        return color.toUpperCase();
    }

    static String digits(String value, String label) throws Fail {
        if (!value.matches("\\d{1,9}")) throw new Fail(400, label + " must be a whole number");
        return value;
    }
}
