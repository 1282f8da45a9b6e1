/*
 * Shows a promo sales report for a chosen date range, built from rows fetched through
 * ReportPromoHeader.select. onViewCreated loads the stored business profile, binds the
 * RecyclerView adapter to reportPromoHeaderArrayList and opens a date-range dialog whose result
 * triggers refresh(). refresh() fills two lists with the same row objects: arrayListFull keeps
 * every fetched row, while the adapter's list is what the search box narrows. Tapping a row opens
 * ReportDetailPromo with the range and that row as JSON. The download icon goes through
 * createPdfWrapper, which checks storage permission before createPDF writes the visible rows to an
 * A4 PDF and previewPdf hands it to a viewer.
 */
package fragment.report;

import adapter.ReportHeaderAdapter;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.ReportPromoHeader;

import com.google.gson.Gson;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import dialog.QrisDatePickerDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the host activity, its context and its fragment manager, all captured in onAttach and used
 * by every later step.
 */
public class ReportPromo extends Fragment{
    private Activity activity;
    private Context context;

    private FragmentManager fragmentManager;

    private RecyclerView rvReport;
    private RelativeLayout rlNoData;
    private RelativeLayout btBack;
    private Button btBackInside;
    private ImageView ivSearch;
    private ImageView ivDownload;

    private TextView tvShowDate;
    private EditText etSearch;
    /**
     * Range in Global.DATETIME_DATE_DATABASE format; both start as today, are replaced by each
     * date-picker result, and are read by refresh, the row click and the PDF file name.
     */
    private String dateStart, dateEnd;

    /**
     * Profile values for the PDF header, filled in onViewCreated; if the stored JSON fails to
     * parse they stay null and concatenate into the PDF as the text "null".
     */
    private String bussinesName;
    private String telephone;
    private String address;
    private String email;
    /**
     * Assigned by createPDF and read by previewPdf, so previewPdf only works after createPDF has
     * set it.
     */
    private File pdfFile;

    private ReportHeaderAdapter reportHeaderAdapter;
    /**
     * The adapter holds this same instance, so it is cleared and refilled in place rather than
     * replaced, and notifyDataSetChanged is enough to redraw.
     */
    private ArrayList<ReportPromoHeader> reportPromoHeaderArrayList;
    /**
     * Every row from the last successful fetch; the search filter rebuilds the visible list from
     * it, so erasing the search text brings all rows back.
     */
    private ArrayList<ReportPromoHeader> arrayListFull;

    /**
     * Reassigned on each PDF row; on every iteration all four point to the same ReportPromoHeader.
     */
    ReportPromoHeader namapromo;
    ReportPromoHeader kodepromo;
    ReportPromoHeader jumlahtransaksi;
    ReportPromoHeader totalnominalpromo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.activity = getActivity();

        // requireNonNull throws here if the fragment has no host activity when attached.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_promo_report, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        btBack = view.findViewById(R.id.bt_back);
        btBackInside = view.findViewById(R.id.bt_back_inside);
        ivSearch = view.findViewById(R.id.ivSearch);
        rvReport = view.findViewById(R.id.rv_report);

        // Both ends default to today, so the first refresh covers a single day.
        dateStart = Global.getCurrentDate(Global.DATETIME_DATE_DATABASE);
        dateEnd = Global.getCurrentDate(Global.DATETIME_DATE_DATABASE);
        tvShowDate = view.findViewById(R.id.tvShowDate);
        etSearch = view.findViewById(R.id.et_search);
        rlNoData = view.findViewById(R.id.rl_no_data);
        ivDownload = view.findViewById(R.id.ivDownloadPDF);

        try {
            // A JSONException from the stored USER value is only logged, leaving the four profile
            // fields null.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));

            bussinesName = business.businessName;
            telephone = business.phone;
            address = business.address;
            email = business.email;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        reportPromoHeaderArrayList = new ArrayList<>();
        arrayListFull = new ArrayList<>();

        rvReport.setLayoutManager(new LinearLayoutManager(context));
        reportHeaderAdapter = new ReportHeaderAdapter(context);
        reportHeaderAdapter.setArrayList(reportPromoHeaderArrayList);

        rvReport.setAdapter(reportHeaderAdapter);
        // position indexes the filtered list, so the detail screen receives the row actually
        // shown, serialised with Gson under "instance" together with the current range.
        reportHeaderAdapter.setOnClickListener((view1, position) -> {
            ReportDetailPromo reportDetailPromo = new ReportDetailPromo();

            Bundle bundle = new Bundle();
            bundle.putString("dateStart", dateStart);
            bundle.putString("dateEnd", dateEnd);
            bundle.putString("instance", new Gson().toJson(reportPromoHeaderArrayList.get(position)));
            reportDetailPromo.setArguments(bundle);

            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, reportDetailPromo,"ReportPromo");
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Rebuilds the visible list on every edit: a row from arrayListFull stays when
            // Global.contains matches the typed text against its alias, name or total discount.
            // For example, with three fetched rows and text that matches only one alias, the list
            // shrinks to that row and the no-data panel stays hidden; with no match the list is
            // empty and the panel shows.
            @Override
            public void afterTextChanged(Editable s) {
                // Clearing first keeps rows from the previous filter from piling up.
                reportPromoHeaderArrayList.clear();
                for(int i = 0; i < arrayListFull.size(); i++) {

                    Log.d("test", "afterTextChanged: " + arrayListFull.get(i).promoAlias);

                    if (Global.contains(arrayListFull.get(i).promoAlias, etSearch.getText().toString()) ||
                            Global.contains(arrayListFull.get(i).promoName, etSearch.getText().toString()) ||
                            Global.contains(arrayListFull.get(i).totalDiscount, etSearch.getText().toString())){
                        reportPromoHeaderArrayList.add(arrayListFull.get(i));
                    }
                }
                reportHeaderAdapter.notifyDataSetChanged();

                if (reportPromoHeaderArrayList.size() == 0) {
                    rlNoData.setVisibility(View.VISIBLE);
                }
                else {
                    rlNoData.setVisibility(View.GONE);
                }
            }
        });

        // At startup, both storage permissions are requested only when neither is granted; request
        // code 1 is the same one createPdfWrapper uses.
        if ((ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(activity,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            Log.d("Cek Status", "Masuk");
        }

        // Both back controls run the same simulated back press.
        btBack.setOnClickListener(this::onBackButtonClick);
        btBackInside.setOnClickListener(this::onBackButtonClick);

        ivSearch.setOnClickListener(this::onSearchButtonClick);

        // The first fetch uses today's range, so data loads behind the date dialog that opens
        // next.
        refresh();

        // Opens the picker right away with the current range; because it is not cancelable, back
        // or an outside touch cannot dismiss it, and its result overwrites the range and
        // refetches.
        QrisDatePickerDialog datePickerDialog = new QrisDatePickerDialog(activity, dateStart, dateEnd);
        datePickerDialog.setDialogResult(new QrisDatePickerDialog.OnMyDialogResult() {
            @Override
            public void finish(String _startDate, String _endDate) {
                dateStart = _startDate;
                dateEnd = _endDate;
                refresh();
            }
        });
        datePickerDialog.setCancelable(false);
        datePickerDialog.show();
        // Export errors from file creation or iText are only logged, so a failed export gives the
        // user no message.
        ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    createPdfWrapper();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (com.itextpdf.text.DocumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * Sends a key-down and then a key-up for BACK, so the activity's own back handling runs as if
     * the hardware key had been pressed.
     */
    private void onBackButtonClick(View view) {
        Objects.requireNonNull(this.activity);

        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Same picker as at startup but cancelable; dismissing it keeps the current range and does not
     * refetch.
     */
    private void onSearchButtonClick(View view) {
        QrisDatePickerDialog datePickerDialog = new QrisDatePickerDialog(activity, dateStart, dateEnd);
        datePickerDialog.setDialogResult(new QrisDatePickerDialog.OnMyDialogResult() {
            @Override
            public void finish(String _startDate, String _endDate) {
                dateStart = _startDate;
                dateEnd = _endDate;
                refresh();
            }
        });
        datePickerDialog.show();
    }

    /**
     * Updates the range label, empties the list, then asks ReportPromoHeader.select for rows of
     * the new range.
     */
    private void refresh() {
        // Compares the display-formatted dates: a one-day range shows a single date, and anything
        // else shows "start - end".
        if(Global.formatDate(dateStart,Global.DATETIME_DATE_DATABASE,Global.DATETIME_DATE_SHOW).equals
                (Global.formatDate(dateEnd,Global.DATETIME_DATE_DATABASE,Global.DATETIME_DATE_SHOW))) {
            tvShowDate.setText(Global.formatDate(dateEnd,Global.DATETIME_DATE_DATABASE,Global.DATETIME_DATE_SHOW));
        }
        else {
            tvShowDate.setText(Global.formatDate(dateStart,Global.DATETIME_DATE_DATABASE,Global.DATETIME_DATE_SHOW) + " - "+
                    Global.formatDate(dateEnd,Global.DATETIME_DATE_DATABASE,Global.DATETIME_DATE_SHOW));
        }

        // Emptying the list before the fetch keeps rows of the old range from staying on screen
        // while the callback is pending.
        reportPromoHeaderArrayList.clear();
        reportHeaderAdapter.notifyDataSetChanged();
        ReportPromoHeader.select(activity, dateStart, dateEnd,true,  new ReportPromoHeader.CallbackSelect() {
            @Override
            public void success(JSONArray data) {
                try {
                    // Both lists are cleared again and then get the same parsed instances, so the
                    // visible list starts unfiltered. A JSONException partway through keeps the
                    // rows parsed before it.
                    reportPromoHeaderArrayList.clear();
                    arrayListFull.clear();
                    for (int i =0; i < data.length(); i++) {
                        ReportPromoHeader reportPromoHeader = new ReportPromoHeader(data.getJSONObject(i));
                        reportPromoHeaderArrayList.add(reportPromoHeader);
                        arrayListFull.add(reportPromoHeader);
                    }
                    reportHeaderAdapter.notifyDataSetChanged();

                    if (reportPromoHeaderArrayList.size() == 0)
                        rlNoData.setVisibility(View.VISIBLE);
                    else
                    rlNoData.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // error and noCredential do nothing, so the list stays empty after the earlier clear
            // and the no-data panel keeps whatever visibility it had.
            @Override
            public void error() {

            }

            @Override
            public void noCredential() {

            }
        });

    }

    /**
     * Writes the visible (filtered) rows to a PDF under Alrotix/Report in external storage, then
     * opens it. Throws if the file cannot be created.
     */
    private void createPDF() throws FileNotFoundException, com.itextpdf.text.DocumentException {
        // If the folder still does not exist after mkdirs, the FileOutputStream below throws
        // FileNotFoundException to createPdfWrapper's caller.
        File dir = new File(Environment.getExternalStorageDirectory()+ "/Alrotix/Report");
        if (!dir.exists()) {
            dir.mkdirs();
            Log.i("TAG", "Created a new directory for PDF");
        }

        // Name pattern: LaporanPromo + business name + "_" + start + "-" + end + "_" + current
        // time + ".pdf". The time part gives repeated exports of the same range distinct names
        // whenever the time value differs.
        String pdfname = "LaporanPromo" + bussinesName + "_" + dateStart + "-" +
                dateEnd + "_" + Global.getCurrentDate(Global.DATETIME_TIME_DATABASE) +".pdf";
        pdfFile = new File(dir.getAbsolutePath(), pdfname);
        OutputStream output = new FileOutputStream(pdfFile);
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, output);
        // The writer must be attached by getInstance and the document opened before any add call.
        document.open();
// Font name
        com.itextpdf.text.Font titleFont = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.HELVETICA, 32,
                com.itextpdf.text.Font.NORMAL,
                BaseColor.BLACK);
        com.itextpdf.text.Font fontBisnis = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.HELVETICA, 12,
                com.itextpdf.text.Font.NORMAL,
                BaseColor.GRAY);
        com.itextpdf.text.Font fontSubTitle = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.HELVETICA, 14,
                com.itextpdf.text.Font.BOLD,
                BaseColor.BLACK);
        // White bold header text contrasts with the gray background given to each header cell
        // below.
        com.itextpdf.text.Font fontHeader = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.HELVETICA, 15,
                com.itextpdf.text.Font.BOLD,
                BaseColor.WHITE);
        Paragraph title = new Paragraph("Laporan Promo Penjualan", titleFont);
        document.add(title);

        Paragraph paraNamaUS = new Paragraph("Nama Bisnis : " + bussinesName + "\n", fontBisnis);
        document.add(paraNamaUS);
        Paragraph paraAddressUS = new Paragraph("Alamat : " + address + "\n", fontBisnis);
        document.add(paraAddressUS);
        Paragraph paraPhoneUS = new Paragraph("Telepon : " + telephone + "\n", fontBisnis);
        document.add(paraPhoneUS);
        Paragraph paraEmailUS = new Paragraph("E-mail : " + email + "\n", fontBisnis);
        document.add(paraEmailUS);

        LineSeparator separator = new LineSeparator();
        separator.setLineColor(BaseColor.LIGHT_GRAY);
        document.add(new Chunk(separator));

        // Reuses the on-screen label, so the PDF shows the same single date or range that refresh
        // produced.
        Paragraph tanggal = new Paragraph("\nLaporan dari tanggal : " + tvShowDate.getText() + "\n\n", fontSubTitle);
        document.add(tanggal);

        // Relative column widths 3:3:3:4 give the last column 4/13 of the table width, about 31%,
        // and each of the others 3/13, about 23%.
        PdfPTable table = new PdfPTable(new float[] {3, 3, 3, 4});
        // Default-cell settings only apply to cells that addCell builds from text or phrases.
        // Every cell here is an explicit PdfPCell, so each one sets its own alignment, height and
        // border.
        table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        table.getDefaultCell().setFixedHeight(35);
        table.setTotalWidth(PageSize.A4.getWidth());
        table.setWidthPercentage(100);
        table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);

        PdfPCell cell1 = new PdfPCell(new Phrase("Nama Promo", fontHeader));
        PdfPCell cell2 = new PdfPCell(new Phrase("Kode Promo", fontHeader));
        PdfPCell cell3 = new PdfPCell(new Phrase("Jumlah Transaksi", fontHeader));
        PdfPCell cell4 = new PdfPCell(new Phrase("Total Nominal Promo", fontHeader));

        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell1.setPaddingLeft(10);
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

        table.addCell(cell1);
        table.addCell(cell2);
        table.addCell(cell3);
        table.addCell(cell4);

        // Marks the first row as the header, so iText repeats it at the top of each page when the
        // table spans several pages.
        table.setHeaderRows(1);


        // Walks the visible, filtered list, so the export matches what the search left on screen.
        for (int i = 0 ; i <reportPromoHeaderArrayList.size() ; i++) {
            namapromo = reportPromoHeaderArrayList.get(i);
            kodepromo = reportPromoHeaderArrayList.get(i);
            jumlahtransaksi = reportPromoHeaderArrayList.get(i);
            totalnominalpromo = reportPromoHeaderArrayList.get(i);

            String namapromo2 = namapromo.promoName;
            String kodepromo2 = kodepromo.promoAlias;
            String jumlahttransaksi = kodepromo.totalTransaction;
            // The total discount is passed through Global.delimeter and later prefixed with "Rp.
            // ", and the transaction count gets " Kali" appended.
            String nomiinalpromo = Global.delimeter(kodepromo.totalDiscount);

            PdfPCell cellnamapromo = new PdfPCell(new Phrase(String.valueOf(namapromo2)));
            cellnamapromo.setBorder(Rectangle.NO_BORDER);
            cellnamapromo.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellnamapromo.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cellnamapromo.setFixedHeight(30);

            PdfPCell cellkodepromo = new PdfPCell(new Phrase(String.valueOf(kodepromo2)));
            cellkodepromo.setBorder(Rectangle.NO_BORDER);
            cellkodepromo.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellkodepromo.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cellkodepromo.setFixedHeight(30);

            PdfPCell celljumlahtransaksi = new PdfPCell(new Phrase(String.valueOf(jumlahttransaksi + " Kali")));
            celljumlahtransaksi.setBorder(Rectangle.NO_BORDER);
            celljumlahtransaksi.setHorizontalAlignment(Element.ALIGN_CENTER);
            celljumlahtransaksi.setVerticalAlignment(Element.ALIGN_MIDDLE);
            celljumlahtransaksi.setFixedHeight(30);

            PdfPCell celltotalnominalpromo = new PdfPCell(new Phrase(String.valueOf("Rp. " +nomiinalpromo)));
            celltotalnominalpromo.setBorder(Rectangle.NO_BORDER);
            celltotalnominalpromo.setHorizontalAlignment(Element.ALIGN_CENTER);
            celltotalnominalpromo.setVerticalAlignment(Element.ALIGN_MIDDLE);
            celltotalnominalpromo.setFixedHeight(30);


            // Alternating fills stripe the rows: indexes 0, 2 and 4 are white, and 1 and 3 are
            // light gray.
            if (i%2 == 0){

                cellnamapromo.setBackgroundColor(BaseColor.WHITE);
                cellkodepromo.setBackgroundColor(BaseColor.WHITE);
                celljumlahtransaksi.setBackgroundColor(BaseColor.WHITE);
                celltotalnominalpromo.setBackgroundColor(BaseColor.WHITE);
            }else {
                cellnamapromo.setBackgroundColor(BaseColor.LIGHT_GRAY);
                cellkodepromo.setBackgroundColor(BaseColor.LIGHT_GRAY);
                celljumlahtransaksi.setBackgroundColor(BaseColor.LIGHT_GRAY);
                celltotalnominalpromo.setBackgroundColor(BaseColor.LIGHT_GRAY);
            }
            table.addCell(cellnamapromo);
            table.addCell(cellkodepromo);
            table.addCell(celljumlahtransaksi);
            table.addCell(celltotalnominalpromo);
        }

        // The table is added once, after all rows; close finalizes the file before previewPdf
        // hands it to a viewer.
        document.add(table);
        document.close();
        previewPdf();
    }

    /**
     * Shows only a toast when no activity handles ACTION_VIEW for application/pdf. Otherwise it
     * exposes pdfFile through FileProvider with authority packageName + ".provider", which must
     * match a provider the app declares whose paths cover the Report folder.
     */
    private void previewPdf() {
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            Uri uri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    pdfFile);
            intent.setDataAndType(uri, "application/pdf");
            // NO_HISTORY keeps the viewer out of the activity history once the user leaves it, and
            // the read-URI grant lets the viewer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // This success toast also appears when startActivity threw ActivityNotFoundException,
            // because the catch only logs.
            Toast.makeText(context, "Laporan Promo Berhasil di Unduh.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Download a PDF Viewer to see the generated PDF", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Calls createPDF only when write permission is already granted. Without it, on Android M and
     * above, a case with no rationale to show gets an OK/Cancel dialog whose OK requests the
     * permission, and the rationale case requests it directly; below M it just returns.
     */
    private void createPdfWrapper() throws FileNotFoundException, com.itextpdf.text.DocumentException {

        int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
                    return;
                }
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
            return;
        }

        createPDF();
    }

    /**
     * Cancel has a null listener, so it only dismisses the dialog; only OK runs okListener.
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
