/*
 * Lists the business's payment methods with an on/off switch for each and saves the chosen set. On
 * view creation it fetches the feature flags and then the full payment method list. That fills a
 * list shown by the adapter and a parallel list holding each row's starting state. Each switch tap
 * flips the row's existing flag and calls checkChanges, which shows the save card only while some
 * flag differs from its starting value. Saving sends the codes of all switched-on methods, caches
 * the reloaded active methods in shared preferences and leaves the screen through a simulated back
 * press.
 */
package fragment.master;

import adapter.SystemPaymentAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Feature;
import api.Paymentmethod;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class MasterPaymentFragment extends Fragment {
    /**
     * Captured in onAttach and used by the api calls and the back-key dispatches below.
     */
    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Rows shown by the adapter; each row's existing field is the live switch state that
     * onSaveClick reads.
     */
    private ArrayList<Paymentmethod> paymentArrayList;
    /**
     * Starting existing value of each kept row, appended in the same order as paymentArrayList so
     * index i of both lists names the same method; checkChanges relies on that alignment.
     */
    private ArrayList<String> paymentArrayListExisting;
    private SystemPaymentAdapter systemPaymentAdapter;

    /**
     * Save card, meant to be visible only while at least one switch differs from its starting
     * state.
     */
    private CardView cvChanges;

    @Override
    public void onAttach(@NonNull Context _context) {
        super.onAttach(_context);

        context = _context;

        activity = getActivity();
        // Kept for Business.logout, which every noCredential callback here calls.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        // RESOURCE
        LinearLayout btBack = view.findViewById(R.id.bt_back);
        Button btBackInside = view.findViewById(R.id.bt_back_inside);
        RecyclerView recyclerView = view.findViewById(R.id.rv_payment);
        cvChanges = view.findViewById(R.id.cv_changes);

        paymentArrayList = new ArrayList<>();
        paymentArrayListExisting = new ArrayList<>();

        // The feature call comes first because its qris field decides whether the method with code
        // "11" is listed at all.
        Feature.select(activity, true, new Feature.CallbackSelect() {
            @Override
            public void success(Feature feature) {
                Paymentmethod.selectComplete(activity, true, new Paymentmethod.CallbackSelect() {
                    @Override
                    public void success(JSONArray paymentmethods) {
                        // Emptied before refilling so a repeated success does not duplicate rows.
                        paymentArrayList.clear();
                        for (int i = 0; i < paymentmethods.length(); i++) {
                            try {
                                Paymentmethod paymentmethod = new Paymentmethod(paymentmethods.getJSONObject(i));

                                // Code "11" is kept only when feature.qris is "1", and every other
                                // code is kept. A row that fails to parse is logged and skipped,
                                // so neither list gets an entry for it.
                                if (paymentmethod.code.equals("11")) {
                                    if (feature.qris.equals("1")) {
                                        paymentArrayList.add(paymentmethod);
                                        paymentArrayListExisting.add(paymentmethod.existing);
                                    }
                                } else {
                                    paymentArrayList.add(paymentmethod);
                                    paymentArrayListExisting.add(paymentmethod.existing);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The callback fills paymentArrayList, which was handed to this adapter
                        // below, and then asks it to redraw.
                        systemPaymentAdapter.notifyDataSetChanged();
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

            @Override
            public void error() {

            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });

        // INIT
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        systemPaymentAdapter = new SystemPaymentAdapter(context);
        systemPaymentAdapter.setSystemPaymentArrayList(paymentArrayList);
        recyclerView.setAdapter(systemPaymentAdapter);

        // CLICK ROW
        systemPaymentAdapter.setOnClickListener(new SystemPaymentAdapter.onClickListener() {
            @Override
            public void itemClick(View v, int position) {
            }

            @Override
            public void switchClick(View v, int position) {
                Switch aSwitch = (Switch) v;

                // A method with code "1" cannot be turned off: the tap shows a toast, its flag is
                // set back to "1" and the switch is re-checked, undoing the tap.
                if (paymentArrayList.get(position).code.equals("1")) {
                    Global.showToast(context, "Cash tidak dapat dimatikan");

                    paymentArrayList.get(position).existing = "1";
                    aSwitch.setChecked(true);
                } else {
                    // Any other row flips between "0" and "1"; any existing value other than "0"
                    // counts as on and becomes "0".
                    if (paymentArrayList.get(position).existing.equals("0")) {
                        paymentArrayList.get(position).existing = "1";
                        aSwitch.setChecked(true);
                    } else {
                        paymentArrayList.get(position).existing = "0";
                        aSwitch.setChecked(false);
                    }
                }

                // Re-evaluated after every tap so the save card hides again if the user switches a
                // row back to its starting state.
                checkChanges();
            }
        });

        // CLICK
        btBack.setOnClickListener(this::onBackButtonClick);
        btBackInside.setOnClickListener(this::onBackButtonClick);
        cvChanges.setOnClickListener(this::onSaveClick);
    }

    private void onBackButtonClick(View view) {
        // A down and up pair of back key events lets the host activity handle it as an ordinary
        // back press.
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onSaveClick(View view) {
        // Collects the code of every row whose flag is not "0"; rows switched off are left out of
        // the request.
        ArrayList<String> toggleOn = new ArrayList<>();

        for (int i = 0; i < paymentArrayList.size(); i++) {
            if (!paymentArrayList.get(i).existing.equals("0")) {
                toggleOn.add(paymentArrayList.get(i).code);
            }
        }

        Paymentmethod.toggleOn(activity, toggleOn, true, new Paymentmethod.Callback() {
            @Override
            public void success() {
                // After the toggle succeeds, the active method list is fetched again and cached
                // under the PAYMENTMETHOD key before leaving with the same back-key pair as
                // onBackButtonClick.
                Paymentmethod.select(activity, true, new Paymentmethod.CallbackSelect() {
                    @Override
                    public void success(JSONArray paymentmethods) {
                        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PAYMENTMETHOD, paymentmethods.toString());

                        Global.hideLoading();

                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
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

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

    private void checkChanges() {
        boolean changed = false;
        // Stops at the first row whose flag differs from its snapshot by pushing i to the size,
        // which ends the loop. For example, with snapshots "1","0" and current flags "1","1", row
        // 1 differs and changed becomes true.
        for (int i = 0; i < paymentArrayList.size(); i++) {
            if (!paymentArrayList.get(i).existing.equals(paymentArrayListExisting.get(i))) {
                i = paymentArrayList.size();
                changed = true;
            }
        }

        cvChanges.animate().translationY(0f);

        if (changed) {
            // Slides back to rest and fades in; visibility is set straight away so the animation
            // can be seen.
            cvChanges.animate().translationY(0f).alpha(1.0f);
            cvChanges.setVisibility(View.VISIBLE);
        } else {
            // The card slides down by its height plus 50 pixels while fading out, and is hidden
            // once that has run. For a height of 120 it moves 170 pixels.
            cvChanges.animate().translationY(cvChanges.getHeight() + 50).alpha(0.0f).withEndAction(() -> cvChanges.setVisibility(View.GONE));
        }
    }
}
