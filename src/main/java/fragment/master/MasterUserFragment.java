/*
 * Lists the business's users and limits adding new ones by a count read from stored business data.
 * onViewCreated binds arrayList to a RecyclerView and then calls load, which refills that list
 * from the JSON returned by User.select. Tapping a row opens MasterUserCrudFragment in edit mode
 * with the user serialized via Gson; the add icon opens it in add mode only while the loaded user
 * count is below the limit.
 */
package fragment.master;

import adapter.UserAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.User;

import com.google.gson.Gson;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterUserFragment extends BaseFragment {
    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    /**
     * Backing list of the adapter, set once in onViewCreated and later cleared and refilled by
     * load.
     */
    private ArrayList<User> arrayList;
    private UserAdapter adapter;

    public MasterUserFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.activity = getActivity();
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        Button btnBack = view.findViewById(R.id.bt_back);
        ImageView ivAdd = view.findViewById(R.id.iv_add);

        RecyclerView rv = view.findViewById(R.id.rv);

        arrayList = new ArrayList<>();

        rv.setLayoutManager(new LinearLayoutManager(context));
        adapter = new UserAdapter(context);
        adapter.setArrayList(arrayList);
        rv.setAdapter(adapter);
        adapter.setOnClickListener((itemView, position) -> {
            MasterUserCrudFragment fragment = new MasterUserCrudFragment();
            Bundle bundle = new Bundle();
            bundle.putString("mode", "edit");
            // position indexes arrayList directly, since this screen has no filtering.
            bundle.putString("instance", new Gson().toJson(arrayList.get(position)));
            fragment.setArguments(bundle);
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "CrudMasterUser");
        });

        load();

        btnBack.setOnClickListener(this::onBackButtonClick);
        ivAdd.setOnClickListener(this::onAddButtonClick);
    }

    private void onBackButtonClick(View view) {
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onAddButtonClick(View view) {
        try {
            // Business data comes from the JSON text stored in shared preferences under the USER
            // index; if that text is not a valid JSON object, the JSONException is caught, logged
            // and the click does nothing.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));

            // featureUser is parsed as an int and compared with the number of loaded users; e.g. a
            // limit of "3" with 2 users opens the add form, while 3 users shows the user_full
            // snackbar. Until load succeeds the list is empty, so the count is 0.
            if (arrayList.size() < Integer.parseInt(business.featureUser)) {
                MasterUserCrudFragment fragment = new MasterUserCrudFragment();
                Bundle bundle = new Bundle();
                bundle.putString("mode", "add");
                fragment.setArguments(bundle);
                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "CrudMasterUser");
            } else {
                // The snackbar is attached to the activity's root content view.
                Global.showSnackbar(activity.findViewById(android.R.id.content), context.getString(R.string.user_full));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void load() {
        User.select(activity, true, new User.CallbackSelect() {
            @Override
            public void success(JSONArray data) {
                // Cleared before refilling so a repeated load does not duplicate rows; elements
                // that fail to parse are logged and skipped.
                arrayList.clear();

                for (int i = 0; i < data.length(); i++) {
                    try {
                        arrayList.add(new User(data.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void error() {}

            @Override
            public void noCredential() {
                // A credential failure hands control to Business.logout with the activity's
                // fragment manager.
                Business.logout(fragmentManager);
            }
        });
    }
}
