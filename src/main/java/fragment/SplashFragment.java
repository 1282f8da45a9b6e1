package fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import id.alrotix.crm.Global;
import id.alrotix.crm.LoginActivity;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.R;

import java.util.Objects;

public class SplashFragment extends BaseFragment {
    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;
    private Intent intent;
    private Handler handler;

    public SplashFragment() {
        //EMPTY
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The check waits 3000 ms before reading the session. The Handler is created without a
        // Looper argument, so it uses the thread that runs onViewCreated.
        handler = new Handler();
        handler.postDelayed(() -> {
            String user = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "");
            // On the first open the intro shows first; its last slide saves the flag as "false"
            // and opens LoginActivity.
            if (!Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.APP_FIRST_TIME_OPEN, "").equals(String.valueOf(Boolean.FALSE))) {
                fragmentManager.beginTransaction().replace(R.id.fragment_container, new IntroFragment()).commit();
            } else if (user.equalsIgnoreCase("")) {
                // A stored user means a logged-in session
                // An empty stored user sends the app to login. Either way, the stored language is
                // applied (falling back to Global.in) before the target activity opens.
                Global.changeLanguage(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, Global.in), activity, LoginActivity.class);
            } else {
                Global.changeLanguage(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, Global.in), activity, MainActivity.class);
            }

        }, 3000);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the splash before the delay ends drops the pending check.
        handler.removeCallbacksAndMessages(null);
    }
}
