/*
 * Asks for an email address and passes it to Business.forgotPassword. On success the fragment pops
 * the back stack and returns to the screen that opened it. The back icon sends a key-down and a
 * key-up for the back key to the host activity. On error or missing credentials nothing happens,
 * so the user stays on this screen.
 */
package fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import api.Business;

import id.alrotix.crm.R;

import java.util.Objects;

public class ForgotPasswordFragment extends BaseFragment {
    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;

    private EditText etEmail;

    /**
     * Caches the activity and fragment manager, which the click handlers and the server callback
     * use later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView ivBack = view.findViewById(R.id.iv_back);
        Button btnForgot = view.findViewById(R.id.bt_forgot);
        etEmail = view.findViewById(R.id.et_email);

        ivBack.setOnClickListener(this::onImageViewBackClick);
        btnForgot.setOnClickListener(this::onButtonForgotClick);
    }

    private void onImageViewBackClick(View view) {
        // Both a down and an up event are dispatched, so the activity sees one complete back key
        // press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onButtonForgotClick(View view) {
        // The field text is sent as typed; no empty or format check is made here.
        Business.forgotPassword(activity, etEmail.getText().toString(), new Business.Callback() {
            @Override
            public void success() {
                // Pops only the top back stack entry, returning to the screen that added this one.
                fragmentManager.popBackStack();
            }

            @Override
            public void error() {
            }

            @Override
            public void noCredential() {
            }
        });
    }
}
