/*
 * Drives the app's online-store screens end to end under Robolectric against the backend that
 * Harness talks to. Each test seeds data with POST calls (products, web-shop orders, payments,
 * activation), then taps views and waits on the shown fragment, dialogs or text before asserting
 * on the screen and on what the backend returns. The helpers build on each other: synced waits for
 * the home sync, openStore goes through the drawer, waitLoaded waits for the store to finish
 * loading, and store chains all three. call adds the session hash to every backend request. After
 * each test, the teardown clears static state that later tests in the same JVM would otherwise
 * see.
 */
package id.alrotix.crm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import adapter.ListAdapter;
import dialog.FeeOnlineDialog;
import dialog.OnlineOrderDialog;
import dialog.PriceOnlineDialog;
import fragment.HomeFragment;
import fragment.master.MasterItemCrudFragment;
import fragment.master.MasterLinkCrudFragment;
import fragment.master.MasterLinkFragment;
import fragment.online.OnlineFragment;
import fragment.online.OnlineItemFragment;
import fragment.online.OnlineQrcodeFragment;
import fragment.online.OnlineSettingFragment;
import fragment.online.OnlineTransactionNewFragment;
import fragment.online.OnlineTransactionPendingFragment;
import fragment.online.OnlineTransactionProcessFragment;
import fragment.transaction.SuccessFragment;
import fragment.transaction.TransactionConfirmFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online store jobs: the store screen, its QR codes, products online, settings, web-shop orders, pending cash orders and the link page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {
    /**
     * Runs after every test, whether it passed or failed. It empties the static socket list that
     * printer() fills and replaces FileProvider's static root cache through reflection, so the
     * next test's external storage is resolved again.
     */
    @After
    public void forgetThisTestsPrintersAndStorage() throws Exception {
        Harness.endTest();
        Harness.picassoDone();
        MainActivity.bluetoothSockets.clear();
        // FileProvider keeps the roots it resolved first; each test has its own external storage.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /* Helpers */

    static View root(Activity activity) {
        // The decor view is the top of the window's view tree, so a search from it covers the
        // whole shown screen rather than one fragment's layout.
        return activity.getWindow().getDecorView();
    }

    static Dialog dialog() {
        // The latest dialog Robolectric has seen, which may already be dismissed; where that
        // matters, callers wait for isShowing, as the subscription test does with the payment QR.
        return ShadowDialog.getLatestDialog();
    }

    static void ok(Dialog dialog) {
        // Expects a layout with a bt_ok view; in any other dialog findViewById returns null and
        // the click throws NullPointerException.
        dialog.findViewById(R.id.bt_ok).performClick();
    }

    /** Opens the store screen from the drawer and waits until it has loaded the store. */
    static Activity store(JSONObject session) throws Exception {
        // The order matters: the drawer entry is used only after the home sync has finished, and
        // the caller gets the activity back only once the store data is on screen.
        Activity main = synced(session);
        openStore(main);
        waitLoaded(main);
        return main;
    }

    /** The home screen, once its sync has ended. */
    static Activity synced(JSONObject session) throws Exception {
        Activity main = Harness.home(session);
        // Each poll moves the clock forward 50 ms so posted work can run. The sync counts as done
        // once the PAYMENTMETHOD preference is non-empty; the default "" makes a missing value
        // read as not yet synced.
        Harness.waitFor("the home screen's sync", () -> {
            Harness.advance(50);
            return !Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PAYMENTMETHOD, "").isEmpty();
        });
        return main;
    }

    static void openStore(Activity main) throws InterruptedException {
        NavigationView drawer = main.findViewById(R.id.nv_side_menu);
        // Runs the drawer item's action as a tap would, without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.menu_online_order, 0);
        Harness.waitFor("the store screen", () -> Harness.shown(main) instanceof OnlineFragment);
    }

    static void waitLoaded(Activity main) throws InterruptedException {
        // Both conditions are needed. An enabled btnOrder is the signal these tests use for "store
        // loaded", and requiring OnlineFragment keeps the wait from passing on another screen.
        Harness.waitFor("the store to load", () -> Harness.shown(main) instanceof OnlineFragment && main.findViewById(R.id.btnOrder).isEnabled());
    }

    static String text(Activity activity, int id) {
        // The cast accepts EditText too, since it extends TextView, so this also reads input
        // fields such as et_cutoff.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static JSONObject call(JSONObject session, String path, JSONObject body) throws Exception {
        // The hash is put into the caller's own body object, so each call needs a fresh
        // JSONObject. The expected response carries its payload under "data".
        return Harness.expectSuccess(Harness.post(path, body.put("hash", session.getString("hash"))));
    }

    /** A product through the stand-in's product routes, shown online or not; returns its code. */
    static String product(JSONObject session, String name, String price, boolean online) throws Exception {
        // Uses the first category the backend returns; getJSONObject(0) throws JSONException if
        // there is none.
        String category = call(session, "v1/category/select", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("code");
        // The online flag goes out as "1" or "0", with discount and weight fixed. The returned
        // "data" is the new product's code, which orders and lookups use later.
        return call(session, "v1/item/insert", new JSONObject().put("category", category).put("name", name).put("price", price)
                .put("discount", "0").put("weight", "500").put("online", online ? "1" : "0")).getString("data");
    }

    /** An order from the shop's web page. */
    static JSONObject order(JSONObject session, String payment, String table, Object... codesAndQty) throws Exception {
        JSONArray items = new JSONArray();
        // Arguments alternate code and quantity, so i moves in steps of 2. For example, (rice, 2,
        // tea, 1) yields two items; an odd count throws at codesAndQty[i + 1].
        for (int i = 0; i < codesAndQty.length; i += 2) items.put(new JSONObject().put("code", codesAndQty[i]).put("qty", codesAndQty[i + 1]));
        // The shop is named by the session's business_code, and the customer details are fixed.
        // payment is "cash" or "online", and an empty table means no table. The returned data
        // supplies external_id, code and receipt to later steps.
        JSONObject body = new JSONObject().put("shop", session.getString("business_code")).put("items", items)
                .put("customer_name", "Rina").put("customer_phone", "0812555111").put("customer_address", "Jl. Dago 5, Bandung")
                .put("payment", payment).put("table", table);
        return Harness.expectSuccess(Harness.post("shop/order", body)).getJSONObject("data");
    }

    /** A paid web-shop order, as the payment gateway reports it. */
    static JSONObject paidOrder(JSONObject session, Object... codesAndQty) throws Exception {
        // Placed as an online-payment order with no table, then marked paid through the test
        // route, which finds it by its external_id.
        JSONObject order = order(session, "online", "", codesAndQty);
        Harness.expectSuccess(Harness.post("test/pay-order", new JSONObject().put("external_id", order.getString("external_id"))));
        return order;
    }

    static void activateOnlinePayment(JSONObject session) throws Exception {
        // Activation is keyed by the account's email and sends fixed bank details.
        Harness.expectSuccess(Harness.post("test/activate-online", new JSONObject().put("email", session.getString("email"))
                .put("bank_name", "BCA").put("bank_number", "1234567890").put("bank_account", "Toko")));
    }

    /** A Bluetooth printer connected to the app; returns what it receives. */
    static PipedInputStream printer() throws Exception {
        // Shadow.newInstanceOf builds the socket without a real device.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // 1 << 22 is a 4,194,304-byte pipe buffer. PipedOutputStream blocks the writer once the
        // buffer is full, so a large buffer lets a whole print job be written before the test
        // reads it.
        PipedInputStream received = new PipedInputStream(1 << 22);
        shadowOf(socket).setOutputStream(new PipedOutputStream(received));
        // Added to the static list that the teardown clears.
        MainActivity.bluetoothSockets.add(socket);
        return received;
    }


    static RecyclerView.ViewHolder row(Activity activity, int list, int position) throws InterruptedException {
        RecyclerView rv = activity.findViewById(list);
        // findViewHolderForAdapterPosition returns null for rows not yet bound and laid out, so
        // the wait checks both the item count (more than position items) and the holder itself.
        Harness.waitFor("row " + position, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position
                && rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position);
    }

    static Intent opened(Activity main) {
        // Takes the next started intent off the shadow's queue, so each launch can be read only
        // once, in the order the activities were started.
        return shadowOf(main).getNextStartedActivity();
    }

    /** In the open colour picker, touches the middle of the saturation/brightness square and presses OK. */
    static void pickColour() throws InterruptedException {
        AlertDialog picker = (AlertDialog) dialog();
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // The touch point comes from the measured size, which stays 0 until the dialog has been
        // laid out.
        Harness.waitFor("the colour picker", () -> square.getMeasuredWidth() > 0);
        // A down then an up at the centre selects a colour from the middle of the square. The
        // settings test expects that colour to be a six-digit uppercase hex other than FFFFFF.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            square.dispatchTouchEvent(MotionEvent.obtain(now, now, action, square.getMeasuredWidth() / 2f, square.getMeasuredHeight() / 2f, 0));
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dismissal lets the picker's result reach the form before the caller
        // reads etColorText.
        Harness.waitFor("the picker to close", () -> !picker.isShowing());
    }

    /** Waits for a snackbar (or other text) with that text, letting the clock run for its animation. */
    static void notice(Activity activity, String text) throws InterruptedException {
        Harness.waitFor("the notice " + text, () -> {
            // Moves the clock 50 ms per poll so the snackbar's show animation can finish and its
            // text can be found.
            Harness.advance(50);
            return Harness.showsText(root(activity), text);
        });
    }

    /* The jobs */

    @Test
    public void theStoreScreenFromTheDrawerShowsItsCountsAndGoesLiveOnceTheAdminActivatesIt() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Ani"));
        // One product online and one not, so the active-product count below (1) counts only the
        // online product.
        String rice = product(session, "Nasi Goreng", "20000", true);
        product(session, "Es Teh", "5000", false);
        Activity main = synced(session);
        // Tapped before the store has loaded, as on a slow network, the status does nothing.
        CountDownLatch network = Harness.holdCalls();
        try {
            openStore(main);
            Harness.click(root(main), R.id.status);
            // Still the store screen: the status tap before loading opened nothing.
            assertTrue(Harness.shown(main) instanceof OnlineFragment);
        } finally {
            network.countDown();
        }
        waitLoaded(main);
        assertEquals("0", text(main, R.id.tvOrderQty));
        assertEquals("Produk aktif: 1", text(main, R.id.tvItemList));
        // Before activation the status shows the activation prompt rather than LIVE.
        assertEquals("Aktivasi Sekarang", text(main, R.id.status));

        // Not live yet: the status asks the platform admin on WhatsApp.
        Harness.click(root(main), R.id.status);
        // Confirming the dialog starts a messaging link; the test checks its host and the phone
        // query parameter.
        ok(dialog());
        Uri whatsapp = opened(main).getData();
        assertEquals("api.whatsapp.com", whatsapp.getHost());
        assertEquals("6281200000000", whatsapp.getQueryParameter("phone"));

        activateOnlinePayment(session);
        // One paid online order and one cash order for table 7, so each counter below should read
        // 1 after the refresh.
        paidOrder(session, rice, 2);
        order(session, "cash", "7", rice, 1);
        Harness.click(root(main), R.id.ivSync);
        // ivSync reloads the store; LIVE appears only after the activation above.
        Harness.waitFor("the new counts", () -> text(main, R.id.status).equals("LIVE"));
        assertEquals("1", text(main, R.id.tvOrderQty));
        assertEquals("1", text(main, R.id.tvOrderCashQty));
    }

    @Test
    public void changeTheStorePictureFromTheGallery() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Bayu"));
        Activity main = store(session);
        // Storage permissions are granted before the camera tap, so the picture flow does not stop
        // at a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Harness.click(root(main), R.id.camera);

        // The gallery hands back a picture it owns.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A 40×30 solid-colour bitmap is JPEG-encoded and registered at a content URI, so reads
        // through the content resolver for that URI return these bytes.
        picture.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // The camera tap started a chooser for a result. receiveResult hands back RESULT_OK with
        // the picked URI, just as a returning gallery would.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        // A one-element array lets the lambda pass the URL out, because a lambda can only capture
        // effectively final locals.
        String[] url = new String[1];
        Harness.waitFor("the uploaded picture", () -> {
            try {
                url[0] = call(session, "v1/business/detail_online", new JSONObject()).getJSONObject("data").getString("image");
                // Polls the online business detail until the image no longer ends in none.jpg,
                // which is the name the store image has before this upload.
                return !url[0].endsWith("none.jpg");
            } catch (Exception e) {
                // Any failure is rethrown unchecked so it ends the wait with its cause.
                throw new IllegalStateException(e);
            }
        });
        // (Robolectric's MediaStore hands the app a stand-in bitmap for any picture.)
        try (InputStream in = new URL(url[0]).openStream()) {
            // A non-null decode shows that the URL serves a readable image.
            assertNotNull(android.graphics.BitmapFactory.decodeStream(in));
        }
        // Afterwards the store screen must be back in its loaded state.
        waitLoaded(main);
    }

    @Test
    public void anExpiringSubscriptionMustBeUpgradedBeforeActivatingOnlinePayment() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Citra"));
        // An expiry three days from today, set on the backend and mirrored into the local session
        // so both agree.
        String soon = LocalDate.now().plusDays(3).toString();
        Harness.expectSuccess(Harness.post("test/business", new JSONObject().put("email", session.getString("email")).put("date_expired", soon)));
        session.put("date_expired", soon);
        Activity main = store(session);

        Harness.click(root(main), R.id.status);
        ok(dialog());
        // Confirming the status dialog leads to a subscribe button rather than activation.
        dialog().findViewById(R.id.btnSubscribe).performClick();
        // Waits for the payment QR dialog to be both created and showing, since dialog() can
        // return a stale one.
        Harness.waitFor("the payment QR", () -> dialog() instanceof dialog.QrisDialog && dialog().isShowing());
        Dialog qris = dialog();
        JSONArray invoices = call(session, "v1/subscribe/select", new JSONObject()).getJSONArray("data");
        // The backend's first invoice is the one the subscribe button just created, and it is
        // marked paid here.
        Harness.expectSuccess(Harness.post("test/pay", new JSONObject().put("external_id", invoices.getJSONObject(0).getString("external_id"))));
        // Runs the clock 3 s so the app can see the payment and close the QR dialog.
        Harness.advance(3000);
        Harness.waitFor("the paid invoice", () -> !qris.isShowing());
        // The new expiry is the old one plus six months. With an expiry of D, the result is D + 6
        // months, so the paid time is added to the remaining days rather than counted from today.
        assertEquals(LocalDate.parse(soon).plusMonths(6).toString(),
                call(session, "v1/business/detail", new JSONObject()).getJSONObject("data").getString("date_expired"));
        waitLoaded(main);
    }

    @Test
    public void openShareAndCopyTheStoreLink() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Dedi & Sari"));
        Activity main = store(session);
        // The public store address is the shop domain followed by the business code.
        String url = "https://tokoku.example/" + session.getString("business_code");

        // Tapping the date view opens that store address.
        Harness.click(root(main), R.id.date);
        assertEquals(url, opened(main).getData().toString());
        Harness.click(root(main), R.id.ivWhatsapp);
        // The share text ends with "Toko <signed-in name> di <address>". With "&" in the name, it
        // must come through as typed.
        assertTrue(opened(main).getData().getQueryParameter("text").endsWith("Toko Dedi & Sari di " + url));
        Harness.click(root(main), R.id.btnCopyLink);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the link-page address, the store address plus "/link", on the clipboard.
        assertEquals(url + "/link", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theStoreQrCodeShowsSavesAndPrints() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Eka"));
        Activity main = store(session);
        Harness.click(root(main), R.id.ivQrcode);
        // Waits for both the QR screen and its image, which is set after the fragment is shown.
        Harness.waitFor("the QR code", () -> Harness.shown(main) instanceof OnlineQrcodeFragment
                && ((android.widget.ImageView) main.findViewById(R.id.ivQrCode)).getDrawable() != null);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Harness.click(root(main), R.id.btnDownload);
        File saved = new File(Environment.getExternalStorageDirectory() + Global.folderImageShow,
                "https___tokoku.example_" + session.getString("business_code") + ".jpg");
        assertTrue(saved.length() > 0);

        PipedInputStream printer = printer();
        Harness.click(root(main), R.id.btnPrint);
        // Harness.printed waits until the piped output holds this heading.
        Harness.printed(printer, "Scan Menu Digital");
    }

    @Test
    public void aTablesDineInQrCode() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Fajar"));
        Activity main = store(session);
        Harness.click(root(main), R.id.ivTable);
        Dialog table = dialog();
        ((EditText) table.findViewById(R.id.name)).setText("A 1");
        table.findViewById(R.id.btnOk).performClick();
        Harness.waitFor("the table's QR code", () -> Harness.shown(main) instanceof OnlineQrcodeFragment);
        // The table name is percent-encoded in the dine-in path, so the space becomes %20 in
        // ".../dine/A%201".
        assertEquals("https://tokoku.example/" + session.getString("business_code") + "/dine/A%201",
                Harness.shown(main).getArguments().getString("link"));
    }

    @Test
    public void searchAndShowOrHideProductsOnline() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Gita"));
        product(session, "Kopi Susu", "18000", true);
        String tea = product(session, "Teh Tarik", "15000", false);
        Activity main = store(session);
        Harness.click(root(main), R.id.btnItemList);
        Harness.waitFor("the products", () -> Harness.shown(main) instanceof OnlineItemFragment);
        // The second row is the offline product, confirmed by its unchecked switch.
        Switch teaSwitch = row(main, R.id.rv_item, 1).itemView.findViewById(R.id.sw_online);
        assertFalse(teaSwitch.isChecked());

        teaSwitch.performClick();
        // Polls the product list until the product with that code reports online "1"; if the code
        // is not in the list, the poll returns false and keeps waiting.
        Harness.waitFor("the product shown online", () -> {
            try {
                JSONArray items = call(session, "v1/item/select", new JSONObject()).getJSONArray("data");
                for (int i = 0; i < items.length(); i++) {
                    if (items.getJSONObject(i).getString("code").equals(tea)) return items.getJSONObject(i).getString("online").equals("1");
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        Harness.type(root(main), R.id.et_search, "teh");
        RecyclerView list = main.findViewById(R.id.rv_item);
        // "teh" matches "Teh Tarik" but not "Kopi Susu", so the search ignores case and leaves one
        // row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((Switch) row(main, R.id.rv_item, 0).itemView.findViewById(R.id.sw_online)).isChecked());

        // Re-created on a turn or a process restore, the product screen in the back stack comes back.
        FragmentManager screens = ((FragmentActivity) Harness.mainScreen.recreate().get()).getSupportFragmentManager();
        // Lets the reloads started by the recreation finish before the fragment is looked up.
        Harness.callsAnswered();
        // The product screen comes back under its back-stack tag "OnlineItem".
        assertTrue(screens.findFragmentByTag("OnlineItem") instanceof OnlineItemFragment);
    }

    @Test
    public void theFirstVisitOffersToAddAProduct() throws Exception {
        // A paid business that has no shop code yet: the home screen asks for one, then opens the new store.
        JSONObject session = Harness.signIn("Hana");
        // Pays a six-month QRIS invoice directly instead of calling readyToSell, so the business
        // is paid but has no shop code yet.
        JSONObject invoice = call(session, "v1/subscribe/insert_qris", new JSONObject().put("month", "6").put("amount", "350000")).getJSONObject("data");
        Harness.expectSuccess(Harness.post("test/pay", new JSONObject().put("external_id", invoice.getString("external_id"))));
        // The session gets the new expiry so the home screen sees an active subscription.
        session.put("date_expired", call(session, "v1/business/detail", new JSONObject()).getJSONObject("data").getString("date_expired"));
        Activity main = Harness.home(session);
        Harness.waitFor("the shop code dialog", () -> dialog() != null && dialog().findViewById(R.id.bt_save_code) != null);
        ((EditText) dialog().findViewById(R.id.et_business_code)).setText("hana-" + System.nanoTime());
        dialog().findViewById(R.id.bt_save_code).performClick();
        // After the code is saved, the store screen opens together with a congratulation dialog
        // whose btnAdd leads to the product form.
        Harness.waitFor("the congratulation", () -> Harness.shown(main) instanceof OnlineFragment && dialog().findViewById(R.id.btnAdd) != null);
        dialog().findViewById(R.id.btnAdd).performClick();
        Harness.waitFor("the product form", () -> Harness.shown(main) instanceof MasterItemCrudFragment);
    }

    @Test
    public void storeSettingsAreSavedAndReadBack() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Indra"));
        Activity main = store(session);
        Harness.click(root(main), R.id.btnStoreSetting);
        Harness.waitFor("the settings", () -> Harness.shown(main) instanceof OnlineSettingFragment);
        Spinner city = main.findViewById(R.id.spCity);
        // More than one entry means the city list has loaded.
        Harness.waitFor("the cities", () -> city.getAdapter().getCount() > 1);

        // Position 4 is read back below as "Bandung".
        city.setSelection(4);
        Harness.type(root(main), R.id.et_shipping_cost, "15000");
        ((Switch) main.findViewById(R.id.sw_date_shipping)).setChecked(true);
        // Clicking flips the cutoff switch from its loaded state before a time is picked.
        Harness.click(root(main), R.id.sw_cutoff);
        Harness.click(root(main), R.id.et_cutoff);
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(17, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked time is written into et_cutoff as HH:mm.
        Harness.waitFor("the cutoff", () -> text(main, R.id.et_cutoff).equals("17:30"));
        Harness.type(root(main), R.id.et_shipping_min_day, "2");
        Harness.type(root(main), R.id.etColorBackground, "ff8800");
        Harness.click(root(main), R.id.btnColorText);
        pickColour();
        String textColour = text(main, R.id.etColorText);
        // The picked colour is shown as six uppercase hex digits and, from the middle of the
        // square, is not white.
        assertTrue(textColour, textColour.matches("[0-9A-F]{6}") && !textColour.equals("FFFFFF"));
        Harness.click(root(main), R.id.bt_save);
        // Saving returns to the store screen, and the reopened settings must show the saved
        // values.
        waitLoaded(main);

        Harness.click(root(main), R.id.btnStoreSetting);
        Harness.waitFor("the settings again", () -> Harness.shown(main) instanceof OnlineSettingFragment);
        Spinner again = main.findViewById(R.id.spCity);
        Harness.waitFor("the saved city", () -> again.getSelectedItemPosition() == 4);
        assertEquals("Bandung", again.getSelectedItem().toString());
        // The flat-cost switch reads back on, although the test set only a shipping cost.
        assertTrue(((Switch) main.findViewById(R.id.sw_cost_flat)).isChecked());
        // The cost comes back grouped with a dot: 15000 becomes "15.000".
        assertEquals("15.000", text(main, R.id.et_shipping_cost));
        assertTrue(((Switch) main.findViewById(R.id.sw_date_shipping)).isChecked());
        // With a 17:30 cutoff the switch reads back off; a "00:00" cutoff reads back on.
        assertFalse(((Switch) main.findViewById(R.id.sw_cutoff)).isChecked());
        assertEquals("17:30", text(main, R.id.et_cutoff));
        assertEquals("2", text(main, R.id.et_shipping_min_day));
        // The lowercase "ff8800" typed earlier comes back uppercase.
        assertEquals("FF8800", text(main, R.id.etColorBackground));
        assertEquals(textColour, text(main, R.id.etColorText));
    }

    @Test
    public void newOnlineOrdersShowTheirLinesAndAreMarkedDone() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Joko"));
        activateOnlinePayment(session);
        String cake = product(session, "Bolu Pandan", "45000", true);
        // One paid order of 2 × 45000 = 90000 and one unpaid online order. The new-orders list
        // shows only the paid one, so it has exactly one row.
        JSONObject paid = paidOrder(session, cake, 2);
        order(session, "online", "", cake, 1);
        Activity main = store(session);
        Harness.click(root(main), R.id.btnOrder);
        Harness.waitFor("the new orders", () -> Harness.shown(main) instanceof OnlineTransactionNewFragment);
        RecyclerView.ViewHolder first = row(main, R.id.rv_report, 0);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rv_report)).getAdapter().getItemCount());
        assertTrue(Harness.showsText(first.itemView, "Rina"));
        // The total 90000 is shown with a dot as "90.000".
        assertTrue(Harness.showsText(first.itemView, "90.000"));

        first.itemView.findViewById(R.id.tv_detail).performClick();
        // The detail dialog lists each product with its quantity; the first line is the product
        // ordered twice.
        ListAdapter.ListItem line = (ListAdapter.ListItem) ((ListView) dialog().findViewById(R.id.lv_data)).getAdapter().getItem(0);
        assertEquals("Bolu Pandan", line.getName());
        assertEquals("2", line.getValue());
        ok(dialog());

        first.itemView.findViewById(R.id.btnDone).performClick();
        ok(dialog());
        // Marking the only order done empties the list, which then shows the no_data view.
        Harness.waitFor("the emptied list", () -> main.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        JSONArray done = call(session, "v1/online/transaction_process", new JSONObject()).getJSONArray("data");
        // The order marked done is now in the processed list on the backend, matched by its
        // receipt.
        assertEquals(paid.getString("receipt"), done.getJSONObject(0).getString("receipt"));

        // The paid order (not the unpaid one) is in the balance statement.
        JSONArray statement = call(session, "v1/online/mutation", new JSONObject().put("date-start", "").put("date-end", "")).getJSONArray("data");
        assertEquals(1, statement.length());
        assertEquals("90000", statement.getJSONObject(0).getString("credit"));
        assertEquals("90000", call(session, "v1/online/mutation_header", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("saldo"));
    }

    @Test
    public void screensNothingOpensShowWhenOpened() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Kiki"));
        activateOnlinePayment(session);
        String bread = product(session, "Roti Bakar", "12000", true);
        JSONObject paid = paidOrder(session, bread, 1);
        // Moved to processed on the backend, so it appears in the processed list without a tap in
        // the app.
        call(session, "v1/online/process", new JSONObject().put("code", paid.getString("code")));
        Activity main = store(session);

        // The processed-orders screen and the three dialogs below are opened directly, because no
        // tap in these flows reaches them.
        Global.ReplaceFragment(((MainActivity) main).getSupportFragmentManager(), R.id.fragment_container, new OnlineTransactionProcessFragment(), "Process");
        Harness.waitFor("the processed orders", () -> Harness.shown(main) instanceof OnlineTransactionProcessFragment);
        assertTrue(Harness.showsText(row(main, R.id.rv_report, 0).itemView, "Rina"));

        // BusinessOnline is built from the online business detail's data object and passed to both
        // dialogs.
        api.BusinessOnline online = new api.BusinessOnline(call(session, "v1/business/detail_online", new JSONObject()).getJSONObject("data"));
        FeeOnlineDialog fee = new FeeOnlineDialog(main, online);
        fee.show();
        assertTrue(((TextView) fee.findViewById(R.id.infoBank)).getText().toString().contains("IDR"));
        String[] chosen = new String[1];
        PriceOnlineDialog price = new PriceOnlineDialog(main, online);
        // The price dialog reports the chosen months and amount to this callback; twelve months
        // gives 12 and 250000.
        price.setDialogResult((month, amount) -> chosen[0] = month + "/" + amount);
        price.show();
        price.findViewById(R.id.month_twelve).performClick();
        assertEquals("12/250000", chosen[0]);
        OnlineOrderDialog order = new OnlineOrderDialog(main);
        // The order dialog reports a status string; choosing pending gives "1".
        order.setDialogResult(status -> chosen[0] = status);
        order.show();
        order.findViewById(R.id.pending).performClick();
        assertEquals("1", chosen[0]);
    }

    @Test
    public void pendingCashOrdersShowTheirLinesAndCanBeDeleted() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Lina"));
        String soup = product(session, "Soto Ayam", "25000", true);
        // Two cash orders, one for table 5 and one with no table.
        order(session, "cash", "5", soup, 2);
        order(session, "cash", "", soup, 1);
        Activity main = store(session);
        Harness.click(root(main), R.id.btnOrderCash);
        Harness.waitFor("the pending orders", () -> Harness.shown(main) instanceof OnlineTransactionPendingFragment);
        RecyclerView.ViewHolder first = row(main, R.id.rv_report, 0);
        // The first row is the table-5 order, shown as "Meja: 5".
        assertTrue(Harness.showsText(first.itemView, "Meja: 5"));
        first.itemView.findViewById(R.id.iv_detail).performClick();
        ListAdapter.ListItem line = (ListAdapter.ListItem) ((ListView) dialog().findViewById(R.id.lv_data)).getAdapter().getItem(0);
        // Its detail line is the product and quantity: two bowls.
        assertEquals("Soto Ayam 2", line.getName() + " " + line.getValue());
        ok(dialog());

        // A long press on the row asks for confirmation, and confirming deletes the order both on
        // screen and on the backend.
        first.itemView.findViewById(R.id.LLItemReportTransactionPending).performLongClick();
        ok(dialog());
        Harness.waitFor("one order left", () -> ((RecyclerView) main.findViewById(R.id.rv_report)).getAdapter().getItemCount() == 1);
        assertEquals(1, call(session, "v1/online/transaction_pending", new JSONObject()).getJSONArray("data").length());
    }

    @Test
    public void aPendingCashOrderIsPaidAtTheCashierAndItsReceiptPrinted() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Maya"));
        String soup = product(session, "Soto Ayam", "25000", true);
        JSONObject pending = order(session, "cash", "", soup, 2);
        Activity main = store(session);
        Harness.click(root(main), R.id.btnOrderCash);
        Harness.waitFor("the pending orders", () -> Harness.shown(main) instanceof OnlineTransactionPendingFragment);
        // tv_done takes a pending cash order to the checkout confirmation, filled with the web
        // customer's details.
        row(main, R.id.rv_report, 0).itemView.findViewById(R.id.tv_done).performClick();
        Harness.waitFor("the confirmation", () -> Harness.shown(main) instanceof TransactionConfirmFragment);
        assertTrue(Harness.showsText(root(main), "Rina"));

        // Picks the first payment method listed.
        row(main, R.id.rv_payment, 0).itemView.performClick();
        Harness.click(root(main), R.id.bt_submit);
        Dialog pay = dialog();
        ((EditText) pay.findViewById(R.id.et_pay)).setText("100000");
        ok(pay);
        // A second dialog follows the payment one and must also be confirmed before the sale
        // completes.
        ok(dialog());
        Harness.waitFor("the success screen", () -> Harness.shown(main) instanceof SuccessFragment);
        // Once paid, the order is no longer pending on the backend.
        assertEquals(0, call(session, "v1/online/transaction_pending", new JSONObject()).getJSONArray("data").length());

        PipedInputStream printer = printer();
        // bt_send_receipt opens the receipt choices, and bt_print sends the receipt to the piped
        // printer.
        Harness.click(root(main), R.id.bt_send_receipt);
        Harness.click(root(main), R.id.bt_print);
        // Waits for the order's receipt number in the printed output and returns the text read,
        // which must also name the product.
        String receipt = Harness.printed(printer, pending.getString("receipt"));
        assertTrue(receipt, receipt.contains("Soto Ayam"));
        // Cancelling the receipt dialog returns to the home screen.
        dialog().findViewById(R.id.bt_cancel).performClick();
        Harness.waitFor("the home screen", () -> Harness.shown(main) instanceof HomeFragment);
    }

    @Test
    public void linksAreAddedEditedAndDeletedWithTheirColours() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Nina"));
        Activity main = Harness.home(session);
        // Reaches the store from the home screen's online tile instead of the drawer.
        main.findViewById(R.id.rlOnline).performClick();
        Harness.waitFor("the store screen", () -> Harness.shown(main) instanceof OnlineFragment);
        waitLoaded(main);
        Harness.click(root(main), R.id.btnLink);
        Harness.waitFor("the link page", () -> Harness.shown(main) instanceof MasterLinkFragment);

        Harness.click(root(main), R.id.ivAdd);
        Harness.waitFor("the link form", () -> Harness.shown(main) instanceof MasterLinkCrudFragment);
        Harness.type(root(main), R.id.etName, "Instagram");
        Harness.type(root(main), R.id.etLink, "https://instagram.com/tokonina");
        Harness.type(root(main), R.id.etColorBackground, "C13584");
        Harness.click(root(main), R.id.btnColorText);
        pickColour();
        String textColour = text(main, R.id.etColorText);
        Harness.click(root(main), R.id.btnSave);
        Harness.waitFor("the link page again", () -> Harness.shown(main) instanceof MasterLinkFragment);
        TextView button = row(main, R.id.rv, 0).itemView.findViewById(R.id.btnLink);
        assertEquals("Instagram", button.getText().toString());
        // Reads the non-default links with default "0"; the new link is the first of them.
        JSONObject saved = call(session, "v1/link/select", new JSONObject().put("default", "0")).getJSONArray("data").getJSONObject(0);
        // Colours are stored with a leading '#', both the typed background and the picked text
        // colour.
        assertEquals("#C13584", saved.getString("color"));
        assertEquals("#" + textColour, saved.getString("color_text"));

        row(main, R.id.rv, 0).itemView.findViewById(R.id.btnOption).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The only link cannot be moved up, so that menu item is hidden.
        assertFalse(menu.getMenu().findItem(R.id.action_up).isVisible());
        // The popup's listener is called directly with the edit item, because the popup is not
        // shown on screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit));
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterLinkCrudFragment);
        // The edit form loads the saved background colour without its '#'.
        assertEquals("C13584", text(main, R.id.etColorBackground));
        Harness.type(root(main), R.id.etName, "IG Toko Nina");
        Harness.click(root(main), R.id.btnSave);
        Harness.waitFor("the edited link", () -> {
            // Returning to the link page rebuilds the list, so the row is looked up again on each
            // poll and only while the link page is shown.
            RecyclerView.ViewHolder edited = Harness.shown(main) instanceof MasterLinkFragment ? ((RecyclerView) main.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0) : null;
            return edited != null && ((TextView) edited.itemView.findViewById(R.id.btnLink)).getText().toString().equals("IG Toko Nina");
        });

        row(main, R.id.rv, 0).itemView.findViewById(R.id.btnOption).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        ok(dialog());
        // Deleting the only link after confirming leaves the list empty.
        Harness.waitFor("no links", () -> ((RecyclerView) main.findViewById(R.id.rv)).getAdapter().getItemCount() == 0);
    }

    /* The rules and error paths */

    @Test
    public void shippingSettingsNeedACourierACityAndSixDigitColours() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Oki"));
        Activity main = store(session);
        // Saved before the cities have loaded, as on a slow network, the settings ask for a city.
        CountDownLatch network = Harness.holdCalls();
        try {
            Harness.click(root(main), R.id.btnStoreSetting);
            Harness.waitFor("the settings", () -> Harness.shown(main) instanceof OnlineSettingFragment);
            Harness.click(root(main), R.id.bt_save);
            MasterDataTest.notice(main, main.getString(R.string.city_required));
        } finally {
            network.countDown();
        }
        // A new store has no cutoff ("00:00"): the switch reads it back on.
        assertTrue(((Switch) main.findViewById(R.id.sw_cutoff)).isChecked());
        RecyclerView couriers = main.findViewById(R.id.lvExpedisi);
        // The courier list has five entries once it has loaded.
        Harness.waitFor("the couriers", () -> couriers.getAdapter().getItemCount() == 5);

        Harness.click(root(main), R.id.sw_cost_flat);
        // Four digits make an incomplete colour.
        Harness.type(root(main), R.id.etColorBackground, "12AB");
        // A colour still being typed opens the picker at white.
        Harness.click(root(main), R.id.btnColorBackground);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.click(root(main), R.id.bt_save);
        // With no courier checked, saving is refused with the courier notice, and the short colour
        // gets its own error on the field.
        MasterDataTest.notice(main, "Expedisi Required");
        assertEquals("Need 6 digit hex color", ((EditText) main.findViewById(R.id.etColorBackground)).getError().toString());

        Harness.type(root(main), R.id.etColorBackground, "12AB34");
        row(main, R.id.lvExpedisi, 0).itemView.findViewById(R.id.cb).performClick();
        Harness.click(root(main), R.id.bt_save);
        // With a valid colour and a checked courier but no city chosen, saving is refused again
        // and the settings screen stays.
        MasterDataTest.notice(main, main.getString(R.string.city_required));
        assertTrue(Harness.shown(main) instanceof OnlineSettingFragment);

        ((Spinner) main.findViewById(R.id.spCity)).setSelection(2);
        Harness.click(root(main), R.id.bt_save);
        waitLoaded(main);
        JSONArray saved = call(session, "v1/rajaongkir/courier_complete", new JSONObject()).getJSONArray("data");
        // The first courier, the one checked above, is saved with check "1" and every other
        // courier with "0"; the second is checked here.
        assertEquals("jne 1", saved.getJSONObject(0).getString("code") + " " + saved.getJSONObject(0).getString("check"));
        assertEquals("0", saved.getJSONObject(1).getString("check"));
    }

    @Test
    public void aLinkNeedsANameAndSixDigitColours() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Putri"));
        Activity main = store(session);
        Harness.click(root(main), R.id.btnLink);
        Harness.waitFor("the link page", () -> Harness.shown(main) instanceof MasterLinkFragment);
        Harness.click(root(main), R.id.ivAdd);
        Harness.waitFor("the link form", () -> Harness.shown(main) instanceof MasterLinkCrudFragment);

        // Saving an empty form puts the required-name error on etName.
        Harness.click(root(main), R.id.btnSave);
        assertEquals(main.getString(R.string.link_required_name), ((EditText) main.findViewById(R.id.etName)).getError().toString());
        Harness.type(root(main), R.id.etName, "Shopee");
        Harness.type(root(main), R.id.etLink, "https://shopee.co.id/putri");
        // Three digits is not a full colour.
        Harness.type(root(main), R.id.etColorText, "FFF");
        // A colour still being typed opens the picker at white.
        Harness.click(root(main), R.id.btnColorText);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.click(root(main), R.id.btnSave);
        // The text colour field refuses three digits, the form stays open, and no link reaches the
        // backend.
        assertEquals("6 digit required", ((EditText) main.findViewById(R.id.etColorText)).getError().toString());
        assertTrue(Harness.shown(main) instanceof MasterLinkCrudFragment);
        assertEquals(0, call(session, "v1/link/select", new JSONObject().put("default", "0")).getJSONArray("data").length());
    }

    @Test
    public void anOrderDoneElsewhereCannotBeDoneAgain() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Rudi"));
        activateOnlinePayment(session);
        String tea = product(session, "Teh Manis", "6000", true);
        JSONObject paid = paidOrder(session, tea, 3);
        Activity main = store(session);
        Harness.click(root(main), R.id.btnOrder);
        Harness.waitFor("the new orders", () -> Harness.shown(main) instanceof OnlineTransactionNewFragment);
        RecyclerView.ViewHolder first = row(main, R.id.rv_report, 0);

        // Another cashier's phone marks it done first.
        call(session, "v1/online/process", new JSONObject().put("code", paid.getString("code")));
        first.itemView.findViewById(R.id.btnDone).performClick();
        ok(dialog());
        // The app's done request is refused, and the user is told that the order is already done.
        notice(main, "is already done");
        // The order appears only once in the processed list.
        assertEquals(1, call(session, "v1/online/transaction_process", new JSONObject()).getJSONArray("data").length());
    }

    @Test
    public void confirmingAPendingOrderDeletedMeanwhileFailsAndStays() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Sinta"));
        String soup = product(session, "Bakso", "20000", true);
        JSONObject pending = order(session, "cash", "3", soup, 1);
        Activity main = store(session);
        Harness.click(root(main), R.id.btnOrderCash);
        Harness.waitFor("the pending orders", () -> Harness.shown(main) instanceof OnlineTransactionPendingFragment);
        row(main, R.id.rv_report, 0).itemView.findViewById(R.id.tv_done).performClick();
        Harness.waitFor("the confirmation", () -> Harness.shown(main) instanceof TransactionConfirmFragment);

        // The pending order is deleted on the backend while the checkout screen for it is open.
        call(session, "v1/sales/delete", new JSONObject().put("code", pending.getString("code")));
        row(main, R.id.rv_payment, 0).itemView.performClick();
        Harness.click(root(main), R.id.bt_submit);
        ok(dialog());
        ok(dialog());
        // Paying for the deleted order fails with a notice, and the checkout screen stays so
        // nothing is lost.
        notice(main, "Order not found");
        assertTrue(Harness.shown(main) instanceof TransactionConfirmFragment);
    }
}
