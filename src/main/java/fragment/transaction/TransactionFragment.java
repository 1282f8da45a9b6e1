/*
 * Runs the checkout screen for a cart that is kept in shared preferences. It reads the customer,
 * cart items and payment methods from preferences and lets the user change quantities, clear the
 * cart, pick a promo and pick a payment method. Each change writes the cart back and calls
 * refreshCartState, which recomputes totalPrice and then calls refreshPromo to compute totalPromo
 * before it shows the net total. An empty cart sends a back key press to leave the screen. Submit
 * branches by payment method into a QRIS flow with retries, a PayDialog that asks for the amount
 * paid, or a plain confirmation. Every branch ends in executeTransaction, which builds the sale,
 * saves it through Sales.save and, on success, opens SuccessFragment.
 */
package fragment.transaction;

import adapter.ItemListAdapter;
import adapter.PaymentListAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Customer;
import api.Item;
import api.Paymentmethod;
import api.Promo;
import api.Qris;
import api.Sales;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dialog.ListPromotionDialog;
import dialog.PayDialog;
import dialog.QrisDialog;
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

import static id.alrotix.crm.Global.*;

public class TransactionFragment extends BaseFragment {

    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;
    private RecyclerView rvItem, rvPayment;
    private ItemListAdapter itemListAdapter;
    private PaymentListAdapter paymentListAdapter;
    private ArrayList<Item> selectedItem;
    private ArrayList<Paymentmethod> paymentArrayList;
    private TextView tvTotalItem, tvTotalPrice;
    private Button btSubmit;
    private Customer selectedCustomer;
    private Paymentmethod selectedPayment;
    private CardView cvPromo;
    private TextView tvDiscountTitle, tvDiscountName, tvDiscountValue;
    private ImageView ivCheck;

    /**
     * The promo picked in ListPromotionDialog, or null for none; refreshPromo derives totalPromo
     * from it on every cart refresh.
     */
    private Promo promo = null;
    /**
     * Both are whole numbers: totalPrice is rebuilt in refreshCartState, and totalPromo is rebuilt
     * in refreshPromo from totalPrice, so totalPromo is only current after a cart refresh.
     */
    private int totalPrice = 0, totalPromo = 0;
    /**
     * Counts failed Qris.insert calls for the current submit; onSubmitButtonClick sets it back to
     * 0 before the first call.
     */
    private int tryMaybank = 0;

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        // getActivity() is set once the fragment is attached; requireNonNull throws
        // NullPointerException instead of storing null.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_transaction, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideKeyboard(activity);

        Button btBack = view.findViewById(R.id.bt_back);
        ImageButton btClear = view.findViewById(R.id.bt_clear);

        TextView tvUser = view.findViewById(R.id.tv_user);
        TextView tvPhone = view.findViewById(R.id.tv_phone);
        rvItem = view.findViewById(R.id.rv_item);
        rvPayment = view.findViewById(R.id.rv_payment);

        CardView cvSummary = view.findViewById(R.id.cv_summary);
        tvTotalItem = view.findViewById(R.id.tv_total_item);
        tvTotalPrice = view.findViewById(R.id.tv_total_price);
        btSubmit = view.findViewById(R.id.bt_submit);

        cvPromo = view.findViewById(R.id.cv_promo);
        tvDiscountTitle = view.findViewById(R.id.tv_discount_title);
        tvDiscountName = view.findViewById(R.id.tv_discount_name);
        tvDiscountValue = view.findViewById(R.id.tv_discount_value);
        ivCheck = view.findViewById(R.id.iv_check);

        // The customer comes from shared preferences. Without one, a back key press is sent to
        // leave the screen, once the transaction that shows it has ended, and nothing is filled.
        String customerPref = getShared(sharedPreferences, SHARED_INDEX.TRANSACTION_CUSTOMER, "");
        if(!customerPref.equalsIgnoreCase("")) {
            selectedCustomer = new Gson().fromJson(customerPref, Customer.class);
        } else {
            view.post(() -> onBackButtonClick(view));
            return;
        }

        tvUser.setText(selectedCustomer.name);
        try {
            // USER holds the business JSON; if it does not parse, the exception is logged and the
            // phone field is left empty.
            Business business = new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, "")));
            // Only an owner ("1") sees the full number; anyone else sees it passed through
            // convertToAsterisk with -4.
            if(business.accessOwner.equals("1")) {
                tvPhone.setText(selectedCustomer.phone);
            } else {
                tvPhone.setText(convertToAsterisk(selectedCustomer.phone, -4));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // loadPayment clears and refills this same list object rather than creating a new one,
        // then notifies the adapter.
        paymentArrayList = new ArrayList<>();
        rvPayment.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        paymentListAdapter = new PaymentListAdapter(context);
        paymentListAdapter.setPaymentArrayList(paymentArrayList);
        rvPayment.setAdapter( paymentListAdapter );
        // Keeps a single selection: the old method's _selected flag is cleared before the tapped
        // one is set, so tapping position 2 after position 0 unsets 0, sets 2 and redraws the
        // whole list.
        paymentListAdapter.setOnClickListener((clickedView, position) -> {
            if(selectedPayment!=null) {
                selectedPayment._selected = false;
            }
            selectedPayment = paymentArrayList.get(position);
            if (selectedPayment!=null) {
                selectedPayment._selected = true;
            }
            paymentListAdapter.notifyDataSetChanged();
        });

        // Order matters: selectedItem is null until loadItemFromPreference runs, and loadPayment
        // calls notify on paymentListAdapter, which was created above.
        loadItemFromPreference();
        loadPayment();
        rvItem.setLayoutManager(new LinearLayoutManager(context));
        itemListAdapter = new ItemListAdapter(context);
        itemListAdapter.setItemArrayList(selectedItem);
        rvItem.setAdapter( itemListAdapter );
        itemListAdapter.setclickListener(new ItemListAdapter.clickListener() {
            @Override
            public void onPlusButtonClick(ItemListAdapter.ViewHolder holder, int position) {
                // The count is read back from the row's text, not from the model; parseInt throws
                // NumberFormatException if that text is not a number.
                int count = Integer.parseInt(holder.tvQuantity.getText().toString());
                count += 1;
                holder.tvQuantity.setText(String.valueOf(count));
                selectedItem.get(position)._orderQty = count;

                // The cart is saved after every change so it still holds the new quantities when
                // the screen is left.
                setShared(sharedPreferences, SHARED_INDEX.TRANSACTION_CART, new Gson().toJson(selectedItem));
                itemListAdapter.notifyDataSetChanged();
                refreshCartState();
            }

            @Override
            public void onMinButtonClick(ItemListAdapter.ViewHolder holder, int position) {
                int count = Integer.parseInt(holder.tvQuantity.getText().toString());
                // The decrement is guarded so the count never goes below 0.
                if(count > 0) {
                    count -= 1;
                    holder.tvQuantity.setText(String.valueOf(count));
                    selectedItem.get(position)._orderQty = count;
                }

                // Going from 1 to 0 drops the row: its background is cleared for reuse and the
                // item is removed with remove(Object), which removes the first element equal to
                // it.
                if(count <= 0) {
                    holder.rootView.setBackgroundResource(0);
                    selectedItem.remove(selectedItem.get(position));
                }

                setShared(sharedPreferences, SHARED_INDEX.TRANSACTION_CART, new Gson().toJson(selectedItem));
                itemListAdapter.notifyDataSetChanged();
                refreshCartState();
            }
        });

        // First refresh for the loaded cart; if the stored cart is empty, this leaves the screen
        // straight away.
        refreshCartState();

        btClear.setOnClickListener(this::onTrashButtonClick);
        btBack.setOnClickListener(this::onBackButtonClick);
        cvSummary.setOnClickListener(this::onSubmitButtonClick);
        btSubmit.setOnClickListener(this::onSubmitButtonClick);
        cvPromo.setOnClickListener(this::onPromoButtonClick);
    }

    private void loadItemFromPreference() {
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Item> so Gson can
        // build a typed list.
        Type typeArrayItem = new TypeToken<ArrayList<Item>>(){}.getType();
        // The "[]" default turns a missing cart into an empty list rather than null.
        selectedItem = new Gson().fromJson(getShared(sharedPreferences, SHARED_INDEX.TRANSACTION_CART, "[]"), typeArrayItem);
    }

    private void loadPayment() {
        paymentArrayList.clear();
        try {
            // If an entry fails to parse, the methods added so far stay, QRIS is not appended and
            // notify is skipped.
            JSONArray jarPayment = new JSONArray(getShared(sharedPreferences, SHARED_INDEX.PAYMENTMETHOD, "[]"));
            for(int i=0; i<jarPayment.length(); i++) {
                Paymentmethod paymentmethod = new Paymentmethod(jarPayment.getJSONObject(i));
                paymentArrayList.add(paymentmethod);
            }
            Business business = new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, "")));
            // The QRIS entry is appended after the stored methods only when the business has
            // featureQris set to "1".
            if(business.featureQris.equals("1")) {
                Paymentmethod paymentmethod = new Paymentmethod(Paymentmethod.TYPE.QRIS);
                paymentArrayList.add(paymentmethod);
            }

            paymentListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the promo card only when the PROMO list is non-empty, and computes totalPromo from
     * promo and totalPrice, so totalPrice must already be updated.
     */
    private void refreshPromo() {
        try {
            JSONArray jarPromo = new JSONArray(getShared(sharedPreferences, SHARED_INDEX.PROMO, "[]"));
            if (jarPromo.length() > 0) {
                cvPromo.setVisibility(View.VISIBLE);
            } else {
                cvPromo.setVisibility(View.GONE);
            }

            // Resetting first makes a removed promo, or one below its minimum spend, give a
            // discount of 0.
            totalPromo = 0;
            tvDiscountName.setVisibility(View.GONE);
            tvDiscountValue.setVisibility(View.GONE);
            ivCheck.setVisibility(View.GONE);
            tvDiscountTitle.setText(R.string.transaction_promo_choose);
            if(promo != null) {
                // Below minimumSpend, totalPromo stays 0 while the promo is still shown as used
                // with a zero discount.
                if(totalPrice>=Integer.parseInt(promo.minimumSpend)) {
                    // Any type other than "2" is a flat amount; type "2" is a percentage capped at
                    // maximumPromo, e.g. 150000*10/100 = 15000, capped to 10000; integer division
                    // truncates, so 12345*10/100 = 1234.
                    totalPromo = Integer.parseInt(promo.value);
                    if(promo.type.equals("2")) {
                        totalPromo = totalPrice*Integer.parseInt(promo.value)/100;
                        if(totalPromo>Integer.parseInt(promo.maximumPromo)) {
                            totalPromo = Integer.parseInt(promo.maximumPromo);
                        }
                    }
                }

                // "IDR" is the fallback when the business JSON cannot be parsed.
                String currency = "IDR";
                try {
                    Business business = new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, "")));
                    currency = business.currency;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                tvDiscountName.setText(promo.name);
                tvDiscountValue.setText( "Potongan: "+currency+" "+ delimeter(String.valueOf(totalPromo)) );
                tvDiscountName.setVisibility(View.VISIBLE);
                tvDiscountValue.setVisibility(View.VISIBLE);
                ivCheck.setVisibility(View.VISIBLE);
                tvDiscountTitle.setText(R.string.transaction_promo_used);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the item count and totalPrice from selectedItem, refreshes the promo, and shows
     * price minus promo; an empty cart resets the labels and leaves the screen.
     */
    private void refreshCartState() {
        if(selectedItem.size() > 0) {
            int totalItem = 0;
            totalPrice = 0;
            for(Item item:selectedItem) {
                // Compound assignment casts the double sum back to int on each step; e.g. qty 2,
                // price "15000", discount "2500" adds 25000. Non-numeric price or discount throws
                // NumberFormatException.
                totalPrice += item._orderQty*(Double.parseDouble(item.price)-Double.parseDouble(item.discount));
                totalItem += item._orderQty;
            }

            // Singular only for exactly 1, so 0 or 3 read "items".
            String subItem = totalItem + " " + ( (totalItem==1)?"item":"items" );

            String currency = "IDR";
            try {
                Business business = new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, "")));
                currency = business.currency;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Must run after the loop, so the promo sees the new totalPrice, and before subPrice,
            // which uses the totalPromo it sets.
            refreshPromo();
            // E.g. totalPrice 150000 and totalPromo 10000 show the currency followed by
            // delimeter("140000").
            String subPrice = currency+" "+ delimeter( ""+(totalPrice-totalPromo) );

            tvTotalItem.setText(subItem);
            tvTotalPrice.setText(subPrice);
        } else {
            tvTotalItem.setText(getResources().getString(R.string.home_summary_item));
            tvTotalPrice.setText(getResources().getString(R.string.home_summary_price));
            // A DOWN and UP pair is dispatched so the activity sees one complete back key press.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    private void onTrashButtonClick(View view) {
        QuestionDialog questionDialog = new QuestionDialog(activity, context.getString(R.string.cart_clear), context.getString(R.string.cart_clear_question));
        questionDialog.setDialogResult(res -> {
            if(res) {
                // The emptied list is saved as the cart before leaving, so no items come back on
                // the next visit.
                selectedItem.clear();
                setShared(sharedPreferences, SHARED_INDEX.TRANSACTION_CART, new Gson().toJson(selectedItem));
                showSnackbar(getView(), context.getString(R.string.cart_clear_success));

                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });
        questionDialog.show();
    }

    private void onBackButtonClick(View view) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onPromoButtonClick(View view) {
        // The dialog gets totalPrice before any promo discount is taken off.
        ListPromotionDialog listPromotionDialog = new ListPromotionDialog(activity, totalPrice);
        listPromotionDialog.setDialogResult(new ListPromotionDialog.OnMyDialogResult() {
            @Override
            public void finish(Promo myPromo) {
                // Setting the promo alone changes nothing on screen; refreshCartState recomputes
                // totalPromo and the promo card.
                promo = myPromo;
                Log.d("PROMO", "finish: "+promo);
                refreshCartState();
            }

            @Override
            public void delete() {
                // Clearing the promo makes the next refresh set totalPromo to 0.
                promo = null;
                refreshCartState();
            }
        });
        listPromotionDialog.show();
    }

    /**
     * Without a selected payment method only a snackbar is shown; otherwise the amount due is
     * computed and one of three flows is started.
     */
    private void onSubmitButtonClick(View view) {
        if(selectedPayment!=null) {
            // Recomputed in double, so unlike the int totalPrice it keeps fractions; totalPromo is
            // whatever the last refresh left.
            double total = 0;
            for(Item item:selectedItem) {
                // As in the on-screen total, each unit is charged its price less its item discount.
                total += item._orderQty*(Double.parseDouble(item.price)-Double.parseDouble(item.discount));
            }
            // Amount due, e.g. total 25000 with totalPromo 5000 gives 20000.
            double totalFinal = total-totalPromo;

            // For system "1" the code chooses QRIS or PayDialog; other systems only confirm,
            // passing totalFinal as the amount paid, so change is 0.
            if(selectedPayment.system.equals("1")) {
                if(selectedPayment.code.equals("-1")) { // QRIS MAYBANK
                    try {
                        Business business = new Business(new JSONObject(getShared(sharedPreferences, SHARED_INDEX.USER, "")));

                        String codeOffline = getShared(sharedPreferences, SHARED_INDEX.OFFLINECODE, "");
                        // The stored code is reused across attempts until a successful save resets
                        // it to "", so a retried QRIS payment keeps one code; a new code is the
                        // first 12 characters of hashToMD5 of the business code plus the current
                        // date-time.
                        if(codeOffline.equals("")) {
                            codeOffline = hashToMD5(business.code+getCurrentDate(Global.DATETIME_NOSPACE)).substring(0,12);
                            setShared(sharedPreferences, SHARED_INDEX.OFFLINECODE, codeOffline);
                        }

                        tryMaybank = 0;
                        showMaybank(codeOffline, totalFinal);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else  {
                    // PayDialog reports whether it was confirmed and the amount paid; a second
                    // confirmation is asked before saving.
                    PayDialog payDialog = new PayDialog(activity, totalFinal);
                    payDialog.setDialogResult((ok, paid) -> {
                        if(ok) {
                            QuestionDialog questionDialog = new QuestionDialog(activity, context.getString(R.string.payment), context.getString(R.string.payment_question));
                            questionDialog.setDialogResult(res -> {
                                if(res) {
                                    // The amount entered in PayDialog becomes totalFinal in
                                    // executeTransaction, where change is computed from it.
                                    this.executeTransaction(paid);
                                }
                            });
                            questionDialog.show();
                        }
                    });
                    payDialog.show();
                }
            } else {
                QuestionDialog questionDialog = new QuestionDialog(activity, context.getString(R.string.payment), context.getString(R.string.payment_question));
                questionDialog.setDialogResult(res -> {
                    if(res) {
                        this.executeTransaction(totalFinal);
                    }
                });
                questionDialog.show();
            }
        } else {
            showSnackbar(getView(), context.getString(R.string.cart_need_payment));
        }
    }

    /**
     * Posts the code and amount to Qris.insert; on success a QrisDialog that cannot be cancelled
     * is shown, and on failure the call repeats itself through error().
     */
    void showMaybank(final String codeOffline, Double totalFinal) {
        Qris.insert(activity, codeOffline, String.valueOf(totalFinal), "", "0", "", "", new Qris.Callback() {
            @Override
            public void success(String data) {
                QrisDialog qrisDialog = new QrisDialog(activity, codeOffline, data, "QRIS", String.valueOf(totalFinal), false);
                qrisDialog.setDialogResult(type -> {
                    // Result 1 saves the sale with the same offline code that was sent to
                    // Qris.insert.
                    if(type == 1) {
                        executeTransaction(totalFinal, codeOffline);
                    } else if(type == 3) { // cancel
                        selectedPayment._selected = false;
                        // After a cancel the selection falls back to the first method in the list;
                        // the list is not empty here, because the QRIS entry was chosen from it.
                        selectedPayment = paymentArrayList.get(0);
                        selectedPayment._selected = true;
                        paymentListAdapter.notifyDataSetChanged();
                    }
                });
                // Not cancelable, so the dialog is only left through its own result.
                qrisDialog.setCancelable(false);
                qrisDialog.show();
                Log.d("QRIS", "success: "+data);
            }

            @Override
            public void error() {
                // Retries while the counter is at most 3: the first call and three retries, four
                // attempts in all, after which the failure is shown.
                tryMaybank++;
                if(tryMaybank<=3) {
                    showMaybank(codeOffline, totalFinal);
                } else {
                    showSnackbar(getView(), "Connect Failed");
                }
            }
        });
    }

    /**
     * Builds a fresh offline code on each call from the business code and the current date-time,
     * without saving it under OFFLINECODE.
     */
    private void executeTransaction(Double totalFinal) {
        try {
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            String codeOffline = hashToMD5(business.code+Global.getCurrentDate(Global.DATETIME_NOSPACE)).substring(0,12);
            this.executeTransaction(totalFinal, codeOffline);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void executeTransaction(Double totalFinal, String codeOffline) {
        // The date is read once, so the saved sale and the stored TRANSACTION_DATE hold the same
        // value.
        String transactionDate = getCurrentDate(DATETIME_DATABASE);

        // Fill Detail
        Double subTotal = 0d;
        ArrayList<Sales.SalesDetail> salesDetailArrayList = new ArrayList<>();
        for(int i=0; i<selectedItem.size(); i++) {
            // Each line is sold at its price less its item discount.
            double price = Double.parseDouble(selectedItem.get(i).price)-Double.parseDouble(selectedItem.get(i).discount);
            Sales.SalesDetail salesDetail = new Sales.SalesDetail(
                    "0",
                    selectedItem.get(i).code,
                    selectedItem.get(i).name,
                    String.valueOf(selectedItem.get(i)._orderQty),
                    String.valueOf(price)
            );
            salesDetailArrayList.add(salesDetail);
            // subTotal is the sum of price times quantity over all lines, in double.
            subTotal += price*selectedItem.get(i)._orderQty;
        }
        // Fill Payment
        Double change = totalFinal-(subTotal-totalPromo);
        // change is the amount paid minus the discounted subtotal: paid 50000, subTotal 25000 and
        // totalPromo 5000 give 30000; when the amount paid is totalFinal it comes out 0.
        Sales.SalesPayment salesPayment = new Sales.SalesPayment(
                "0",
                selectedPayment.code,
                selectedPayment.name,
                String.valueOf(totalFinal),
                String.valueOf(change)
        );

        // An empty code is sent when no promo is applied.
        String codePromo = (promo!=null)?promo.code:"";
        Sales.save(activity, codeOffline, selectedCustomer.code, transactionDate, codePromo, salesDetailArrayList, salesPayment, true, new Sales.Callback() {
            @Override
            public void success() {
                setShared(sharedPreferences, SHARED_INDEX.OFFLINECODE, ""); // Reset after successful payment
                // These values are written before the fragment is replaced, so they are already in
                // preferences when SuccessFragment is created.
                setShared(sharedPreferences, SHARED_INDEX.TRANSACTION_PAYMENT, new Gson().toJson(salesPayment));
                setShared(sharedPreferences, SHARED_INDEX.TRANSACTION_DATE, transactionDate);
                setShared(sharedPreferences, SHARED_INDEX.TRANSACTION_OFFLINECODE, codeOffline);
                setShared(sharedPreferences, SHARED_INDEX.TRANSACTION_PROMO, String.valueOf(totalPromo));

                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new SuccessFragment(), "SuccessTransaction");
            }

            @Override
            public void noCredential() {
                // noCredential is handled by logging the business out through the fragment
                // manager.
                Business.logout(fragmentManager);
            }
        });
    }
}
