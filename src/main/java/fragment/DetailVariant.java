/*
 * Edits the list of variants (name and price pairs) for one item and sends it to the server. In
 * "update" mode it rebuilds the list from an Item passed as JSON in the "instance" argument; in
 * "insert" mode it starts empty and takes the item code from the "code" argument. The spinner
 * position becomes the variant type, and position 0 hides the inputs and the list. Adding or
 * deleting entries only changes the local list and reveals the update button. That button sends
 * code, type and list through Item.updatevariant and, on success, replaces the container with
 * MasterItemFragment.
 */
package fragment;

import adapter.AddVariantAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Item;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import fragment.master.MasterItemFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

public class DetailVariant extends Fragment {
    private Activity activity;
    private Context context;
    private Bundle bundle;
    private FragmentManager fragmentManager;

    /**
     * variant_type holds the spinner position as a string and is assigned only in the spinner
     * listener; status_add_variant holds the "mode" argument.
     */
    private String item_code, variant_type, status_add_variant;

    private TextInputEditText EtVariantPrice, EtVariantName;
    private TextInputLayout tilVariantName, tilVariantPrice;
    private RecyclerView rvVariant;
    private ArrayList<Item.dataVariant> listvariantnameprice;
    private Spinner spVariant;
    private Button btBack, btnAddVariant, btnUpdate;
    private LinearLayout wrappernameprice, LyDelete;

    /**
     * Result of the latest validation in the add button handler; it is written there before it is
     * read, so its initial null is never unboxed.
     */
    private Boolean statusvariant;

    private AddVariantAdapter addVariantAdapterArrayAdapter;
    private Item item;

    /**
     * Caches context, activity, arguments and fragment manager so the click handlers and server
     * callbacks can use them later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        this.bundle = getArguments();
        // requireNonNull fails fast if the fragment is not attached to an activity.
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_variant, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        btBack = view.findViewById(R.id.bt_back);
        EtVariantPrice = view.findViewById(R.id.EtVariantPrice);
        EtVariantName = view.findViewById(R.id.EtVariantName);
        spVariant = view.findViewById(R.id.spVariant);
        btnAddVariant = view.findViewById(R.id.btnaddvariant);
        btnUpdate = view.findViewById(R.id.btnUpdate);
        rvVariant = view.findViewById(R.id.rvVariant);
        LyDelete = view.findViewById(R.id.LyDelete);
        tilVariantName = view.findViewById(R.id.tilVariantName);
        tilVariantPrice = view.findViewById(R.id.tilVariantPrice);
        wrappernameprice = view.findViewById(R.id.wrappernameprice);

        // The arguments must carry "mode": a null bundle or a null value fails with a
        // NullPointerException at the equals checks below.
        status_add_variant = bundle.getString("mode");

        listvariantnameprice = new ArrayList<>();
        addVariantAdapterArrayAdapter = new AddVariantAdapter(context);
        rvVariant.setLayoutManager(new LinearLayoutManager(context));
        // Later edits change listvariantnameprice in place and only call notifyDataSetChanged;
        // setArrayList is never called again.
        addVariantAdapterArrayAdapter.setArrayList(listvariantnameprice);
        rvVariant.setAdapter(addVariantAdapterArrayAdapter);
        // A tap on an entry's delete area removes that position and shows the update button, so
        // the removal can be saved.
        addVariantAdapterArrayAdapter.setOnClickListener((view1, position) -> {
            if (view1.getId() == R.id.LyDelete) {
                listvariantnameprice.remove(position);
                addVariantAdapterArrayAdapter.notifyDataSetChanged();
                btnUpdate.setVisibility(View.VISIBLE);
            }
        });

        // Price input gets the shared decimal watcher, and every price read from the field passes
        // through Global.unformatNumber before it is stored.
        EtVariantPrice.addTextChangedListener(new Global.decimalWatcher(context, EtVariantPrice));

        if (status_add_variant.equals("update")) {
            // item.type must be a numeric string because it becomes the spinner index; for example
            // "1" selects the second entry, and a non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            item = new Gson().fromJson(bundle.getString("instance"), Item.class);
            item_code = item.code;
            Log.d("Code update: ", item_code);
            spVariant.setSelection(Integer.parseInt(item.type));

            // Each existing variant is copied into the local list with its price unformatted, the
            // same form the add button stores.
            for (int i = 0; i < item.variant.size(); i++) {
                // dataVariant: adalah objek data variant API
                listvariantnameprice.add(new Item.dataVariant(item.variant.get(i).namevariant, Global.unformatNumber(item.variant.get(i).pricevariant)));
            }
        } else if (status_add_variant.equals("insert")) {
            item_code = bundle.getString("code");
            Log.d("Code insert : ", item_code);
        }
        // Redraws the list after update mode may have filled it; in insert mode it stays empty.
        addVariantAdapterArrayAdapter.notifyDataSetChanged();

        btBack.setOnClickListener(this::onBackButtonClick);
        btnAddVariant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are checked so that both errors can show at once. statusvariant ends
                // true only if both fields are filled: name "Large" with an empty price sets true,
                // then false, and nothing is added.
                if (EtVariantName.getText().toString().equals("")) {
                    tilVariantName.setErrorEnabled(true);
                    EtVariantName.setError(getContext().getString(R.string.not_filled));
                    statusvariant = false;
                } else {
                    tilVariantName.setErrorEnabled(false);
                    statusvariant = true;
                }
                if (EtVariantPrice.getText().toString().equals("")) {
                    tilVariantPrice.setErrorEnabled(true);
                    EtVariantPrice.setError(getContext().getString(R.string.not_filled));
                    statusvariant = false;
                } else {
                    tilVariantPrice.setErrorEnabled(false);
                }

                //ADD NAME VARIANT AND PRICE VARIANT INTO ITEM LIST VARIANT NAME AND VARIANT PRICE
                if (statusvariant) {
                    listvariantnameprice.add(new Item.dataVariant(EtVariantName.getText().toString(), Global.unformatNumber(EtVariantPrice.getText().toString())));
                    Global.showToast(context, "Varian baru berhasil ditambahkan sementara.");
                    EtVariantName.setText("");
                    EtVariantPrice.setText("");
                    rvVariant.setAdapter(addVariantAdapterArrayAdapter);
                    addVariantAdapterArrayAdapter.notifyDataSetChanged();

                    if (listvariantnameprice.isEmpty()) {
                        rvVariant.setAdapter(addVariantAdapterArrayAdapter);
                        addVariantAdapterArrayAdapter.notifyDataSetChanged();
                    } else {
                        btnUpdate.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        spVariant.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 means "no variants": the name and price inputs are disabled and the
                // list and input wrapper are hidden. Any other position shows them again.
                variant_type = position + "";
                if (variant_type.equals("0")) {
                    EtVariantName.setEnabled(false);
                    EtVariantPrice.setEnabled(false);
                    wrappernameprice.setVisibility(View.GONE);
                    rvVariant.setVisibility(View.GONE);
                } else {
                    EtVariantName.setEnabled(true);
                    EtVariantPrice.setEnabled(true);
                    wrappernameprice.setVisibility(View.VISIBLE);
                    rvVariant.setVisibility(View.VISIBLE);
                }
                Log.d("Posisi Spinner : ", variant_type.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        btnUpdate.setOnClickListener(this::btnUpdateVariant);
    }

    /**
     * Sends the current list with the selected type. For type "0" the list is cleared first, so
     * the server receives an empty variant list. Both branches navigate to MasterItemFragment on
     * success.
     */
    private void btnUpdateVariant(View view) {
        if (variant_type.equals("0")) {
            listvariantnameprice.clear();
            rvVariant.setAdapter(addVariantAdapterArrayAdapter);
            addVariantAdapterArrayAdapter.notifyDataSetChanged();

            Item.updatevariant(activity, item_code, variant_type, listvariantnameprice, true, new Item.Callback() {
                @Override
                public void success() {
                    // Success replaces the container with the item list under the tag "Success
                    // Adding".
                    Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new MasterItemFragment(), "Success Adding");
                }

                @Override
                public void noCredential() {

                }
            });
        } else {
            Item.updatevariant(activity, item_code, variant_type, listvariantnameprice, true, new Item.Callback() {
                @Override
                public void success() {
                    Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new MasterItemFragment(), "Success Adding");
                }

                @Override
                public void noCredential() {

                }
            });
        }
    }

    /**
     * Simulates a hardware back press by sending a key-down and a key-up to the activity, so the
     * activity's own back handling decides what closes.
     */
    private void onBackButtonClick(View view) {
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
