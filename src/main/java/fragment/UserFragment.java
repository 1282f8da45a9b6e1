/*
 * Shows the users returned by User.select and logs one in, then replaces this screen with
 * HomeFragment. A user still on the default PIN is logged in at once, and any other user first
 * confirms a PIN in PinNewDialog. Each successful login copies four fields from the reply into the
 * Business JSON stored under USER and sets USER_LOGIN to "1". When USER_LOGIN is already "1" as
 * the view is created, no list is fetched and checkLoadedState sends the screen straight to
 * HomeFragment. A credential failure from any call logs the business out.
 */
package fragment;

import adapter.UserAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.User;

import com.google.gson.Gson;

import dialog.PinNewDialog;
import dialog.QuestionDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.LoginActivity;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static id.alrotix.crm.Global.ReplaceFragment;
import static id.alrotix.crm.Global.SHARED_INDEX.USER;
import static id.alrotix.crm.Global.SHARED_INDEX.USER_LOGIN;
import static id.alrotix.crm.Global.getShared;
import static id.alrotix.crm.Global.setShared;
import static id.alrotix.crm.Global.sharedPreferences;

public class UserFragment extends BaseFragment {

    /**
     * Captured in onAttach and used by the dialogs, the adapter and the login and select calls
     * that run after the view exists.
     */
    private Context context;
    private Activity activity;

    private UserAdapter adapter;
    private ArrayList<User> arrayList;

    /**
     * Manager of the host activity, not a child manager, so ReplaceFragment swaps the activity's
     * R.id.fragment_container and Business.logout receives it directly.
     */
    FragmentManager fragmentManager;

    /**
     * Sync flags: -1 means not reported yet, 0 makes checkLoadedState show a failure snackbar, and
     * -2 counts toward the all-token-failed logout; checkLoadedState does nothing while any flag
     * is still -1.
     */
    private int customerIsLoaded = -1;
    private int itemIsLoaded = -1;
    private int paymentIsLoaded = -1;
    private int categoryIsLoaded = -1;
    private int detailIsLoaded = -1;
    private int receiptIsLoaded = -1;
    private int promoIsLoaded = -1;

    @Override
    public void onAttach(@NonNull Context _context) {
        super.onAttach(_context);
        context = _context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        // The drawer is a static field on MainActivity and may not exist yet, so it is locked
        // closed only when present.
        if (MainActivity.drawerLayout != null) MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        RecyclerView recyclerView = view.findViewById(R.id.rv);
        TextView tvLogout = view.findViewById(R.id.tv_logout);

        tvLogout.setOnClickListener(v -> {
            QuestionDialog questionDialog = new QuestionDialog(activity, getString(R.string.logout), getString(R.string.logout_question));
            questionDialog.setDialogResult(result -> {
                if (result) {
                    Objects.requireNonNull(activity).finish();
                    // USER is emptied before LoginActivity starts, so the next screen finds no
                    // stored business.
                    setShared(sharedPreferences, USER, "");
                    startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                }
            });
            questionDialog.show();
        });

        // The adapter holds this same list object, so load() refills it in place and only needs
        // notifyDataSetChanged.
        arrayList = new ArrayList<>();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new UserAdapter(context);
        adapter.setArrayList(arrayList);
        recyclerView.setAdapter(adapter);

        // The position indexes arrayList directly, so it must match the adapter's current
        // contents.
        adapter.setOnClickListener((v, position) -> {

            // Users still on the default PIN are logged in without a prompt
            if (arrayList.get(position).pin.equals("123456")) {

                User.login(activity, arrayList.get(position).code, "123456", true, new User.CallbackLogin() {
                    @Override
                    public void success(JSONObject user) {
                        Business business = new Business(user);

                        try {
                            // The business already stored under USER is read back and only hash,
                            // name, accessOwner and businessCode are replaced, so its other fields
                            // survive; if the stored text is not valid JSON the exception is
                            // printed, USER stays unchanged and login() still runs.
                            Business savedBusiness = new Business(new JSONObject(getShared(sharedPreferences, USER, "")));
                            savedBusiness.hash = business.hash;
                            savedBusiness.name = business.name;
                            savedBusiness.accessOwner = business.accessOwner;
                            savedBusiness.businessCode = business.businessCode;

                            setShared(sharedPreferences, USER, new Gson().toJson(savedBusiness));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        login();
                    }

                    @Override
                    public void noCredential() {
                        // A missing credential ends the session instead of leaving the user on
                        // this list.
                        Business.logout(fragmentManager);
                    }

                    @Override
                    public void error() {

                    }
                });

            }
            else {

                // The dialog is given the selected user's stored pin and reports whether it was
                // confirmed together with the entered pin, which is what User.login receives.
                PinNewDialog pinNewDialog = new PinNewDialog(activity, arrayList.get(position).pin);
                pinNewDialog.setDialogResult((ok, pin) -> {
                    if (ok) {

                        User.login(activity, arrayList.get(position).code, pin, true, new User.CallbackLogin() {
                            @Override
                            public void success(JSONObject user) {
                                Business business = new Business(user);

                                try {
                                    // Same merge as the default-PIN branch: the stored business
                                    // keeps its fields apart from these four.
                                    Business savedBusiness = new Business(new JSONObject(getShared(sharedPreferences, USER, "")));
                                    savedBusiness.hash = business.hash;
                                    savedBusiness.name = business.name;
                                    savedBusiness.accessOwner = business.accessOwner;
                                    savedBusiness.businessCode = business.businessCode;

                                    setShared(sharedPreferences, USER, new Gson().toJson(savedBusiness));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                login();
                            }

                            @Override
                            public void noCredential() {
                                Business.logout(fragmentManager);
                            }

                            @Override
                            public void error() {

                            }
                        });

                    }
                });
                pinNewDialog.show();

            }

        });

        Log.d("USER_LOGIN", "onViewCreated: " + getShared(sharedPreferences, USER_LOGIN, "0"));
        // For example, with USER_LOGIN "1" all seven flags become 1, so checkLoadedState shows no
        // snackbar, finds no token failure and moves on to HomeFragment; with "0" the user list is
        // fetched instead.
        if (getShared(sharedPreferences, USER_LOGIN, "0").equals("1")) {
            customerIsLoaded = 1;
            itemIsLoaded = 1;
            paymentIsLoaded = 1;
            categoryIsLoaded = 1;
            detailIsLoaded = 1;
            receiptIsLoaded = 1;
            promoIsLoaded = 1;

            checkLoadedState();
        }
        else load();

    }

    /**
     * USER_LOGIN is set before the swap, so a later onViewCreated of this fragment goes straight
     * home instead of listing users again.
     */
    void login() {

        setShared(sharedPreferences, USER_LOGIN, "1");

        ReplaceFragment(fragmentManager, R.id.fragment_container, new HomeFragment(), "Home");
    }

    /**
     * Runs only once every flag is past -1. Example: customer -2 and the rest 1 shows no snackbar
     * and is not an all-token failure, so HomeFragment opens; only all seven at -2 triggers
     * Business.logout.
     */
    private void checkLoadedState() {
        if (customerIsLoaded != -1
        && itemIsLoaded != -1
        && paymentIsLoaded != -1
        && categoryIsLoaded != -1
        && detailIsLoaded != -1
        && receiptIsLoaded != -1
        && promoIsLoaded != -1) {

            if (customerIsLoaded == 0) Global.showSnackbar(getView(), getResources().getString(R.string.global_sync_data_customer_failed));
            if (itemIsLoaded == 0) Global.showSnackbar(getView(), getResources().getString(R.string.global_sync_data_item_failed));
            if (paymentIsLoaded == 0) Global.showSnackbar(getView(), getResources().getString(R.string.global_sync_data_payment_failed));
            if (categoryIsLoaded == 0) Global.showSnackbar(getView(), getResources().getString(R.string.global_sync_data_category_failed));
            if (detailIsLoaded == 0) Global.showSnackbar(getView(), getResources().getString(R.string.global_sync_data_business_failed));
            if (receiptIsLoaded == 0) Global.showSnackbar(getView(), getResources().getString(R.string.global_sync_data_receipt_failed));
            if (promoIsLoaded == 0) Global.showSnackbar(getView(), getResources().getString(R.string.global_sync_data_promo_failed));

            boolean isAllTokenFailed = customerIsLoaded == -2 &&
                    itemIsLoaded == -2 &&
                    paymentIsLoaded == -2 &&
                    categoryIsLoaded == -2 &&
                    detailIsLoaded == -2 &&
                    receiptIsLoaded == -2 &&
                    promoIsLoaded == -2;

            // USER_LOGIN is set to "1" on both outcomes, including right before the
            // all-token-failed logout.
            setShared(sharedPreferences, USER_LOGIN, "1");

            if (isAllTokenFailed) Business.logout(activity);
            else {
                ReplaceFragment(fragmentManager, R.id.fragment_container, new HomeFragment(), "Home");
            }

        }
    }

    /**
     * Fetches the users and replaces the list contents; an entry that fails to parse is printed
     * and skipped while the rest are still added.
     */
    private void load() {

        User.select(activity, true, new User.CallbackSelect() {
            @Override
            public void success(JSONArray user) {
                // Cleared first so a repeated load does not append duplicates.
                arrayList.clear();
                for (int i = 0; i < user.length(); i++) {
                    try {
                        arrayList.add(new User(user.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                adapter.notifyDataSetChanged();

                // A single user still on the default PIN is logged in automatically
                if (getShared(sharedPreferences, USER_LOGIN, "0").equals("0") && arrayList.size() == 1 && arrayList.get(0).pin.equals("123456")) {
                    // This also requires USER_LOGIN to be "0" and exactly one user in the result;
                    // with two users both on the default PIN, nothing happens until one is tapped.
                    User.login(activity, arrayList.get(0).code, "123456", true, new User.CallbackLogin() {
                        @Override
                        public void success(JSONObject user) {
                            Business business = new Business(user);

                            try {
                                Business savedBusiness = new Business(new JSONObject(getShared(sharedPreferences, USER, "")));
                                savedBusiness.hash = business.hash;
                                savedBusiness.name = business.name;
                                savedBusiness.accessOwner = business.accessOwner;
                                savedBusiness.businessCode = business.businessCode;

                                setShared(sharedPreferences, USER, new Gson().toJson(savedBusiness));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            login();
                        }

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

            @Override
            public void noCredential() {
                // A missing credential on the list fetch logs out, the same as on login.
                Business.logout(fragmentManager);
            }

            @Override
            public void error() {

            }
        });
    }

    /**
     * Reports every back press as handled, whatever state the screen is in.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

}
