/*
 * Shows the transactions that used one promo within a date range and can export them as a PDF. The
 * arguments read in onAttach supply dateStart, dateEnd and an "instance" JSON that Gson turns into
 * the ReportPromoHeader for the summary fields and the promo code. refresh sets the date label and
 * fetches detail rows through ReportPromoDetail.select into the list shared with the adapter. The
 * download icon goes through createPdfWrapper, which only calls createPDF once write storage
 * permission is granted. createPDF writes the file from the loaded rows and on-screen texts, and
 * previewPdf then opens it.
 */
package fragment.report;

import adapter.ReportDetailDiskonAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.ReportPromoDetail;
import api.ReportPromoHeader;

import com.google.gson.Gson;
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

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDetailPromo extends Fragment {

    private Context context;
    private Activity activity;

    private Button btBack;
    private RecyclerView rvReport;
    private ReportDetailDiskonAdapter reportDetailDiskonAdapter;
    private ArrayList<ReportPromoDetail> reportPromoDetailArrayList;
    private ReportPromoHeader reportPromoHeader;
    private ImageView ivDownload;

    private RelativeLayout rlNoData;

    private TextView tvPromoName, tvPromoCode, tvTransactionAmount, tvTotalNominalPromo, tvShowDate;


    /**
     * Arguments from onAttach; onViewCreated reads them without a null check, so the fragment must
     * be created with dateStart, dateEnd and instance set.
     */
    private Bundle bundle;
    /**
     * promocode comes from the parsed header and is the key for the detail query; the dates come
     * straight from the arguments.
     */
    private String promocode, dateStart, dateEnd, mode;

    /**
     * In createPDF's loop, notapromo, namapelanggan, tanggaltransaksi and nominalpromo are each
     * set to the same row on every pass.
     */
    ReportPromoDetail kodepromo, namapelanggan, namapromo, nominalpromo, notapromo, tanggaltransaksi;

    public ReportDetailPromo() {
        // Required empty public constructor
    }

    /**
     * Set by createPDF and read by previewPdf, so previewPdf depends on a PDF having just been
     * written.
     */
    private File pdfFile;
    /**
     * Filled from the stored user JSON in onViewCreated; if parsing fails they remain null, and
     * string concatenation then prints "null" in the PDF header and file name.
     */
    private String bussinesName, telephone, address, email;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        // Arguments are captured at attach time and read later in onViewCreated.
        bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detil_diskon, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);
        btBack = view.findViewById(R.id.bt_back);
        rvReport = view.findViewById(R.id.rv_report);

        tvPromoName = view.findViewById(R.id.tvPromoName);
        tvPromoCode = view.findViewById(R.id.tvDiscountCode);
        tvShowDate = view.findViewById(R.id.tvDateShow);
        tvTransactionAmount = view.findViewById(R.id.tvTransactionAmount);
        tvTotalNominalPromo = view.findViewById(R.id.tvTotalNominalDiscount);

        // refresh parses both dates with Global.DATETIME_DATE_DATABASE, so they must arrive in
        // that format.
        dateStart = this.bundle.getString("dateStart");
        dateEnd = this.bundle.getString("dateEnd");

        rlNoData = view.findViewById(R.id.rl_no_data);
        ivDownload = view.findViewById(R.id.ivDownloadPDF);

        try {
            // The contact details are read once here and reused for every PDF; a JSON failure is
            // only printed.
            Business businesss = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            bussinesName = businesss.businessName;
            telephone = businesss.phone;
            address = businesss.address;
            email = businesss.email;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        reportPromoDetailArrayList = new ArrayList<>();
        rvReport.setLayoutManager(new LinearLayoutManager(context));
        reportDetailDiskonAdapter = new ReportDetailDiskonAdapter(context);
        reportDetailDiskonAdapter.setArrayList(reportPromoDetailArrayList);
        rvReport.setAdapter(reportDetailDiskonAdapter);

        btBack.setOnClickListener(this::onBackButtonClick);

        // The header gives the summary texts and the promo code that refresh uses for its query.
        reportPromoHeader = new Gson().fromJson(bundle.getString("instance"), ReportPromoHeader.class);
        tvPromoName.setText(reportPromoHeader.promoName);
        tvPromoCode.setText(reportPromoHeader.promoAlias);
        tvTransactionAmount.setText(reportPromoHeader.totalTransaction);
        // The on-screen total uses the prefix "IDR " plus Global.delimeter formatting; the PDF
        // rows use "Rp. " instead.
        tvTotalNominalPromo.setText("IDR " + Global.delimeter(reportPromoHeader.totalDiscount));
        promocode = reportPromoHeader.promoCode;

        // Loading starts before any storage permission check, because showing the rows needs no
        // storage access.
        refresh();

        // Permissions are requested, with request code 1, only when both write and read storage
        // are missing; if only one is missing, no request is made here.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
            Log.d("Cek Status", "Masuk");
        }

        // Export errors are printed to the log only, and the user sees no message.
        ivDownload.setOnClickListener(new View.OnClickListener() {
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

    }

    private void onBackButtonClick(View view) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The range is shown once if both ends format to the same displayed date, otherwise as "start
     * - end".
     */
    private void refresh() {
        reportPromoDetailArrayList.clear();
        reportDetailDiskonAdapter.notifyDataSetChanged();

        if (Global.formatDate(dateStart, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW)
                .equals(Global.formatDate(dateEnd, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW))) {
            tvShowDate.setText(Global.formatDate(dateEnd, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
        } else {
            tvShowDate.setText(Global.formatDate(dateStart, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW)
                    + " - " + Global.formatDate(dateEnd, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
        }
        // The query uses the promo code from the header and the raw range strings from the
        // arguments.
        ReportPromoDetail.select(activity, promocode, dateStart, dateEnd, true,  new ReportPromoDetail.CallbackSelect() {
            @Override
            public void success(JSONArray reportPromoDetail) {
                try {
                    // Clearing again means a response replaces the rows rather than adding to
                    // them.
                    reportPromoDetailArrayList.clear();
                    for (int i = 0; i < reportPromoDetail.length(); i++) {
                        ReportPromoDetail detail = new ReportPromoDetail(reportPromoDetail.getJSONObject(i));
                        reportPromoDetailArrayList.add(detail);
                    }
                    reportDetailDiskonAdapter.notifyDataSetChanged();

                    // Only the no-data overlay is toggled; the RecyclerView itself stays visible.
                    if (reportPromoDetailArrayList.size() == 0) {
                        rlNoData.setVisibility(View.VISIBLE);
                    } else {
                        rlNoData.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On error or a missing credential nothing happens, and the list stays as cleared at
            // the start of refresh.
            @Override
            public void error() {

            }

            @Override
            public void noCredential() {

            }
        });

    }

    /**
     * A typeless-data probe intent checks whether any activity can view application/pdf before the
     * real intent with the file URI is built.
     */
    private void previewPdf() {
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider", and it must match a FileProvider
            // declared for the app, or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", pdfFile);
            intent.setDataAndType(uri, "application/pdf");
            // setFlags replaces all flags, so the read grant has to be added afterwards with
            // addFlags.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            Toast.makeText(context,"Laporan Promo Berhasil di Unduh.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Download a PDF Viewer to see the generated PDF", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes the PDF only when write storage permission is already granted; otherwise it asks for
     * the permission and returns, and the user has to tap download again after granting.
     */
    private void createPdfWrapper() throws FileNotFoundException, DocumentException {

        int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Below API 23 a missing permission simply returns without a request, since runtime
            // requests start at that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The rationale check is made on the storage permission that is asked for.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // When the rationale check returns false, a dialog comes first and its OK
                    // button makes the request; when it returns true, the request at the end of
                    // this branch is made at once.
                    showMessageOKCancel("You need to allow access to Storage",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                1);
                                }
                            });
                    return;
                }
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
            return;
        }
        createPDF();
    }

    /**
     * Cancel only dismisses the dialog; OK runs the given listener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Builds the report in the shared "Alrotix/Report" folder, writing the header, a separator, the
     * date range and a six-column table of the loaded rows.
     */
    private void createPDF() throws FileNotFoundException, DocumentException {

        // The folder sits under the external storage root; mkdirs' result is not checked, and if
        // the folder still does not exist, FileOutputStream throws FileNotFoundException to the
        // click handler.
        File docsFolder = new File(Environment.getExternalStorageDirectory() + "/Alrotix/Report");
        if (!docsFolder.exists()) {
            docsFolder.mkdirs();
            Log.i("TAG", "Created a new directory for PDF");
        }

        // The file name joins the business name, the raw start and end strings and the current
        // time in Global.DATETIME_TIME_DATABASE format, so any characters in those values end up
        // in the name.
        String pdfname = "LaporanDetilPromo" + bussinesName + "_" + dateStart + "-" + dateEnd + "_" + Global.getCurrentDate(Global.DATETIME_TIME_DATABASE) + ".pdf";

        pdfFile = new File(docsFolder.getAbsolutePath(), pdfname);
        // The writer is bound to this stream; nothing is final until document.close() at the end.
        OutputStream output = new FileOutputStream(pdfFile);
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, output);
        document.open();
        // Sizes: 32 for the title, 12 gray for contact lines, 14 bold for the date line and 15
        // bold white for header text on the gray header cells.
        com.itextpdf.text.Font fontBigBold = new Font(Font.FontFamily.HELVETICA, 32, Font.NORMAL, BaseColor.BLACK);
        com.itextpdf.text.Font fontSmall = new Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL, BaseColor.GRAY);
        com.itextpdf.text.Font fontMedium = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD, BaseColor.BLACK);
        com.itextpdf.text.Font fontScream = new Font(Font.FontFamily.HELVETICA, 15, Font.BOLD, BaseColor.WHITE);
        document.add(new Paragraph("Laporan Promo Penjualan", fontBigBold));
        document.add(new Paragraph("Nama Bisnis : " + bussinesName + "\n", fontSmall));
        document.add(new Paragraph("Alamat : " + address + "\n", fontSmall));
        document.add(new Paragraph("Telepon : " + telephone + "\n", fontSmall));
        document.add(new Paragraph("E-mail : " + email + "\n", fontSmall));
        LineSeparator separator = new LineSeparator();
        separator.setLineColor(BaseColor.LIGHT_GRAY);
        document.add(new Chunk(separator));
        // The range text is copied from tvShowDate, so refresh must have set it first.
        document.add(new Paragraph("\nLaporan dari tanggal : " + tvShowDate.getText() + "\n\n", fontMedium));

        // Relative widths total 18; for example, the last two columns each get 4/18 of the table
        // width, twice as much as each of the first two.
        float[] columnWidths = new float[]{2f, 2f, 3f, 3f, 4f, 4f};
        PdfPTable table = new PdfPTable(columnWidths);
        table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        table.getDefaultCell().setFixedHeight(35);
        table.setTotalWidth(PageSize.A4.getWidth());
        // A width percentage of 100 stretches the table across the page's usable width.
        table.setWidthPercentage(100);
        table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);

        PdfPCell cell, cell1, cell2, cell3, cell4, cell5;
        cell = new PdfPCell(new Phrase("Nama Promo", fontScream));
        cell1 = new PdfPCell(new Phrase("Kode Promo", fontScream));
        cell2 = new PdfPCell(new Phrase("Kode Nota", fontScream));
        cell3 = new PdfPCell(new Phrase("Nama Pelanggan", fontScream));
        cell4 = new PdfPCell(new Phrase("Tanggal Transaksi", fontScream));
        cell5 = new PdfPCell(new Phrase("Nominal Penggunaan", fontScream));

        // Header cells are gray with no border and 40 high; only the first is left-aligned with 10
        // points of left padding, and the rest are centred.
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPaddingLeft(10);
        cell.setBackgroundColor(BaseColor.GRAY);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setFixedHeight(40);

        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setBackgroundColor(BaseColor.GRAY);
        cell1.setBorder(Rectangle.NO_BORDER);
        cell1.setFixedHeight(40);

        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setBackgroundColor(BaseColor.GRAY);
        cell2.setBorder(Rectangle.NO_BORDER);
        cell2.setFixedHeight(40);

        cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell3.setBackgroundColor(BaseColor.GRAY);
        cell3.setBorder(Rectangle.NO_BORDER);
        cell3.setFixedHeight(40);

        cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setBackgroundColor(BaseColor.GRAY);
        cell4.setBorder(Rectangle.NO_BORDER);
        cell4.setFixedHeight(40);

        cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell5.setBackgroundColor(BaseColor.GRAY);
        cell5.setBorder(Rectangle.NO_BORDER);
        cell5.setFixedHeight(40);

        table.addCell(cell);
        table.addCell(cell1);
        table.addCell(cell2);
        table.addCell(cell3);
        table.addCell(cell4);
        table.addCell(cell5);
        // The first row is marked as the header, so it repeats when the table continues onto
        // another page.
        table.setHeaderRows(1);

        // An empty list produces a table with only the header row.
        for (int i = 0; i < reportPromoDetailArrayList.size(); i++) {

            notapromo = reportPromoDetailArrayList.get(i);
            namapelanggan = reportPromoDetailArrayList.get(i);
            tanggaltransaksi = reportPromoDetailArrayList.get(i);
            nominalpromo = reportPromoDetailArrayList.get(i);

            // Promo name and code come from the header text views, so they are the same on every
            // row.
            String promoName = tvPromoName.getText().toString();
            String promoCode = tvPromoCode.getText().toString();
            String receipt = notapromo.receipt;
            String customerName = namapelanggan.customerName;
            // Row dates are parsed with Global.DATETIME_DATABASE, unlike the range, which uses
            // Global.DATETIME_DATE_DATABASE.
            String transactionDate = Global.formatDate(tanggaltransaksi.date, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW);
            String nominal = "Rp. " + Global.delimeter(nominalpromo.totalPromo);

            PdfPCell table_cell1, table_cell2,table_cell3,table_cell4, table_cell5, table_cell6;
            // Body cells use the default font and are 30 high, compared with 40 for the header.
            table_cell1 = new PdfPCell(new Phrase(String.valueOf(promoName)));
            table_cell1.setBorder(Rectangle.NO_BORDER);
            table_cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            table_cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table_cell1.setFixedHeight(30);

            table_cell2 = new PdfPCell(new Phrase(String.valueOf(promoCode)));
            table_cell2.setBorder(Rectangle.NO_BORDER);
            table_cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            table_cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table_cell2.setFixedHeight(30);

            table_cell3 = new PdfPCell(new Phrase(String.valueOf(receipt)));
            table_cell3.setBorder(Rectangle.NO_BORDER);
            table_cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
            table_cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table_cell3.setFixedHeight(30);

            table_cell4 = new PdfPCell(new Phrase(String.valueOf(customerName)));
            table_cell4.setBorder(Rectangle.NO_BORDER);
            table_cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            table_cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table_cell4.setFixedHeight(30);

            table_cell5 = new PdfPCell(new Phrase(String.valueOf(transactionDate)));
            table_cell5.setBorder(Rectangle.NO_BORDER);
            table_cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
            table_cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table_cell5.setFixedHeight(30);

            table_cell6 = new PdfPCell(new Phrase(String.valueOf(nominal)));
            table_cell6.setBorder(Rectangle.NO_BORDER);
            table_cell6.setHorizontalAlignment(Element.ALIGN_CENTER);
            table_cell6.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table_cell6.setFixedHeight(30);

            // Rows alternate by index: row 0 is white, row 1 light gray, row 2 white again.
            if (i % 2 == 0) {
                table_cell1.setBackgroundColor(BaseColor.WHITE);
                table_cell2.setBackgroundColor(BaseColor.WHITE);
                table_cell3.setBackgroundColor(BaseColor.WHITE);
                table_cell4.setBackgroundColor(BaseColor.WHITE);
                table_cell5.setBackgroundColor(BaseColor.WHITE);
                table_cell6.setBackgroundColor(BaseColor.WHITE);
            } else {
                table_cell1.setBackgroundColor(BaseColor.LIGHT_GRAY);
                table_cell2.setBackgroundColor(BaseColor.LIGHT_GRAY);
                table_cell3.setBackgroundColor(BaseColor.LIGHT_GRAY);
                table_cell4.setBackgroundColor(BaseColor.LIGHT_GRAY);
                table_cell5.setBackgroundColor(BaseColor.LIGHT_GRAY);
                table_cell6.setBackgroundColor(BaseColor.LIGHT_GRAY);
            }
            // Each pass adds exactly six cells, filling one row of the six-column table; any other
            // count would shift every following row.
            table.addCell(table_cell1);
            table.addCell(table_cell2);
            table.addCell(table_cell3);
            table.addCell(table_cell4);
            table.addCell(table_cell5);
            table.addCell(table_cell6);
        }

        document.add(table);
        // Closing the document before the preview lets the viewer open a complete file.
        document.close();
        // open the pdf in a viewer app
        previewPdf();
    }
}
