/*
 * Lists the sales for a chosen date range, totals them, and lets the user reprint a receipt over
 * Bluetooth, share it as an image through WhatsApp, or export the range to a PDF. onViewCreated
 * binds the views, reads the business details from the stored user JSON, wires the handlers and
 * calls refresh. refresh fetches sales through Sales.select and refills
 * reportTransactionArrayList, the total label and the per-payment-method sums. The row handlers,
 * sendWhatsapp and createPDF all read rows from that same list by position. Storage permission
 * requests use request code 1 for the screen and the PDF, and the row position plus 2 for a
 * WhatsApp send, which onRequestPermissionsResult uses to resume that send.
 */
package fragment.report;

import adapter.ReportTransactionAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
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
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Item;
import api.Sales;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import dialog.PaymentmethodDialog;
import dialog.QrisDatePickerDialog;
import dialog.WhatsappDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.Print;
import id.alrotix.crm.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportTransactionFragment extends Fragment {

    /**
     * Log tag used only by the startup permission request.
     */
    private static final String TAG = "Cek Status";

    /**
     * createPDF assigns the same Sales object to all four of these fields for each table row, so
     * after an export they all hold the last sale listed.
     */
    Sales ReportJumlahPemb;
    Sales ReportMetodePemb;
    Sales ReportNamaCust;
    Sales ReportTanggal;

    /**
     * Set in onAttach and used by every handler, so onAttach must run before onViewCreated.
     */
    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    /**
     * Range bounds: a date in Global.DATETIME_DATE_DATABASE format followed by a time. Both start
     * as today at 00:00:00 and are replaced by the date picker's result.
     */
    private String dateStart;
    private String dateEnd;
    /**
     * Business details copied from the stored user JSON and printed in the PDF header. They stay
     * null, and print as "null", if that JSON fails to parse.
     */
    private String bussinesName;
    private String telephone;
    private String address;
    private String email;

    /**
     * Parallel lists: the name at index i of paymentMethod is paired with the summed net amount at
     * index i of paymentMethodValue. refresh clears both and rebuilds them from each fetch.
     */
    private ArrayList<String> paymentMethod = new ArrayList<>();
    private ArrayList<Double> paymentMethodValue = new ArrayList<>();
    /**
     * Filled by refresh and read by position by the row click handler, onRequestPermissionsResult,
     * sendWhatsapp and createPDF.
     */
    private ArrayList<Sales> reportTransactionArrayList;

    private ImageView ivSearch, ivDownloadPDF;
    private TextView tvTotal, tvShowDate;
    private LinearLayout btBack;
    private Button btBackInside, btSearch;
    private RecyclerView rvReport;
    private ReportTransactionAdapter reportTransactionAdapter;

    private Calendar calDate;
    private SimpleDateFormat sdf;
    private DatePickerDialog.OnDateSetListener date;
    /**
     * Set by createPDF and read by previewPdf, so a preview needs a PDF written first.
     */
    private File pdfFile;

    /**
     * Caches the context, the host activity and its support FragmentManager; the manager is later
     * used for logout when the credentials are rejected. requireNonNull throws
     * NullPointerException if no activity is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    /**
     * Inflates without attaching to the container; all view setup happens in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_transaction, container, false);
    }

    /**
     * Binds views, sets the initial range and labels, wires the adapter and click handlers,
     * requests storage permission if needed, then loads the first report.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        this.btBack = view.findViewById(R.id.bt_back);
        this.btBackInside = view.findViewById(R.id.bt_back_inside);
        this.btSearch = view.findViewById(R.id.bt_search);
        this.rvReport = view.findViewById(R.id.rv_report);
        this.tvTotal = view.findViewById(R.id.tvTotal);
        // Clicking the total label opens the payment method breakdown, and the label is drawn
        // underlined.
        this.tvTotal.setOnClickListener(this::onTotalButtonClick);
        this.tvTotal.setPaintFlags(tvTotal.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.ivSearch = view.findViewById(R.id.ivSearch);

        this.tvShowDate = view.findViewById(R.id.tvShowDate);
        this.ivDownloadPDF = view.findViewById(R.id.ivDownloadPDF);

        // Both bounds start at today, so the first refresh shows a single date instead of a range.
        dateStart = Global.getCurrentDate(Global.DATETIME_DATE_DATABASE) + " 00:00:00";
        dateEnd = Global.getCurrentDate(Global.DATETIME_DATE_DATABASE) + " 00:00:00";

        // Text without a currency is set first and is replaced by the currency version only if the
        // user JSON parses.
        tvTotal.setText(getString(R.string.total_sales) + ": 0");
        try {
            JSONObject userJSON = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""));
            Business user = new Business(userJSON);

            tvTotal.setText(getString(R.string.total_sales) + ": " + user.currency + " 0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same user JSON is parsed again to fill the business fields that createPDF prints.
        try {
            JSONObject userJSON = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""));
            Business user = new Business(userJSON);

            bussinesName = user.businessName;
            telephone = user.phone;
            address = user.address;
            email = user.email;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // report
        this.reportTransactionArrayList = new ArrayList<>();
        // The adapter gets the fragment's list; after any change to that list,
        // notifyDataSetChanged must be called to update the rows.
        this.rvReport.setLayoutManager(new LinearLayoutManager(context));
        this.reportTransactionAdapter = new ReportTransactionAdapter(context);
        this.reportTransactionAdapter.setReportTransactionArrayList(reportTransactionArrayList);
        this.rvReport.setAdapter(reportTransactionAdapter);
        // Row clicks arrive with the clicked view and the adapter position; the view id chooses
        // between WhatsApp sharing and a Bluetooth reprint.
        this.reportTransactionAdapter.setOnClickListener((v, position) -> {
            if (v.getId() == R.id.whatsapp) {
                if (Global.checkWhatsapp(activity)) {
                    // The receipt image is written to storage before sharing, so write permission
                    // is checked before sendWhatsapp runs.
                    int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        // The row position plus 2 is passed as the request code so that
                        // onRequestPermissionsResult can find which receipt to send once the
                        // permission is granted; the storage requests of the screen and the PDF use 1.
                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, position + 2);
                    } else {
                        sendWhatsapp(this.reportTransactionArrayList.get(position));
                    }
                } else {
                    Global.showSnackbar(getView(), context.getString(R.string.whatsapp_not_installed));
                }
            } else if (v.getId() == R.id.tv_print) {
                // Reprint path: the selected sale's detail lines are rebuilt as Items so
                // Print.contentReceipt can format them.
                Sales choosenSales = this.reportTransactionArrayList.get(position);

                // Each detail line keeps only its code, name, price and note. The qty string goes
                // through Integer.parseInt into _orderQty, so "2" gives 2, while a text such as
                // "1.5" throws NumberFormatException.
                ArrayList<Item> items = new ArrayList<>();
                for (int a = 0; a < choosenSales.detail.size(); a++) {
                    Item item = new Item(
                            choosenSales.detail.get(a).itemCode,
                            choosenSales.detail.get(a).itemName,
                            "",
                            "",
                            "",
                            choosenSales.detail.get(a).price,
                            "0",
                            "",
                            "",
                            choosenSales.detail.get(a).note,
                            new ArrayList<>()
                    );
                    item._orderQty = Integer.parseInt(choosenSales.detail.get(a).qty);
                    items.add(item);
                }

                // printer
                String content = Print.contentReceipt(
                        context,
                        true,
                        Print.paper58,
                        choosenSales.codeOffline,
                        choosenSales.date,
                        choosenSales.customerName,
                        items,
                        choosenSales.payment.paymentmethodName,
                        choosenSales.payment.value,
                        choosenSales.online.cost,
                        choosenSales.promo
                );

                // One copy is sent to each socket in MainActivity.bluetoothSockets. With an empty
                // list, nothing is printed and no message is shown.
                for (int a = 0; a < MainActivity.bluetoothSockets.size(); a++) {
                    Print.printBluetooth(activity, MainActivity.bluetoothSockets.get(a), content, true, true, true, "**SALINAN**", true);
                }
            }
        });

        // Both storage permissions are checked at startup; the request with code 1 is made only
        // when neither write nor read is granted.
        int writePermission= ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int readPermission= ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED && readPermission != PackageManager.PERMISSION_GRANTED){

            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},1
            );

            Log.d(TAG, "Masuk");
        }



        // Both back controls run the same simulated back key press.
        this.btBackInside.setOnClickListener(this::onBackButtonClick);
        this.btBack.setOnClickListener(this::onBackButtonClick);

        // The search icon opens the date range picker.
        this.ivSearch.setOnClickListener(this::onDateButtonClick);



        // The PDF icon runs the permission check and export; failures are only written to the log,
        // with no message to the user.
        this.ivDownloadPDF.setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View v) {
                try {
                    createPdfWrapper();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (DocumentException e) {
                    e.printStackTrace();
                }

        }
        });

        // Loads today's sales as soon as the view is set up.
        refresh();
    }

    /**
     * Opens the range picker seeded with the current bounds. Its result replaces both bounds and
     * triggers a new refresh.
     */
    private void onDateButtonClick(View v){
        QrisDatePickerDialog d = new QrisDatePickerDialog(activity, dateStart, dateEnd);
        d.setDialogResult( (dateStart, dateEnd) -> {

            this.dateStart = dateStart;
            this.dateEnd = dateEnd;

            this.refresh();

        });
        d.show();
    }


    /**
     * Sends a key down and a key up for BACK to the activity, so the activity's normal back
     * handling runs as if the hardware key had been pressed.
     */
    private void onBackButtonClick(View v) {
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The breakdown opens only after a fetch has produced at least one payment method; otherwise
     * the click does nothing.
     */
    private void onTotalButtonClick(View v) {
        if (this.paymentMethod.size() > 0) {
            PaymentmethodDialog d = new PaymentmethodDialog(activity, this.paymentMethod, this.paymentMethodValue);
            d.show();
        }
    }

    /**
     * Resets the screen, then asynchronously reloads sales for dateStart to dateEnd and recomputes
     * the total and the per-method sums.
     */
    private void refresh() {

        // When both bounds format to the same shown date, the label shows that one date; otherwise
        // it shows "start - end".
        if (Global.formatDate(dateStart, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW).equals(Global.formatDate(dateEnd,Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW)) ){
            tvShowDate.setText(Global.formatDate(dateEnd, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
        }else{
            tvShowDate.setText(Global.formatDate(dateStart, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW) + " - " + Global.formatDate(dateEnd,Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW) );
        }

        // Clearing before the request removes the old rows and sums while the fetch is in
        // progress.
        paymentMethod.clear();
        paymentMethodValue.clear();
        this.reportTransactionArrayList.clear();
        this.reportTransactionAdapter.notifyDataSetChanged();
        this.tvTotal.setText(getString(R.string.total_sales) + ": 0");

        try {
            JSONObject userJSON = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""));
            Business user = new Business(userJSON);

            this.tvTotal.setText(getString(R.string.total_sales) + ": " + user.currency + " 0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Results arrive in the callback; until then the list stays empty and the total reads 0.
        Sales.select(activity, dateStart, dateEnd, true, new Sales.CallbackSelect() {
            @Override
            public void success(JSONArray arraySales) {
                try {
                    // Cleared again so that the list holds only this response's rows.
                    reportTransactionArrayList.clear();
                    double total = 0;
                    for (int a = 0; a < arraySales.length(); a++) {
                        Sales sales = new Sales(arraySales.getJSONObject(a));
                        reportTransactionArrayList.add(sales);
                        // Each sale's total string is parsed and added; a non-numeric total throws
                        // NumberFormatException, which this JSONException catch does not handle.
                        total += Double.parseDouble(sales.total);

                        // Net amount per method is value minus change. Example: Cash 50000 with
                        // change 5000 adds 45000, and a second Cash 20000 with change 0 raises it
                        // to 65000, kept at the same index as "Cash".
                        if (paymentMethod.indexOf(sales.payment.paymentmethodName) == -1) {
                            paymentMethod.add(sales.payment.paymentmethodName);
                            paymentMethodValue.add(Double.parseDouble(sales.payment.value) - Double.parseDouble(sales.payment.change));
                        } else {
                            Double val = paymentMethodValue.get(paymentMethod.indexOf(sales.payment.paymentmethodName));
                            paymentMethodValue.set(paymentMethod.indexOf(sales.payment.paymentmethodName), val + Double.parseDouble(sales.payment.value) - Double.parseDouble(sales.payment.change));
                        }
                    }

                    reportTransactionAdapter.notifyDataSetChanged();
                    // Set without a currency first, then overwritten with the currency prefix if
                    // the user JSON parses.
                    tvTotal.setText(context.getString(R.string.total_sales) + ": " + Global.delimeter(String.valueOf(total)));

                    try {
                        JSONObject userJSON = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""));
                        Business user = new Business(userJSON);

                        tvTotal.setText(context.getString(R.string.total_sales) + ": " + user.currency + " " + Global.delimeter(String.valueOf(total)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed fetch leaves the cleared list and the zero total in place.
            @Override
            public void error() { }

            // Rejected credentials log the user out through the FragmentManager cached in
            // onAttach.
            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

    /**
     * Renders the sale's receipt into an image, saves it, asks for a phone number, then shares the
     * image and a short message with WhatsApp.
     */
    private void sendWhatsapp(Sales sales) {
        String date = sales.date;

        // Detail lines are converted to Items in the same way as the reprint path, including the
        // Integer.parseInt of qty.
        ArrayList<Item> items = new ArrayList<>();
        for (int a = 0; a < sales.detail.size(); a++) {
            Item item = new Item(
                    sales.detail.get(a).itemCode,
                    sales.detail.get(a).itemName,
                    "",
                    "",
                    "",
                    sales.detail.get(a).price,
                    "0",
                    "",
                    "",
                    sales.detail.get(a).note,
                    new ArrayList<>()
            );
            item._orderQty = Integer.parseInt(sales.detail.get(a).qty);
            items.add(item);
        }

        // receipt text rendered into the shared image
        String content = Print.contentHeader(Print.paper80) +
                Print.contentReceipt(
                        context,
                        true,
                        Print.paper80,
                        sales.codeOffline,
                        sales.date,
                        sales.customerName,
                        items,
                        sales.payment.paymentmethodName,
                        sales.payment.value,
                        sales.online.cost,
                        sales.promo
                ) + Print.contentFooter(Print.paper80).replace("_", "&#95;");

        // Date and time are split out of the sale's database timestamp and placed between
        // underscores in the message.
        String date2 = Global.formatDate(date, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW);
        String time = Global.formatDate(date, Global.DATETIME_DATABASE, Global.DATETIME_TIME_SHOW);
        // Stays empty if the user JSON fails to parse, so the message then leaves out the business
        // name.
        String company = "";
        try {
            JSONObject userJSON = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""));
            Business user = new Business(userJSON);
            company = " di *" + user.businessName + "*";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String msg = "Halo, \n" +
                "Berikut rincian transaksi Anda" + company + ", pada\n\n" +
                "Tanggal _" + date2 + "_\n" +
                "Jam _" + time + "_\n\n" +
                "Didukung oleh Examplepos";

        // Optional logo from MainActivity.icon, scaled so its longer side is 255. Example: a
        // 400x200 icon becomes 255x127 (int cast of 127.5), and ordinat becomes 127+75=202. A
        // 300x600 icon becomes 127x255.
        Bitmap bitmap = MainActivity.icon;
        int ordinat = 0;
        if (bitmap != null) {
            int padding = 75;
            int max = 255;

            int width = max;
            int height = max;

            if (bitmap.getHeight() >= bitmap.getWidth()) {
                width =(int)(((double)bitmap.getWidth()/(double)bitmap.getHeight())*(double)max);
                height = max;
            } else {
                width = max;
                height =(int)(((double)bitmap.getHeight()/(double)bitmap.getWidth())*(double)max);
            }

            // Scaled without bitmap filtering (last argument false).
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

            // ordinat is where the text starts: the logo height plus 75 px of space. Without a
            // logo it stays 0.
            ordinat += height + padding;
        }

        // Black, fake-bold text at size 18 px in the app's custom font.
        TextPaint text = new TextPaint(TextPaint.LINEAR_TEXT_FLAG | TextPaint.ANTI_ALIAS_FLAG);
        text.setAntiAlias(true);
        text.setStyle(Paint.Style.FILL);
        text.setColor(Color.BLACK);
        text.setTextSize(18);
        text.setFakeBoldText(true);
        text.setTypeface(ResourcesCompat.getFont(context, R.font.phaisarn));

        // Wraps the receipt text to 576 px, centred, with normal line spacing. The leading "\n\n"
        // adds two empty lines above the receipt.
        StaticLayout mTextLayout = new StaticLayout("\n\n" + content, text, 576, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        // Canvas height is the logo block plus the laid-out text. Example: ordinat 202 and a text
        // height of 900 give a 576x1102 bitmap.
        Bitmap bitmap2 = Bitmap.createBitmap(576, ordinat + mTextLayout.getHeight() + 0, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap2);

        Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // A new ARGB_8888 bitmap starts fully transparent, so it is painted white before the logo
        // and text are drawn.
        c.drawPaint(paint);

        if (bitmap != null) {
            // The logo is centred horizontally at y=75. Example: (576-255)/2 = 160 with integer
            // division.
            c.drawBitmap(bitmap, (c.getWidth() - bitmap.getWidth()) / 2, 75, null);
        }

        // Translating by ordinat draws the text below the logo; restore undoes the shift.
        c.save();
        c.translate(0, ordinat);
        mTextLayout.draw(c);
        c.restore();

        // The Intent to share images has to be an uri. There is no method for bitmap.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String name = "Receipt_" + sales.codeOffline;
        // Global.downloadReceipt saves the image and returns a string that is parsed into the Uri
        // to share.
        Uri path = Uri.parse(Global.downloadReceipt(context, bitmap2, name, Global.folderReceipt));

        // The dialog is prefilled with the customer's phone number, and its result is the number
        // to send to.
        WhatsappDialog d = new WhatsappDialog(activity, sales.customerPhone);
        d.setDialogResult(number -> {
            // An empty number cancels the share. Any other number except "62" first opens the web
            // send link for that number; every non-empty number then gets the share intent.
            if (!number.equals("")) {
                if (!number.equals("62")) {
                    Global.openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=" + number);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.putExtra(Intent.EXTRA_STREAM, path);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("jid", number + "@s.whatsapp.net"); //phone number without "+" prefix
                // Restricts the share to the WhatsApp package found by Global.getPackageWhatsapp.
                intent.setPackage(Global.getPackageWhatsapp(activity));
                startActivity(intent);
            }
        });
        d.show();
    }

    /**
     * Handles every storage request of this fragment; the request code tells a WhatsApp send
     * (position plus 2) apart from the screen or PDF request (1).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked; an empty result array does nothing.
        if (grantResults.length > 0) {
            boolean accept = grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (accept) {
                Global.showSnackbar(getView(), "Permission granted");
                // the request code carries the list position plus 2 of the receipt to send
                if (requestCode >= 2) sendWhatsapp(this.reportTransactionArrayList.get(requestCode - 2));
            } else {
                Global.showSnackbar(getView(), "Permission Denied");
                // On API 23+ the rationale dialog asks again with code 1, so a grant from that
                // dialog does not resume a pending WhatsApp send.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        displayAlertMessage((dialog, which) ->
                                requestPermissions(
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1
                                )
                        );
                    }
                }
            }
        }
    }

    /**
     * OK/Cancel alert with a fixed message. OK runs the callback, and Cancel only dismisses.
     */
    private void displayAlertMessage(DialogInterface.OnClickListener callback) {
        new AlertDialog.Builder(context)
                .setMessage("You need to allow access permission")
                .setPositiveButton("OK", callback)
                .setNegativeButton("Cancel",  null)
                .create()
                .show();
    }



    /**
     * Writes an A4 PDF of the rows currently in reportTransactionArrayList, with a business header
     * and one summary row per sale followed by its item lines, then opens it.
     */
    private void createPDF() throws FileNotFoundException, DocumentException {

        ArrayList<Sales> itemList = new ArrayList<>();
        ArrayList<Sales> detailList = new ArrayList<>();
            // mkdirs creates the parent directory too. Its result is not checked.
            File file = new File(Environment.getExternalStorageDirectory() + "/Examplepos/Report");
            if (!file.exists()) {
                file.mkdirs();
                Log.i("TAG", "Created a new directory for PDF");
            }

            // The file name joins the business name, the shown date label and the current time in
            // DATETIME_TIME_DATABASE format.
            String pdfname = "LaporanTransaksi" + bussinesName + "_" + tvShowDate.getText() + "_" + Global.getCurrentDate(Global.DATETIME_TIME_DATABASE) + ".pdf";
            pdfFile = new File(file.getAbsolutePath(), pdfname);
            // A FileNotFoundException here propagates through createPdfWrapper to the click
            // handler, which only logs it.
            OutputStream output = new FileOutputStream(pdfFile);
            Document document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, output);

            // The document must be opened before anything is added and closed afterwards to finish
            // the file.
            document.open();

            //font
            Font f = new Font(Font.FontFamily.HELVETICA, 32.0f, Font.NORMAL, BaseColor.BLACK);
            Font desc = new Font(Font.FontFamily.HELVETICA, 12.0f, Font.NORMAL, BaseColor.GRAY);
            Font informasi = new Font(Font.FontFamily.HELVETICA, 14.0f, Font.BOLD, BaseColor.BLACK);
            Font headTable = new Font(Font.FontFamily.HELVETICA, 15.0f, Font.BOLD, BaseColor.WHITE);
            document.add(new Paragraph("Laporan Transaksi Penjualan", f));

            document.add(new Paragraph("Nama Bisnis : " + bussinesName + "\n", desc));
            document.add(new Paragraph("Alamat : " + address + "\n", desc));
            document.add(new Paragraph("Telepon : " + telephone + "\n", desc));
            document.add(new Paragraph("E-mail : " + email +"\n", desc));

            // A light gray horizontal rule separates the business details from the report section.
            LineSeparator lineSeparator = new LineSeparator();
            lineSeparator.setLineColor(BaseColor.LIGHT_GRAY);
            Chunk linebreak = new Chunk(lineSeparator);
            document.add(linebreak);

            document.add(new Paragraph("\n" + "Laporan Transaksi untuk tanggal : " + tvShowDate.getText() + "\n\n", informasi));

            // Four equal weights of 3 give each column a quarter of the table width.
            PdfPTable table = new PdfPTable(new float[]{3, 3, 3, 3});
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            table.getDefaultCell().setFixedHeight(35);
            table.setTotalWidth(PageSize.A4.getWidth());
            table.setWidthPercentage(100);
            table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);

            // Header cells: white bold text on a gray background, no border, 40 high; only the
            // first one is left-aligned with left padding.
            PdfPCell tglJam = new PdfPCell(new Phrase("Tanggal & Jam", headTable));
            PdfPCell namaCust = new PdfPCell(new Phrase("Nama Customer", headTable));
            PdfPCell metodePemb = new PdfPCell(new Phrase("Metode Pembayaran", headTable));
            PdfPCell jumlahPemb = new PdfPCell(new Phrase("Jumlah Pembayaran", headTable));

            tglJam.setVerticalAlignment(Element.ALIGN_MIDDLE);
            tglJam.setHorizontalAlignment(Element.ALIGN_LEFT);
            tglJam.setPaddingLeft(10);
            tglJam.setBackgroundColor(BaseColor.GRAY);
            tglJam.setBorder(Rectangle.NO_BORDER);
            tglJam.setFixedHeight(40);

            namaCust.setVerticalAlignment(Element.ALIGN_MIDDLE);
            namaCust.setHorizontalAlignment(Element.ALIGN_CENTER);
            namaCust.setBackgroundColor(BaseColor.GRAY);
            namaCust.setBorder(Rectangle.NO_BORDER);
            namaCust.setFixedHeight(40);

            metodePemb.setVerticalAlignment(Element.ALIGN_MIDDLE);
            metodePemb.setHorizontalAlignment(Element.ALIGN_CENTER);
            metodePemb.setBackgroundColor(BaseColor.GRAY);
            metodePemb.setBorder(Rectangle.NO_BORDER);
            metodePemb.setFixedHeight(40);

            jumlahPemb.setVerticalAlignment(Element.ALIGN_MIDDLE);
            jumlahPemb.setHorizontalAlignment(Element.ALIGN_CENTER);
            jumlahPemb.setBackgroundColor(BaseColor.GRAY);
            jumlahPemb.setBorder(Rectangle.NO_BORDER);
            jumlahPemb.setFixedHeight(40);


            table.addCell(tglJam);
            table.addCell(namaCust);
            table.addCell(metodePemb);
            table.addCell(jumlahPemb);

            // Marks the first row as the header, so iText repeats it at the top of each page the
            // table spans.
            table.setHeaderRows(1);
            // Each sale adds one four-cell summary row and then one full-width row per detail
            // line.
            for (int i = 0; i < reportTransactionArrayList.size(); i++) {

                Log.d("Details : ",reportTransactionArrayList.get(i).detail.toString());

                ReportTanggal = reportTransactionArrayList.get(i);
                ReportNamaCust = reportTransactionArrayList.get(i);
                ReportMetodePemb = reportTransactionArrayList.get(i);
                ReportJumlahPemb = reportTransactionArrayList.get(i);

                // The first column holds each sale's own date and time.
                String date = Global.formatDate(ReportTanggal.date, Global.DATETIME_DATABASE, Global.DATETIME_SHOW);
                String custName = ReportNamaCust.customerName;
                String custPaymentMethod = ReportMetodePemb.payment.paymentmethodName;
                String jumlah = ReportJumlahPemb.total;

                // Summary cells share one style: a top border only, centred text, height 30 and a
                // light gray background.
                PdfPCell tglJamD = new PdfPCell(new Phrase(String.valueOf(date)));
                tglJamD.setBorder(Rectangle.TOP);
                tglJamD.setHorizontalAlignment(Element.ALIGN_CENTER);
                tglJamD.setVerticalAlignment(Element.ALIGN_MIDDLE);
                tglJamD.setFixedHeight(30);

                PdfPCell namaCustD = new PdfPCell(new Phrase(String.valueOf(custName)));
                namaCustD.setBorder(Rectangle.TOP);
                namaCustD.setHorizontalAlignment(Element.ALIGN_CENTER);
                namaCustD.setVerticalAlignment(Element.ALIGN_MIDDLE);
                namaCustD.setFixedHeight(30);

                PdfPCell metodePembD = new PdfPCell(new Phrase(String.valueOf(custPaymentMethod)));
                metodePembD.setBorder(Rectangle.TOP);
                metodePembD.setHorizontalAlignment(Element.ALIGN_CENTER);
                metodePembD.setVerticalAlignment(Element.ALIGN_MIDDLE);
                metodePembD.setFixedHeight(30);

                // The amount column puts "Rp. " before Global.delimeter of the sale's total
                // string.
                PdfPCell jumlahPembD = new PdfPCell(new Phrase("Rp. " + Global.delimeter(jumlah)));
                jumlahPembD.setBorder(Rectangle.TOP);
                jumlahPembD.setHorizontalAlignment(Element.ALIGN_CENTER);
                jumlahPembD.setVerticalAlignment(Element.ALIGN_MIDDLE);
                jumlahPembD.setFixedHeight(30);

                tglJamD.setBackgroundColor(BaseColor.LIGHT_GRAY);
                namaCustD.setBackgroundColor(BaseColor.LIGHT_GRAY);
                metodePembD.setBackgroundColor(BaseColor.LIGHT_GRAY);
                jumlahPembD.setBackgroundColor(BaseColor.LIGHT_GRAY);

                table.addCell(tglJamD);
                table.addCell(namaCustD);
                table.addCell(metodePembD);
                table.addCell(jumlahPembD);


                // Item rows span all four columns with no border and a left padding of 40.
                // Example: qty "2", name "Tea", price "5000" gives "2 X Tea ( IDR. " +
                // delimeter("5000") + " )".
                for (int j = 0; j < reportTransactionArrayList.get(i).detail.size(); j++) {

                    Log.d("Item : ",reportTransactionArrayList.get(i).detail.get(j).itemName);
                    PdfPCell itemDetail = new PdfPCell(new Phrase(reportTransactionArrayList.get(i).detail.get(j).qty + " X " + reportTransactionArrayList.get(i).detail.get(j).itemName + " ( IDR. " + Global.delimeter(reportTransactionArrayList.get(i).detail.get(j).price) + " )"));
                    itemDetail.setBorder(Rectangle.NO_BORDER);
                    itemDetail.setHorizontalAlignment(Element.ALIGN_LEFT);
                    itemDetail.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    itemDetail.setFixedHeight(30);
                    itemDetail.setColspan(4);
                    itemDetail.setPaddingLeft(40);

                    table.addCell(itemDetail);

                }
            }
            // previewPdf runs only after close, once the file is complete and pdfFile is set.
            document.add(table);
            document.close();
            previewPdf();


    }
    /**
     * Exports only when write permission is already granted. Otherwise, on API 23+, it asks for
     * permission with code 1 and returns, so the user must tap again after granting. Below API 23
     * without permission, it does nothing.
     */
    private void createPdfWrapper() throws FileNotFoundException, DocumentException {

        int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When no rationale is due, an explanation dialog is shown first and its OK button
                // makes the request.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessageOKCancel("You need to allow access to Storage",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                1);
                                    }
                                }
                            });
                    // Return so that the direct request below does not also run.
                    return;
                }
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }  else
            createPDF();
    }

    /**
     * Opens pdfFile in an external viewer if any app can handle application/pdf; otherwise shows a
     * toast asking for a viewer.
     */
    private void previewPdf() {

        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        // Checks for a PDF-capable activity before building the content Uri.
        List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // FileProvider needs a provider declared under the authority package name +
            // ".provider" that covers the report folder; otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", pdfFile);
            intent.setDataAndType(uri, "application/pdf");


            // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets it open
            // the content Uri.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // The success toast is shown even when startActivity threw ActivityNotFoundException.
            Toast.makeText(context, "Laporan Penjualan Berhasil di Unduh.",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Download a PDF Viewer to see the generated PDF",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like displayAlertMessage but takes the message as a parameter; Cancel only dismisses.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel",  null)
                .create()
                .show();
    }
    /**
     * Builds a single PdfPCell from the given text, span, alignments, background, border sides and
     * fixed height, and always adds a gray border color and a left padding of 20.
     */
    public PdfPCell createCell(String content, float borderWidth, int colspan, int alignmenthorizontal, int aligmentvertical, BaseColor bgColor, int border, int heightsize) {
        PdfPCell cell = new PdfPCell(new Phrase(content));
        cell.setBorderWidth(borderWidth);
        cell.setColspan(colspan);
        cell.setHorizontalAlignment(alignmenthorizontal);
        cell.setVerticalAlignment(aligmentvertical);
        cell.setBackgroundColor(bgColor);
        cell.setBorder(border);
        cell.setFixedHeight(heightsize);
        cell.setBorderColor(BaseColor.GRAY);
        cell.setPaddingLeft(20);

        return cell;
    }





}
