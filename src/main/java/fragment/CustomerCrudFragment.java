/*
 * Adds a customer from a form with name, phone, a gender chosen by tapping one of two icons, and
 * an optional birthdate picked in a dialog that stops at today. Submit checks gender, name and
 * phone in that order, then calls Customer.insert with the birthdate converted from the display
 * pattern to the database pattern. On success it reloads the full customer list, stores it under
 * CUSTOMER and the new customer under TRANSACTION_CUSTOMER, then leaves the screen by sending a
 * back key press. A noCredential reply from either call logs the business out.
 */
package fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import api.Customer;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerCrudFragment extends BaseFragment
{
    private Activity activity;
    private FragmentManager fragmentManager;

    private EditText etCustomerName, etCustomerPhone, etBirthdate;
    private ImageView ivMale, ivFemale;

    /**
     * Stays 0 until an icon is tapped; submit refuses to insert while it is 0.
     */
    private int selectedGender = 0;

    /**
     * Holds the last picked date, so the dialog reopens on it; it starts at the current time.
     */
    private Calendar calDate;
    /**
     * Formats the picked date into the field and parses the field's text back; both use the
     * display pattern, which submit turns into the database pattern.
     */
    private SimpleDateFormat sdf;
    private DatePickerDialog.OnDateSetListener date;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstantState)
    {
        return inflater.inflate(R.layout.fragment_customer_crud, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        etCustomerName = view.findViewById(R.id.et_customer_name);
        etCustomerPhone = view.findViewById(R.id.et_customer_phone);
        etBirthdate = view.findViewById(R.id.et_customer_birthdate);
        ivMale = view.findViewById(R.id.iv_male);
        ivFemale = view.findViewById(R.id.iv_female);

        Button btSubmit = view.findViewById(R.id.bt_submit);

        calDate = Calendar.getInstance();
        sdf = new SimpleDateFormat(Global.DATETIME_DATE_SHOW, Locale.getDefault());
        // The picker's month is zero-based like Calendar.MONTH, so the values go in unchanged,
        // e.g. 15 March is month 2 in both.
        date = (datePicker, year, month, day) ->
        {
            calDate.set(Calendar.YEAR, year);
            calDate.set(Calendar.MONTH, month);
            calDate.set(Calendar.DATE, day);
            etBirthdate.setText(sdf.format(calDate.getTime()));
        };

        // Not focusable, so a tap opens the picker instead of the keyboard and the text is only
        // set through the dialog.
        etBirthdate.setFocusable(false);
        etBirthdate.setOnClickListener(view1 ->
        {
            // Opens on calDate, which is now on first use and the last pick after that.
            DatePickerDialog dialog = new DatePickerDialog(activity, date, calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DATE));

            try
            {
                // Today's date is formatted and parsed with the same pattern to get the latest
                // selectable date in milliseconds; if parsing fails the picker has no upper limit.
                long milis = sdf.parse(Global.getCurrentDate(Global.DATETIME_DATE_SHOW)).getTime();
                dialog.getDatePicker().setMaxDate(milis);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            try
            {
                // If the field already holds a date the dialog moves to it; an empty field fails
                // to parse, which is caught, so the dialog keeps calDate.
                Date date = sdf.parse(etBirthdate.getText().toString());

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                dialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            dialog.show();
        });

        ivMale.setOnClickListener(this::onMaleButonClick);
        ivFemale.setOnClickListener(this::onFemaleButonClick);
        btSubmit.setOnClickListener(this::onSubmitButtonClick);
    }

    private void onMaleButonClick(View view)
    {
        // Tapping one icon sets it active and resets the other, so only one shows as chosen.
        ivFemale.setImageDrawable(
                getResources().getDrawable(R.drawable.customer_crud_ic_female)
        );
        ivMale.setImageDrawable(
                getResources().getDrawable(R.drawable.customer_crud_ic_male_active)
        );
        // 1 = male
        selectedGender = 1;
    }
    private void onFemaleButonClick(View view)
    {
        ivMale.setImageDrawable(
                getResources().getDrawable(R.drawable.customer_crud_ic_male)
        );
        ivFemale.setImageDrawable(
                getResources().getDrawable(R.drawable.customer_crud_ic_female_active)
        );
        // 2 = female
        selectedGender = 2;
    }

    private void onSubmitButtonClick(View view)
    {
        // Gender is checked first, then name, then phone; each failure shows its own message and
        // stops the submit. Birthdate is not required.
        if(selectedGender == 0)
        {
            Global.showSnackbar(
                    getView(),
                    getResources().getString(R.string.customer_crud_gender_invalid)
            );
            return;
        }

        if(etCustomerName.getText().toString().equalsIgnoreCase(""))
        {
            Global.showSnackbar(
                    getView(),
                    getResources().getString(R.string.customer_crud_name_invalid)
            );
            return;
        }

        if(etCustomerPhone.getText().toString().equalsIgnoreCase(""))
        {
            Global.showSnackbar(
                    getView(),
                    getResources().getString(R.string.customer_crud_phone_invalid)
            );
            return;
        }

        // The insert runs only when all three checks pass.
        Customer.insert(
                activity,
                etCustomerName.getText().toString(),
                etCustomerPhone.getText().toString(),
                selectedGender,
                Global.formatDate(
                        etBirthdate.getText().toString(), Global.DATETIME_DATE_SHOW, Global.DATETIME_DATE_DATABASE
                ),
                true,
                new Customer.Callback()
                {
                    @Override
                    public void success(JSONObject customer)
                    {
                        // Reloads the whole list after the insert so the stored copy includes the
                        // new customer.
                        Customer.select(
                                activity,
                                true,
                                new Customer.CallbackSelect()
                                {
                                    @Override
                                    public void success(JSONArray customers)
                                    {
                                        // The full list replaces the stored CUSTOMER entry as a
                                        // JSON string.
                                        Global.setShared(
                                                Global.sharedPreferences,
                                                Global.SHARED_INDEX.CUSTOMER,
                                                customers.toString()
                                        );

                                        // The new customer from the insert reply is stored
                                        // separately under TRANSACTION_CUSTOMER.
                                        Global.setShared(
                                                Global.sharedPreferences,
                                                Global.SHARED_INDEX.TRANSACTION_CUSTOMER,
                                                customer.toString()
                                        );

                                        // simulate a back press to close this screen
                                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                                    }
                                    // On an error the form stays open and the stored lists are
                                    // left as they were.
                                    @Override
                                    public void error()
                                    {}

                                    @Override
                                    public void noCredential()
                                    {
                                        Business.logout(fragmentManager);
                                    }
                                }
                        );
                    }

                    // The no-argument success does nothing; only the overload with the customer
                    // object carries the flow on.
                    @Override
                    public void success()
                    {}

                    @Override
                    public void noCredential()
                    {Business.logout(fragmentManager);}
                }
        );
    }
}
