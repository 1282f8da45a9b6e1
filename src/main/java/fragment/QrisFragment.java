/*
 * Lists recent QRIS payment requests, filters them by search text and creates new ones. loadData
 * fetches rows through Qris.selectComplete50 into two lists: arrayListFull keeps every row, and
 * arrayList is the filtered subset the adapter shows. The search watcher rebuilds arrayList after
 * each edit. Tapping a row opens its QR in a dialog that can mark it paid or share a payment
 * message. The add button creates a request through Qris.insert, retrying on failure, then shows
 * the new QR and reloads the list.
 */
package fragment;

import adapter.QrisAdapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Qris;

import dialog.QrisDialog;
import dialog.QrisNewDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrisFragment extends BaseFragment {

    private FragmentManager fragmentManager;
    private Context context;
    private Activity activity;

    private EditText etSearch;
    private View rlNoData;

    /**
     * This list is handed to the adapter by reference and is assigned only once. Rows are changed
     * in place, followed by notifyDataSetChanged.
     */
    private ArrayList<Qris> arrayList;
    /**
     * Holds every row from the last load. The search filter copies matching entries from here into
     * arrayList.
     */
    private ArrayList<Qris> arrayListFull;

    private QrisAdapter adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_master_category, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText("QRIS");

        View btBack = view.findViewById(R.id.bt_back);
        ImageView ivAdd = view.findViewById(R.id.iv_add);
        etSearch = view.findViewById(R.id.et_search);
        rlNoData = view.findViewById(R.id.rl_no_data);
        RecyclerView rvData = view.findViewById(R.id.rv_category);

        arrayList = new ArrayList<>();
        arrayListFull = new ArrayList<>();

        rvData.setLayoutManager(new LinearLayoutManager(context));
        adapter = new QrisAdapter(context);
        adapter.setArrayList(arrayList);
        rvData.setAdapter(adapter);

        // position indexes arrayList, the filtered list the adapter shows, not arrayListFull.
        adapter.setOnClickListener((v, position) -> {
            // The externalId is split on '-', and its third part is used as the request code in
            // the dialog and in the shared link. The externalId therefore needs at least three
            // parts.
            String[] externalIdParts = arrayList.get(position).externalId.split("-");
            QrisDialog dialog = new QrisDialog(activity, externalIdParts[2], arrayList.get(position).qr, "QRIS", String.valueOf(arrayList.get(position).amount), true);
            dialog.setDialogResult(result -> {
                // Result 1 marks the request paid with the current time. loadData builds separate
                // Qris objects for the two lists, so the entry in arrayListFull with the same
                // externalId is updated too. This keeps the mark when the filter is rebuilt.
                if (result == 1) {
                    arrayList.get(position).paid = "1";
                    arrayList.get(position).datePaid = Global.getCurrentDate(Global.DATETIME_DATABASE);

                    for (int i = 0; i < arrayListFull.size(); i++) {
                        if (arrayListFull.get(i).externalId.equals(arrayList.get(position).externalId)) {
                            arrayListFull.get(i).paid = "1";
                            arrayListFull.get(i).datePaid = Global.getCurrentDate(Global.DATETIME_DATABASE);
                        }
                    }

                    adapter.notifyDataSetChanged();
                } else if (result == 2) {
                    // send message
                    try {
                        Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));

                        // With no customer name, the greeting carries no name and the link carries
                        // no phone number.
                        if (arrayList.get(position).customerName.equals("")) {
                            String message = "Halo! Kamu telah diminta untuk membayar sejumlah dana oleh " + business.businessName + ".\nKlik link berikut ini untuk mengirim dana:\n\nhttps://pay.example/qr/" + externalIdParts[2] + "\n\nJika tidak silahkan abaikan pesan ini";
                            Global.openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?text=" + Uri.encode(message));
                        } else {
                            String phone = arrayList.get(position).customerPhone;
                            if (!phone.equals("")) {
                                // Normalizes the number to a leading 62. "0812" becomes "812" and
                                // then "62812". "62812" loses its 62 and gets it back. "+62812"
                                // passes the first two checks, loses "+62" and also ends as
                                // "62812". An empty phone stays empty.
                                if (phone.startsWith("0")) phone = phone.substring(1);
                                if (phone.length() >= 2 && phone.startsWith("62")) phone = phone.substring(2);
                                if (phone.length() >= 3 && phone.startsWith("+62")) phone = phone.substring(3);
                                phone = "62" + phone;
                            }

                            String message = "Halo " + arrayList.get(position).customerName + "! Kamu telah diminta untuk membayar sejumlah dana oleh " + business.businessName + ".\nKlik link berikut ini untuk mengirim dana:\n\nhttps://pay.example/qr/" + externalIdParts[2] + "\n\nJika tidak silahkan abaikan pesan ini";
                            Global.openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Uri.encode(message));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The dialog cannot be cancelled; it closes only through its own result.
            dialog.setCancelable(false);
            dialog.show();
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                arrayList.clear();

                for (int i = 0; i < arrayListFull.size(); i++) {
                    if (Global.contains(arrayListFull.get(i).externalId, etSearch.getText().toString()) || Global.contains(arrayListFull.get(i).notes, etSearch.getText().toString())) {
                        arrayList.add(arrayListFull.get(i));
                    }
                }

                adapter.notifyDataSetChanged();

                if (arrayList.size() == 0) rlNoData.setVisibility(View.VISIBLE);
                else rlNoData.setVisibility(View.GONE);
            }
        });

        // Load Data
        loadData();

        // Control
        btBack.setOnClickListener(v -> onBackButtonClick(v));
        ivAdd.setOnClickListener(v -> onAddButtonClick(v));
    }

    private void onBackButtonClick(View view) {
        activity.dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * A successful dialog result builds the offline code from the first 12 characters of
     * Global.hashToMD5, computed over the business code followed by the current date-time. The
     * retry counter is reset before the first attempt.
     */
    private void onAddButtonClick(View view) {
        QrisNewDialog dialog = new QrisNewDialog(activity);
        dialog.setDialogResult((result, total, notes, customerName, customerPhone) -> {
            if (result) {
                try {
                    Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                    String codeOffline = Global.hashToMD5(business.code + Global.getCurrentDate(Global.DATETIME_NOSPACE)).substring(0, 12);

                    tryMaybank = 0;
                    showMaybank(business, codeOffline, total, notes, customerName, customerPhone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Counts the failed Qris.insert attempts for the request being created. onAddButtonClick
     * resets it to 0.
     */
    private int tryMaybank = 0;
    /**
     * Sends the request with the locally built code, so the dialog and the shared link use that
     * same code. On success the list reloads, and the QR string returned by the callback is shown.
     */
    private void showMaybank(Business business, final String codeOffline, String total, String notes, String customerName, String customePhone) {
        Qris.insert(activity, codeOffline, total, notes, "1", customerName, customePhone, new Qris.Callback() {
            @Override
            public void success(String qr) {
                loadData();

                QrisDialog dialog = new QrisDialog(activity, codeOffline, qr, "QRIS", total, true);
                dialog.setDialogResult(result -> {
                    // Result 1 reloads the whole list from the server rather than editing a row in
                    // place.
                    if (result == 1) {
                        loadData();
                    } else if (result == 2) {
                        // send message
                        String phone = customePhone;
                        // Uses the same phone normalization as the row dialog, ending with a
                        // leading 62. Here the message is always addressed with customerName, and
                        // the phone is always added to the link.
                        if (!phone.equals("")) {
                            if (phone.startsWith("0")) phone = phone.substring(1);
                            if (phone.length() >= 2 && phone.startsWith("62")) phone = phone.substring(2);
                            if (phone.length() >= 3 && phone.startsWith("+62")) phone = phone.substring(3);
                            phone = "62" + phone;
                        }

                        String message = "Halo " + customerName + "! Kamu telah diminta untuk membayar sejumlah dana oleh " + business.businessName + ".\nKlik link berikut ini untuk mengirim dana:\n\nhttps://pay.example/qr/" + codeOffline + "\n\nJika tidak silahkan abaikan pesan ini";
                        Global.openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Uri.encode(message));
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void error() {
                // Starting from 0, failures one to three each retry. The fourth failure brings the
                // counter to 4 and shows the snackbar, so insert is called at most four times.
                tryMaybank++;
                // When the attempts run out the failure is shown to the user.
                if (tryMaybank <= 3) showMaybank(business, codeOffline, total, notes, customerName, customePhone);
                else Global.showSnackbar(getView(), "Connect Failed");
            }
        });
    }

    /**
     * Replaces the contents of both lists with the rows from the server. Each row is parsed twice,
     * giving each list its own Qris objects, and a row that fails to parse is left out.
     */
    private void loadData() {
        Qris.selectComplete50(activity, true, new Qris.CallbackSelect() {
            @Override
            public void success(JSONArray jsonArray) {
                arrayList.clear();
                arrayListFull.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        arrayList.add(new Qris(jsonArray.getJSONObject(i)));
                        arrayListFull.add(new Qris(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                adapter.notifyDataSetChanged();

                if (arrayList.size() == 0) rlNoData.setVisibility(View.VISIBLE);
                else rlNoData.setVisibility(View.GONE);
                // Runs the search filter again, so a typed query still applies to the new list.
                etSearch.setText(etSearch.getText());
            }

            // A lost credential logs the user out through the fragment manager; an error leaves
            // the current lists on screen.
            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }

            @Override
            public void error() {
            }
        });
    }
}
