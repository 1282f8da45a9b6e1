/*
 * Shows the item master list with a live text search and opens the item form for adding or
 * editing. The adapter displays itemArrayList, while itemArrayListFull keeps every item from the
 * last load. The search watcher rebuilds the shown list from the full one on each edit. loadItem
 * fills both lists from Item.select and then re-applies whatever query is typed. Tapping a row
 * passes that item as Gson JSON to MasterItemCrudFragment in "edit" mode, and the add icon opens
 * the same fragment in "add" mode.
 */
package fragment.master;

import adapter.ItemAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Item;

import com.google.gson.Gson;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class MasterItemFragment extends Fragment {

    /**
     * Captured in onAttach and used later by the click listeners and the load callbacks, which run
     * after attach.
     */
    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;

    private EditText etSearchItem;

    /**
     * itemArrayList is the filtered list the adapter shows; itemArrayListFull holds everything
     * loaded. loadItem builds a separate Item for each list from the same JSON row.
     */
    private ArrayList<Item> itemArrayList;
    private ArrayList<Item> itemArrayListFull;

    private RecyclerView rvItem;
    private ItemAdapter itemAdapter;
    private LinearLayout rlNoData;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        // requireNonNull throws at attach time if the fragment has no host activity, instead of
        // failing later inside a listener.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        // List component
        LinearLayout btnBack = view.findViewById(R.id.bt_back);
        Button btnBackInside = view.findViewById(R.id.bt_back_inside);
        ImageView ivAdd = view.findViewById(R.id.iv_add);
        etSearchItem = view.findViewById(R.id.et_search);
        rvItem = view.findViewById(R.id.rv_item);
        rlNoData = view.findViewById(R.id.rl_no_data);

        // Both lists are created before the adapter is given itemArrayList, so the adapter always
        // shows this same list object. Later code clears and refills it in place and then calls
        // notifyDataSetChanged.
        itemArrayList = new ArrayList<Item>();
        itemArrayListFull = new ArrayList<Item>();

        rvItem.setLayoutManager(new LinearLayoutManager(context));
        itemAdapter = new ItemAdapter(context);
        itemAdapter.setItemArrayList(itemArrayList);
        rvItem.setAdapter(itemAdapter);
        rvItem.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        // position indexes the filtered itemArrayList, so the item opened is the one shown in that
        // row even while a search is active.
        itemAdapter.setOnClickListener((v, position) -> {
            MasterItemCrudFragment masterItemCrudFragment = new MasterItemCrudFragment();
            Bundle bundle = new Bundle();
            bundle.putString("mode", "edit");
            // The item travels as a JSON string under "instance", next to "mode", in the form's
            // arguments.
            bundle.putString("instance", new Gson().toJson(itemArrayList.get(position)));
            masterItemCrudFragment.setArguments(bundle);
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, masterItemCrudFragment, "CrudMasterItem");
        });

        etSearchItem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The shown list is rebuilt from scratch on every change. An item is kept when
                // Global.contains matches the typed text against either its name or its alias.
                itemArrayList.clear();
                for (int i = 0; i < itemArrayListFull.size(); i++) {
                    if (Global.contains(itemArrayListFull.get(i).name, etSearchItem.getText().toString()) ||
                        Global.contains(itemArrayListFull.get(i).alias, etSearchItem.getText().toString())) {
                        itemArrayList.add(itemArrayListFull.get(i));
                    }
                }
                itemAdapter.notifyDataSetChanged();
                // An empty search result shows the no-data panel but leaves the search box visible
                // so the query can still be changed.
                if(itemArrayList.size() == 0) {
                    rlNoData.setVisibility(View.VISIBLE);
                } else {
                    rlNoData.setVisibility(View.GONE);
                }
            }
        });

        // Called after the watcher is attached, because the success callback re-applies the query
        // by resetting the search text, which only filters through this watcher.
        loadItem();

        btnBack.setOnClickListener(this::onBackButtonClick);
        btnBackInside.setOnClickListener(this::onBackButtonClick);
        ivAdd.setOnClickListener(this::onAddButtonClick);
    }

    /* Listener */
    private void onBackButtonClick(View view) {
        // Sends a back key press to the activity as a down event followed by an up event, so
        // leaving the screen works the same way as the hardware back key.
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onAddButtonClick(View view) {
        MasterItemCrudFragment masterItemCrudFragment = new MasterItemCrudFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mode", "add");
        masterItemCrudFragment.setArguments(bundle);
        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, masterItemCrudFragment, "CrudMasterItem");
    }

    /* Load */
    private void loadItem() {
        Item.select(activity, true, new Item.CallbackSelect() {
            @Override
            public void success(JSONArray data) {
                // Both lists are cleared first so a repeated load replaces entries instead of
                // appending duplicates.
                itemArrayList.clear();
                itemArrayListFull.clear();
                for (int i = 0; i < data.length(); i++) {
                    try {
                        itemArrayList.add(new Item(data.getJSONObject(i)));
                        itemArrayListFull.add(new Item(data.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                itemAdapter.notifyDataSetChanged();
                // When nothing was loaded, the search box is hidden as well, since there is
                // nothing to filter.
                if(itemArrayList.size() == 0) {
                    rlNoData.setVisibility(View.VISIBLE);
                    etSearchItem.setVisibility(View.GONE);
                } else {
                    rlNoData.setVisibility(View.GONE);
                    etSearchItem.setVisibility(View.VISIBLE);
                    // Runs the search filter again, so a typed query still applies to the new list.
                    etSearchItem.setText(etSearchItem.getText());
                }
            }

            // On error the lists keep their previous contents.
            @Override
            public void error() {

            }

            @Override
            public void noCredential() {
                // A missing or rejected credential logs the user out through Business.logout.
                Business.logout(fragmentManager);
            }
        });
    }
}
