/*
 * Robolectric tests that drive the main screen's side drawer and the screens and dialogs it opens,
 * checking each outcome both on screen and through the server's own answers from Harness.post. A
 * test usually signs a business in through Harness, opens the home screen, then uses the helpers
 * here: menu opens the drawer and taps an entry, pick taps a dialog's list entry, and find with
 * tap locates and clicks views by text. State is shared through Global's shared preferences and
 * MainActivity's static Bluetooth fields, which the printer tests inspect directly. Dialog lookups
 * always take the most recently shown dialog, so a test captures a dialog in a variable before a
 * tap can replace it.
 */
package id.alrotix.crm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import fragment.HomeFragment;
import fragment.LoginFragment;
import fragment.PrinterFragment;
import fragment.ProfileFragment;
import fragment.SubscriptionFragment;
import fragment.SubscriptionListFragment;
import fragment.UserFragment;
import fragment.online.OnlineFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer and what it opens: the header, settings (profile, password, printers, language,
 * notifications), the subscription, support, choosing another user and logging out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {
    /**
     * Runs after each test, ending it through Harness before Harness.picassoDone, so every test
     * begins from whatever state those two helpers leave behind.
     */
    @After
    public void finishPictures() throws Exception {
        Harness.endTest();
        Harness.picassoDone();
    }

    /**
     * Addresses for the two paired printers that bluetooth() creates; the printer tests also pick
     * and assert them by this text.
     */
    static final String PRINTER = "00:11:22:AA:BB:CC";
    static final String OTHER = "00:11:22:DD:EE:FF";

    /**
     * The decor view is the whole window, drawer included, so helpers that search by id or text
     * reach every view of the activity.
     */
    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * A dialog has its own window, so its views are searched from that window's decor view and not
     * from the activity's.
     */
    static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /**
     * Robolectric's latest shown dialog; after a tap this can already be a newer dialog, which is
     * why tests compare it with a captured one.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the business as the server stores it, so tests check a saved change without relying on
     * the screen.
     */
    static JSONObject detail(JSONObject session) throws Exception {
        return Harness.post("v1/business/detail", new JSONObject().put("hash", session.getString("hash"))).getJSONObject("data");
    }

    /** The owner of a new business with a shop code and paid time, on the home screen. */
    static Activity home() throws Exception {
        // Sign-in, readyToSell and home run in that order; the shop code and paid time must exist
        // before the home screen opens.
        return Harness.home(Harness.readyToSell(Harness.signIn("Rudi")));
    }

    /** Opens the drawer with the home screen's menu button and taps the entry with that title. */
    static void menu(Activity main, int title) throws Exception {
        Harness.click(root(main), R.id.iv_hamburger);
        // Lets the drawer's opening animation run, so its entries are laid out before they are
        // searched.
        Harness.advance(1000);
        // The title text is usually not clickable itself, so tap climbs to the clickable row that
        // holds it.
        tap(find(main.findViewById(R.id.nv_side_menu), main.getString(title)));
    }

    /** Taps a grid or list entry of the latest dialog by its text. */
    static void pick(int list, String text) throws Exception {
        AdapterView<?> view = dialog().findViewById(list);
        // An adapter view creates its children only after layout, so searching earlier would find
        // nothing and fail.
        Harness.waitFor("the entries", () -> view.getChildCount() > 0);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (Harness.showsText(view.getChildAt(i), text)) {
                // Child indexes count only the visible rows, so the adapter position adds the
                // first visible one: with row 3 at the top, a match at child 1 is position 4.
                view.performItemClick(view.getChildAt(i), view.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        // Reached only when no visible row shows the text; rows scrolled out of view are never
        // searched.
        fail("no entry " + text);
    }

    /** Opens the drawer's Setting entry and picks one of its choices. */
    static void setting(Activity main, int choice) throws Exception {
        menu(main, R.string.menu_setting);
        pick(R.id.grid, main.getString(choice));
    }

    /** Opens the account screen (ProfileFragment) from the drawer's settings. */
    static Activity openProfile(JSONObject session) throws Exception {
        Activity main = Harness.home(session);
        setting(main, R.string.account);
        // The account choice replaces the shown fragment asynchronously, so the test waits until
        // ProfileFragment is the one shown.
        Harness.waitFor("the profile", () -> Harness.shown(main) instanceof ProfileFragment);
        return main;
    }

    /**
     * Depth-first search for the first TextView (buttons included) whose whole text equals the
     * given text; partial matches do not count, and null means no match.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tap(View view) {
        assertNotNull(view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    static String session() {
        // The stored session string; "" is the default returned when nothing is stored, which the
        // logout test relies on.
        return Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "");
    }

    // Drawer header

    /** Uploads the shop's logo through business/image and returns the URL that business/detail reports. */
    static String picture(JSONObject session) throws Exception {
        JSONObject hash = new JSONObject().put("hash", session.getString("hash"));
        // The hash object is copied before "image" is added, so the same hash object can be posted
        // unchanged to business/detail below.
        Harness.expectSuccess(Harness.post("v1/business/image", new JSONObject(hash.toString())
                .put("image", Global.getStringImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))));
        return Harness.post("v1/business/detail", hash).getJSONObject("data").getString("logo");
    }

    @Test
    public void theHeaderShowsShopUserAndRoundLogoAndItsOnlineEntryAsksForAShopCodeFirst() throws Exception {
        JSONObject session = Harness.signIn("Sinta");
        // The logo URL is added to the session before the home screen opens, so the header has a
        // picture to load.
        Activity main = Harness.home(session.put("logo", picture(session)));
        View header = main.findViewById(R.id.cl_nav_header);
        assertTrue(Harness.showsText(header, "Toko Sinta"));
        assertTrue(Harness.showsText(header, main.getString(R.string.user) + ": Sinta"));
        // Notifications are enabled by default here, so the warning row in the header stays
        // hidden.
        assertEquals(View.GONE, header.findViewById(R.id.wrapperNotificationStatus).getVisibility());
        ImageView logo = header.findViewById(R.id.iv_profile);
        // Picasso hands its results over in batches a moment later, so the clock has to run.
        Harness.waitFor("the logo", () -> {
            Harness.advance(250);
            return logo.getDrawable() instanceof RoundedBitmapDrawable;
        });
        // The uploaded bitmap was 40 by 30 pixels, so the icon MainActivity keeps must come back
        // 40 wide.
        assertEquals(40, MainActivity.icon.getWidth());

        // The home screen asks for the code at once; the drawer asks again while there is none.
        dialog().dismiss();
        Harness.click(root(main), R.id.iv_hamburger);
        Harness.advance(1000);
        Harness.click(header, R.id.rlOnline);
        // A random six-character suffix gives each run a fresh code that differs from earlier
        // runs.
        String code = "sinta" + UUID.randomUUID().toString().substring(0, 6);
        Harness.type(root(dialog()), R.id.et_business_code, code);
        Harness.click(root(dialog()), R.id.bt_save_code);

        Harness.waitFor("the online screen", () -> Harness.shown(main) instanceof OnlineFragment);
        // The header shows the shop URL built from the code that was just saved.
        assertTrue(Harness.showsText(header, "https://shop.example/" + code));
        assertEquals(code, detail(session).getString("business_code"));
    }

    @Test
    public void theNotificationWarningAndTheSettingEntryOpenTheSystemNotificationSettings() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are turned off before the home screen opens, so the header shows the
        // warning from the start.
        shadowOf(notifications).setNotificationsEnabled(false);
        Activity main = home();
        View warning = main.findViewById(R.id.wrapperNotificationStatus);
        assertEquals(View.VISIBLE, warning.getVisibility());

        warning.performClick();
        // The warning first asks for confirmation; only its OK button starts the settings screen.
        Harness.click(root(dialog()), R.id.bt_ok);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The intent names this app's package, so the system opens this app's own notification
        // settings.
        assertEquals(main.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        setting(main, R.string.notifications);
        // The Setting entry goes through the same confirmation and leads to the same intent.
        Harness.click(root(dialog()), R.id.bt_ok);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    // Settings: account and password

    @Test
    public void accountSavesTheProfileThatTheServerAndTheHeaderThenShow() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Tari"));
        Activity main = openProfile(session);
        // The form is filled from the business that the server reports, here the name made at
        // sign-in.
        assertEquals("Toko Tari", ((EditText) main.findViewById(R.id.et_name)).getText().toString());

        Harness.type(root(main), R.id.et_name, "Warung Tari");
        Harness.type(root(main), R.id.et_address, "Jl. Asia Afrika 8");
        Harness.type(root(main), R.id.et_phone, "0822222222");
        Harness.click(root(main), R.id.bt_save);

        // A successful save leaves the profile screen for the home screen.
        Harness.waitFor("the home screen again", () -> Harness.shown(main) instanceof HomeFragment);
        JSONObject business = detail(session);
        assertEquals("Warung Tari", business.getString("business_name"));
        assertEquals("Jl. Asia Afrika 8", business.getString("address"));
        assertEquals("0822222222", business.getString("phone"));
        // The drawer header shows the new name without the app being reopened.
        assertTrue(Harness.showsText(main.findViewById(R.id.cl_nav_header), "Warung Tari"));
    }

    @Test
    public void changeThePasswordFromTheAccountScreen() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Umar"));
        Activity main = openProfile(session);
        Harness.click(root(main), R.id.tv_change_password);
        Dialog change = dialog();
        Harness.type(root(change), R.id.EtOldPassword, session.getString("password"));
        Harness.type(root(change), R.id.EtNewPassword, "rahasia456");
        Harness.type(root(change), R.id.EtConfirmationPassword, "rahasia456");
        Harness.click(root(change), R.id.btn_update_password);

        // The success notice is a new dialog, so the latest dialog is read again on every check.
        Harness.waitFor("the success notice", () -> Harness.showsText(root(dialog()), "Ubah Password Berhasil"));
        assertFalse(change.isShowing());
        // The login endpoint proves the change on the server: the new password works and the old
        // one fails.
        assertTrue(login(session, "rahasia456"));
        assertFalse(login(session, session.getString("password")));
    }

    static boolean login(JSONObject session, String password) throws Exception {
        // Returns the server's success flag for this email and password, without touching the
        // app's stored session.
        return Harness.post("v1/business/login", new JSONObject().put("email", session.getString("email")).put("password", password)).getBoolean("success");
    }

    static String error(Dialog dialog, int layout) {
        // The error lives on the TextInputLayout, not on its EditText; null means the field shows
        // no error.
        CharSequence error = ((TextInputLayout) dialog.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void theProfileAndThePasswordFormsCheckTheirFields() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Agus"));
        Activity main = openProfile(session);
        Harness.type(root(main), R.id.et_name, "");
        Harness.type(root(main), R.id.et_phone, "");
        // With both fields blank the save is refused locally, and the checks below show both
        // errors at once.
        Harness.click(root(main), R.id.bt_save);
        assertEquals(main.getString(R.string.business_name_need), ((EditText) main.findViewById(R.id.et_name)).getError().toString());
        assertEquals(main.getString(R.string.business_phone_need), ((EditText) main.findViewById(R.id.et_phone)).getError().toString());
        assertTrue(Harness.shown(main) instanceof ProfileFragment);

        Harness.click(root(main), R.id.tv_change_password);
        Dialog change = dialog();
        // Submitting the empty form flags all three fields with the same not-filled message.
        Harness.click(root(change), R.id.btn_update_password);
        String missing = main.getString(R.string.not_filled);
        assertEquals(missing, error(change, R.id.tilOldPassword));
        assertEquals(missing, error(change, R.id.tilNewPassword));
        assertEquals(missing, error(change, R.id.tilConfirmationPassword));

        Harness.type(root(change), R.id.EtOldPassword, session.getString("password"));
        Harness.type(root(change), R.id.EtNewPassword, "rahasia456");
        Harness.type(root(change), R.id.EtConfirmationPassword, "rahasia789");
        Harness.click(root(change), R.id.btn_update_password);
        assertEquals(main.getString(R.string.not_same), error(change, R.id.tilConfirmationPassword));
        // A mismatch is caught before any request, so no new dialog replaces the form.
        assertEquals(change, dialog());

        // A wrong old password: the server refuses, the form stays open.
        Harness.type(root(change), R.id.EtOldPassword, "salah-sekali");
        // The confirmation matches the new password again, so the only fault left is the wrong old
        // password.
        Harness.type(root(change), R.id.EtConfirmationPassword, "rahasia456");
        Harness.click(root(change), R.id.btn_update_password);
        Harness.waitFor("the failure notice", () -> Harness.showsText(root(dialog()), "Ubah Password Gagal"));
        assertTrue(change.isShowing());
        // The old password still logs in, and the business name is still the one from sign-in,
        // because the blank profile save earlier never reached the server.
        assertTrue(login(session, session.getString("password")));
        assertEquals("Toko Agus", detail(session).getString("business_name"));
    }

    // Settings: printers

    /** Bluetooth with two paired printers of the same model; the first is PRINTER. */
    static BluetoothAdapter bluetooth(boolean enabled) {
        // The permission is granted before the adapter is read, since listing paired devices needs
        // BLUETOOTH_CONNECT on newer Android versions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(enabled);
        // A LinkedHashSet keeps insertion order, so PRINTER is listed before OTHER.
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (String address : new String[]{PRINTER, OTHER}) {
            BluetoothDevice printer = ShadowBluetoothDevice.newInstance(address);
            // Both devices share one name, so only their addresses tell them apart.
            shadowOf(printer).setName("RPP02N");
            paired.add(printer);
        }
        shadowOf(adapter).setBondedDevices(paired);
        return adapter;
    }

    static JSONArray savedPrinters() throws Exception {
        // Stored printers are kept as a JSON object under a "data" array; an empty preference
        // string makes new JSONObject throw instead of returning an empty array.
        return new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PRINTER, "")).getJSONArray("data");
    }


    @Test
    public void addAPairedPrinterTestPrintItAndDeleteIt() throws Exception {
        bluetooth(true);
        Activity main = home();
        setting(main, R.string.printer);
        Harness.waitFor("the printers", () -> Harness.shown(main) instanceof PrinterFragment);
        Harness.click(root(main), R.id.bt_add);
        // pick taps the paired device whose row shows this address in the dialog that bt_add
        // opens.
        pick(R.id.lv_printer, PRINTER);
        ListView list = main.findViewById(R.id.lv_data);
        Harness.waitFor("the printer", () -> list.getChildCount() == 1);
        assertTrue(Harness.showsText(list, PRINTER));

        // MainActivity connects the saved printers two seconds after each change.
        Harness.advance(2000);
        // Waits until MainActivity's static list of connected addresses includes the saved
        // printer.
        Harness.waitFor("the connection", () -> MainActivity.bluetoothAddresses.contains(PRINTER));
        Harness.click(list.getChildAt(0), R.id.bt_test);
        // The test print is read from the sink of the first connected socket; it must contain the
        // test text and start with the three bytes 0x1b, 'a' and 1, decoded as ISO-8859-1 so that
        // each byte becomes one character.
        assertTrue(Harness.printed(shadowOf(MainActivity.bluetoothSockets.get(0)).getOutputStreamSink(), "ALROTIX TEST PRINT").startsWith(new String(new byte[]{0x1b, 'a', 1}, StandardCharsets.ISO_8859_1)));

        // With a second printer of the same model saved, deleting the first keeps the second.
        Harness.click(root(main), R.id.bt_add);
        pick(R.id.lv_printer, OTHER);
        Harness.waitFor("both printers", () -> list.getChildCount() == 2);
        Harness.click(list.getChildAt(0), R.id.bt_delete);
        // Deleting asks for confirmation, and only bt_ok removes the printer.
        Harness.click(root(dialog()), R.id.bt_ok);
        Harness.waitFor("one printer left", () -> list.getAdapter().getCount() == 1);
        assertTrue(Harness.showsText(list, OTHER));
        assertEquals(1, savedPrinters().length());
        // Only OTHER is left in the stored list, which shows that the delete matched by address
        // and not by the shared name.
        assertEquals(OTHER, savedPrinters().getJSONObject(0).getString("address"));
    }

    @Test
    public void withBluetoothOffTheAppAsksToTurnItOnBeforeConnectingOrListing() throws Exception {
        BluetoothAdapter adapter = bluetooth(false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        Global.addShared(Global.sharedPreferences, Global.SHARED_INDEX.PRINTER, new JSONObject().put("name", "RPP02N").put("address", PRINTER));
        Activity main = home();

        // On opening, the saved printer is reconnected once Bluetooth is on.
        Harness.advance(2000);
        // A one-element array lets the lambda store the request it finds, since a lambda can only
        // capture effectively final locals.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Harness.waitFor("the request to turn Bluetooth on", () -> (request[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request[0].intent.getAction());
        // Declined, it is not asked again on the way back to the screen; the next resume asks again.
        ActivityController<MainActivity> screen = Harness.mainScreen.pause();
        shadowOf(main).receiveResult(request[0].intent, Activity.RESULT_CANCELED, null);
        screen.resume();
        Harness.advance(2000);
        Harness.callsAnswered();
        // After a refusal and a single resume, no new enable request is started.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // A later pause and resume counts as a fresh return to the screen, so the request appears
        // again.
        screen.pause().resume();
        Harness.advance(2000);
        Harness.waitFor("the request asked again", () -> (request[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        shadowOf(adapter).setEnabled(true);
        // Bluetooth is switched on before the OK result arrives, so the reconnect that follows
        // finds it enabled.
        shadowOf(main).receiveResult(request[0].intent, Activity.RESULT_OK, null);
        Harness.advance(2000);
        Harness.waitFor("the connection", () -> MainActivity.bluetoothAddresses.contains(PRINTER));

        // Adding a printer asks again, then lists the paired ones; the saved one is not added twice.
        shadowOf(adapter).setEnabled(false);
        setting(main, R.string.printer);
        Harness.waitFor("the printers", () -> Harness.shown(main) instanceof PrinterFragment);
        Harness.click(root(main), R.id.bt_add);
        // The request is read at once, with no wait, so it must already have been started by the
        // click.
        request[0] = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request[0].intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(main).receiveResult(request[0].intent, Activity.RESULT_OK, null);
        pick(R.id.lv_printer, PRINTER);
        // Picking the printer that is already saved leaves a single stored entry.
        assertEquals(1, savedPrinters().length());
    }

    // Settings: language

    @Test
    public void languageRestartsTheMainScreenInTheChosenLanguage() throws Exception {
        Activity main = home();
        setting(main, R.string.language);
        // Choosing English stores the choice and finishes the screen, which Harness.next then
        // follows to the new one.
        Harness.click(root(dialog()), R.id.english);

        assertEquals(Global.en, Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, ""));
        assertTrue(main.isFinishing());
        Activity english = Harness.next(main);
        Harness.waitFor("the home screen", () -> Harness.shown(english) instanceof HomeFragment);
        assertNotNull(find(english.findViewById(R.id.nv_side_menu), "Settings"));
        // Both the drawer entry and the resource read through the new activity are the English
        // text.
        assertEquals("Settings", english.getString(R.string.menu_setting));
    }

    // Subscription

    @Test
    public void buySixMonthsFromTheDrawerWithTheQrAndItsManualCheck() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Vivi"));
        Activity main = Harness.home(session);
        menu(main, R.string.menu_subscription);
        Dialog subscribe = dialog();
        String until = session.getString("date_expired");
        // The dialog shows the expiry date converted from the database format into the display
        // format.
        assertTrue(Harness.showsText(root(subscribe), Global.formatDate(until, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW)));
        Harness.click(root(subscribe), R.id.btnSubscribe);

        // The QR dialog replaces the subscribe dialog, and the wait lasts until its image view is
        // visible.
        Harness.waitFor("the QR", () -> dialog() != subscribe && dialog().findViewById(R.id.ivQrcode) != null
                && dialog().findViewById(R.id.ivQrcode).getVisibility() == View.VISIBLE);
        Dialog qr = dialog();
        // Index 0 is taken as the invoice this purchase just made.
        JSONObject invoice = invoices(session).getJSONObject(0);
        // The drawer purchase is for six months at 350000.
        assertEquals("6", invoice.getString("month"));
        assertEquals("350000", invoice.getString("price"));

        // Unpaid, the check leaves the QR open; once the gateway reports it paid, it closes.
        check(qr);
        assertTrue(qr.isShowing());
        // The test endpoint marks the invoice paid, as the payment gateway would.
        Harness.expectSuccess(Harness.post("test/pay", new JSONObject().put("external_id", invoice.getString("external_id"))));
        check(qr);
        assertFalse(qr.isShowing());
        // Paid time is added to the old end date; LocalDate.plusMonths clamps the day, so the last
        // day of August becomes the last day of February.
        assertEquals(LocalDate.parse(until).plusMonths(6).toString(), detail(session).getString("date_expired"));
    }

    static JSONArray invoices(JSONObject session) throws Exception {
        // Lists the business's invoices as the server returns them.
        return Harness.post("v1/subscribe/select", new JSONObject().put("hash", session.getString("hash"))).getJSONArray("data");
    }

    /** Taps the QR dialog's check button and waits for the answer. */
    static void check(Dialog qr) throws Exception {
        Harness.click(root(qr), R.id.btnCheck);
        // The click shows a loading dialog straight away, so it is captured here before the wait.
        Dialog loading = dialog();
        Harness.waitFor("the check", () -> !loading.isShowing());
    }

    @Test
    public void theHistoryListsTheInvoicesAndAnOpenOneIsPaidThroughItsQr() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Wulan"));
        // An unpaid invoice is made directly on the server before the screen opens, so the history
        // starts with it.
        String open = Harness.post("v1/subscribe/insert_qris", new JSONObject().put("hash", session.getString("hash"))
                .put("month", "6").put("amount", "350000")).getJSONObject("data").getString("external_id");
        Activity main = Harness.home(session);
        menu(main, R.string.menu_subscription);
        Harness.click(root(dialog()), R.id.tvHistory);

        Harness.waitFor("the history", () -> Harness.shown(main) instanceof SubscriptionListFragment);
        RecyclerView list = main.findViewById(R.id.rvSubscribe);
        // Also waits for the second row's view holder, since the RecyclerView binds rows only
        // after layout.
        Harness.waitFor("both invoices", () -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(Harness.showsText(row, open));
        assertTrue(Harness.showsText(row, "Pending"));
        assertTrue(Harness.showsText(list.findViewHolderForAdapterPosition(1).itemView, "Paid"));
        // A paid invoice hides its payment link.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvUrl).getVisibility());

        // Closed with back, the QR stops polling.
        Harness.click(row, R.id.tvUrl);
        Dialog closed = dialog();
        closed.onBackPressed();
        assertFalse(closed.isShowing());
        // The handler is read by reflection; no pending message with what 0 remains once back has
        // closed the dialog.
        assertFalse(((Handler) ReflectionHelpers.getField(closed, "handler")).hasMessages(0));

        // A newer invoice comes while the QR is open and the screen reloads on resume; the payment marks the paid invoice's own row.
        Harness.click(row, R.id.tvUrl);
        Dialog qr = dialog();
        String newer = Harness.post("v1/subscribe/insert_qris", new JSONObject().put("hash", session.getString("hash"))
                .put("month", "1").put("amount", "60000")).getJSONObject("data").getString("external_id");
        // Pausing and resuming reloads the list, so the newer invoice moves to the top and the
        // open one to position 1.
        Harness.mainScreen.pause().resume();
        Harness.waitFor("three invoices", () -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null
                && Harness.showsText(list.findViewHolderForAdapterPosition(0).itemView, newer));
        Harness.expectSuccess(Harness.post("test/pay", new JSONObject().put("external_id", open)));
        // Runs the clock for three seconds so the open QR dialog polls and sees the payment.
        Harness.advance(3000);
        Harness.waitFor("the polling to see the payment", () -> !qr.isShowing());
        // The paid mark lands on the open invoice's row at position 1; the newer invoice above it
        // stays pending.
        Harness.waitFor("the row paid", () -> Harness.showsText(list.findViewHolderForAdapterPosition(1).itemView, "Paid"));
        assertTrue(Harness.showsText(list.findViewHolderForAdapterPosition(0).itemView, "Pending"));
    }

    @Test
    public void theOlderSubscriptionScreenBuysUpToTwelveMonthsAtTheYearPrice() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Yanti"));
        Activity main = Harness.home(session);
        // The screen is placed straight into fragment_container through Global.ReplaceFragment
        // instead of being reached from the drawer.
        Global.ReplaceFragment(((MainActivity) main).getSupportFragmentManager(), R.id.fragment_container, new SubscriptionFragment(), "Subscription");
        Harness.waitFor("the subscription screen", () -> Harness.shown(main) instanceof SubscriptionFragment);
        // Twelve taps on plus leave the counter at 12.
        for (int i = 0; i < 12; i++) Harness.click(root(main), R.id.ivPlus);
        assertEquals("12", ((TextView) main.findViewById(R.id.tvMonth)).getText().toString());
        // Twelve months show 250.000 and eleven show 275.000; plus then returns it to twelve
        // before buying.
        assertTrue(Harness.showsText(root(main), "IDR 250.000"));
        Harness.click(root(main), R.id.ivMinus);
        assertTrue(Harness.showsText(root(main), "IDR 275.000"));
        Harness.click(root(main), R.id.ivPlus);
        Harness.click(root(main), R.id.btnSubscribe);

        Harness.waitFor("the history", () -> Harness.shown(main) instanceof SubscriptionListFragment);
        JSONObject invoice = invoices(session).getJSONObject(0);
        assertEquals("12", invoice.getString("month"));
        assertEquals("250000", invoice.getString("price"));
        // The purchase opens the invoice's payment link as a started activity and then shows the
        // history.
        assertEquals(invoice.getString("link"), shadowOf(main).getNextStartedActivity().getData().toString());
    }

    // Support, choose user, logout

    @Test
    public void supportSendsTheQuestionAndOpensTheChatWithTheAdmin() throws Exception {
        Activity main = home();
        menu(main, R.string.menu_support);
        Harness.type(root(dialog()), R.id.question, "Bagaimana cara mencetak struk?");
        Harness.click(root(dialog()), R.id.btnOk);

        // A one-element array lets the lambda store the started intent it finds.
        Intent[] chat = new Intent[1];
        Harness.waitFor("the chat", () -> (chat[0] = shadowOf(main).getNextStartedActivity()) != null);
        String link = chat[0].getData().toString();
        // The link opens a WhatsApp chat with a fixed number; the question goes in its text
        // parameter.
        assertTrue(link, link.startsWith("https://api.whatsapp.com/send?phone=6281200000000&"));
        String text = chat[0].getData().getQueryParameter("text");
        assertTrue(text, text.contains("Bagaimana cara mencetak struk?"));
        // The message also carries the shop's name, made from the "Rudi" sign-in in home().
        assertTrue(text, text.contains("Toko Rudi"));
    }

    @Test
    public void chooseUserReturnsToTheUserPicker() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Zaki"));
        // A second user, with a name and PIN, is added on the server so the picker has more than
        // the owner to show.
        Harness.expectSuccess(Harness.post("v1/user/insert", new JSONObject().put("hash", session.getString("hash")).put("name", "Kasir").put("pin", "654321")));
        Activity main = Harness.home(session);
        menu(main, R.string.menu_user_choose);

        Harness.waitFor("the user picker", () -> Harness.shown(main) instanceof UserFragment);
        RecyclerView users = main.findViewById(R.id.rv);
        // The picker lists the owner and the added user.
        Harness.waitFor("both users", () -> users.getAdapter().getItemCount() == 2);
        // After choosing a user, the stored USER_LOGIN value reads "2".
        assertEquals("2", Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER_LOGIN, ""));
    }

    @Test
    public void logoutClearsTheStoredUserAndOpensTheLogin() throws Exception {
        Activity main = home();
        menu(main, R.string.menu_logout);
        // Logout asks for confirmation, and only bt_ok carries it out.
        Harness.click(root(dialog()), R.id.bt_ok);

        // The stored session is cleared to the empty default, and USER_LOGIN goes back to "0".
        assertEquals("", session());
        assertEquals("0", Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER_LOGIN, ""));
        assertTrue(main.isFinishing());
        // The main screen finishes and the next activity shows the login fragment.
        assertTrue(Harness.shown(Harness.next(main)) instanceof LoginFragment);
    }
}
