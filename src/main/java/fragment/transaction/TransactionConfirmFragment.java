/*
 * Shows a pending sale for confirmation and submits it. onViewCreated reads the pending customer,
 * cart, extra cost, promo code and payment methods from shared preferences, builds both lists, and
 * calls refreshCartState, which sets totalPrice and, through refreshPromo, totalPromo. Submitting
 * reuses totalPromo, so the totals must be refreshed after every promo change before payment is
 * taken. executeTransaction sends the sale through Sales.pendingConfirm. On success it stores the
 * payment and discount and replaces the container with SuccessFragment; when credentials are
 * missing it logs out.
 */
package fragment.transaction;

import adapter.ItemListAdapter;
import adapter.PaymentListAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Customer;
import api.Item;
import api.Paymentmethod;
import api.Promo;
import api.Sales;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dialog.ListPromotionDialog;
import dialog.PayDialog;
import dialog.QuestionDialog;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionConfirmFragment extends BaseFragment {

    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    private CardView cvCost, cvPromo;
    private TextView tvTotalItem, tvTotalPrice, tvCost, tvDiscountTitle, tvDiscountName, tvDiscountValue;
    private ImageView ivCheck;
    private ItemListAdapter itemListAdapter;
    /**
     * Cart parsed from the PENDING_CART JSON; the item adapter shows this same list, and the
     * totals and submit code read it.
     */
    private ArrayList<Item> selectedItem;
    private ArrayList<Paymentmethod> paymentArrayList;
    private PaymentListAdapter paymentListAdapter;
    /**
     * Stays null until a payment row is tapped, and submit refuses to go on while it is null.
     */
    private Paymentmethod selectedPayment;

    private Customer selectedCustomer;
    /**
     * The promo whose code matched PENDING_PROMO_CODE at start, or one picked in the promo dialog;
     * null means no discount.
     */
    private Promo promo = null;
    /**
     * Both are whole numbers: totalPrice is the item subtotal after per-item discounts plus the
     * pending cost, and totalPromo is the discount taken off it.
     */
    private int totalPrice = 0, totalPromo = 0;

    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);

        context = _context;
        activity = getActivity();
        // requireNonNull throws if the fragment has no activity when it attaches.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        Button btBack = view.findViewById(R.id.bt_back);
        ImageButton btClear = view.findViewById(R.id.bt_clear);
        TextView tvUser = view.findViewById(R.id.tv_user),
                tvPhone = view.findViewById(R.id.tv_phone);
        RecyclerView rvItem = view.findViewById(R.id.rv_item),
                rvPayment = view.findViewById(R.id.rv_payment);
        CardView cvSummary = view.findViewById(R.id.cv_summary);
        tvTotalItem = view.findViewById(R.id.tv_total_item);
        tvTotalPrice = view.findViewById(R.id.tv_total_price);
        Button btSubmit = view.findViewById(R.id.bt_submit);
        cvCost = view.findViewById(R.id.cv_cost);
        tvCost = view.findViewById(R.id.tv_cost);

        btClear.setVisibility(View.GONE);

        cvPromo = view.findViewById(R.id.cv_promo);
        tvDiscountTitle = view.findViewById(R.id.tv_discount_title);
        tvDiscountName = view.findViewById(R.id.tv_discount_name);
        tvDiscountValue = view.findViewById(R.id.tv_discount_value);
        ivCheck = view.findViewById(R.id.iv_check);

        // With no stored pending customer, a back key press is sent to leave the screen, once the
        // transaction that shows it has ended, and nothing is filled.
        String selectedCustomerStr = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CUSTOMER, "");
        if (!selectedCustomerStr.equalsIgnoreCase("")) {
            selectedCustomer = new Gson().fromJson(selectedCustomerStr, Customer.class);
        } else {
            // Returning here skips all later wiring, so no later line reads a null
            // selectedCustomer.
            view.post(() -> onBackButtonClick(view));
            return;
        }

        tvUser.setText(selectedCustomer.name);
        try {
            // The USER preference is parsed as a Business; when accessOwner is "1" the full phone
            // is shown, otherwise it passes through Global.convertToAsterisk. A JSON error leaves
            // the phone text unset.
            Business selectedBusiness = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            if (selectedBusiness.accessOwner.equals("1")) {
                tvPhone.setText(selectedCustomer.phone);
            } else {
                tvPhone.setText(Global.convertToAsterisk(selectedCustomer.phone, -4));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // TODO: Persiapan data
        paymentArrayList = new ArrayList<>();

        // TODO: Persiapan list
        rvPayment.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        paymentListAdapter = new PaymentListAdapter(context);
        paymentListAdapter.setPaymentArrayList(paymentArrayList);
        rvPayment.setAdapter(paymentListAdapter);
        // Clears the highlight flag on the previous choice before flagging the new one, then
        // notifies the whole list so both rows rebind.
        paymentListAdapter.setOnClickListener((paymentViewHolder, position) -> {
            if (selectedPayment == null) selectedPayment = paymentArrayList.get(position);
            else {
                selectedPayment._selected = false;
                selectedPayment = paymentArrayList.get(position);
            }
            if (selectedPayment != null) {
                selectedPayment._selected = true;
            }
            paymentListAdapter.notifyDataSetChanged();
        });

        // loadPayment must run after paymentListAdapter exists because it notifies it, and
        // selectedItem must be loaded before it is handed to the item adapter and summed in
        // refreshCartState.
        loadItemFromPreference();
        loadPayment();
        rvItem.setLayoutManager(new LinearLayoutManager(context));
        itemListAdapter = new ItemListAdapter(context, true);
        itemListAdapter.setItemArrayList(selectedItem);
        rvItem.setAdapter(itemListAdapter);
        // Both quantity callbacks are empty, so quantities can't change on this screen and the
        // totals only change with the promo.
        itemListAdapter.setclickListener(new ItemListAdapter.clickListener() {
            @Override
            public void onPlusButtonClick(ItemListAdapter.ViewHolder itemViewHolder, int position) {
                // Do nothing
            }

            @Override
            public void onMinButtonClick(ItemListAdapter.ViewHolder itemViewHolder, int position) {
                // Do nothing
            }
        });

        String pendingCostStr = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_COST, "");
        // The cost card shows only when a non-empty PENDING_COST is stored.
        if (!pendingCostStr.equals("")) {
            cvCost.setVisibility(View.VISIBLE);
            tvCost.setText("IDR " + Global.delimeter(pendingCostStr));
        } else {
            cvCost.setVisibility(View.GONE);
        }

        try {
            JSONArray promoArray = new JSONArray(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PROMO, "[]"));
            // Every stored promo is compared with the pending code (default "0"); if several share
            // that code, the last one wins.
            for (int i = 0; i < promoArray.length(); i++) {
                Promo definePromo = new Promo(promoArray.getJSONObject(i));
                String pendingPromoCode = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_PROMO_CODE, "0");
                if (definePromo.code.equals(pendingPromoCode)) {
                    promo = definePromo;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must follow the promo lookup, since refreshPromo reads promo to work out the discount.
        refreshCartState();

        btBack.setOnClickListener(this::onBackButtonClick);
        // Tapping the summary card does the same as the submit button.
        cvSummary.setOnClickListener(this::onSubmitButtonClick);
        btSubmit.setOnClickListener(this::onSubmitButtonClick);
        cvPromo.setOnClickListener(this::onPromoButtonClick);
    }

    private void loadItemFromPreference() {
        Type pendingCartListType = new TypeToken<ArrayList<Item>>() {
        }.getType();
        // With no stored cart the default "[]" gives an empty list, and refreshCartState then
        // leaves the screen.
        selectedItem = new Gson().fromJson(
                Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CART, "[]"),
                pendingCartListType);
    }

    private void loadPayment() {
        // The list is cleared and refilled in place because the adapter holds this same instance.
        // A JSON error stops the fill partway and skips the notify.
        paymentArrayList.clear();
        try {
            JSONArray systemArray = new JSONArray(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PAYMENTMETHOD, "[]"));
            for (int i = 0; i < systemArray.length(); i++) {
                Paymentmethod paymentmethod = new Paymentmethod(systemArray.getJSONObject(i));
                paymentArrayList.add(paymentmethod);
            }
            paymentListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the promo card only when the stored promo list is non-empty. It resets the view to the
     * "choose" state and totalPromo to 0, then applies promo if one is set.
     */
    private void refreshPromo() {
        try {
            int length = new JSONArray(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PROMO, "[]")).length();
            if (length > 0) {
                cvPromo.setVisibility(View.VISIBLE);
            } else {
                cvPromo.setVisibility(View.GONE);
            }

            totalPromo = 0;
            tvDiscountName.setVisibility(View.GONE);
            tvDiscountValue.setVisibility(View.GONE);
            ivCheck.setVisibility(View.GONE);
            tvDiscountTitle.setText(R.string.transaction_promo_choose);
            if (promo != null) {
                // Below minimumSpend totalPromo stays 0, but the promo is still shown as used with
                // a zero discount.
                if (totalPrice >= Integer.parseInt(promo.minimumSpend)) {
                    totalPromo = Integer.parseInt(promo.value);

                    // Type "2" is a percentage capped at maximumPromo; any other type uses value
                    // as a fixed amount. E.g. totalPrice 150000 at 10 gives 15000, and a cap of
                    // 10000 cuts it to 10000. Integer division drops fractions.
                    if (promo.type.equals("2")) {
                        totalPromo = (totalPrice * Integer.parseInt(promo.value)) / 100;
                        if (totalPromo > Integer.parseInt(promo.maximumPromo)) {
                            totalPromo = Integer.parseInt(promo.maximumPromo);
                        }
                    }
                }

                // Falls back to "IDR" if the USER JSON can't be parsed.
                String currencyChar = "IDR";
                try {
                    Business selectedBusiness = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                    currencyChar = selectedBusiness.currency;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                tvDiscountName.setText(promo.name);
                tvDiscountValue.setText("Potongan: " + currencyChar + " " + Global.delimeter(String.valueOf(totalPromo)));

                tvDiscountName.setVisibility(View.VISIBLE);
                tvDiscountValue.setVisibility(View.VISIBLE);
                ivCheck.setVisibility(View.VISIBLE);
                tvDiscountTitle.setText(R.string.transaction_promo_used);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void refreshCartState() {
        // Resetting totalPrice to 0 on each call keeps the pending cost from being added twice
        // when the promo dialog calls this again.
        if (selectedItem.size() > 0) {
            int totalItem = 0;
            totalPrice = 0;
            for (Item item : selectedItem) {
                // The double product is cast back to int on each compound add. E.g. qty 2, price
                // "10000", discount "500" adds 19000.
                totalPrice += item._orderQty * (Double.parseDouble(item.price) - Double.parseDouble(item.discount));
                totalItem += item._orderQty;
            }

            String itemStr = totalItem + " " + (totalItem == 1 ? "item" : "items");
            String currencyChar = "IDR";
            try {
                Business selectedBusiness = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                currencyChar = selectedBusiness.currency;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Called before the pending cost is added, so minimumSpend and the percentage see only
            // the item subtotal.
            refreshPromo();

            String pendingCostStr = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_COST, "0");
            // PENDING_COST defaults to "0" and must be integer text for parseInt.
            totalPrice += Integer.parseInt(pendingCostStr);
            // E.g. subtotal 19000 plus cost 5000 is 24000; minus promo 2000 it shows 22000.
            String priceStr = currencyChar + " " + Global.delimeter(totalPrice - totalPromo + "");
            tvTotalItem.setText(itemStr);
            tvTotalPrice.setText(priceStr);
        } else {
            tvTotalItem.setText(getResources().getString(R.string.home_summary_item));
            tvTotalPrice.setText(getResources().getString(R.string.home_summary_price));

            // TODO: Kalo udah kosong keluar;
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private void onBackButtonClick(View view) {
        // going back
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onPromoButtonClick(View view) {
        // The dialog gets totalPrice, which by now includes the pending cost. Choosing or removing
        // a promo re-runs refreshCartState so totalPromo and the labels match.
        ListPromotionDialog listPromotionDialog = new ListPromotionDialog(activity, totalPrice);
        listPromotionDialog.setDialogResult(new ListPromotionDialog.OnMyDialogResult() {
            @Override
            public void finish(Promo _promo) {
                promo = _promo;
                refreshCartState();
            }

            @Override
            public void delete() {
                promo = null;
                refreshCartState();
            }
        });
        listPromotionDialog.show();
    }

    private void onSubmitButtonClick(View view) {
        // if a payment method has been selected
        if (selectedPayment != null) {
            // The amount due is the sum of qty × price, minus totalPromo, plus the pending cost.
            // E.g. 2 × 25000 − 2000 + 0 gives 48000.
            double checkoutPrice = 0;
            for (Item item : selectedItem) {
                checkoutPrice += item._orderQty * Double.parseDouble(item.price);
            }
            String pendingCostStr = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_COST, "0");
            final double finalPrice = checkoutPrice - totalPromo + Integer.parseInt(pendingCostStr);

            // System "1" first opens PayDialog, which returns the amount entered, then asks for
            // confirmation. Other systems only ask and pay exactly finalPrice, so their change is
            // 0.
            if (selectedPayment.system.equals("1")) {
                // TODO: Cash
                PayDialog payDialog = new PayDialog(activity, finalPrice);
                payDialog.setDialogResult((confirmed, cash) -> {
                    if (confirmed) {
                        QuestionDialog questionDialog = new QuestionDialog(activity, context.getString(R.string.payment), context.getString(R.string.payment_question));
                        questionDialog.setDialogResult(answer -> {
                            if (answer) {
                                executeTransaction(cash);
                            }
                        });
                        questionDialog.show();
                    }
                });
                payDialog.show();
            } else {
                // TODO: Non Cash
                QuestionDialog questionDialog = new QuestionDialog(activity, context.getString(R.string.payment), context.getString(R.string.payment_question));
                questionDialog.setDialogResult(answer -> {
                    if (answer) {
                        executeTransaction(finalPrice);
                    }
                });
                questionDialog.show();
            }
        } else {
            Global.showSnackbar(getView(), context.getString(R.string.cart_need_payment));
        }
    }

    /**
     * Works out the amount due the same way as onSubmitButtonClick and takes the change as payment
     * minus due. E.g. cash 50000 against 48000 gives change 2000.
     */
    private void executeTransaction(Double paymentAmount) {
        String pendingCode = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CODE, "");

        double checkoutPrice = 0;
        for (int i = 0; i < selectedItem.size(); i++) {
            checkoutPrice += Double.parseDouble(selectedItem.get(i).price) * selectedItem.get(i)._orderQty;
        }
        String pendingCostStr = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_COST, "0");
        Double changeAmount = paymentAmount - (checkoutPrice - totalPromo + Integer.parseInt(pendingCostStr));
        Sales.SalesPayment payment = new Sales.SalesPayment(
                "0",
                selectedPayment.code,
                selectedPayment.name,
                String.valueOf(paymentAmount),
                String.valueOf(changeAmount)
        );

        // An empty promo code is sent when no promo is applied.
        String definePromoCode = "";
        if (promo != null) {
            definePromoCode = promo.code;
        }

        Sales.pendingConfirm(activity, pendingCode, String.valueOf(checkoutPrice), definePromoCode, payment, true, new Sales.Callback() {
            @Override
            public void success() {
                // The payment JSON and discount are stored only after the server call succeeds,
                // and only then is the container replaced.
                Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_PAYMENT, (new Gson()).toJson(payment));
                Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_PROMO, String.valueOf(totalPromo));
                Global.ReplaceFragment(
                        fragmentManager,
                        R.id.fragment_container,
                        new SuccessFragment(true),
                        "SuccessTransaction"
                );
            }

            @Override
            public void noCredential() {
                // A missing credential logs the business out through the fragment manager instead
                // of going on.
                Business.logout(fragmentManager);
            }
        });
    }
}
