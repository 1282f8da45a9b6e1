package id.alrotix.crm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.RangeSlider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import adapter.CustomerListAdapter;
import fragment.master.MasterBroadcastCrudFragment;
import fragment.master.MasterBroadcastCustomerFragment;
import fragment.master.MasterBroadcastDetailFragment;
import fragment.master.MasterBroadcastFragment;
import fragment.master.MasterCategoryFragment;
import fragment.online.OnlineFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WhatsApp broadcasts: the list, composing one for chosen customers, editing, deleting and sending it. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    @After
    public void waitForTheAppsCalls() throws Exception {
        Harness.endTest();
    }

    static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy", new Locale("id")));

    static String customer(JSONObject session, String name, String phone, int gender, int age) throws Exception {
        JSONObject body = new JSONObject().put("hash", session.getString("hash")).put("name", name).put("phone", phone)
                .put("gender", gender).put("birthdate", age == 0 ? "" : LocalDate.now().minusYears(age).minusDays(1).toString());
        return Harness.expectSuccess(Harness.post("v1/customer/insert", body)).getJSONObject("data").getString("code");
    }

    static JSONObject call(JSONObject session, String path, JSONObject body) throws Exception {
        return Harness.expectSuccess(Harness.post(path, body.put("hash", session.getString("hash"))));
    }

    static String broadcast(JSONObject session, String message, String... customers) throws Exception {
        call(session, "v1/broadcast/insert", new JSONObject().put("message", message).put("customer", new JSONArray(customers)));
        return call(session, "v1/broadcast/select", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("code");
    }

    static JSONArray recipients(JSONObject session, String broadcast) throws Exception {
        return call(session, "v1/broadcast/select_customer", new JSONObject().put("broadcast", broadcast)).getJSONArray("data");
    }

    /** The home screen, then the drawer's broadcast item. */
    static Activity broadcasts(JSONObject session) throws Exception {
        Activity main = Harness.home(session);
        MainActivity.navigationView.getMenu().performIdentifierAction(R.id.menu_broadcast, 0);
        Harness.waitFor("the broadcast list", () -> Harness.shown(main) instanceof MasterBroadcastFragment);
        return main;
    }

    /** Waits until the list shows the given number of rows, laid out. */
    static RecyclerView rows(Activity activity, int id, int count) throws InterruptedException {
        Harness.waitFor(count + " rows", () -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter().getItemCount() == count && (count == 0 || list.findViewHolderForAdapterPosition(0) != null);
        });
        return activity.findViewById(id);
    }

    static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        Harness.waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void composeAMessageWithShortcutsAndSendItToAllCustomers() throws Exception {
        JSONObject session = Harness.signIn("Bayu");
        customer(session, "Ani", "081200000001", 2, 25);
        customer(session, "Budi", "081200000002", 1, 30);
        Activity main = broadcasts(session);
        Harness.waitFor("the empty list", () -> main.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE);

        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the message form", () -> Harness.shown(main) instanceof MasterBroadcastCrudFragment);
        Harness.type(root(main), R.id.et_message, "Halo");
        Harness.click(root(main), R.id.iv_shortcut);
        dialog().findViewById(R.id.customer_name).performClick();
        Harness.click(root(main), R.id.iv_shortcut);
        dialog().findViewById(R.id.date).performClick();
        assertEquals("Halo @customerName @date", ((EditText) main.findViewById(R.id.et_message)).getText().toString());

        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the customer picker", () -> Harness.shown(main) instanceof MasterBroadcastCustomerFragment);
        rows(main, R.id.rv_customer, 2);
        // A plain customer list made meanwhile leaves this list's new rows with their checkboxes.
        RecyclerView picker = main.findViewById(R.id.rv_customer);
        new CustomerListAdapter(main, false);
        assertNotNull(picker.getAdapter().onCreateViewHolder(picker, 0).itemView.findViewById(R.id.select));
        Harness.click(root(main), R.id.cb_all);
        Harness.click(root(main), R.id.bt_submit);

        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterBroadcastFragment);
        rows(main, R.id.rv_category, 1);
        assertTrue(Harness.showsText(root(main), "Halo @customerName @date"));
        JSONArray sent = recipients(session, call(session, "v1/broadcast/select", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("code"));
        assertEquals("Halo Ani " + TODAY, sent.getJSONObject(0).getString("message"));
        assertEquals("Halo Budi " + TODAY, sent.getJSONObject(1).getString("message"));
    }

    @Test
    public void aBroadcastNeedsAMessageAndAtLeastOneCustomer() throws Exception {
        JSONObject session = Harness.signIn("Cici");
        customer(session, "Ani", "081200000001", 2, 25);
        Activity main = broadcasts(session);
        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the message form", () -> Harness.shown(main) instanceof MasterBroadcastCrudFragment);

        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the message notice", () -> Harness.showsText(root(main), main.getString(R.string.broadcast_message_required)));
        assertTrue(Harness.shown(main) instanceof MasterBroadcastCrudFragment);

        Harness.type(root(main), R.id.et_message, "Promo");
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the customer picker", () -> Harness.shown(main) instanceof MasterBroadcastCustomerFragment);
        rows(main, R.id.rv_customer, 1);
        Harness.click(root(main), R.id.bt_submit);
        Harness.waitFor("the customer notice", () -> Harness.showsText(root(main), main.getString(R.string.customer_select_invalid)));
        assertTrue(Harness.shown(main) instanceof MasterBroadcastCustomerFragment);
        assertEquals(0, call(session, "v1/broadcast/select", new JSONObject()).getJSONArray("data").length());
    }

    @Test
    public void previewEditAndDeleteABroadcast() throws Exception {
        JSONObject session = Harness.signIn("Dodi");
        String ani = customer(session, "Ani", "081200000001", 2, 25);
        String budi = customer(session, "Budi", "081200000002", 1, 30);
        String code = broadcast(session, "Halo @customerName", ani, budi);
        String aniRow = recipients(session, code).getJSONObject(0).getString("code");
        call(session, "v1/broadcast/detail_sent", new JSONObject().put("code", aniRow));
        Activity main = broadcasts(session);
        RecyclerView list = rows(main, R.id.rv_category, 1);

        row(list, 0).findViewById(R.id.tv_broadcast_text).performClick();
        assertTrue(Harness.showsText(dialog().getWindow().getDecorView(), "Halo @customerName"));
        dialog().dismiss();

        row(list, 0).findViewById(R.id.btn_update).performClick();
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterBroadcastCrudFragment);
        assertEquals("Halo @customerName", ((EditText) main.findViewById(R.id.et_message)).getText().toString());
        Harness.type(root(main), R.id.et_message, "Diskon untuk @customerName");
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterBroadcastFragment
                && Harness.showsText(root(main), "Diskon untuk @customerName"));
        // The message already sent stays as it went out; the unsent one follows the new text.
        JSONArray after = recipients(session, code);
        assertEquals("Halo Ani", after.getJSONObject(0).getString("message"));
        assertEquals("Diskon untuk Budi", after.getJSONObject(1).getString("message"));

        RecyclerView edited = rows(main, R.id.rv_category, 1);
        row(edited, 0).findViewById(R.id.btn_delete).performClick();
        dialog().findViewById(R.id.bt_ok).performClick();
        rows(main, R.id.rv_category, 0);
        assertEquals(0, call(session, "v1/broadcast/select", new JSONObject()).getJSONArray("data").length());
    }

    @Test
    public void theDetailOpensEachRecipientsOwnChatAndAddsRecipients() throws Exception {
        JSONObject session = Harness.signIn("Eka");
        String ani = customer(session, "Ani", "081200000001", 2, 25);
        customer(session, "Budi", "+6281200000002", 1, 30);
        String code = broadcast(session, "Halo @customerName & teman #1+1", ani);
        Activity main = broadcasts(session);
        row(rows(main, R.id.rv_category, 1), 0).performClick();
        Harness.waitFor("the detail", () -> Harness.shown(main) instanceof MasterBroadcastDetailFragment);

        row(rows(main, R.id.rv_category, 1), 0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("https://api.whatsapp.com/send?phone=6281200000001&text=Halo Ani %26 teman %231%2B1", chat.getData().toString());
        Harness.waitFor("the sent mark", () -> Harness.showsText(root(main), main.getString(R.string.adp_broadcast_sent)));

        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the customer picker", () -> Harness.shown(main) instanceof MasterBroadcastCustomerFragment);
        row(rows(main, R.id.rv_customer, 2), 1).performClick();
        Harness.click(root(main), R.id.bt_submit);
        Harness.waitFor("the detail again", () -> Harness.shown(main) instanceof MasterBroadcastDetailFragment);
        RecyclerView recipients = rows(main, R.id.rv_category, 2);
        assertTrue(Harness.showsText(row(recipients, 1), "Budi"));
        row(recipients, 1).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().endsWith("phone=6281200000002&text=Halo Budi %26 teman %231%2B1"));
        Harness.waitFor("both sent", () -> !Harness.showsText(root(main), main.getString(R.string.adp_broadcast_not_sent)));

        // Re-created on a turn or a process restore, the detail and the picker come back with their broadcast and message.
        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the customer picker", () -> Harness.shown(main) instanceof MasterBroadcastCustomerFragment);
        FragmentManager screens = ((FragmentActivity) Harness.mainScreen.recreate().get()).getSupportFragmentManager();
        Harness.callsAnswered();
        for (String tag : new String[]{"DetailMasterBroadcast", "CrudMasterBroadcastCustomer"}) {
            Fragment screen = screens.findFragmentByTag(tag);
            assertEquals(code, ReflectionHelpers.getField(screen, "broadcast"));
            assertEquals("Halo @customerName & teman #1+1", ReflectionHelpers.getField(screen, "message"));
        }
    }

    /** Drags a thumb of the slider from one value to another, as a finger would. */
    static void drag(RangeSlider slider, float from, float to) {
        float y = slider.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x(slider, from), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x(slider, to), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x(slider, to), y, 0));
    }

    static float x(RangeSlider slider, float value) {
        return slider.getTrackSidePadding() + (value - slider.getValueFrom()) / (slider.getValueTo() - slider.getValueFrom()) * slider.getTrackWidth();
    }

    /** A sale to the customer on that day, as the point of sale records it. */
    static void visit(JSONObject session, String customer, LocalDate day) throws Exception {
        call(session, "v1/sales/save", new JSONObject().put("code_offline", UUID.randomUUID().toString().substring(0, 12))
                .put("code_customer", customer).put("date", day + " 10:00:00").put("promo_code", "")
                .put("detail", "[{\"code\":\"0\",\"item_code\":\"1\",\"item_name\":\"Kopi\",\"qty\":\"1\",\"price\":\"10000\"}]")
                .put("payment", "{\"code\":\"0\",\"paymentmethod_code\":\"1\",\"paymentmethod_name\":\"Tunai\",\"value\":\"10000\",\"change\":\"0\"}"));
    }

    @Test
    public void theFilterKeepsTheChosenSexAgeRangeAndRecentVisitors() throws Exception {
        JSONObject session = Harness.signIn("Fani");
        visit(session, customer(session, "Ani", "081200000001", 2, 25), LocalDate.now());
        visit(session, customer(session, "Budi", "081200000002", 1, 30), LocalDate.now());
        customer(session, "Citra", "081200000003", 2, 50);
        customer(session, "Dina", "081200000004", 2, 18);
        visit(session, customer(session, "Eva", "081200000005", 2, 30), LocalDate.now().minusDays(5));
        Activity main = broadcasts(session);
        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the message form", () -> Harness.shown(main) instanceof MasterBroadcastCrudFragment);
        Harness.type(root(main), R.id.et_message, "Promo");
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the customer picker", () -> Harness.shown(main) instanceof MasterBroadcastCustomerFragment);
        rows(main, R.id.rv_customer, 5);

        Harness.click(root(main), R.id.ivFilter);
        Dialog filter = dialog();
        filter.findViewById(R.id.rdFemale).performClick();
        RangeSlider age = filter.findViewById(R.id.RangeSliderAge);
        Harness.waitFor("the filter laid out", () -> age.getTrackWidth() > 0);
        drag(age, 17, 20);
        drag(age, 60, 40);
        filter.findViewById(R.id.bt_search).performClick();
        RecyclerView list = rows(main, R.id.rv_customer, 2);
        assertTrue(Harness.showsText(row(list, 0), "Ani"));
        assertTrue(Harness.showsText(row(list, 1), "Eva"));

        // Up to 3 days and back to 2: those who came in the last 2 days.
        Harness.click(root(main), R.id.ivFilter);
        filter = dialog();
        filter.findViewById(R.id.rdFemale).performClick();
        for (int id : new int[]{R.id.btn_plus, R.id.btn_plus, R.id.btn_plus, R.id.btn_minus}) filter.findViewById(id).performClick();
        filter.findViewById(R.id.bt_search).performClick();
        list = rows(main, R.id.rv_customer, 1);
        assertTrue(Harness.showsText(row(list, 0), "Ani"));
    }

    @Test
    public void aNotificationReopensTheMainScreenOnItsScreen() throws Exception {
        Activity main = Harness.home(Harness.signIn("Gita"));
        String[] names = {"onlineorder", "category", "broadcast", "other"};
        Class<?>[] screens = {OnlineFragment.class, MasterCategoryFragment.class, MasterBroadcastFragment.class, MasterBroadcastFragment.class};
        for (int i = 0; i < names.length; i++) {
            ((MainActivity) main).onNewIntent(new Intent(main, MainActivity.class).putExtra("dataNotifications", names[i]));
            Class<?> screen = screens[i];
            Harness.waitFor(names[i], () -> screen.isInstance(Harness.shown(main)));
        }
        // Any other value leaves the screen as it is: the broadcasts, loaded after the others' calls.
        Harness.waitFor("the empty broadcast list", () -> main.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE);
    }
}
