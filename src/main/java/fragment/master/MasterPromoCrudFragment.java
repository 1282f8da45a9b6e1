/*
 * A form for creating or editing one promo, chosen by the "mode" argument; in edit mode the promo
 * arrives as Gson JSON under "instance" and fills the fields. The type spinner's position plus one
 * is the promo type sent to the api. Changing the type shows or hides the value and maximum fields
 * and switches the value unit between the business currency and a percent sign. Saving validates
 * the fields, then inserts or updates; deleting asks for confirmation first. Each successful write
 * shows a loading overlay and calls sync, which refreshes the cached promo list and leaves the
 * screen with a back-key press.
 */
package fragment.master;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.Promo;

import com.google.gson.Gson;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import dialog.QuestionDialog;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterPromoCrudFragment extends BaseFragment {
    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Fragment arguments read once in onAttach; onViewCreated reads a "mode" entry and, for edit,
     * an "instance" entry.
     */
    private Bundle bundle;

    /**
     * Set only in edit mode; edit and deletePromo pass its code to identify the promo, and the
     * delete button is hidden in create mode.
     */
    private Promo selectedPromo;

    /**
     * "edit" in any letter case selects edit mode, and any other value means create; it is checked
     * again at save time to choose between edit and insert.
     */
    private String mode;

    /**
     * Unit label shown beside the value, minimum spend and maximum promo fields.
     */
    private String currency = "IDR";

    private EditText etName;
    private EditText etCode;
    private EditText etValue;
    private EditText etMinimunSpend;
    private EditText etMaximumPromo;
    private RelativeLayout wrapperValue;
    private RelativeLayout wrapperMaximumpromo;
    private TextView tvValueInfo;
    private TextView tvMinimumspendInfo;
    private TextView tvMaximumpromoInfo;
    private CheckBox swStore;
    private CheckBox swOnline;
    private SearchableSpinner spType;
    private ArrayAdapter<String> typeArrayAdapter;
    private ArrayList<String> typeArrayList;

    @Override
    public void onAttach(@NonNull Context _context) {
        super.onAttach(_context);

        context = _context;

        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        bundle = getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_promo_crud, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        // INIT
        typeArrayList = new ArrayList<>();
        // Positions 0 to 2 of this list fix the type codes: insert and edit send position plus
        // one, and edit mode maps stored types "1", "2" and "3" back to these positions.
        typeArrayAdapter = new ArrayAdapter<>(context, R.layout.widget_spinner_item, typeArrayList);
        typeArrayList.add("Nominal");
        typeArrayList.add("Percentage");
        typeArrayList.add("Free Ongkir");
        typeArrayAdapter.notifyDataSetChanged();

        // RESOURCE
        Button btSave = view.findViewById(R.id.bt_save);
        Button btDelete = view.findViewById(R.id.bt_delete);
        TextView tvTitle = view.findViewById(R.id.tv_title);

        etName = view.findViewById(R.id.et_name);
        etCode = view.findViewById(R.id.et_alias);
        etValue = view.findViewById(R.id.et_value);
        etMinimunSpend = view.findViewById(R.id.et_minimumspend);
        etMaximumPromo = view.findViewById(R.id.et_maximumpromo);
        swStore = view.findViewById(R.id.sw_store);
        swOnline = view.findViewById(R.id.sw_online);
        tvValueInfo = view.findViewById(R.id.tv_value_info);
        tvMinimumspendInfo = view.findViewById(R.id.tv_minimumspend_info);
        tvMaximumpromoInfo = view.findViewById(R.id.tv_maximumpromo_info);
        wrapperValue = view.findViewById(R.id.wrapper_value);
        wrapperMaximumpromo = view.findViewById(R.id.wrapper_maximumpromo);
        spType = view.findViewById(R.id.sp_type);

        // SETTINGS
        spType.setTitle("Type");
        spType.setAdapter(typeArrayAdapter);
        swStore.setChecked(true);
        swOnline.setChecked(true);

        // EDIT ATAU BUAT BARU
        mode = bundle.getString("mode");
        try {
            // Reads the currency of the business stored under the USER key; if that text does not
            // parse as a JSON object, the JSONException is logged and "IDR" stays.
            currency = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).currency;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tvValueInfo.setText(currency);
        tvMinimumspendInfo.setText(currency);
        tvMaximumpromoInfo.setText(currency);

        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Both wrappers are made visible first so each case hides only what it does not
                // use, and switching away from a type restores any field it hid.
                wrapperValue.setVisibility(View.VISIBLE);
                wrapperMaximumpromo.setVisibility(View.VISIBLE);

                // Position 0 is an amount in currency with no separate maximum; position 1 is a
                // percent with a maximum; position 2 hides the value field and keeps the maximum.
                if (i == 0) {
                    tvValueInfo.setText(currency);
                    wrapperMaximumpromo.setVisibility(View.GONE);
                } else if (i == 1) {
                    tvValueInfo.setText("%");
                } else if (i == 2) {
                    wrapperValue.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each amount field gets its own watcher; the values pass through Global.unformatNumber
        // before they are checked or sent.
        etValue.addTextChangedListener(new Global.decimalWatcher(context, etValue));
        etMinimunSpend.addTextChangedListener(new Global.decimalWatcher(context, etMinimunSpend));
        etMaximumPromo.addTextChangedListener(new Global.decimalWatcher(context, etMaximumPromo));

        if (mode.equalsIgnoreCase("edit")) {
            selectedPromo = new Gson().fromJson(bundle.getString("instance"), Promo.class);

            tvTitle.setText(getResources().getString(R.string.promo_edit));
            etName.setText(selectedPromo.name);
            etCode.setText(selectedPromo.alias);

            etValue.setText(selectedPromo.value);
            etMinimunSpend.setText(selectedPromo.minimumSpend);
            etMaximumPromo.setText(selectedPromo.maximumPromo);

            // A stored type other than "1" to "3" leaves the spinner selection unchanged.
            if (selectedPromo.type.equals("1")) {
                spType.setSelection(0);
            } else if (selectedPromo.type.equals("2")) {
                spType.setSelection(1);
            } else if (selectedPromo.type.equals("3")) {
                spType.setSelection(2);
            }

            // Both boxes start checked above, so only a stored "0" needs handling and any other
            // value keeps the box on.
            if (selectedPromo.store.equals("0")) {
                swStore.setChecked(false);
            }

            if (selectedPromo.online.equals("0")) {
                swOnline.setChecked(false);
            }
        } else {
            tvTitle.setText(getResources().getString(R.string.promo));
            btDelete.setVisibility(View.GONE);
        }

        // CLICK
        btSave.setOnClickListener(this::onSaveButtonClick);
        btDelete.setOnClickListener(this::onDeleteButtonClick);
    }

    private void onSaveButtonClick(View view) {
        Boolean canSave = true;

        // At position 0 the maximum field is hidden, so the value is checked in its place: a value
        // of 5000 with an empty maximum still passes the required-maximum check below.
        String maximumPromo = Global.unformatNumber(etMaximumPromo.getText().toString());
        if (spType.getSelectedItemPosition() == 0) {
            maximumPromo = Global.unformatNumber(etValue.getText().toString());
        }

        if (etName.getText().toString().equalsIgnoreCase("")) {
            etName.setError(getResources().getString(R.string.promo_warning_name));
            canSave = false;
        }

        // The value is required unless the type is at position 2, whose value field is hidden.
        if (spType.getSelectedItemPosition() != 2 && etValue.getText().toString().equalsIgnoreCase("")) {
            etValue.setError(getResources().getString(R.string.promo_warning_value));
            canSave = false;
        }

        // A percentage above 100 is rejected, so 150 at position 1 sets the error while 100
        // passes. The empty check runs first so an empty value never reaches Integer.parseInt.
        if (spType.getSelectedItemPosition() == 1 && !etValue.getText().toString().equalsIgnoreCase("") && Integer.parseInt(Global.unformatNumber(etValue.getText().toString())) > 100) {
            etValue.setError(getResources().getString(R.string.promo_warning_value_2));
            canSave = false;
        }

        if (maximumPromo.equalsIgnoreCase("")) {
            etMaximumPromo.setError(getResources().getString(R.string.promo_warning_maximum));
            canSave = false;
        }

        // A code is required only when the promo is enabled for online use.
        if (swOnline.isChecked() && etCode.getText().toString().equals("")) {
            etCode.setError(getResources().getString(R.string.promo_warning_code));
            canSave = false;
        }

        // Runs even when validation failed, so at position 0 the hidden maximum field holds zero
        // and insert or edit send its unformatted zero as the maximum.
        if (spType.getSelectedItemPosition() == 0) {
            etMaximumPromo.setText("0");
        }

        if (canSave) {
            if (mode.equalsIgnoreCase("edit")) {
                edit();
            } else {
                insert();
            }
        }
    }

    private void onDeleteButtonClick(View view) {
        // Deletion goes ahead only when the dialog reports a true result; a false result does
        // nothing.
        QuestionDialog questionDialog = new QuestionDialog(activity, context.getString(R.string.category_delete), context.getString(R.string.category_delete_text));
        questionDialog.setDialogResult(result -> {
            if (result) {
                deletePromo();
            }
        });
        questionDialog.show();
    }

    private void insert() {
        // Position 0, 1 or 2 becomes type "1", "2" or "3".
        String type = String.valueOf(spType.getSelectedItemPosition() + 1);

        // Checkbox states are sent as "1" for checked and "0" for unchecked.
        String online = "0";
        if (swOnline.isChecked()) {
            online = "1";
        }

        String store = "0";
        if (swStore.isChecked()) {
            store = "1";
        }

        // Sends the code and name text as typed and the amounts unformatted; on success the
        // loading overlay is shown before sync so it covers the refresh.
        Promo.insert(activity, etCode.getText().toString(), etName.getText().toString(), type, Global.unformatNumber(etValue.getText().toString()), online, store, Global.unformatNumber(etMinimunSpend.getText().toString()), Global.unformatNumber(etMaximumPromo.getText().toString()), true, new Promo.Callback() {
            @Override
            public void success() {
                Global.showLoading(context, context.getString(R.string.syncronize), "");

                sync();
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

    private void edit() {
        String type = String.valueOf(spType.getSelectedItemPosition() + 1);

        String online = "0";
        if (swOnline.isChecked()) {
            online = "1";
        }

        String store = "0";
        if (swStore.isChecked()) {
            store = "1";
        }

        // Sends the same fields as insert, plus the code of the promo opened for editing to
        // identify the one being changed.
        Promo.update(activity, selectedPromo.code, etCode.getText().toString(), etName.getText().toString(), type, Global.unformatNumber(etValue.getText().toString()), online, store, Global.unformatNumber(etMinimunSpend.getText().toString()), Global.unformatNumber(etMaximumPromo.getText().toString()), true, new Promo.Callback() {
            @Override
            public void success() {
                Global.showLoading(context, context.getString(R.string.syncronize), "");

                sync();
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

    private void deletePromo() {
        // Removes the promo named by the code of the one opened for editing, then refreshes the
        // same way as insert and edit.
        Promo.delete(activity, selectedPromo.code, true, new Promo.Callback() {
            @Override
            public void success() {
                Global.showLoading(context, context.getString(R.string.syncronize), "");

                sync();
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

    private void sync() {
        // Fetches promos with the argument "0" and the flag false, and caches the array as text
        // under the PROMO key.
        Promo.select(activity, "0", false, new Promo.CallbackSelect() {
            @Override
            public void success(JSONArray promos) {
                Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PROMO, promos.toString());

                Global.hideLoading();

                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }

            @Override
            public void error() {
                // On error the overlay is still hidden and the screen still closes, but the cached
                // promo list is left as it was, so it may not yet include the write that just
                // succeeded.
                Global.hideLoading();

                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }
}
