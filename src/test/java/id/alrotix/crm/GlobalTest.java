/*
 * Checks Global's date, number and search helpers by calling them directly, and its backend calls
 * against the server named by base_url. The helper tests compare returned strings with fixed
 * expectations. Each backend test first waits for the server with Harness.awaitBackend and
 * launches a LoginActivity. Some then store a user whose hash the backend refuses, and record
 * which callback each request reaches. Those tests poll with Harness.waitFor, which idles the main
 * looper, so the answers' callbacks get to run.
 */
package id.alrotix.crm;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;

import api.Business;
import api.Item;
import api.Paymentmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the jobs rest on: Global's dates and numbers, and the backend envelope's failure branches. */
@RunWith(RobolectricTestRunner.class)
public class GlobalTest {
    @Test
    public void datesConvertBetweenPatternsAndCountWholeDaysFromToday() {
        // The first conversion is checked only by converting its result back, so the test holds
        // whatever the display pattern is: the date part must survive the round trip.
        String shown = Global.formatDate("2024-08-17 10:30:00", Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW);
        assertEquals("2024-08-17", Global.formatDate(shown, Global.DATETIME_DATE_SHOW, Global.DATETIME_DATE_DATABASE));
        // An empty date and the all-zero database date are both expected to come out as an empty
        // string rather than a formatted date.
        assertEquals("", Global.formatDate("", Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
        assertEquals("", Global.formatDate("0000-00-00", Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));

        // getInterval counts whole days from today as a string: today gives "0", yesterday "-1"
        // and a week ahead "7", so past dates are negative.
        assertEquals("0", Global.getInterval(LocalDate.now().toString(), Global.DATETIME_DATE_DATABASE));
        assertEquals("-1", Global.getInterval(LocalDate.now().minusDays(1).toString(), Global.DATETIME_DATE_DATABASE));
        assertEquals("7", Global.getInterval(LocalDate.now().plusDays(7).toString(), Global.DATETIME_DATE_DATABASE));
    }

    @Test
    public void numbersAreGroupedForDisplayAndUngroupedForUse() {
        // Grouping uses dots every three digits: 350000 becomes "350.000", and a trailing ".0" is
        // dropped before grouping, as "15000.0" shows. Text that is not a number, such as a
        // currency prefix, comes back unchanged.
        assertEquals("350.000", Global.delimeter("350000"));
        assertEquals("15.000", Global.delimeter("15000.0"));
        assertEquals("IDR 123", Global.delimeter("IDR 123"));
        assertEquals("1500", Global.unformatNumber("1.500"));
        assertEquals("", Global.unformatNumber(""));

        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText field = new EditText(activity);
        // The watcher regroups the field as its text is set, so setting the raw 1250000 leaves
        // "1.250.000" in the field.
        field.addTextChangedListener(new Global.decimalWatcher(activity, field));
        field.setText("1250000");
        assertEquals("1.250.000", field.getText().toString());
    }

    @Test
    public void searchIgnoresCaseAndAnEmptyQueryMatchesEverything() {
        // Matching ignores case. A null text matches only the empty query.
        assertTrue(Global.contains("Kopi Susu", "kopi"));
        assertTrue(Global.contains(null, ""));
        assertFalse(Global.contains(null, "kopi"));
        // A negative count keeps that many characters at the end: a 12-digit number keeps its last
        // four digits and shows eight asterisks.
        assertEquals("********7890", Global.convertToAsterisk("081234567890", -4));
    }

    @Test
    public void theBackendEnvelopeReportsFailuresAndAnUnknownHashAsA401Credential() throws Exception {
        Harness.awaitBackend();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // An unknown path still answers with the usual envelope, whose success flag is false.
        JSONObject unknown = new JSONObject(Global.executePost("v1/no/such/path", new JSONObject(), 3000));
        assertFalse(unknown.getBoolean(Global.RESPONSE_SUCCESS));

        // A hash the backend does not know gives code 401, and a message mentioning credentials.
        JSONObject denied = new JSONObject(Global.executePost("v1/business/detail", new JSONObject().put("hash", "nope"), 3000));
        assertFalse(denied.getBoolean(Global.RESPONSE_SUCCESS));
        assertEquals(401, denied.getInt(Global.RESPONSE_CODE));
        assertTrue(Global.contains(denied.getString(Global.RESPONSE_MESSAGE), "credential"));
    }

    /** Records which of its callbacks each request reached. */
    static class Outcome implements Paymentmethod.CallbackSelect, Item.CallbackSelect {
        /**
         * Callbacks append their names in order, so one string comparison checks both which
         * callbacks ran and how often.
         */
        final JSONArray seen = new JSONArray();

        @Override
        public void success(JSONArray data) {
            seen.put("success");
        }

        @Override
        public void noCredential() {
            seen.put("noCredential");
        }

        @Override
        public void error() {
            seen.put("error");
        }
    }

    /**
     * Both requests queue behind a held network while their screen is destroyed and collected.
     * Each must still reach its callback, since the callback object is held by the test, not by
     * the screen.
     */
    @Test
    public void aRefusedAnswerForAScreenThatIsGoneStillReachesItsCallback() throws Exception {
        Harness.awaitBackend();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Every request made as this stored user is expected to come back as no-credential.
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, new JSONObject().put("hash", "expired").toString());
        // A slow network, as Harness.holdCalls makes it.
        CountDownLatch network = Harness.holdCalls();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        WeakReference<Activity> left = new WeakReference<>(screen.get());
        Outcome outcome = new Outcome();
        // Both requests are only queued here, because holdCalls has blocked the serial executor
        // they run on.
        Paymentmethod.select(screen.get(), false, outcome);
        Item.select(screen.get(), false, outcome);
        // The user has left the screen, and it has been collected before the answers come.
        try {
            screen.pause().stop().destroy();
            // Dropping the controller leaves only the weak reference, so the activity can be
            // collected.
            screen = null;
            // Runs the main-thread work that the destroy posted before collection is tried.
            shadowOf(Looper.getMainLooper()).idle();
            // Up to 100 collections, 10 ms apart, about one second in all, until the weak
            // reference clears.
            for (int i = 0; i < 100 && left.get() != null; i++) {
                System.gc();
                Thread.sleep(10);
            }
            assertNull(left.get());
        } finally {
            // Opening the latch in finally lets the queued calls run even if the collection
            // assertion fails. Without it, later tests' calls would wait forever.
            network.countDown();
        }
        // Both answers must arrive before comparing. Each adds one entry, so two entries means
        // both are done.
        Harness.waitFor("the answers", () -> outcome.seen.length() == 2);
        assertEquals("[\"noCredential\",\"noCredential\"]", outcome.seen.toString());
    }

    @Test
    public void anExpiredSessionEndsInNoCredential() throws Exception {
        Harness.awaitBackend();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, new JSONObject().put("hash", "expired").toString());
        // A one-element array lets the anonymous callback write a result that the lambda below can
        // read. The empty string means no answer yet.
        String[] outcome = {""};
        Business.detail(activity, true, new Business.Callback() {
            @Override
            public void noCredential() {
                outcome[0] = "noCredential";
            }

            @Override
            public void success() {
                outcome[0] = "success";
            }

            @Override
            public void error() {
                outcome[0] = "error";
            }
        });
        Harness.waitFor("the answer", () -> !outcome[0].isEmpty());
        assertEquals("noCredential", outcome[0]);
    }
}
