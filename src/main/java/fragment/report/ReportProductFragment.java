/*
 * Shows a product sales report for a chosen date range in a list and exports the same rows to a
 * PDF file. onViewCreated reads the business profile from shared preferences, wires a RecyclerView
 * to reportProductArrayList and calls refresh, which clears the list and refills it from
 * ReportProduct.select for dateStart to dateEnd. The filter dialog replaces the range and calls
 * refresh again. The download icon goes through createPdfWrapper, which checks storage permission
 * before createPDF builds the file from that shared list and previewPdf opens it through a
 * FileProvider URI. Because refresh clears the list before calling select, a PDF made before its
 * success callback runs has no product rows.
 */
package fragment.report;

import adapter.ReportProductAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.ReportProduct;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import dialog.StatementDatePickerDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static id.alrotix.crm.Global.DATETIME_DATABASE;
import static id.alrotix.crm.Global.DATETIME_DATE_DATABASE;
import static id.alrotix.crm.Global.DATETIME_DATE_SHOW;
import static id.alrotix.crm.Global.DATETIME_TIME_DATABASE;
import static id.alrotix.crm.Global.SHARED_INDEX.USER;
import static id.alrotix.crm.Global.formatDate;
import static id.alrotix.crm.Global.getCurrentDate;
import static id.alrotix.crm.Global.getShared;
import static id.alrotix.crm.Global.sharedPreferences;

public class ReportProductFragment extends Fragment {
    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;
    /**
     * Row holders for the createPDF loop: each pass points NamaProduk, Qty, HargaProduk and
     * SubTotal at the same list element. Inside createPDF, locals named NamaProduk and HargaProduk
     * shadow two of these fields after the loop.
     */
    ReportProduct NamaProduk, Qty, HargaProduk, SubTotal, Total;
    private ImageView ivSearch, ivDownload;
    private Button btBackInside, btSearch;
    private TextView tvDownload, tvShowDate;
    private EditText etDateStart, etDateEnd;
    /**
     * Filled once in onViewCreated from the stored user JSON. If parsing fails they stay null, and
     * string concatenation then prints them as "null" in the PDF header and file name.
     */
    private String email, address, telephone, bussinesName;
    /**
     * Running sum of row nominals, reset at the start of each createPDF, so repeated exports do
     * not add onto earlier totals.
     */
    private double TotalSemua;
    private Calendar calDate;
    private SimpleDateFormat sdf;

    private LinearLayout btBack;
    /**
     * Both hold DATETIME_DATABASE strings and start as the current date, so the first report
     * covers one day. They change only through the filter dialog callback.
     */
    private String dateStart, dateEnd;
    private Integer dateType = 0;
    private RecyclerView rvReport;
    private ReportProductAdapter reportProductAdapter;
    /**
     * Shared by the adapter and createPDF. It is changed in place with clear and add rather than
     * reassigned, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<ReportProduct> reportProductArrayList;
    /**
     * Set by createPDF and read by previewPdf, so previewPdf has to run after createPDF has
     * assigned it.
     */
    private File pdfFile;
    private DatePickerDialog.OnDateSetListener date;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

        this.activity = getActivity();
        // Throws NullPointerException at once if the fragment has no host activity, rather than
        // failing later in the cast or in the click handlers.
        Objects.requireNonNull(activity);
        // Kept for the noCredential callback in refresh, which hands it to Business.logout.
        fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_report_product, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);
        ivDownload = view.findViewById(R.id.ivDownloadPDF);
        btBack = view.findViewById(R.id.bt_back);
        ivSearch = view.findViewById(R.id.ivSearch);
        btBackInside = view.findViewById(R.id.bt_back_inside);
        etDateStart = view.findViewById(R.id.et_date_start);
        etDateEnd = view.findViewById(R.id.et_date_end);
        btSearch = view.findViewById(R.id.bt_search);
        rvReport = view.findViewById(R.id.rv_report);
        tvShowDate = view.findViewById(R.id.tvShowDate);
        // The initial range is today to today, so refresh shows a single date in tvShowDate.
        dateStart = getCurrentDate(DATETIME_DATABASE);
        dateEnd = getCurrentDate(DATETIME_DATABASE);
        try {
            // If the stored user value does not parse as a JSON object, the JSONException is only
            // printed and the four profile strings stay null.
            Business business = new Business(new JSONObject(getShared(sharedPreferences, USER, "")));
            bussinesName = business.businessName;
            telephone = business.phone;
            address = business.address;
            email = business.email;

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Asks for both storage permissions with request code 1, but only when neither write nor
        // read is granted. createPdfWrapper checks write permission again before any file is
        // written.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            Log.d("Cek Status", "Masuk");
        }
        // The list and adapter must exist before refresh at the end of this method, because
        // refresh clears the list and notifies the adapter before loading.
        reportProductArrayList = new ArrayList<>();
        rvReport.setLayoutManager(new LinearLayoutManager(context));
        reportProductAdapter = new ReportProductAdapter(context);
        reportProductAdapter.setReportProductArrayList(reportProductArrayList);
        rvReport.setAdapter(reportProductAdapter);


        btBack.setOnClickListener(this::onBackButtonClick);
        btBackInside.setOnClickListener(this::onBackButtonClick);
        ivSearch.setOnClickListener(this::onFilterButtonClick);
        // Checked PDF errors are only printed to the log here, so the user sees no message when
        // the file cannot be opened or built.
        ivDownload.setOnClickListener(view2 -> {
            try {
                createPdfWrapper();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        });

        refresh();
    }


    private void onFilterButtonClick(View view) {
        // The dialog is seeded with the current range. The lambda parameters shadow the fields,
        // which is why the callback assigns through this.
        StatementDatePickerDialog dialog = new StatementDatePickerDialog
                (
                        activity,
                        dateStart,
                        dateEnd
                );
        dialog.setDialogResult(((dateStart, dateEnd) -> {
            this.dateStart = dateStart;
            this.dateEnd = dateEnd;

            refresh();
        }));
        dialog.show();
    }

    private void onBackButtonClick(View view) {
        // Sends a full down and up pair so the activity handles it as a hardware back press.
        // Activity tracks the down event and acts on the up, so one event alone would not finish
        // the press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }


    private void refresh() {
        // Compares only the displayed date parts. If both ends fall on the same day one date is
        // shown; otherwise the text reads "start - end". This text later becomes the PDF date
        // heading.
        if (formatDate(dateStart, DATETIME_DATABASE, DATETIME_DATE_SHOW).equals(formatDate(dateEnd, DATETIME_DATABASE, DATETIME_DATE_SHOW)))
            tvShowDate.setText(formatDate(dateEnd, DATETIME_DATABASE, DATETIME_DATE_SHOW));
        else
            tvShowDate.setText(
                    formatDate(dateStart, DATETIME_DATABASE, DATETIME_DATE_SHOW) +
                            " - " +
                            formatDate(dateEnd, DATETIME_DATABASE, DATETIME_DATE_SHOW)
            );

        // Clearing and notifying before the request removes the old range's rows from the screen
        // at once, whatever the request later returns.
        reportProductArrayList.clear();
        reportProductAdapter.notifyDataSetChanged();

        ReportProduct.select
                (
                        activity,
                        dateStart, dateEnd,
                        true,
                        new ReportProduct.CallbackSelect()
                        {
                            @Override public void success(JSONArray result)
                            {
                                try
                                {
                                    // Clearing again inside the callback means that when two
                                    // refreshes overlap, the last response replaces the rows
                                    // instead of both responses being appended together.
                                    reportProductArrayList.clear();

                                    for (int i = 0; i < result.length(); i++)
                                    {
                                        // A JSONException on any element ends the loop. Rows
                                        // parsed before it stay in the list, but the
                                        // notifyDataSetChanged below is skipped.
                                        ReportProduct reportProduct = new ReportProduct(result.getJSONObject(i));

                                        reportProductArrayList.add(reportProduct);
                                    }

                                    reportProductAdapter.notifyDataSetChanged();
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            // On error the list stays empty from the clear at the start of
                            // refresh, and no message is shown.
                            @Override public void error()
                            {

                            }

                            @Override public void noCredential()
                            {
                                // A credential failure ends the session through Business.logout,
                                // using the manager taken in onAttach.
                                Business.logout(fragmentManager);
                            }
                        }
                );
    }

    private void onButtonDownload(View view) {
    }

    private void onSearchButtonClick(View view) {
        refresh();
    }


    /**
     * Builds the whole table first, then binds the writer, opens the document, writes the header
     * text, adds the table and closes. Any exception thrown on the way leaves the output stream
     * open and the file partly written.
     */
    private void createPDF() throws FileNotFoundException, DocumentException {
        TotalSemua = 0;

        // The file name below carries the chosen filter range, and the heading inside the PDF
        // uses the range text last shown in tvShowDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        String getCurrentDate = dateFormat.format(new Date());
        Font sTitleNumberFont = new Font(Font.FontFamily.HELVETICA, 32, Font.NORMAL, BaseColor.BLACK);
        Font sIsiFont = new Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL, BaseColor.GRAY);
        Font sServiceFont = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD, BaseColor.BLACK);

        // The report folder lies under the external storage root, so writing there depends on the
        // write permission checked in createPdfWrapper.
        File folder = new File(Environment.getExternalStorageDirectory() + "/Alrotix/Report");
        // mkdirs creates the Alrotix parent too; its result is ignored.
        if (!folder.exists()) {
            folder.mkdirs();
            Log.i("TAG", "Created a new directory for PDF");
        }

        // Built from the business name, the raw DATETIME_DATABASE range strings and the current
        // time. FileOutputStream creates the file, or truncates an existing file of the same name.
        String pdfName = "LaporanPenjualanProduk_" + bussinesName + "_" +
                dateStart + "_" + dateEnd + "_" +
                getCurrentDate(DATETIME_TIME_DATABASE);
        pdfFile = new File(folder.getAbsolutePath(), pdfName + ".pdf");
        // Throws FileNotFoundException if the folder could not be created or is not writable; the
        // click handler catches it.
        FileOutputStream output = new FileOutputStream(pdfFile);

        Document document_receipt = new Document(PageSize.A4);
        // Four equal relative widths give each column a quarter of the table. With a 100% width
        // percentage the table fills the page's text width when added.
        float[] columnWidths = new float[]{3, 3, 3, 3};
        PdfPTable table = new PdfPTable(columnWidths);
        table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        table.getDefaultCell().setFixedHeight(35);
        table.setTotalWidth(PageSize.A4.getWidth());
        table.setWidthPercentage(100);
        table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);

        // White bold text on the gray header and total cells.
        Font sIsiFont_tabel_small = new Font(Font.FontFamily.HELVETICA, 15, Font.BOLD, BaseColor.WHITE);

        //addColsToTableField
        PdfPCell headNamaProduk = new PdfPCell(new Phrase("Nama Produk", sIsiFont_tabel_small));
        PdfPCell headQty = new PdfPCell(new Phrase("Qty", sIsiFont_tabel_small));
        PdfPCell headHargaProduk = new PdfPCell(new Phrase("Harga Produk", sIsiFont_tabel_small));
        PdfPCell headTotal = new PdfPCell(new Phrase("Total", sIsiFont_tabel_small));

        headNamaProduk.setVerticalAlignment(Element.ALIGN_MIDDLE);
        headNamaProduk.setHorizontalAlignment(Element.ALIGN_LEFT);
        headNamaProduk.setPaddingLeft(10);
        headNamaProduk.setBackgroundColor(BaseColor.GRAY);
        headNamaProduk.setBorder(PdfPCell.NO_BORDER);
        headNamaProduk.setFixedHeight(40);

        headQty.setVerticalAlignment(Element.ALIGN_MIDDLE);
        headQty.setHorizontalAlignment(Element.ALIGN_CENTER);
        headQty.setBackgroundColor(BaseColor.GRAY);
        headQty.setBorder(PdfPCell.NO_BORDER);
        headQty.setFixedHeight(40);

        headHargaProduk.setVerticalAlignment(Element.ALIGN_MIDDLE);
        headHargaProduk.setHorizontalAlignment(Element.ALIGN_CENTER);
        headHargaProduk.setBackgroundColor(BaseColor.GRAY);
        headHargaProduk.setBorder(PdfPCell.NO_BORDER);
        headHargaProduk.setFixedHeight(40);

        headTotal.setVerticalAlignment(Element.ALIGN_MIDDLE);
        headTotal.setHorizontalAlignment(Element.ALIGN_CENTER);
        headTotal.setBackgroundColor(BaseColor.GRAY);
        headTotal.setBorder(PdfPCell.NO_BORDER);
        headTotal.setFixedHeight(40);

        table.addCell(headNamaProduk);
        table.addCell(headQty);
        table.addCell(headHargaProduk);
        table.addCell(headTotal);

        // Marks the first row as a header, so iText repeats it at the top of each page when the
        // table runs over several pages.
        table.setHeaderRows(1);

        for (int value = 0; value < reportProductArrayList.size(); value++) {
            NamaProduk = reportProductArrayList.get(value);
            Qty = reportProductArrayList.get(value);
            HargaProduk = reportProductArrayList.get(value);
            SubTotal = reportProductArrayList.get(value);

            String iNamaProduk = NamaProduk.item;
            String iQty = Qty.qty;
            String iHargaProduk = HargaProduk.price;
            String iTotal = SubTotal.nominal;

            String total = reportProductArrayList.get(value).nominal;
            // Sums the nominal strings, for example "15000" and "2500" give 17500.0. A null or
            // non-numeric nominal throws an unchecked exception that the click handler's catches
            // do not handle.
            TotalSemua = TotalSemua + Double.parseDouble(total);

            PdfPCell NamaProduks = new PdfPCell(new Phrase(String.valueOf(iNamaProduk)));
            NamaProduks.setBorder(PdfPCell.NO_BORDER);
            NamaProduks.setHorizontalAlignment(Element.ALIGN_LEFT);
            NamaProduks.setVerticalAlignment(Element.ALIGN_MIDDLE);
            NamaProduks.setFixedHeight(30);
            NamaProduks.setPaddingLeft(10);

            // Appends a unit word to the raw quantity string, so "3" is shown as "3 Buah".
            PdfPCell Quantity = new PdfPCell(new Phrase(String.valueOf(iQty + " Buah")));
            Quantity.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            Quantity.setVerticalAlignment(Element.ALIGN_MIDDLE);
            Quantity.setBorder(PdfPCell.NO_BORDER);
            Quantity.setFixedHeight(30);

            // Price and subtotal strings go through Global.delimeter for display; the sum above
            // uses the raw nominal string instead.
            PdfPCell HargaProduks = new PdfPCell(new Phrase("Rp ." + Global.delimeter(iHargaProduk)));
            HargaProduks.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            HargaProduks.setVerticalAlignment(Element.ALIGN_MIDDLE);
            HargaProduks.setBorder(PdfPCell.NO_BORDER);
            HargaProduks.setFixedHeight(30);

            PdfPCell SubTotals = new PdfPCell(new Phrase("Rp. " + Global.delimeter(iTotal)));
            SubTotals.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            SubTotals.setVerticalAlignment(Element.ALIGN_MIDDLE);
            SubTotals.setBorder(PdfPCell.NO_BORDER);
            SubTotals.setFixedHeight(30);

            // Alternating row colours: even indexes are white and odd ones light gray, so the
            // first data row (index 0) is white.
            if ((value % 2 == 0)) {
                NamaProduks.setBackgroundColor(BaseColor.WHITE);
                Quantity.setBackgroundColor(BaseColor.WHITE);
                HargaProduks.setBackgroundColor(BaseColor.WHITE);
                SubTotals.setBackgroundColor(BaseColor.WHITE);
            } else {
                NamaProduks.setBackgroundColor(BaseColor.LIGHT_GRAY);
                Quantity.setBackgroundColor(BaseColor.LIGHT_GRAY);
                HargaProduks.setBackgroundColor(BaseColor.LIGHT_GRAY);
                SubTotals.setBackgroundColor(BaseColor.LIGHT_GRAY);
            }
            table.addCell(NamaProduks);
            table.addCell(Quantity);
            table.addCell(HargaProduks);
            table.addCell(SubTotals);
        }

        // The writer must be bound to the document before open; content is added only after open.
        PdfWriter.getInstance(document_receipt, output);
        document_receipt.open();

        document_receipt.add(new Paragraph("Laporan Penjualan Produk", sTitleNumberFont));
        Paragraph namaBisnis = new Paragraph("Nama Bisnis : " + bussinesName + "\n", sIsiFont);
        document_receipt.add(namaBisnis);
        Paragraph alamat = new Paragraph("Alamat : " + address + "\n", sIsiFont);
        document_receipt.add(alamat);
        Paragraph telp = new Paragraph("Telepon : " + telephone + "\n", sIsiFont);
        document_receipt.add(telp);
        Paragraph emai = new Paragraph("E-mail : " + email + "\n", sIsiFont);
        document_receipt.add(emai);

        // Logging only; its output does not reach the PDF.
        Log.d("Tanggal : ", formatDate(getCurrentDate(DATETIME_DATE_DATABASE),
                DATETIME_DATABASE, DATETIME_DATE_SHOW));

        LineSeparator lineSeparator = new LineSeparator();
        lineSeparator.setLineColor(BaseColor.LIGHT_GRAY);
        document_receipt.add(new Chunk(lineSeparator));
        Paragraph date_paragraph = new Paragraph("\nLaporan dari tanggal : " + tvShowDate.getText().toString() + "\n\n", sServiceFont);
        document_receipt.add(date_paragraph);

        // One empty cell is added twice to fill the first two columns, so TOTAL lands under Harga
        // Produk and the sum lands under Total in the final row.
        PdfPCell kosong = new PdfPCell(new Phrase("", sIsiFont_tabel_small));
        PdfPCell NamaProduk = new PdfPCell(new Phrase("TOTAL", sIsiFont_tabel_small));
        // ""+TotalSemua uses Double.toString, so 17500.0 becomes "17500.0" and values of 10^7 or
        // more take exponent form such as "1.0E7" before delimeter sees them.
        PdfPCell HargaProduk = new PdfPCell(new Phrase("Rp. " + Global.delimeter(""+TotalSemua), sIsiFont_tabel_small));
        kosong.setBorder(PdfPCell.NO_BORDER);
        NamaProduk.setVerticalAlignment(Element.ALIGN_MIDDLE);
        NamaProduk.setHorizontalAlignment(Element.ALIGN_RIGHT);
        NamaProduk.setBackgroundColor(BaseColor.GRAY);
        NamaProduk.setBorder(PdfPCell.NO_BORDER);
        NamaProduk.setFixedHeight(40);

        HargaProduk.setVerticalAlignment(Element.ALIGN_MIDDLE);
        HargaProduk.setHorizontalAlignment(Element.ALIGN_CENTER);
        HargaProduk.setBackgroundColor(BaseColor.GRAY);
        HargaProduk.setBorder(PdfPCell.NO_BORDER);
        HargaProduk.setFixedHeight(40);

        // The total row is added after the loop so it comes last, below every product row.
        table.addCell(kosong);
        table.addCell(kosong);
        table.addCell(NamaProduk);
        table.addCell(HargaProduk);

        document_receipt.add(table);
        // Closing the document finishes the PDF and closes the output stream. Only then is the
        // file complete enough to hand to a viewer.
        document_receipt.close();
        previewPdf();
    }

    /**
     * Checks that some installed app accepts ACTION_VIEW for the PDF type, then opens pdfFile
     * through a content URI. If no viewer is found, it only shows a toast.
     */
    private void previewPdf() {

        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // getUriForFile needs a FileProvider registered under this authority whose paths cover
            // the report folder; otherwise it throws IllegalArgumentException, which is not caught
            // here.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", pdfFile);
            intent.setDataAndType(uri, "application/pdf");
            // NO_HISTORY keeps the viewer out of the task's back stack. The read grant lets the
            // viewer open the content URI without storage permission of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // This success toast is shown even when startActivity threw ActivityNotFoundException
            // above.
            Toast.makeText(context, "Laporan Penjualan Berhasil di Unduh", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Download a PDF Viewer to see the generated PDF", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Goes on to createPDF only when write permission is already granted. On Android M and later
     * without it, it either shows an OK/Cancel dialog whose OK asks for permission (when
     * shouldShowRequestPermissionRationale is false) or asks directly. Every path without
     * permission returns, so the user taps download again after granting.
     */
    private void createPdfWrapper() throws FileNotFoundException, DocumentException {
        int hasWriteStoragetPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragetPermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessageOKCancel("You need to allow access to Storage",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                1);
                                    }
                                }
                            });
                    return;
                }
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            // Below Android M this return is reached only if the permission check fails, and no
            // request is made.
            return;
        }
        createPDF();
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog and no permission request follows.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

}
