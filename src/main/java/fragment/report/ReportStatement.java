/*
 * Shows a business's account mutations for a chosen date range, a balance header with a withdrawal
 * action, and exports the loaded rows to an A4 PDF that is then opened in a viewer. onAttach
 * captures the context and activity. onViewCreated binds the views, reads the business profile for
 * the PDF header, attaches the adapter to the shared mutation list and opens a date dialog whose
 * result drives refresh. refresh fills that list asynchronously, and refreshHeader fills the
 * balance labels and the pending field used by the withdrawal check. The download button goes
 * through createPdfWrapper's permission gate to createPDF, which reads the same list and
 * tvShowDate and hands pdfFile to previewPdf.
 */
package fragment.report;

import adapter.ReportStatementAdapter;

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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.BusinessOnline;
import api.Mutation;
import api.MutationHeader;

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

import dialog.CannotWithdrawDialog;
import dialog.QuestionDialog;
import dialog.StatementDatePickerDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportStatement extends Fragment {
    private ImageView
        ivSearch,
        ivDownload;
    private RelativeLayout btBack;
    private Button btBackInside;
    private Context context;
    private RecyclerView rvReport;
    private ReportStatementAdapter reportStatementAdapter;
    /**
     * The one list the adapter displays and createPDF reads; refresh clears and refills it in
     * place, so the PDF always holds whatever range was loaded last and replacing the reference
     * would detach it from the adapter.
     */
    private ArrayList<Mutation> reportMutationArrayList;
    Activity activity;
    private FragmentManager fragmentManager;
    private TextView tvcanwithdrawn, tvPending, tvShowDate;
    /**
     * Both are kept in the DATETIME_DATABASE format; they feed Mutation.select, seed each date
     * dialog and are written raw into the PDF file name.
     */
    private String dateStart, dateEnd;
    /**
     * Kept as a String because it is both parsed with Float.parseFloat and formatted with
     * Global.delimeter.
     */
    String pending = "0";

    @Override
    public void onAttach(@NonNull Context _context) {
        super.onAttach(_context);
        // context and activity are captured here, before onViewCreated and every callback use
        // them; requireNonNull throws a NullPointerException if no activity is attached.
        context = _context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_statement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);
        Button btWithdraw = view.findViewById(R.id.bt_withdraw);
        btBack = view.findViewById(R.id.bt_back);
        btBackInside = view.findViewById(R.id.bt_back_inside);
        ivSearch = view.findViewById(R.id.ivSearch);
        rvReport = view.findViewById(R.id.rv_report);
        tvcanwithdrawn = view.findViewById(R.id.tvWithdrawn);
        tvPending = view.findViewById(R.id.tvPending);
        tvShowDate = view.findViewById(R.id.tvShowDate);
        ivDownload = view.findViewById(R.id.ivDownloadPDF);

        try {
            // The profile is read from the JSON cached under the USER key; on a JSONException the
            // four fields stay null, and string concatenation in the PDF header then prints
            // "null".
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER,"")));
            bussinesName = business.businessName;
            telephone = business.phone;
            address = business.address;
            email = business.email;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Get Permission
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Requested only when write and read are both not granted; the request code 1 is the
            // same one createPdfWrapper uses.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            Log.d("Cek Status", "Masuk");
        }

        reportMutationArrayList = new ArrayList<>();

        rvReport.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is bound to the still-empty list, so the screen shows no rows until a
        // refresh callback fills it.
        reportStatementAdapter = new ReportStatementAdapter(context);
        reportStatementAdapter.setArrayList(reportMutationArrayList);
        rvReport.setAdapter(reportStatementAdapter);

        // Both ends start at today's date, so the first dialog opens on a single-day range.
        dateStart = Global.getCurrentDate(Global.DATETIME_DATABASE);
        dateEnd = Global.getCurrentDate(Global.DATETIME_DATABASE);

        btBack.setOnClickListener(this::onBackButtonClick);
        btBackInside.setOnClickListener(this::onBackButtonClick);
        ivSearch.setOnClickListener(this::onSearchButtonClick);
        btWithdraw.setOnClickListener(this::onWithdrawButtonClick);

        // The header is loaded on its own, independent of the date range and before any range is
        // picked.
        refreshHeader();

        // This dialog opens straight away and cannot be dismissed, because refresh is reached only
        // through its result; until it fires the list and tvShowDate stay empty.
        StatementDatePickerDialog dialog = new StatementDatePickerDialog(activity, dateStart, dateEnd);
        dialog.setDialogResult(new StatementDatePickerDialog.OnMyDialogResult() {
            @Override
            public void finish(String _startDate, String _endDate) {
                dateStart = _startDate;
                dateEnd = _endDate;
                refresh();
            }
        });
        dialog.setCancelable(false);
        dialog.show();

        ivDownload.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                try {
                    // Both checked exceptions are only printed, so a failed export gives the user
                    // no message.
                    createPdfWrapper();
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (DocumentException d) {
                    d.printStackTrace();
                }
            }
        });
    }

    private void onBackButtonClick(View view) {
        // A back press is simulated by sending a key-down and then a key-up to the activity; both
        // halves are needed for the activity to treat it as a full key press.
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onSearchButtonClick(View view) {
        // Opens on the current range; unlike the first dialog it does not call
        // setCancelable(false), and closing it without a result keeps the old range and rows.
        StatementDatePickerDialog dialog = new StatementDatePickerDialog(activity, dateStart, dateEnd);
        dialog.setDialogResult(new StatementDatePickerDialog.OnMyDialogResult() {
            @Override
            public void finish(String _startDate, String _endDate) {
                dateStart = _startDate;
                dateEnd = _endDate;
                refresh();
            }
        });
        dialog.show();
    }

    private void onWithdrawButtonClick(View view) {
        // The bank details are fetched first so the confirmation text can name the destination
        // account. Worked case: pending "250000" parses to 250000, which is at least 100000, so
        // the question dialog appears; "99999.5" falls to the cannot-withdraw dialog. A
        // non-numeric saldo makes Float.parseFloat throw NumberFormatException.
        BusinessOnline.select(activity, true, new BusinessOnline.CallbackSelect() {
            @Override
            public void success(BusinessOnline _business) {
                // pending is filled only by refreshHeader's success callback, and it holds saldo,
                // not withdrawPending. Until the header has answered it is "0". A withdrawal is
                // offered only from 100000 upward; below that the cannot-withdraw dialog is shown.
                if(Float.parseFloat(pending)>=100000) {
                    QuestionDialog dialog = new QuestionDialog(activity, "", "Anda akan melakukan penarikan sebesar <b>IDR "+ Global.delimeter(pending) +"</b>.\n" +
                            "Dana akan masuk ke rekening <b>"+ _business.bankName +" "+ _business.bankNumber +"</b> atas nama <b>"+ _business.bankAccount +"</b> dalam waktu 3-5 hari kerja\n" +
                            "Apakah anda yakin untuk melanjutkan?", false, true);
                    dialog.setDialogResult(new QuestionDialog.OnMyDialogResult() {
                        @Override
                        public void finish(Boolean result) {
                            // The withdrawal runs only on a positive answer; after success
                            // refreshHeader reloads the balance and pending, while error and
                            // noCredential do nothing.
                            if(result)  {
                                MutationHeader.withdraw(activity, true, new MutationHeader.Callback() {
                                    @Override
                                    public void success() {
                                        refreshHeader();
                                    }

                                    @Override
                                    public void error() {

                                    }

                                    @Override
                                    public void noCredential() {

                                    }
                                });
                            }
                        }
                    });
                    dialog.show();
                }else{
                    CannotWithdrawDialog dialog=new CannotWithdrawDialog(activity);
                    dialog.show();
                }
            }

            @Override
            public void error() {

            }
        });
    }

    /**
     * Asynchronous: the labels and pending change only inside the success callback, and an error
     * leaves all three as they were.
     */
    final void refreshHeader() {
        MutationHeader.select(activity, true, new MutationHeader.CallbackSelect() {
            @Override
            public void success(MutationHeader _data) {
                // saldo feeds both the withdrawable label and pending, while only the pending
                // label shows withdrawPending.
                tvcanwithdrawn.setText(Global.delimeter(_data.saldo));
                tvPending.setText("IDR "+ Global.delimeter(_data.withdrawPending));
                pending=_data.saldo;

                Log.d("RUN", "success: "+pending);
            }

            @Override
            public void error() {

            }
        });
    }

    private void refresh() {
        // The two ends are compared after formatting for display, so two timestamps on the same
        // day collapse to one date; otherwise the label reads "start - end". The PDF subtitle
        // later copies this text.
        if(Global.formatDate(dateStart, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW).equals(Global.formatDate(dateEnd, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW))) {
            tvShowDate.setText(Global.formatDate(dateEnd, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));
        }
        else {
            tvShowDate.setText(Global.formatDate(dateStart, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW) + " - "+
                    Global.formatDate(dateEnd, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));
        }

        // Clearing before the request removes the old range's rows while the new ones load; the
        // callback clears again so a response replaces rather than appends.
        reportMutationArrayList.clear();
        reportStatementAdapter.notifyDataSetChanged();

        Mutation.select(activity, dateStart, dateEnd, true, new Mutation.CallbackSelect() {
            @Override
            public void success(JSONArray mutations) {
                try {
                    reportMutationArrayList.clear();
                    // Rows are added in the order the server returned them, which createPDF relies
                    // on for the opening balance; a bad object stops the loop with the earlier
                    // rows kept and skips the notify below.
                    for (int i = 0; i < mutations.length(); i++) {
                        Mutation mutation = new Mutation(mutations.getJSONObject(i));
                        reportMutationArrayList.add(mutation);
                    }
                    reportStatementAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error() {

            }

            @Override
            public void noCredential() {

            }
        });
    }

    //untuk mendownloadkan pdf reportStatement
    //preview setelah export selesai
    private void previewPdf() {

        // The probe intent carries only the MIME type, checking that some installed activity can
        // display a PDF before any URI is built.
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // The authority is the package name plus ".provider" and has to match the FileProvider
            // declared for the app; FileProvider throws IllegalArgumentException if pdfFile lies
            // outside its configured paths.
            Uri fileUri_file = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".provider", //(use your app signature + ".provider" )
                    pdfFile);

            intent.setDataAndType(fileUri_file, "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets the
            // viewer open the content URI it would otherwise be refused.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // This toast is shown whether or not startActivity succeeded.
            Toast.makeText(context, "Laporan Mutasi Berhasil di Unduh", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(context, "Download a PDF Viewer to see the generated PDF", Toast.LENGTH_SHORT).show();
        }
    }

    //========================================== CREATE PDF ============================================

    private String bussinesName;
    private String address;
    private String telephone;
    private String email;

    /**
     * The export runs only when write permission is already granted; every other path returns, so
     * the user has to tap download again after granting. From Android M on, when no rationale is
     * due, an OK/Cancel dialog is shown first and OK sends the request; otherwise the request goes
     * out directly. Below M nothing is requested.
     */
    private void createPdfWrapper() throws FileNotFoundException, DocumentException {
        int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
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
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
            return;
        }

        createPDF();
    }

    /**
     * Assigned by createPDF and read by previewPdf, so previewPdf is only meaningful after
     * createPDF has set it.
     */
    private File pdfFile;

    /**
     * Running totals recomputed on each export; all five are zeroed at the start of createPDF so a
     * second export does not add to the first.
     */
    private double TotalKredit;
    private double TotalDebit;
    private double TotalSaldo;
    private double TotalSaldoAwal;
    private double TotalSaldoAkhir;

    /**
     * Inside the row loop all five are assigned the same Mutation, and each reads one of its
     * fields; after an export they still point at the last row.
     */
    Mutation description;
    Mutation tanggal;
    Mutation kredit;
    Mutation debit;
    Mutation saldo;

    private void createPDF() throws FileNotFoundException, DocumentException {
        //hitung credit
        TotalKredit = 0;
        TotalDebit = 0;
        TotalSaldo = 0;
        TotalSaldoAwal = 0;
        TotalSaldoAkhir = 0;

        // mkdirs creates the missing parents too; its result is ignored.
        File docsFolder = new File(Environment.getExternalStorageDirectory() + "/Alrotix/Report");
        if (!docsFolder.exists()) {
            docsFolder.mkdirs();
            Log.i("TAG", "Created a new directory for PDF");
        }

        // The name joins the business name, the raw start and end dates and the current time in
        // DATETIME_TIME_DATABASE format, so exports made at different times get different files.
        String pdfname = "LaporanMutasi" + bussinesName + "_" + dateStart + "-" + dateEnd + "_" + Global.getCurrentDate(Global.DATETIME_TIME_DATABASE) + ".pdf";
        pdfFile = new File(docsFolder.getAbsolutePath(), pdfname);
        // If the folder could not be created this throws FileNotFoundException, which goes up to
        // the download click handler.
        FileOutputStream output = new FileOutputStream(pdfFile);

        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, output);

        document.open();

        Font titleFont = new Font(Font.FontFamily.HELVETICA, 32, Font.NORMAL, BaseColor.BLACK);
        Font infoFont = new Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL, BaseColor.GRAY);
        Font subTitleFont = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD, BaseColor.BLACK);
        Font headerFont = new Font(Font.FontFamily.HELVETICA, 15, Font.BOLD, BaseColor.WHITE);

        document.add(new Paragraph("Laporan Mutasi Penjualan", titleFont));
        document.add(new Paragraph("Nama Bisnis : " + bussinesName + "\n", infoFont));
        document.add(new Paragraph("Alamat : " + address + "\n", infoFont));
        document.add(new Paragraph("Telepon : " + telephone + "\n", infoFont));
        document.add(new Paragraph("E-mail : " + email + "\n", infoFont));
        LineSeparator ls = new LineSeparator();
        ls.setLineColor(BaseColor.LIGHT_GRAY);
        document.add(new Chunk(ls));
        // The range text comes from tvShowDate, so it matches what refresh last displayed.
        document.add(new Paragraph("\nLaporan Mutasi dari tanggal : " + tvShowDate.getText() + "\n\n", subTitleFont));

        // Relative widths over 13 parts: the description takes 4/13, about 31% of the width, the
        // date 3/13 and each amount column 2/13.
        float[] columnWidths = {4f, 3f, 2f, 2f, 2f};
        PdfPTable table = new PdfPTable(columnWidths);
        table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        table.getDefaultCell().setFixedHeight(35f);
        table.setTotalWidth(PageSize.A4.getWidth());
        table.setWidthPercentage(100);
        table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);

        // Five header cells, one per column, in white bold on gray; setHeaderRows(1) below repeats
        // this row on each page the table spans.
        PdfPCell cell1 = new PdfPCell(new Phrase("Deskripsi", headerFont));
        PdfPCell cell2 = new PdfPCell(new Phrase("Tanggal", headerFont));
        PdfPCell cell3 = new PdfPCell(new Phrase("Kredit", headerFont));
        PdfPCell cell4 = new PdfPCell(new Phrase("Debit", headerFont));
        PdfPCell cell5 = new PdfPCell(new Phrase("Saldo", headerFont));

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
        cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell5.setBackgroundColor(BaseColor.GRAY);
        cell5.setBorder(Rectangle.NO_BORDER);
        cell5.setFixedHeight(40);
        table.addCell(cell1);
        table.addCell(cell2);
        table.addCell(cell3);
        table.addCell(cell4);
        table.addCell(cell5);
        table.setHeaderRows(1);

        for (int i = 0; i < reportMutationArrayList.size(); i++) {

            description = reportMutationArrayList.get(i);
            tanggal = reportMutationArrayList.get(i);
            kredit = reportMutationArrayList.get(i);
            debit = reportMutationArrayList.get(i);
            saldo = reportMutationArrayList.get(i);

            String data1 = description.description;
            String data2 = tanggal.date;
            String data3 = kredit.credit;
            String data4 = debit.debit;
            String data5 = saldo.saldo;

            // The opening balance is taken from the first row by undoing its movement, saldo minus
            // credit plus debit: saldo 150000, credit 50000, debit 0 gives 100000. A non-numeric
            // or null amount throws a runtime exception that the click handler does not catch.
            if (i == 0) {
                double sa = Double.parseDouble(reportMutationArrayList.get(i).saldo);
                double cr = Double.parseDouble(reportMutationArrayList.get(i).credit);
                double db = Double.parseDouble(reportMutationArrayList.get(i).debit);
                TotalSaldoAwal = (sa - cr) + db;
                Log.d("TotalSaldoAwal", TotalSaldoAwal+"");
            }
            // Every row adds to the totals; TotalSaldo sums the saldo column itself, while the
            // closing balance is computed separately below.
            TotalDebit += Double.parseDouble(reportMutationArrayList.get(i).debit);
            TotalKredit += Double.parseDouble(reportMutationArrayList.get(i).credit);
            TotalSaldo += Double.parseDouble(reportMutationArrayList.get(i).saldo);

            PdfPCell rowCell1 = new PdfPCell(new Phrase(String.valueOf(data1)));
            rowCell1.setBorder(Rectangle.NO_BORDER);
            rowCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            rowCell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
            rowCell1.setFixedHeight(30f);
            // The date is converted from the DATETIME_DATABASE format to the display format used
            // on screen.
            PdfPCell rowCell2 = new PdfPCell(new Phrase(String.valueOf(Global.formatDate(data2, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW))));
            rowCell2.setBorder(Rectangle.NO_BORDER);
            rowCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            rowCell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
            rowCell2.setFixedHeight(30f);
            PdfPCell rowCell3 = new PdfPCell(new Phrase("Rp. " + Global.delimeter(data3)));
            rowCell3.setBorder(Rectangle.NO_BORDER);
            rowCell3.setHorizontalAlignment(Element.ALIGN_CENTER);
            rowCell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
            rowCell3.setFixedHeight(30f);
            PdfPCell rowCell4 = new PdfPCell(new Phrase("Rp. " + Global.delimeter(data4)));
            rowCell4.setBorder(Rectangle.NO_BORDER);
            rowCell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            rowCell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
            rowCell4.setFixedHeight(30f);
            PdfPCell rowCell5 = new PdfPCell(new Phrase("Rp. " + Global.delimeter(data5)));
            rowCell5.setBorder(Rectangle.NO_BORDER);
            rowCell5.setHorizontalAlignment(Element.ALIGN_CENTER);
            rowCell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
            rowCell5.setFixedHeight(30f);
            // Rows alternate by index: even ones, including the first data row at 0, are white and
            // odd ones light gray.
            if (i % 2 == 0) {
                rowCell1.setBackgroundColor(BaseColor.WHITE);
                rowCell2.setBackgroundColor(BaseColor.WHITE);
                rowCell3.setBackgroundColor(BaseColor.WHITE);
                rowCell4.setBackgroundColor(BaseColor.WHITE);
                rowCell5.setBackgroundColor(BaseColor.WHITE);
            }
            else {
                rowCell1.setBackgroundColor(BaseColor.LIGHT_GRAY);
                rowCell2.setBackgroundColor(BaseColor.LIGHT_GRAY);
                rowCell3.setBackgroundColor(BaseColor.LIGHT_GRAY);
                rowCell4.setBackgroundColor(BaseColor.LIGHT_GRAY);
                rowCell5.setBackgroundColor(BaseColor.LIGHT_GRAY);
            }
            table.addCell(rowCell1);
            table.addCell(rowCell2);
            table.addCell(rowCell3);
            table.addCell(rowCell4);
            table.addCell(rowCell5);
        }

        // The closing balance follows from the opening one: opening 100000, credits 80000 and
        // debits 30000 give 150000.
        TotalSaldoAkhir = (TotalSaldoAwal + TotalKredit) - TotalDebit;

        Log.d("TotalKredit", TotalKredit+"");
        Log.d("TotalDebit", TotalDebit+"");
        Log.d("TotalSaldo", TotalSaldo+"");
        Log.d("TotalSaldoAwal", TotalSaldoAwal+"");
        Log.d("TotalSaldoAkhir", TotalSaldoAkhir+"");

        PdfPCell totalCell1 = new PdfPCell(new Phrase("", headerFont));
        PdfPCell totalCell2 = new PdfPCell(new Phrase("Kredit (+)", headerFont));
        PdfPCell totalCell3 = new PdfPCell(new Phrase("Rp. " + Global.delimeter(TotalKredit+""), headerFont));
        PdfPCell totalCell4 = new PdfPCell(new Phrase("Debit (-)", headerFont));
        PdfPCell totalCell5 = new PdfPCell(new Phrase("Rp. " + Global.delimeter(TotalDebit+""), headerFont));
        PdfPCell totalCell6 = new PdfPCell(new Phrase("Saldo Awal (+)", headerFont));
        PdfPCell totalCell7 = new PdfPCell(new Phrase("Rp. " + Global.delimeter( TotalSaldo+""), headerFont));

        totalCell1.setBorder(Rectangle.NO_BORDER);

        totalCell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        totalCell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
        totalCell2.setBackgroundColor(BaseColor.GRAY);
        totalCell2.setBorder(Rectangle.NO_BORDER);
        totalCell2.setFixedHeight(40);
        totalCell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
        totalCell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
        totalCell4.setBackgroundColor(BaseColor.GRAY);
        totalCell4.setBorder(Rectangle.NO_BORDER);
        totalCell4.setFixedHeight(40);
        totalCell6.setVerticalAlignment(Element.ALIGN_MIDDLE);
        totalCell6.setHorizontalAlignment(Element.ALIGN_RIGHT);
        totalCell6.setBackgroundColor(BaseColor.GRAY);
        totalCell6.setBorder(Rectangle.NO_BORDER);
        totalCell6.setFixedHeight(40);

        totalCell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
        totalCell3.setHorizontalAlignment(Element.ALIGN_CENTER);
        totalCell3.setBackgroundColor(BaseColor.GRAY);
        totalCell3.setBorder(Rectangle.NO_BORDER);
        totalCell3.setFixedHeight(40);
        totalCell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
        totalCell5.setHorizontalAlignment(Element.ALIGN_CENTER);
        totalCell5.setBackgroundColor(BaseColor.GRAY);
        totalCell5.setBorder(Rectangle.NO_BORDER);
        totalCell5.setFixedHeight(40);
        totalCell7.setVerticalAlignment(Element.ALIGN_MIDDLE);
        totalCell7.setHorizontalAlignment(Element.ALIGN_CENTER);
        totalCell7.setBackgroundColor(BaseColor.GRAY);
        totalCell7.setBorder(Rectangle.NO_BORDER);
        totalCell7.setFixedHeight(40);

        // The totals are passed as Double strings such as "80000.0"; the Saldo Akhir row uses
        // TotalSaldoAkhir, not the TotalSaldo column sum.
        String CTotalKredit = Global.delimeter(TotalKredit+"");
        String CTotalDebit = Global.delimeter(TotalDebit+"");
        String CTotalSaldo = Global.delimeter(TotalSaldoAkhir+"");
        String CTotalSaldoAwal = Global.delimeter(TotalSaldoAwal+"");

        // Four summary rows, each a label spanning 3 columns and a value spanning 2, together the
        // table's 5 columns; NO_BORDER is set after the border width, so no border is drawn.
        table.addCell(createCell("Saldo Awal", 1,3, Rectangle.ALIGN_RIGHT, Rectangle.ALIGN_MIDDLE, BaseColor.WHITE, Rectangle.NO_BORDER, 30));
        table.addCell(createCell("Rp. " + CTotalSaldoAwal, 2, 2, Rectangle.ALIGN_CENTER, Rectangle.ALIGN_MIDDLE, BaseColor.WHITE, Rectangle.NO_BORDER, 30));
        table.addCell(createCell("Kredit (+)", 1, 3, Rectangle.ALIGN_RIGHT, Rectangle.ALIGN_MIDDLE, BaseColor.WHITE, Rectangle.NO_BORDER, 30));
        table.addCell(createCell("Rp. " + CTotalKredit, 2, 2, Rectangle.ALIGN_CENTER, Rectangle.ALIGN_MIDDLE, BaseColor.WHITE, Rectangle.NO_BORDER, 30));
        table.addCell(createCell("Debit (-)", 1, 3, Rectangle.ALIGN_RIGHT, Rectangle.ALIGN_MIDDLE, BaseColor.WHITE, Rectangle.NO_BORDER, 30));
        table.addCell(createCell("Rp. " + CTotalDebit, 2, 2, Rectangle.ALIGN_CENTER, Rectangle.ALIGN_MIDDLE, BaseColor.WHITE, Rectangle.NO_BORDER, 30));
        table.addCell(createCell("Saldo AKhir", 1, 3, Rectangle.ALIGN_RIGHT, Rectangle.ALIGN_MIDDLE, BaseColor.WHITE, Rectangle.NO_BORDER, 30));
        table.addCell(createCell("Rp. " + CTotalSaldo, 2, 2, Rectangle.ALIGN_CENTER, Rectangle.ALIGN_MIDDLE, BaseColor.WHITE, Rectangle.NO_BORDER, 30));

        document.add(table);

        // Closing the document writes out the finished PDF; previewPdf runs only after it so the
        // viewer opens a complete file.
        document.close();

        previewPdf();
    }


    /**
     * OK runs the given listener and Cancel only dismisses the dialog.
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
     * Builds a default-font cell: border takes Rectangle border flags, colspan sets how many
     * columns it covers, and heightsize is a fixed height in points, so longer text is cut off
     * rather than growing the row.
     */
    public PdfPCell createCell(String content, float borderWidth, int colspan, int alignmenthorizontal, int aligmentvertical, BaseColor bgColor, int border, int heightsize) {
        PdfPCell cellz = new PdfPCell(new Phrase(content));
        cellz.setBorderWidth(borderWidth);
        cellz.setColspan(colspan);
        cellz.setHorizontalAlignment(alignmenthorizontal);
        cellz.setVerticalAlignment(aligmentvertical);
        cellz.setBackgroundColor(bgColor);
        cellz.setBorder(border);
        cellz.setFixedHeight(heightsize);
        return cellz;
    }
}
