/*
 * Lists the user's subscriptions and lets one be paid through a QRIS dialog. loadSubscribe fetches
 * the list on every onResume; it also asks for the business detail and logs out when credentials
 * are missing. subscribeArrayList is handed to SubscribeAdapter once and after that only changed
 * in place. Each refresh, and each local update after a paid dialog, therefore only needs
 * notifyDataSetChanged.
 */
package fragment;

import adapter.SubscribeAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Subscribe;

import dialog.QrisDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class SubscriptionListFragment extends BaseFragment {

    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;
    
    private RelativeLayout rlNoData;
    private SubscribeAdapter subscribeAdapter;
    /**
     * Same instance the adapter holds; replacing it instead of clearing it would leave the
     * RecyclerView on stale rows.
     */
    private ArrayList<Subscribe> subscribeArrayList;
    
    public SubscriptionListFragment() {
        //EMPTY
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscription_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        Button btnBack = view.findViewById(R.id.bt_back);
        rlNoData = view.findViewById(R.id.rl_no_data);

        RecyclerView rvSubscribe = view.findViewById(R.id.rvSubscribe);
        subscribeArrayList = new ArrayList<>();
        rvSubscribe.setLayoutManager(new LinearLayoutManager(context));
        subscribeAdapter = new SubscribeAdapter(context);
        subscribeAdapter.setSubscribeArrayList(subscribeArrayList);
        // The list is attached before the adapter is set, so the first layout has a backing list,
        // which stays empty until loadSubscribe returns.
        rvSubscribe.setAdapter(subscribeAdapter);
        // Only taps on the URL view open the payment dialog. The result callback finds the row
        // again by its external id, since a reload on resume may have rebuilt the list meanwhile.
        subscribeAdapter.setOnClickListener((result, position) -> {
            if (result.getId() == R.id.tvUrl) {
                String externalId = subscribeArrayList.get(position).externalId;
                QrisDialog qrisDialog = new QrisDialog(activity, externalId, subscribeArrayList.get(position).link,
                        "", "", false, 1);
                // Result 1 means the payment went through
                qrisDialog.setDialogResult(result1 -> {
                    if (result1 == 1) {
                        for (Subscribe subscribe : subscribeArrayList) {
                            if (subscribe.externalId.equals(externalId)) {
                                // Marks every row with this external id as paid locally, without a
                                // reload.
                                subscribe.paid = "1";
                                subscribe.status = "1";
                            }
                        }
                        // Redraws all rows, since the matching position is not tracked.
                        subscribeAdapter.notifyDataSetChanged();
                    }
                });
                qrisDialog.show();
            }
        });

        btnBack.setOnClickListener(this::onBackButtonClick);
        
    }
    
    /**
     * Reloading on each resume means that coming back to this screen, for example from a custom
     * tab, shows the latest list.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadSubscribe();
    }
    
    /**
     * Back key down then up, which the activity handles as a normal back press.
     */
    private void onBackButtonClick(View view) {
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
    
    private void loadSubscribe() {
        // Only the missing-credential case does anything here, by logging out; success and error
        // are ignored.
        Business.detail(activity, true, new Business.Callback() {
            @Override
            public void success() {
                //EMPTY
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }

            @Override
            public void error() {
                //EMPTY
            }
        });

        // Each load clears and refills the shared list, and entries that fail to parse are printed
        // and skipped. rlNoData shows only when nothing was added, so a response whose entries all
        // fail to parse also shows it.
        Subscribe.select(activity, true, new Subscribe.CallbackSelect() {
            @Override
            public void success(JSONArray subscribe) {
                subscribeArrayList.clear();
                for (int i = 0; i < subscribe.length(); i++) {
                    try {
                        Subscribe item = new Subscribe(subscribe.getJSONObject(i));
                        subscribeArrayList.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                subscribeAdapter.notifyDataSetChanged();

                if (subscribeArrayList.size()==0) {
                    rlNoData.setVisibility(View.VISIBLE);
                } else {
                    rlNoData.setVisibility(View.GONE);
                }
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }

            @Override
            public void error() {
                //EMPTY
            }
        });
    }
}
