/*
 * Lets the user pick one name and phone number from a searchable list. Entries come either from
 * customers saved as JSON in shared preferences or from the device contacts. onCreate builds the
 * list, search box and buttons, then starts refreshList on a Timer thread after 100 ms.
 * refreshList fills arrayListFull with every entry and arrayList with those matching the current
 * search text, posting list changes to the UI thread. Typing rebuilds arrayList from
 * arrayListFull, and tapping a row sends that row's name and value to the listener and closes the
 * dialog.
 */
package dialog;

import adapter.ListAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import api.Customer;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactDialog extends Dialog implements
        View.OnClickListener {

    private Activity activity;
    private OnMyDialogResult dialogResult;

    private TextView tvInfo;
    private ListView lvData;

    private Button btOk, btCancel;

    private ListAdapter.ListItemAdapter itemadapter;
    /**
     * Rows currently shown. This list is handed to the adapter and rebuilt on each search.
     */
    private ArrayList<ListAdapter.ListItem> arrayList = new ArrayList<>();
    /**
     * Every loaded entry, unfiltered. Searches read from this list and never change it.
     */
    private ArrayList<ListAdapter.ListItem> arrayListFull = new ArrayList<>();
    private EditText etSearch;

    /**
     * True reads saved customers and false reads device contacts. The one-argument constructor
     * picks contacts.
     */
    private Boolean fromDatabase;

    public ContactDialog(Activity _activity) {
        super(_activity);
        activity = _activity;
        fromDatabase = false;
    }

    public ContactDialog(Activity _activity, Boolean _fromDatabase) {
        super(_activity);
        activity = _activity;
        fromDatabase = _fromDatabase;
    }

    public void setDialogResult(OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list_short);

        if (getWindow() != null) {
            this.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        tvInfo = findViewById(R.id.tv_info);
        lvData = findViewById(R.id.lv_data);

        itemadapter = new ListAdapter.ListItemAdapter(activity, R.layout.item_list, arrayList, false);
        lvData.setAdapter(itemadapter);
        lvData.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{1, Color.BLACK, 1}));
        lvData.setDividerHeight(1);

        btOk = findViewById(R.id.bt_ok);
        btCancel = findViewById(R.id.bt_cancel);
        btOk.setOnClickListener(this);
        btCancel.setOnClickListener(this);

        // Only the OK button is visible, and it only closes the dialog.
        btCancel.setVisibility(View.GONE);

        lvData.setOnItemClickListener((parent, itemView, position, id) -> {
            // position indexes the filtered rows held by the adapter, so the tapped row is
            // returned correctly even while a search is active. The listener must be set before a
            // row can be tapped.
            dialogResult.finish(itemadapter.getItem(position).getName(), itemadapter.getItem(position).getValue());
            dismiss();
        });

        etSearch = findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A match on either the name or the value keeps the row, and kept rows stay in
                // arrayListFull order.
                arrayList.clear();

                for (int i = 0; i < arrayListFull.size(); i++) {
                    if (Global.contains(arrayListFull.get(i).getName(), etSearch.getText().toString()) || Global.contains(arrayListFull.get(i).getValue(), etSearch.getText().toString())) {
                        arrayList.add(arrayListFull.get(i));
                    }
                }

                itemadapter.notifyDataSetChanged();
            }
        });

        etSearch.setVisibility(View.VISIBLE);
        itemadapter.clear();
        arrayList.clear();
        // refreshList runs on the Timer's background thread after 100 ms, so the device contacts
        // query does not block onCreate. List changes are posted back with runOnUiThread.
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                refreshList();
            }
        }, 100);
    }

    private void refreshList() {
        // The saved-customers branch runs entirely on the UI thread.
        if (fromDatabase) {
            activity.runOnUiThread(
                    () -> {
                        try {

                            // A missing entry falls back to "[]", which gives an empty list. Each
                            // array element becomes a Customer, and its name and phone become one
                            // row.
                            JSONArray jsonArray = new JSONArray(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.CUSTOMER, "[]"));

                            for (int i = 0; i < jsonArray.length(); i++) {
                                Customer customer = new Customer(jsonArray.getJSONObject(i));
                                ListAdapter.ListItem listItem = new ListAdapter.ListItem();
                                listItem.setName(customer.name);
                                listItem.setValue(customer.phone);

                                arrayListFull.add(listItem);

                                if (Global.contains(customer.name, etSearch.getText().toString())
                                        || Global.contains(customer.phone, etSearch.getText().toString())) {
                                    arrayList.add(listItem);
                                }
                            }

                        } catch (JSONException e) {
                            // A malformed element stops the loop. Rows added before it stay, and
                            // the adapter is still notified below.
                            e.printStackTrace();
                        }

                        itemadapter.notifyDataSetChanged();
                    });
        } else {
            ContentResolver contentResolver = activity.getContentResolver();
            // Contacts are sorted by upper-cased display name, so the order ignores letter case. A
            // null cursor counts as zero rows, and nothing is added.
            Cursor cursor = contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI, null,
                    null, null,
                    "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC");
            int size = cursor != null ? cursor.getCount() : 0;

            if (size > 0) {
                // Holds every kept entry as "~name:phone" pieces, for example "~X:111~Y:222" after
                // two numbers. It is used to skip repeats.
                String addedEntries = "";

                while (cursor.moveToNext()) {

                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // Only contacts flagged with a phone number get the per-contact phone query.
                    // Each phone row then becomes its own list entry, so a contact with two
                    // numbers appears twice.
                    if (hasPhoneNumber > 0) {
                        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contactId}, null);

                        if (phoneCursor != null) {
                            while (phoneCursor.moveToNext()) {
                                // Dashes and spaces are removed first, so "0812-34 56" and
                                // "08123456" are treated as the same number.
                                String phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "").replace(" ", "");

                                // The joined string is searched for the whole "~"-bounded entry,
                                // so only the same name and number is skipped.
                                if (!Global.contains(addedEntries + "~", "~" + displayName + ":" + phone + "~")) {
                                    // The entry is recorded before the UI post, so the next phone
                                    // row on this thread already sees it.
                                    addedEntries = addedEntries + "~" + displayName + ":" + phone;

                                    // Each kept number is posted separately and the adapter is
                                    // notified each time, so rows appear while the query is still
                                    // running. displayName and phone are fresh on every iteration,
                                    // which lets the lambda capture them.
                                    activity.runOnUiThread(
                                            () -> {
                                                ListAdapter.ListItem listItem = new ListAdapter.ListItem();
                                                listItem.setName(displayName);
                                                listItem.setValue(phone);

                                                arrayListFull.add(listItem);

                                                if (Global.contains(displayName, etSearch.getText().toString())
                                                        || Global.contains(phone, etSearch.getText().toString())) {
                                                    arrayList.add(listItem);
                                                }

                                                itemadapter.notifyDataSetChanged();
                                            });
                                }
                            }
                            phoneCursor.close();
                        }
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onClick(
            View v) {
        // Both branches only close the dialog, and no value is returned through the listener.
        if (v.getId() == R.id.bt_ok) {

            dismiss();
        } else {
            dismiss();
        }
    }

    // Need handle button listener
    public interface OnMyDialogResult {
        /**
         * Receives the chosen row's name and its value, which is the phone number in both sources.
         */
        void finish(String name, String value);
    }
}
