package fragment.online;

import adapter.ReportTransactionPendingAdapter;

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
import api.Customer;
import api.Item;
import api.Sales;

import com.google.gson.Gson;

import dialog.ListDialog;
import dialog.QuestionDialog;

import fragment.transaction.TransactionConfirmFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists pending cash orders. An order's lines can be viewed, a long press deletes the order, and
 * "done" loads it into the PENDING_* keys and opens TransactionConfirmFragment to take the payment.
 */
public class OnlineTransactionPendingFragment extends Fragment {

    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    private ReportTransactionPendingAdapter reportTransactionAdapter;
    private ArrayList<Sales> reportTransactionArrayList;
    private RecyclerView rvReport;

    private RelativeLayout btback, noData;
    private Button btBackinside;

    public OnlineTransactionPendingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        // Taken here because onAttach runs before onViewCreated, so every listener and callback
        // below finds the manager already set. A fragment attached without an activity throws
        // here.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_online, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        btback = view.findViewById(R.id.bt_back);
        btBackinside = view.findViewById(R.id.bt_back_inside);
        rvReport = view.findViewById(R.id.rv_report);
        noData = view.findViewById(R.id.no_data);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(context.getString(R.string.onlineorder) + " (" + context.getString(R.string.adp_onlineorder_pending) + ")");

        reportTransactionArrayList = new ArrayList<>();

        rvReport.setLayoutManager(new LinearLayoutManager(context));

        reportTransactionAdapter = new ReportTransactionPendingAdapter(context);
        // The adapter keeps this list instance; refresh() clears and refills it in place.
        reportTransactionAdapter.setReportTransactionArrayList(reportTransactionArrayList);
        reportTransactionAdapter.setOnClickListener((v, position) -> {
            // The detail icon and the done text share this listener and are told apart by id.
            if (v.getId() == R.id.iv_detail) {
                ArrayList<String> arrName = new ArrayList<>();
                ArrayList<String> arrQty = new ArrayList<>();

                // Names and quantities go into two lists of the same length. Index i in both lists
                // is the same order line.
                for (int i = 0; i < reportTransactionArrayList.get(position).detail.size(); i++) {
                    arrName.add(reportTransactionArrayList.get(position).detail.get(i).itemName);
                    arrQty.add(reportTransactionArrayList.get(position).detail.get(i).qty);
                }

                ListDialog listDialog = new ListDialog(activity, arrName, arrQty);
                listDialog.show();
            } else if (v.getId() == R.id.tv_done) {
                confirm(reportTransactionArrayList.get(position));
            }
        });
        reportTransactionAdapter.setOnLongClickListener((v, position) -> {
            // The order is deleted only after the user confirms.
            QuestionDialog questionDialog = new QuestionDialog(activity, context.getString(R.string.delete), context.getString(R.string.adp_onlineorder_pending_delete));
            questionDialog.setDialogResult(result -> {
                if (result) {
                    Sales.delete(activity, reportTransactionArrayList.get(position).code, true, new Sales.Callback() {
                        @Override
                        public void success() {
                            // The list is reloaded from the server after the delete instead of the
                            // row being removed locally.
                            refresh();
                        }

                        @Override
                        public void noCredential() {
                            // A missing credential ends the session instead of deleting.
                            Business.logout(fragmentManager);
                        }
                    });
                }
            });
            questionDialog.show();
        });

        rvReport.setAdapter(reportTransactionAdapter);

        btback.setOnClickListener(this::onBackButtonClick);
        btBackinside.setOnClickListener(this::onBackButtonClick);
        refresh();
    }

    private void onBackButtonClick(View v) {
        // Both a down and an up event are sent, because the activity acts on back only at the up
        // event and only after a matching down.
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Stores the order under the PENDING_* keys in the shapes TransactionConfirmFragment and
     * SuccessFragment read, then opens the confirmation screen. PENDING_CODE is the sale code sent
     * to v1/sales/pending_confirm.
     */
    private void confirm(Sales sales) {
        try {
            // Customer has only a JSON constructor, so the order's customer fields are put into
            // one; the stored value is the Gson form, as for TRANSACTION_CUSTOMER.
            JSONObject customerJson = new JSONObject();
            customerJson.put("code", sales.customerCode);
            customerJson.put("name", sales.customerName);
            customerJson.put("phone", sales.customerPhone);
            Customer customer = new Customer(customerJson);

            // The order's lines become cart items as in ReportTransactionFragment: the sold price,
            // no item discount, and qty as _orderQty (qty must be an integer string).
            ArrayList<Item> items = new ArrayList<>();
            for (Sales.SalesDetail detail : sales.detail) {
                Item item = new Item(
                        detail.itemCode,
                        detail.itemName,
                        "",
                        "",
                        "",
                        detail.price,
                        "0",
                        "",
                        "",
                        detail.note,
                        new ArrayList<>()
                );
                item._orderQty = Integer.parseInt(detail.qty);
                items.add(item);
            }

            // cost_shipping is "" when absent; the confirmation screen parses PENDING_COST as an
            // integer, so an empty cost is stored as "0".
            String cost = sales.costShipping.equals("") ? "0" : sales.costShipping;

            // Every value is built before the first write, so a failure above leaves all PENDING_*
            // keys as they were.
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CUSTOMER, new Gson().toJson(customer));
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CART, new Gson().toJson(items));
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_COST, cost);
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_DATE, sales.date);
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CODE_OFFLINE, sales.codeOffline);
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CODE, sales.code);
            // A pending order carries no promo code, so no promo is preselected; the cashier can
            // still choose one on the confirmation screen.
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_PROMO_CODE, "");

            // The confirmation screen goes on the back stack, so back returns here. The view is
            // then created again and onViewCreated reloads the list.
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new TransactionConfirmFragment(), "TransactionConfirmFragment");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the list before the request, so stale rows are not shown while it loads.
     */
    void refresh() {
        reportTransactionArrayList.clear();
        reportTransactionAdapter.notifyDataSetChanged();
        Sales.selectPending(activity, true, new Sales.CallbackSelect() {
            @Override
            public void success(JSONArray jsonArray) {
                try {
                    // Cleared again because a second refresh can start before this response
                    // arrives, for example after a delete. Without this, the rows of both
                    // responses would end up in the list.
                    reportTransactionArrayList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        reportTransactionArrayList.add(new Sales(jsonArray.getJSONObject(i)));
                    }

                    reportTransactionAdapter.notifyDataSetChanged();

                    // Visibility follows the size of the response, so zero rows show the no-data
                    // view.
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
            public void noCredential() {
                // A missing credential ends the session instead of showing the list.
                Business.logout(fragmentManager);
            }

            @Override
            public void error() {
                // The list was already emptied when the request started, so an error shows the
                // no-data view over an empty list.
                rvReport.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
            }
        });
    }
}
