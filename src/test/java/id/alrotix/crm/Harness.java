package id.alrotix.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the stand-in backend (reached through the app's own base_url setting) and the UI. */
public final class Harness {
    private Harness() {
    }

    static String baseUrl() {
        // The app's own base_url resource, so the tests reach whatever backend the app is built
        // against.
        return RuntimeEnvironment.getApplication().getString(R.string.base_url);
    }

    /** Waits until the stand-in backend, which Maven starts beside the tests, accepts connections. */
    static void awaitBackend() throws Exception {
        URL url = new URL(baseUrl());
        // 300 tries 100 ms apart: about 30 seconds before the run fails.
        for (int i = 0; i < 300; i++) {
            // An accepted TCP connection is enough here; no request is sent.
            try (Socket ignored = new Socket(url.getHost(), url.getPort())) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        fail("the stand-in backend does not answer at " + url);
    }

    /** Calls the stand-in directly, as the shop's web page, the gateway or a test's setup would. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        awaitBackend();
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws on an error status, so a refused HTTP call fails the test here
        // instead of returning JSON.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers a new business with a unique e-mail and returns {email, password}. */
    static String[] newBusiness(String owner) throws Exception {
        String email = "owner-" + UUID.randomUUID().toString().substring(0, 8) + "@shop.test";
        JSONObject body = new JSONObject().put("name", owner).put("email", email).put("password", "rahasia123")
                .put("business_name", "Toko " + owner).put("address", "Jl. Merdeka 1").put("city_code", "201")
                .put("city_name", "Bandung").put("phone", "081234567890").put("currency", "IDR");
        JSONObject answer = post("v1/business/register", body);
        if (!answer.getBoolean("success")) fail(answer.toString());
        return new String[]{email, "rahasia123"};
    }

    /**
     * A new business, logged in as its owner through the stand-in: the business login, then the PIN
     * login of its first user. Returns the user as the app stores it (hash = user token,
     * hash_business = business token).
     */
    static JSONObject signIn(String owner) throws Exception {
        String[] account = newBusiness(owner);
        JSONObject business = post("v1/business/login", new JSONObject().put("email", account[0]).put("password", account[1])).getJSONObject("data");
        String hashBusiness = business.getString("hash");
        // A new business's first listed user is the one that logs in with PIN 123456.
        String userCode = post("v1/user/select", new JSONObject().put("hash", hashBusiness)).getJSONArray("data").getJSONObject(0).getString("code");
        JSONObject user = post("v1/user/login", new JSONObject().put("hash", hashBusiness).put("code", userCode)
                .put("pin", "123456").put("token_firebase", "")).getJSONObject("data");
        // put returns the same object, so the stored user also carries the business token and the
        // password.
        return user.put("hash_business", hashBusiness).put("password", account[1]);
    }

    /** Gives the business a shop code and pays a subscription through the gateway's test route, so selling is allowed. */
    static JSONObject readyToSell(JSONObject session) throws Exception {
        String code = "shop" + UUID.randomUUID().toString().substring(0, 8);
        expectSuccess(post("v1/business/update_code", new JSONObject().put("hash", session.getString("hash")).put("business_code", code)));
        // Six months for 350000. The invoice's external_id is what test/pay settles.
        JSONObject invoice = post("v1/subscribe/insert_qris", new JSONObject().put("hash", session.getString("hash")).put("month", "6").put("amount", "350000"));
        expectSuccess(invoice);
        expectSuccess(post("test/pay", new JSONObject().put("external_id", invoice.getJSONObject("data").getString("external_id"))));
        // date_expired is read again after the payment, so the session reflects the paid
        // subscription.
        return session.put("business_code", code).put("date_expired",
                post("v1/business/detail", new JSONObject().put("hash", session.getString("hash"))).getJSONObject("data").getString("date_expired"));
    }

    static JSONObject expectSuccess(JSONObject answer) throws Exception {
        if (!answer.getBoolean("success")) fail(answer.toString());
        return answer;
    }

    /** The last main screen that home opened, to pause and resume it as Android would. */
    static ActivityController<MainActivity> mainScreen;

    /** Stores the session as the app leaves it after the PIN login, and opens MainActivity on the home screen. */
    static Activity home(JSONObject session) throws Exception {
        // LoginActivity comes first, before the session is written to Global's shared preferences.
        Activity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, session.toString());
        // "1" marks the PIN login as done, so MainActivity opens on home instead of asking again.
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER_LOGIN, "1");
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = mainScreen.get();
        waitFor("the home screen", () -> shown(main) instanceof fragment.HomeFragment);
        return main;
    }

    /** Waits until Picasso has handed over every picture asked of it, so that none lands in a later test. */
    static void picassoDone() throws InterruptedException {
        // Picasso's private map of pending requests, read by reflection. It empties as pictures
        // are delivered.
        Map<?, ?> pending = ReflectionHelpers.getField(Picasso.with(RuntimeEnvironment.getApplication()), "targetToAction");
        waitFor("Picasso's pictures", () -> {
            // Advancing the clock lets delayed deliveries fall due on each pass.
            advance(250);
            return pending.isEmpty();
        });
    }

    /**
     * Ends a test: waits for the app's calls, so that none lands in a later test, and forgets a
     * snackbar still showing, which would hold up the next test's snackbars.
     */
    static void endTest() throws InterruptedException {
        callsAnswered();
        // Dropping the static singleton means the next snackbar starts with a fresh manager and no
        // queue.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Harness.class.getClassLoader(), "com.google.android.material.snackbar.SnackbarManager"),
                "snackbarManager", null);
    }

    /** Waits until the app's calls, which run one after another on AsyncTask's serial executor, have answered and their answers have run. */
    static void callsAnswered() throws InterruptedException {
        // mActive is the serial executor's running task, and it is null once its queue is drained.
        // It is read under the executor's own lock.
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        waitFor("the app's calls to answer", () -> {
            // This is checked before and after running the main looper. An answer run there can
            // queue a new call, so both must be empty.
            boolean none;
            synchronized (serial) {
                none = ReflectionHelpers.getField(serial, "mActive") == null;
            }
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (serial) {
                return none && ReflectionHelpers.getField(serial, "mActive") == null;
            }
        });
    }

    /**
     * A slow network: the app's calls, which run one after another, wait until the returned latch
     * is opened. Open it in a finally block, or the calls of later tests wait too.
     */
    static CountDownLatch holdCalls() {
        CountDownLatch network = new CountDownLatch(1);
        // This task occupies the serial executor until the latch opens, and every call queued
        // after it waits.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        });
        return network;
    }

    /** Runs the main looper, and the clock with it, until the condition holds (background calls finish meanwhile). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 1000 passes 15 ms apart: roughly 15 seconds plus the looper's own work.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(15);
        }
        fail("timed out waiting for " + what);
    }

    /** What the printer received, once it holds the expected text. */
    static String printed(InputStream received, String expected) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        waitFor("the printer to receive " + expected, () -> {
            try {
                while (received.available() > 0) all.write(received.read());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // ISO-8859-1 maps each byte to one character, so printer control bytes can't break the
            // search.
            return all.toString(StandardCharsets.ISO_8859_1).contains(expected);
        });
        return all.toString(StandardCharsets.ISO_8859_1);
    }

    /** Advances the main looper's clock, running what falls due. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity that the given one started last, as Android would, or null when none. */
    static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Starts made from the application context are recorded on the application's shadow, not
        // the activity's.
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        // The class named by the intent's component is built with that same intent, so its extras
        // arrive.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The fragment shown in the activity's fragment_container. */
    static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        View view = root.findViewById(id);
        if (view == null) fail("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        view.performClick();
    }

    /** Whether a visible TextView anywhere under root shows text containing the given part. */
    static boolean showsText(View root, String part) {
        // A hidden view hides its whole subtree, so nothing under it counts as shown.
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return true;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), part)) return true;
            }
        }
        return false;
    }
}
