/*
 * Signs a user in with email and password through Business.login. On success it stores the
 * returned business as JSON under the USER shared key and restarts into MainActivity with the
 * stored language. A language toggle flips the stored language between Global.en and Global.in and
 * restarts LoginActivity. The forgot-password and register links replace the shared fragment
 * container with their fragments.
 */
package fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import api.Business;

import com.google.gson.Gson;

import id.alrotix.crm.Global;
import id.alrotix.crm.LoginActivity;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.R;

import java.util.Objects;

public class LoginFragment extends BaseFragment {
    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;

    private EditText etEmail, etPassword;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides any open keyboard before the login layout is inflated.
        Global.hideKeyboard(activity);
        return inflater.inflate(R.layout.fragment_login_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etEmail = view.findViewById(R.id.et_email);
        etPassword = view.findViewById(R.id.et_password);
        Button btnLogin = view.findViewById(R.id.bt_login);
        Button btnRegister = view.findViewById(R.id.bt_register);
        TextView tvForgot = view.findViewById(R.id.tv_forgot);
        // The forgot-password link is underlined through HTML markup, and the trailing spaces sit
        // inside the underline.
        tvForgot.setText(Html.fromHtml("<u>" + getResources().getString(R.string.login_forgot_text) + "   </u>"));

        btnLogin.setOnClickListener(this::onButtonLoginClick);
        tvForgot.setOnClickListener(this::onButtonForgotPasswordClick);
        btnRegister.setOnClickListener(this::onButtonRegisterClick);

        RelativeLayout rlEnglish = view.findViewById(R.id.english);
        RelativeLayout rlIndonesia = view.findViewById(R.id.indonesia);

        // Highlights the active language. With nothing stored the default is Global.in, and any
        // stored value other than Global.en highlights the Indonesia option.
        if (Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, Global.in).equals(Global.en)) {
            rlEnglish.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            rlIndonesia.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorGray), PorterDuff.Mode.MULTIPLY);
        } else {
            rlEnglish.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorGray), PorterDuff.Mode.MULTIPLY);
            rlIndonesia.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        }
        view.findViewById(R.id.ivLanguage).setOnClickListener(this::onButtonLanguageClick);
    }

    /**
     * The new language is saved before changeLanguage restarts LoginActivity, so the restarted
     * screen reads and highlights the new value.
     */
    private void onButtonLanguageClick(View view) {
        if (Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, Global.in).equals(Global.en)) {
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, Global.in);
            Global.changeLanguage(Global.in, activity, LoginActivity.class);
        } else {
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, Global.en);
            Global.changeLanguage(Global.en, activity, LoginActivity.class);
        }
    }

    private void onButtonLoginClick(View view) {
        // The email is checked first, so only one snackbar shows at a time; whitespace-only input
        // passes both checks.
        if (etEmail.getText().toString().equalsIgnoreCase("")) {
            Global.showSnackbar(view, "Field \"Email\" harus diisi");
        } else if (etPassword.getText().toString().equalsIgnoreCase("")) {
            Global.showSnackbar(view, "Field \"Password\" harus diisi");
        } else {
            Business.login(activity, etEmail.getText().toString(), etPassword.getText().toString(), new Business.CallbackSelect() {
                @Override
                public void success(Business business) {
                    // hashBusiness is copied from hash before serializing, so the stored USER JSON
                    // carries the value in both fields.
                    business.hashBusiness = business.hash;
                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, new Gson().toJson(business));
                    Global.changeLanguage(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, Global.in), activity, MainActivity.class);
                }

                @Override
                public void error() {
                }
            });
        }
    }

    private void onButtonForgotPasswordClick(View view) {
        // Forgot password and register both replace the same container, each with its own tag.
        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new ForgotPasswordFragment(), "ForgotPassword");
    }

    private void onButtonRegisterClick(View view) {
        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new RegisterFragment(), "Register");
    }
}
