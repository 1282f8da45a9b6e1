/*
 * Drives the app's report screens end to end under Robolectric. Most tests seed a shop through the
 * backend with Harness.post (customers, promos, sales, balance credits), open the main activity,
 * and reach a screen through the drawer or the report grid dialog. They then wait for its list to
 * fill and check rows, totals, dialogs, started intents and PDF text. The static helpers do the
 * user's part: report and showing reach a fragment, rows/row/holder read the list, pick and
 * answerStorage answer system dialogs, and pdf taps download and reads the viewer's file back
 * through read. FileProvider's root cache is reset before each test and Harness.endTest runs after
 * it.
 */
package id.alrotix.crm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import adapter.ReportTransactionAdapter;
import api.Sales;
import dialog.CannotWithdrawDialog;
import dialog.PaymentmethodDialog;
import dialog.PromoDatePickerDialog;
import dialog.QrisDatePickerDialog;
import dialog.QrisDialog;
import dialog.QrisNewDialog;
import dialog.QuestionDialog;
import dialog.ReportTransactionDatePickerDialog;
import dialog.StatementDatePickerDialog;
import dialog.WhatsappDialog;
import fragment.DashboardFragment;
import fragment.QrisFragment;
import fragment.report.ReportDetailPromo;
import fragment.report.ReportProductFragment;
import fragment.report.ReportPromo;
import fragment.report.ReportQris;
import fragment.report.ReportStatement;
import fragment.report.ReportTransactionFragment;
import lecho.lib.hellocharts.view.LineChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reports: dashboard, transaction history, product sales, statement and withdrawal, promos, QRIS. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * JUnit runs this after every test, including failed ones, so Harness.endTest always gets its
     * turn before the next test starts.
     */
    @After
    public void waitForTheAppsCalls() throws Exception {
        Harness.endTest();
    }

    /**
     * Returns an ISO yyyy-MM-dd date counted back from the local clock's today, so day(0) is today
     * and day(2) is two days earlier. Callers append a time such as " 09:00:00" to get the
     * database datetime form that the sales endpoint takes.
     */
    static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    /**
     * Converts a database-format date into the display form through the app's own
     * Global.formatDate, so assertions compare against exactly what the screens render rather than
     * a hand-written pattern.
     */
    static String shown(String date) {
        return Global.formatDate(date, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW);
    }

    /**
     * Inserts a customer under the session's hash with gender fixed to "1". The reply goes through
     * Harness.expectSuccess before data.code is read, and that server-assigned code is what sell
     * takes as code_customer.
     */
    static String customer(JSONObject session, String name, String phone) throws Exception {
        return Harness.expectSuccess(Harness.post("v1/customer/insert", new JSONObject().put("hash", session.getString("hash"))
                .put("name", name).put("phone", phone).put("gender", "1"))).getJSONObject("data").getString("code");
    }

    /**
     * Inserts a store promo of type "1" with no minimum spend or cap. The promo test relies on
     * value acting as a fixed amount per sale: a value of 5000 used on two sales shows as IDR
     * 10.000 in the report.
     */
    static String promo(JSONObject session, String alias, String name, String value) throws Exception {
        return Harness.expectSuccess(Harness.post("v1/promo/insert", new JSONObject().put("hash", session.getString("hash"))
                .put("alias", alias).put("name", name).put("type", "1").put("value", value).put("minimum_spend", "0")
                .put("maximum_promo", "0").put("online", "0").put("store", "1"))).getJSONObject("data").getString("code");
    }

    /** Posts a sale as the POS does and returns its receipt code; lines are "name:qty:price". */
    static String sell(JSONObject session, String customer, String date, String promo, String method, String value, String change, String... lines) throws Exception {
        // Each vararg line "name:qty:price" becomes one detail row, with the name used as both
        // item code and item name. Because split(":") is positional, a name containing a colon
        // would shift qty and price.
        JSONArray detail = new JSONArray();
        for (String line : lines) {
            String[] part = line.split(":");
            detail.put(new JSONObject().put("code", "0").put("item_code", part[0]).put("item_name", part[0]).put("qty", part[1]).put("price", part[2]));
        }
        // The method code is "1" only for the exact name "Tunai"; every other name, such as
        // "Debit", gets "2". Value and change are sent as given and are not derived from the
        // lines: for "Kopi:2:15000" the tests pass 50000 paid with 20000 change.
        JSONObject payment = new JSONObject().put("code", "0").put("paymentmethod_code", method.equals("Tunai") ? "1" : "2")
                .put("paymentmethod_name", method).put("value", value).put("change", change);
        // A UUID without dashes is 32 hex characters, and the first 12 become the offline receipt
        // code. It is returned so tests can find it upper-cased on a printed copy and unchanged in
        // the promo detail rows.
        String receipt = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // Detail and payment go to the endpoint as JSON strings inside the request object, not as
        // nested objects.
        Harness.expectSuccess(Harness.post("v1/sales/save", new JSONObject().put("hash", session.getString("hash"))
                .put("code_offline", receipt).put("code_customer", customer)
                .put("date", date).put("promo_code", promo).put("detail", detail.toString()).put("payment", payment.toString())));
        return receipt;
    }

    /**
     * The decor view is the widest search root, so Harness.click and showsText also reach views
     * outside the fragment container.
     */
    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The last shown dialog of the given type. */
    static <T extends Dialog> T dialog(Class<T> type) {
        // Walks the shown dialogs newest first and skips any that were dismissed, so a closed
        // dialog of the same type is never returned. The null result when none is showing is what
        // loading() and the assertNull checks depend on.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
        }
        return null;
    }

    static void drawer(int item) {
        // Fires the menu item's action directly, without opening the drawer. This depends on
        // MainActivity.navigationView being the static field set by the activity under test.
        MainActivity.navigationView.getMenu().performIdentifierAction(item, 0);
    }

    static <T extends Fragment> T showing(Activity main, Class<T> type) throws Exception {
        // Waits until Harness.shown reports a fragment of the requested type, using the simple
        // class name as the wait's label, and then casts it. Callers get the live fragment
        // instance.
        Harness.waitFor(type.getSimpleName(), () -> type.isInstance(Harness.shown(main)));
        return type.cast(Harness.shown(main));
    }

    /** Opens one of ReportDialog's four reports from the drawer's Report entry. */
    static <T extends Fragment> T report(Activity main, int position, Class<T> type) throws Exception {
        // Grid positions as these tests use them: 0 is transactions, 1 products, 2 the statement
        // and 3 promos. getLatestDialog assumes the Report entry's dialog is the most recent one
        // shown, and the item click passes a null view with the position as its id.
        drawer(R.id.menu_report);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        grid.performItemClick(null, position, position);
        return showing(main, type);
    }

    static RecyclerView list(Activity main) {
        // Every list screen checked here, including the promo detail and the QRIS requests, is
        // read through rv_report, so these helpers act on whichever of them the activity currently
        // holds.
        return main.findViewById(R.id.rv_report);
    }

    static int rows(Activity main) {
        // Counts the adapter's items rather than bound views, so it reflects a search-box filter
        // at once, with no layout pass needed.
        return list(main).getAdapter().getItemCount();
    }

    static View row(Activity main, int position) throws Exception {
        // View holders exist only after the RecyclerView lays out, so row waits until holder stops
        // returning null for that position.
        Harness.waitFor("row " + position, () -> holder(main, position) != null);
        return holder(main, position);
    }

    static View holder(Activity main, int position) {
        RecyclerView.ViewHolder holder = list(main).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks a day in one of a date dialog's fields through its date picker. */
    static void pick(Dialog dialog, int field, String date) {
        // Tapping the field opens a platform DatePickerDialog, which is taken as the latest
        // dialog. updateDate counts months from zero, so a LocalDate in March (month value 3) is
        // passed as 2. Idling the main looper after the positive click lets the field's listener
        // store the date before the caller searches.
        dialog.findViewById(field).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate d = LocalDate.parse(date);
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the storage permission request that the screen made. */
    static void answerStorage(Activity main, boolean allow) {
        // Robolectric records a permission request as a started activity with the
        // REQUEST_PERMISSIONS action. Calling started drains that queue, so any other intent
        // started before this point is gone afterward.
        Intent ask = started(main, "android.content.pm.action.REQUEST_PERMISSIONS");
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
        // Granting on the application shadow keeps later permission checks in line with the
        // answer. On denial nothing is granted, so the app still lacks the permission when it next
        // asks.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The result carries the names and one grant or deny code per name, which is the shape the
        // activity's permission callback reads.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    static void grantStorage() {
        // Grants read and write up front, so the screens never ask. Tests that call this don't
        // need answerStorage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Installs a PDF viewer, so the reports open their PDFs. */
    static void pdfViewer() {
        // Only the intent's VIEW action and its application/pdf type decide the match; the package
        // and class names just give the entry an identity.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.pdf";
        viewer.activityInfo.name = "com.example.pdf.Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
    }

    /** The activities the app started since the last look, oldest first. */
    static List<Intent> started(Activity main) {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity pops the shadow's queue newest first, so inserting each intent at
        // index 0 yields oldest first. The queue is emptied by this call, so the next call returns
        // only activities started afterward.
        for (Intent intent = shadowOf(main).getNextStartedActivity(); intent != null; intent = shadowOf(main).getNextStartedActivity()) intents.add(0, intent);
        return intents;
    }

    static Intent find(List<Intent> intents, String action) {
        // Returns the first match in the given order, or null. Callers use the result directly, so
        // a missing intent shows up as a NullPointerException.
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    static Intent started(Activity main, String action) {
        return find(started(main), action);
    }

    /** The file that a content URI of the app's FileProvider stands for (its "external" root is the external storage). */
    static byte[] read(Uri uri) throws Exception {
        // Accepts only the app's provider authority and its "external" root. The rest of the path
        // is resolved under the external storage directory: a URI path "/external/A/b.pdf" drops
        // its first 10 characters and becomes <storage>/A/b.pdf.
        assertEquals("id.alrotix.crm.provider", uri.getAuthority());
        assertEquals("external", uri.getPathSegments().get(0));
        return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external/".length())).toPath());
    }

    /** Taps the download icon and reads back, through the FileProvider, the PDF that the viewer is given. */
    static String pdf(Activity main) throws Exception {
        // Exactly one VIEW intent must follow the tap. A second one would mean the PDF was opened
        // twice.
        Harness.click(root(main), R.id.ivDownloadPDF);
        List<Intent> opened = started(main);
        Intent view = find(opened, Intent.ACTION_VIEW);
        assertEquals("the viewer opens once", 1, opened.stream().filter(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).count());
        assertEquals("application/pdf", view.getType());
        PdfReader reader = new PdfReader(read(view.getData()));
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1. Each page's text is joined with a newline, and callers only
        // use contains, so the order of the layout on the page does not matter.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        return text.toString();
    }

    /**
     * Replacing the map with an empty one forces the next FileProvider URI to resolve its roots
     * afresh, against the current test's storage directory, so read can find the file. This relies
     * on the private field being named sCache.
     */
    @Before
    public void forgetTheLastTestsStorage() {
        // FileProvider keeps the roots it resolved first; each test has its own external storage.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Tests wait for this to turn false to know that a request finished, even when it returns no
     * rows to wait on.
     */
    static boolean loading() {
        return dialog(android.app.ProgressDialog.class) != null;
    }

    /** The bank account that the platform admin records when activating the shop's online payment. */
    static void bankAccount(JSONObject session, String holder) throws Exception {
        // A test-only endpoint keyed by the session's email. The fixed bank name and number are
        // what the withdrawal confirmation is expected to show.
        Harness.expectSuccess(Harness.post("test/activate-online", new JSONObject().put("email", session.getString("email"))
                .put("bank_name", "BCA").put("bank_number", "1234567890").put("bank_account", holder)));
    }

    /** A paid web payment crediting the balance. */
    static void credit(JSONObject session, String amount) throws Exception {
        // Each call adds one paid credit, so two calls of 150000 and 50000 leave a balance of
        // 200000, shown as "200.000".
        Harness.expectSuccess(Harness.post("test/credit", new JSONObject().put("email", session.getString("email")).put("amount", amount)));
    }

    @Test
    public void dashboardShowsTodayAndTheAmountOfATappedDay() throws Exception {
        // Today's two sales total 2×15000 + 3×15000 = 75000, shown as "IDR 75.000"; the sale from
        // two days ago is left out of today's figures.
        JSONObject session = Harness.readyToSell(Harness.signIn("Dewi"));
        String budi = customer(session, "Budi", "081234567890");
        sell(session, budi, day(0) + " 09:00:00", "", "Tunai", "50000", "20000", "Kopi:2:15000");
        sell(session, budi, day(0) + " 10:00:00", "", "Tunai", "45000", "0", "Teh:3:15000");
        sell(session, budi, day(2) + " 10:00:00", "", "Tunai", "12500", "0", "Roti:1:12500");
        Activity main = Harness.home(session);

        drawer(R.id.menu_dashboard);
        showing(main, DashboardFragment.class);
        // tv_transaction holds the count of today's sales, and waiting for "2" ensures both sales
        // have loaded before the amount is checked.
        Harness.waitFor("today's figures", () -> text(root(main), R.id.tv_transaction).equals("2"));
        assertEquals("IDR 75.000", text(root(main), R.id.tv_nominal));
        LineChartView chart = main.findViewById(R.id.chart);
        // The chart needs a real height before its computator can map values to pixels, so the
        // wait also requires it to be shown.
        Harness.waitFor("the chart", () -> chart.isShown() && chart.getHeight() > 0);
        // Eight points: the origin plus one per day of the week.
        assertEquals(8, chart.getLineChartData().getLines().get(0).getValues().size());

        // The week's points are oldest first after the origin: two days ago is point 5.
        float x = chart.getChartComputator().computeRawX(5);
        // The y coordinate is that of the day's 12500 amount, so the tap lands on the point
        // itself. A down and an up at the same spot 10 ms apart count as a tap, and the dialog
        // must then show that day's date and amount.
        float y = chart.getChartComputator().computeRawY(12500);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        QuestionDialog amount = dialog(QuestionDialog.class);
        assertTrue(Harness.showsText(root(amount), shown(day(2))));
        assertTrue(Harness.showsText(root(amount), "IDR 12.500"));
    }

    @Test
    public void transactionHistoryByDateWithTotalsPerPaymentMethod() throws Exception {
        // Of the four sales, only two are from today, and one of them is at 23:59:59, so the day's
        // range must reach its last second.
        JSONObject session = Harness.readyToSell(Harness.signIn("Rina"));
        String budi = customer(session, "Budi", "081234567890");
        sell(session, budi, day(0) + " 23:59:59", "", "Tunai", "50000", "20000", "Kopi:2:15000");
        sell(session, budi, day(0) + " 08:00:00", "", "Debit", "45000", "0", "Teh:3:15000");
        sell(session, budi, day(3) + " 12:00:00", "", "Tunai", "10000", "0", "Roti:1:10000");
        sell(session, budi, day(4) + " 12:00:00", "", "Tunai", "99000", "0", "Kue:1:99000");
        Activity main = Harness.home(session);

        // Left before its sales have come, as on a slow network, the report takes their answer quietly.
        CountDownLatch network = Harness.holdCalls();
        try {
            report(main, 0, ReportTransactionFragment.class);
            main.onBackPressed();
            Harness.waitFor("the screen left", () -> !(Harness.shown(main) instanceof ReportTransactionFragment));
        } finally {
            network.countDown();
        }
        Harness.callsAnswered();
        // Advancing the clock by 100 gives any late callback the chance to run before the screen
        // is checked.
        Harness.advance(100);
        assertFalse(Harness.showsText(root(main), "Connect Failed"));

        report(main, 0, ReportTransactionFragment.class);
        Harness.waitFor("today's sales", () -> rows(main) == 2);
        TextView total = main.findViewById(R.id.tvTotal);
        // The total text ends with the amount: 30000 + 45000 = 75000.
        assertTrue(total.getText().toString(), total.getText().toString().endsWith("IDR 75.000"));

        total.performClick();
        PaymentmethodDialog methods = dialog(PaymentmethodDialog.class);
        // Per method: Tunai is 30000 and Debit is 45000. The wait covers the dialog's own load.
        Harness.waitFor("the totals per method", () -> Harness.showsText(root(methods), "Tunai") && Harness.showsText(root(methods), "IDR 30.000"));
        assertTrue(Harness.showsText(root(methods), "IDR 45.000"));
        methods.dismiss();

        Harness.click(root(main), R.id.ivSearch);
        QrisDatePickerDialog range = dialog(QrisDatePickerDialog.class);
        // Only the start is moved, to three days ago. The end stays today, so the range covers the
        // sale three days ago and the two from today, while the sale four days ago is outside it:
        // 10000 + 75000 = 85000.
        pick(range, R.id.et_date_start, day(3));
        range.findViewById(R.id.bt_search).performClick();
        Harness.waitFor("three days of sales", () -> rows(main) == 3);
        assertTrue(total.getText().toString().endsWith("IDR 85.000"));
        // tvShowDate shows the chosen range as "start - end" in display form.
        assertEquals(shown(day(3)) + " - " + shown(day(0)), text(root(main), R.id.tvShowDate));
    }

    @Test
    public void recycledTilesAndRowsShowTheirOwnContent() throws Exception {
        Activity main = Harness.home(Harness.readyToSell(Harness.signIn("Gita")));
        // The report menu's grid: a tile that is reused takes the label of its new position.
        drawer(R.id.menu_report);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        // Passing the view made for position 0 as convertView makes the adapter reuse it, and its
        // label must then match a freshly made view for position 1.
        View tile = grid.getAdapter().getView(0, null, grid);
        String second = text(grid.getAdapter().getView(1, null, grid), R.id.tvText);
        assertEquals(second, text(grid.getAdapter().getView(1, tile, grid), R.id.tvText));

        // A sale without a payment, bound to a row that showed a paid one, shows no method.
        ReportTransactionAdapter adapter = new ReportTransactionAdapter(main);
        ArrayList<Sales> sales = new ArrayList<>();
        // The first sale carries a payment object and the second has none, so binding the second
        // into the same holder shows whether the old "Tunai" text is cleared.
        sales.add(new Sales(new JSONObject().put("date", day(0) + " 09:00:00").put("detail", new JSONArray())
                .put("payment", new JSONObject().put("paymentmethod_name", "Tunai"))));
        sales.add(new Sales(new JSONObject().put("date", day(0) + " 10:00:00").put("detail", new JSONArray())));
        adapter.setReportTransactionArrayList(sales);
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        ReportTransactionAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("Tunai", text(row.itemView, R.id.tv_payment));
        adapter.onBindViewHolder(row, 1);
        assertEquals("", text(row.itemView, R.id.tv_payment));
    }

    @Test
    public void reprintAPastReceiptAsACopyOnTheBluetoothPrinter() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Sinta"));
        String receipt = sell(session, customer(session, "Budi", "081234567890"), day(0) + " 09:00:00", "", "Tunai", "50000", "20000", "Kopi:2:15000");
        // PosTest.openHomeWithPrinter connects a printer whose socket is the first in
        // MainActivity.bluetoothSockets. Its output sink is read back here as what the app sent to
        // it.
        Activity main = PosTest.openHomeWithPrinter(session);
        InputStream printer = shadowOf(MainActivity.bluetoothSockets.get(0)).getOutputStreamSink();

        report(main, 0, ReportTransactionFragment.class);
        Harness.waitFor("today's sale", () -> rows(main) == 1);
        row(main, 0).findViewById(R.id.tv_print).performClick();

        // The copy marker is passed to Harness.printed. The receipt code appears upper-cased, and
        // the line is formatted as "qty x name".
        String printed = Harness.printed(printer, "**SALINAN**");
        assertTrue(printed.contains(receipt.toUpperCase()));
        assertTrue(printed.contains("2 x Kopi"));
    }

    @Test
    public void shareAPastReceiptImageToWhatsapp() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Tari"));
        sell(session, customer(session, "Budi", "081234567890"), day(0) + " 09:00:00", "", "Tunai", "50000", "20000", "Kopi:2:15000");
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing a package with that name makes the app treat the messaging app as present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        Activity main = Harness.home(session);

        report(main, 0, ReportTransactionFragment.class);
        Harness.waitFor("today's sale", () -> rows(main) == 1);
        // Opening the report asks for storage and is denied. The share button asks again, and this
        // time permission is granted before the number dialog appears.
        answerStorage(main, false);
        row(main, 0).findViewById(R.id.whatsapp).performClick();
        answerStorage(main, true);
        WhatsappDialog number = dialog(WhatsappDialog.class);
        // The number field drops the phone's leading 0. The send link and the jid then use the
        // country prefix 62 in its place: 6281234567890.
        assertEquals("81234567890", text(root(number), R.id.etWhatsapp));
        number.findViewById(R.id.btnOk).performClick();

        List<Intent> opened = started(main);
        assertEquals("https://api.whatsapp.com/send?phone=6281234567890", find(opened, Intent.ACTION_VIEW).getDataString());
        Intent share = find(opened, Intent.ACTION_SEND);
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("6281234567890@s.whatsapp.net", share.getStringExtra("jid"));
        byte[] image = read(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // A shared file longer than 1000 bytes that starts with FF D8, the JPEG start-of-image
        // marker, confirms that a rendered receipt image was written.
        assertTrue(image.length > 1000 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8);
    }

    @Test
    public void transactionPdfAfterTheStoragePermissionOpensThroughTheFileProvider() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Umar"));
        sell(session, customer(session, "Budi", "081234567890"), day(0) + " 09:00:00", "", "Debit", "45000", "0", "Teh:3:15000");
        pdfViewer();
        Activity main = Harness.home(session);

        report(main, 0, ReportTransactionFragment.class);
        // The transaction report asks for storage when it opens, so permission is granted before
        // the list is awaited.
        answerStorage(main, true);
        Harness.waitFor("today's sale", () -> rows(main) == 1);
        String text = pdf(main);
        // The PDF writes amounts as "Rp." and lines as "qty X name", unlike the screens. The sale
        // time is shown in the full datetime display form.
        assertTrue(text, text.contains("Laporan Transaksi Penjualan") && text.contains("Budi") && text.contains("Debit")
                && text.contains("Rp. 45.000") && text.contains("3 X Teh")
                && text.contains(Global.formatDate(day(0) + " 09:00:00", Global.DATETIME_DATABASE, Global.DATETIME_SHOW)));
        // Exactly one file in that directory shows that the download wrote a single PDF.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Examplepos/Report").list().length == 1);
    }

    @Test
    public void productSalesByDateRangeAndPdf() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Vera"));
        String budi = customer(session, "Budi", "081234567890");
        // Today's sale has two lines, so the product report shows Kopi at 2×15000 = 30000 and Teh
        // at 5000 as separate rows.
        sell(session, budi, day(0) + " 09:00:00", "", "Tunai", "35000", "0", "Kopi:2:15000", "Teh:1:5000");
        sell(session, budi, day(1) + " 21:00:00", "", "Tunai", "15000", "0", "Kopi:1:15000");
        sell(session, budi, day(5) + " 09:00:00", "", "Tunai", "8000", "0", "Roti:1:8000");
        grantStorage();
        pdfViewer();
        Activity main = Harness.home(session);

        report(main, 1, ReportProductFragment.class);
        Harness.waitFor("today's products", () -> rows(main) == 2);
        assertTrue(Harness.showsText(row(main, 0), "IDR 30.000"));

        Harness.click(root(main), R.id.ivSearch);
        StatementDatePickerDialog range = dialog(StatementDatePickerDialog.class);
        pick(range, R.id.et_date_start, day(1));
        range.findViewById(R.id.bt_search).performClick();
        // From yesterday on, Kopi sums to 2 + 1 = 3 units and 45000. The Roti sale from five days
        // ago is outside the range.
        Harness.waitFor("two days of products", () -> rows(main) == 2 && holder(main, 0) != null && Harness.showsText(holder(main, 0), "IDR 45.000"));
        assertTrue(Harness.showsText(row(main, 0), "Qty: 3"));

        String text = pdf(main);
        // The PDF follows the chosen range: the total is 45000 + 5000 = 50000, and Roti is absent.
        assertTrue(text, text.contains("Laporan Penjualan Produk") && text.contains("Kopi") && text.contains("Rp. 45.000")
                && text.contains("TOTAL") && text.contains("Rp. 50.000") && !text.contains("Roti"));
        // The file is named for the chosen range, which the download keeps.
        String name = new File(Environment.getExternalStorageDirectory(), "Alrotix/Report").list()[0];
        assertTrue(name, name.startsWith("LaporanPenjualanProduk_Toko Vera_" + day(1) + " "));
        assertEquals(shown(day(1)) + " - " + shown(day(0)), text(root(main), R.id.tvShowDate));
    }

    @Test
    public void statementByDateRangeAndPdf() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Wulan"));
        credit(session, "150000");
        credit(session, "50000");
        grantStorage();
        pdfViewer();
        Activity main = Harness.home(session);

        report(main, 2, ReportStatement.class);
        // tvWithdrawn shows the balance without a currency prefix: 150000 + 50000 = "200.000".
        Harness.waitFor("the balance", () -> text(root(main), R.id.tvWithdrawn).equals("200.000"));
        // The statement opens its date dialog by itself. Searching with the defaults lists today's
        // movements.
        StatementDatePickerDialog range = dialog(StatementDatePickerDialog.class);
        range.findViewById(R.id.bt_search).performClick();
        Harness.waitFor("today's movements", () -> rows(main) == 2);
        // Statement rows use the "IDR." prefix with a period, and the first row is the earlier
        // 150000 credit.
        assertTrue(Harness.showsText(row(main, 0), "IDR. 150.000"));

        String text = pdf(main);
        // The PDF shows an opening balance of Rp. 0, because both credits fall inside the range,
        // and 200000 after them.
        assertTrue(text, text.contains("Laporan Mutasi Penjualan") && text.contains("Saldo Awal") && text.contains("Rp. 0")
                && text.contains("Rp. 200.000"));
    }

    @Test
    public void withdrawTheBalanceToTheBankAccount() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Yanti"));
        bankAccount(session, "Yanti");
        credit(session, "150000");
        Activity main = Harness.home(session);

        report(main, 2, ReportStatement.class);
        dialog(StatementDatePickerDialog.class).findViewById(R.id.bt_search).performClick();
        Harness.waitFor("the balance", () -> text(root(main), R.id.tvWithdrawn).equals("150.000"));
        Harness.click(root(main), R.id.bt_withdraw);
        Harness.waitFor("the confirmation", () -> dialog(QuestionDialog.class) != null);
        QuestionDialog confirm = dialog(QuestionDialog.class);
        // The confirmation shows the full balance and the bank number recorded by bankAccount.
        assertTrue(Harness.showsText(root(confirm), "IDR 150.000"));
        assertTrue(Harness.showsText(root(confirm), "BCA 1234567890"));
        confirm.findViewById(R.id.bt_ok).performClick();

        // After confirming, the whole balance moves to pending and the withdrawable amount drops
        // to "0".
        Harness.waitFor("the pending withdrawal", () -> text(root(main), R.id.tvPending).equals("IDR 150.000"));
        assertEquals("0", text(root(main), R.id.tvWithdrawn));
        Harness.click(root(main), R.id.ivSearch);
        dialog(StatementDatePickerDialog.class).findViewById(R.id.bt_search).performClick();
        Harness.waitFor("the withdrawal in the statement", () -> rows(main) == 2);
        // The withdrawal is the second statement row and carries a minus sign.
        assertTrue(Harness.showsText(row(main, 1), "- IDR. 150.000"));

        // The payout stays pending until the bank pays it.
        Harness.expectSuccess(Harness.post("test/payout", new JSONObject().put("email", session.getString("email"))));
        // After the payout, the header's withdraw_pending reads "0" again.
        JSONObject header = Harness.post("v1/online/mutation_header", new JSONObject().put("hash", session.getString("hash")));
        assertEquals("0", header.getJSONArray("data").getJSONObject(0).getString("withdraw_pending"));
    }

    @Test
    public void aBalanceUnderTheMinimumCannotBeWithdrawn() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Zaki"));
        bankAccount(session, "Zaki");
        credit(session, "99999");
        Activity main = Harness.home(session);

        report(main, 2, ReportStatement.class);
        dialog(StatementDatePickerDialog.class).findViewById(R.id.bt_search).performClick();
        // With 99999 refused here and 150000 accepted in the withdrawal test, the minimum lies
        // above 99999 and at or below 150000.
        Harness.waitFor("the balance", () -> text(root(main), R.id.tvWithdrawn).equals("99.999"));
        Harness.click(root(main), R.id.bt_withdraw);
        Harness.waitFor("the notice", () -> dialog(CannotWithdrawDialog.class) != null);
        // The notice comes instead of the confirmation, and no QuestionDialog is showing.
        assertNull(dialog(QuestionDialog.class));

        // The endpoint refuses the same withdrawal on its own, and the balance stays at 99999.
        JSONObject refused = Harness.post("v1/online/withdraw", new JSONObject().put("hash", session.getString("hash")));
        assertFalse(refused.getBoolean("success"));
        assertEquals("99999", Harness.post("v1/online/mutation_header", new JSONObject().put("hash", session.getString("hash")))
                .getJSONArray("data").getJSONObject(0).getString("saldo"));
    }

    @Test
    public void promoReportSearchDetailAndPdfs() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Adi"));
        String budi = customer(session, "Budi", "081234567890");
        String siti = customer(session, "Siti", "081298765432");
        String hemat = promo(session, "HEMAT5", "Hemat Akhir Pekan", "5000");
        String diskon = promo(session, "DISKON2", "Diskon Pagi", "2000");
        // HEMAT5 applies to two sales, 30000 − 5000 = 25000 and 45000 − 5000 = 40000. DISKON2
        // applies to one, 15000 − 2000 = 13000. One sale has no promo, so it forms no row.
        String first = sell(session, budi, day(0) + " 09:00:00", hemat, "Tunai", "25000", "0", "Kopi:2:15000");
        sell(session, siti, day(0) + " 10:00:00", hemat, "Tunai", "40000", "0", "Kopi:3:15000");
        sell(session, siti, day(0) + " 11:00:00", diskon, "Tunai", "13000", "0", "Teh:3:5000");
        sell(session, siti, day(0) + " 12:00:00", "", "Tunai", "15000", "0", "Kopi:1:15000");
        grantStorage();
        pdfViewer();
        Activity main = Harness.home(session);

        report(main, 3, ReportPromo.class);
        dialog(QrisDatePickerDialog.class).findViewById(R.id.bt_search).performClick();
        Harness.waitFor("today's promos", () -> rows(main) == 2);
        // Typing "hemat" matches HEMAT5 regardless of case and leaves one row, with 2 × 5000 =
        // 10000 of discount.
        Harness.type(root(main), R.id.et_search, "hemat");
        assertEquals(1, rows(main));
        assertTrue(Harness.showsText(row(main, 0), "IDR 10.000"));
        String text = pdf(main);
        // The PDF follows the search filter, so DISKON2 is absent, and it counts the promo's uses
        // as "2 Kali".
        assertTrue(text, text.contains("Hemat Akhir Pekan") && text.contains("HEMAT5") && text.contains("2 Kali") && text.contains("Rp. 10.000")
                && !text.contains("DISKON2"));

        row(main, 0).performClick();
        showing(main, ReportDetailPromo.class);
        Harness.waitFor("the promo's sales", () -> rows(main) == 2);
        View sale = row(main, 0);
        // The detail rows run oldest first, so row 0 is the 09:00 sale with its receipt code, its
        // 5000 discount and the 25000 after the discount.
        assertEquals(first, text(sale, R.id.tvCodeTransaction));
        assertEquals("IDR 5.000", text(sale, R.id.tvTotalNominalDiscount));
        assertEquals("IDR 25.000", text(sale, R.id.tvTotalTransactions));
        text = pdf(main);
        assertTrue(text, text.contains("Budi") && text.contains("Siti") && text.contains(first) && text.contains("Rp. 5.000"));
    }

    @Test
    public void reportsWithNoRowsShowNoDataAndZeroTotals() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Bayu"));
        // The only sale is nine days old, so every default range of today is empty.
        sell(session, customer(session, "Budi", "081234567890"), day(9) + " 09:00:00", promo(session, "HEMAT5", "Hemat", "5000"),
                "Tunai", "25000", "0", "Kopi:2:15000");
        Activity main = Harness.home(session);

        report(main, 0, ReportTransactionFragment.class);
        Harness.waitFor("the empty history", () -> !loading());
        assertEquals(0, rows(main));
        // With no rows the total reads IDR 0, and tapping it opens no per-method dialog.
        assertTrue(text(root(main), R.id.tvTotal).endsWith("IDR 0"));
        Harness.click(root(main), R.id.tvTotal);
        assertNull(dialog(PaymentmethodDialog.class));

        report(main, 3, ReportPromo.class);
        dialog(QrisDatePickerDialog.class).findViewById(R.id.bt_search).performClick();
        // The promo report shows its no-data panel instead of an empty list.
        Harness.waitFor("the no-data panel", () -> main.findViewById(R.id.rl_no_data).isShown());
        assertEquals(0, rows(main));
    }

    @Test
    public void qrisMenuWithoutTheFeatureOffersTheAdminOnWhatsapp() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Citra"));
        Activity main = Harness.home(session);

        drawer(R.id.menu_qris);
        // Without the QRIS feature, the menu asks instead of opening the screen, and confirming
        // sends the user to a messaging link.
        QuestionDialog ask = dialog(QuestionDialog.class);
        ask.findViewById(R.id.bt_ok).performClick();
        Intent admin = started(main, Intent.ACTION_VIEW);
        assertTrue(admin.getDataString(), admin.getDataString().startsWith("https://api.whatsapp.com/send?phone="));
        assertFalse(Harness.shown(main) instanceof ReportQris);
    }

    @Test
    public void qrisRequestsListCheckShareAndNew() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Dodi"));
        // The feature is switched on both on the backend and in the session JSON, because the home
        // screen is built from the session object.
        Harness.expectSuccess(Harness.post("test/business", new JSONObject().put("email", session.getString("email")).put("feature_qris", "1")));
        session.put("feature_qris", "1");
        Activity main = Harness.home(session);

        drawer(R.id.menu_qris);
        showing(main, ReportQris.class);
        Harness.waitFor("the empty list", () -> main.findViewById(R.id.rl_no_data).isShown());
        Harness.click(root(main), R.id.iv_add);
        QrisNewDialog request = dialog(QrisNewDialog.class);
        // The toasts give the accepted total as 10 to 2,000,000. 9 and 2000001 are each one step
        // outside that range.
        Harness.type(root(request), R.id.etTotal, "9");
        request.findViewById(R.id.btnOk).performClick();
        assertEquals("Total minimal 10", ShadowToast.getTextOfLatestToast());
        Harness.type(root(request), R.id.etTotal, "2000001");
        request.findViewById(R.id.btnOk).performClick();
        assertEquals("Total maximal 2.000.000", ShadowToast.getTextOfLatestToast());
        Harness.type(root(request), R.id.etTotal, "150000");
        Harness.type(root(request), R.id.etNotes, "Katering");
        Harness.type(root(request), R.id.etCustomerName, "Budi");
        Harness.type(root(request), R.id.etCustomerPhone, "081234567890");
        request.findViewById(R.id.btnOk).performClick();
        // A saved request opens its QR dialog and adds a row. The dialog is closed before the row
        // is read.
        Harness.waitFor("the new request", () -> dialog(QrisDialog.class) != null && rows(main) == 1);
        dialog(QrisDialog.class).findViewById(R.id.btnClose).performClick();
        String code = text(row(main, 0), R.id.tvCode);
        assertTrue(Harness.showsText(row(main, 0), "IDR 150.000"));

        // The search matches the request's notes regardless of case. Clearing it restores the full
        // list for the steps that follow.
        Harness.type(root(main), R.id.et_search, "katering");
        assertEquals(1, rows(main));
        Harness.type(root(main), R.id.et_search, "sewa");
        assertEquals(0, rows(main));
        Harness.type(root(main), R.id.et_search, "");

        row(main, 0).findViewById(R.id.ivQr).performClick();
        QrisDialog qris = dialog(QrisDialog.class);
        // The print button shares a text through the messaging link to the customer's number with
        // the 62 prefix, and the text carries a pay link ending in the request's code.
        qris.findViewById(R.id.btnPrint).performClick();
        Uri share = started(main, Intent.ACTION_VIEW).getData();
        assertTrue(share.toString(), share.toString().startsWith("https://api.whatsapp.com/send?phone=6281234567890&text=")
                && share.getQueryParameter("text").contains("https://pay.example/qr/" + code));

        // Unpaid until the gateway reports it paid.
        qris.findViewById(R.id.btnCheck).performClick();
        // A check while the request is unpaid leaves the dialog open.
        Harness.waitFor("the check", () -> !loading());
        assertTrue(qris.isShowing());
        // The gateway's external id is built as "QRIS-", the shop code, "-", then the request
        // code. Paying it makes the next check close the dialog and mark the row paid.
        Harness.expectSuccess(Harness.post("test/pay", new JSONObject().put("external_id", "QRIS-" + session.getString("code") + "-" + code)));
        qris.findViewById(R.id.btnCheck).performClick();
        Harness.waitFor("the paid request", () -> !qris.isShowing() && holder(main, 0) != null && holder(main, 0).findViewById(R.id.tvStatusPaid).isShown());
    }

    @Test
    public void olderScreensShowWhenOpened() throws Exception {
        JSONObject session = Harness.readyToSell(Harness.signIn("Eka"));
        Harness.expectSuccess(Harness.post("test/business", new JSONObject().put("email", session.getString("email")).put("feature_qris", "1")));
        Harness.expectSuccess(Harness.post("v1/qris/insert", new JSONObject().put("hash", session.getString("hash")).put("code", "abc123def456")
                .put("amount", "25000").put("notes", "Sewa").put("type", "1").put("customer_name", "").put("customer_phone", "")));
        Activity main = Harness.home(session);

        // QrisFragment is not on the drawer, so it is placed in the container directly. Its list
        // is rv_category rather than rv_report.
        Global.ReplaceFragment(((MainActivity) main).getSupportFragmentManager(), R.id.fragment_container, new QrisFragment(), "Qris");
        showing(main, QrisFragment.class);
        RecyclerView requests = main.findViewById(R.id.rv_category);
        Harness.waitFor("the last requests", () -> requests.getAdapter().getItemCount() == 1);

        String[] picked = new String[2];
        // The one-day dialog shows the given datetime in display form and hands back the same
        // database string when searched.
        ReportTransactionDatePickerDialog oneDay = new ReportTransactionDatePickerDialog(main, "2024-01-05 00:00:00");
        oneDay.setDialogResult(date -> picked[0] = date);
        oneDay.show();
        assertEquals("05 Jan 2024", text(root(oneDay), R.id.et_date));
        oneDay.findViewById(R.id.bt_search).performClick();
        assertEquals("2024-01-05 00:00:00", picked[0]);

        // Picking only the end date keeps the given start. The callback receives both values with
        // a midnight time, joined here by "/".
        PromoDatePickerDialog promoRange = new PromoDatePickerDialog(main, "2024-01-05 00:00:00", "2024-01-31 00:00:00");
        promoRange.setDialogResult((start, end) -> picked[1] = start + "/" + end);
        promoRange.show();
        pick(promoRange, R.id.et_date_end, "2024-02-01");
        promoRange.findViewById(R.id.bt_search).performClick();
        assertEquals("2024-01-05 00:00:00/2024-02-01 00:00:00", picked[1]);
    }
}
