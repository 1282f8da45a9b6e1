/*
 * Loads the online orders that are in process and shows them as a list, with a placeholder when
 * none come back. onViewCreated binds the views, hands the adapter the fragment's own order list
 * and then calls refresh once. refresh empties the list, asks Online.selectProcess for orders, and
 * on success refills that same list, flags each order whose shipping date differs from the order
 * before it, and shows either the list or the placeholder. Tapping a row's detail view opens a
 * ListDialog with that order's item names and quantities. A lost credential logs out through the
 * fragment manager captured in onAttach.
 */
package fragment.online;

import adapter.ReportOnlineAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Online;

import dialog.ListDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class OnlineTransactionProcessFragment extends Fragment {

    /**
     * Host context, activity and fragment manager are captured in onAttach so later callbacks can
     * use them without querying the fragment again.
     */
    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    private Button btSearch;
    private Button btBackinside;
    private RelativeLayout btback;
    private ReportOnlineAdapter reportTransactionAdapter;
    /**
     * The adapter gets this instance once; refresh only clears and refills it and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<Online> reportTransactionArrayList;
    private RecyclerView rvReport;
    private RelativeLayout noData;

    public OnlineTransactionProcessFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        // requireNonNull throws NullPointerException if the fragment has no activity at attach
        // time.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_online, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);
        btback = view.findViewById(R.id.bt_back);
        btBackinside = view.findViewById(R.id.bt_back_inside);
        btSearch = view.findViewById(R.id.bt_search);
        rvReport = view.findViewById(R.id.rv_report);
        noData = view.findViewById(R.id.no_data);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        // The title is built as "<onlineorder> (<onlineorder_process>)" from two string resources.
        tvTitle.setText(context.getString(R.string.onlineorder) + " (" + context.getString(R.string.onlineorder_process) + ")");

        reportTransactionArrayList = new ArrayList<>();
        rvReport.setLayoutManager(new LinearLayoutManager(context));
        reportTransactionAdapter = new ReportOnlineAdapter(context);
        reportTransactionAdapter.setReportTransactionArrayList(reportTransactionArrayList);
        rvReport.setAdapter(reportTransactionAdapter);
        // The listener gets the clicked child view and the row position; only clicks on the
        // tv_detail view open a dialog.
        reportTransactionAdapter.setOnClickListener((view1, pos) -> {

            if (view1.getId() == R.id.tv_detail) {
                ArrayList<String> arrayListName = new ArrayList<>();
                ArrayList<String> arrayListQty = new ArrayList<>();
                // Names and quantities go into two parallel lists, so index i in both refers to
                // the same detail line; an order with no detail lines gives two empty lists.
                for (int i = 0; i < reportTransactionArrayList.get(pos).detail.size(); i++) {
                    arrayListName.add(reportTransactionArrayList.get(pos).detail.get(i).itemName);
                    arrayListQty.add(reportTransactionArrayList.get(pos).detail.get(i).itemQty);
                }
                ListDialog listDialog = new ListDialog(activity, arrayListName, arrayListQty);
                listDialog.show();
            }
        });

        // Both back controls share one handler.
        btback.setOnClickListener(this::onBackButtonClick);
        btBackinside.setOnClickListener(this::onBackButtonClick);
        refresh();
    }

    /**
     * Sends a back key down and then up to the activity, so the press is handled like the hardware
     * back key.
     */
    private void onBackButtonClick(View view) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Clearing and notifying first blanks the list while the request runs; the success callback
     * clears again so the results replace the rows instead of adding to them.
     */
    private void refresh() {
        reportTransactionArrayList.clear();
        reportTransactionAdapter.notifyDataSetChanged();

        Online.selectProcess(activity, true, new Online.CallbackSelect() {
            @Override
            public void success(JSONArray online) {
                try {
                    reportTransactionArrayList.clear();

                    // Only a change from the immediately preceding order sets firstDate. Example:
                    // shipping dates D1, D1, D2, D1 give false on the second, true on D2 and true
                    // again on the last D1.
                    String tmpDate = "";
                    for (int i = 0; i < online.length(); i++) {
                        Online order = new Online(online.getJSONObject(i));
                        if (!tmpDate.equals(order.dateShipping)) {
                            tmpDate = order.dateShipping;
                            order.firstDate = true;
                        }
                        reportTransactionArrayList.add(order);
                    }
                    reportTransactionAdapter.notifyDataSetChanged();

                    // Visibility follows the number of JSON entries received, not the size of the
                    // list.
                    if (online.length() > 0)
                    {
                        rvReport.setVisibility(View.VISIBLE);
                        noData.setVisibility(View.GONE);
                    } else {
                        rvReport.setVisibility(View.GONE);
                        noData.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    // A parse failure skips the notify and visibility update, and any rows already
                    // added stay in the list.
                    e.printStackTrace();
                }
            }

            @Override
            public void noCredential() {
                // A missing credential logs the user out through the fragment manager.
                Business.logout(fragmentManager);
            }

            // On error nothing changes, and the list stays as cleared at the start of refresh.
            @Override
            public void error() {

            }
        });
    }
}
