/*
 * Lists the customers returned by Customer.select in a RecyclerView and filters them as the user
 * types. arrayListFull holds every loaded customer, while arrayList, the list the adapter shows,
 * holds only the matches; each text change rebuilds arrayList from arrayListFull. Tapping a row
 * opens MasterCustomerCrudFragment in "edit" mode with that customer as JSON, and the add icon
 * opens it in "add" mode. Both replace this screen in fragment_container.
 */
package fragment.master;

import adapter.CustomerListAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Customer;

import com.google.gson.Gson;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MasterCustomerFragment extends BaseFragment {
    private Context context;
    private FragmentManager fragmentManager;
    private Activity activity;
    private RelativeLayout rlNoData;
    private EditText etSearch;
    private ImageView ivFilter;

    /**
     * arrayList is the same instance the adapter holds, so it is always cleared and refilled in
     * place, never reassigned. arrayListFull is the unfiltered source for the search.
     */
    private ArrayList<Customer> arrayList, arrayListFull;
    private CustomerListAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.activity = getActivity();
        this.fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_customer, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(this.activity);

        RelativeLayout btBack = view.findViewById(R.id.bt_back);
        ImageView ivAdd = view.findViewById(R.id.iv_add);
        this.etSearch = view.findViewById(R.id.et_search);
        this.rlNoData = view.findViewById(R.id.rl_no_data);

        RecyclerView rvCustomer = view.findViewById(R.id.rv_customer);

        this.ivFilter = view.findViewById(R.id.ivFilter);
        // The filter icon is hidden on this screen and gets no listener.
        this.ivFilter.setVisibility(View.GONE);

        this.arrayList = new ArrayList<>();
        this.arrayListFull = new ArrayList<>();

        rvCustomer.setLayoutManager(new LinearLayoutManager(this.context));

        this.adapter = new CustomerListAdapter(this.context, false);
        this.adapter.setCustomerArrayList(this.arrayList);
        rvCustomer.setAdapter(this.adapter);

        // The position indexes the filtered arrayList, so the customer sent is the one in the
        // tapped row even while a search is active.
        this.adapter.setOnClickListener((view1, position) -> {
            MasterCustomerCrudFragment fragment = new MasterCustomerCrudFragment();
            Bundle bundle = new Bundle();

            bundle.putString("mode", "edit");
            // Serialized with Gson; MasterCustomerCrudFragment reads it back from "instance" in
            // edit mode.
            bundle.putString("instance", new Gson().toJson(this.arrayList.get(position)));

            fragment.setArguments(bundle);
            Global.ReplaceFragment(this.fragmentManager, R.id.fragment_container, fragment, "CrudMasterCustomer");
        });

        this.etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable ets) {

                // Rebuilds the matches from scratch on every change, so deleting characters widens
                // the results again. A customer is kept when Global.contains matches either its
                // name or its phone.
                MasterCustomerFragment.this.arrayList.clear();

                for (int i = 0; i < MasterCustomerFragment.this.arrayListFull.size(); i++) {
                    if (Global.contains(MasterCustomerFragment.this.arrayListFull.get(i).name, MasterCustomerFragment.this.etSearch.getText().toString()) ||
                            Global.contains(MasterCustomerFragment.this.arrayListFull.get(i).phone, MasterCustomerFragment.this.etSearch.getText().toString())) {

                        MasterCustomerFragment.this.arrayList.add(MasterCustomerFragment.this.arrayListFull.get(i));
                    }
                }

                MasterCustomerFragment.this.adapter.notifyDataSetChanged();
                // The no-data view shows whenever no customer matches, so it covers both an empty
                // list and a search with no hits.
                if (MasterCustomerFragment.this.arrayList.size() == 0) {
                    MasterCustomerFragment.this.rlNoData.setVisibility(View.VISIBLE);
                } else {
                    MasterCustomerFragment.this.rlNoData.setVisibility(View.GONE);
                }
            }
        });

        // The text watcher is registered before the load starts, so the re-filter at the end of
        // loading has a listener to trigger.
        this.loadCustomer();

        btBack.setOnClickListener(this::onBackButtonClick);
        ivAdd.setOnClickListener(this::onAddButtonClick);
    }

    /**
     * Sends a Back key down and key up through the activity, so its own back handling leaves this
     * screen.
     */
    private void onBackButtonClick(View view) {
        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onAddButtonClick(View view) {
        MasterCustomerCrudFragment fragment = new MasterCustomerCrudFragment();

        Bundle bundle = new Bundle();
        bundle.putString("mode", "add");

        fragment.setArguments(bundle);
        Global.ReplaceFragment(this.fragmentManager, R.id.fragment_container, fragment, "CrudMasterCustomer");
    }

    /**
     * Rebuilds both lists from the returned JSON array. Each entry is parsed twice, so the two
     * lists hold separate Customer objects. An entry that fails to parse is logged and skipped,
     * and the rest still load.
     */
    private void loadCustomer() {
        Customer.select(this.activity, true, new Customer.CallbackSelect() {
            @Override
            public void success(JSONArray jsonArray) {
                MasterCustomerFragment.this.arrayList.clear();
                MasterCustomerFragment.this.arrayListFull.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        MasterCustomerFragment.this.arrayList.add(new Customer(jsonArray.getJSONObject(i)));
                        MasterCustomerFragment.this.arrayListFull.add(new Customer(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                MasterCustomerFragment.this.adapter.notifyDataSetChanged();
                if (MasterCustomerFragment.this.arrayList.size() == 0) {
                    MasterCustomerFragment.this.rlNoData.setVisibility(View.VISIBLE);
                } else {
                    MasterCustomerFragment.this.rlNoData.setVisibility(View.GONE);
                }
                // Runs the search filter again, so a typed query still applies to the new list.
                MasterCustomerFragment.this.etSearch.setText(MasterCustomerFragment.this.etSearch.getText());
            }

            @Override
            public void error() {

            }

            @Override
            public void noCredential() {
                Business.logout(MasterCustomerFragment.this.fragmentManager);
            }
        });
    }
}
