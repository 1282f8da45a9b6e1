/*
 * Robolectric tests for how the app starts. Each test builds LoginActivity and runs it to the
 * resumed state, then drives it through Harness: it moves the clock forward, clicks views, and
 * follows the activity each step opens. One test checks what the login form shows, and others
 * check that launching from the launcher shows a splash screen first. After the splash, the shared
 * preferences decide the next screen. The intro is shown on the first open, the login form when no
 * user is stored, and MainActivity when one is stored.
 */
package id.alrotix.crm;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.Business;
import fragment.IntroFragment;
import fragment.LoginFragment;
import fragment.SplashFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start-up: the launcher's splash, the intro on the first open, the login form and its language. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * JUnit runs this after every test, including failed ones.
     */
    @After
    public void waitForTheAppsCalls() throws Exception {
        Harness.endTest();
    }

    /**
     * Sets the action and category a home-screen launcher uses. With this intent the splash is
     * shown first, while the plain intent in the other tests opens the login form at once.
     */
    static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void loginActivityStartedByTheAppShowsTheLoginForm() {
        Activity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();

        assertTrue(Harness.shown(activity) instanceof LoginFragment);
        assertNotNull(activity.findViewById(R.id.et_email));
        assertTrue(activity.findViewById(R.id.bt_login).isShown());
    }

    @Test
    public void firstOpenShowsTheIntroWhoseLastSlideOpensTheLogin() throws Exception {
        Activity splash = launch();
        assertTrue(Harness.shown(splash) instanceof SplashFragment);

        // Moves the clock 3000 ms, past the splash delay, which ends in the intro on a first open.
        Harness.advance(3000);
        assertTrue(Harness.shown(splash) instanceof IntroFragment);
        ViewPager2 pager = splash.findViewById(R.id.view_pager);
        // There are three clicks: two move the pager from slide 0 to slide 2, and the click on the
        // last slide leaves the intro. The 500 ms after each click lets the page change finish.
        for (int page = 0; page < 3; page++) {
            Harness.click(splash.getWindow().getDecorView(), R.id.btn_next);
            Harness.advance(500);
        }

        assertEquals(2, pager.getCurrentItem());
        // The flag is stored as the string "false". The "" default is what an unset key would
        // return.
        assertEquals("false", Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.APP_FIRST_TIME_OPEN, ""));
        assertTrue(Harness.shown(Harness.next(splash)) instanceof LoginFragment);
    }

    @Test
    public void laterOpensGoToTheLoginWithoutAUserAndToTheMainScreenWithOne() throws Exception {
        Activity splash = launch();
        // The flag is set after launch but before the 3000 ms pass, and the intro is skipped. So
        // the first-open check counts only when the delay ends.
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.APP_FIRST_TIME_OPEN, "false");
        Harness.advance(3000);
        assertTrue(Harness.shown(Harness.next(splash)) instanceof LoginFragment);

        // The new account's email is at index 0 and its password at index 1.
        String[] account = Harness.newBusiness("Rina");
        JSONObject login = Harness.post("v1/business/login", new JSONObject().put("email", account[0]).put("password", account[1]));
        // Stored as LoginFragment stores it: the login's hash is also the business hash.
        Business business = new Business(login.getJSONObject("data"));
        business.hashBusiness = business.hash;
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, new Gson().toJson(business));
        // The app is launched again so the splash reads the user saved just above.
        splash = launch();
        Harness.advance(3000);
        assertTrue(Harness.next(splash) instanceof MainActivity);
    }

    @Test
    public void theLanguageButtonRestartsTheLoginInTheOtherLanguage() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        // Indonesian is the default language, and each click on the icon opens a new activity in
        // the other language.
        assertTrue(Harness.showsText(login.getWindow().getDecorView(), "Lupa kata sandi?"));

        Harness.click(login.getWindow().getDecorView(), R.id.ivLanguage);
        Activity english = Harness.next(login);
        assertTrue(Harness.showsText(english.getWindow().getDecorView(), "Forgot password?"));

        Harness.click(english.getWindow().getDecorView(), R.id.ivLanguage);
        assertTrue(Harness.showsText(Harness.next(english).getWindow().getDecorView(), "Lupa kata sandi?"));
    }
}
