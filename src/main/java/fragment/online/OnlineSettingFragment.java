/*
 * Shows and edits a business's online-order settings: cutoff time, minimum shipping days, flat or
 * per-courier shipping cost, shipping-date use, origin city, and two shop colours. onAttach keeps
 * the context, activity, fragment manager and arguments. onViewCreated decodes the stored settings
 * from the "instance" argument, wires the switches, colour previews and time picker, seeds the
 * form, then starts the asynchronous courier and city loads. Those loads fill the shared lists
 * that the adapter clicks, validation and save() all read. The save button validates the form,
 * then save() sends the values through BusinessOnline.update and leaves the screen on success.
 */
package fragment.online;

import adapter.ExpedisiAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.BusinessOnline;
import api.Expedisi;
import api.RajaOngkirCity;

import com.google.gson.Gson;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

import yuku.ambilwarna.AmbilWarnaDialog;

public class OnlineSettingFragment extends BaseFragment {

    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;
    /**
     * Arguments captured in onAttach; onViewCreated expects them to hold the "instance" key.
     */
    private Bundle bundle;
    /**
     * Settings decoded from the arguments. They seed the form, and loadCity matches their cityCode
     * to preselect the spinner.
     */
    private BusinessOnline businessOnline;

    private  LinearLayout wrapperCutoff, wrapperMinOrderDay;
    private RelativeLayout wrapperShippingDate;
    private Switch swCutoff, swDateShipping, swFlat;
    private EditText etCutoff, etShippingMinDay, etShippingCost;
    private EditText etColorBackground, etColorText;
    private RelativeLayout wrapperColorBackground,wrapperColorText;

    /**
     * Couriers shared by the adapter, the click toggle, the save validation and save(); each row's
     * check flag is "1" when picked and "0" when not.
     */
    private ArrayList<Expedisi> arrayList;
    private ExpedisiAdapter adapter;

    private SearchableSpinner spCity;
    /**
     * Spinner rows. Index 0 is always the placeholder with id "0", both before and after loadCity,
     * so the spinner position can index this list directly.
     */
    private ArrayList<RajaOngkirCity> cityArrayList;
    private ArrayAdapter<RajaOngkirCity> cityArrayAdapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        bundle = getArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online_setting, container, false);
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        //mengambil data dari bundle json
        businessOnline = new Gson().fromJson(this.bundle.getString("instance"), BusinessOnline.class);

        wrapperCutoff = view.findViewById(R.id.wrapperCutoff);
        wrapperMinOrderDay = view.findViewById(R.id.wrapperMinOrderDay);
        wrapperShippingDate = view.findViewById(R.id.wrapperShippingDate);
        swCutoff  = view.findViewById(R.id.sw_cutoff);
        swFlat  = view.findViewById(R.id.sw_cost_flat);
        swDateShipping  = view.findViewById(R.id.sw_date_shipping);
        etCutoff  = view.findViewById(R.id.et_cutoff);
        etShippingMinDay  = view.findViewById(R.id.et_shipping_min_day);
        etShippingCost  = view.findViewById(R.id.et_shipping_cost);

        RecyclerView rvExpedisi = view.findViewById(R.id.lvExpedisi);
        spCity  = view.findViewById(R.id.spCity);
        spCity.setTitle(context.getString(R.string.complete_city));

        cityArrayList = new ArrayList<>();
        // The placeholder is there from the start, so save() before the asynchronous load has
        // returned, or after it failed, asks for a city.
        cityArrayList.add(new RajaOngkirCity("0", context.getString(R.string.complete_city)));
        cityArrayAdapter   = new ArrayAdapter<>(context, R.layout.widget_spinner_item, cityArrayList);
        spCity.setAdapter(cityArrayAdapter);

        loadCity();

        Button btnColorBackground = view.findViewById(R.id.btnColorBackground);
        Button btnColorText = view.findViewById(R.id.btnColorText);

        etColorBackground  = view.findViewById(R.id.etColorBackground);
        etColorText  = view.findViewById(R.id.etColorText);

        wrapperColorBackground = view.findViewById(R.id.wrapperColorBackground);
        wrapperColorText = view.findViewById(R.id.wrapperColorText);

        etColorBackground.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The preview is repainted only once the field holds exactly six characters; while
                // fewer are typed, the previous colour stays.
                if (etColorBackground.getText().toString().length()==6) {

                    wrapperColorBackground.setBackgroundColor(Color.parseColor("#" + etColorBackground.getText().toString()));

                }
            }
        });

        etColorText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etColorText.getText().toString().length()==6) {
                    wrapperColorText.setBackgroundColor(Color.parseColor("#"+etColorText.getText().toString()));

                }
            }
        });

        // The field text is read when the button is clicked, so the picker opens on whatever is
        // typed at that moment.
        btnColorBackground.setOnClickListener(v -> onColorButtonClick(v, etColorBackground.getText().toString(),1));
        btnColorText.setOnClickListener(v -> onColorButtonClick(v, etColorText.getText().toString(),2));

        // The stored colours carry a leading "#", which is stripped here and added back in save().
        // Both watchers are already registered, so these setText calls also paint the previews.
        etColorBackground.setText(businessOnline.colorBackground.substring(1));
        etColorText.setText(businessOnline.colorText.substring(1));

        arrayList = new ArrayList<>();
        rvExpedisi.setLayoutManager(new LinearLayoutManager(context));

        adapter   = new ExpedisiAdapter(context);
        adapter.setArrayList(arrayList);
        rvExpedisi.setAdapter(adapter);

        // Flips the tapped courier between "1" and "0"; any other value is left as it is. The
        // whole list is then redrawn.
        adapter.setOnClickListener((v, position) -> {
            if (arrayList.get(position).check.equals("1")) {
                arrayList.get(position).check = "0";
            } else if (arrayList.get(position).check.equals("0")) {
                arrayList.get(position).check = "1";
            }
            adapter.notifyDataSetChanged();
        });

        //toggle event
        swCutoff.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                etCutoff.setText("00:00");
                etCutoff.setEnabled(false);
            } else {
                etCutoff.setEnabled(true);
            }
        });

        //toggle event
        swDateShipping.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                wrapperCutoff.setVisibility(View.VISIBLE);
                wrapperMinOrderDay.setVisibility(View.VISIBLE);
            } else {
                wrapperCutoff.setVisibility(View.GONE);
                wrapperMinOrderDay.setVisibility(View.GONE);
            }
        });

        //toggle event
        swFlat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                etShippingCost.setVisibility(View.VISIBLE);
                rvExpedisi.setVisibility(View.GONE);

                wrapperShippingDate.setVisibility(View.VISIBLE);
                swDateShipping.setChecked(false);
            } else {
                etShippingCost.setVisibility(View.GONE);
                rvExpedisi.setVisibility(View.VISIBLE);

                wrapperShippingDate.setVisibility(View.GONE);

                wrapperCutoff.setVisibility(View.GONE);
                wrapperMinOrderDay.setVisibility(View.GONE);
            }
        });

        // The switch writes "00:00", so a stored "00:00" turns it back on.
        if (businessOnline.cutoff.equals("00:00")) {
            swCutoff.setChecked(true);
        }

        // The watcher is attached before the stored cost is set, so that value passes through it
        // too; save() reverses this with Global.unformatNumber.
        etShippingCost.addTextChangedListener(new Global.decimalWatcher(context, etShippingCost));
        etCutoff.setText(businessOnline.cutoff);
        etShippingMinDay.setText(businessOnline.shippingMinDay);
        etShippingCost.setText(businessOnline.shippingCost);

        // Mode "1" is flat cost and "2" is per-courier; any other value leaves the views as the
        // layout defines them. If swFlat changes state here, its listener runs as well and
        // unchecks swDateShipping.
        if (businessOnline.shippingCostMode.equals("1")) {
            swFlat.setChecked(true);

            etShippingCost.setVisibility(View.VISIBLE);
            rvExpedisi.setVisibility(View.GONE);

            wrapperCutoff.setVisibility(View.VISIBLE);
            wrapperMinOrderDay.setVisibility(View.VISIBLE);

            wrapperShippingDate.setVisibility(View.VISIBLE);
        } else if (businessOnline.shippingCostMode.equals("2")) {
            swFlat.setChecked(false);

            etShippingCost.setVisibility(View.GONE);
            rvExpedisi.setVisibility(View.VISIBLE);

            wrapperCutoff.setVisibility(View.GONE);
            wrapperMinOrderDay.setVisibility(View.GONE);

            wrapperShippingDate.setVisibility(View.GONE);
        }

        // This block runs after the mode block, so the stored date flag overrides the uncheck that
        // swFlat's listener may have just made.
        if (businessOnline.shippingDateUse.equals("1")) {
            swDateShipping.setChecked(true);

            wrapperCutoff.setVisibility(View.VISIBLE);
            wrapperMinOrderDay.setVisibility(View.VISIBLE);
        } else {
            swDateShipping.setChecked(false);

            wrapperCutoff.setVisibility(View.GONE);
            wrapperMinOrderDay.setVisibility(View.GONE);
        }

        // With no input type, no keyboard opens; the time can only be set through the picker
        // below.
        etCutoff.setInputType(InputType.TYPE_NULL);
        etCutoff.setOnClickListener(v -> {
            Calendar mcurrentTime = Calendar.getInstance();
            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            // The picker opens at the current hour with minute 0, in 24-hour mode. The hour and
            // minute are each passed through Global.leftPad with width 2 and '0', then joined with
            // ":".
            TimePickerDialog tpd = new TimePickerDialog(context, (view1, hour1, minute) ->
                    etCutoff.setText(Global.leftPad(String.valueOf(hour1), 2, '0') + ":" + Global.leftPad(String.valueOf(minute), 2, '0')), hour, 0, true);
            tpd.setTitle("Cutoff");
            tpd.show();
        });

        Button btnSave = view.findViewById(R.id.bt_save);
        btnSave.setOnClickListener(this::onSaveButtonClick);

        loadExpedisi();
    }

    /**
     * id picks the field that receives the result: 1 is the background, 2 is the text. color is
     * six hex digits without "#"; a field that does not hold six digits yet seeds the picker with
     * white.
     */
    private void onColorButtonClick(View v, String color, int id) {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity, color.length() == 6 ? Color.parseColor("#"+color) : Color.WHITE, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // Masking with 0xFFFFFF drops the alpha byte, so an opaque red 0xFFFF0000 becomes
                // "#FF0000" and the field receives "FF0000".
                String mycolor = String.format("#%06X", 0xFFFFFF & color);
                if (id==1) {
                    etColorBackground.setText(mycolor.substring(1));
                } else if (id==2) {
                    etColorText.setText(mycolor.substring(1));
                }
            }
        });

        dialog.show();

    }

    private void onSaveButtonClick(View v)
    {
        // Every check runs even after one has failed, so all faulty fields show their error
        // together.
        boolean iValid = true;

        if (etCutoff.getText().toString().equals("")) {
            etCutoff.setError("Required");
            iValid = false;
        }

        if (etShippingMinDay.getText().toString().equals("")) {
            etShippingMinDay.setError("Required");
            iValid = false;
        }

        // An empty cost is not an error; it is replaced with "0" before saving.
        if (etShippingCost.getText().toString().equals("")) {
            etShippingCost.setText("0");
        }

        if (etColorBackground.getText().toString().equals("")) {
            etColorBackground.setError("Required");
            iValid = false;
        }

        // An empty field also fails this check, so its "Required" message is replaced by this one.
        if (etColorBackground.getText().toString().length() < 6) {
            etColorBackground.setError("Need 6 digit hex color");
            iValid = false;
        }

        if (etColorText.getText().toString().equals("")) {
            etColorText.setError("Required");
            iValid = false;
        }

        if (etColorText.getText().toString().length() < 6) {
            etColorText.setError("Need 6 digit hex color");
            iValid = false;
        }

        // At least one courier must be picked only in per-courier mode. The city is checked
        // separately in save().
        if (!swFlat.isChecked()) {
            Boolean checked = false;
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).check.equals("1")) {
                    checked = true;
                }
            }
            if (!checked) {
                Global.showSnackbar(v, "Expedisi Required");
                iValid = false;
            }
        }

        if (iValid) {
            save();
        }
    }

    private void save() {
        String cutoff = etCutoff.getText().toString();
        String shippingMinDay = etShippingMinDay.getText().toString();
        // The cost field holds display-formatted text, so it is unformatted before sending.
        String shippingCost = Global.unformatNumber(etShippingCost.getText().toString());

        // The spinner position indexes cityArrayList directly, because both hold the placeholder
        // at 0.
        String cityCode = cityArrayList.get(spCity.getSelectedItemPosition()).cityId;
        String cityName = cityArrayList.get(spCity.getSelectedItemPosition()).cityName;

        // The placeholder is still selected, either because none was chosen or because loadCity
        // has not filled the list; nothing is sent.
        if (cityCode.equals("0")) {
            Global.showSnackbar(getView(),getResources().getString(R.string.city_required));
            return;
        }

        String shippingCostMode = "1";

        if (!swFlat.isChecked()) {
            shippingCostMode = "2";
        }

        // Codes of the picked couriers are collected even in flat mode, so whatever was ticked is
        // still sent.
        ArrayList<String> arrCode = new ArrayList<>();
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).check.equals("1")) {
                arrCode.add(arrayList.get(i).code);
            }
        }

        String shippingDateUse = "0";
        if (swDateShipping.isChecked()) {
            shippingDateUse = "1";
        }

        String backgroundColor = "#"+etColorBackground.getText().toString();
        String textColor = "#"+etColorText.getText().toString();

        BusinessOnline.update(activity, cutoff, shippingMinDay, shippingCost, shippingCostMode,
                shippingDateUse, cityCode, cityName, arrCode, backgroundColor, textColor, new BusinessOnline.Callback() {
            @Override
            public void success() {
                // A back key down/up pair is sent to the activity to leave this screen after the
                // update succeeds.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }

            @Override
            public void error() {

            }

            @Override
            public void noCredential() {

            }
        });
    }

    private void loadExpedisi() {
        Expedisi.select(activity, true, new Expedisi.CallbackSelect() {
            @Override
            public void success(JSONArray jsonArray) {
                // The list is rebuilt from the response. An entry that fails to parse is skipped,
                // and the rest are still added.
                arrayList.clear();
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    try {
                        Expedisi expedisi  = new Expedisi(jsonArray.getJSONObject(i));
                        arrayList.add(expedisi);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void error() {

            }

            @Override
            public void noCredential() {
                // Missing credentials log the user out through the fragment manager captured in
                // onAttach.
                Business.logout(fragmentManager);
            }
        });
    }

    private void loadCity() {
        RajaOngkirCity.select(activity, true, new RajaOngkirCity.CallbackSelect() {
            @Override
            public void success(JSONArray jsonArray) {
                // The placeholder is added back first, keeping server row i at spinner position
                // i+1.
                cityArrayList.clear();

                RajaOngkirCity availableAll = new RajaOngkirCity("0",context.getString(R.string.complete_city));
                cityArrayList.add(availableAll);

                int selected = 0;

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    try {
                        RajaOngkirCity item   = new RajaOngkirCity(jsonArray.getJSONObject(i));
                        cityArrayList.add(item);

                        if(item.cityId.equals(businessOnline.cityCode)) {
                            // With the offset, a match at i = 2 selects position 3. If several
                            // rows match, the last one wins. With no match, position 0 (the
                            // placeholder) is used.
                            selected=i+1;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cityArrayAdapter.notifyDataSetChanged();

                // A stored "0" means no city was saved, so the placeholder stays selected.
                if(!businessOnline.cityCode.equals("0")) {
                    spCity.setSelection(selected, true);
                }
            }

            @Override
            public void error() {

            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

}
