package id.alrotix.crm;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fragment.LoginFragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start-up and the account jobs, through the app's own screens against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void loginActivityStartedByTheAppShowsTheLoginForm() {
        Activity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();

        assertTrue(Harness.shown(activity) instanceof LoginFragment);
        assertNotNull(activity.findViewById(R.id.et_email));
        assertNotNull(activity.findViewById(R.id.et_password));
        assertTrue(activity.findViewById(R.id.bt_login).isShown());
    }
}
