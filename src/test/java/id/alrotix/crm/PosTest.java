/*
 * Drives the point-of-sale app end to end under Robolectric against a server. Each test signs in
 * its own business through Harness and seeds categories, products, customers and promos with
 * signed API calls. It then opens the home activity and clicks through its views and dialogs. The
 * static helpers build on one another: call adds the session hash to every body, withCode and shop
 * prepare businesses, openHome waits for the sync, and pickCustomer, plus, checkout and payCash
 * walk a sale in that order. Results are read from views, Global's shared preferences, started
 * intents, the printer socket and the server, while test/ endpoints change expiry, features,
 * version and payment status mid-test.
 */
package id.alrotix.crm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.UUID;

import dialog.AddDialog;
import dialog.BusinessCodeDialog;
import dialog.CongratulationDialog;
import dialog.CustomerDialog;
import dialog.ListPromotionDialog;
import dialog.PayDialog;
import dialog.QrisDialog;
import dialog.QrisNewDialog;
import dialog.QuestionDialog;
import dialog.SubscribeDialog;
import dialog.WhatsappDialog;
import fragment.HomeFragment;
import fragment.SubscriptionListFragment;
import fragment.master.MasterCustomerCrudFragment;
import fragment.master.MasterItemCrudFragment;
import fragment.online.OnlineFragment;
import fragment.transaction.SuccessFragment;
import fragment.transaction.TransactionConfirmFragment;
import fragment.transaction.TransactionFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The point of sale: the home screen and its sync, the shop code, the subscription, the cart, checkout and the receipt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class PosTest {
    /**
     * JUnit runs this after every test, pass or fail, so Harness.endTest gets its turn even when
     * an assertion throws.
     */
    @After
    public void waitForTheAppsCalls() throws Exception {
        Harness.endTest();
    }

    /**
     * The window's decor view is the search root handed to Harness.click and Harness.type, so
     * views inside the activity's fragments are reachable too.
     */
    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The last dialog of this kind that is showing, or null. */
    static <T extends Dialog> T showing(Class<T> type) {
        // Walks from the newest shown dialog back to the oldest, so the latest one of the type
        // wins; the shown list can also hold dialogs already dismissed, hence the isShowing check.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (type.isInstance(dialog) && dialog.isShowing()) return type.cast(dialog);
        }
        // Null is a valid answer that callers use, e.g. waiting for no ProgressDialog to be
        // showing.
        return null;
    }

    /**
     * Waits until showing finds the type, then looks again and returns that dialog; callers chain
     * findViewById on the result straight away.
     */
    static <T extends Dialog> T awaitDialog(Class<T> type) throws InterruptedException {
        Harness.waitFor("a " + type.getSimpleName(), () -> showing(type) != null);
        return showing(type);
    }

    /**
     * Every API call is made as the session: the session's hash is put into the body object
     * itself, so a reused body keeps carrying it, and the reply must pass Harness.expectSuccess.
     */
    static JSONObject call(JSONObject session, String path, JSONObject body) throws Exception {
        return Harness.expectSuccess(Harness.post(path, body.put("hash", session.getString("hash"))));
    }

    /** A signed-in business that has a shop code but no paid time. */
    static JSONObject withCode(String owner) throws Exception {
        // The session JSON carries the hash that call reads and the email that expiresIn and the
        // test endpoints key on.
        JSONObject session = Harness.signIn(owner);
        // Eight characters of a random UUID keep the code unique per run, since a code another
        // business holds is refused.
        String code = "shop" + UUID.randomUUID().toString().substring(0, 8);
        call(session, "v1/business/update_code", new JSONObject().put("business_code", code));
        // The code is kept on the session as well, so tests can use it without asking the server.
        return session.put("business_code", code);
    }

    static void expiresIn(JSONObject session, int days) throws Exception {
        // ISO yyyy-MM-dd date counted from today: 0 gives today, 7 gives a week ahead.
        String date = LocalDate.now().plusDays(days).toString();
        // The test endpoint is keyed by the owner's email, not by the session hash.
        Harness.expectSuccess(Harness.post("test/business", new JSONObject().put("email", session.getString("email")).put("date_expired", date)));
        // The session copy is updated to match what the server now holds.
        session.put("date_expired", date);
    }

    static String badge(Activity main) {
        // Text of the subscription badge, e.g. "Tidak aktif" or the two-line "Aktif" plus
        // countdown; the newline is kept in the string.
        return ((TextView) main.findViewById(R.id.tvActive)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Throws if the id is missing from the current layout or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String categoryCode(JSONObject session, String name) throws Exception {
        // With no name, takes the code of the first category the server already lists instead of
        // creating one.
        if (name == null) return call(session, "v1/category/select", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("code");
        // Otherwise inserts a new category and returns the code the server assigned to it.
        return call(session, "v1/category/insert", new JSONObject().put("name", name)).getJSONObject("data").getString("code");
    }

    static void product(JSONObject session, String category, String name, String price, String discount) throws Exception {
        // Price and discount go as strings of whole rupiah; the discount comes off each unit, as
        // Es Jeruk at 7000 with 1000 off prints as (@ 6.000) in the item-discount test; online is
        // "0" and optional fields are empty.
        call(session, "v1/item/insert", new JSONObject().put("category", category).put("name", name).put("alias", "")
                .put("price", price).put("discount", discount).put("online", "0").put("weight", "").put("image", "").put("description", ""));
    }

    static JSONObject customer(JSONObject session, String name, String phone) throws Exception {
        // Returns the server's customer record, whose code a sale saved straight through the API
        // needs.
        return call(session, "v1/customer/insert", new JSONObject().put("name", name).put("phone", phone).put("gender", "1").put("birthdate", "")).getJSONObject("data");
    }

    static void promo(JSONObject session, String name, String type, String value, String minimum, String maximum) throws Exception {
        // Going by the tests below, type "1" is a fixed amount and type "2" a percentage: 5000 off
        // 30.000 gives 25.000, and 10 on 30.000 gives 3.000 cut to a maximum_promo of 2000;
        // minimum_spend gates which promos are offered.
        call(session, "v1/promo/insert", new JSONObject().put("alias", "").put("name", name).put("type", type).put("value", value)
                .put("minimum_spend", minimum).put("maximum_promo", maximum).put("online", "0").put("store", "1"));
    }

    /** A business ready to sell one product to one customer. */
    static JSONObject shop(String owner) throws Exception {
        // readyToSell prepares a business that can sell; the one product goes into the first
        // existing category.
        JSONObject session = Harness.readyToSell(Harness.signIn(owner));
        product(session, categoryCode(session, null), "Kopi Susu", "15000", "0");
        customer(session, "Budi", "081299998888");
        return session;
    }

    /** The shown row of the list whose view with this id reads the text. */
    static View row(RecyclerView list, int id, String text) {
        // Only the rows the RecyclerView has attached are searched, so a row scrolled out of view
        // counts as absent; the category test relies on this to find an off-screen header.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // A row matches when it holds a TextView with that id whose text is exactly equal;
            // rows without that view, such as headers when searching tv_name, are skipped.
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    static View awaitRow(Activity activity, int list, int id, String text) throws InterruptedException {
        // The list may not be in the layout yet, so its presence is checked before its rows are
        // searched.
        Harness.waitFor(text, () -> activity.findViewById(list) != null && row(activity.findViewById(list), id, text) != null);
        // Searches once more after the wait and returns that row to click.
        return row(activity.findViewById(list), id, text);
    }

    /** Opens the home screen and waits for its sync, whose last call caches the promos. */
    static Activity openHome(JSONObject session) throws Exception {
        Activity main = Harness.home(session);
        // Advances by 200 before waiting, giving delayed startup work of the home screen a chance
        // to run.
        Harness.advance(200);
        // pref maps a missing key to "", so the sync counts as done once the PROMO preference
        // holds anything.
        Harness.waitFor("the sync", () -> !pref(Global.SHARED_INDEX.PROMO).isEmpty());
        return main;
    }

    static void pickCustomer(Activity main, String name) throws InterruptedException {
        // A customer tap opens the products only with paid time and at least one product;
        // otherwise a dialog appears, as tappingACustomerNeedsPaidTimeAndAProduct shows.
        awaitRow(main, R.id.rv_customer, R.id.tv_name, name).performClick();
        // rv_item becoming visible marks the cart as ready for plus and minus.
        Harness.waitFor("the products", () -> main.findViewById(R.id.rv_item).isShown());
    }

    static void plus(Activity main, String product, int times) throws InterruptedException {
        // The row is looked up again before every tap, so each click hits the row as it is
        // currently bound; two taps on a 15000 product make a 30.000 cart.
        for (int i = 0; i < times; i++) awaitRow(main, R.id.rv_item, R.id.tv_name, product).findViewById(R.id.tv_plus).performClick();
    }

    static void minus(Activity main, String product) throws InterruptedException {
        // One tap of the minus control on the product's row lowers its quantity by one.
        awaitRow(main, R.id.rv_item, R.id.tv_name, product).findViewById(R.id.tv_min).performClick();
    }

    static void checkout(Activity main) throws InterruptedException {
        // On the home screen bt_submit moves the cart to checkout.
        Harness.click(root(main), R.id.bt_submit);
        // The payment list must exist as well, because choosePayment searches it next.
        Harness.waitFor("the checkout", () -> Harness.shown(main) instanceof TransactionFragment && main.findViewById(R.id.rv_payment) != null);
    }

    static void choosePayment(Activity main, String name) throws InterruptedException {
        // Selects a payment method by its shown name, e.g. "Cash" or "QRIS".
        awaitRow(main, R.id.rv_payment, R.id.tv_payment, name).performClick();
    }

    /** Sells on the shown checkout in cash, paying the amount given (or the total when null); returns the amount that was asked. */
    static String payCash(Activity main, String paid) throws InterruptedException {
        choosePayment(main, "Cash");
        // With a method chosen, submitting opens the PayDialog; with none, the checkout shows a
        // notice instead.
        Harness.click(root(main), R.id.bt_submit);
        PayDialog pay = awaitDialog(PayDialog.class);
        // The field is prefilled with the total in dot-grouped form, e.g. "38.000", and is read
        // before any overwrite.
        String asked = ((TextView) pay.findViewById(R.id.et_pay)).getText().toString();
        // A null paid keeps the prefilled total, an exact payment with no change.
        if (paid != null) ((TextView) pay.findViewById(R.id.et_pay)).setText(paid);
        pay.findViewById(R.id.bt_ok).performClick();
        // The PayDialog's OK leads to a confirmation whose OK saves the sale.
        awaitDialog(QuestionDialog.class).findViewById(R.id.bt_ok).performClick();
        // tv_change existing shows the success layout has been built, not only that the fragment
        // was swapped in.
        Harness.waitFor("the success screen", () -> Harness.shown(main) instanceof SuccessFragment && main.findViewById(R.id.tv_change) != null);
        return asked;
    }

    /** The next activity the app started, from an activity or from the application. */
    static Intent started(Activity activity) {
        // Each call pops the next started intent, so two calls return two different starts; starts
        // through the application context land on the application's shadow, which is checked
        // second.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String pref(String key) {
        // Reads Global's shared preferences with "" for a missing key, so callers can compare
        // against the empty string.
        return Global.getShared(Global.sharedPreferences, key, "");
    }

    @Test
    public void homeSyncsTheCachesAndAsksForTheNewerVersion() throws Exception {
        JSONObject session = shop("Sinta");
        // The platform version is raised for this test only, which is what brings up the update
        // prompt below.
        Harness.expectSuccess(Harness.post("test/platform", new JSONObject().put("version", "1.0.1")));
        try {
            Activity main = openHome(session);
            // The sync cached the seeded customer and product, plus the default category and the
            // Cash method, as preference strings.
            assertTrue(pref(Global.SHARED_INDEX.CUSTOMER).contains("Budi") && pref(Global.SHARED_INDEX.ITEM).contains("Kopi Susu"));
            assertTrue(pref(Global.SHARED_INDEX.CATEGORY).contains("Umum") && pref(Global.SHARED_INDEX.PAYMENTMETHOD).contains("Cash"));
            // The receipt preference is a JSON object whose header lines come from the business
            // readyToSell set up.
            JSONObject receipt = new JSONObject(pref(Global.SHARED_INDEX.RECEIPT));
            assertEquals("Toko Sinta", receipt.getString("header_1"));
            assertEquals("Jl. Merdeka 1", receipt.getString("header_2"));

            // The update prompt can't be cancelled, so its OK is the only way out.
            QuestionDialog prompt = awaitDialog(QuestionDialog.class);
            assertTrue(Harness.showsText(prompt.getWindow().getDecorView(), "New version"));
            assertFalse(shadowOf(prompt).isCancelable());
            prompt.findViewById(R.id.bt_ok).performClick();
            // OK opens the market listing of the app's own package.
            assertEquals("market://details?id=id.alrotix.crm", started(main).getDataString());
        } finally {
            // Reset even when an assertion fails, and without expectSuccess, so a failing reset
            // does not hide the first error.
            Harness.post("test/platform", new JSONObject().put("version", "1.0.0"));
        }
    }

    @Test
    public void theBadgeShowsTheDaysLeft() throws Exception {
        JSONObject session = withCode("Tari");
        Activity main = Harness.home(session);
        // A business with a code but no expiry date reads as inactive.
        Harness.waitFor("the expired badge", () -> badge(main).equals("Tidak aktif"));

        // Each case opens a new home so the badge is worked out from the fresh expiry: 0 days
        // gives the last-day text, 7 the countdown, 8 the plain "Aktif", so the countdown covers 7
        // days left but not 8.
        expiresIn(session, 0);
        Activity lastDay = Harness.home(session);
        Harness.waitFor("the last-day badge", () -> badge(lastDay).equals("Aktif\nhari terakhir"));

        expiresIn(session, 7);
        Activity week = Harness.home(session);
        Harness.waitFor("the days-left badge", () -> badge(week).equals("Aktif\n7 hari lagi!"));

        expiresIn(session, 8);
        Activity later = Harness.home(session);
        Harness.waitFor("the plain badge", () -> badge(later).equals("Aktif"));
    }

    @Test
    public void buyASubscriptionFromTheBadgeAndSeeItInTheHistory() throws Exception {
        JSONObject session = withCode("Umar");
        Activity main = Harness.home(session);
        Harness.waitFor("the expired badge", () -> badge(main).equals("Tidak aktif"));
        // The badge button opens the subscription offer; rbYear picks the yearly plan.
        Harness.click(root(main), R.id.bt_active);
        SubscribeDialog offer = awaitDialog(SubscribeDialog.class);
        offer.findViewById(R.id.rbYear).performClick();
        offer.findViewById(R.id.btnSubscribe).performClick();

        QrisDialog qr = awaitDialog(QrisDialog.class);
        Harness.waitFor("the QR", () -> qr.findViewById(R.id.ivQrcode).isShown());
        // The newest invoice records the yearly choice as 12 months for 600000.
        JSONObject invoice = call(session, "v1/subscribe/select", new JSONObject()).getJSONArray("data").getJSONObject(0);
        assertEquals("12", invoice.getString("month"));
        assertEquals("600000", invoice.getString("price"));
        // Advancing 3000 lets the QR's status poll run once; the always-true wait only gives
        // pending work a turn, and an unpaid invoice must keep the QR open.
        Harness.advance(3000);
        Harness.waitFor("a poll", () -> true);
        assertTrue("unpaid: the QR stays", qr.isShowing());

        // Marks the invoice paid through the test endpoint, keyed by its external_id; the next
        // poll should close the QR.
        Harness.expectSuccess(Harness.post("test/pay", new JSONObject().put("external_id", invoice.getString("external_id"))));
        Harness.advance(3000);
        Harness.waitFor("the paid subscription", () -> !qr.isShowing());
        Harness.advance(200);
        Harness.waitFor("the resync and the active badge", () -> badge(main).equals("Aktif"));
        // After payment, a resync showed a ProgressDialog whose max is 7, and the test waits for
        // it to close.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == 7));
        Harness.waitFor("the counted resync", () -> showing(ProgressDialog.class) == null);
        // The cached USER preference now holds an expiry twelve months from today.
        assertTrue(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "").contains(LocalDate.now().plusMonths(12).toString()));

        Harness.click(root(main), R.id.bt_active);
        // From the badge's offer, tvHistory opens the subscription list.
        awaitDialog(SubscribeDialog.class).findViewById(R.id.tvHistory).performClick();
        Harness.waitFor("the history", () -> Harness.shown(main) instanceof SubscriptionListFragment);
        RecyclerView list = main.findViewById(R.id.rvSubscribe);
        // Exactly the one invoice is listed, marked Paid.
        Harness.waitFor("the paid invoice", () -> list.getAdapter().getItemCount() == 1 && Harness.showsText(list, "Paid"));
    }

    @Test
    public void aShopWithoutACodeMustChooseAFreeOne() throws Exception {
        // Vera's business already owns a code, which Wulan then tries to take.
        JSONObject taken = Harness.readyToSell(Harness.signIn("Vera"));
        JSONObject session = Harness.signIn("Wulan");
        Activity main = Harness.home(session);
        BusinessCodeDialog dialog = awaitDialog(BusinessCodeDialog.class);
        // The shop-code dialog can't be cancelled, so a business without a code must choose one.
        assertFalse(shadowOf(dialog).isCancelable());

        ((TextView) dialog.findViewById(R.id.et_business_code)).setText(taken.getString("business_code"));
        // Saving a code another business holds shows the taken-code error and keeps the dialog
        // open.
        dialog.findViewById(R.id.bt_save_code).performClick();
        TextInputLayout field = dialog.findViewById(R.id.til_business_code);
        Harness.waitFor("the taken-code error", () -> field.getError() != null && field.getError().toString().equals(main.getString(R.string.stb_code_taken)));

        // A fresh code of six UUID characters is free.
        String code = "wulan-" + UUID.randomUUID().toString().substring(0, 6);
        ((TextView) dialog.findViewById(R.id.et_business_code)).setText(code);
        dialog.findViewById(R.id.bt_save_code).performClick();
        // Saving a free code closes the dialog and moves to the online screen; a congratulation
        // names the code, the shop address ends with it and the server stores it.
        Harness.waitFor("the online screen", () -> Harness.shown(main) instanceof OnlineFragment);
        assertFalse(dialog.isShowing());
        assertTrue(Harness.showsText(awaitDialog(CongratulationDialog.class).getWindow().getDecorView(), code));
        assertEquals("https://shop.example/" + code, ((TextView) main.findViewById(R.id.tvUrl)).getText().toString());
        assertEquals(code, call(session, "v1/business/detail", new JSONObject()).getJSONObject("data").getString("business_code"));
    }

    @Test
    public void tappingACustomerNeedsPaidTimeAndAProduct() throws Exception {
        // Yanti has a code and a customer but neither paid time nor any product.
        JSONObject session = withCode("Yanti");
        customer(session, "Budi", "081299998888");
        Activity main = openHome(session);
        // Without paid time the tap brings up the SubscribeDialog and the product list stays
        // hidden.
        awaitRow(main, R.id.rv_customer, R.id.tv_name, "Budi").performClick();
        awaitDialog(SubscribeDialog.class).dismiss();
        assertFalse(main.findViewById(R.id.rv_item).isShown());

        // With 30 days paid but still no product, the tap offers to add one and OK opens the
        // product form.
        expiresIn(session, 30);
        Activity paid = openHome(session);
        awaitRow(paid, R.id.rv_customer, R.id.tv_name, "Budi").performClick();
        QuestionDialog offer = awaitDialog(QuestionDialog.class);
        assertTrue(Harness.showsText(offer.getWindow().getDecorView(), paid.getString(R.string.product_info1)));
        offer.findViewById(R.id.bt_ok).performClick();
        Harness.waitFor("the new product form", () -> Harness.shown(paid) instanceof MasterItemCrudFragment);
    }

    @Test
    public void findACustomerAndSeeTheirVisits() throws Exception {
        JSONObject session = shop("Zaki");
        JSONObject sari = customer(session, "Sari", "085711112222");
        // A past sale of three Kopi Susu for Sari saved straight through the API; detail and
        // payment are JSON strings nested inside the body.
        call(session, "v1/sales/save", new JSONObject().put("code_offline", "visit1").put("code_customer", sari.getString("code"))
                .put("date", "2024-03-05 10:00:00").put("promo_code", "")
                .put("detail", "[{\"code\":\"0\",\"item_code\":\"1\",\"item_name\":\"Kopi Susu\",\"qty\":\"3\",\"price\":\"15000\"}]")
                .put("payment", "{\"code\":\"0\",\"paymentmethod_code\":\"1\",\"paymentmethod_name\":\"Cash\",\"value\":\"45000.0\",\"change\":\"0.0\"}"));
        Activity main = openHome(session);
        RecyclerView customers = main.findViewById(R.id.rv_customer);
        awaitRow(main, R.id.rv_customer, R.id.tv_name, "Budi");
        // "5711" occurs in Sari's phone 085711112222 but not Budi's 081299998888, so the search
        // must narrow the list to one row.
        Harness.type(root(main), R.id.et_search_customer, "5711");
        Harness.waitFor("the search", () -> customers.getAdapter().getItemCount() == 1 && row(customers, R.id.tv_name, "Sari") != null);

        // A long press opens the customer's details: favourite item, its quantity and the last
        // visit taken from that sale.
        row(customers, R.id.tv_name, "Sari").performLongClick();
        CustomerDialog details = awaitDialog(CustomerDialog.class);
        assertEquals("Kopi Susu", ((TextView) details.findViewById(R.id.tv_favourite)).getText().toString());
        assertEquals("3", ((TextView) details.findViewById(R.id.tv_qty)).getText().toString());
        // The expected date uses the app's own formatter, so the check follows the app's display
        // format.
        assertEquals(Global.formatDate("2024-03-05", Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW),
                ((TextView) details.findViewById(R.id.tv_lastvisit)).getText().toString());
        details.findViewById(R.id.bt_ok).performClick();

        // A short press on the same row starts her cart and shows her name at the top.
        row(customers, R.id.tv_name, "Sari").performClick();
        Harness.waitFor("the products", () -> main.findViewById(R.id.rv_item).isShown());
        assertEquals("Sari", text(main, R.id.tv_user));
    }

    @Test
    public void aNewCustomerFromThePlusMenuGoesStraightIntoTheCart() throws Exception {
        Activity main = openHome(shop("Agus"));
        awaitRow(main, R.id.rv_customer, R.id.tv_name, "Budi");
        // The plus menu holds new customer, new product and QRIS request buttons used across these
        // tests.
        Harness.click(root(main), R.id.iv_add);
        awaitDialog(AddDialog.class).findViewById(R.id.bt_add_customer).performClick();
        Harness.waitFor("the customer form", () -> Harness.shown(main) instanceof MasterCustomerCrudFragment && main.findViewById(R.id.bt_save) != null);
        Harness.type(root(main), R.id.et_customer_name, "Citra");
        Harness.type(root(main), R.id.et_customer_phone, "081355556666");
        Harness.click(root(main), R.id.iv_male);
        Harness.click(root(main), R.id.bt_save);

        // Saving the new customer returns home with her cart already open.
        Harness.waitFor("the cart of the new customer", () -> Harness.shown(main) instanceof HomeFragment
                && main.findViewById(R.id.rv_item).isShown() && text(main, R.id.tv_user).equals("Citra"));
        plus(main, "Kopi Susu", 1);
        assertEquals("1 item", text(main, R.id.tv_total_item));

        // Back leaves the cart so the plus menu can be opened again for a new product.
        Harness.click(root(main), R.id.bt_back);
        Harness.click(root(main), R.id.iv_add);
        awaitDialog(AddDialog.class).findViewById(R.id.bt_add_product).performClick();
        Harness.waitFor("the product form", () -> Harness.shown(main) instanceof MasterItemCrudFragment);
    }

    @Test
    public void aQrisPaymentRequestNeedsTheFeatureAndIsPaidThroughItsQr() throws Exception {
        JSONObject session = shop("Bayu");
        Activity main = openHome(session);
        awaitRow(main, R.id.rv_customer, R.id.tv_name, "Budi");
        Harness.click(root(main), R.id.iv_add);
        // Without the QRIS feature the request asks a question whose OK opens a WhatsApp chat to a
        // fixed number.
        awaitDialog(AddDialog.class).findViewById(R.id.bt_add_qris).performClick();
        awaitDialog(QuestionDialog.class).findViewById(R.id.bt_ok).performClick();
        Intent admin = started(main);
        assertTrue(admin.getDataString(), admin.getDataString().startsWith("https://api.whatsapp.com/send?phone=6281200000000"));

        // Turns the feature on at the server; a new home picks it up through the sync into the
        // USER preference.
        Harness.expectSuccess(Harness.post("test/business", new JSONObject().put("email", session.getString("email")).put("feature_qris", "1")));
        Activity qris = openHome(session);
        Harness.waitFor("the QRIS feature", () -> pref(Global.SHARED_INDEX.USER).contains("\"feature_qris\":\"1\""));
        awaitRow(qris, R.id.rv_customer, R.id.tv_name, "Budi");
        Harness.click(root(qris), R.id.iv_add);
        awaitDialog(AddDialog.class).findViewById(R.id.bt_add_qris).performClick();
        QrisNewDialog request = awaitDialog(QrisNewDialog.class);
        ((TextView) request.findViewById(R.id.etTotal)).setText("12345678901");
        // An 11-digit total is over the limit: a toast names the maximum and the dialog stays
        // open.
        request.findViewById(R.id.btnOk).performClick();
        assertEquals("Total maximal 2.000.000", ShadowToast.getTextOfLatestToast());
        assertTrue(request.isShowing());
        ((TextView) request.findViewById(R.id.etTotal)).setText("25000");
        ((TextView) request.findViewById(R.id.etNotes)).setText("Kopi & roti\nmeja #2");
        ((TextView) request.findViewById(R.id.etCustomerPhone)).setText("081299998888");
        // The notes carry "&", a newline and "#", which must survive encoding into the shared
        // message text.
        request.findViewById(R.id.btnOk).performClick();
        QrisDialog qr = awaitDialog(QrisDialog.class);
        // The newest QRIS record of type "1" holds the 25000 total.
        JSONObject made = call(session, "v1/qris/select_complete_50", new JSONObject().put("type", "1")).getJSONArray("data").getJSONObject(0);
        assertEquals("25000", made.getString("amount"));

        // btnPrint shares the request over WhatsApp to the customer's number, 62 in place of its
        // leading 0, with the notes under "Keterangan:".
        qr.findViewById(R.id.btnPrint).performClick();
        Intent share = started(qris);
        assertTrue(share.getDataString(), share.getDataString().startsWith("https://api.whatsapp.com/send?phone=6281299998888"));
        assertTrue(share.getData().getQueryParameter("text"), share.getData().getQueryParameter("text").contains("Keterangan:\nKopi & roti\nmeja #2\n"));

        // Paying at the gateway closes the QR on the next poll.
        Harness.expectSuccess(Harness.post("test/pay", new JSONObject().put("external_id", made.getString("external_id"))));
        Harness.advance(3000);
        Harness.waitFor("the paid request", () -> !qr.isShowing());
    }

    @Test
    public void theCheckoutScreensWithoutAStoredSaleGoBack() throws Exception {
        JSONObject session = shop("Hadi");
        Activity main = openHome(session);
        FragmentManager screens = ((FragmentActivity) main).getSupportFragmentManager();
        Fragment home = Harness.shown(main);
        // The home fragment and back stack depth are recorded to compare after each bounce.
        int entries = screens.getBackStackEntryCount();
        // An empty stored customer means no sale is in progress.
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CUSTOMER, "");
        // Each checkout screen, including the SuccessFragment built with true, must send the user
        // back to home with the back stack at its old depth.
        for (Fragment screen : new Fragment[]{new TransactionFragment(), new SuccessFragment(), new SuccessFragment(true), new TransactionConfirmFragment()}) {
            Global.ReplaceFragment(screens, R.id.fragment_container, screen, "Checkout");
            Harness.waitFor("the way back from " + screen, () -> Harness.shown(main) == home && screens.getBackStackEntryCount() == entries);
        }

        // A stored customer without a stored payment leaves the success screen too.
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CUSTOMER, new JSONObject().put("name", "Budi").put("phone", "081299998888").toString());
        // Here only the payment preference is missing, and the success screen still goes back.
        Global.ReplaceFragment(screens, R.id.fragment_container, new SuccessFragment(), "Checkout");
        Harness.waitFor("the way back", () -> Harness.shown(main) == home && screens.getBackStackEntryCount() == entries);
    }

    @Test
    public void buildTheCartBySearchCategoryPlusMinusAndClear() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Dewi"));
        String drinks = categoryCode(session, "Minuman");
        String breads = categoryCode(session, "Roti");
        // Twelve drinks, twelve breads and Roti Bakar make 25 products in two categories, enough
        // that one category header lies off screen.
        for (int i = 1; i <= 12; i++) {
            product(session, drinks, "Es " + i, "5000", "0");
            product(session, breads, "Roti " + i, "8000", "0");
        }
        product(session, breads, "Roti Bakar", "12000", "2000");
        customer(session, "Budi", "081299998888");
        Activity main = openHome(session);
        pickCustomer(main, "Budi");

        // "bakar" finds Roti Bakar whatever the case.
        Harness.type(root(main), R.id.et_search_item, "bakar");
        awaitRow(main, R.id.rv_item, R.id.tv_name, "Roti Bakar");
        RecyclerView items = main.findViewById(R.id.rv_item);
        assertEquals("one header, one product", 2, items.getAdapter().getItemCount());
        // Roti Bakar is 12000 with 2000 off, so two make 20.000.
        plus(main, "Roti Bakar", 2);
        assertEquals("2 items", text(main, R.id.tv_total_item));
        assertEquals("IDR 20.000", text(main, R.id.tv_total_price));
        minus(main, "Roti Bakar");
        assertEquals("1 item", text(main, R.id.tv_total_item));

        // Clearing the search brings back 25 products plus 2 headers, 27 rows.
        Harness.type(root(main), R.id.et_search_item, "");
        Harness.waitFor("every product", () -> items.getAdapter().getItemCount() == 27);
        // Whichever header is not attached is the one the side menu must scroll to.
        String hidden = row(items, R.id.tv_header_title, "Roti") == null ? "Roti" : "Minuman";
        assertNull(row(items, R.id.tv_header_title, hidden));
        Harness.click(root(main), R.id.iv_sidemenu);
        // Picking the category closes the side menu; advancing 2000 lets the scroll finish before
        // the header is looked for.
        awaitRow(main, R.id.rv_sidemenu, R.id.tv_name, hidden).performClick();
        assertFalse(main.findViewById(R.id.cl_sidemenu).isShown());
        Harness.advance(2000);
        Harness.waitFor("the " + hidden + " section", () -> row(items, R.id.tv_header_title, hidden) != null);

        // One product from that section plus the Roti Bakar left in the cart makes 2 items.
        plus(main, hidden.equals("Roti") ? "Roti 1" : "Es 1", 1);
        assertEquals("2 items", text(main, R.id.tv_total_item));
        // Clearing after confirmation stores "[]" as the cart and hides the summary.
        Harness.click(root(main), R.id.bt_clear);
        awaitDialog(QuestionDialog.class).findViewById(R.id.bt_ok).performClick();
        assertEquals("[]", pref(Global.SHARED_INDEX.TRANSACTION_CART));
        assertFalse(main.findViewById(R.id.cv_summary).isShown());
    }

    @Test
    public void aProductNameWithADoubleSpaceShowsItsInitialsInTheListAndTheCart() throws Exception {
        JSONObject session = shop("Indra");
        // The name has two spaces after "Es"; both the product list and the checkout line must
        // show "TM" as its initials.
        product(session, categoryCode(session, null), "Es  Teh Manis", "5000", "0");
        Activity main = openHome(session);
        pickCustomer(main, "Budi");
        assertEquals("TM", ((TextView) awaitRow(main, R.id.rv_item, R.id.tv_name, "Es  Teh Manis").findViewById(R.id.tvInit)).getText().toString());
        plus(main, "Es  Teh Manis", 1);
        // The checkout lines reuse the rv_item id, so awaitRow finds the product there too.
        checkout(main);
        assertEquals("TM", ((TextView) awaitRow(main, R.id.rv_item, R.id.tv_name, "Es  Teh Manis").findViewById(R.id.tvInit)).getText().toString());
    }

    @Test
    public void sellInCashWithAPromoAndFinish() throws Exception {
        JSONObject session = shop("Eka");
        // A 5000 fixed promo that needs at least 20000 spent.
        promo(session, "Hemat", "1", "5000", "20000", "0");
        Activity main = openHome(session);
        pickCustomer(main, "Budi");
        plus(main, "Kopi Susu", 2);
        // 2 × 15.000 = 30.000 before any promo.
        assertEquals("IDR 30.000", text(main, R.id.tv_total_price));
        checkout(main);

        Harness.click(root(main), R.id.cv_promo);
        ListView promos = awaitDialog(ListPromotionDialog.class).findViewById(R.id.lv_data);
        shadowOf(promos).performItemClick(0);
        // 30.000 − 5.000 leaves a total of 25.000.
        assertEquals("Potongan: IDR 5.000", text(main, R.id.tv_discount_value));
        assertEquals("IDR 25.000", text(main, R.id.tv_total_price));

        // Submitting before a payment method is chosen shows a notice instead of paying.
        Harness.click(root(main), R.id.bt_submit);
        Harness.waitFor("the payment notice", () -> Harness.showsText(root(main), main.getString(R.string.cart_need_payment)));
        choosePayment(main, "Cash");
        Harness.click(root(main), R.id.bt_submit);
        PayDialog pay = awaitDialog(PayDialog.class);
        // The PayDialog asks 25.000; 20.000 is less and refused, 50.000 leaves 25.000 change.
        assertEquals("25.000", ((TextView) pay.findViewById(R.id.et_pay)).getText().toString());
        ((TextView) pay.findViewById(R.id.et_pay)).setText("20.000");
        pay.findViewById(R.id.bt_ok).performClick();
        assertTrue("less than the total is refused", pay.isShowing());
        ((TextView) pay.findViewById(R.id.et_pay)).setText("50.000");
        pay.findViewById(R.id.bt_ok).performClick();
        awaitDialog(QuestionDialog.class).findViewById(R.id.bt_ok).performClick();
        Harness.waitFor("the success screen", () -> Harness.shown(main) instanceof SuccessFragment && main.findViewById(R.id.tv_change) != null);
        assertEquals("25.000", text(main, R.id.tv_change));

        // The server's customer record now names the sale's item and quantity as the favourite.
        JSONObject budi = call(session, "v1/customer/select", new JSONObject()).getJSONArray("data").getJSONObject(0);
        assertEquals("Kopi Susu", budi.getString("item_favourite"));
        assertEquals("2", budi.getString("item_favourite_qty"));

        // Done returns to the customer list and clears the stored customer, payment and cart.
        Harness.click(root(main), R.id.bt_done);
        Harness.waitFor("the customer list", () -> Harness.shown(main) instanceof HomeFragment && main.findViewById(R.id.rv_customer) != null
                && main.findViewById(R.id.rv_customer).isShown());
        assertEquals("", pref(Global.SHARED_INDEX.TRANSACTION_CUSTOMER));
        assertEquals("", pref(Global.SHARED_INDEX.TRANSACTION_PAYMENT));
        assertEquals("[]", pref(Global.SHARED_INDEX.TRANSACTION_CART));
    }

    @Test
    public void payByQrisAtCheckoutOnceTheGatewaySaysPaid() throws Exception {
        JSONObject session = shop("Fajar");
        Activity cashOnly = openHome(session);
        pickCustomer(cashOnly, "Budi");
        plus(cashOnly, "Kopi Susu", 1);
        checkout(cashOnly);
        awaitRow(cashOnly, R.id.rv_payment, R.id.tv_payment, "Cash");
        // Without feature_qris, checkout lists Cash but not QRIS.
        assertNull("no QRIS without the feature", row(cashOnly.findViewById(R.id.rv_payment), R.id.tv_payment, "QRIS"));

        Harness.expectSuccess(Harness.post("test/business", new JSONObject().put("email", session.getString("email")).put("feature_qris", "1")));
        // After the feature is turned on, a new home restores the cart stored in preferences, so
        // the sale resumes without adding items again.
        Activity main = openHome(session);
        Harness.waitFor("the QRIS feature", () -> pref(Global.SHARED_INDEX.USER).contains("\"feature_qris\":\"1\""));
        Harness.waitFor("the stored cart", () -> main.findViewById(R.id.cv_summary).isShown());
        checkout(main);
        choosePayment(main, "QRIS");
        Harness.click(root(main), R.id.bt_submit);
        QrisDialog qr = awaitDialog(QrisDialog.class);
        // OFFLINECODE holds the sale's code while the QR is open; the gateway's external id is
        // "QRIS-", the business code, "-" and that code.
        String code = pref(Global.SHARED_INDEX.OFFLINECODE);
        Harness.advance(3000);
        Harness.waitFor("a poll", () -> true);
        assertTrue("unpaid: the QR stays", qr.isShowing());

        Harness.expectSuccess(Harness.post("test/pay", new JSONObject().put("external_id", "QRIS-" + session.getString("code") + "-" + code)));
        Harness.advance(3000);
        // Once paid the sale completes: the code moves to TRANSACTION_OFFLINECODE, OFFLINECODE is
        // emptied and QRIS is the stored payment.
        Harness.waitFor("the success screen", () -> Harness.shown(main) instanceof SuccessFragment && main.findViewById(R.id.tv_change) != null);
        assertEquals("the receipt carries the QRIS code", code, pref(Global.SHARED_INDEX.TRANSACTION_OFFLINECODE));
        assertEquals("", pref(Global.SHARED_INDEX.OFFLINECODE));
        assertTrue(pref(Global.SHARED_INDEX.TRANSACTION_PAYMENT).contains("\"paymentmethod_name\":\"QRIS\""));
    }

    @Test
    public void percentagePromosAreCappedAndMinimumsCheckedAsTheCartChanges() throws Exception {
        JSONObject session = shop("Gita");
        // Besar needs 50000 spent; Sepuluh is 10% with a 20000 minimum and a 2000 cap.
        promo(session, "Besar", "1", "10000", "50000", "0");
        promo(session, "Sepuluh", "2", "10", "20000", "2000");
        Activity main = openHome(session);
        pickCustomer(main, "Budi");
        plus(main, "Kopi Susu", 2);
        checkout(main);

        Harness.click(root(main), R.id.cv_promo);
        ListView promos = awaitDialog(ListPromotionDialog.class).findViewById(R.id.lv_data);
        // Only Sepuluh is offered, since 30.000 is below Besar's minimum.
        assertEquals("only what 30.000 reaches", 1, promos.getAdapter().getCount());
        shadowOf(promos).performItemClick(0);
        // 10% of 30.000 is 3.000, cut to the 2.000 cap, so the total is 28.000.
        assertEquals("10% of 30.000 capped", "Potongan: IDR 2.000", text(main, R.id.tv_discount_value));
        assertEquals("IDR 28.000", text(main, R.id.tv_total_price));

        RecyclerView lines = main.findViewById(R.id.rv_item);
        // One less Kopi Susu drops the cart to 15.000, below the 20.000 minimum, so the discount
        // falls to 0.
        row(lines, R.id.tv_name, "Kopi Susu").findViewById(R.id.tv_min).performClick();
        assertEquals("below the minimum", "Potongan: IDR 0", text(main, R.id.tv_discount_value));
        assertEquals("IDR 15.000", text(main, R.id.tv_total_price));

        // Cancel in the promo list clears the choice and puts the prompt title back.
        Harness.click(root(main), R.id.cv_promo);
        awaitDialog(ListPromotionDialog.class).findViewById(R.id.bt_cancel).performClick();
        assertEquals(main.getString(R.string.transaction_promo_choose), text(main, R.id.tv_discount_title));
    }

    @Test
    public void aFailedSaveKeepsTheCheckoutAndTheCart() throws Exception {
        JSONObject session = shop("Hadi");
        Activity main = openHome(session);
        pickCustomer(main, "Budi");
        plus(main, "Kopi Susu", 1);
        checkout(main);
        // Deleting the customer at the server after the cart is built makes the save fail.
        String budi = call(session, "v1/customer/select", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("code");
        call(session, "v1/customer/delete", new JSONObject().put("code", budi));

        choosePayment(main, "Cash");
        Harness.click(root(main), R.id.bt_submit);
        awaitDialog(PayDialog.class).findViewById(R.id.bt_ok).performClick();
        awaitDialog(QuestionDialog.class).findViewById(R.id.bt_ok).performClick();
        // The server's error is shown, checkout stays, the cart is kept and no payment is stored.
        Harness.waitFor("the server's message", () -> Harness.showsText(root(main), "Customer not found"));
        assertTrue(Harness.shown(main) instanceof TransactionFragment);
        assertTrue(pref(Global.SHARED_INDEX.TRANSACTION_CART).contains("Kopi Susu"));
        assertEquals("", pref(Global.SHARED_INDEX.TRANSACTION_PAYMENT));
    }

    /** What the printer received up to the cash drawer's kick, the last command of a receipt. */
    static String printed(BluetoothSocket socket) throws Exception {
        // The marker is made from raw bytes in ISO-8859-1, which maps each byte to exactly one
        // char.
        return Harness.printed(shadowOf(socket).getOutputStreamSink(), new String(new byte[]{0x1b, 0x70, 0x00, 0x3c, 0x78}, StandardCharsets.ISO_8859_1));
    }

    /** Opens the home screen with one paired printer, once it is connected. */
    static Activity openHomeWithPrinter(JSONObject session) throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The PRINTER preference lists paired printers by name and address in a data array, and is
        // written before openHome so the home screen finds it.
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PRINTER,
                new JSONObject().put("data", new JSONArray().put(new JSONObject().put("name", "P58").put("address", "00:11:22:33:44:55"))).toString());
        Activity main = openHome(session);
        Harness.advance(2000);
        // Ready once MainActivity.bluetoothSockets holds exactly one socket, the one the tests
        // print through.
        Harness.waitFor("the printer connection", () -> MainActivity.bluetoothSockets.size() == 1);
        return main;
    }

    @Test
    public void printTheReceiptOnTheBluetoothPrinter() throws Exception {
        JSONObject session = shop("Indah");
        Activity main = openHomeWithPrinter(session);
        pickCustomer(main, "Budi");
        plus(main, "Kopi Susu", 2);
        checkout(main);
        // 2 × 15.000 = 30.000 paid with 50.000 leaves 20.000 change, both expected on the receipt.
        payCash(main, "50.000");

        // bt_send_receipt is clicked before bt_print, which sends the receipt to the socket.
        Harness.click(root(main), R.id.bt_send_receipt);
        Harness.click(root(main), R.id.bt_print);
        String receipt = printed(MainActivity.bluetoothSockets.get(0));
        assertTrue(receipt, receipt.contains("Toko Indah") && receipt.contains("Jl. Merdeka 1"));
        // The receipt code is the sale's offline code in upper case.
        assertTrue(receipt, receipt.contains("Kode struk : " + pref(Global.SHARED_INDEX.TRANSACTION_OFFLINECODE).toUpperCase()));
        assertTrue(receipt, receipt.contains("2 x Kopi Susu") && receipt.contains("30.000"));
        assertTrue(receipt, receipt.contains(main.getString(R.string.cart_change)) && receipt.contains("20.000"));
        assertTrue(receipt, receipt.contains("Terima kasih"));

        // After printing, a reprint question appears; cancelling returns home with the cart
        // cleared.
        QuestionDialog again = awaitDialog(QuestionDialog.class);
        assertTrue(Harness.showsText(again.getWindow().getDecorView(), main.getString(R.string.printer_reprint)));
        again.findViewById(R.id.bt_cancel).performClick();
        Harness.waitFor("the home screen", () -> Harness.shown(main) instanceof HomeFragment);
        assertEquals("[]", pref(Global.SHARED_INDEX.TRANSACTION_CART));
    }

    @Test
    public void anItemDiscountIsChargedStoredAndPrintedAsTheCheckoutShowsIt() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Kiki"));
        String food = categoryCode(session, null);
        product(session, food, "Nasi Goreng", "18000", "0");
        product(session, food, "Es Jeruk", "7000", "1000");
        customer(session, "Budi", "081299998888");
        promo(session, "Hemat", "1", "4000", "0", "0");
        Activity main = openHomeWithPrinter(session);
        pickCustomer(main, "Budi");
        // Nasi Goreng 2 × 18.000 = 36.000 and Es Jeruk 7.000 − 1.000 = 6.000 give 42.000; the
        // 4.000 promo makes 38.000.
        plus(main, "Nasi Goreng", 2);
        plus(main, "Es Jeruk", 1);
        checkout(main);
        Harness.click(root(main), R.id.cv_promo);
        shadowOf((ListView) awaitDialog(ListPromotionDialog.class).findViewById(R.id.lv_data)).performItemClick(0);
        assertEquals("IDR 38.000", text(main, R.id.tv_total_price));

        // Paying 50.000 for 38.000 leaves 12.000 change.
        assertEquals("38.000", payCash(main, "50.000"));
        assertEquals("12.000", text(main, R.id.tv_change));
        // The server's report stores the same 38000 total and 4000 promo.
        JSONObject sale = call(session, "v1/report/transaction", new JSONObject()).getJSONArray("data").getJSONObject(0);
        assertEquals("38000", sale.getString("total"));
        assertEquals("4000", sale.getString("promo"));

        Harness.click(root(main), R.id.bt_send_receipt);
        Harness.click(root(main), R.id.bt_print);
        String receipt = printed(MainActivity.bluetoothSockets.get(0));
        // (?s) lets .* cross lines and " +" allows the padding between a label and its amount.
        assertTrue(receipt, receipt.contains("(@ 6.000)") && receipt.matches("(?s).*Subtotal +42\\.000.*Total +38\\.000.*"));
        assertTrue(receipt, receipt.matches("(?s).*" + main.getString(R.string.cart_change) + " +12\\.000.*"));
        awaitDialog(QuestionDialog.class).findViewById(R.id.bt_cancel).performClick();
    }

    @Test
    public void sendTheReceiptImageToWhatsapp() throws Exception {
        JSONObject session = shop("Joko");
        Activity main = openHome(session);
        // A com.whatsapp package is installed and storage writing granted so the app can save the
        // image and send it to that app.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(main.getPackageManager()).installPackage(whatsapp);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickCustomer(main, "Budi");
        plus(main, "Kopi Susu", 1);
        checkout(main);
        payCash(main, null);

        Harness.click(root(main), R.id.bt_send_receipt);
        Harness.click(root(main), R.id.bt_whatsapp);
        WhatsappDialog number = awaitDialog(WhatsappDialog.class);
        // The customer's phone is prefilled without its leading 0.
        assertEquals("81299998888", ((TextView) number.findViewById(R.id.etWhatsapp)).getText().toString());
        String code = pref(Global.SHARED_INDEX.TRANSACTION_OFFLINECODE);
        number.findViewById(R.id.btnOk).performClick();

        // Two intents are started, a chat link and an image share, in no fixed order, so they are
        // swapped when the first has no data.
        Intent chat = started(main);
        Intent share = started(main);
        if (chat.getData() == null) {
            Intent first = chat;
            chat = share;
            share = first;
        }
        assertEquals("https://api.whatsapp.com/send?phone=6281299998888", chat.getDataString());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        // The share's jid uses the number with 62 in place of the leading 0.
        assertEquals("6281299998888@s.whatsapp.net", share.getStringExtra("jid"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString(), image.toString().endsWith("Receipt_" + code + ".jpg"));
        // The saved image under external storage must start with the JPEG marker bytes 0xFF 0xD8.
        byte[] jpeg = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Alrotix/Receipt/Receipt_" + code + ".jpg").toPath());
        assertEquals("a JPEG", (byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Harness.waitFor("the home screen", () -> Harness.shown(main) instanceof HomeFragment);
    }
}
