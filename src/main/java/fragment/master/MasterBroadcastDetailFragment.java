/*
 * Lists the recipients of one broadcast and lets the user send each one its message through
 * WhatsApp. loadBroadcast fetches the recipients of the stored broadcast id into
 * broadcastArrayList, which backs the RecyclerView. Tapping a row normalises the phone number to
 * start with 62, escapes a few characters of the message, opens the WhatsApp send link in a Chrome
 * custom tab and reports the send to the server. On success the row is marked as sent with the
 * current date. The add icon opens the customer picker for this broadcast so more recipients can
 * be attached.
 */
package fragment.master;

import adapter.BroadcastDetailAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Broadcast;
import api.BroadcastCustomer;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class MasterBroadcastDetailFragment extends BaseFragment {
    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    RelativeLayout rlNoData;
    BroadcastDetailAdapter broadcastAdapter;
    ArrayList<BroadcastCustomer> broadcastArrayList;
    /**
     * Broadcast id and its message. Both are saved and restored across re-creation and handed on
     * to the customer picker.
     */
    private String broadcast, message;

    /** Android re-creates the fragment through this constructor; onCreate restores the broadcast and message. */
    public MasterBroadcastDetailFragment() {
    }

    /**
     * Shows the recipients of the broadcast with this id, together with its message.
     */
    MasterBroadcastDetailFragment(String broadcast, String message){
        this.broadcast = broadcast;
        this.message = message;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores both values. getString returns null for a key that was never saved.
        if (savedInstanceState != null) {
            broadcast = savedInstanceState.getString("broadcast");
            message = savedInstanceState.getString("message");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("broadcast", broadcast);
        outState.putString("message", message);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_broadcast, container, false);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        // ======================================== INISIALISASI [START]

        LinearLayout btBack = view.findViewById(R.id.bt_back);
        Button btBackInside = view.findViewById(R.id.bt_back_inside);
        ImageView ivAdd = view.findViewById(R.id.iv_add);

        rlNoData = view.findViewById(R.id.rl_no_data);
        // Rows are bound through BroadcastDetailAdapter to broadcastArrayList, which is filled
        // later by loadBroadcast.
        RecyclerView rvCategory = view.findViewById(R.id.rv_category);

        // ======================================== INISIALISASI [END]

        // ======================================== INISIALISASI RECYCLERVIEW [START]

        broadcastArrayList = new ArrayList<>();

        rvCategory.setLayoutManager(new LinearLayoutManager(context));
        broadcastAdapter = new BroadcastDetailAdapter(context);
        broadcastAdapter.setBroadcastArrayList(broadcastArrayList);
        rvCategory.setAdapter(broadcastAdapter);

        // ======================================== INISIALISASI RECYCLERVIEW [END]

        broadcastAdapter.setOnClickListener((view1, i) -> {
            // Reduces the phone number to the national part and then prefixes 62. The checks run
            // in order: drop a leading 0, then a leading 62, then a leading +62. For example, 0812
            // becomes 812 and then 62812; +62812 passes the first two checks and loses +62; an
            // empty phone becomes just 62.
            String phone = broadcastArrayList.get(i).phone;
            if (!phone.equals("")){
                if (phone.substring(0, 1).equals("0")){
                    phone = phone.substring(1);
                }

                if (phone.length() >= 2){
                    if (phone.substring(0, 2).equals("62")){
                        phone = phone.substring(2);
                    }
                }

                if (phone.length() >= 3){
                    if (phone.substring(0, 3).equals("+62")){
                        phone = phone.substring(3);
                    }
                }
            }
            phone = "62" + phone;

            // "%" goes first so the escapes added afterwards are not encoded again
            String text = broadcastArrayList.get(i).message;
            // Only these six characters are escaped in the text parameter.
            text = text.replace("%", "%25");
            text = text.replace("$", "%24");
            text = text.replace("&", "%26");
            text = text.replace("/", "%2F");
            text = text.replace("#", "%23");
            text = text.replace("+", "%2B");
            // The link combines the normalised phone and the escaped text. A message reading 50% &
            // more goes out as text=50%25 %26 more; spaces are left as they are.
            Global.openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=" + phone + "&text=" + text);

            // The send is reported by the recipient's code as soon as the link is opened. On
            // success the row's sent value becomes the current date in
            // Global.DATETIME_DATE_DATABASE format, and the list is redrawn.
            Broadcast.sent(activity, broadcastArrayList.get(i).code, false, new Broadcast.Callback() {
                @Override
                public void success() {
                    broadcastArrayList.get(i).sent = Global.getCurrentDate(Global.DATETIME_DATE_DATABASE);
                    broadcastAdapter.notifyDataSetChanged();

                    if (broadcastArrayList.size() == 0){
                        rlNoData.setVisibility(View.VISIBLE);
                    }else {
                        rlNoData.setVisibility(View.GONE);
                    }
                }

                @Override
                public void noCredential() {

                }
            });
        });

        this.loadBroadcast();

        // ======================================== EVENT [START]

        btBack.setOnClickListener(this::onBackButtonClick);
        btBackInside.setOnClickListener(this::onBackButtonClick);
        ivAdd.setOnClickListener(this::onAddButtonClick);

        // ======================================== EVENT [END]
    }

    // ======================================== EVENT FUNCTION [START]

    private void onBackButtonClick(View view) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Opens the customer picker with this broadcast's id and message. Unless the id is "0", the
     * picker's submit then attaches the chosen customers to this broadcast through addDetail.
     */
    private void onAddButtonClick(View view) {
        MasterBroadcastCrudFragment fragmentParent = new MasterBroadcastCrudFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mode", "add");
        fragmentParent.setArguments(bundle);

        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new MasterBroadcastCustomerFragment(broadcast, message), "CrudMasterBroadcastCustomer");
    }

    // ======================================== EVENT FUNCTION [END]

    // ======================================== MAIN FUNCTION [START]

    @SuppressLint("NotifyDataSetChanged")
    private void loadBroadcast(){
        // Fetches the recipients of the stored broadcast id and replaces the list. Entries that
        // fail to parse are skipped, and the no-data panel appears when none remain.
        BroadcastCustomer.select(activity, broadcast, true, new BroadcastCustomer.CallbackSelect() {
            @Override
            public void success(JSONArray jsonArray) {
                broadcastArrayList.clear();
                for (int i = 0; i<jsonArray.length(); i++){
                    try {
                        broadcastArrayList.add(new BroadcastCustomer(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                broadcastAdapter.notifyDataSetChanged();

                if (broadcastArrayList.size() == 0){
                    rlNoData.setVisibility(View.VISIBLE);
                }else {
                    rlNoData.setVisibility(View.GONE);
                }
            }

            @Override
            public void error() {

            }

            @Override
            public void noCredential() {

            }
        });
    }

    // ======================================== MAIN FUNCTION [END]
}
