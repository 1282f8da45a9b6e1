/*
 * Shows the online store dashboard for the logged-in business and routes its buttons to other
 * screens and dialogs. onAttach caches the context, activity and fragment manager, and
 * onViewCreated binds the views and their click handlers. Each onResume calls refresh, which loads
 * store data through BusinessOnline.select and fills the counters, the status and the store links;
 * the settings and order buttons stay disabled until that load succeeds. Several handlers share
 * state: businessOnline stays null until the first successful load, featureOnline gates
 * navigation, and tvStoreUrl's text is the store link. Tapping the image checks storage
 * permissions, opens an image chooser, uploads the chosen bitmap and then refreshes.
 */
package fragment.online;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.BusinessOnline;
import api.Subscribe;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import dialog.CongratulationDialog;
import dialog.FeeOnlineDialog;
import dialog.QrisDialog;
import dialog.QuestionDialog;
import dialog.SubscribeDialog;
import dialog.TableDialog;

import fragment.SubscriptionListFragment;
import fragment.master.MasterLinkFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.MediaFilePath;
import id.alrotix.crm.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineFragment extends Fragment {

    Activity activity;
    private FragmentManager fragmentManager;
    private Context context;
    private BusinessOnline businessOnline;
    private ImageView image;
    private TextView tvSubscribe, tvItemList, tvStoreSetting, tvOrder, tvStatistic, tvBusinessName, tvOrderQty, tvOrderCashQty, tvSmartlink;
    private Button btnCopyLink;
    private TextView tvStatus, tvStoreUrl;
    private RelativeLayout wrapperStatus;
    private LinearLayout btnStoreSetting, btnOrder;

    /**
     * Set true when the stored user profile parses in onViewCreated and again on each successful
     * refresh, and never reset to false. The item, order and settings handlers therefore only
     * refuse to act when the profile JSON failed and no refresh has succeeded yet.
     */
    private Boolean featureOnline = false;
    /**
     * Doubles as a permission request code in onRequestPermissionsResult, where it expects camera
     * and write-storage results in that order.
     */
    private final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Request code that openFile uses for the image chooser; onActivityResult matches on it to
     * read the picked image.
     */
    private final int PICK_IMAGE_REQUEST = 3;
    /**
     * currentPhotoPath is a "file:" URI string and currentPhotoPathRaw is the plain filesystem
     * path of the same file. createImageFile sets both, and onActivityResult overwrites both with
     * the picked image. An empty currentPhotoPath makes setImage do nothing.
     */
    private String currentPhotoPath = "", currentPhotoPathRaw = "";
    private Boolean useImage = false;
    /**
     * goAdd is forwarded to OnlineItemFragment. It only becomes true through the congratulation
     * dialog and is cleared on every onResume.
     */
    private Boolean first = false, goAdd = false;

    /**
     * Constructor with no arguments, which is the one the framework uses when it recreates the
     * fragment, so first stays false and the congratulation dialog is not shown again.
     */
    public OnlineFragment(){
    }

    /**
     * Passing true makes onViewCreated show the congratulation dialog once for this instance.
     */
    public OnlineFragment(Boolean first){
        this.first = first;
    }

    /**
     * Runs before onViewCreated, so the handlers can rely on context, activity and
     * fragmentManager. requireNonNull throws if there is no host activity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
        this.activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Closes any keyboard left open by the previous screen.
        Global.hideKeyboard(activity);

        image = view.findViewById(R.id.image);
        ImageView camera = view.findViewById(R.id.camera);
        ImageView table = view.findViewById(R.id.ivTable);
        Button back = view.findViewById(R.id.bt_back);
        LinearLayout btnItemList = view.findViewById(R.id.btnItemList);
        btnStoreSetting = view.findViewById(R.id.btnStoreSetting);
        btnOrder = view.findViewById(R.id.btnOrder);
        LinearLayout btnOrderCash = view.findViewById(R.id.btnOrderCash);
        LinearLayout btnStatistic = view.findViewById(R.id.btnStatistic);
        LinearLayout btnLink = view.findViewById(R.id.btnLink);
        ImageView whatsapp = view.findViewById(R.id.ivWhatsapp);
        ImageView qrcode = view.findViewById(R.id.ivQrcode);
        TextView tvFee = view.findViewById(R.id.tvFee);
        ImageView sync = view.findViewById(R.id.ivSync);

        tvSubscribe = view.findViewById(R.id.tvSubscribe);
        tvItemList = view.findViewById(R.id.tvItemList);
        tvStoreSetting = view.findViewById(R.id.tvStoreSetting);
        tvOrder = view.findViewById(R.id.tvOrder);
        tvStatistic = view.findViewById(R.id.tvStatistic);
        tvBusinessName = view.findViewById(R.id.tvBusinessName);
        tvOrderQty = view.findViewById(R.id.tvOrderQty);
        tvOrderCashQty = view.findViewById(R.id.tvOrderCashQty);
        tvSmartlink = view.findViewById(R.id.tvSmartlink);
        btnCopyLink = view.findViewById(R.id.btnCopyLink);

        wrapperStatus = view.findViewById(R.id.wrapperStatus);
        tvStatus = view.findViewById(R.id.status);
        tvStoreUrl = view.findViewById(R.id.date);

        // The store image and the camera icon share one handler, so tapping either one starts the
        // same permission check and image pick.
        image.setOnClickListener(this::onImageButtonClick);
        camera.setOnClickListener(this::onImageButtonClick);
        back.setOnClickListener(this::onBackButtonClick);
        btnOrder.setOnClickListener(this::onOrderButtonClick);
        btnOrderCash.setOnClickListener(this::onOrderCashButtonClick);
        btnItemList.setOnClickListener(this::onItemButtonClick);
        btnStoreSetting.setOnClickListener(this::onSettingButtonClick);
        btnLink.setOnClickListener(this::onLinkButtonClick);
        tvStatus.setOnClickListener(this::onStatusButtonClick);
        tvStoreUrl.setOnClickListener(this::onUrlButtonClick);
        whatsapp.setOnClickListener(this::onWhatsappButtonClick);
        qrcode.setOnClickListener(this::onQrcodeButtonClick);
        table.setOnClickListener(this::onTableButtonClick);
        tvFee.setOnClickListener(this::onFeeButtonClick);
        sync.setOnClickListener(this::onRefresh);
        btnCopyLink.setOnClickListener(this::onCopyLinkClick);

        // The user profile JSON comes from shared preferences with "" as the default. An empty or
        // broken value throws JSONException, which leaves the business name blank and
        // featureOnline false.
        try {
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            tvBusinessName.setText(business.businessName);
            featureOnline = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // first is cleared before the dialog is shown, so onViewCreated running again for this
        // instance skips it. If the dialog answers true, goAdd is set and then a click is
        // simulated on the item list. That click goes through because the same profile parse above
        // already set featureOnline.
        if (first){
            try {
                first = false;
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                final CongratulationDialog dialog = new CongratulationDialog(activity, "https://tokoku.example/"+business.businessCode);
                dialog.setDialogResult(result -> {
                    if (result){
                        goAdd = true;
                        btnItemList.performClick();
                    }
                });
                // The congratulation dialog can't be dismissed with back or an outside tap; it
                // closes only through its own result.
                dialog.setCancelable(false);
                dialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // tvFee stays hidden, and a GONE view receives no taps, so onFeeButtonClick cannot fire
        // from the screen.
        tvFee.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing goAdd here means that coming back from the item screen and tapping the item
        // list again opens it normally instead of in add mode.
        goAdd = false;

        // A disabled view ignores taps, so these two buttons stay inert until refresh succeeds and
        // re-enables them. If the load fails they remain disabled.
        btnStoreSetting.setEnabled(false);
        btnOrder.setEnabled(false);

        refresh(false);
    }

    /**
     * Called by onResume with showLoading false for a quiet reload, and with true from the sync
     * icon, after a QRIS payment and after an image upload. The error callback is empty, so a
     * failed load leaves the screen as it was.
     */
    void refresh(Boolean showLoading){
        BusinessOnline.select(activity, showLoading, new BusinessOnline.CallbackSelect() {
            @Override
            public void success(BusinessOnline business) {
                businessOnline = business;

                // Shows the ic_profile placeholder until Picasso has loaded the server image into
                // the view.
                Picasso.with(context).load(businessOnline.image).placeholder(R.drawable.ic_profile).into(image);

                featureOnline = true;
                tvSubscribe.setText(context.getString(R.string.extend));
                tvStoreSetting.setTextColor(context.getResources().getColor(R.color.colorBlack));
                tvOrder.setTextColor(context.getResources().getColor(R.color.colorBlack));
                tvStatistic.setTextColor(context.getResources().getColor(R.color.colorBlack));
                btnStoreSetting.setEnabled(true);
                btnOrder.setEnabled(true);
                tvOrderQty.setText(Global.delimeter(businessOnline.countOrder));
                tvOrderCashQty.setText(Global.delimeter(businessOnline.countCash));

                tvItemList.setText("Produk aktif: " + Global.delimeter(businessOnline.countItem));

                // No payment account yet: offer activation
                if (businessOnline.xendit.equals("")){
                    tvStatus.setText("Aktivasi Sekarang");
                    tvStatus.setTextColor(context.getResources().getColor(R.color.colorRed));
                    // The underline marks the text as tappable; onStatusButtonClick only acts
                    // while xendit is empty.
                    tvStatus.setPaintFlags(tvStatus.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }else{
                    tvStatus.setText("LIVE");
                    tvStatus.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                }

                // tvStoreUrl (view id "date") holds the store URL. The QR, table, WhatsApp and
                // URL handlers all read the link from its text, and they treat "" as "not loaded
                // yet".
                tvStoreUrl.setPaintFlags(tvStoreUrl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tvStoreUrl.setVisibility(View.VISIBLE);

                try{
                    Business user = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                    // Built from the stored user profile rather than from businessOnline. If the
                    // profile JSON fails to parse, tvStoreUrl stays visible with its previous text.
                    tvStoreUrl.setText("https://tokoku.example/"+user.businessCode);
                    tvSmartlink.setText("https://tokoku.example/"+user.businessCode+"/link");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error() {

            }
        });
    }

    private void onRefresh(View view){
        refresh(true);
    }

    /**
     * Does nothing until refresh has filled tvStoreUrl. Otherwise it opens the QR screen with the
     * store URL under the "link" key.
     */
    private void onQrcodeButtonClick(View view){
        if (!tvStoreUrl.getText().toString().equals("")){
            OnlineQrcodeFragment fragment = new OnlineQrcodeFragment();
            Bundle bundle = new Bundle();
            bundle.putString("link", tvStoreUrl.getText().toString());
            fragment.setArguments(bundle);

            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "OnlineQrcodeFragment");
        }
    }

    /**
     * The table name is URL-encoded and appended after "/dine/". For example, table "A 1" gives
     * the store URL followed by "/dine/A%201", and that link is shown as a QR code. Cancelling the
     * dialog (select false) does nothing.
     */
    private void onTableButtonClick(View view){
        if (!tvStoreUrl.getText().toString().equals("")){
            TableDialog dialog = new TableDialog(activity);
            dialog.setDialogResult((select, text) -> {
                if (select){
                    OnlineQrcodeFragment fragment = new OnlineQrcodeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("link", tvStoreUrl.getText().toString()+"/dine/"+Uri.encode(text));
                    fragment.setArguments(bundle);

                    Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "OnlineQrcodeFragment");
                }
            });
            dialog.show();
        }
    }

    /**
     * tvSmartlink is only filled after a successful refresh, so the copy does nothing before that.
     */
    private void onCopyLinkClick(View view){
        if (!tvSmartlink.getText().toString().equals("")){
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied text", tvSmartlink.getText().toString());
            clipboard.setPrimaryClip(clip);
            Global.showSnackbar(view, "Smartlink copied to clipboard");
        }
    }

    // Simulates a full back key press
    private void onBackButtonClick(View view){
        // Sends ACTION_DOWN and then ACTION_UP, because back handling acts on the complete pair
        // rather than on the down event alone.
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onStatusButtonClick(View view){
        // businessOnline is only set by a successful refresh; a tap on the status before that
        // does nothing.
        if (businessOnline == null) return;
        if (businessOnline.xendit.equals("")){
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                // Accounts expiring within 7 days must upgrade before activation
                if (Integer.valueOf(Global.getInterval(business.dateExpired, Global.DATETIME_DATE_DATABASE)) <= 7){
                    final QuestionDialog dialog = new QuestionDialog(activity, "Peringatan", "Upgrade akun anda untuk melakukan aktivasi pembayaran online", "Upgrade", context.getString(R.string.cancel));
                    dialog.setDialogResult(result -> {
                        if (result){
                            final SubscribeDialog dialogSubscribe = new SubscribeDialog(activity);
                            dialogSubscribe.setDialogResult((type, value1, value2) -> {
                                // Type 1 from SubscribeDialog opens the subscription list. Type 2
                                // starts a QRIS payment, with value1 and value2 passed on as
                                // strings. Any other type does nothing.
                                if (type == 1){
                                    Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new SubscriptionListFragment(), "SubscriptionListFragment");
                                }else if (type == 2){
                                    Subscribe.insertQris(activity, String.valueOf(value1), String.valueOf(value2), true, new Subscribe.Callback() {
                                        @Override
                                        public void success(String externalId, String url) {
                                            // Only a result of 1 from the payment dialog reloads
                                            // the store, so the status can change to LIVE without
                                            // leaving the screen.
                                            final QrisDialog dialogPayment = new QrisDialog(activity, externalId, url, "", "", false, 1);
                                            dialogPayment.setDialogResult(result -> {
                                                if (result == 1){
                                                    refresh(true);
                                                }
                                            });
                                            dialogPayment.show();
                                        }

                                        @Override
                                        public void noCredential() {

                                        }
                                    });
                                }
                            });
                            dialogSubscribe.show();
                        }
                    });
                    dialog.show();
                }else{
                    // Confirming here opens a WhatsApp chat with the admin number taken from the
                    // profile; cancelling does nothing.
                    final QuestionDialog dialog = new QuestionDialog(activity, "", "Validasi Toko Online-mu ?", "Ok", context.getString(R.string.cancel));
                    dialog.setDialogResult(result -> {
                        if (result){
                            // The name fields are URL-encoded, so "&", "#" or "%" in them keep the
                            // message whole; the %0A line breaks are written pre-encoded.
                            Global.openUrlInChromeCustomTab(activity , context, "https://api.whatsapp.com/send?phone=" + business.alrotixAdmin + "&text=Hello Admin Tokoku! %0A%0ANama: " + Uri.encode(business.name) + "%0ABisnis: " + Uri.encode(business.businessName) + "%0A%0ASaya hendak melakukan aktivasi toko online, tolong dibantu ya.");
                        }
                    });
                    dialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void onUrlButtonClick(View view){
        // Opens whatever text tvStoreUrl currently holds, which after a successful refresh is the
        // store URL built from the business code.
        Global.openUrlInChromeCustomTab(activity, context, tvStoreUrl.getText().toString());
    }

    private void onWhatsappButtonClick(View view){
        // The whole message goes through one Uri.encode call, so the spaces, ":" and "/" inside
        // the business name and the store URL are escaped; "Yuk check" becomes "Yuk%20check".
        Global.openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=&text=" + Uri.encode("Yuk check Toko Online " + tvBusinessName.getText().toString() + " di " + tvStoreUrl.getText().toString()));
    }

    private void onFeeButtonClick(View view){
        // businessOnline is passed as it stands, and the dialog's result callback is empty.
        FeeOnlineDialog dialog = new FeeOnlineDialog(activity, businessOnline);
        dialog.setDialogResult(() -> {

        });
        dialog.show();
    }

    /**
     * The button is disabled until refresh succeeds, so a tap here finds businessOnline set. It is
     * sent to the settings screen as Gson JSON under the "instance" key.
     */
    private void onSettingButtonClick(View view){
        if (featureOnline){
            OnlineSettingFragment fragment = new OnlineSettingFragment();
            Bundle bundle = new Bundle();
            bundle.putString("instance", new Gson().toJson(businessOnline));
            fragment.setArguments(bundle);

            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "OnlineSetting");
        }
    }

    /**
     * Opens the new online orders list; its count is tvOrderQty.
     */
    private void onOrderButtonClick(View view){
        if (featureOnline){
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new OnlineTransactionNewFragment(), "OnlineTransactionNew");
        }
    }

    /**
     * Opens the pending cash orders list; its count is tvOrderCashQty.
     */
    private void onOrderCashButtonClick(View view){
        if (featureOnline){
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new OnlineTransactionPendingFragment(), "OnlineTransactionPendingFragment");
        }
    }

    /**
     * Needs both a loaded businessOnline and featureOnline. The link page receives the store image
     * URL and its background and text colours.
     */
    private void onLinkButtonClick(View view){
        if (businessOnline != null){
            if (featureOnline){
                MasterLinkFragment fragment = new MasterLinkFragment();
                Bundle bundle = new Bundle();
                bundle.putString("image", businessOnline.image);
                bundle.putString("color_background", businessOnline.colorBackground);
                bundle.putString("color_text", businessOnline.colorText);
                fragment.setArguments(bundle);

                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, fragment, "MasterLinkFragment");
            }
        }
    }

    /**
     * From API level M, both storage permissions must be granted at runtime. If they are not, the
     * request uses code 2 and case 2 of onRequestPermissionsResult calls openFile once both are
     * granted. Below M, permissions are granted at install time, so the file opens directly.
     */
    private void onImageButtonClick(View view){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                openFile();
            }else{
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            }
        }else{
            openFile();
        }
    }

    /**
     * goAdd is true only when this click comes from the congratulation dialog, which tells
     * OnlineItemFragment to start in add mode.
     */
    private void onItemButtonClick(View view){
        if (featureOnline){
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new OnlineItemFragment(goAdd), "OnlineItem");
        }
    }

    /**
     * The temp file is created first, and this also sets both photo path fields. If creating it
     * throws, the error is logged and no chooser appears. The chooser offers a GET_CONTENT image
     * picker, with the gallery ACTION_PICK intent added as an extra choice. Its result comes back
     * under PICK_IMAGE_REQUEST.
     */
    private void openFile(){
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            Log.i("err", e.toString());
        }

        if (photoFile != null) {
            Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
            pickPhoto.setType("image/*");

            Intent takePictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            takePictureIntent.setDataAndType(null,"image/*");

            Intent chooserIntent = Intent.createChooser(pickPhoto, "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Intent[] { takePictureIntent});

            startActivityForResult(chooserIntent, PICK_IMAGE_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults follows the order of the permission array in the matching
        // requestPermissions call. An empty array, which is returned when the request was
        // interrupted, is ignored.
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if(grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeExternalFileAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if(cameraAccepted && writeExternalFileAccepted) {
                        Global.showToast(context, "Permission granted");
                    }else {
                        Global.showToast(context, "Permission Denied");
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Asks again only if Android reports that a rationale should be shown,
                            // so nothing is re-requested once the user has chosen not to be asked
                            // again.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                displayAlertMessage((dialog, which) -> requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_IMAGE_CAPTURE));
                            }
                        }
                    }
                }
                break;
            // Answers the request from onImageButtonClick: index 0 is write storage and index 1 is
            // read storage. Only when both are granted does it go on to openFile.
            case 2:
                if(grantResults.length > 0) {
                    boolean writeAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean readAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if(writeAccepted && readAccepted) {
                        Global.showToast(context, "Permission granted");
                        openFile();
                    }else {
                        Global.showToast(context, "Permission Denied");
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                displayAlertMessage((dialog, which) -> requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2));
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * OK runs the given listener, which repeats the permission request. Cancel just closes the
     * dialog.
     */
    private void displayAlertMessage(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage("You need to allow access permission")
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * A cancelled capture deletes the file at currentPhotoPathRaw. A successful pick turns the
     * returned content Uri into a file path with MediaFilePath.getPath and replaces both path
     * fields, so the temp file from openFile is not used. A cancelled pick, or a result with no
     * data or Uri, changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            setImage();
        }else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_CANCELED) {
            File file = new File(currentPhotoPathRaw);
            boolean deleted = file.delete();
            if (!deleted){
                Log.d("debug", "onActivityResult: delete failed");
            }
        }else if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK){
            if (data != null) {
                if (data.getData() != null) {
                    File file = new File(MediaFilePath.getPath(activity.getBaseContext(), data.getData()));
                    currentPhotoPath = "file:" + file.getAbsolutePath();
                    currentPhotoPathRaw = file.getAbsolutePath();
                    setImage();
                }
            }
        }
    }

    /**
     * Reads the EXIF orientation, loads the full bitmap, rotates it to upright, shows it and
     * uploads it. The upload re-encodes the bitmap now held by the ImageView rather than the
     * source file. A successful upload calls refresh(true), which then loads the server copy
     * through Picasso.
     */
    private void setImage() {
        try {
            if (!currentPhotoPath.equals("")){
                Log.d("url", currentPhotoPath);
                int orientation = Global.getCameraPhotoOrientation(context, Uri.parse(currentPhotoPath), currentPhotoPathRaw);
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse(currentPhotoPath));

                if (bitmap != null){
                    Bitmap b = Global.rotateBitmap(bitmap, orientation);

                    String dir = Environment.getExternalStorageDirectory().toString();
                    File dirImage = new File(dir + Global.folderImage);
                    // mkdirs also returns false when the folder already exists, so this log line
                    // also appears in the normal case.
                    boolean success = dirImage.mkdirs();
                    if (!success){
                        Log.d("debug", "onActivityResult: create folder failed");
                    }

                    image.setImageBitmap(b);
                    useImage = true;

                    String stringImage = Global.getStringImage(((BitmapDrawable)image.getDrawable()).getBitmap());

                    BusinessOnline.image(activity, stringImage, new BusinessOnline.Callback() {
                        @Override
                        public void success() {
                            refresh(true);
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
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name has the form "JPEG_yyyyMMdd_HHmmss_", and createTempFile appends random digits and
     * ".png". Locale.US keeps the digits in ASCII on every device. From API level R the folder
     * sits under the public Documents directory; earlier versions use the external storage root.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + Global.folderImage);
        }else{
            storageDir = new File(Environment.getExternalStorageDirectory() + Global.folderImage);
        }

        if (!storageDir.exists()) {
            boolean success = storageDir.mkdirs();
            if (!success){
                Log.d("debug", "onActivityResult: create folder failed");
            }
        }

        File image = File.createTempFile(imageFileName,  ".png", storageDir);

        // Both path fields are set as a side effect here, so callers do not read them from the
        // returned file.
        currentPhotoPath = "file:" + image.getAbsolutePath();
        currentPhotoPathRaw = image.getAbsolutePath();
        return image;
    }
}
