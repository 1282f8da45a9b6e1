/*
 * A form screen that creates, edits or deletes one item through the Item web-service calls. It
 * reads "mode" and, for edit, a JSON "instance" from its arguments. It loads categories into a
 * searchable spinner and then fills the form through modeHandler. Save validates every field,
 * unformats the numbers and calls Item.insert or Item.update. A successful update or delete
 * reloads the item list into shared preferences and closes the screen by dispatching a Back key,
 * while a successful insert first offers a dialog for adding variants. A picture can come from the
 * camera or from a gallery chooser, after runtime permission checks; the file path is kept in
 * fields that setImage reads once onActivityResult fires.
 */
package fragment.master;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.Category;
import api.Item;

import com.google.gson.Gson;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import dialog.AddVarianDialog;
import dialog.CameraDialog;

import fragment.DetailVariant;

import id.alrotix.crm.Global;
import id.alrotix.crm.MediaFilePath;
import id.alrotix.crm.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments must be set before the fragment attaches. onViewCreated reads "mode" from them with no
 * null check, and edit mode also needs an "instance" JSON of an Item.
 */
public class MasterItemCrudFragment extends Fragment {

    /**
     * Cached in onAttach so that the asynchronous web-service callbacks and the dialogs can reach
     * the host without calling getActivity again.
     */
    private Context context;
    private Activity activity;

    /**
     * This is the host activity's support manager. It is used to swap DetailVariant into
     * R.id.fragment_container and is handed to Business.logout when credentials fail.
     */
    private FragmentManager fragmentManager;
    /**
     * Holds the arguments captured in onAttach. It is separate from the local bundles built when
     * opening DetailVariant.
     */
    private Bundle bundle;

    /**
     * Set only by modeHandler in edit mode. editData, deleteItem and onBtnAddVariant read its
     * code, and they are reachable only from views shown in edit mode.
     */
    private Item selectedItem;
    /**
     * Backs categoryArrayAdapter directly, so a spinner position is also an index into this list.
     * addData and editData rely on that to read the chosen category code.
     */
    private ArrayList<Category> categoryArrayList;
    private ArrayAdapter<Category> categoryArrayAdapter;

    private SearchableSpinner spItemCategory;
    private EditText etItemName;
    private EditText editTextvarianttitle;
    private EditText etItemPrice, etItemDiscount, etItemDescription, etWeight;
    private Button btDelete;
    private Button btBack;
    private TextView tvTitle;
    private TextView txtJudul;
    private TextView tvUnit;
    private LinearLayout wrapperAddVariant;
    private Spinner listItem;
    private Switch swOnline;
    private LinearLayout wrapperPicture;
    private ImageView ivPicture;
    private Button btnChange, btnDelete;

    /**
     * Compared case-insensitively with "edit". Any other non-null value makes the form run in add
     * mode.
     */
    private String mode;

    public MasterItemCrudFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context _context) {
        super.onAttach(_context);
        context = _context;
        activity = getActivity();
        // requireNonNull throws if the fragment is attached without a host activity. The manager
        // is cached once for later callbacks.
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_item_crud, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        // A missing "mode" argument leaves this null, and the first equalsIgnoreCase call in
        // modeHandler would then throw.
        mode = bundle.getString("mode");

        Button bt_save = view.findViewById(R.id.bt_save);
        btDelete = view.findViewById(R.id.bt_delete);
        tvTitle = view.findViewById(R.id.tv_title);
        etItemName = view.findViewById(R.id.et_item_name);
        etItemPrice = view.findViewById(R.id.et_item_price);
        etItemDiscount = view.findViewById(R.id.et_item_discount);
        etItemDescription = view.findViewById(R.id.et_item_description);
        spItemCategory = view.findViewById(R.id.sp_category);
        spItemCategory.setTitle(context.getString(R.string.category));
        listItem = view.findViewById(R.id.spVariant);
        btBack = view.findViewById(R.id.bt_back);
        swOnline = view.findViewById(R.id.sw_online);
        wrapperPicture = view.findViewById(R.id.wrapper_picture);
        ivPicture = view.findViewById(R.id.iv_picture);
        btnChange = view.findViewById(R.id.btn_change);
        btnDelete = view.findViewById(R.id.btn_delete);
        wrapperAddVariant = view.findViewById(R.id.wrapperAddVariant);
        etWeight = view.findViewById(R.id.et_item_weight);
        tvUnit = view.findViewById(R.id.tvUnit);

        // Each numeric field formats its text as the user types. Every read of these fields goes
        // through Global.unformatNumber before it is compared or sent, so the watcher and the
        // unformatter must use the same format.
        etItemPrice.addTextChangedListener(new Global.decimalWatcher(context, etItemPrice));
        etItemDiscount.addTextChangedListener(new Global.decimalWatcher(context, etItemDiscount));
        etWeight.addTextChangedListener(new Global.decimalWatcher(context, etWeight));

        // The adapter starts empty and is filled later by loadCategory. While it stays empty the
        // spinner reports no selected position, which onSaveButtonClick checks.
        categoryArrayList = new ArrayList<Category>();
        categoryArrayAdapter = new ArrayAdapter<Category>(context, R.layout.widget_spinner_item, categoryArrayList);
        spItemCategory.setAdapter(categoryArrayAdapter);

        // Category.select answers through a callback. Its success handler refills
        // categoryArrayList and runs modeHandler again, so an edited item's category can be
        // selected once the list exists.
        loadCategory();

        String name = "";
        String businessName = "";
        String phone = "";
        // Reads the stored user JSON. If parsing throws, the three locals keep their empty
        // defaults and the form still opens.
        try {
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            phone = business.alrotixAdmin;
            name = business.name;
            businessName = business.businessName;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shows the weight field and its unit only while the online switch is on. Weight is
        // required only for online items, as onSaveButtonClick checks.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                if (isChecked) {
                    etWeight.setVisibility(View.VISIBLE);
                    tvUnit.setVisibility(View.VISIBLE);
                } else {
                    etWeight.setVisibility(View.GONE);
                    tvUnit.setVisibility(View.GONE);
                }
            }
        };

        bt_save.setOnClickListener(this::onSaveButtonClick);
        btDelete.setOnClickListener(this::onDeleteButtonClick);
        ivPicture.setOnClickListener(this::onPictureButtonClick);
        btnChange.setOnClickListener(this::onPictureButtonClick);
        btnDelete.setOnClickListener(this::onPictureDeleteButtonClick);
        wrapperAddVariant.setOnClickListener(this::onBtnAddVariant);
        btBack.setOnClickListener(this::onBackButtonClick);

        // This first run happens before the switch listener is attached, so modeHandler sets the
        // weight and unit visibility itself rather than relying on setChecked. If categories have
        // not arrived yet, its category loop finds nothing.
        modeHandler();

        swOnline.setOnCheckedChangeListener(onCheckedChangeListener);
        // Both the switch and the picture area are shown in add and edit mode alike.
        swOnline.setVisibility(View.VISIBLE);
        wrapperPicture.setVisibility(View.VISIBLE);
    }

    private void onBtnAddVariant(View view) {

        // Opens the variant screen in "update" mode for the item being edited, passing it as Gson
        // JSON. The trigger is visible only in edit mode, so selectedItem is set here.
        DetailVariant fragment = new DetailVariant();

        Bundle bundle = new Bundle();
        bundle.putString("mode", "update");
        bundle.putString("instance", new Gson().toJson(selectedItem));

        fragment.setArguments(bundle);
        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "DetailVariant");
    }

    /**
     * To check if page need edit data user or for add data
     */
    private void modeHandler() {
        // For mode Edit
        if (mode.equalsIgnoreCase("edit")) {
            // Variants hang off an existing item code, so the add-variant entry is offered only
            // when editing.
            wrapperAddVariant.setVisibility(View.VISIBLE);

            // Getting data item from bundle when edit item has selected
            selectedItem = new Gson().fromJson(bundle.getString("instance"), Item.class);

            // Set title edittext and value to view
            tvTitle.setText(getResources().getString(R.string.product_edit));
            // Numbers are shown through Global.delimeter and stripped again with
            // Global.unformatNumber on save.
            etItemName.setText(selectedItem.name);
            etItemPrice.setText(Global.delimeter(selectedItem.price));
            etItemDiscount.setText(Global.delimeter(selectedItem.discount));
            etItemDescription.setText(selectedItem.description);
            etWeight.setText(Global.delimeter(selectedItem.weight));

            // Set selected category
            for (int i = 0; i < categoryArrayList.size(); i++) {
                // Setting i to the list size ends the loop after the first match. For example,
                // with codes [A, B, C] and categoryCode B, the match at i = 1 selects position 1,
                // then i becomes 3 and the loop stops.
                if (categoryArrayList.get(i).code.equals(selectedItem.categoryCode)) {
                    // Using array adapter position to set select category
                    spItemCategory.setSelection(categoryArrayAdapter.getPosition(categoryArrayList.get(i)));
                    i = categoryArrayList.size();
                }
            }

            // Turn on online switch for items sold online
            Log.d("RUN", "modeHandler: " + selectedItem.image);
            // Only "1" turns the switch on, and any other value leaves it as it is. When
            // modeHandler runs again after categories load, the attached listener also fires here.
            if (selectedItem.online.equals("1")) {
                swOnline.setChecked(true);
                etWeight.setVisibility(View.VISIBLE);
                tvUnit.setVisibility(View.VISIBLE);
            }


            // A non-empty image URL is loaded with both memory and network caching off, so the
            // current server copy is shown. useImage is set so that a later save re-sends whatever
            // picture the view holds.
            if (!selectedItem.image.equals("")) {
                useImage = true;
                Picasso.with(getContext())
                        .load(selectedItem.image)
                        .placeholder(R.drawable.ic_photo)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(ivPicture);
                btnChange.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.VISIBLE);
            }
        }
        // Else mode Add
        else {
            // Allows form for insert data
            tvTitle.setText(getResources().getString(R.string.product));
            // Add mode has nothing to delete. It starts with the item online and a weight of "100"
            // already filled in.
            btDelete.setVisibility(View.GONE);
            etWeight.setText("100");
            swOnline.setChecked(true);
            etWeight.setVisibility(View.VISIBLE);
            tvUnit.setVisibility(View.VISIBLE);
        }
    }

    private void onSaveButtonClick(View view) {
        // Every check runs, even after one fails, so all invalid fields show their errors at once.
        // Data is sent only if none failed.
        boolean action = true;

        // Validation data form
        if (etItemName.getText().toString().equalsIgnoreCase("")) {
            etItemName.setError(getResources().getString(R.string.item_crud_name_invalid));
            action = false;
        }
        // The discount is compared only when a price is present. The two values are parsed as
        // integers after unformatting: price 5000 with discount 6000 fails, while equal values
        // pass.
        if (etItemPrice.getText().toString().equalsIgnoreCase("")) {
            etItemPrice.setError(getResources().getString(R.string.item_crud_price_invalid));
            action = false;
        }
        else if (
                !etItemDiscount.getText().toString().equals("")
                && Integer.parseInt(Global.unformatNumber(etItemPrice.getText().toString())) < Integer.parseInt(Global.unformatNumber(etItemDiscount.getText().toString()))
        ) {
            etItemDiscount.setError(getResources().getString(R.string.item_crud_price_discount_invalid));
            action = false;
        }
        // Weight may be left empty only when the item is offline. Save then sends the default "1".
        if (swOnline.isChecked() && etWeight.getText().toString().equalsIgnoreCase("")) {
            etWeight.setError(getResources().getString(R.string.item_crud_weight_invalid));
            action = false;
        }
        // A category must be chosen, which needs the category list to have loaded.
        if (spItemCategory.getSelectedItemPosition() < 0) {
            // A snackbar is used because the spinner has no inline error like the EditText fields.
            Global.showSnackbar(getView(), getResources().getString(R.string.item_crud_category_invalid));
            action = false;
        }

        if (action) {
            // The same "edit" test as in modeHandler decides between update and insert.
            if (mode.equalsIgnoreCase("edit")) {
                editData();
            } else {
                addData();
            }
        }
    }

    private void onDeleteButtonClick(View view) {
        Context dialogContext = Objects.requireNonNull(context);
        // Only the positive button calls deleteItem; the negative button only dismisses. The
        // delete button is hidden in add mode, so selectedItem exists when this runs.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogContext)
                .setTitle(getResources().getString(R.string.item_crud_delete_category))
                .setMessage(getResources().getString(R.string.item_crud_delete_category_confirm))
                .setPositiveButton(getResources().getString(R.string.global_confirm_yes), (dialog, which) -> deleteItem())
                .setNegativeButton(getResources().getString(R.string.global_confirm_cancel), (dialog, which) -> {
                })
                .setIcon(R.drawable.customer_default);
        alertDialog.show();
    }

    // image capture
    private void onPictureButtonClick(View view) {

        // The dialog result "1" leads to the camera and "2" to the file chooser. Each branch
        // either opens its source directly or requests permissions with request code 1 or 2, which
        // onRequestPermissionsResult matches.
        CameraDialog d = new CameraDialog(activity);
        d.setDialogResult(result -> {
            if (result.equals("1")) {
                // Before Android M, permissions are granted at install time, so the source is
                // opened without a runtime check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openCamera();
                    } else {
                        // The camera also needs write access because createImageFile puts the
                        // output file in external storage. The order CAMERA, then WRITE, is the
                        // order onRequestPermissionsResult reads grantResults in.
                        requestPermissions(new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                } else {
                    openCamera();
                }
            } else if (result.equals("2")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openFile();
                    } else {
                        // The order WRITE, then READ, must match the indexes read in case 2 of
                        // onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                    }
                } else {
                    openFile();
                }
            }
        });
        d.show();
    }

    private void onPictureDeleteButtonClick(View view) {
        // Puts the placeholder back and clears useImage, so the next save sends an empty image
        // string. The photo path fields keep their old values.
        Picasso.with(context).load(R.drawable.ic_photo).into(ivPicture);
        btnChange.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        useImage = false;
    }

    /**
     * After click "save"
     * Insert new data when input form is filled
     */
    private void addData() {
        // Getting view value
        String online = swOnline.isChecked() ? "1" : "0";
        // When useImage is true, the cast assumes the ImageView holds a BitmapDrawable, as placed
        // there by setImageBitmap in setImage. Global.getStringImage turns that bitmap into the
        // string sent to the server.
        String curImage = useImage ? Global.getStringImage(((BitmapDrawable) ivPicture.getDrawable()).getBitmap()) : "";
        String weight = Global.unformatNumber(etWeight.getText().toString());
        // Validation requires a weight when the item is online, so this fallback to "1" applies
        // only to offline items left blank.
        if (weight.equals("")) {
            weight = "1";
        }
        String discount = Global.unformatNumber(etItemDiscount.getText().toString());
        // A blank discount is sent as "0".
        if (discount.equals("")) {
            discount = "0";
        }
        // The category is read by the spinner position, which onSaveButtonClick has checked.
        Item.insert(activity,
                categoryArrayList.get(spItemCategory.getSelectedItemPosition()).code,
                etItemName.getText().toString(),
                "",
                Global.unformatNumber(etItemPrice.getText().toString()),
                discount,
                etItemDescription.getText().toString(),
                weight,
                online,
                curImage,
                true,
                new Item.CallbackInsert() {
                    @Override
                    public void success(String code) {
                        // The new item's code goes to the variant dialog. done() closes this form
                        // whatever the answer. A true result then puts DetailVariant in "insert"
                        // mode for that code into the container.
                        AddVarianDialog d = new AddVarianDialog(activity, code);
                        d.setDialogResult(result -> {
                            done();

                            if (result) {

                                DetailVariant variant = new DetailVariant();

                                Bundle bundle = new Bundle();
                                bundle.putString("mode", "insert");
                                bundle.putString("code", code);
                                variant.setArguments(bundle);
                                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, variant, "DetailVariant");

                            }
                        });
                        d.show();
                    }

                    @Override
                    public void noCredential() {
                        // Logout and send page to login screen
                        Business.logout(fragmentManager);
                    }
                });
    }

    /**
     * After click "Save"
     * Updating selected item data
     */
    private void editData() {
        // Getting view value
        String online = swOnline.isChecked() ? "1" : "0";
        // Builds the same values as addData, with the same defaults for blank weight and discount.
        String curImage = useImage ? Global.getStringImage(((BitmapDrawable) ivPicture.getDrawable()).getBitmap()) : "";
        String weight = Global.unformatNumber(etWeight.getText().toString());
        if (weight.equals("")) {
            weight = "1";
        }
        String discount = Global.unformatNumber(etItemDiscount.getText().toString());
        if (discount.equals("")) {
            discount = "0";
        }
        // Updates the item under its existing code, with the category read from the spinner
        // position that onSaveButtonClick has checked.
        Item.update(activity,
                selectedItem.code,
                categoryArrayList.get(spItemCategory.getSelectedItemPosition()).code,
                etItemName.getText().toString(),
                "",
                Global.unformatNumber(etItemPrice.getText().toString()),
                discount,
                etItemDescription.getText().toString(),
                weight,
                online,
                curImage,
                true,
                new Item.Callback() {
                    @Override
                    public void success() {

                        // The form closes only after the item cache is refreshed, inside
                        // syncItemFromWebService.
                        syncItemFromWebService();

                    }
                    @Override
                    public void noCredential() {
                        // Logout and send page to login screen
                        Business.logout(fragmentManager);
                    }
                });
    }

    /**
     * After click "Ok" at confirm delete dialog
     * Deleting selected item
     */
    private void deleteItem() {
        // Runs only after the confirm dialog. As with update, success refreshes the cached item
        // list, and that refresh closes the screen.
        Item.delete(activity,
                selectedItem.code,
                true,
                new Item.Callback() {
                    @Override
                    public void success() {
                        syncItemFromWebService();
                    }
                    @Override
                    public void noCredential() {
                        // Logout and send page to login screen
                        Business.logout(fragmentManager);
                    }
                });
    }

    /**
     * Stores the server's full item list under SHARED_INDEX.ITEM so other screens read updated
     * data. The form closes on success and on error; it stays open only in the noCredential case,
     * which logs out.
     */
    private void syncItemFromWebService() {
        //-- Get item data from internet
        Item.select(activity,
                true,
                new Item.CallbackSelect() {
                    @Override
                    public void success(JSONArray jItem) {
                        // Save data to shared and finish page
                        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.ITEM, jItem.toString());
                        done();
                    }
                    @Override
                    public void error() {
                        // Finish page
                        done();
                    }
                    @Override
                    public void noCredential() {
                        // Logout and send page to login screen
                        Business.logout(fragmentManager);
                    }
                });
    }

    private void loadCategory() {
        //-- Get category data from internet
        Category.select(activity,
                true,
                new Category.CallbackSelect() {
                    @Override
                    public void success(JSONArray jCategory) {
                        // Clearing first means a repeat load replaces the list instead of adding
                        // to it. An entry that fails to parse is skipped, and the adapter
                        // positions still match the list because the adapter shares this list.
                        categoryArrayList.clear();
                        for (int i = 0; i < jCategory.length(); i++) {
                            try {
                                categoryArrayList.add(new Category(jCategory.getJSONObject(i)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Refresh category spinner with loaded data
                        categoryArrayAdapter.notifyDataSetChanged();
                        // Running code after getting category data
                        modeHandler();
                    }
                    @Override
                    public void error() {

                    }
                    @Override
                    public void noCredential() {
                        // Logout and send page to login screen
                        Business.logout(fragmentManager);
                    }
                });
    }

    /**
     * Sends a synthetic Back press to the activity so it pops this fragment. Back is acted on when
     * the up event follows the down event, so both are dispatched in that order.
     */
    void done() {
        activity.dispatchKeyEvent(
                new KeyEvent(
                        KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK
                )
        );
        activity.dispatchKeyEvent(
                new KeyEvent(
                        KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_BACK
                )
        );
    }

    /**
     * Activity request codes checked in onActivityResult. They are separate from the permission
     * request codes 1 and 2, which arrive in onRequestPermissionsResult.
     */
    private final int REQUEST_IMAGE_CAPTURE = 1;
    private final int PICK_IMAGE_REQUEST = 3;

    /**
     * Two forms of the same image path: a "file:" URI string for Uri.parse and MediaStore, and a
     * plain path for File operations. Both are set by createImageFile or by a gallery result.
     */
    private String currentPhotoPath = "";
    private String currentPhotoPathRaw = "";
    /**
     * True when ivPicture shows a picture that save should upload. It is set by modeHandler or
     * setImage and cleared by onPictureDeleteButtonClick.
     */
    private Boolean useImage = false;

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle image capture, nothing happens.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.i("err", ex.toString());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".provider", and it must match a
                // FileProvider declared for the app. Because EXTRA_OUTPUT is given, the camera
                // writes the full image into photoFile, and onActivityResult does not read the
                // returned intent.
                Uri uri = FileProvider.getUriForFile(
                        context,
                        context.getApplicationContext().getPackageName() + ".provider",
                        photoFile
                );
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void openFile() {
        // createImageFile also sets the path fields. For a picked image they are overwritten in
        // onActivityResult with the chosen file's path, and if file creation fails the chooser is
        // not shown.
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            Log.i("err", ex.toString());
        }
        if (photoFile != null) {

            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.setType("image/*");
            Intent pickIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setDataAndType(null, "image/*");
            // The chooser offers GET_CONTENT for any image as the main option and a MediaStore
            // ACTION_PICK as an extra initial choice. Both return a content URI in data.getData().
            Intent chooserIntent = Intent.createChooser(getContentIntent, "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
            startActivityForResult(chooserIntent, PICK_IMAGE_REQUEST);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults follows the order of the permissions requested. Case 1 is CAMERA then
        // WRITE, and case 2 is WRITE then READ. An empty result, which comes from an interrupted
        // request, is ignored.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeExternalFile = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (cameraAccepted && writeExternalFile) {
                        Global.showToast(context, "Permission granted");
                        openCamera();
                    } else {
                        Global.showToast(context, "Permission Denied");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // A rationale is shown only if the system still lets the app ask. The
                            // dialog's OK button repeats the same request with code 1. Otherwise
                            // the user sees only the denial toast.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                displayAlertMessage((dialog, which) -> requestPermissions(new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1));
                            }
                        }
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    boolean writeExternalFile = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean readExternalFile = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (writeExternalFile && readExternalFile) {
                        Global.showToast(context, "Permission granted");
                        openFile();
                    } else {
                        Global.showToast(context, "Permission Denied");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Only READ_EXTERNAL_STORAGE decides whether to offer the repeat
                            // request for the file chooser.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                                displayAlertMessage((dialog, which) -> requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE}, 2));
                            }
                        }
                    }
                }
                break;
        }
    }

    private void displayAlertMessage(DialogInterface.OnClickListener listener){
        // The negative button has no listener, so Cancel only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage("You need to allow access permission")
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful capture has already written to the file from createImageFile, so setImage
        // reads the stored path.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            setImage();
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_CANCELED){
            // A cancelled capture leaves the temporary file that createImageFile made, so it is
            // deleted. A failure is only logged.
            File file = new File(currentPhotoPathRaw);
            if (!file.delete()) {
                Log.d("debug", "onActivityResult: delete failed");
            }
        } else if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            // MediaFilePath.getPath turns the returned content URI into a file path. Both path
            // fields are then replaced before setImage decodes the file.
            File file = new File(MediaFilePath.getPath(activity.getBaseContext(), data.getData()));

            currentPhotoPath = "file:" + file.getAbsolutePath();
            currentPhotoPathRaw = file.getAbsolutePath();
            setImage();
        }
    }

    private void setImage() {
        // With no path recorded, nothing is shown and useImage keeps its value.
        if (!currentPhotoPath.equals("")) {
            try {
                Log.d("url", currentPhotoPath);
                // The orientation is computed from the file and applied with Global.rotateBitmap
                // before the bitmap is shown, so the displayed and uploaded bitmap carry that
                // rotation.
                int orientation = Global.getCameraPhotoOrientation(context, Uri.parse(currentPhotoPath), currentPhotoPathRaw);
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        activity.getContentResolver(),
                        Uri.parse(currentPhotoPath)
                );
                // useImage is set and the change and delete buttons are shown only after a bitmap
                // decodes. An IOException leaves the previous picture and state as they were.
                if (bitmap != null) {
                    bitmap = Global.rotateBitmap(bitmap, orientation);
                    String folder_main  = Environment.getExternalStorageDirectory().toString();
                    if (!new File(folder_main + Global.folderImage).mkdirs()) {
                        Log.d("debug", "onActivityResult: create folder failed");
                    }
                    ivPicture.setImageBitmap(bitmap);
                    useImage = true;
                    btnChange.setVisibility(View.VISIBLE);
                    btnDelete.setVisibility(View.VISIBLE);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File folder;
        // From Android R onward the file goes under the public Documents directory. Earlier
        // versions use the external storage root, each followed by Global.folderImage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + Global.folderImage);
        } else {
            folder = new File(Environment.getExternalStorageDirectory() + Global.folderImage);
        }
        if (!folder.exists()) {
            // A failed mkdirs is only logged. If the folder still does not exist, createTempFile
            // throws an IOException, which openCamera and openFile catch and log.
            if (!folder.mkdirs()) {
                Log.d("debug", "onActivityResult: create folder failed");
            }
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                folder      /* directory */
        );
        // Remember the file path as URI and as raw path
        currentPhotoPath = "file:" + image.getAbsolutePath();
        currentPhotoPathRaw = image.getAbsolutePath();
        return image;
    }

    private void onBackButtonClick(View view) {
        // Closes the form the same way done() does, with a Back key down followed by a key up.
        // requireNonNull fails fast if the activity was never cached.
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

}
