/*
 * Lists an online shop's new orders, fetched from Online.selectNew, and lets each one be inspected
 * or marked done. onViewCreated binds the views, gives the adapter the shared order list and calls
 * refresh(). refresh() reloads that list and switches between the list and the empty-state view.
 * Clicking an order's detail opens its item names and quantities. The done button asks for
 * confirmation, sends Online.process for that order's code, and refreshes once the call succeeds.
 * Both back buttons leave the screen by sending a back key to the activity.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Online;

import dialog.ListDialog;
import dialog.QuestionDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class OnlineTransactionNewFragment extends Fragment {

    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    /**
     * Reads reportTransactionArrayList, which refresh() fills in place.
     */
    private ReportOnlineAdapter reportTransactionAdapter;
    private ArrayList<Online> reportTransactionArrayList;
    private RecyclerView rvReport;
    private Button btSearch;

    private RelativeLayout btback,noData;
    private Button btBackinside;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_online, container, false);
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        btback = view.findViewById(R.id.bt_back);
        btBackinside = view.findViewById(R.id.bt_back_inside);
        btSearch = view.findViewById(R.id.bt_search);
        rvReport = view.findViewById(R.id.rv_report);
        noData = view.findViewById(R.id.no_data);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(context.getString(R.string.onlineorder));

        reportTransactionArrayList = new ArrayList<>();

        rvReport.setLayoutManager(new LinearLayoutManager(context));

        reportTransactionAdapter = new ReportOnlineAdapter(context);
        reportTransactionAdapter.setReportTransactionArrayList(reportTransactionArrayList);
        // One listener serves the whole row; the clicked view's id picks the action.
        reportTransactionAdapter.setOnClickListener((v, position) -> {
            if (v.getId()== R.id.tv_detail) {
                // Names and quantities are built as two parallel lists, index for index, from the
                // order's detail rows.
                ArrayList<String> arrName = new ArrayList<>();
                ArrayList<String> arrQty = new ArrayList<>();

                for (int i = 0; i < reportTransactionArrayList.get(position).detail.size(); i++) {
                    arrName.add(reportTransactionArrayList.get(position).detail.get(i).itemName);
                    arrQty.add(reportTransactionArrayList.get(position).detail.get(i).itemQty);
                }

                ListDialog listDialog = new ListDialog(activity, arrName, arrQty);
                listDialog.show();
            } else if (v.getId()== R.id.btnDone) {
                // The order is processed only if the user confirms. Success triggers a full
                // refresh, so the finished order is reloaded from the server.
                QuestionDialog questionDialog = new QuestionDialog(activity, "", "Transaksi selesai?");
                questionDialog.setDialogResult(result -> {
                    if (result) {
                        Online.process(activity, reportTransactionArrayList.get(position).code, true, new Online.Callback() {
                            @Override
                            public void success() {
                                refresh();
                            }

                            @Override
                            public void error() {

                            }

                            @Override
                            public void noCredential() {

                            }
                        });
                    }
                });
                questionDialog.show();
            }
        });

        rvReport.setAdapter(reportTransactionAdapter);

        btback.setOnClickListener(this::onBackButtonClick);
        btBackinside.setOnClickListener(this::onBackButtonClick);
        refresh();
    }

    private void onBackButtonClick(View v) {
        // Leaving the screen is done by sending a back key down/up pair to the activity.
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    void refresh() {
        // Clearing before the request empties the list on screen while the new data loads.
        reportTransactionArrayList.clear();
        reportTransactionAdapter.notifyDataSetChanged();
        Online.selectNew(activity, true, new Online.CallbackSelect() {
            @Override
            public void success(JSONArray jsonArray) {
                try {
                    // Clearing again inside the callback means overlapping refreshes each replace
                    // the list rather than append to it.
                    reportTransactionArrayList.clear();

                    String lastDate = "";
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        Online reportTransaction = new Online(jsonArray.getJSONObject(i));
                        // Marks the first row of each run of equal shipping dates, so dates A, A,
                        // B, A flag rows 0, 2 and 3. Grouping therefore assumes the server returns
                        // orders already ordered by date.
                        if (!lastDate.equals(reportTransaction.dateShipping)) {
                            lastDate = reportTransaction.dateShipping;
                            reportTransaction.firstDate = true;
                        }
                        reportTransactionArrayList.add(reportTransaction);
                    }

                    reportTransactionAdapter.notifyDataSetChanged();

                    // An empty response shows the no-data view instead of the list.
                    if (jsonArray.length() > 0) {
                        rvReport.setVisibility(View.VISIBLE);
                        noData.setVisibility(View.GONE);
                    } else {
                        rvReport.setVisibility(View.GONE);
                        noData.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error() {
                // A failed load hides the list, so the empty-state view is shown.
                rvReport.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }
}
