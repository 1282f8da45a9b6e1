/*
 * Shows the broadcast list fetched from the API and routes each row action to another screen or
 * dialog. loadBroadcast refills broadcastArrayList and then refreshes the adapter and the
 * empty-state view. The adapter's click listener branches on the id of the tapped view. The
 * message text opens a dialog. Update and the row body replace this fragment with the CRUD or
 * detail fragment. Delete asks for confirmation and removes the row only after the API reports
 * success. The add button opens the CRUD fragment in "add" mode, and both back controls send the
 * activity a synthetic back press.
 */
package fragment.master;

import adapter.BroadcastAdapter;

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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Broadcast;
import api.Business;

import com.google.gson.Gson;

import dialog.QuestionDialog;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class MasterBroadcastFragment extends BaseFragment {
    /**
     * The context, activity and fragment manager are cached in onAttach so the listeners and API
     * callbacks below can use them after the view is built.
     */
    private Context context;
    private FragmentManager fragmentManager;
    Activity activity;
    /**
     * The empty-state view. It is made visible when the list ends up with no rows, and hidden
     * again only by a successful reload.
     */
    private RelativeLayout rlNoData;

    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);
        context = _context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_broadcast, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        // Component Variable
        LinearLayout btBack = view.findViewById(R.id.bt_back);
        Button btBackInside = view.findViewById(R.id.bt_back_inside);
        ImageView ivAdd = view.findViewById(R.id.iv_add);
        rlNoData = view.findViewById(R.id.rl_no_data);

        RecyclerView rvCategory = view.findViewById(R.id.rv_category);
        // A new list is created on every view creation, so rows from a previous view are never
        // shown before the first load finishes.
        broadcastArrayList = new ArrayList<>();

        // Setup list
        rvCategory.setLayoutManager(new LinearLayoutManager(context));
        broadcastAdapter = new BroadcastAdapter(context);
        // The list is handed to the adapter once. Later code changes it in place and then calls
        // notifyDataSetChanged instead of passing in a new list.
        broadcastAdapter.setBroadcastArrayList(broadcastArrayList);
        rvCategory.setAdapter(broadcastAdapter);

        // Event click custom list component
        broadcastAdapter.setOnClickListener((v, position) -> {
            // The branches are chosen by the id of the view the adapter reports. Any id other than
            // the three checked here, such as a tap on the row itself, falls through to the detail
            // screen.
            if (v.getId() == R.id.tv_broadcast_text) {
                QuestionDialog broadcastDialog = new QuestionDialog(activity, "", broadcastArrayList.get(position).message, true, false);
                broadcastDialog.show();
            } else if (v.getId() == R.id.btn_update) {
                MasterBroadcastCrudFragment masterBroadcastCrudFragment = new MasterBroadcastCrudFragment();
                Bundle broadcastEditBundle = new Bundle();
                broadcastEditBundle.putString("mode", "edit");
                // The selected broadcast is serialized with Gson, so the CRUD fragment receives it
                // as a single string argument next to mode "edit".
                broadcastEditBundle.putString("instance", new Gson().toJson(broadcastArrayList.get(position)));
                masterBroadcastCrudFragment.setArguments(broadcastEditBundle);
                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, masterBroadcastCrudFragment, "CrudMasterBroadcast");
            } else if (v.getId() == R.id.btn_delete) {
                // Alert the user
                QuestionDialog questionDialog = new QuestionDialog(activity,
                        context.getString(R.string.broadcast_delete),
                        context.getString(R.string.broadcast_delete_text)
                );
                // The dialog result is true only on confirmation. Any other answer does nothing,
                // so no API call is made.
                questionDialog.setDialogResult(result -> {
                    if (result) {
                        // Delete item through the api
                        Broadcast.delete(activity, broadcastArrayList.get(position).code, true, new Broadcast.Callback() {
                            @SuppressLint("NotifyDataSetChanged")
                            @Override
                            public void success() {
                                // Remove item from adapter, then reload the adapter
                                broadcastArrayList.remove(position);
                                // Deleting the last row shows the empty-state view.
                                broadcastAdapter.notifyDataSetChanged();
                                // The empty-state view is only ever shown here. Deleting a row
                                // while others remain leaves its visibility as it was.
                                if (broadcastArrayList.size() == 0) rlNoData.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void noCredential() {
                                // On a lost session during delete, logout is driven by the
                                // activity, while the load path below passes the fragment manager
                                // instead.
                                Business.logout(activity);
                            }
                        });
                    }
                });
                questionDialog.show();
            } else {
                // Unlike the CRUD screen, the detail fragment gets the code and message through
                // its constructor rather than through an arguments bundle.
                MasterBroadcastDetailFragment masterBroadcastDetailFragment = new MasterBroadcastDetailFragment(broadcastArrayList.get(position).code, broadcastArrayList.get(position).message);
                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, masterBroadcastDetailFragment, "DetailMasterBroadcast");
            }
        });

        // Load broadcast
        loadBroadcast();

        // Button event click
        btBack.setOnClickListener(this::onBackButtonClick);
        btBackInside.setOnClickListener(this::onBackButtonClick);
        ivAdd.setOnClickListener(this::onAddButtonClick);
    }

    /**
     * A down event followed by an up event forms one complete back key press, so the activity
     * handles it the same way as the hardware back button.
     */
    private void onBackButtonClick(View view) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onAddButtonClick(View view) {
        MasterBroadcastCrudFragment masterBroadcastCrudFragment = new MasterBroadcastCrudFragment();
        Bundle broadcastAddBundle = new Bundle();
        // Only "mode" is set. The CRUD fragment gets no "instance" in add mode.
        broadcastAddBundle.putString("mode", "add");
        masterBroadcastCrudFragment.setArguments(broadcastAddBundle);
        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, masterBroadcastCrudFragment, "CrudMasterBroadcast");
    }

    //region Service
    @SuppressLint("NotifyDataSetChanged")
    private void loadBroadcast() {
        Broadcast.select(activity, true, new Broadcast.CallbackSelect() {
            @Override
            public void success(JSONArray broadcasts) {
                // The list is cleared first, so each load replaces the rows instead of adding to
                // them.
                broadcastArrayList.clear();
                for (int i = 0; i < broadcasts.length(); i++) {
                    try {
                        // A malformed element is logged and skipped while the rest still load. For
                        // example, three elements with the second one bad give two rows.
                        broadcastArrayList.add(new Broadcast(broadcasts.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                broadcastAdapter.notifyDataSetChanged();
                // Both states are set here, so a reload that returns rows hides an empty-state
                // view left visible by an earlier delete.
                if (broadcastArrayList.size() == 0) {
                    rlNoData.setVisibility(View.VISIBLE);
                } else {
                    rlNoData.setVisibility(View.GONE);
                }
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }

            // On error the list, the adapter and the empty-state view are all left as they were.
            @Override
            public void error() {
            }
        });
    }
    //endregion

    //region Variable
    BroadcastAdapter broadcastAdapter;
    /**
     * This list backs the adapter's positions. Any index the click listener receives refers to
     * this list.
     */
    ArrayList<Broadcast> broadcastArrayList;
    //endregion
}
