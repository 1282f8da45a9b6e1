/*
 * Drives the master-data screens of MainActivity under Robolectric against the backend named by
 * base_url. Each test signs a new business in through Harness, seeds rows by calling the backend
 * with the session's hash where needed, and opens MainActivity on its home screen. It then reaches
 * a list through the drawer's Data or Settings grid dialog, types into and taps real views, and
 * checks results three ways: the rows the RecyclerView lays out, the backend's own select answers,
 * and the copies the app keeps in shared preferences. Lists load asynchronously, so every check
 * polls through Harness.waitFor. The After hook drains queued calls and snackbars between tests.
 */
package id.alrotix.crm;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import fragment.CustomerCrudFragment;
import fragment.DataFragment;
import fragment.DetailVariant;
import fragment.HomeFragment;
import fragment.master.MasterCategoryCrudFragment;
import fragment.master.MasterCategoryFragment;
import fragment.master.MasterCustomerCrudFragment;
import fragment.master.MasterCustomerFragment;
import fragment.master.MasterItemCrudFragment;
import fragment.master.MasterItemFragment;
import fragment.master.MasterPaymentFragment;
import fragment.master.MasterPromoCrudFragment;
import fragment.master.MasterPromoFragment;
import fragment.master.MasterUserCrudFragment;
import fragment.master.MasterUserFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The master data jobs: categories, products, payment methods, customers, promos and staff users. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MasterDataTest {
    /**
     * Runs after every test, passed or failed, so calls still queued on the serial executor answer
     * here and not during the next test.
     */
    @After
    public void waitForTheAppsCalls() throws Exception {
        Harness.endTest();
    }

    static View root(Activity activity) {
        // Searching from the window's decor view reaches every view of the activity, the drawer
        // and the shown fragment alike, but not dialogs, which have windows of their own.
        return activity.getWindow().getDecorView();
    }

    /** Calls the stand-in as another device of the same business would. */
    static JSONObject call(JSONObject session, String path, JSONObject body) throws Exception {
        // The session's user hash goes into the body, so the request acts as that user. An answer
        // without success fails the test, and the whole answer is returned so callers can read its
        // data.
        return Harness.expectSuccess(Harness.post(path, body.put("hash", session.getString("hash"))));
    }

    /** Opens one of the drawer's Data lists through its grid. */
    static void openData(Activity main, int title) throws Exception {
        NavigationView nav = main.findViewById(R.id.nv_side_menu);
        // Runs the menu item's action as a tap would; the Data grid is expected to open as the
        // newest dialog.
        nav.getMenu().performIdentifierAction(R.id.menu_data, 0);
        // The title is matched as the resolved string, the same text the grid cell shows.
        pick(ShadowDialog.getLatestDialog(), main.getString(title));
    }

    /** Taps the entry with the given title in a grid dialog (Data or Settings). */
    static void pick(Dialog dialog, String title) throws Exception {
        GridView grid = dialog.findViewById(R.id.grid);
        // A cell exists only once the grid has laid it out, so the search waits until there is a
        // child for every adapter entry.
        Harness.waitFor("the grid", () -> grid.getChildCount() == grid.getAdapter().getCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.tvText)).getText().toString().equals(title)) {
                // The position is passed as the id too.
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        // Reached only when no cell's text equals the title exactly.
        fail("no entry " + title);
    }

    /** Waits for a list to show the given number of rows and returns it. */
    static RecyclerView list(Activity activity, int id, int rows) throws Exception {
        Harness.waitFor(rows + " rows", () -> {
            RecyclerView rv = activity.findViewById(id);
            // The list counts as ready when the adapter holds exactly the expected count and, for
            // a non-empty list, the last row has a view holder, so it is laid out. With zero rows
            // that check is skipped. The view is looked up afresh on every poll, because replacing
            // the fragment creates a new RecyclerView.
            return rv != null && rv.getAdapter().getItemCount() == rows && (rows == 0 || rv.findViewHolderForAdapterPosition(rows - 1) != null);
        });
        return activity.findViewById(id);
    }

    /** Waits for a list's row to be laid out and returns its view. */
    static View row(Activity activity, int id, int position) throws Exception {
        Harness.waitFor("row " + position, () -> {
            RecyclerView rv = activity.findViewById(id);
            // Looked up afresh on every poll, since the list may be recreated while waiting.
            return rv != null && rv.findViewHolderForAdapterPosition(position) != null;
        });
        return ((RecyclerView) activity.findViewById(id)).findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(Activity activity, int id, int position) throws Exception {
        row(activity, id, position).performClick();
    }

    /**
     * Waits for a snackbar's text, then for the bar to time out. A bar asked for while another is
     * still current waits in SnackbarManager behind a weak reference only, so a garbage collection
     * meanwhile drops it unseen; with each notice gone first, the next one never waits.
     */
    static void notice(Activity activity, String text) throws Exception {
        // Each poll moves the clock 100 ms, so the bar's appearance and later its timeout both
        // fall due; searching the decor view finds the bar wherever it is attached.
        Harness.waitFor(text, () -> {
            Harness.advance(100);
            return Harness.showsText(root(activity), text);
        });
        Harness.waitFor(text + " to time out", () -> {
            Harness.advance(100);
            return !Harness.showsText(root(activity), text);
        });
    }

    static void confirm() {
        // Taps ok on the newest dialog, the confirmation the delete buttons are expected to open.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok).performClick();
    }

    static String pref(String key) {
        // Reads the app's stored copy; an absent key reads as an empty string, which contains
        // nothing.
        return Global.getShared(Global.sharedPreferences, key, "");
    }

    @Test
    public void theDataEntryLeadsToEachList() throws Exception {
        Activity main = Harness.home(Harness.signIn("Ayu"));
        // Titles and fragment classes pair by index. After the first pass the drawer is used from
        // a list rather than from home.
        int[] titles = {R.string.category, R.string.product, R.string.paymentmethod, R.string.customer, R.string.promo};
        Class<?>[] screens = {MasterCategoryFragment.class, MasterItemFragment.class, MasterPaymentFragment.class,
                MasterCustomerFragment.class, MasterPromoFragment.class};
        for (int i = 0; i < titles.length; i++) {
            openData(main, titles[i]);
            Class<?> screen = screens[i];
            Harness.waitFor(screen.getSimpleName(), () -> screen.isInstance(Harness.shown(main)));
        }
    }

    @Test
    public void categoriesAreListedAndSearched() throws Exception {
        JSONObject session = Harness.signIn("Bima");
        // These two seeded categories join the one every new business has, which is why the list
        // below expects three rows.
        call(session, "v1/category/insert", new JSONObject().put("name", "Minuman"));
        call(session, "v1/category/insert", new JSONObject().put("name", "Makanan"));
        Activity main = Harness.home(session);
        openData(main, R.string.category);
        list(main, R.id.rv_category, 3);

        // The capital query matching the mixed-case name shows the filter ignores case, and the
        // count drops to the single match.
        Harness.type(root(main), R.id.et_search, "MINU");
        list(main, R.id.rv_category, 1);
        assertTrue(Harness.showsText(main.findViewById(R.id.rv_category), "Minuman"));
    }

    @Test
    public void addEditAndDeleteACategory() throws Exception {
        Activity main = Harness.home(Harness.signIn("Citra"));
        openData(main, R.string.category);
        list(main, R.id.rv_category, 1);
        // Blanks the stored item copy, so the later check for an empty array can pass only if
        // saving a category rewrites it.
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.ITEM, "");

        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the form", () -> Harness.shown(main) instanceof MasterCategoryCrudFragment);
        Harness.type(root(main), R.id.et_category_name, "Minuman");
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterCategoryFragment);
        // Two rows: the business's own category at position 0 and the new one after it, which the
        // edits below tap as position 1.
        list(main, R.id.rv_category, 2);
        assertTrue(pref(Global.SHARED_INDEX.CATEGORY).contains("Minuman"));
        assertEquals("[]", pref(Global.SHARED_INDEX.ITEM));

        tapRow(main, R.id.rv_category, 1);
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterCategoryCrudFragment);
        Harness.type(root(main), R.id.et_category_name, "Minuman Dingin");
        Harness.click(root(main), R.id.bt_save);
        // The wait needs the new text as well as the list fragment, because the list can show
        // before its rows reload.
        Harness.waitFor("the renamed category", () -> Harness.shown(main) instanceof MasterCategoryFragment
                && Harness.showsText(root(main), "Minuman Dingin"));

        tapRow(main, R.id.rv_category, 1);
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterCategoryCrudFragment);
        Harness.click(root(main), R.id.bt_delete);
        confirm();
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterCategoryFragment);
        list(main, R.id.rv_category, 1);
        // The stored category copy is rewritten without the deleted name.
        assertFalse(pref(Global.SHARED_INDEX.CATEGORY).contains("Minuman"));
    }

    @Test
    public void aCategoryNeedsANameAndTheSystemOneCantBeDeleted() throws Exception {
        Activity main = Harness.home(Harness.signIn("Dewi"));
        openData(main, R.string.category);
        list(main, R.id.rv_category, 1);
        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the form", () -> Harness.shown(main) instanceof MasterCategoryCrudFragment);
        // Saving with the name left empty shows a notice and leaves the form open.
        Harness.click(root(main), R.id.bt_save);
        notice(main, main.getString(R.string.category_crud_name_invalid));
        assertTrue(Harness.shown(main) instanceof MasterCategoryCrudFragment);

        // Back returns from the form to the category list.
        main.onBackPressed();
        tapRow(main, R.id.rv_category, 0);
        // The name field only fills once the category's data has loaded, so the delete button's
        // visibility is checked only after that.
        Harness.waitFor("the system category", () -> Harness.shown(main) instanceof MasterCategoryCrudFragment
                && ((EditText) main.findViewById(R.id.et_category_name)).getText().length() > 0);
        assertEquals(View.GONE, main.findViewById(R.id.bt_delete).getVisibility());
    }

    /** The code of the business's first (system) category. */
    static String systemCategory(JSONObject session) throws Exception {
        // Position 0 of the select answer is taken as the business's own category, as the list
        // tests above show it first.
        return call(session, "v1/category/select", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("code");
    }

    static void item(JSONObject session, String name, String price) throws Exception {
        // Every seeded item goes into that first category, with fixed weight, no discount, no
        // picture and online selling on.
        call(session, "v1/item/insert", new JSONObject().put("category", systemCategory(session)).put("name", name).put("alias", "")
                .put("price", price).put("discount", "0").put("description", "").put("weight", "100").put("online", "1").put("image", ""));
    }

    static JSONArray items(JSONObject session) throws Exception {
        return call(session, "v1/item/select", new JSONObject()).getJSONArray("data");
    }

    /**
     * Writes a 40x20 JPEG whose EXIF data asks for a quarter turn, as a phone camera held upright
     * does, and tells Robolectric's decoder its size.
     */
    static File photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        // The picture is 40 wide and 20 high. The EXIF tag added next asks for a 90 degree turn,
        // so a correct upload comes out 20 wide and 40 high.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Keyed "file:" + path, the URI the form decodes.
        ShadowBitmapFactory.provideWidthAndHeightHints(file.getAbsolutePath(), 40, 20);
        return file;
    }

    /** A gallery app's provider: its content URIs name the picture's file in the _data column. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by a test before the result that names a content URI arrives; every query, whatever
         * the URI, answers with this one file.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row with only the _data column, holding the file's absolute path; the projection
            // and selection are not read.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert gives no URI and delete and update touch no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The picture the stand-in serves at the item's image URL. */
    static BufferedImage served(String url) throws Exception {
        // Reads the picture back from the URL saved on the item, so the check is on what was
        // uploaded, not on the app's bitmap.
        try (InputStream in = new URL(url).openStream()) {
            return ImageIO.read(in);
        }
    }

    @Test
    public void productsAreListedAndSearched() throws Exception {
        JSONObject session = Harness.signIn("Eka");
        item(session, "Es  Teh Manis", "5000");
        item(session, "Kopi Susu", "8000");
        Activity main = Harness.home(session);
        openData(main, R.string.product);
        list(main, R.id.rv_item, 2);
        // A double space between words still gives the initials of the second and third words.
        assertTrue(Harness.showsText(main.findViewById(R.id.rv_item), "TM"));

        // The lowercase query matches the capitalised name, leaving one row.
        Harness.type(root(main), R.id.et_search, "kopi");
        list(main, R.id.rv_item, 1);
        assertTrue(Harness.showsText(main.findViewById(R.id.rv_item), "Kopi Susu"));
    }

    @Test
    public void addAProductWithAGalleryPhotoThenItsVariants() throws Exception {
        JSONObject session = Harness.signIn("Fajar");
        Activity main = Harness.home(session);
        // Granted through the application shadow, where Robolectric's permission checks read them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openData(main, R.string.product);
        list(main, R.id.rv_item, 0);
        Harness.click(root(main), R.id.iv_add);
        // The category spinner fills asynchronously; saving before it has an entry would fail for
        // a missing category.
        Harness.waitFor("the form's categories", () -> Harness.shown(main) instanceof MasterItemCrudFragment
                && ((Spinner) main.findViewById(R.id.sp_category)).getAdapter().getCount() > 0);

        Harness.type(root(main), R.id.et_item_name, "Es Teh");
        Harness.type(root(main), R.id.et_item_price, "5000");
        Harness.type(root(main), R.id.et_item_discount, "500");
        Harness.click(root(main), R.id.iv_picture);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_gallery).performClick();
        // The gallery intent started for a result; the result must be sent back against this same
        // intent.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File file = photo(new File(Environment.getExternalStorageDirectory(), "Pictures/es-teh.jpg"));
        // The provider is registered and pointed at the file before the result arrives, because
        // the form reads the URI on receiving it. The authority matches the URI below, whose path
        // the provider ignores.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        Gallery.file = file;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/7")));
        // The picture's delete button appearing shows the form accepted the picked picture.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_delete).getVisibility());
        Harness.click(root(main), R.id.bt_save);

        // Saving a new product asks whether it has variants; the answer dialog is waited for,
        // since it follows the save call.
        Harness.waitFor("the variants question", () -> ShadowDialog.getLatestDialog().findViewById(R.id.bt_varian_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_varian_yes).performClick();
        Harness.waitFor("the variants", () -> Harness.shown(main) instanceof DetailVariant);
        ((Spinner) main.findViewById(R.id.spVariant)).setSelection(1);
        for (String[] variant : new String[][]{{"Besar", "2000"}, {"Jumbo", "4000"}}) {
            Harness.type(root(main), R.id.EtVariantName, variant[0]);
            Harness.type(root(main), R.id.EtVariantPrice, variant[1]);
            Harness.click(root(main), R.id.btnaddvariant);
        }
        // Both variants are listed before one is removed.
        list(main, R.id.rvVariant, 2);
        // Deleting the row at position 1 removes the second variant, so only the first stays in
        // the saved list.
        row(main, R.id.rvVariant, 1).findViewById(R.id.LyDelete).performClick();
        Harness.click(root(main), R.id.btnUpdate);
        Harness.waitFor("the product list", () -> Harness.shown(main) instanceof MasterItemFragment);

        JSONObject saved = items(session).getJSONObject(0);
        assertEquals("Es Teh", saved.getString("name"));
        assertEquals("500", saved.getString("discount"));
        assertEquals("1", saved.getString("variant_type"));
        assertEquals("[{\"name\":\"Besar\",\"extra\":\"2000\"}]", saved.getJSONArray("variant").toString());
        // A stored 40 by 20 picture with a quarter-turn tag is expected back 20 wide and 40 high,
        // showing the turn was applied before upload.
        BufferedImage image = served(saved.getString("image"));
        assertEquals(20, image.getWidth());
        assertEquals(40, image.getHeight());
    }

    @Test
    public void editAProductWithACameraPhotoThenDeleteIt() throws Exception {
        JSONObject session = Harness.signIn("Gita");
        item(session, "Roti", "7000");
        Activity main = Harness.home(session);
        // The camera flow needs camera and storage permissions, granted here at the application
        // level.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, the public folders lie under the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        // An implicit startActivity only resolves activities that declare the default category, so
        // the fake camera's filter needs both the capture action and CATEGORY_DEFAULT.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);
        openData(main, R.string.product);
        tapRow(main, R.id.rv_item, 0);
        // The spinner is expected to hold just the business's own category, as no other was added.
        Harness.waitFor("the categories", () -> Harness.shown(main) instanceof MasterItemCrudFragment
                && ((Spinner) main.findViewById(R.id.sp_category)).getAdapter().getCount() == 1);

        Harness.type(root(main), R.id.et_item_name, "Roti Bakar");
        Harness.click(root(main), R.id.iv_picture);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_camera).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // The output URI is where the form expects the camera to write; a camera result carries no
        // picture of its own.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the shot to the file behind the app's provider URI (external-path ".").
        photo(new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external/", "")));
        // The null data matches a camera that writes only to the output URI, so the form must read
        // the file it named.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the product list", () -> Harness.shown(main) instanceof MasterItemFragment);

        JSONObject saved = items(session).getJSONObject(0);
        assertEquals("Roti Bakar", saved.getString("name"));
        // Height 40 again shows the camera shot was turned by its EXIF tag as well.
        assertEquals(40, served(saved.getString("image")).getHeight());
        assertTrue(pref(Global.SHARED_INDEX.ITEM).contains("Roti Bakar"));

        tapRow(main, R.id.rv_item, 0);
        Harness.waitFor("the form", () -> Harness.shown(main) instanceof MasterItemCrudFragment);
        Harness.click(root(main), R.id.bt_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor("the product list", () -> Harness.shown(main) instanceof MasterItemFragment);
        // Nothing is left for the business after the delete.
        assertEquals(0, items(session).length());
    }

    @Test
    public void theProductFormChecksItsFieldsAndShowsAFailedSave() throws Exception {
        JSONObject session = Harness.signIn("Hadi");
        call(session, "v1/category/insert", new JSONObject().put("name", "Snack"));
        Activity main = Harness.home(session);
        openData(main, R.string.product);
        list(main, R.id.rv_item, 0);
        // Saved before the categories have loaded, as on a slow network, the form asks for a category.
        CountDownLatch network = Harness.holdCalls();
        // The finally block opens the held network even if the notice never shows, so later tests'
        // calls are not blocked.
        try {
            Harness.click(root(main), R.id.iv_add);
            Harness.waitFor("the product form", () -> Harness.shown(main) instanceof MasterItemCrudFragment);
            Harness.type(root(main), R.id.et_item_name, "Keripik");
            Harness.type(root(main), R.id.et_item_price, "5000");
            Harness.click(root(main), R.id.bt_save);
            notice(main, main.getString(R.string.item_crud_category_invalid));
        } finally {
            network.countDown();
        }
        // Two categories once loaded: the business's own and the one seeded above.
        Harness.waitFor("the categories", () -> ((Spinner) main.findViewById(R.id.sp_category)).getAdapter().getCount() == 2);
        // With name, price and weight all blank, one save sets an error on each field at once.
        Harness.type(root(main), R.id.et_item_name, "");
        Harness.type(root(main), R.id.et_item_price, "");

        Harness.type(root(main), R.id.et_item_weight, "");
        Harness.click(root(main), R.id.bt_save);
        assertEquals(main.getString(R.string.item_crud_name_invalid), error(main, R.id.et_item_name));
        assertEquals(main.getString(R.string.item_crud_price_invalid), error(main, R.id.et_item_price));
        assertEquals(main.getString(R.string.item_crud_weight_invalid), error(main, R.id.et_item_weight));

        Harness.type(root(main), R.id.et_item_name, "Keripik");
        Harness.type(root(main), R.id.et_item_price, "5000");
        Harness.type(root(main), R.id.et_item_discount, "6000");
        ((Switch) main.findViewById(R.id.sw_online)).setChecked(false);
        ((EditText) main.findViewById(R.id.et_item_weight)).setError(null);
        Harness.click(root(main), R.id.bt_save);
        // A 6000 discount on a 5000 price is refused on the discount field.
        assertEquals(main.getString(R.string.item_crud_price_discount_invalid), error(main, R.id.et_item_discount));
        assertEquals(null, error(main, R.id.et_item_weight));

        // Another device deletes the chosen category meanwhile: the stand-in refuses and the form stays.
        ((Spinner) main.findViewById(R.id.sp_category)).setSelection(1);
        call(session, "v1/category/delete", new JSONObject().put("code", call(session, "v1/category/select", new JSONObject())
                .getJSONArray("data").getJSONObject(1).getString("code")));
        // A 1000 discount passes the form's own checks, so the save reaches the backend, whose
        // refusal is shown.
        Harness.type(root(main), R.id.et_item_discount, "1000");
        Harness.click(root(main), R.id.bt_save);
        notice(main, "Category not found");
        assertTrue(Harness.shown(main) instanceof MasterItemCrudFragment);
        // The refused save stored no product.
        assertEquals(0, items(session).length());
    }

    @Test
    public void aVariantNeedsANameAndAPrice() throws Exception {
        JSONObject session = Harness.signIn("Indah");
        item(session, "Jus", "10000");
        Activity main = Harness.home(session);
        openData(main, R.string.product);
        tapRow(main, R.id.rv_item, 0);
        Harness.waitFor("the form", () -> Harness.shown(main) instanceof MasterItemCrudFragment);
        // The variants screen is reached from an existing product's form here.
        Harness.click(root(main), R.id.wrapperAddVariant);
        Harness.waitFor("the variants", () -> Harness.shown(main) instanceof DetailVariant);
        ((Spinner) main.findViewById(R.id.spVariant)).setSelection(1);
        // The variant fields are enabled only after the type is chosen, so typing waits for that.
        Harness.waitFor("the variant fields", () -> main.findViewById(R.id.EtVariantName).isEnabled());

        // Both fields empty: each gets the not-filled error.
        Harness.click(root(main), R.id.btnaddvariant);
        assertEquals(main.getString(R.string.not_filled), error(main, R.id.EtVariantName));
        assertEquals(main.getString(R.string.not_filled), error(main, R.id.EtVariantPrice));
        Harness.type(root(main), R.id.EtVariantName, "Besar");
        // A name without a price still adds nothing to the list.
        Harness.click(root(main), R.id.btnaddvariant);
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rvVariant)).getAdapter().getItemCount());
    }

    static String error(Activity activity, int id) {
        // Converted to a String, or null when unset, so assertions compare text rather than
        // CharSequence types.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /* Payment methods */

    static Switch paymentSwitch(Activity main, int position) throws Exception {
        // The toggle inside the payment row at that position, once the row is laid out.
        return row(main, R.id.rv_payment, position).findViewById(R.id.sw_toogle);
    }

    @Test
    public void switchAPaymentMethodOnAndSave() throws Exception {
        JSONObject session = Harness.signIn("Joko");
        Activity main = Harness.home(session);
        openData(main, R.string.paymentmethod);
        // A new business without the QRIS feature is expected to list six methods.
        list(main, R.id.rv_payment, 6);

        // Switching row 1 on is a pending change, which reveals the save card.
        paymentSwitch(main, 1).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cv_changes).getVisibility());
        Harness.click(root(main), R.id.cv_changes);
        Harness.waitFor("the home screen", () -> Harness.shown(main) instanceof HomeFragment);
        // Two enabled methods: cash, which always stays on, and the one switched on. The stored
        // copy must equal the backend's answer exactly.
        JSONArray enabled = call(session, "v1/paymentmethod/select", new JSONObject()).getJSONArray("data");
        assertEquals(2, enabled.length());
        assertEquals(enabled.toString(), pref(Global.SHARED_INDEX.PAYMENTMETHOD));
    }

    @Test
    public void cashStaysOnAndQrisIsListedOnlyWithTheFeature() throws Exception {
        JSONObject session = Harness.signIn("Kiki");
        Activity main = Harness.home(session);
        openData(main, R.string.paymentmethod);
        list(main, R.id.rv_payment, 6);
        assertFalse(Harness.showsText(main.findViewById(R.id.rv_payment), "QRIS"));

        Switch cash = paymentSwitch(main, 0);
        // Switching cash off is refused: it stays checked, a toast explains why, and no change is
        // pending.
        cash.performClick();
        assertTrue(cash.isChecked());
        assertEquals("Cash tidak dapat dimatikan", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.cv_changes).getVisibility());

        // The test route turns the feature on for this business, found by the session's e-mail.
        Harness.expectSuccess(Harness.post("test/business", new JSONObject().put("email", session.getString("email")).put("feature_qris", "1")));
        // Reopening the list reloads it with QRIS as a seventh method.
        openData(main, R.string.paymentmethod);
        list(main, R.id.rv_payment, 7);
        assertTrue(Harness.showsText(main.findViewById(R.id.rv_payment), "QRIS"));
    }

    /* Customers */

    static JSONObject customer(JSONObject session, String name, String phone) throws Exception {
        // Gender 2 and a fixed birthdate; the insert answer is returned so callers can read the
        // new code.
        return call(session, "v1/customer/insert", new JSONObject().put("name", name).put("phone", phone).put("gender", 2).put("birthdate", "1990-04-01"));
    }

    /** A staff user of the owner's business, logged in with its PIN. */
    static JSONObject staff(JSONObject owner) throws Exception {
        // Position 1 of the user list is taken as the new user, after the owner at position 0; its
        // PIN login gives a session like signIn's, keeping the business hash.
        call(owner, "v1/user/insert", new JSONObject().put("name", "Kasir").put("pin", "654321"));
        String hashBusiness = owner.getString("hash_business");
        String code = Harness.post("v1/user/select", new JSONObject().put("hash", hashBusiness)).getJSONArray("data").getJSONObject(1).getString("code");
        JSONObject user = Harness.post("v1/user/login", new JSONObject().put("hash", hashBusiness).put("code", code).put("pin", "654321")).getJSONObject("data");
        return user.put("hash_business", hashBusiness);
    }

    @Test
    public void customersAreListedAndSearchedWithFullPhonesForTheOwner() throws Exception {
        JSONObject session = Harness.signIn("Lina");
        customer(session, "Ani", "081234567890");
        String budi = customer(session, "Budi", "089876543210").getJSONObject("data").getString("code");
        // The detail and payment are JSON strings: 3 at 8000 makes 24000, paid in full with no
        // change.
        call(session, "v1/sales/save", new JSONObject().put("code_offline", "a1").put("code_customer", budi)
                .put("detail", "[{\"item_code\":\"1\",\"item_name\":\"Kopi Susu\",\"qty\":\"3\",\"price\":\"8000\",\"note\":\"\"}]")
                .put("payment", "{\"paymentmethod_code\":\"1\",\"paymentmethod_name\":\"Cash\",\"value\":\"24000\",\"change\":\"0\"}"));
        Activity main = Harness.home(session);
        openData(main, R.string.customer);
        list(main, R.id.rv_customer, 2);
        // Budi's favourite and last visit come from his sale.
        assertTrue(Harness.showsText(main.findViewById(R.id.rv_customer), "Kopi Susu"));

        // A run of digits from the middle of a phone number matches, so search covers phone
        // numbers.
        Harness.type(root(main), R.id.et_search, "7654");
        list(main, R.id.rv_customer, 1);
        // The owner sees the whole number.
        assertTrue(Harness.showsText(main.findViewById(R.id.rv_customer), "089876543210"));
    }

    @Test
    public void staffSeeMaskedPhones() throws Exception {
        JSONObject owner = Harness.signIn("Mira");
        customer(owner, "Ani", "081234567890");
        Activity main = Harness.home(staff(owner));
        openData(main, R.string.customer);
        // Staff see each phone with all but its last four digits as asterisks, and never the full
        // number.
        list(main, R.id.rv_customer, 1);
        assertTrue(Harness.showsText(main.findViewById(R.id.rv_customer), "********7890"));
        assertFalse(Harness.showsText(main.findViewById(R.id.rv_customer), "081234567890"));
    }

    /** The phone's contacts, as the contacts provider serves them. */
    public static class Contacts extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The contacts list answers one contact flagged as having a phone; any other URI, such
            // as the phone-number query, answers one number written with a dash and a space.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                cursor.addRow(new Object[]{"1", "Sinta Dewi", 1});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"0812-3456 789"});
            return cursor;
        }
    }

    @Test
    public void addACustomerFromTheContactsThenEditAndDeleteIt() throws Exception {
        JSONObject session = Harness.signIn("Nia");
        // Registered under the contacts authority, so the app's contact queries reach this
        // provider instead of the device's.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity main = Harness.home(session);
        openData(main, R.string.customer);
        list(main, R.id.rv_customer, 0);
        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the form", () -> main.findViewById(R.id.ivContact) != null);

        Harness.click(root(main), R.id.ivContact);
        // Tapping the contact icon asks for READ_CONTACTS. The test grants it and delivers the
        // result as the system would, which opens the contact list.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog contacts = ShadowDialog.getLatestDialog();
        ListView entries = contacts.findViewById(R.id.lv_data);
        Harness.waitFor("the contact", () -> entries.getChildCount() == 1);
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        // The dash and space are expected to be stripped from the picked number.
        assertEquals("08123456789", ((EditText) main.findViewById(R.id.et_customer_phone)).getText().toString());
        Harness.click(root(main), R.id.iv_female);
        Harness.click(root(main), R.id.et_customer_birthdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 6 is July: the backend stores 1995-07-17.
        picker.updateDate(1995, 6, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor("the birthdate", () -> ((EditText) main.findViewById(R.id.et_customer_birthdate)).length() > 0);
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterCustomerFragment);
        list(main, R.id.rv_customer, 1);
        assertEquals("1995-07-17", call(session, "v1/customer/select", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("birthdate"));
        assertTrue(Harness.showsText(main.findViewById(R.id.rv_customer), "Sinta Dewi"));
        assertTrue(pref(Global.SHARED_INDEX.CUSTOMER).contains("Sinta Dewi"));

        tapRow(main, R.id.rv_customer, 0);
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterCustomerCrudFragment);
        Harness.type(root(main), R.id.et_customer_name, "Sinta");
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the new name", () -> Harness.shown(main) instanceof MasterCustomerFragment
                && Harness.showsText(main.findViewById(R.id.rv_customer), "Sinta") && !Harness.showsText(main.findViewById(R.id.rv_customer), "Dewi"));
        // Renaming keeps the gender chosen with the female icon, stored as 2.
        assertEquals("2", call(session, "v1/customer/select", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("gender"));

        tapRow(main, R.id.rv_customer, 0);
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterCustomerCrudFragment);
        Harness.click(root(main), R.id.bt_delete);
        confirm();
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterCustomerFragment);
        list(main, R.id.rv_customer, 0);
        assertEquals(0, call(session, "v1/customer/select", new JSONObject()).getJSONArray("data").length());
    }

    @Test
    public void theCustomerFormChecksItsFieldsAndShowsAFailedSave() throws Exception {
        JSONObject session = Harness.signIn("Oki");
        JSONObject ani = customer(session, "Ani", "081234567890").getJSONObject("data");
        Activity main = Harness.home(session);
        openData(main, R.string.customer);
        list(main, R.id.rv_customer, 1);
        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the form", () -> Harness.shown(main) instanceof MasterCustomerCrudFragment);
        // Saving an empty form reports the first missing field only, so each notice appears after
        // the previous field is filled.
        String[] notices = {main.getString(R.string.customer_name_invalid), main.getString(R.string.customer_phone_invalid), main.getString(R.string.customer_gender_invalid)};
        Harness.click(root(main), R.id.bt_save);
        notice(main, notices[0]);
        Harness.type(root(main), R.id.et_customer_name, "Budi");
        Harness.click(root(main), R.id.bt_save);
        notice(main, notices[1]);
        Harness.type(root(main), R.id.et_customer_phone, "0899");
        Harness.click(root(main), R.id.bt_save);
        notice(main, notices[2]);

        Harness.click(root(main), R.id.et_customer_birthdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The birthdate picker allows no date after now.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        picker.dismiss();

        // Back to the list, where the customer seeded above is opened for editing.
        main.onBackPressed();
        // Another device deletes the customer while it is open here.
        tapRow(main, R.id.rv_customer, 0);
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterCustomerCrudFragment);
        // Deleted behind the form's back; saving then shows the backend's refusal and the form
        // stays.
        call(session, "v1/customer/delete", new JSONObject().put("code", ani.getString("code")));
        Harness.click(root(main), R.id.bt_save);
        notice(main, "Customer not found");
        assertTrue(Harness.shown(main) instanceof MasterCustomerCrudFragment);
    }

    @Test
    public void theOlderCustomerFormAndTheDataScreenShowWhenOpened() throws Exception {
        JSONObject session = Harness.signIn("Putri");
        Activity main = Harness.home(session);
        FragmentManager fragments = ((MainActivity) main).getSupportFragmentManager();
        // The form is put into fragment_container directly, and submits with bt_submit.
        Global.ReplaceFragment(fragments, R.id.fragment_container, new CustomerCrudFragment(), "CustomerCrud");
        Harness.waitFor("the form", () -> Harness.shown(main) instanceof CustomerCrudFragment);
        Harness.type(root(main), R.id.et_customer_name, "Rudi");
        Harness.type(root(main), R.id.et_customer_phone, "0811");
        Harness.click(root(main), R.id.bt_submit);
        notice(main, main.getString(R.string.customer_crud_gender_invalid));
        Harness.click(root(main), R.id.iv_male);
        Harness.click(root(main), R.id.bt_submit);
        // A successful submit returns to home and stores the new customer as the transaction's
        // customer.
        Harness.waitFor("the home screen", () -> Harness.shown(main) instanceof HomeFragment);
        assertTrue(pref(Global.SHARED_INDEX.TRANSACTION_CUSTOMER).contains("Rudi"));

        Global.ReplaceFragment(fragments, R.id.fragment_container, new DataFragment(), "Data");
        Harness.waitFor("the data grid", () -> main.findViewById(R.id.grid) != null);
        GridView grid = main.findViewById(R.id.grid);
        // This data grid has four entries; the one at position 3 opens the customer list.
        Harness.waitFor("its entries", () -> grid.getChildCount() == 4);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        Harness.waitFor("the customers", () -> Harness.shown(main) instanceof MasterCustomerFragment);
        list(main, R.id.rv_customer, 1);
    }

    /* Promos */

    static void promo(JSONObject session, String name, String type, String value) throws Exception {
        // Each seeded promo is for the store only, with no minimum spend and no maximum.
        call(session, "v1/promo/insert", new JSONObject().put("alias", "").put("name", name).put("type", type).put("value", value)
                .put("online", "0").put("store", "1").put("minimum_spend", "").put("maximum_promo", "0"));
    }

    @Test
    public void promosAreListedWithTheirValuesAndSearched() throws Exception {
        JSONObject session = Harness.signIn("Rani");
        promo(session, "Hemat Senin", "1", "2000");
        promo(session, "Diskon Rabu", "2", "10");
        Activity main = Harness.home(session);
        openData(main, R.string.promo);
        list(main, R.id.rv, 2);
        // A type 1 promo shows its value as a grouped currency amount, a type 2 promo as a
        // percentage.
        assertTrue(Harness.showsText(main.findViewById(R.id.rv), "IDR 2.000"));
        assertTrue(Harness.showsText(main.findViewById(R.id.rv), ": 10%"));

        // The lowercase query matches the capitalised name, leaving one row.
        Harness.type(root(main), R.id.et_search, "senin");
        list(main, R.id.rv, 1);
        assertTrue(Harness.showsText(main.findViewById(R.id.rv), "Hemat Senin"));
    }

    @Test
    public void addEditAndDeleteAPromo() throws Exception {
        JSONObject session = Harness.signIn("Sari");
        Activity main = Harness.home(session);
        openData(main, R.string.promo);
        list(main, R.id.rv, 0);
        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the form", () -> Harness.shown(main) instanceof MasterPromoCrudFragment);
        Harness.type(root(main), R.id.et_name, "Hemat");
        Harness.type(root(main), R.id.et_value, "2000");
        Harness.type(root(main), R.id.et_minimumspend, "10000");
        ((CompoundButton) main.findViewById(R.id.sw_online)).setChecked(false);
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterPromoFragment);
        list(main, R.id.rv, 1);
        JSONObject saved = call(session, "v1/promo/select", new JSONObject().put("with_delivery", "1")).getJSONArray("data").getJSONObject(0);
        // Six saved fields joined with bars so one assertion checks them all: fixed type, value
        // 2000, minimum spend 10000, no maximum, store on, online off.
        assertEquals("1|2000|10000|0|1|0", saved.getString("type") + "|" + saved.getString("value") + "|" + saved.getString("minimum_spend")
                + "|" + saved.getString("maximum_promo") + "|" + saved.getString("store") + "|" + saved.getString("online"));
        assertTrue(pref(Global.SHARED_INDEX.PROMO).contains("Hemat"));

        tapRow(main, R.id.rv, 0);
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterPromoCrudFragment);
        ((Spinner) main.findViewById(R.id.sp_type)).setSelection(1);
        Harness.type(root(main), R.id.et_value, "10");
        Harness.type(root(main), R.id.et_maximumpromo, "5000");
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterPromoFragment);
        saved = call(session, "v1/promo/select", new JSONObject().put("with_delivery", "1")).getJSONArray("data").getJSONObject(0);
        assertEquals("2|10|5000", saved.getString("type") + "|" + saved.getString("value") + "|" + saved.getString("maximum_promo"));

        tapRow(main, R.id.rv, 0);
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterPromoCrudFragment);
        Harness.click(root(main), R.id.bt_delete);
        confirm();
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterPromoFragment);
        list(main, R.id.rv, 0);
        // After the delete the stored promo copy is an empty array.
        assertEquals("[]", pref(Global.SHARED_INDEX.PROMO));
    }

    @Test
    public void thePromoFormChecksPercentageMaximumAndOnlineCode() throws Exception {
        JSONObject session = Harness.signIn("Tari");
        Activity main = Harness.home(session);
        openData(main, R.string.promo);
        list(main, R.id.rv, 0);
        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the form", () -> Harness.shown(main) instanceof MasterPromoCrudFragment);
        ((Spinner) main.findViewById(R.id.sp_type)).setSelection(1);
        Harness.type(root(main), R.id.et_name, "Diskon");
        // 150 percent is out of range; one save also flags the missing maximum and the missing
        // code on the alias field.
        Harness.type(root(main), R.id.et_value, "150");
        Harness.click(root(main), R.id.bt_save);
        assertEquals(main.getString(R.string.promo_warning_value_2), error(main, R.id.et_value));
        assertEquals(main.getString(R.string.promo_warning_maximum), error(main, R.id.et_maximumpromo));
        assertEquals(main.getString(R.string.promo_warning_code), error(main, R.id.et_alias));

        // Free shipping needs no value; with its code it is saved, and the POS's copy leaves it out.
        ((Spinner) main.findViewById(R.id.sp_type)).setSelection(2);
        Harness.type(root(main), R.id.et_value, "");
        Harness.type(root(main), R.id.et_maximumpromo, "20000");
        Harness.type(root(main), R.id.et_alias, "ONGKIR");
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterPromoFragment);
        list(main, R.id.rv, 1);
        // The saved promo is listed, but the POS copy stays an empty array.
        assertEquals("[]", pref(Global.SHARED_INDEX.PROMO));
    }

    /* Staff users */

    static void openUsers(Activity main) throws Exception {
        NavigationView nav = main.findViewById(R.id.nv_side_menu);
        // Users are reached through the Settings grid, not the Data grid.
        nav.getMenu().performIdentifierAction(R.id.menu_setting, 0);
        pick(ShadowDialog.getLatestDialog(), main.getString(R.string.user));
        Harness.waitFor("the users", () -> Harness.shown(main) instanceof MasterUserFragment);
    }

    @Test
    public void theOwnerAddsEditsAndDeletesAUser() throws Exception {
        JSONObject session = Harness.signIn("Umar");
        Activity main = Harness.home(session);
        openUsers(main);
        // A new business has one user, its owner, at position 0.
        list(main, R.id.rv, 1);

        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the form", () -> Harness.shown(main) instanceof MasterUserCrudFragment);
        Harness.type(root(main), R.id.et_name, "Kasir");
        Harness.type(root(main), R.id.et_pin, "654321");
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterUserFragment);
        // The new user follows the owner at position 1, which the edits below tap.
        list(main, R.id.rv, 2);

        tapRow(main, R.id.rv, 1);
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterUserCrudFragment);
        Harness.type(root(main), R.id.et_name, "Kasir Pagi");
        Harness.click(root(main), R.id.bt_save);
        Harness.waitFor("the new name", () -> Harness.shown(main) instanceof MasterUserFragment && Harness.showsText(root(main), "Kasir Pagi"));

        tapRow(main, R.id.rv, 1);
        Harness.waitFor("the edit form", () -> Harness.shown(main) instanceof MasterUserCrudFragment);
        Harness.click(root(main), R.id.bt_delete);
        confirm();
        Harness.waitFor("the list again", () -> Harness.shown(main) instanceof MasterUserFragment);
        list(main, R.id.rv, 1);
    }

    @Test
    public void onlyTheOwnerIsOfferedUsersAndTheOwnerCantBeDeleted() throws Exception {
        JSONObject owner = Harness.signIn("Vivi");
        Activity staffMain = Harness.home(staff(owner));
        NavigationView nav = staffMain.findViewById(R.id.nv_side_menu);
        nav.getMenu().performIdentifierAction(R.id.menu_setting, 0);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        // The staff member's Settings grid has four entries; as the test name has it, the users
        // entry is offered only to the owner.
        assertEquals(4, grid.getAdapter().getCount());

        Activity main = Harness.home(owner);
        openUsers(main);
        tapRow(main, R.id.rv, 0);
        Harness.waitFor("the owner", () -> Harness.shown(main) instanceof MasterUserCrudFragment);
        // The owner's form, at position 0, has no delete button.
        assertEquals(View.GONE, main.findViewById(R.id.bt_delete).getVisibility());
    }

    @Test
    public void theUserFormChecksThePinAndThePlansLimit() throws Exception {
        JSONObject session = Harness.signIn("Wawan");
        Activity main = Harness.home(session);
        openUsers(main);
        list(main, R.id.rv, 1);
        Harness.click(root(main), R.id.iv_add);
        Harness.waitFor("the form", () -> Harness.shown(main) instanceof MasterUserCrudFragment);
        Harness.type(root(main), R.id.et_name, "Kasir");
        Harness.click(root(main), R.id.bt_save);
        // An empty PIN and a five-digit PIN are refused with different notices.
        notice(main, main.getString(R.string.user_crud_pin_invalid_1));
        Harness.type(root(main), R.id.et_pin, "12345");
        Harness.click(root(main), R.id.bt_save);
        notice(main, main.getString(R.string.user_crud_pin_invalid_2));

        // Another device takes the plan's last place meanwhile: the save is refused and the form stays.
        call(session, "v1/user/insert", new JSONObject().put("name", "Gudang").put("pin", "111111"));
        Harness.type(root(main), R.id.et_pin, "654321");
        Harness.click(root(main), R.id.bt_save);
        notice(main, "Your plan allows 2 users");
        assertTrue(Harness.shown(main) instanceof MasterUserCrudFragment);

        main.onBackPressed();
        // The list now shows both users, and the add button is refused without opening the form.
        list(main, R.id.rv, 2);
        Harness.click(root(main), R.id.iv_add);
        notice(main, main.getString(R.string.user_full));
        assertTrue(Harness.shown(main) instanceof MasterUserFragment);
    }
}
