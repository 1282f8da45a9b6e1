/*
 * Runs the home screen of a sales flow in two modes: a customer grid, and a sectioned item list
 * where quantities are picked into a cart for the chosen customer. Data comes from JSON cached in
 * Global.sharedPreferences. sync fires seven remote requests that refresh that cache, and it
 * reloads the customer and item lists when their requests succeed. The chosen customer and the
 * cart are written back to shared preferences after each change, so onResume can rebuild the mode,
 * cart quantities and totals from them. Mode switches go through updateMode, and each cart change
 * ends in refreshCartState, which recomputes totals and button visibility.
 */
package fragment;

import adapter.CategoryAdapter;
import adapter.CustomerAdapter;
import adapter.ItemListSection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Category;
import api.Customer;
import api.Item;
import api.Paymentmethod;
import api.Promo;
import api.Qris;
import api.Receipt;
import api.Subscribe;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import dialog.AddDialog;
import dialog.BusinessCodeDialog;
import dialog.CustomerDialog;
import dialog.QrisDialog;
import dialog.QrisNewDialog;
import dialog.QuestionDialog;
import dialog.SubscribeDialog;

import fragment.master.MasterCustomerCrudFragment;
import fragment.master.MasterItemCrudFragment;
import fragment.online.OnlineFragment;
import fragment.transaction.TransactionFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    /**
     * Host activity, taken in onAttach. Dialogs, API calls and the simulated back key all go
     * through it.
     */
    Activity activity;
    private Context context;
    private FragmentManager fragmentManager;

    private CardView cvSummary;
    private ConstraintLayout clOverlay;
    private Button btBack, btTrash;
    private RelativeLayout btActive;
    private TextView tvActive;
    private CardView wrapperSearch;
    private TextView tvSelected, tvUser, tvPhone, tvTotalItem, tvTotalPrice;
    private EditText etSearchCustomer, etSearchItem;
    private RecyclerView rvItem;

    /**
     * customerArrayList is the filtered subset the grid shows, and customerArrayListFull keeps
     * every cached customer. Both hold the same Customer objects, so filtering only changes which
     * references the grid list holds.
     */
    private ArrayList<Customer> customerArrayList, customerArrayListFull;
    private CustomerAdapter customerAdapter;

    private SectionedRecyclerViewAdapter sectionedAdapter;
    /**
     * Section tags returned by addSection, kept in the same order as categoryArrayList, so the
     * category at index i scrolls to the section tagged at index i.
     */
    private ArrayList<String> sectionItemTag;
    /**
     * itemArrayList holds every cached item with its cart quantity in _orderQty, including items
     * hidden by the search text. selectedItem is the cart, mirrored into the TRANSACTION_CART
     * preference after each change.
     */
    private ArrayList<Item> itemArrayList, selectedItem;

    private ArrayList<Category> categoryArrayList;
    private CategoryAdapter categoryAdapter;

    private ImageView ivSideMenu;
    private ConstraintLayout clSidemenu, clHoverLayer;

    private RelativeLayout rlNoCustomer;

    /**
     * Null while in customer mode. updateMode shows placeholder name and phone texts when it is
     * null.
     */
    private Customer selectedCustomer;

    /**
     * Decides which widgets updateMode shows. A customer click or a restored customer sets it to
     * ITEM_LIST. onBackPressed sets it back to CUSTOMER_LIST, as does a missing customer or item
     * cache.
     */
    private Mode currentMode;

    ProgressBar pbLoading;

    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);

        context = _context;
        activity = getActivity();

        // The local variable shadows the field of the same name. requireNonNull throws a
        // NullPointerException here if the fragment has no activity, so fragmentManager is not
        // read from a null activity.
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        fragmentManager = activity.getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        btBack = view.findViewById(R.id.bt_back);
        btTrash = view.findViewById(R.id.bt_clear);
        btActive = view.findViewById(R.id.bt_active);
        tvActive = view.findViewById(R.id.tvActive);
        wrapperSearch = view.findViewById(R.id.wrapperSearch);
        ImageView ivBarcode = view.findViewById(R.id.iv_barcode);
        tvSelected = view.findViewById(R.id.tv_selected);
        tvUser = view.findViewById(R.id.tv_user);
        tvPhone = view.findViewById(R.id.tv_phone);
        tvTotalItem = view.findViewById(R.id.tv_total_item);
        tvTotalPrice = view.findViewById(R.id.tv_total_price);
        rvItem = view.findViewById(R.id.rv_item);
        RecyclerView rvCustomer = view.findViewById(R.id.rv_customer);
        etSearchCustomer = view.findViewById(R.id.et_search_customer);
        ImageView ivAdd = view.findViewById(R.id.iv_add);
        cvSummary = view.findViewById(R.id.cv_summary);
        clOverlay = view.findViewById(R.id.cl_overlay);
        ivSideMenu = view.findViewById(R.id.iv_sidemenu);
        clSidemenu = view.findViewById(R.id.cl_sidemenu);
        clHoverLayer = view.findViewById(R.id.cl_hover_layer);
        etSearchItem = view.findViewById(R.id.et_search_item);
        RecyclerView rvSidemenu = view.findViewById(R.id.rv_sidemenu);
        Button btSubmit = view.findViewById(R.id.bt_submit);
        ImageView ivHamburger = view.findViewById(R.id.iv_hamburger);
        rlNoCustomer = view.findViewById(R.id.rl_no_customer);
        pbLoading = view.findViewById(R.id.pbLoading);

        // customer section
        customerArrayList = new ArrayList<>();
        customerArrayListFull = new ArrayList<>();
        // Customers are laid out three per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        rvCustomer.setLayoutManager(gridLayoutManager);
        customerAdapter = new CustomerAdapter(context);
        customerAdapter.setCustomerArrayList(customerArrayList);
        rvCustomer.setAdapter(customerAdapter);
        // The index i refers to customerArrayList, the filtered list, so a click while searching
        // picks the customer at that position in the filtered results, not in the full list.
        customerAdapter.setOnClickListener((v, i) -> {
            try {
                // subscription expired, send them straight to subscription menu
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                // Global.getInterval returns the day count as text, and a negative number means
                // the expiry date has passed. The branches are tried in order, so an expired
                // account never reaches the item check.
                int daysToExpired = Integer.parseInt(Global.getInterval(business.dateExpired, Global.DATETIME_DATE_DATABASE));
                if (daysToExpired < 0) {
                    // Reuses the btActive listener, so an expired account gets the same
                    // SubscribeDialog as a tap on the status button.
                    btActive.performClick();
                }
                // if no item found, show add new item prompt
                else if (new JSONArray(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.ITEM, "[]")).length() <= 0) {
                    // Shown when the ITEM cache parses to an empty array. A positive answer opens
                    // the item editor in add mode, and no customer is selected.
                    QuestionDialog dialog = new QuestionDialog(activity, context.getString(R.string.product_info1_title), context.getString(R.string.product_info1));
                    dialog.setDialogResult(b -> {
                        if (b) {
                            MasterItemCrudFragment fragment = new MasterItemCrudFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("mode", "add");
                            fragment.setArguments(bundle);
                            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "CrudMasterItem");
                        }
                    });
                    dialog.show();
                } else {
                    // The customer is saved as JSON under TRANSACTION_CUSTOMER before the mode
                    // changes. onResume reads this key back to reopen item mode, and onBackPressed
                    // blanks it.
                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CUSTOMER, new Gson().toJson(customerArrayList.get(i)));
                    selectedCustomer = customerArrayList.get(i);
                    currentMode = Mode.ITEM_LIST;
                    updateMode();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        // A long press shows the customer in a CustomerDialog and returns true.
        customerAdapter.setOnLongClickListener((v, i) -> {
            CustomerDialog customerDialog = new CustomerDialog(activity, customerArrayList.get(i));
            customerDialog.show();
            return true;
        });
        etSearchCustomer.addTextChangedListener(searchCustomerTextWatcher);

        // product section
        etSearchItem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds all sections from the cached items, so loadItem applies the
                // item search instead of a filter on the adapter.
                loadItem();
            }
        });
        sectionItemTag = new ArrayList<>();
        itemArrayList = new ArrayList<>();
        // Items are grouped by category into sections. loadItem clears and refills this adapter on
        // each call.
        sectionedAdapter = new SectionedRecyclerViewAdapter();
        rvItem.setLayoutManager(new LinearLayoutManager(context));
        rvItem.setAdapter(sectionedAdapter);

        // sidemenu section
        categoryArrayList = new ArrayList<>();
        rvSidemenu.setLayoutManager(new LinearLayoutManager(context));
        categoryAdapter = new CategoryAdapter(context);
        categoryAdapter.setCategoryArrayList(categoryArrayList);
        rvSidemenu.setAdapter(categoryAdapter);
        // Closing the side menu here mirrors onHoverLayerClick: it hides the menu and hover layer
        // and restores the back button. refreshCartState then decides whether the trash button
        // returns, since onSideMenuClick hid it while the menu was open.
        categoryAdapter.setOnClickListener((v, i) -> {
            clSidemenu.setVisibility(View.GONE);
            clHoverLayer.setVisibility(View.GONE);
            // Works because loadItem fills sectionItemTag and categoryArrayList in the same loop,
            // so index i names the same category in both.
            rvItem.smoothScrollToPosition(sectionedAdapter.getHeaderPositionInAdapter(sectionItemTag.get(i)));
            btBack.setEnabled(true);
            btBack.setVisibility(View.VISIBLE);
            refreshCartState();
        });

        // customer
        ivAdd.setOnClickListener(this::onAddCustomerButtonClick);
        ivBarcode.setOnClickListener(this::onBarcodeButtonClick);

        btBack.setOnClickListener(this::onBackButtonClick);
        btTrash.setOnClickListener(this::onTrashButtonClick);
        cvSummary.setOnClickListener(this::onSubmitButtonClick);
        ivSideMenu.setOnClickListener(this::onSideMenuClick);
        btSubmit.setOnClickListener(this::onSubmitButtonClick);
        ivHamburger.setOnClickListener(this::onHamburgerButtonClick);
        clHoverLayer.setOnClickListener(this::onHoverLayerClick);
        // The subscription status button. Its dialog returns a choice plus two values, and the
        // values are used only for choice 2.
        btActive.setOnClickListener(v -> {
            SubscribeDialog dialog = new SubscribeDialog(activity);
            dialog.setDialogResult((choice, value1, value2) -> {
                if (choice == 1) {
                    // Choice 1 puts the subscription list in place of this fragment.
                    Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new SubscriptionListFragment(), "SubscriptionListFragment");
                } else if (choice == 2) {
                    // Choice 2 creates a Qris payment from the two values as strings, and on
                    // success a QrisDialog shows it. A dialog result of 1 runs sync(true) to
                    // refresh the cached data with the progress display. noCredential does
                    // nothing.
                    Subscribe.insertQris(activity, String.valueOf(value1), String.valueOf(value2), true, new Subscribe.Callback() {
                        @Override
                        public void success(String externalId, String checkoutUrl) {
                            QrisDialog dialog = new QrisDialog(activity, externalId, checkoutUrl, "", "", false, 1);
                            dialog.setDialogResult(i -> {
                                if (i == 1) {
                                    sync(true);
                                }
                            });
                            dialog.show();
                        }

                        @Override
                        public void noCredential() {

                        }
                    });
                }
            });
            dialog.show();
        });
        // The barcode button is hidden, so its scan listener only runs if that visibility is
        // changed.
        ivBarcode.setVisibility(View.GONE);

        try {
            // An empty business code blocks the screen with a dialog that cannot be cancelled.
            // After a positive result the header is rebuilt and the online fragment replaces this
            // one. If the user JSON fails to parse, the check is skipped.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            if (business.businessCode.equals("")) {
                BusinessCodeDialog businessCodeDialog = new BusinessCodeDialog(activity);
                businessCodeDialog.setDialogResult(b -> {
                    if (b) {
                        MainActivity.initHeaderView();
                        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new OnlineFragment(true), "Online");
                    }
                });
                businessCodeDialog.setCancelable(false);
                businessCodeDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts a silent refresh of all cached data when the view is first built.
        sync(false);
    }

    /**
     * Rebuilds the filtered customer list from the full list after each edit. It keeps each
     * customer whose name or phone passes Global.contains against the whole search text, in the
     * full list's order. A search with no match leaves the grid empty.
     */
    private final TextWatcher searchCustomerTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            customerArrayList.clear();
            for (int i = 0; i < customerArrayListFull.size(); i++) {
                if (Global.contains(customerArrayListFull.get(i).name, etSearchCustomer.getText().toString())
                        || Global.contains(customerArrayListFull.get(i).phone, etSearchCustomer.getText().toString())) {
                    customerArrayList.add(customerArrayListFull.get(i));
                }
            }
            customerAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Handles the add button. AddDialog returns a type code as a string, and codes other than "1",
     * "2" and "3" do nothing.
     */
    private void onAddCustomerButtonClick(View view) {
        AddDialog addDialog = new AddDialog(activity);
        addDialog.setDialogResult((String type) -> {
            switch (type) {
                case "1":
                    // Type "1" opens the item editor in add mode, the same path the empty-item
                    // prompt in the customer click takes.
                    MasterItemCrudFragment fragment = new MasterItemCrudFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("mode", "add");
                    fragment.setArguments(bundle);
                    Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "CrudMasterItem");
                    break;
                case "2":
                    MasterCustomerCrudFragment crudFragment = new MasterCustomerCrudFragment();
                    Bundle crudBundle = new Bundle();
                    // Type "2" opens the customer editor with mode add_cart, not add.
                    crudBundle.putString("mode", "add_cart");
                    crudFragment.setArguments(crudBundle);
                    Global.ReplaceFragment(fragmentManager, R.id.fragment_container, crudFragment, "CrudMasterCustomer");
                    break;
                case "3":
                    try {
                        Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                        // Type "3" needs featureQris equal to "1". Otherwise a question dialog
                        // offers to contact the admin about activation through a WhatsApp link.
                        if (business.featureQris.equals("1")) {
                            QrisNewDialog qrisDialog = new QrisNewDialog(activity);
                            qrisDialog.setDialogResult((b, total, notes, customerName, customerPhone) -> {
                                if (b) {
                                    // The offline code is the Global.hashToMD5 result for the
                                    // business code followed by the current time in
                                    // DATETIME_NOSPACE format, cut to its first 12 characters.
                                    // Each confirmed dialog makes a new code, which is then used
                                    // for the Qris record, the QrisDialog and the shared payment
                                    // link.
                                    String codeOffline = Global.hashToMD5(business.code + Global.getCurrentDate(Global.DATETIME_NOSPACE)).substring(0, 12);

                                    // The retry counter is a field shared by all payment attempts,
                                    // so it is reset before each new one. Without this, a later
                                    // payment would start with the retries of an earlier one
                                    // already used up.
                                    tryMaybank = 0;
                                    showMaybank(business, codeOffline, total, notes, customerName, customerPhone);
                                }
                            });
                            qrisDialog.show();
                        } else {
                            QuestionDialog questionDialog = new QuestionDialog(activity, "Validasi Toko Online-mu ?", "", "Ok", context.getString(R.string.cancel));
                            questionDialog.setDialogResult(b -> {
                                if (b) {
                                    // Only the name and business name go through Uri.encode. The
                                    // rest of the text is already URL encoded, with %0A for line
                                    // breaks.
                                    Global.openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=" + business.alrotixAdmin + "&text=Hello Admin Brightshop! %0A%0ANama: " + Uri.encode(business.name) + "%0ABisnis: " + Uri.encode(business.businessName) + "%0A%0ASaya hendak melakukan aktivasi toko online, tolong dibantu ya.");
                                }
                            });
                            questionDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        });
        addDialog.show();
    }

    /**
     * Counts failed tries for the current chain of Qris.insert calls. The error callback below
     * increments it, and the caller resets it.
     */
    private int tryMaybank = 0;

    /**
     * Creates a Qris record and shows it in a QrisDialog that cannot be cancelled. On error it
     * calls itself with the same arguments, so every retry reuses the same offline code.
     */
    private void showMaybank(Business business, String codeOffline, String nominal, String description, String customerName, String customePhone) {
        Qris.insert(activity, codeOffline, nominal, description, "1", customerName, customePhone, new Qris.Callback() {
            @Override
            public void success(String qrisData) {
                QrisDialog qrisDialog = new QrisDialog(activity, codeOffline, qrisData, "QRIS", nominal, true);
                qrisDialog.setDialogResult(choice -> {
                    // The copy is needed because the lambda can only read effectively final
                    // variables, and the phone is reformatted below.
                    String customerP = customePhone;
                    // Choice 2 shares the payment link through a WhatsApp chat. Other choices do
                    // nothing here.
                    if (choice == 2) {
                        if (!customerP.equals("")) {
                            // Normalizes the phone to start with 62. 08123 loses the 0 and becomes
                            // 628123. 628123 loses 62 and gets it back. +628123 skips the first
                            // two tests, loses +62, and also ends as 628123. An empty phone stays
                            // empty, so the chat link carries no number.
                            if (customerP.startsWith("0")) {
                                customerP = customerP.substring(1);
                            }
                            if (customerP.length() >= 2 && customerP.startsWith("62")) {
                                customerP = customerP.substring(2);
                            }
                            if (customerP.length() >= 3 && customerP.startsWith("+62")) {
                                customerP = customerP.substring(3);
                            }
                            customerP = "62" + customerP;
                        }
                        // The message names the business and adds the description only when it is
                        // not empty. The link inside it ends with the offline code.
                        String message = "Halo! Kamu telah diminta untuk membayar sejumlah dana oleh " + business.businessName + ".";
                        if (!description.equals(""))
                            message += "\n\nKeterangan:\n" + description;
                        message += "\n\nKlik link berikut ini untuk mengirim dana:\nhttps://brightshop.example/qr/" + codeOffline + "\n\nJika tidak silahkan abaikan pesan ini";
                        Global.openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=" + customerP + "&text=" + Uri.encode(message));
                    }
                });
                qrisDialog.setCancelable(false);
                qrisDialog.show();
            }

            @Override
            public void error() {
                // Retries the same request after each error until tryMaybank passes 3. That means
                // at most one first attempt plus three retries. After that the failure is shown.
                tryMaybank++;
                if (tryMaybank <= 3) {
                    showMaybank(business, codeOffline, nominal, description, customerName, customePhone);
                } else {
                    Global.showSnackbar(getView(), "Connect Failed");
                }
            }
        });
    }

    /**
     * Both the submit button and the summary card open the transaction screen. No arguments are
     * passed to it.
     */
    private void onSubmitButtonClick(View view) {
        TransactionFragment transactionFragment = new TransactionFragment();
        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, transactionFragment, "ConfirmTransaction");
    }

    /**
     * Toggles the category side menu and its hover layer. While the menu is open, the back and
     * trash buttons are hidden and disabled. Closing restores back and lets refreshCartState
     * decide trash from the cart size.
     */
    private void onSideMenuClick(View view) {
        if (clSidemenu.getVisibility() == View.GONE) {
            clSidemenu.setVisibility(View.VISIBLE);
            clHoverLayer.setVisibility(View.VISIBLE);
            btBack.setEnabled(false);
            btBack.setVisibility(View.INVISIBLE);
            btTrash.setEnabled(false);
            btTrash.setVisibility(View.INVISIBLE);
        } else {
            clSidemenu.setVisibility(View.GONE);
            clHoverLayer.setVisibility(View.GONE);
            btBack.setEnabled(true);
            btBack.setVisibility(View.VISIBLE);
            refreshCartState();
        }
    }

    private void onBarcodeButtonClick(View view) {
        // forSupportFragment routes the scan result to this fragment's onActivityResult.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(HomeFragment.this);
        integrator.setPrompt("Scan a barcode");
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(true);
        // Starts the ZXing scanner with the orientation locked, a beep and the barcode image
        // enabled.
        integrator.initiateScan();
    }

    private void onBackButtonClick(View view) {
        // Sends a full back key press, down then up, through the activity, so the on-screen button
        // follows the same route as the hardware back key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onHamburgerButtonClick(View view) {
        // The drawer is a static field of MainActivity, so the null check avoids a crash when it
        // has not been set.
        if (MainActivity.drawerLayout != null) {
            MainActivity.drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * A tap outside the side menu closes it the same way as a second tap on the menu icon.
     */
    private void onHoverLayerClick(View view) {
        clSidemenu.setVisibility(View.GONE);
        clHoverLayer.setVisibility(View.GONE);
        btBack.setEnabled(true);
        btBack.setVisibility(View.VISIBLE);
        refreshCartState();
    }

    /**
     * Asks before emptying the cart. On confirmation, the cleared cart is saved and every loaded
     * item's quantity is set to 0.
     */
    private void onTrashButtonClick(View view) {
        QuestionDialog dialog = new QuestionDialog(activity, context.getString(R.string.cart_clear), context.getString(R.string.cart_clear_question));
        dialog.setDialogResult(b -> {
            if (b) {
                selectedItem.clear();
                Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CART, new Gson().toJson(selectedItem));
                // The section lists hold the same Item objects as itemArrayList, including items
                // hidden by the search, so this also resets the items each section was given
                // before notifyDataSetChanged redraws them.
                for (Item item : itemArrayList) {
                    item._orderQty = 0;
                }
                sectionedAdapter.notifyDataSetChanged();
                refreshCartState();

                Global.showSnackbar(getView(), getResources().getString(R.string.cart_clear_success));
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        // Rebuilds the whole screen from shared preferences each time the fragment resumes, so
        // changes made on other screens show here.
        super.onResume();

        MainActivity.initHeaderView();
        try {
            // new JSONObject throws JSONException when the saved customer is blank, as after
            // onBackPressed. The catch below then falls back to customer mode.
            selectedCustomer = new Customer(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CUSTOMER, "")));
            currentMode = Mode.ITEM_LIST;

            try {
                // Even with a saved customer, an empty item cache drops back to the customer grid.
                if (new JSONArray(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.ITEM, "[]")).length() == 0) {
                    selectedCustomer = null;
                    currentMode = Mode.CUSTOMER_LIST;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();

            selectedCustomer = null;
            currentMode = Mode.CUSTOMER_LIST;
        }

        // Fetches the business details, and on success the cached user JSON sets the status button
        // colour and text. noCredential logs out, and error leaves the button as it was.
        Business.detail(activity, true, new Business.Callback() {
            @Override
            public void success() {
                try {
                    Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                    int daysToExpired = Integer.parseInt(Global.getInterval(business.dateExpired, Global.DATETIME_DATE_DATABASE));

                    // Worked ranges: -1 gives the red inactive label, 0 the last-day label, 5 a
                    // green label containing the count 5, and 8 or more a plain active label. sync
                    // repeats the same ranges.
                    if (daysToExpired < 0) {
                        btActive.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorAccentRed));
                        tvActive.setText("Tidak aktif");
                    } else if (daysToExpired == 0) {
                        btActive.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorGreen));
                        tvActive.setText("Aktif\nhari terakhir");
                    } else if (daysToExpired <= 7) {
                        btActive.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorGreen));
                        tvActive.setText("Aktif\n" + daysToExpired + " hari lagi!");
                    } else {
                        btActive.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorGreen));
                        tvActive.setText("Aktif");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error() {

            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });

        // The cart must be loaded before loadItem, which copies cart quantities onto the fresh
        // items by code. refreshCartState and updateMode then use that cart and the mode chosen
        // above.
        selectedItem = new ArrayList<>();
        loadExistingCart();

        loadItem();
        loadCustomer();
        refreshCartState();
        updateMode();
    }

    /**
     * The two screens this fragment switches between.
     */
    private enum Mode {
        CUSTOMER_LIST,
        ITEM_LIST
    }

    /**
     * Applies currentMode by toggling the visibility and enabled state of each widget. The
     * customer name and phone are filled first, in both modes.
     */
    private void updateMode() {
        Log.d("MODE", "updateMode: " + currentMode);

        tvUser.setText(selectedCustomer == null ? getResources().getString(R.string.home_customer_name) : selectedCustomer.name);

        if (selectedCustomer == null) tvPhone.setText(getResources().getString(R.string.home_customer_phone));
        else {
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                // Only an owner account sees the full phone. Other accounts get whatever
                // Global.convertToAsterisk returns for the phone and -4.
                if (business.accessOwner.equals("1")) tvPhone.setText(selectedCustomer.phone);
                else tvPhone.setText(Global.convertToAsterisk(selectedCustomer.phone, -4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Customer mode shows the overlay with the grid and hides the item-mode controls,
        // including the summary card and the side menu.
        if (currentMode == Mode.CUSTOMER_LIST) {
            btBack.setEnabled(false);
            btBack.setVisibility(View.GONE);
            btTrash.setEnabled(false);
            btTrash.setVisibility(View.GONE);
            btActive.setEnabled(true);
            btActive.setVisibility(View.VISIBLE);
            rvItem.setEnabled(false);
            rvItem.setVisibility(View.GONE);
            wrapperSearch.setEnabled(false);
            wrapperSearch.setVisibility(View.GONE);
            tvSelected.setVisibility(View.GONE);
            tvUser.setEnabled(false);
            tvUser.setVisibility(View.GONE);
            tvPhone.setEnabled(false);
            tvPhone.setVisibility(View.GONE);
            etSearchItem.setEnabled(false);
            etSearchItem.setVisibility(View.GONE);
            clOverlay.setVisibility(View.VISIBLE);
            ivSideMenu.setVisibility(View.GONE);
            ivSideMenu.setEnabled(false);
            cvSummary.setVisibility(View.GONE);
            clSidemenu.setVisibility(View.GONE);
        } else {
            btBack.setEnabled(true);
            btBack.setVisibility(View.VISIBLE);
            btTrash.setEnabled(true);
            btTrash.setVisibility(View.VISIBLE);
            btActive.setEnabled(false);
            btActive.setVisibility(View.GONE);
            rvItem.setEnabled(true);
            rvItem.setVisibility(View.VISIBLE);
            wrapperSearch.setEnabled(true);
            wrapperSearch.setVisibility(View.VISIBLE);
            tvSelected.setVisibility(View.VISIBLE);
            tvUser.setEnabled(true);
            tvUser.setVisibility(View.VISIBLE);
            tvPhone.setEnabled(true);
            tvPhone.setVisibility(View.VISIBLE);
            etSearchItem.setEnabled(true);
            etSearchItem.setVisibility(View.VISIBLE);
            clOverlay.setVisibility(View.GONE);
            ivSideMenu.setVisibility(View.VISIBLE);
            ivSideMenu.setEnabled(true);

            // In item mode the trash button and summary card are left to refreshCartState, which
            // hides them when the cart is empty.
            refreshCartState();
        }
    }

    /**
     * Reloads both customer lists from the CUSTOMER cache. On a parse error it keeps whatever
     * customers were read before the failure. An empty result shows the no-customer view.
     */
    final void loadCustomer() {
        customerArrayList.clear();
        customerArrayListFull.clear();
        try {
            JSONArray jsonArray = new JSONArray(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.CUSTOMER, "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                Customer customer = new Customer(jsonArray.getJSONObject(i));
                customerArrayList.add(customer);
                customerArrayListFull.add(customer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        customerAdapter.notifyDataSetChanged();
        if (customerArrayList.size() == 0)
            rlNoCustomer.setVisibility(View.VISIBLE);
        else rlNoCustomer.setVisibility(View.GONE);
    }

    /**
     * Rebuilds itemArrayList, the category menu and all sections from the ITEM cache. Every item
     * goes into itemArrayList with its cart quantity. Only items whose name passes Global.contains
     * against the search text are grouped into sections by category.
     */
    final void loadItem() {
        // A HashMap keeps no insertion order, so the order of sections and side menu entries
        // follows its iteration, not the order in the cache.
        Map<String, List<Item>> sectionedItemList = new HashMap<>();

        itemArrayList.clear();
        try {
            String shared = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.ITEM, "[]");
            JSONArray jsonArray = new JSONArray(shared);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Item item = new Item(jsonObject);
                // Matches cart entries by code. If the cart held the same code twice, the last
                // entry's quantity wins.
                for (Item sItem : selectedItem) {
                    if (sItem.code.equals(item.code)) {
                        item._orderQty = sItem._orderQty;
                    }
                }
                itemArrayList.add(item);

                if (Global.contains(item.name, etSearchItem.getText().toString())) {
                    List<Item> tempItemList = sectionedItemList.get(item.category);
                    if (tempItemList != null) tempItemList.add(item);
                    else {
                        tempItemList = new ArrayList<>();
                        tempItemList.add(item);
                        sectionedItemList.put(item.category, tempItemList);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sectionItemTag.clear();
        categoryArrayList.clear();
        // All three are cleared together so the tag and category lists stay aligned by index.
        sectionedAdapter.removeAllSections();

        for (Map.Entry<String, List<Item>> entry : sectionedItemList.entrySet()) {
            if (entry.getValue().size() > 0) {
                Category category = new Category();
                category.name = entry.getKey();
                categoryArrayList.add(category);
                // Each section gets its own listener, but both buttons act on the shared
                // selectedItem list and write it back to TRANSACTION_CART right away.
                String sectionTag = sectionedAdapter.addSection(new ItemListSection(context, entry.getKey(), entry.getValue(), new ItemListSection.ClickListener() {
                    @Override
                    public void onItemRootViewClicked(final String sectionTitle, final int itemAdapterPosition) {
                    }

                    @Override
                    public void onPlusButtonClick(ItemListSection.ItemViewHolder itemViewHolder, int adapterPosition, Item item) {
                        // The new count comes from the shown quantity text, not from the item. A
                        // row showing 2 becomes 3, and the item's _orderQty is set to match.
                        int count = Integer.parseInt(itemViewHolder.tvQuantity.getText().toString()) + 1;
                        itemViewHolder.tvQuantity.setText(count + "");
                        item._orderQty = count;
                        if (count > 0)
                            itemViewHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));

                        // Looks for a cart entry with the same code, which may be an object
                        // restored by Gson rather than this Item. A match has its quantity
                        // updated, so the same code is not added twice.
                        Item currentItem = null;
                        for (int i = 0; i < selectedItem.size(); i++) {
                            if (selectedItem.get(i).code.equals(item.code))
                                currentItem = selectedItem.get(i);
                        }

                        if (currentItem != null) {
                            currentItem._orderQty = item._orderQty;
                        } else {
                            // With no matching entry, the displayed Item object itself joins the
                            // cart.
                            selectedItem.add(item);
                        }
                        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CART, new Gson().toJson(selectedItem));
                        refreshCartState();
                    }

                    @Override
                    public void onMinButtonClick(ItemListSection.ItemViewHolder itemViewHolder, int adapterPosition, Item item) {
                        // A row showing 0 stays at 0. A row showing 1 becomes 0, its background is
                        // cleared and its cart entry is removed.
                        int count = Integer.parseInt(itemViewHolder.tvQuantity.getText().toString());
                        if (count > 0) {
                            count -= 1;
                            itemViewHolder.tvQuantity.setText(count + "");
                            item._orderQty = count;
                        }
                        if (count <= 0) {
                            itemViewHolder.rootView.setBackgroundResource(0);
                        }

                        Item currentItem = null;
                        for (int i = 0; i < selectedItem.size(); i++) {
                            if (selectedItem.get(i).code.equals(item.code))
                                currentItem = selectedItem.get(i);
                        }

                        if (currentItem != null) {
                            currentItem._orderQty = item._orderQty;
                            // Removal happens only when a cart entry exists. A row already at 0
                            // that is not in the cart leaves the cart unchanged, though it is
                            // saved again.
                            if (count <= 0) {
                                selectedItem.remove(currentItem);
                            }
                        }
                        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CART, new Gson().toJson(selectedItem));
                        refreshCartState();
                    }
                }));
                // A tag is added only for a non-empty section, matching the category added in this
                // same iteration.
                sectionItemTag.add(sectionTag);
            }
        }

        categoryAdapter.notifyDataSetChanged();

        sectionedAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces selectedItem with a new list that Gson parses from TRANSACTION_CART, defaulting to
     * an empty array. The clear only empties the previous list.
     */
    private void loadExistingCart() {
        selectedItem.clear();
        Type type = new TypeToken<ArrayList<Item>>() {}.getType();
        selectedItem = new Gson().fromJson(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CART, "[]"), type);
    }

    /**
     * Recomputes the cart totals, the trash button and the summary card from selectedItem.
     */
    private void refreshCartState() {
        int totalQty = 0;
        int totalPrice = 0;
        if (selectedItem.size() > 0) {
            btTrash.setEnabled(true);
            btTrash.setVisibility(View.VISIBLE);

            // The summary card appears only in item mode, so a non-empty cart does not show it
            // over the customer grid.
            if (cvSummary.getVisibility() == View.GONE && currentMode == Mode.ITEM_LIST) {
                cvSummary.setVisibility(View.VISIBLE);
            }

            for (Item item : selectedItem) {
                // Each line adds quantity times price minus discount, both parsed from strings.
                // For example, 2 at price 15000 with discount 2000 adds 26000. The compound +=
                // turns the sum back into an int at each step.
                totalPrice += item._orderQty * (Double.parseDouble(item.price) - Double.parseDouble(item.discount));
                totalQty += item._orderQty;
            }

            tvTotalItem.setText(totalQty + " " + (totalQty == 1 ? "item" : "items"));

            String currencyType;
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                currencyType = business.currency;
            } catch (JSONException e) {
                e.printStackTrace();
                currencyType = "IDR";
            }
            // The currency falls back to IDR when the user JSON fails to parse. Global.delimeter
            // formats the integer total.
            tvTotalPrice.setText(currencyType + " " + Global.delimeter("" + totalPrice));
        } else {
            btTrash.setEnabled(false);
            btTrash.setVisibility(View.INVISIBLE);

            // An empty cart hides the summary card and restores the default summary texts.
            if (cvSummary.getVisibility() != View.GONE) {
                cvSummary.setVisibility(View.GONE);
            }

            tvTotalItem.setText(getResources().getString(R.string.home_summary_item));
            tvTotalPrice.setText(getResources().getString(R.string.home_summary_price));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for a result that did not come from the scanner, which
        // takes the else branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Global.showSnackbar(getView(), "User Cancelled");
            } else {
                Global.showSnackbar(getView(), "Scanned: " + result.getContents());
                // The scanned text, lower-cased, goes into the customer search box. That fires the
                // customer text watcher, which filters the grid.
                etSearchCustomer.setText(result.getContents().toLowerCase());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (currentMode == Mode.ITEM_LIST) {
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CUSTOMER, "");
            selectedCustomer = null;
            currentMode = Mode.CUSTOMER_LIST;
            updateMode();
        }
        return true;
    }

    /**
     * Posts the refresh 100 ms later on the calling thread's looper, then starts seven requests.
     * Each success callback writes its data into shared preferences, and only the customer and
     * item requests also reload their lists.
     */
    void sync(Boolean showProgress) {
        new Handler().postDelayed(() -> {
            // When showProgress is true the progress total is 7, the number of requests below.
            // Each request calls Global.addProgress once in each of its three callbacks.
            if (showProgress) Global.showProgress(context, context.getString(R.string.syncronize), 7);

            Business.detail(activity, false, new Business.Callback() {
                @Override
                public void success() {
                    try {
                        Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                        int daysToExpired = Integer.parseInt(Global.getInterval(business.dateExpired, Global.DATETIME_DATE_DATABASE));

                        if (daysToExpired < 0) {
                            btActive.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorAccentRed));
                            tvActive.setText("Tidak aktif");
                        } else if (daysToExpired == 0) {
                            btActive.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorGreen));
                            tvActive.setText("Aktif\nhari terakhir");
                        } else if (daysToExpired <= 7) {
                            btActive.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorGreen));
                            tvActive.setText("Aktif\n" + daysToExpired + " hari lagi!");
                        } else {
                            btActive.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorGreen));
                            tvActive.setText("Aktif");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (showProgress) Global.addProgress();
                }

                @Override
                public void error() {
                    if (showProgress) Global.addProgress();
                }

                @Override
                public void noCredential() {
                    if (showProgress) Global.addProgress();
                }
            });

            Receipt.select(activity, false, new Receipt.CallbackSelect() {
                @Override
                public void success(JSONObject jsonObject) {
                    if (showProgress) Global.addProgress();
                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.RECEIPT, jsonObject.toString());
                }

                @Override
                public void error() {
                    if (showProgress) Global.addProgress();
                }

                @Override
                public void noCredential() {
                    if (showProgress) Global.addProgress();
                }
            });

            Category.select(activity, false, new Category.CallbackSelect() {
                @Override
                public void success(JSONArray data) {
                    if (showProgress) Global.addProgress();
                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.CATEGORY, data.toString());
                }

                @Override
                public void error() {
                    if (showProgress) Global.addProgress();
                }

                @Override
                public void noCredential() {
                    if (showProgress) Global.addProgress();
                }
            });

            Paymentmethod.select(activity, false, new Paymentmethod.CallbackSelect() {
                @Override
                public void success(JSONArray data) {
                    if (showProgress) Global.addProgress();
                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PAYMENTMETHOD, data.toString());
                }

                @Override
                public void error() {
                    if (showProgress) Global.addProgress();
                }

                @Override
                public void noCredential() {
                    if (showProgress) Global.addProgress();
                }
            });

            // The loading indicator covers only the customer request and is hidden in all three of
            // its callbacks.
            pbLoading.setVisibility(View.VISIBLE);
            Customer.select(activity, false, new Customer.CallbackSelect() {
                @Override
                public void success(JSONArray data) {
                    pbLoading.setVisibility(View.GONE);
                    if (showProgress) Global.addProgress();
                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.CUSTOMER, data.toString());
                    // The cache is written before loadCustomer, which reads the customers back
                    // from it.
                    loadCustomer();
                }

                @Override
                public void error() {
                    pbLoading.setVisibility(View.GONE);
                    if (showProgress) Global.addProgress();
                }

                @Override
                public void noCredential() {
                    pbLoading.setVisibility(View.GONE);
                    if (showProgress) Global.addProgress();
                }
            });

            Item.select(activity, false, new Item.CallbackSelect() {
                @Override
                public void success(JSONArray data) {
                    if (showProgress) Global.addProgress();
                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.ITEM, data.toString());
                    // The same order holds for items: loadItem reads the freshly written ITEM
                    // cache and keeps cart quantities from selectedItem.
                    loadItem();
                }

                @Override
                public void error() {
                    if (showProgress) Global.addProgress();
                }

                @Override
                public void noCredential() {
                    if (showProgress) Global.addProgress();
                }
            });

            Promo.select(activity, "0", false, new Promo.CallbackSelect() {
                @Override
                public void success(JSONArray data) {
                    if (showProgress) Global.addProgress();
                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PROMO, data.toString());
                }

                @Override
                public void error() {
                    if (showProgress) Global.addProgress();
                }

                @Override
                public void noCredential() {
                    if (showProgress) Global.addProgress();
                }
            });
        }, 100);
    }
}
