/*
 * Shows a searchable list of promos fetched from the server and opens a form screen for adding or
 * editing one. onAttach captures the context, activity and the activity's fragment manager;
 * onViewCreated then wires the RecyclerView, the search box and the buttons before calling load.
 * load fills two lists from the same JSON: promoArrayListFull keeps every fetched promo, while
 * promoArrayList, which the adapter displays, holds the subset rebuilt on each search edit.
 * Tapping a row or the add icon replaces the fragment container with MasterPromoCrudFragment,
 * passing a "mode" string and, for edits, the promo serialized to JSON with Gson.
 */
package fragment.master;

import adapter.PromoAdapter;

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
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Promo;

import com.google.gson.Gson;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class MasterPromoFragment extends BaseFragment {
    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    private EditText etSearchPromo;
    private RelativeLayout rlNoData;

    /**
     * Rows currently on screen; this list is handed to the adapter once in onViewCreated and
     * afterwards only cleared and refilled, each change followed by notifyDataSetChanged.
     */
    private ArrayList<Promo> promoArrayList;
    /**
     * Unfiltered set of every promo from the last load; the search filter always starts from this
     * list, so typed text never loses promos that an earlier query hid.
     */
    private ArrayList<Promo> promoArrayListFull;
    private PromoAdapter promoAdapter;

    public MasterPromoFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.activity = getActivity();
        // The fragment manager belongs to the host activity, so the replacements made from this
        // screen swap the content of the activity's fragment_container.
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_promo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        LinearLayout llBack = view.findViewById(R.id.bt_back);
        Button btnBack = view.findViewById(R.id.bt_back_inside);
        ImageView ivAdd = view.findViewById(R.id.iv_add);

        etSearchPromo = view.findViewById(R.id.et_search);
        rlNoData = view.findViewById(R.id.rl_no_data);

        RecyclerView rv = view.findViewById(R.id.rv);

        promoArrayList = new ArrayList<>();
        promoArrayListFull = new ArrayList<>();

        rv.setLayoutManager(new LinearLayoutManager(context));
        promoAdapter = new PromoAdapter(context);
        promoAdapter.setPromoArrayList(promoArrayList);
        rv.setAdapter(promoAdapter);
        // position indexes promoArrayList, the filtered list, so while a search is active the
        // tapped row maps to the visible match and not to the same index in the full list.
        promoAdapter.setOnClickListener((itemView, position) -> {
            MasterPromoCrudFragment fragment = new MasterPromoCrudFragment();
            Bundle bundle = new Bundle();
            bundle.putString("mode", "edit");
            bundle.putString("instance", new Gson().toJson(promoArrayList.get(position)));
            fragment.setArguments(bundle);
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "CrudMasterPromo");
        });

        etSearchPromo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The shown list is rebuilt from scratch on every edit of the search text; e.g.
                // with 5 promos loaded and a query that matches 2 of them, promoArrayList ends
                // with those 2 and the no-data panel stays hidden.
                promoArrayList.clear();

                for (int i = 0; i < promoArrayListFull.size(); i++) {
                    // The query is read from the EditText itself, which holds the same text as s
                    // at this point.
                    if (Global.contains(promoArrayListFull.get(i).name, etSearchPromo.getText().toString())) {
                        promoArrayList.add(promoArrayListFull.get(i));
                    }
                }

                promoAdapter.notifyDataSetChanged();

                // The empty-state panel is shown exactly when no row is displayed, whether because
                // nothing matched or nothing was loaded.
                if (promoArrayList.size() == 0) {
                    rlNoData.setVisibility(View.VISIBLE);
                } else {
                    rlNoData.setVisibility(View.GONE);
                }
            }
        });

        // Called only after the adapter and lists exist, since the callback fills those lists and
        // notifies the adapter.
        load();

        llBack.setOnClickListener(this::onBackButtonClick);
        btnBack.setOnClickListener(this::onBackButtonClick);
        ivAdd.setOnClickListener(this::onAddButtonClick);
    }

    private void onBackButtonClick(View view) {
        // Simulates a hardware back press by sending a key-down then a key-up event, so the
        // activity handles it like its normal back navigation.
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onAddButtonClick(View view) {
        MasterPromoCrudFragment fragment = new MasterPromoCrudFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mode", "add");
        fragment.setArguments(bundle);
        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "CrudMasterPromo");
    }

    private void load() {
        Promo.select(activity, "1", true, new Promo.CallbackSelect() {
            @Override
            public void success(JSONArray data) {
                // Both lists are reset so a repeated load does not duplicate rows; any text
                // already in the search box is not reapplied, so the list shows every promo after
                // loading.
                promoArrayList.clear();
                promoArrayListFull.clear();

                for (int i = 0; i < data.length(); i++) {
                    try {
                        // Each element is parsed twice so the two lists hold separate Promo
                        // objects for the same record; an element that fails to parse is logged
                        // and skipped.
                        promoArrayList.add(new Promo(data.getJSONObject(i)));
                        promoArrayListFull.add(new Promo(data.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                promoAdapter.notifyDataSetChanged();

                if (promoArrayList.size() == 0) {
                    rlNoData.setVisibility(View.VISIBLE);
                } else {
                    rlNoData.setVisibility(View.GONE);
                }
            }

            @Override
            public void error() {}

            @Override
            public void noCredential() {
                // A credential failure hands control to Business.logout with the activity's
                // fragment manager.
                Business.logout(fragmentManager);
            }
        });
    }
}
