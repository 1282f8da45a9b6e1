/*
 * Shows a sign-up form for an owner and their business, fills a searchable city picker from a city
 * lookup, and sends the form to Business.register once every check passes. onAttach stores the
 * context, activity and fragment manager that the later callbacks use, so it must run before the
 * view is built. onViewCreated wires the views, seeds the city list with a "0" placeholder and
 * starts loadCity, whose callback rebuilds that same list in place. After a successful register, a
 * back press leaves the screen and an info dialog is shown.
 */
package fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.RajaOngkirCity;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import dialog.QuestionDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class RegisterFragment extends BaseFragment {
    private ImageView ivBack;
    private EditText etName, etPhone, etEmail, etPassword, etConfirmationPassword;
    private EditText etBusinessName, etAddress;
    private CheckBox cbAgreement, cbNewsletter;
    private SearchableSpinner spCity;

    /**
     * Shared with cityArrayAdapter as its backing list, so it is cleared and refilled in place
     * rather than replaced; a new list would leave the spinner showing the old entries. Spinner
     * positions map straight to indexes in this list.
     */
    private ArrayList<RajaOngkirCity> cityArrayList;
    private ArrayAdapter<RajaOngkirCity> cityArrayAdapter;

    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    public RegisterFragment() {
        //EMPTY
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        // Objects.requireNonNull throws at once if the fragment has no host activity, rather than
        // failing later inside a click handler.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Relies on activity already being set by onAttach, which the fragment lifecycle runs
        // before onCreateView.
        Global.hideKeyboard(activity);
        return inflater.inflate(R.layout.fragment_register_2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivBack = view.findViewById(R.id.iv_back);
        etName = view.findViewById(R.id.etName);
        etPhone = view.findViewById(R.id.etPhone);
        etEmail = view.findViewById(R.id.etEmail);
        etPassword = view.findViewById(R.id.etPassword);
        etConfirmationPassword = view.findViewById(R.id.etConfirmationPassword);
        etBusinessName = view.findViewById(R.id.etBusinessName);
        etAddress = view.findViewById(R.id.etAddress);
        cbAgreement = view.findViewById(R.id.cb_agreement);
        Button btRegister = view.findViewById(R.id.bt_register);

        ivBack.setOnClickListener(this::onImageViewBackClick);
        btRegister.setOnClickListener(this::onRegisterButtonClick);
        view.findViewById(R.id.terms).setOnClickListener(this::onSKButtonClick);
        view.findViewById(R.id.privacy).setOnClickListener(this::onPPButtonClick);
        spCity = view.findViewById(R.id.spCity);
        spCity.setTitle(context.getString(R.string.complete_city));

        cityArrayList = new ArrayList<>();
        // The placeholder is there from the start, so a press before the cities have loaded, or
        // after loading them failed, asks for a city.
        cityArrayList.add(new RajaOngkirCity("0", context.getString(R.string.complete_city)));
        cityArrayAdapter = new ArrayAdapter<>(context, R.layout.widget_spinner_item, cityArrayList);
        spCity.setAdapter(cityArrayAdapter);

        // Loads asynchronously; until its callback fires, the spinner holds only the placeholder.
        loadCity();

    }

    private void onSKButtonClick(View view) {
        Global.openUrlInChromeCustomTab(activity, context, "https://www.company.example/terms-and-condition");
    }

    private void onPPButtonClick(View view) {
        Global.openUrlInChromeCustomTab(activity, context, "https://www.company.example/privacy-policy");
    }

    /**
     * Sends a key down followed by a key up for BACK, so the activity handles it as a full back
     * press, the same as the device button.
     */
    private void onImageViewBackClick(View view) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onReferralButtonClick(View view) {
        Global.showSnackbar(view, "Show barcode scanner");
    }

    private void onLoginButtonClick(View view) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Both city values come from the same selected position. Each check below sets readyToSend to
     * false when it fails, so the request goes out only when every check passed.
     */
    private void onRegisterButtonClick(View view) {
        // Both city fields are read before any validation, so the list must never be empty here:
        // the "0" placeholder stands at index 0 from the start, and loadCity puts it back.
        String bisnis_city_id = cityArrayList.get(spCity.getSelectedItemPosition()).cityId;
        String bisnis_city = cityArrayList.get(spCity.getSelectedItemPosition()).cityName;

        boolean readyToSend = true;

        // Errors from an earlier press are cleared first, so only the fields that are still wrong
        // after this press show one.
        etName.setError(null);
        etEmail.setError(null);
        etPassword.setError(null);
        etConfirmationPassword.setError(null);
        etBusinessName.setError(null);
        etPhone.setError(null);

        // Without the agreement box ticked, none of the field checks run and only the snackbar
        // appears. Otherwise every check runs in turn without stopping at the first failure, so
        // all wrong fields are marked at once.
        if (!cbAgreement.isChecked()) {

            Global.showSnackbar(view, context.getString(R.string.register_owner_sk));
            readyToSend = false;

        } else {

            if (etName.getText().toString().equals("")) {

                etName.setError(context.getString(R.string.register_owner_name_error));
                readyToSend = false;

            }

            // Email is only checked for being non-empty and for containing "@": "a@" passes, while
            // "ab" gets the second message.
            if (etEmail.getText().toString().equals("")) {

                etEmail.setError(context.getString(R.string.register_owner_email_error));
                readyToSend = false;

            } else if (!etEmail.getText().toString().contains("@")) {

                etEmail.setError(context.getString(R.string.register_owner_email_error_1));
                readyToSend = false;

            }

            // A password of 7 characters gets the length message; 8 or more passes.
            if (etPassword.getText().toString().equals("")) {

                etPassword.setError(
                        context.getString(R.string.register_owner_password_error));
                readyToSend = false;

            } else if (etPassword.getText().toString().length() < 8) {

                etPassword.setError(
                        context.getString(R.string.register_owner_password_error_1));
                readyToSend = false;

            }

            // Runs even when the password check already failed, so an empty password with a filled
            // confirmation marks both fields.
            if (!etPassword.getText().toString()
                    .equals(etConfirmationPassword.getText().toString())) {

                etConfirmationPassword.setError(
                        context.getString(R.string.register_owner_password_confirm_error));
                readyToSend = false;

            }

            if (etBusinessName.getText().toString().equals("")) {

                etBusinessName.setError(
                        context.getString(R.string.register_business_name_error));
                readyToSend = false;

            }

            if (etPhone.getText().toString().equals("")) {

                etPhone.setError(
                        context.getString(R.string.register_owner_phone_error));
                readyToSend = false;

            }

            // "0" is the placeholder entry, meaning no city was picked
            if (bisnis_city_id.equals("0")) {
                // Uses getView() rather than the clicked view, so the snackbar anchors to the
                // fragment's root.
                Global.showSnackbar(getView(), getResources().getString(R.string.city_required));
                readyToSend = false;
            }
        }

        // Address is sent as typed and is never checked, and the currency is fixed to IDR.
        if (readyToSend) {
            Business.register(activity,
                    etName.getText().toString(),
                    etEmail.getText().toString(),
                    etPassword.getText().toString(),
                    etBusinessName.getText().toString(),
                    etAddress.getText().toString(),
                    bisnis_city_id,
                    bisnis_city,
                    etPhone.getText().toString(),
                    "IDR",
                    new Business.Callback() {

                        // The screen is left first through the same back-key pair that the back
                        // icon uses, and then the register info dialog is shown on the activity.
                        @Override
                        public void success() {
                            activity.dispatchKeyEvent(
                                    new KeyEvent(KeyEvent.ACTION_DOWN,
                                            KeyEvent.KEYCODE_BACK));
                            activity.dispatchKeyEvent(
                                    new KeyEvent(
                                            KeyEvent.ACTION_UP,
                                            KeyEvent.KEYCODE_BACK));

                            QuestionDialog registerDialog = new QuestionDialog(activity,
                                    "", context.getString(R.string.register_info), true,
                                    false);

                            registerDialog.show();
                        }

                        @Override
                        public void error() {
                            //EMPTY
                        }

                        @Override
                        public void noCredential() {
                            //EMPTY
                        }
                    });
        }
    }

    /**
     * Fetches the cities and rebuilds cityArrayList: it is cleared, the "0" placeholder goes back
     * to index 0, then each returned entry is added. An entry that fails to parse is printed and
     * skipped, so three entries with one bad one give four rows. notifyDataSetChanged makes the
     * shared adapter redraw.
     */
    private void loadCity() {
        RajaOngkirCity.select(activity, true, new RajaOngkirCity.CallbackSelect() {
            @Override
            public void success(JSONArray city) {
                cityArrayList.clear();
                RajaOngkirCity rajaOngkirCityDefault = new RajaOngkirCity("0", context.getString(R.string.complete_city));
                cityArrayList.add(rajaOngkirCityDefault);
                for (int i = 0; i < city.length(); i++) {
                    try {
                        RajaOngkirCity rajaOngkirCity = new RajaOngkirCity(city.getJSONObject(i));
                        cityArrayList.add(rajaOngkirCity);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                cityArrayAdapter.notifyDataSetChanged();
            }

            @Override
            public void noCredential() {
                // A missing credential logs the user out through the fragment manager captured in
                // onAttach.
                Business.logout(fragmentManager);
            }

            @Override
            public void error() {
                //EMPTY
            }
        });
    }
}
