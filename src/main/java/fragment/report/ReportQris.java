/*
 * Shows QRIS payment records for a date range, fetched through Qris.select, and lets the user
 * filter them by text, mark one paid, share a payment link over WhatsApp and create new ones
 * through Qris.insert. onViewCreated binds the views and listeners, then calls refresh. refresh
 * fills two lists with the same Qris objects: arrayListFull keeps every fetched row, and
 * reportQrisArrayList, which the adapter holds, keeps the rows on screen. Typing in the search box
 * rebuilds the shown list from the full one, while the date dialog and the create flow change the
 * range or the data and call refresh again. Creating an entry runs onAddButtonClick, then
 * showMaybank, which retries the insert on error using the shared tryMaybank counter.
 */
package fragment.report;

import adapter.ReportQrisAdapter;

import android.app.Activity;
import android.app.DatePickerDialog;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Qris;

import dialog.QrisDatePickerDialog;
import dialog.QrisDialog;
import dialog.QrisNewDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static id.alrotix.crm.Global.DATETIME_DATE_DATABASE;
import static id.alrotix.crm.Global.DATETIME_DATE_SHOW;
import static id.alrotix.crm.Global.contains;
import static id.alrotix.crm.Global.formatDate;
import static id.alrotix.crm.Global.getShared;
import static id.alrotix.crm.Global.openUrlInChromeCustomTab;
import static id.alrotix.crm.Global.sharedPreferences;

public class ReportQris extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, for
     * example after a configuration change.
     */
    public ReportQris() {
    }

    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;

    private RelativeLayout btBack, rlNoData;
    private Button btBackInside, btSearch;
    private ImageView ivSearch;

    private EditText etDateStart, etDateEnd, etSearch;

    private TextView tvShowDate;

    private DatePickerDialog.OnDateSetListener date;
    private Calendar calDate;
    private SimpleDateFormat sdf;
    private Integer dateType = 0;

    /**
     * Range bounds in the Global.DATETIME_DATE_DATABASE format, passed unchanged to Qris.select
     * and to the date dialog.
     */
    private String dateStart, dateEnd;

    private RecyclerView rvReport;
    /**
     * arrayListFull holds every row from the last successful fetch and is the source for search
     * filtering; reportQrisArrayList is the subset on screen, and both contain the same object
     * references.
     */
    private ArrayList<Qris> reportQrisArrayList, arrayListFull;
    private ReportQrisAdapter reportQrisAdapter;

    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);
        // Context, host activity and its support fragment manager are cached here, so the
        // listeners and the noCredential logout below depend on this running before onViewCreated.
        context = _context;
        activity = getActivity();
        // Throws NullPointerException if the fragment is not attached to an activity at this
        // point.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qris, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        btBack = view.findViewById(R.id.bt_back);
        btBackInside = view.findViewById(R.id.bt_back_inside);
        ImageView ivAdd = view.findViewById(R.id.iv_add);
        ivSearch = view.findViewById(R.id.ivSearch);
        btSearch = view.findViewById(R.id.bt_search);

        rvReport = view.findViewById(R.id.rv_report);

        // Both bounds start at today's date, so the first load covers a single day.
        dateStart = Global.getCurrentDate(Global.DATETIME_DATE_DATABASE);
        dateEnd = Global.getCurrentDate(Global.DATETIME_DATE_DATABASE);

        tvShowDate = view.findViewById(R.id.tvShowDate);
        etSearch = view.findViewById(R.id.et_search);
        rlNoData = view.findViewById(R.id.rl_no_data);

        reportQrisArrayList = new ArrayList<>();
        arrayListFull = new ArrayList<>();
        rvReport.setLayoutManager(new LinearLayoutManager(context));
        reportQrisAdapter = new ReportQrisAdapter(context);
        // The adapter keeps this exact list instance, which is why the code below only clears and
        // refills it.
        reportQrisAdapter.setArrayList(reportQrisArrayList);
        rvReport.setAdapter(reportQrisAdapter);

        reportQrisAdapter.setOnClickListener((vw, position) -> {
            // Takes the third dash-separated part of externalId, e.g. "a-b-c" gives "c". That part
            // is the code shown in the dialog and the one appended to the payment link.
            String[] newExternal = reportQrisArrayList.get(position).externalId.split("-");
            QrisDialog dialog = new QrisDialog(activity, newExternal[2], reportQrisArrayList.get(position).qr, "QRIS", String.valueOf(reportQrisArrayList.get(position).amount), true);
            dialog.setDialogResult((result) -> {
                // Result 1 is the dialog's check action and result 2 its WhatsApp action; any
                // other value does nothing.
                if (result == 1) {
                    // check
                    reportQrisArrayList.get(position).paid = "1";
                    // The paid flag and the time are set only in memory here, and the next refresh
                    // replaces them with whatever the server returns.
                    reportQrisArrayList.get(position).datePaid = Global.getCurrentDate(Global.DATETIME_DATABASE);

                    // Items in reportQrisArrayList are the same objects as in arrayListFull, so
                    // this loop repeats the update on every full-list entry with a matching
                    // externalId, covering duplicates as well.
                    for (int i = 0; i < arrayListFull.size(); i++) {
                        if (arrayListFull.get(i).externalId.equals(reportQrisArrayList.get(position).externalId)) {
                            arrayListFull.get(i).paid = "1";
                            arrayListFull.get(i).datePaid = Global.getCurrentDate(Global.DATETIME_DATABASE);
                        }
                    }

                    // A full-data change notification, so every row showing the same record is
                    // redrawn.
                    reportQrisAdapter.notifyDataSetChanged();

                } else if (result == 2) {
                    // wa
                    try {
                        // The business name in the message comes from the user JSON stored under
                        // SHARED_INDEX.USER; if that text does not parse, the JSONException is
                        // caught below and nothing opens.
                        Business business = new Business(new JSONObject(getShared(sharedPreferences, Global.SHARED_INDEX.USER, "")));
                        // Without a customer name the link carries only the text, with no phone
                        // parameter.
                        if (reportQrisArrayList.get(position).customerName.equals("")) {
                            String msg1 = "Halo! Kamu telah diminta untuk membayar sejumlah dana oleh " + business.businessName + ".";
                            if (!reportQrisArrayList.get(position).notes.equals("")) {
                                msg1 += "\n\nKeterangan:\n" + reportQrisArrayList.get(position).notes;
                            }
                            msg1 += "\n\nKlik link berikut ini untuk mengirim dana:\nhttps://pay.example/qr/" + newExternal[2];
                            msg1 += "\n\nJika tidak silahkan abaikan pesan ini";
                            // The message is URL-encoded, so newlines and special characters in
                            // the notes or the business name reach WhatsApp whole.
                            openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?text=" + Uri.encode(msg1));
                        } else {
                            String phone = reportQrisArrayList.get(position).customerPhone;
                            // normalize to international format with 62 prefix
                            if (!phone.equals("")) {
                                if (phone.startsWith("0")) {
                                    phone = phone.substring(1);
                                }
                                if (phone.length() >= 2 && phone.startsWith("62")) {
                                    phone = phone.substring(2);
                                }
                                if (phone.length() >= 3 && phone.startsWith("+62")) {
                                    phone = phone.substring(3);
                                }
                                phone = "62" + phone;
                            }

                            String msg = "Halo " + reportQrisArrayList.get(position).customerName + "!" + "  Kamu telah diminta untuk membayar sejumlah dana oleh " + business.businessName + ".";
                            if (!reportQrisArrayList.get(position).notes.equals("")) {
                                msg += "\n\nKeterangan:\n" + reportQrisArrayList.get(position).notes;
                            }
                            msg += "\n\nKlik link berikut ini untuk mengirim dana:\nhttps://pay.example/qr/" + newExternal[2];
                            msg += "\n\nJika tidak silahkan abaikan pesan ini";
                            // Unlike the generic branch, this message greets the customer by name
                            // and addresses the chat to the normalized number.
                            openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Uri.encode(msg));
                        }
                    } catch (JSONException e) {
                        // On a parse failure only the stack trace is printed and the dialog result
                        // is dropped.
                        e.printStackTrace();
                    }
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering rebuilds the visible list from arrayListFull on every edit; the
                // adapter holds reportQrisArrayList itself, so it must be cleared and refilled
                // in place, never replaced by a new list.
                reportQrisArrayList.clear();
                // A row is kept when the search text matches either its externalId or its notes,
                // and rows keep their fetch order.
                for (int i = 0; i < arrayListFull.size(); i++) {
                    if (contains(arrayListFull.get(i).externalId, etSearch.getText().toString())
                            || contains(arrayListFull.get(i).notes, etSearch.getText().toString())) {
                        reportQrisArrayList.add(arrayListFull.get(i));
                    }
                }
                reportQrisAdapter.notifyDataSetChanged();
                // The empty-state panel tracks the filtered list, so a search with no matches
                // shows it even when data was fetched.
                if (reportQrisArrayList.size() == 0) {
                    rlNoData.setVisibility(View.VISIBLE);
                } else {
                    rlNoData.setVisibility(View.GONE);
                }
            }
        });

        refresh();

        btBack.setOnClickListener(this::onBackButtonClick);
        btBackInside.setOnClickListener(this::onBackButtonClick);
        ivSearch.setOnClickListener(this::onSearchButtonClick);

        ivAdd.setOnClickListener(this::onAddButtonClick);

        refresh();
    }

    private void onAddButtonClick(View view) {
        QrisNewDialog dialog = new QrisNewDialog(activity);
        dialog.setDialogResult((success, total, notes, customerName, customerPhone) -> {
            if (success) {
                try {
                    Business business = new Business(new JSONObject(getShared(sharedPreferences, Global.SHARED_INDEX.USER, "")));
                    // The new external id is the first 12 characters of Global.hashToMD5 of the
                    // business code joined with the current time in DATETIME_NOSPACE format.
                    String external = Global.hashToMD5(business.code + Global.getCurrentDate(Global.DATETIME_NOSPACE)).substring(0, 12);
                    // Resets the retry counter before each new creation, so failures from an
                    // earlier attempt do not use up this one's retries.
                    tryMaybank = 0;
                    showMaybank(business, external, total, notes, customerName, customerPhone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * tryMaybank counts failed insert attempts for the current creation and is shared by the
     * recursive retries in showMaybank.
     */
    private int tryMaybank = 0;
    void showMaybank(Business business, String codeOffline
            , String total, String notes, String customerName, String customerPhone){
        // Every retry passes the same codeOffline, so all attempts insert under one external id.
        Qris.insert(activity, codeOffline, total, notes, "1", customerName, customerPhone, new Qris.Callback() {
            @Override
            public void success(String data) {
                // Reloads the list so the new record appears behind the QR dialog.
                refresh();
                // The string returned by the insert is passed to QrisDialog in the position the
                // click handler fills with a record's qr field.
                QrisDialog dialog = new QrisDialog(activity, codeOffline, data, "QRIS", total, true);
                dialog.setDialogResult((result) -> {
                    // customerPhone is captured by the lambda and cannot be reassigned, so
                    // normalization works on this local copy.
                    String tmpPhone = customerPhone;
                    if (result == 1) {
                        // check
                        refresh();
                    } else if (result == 2) {
                        // wa
                        // normalize to international format with 62 prefix
                        if (!tmpPhone.equals("")) {
                            if (tmpPhone.startsWith("0")) {
                                tmpPhone = tmpPhone.substring(1);
                            }
                            if (tmpPhone.length() >= 2 && tmpPhone.startsWith("62")) {
                                tmpPhone = tmpPhone.substring(2);
                            }
                            if (tmpPhone.length() >= 3 && tmpPhone.startsWith("+62")) {
                                tmpPhone = tmpPhone.substring(3);
                            }
                            tmpPhone = "62" + tmpPhone;
                        }

                        String msg = "Halo! Kamu telah diminta untuk membayar sejumlah dana oleh " + business.businessName + ".";
                        if (!notes.equals("")) {
                            msg += "\n\nKeterangan:\n" + notes;
                        }
                        msg += "\n\nKlik link berikut ini untuk mengirim dana:\nhttps://pay.example/qr/" + codeOffline;
                        msg += "\n\nJika tidak silahkan abaikan pesan ini";
                        // Always adds the phone parameter, which is empty when no phone was
                        // entered, and the greeting here carries no customer name.
                        openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=" + tmpPhone + "&text=" + Uri.encode(msg));
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void error() {
                // Incremented before the check: values 1 to 3 retry, and the fourth failure stops
                // and is shown.
                tryMaybank++;
                if(tryMaybank <= 3){
                    // Each retry is a fresh asynchronous insert whose own error callback
                    // increments the same counter.
                    showMaybank(business, codeOffline, total, notes, customerName, customerPhone);
                } else {
                    Global.showSnackbar(getView(), "Connect Failed");
                }
            }
        });
    }

    private void onBackButtonClick(View view) {
        // Sends a back key down and up to the host activity, so the back buttons act like the
        // hardware back key.
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onSearchButtonClick(View view) {
        // The dialog opens on the current range, and only its finish callback changes the range
        // and reloads.
        QrisDatePickerDialog dialog = new QrisDatePickerDialog(activity, dateStart, dateEnd);
        dialog.setDialogResult(new QrisDatePickerDialog.OnMyDialogResult() {
            @Override
            public void finish(String startDate, String endDate) {
                dateStart = startDate;
                dateEnd = endDate;
                refresh();
            }
        });
        dialog.show();
    }

    private void refresh() {
        // The header shows one date when both bounds format to the same display text, otherwise
        // "start - end", both in DATETIME_DATE_SHOW format.
        if (formatDate(dateStart, DATETIME_DATE_DATABASE, DATETIME_DATE_SHOW)
                .equals(formatDate(dateEnd, DATETIME_DATE_DATABASE, DATETIME_DATE_SHOW))) {
            tvShowDate.setText(formatDate(dateEnd, DATETIME_DATE_DATABASE, DATETIME_DATE_SHOW));
        } else {
            tvShowDate.setText(formatDate(dateStart, DATETIME_DATE_DATABASE, DATETIME_DATE_SHOW) + " - "
                    +formatDate(dateEnd, DATETIME_DATE_DATABASE, DATETIME_DATE_SHOW));
        }

        // Clears the shown rows at once so the previous range's data is not visible while the
        // request runs; arrayListFull keeps its old rows until the response arrives.
        reportQrisArrayList.clear();
        reportQrisAdapter.notifyDataSetChanged();

        Qris.select(activity, dateStart, dateEnd, true, new Qris.CallbackSelect() {
            @Override
            public void success(JSONArray data) {
                try {
                    // Both lists are cleared again in the callback, so results from overlapping
                    // refresh calls do not pile up, since onViewCreated alone calls refresh twice.
                    reportQrisArrayList.clear();
                    arrayListFull.clear();
                    for (int i = 0; i < data.length(); i++) {
                        // One Qris object goes into both lists, which lets edits made through the
                        // shown list appear in the full list.
                        Qris qris = new Qris(data.getJSONObject(i));
                        reportQrisArrayList.add(qris);
                        arrayListFull.add(qris);
                    }
                    reportQrisAdapter.notifyDataSetChanged();
                    // The empty-state panel is updated only on success, so after an error or
                    // logout it keeps its previous visibility.
                    if (reportQrisArrayList.size() == 0) {
                        rlNoData.setVisibility(View.VISIBLE);
                    } else {
                        rlNoData.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void noCredential() {
                // The server rejected the session's credentials, so the user is logged out through
                // the host fragment manager.
                Business.logout(fragmentManager);
            }

            // On a failed request the list stays empty from the clear above, and no message is
            // shown.
            @Override
            public void error() {
            }
        });
    }

}
