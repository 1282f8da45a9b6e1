/*
 * Shows the signed-in business's name, address and phone for editing, and saves them. The fields
 * are filled from the USER JSON in shared preferences. On save, name and phone must both be
 * non-empty. Business.update then sends the values; on success the same USER record is updated
 * locally, the main header is refreshed and the screen closes through a back key event. A lost
 * credential logs the user out.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import api.Business;

import com.google.gson.Gson;

import dialog.ChangePasswordDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

    private FragmentManager fragmentManager;
    private Context context;
    private Activity activity;
    private Bundle bundle;

    private EditText etName, etAddress, etPhone;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        fragmentManager = getActivity().getSupportFragmentManager();

        bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        TextView tvChangePassword = view.findViewById(R.id.tv_change_password);
        Button btSave = view.findViewById(R.id.bt_save);

        etName = view.findViewById(R.id.et_name);
        etAddress = view.findViewById(R.id.et_address);
        etPhone = view.findViewById(R.id.et_phone);

        // An empty or missing USER entry makes the JSONObject constructor throw. The exception is
        // caught, and the fields stay blank.
        try {
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            etName.setText(business.businessName);
            etAddress.setText(business.address);
            etPhone.setText(business.phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        btSave.setOnClickListener(v -> onSaveButtonClick(v));
        tvChangePassword.setOnClickListener(v -> {
            ChangePasswordDialog dialog = new ChangePasswordDialog(activity);
            dialog.show();
        });
    }

    /**
     * Both checks run before the flag is tested, so an empty name and an empty phone each show
     * their error at once. The address may be left empty.
     */
    private void onSaveButtonClick(View view) {
        // The flag turns false on any missing field, which stops the save.
        boolean valid = true;

        if (etName.getText().toString().equalsIgnoreCase("")) {
            etName.setError(context.getString(R.string.business_name_need));
            valid = false;
        }
        if (etPhone.getText().toString().equalsIgnoreCase("")) {
            etPhone.setError(context.getString(R.string.business_phone_need));
            valid = false;
        }

        if (valid) {
            save();
        }
    }

    private void save() {
        // The currency is always sent as "IDR". Nothing is changed locally until the callback
        // reports success.
        Business.update(activity, etName.getText().toString(), etAddress.getText().toString(), etPhone.getText().toString(), "IDR", new Business.Callback() {
            @Override
            public void success() {
                try {
                    // Re-reads the stored record and overwrites only the three edited fields. The
                    // other fields of the Business object keep the values parsed from the stored
                    // record when it is written back with Gson.
                    Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                    business.businessName = etName.getText().toString();
                    business.address = etAddress.getText().toString();
                    business.phone = etPhone.getText().toString();

                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, new Gson().toJson(business));
                    MainActivity.initHeaderView();

                    // A back key down followed by a back key up is dispatched to the activity,
                    // closing this screen the way the back button would.
                    activity.dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }

            // A failed update leaves the fields as typed and the screen open.
            @Override
            public void error() {
            }
        });
    }
}
