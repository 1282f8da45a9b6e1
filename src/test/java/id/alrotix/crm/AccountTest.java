package id.alrotix.crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import dialog.PinDialog;
import fragment.CompleteDataFragment;
import fragment.ForgotPasswordFragment;
import fragment.HomeFragment;
import fragment.LoginFragment;
import fragment.RegisterFragment;
import fragment.UserFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: register, log in, forgot password, the user picker with its PIN, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @After
    public void waitForTheAppsCalls() throws Exception {
        Harness.endTest();
    }

    static Activity loginScreen() throws Exception {
        Harness.awaitBackend();
        return Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
    }

    /** Logs in through the login form and returns the main screen that opens. */
    static Activity logIn(String email, String password) throws Exception {
        Activity login = loginScreen();
        View root = login.getWindow().getDecorView();
        Harness.type(root, R.id.et_email, email);
        Harness.type(root, R.id.et_password, password);
        Harness.click(root, R.id.bt_login);
        Activity[] main = new Activity[1];
        Harness.waitFor("the main screen", () -> (main[0] = next(login)) != null);
        return main[0];
    }

    static Activity next(Activity from) {
        try {
            return Harness.next(from);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void registerABusinessWithACityFromTheList() throws Exception {
        Activity activity = loginScreen();
        Harness.click(root(activity), R.id.bt_register);
        Harness.waitFor("the register form", () -> Harness.shown(activity) instanceof RegisterFragment);
        Spinner city = activity.findViewById(R.id.spCity);
        Harness.waitFor("the cities", () -> city.getAdapter().getCount() > 1);

        String email = "new-" + System.nanoTime() + "@shop.test";
        Harness.type(root(activity), R.id.etName, "Budi");
        Harness.type(root(activity), R.id.etEmail, email);
        Harness.type(root(activity), R.id.etPassword, "rahasia123");
        Harness.type(root(activity), R.id.etConfirmationPassword, "rahasia123");
        Harness.type(root(activity), R.id.etBusinessName, "Warung Budi");
        Harness.type(root(activity), R.id.etPhone, "0811111111");
        city.setSelection(1);
        Harness.click(root(activity), R.id.cb_agreement);
        Harness.click(root(activity), R.id.bt_register);

        Harness.waitFor("the registration notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Harness.showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.register_info)));
        assertTrue(Harness.shown(activity) instanceof LoginFragment);
        assertTrue(logIn(email, "rahasia123") instanceof MainActivity);
    }

    @Test
    public void registerChecksItsFieldsBeforeSending() throws Exception {
        Activity activity = loginScreen();
        // A slow network, as Harness.holdCalls makes it.
        CountDownLatch network = Harness.holdCalls();
        try {
            Harness.click(root(activity), R.id.bt_register);
            Harness.waitFor("the register form", () -> Harness.shown(activity) instanceof RegisterFragment);
            // Before the cities have loaded, the form asks for a city.
            Harness.click(root(activity), R.id.cb_agreement);
            Harness.click(root(activity), R.id.bt_register);
            MasterDataTest.notice(activity, activity.getString(R.string.city_required));
            Harness.click(root(activity), R.id.cb_agreement);
        } finally {
            network.countDown();
        }
        Harness.waitFor("the cities", () -> ((Spinner) activity.findViewById(R.id.spCity)).getAdapter().getCount() > 1);

        Harness.click(root(activity), R.id.bt_register);
        MasterDataTest.notice(activity, activity.getString(R.string.register_owner_sk));

        Harness.click(root(activity), R.id.cb_agreement);
        Harness.type(root(activity), R.id.etEmail, "no-at-sign");
        Harness.type(root(activity), R.id.etPassword, "short");
        Harness.type(root(activity), R.id.etConfirmationPassword, "other");
        Harness.click(root(activity), R.id.bt_register);
        assertEquals(activity.getString(R.string.register_owner_name_error), ((EditText) activity.findViewById(R.id.etName)).getError().toString());
        assertEquals(activity.getString(R.string.register_owner_email_error_1), ((EditText) activity.findViewById(R.id.etEmail)).getError().toString());
        assertEquals(activity.getString(R.string.register_owner_password_error_1), ((EditText) activity.findViewById(R.id.etPassword)).getError().toString());
        assertEquals(activity.getString(R.string.register_owner_password_confirm_error), ((EditText) activity.findViewById(R.id.etConfirmationPassword)).getError().toString());
        Harness.waitFor("the city notice", () -> Harness.showsText(root(activity), activity.getString(R.string.city_required)));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStaysOnTheForm() throws Exception {
        String[] account = Harness.newBusiness("Sari");
        Activity login = loginScreen();
        Harness.type(root(login), R.id.et_email, account[0]);
        Harness.type(root(login), R.id.et_password, "salah-sekali");
        Harness.click(root(login), R.id.bt_login);

        Harness.waitFor("the server's message", () -> Harness.showsText(root(login), "Wrong email or password"));
        assertNull(next(login));
        assertTrue(Harness.shown(login) instanceof LoginFragment);
    }

    @Test
    public void forgotPasswordReturnsToTheLoginForAKnownEmailOnly() throws Exception {
        String[] account = Harness.newBusiness("Tono");
        Activity login = loginScreen();
        Harness.click(root(login), R.id.tv_forgot);
        Harness.waitFor("the forgot form", () -> Harness.shown(login) instanceof ForgotPasswordFragment);

        Harness.type(root(login), R.id.et_email, "unknown@shop.test");
        Harness.click(root(login), R.id.bt_forgot);
        Harness.advance(1500);
        Harness.waitFor("the call", () -> true);
        assertTrue(Harness.shown(login) instanceof ForgotPasswordFragment);

        Harness.type(root(login), R.id.et_email, account[0]);
        Harness.click(root(login), R.id.bt_forgot);
        Harness.waitFor("the login form", () -> Harness.shown(login) instanceof LoginFragment);
    }

    @Test
    public void aLoneUserWithTheDefaultPinIsLoggedInAtOnce() throws Exception {
        String[] account = Harness.newBusiness("Udin");
        Activity main = logIn(account[0], account[1]);
        Harness.waitFor("the home screen", () -> Harness.shown(main) instanceof HomeFragment);
        assertEquals("1", Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER_LOGIN, ""));
    }

    @Test
    public void anotherUserIsAskedForThePinAndAWrongPinIsRefused() throws Exception {
        String[] account = Harness.newBusiness("Vina");
        JSONObject login = Harness.post("v1/business/login", new JSONObject().put("email", account[0]).put("password", account[1]));
        String hash = login.getJSONObject("data").getString("hash");
        JSONObject owner = Harness.post("v1/user/login", new JSONObject().put("hash", hash).put("code",
                Harness.post("v1/user/select", new JSONObject().put("hash", hash)).getJSONArray("data").getJSONObject(0).getString("code")).put("pin", "123456"));
        Harness.post("v1/user/insert", new JSONObject().put("hash", owner.getJSONObject("data").getString("hash")).put("name", "Kasir").put("pin", "654321"));

        Activity main = logIn(account[0], account[1]);
        RecyclerView users = main.findViewById(R.id.rv);
        Harness.waitFor("both users", () -> users.getAdapter().getItemCount() == 2 && users.findViewHolderForAdapterPosition(1) != null);
        assertTrue(Harness.shown(main) instanceof UserFragment);
        users.findViewHolderForAdapterPosition(1).itemView.performClick();

        Dialog pin = ShadowDialog.getLatestDialog();
        for (char digit : "111111".toCharArray()) press(pin, digit);
        assertTrue(pin.isShowing());
        assertTrue(Harness.showsText(pin.getWindow().getDecorView(), "Wrong PIN"));

        for (char digit : "654321".toCharArray()) press(pin, digit);
        Harness.waitFor("the home screen", () -> Harness.shown(main) instanceof HomeFragment);
        assertTrue(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "").contains("\"name\":\"Kasir\""));
    }

    static void press(Dialog pin, char digit) {
        int[] buttons = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        pin.findViewById(buttons[digit - '0']).performClick();
    }

    @Test
    public void logOutFromTheUserPicker() throws Exception {
        String[] account = Harness.newBusiness("Wati");
        logIn(account[0], account[1]);
        // The first main screen's sync ends before the next main screen opens on the user picker.
        Harness.callsAnswered();
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER_LOGIN, "2");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.waitFor("the user picker", () -> Harness.shown(main) instanceof UserFragment);
        Harness.click(root(main), R.id.tv_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok).performClick();

        assertEquals("", Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void completeDataSavesWhatWasTypedAndThePinDialogShows() throws Exception {
        String[] account = Harness.newBusiness("Yoga");
        Activity main = logIn(account[0], account[1]);
        Harness.waitFor("the home screen", () -> Harness.shown(main) instanceof HomeFragment);
        Global.ReplaceFragment(((MainActivity) main).getSupportFragmentManager(), R.id.fragment_container, new CompleteDataFragment(), "CompleteData");
        Harness.waitFor("the cities of system/city", () -> main.findViewById(R.id.sp_city) != null
                && ((Spinner) main.findViewById(R.id.sp_city)).getAdapter().getCount() > 1);
        assertEquals("Toko Yoga", ((EditText) main.findViewById(R.id.et_business_name)).getText().toString());
        Harness.type(root(main), R.id.et_address, "Jl. Dago 99");
        Harness.type(root(main), R.id.et_phone, "0812000111");
        ((Spinner) main.findViewById(R.id.sp_city)).setSelection(1);
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the new main screen", main::isFinishing);
        String hash = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")).getString("hash");
        JSONObject shop = Harness.post("v1/business/detail", new JSONObject().put("hash", hash)).getJSONObject("data");
        assertEquals("Toko Yoga|Jl. Dago 99|0812000111|IDR|Yoga", String.join("|", shop.getString("business_name"),
                shop.getString("address"), shop.getString("phone"), shop.getString("currency"), shop.getString("name")));

        PinDialog pinDialog = new PinDialog(main, "123456");
        pinDialog.show();
        assertTrue(pinDialog.isShowing());
    }
}
