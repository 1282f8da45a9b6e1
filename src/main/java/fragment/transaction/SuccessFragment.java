/*
 * Shows the screen that closes a sale: it restores the customer, payment and cart that earlier
 * steps stored as JSON in shared preferences, reading either the current-transaction keys or the
 * pending keys depending on fromPending, and shows the change amount. If the customer or payment
 * string is empty, it leaves at once through a simulated back key press. From the completion
 * buttons the user can finish directly or open the receipt options, which either print a 58-size
 * receipt to every connected Bluetooth socket or render an 80-size receipt into an image and share
 * it through WhatsApp once storage permission is granted. Pressing Done, declining a reprint or
 * completing a WhatsApp send calls finish, which empties the stored sale keys and replaces this
 * screen with HomeFragment.
 */
package fragment.transaction;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.Customer;
import api.Item;
import api.Sales;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dialog.QuestionDialog;
import dialog.WhatsappDialog;

import fragment.BaseFragment;
import fragment.HomeFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.Print;
import id.alrotix.crm.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment whose state comes entirely from shared preferences read in onViewCreated, so those
 * keys must be written before it is shown and stay readable until finish clears them.
 */
public class SuccessFragment extends BaseFragment {
    private Context context;
    private Activity activity;

    private TextView tvChange;

    /**
     * Starts as null; updateMode and onBackPressed only test for RECEIPT_OPTION, so null acts the
     * same as COMPLETION_SCREEN.
     */
    private Mode currentMode;
    /**
     * Chooses the key family for every read and for the clearing in finish: false uses
     * TRANSACTION_* keys, true uses PENDING_* keys.
     */
    private Boolean fromPending = false;

    private ConstraintLayout clOption;

    private Button btReceipt, btDone;

    /**
     * These three are filled from JSON in onViewCreated; the click handlers dereference them and
     * rely on that having succeeded.
     */
    private Customer selectedCustomer;
    private Sales.SalesPayment selectedPayment;
    private ArrayList<Item> selectedItem;

    private FragmentManager fragmentManager;

    /**
     * The no-argument form reads the current transaction's keys.
     */
    public SuccessFragment() {
        this.fromPending = false;
    }

    /**
     * Passing true makes this screen read and clear the pending sale's keys instead.
     */
    public SuccessFragment(Boolean fromPending) {
        this.fromPending = fromPending;
    }

    /**
     * Keeps the context, the activity and its support fragment manager for later use by finish and
     * the dialogs; requireNonNull throws if the fragment has no activity when attached.
     */
    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);

        this.context = _context;
        this.activity = getActivity();
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_success, container, false);
    }

    /**
     * Binds the buttons, then restores customer, payment and cart in that order; the early returns
     * stop the later restores when a required value is missing.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.btReceipt = view.findViewById(R.id.bt_send_receipt);
        this.btDone = view.findViewById(R.id.bt_done);

        Button btWhatsapp = view.findViewById(R.id.bt_whatsapp);
        Button btPrint = view.findViewById(R.id.bt_print);
        this.clOption = view.findViewById(R.id.cl_option);

        this.tvChange = view.findViewById(R.id.tv_change);

        this.btDone.setOnClickListener(this::onDone);
        this.btReceipt.setOnClickListener(this::onReceiptClick);
        btWhatsapp.setOnClickListener(this::onWhatsAppClick);
        btPrint.setOnClickListener(this::onPrintClick);

        // The current-transaction value is always read first and is then replaced by the pending
        // value when fromPending is set.
        String customerString = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CUSTOMER, "");
        if(fromPending) {
            customerString = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CUSTOMER, "");
        }
        // An empty stored string means there is no customer. The simulated back press goes through
        // onBackPressed, which lets it leave the screen while selectedCustomer is null; it is sent
        // once the transaction that shows this screen has ended.
        if(!customerString.equalsIgnoreCase("")) {
            this.selectedCustomer = new Gson().fromJson(customerString, Customer.class);
        } else {
            // simulate a back key press
            view.post(() -> {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            });
            return;
        }

        String paymentString = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_PAYMENT, "");
        if(fromPending) {
            paymentString = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_PAYMENT, "");
        }
        // As with the customer, an empty payment string leaves selectedPayment null and the screen
        // is left.
        if(!paymentString.equalsIgnoreCase("")) {
            this.selectedPayment = new Gson().fromJson(paymentString, Sales.SalesPayment.class);
            // The stored change amount is formatted with Global.delimeter before display.
            this.tvChange.setText(Global.delimeter(this.selectedPayment.change));
        } else {
            // simulate a back key press
            view.post(() -> {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            });
            return;
        }

        // Gson needs the full generic type, which erasure removes from a plain class literal, so a
        // TypeToken subclass captures ArrayList<Item>; the default "[]" yields an empty list when
        // no cart is stored.
        Type listType = new TypeToken<ArrayList<Item>>() {}.getType();
        this.selectedItem = new Gson().fromJson(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CART, "[]"), listType);

        // For a pending sale the cart read above is discarded and the pending cart is used.
        if(fromPending) {
            this.selectedItem = new Gson().fromJson(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CART, "[]"), listType);
        }
    }

    private void onFeedbackClick(View view) {
        activity.recreate();
    }

    /**
     * Switches to the receipt options, hiding the Receipt and Done buttons until back is pressed.
     */
    private void onReceiptClick(View view) {
        this.currentMode = Mode.RECEIPT_OPTION;
        updateMode();
    }

    /**
     * Checks that WhatsApp is installed, then asks for write access to external storage with
     * request code 1; onRequestPermissionsResult matches that code and calls sendWhatsapp when it
     * is granted.
     */
    private void onWhatsAppClick(View view) {
        if(Global.checkWhatsapp(activity)){
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            } else {
                sendWhatsapp();
            }
        } else {
            Global.showSnackbar(getView(), context.getString(R.string.whatsapp_not_installed));
        }
    }

    /**
     * Builds a 58-size receipt from the stored date, offline code, promo and delivery cost plus
     * the restored customer, cart and payment, sends it to each socket, then asks whether to
     * reprint.
     */
    private void onPrintClick(View view) {
        String trxDate = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_DATE, "");
        String customerName = this.selectedCustomer.name;
        String invoiceCode = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_OFFLINECODE, "");
        // The promo defaults to "0", and ongkir stays "0" unless the sale is pending, where
        // PENDING_COST supplies it.
        String discount = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_PROMO, "0");
        String ongkir = "0";
        if(fromPending) {
            trxDate = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_DATE, "");
            invoiceCode = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CODE_OFFLINE, "");
            discount = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_PROMO, "0");
            ongkir = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_COST, "0");
        }

        String content = Print.contentReceipt(context, true, Print.paper58,
                invoiceCode, trxDate, customerName, this.selectedItem,
                this.selectedPayment.paymentmethodName, this.selectedPayment.value, ongkir, discount);
        // With no sockets in the list nothing is printed, but the reprint question is still shown.
        for (BluetoothSocket socket : MainActivity.bluetoothSockets) {
            Print.printBluetooth(activity, socket, content, true, true, true, "", true);
        }

        QuestionDialog questionDialog = new QuestionDialog(activity,
                context.getString(R.string.printer),
                context.getString(R.string.printer_reprint));
        // Yes runs this whole method again, re-reading the keys and printing again; No calls
        // finish to close the sale and go home.
        questionDialog.setDialogResult(result -> {
            if (result) {
                onPrintClick(view);
            } else {
                finish();
            }
        });
        questionDialog.show();
    }

    public void onEmailClick(View view) {
        activity.recreate();
    }

    /**
     * The Done button skips the receipt options and closes the sale.
     */
    public void onDone(View view) {
        finish();
    }

    /**
     * Only RECEIPT_OPTION shows the option panel; every other mode value, including null, shows
     * the Receipt and Done buttons and hides the panel.
     */
    private void updateMode() {
        if(this.currentMode == Mode.RECEIPT_OPTION) {
            this.clOption.setVisibility(View.VISIBLE);

            this.btReceipt.setVisibility(View.GONE);
            this.btDone.setVisibility(View.GONE);
        } else {
            this.clOption.setVisibility(View.GONE);

            this.btReceipt.setVisibility(View.VISIBLE);
            this.btDone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties the stored date, code, customer and payment for the active key family and saves the
     * cleared cart, so a later visit to this screen sees empty strings and leaves through the back
     * press path.
     */
    public void finish() {
        if(!fromPending) {
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_DATE, "");
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_OFFLINECODE, "");
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CUSTOMER, "");
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_PAYMENT, "");
            // Clearing the list in place makes toJson write "[]", the same default that
            // onViewCreated uses when no cart is stored.
            this.selectedItem.clear();
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_CART, new Gson().toJson(this.selectedItem));

            // Home replaces this fragment under the tag "SuccessTransaction"; the pending branch
            // uses "HomeFragment" as the tag.
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new HomeFragment(),"SuccessTransaction");
        } else {
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_DATE, "");
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CODE_OFFLINE, "");
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CUSTOMER, "");
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_PAYMENT, "");

            // The pending delivery cost is reset to an empty string, unlike its "0" read default.
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_COST, "");
            this.selectedItem.clear();
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CART, new Gson().toJson(this.selectedItem));

            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new HomeFragment(),"HomeFragment");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back leaves this screen only when no sale is stored to complete. From the receipt options
        // it returns to the completion buttons; otherwise it only shows a hint. Returning true
        // marks the event as handled.
        if(this.selectedCustomer == null || this.selectedPayment == null) return false;
        if(this.currentMode == Mode.RECEIPT_OPTION) {
            this.currentMode = Mode.COMPLETION_SCREEN;
            updateMode();
        } else {
            Global.showSnackbar(getView(), "Choose on of the option to complete");
        }
        return true;
    }

    /**
     * Builds a receipt image and a greeting message, saves the image, then lets the user confirm a
     * phone number and shares both to WhatsApp.
     */
    private void sendWhatsapp() {
        //SHARE IMAGE BY DOWNLOAD
        String date, customerName, invoiceCode, discount, ongkir;
        date = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_DATE, "");
        customerName = this.selectedCustomer.name;
        // The offline code is used both as the receipt's code and in the saved image's file name.
        invoiceCode = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_OFFLINECODE, "");
        discount = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.TRANSACTION_PROMO, "0");

        ongkir = "0";
        if(fromPending) {
            date = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_DATE, "");
            customerName = this.selectedCustomer.name;
            invoiceCode = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_CODE_OFFLINE, "");
            discount = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_PROMO, "0");
            ongkir = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PENDING_COST, "0");
        }

        // Header and footer use the 80 size, matching the body, and wrap it to form the complete
        // receipt text.
        String header = Print.contentHeader(Print.paper80);
        String footer = Print.contentFooter(Print.paper80);
        String body = Print.contentReceipt(context, true, Print.paper80,
                invoiceCode, date, customerName,
                this.selectedItem, this.selectedPayment.paymentmethodName,
                this.selectedPayment.value, ongkir, discount);

        body = header + body + footer;

        String dateShow, timeShow, businessName;
        // The stored date is parsed with the database date-time format and reformatted twice, once
        // for the date line and once for the time line.
        dateShow = Global.formatDate(date, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW);
        timeShow = Global.formatDate(date, Global.DATETIME_DATABASE, Global.DATETIME_TIME_SHOW);

        businessName = "";
        // The business name comes from the USER JSON; if parsing fails it stays empty, so the
        // message omits the business clause.
        try {
            Business mBusiness = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            businessName = " di *" + mBusiness.businessName + "*";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The greeting names the business when known, then shows the date in underscores and the
        // time, which WhatsApp displays as italics.
        String message = "Halo, \n" +
                "Berikut rincian transaksi Anda" + businessName + ", pada\n" +
                "\n" +
                "Tanggal _" + dateShow + "_\n" +
                "Jam _" + timeShow + "_\n" +
                "\n" +
                "Didukung oleh Tokoria";

        int logoBandHeight = 0;
        Bitmap icon = MainActivity.icon;
        // When there is no icon, logoBandHeight stays 0, so the image holds only the text and starts
        // at the top.
        if (icon != null) {
            // fit the logo into a 255x255 box, keeping its aspect ratio
            int width = 255;
            int height = 255;
            // A tall logo keeps height 255 and scales its width: a 255x510 icon gives width
            // (255/510)*255 = 127, so it becomes 127x255.
            if (icon.getHeight() >= icon.getWidth()) {
                width = (int) (((double) icon.getWidth() / (double) icon.getHeight()) * height);
            } else {
                height = (int) (((double) icon.getHeight() / (double) icon.getWidth()) * width);
            }
            icon = Bitmap.createScaledBitmap(icon, width, height, false);
            // The logo band is the 75 px top margin plus the scaled height, and the text is
            // shifted down by this amount. A 510x255 logo becomes 255x127, which gives a band of
            // 75 + 127 = 202 px.
            logoBandHeight = 75 + height;
        }

        // Black 18-size text in the app's phaisarn font, anti-aliased, is used for the whole
        // receipt body.
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(18);
        textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.phaisarn));
        // The layout wraps text to 576 px, the same width as the bitmap, and centres each line;
        // the two leading newlines add blank lines above the receipt.
        StaticLayout mTextLayout = new StaticLayout("\n\n" + body, textPaint, 576, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // The bitmap height is the logo band plus the laid-out text height, so a 202 px band and
        // 900 px of text give a 1102 px image.
        Bitmap bitmap = Bitmap.createBitmap(576, logoBandHeight + mTextLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The canvas is painted white first, since a new ARGB_8888 bitmap starts transparent and
        // JPEG has no alpha.
        Paint paint = new  Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPaint(paint);

        if(icon != null) {
            // The logo is centred horizontally: a 127 px wide icon on the 576 px canvas starts at
            // (576 - 127) / 2 = 224 and sits 75 px from the top.
            canvas.drawBitmap(icon,
                    (canvas.getWidth() - icon.getWidth()) / 2,
                    75,
                    null);
        }

        // Saving and restoring the canvas limits the downward shift to the text draw, leaving the
        // canvas at its original origin afterwards.
        canvas.save();

        canvas.translate(0, logoBandHeight);
        mTextLayout.draw(canvas);
        canvas.restore();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        // The bitmap is saved under a name built from the offline code, and the returned path is
        // parsed into the Uri attached as the shared image.
        String path = Global.downloadReceipt(context, bitmap, "Receipt_" + invoiceCode, Global.folderReceipt);
        Uri uri = Uri.parse(path);

        // The dialog starts from the customer's stored phone; its callback receives the number the
        // user confirms.
        WhatsappDialog mWhatsappDialog = new WhatsappDialog(activity, selectedCustomer.phone);
        mWhatsappDialog.setDialogResult(result -> {
            // An empty result does nothing, leaving this screen and the stored sale as they are.
            if(!result.equals("")) {
                String phone = result;

                // Any number other than exactly "62" first opens the WhatsApp send page for that
                // number in a custom tab.
                if(!phone.equals("62")) {
                    Global.openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=" + phone);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);

                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("image/*");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra("jid", phone + "@s.whatsapp.net"); //phone number without "+" prefix
                share.setPackage(Global.getPackageWhatsapp(activity));

                // The share activity is started and finish then clears the stored sale and returns
                // home.
                startActivity(share);

                finish();
            }
        });
        mWhatsappDialog.show();
    }

    /**
     * Handles the reply to the request with code 1 made in onWhatsAppClick; other codes fall
     * through unhandled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Global.showSnackbar(getView(), "Permission granted");
                    sendWhatsapp();
                } else if (grantResults.length > 0) {
                    Global.showSnackbar(getView(), "Permission Denied");
                    // The rationale check exists only from Marshmallow; when it returns true the
                    // alert offers to ask for the permission again with the same code.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            displayAlertMessage((dialog, which) -> requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1));
                        }
                }
                break;
            }
        }
    }
    /**
     * OK runs the given listener, which here requests the permission again; Cancel only closes the
     * alert.
     */
    private void displayAlertMessage(DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(context)
                .setMessage("You need to allow access permission")
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * updateMode and onBackPressed treat RECEIPT_OPTION as the option panel and any other value as
     * the completion buttons.
     */
    private enum Mode {
        COMPLETION_SCREEN,
        RECEIPT_OPTION,
        WHATSAPP_OPTION
    }
}
