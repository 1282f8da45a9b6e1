/*
 * Lets the user pick customers as recipients of a broadcast message, then sends their codes either
 * as a new broadcast or as extra recipients of an existing one. Customers load into two lists:
 * arrayListFull keeps every fetched customer, and arrayList holds the rows the RecyclerView shows,
 * rebuilt from arrayListFull whenever the search text changes. The select-all box and the row
 * listeners set selection flags on both lists. Submit reads only arrayListFull, so customers
 * hidden by the search still count. The filter dialog stores sex, age and visit-date values and
 * reloads both lists from the server with them.
 */
package fragment.master;

import adapter.CustomerListAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Broadcast;
import api.Business;
import api.Customer;

import dialog.CustomerFilterDialog;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class MasterBroadcastCustomerFragment extends BaseFragment {
    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    private RelativeLayout rlNoData;
    private CheckBox cbAll;
    private ImageView ivFilter;
    private CustomerListAdapter adapter;

    /**
     * Rows currently shown. After being handed to the adapter, this list is always cleared and
     * refilled in place, never reassigned.
     */
    private ArrayList<Customer> arrayList;
    /**
     * Every customer from the last successful load. The search filters from this list, and submit
     * reads selections from it.
     */
    private ArrayList<Customer> arrayListFull;

    /**
     * Current filter values. They are reset to empty strings on each onViewCreated, given to the
     * filter dialog as its starting values, and sent with loadCustomerfilter.
     */
    private String strAgeMin, strAgeMax, strDateVisitMin, strSex;
    /**
     * Static, so all instances of this fragment share these counts. Submit resets both to zero and
     * counts the selected customers into totalSelected.
     */
    static int totalDone, totalSelected;

    private EditText etSearch;
    private String message = "";
    /**
     * Broadcast id. The default "0" makes submit create a new broadcast through Broadcast.insert;
     * any other value adds recipients to that broadcast through Broadcast.addDetail.
     */
    private String broadcast = "0";

    /** Android re-creates the fragment through this constructor; onCreate restores the message and broadcast. */
    public MasterBroadcastCustomerFragment() {
    }

    /**
     * Picks recipients for a new broadcast carrying this message; broadcast stays "0".
     */
    MasterBroadcastCustomerFragment(String message){
        this.message = message;
    }

    /**
     * Picks recipients to add to the existing broadcast with the given id.
     */
    MasterBroadcastCustomerFragment(String broadcast, String message){
        this.broadcast = broadcast;
        this.message = message;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values written by onSaveInstanceState after re-creation through the
        // no-argument constructor. Missing keys fall back to the same defaults as the fields.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message", "");
            broadcast = savedInstanceState.getString("broadcast", "0");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
        outState.putString("broadcast", broadcast);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        // requireNonNull throws NullPointerException if the fragment has no activity at this
        // point.
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_customer, container, false);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        // ======================================== INISIALISASI [START]

        RelativeLayout btBack = view.findViewById(R.id.bt_back);
        Button btBackInside = view.findViewById(R.id.bt_back_inside);
        Button btSubmit = view.findViewById(R.id.bt_submit);
        Button btFilter = view.findViewById(R.id.bt_filter);
        ImageView ivAdd = view.findViewById(R.id.iv_add);
        etSearch = view.findViewById(R.id.et_search);
        rlNoData = view.findViewById(R.id.rl_no_data);
        RecyclerView rvCustomer = view.findViewById(R.id.rv_customer);
        cbAll = view.findViewById(R.id.cb_all);
        // The layout is the shared fragment_master_customer. Here the select-all box, filter icon
        // and submit button are shown, and the add icon and filter button are hidden.
        cbAll.setVisibility(View.VISIBLE);
        ivFilter = view.findViewById(R.id.ivFilter);
        ivFilter.setVisibility(View.VISIBLE);
        // Filters start empty each time the view is created, so loadCustomer below fetches without
        // them.
        strAgeMin ="";
        strAgeMax ="";
        strDateVisitMin ="";
        strSex ="";



        ivAdd.setVisibility(View.GONE);
        btSubmit.setVisibility(View.VISIBLE);

        // ======================================== INISIALISASI [END]

        // ======================================== EVENT CHECK [START]

        CheckBox.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            // Checking or unchecking sets the flag on every customer in both lists, including
            // customers hidden by the current search.
            if (isChecked) {
                for(int i=0; i<arrayListFull.size(); i++){
                    arrayListFull.get(i).select = true;
                }
                for(int i=0; i<arrayList.size(); i++){
                    arrayList.get(i).select = true;
                }
            } else {
                for(int i=0; i<arrayListFull.size(); i++){
                    arrayListFull.get(i).select = false;
                }
                for(int i=0; i<arrayList.size(); i++){
                    arrayList.get(i).select = false;
                }
            }
            adapter.notifyDataSetChanged();
        };
        cbAll.setOnCheckedChangeListener(listener);

        // ======================================== EVENT CHECK [END]

        // ======================================== INISIALISASI RECYCLERVIEW [START]

        arrayList = new ArrayList<>();
        // Both lists exist before loadCustomer runs, so its callback can fill them.
        arrayListFull = new ArrayList<>();

        rvCustomer.setLayoutManager(new LinearLayoutManager(context));
        adapter = new CustomerListAdapter(context,true);
        adapter.setCustomerArrayList(arrayList);
        rvCustomer.setAdapter(adapter);

        // Receives the row index into arrayList and the new checked state of that row.
        adapter.setOnSelectListener((i, select) -> {
            arrayList.get(i).select = select;

            // After a load, the two lists hold separate Customer objects built from the same JSON,
            // so the flag has to be copied across. Matching is by phone, so every entry with that
            // number changes.
            for(int j=0; j<arrayListFull.size(); j++){
                if(arrayListFull.get(j).phone.equals(arrayList.get(i).phone)){
                    arrayListFull.get(j).select = select;
                }
            }

            // Unchecking one row clears the select-all box. Its listener is detached first;
            // otherwise setChecked(false) would run it and deselect every customer.
            if(select == false){
                cbAll.setOnCheckedChangeListener(null);
                cbAll.setChecked(false);
                cbAll.setOnCheckedChangeListener(listener);
            }
        });

        // A row tap flips that customer's flag and then redraws all rows.
        adapter.setOnClickListener((view1, i) -> {
            arrayList.get(i).select = !arrayList.get(i).select;

            // keep the matching entries of the unfiltered list in sync
            for(int j=0; j<arrayListFull.size(); j++){
                if(arrayListFull.get(j).phone.equals(arrayList.get(i).phone)){
                    arrayListFull.get(j).select = arrayList.get(i).select;
                }
            }

            adapter.notifyDataSetChanged();
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the shown rows from arrayListFull on every edit, matching each name
                // against the whole box text with Global.contains. The rows added here are the
                // same objects as in arrayListFull, so their flags stay in step.
                arrayList.clear();
                for(int i = 0; i< arrayListFull.size(); i++){
                    if(Global.contains(arrayListFull.get(i).name, etSearch.getText().toString())){
                        arrayList.add(arrayListFull.get(i));
                    }
                }
                adapter.notifyDataSetChanged();
                // The no-data panel appears when no name matches.
                if (arrayList.size() == 0){
                    rlNoData.setVisibility(View.VISIBLE);
                }else {
                    rlNoData.setVisibility(View.GONE);
                }
            }
        });
        // ======================================== INISIALISASI RECYCLERVIEW [END]

        this.loadCustomer();

        // ======================================== EVENT [START]

        btFilter.setVisibility(View.GONE);
        // Both back controls replay a hardware back press.
        btBack.setOnClickListener(this::onBackButtonClick);
        btBackInside.setOnClickListener(this::onBackButtonClick);
        btSubmit.setOnClickListener(this::onSubmitButtonClick);
        ivFilter.setOnClickListener(this::onFilterButtonClick);

        // ======================================== EVENT [END]
    }

    /**
     * Opens the filter dialog with the current values. On finish, the chosen values replace the
     * fields and the list reloads with them.
     */
    private void onFilterButtonClick(View view) {
        CustomerFilterDialog dmCustomerFilter = new CustomerFilterDialog(activity
                , strSex
                , strAgeMin
                , strAgeMax
                , strDateVisitMin);
        dmCustomerFilter.setDialogResult(new CustomerFilterDialog.OnMyDialogResult() {
            @Override
            public void finish(String strSex, String strAgeMin, String strAgeMax, String strDateVisitMin) {

                MasterBroadcastCustomerFragment.this.strSex = strSex;
                MasterBroadcastCustomerFragment.this.strAgeMin = strAgeMin;
                MasterBroadcastCustomerFragment.this.strAgeMax = strAgeMax;
                MasterBroadcastCustomerFragment.this.strDateVisitMin = strDateVisitMin;

                Log.d("RUN", "finish: 1");
                loadCustomerfilter();
            }
        });
        dmCustomerFilter.show();
    }

    // ======================================== EVENT FUNCTION [START]

    private void onBackButtonClick(View view) {
        // A complete back press is a down event followed by an up event, both sent to the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onSubmitButtonClick(View view) {
        // Counts start from zero on every submit.
        totalSelected = 0;
        totalDone = 0;

        ArrayList<String> arrayList = new ArrayList<>();
        // Reads arrayListFull rather than the shown list, so customers selected and then hidden by
        // the search are still sent.
        for (int i = 0; i< arrayListFull.size(); i++){
            if (arrayListFull.get(i).select){
                totalSelected = totalSelected + 1;

                arrayList.add(arrayListFull.get(i).code);
            }
        }
        // With nothing selected, a snackbar is shown and no request is made.
        if (totalSelected == 0){
            Global.showSnackbar(view, context.getString(R.string.customer_select_invalid));
        }else {
            // The string "0" marks a new broadcast. In that case insert creates it with the
            // selected codes and pops two back-stack entries on success. Otherwise addDetail
            // attaches the codes to the existing broadcast and pops one entry.
            if (broadcast.equals("0")){
                Broadcast.insert(activity, message, arrayList, true, new Broadcast.Callback() {
                    @Override
                    public void success() {
                        fragmentManager.popBackStack();
                        fragmentManager.popBackStack();
                    }

                    @Override
                    public void noCredential() {
                        // Lost credentials log the user out through Business.logout.
                        Business.logout(fragmentManager);
                    }
                });
            }else {
                Broadcast.addDetail(activity, broadcast, message, arrayList,true, new Broadcast.Callback() {
                    @Override
                    public void success() {
                        fragmentManager.popBackStack();
                    }

                    @Override
                    public void noCredential() {
                        Business.logout(fragmentManager);
                    }
                });
            }
        }
    }

    // ======================================== EVENT FUNCTION [END]

    // ======================================== MAIN FUNCTION [START]

    @SuppressLint("NotifyDataSetChanged")
    private void loadCustomer() {
        // Fetches customers without filters. On success both lists are replaced; on error they
        // keep their previous contents.
        Customer.select(activity, true, new Customer.CallbackSelect() {
            @Override
            public void success(JSONArray jsonArray) {
                arrayList.clear();
                arrayListFull.clear();
                for (int i = 0; i<jsonArray.length(); i++){
                    try {
                        // Each JSON entry is parsed twice so the two lists hold distinct objects.
                        // A JSONException is printed and the loop moves on to the next entry.
                        arrayList.add(new Customer(jsonArray.getJSONObject(i)));
                        arrayListFull.add(new Customer(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // One redraw after the whole list is built, then the no-data panel is shown or
                // hidden by the new row count.
                adapter.notifyDataSetChanged();

                if (arrayList.size() == 0){
                    rlNoData.setVisibility(View.VISIBLE);
                }else {
                    rlNoData.setVisibility(View.GONE);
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
    @SuppressLint("NotifyDataSetChanged")
    private void loadCustomerfilter() {

        Log.d("Age", "loadCustomerfilter: " + strAgeMin);

        // Works like loadCustomer, but passes the stored sex, age and visit-date filters. The
        // current search text is not applied to the new rows until the text changes again.
        Customer.select(activity, strSex,strAgeMin, strAgeMax,strDateVisitMin, true, new Customer.CallbackSelect() {
            @Override
            public void success(JSONArray jsonArray) {

                arrayList.clear();
                arrayListFull.clear();
                for (int i = 0; i<jsonArray.length(); i++){
                    try {
                        arrayList.add(new Customer(jsonArray.getJSONObject(i)));
                        arrayListFull.add(new Customer(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter.notifyDataSetChanged();

                if (arrayList.size() == 0){
                    rlNoData.setVisibility(View.VISIBLE);
                }else {
                    rlNoData.setVisibility(View.GONE);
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
            // ======================================== MAIN FUNCTION [END]
}
