/*
 * Edits the signed-in business profile. onViewCreated parses the stored user JSON into a Business,
 * then requests the city list. When the list arrives, the spinner is filled and loadToScreen
 * copies the stored name, address, phone and city into the form and locks the name field. Saving
 * checks that name, address and phone are not empty and sends them with the currency "IDR" through
 * Business.update. On success it writes the edited fields and the chosen city back into the stored
 * user JSON, opens MainActivity and finishes the current activity.
 */
package fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import api.Business;
import api.City;

import com.google.gson.Gson;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import id.alrotix.crm.Global;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteDataFragment extends BaseFragment
{
    /**
     * Both are taken in onAttach and used for the adapter and the API calls.
     */
    private Context context;
    private Activity activity;
    /**
     * Parsed from the stored user JSON in onViewCreated; loadToScreen reads it to fill the form.
     */
    private Business business;

    private EditText etBusinessName, etBusinessAddress, etPhone;
    private SearchableSpinner spBusinessCity;

    private ArrayAdapter<City> cityArrayAdapter;
    /**
     * The adapter wraps this exact list, so it is changed in place and never replaced.
     */
    private ArrayList<City> cityArrayList;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_complete_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        cityArrayList = new ArrayList<>();
        // The adapter starts empty; loadCityData later refills the same list and calls
        // notifyDataSetChanged.
        cityArrayAdapter = new ArrayAdapter<>(context, R.layout.widget_spinner_item, cityArrayList);

        etBusinessName = view.findViewById(R.id.et_business_name);
        etBusinessAddress = view.findViewById(R.id.et_address);
        spBusinessCity = view.findViewById(R.id.sp_city);
        etPhone = view.findViewById(R.id.et_phone);
        Button btSave = view.findViewById(R.id.bt_save);
        btSave.setOnClickListener(view1 -> onSaveButtonClick(view1));

        spBusinessCity.setTitle(getResources().getString(R.string.complete_city));
        spBusinessCity.setAdapter(cityArrayAdapter);

        try {
            // Reads the stored user; the "{}" default is used when nothing is stored under USER.
            business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called last, because its callback fills the form from business, which must already be
        // parsed.
        loadCityData();
    }

    private void onSaveButtonClick(View view)
    {
        // Checks run name, then address, then phone; the first empty one shows a snackbar and
        // stops the save. Text made only of spaces passes.
        if(etBusinessName.getText().toString().equalsIgnoreCase(""))
        {
            Global.showSnackbar(view, "Field \"Nama Bisnis\" harus diisi");
            return;
        }

        if(etBusinessAddress.getText().toString().equalsIgnoreCase(""))
        {
            Global.showSnackbar(view, "Field \"Alamat Bisnis\" harus diisi");
            return;
        }

        if(etPhone.getText().toString().equalsIgnoreCase(""))
        {
            Global.showSnackbar(view, "Field \"Telepon Bisnis\" harus diisi");
            return;
        }

        // business/update takes no city: the selected city is kept in the stored user on success,
        // read without a null check, so the city list must have loaded before saving.
        Business.update(activity, etBusinessName.getText().toString(), etBusinessAddress.getText().toString(), etPhone.getText().toString(), "IDR", new Business.Callback()
        {
            @Override
            public void success()
            {
                try
                {
                    // Reloads the stored user rather than reusing the field, overwrites the five
                    // edited values on it and saves it back as JSON with Gson.
                    Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "{}")));
                    business.businessName = etBusinessName.getText().toString();
                    business.phone = etPhone.getText().toString();
                    business.cityCode = ((City) spBusinessCity.getSelectedItem()).code;
                    business.cityName = ((City) spBusinessCity.getSelectedItem()).name;
                    business.address = etBusinessAddress.getText().toString();

                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, new Gson().toJson(business));

                    // Finishing the host activity after starting MainActivity keeps a back press
                    // from returning to this form.
                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                    activity.finish();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void error()
            {

            }

            @Override
            public void noCredential()
            {

            }
        });
    }

    private void loadCityData()
    {
        // Requests cities with "%" as the text argument; the response drives both the spinner and
        // the first fill of the form.
        City.select(activity, "%", true, new City.CallbackSelect()
        {
            @Override
            public void success(JSONArray cities)
            {
                // Clearing first keeps a repeated load from doubling the list; an entry that fails
                // to parse is logged and skipped while the rest are still added.
                cityArrayList.clear();
                for(int i = 0; i < cities.length(); i++)
                {
                    try
                    {
                        cityArrayList.add(new City(cities.getJSONObject(i)));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                cityArrayAdapter.notifyDataSetChanged();
                // Runs only after the list is in the adapter, so the stored city can be found and
                // selected.
                loadToScreen();
            }

            @Override
            public void error()
            {
            }
        });
    }

    private void loadToScreen()
    {
        etBusinessName.setText(business.businessName);
        etBusinessAddress.setText(business.address);
        etPhone.setText(business.phone);

        // Linear search by city code; setting i to the size ends the loop after the first match.
        // With no match the spinner keeps its current selection.
        for(int i = 0; i < cityArrayList.size(); i++)
        {
            if(cityArrayList.get(i).code.equals(business.cityCode))
            {
                // getPosition looks the object up in the adapter, which wraps this same list, so
                // it yields i.
                spBusinessCity.setSelection(cityArrayAdapter.getPosition(cityArrayList.get(i)));
                i = cityArrayList.size();
            }
        }

        // Only the name is locked; address, phone and city stay editable, and save still sends the
        // shown name.
        etBusinessName.setEnabled(false);
    }
}
