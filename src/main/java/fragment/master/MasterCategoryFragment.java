/*
 * Lists categories from the API and filters them by a search field. Two lists are kept:
 * categoryArrayListFull holds every loaded category, and categoryArrayList holds what the adapter
 * shows. Loading fills both lists from the same JSON. Each keystroke rebuilds the shown list from
 * the full one using Global.contains on the name, and updates the empty-state view. Tapping a row
 * opens the CRUD fragment in edit mode with that shown category as JSON, and the add icon opens it
 * in add mode.
 */
package fragment.master;

import adapter.CategoryAdapter;

import android.annotation.SuppressLint;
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Category;

import com.google.gson.Gson;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class MasterCategoryFragment extends BaseFragment {
    private Context context;
    private FragmentManager fragmentManager;
    private Activity activity;
    /**
     * The search field is kept as a field because the load callback writes its text back to re-run
     * the filter.
     */
    private EditText etSearchCategory;
    private LinearLayout rlNoData;

    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);
        context = _context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_category, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        // Component Variable
        LinearLayout btBack = view.findViewById(R.id.bt_back);
        Button btBackInside = view.findViewById(R.id.bt_back_inside);
        ImageView ivAdd = view.findViewById(R.id.iv_add);
        etSearchCategory = view.findViewById(R.id.et_search);
        rlNoData = view.findViewById(R.id.rl_no_data);

        RecyclerView rvCategory = view.findViewById(R.id.rv_category);
        // The shown list and the full list are separate objects, so clearing the shown list during
        // filtering never loses loaded data.
        categoryArrayList = new ArrayList<>();
        categoryArrayListFull = new ArrayList<>();

        // Setup list
        rvCategory.setLayoutManager(new LinearLayoutManager(context));
        categoryAdapter = new CategoryAdapter(context);
        categoryAdapter.setCategoryArrayList(categoryArrayList);
        rvCategory.setAdapter(categoryAdapter);

        // Event click custom list component
        categoryAdapter.setOnClickListener((v, position) -> {
            MasterCategoryCrudFragment masterCategoryCrudFragment = new MasterCategoryCrudFragment();
            Bundle categoryEditBundle = new Bundle();
            categoryEditBundle.putString("mode", "edit");
            // position indexes the filtered list, so the category sent for editing is the one
            // visible in that row even while a search is active.
            categoryEditBundle.putString("instance", new Gson().toJson(categoryArrayList.get(position)));
            masterCategoryCrudFragment.setArguments(categoryEditBundle);
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, masterCategoryCrudFragment, "CrudMasterCategory");
        });

        // Filter category list on search
        etSearchCategory.addTextChangedListener(new TextWatcher() {
            // Only afterTextChanged does any work. The other two TextWatcher methods are required
            // by the interface and left empty.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void afterTextChanged(Editable s) {
                // The shown list is rebuilt from scratch on each change. An empty query is still
                // passed to Global.contains, so whether it shows everything depends on that
                // method.
                categoryArrayList.clear();
                for (int i = 0; i < categoryArrayListFull.size(); i++) {
                    // The search text is read from the field rather than from s. Both hold the
                    // same text once the edit has finished.
                    if (Global.contains(categoryArrayListFull.get(i).name, etSearchCategory.getText().toString())) {
                        categoryArrayList.add(categoryArrayListFull.get(i));
                    }
                }
                categoryAdapter.notifyDataSetChanged();
                // With no matches the empty-state view appears even when categories are loaded, so
                // it also acts as a no-results view.
                if (categoryArrayList.size() == 0) {
                    rlNoData.setVisibility(View.VISIBLE);
                } else {
                    rlNoData.setVisibility(View.GONE);
                }
            }
        });

        // Load category
        loadCategory();

        // Button event click
        btBack.setOnClickListener(this::onBackButtonClick);
        btBackInside.setOnClickListener(this::onBackButtonClick);
        ivAdd.setOnClickListener(this::onAddButtonClick);
    }

    private void onBackButtonClick(View view) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onAddButtonClick(View view) {
        MasterCategoryCrudFragment masterCategoryCrudFragment = new MasterCategoryCrudFragment();
        Bundle categoryAddBundle = new Bundle();
        categoryAddBundle.putString("mode", "add");
        masterCategoryCrudFragment.setArguments(categoryAddBundle);
        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, masterCategoryCrudFragment, "CrudMasterCategory");
    }

    //region Service
    @SuppressLint("NotifyDataSetChanged")
    private void loadCategory() {
        Category.select(activity, true, new Category.CallbackSelect() {
            @Override
            public void success(JSONArray categories) {
                // Both lists are cleared together, so a reload fully replaces the data the filter
                // works from.
                categoryArrayList.clear();
                categoryArrayListFull.clear();
                for (int i = 0; i < categories.length(); i++) {
                    try {
                        // Each list gets its own Category object parsed from the same JSON
                        // element. After loading, the two lists do not share instances, though
                        // filtering later adds instances from the full list to the shown one.
                        categoryArrayList.add(new Category(categories.getJSONObject(i)));
                        categoryArrayListFull.add(new Category(categories.getJSONObject(i)));
                    } catch (JSONException e) {
                        // A bad element is logged and left out of both lists, and the loop
                        // continues with the next one.
                        e.printStackTrace();
                    }
                }

                categoryAdapter.notifyDataSetChanged();
                // The shown list is unfiltered at this point, so this check reflects the whole
                // load. The setText call below may then change it to reflect the query.
                if (categoryArrayList.size() == 0) {
                    rlNoData.setVisibility(View.VISIBLE);
                } else {
                    rlNoData.setVisibility(View.GONE);
                }
                // Runs the search filter again, so a typed query still applies to the new list.
                etSearchCategory.setText(etSearchCategory.getText());
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }

            // An error keeps the previous lists, the filter and the empty-state view unchanged.
            @Override
            public void error() {
            }
        });
    }
    //endregion

    //region Variable
    private CategoryAdapter categoryAdapter;
    private ArrayList<Category> categoryArrayList;
    /**
     * This is the source of truth for filtering. It is written only by loadCategory, never by the
     * search watcher.
     */
    private ArrayList<Category> categoryArrayListFull;
    //endregion
}
