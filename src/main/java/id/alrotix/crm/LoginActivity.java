package id.alrotix.crm;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import fragment.LoginFragment;
import fragment.SplashFragment;

/**
 * Host of the screens before login. A launch from the launcher shows the splash, which reopens
 * this activity through changeLanguage; that restart, and the one after logout, show the login
 * form.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Global is constructed and the stored language applied before the layout is inflated,
        // since the fragments below read shared preferences as soon as they appear.
        new Global(this);
        Global.setLocale(this);
        setContentView(R.layout.activity_login);

        // After a recreation the fragment manager restores the fragment that was showing.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            boolean fromLauncher = Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER);

            Global.AddFragment(getSupportFragmentManager(), R.id.fragment_container, fromLauncher ? new SplashFragment() : new LoginFragment());
        }
    }
}
