/*
 * Shows a form that adds, edits or deletes one customer, chosen by the "mode" argument; "edit"
 * fills the fields from a Gson-serialized Customer in "instance". The gender buttons set
 * selectedGender, and the birthdate is picked through a DatePickerDialog and kept in the display
 * format until a request converts it. Save validates the fields and calls Customer.update or
 * Customer.insert, while delete asks for confirmation first. After each successful write the full
 * customer list is reloaded into shared preferences and a Back press closes the screen; a missing
 * credential logs out instead.
 */
package fragment.master;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.Customer;

import com.google.gson.Gson;

import dialog.ContactDialog;
import dialog.QuestionDialog;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MasterCustomerCrudFragment extends BaseFragment {
    private Context context;
    private FragmentManager fragmentManager;
    private Activity activity;
    private Bundle bundle;
    /**
     * Only "edit" and "add_cart" are compared against below; any other value, such as "add", goes
     * through the add path.
     */
    private String mode;
    /**
     * Set only in edit mode. edit() and delete() read its code, and the delete button is hidden
     * outside edit mode.
     */
    private Customer selectedCustomer;

    private EditText etCustomerName, etCustomerPhone, etBirthdate;
    private ImageView ivMale, ivFemale;

    /**
     * 0 means no gender was chosen, and save refuses to run. 1 is male and 2 is female, and the
     * value is passed unchanged to insert and update.
     */
    private int selectedGender = 0;

    /**
     * Starts at the current time and then holds the last date picked, so reopening the picker
     * starts from that day.
     */
    private Calendar calDate;
    private SimpleDateFormat sdf;
    private DatePickerDialog.OnDateSetListener date;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.activity = getActivity();
        this.fragmentManager = getActivity().getSupportFragmentManager();

        // The arguments are read once here; onViewCreated reads "mode" from them, and in edit mode
        // also "instance".
        this.bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_customer_crud, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.etCustomerName = view.findViewById(R.id.et_customer_name);
        this.etCustomerPhone = view.findViewById(R.id.et_customer_phone);
        this.etBirthdate = view.findViewById(R.id.et_customer_birthdate);

        this.ivMale = view.findViewById(R.id.iv_male);
        this.ivFemale = view.findViewById(R.id.iv_female);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        Button btSave = view.findViewById(R.id.bt_save);
        Button btDelete = view.findViewById(R.id.bt_delete);
        ImageView ivContact = view.findViewById(R.id.ivContact);

        this.mode = this.bundle.getString("mode");
        if (this.mode.equalsIgnoreCase("edit")) {
            this.selectedCustomer = new Gson().fromJson(this.bundle.getString("instance"), Customer.class);

            tvTitle.setText(this.getResources().getString(R.string.customer_edit));

            this.etCustomerName.setText(this.selectedCustomer.name);
            this.etCustomerPhone.setText(this.selectedCustomer.phone);
            // The stored birthdate is converted from the database format to the display format,
            // which is the format sdf parses and the format the save path converts back from.
            this.etBirthdate.setText(Global.formatDate(this.selectedCustomer.birthdate, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));

            // A gender of "1" or "2" applies the same highlighting as a click. Any other value
            // leaves selectedGender at 0, so the user must pick a gender before saving.
            if (this.selectedCustomer.gender.equals("1")) {
                this.onMaleButonClick(view);
            } else if (this.selectedCustomer.gender.equals("2")) {
                this.onFemaleButonClick(view);
            }
        } else {
            tvTitle.setText(this.getResources().getString(R.string.customer));
            // Without a loaded customer there is nothing to delete, so the button is removed from
            // the layout.
            btDelete.setVisibility(View.GONE);
        }
        this.calDate = Calendar.getInstance();
        // Uses the display format, so the text written by the picker and the text parsed when the
        // picker opens stay consistent.
        this.sdf = new SimpleDateFormat(Global.DATETIME_DATE_SHOW, Locale.getDefault());

        // Stores the picked day in calDate, so the next dialog opens on it, then writes the
        // formatted date into the field.
        this.date = (view1, year, monthOfYear, dayOfMonth) -> {
            this.calDate.set(Calendar.YEAR, year);
            this.calDate.set(Calendar.MONTH, monthOfYear);
            this.calDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            this.etBirthdate.setText(this.sdf.format(this.calDate.getTime()));
        };
        // Because the field is not focusable, no keyboard opens and the date can only come from
        // the dialog.
        this.etBirthdate.setFocusable(false);
        this.etBirthdate.setOnClickListener(view1 -> {
            final DatePickerDialog dialog = new DatePickerDialog(this.activity, this.date, this.calDate.get(Calendar.YEAR),
                    this.calDate.get(Calendar.MONTH), this.calDate.get(Calendar.DAY_OF_MONTH));
            try {
                // Today's date is formatted and parsed back through the display format, which
                // drops the time of day. The result caps the picker so a birthdate after today
                // cannot be chosen.
                long currentDate = this.sdf.parse(Global.getCurrentDate(Global.DATETIME_DATE_SHOW)).getTime();
                dialog.getDatePicker().setMaxDate(currentDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                // If the field holds a parseable date, for example one filled in edit mode, the
                // dialog jumps to it. Empty text fails to parse, the exception is only logged, and
                // the dialog keeps calDate's date.
                Date d = this.sdf.parse(this.etBirthdate.getText().toString());
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.show();
        });

        this.ivMale.setOnClickListener(this::onMaleButonClick);
        this.ivFemale.setOnClickListener(this::onFemaleButonClick);
        btSave.setOnClickListener(this::onSaveButtonClick);
        btDelete.setOnClickListener(this::onDeleteButtonClick);
        ivContact.setOnClickListener(v -> onContactButonClick(v));
    }

    private void onContactButonClick(View v) {
        // Request code 3 must match the case in onRequestPermissionsResult, which opens the
        // contact picker once access is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 3);
        } else {
            openContact();
        }
    }

    /**
     * Swaps both icons so only one looks active. The view parameter is unused, which lets
     * onViewCreated call this directly to preselect a gender.
     */
    private void onMaleButonClick(View view) {
        this.ivFemale.setImageDrawable(this.getResources().getDrawable(R.drawable.customer_crud_ic_female));

        this.ivMale.setImageDrawable(this.getResources().getDrawable(R.drawable.customer_crud_ic_male_active));

        this.selectedGender = 1;
    }

    private void onFemaleButonClick(View view) {
        this.ivMale.setImageDrawable(this.getResources().getDrawable(R.drawable.customer_crud_ic_male));

        this.ivFemale.setImageDrawable(this.getResources().getDrawable(R.drawable.customer_crud_ic_female_active));

        this.selectedGender = 2;
    }

    private void onSaveButtonClick(View view) {
        // Checks run in order and stop at the first failure: empty name, then empty phone, then no
        // gender. The birthdate is not validated here.
        if (this.etCustomerName.getText().toString().equalsIgnoreCase("")) {
            Global.showSnackbar(this.getView(), this.getResources().getString(R.string.customer_name_invalid));
        } else if (this.etCustomerPhone.getText().toString().equalsIgnoreCase("")) {
            Global.showSnackbar(this.getView(), this.getResources().getString(R.string.customer_phone_invalid));
        } else if (this.selectedGender == 0) {
            Global.showSnackbar(this.getView(), this.getResources().getString(R.string.customer_gender_invalid));
        } else {
            if (this.mode.equalsIgnoreCase("edit")) {
                this.edit();
            } else {
                this.add();
            }
        }
    }

    private void onDeleteButtonClick(View view) {
        QuestionDialog dialog = new QuestionDialog(this.activity, this.context.getString(R.string.customer_delete), this.context.getString(R.string.customer_delete_text));
        dialog.setDialogResult(aBoolean -> {
            // The dialog result is true only when the user confirms, so cancelling leaves the
            // customer untouched.
            if (aBoolean) {
                this.delete();
            }
        });
        dialog.show();
    }

    private void add() {
        // Sends the birthdate converted back from the display format to the database format,
        // together with the numeric gender code.
        Customer.insert(this.activity, this.etCustomerName.getText().toString(), this.etCustomerPhone.getText().toString(), this.selectedGender,
                Global.formatDate(this.etBirthdate.getText().toString(), Global.DATETIME_DATE_SHOW, Global.DATETIME_DATE_DATABASE), true, new Customer.Callback() {
                    @Override
                    public void noCredential() {
                        Business.logout(MasterCustomerCrudFragment.this.fragmentManager);
                    }

                    @Override
                    public void success() {

                    }

                    @Override
                    public void success(JSONObject customer) {
                        // Only in "add_cart" mode is the new customer stored as the current and
                        // transaction customer. The CUSTOMER entry is then overwritten by the full
                        // list in syncCustomerFromWebService.
                        if (MasterCustomerCrudFragment.this.mode.equals("add_cart")) {
                            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.CUSTOMER, customer.toString());
                            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CUSTOMER, customer.toString());
                        }
                        // The list reload runs in every mode, and it is the step that closes the
                        // screen.
                        MasterCustomerCrudFragment.this.syncCustomerFromWebService();
                    }
                });
    }

    private void edit() {
        // The code of the customer that was loaded identifies which record is updated; name,
        // phone, gender and birthdate come from the form.
        Customer.update(this.activity, this.selectedCustomer.code, this.etCustomerName.getText().toString(), this.etCustomerPhone.getText().toString(), this.selectedGender,
                Global.formatDate(this.etBirthdate.getText().toString(), Global.DATETIME_DATE_SHOW, Global.DATETIME_DATE_DATABASE), true, new Customer.Callback() {
                    @Override
                    public void success() {
                        MasterCustomerCrudFragment.this.syncCustomerFromWebService();
                    }

                    @Override
                    public void noCredential() {
                        Business.logout(MasterCustomerCrudFragment.this.fragmentManager);
                    }

                    @Override
                    public void success(JSONObject customer) {
                    }
                });
    }

    private void delete() {
        // Deletes by the loaded customer's code. Only this path is reachable from the delete
        // button, which exists only in edit mode.
        Customer.delete(this.activity, this.selectedCustomer.code, true, new Customer.Callback() {
            @Override
            public void success() {
                MasterCustomerCrudFragment.this.syncCustomerFromWebService();
            }

            @Override
            public void noCredential() {
                Business.logout(MasterCustomerCrudFragment.this.fragmentManager);
            }

            @Override
            public void success(JSONObject customer) {

            }
        });
    }

    /**
     * The picked contact only fills the name and phone fields, so the user can still change them
     * before saving.
     */
    private void openContact() {
        ContactDialog dialog = new ContactDialog(activity);
        dialog.setDialogResult((String name, String phone) -> {
            etCustomerName.setText(name);
            etCustomerPhone.setText(phone);
        });
        dialog.show();
    }

    /**
     * Reloads the full list and stores it under CUSTOMER so other screens see the change. done()
     * runs on both success and error, so the screen closes even if the reload fails and the older
     * cached list stays. noCredential logs out without calling done().
     */
    private void syncCustomerFromWebService() {
        Customer.select(this.activity, true, new Customer.CallbackSelect() {
            @Override
            public void success(JSONArray customers) {
                Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.CUSTOMER, customers.toString());
                MasterCustomerCrudFragment.this.done();
            }

            @Override
            public void error() {
                MasterCustomerCrudFragment.this.done();
            }

            @Override
            public void noCredential() {
                Business.logout(MasterCustomerCrudFragment.this.fragmentManager);
            }
        });
    }

    /**
     * Sends a Back key down and key up through the activity, so its normal back handling removes
     * this screen just as a real Back press would.
     */
    private void done() {
        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3:
                // An empty result array, as when the request is interrupted, does nothing.
                if (grantResults.length > 0) {
                    boolean PermissionContact = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (PermissionContact) {
                        Global.showToast(context, "Permission granted");
                        openContact();
                    } else {
                        Global.showToast(context, "Permission Denied");
                        // On Android M and later, if a rationale should be shown, explains why and
                        // offers to request again with the same code 3. Otherwise the denial
                        // simply stands.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                                displayAlertMessage("You need to allow access permission",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                                        3);
                                            }
                                        });
                                // Returns before the break; the effect is the same, since the
                                // switch is the last statement.
                                return;
                            }
                        }
                    }

                }

                break;
        }
    }

    private void displayAlertMessage(String message, DialogInterface.OnClickListener onClickListener) {
        // Built on the fragment's context. "OK" runs the given listener, and "Cancel" only
        // dismisses the dialog.
        new AlertDialog.Builder(this.context)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
