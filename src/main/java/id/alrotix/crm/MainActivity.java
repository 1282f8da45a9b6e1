/*
 * Runs the main screen: a navigation drawer around one fragment container, whose content is
 * swapped through Global.ReplaceFragment by drawer menu picks, dialog results, notification
 * intents and activity results. onCreate fills static fields (context, activity, fragmentManager,
 * drawer and header views, the two Bluetooth lists) that the static methods initHeaderView,
 * initBluetoothDevice and startNotifications read, so onCreate must run before any of them. The
 * drawer header and several menu actions read the business profile from the user JSON kept in
 * shared preferences. Each resume reconnects the stored printers over Bluetooth and shows or hides
 * a warning that notifications are off.
 */
package id.alrotix.crm;

import adapter.PrinterAdapter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.Subscribe;
import api.Support;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import dialog.BusinessCodeDialog;
import dialog.DataDialog;
import dialog.LanguageDialog;
import dialog.NotificationDialog;
import dialog.QrisDialog;
import dialog.QuestionDialog;
import dialog.ReportDialog;
import dialog.SettingDialog;
import dialog.SubscribeDialog;
import dialog.SupportDialog;

import fragment.BaseFragment;
import fragment.DashboardFragment;
import fragment.PrinterFragment;
import fragment.ProfileFragment;
import fragment.SubscriptionListFragment;
import fragment.UserFragment;
import fragment.master.MasterBroadcastFragment;
import fragment.master.MasterCategoryFragment;
import fragment.master.MasterCustomerFragment;
import fragment.master.MasterItemFragment;
import fragment.master.MasterPaymentFragment;
import fragment.master.MasterPromoFragment;
import fragment.master.MasterUserFragment;
import fragment.online.OnlineFragment;
import fragment.report.ReportProductFragment;
import fragment.report.ReportPromo;
import fragment.report.ReportQris;
import fragment.report.ReportStatement;
import fragment.report.ReportTransactionFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set to this instance in onCreate; the static methods and lambdas use it to open dialogs,
     * start activities and build Intents, because they have no instance of their own.
     */
    static Activity activity;
    public static DrawerLayout drawerLayout;
    /**
     * Connected printer sockets, created empty in onCreate and emptied and refilled by
     * initBluetoothDevice on every reconnect; entries are added only from the worker threads,
     * after a successful connect.
     */
    public static ArrayList<BluetoothSocket> bluetoothSockets;
    /**
     * Printer addresses kept side by side with bluetoothSockets, so one index picks the same
     * printer in both lists; created in onCreate, which must run before initBluetoothDevice clears
     * it.
     */
    public static ArrayList<String> bluetoothAddresses;
    public static NavigationView navigationView;
    public Boolean status;
    /** Set when the user declines the Bluetooth-enable request, so the resume after it does not ask again. */
    private boolean bluetoothDeclined = false;
    /**
     * Static copy of this activity as a Context, set in onCreate; initHeaderView uses it for
     * Picasso, resources and strings, and onResume uses it to query notification status.
     */
    private static Context context;
    /**
     * Support fragment manager saved in onCreate so that the static header lambdas and other
     * callbacks can replace the fragment in R.id.fragment_container.
     */
    private static FragmentManager fragmentManager;
    public static LinearLayout clNavHeader;
    public static ImageView ivProfile;
    /**
     * Bitmap of the business logo, stored once Picasso has loaded it into ivProfile; it stays null
     * until a load succeeds.
     */
    public static Bitmap icon;
    /**
     * Header banner shown while app notifications are disabled; initHeaderView looks it up, and
     * onResume dereferences it, so the header has to be initialised before the first resume.
     */
    public static RelativeLayout wrapperNotificationStatus;
    /**
     * Refreshed from the system on every resume; it decides whether the notification banner shows.
     */
    public static boolean areNotificationsEnabled;
    private View headerView;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        String dataNotifications = intent.getStringExtra("dataNotifications");

        // Calling equals on the literal keeps a missing extra (null) from throwing; it simply
        // matches no branch.
        if ("broadcast".equals(dataNotifications)) {
            Log.d("TAG", "onNewIntent: " + dataNotifications);
            Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new MasterBroadcastFragment(), "Broadcast");
        } else if ("category".equals(dataNotifications)) {
            Log.d("TAG", "onNewIntent: " + dataNotifications);
            Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new MasterCategoryFragment(), "CrudCategory");
        } else if ("onlineorder".equals(dataNotifications)) {
            Log.d("TAG", "onNewIntent: " + dataNotifications);
            // Uses the static fragmentManager saved in onCreate, which is this activity's support
            // fragment manager, so the result matches the branches above.
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new OnlineFragment(), "Online");
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        new Global(this);

        Global.AddFragment(getSupportFragmentManager(), R.id.fragment_container, new UserFragment());

        // Appending "" turns a missing extra into the text "null" so the log call gets a non-null
        // string.
        Log.d("NotificationMessage", getIntent().getStringExtra("NotificationMessage") + "");

        bluetoothSockets = new ArrayList<>();
        bluetoothAddresses = new ArrayList<>();
        drawerLayout = findViewById(R.id.dl_activity_main);
        navigationView = findViewById(R.id.nv_side_menu);
        fragmentManager = getSupportFragmentManager();
        // context and activity are static but assigned through this; initHeaderView, called below,
        // already needs context for Picasso and getString.
        this.context = this;
        this.activity = this;
        // initHeaderView only works when this header view was found; when it is null the method
        // does nothing.
        clNavHeader = findViewById(R.id.cl_nav_header);

        ImageView ivLogo = findViewById(R.id.iv_profile);
        // Clearing the tint list makes the menu show each icon in its own colours instead of
        // tinting it with one colour.
        navigationView.setItemIconTintList(null);
        navigationView.getMenu().findItem(R.id.menu_dashboard).setIcon(R.drawable.ic_dashboard);
        navigationView.getMenu().findItem(R.id.menu_data).setIcon(R.drawable.ic_data);
        navigationView.getMenu().findItem(R.id.menu_report).setIcon(R.drawable.ic_report);
        navigationView.getMenu().findItem(R.id.menu_online_order).setIcon(R.drawable.ic_online);
        navigationView.getMenu().findItem(R.id.menu_qris).setIcon(R.drawable.qris);
        navigationView.getMenu().findItem(R.id.menu_broadcast).setIcon(R.drawable.ic_broadcast);
        navigationView.getMenu().findItem(R.id.menu_setting).setIcon(R.drawable.ic_setting);
        navigationView.getMenu().findItem(R.id.menu_user_choose).setIcon(R.drawable.ic_user);
        navigationView.getMenu().findItem(R.id.menu_subscription).setIcon(R.drawable.rating);
        navigationView.getMenu().findItem(R.id.menu_support).setIcon(R.drawable.ic_whatsapp);
        navigationView.getMenu().findItem(R.id.menu_logout).setIcon(R.drawable.ic_logout);




        navigationView.setNavigationItemSelectedListener(this);

        initHeaderView();

        // Shows the bundled logo, circle-cropped with a cross-fade, in the iv_profile view; when
        // the business has a logo URL, initHeaderView loads that into the same view id through
        // Picasso.
        Glide
                .with(this)
                .load(getResources().getDrawable(R.drawable.splash_ic_logo))
                .fitCenter()
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.circleCropTransform())
                .into(ivLogo);
    }

    /**
     * Fills the drawer header from the stored user JSON: logo, shortened business name, user name,
     * shop URL and the click handlers for the online shop row and the notification banner. It runs
     * from onCreate and again after a business code is set; a JSONException skips all setup,
     * listeners included.
     */
    public static void initHeaderView() {
        if (clNavHeader != null) {
            ivProfile = clNavHeader.findViewById(R.id.iv_profile);
            TextView tvName = clNavHeader.findViewById(R.id.tv_name);
            TextView tvDescription = clNavHeader.findViewById(R.id.tv_description);
            TextView tvUrl = clNavHeader.findViewById(R.id.tvUrl);
            RelativeLayout rlOnline = clNavHeader.findViewById(R.id.rlOnline);
            wrapperNotificationStatus = clNavHeader.findViewById(R.id.wrapperNotificationStatus);

            try {
                // The "{}" default lets a missing user parse as an empty object, so the Business
                // built from it is not read from an absent value.
                JSONObject user = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "{}"));
                Business business = new Business(user);

                Log.d("LOGO", "initHeaderView: " + business.logo);

                // Logo loads skip both Picasso's memory cache and the network cache, so a new
                // image at the same URL shows up on every header refresh.
                if (!business.logo.equals("")) {
                    Picasso.with(context).load(business.logo).placeholder(R.drawable.splash_ic_logo).memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE).into(ivProfile, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The loaded drawable is read back as a bitmap, kept in icon, and
                            // redrawn as a circle; for a 300x200 bitmap the corner radius becomes
                            // max(300,200)/2 = 150.
                            Bitmap imageBitmap = ((BitmapDrawable) ivProfile.getDrawable()).getBitmap();
                            icon = imageBitmap;
                            RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), imageBitmap);
                            imageDrawable.setCircular(true);
                            imageDrawable.setCornerRadius(Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.0f);
                            ivProfile.setImageDrawable(imageDrawable);
                        }

                        @Override
                        public void onError() {

                        }
                    });

                }

                // Names longer than 25 characters are cut to their first 15 plus "...", so a
                // 30-character name shows as 18 characters, while a 20-character name is shown
                // whole.
                tvName.setText(business.businessName.length() > 25 ? business.businessName.substring(0, 15) + "..." : business.businessName);
                tvDescription.setText(context.getString(R.string.user) + ": " + business.name);

                // The shop URL is written only when a business code exists; otherwise the text
                // view keeps whatever it already held.
                if (!business.businessCode.equals("")) {
                    tvUrl.setText("https://shop.example/" + business.businessCode);
                }

                // The user JSON is read again at click time rather than reusing business above, so
                // a business code saved after the header was built is seen; with no stored user,
                // the "" default throws, it is caught and only the drawer closes.
                rlOnline.setOnClickListener(view -> {
                    try {
                        JSONObject userData = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""));
                        Business business1 = new Business(userData);

                        if (business1.businessCode.equals("")) {
                            // With no business code the user must set one first; on success the
                            // header is rebuilt to show the new URL and the online shop opens. The
                            // drawer closes right after the dialog is shown, without waiting for
                            // its result.
                            BusinessCodeDialog dialog = new BusinessCodeDialog(activity);
                            dialog.setDialogResult(result -> {
                                if (result) {
                                    initHeaderView();
                                    Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new OnlineFragment(), "Online");
                                }
                            });
                            dialog.show();
                        } else {
                            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new OnlineFragment(), "Online");
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    drawerLayout.closeDrawer(GravityCompat.START);
                });

                // A positive answer in the notification dialog sends the user to the system
                // notification settings for this app.
                wrapperNotificationStatus.setOnClickListener(view -> {
                    NotificationDialog dialog = new NotificationDialog(activity);
                    dialog.setDialogResult(result -> {
                        if (result == true) {
                            startNotifications();
                        }
                    });
                    dialog.show();
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onBackPressed() {
        boolean handled = false;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Object f : fragments) {
            if (f instanceof BaseFragment) {
                handled = ((BaseFragment) f).onBackPressed();
                if (handled)
                    break;
            }
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    /**
     * Drops all current printer connections and reconnects to each printer address stored in
     * shared preferences. It runs on every resume, but the one right after a declined
     * Bluetooth-enable request, and again after that request is granted.
     */
    public static void initBluetoothDevice(Activity activity) {
        Log.d("RUN", "initBluetoothDevice: ");

        // Each socket's input stream, output stream and socket are closed in that order; an
        // IOException skips the remaining closes for that socket, but the loop still moves on to
        // the next socket.
        if (bluetoothSockets != null) {
            for (int i = 0; i < bluetoothSockets.size(); i++) {
                try {
                    bluetoothSockets.get(i).getInputStream().close();
                    bluetoothSockets.get(i).getOutputStream().close();
                    bluetoothSockets.get(i).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // Both lists are emptied together before reconnecting, so no stale socket or address is
        // left from the previous run.
        bluetoothAddresses.clear();
        bluetoothSockets.clear();

        // The stored value is a JSON object whose "data" array holds one object per printer, with
        // the address under the key PrinterAdapter.address; an empty value means no printers and
        // nothing is connected.
        String stringObjPrinter = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PRINTER, "");
        if (!stringObjPrinter.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(stringObjPrinter);
                JSONArray jsonArrayPrinters = jsonObject.getJSONArray("data");

                for (int i = 0; i < jsonArrayPrinters.length(); i++) {
                    String address = jsonArrayPrinters.getJSONObject(i).getString(PrinterAdapter.address);
                    // Each printer gets its own thread, since connect() blocks until the link is
                    // made or fails and must not run on the main thread.
                    Thread thread = new Thread(() -> {
                        try {
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                            // An ongoing device discovery is cancelled first, as discovery
                            // competes with the connection attempt for the radio.
                            if (bluetoothAdapter.isDiscovering()) {
                                bluetoothAdapter.cancelDiscovery();
                            }

                            // When Bluetooth is off, the user is asked to turn it on with request
                            // code 1; onActivityResult answers a granted request by running this
                            // whole method again.
                            if (!bluetoothAdapter.isEnabled()) {
                                Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                activity.startActivityForResult(enableAdapter, 1);
                            } else {
                                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
                                Print.createBond(bluetoothDevice);

                                // Fall back to the serial port profile UUID when the device reports none
                                UUID uuid = bluetoothDevice.getUuids() == null ?
                                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                                        : bluetoothDevice.getUuids()[0].getUuid();

                                BluetoothSocket bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                                bluetoothSocket.connect();
                                // Sockets and addresses are appended in the same step only after
                                // connect() succeeds, one thread at a time, so index i in both lists
                                // refers to the same printer; a failed connect adds to neither list.
                                synchronized (bluetoothSockets) {
                                    bluetoothSockets.add(bluetoothSocket);
                                    bluetoothAddresses.add(address);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    // Each thread is started 2000 ms after this call through the main looper, so
                    // all printers begin connecting at about the same time, two seconds later.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(thread::start, 2000);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resume that follows a declined Bluetooth request does not ask again.
        if (!bluetoothDeclined) initBluetoothDevice(this);
        // The flag is cleared here, so only the single resume after a declined request is skipped
        // and later resumes reconnect again.
        bluetoothDeclined = false;

        // The system is asked on every resume, so returning from the notification settings updates
        // the banner right away.
        areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        Log.d("TAG", "STATUS NOTIF " + areNotificationsEnabled);

        if (areNotificationsEnabled == true) {
            wrapperNotificationStatus.setVisibility(View.GONE);
        } else {
            wrapperNotificationStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int mRequestCode, int mResultCode,
                                 Intent mDataIntent) {
        // A result code other than 1 or 100 is passed to the superclass only.
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

        // Code 1 is the Bluetooth-enable request from initBluetoothDevice: once granted the
        // printers connect, and a declined one is not asked again at once. Code 100 leads to the
        // online order screen.
        if (mRequestCode == 1) {
            if (mResultCode == RESULT_OK) initBluetoothDevice(this);
            else bluetoothDeclined = true;
        } else if (mRequestCode == 100) {
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new OnlineFragment(), "Online");
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == R.id.menu_dashboard) {
            Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new DashboardFragment(), "Dashboard");
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (item.getItemId() == R.id.menu_data) {
            DataDialog dialog = new DataDialog(this);
            // The picked category is matched against localized string resources, so the dialog
            // must return exactly those resource strings; the drawer closes only once a positive
            // result arrives.
            dialog.setDialogResult((result, category) -> {
                if (result) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    if (category.equals(getString(R.string.category))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new MasterCategoryFragment(), "CrudCategory");
                    } else if (category.equals(getString(R.string.product))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new MasterItemFragment(), "CrudItem");
                    } else if (category.equals(getString(R.string.paymentmethod))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new MasterPaymentFragment(), "CrudPaymentMethod");
                    } else if (category.equals(getString(R.string.customer))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new MasterCustomerFragment(), "CrudCustomer");
                    } else if (category.equals(getString(R.string.promo))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new MasterPromoFragment(), "CrudPromo");
                    }
                }
            });
            dialog.show();
        } else if (item.getItemId() == R.id.menu_setting) {
            SettingDialog dialog = new SettingDialog(this);
            dialog.setDialogResult((result, category) -> {
                if (result) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    // The account check is a separate if, so after it the chain below is still
                    // tested against the same category.
                    if (category.equals(getString(R.string.account))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new ProfileFragment(), "Profile");
                    }

                    if (category.equals(getString(R.string.user))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new MasterUserFragment(), "User");
                    } else if (category.equals(getString(R.string.printer))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new PrinterFragment(), "Printer");
                    } else if (category.equals(getString(R.string.language))) {
                        LanguageDialog languageDialog = new LanguageDialog(this);
                        languageDialog.setDialogResult(language -> {
                            // The language is saved before changeLanguage is called with this
                            // activity and MainActivity.class.
                            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, language);
                            Global.changeLanguage(language, this, MainActivity.class);
                        });
                        languageDialog.show();
                    } else if (category.equals(getString(R.string.notifications))) {
                        NotificationDialog notificationDialog = new NotificationDialog(this.activity);
                        notificationDialog.setDialogResult(result1 -> {
                            if (result1) {
                                MainActivity.startNotifications();
                            }
                        });
                        notificationDialog.show();
                    }
                }
            });
            dialog.show();
        } else if (item.getItemId() == R.id.menu_report) {
            ReportDialog dialog = new ReportDialog(this);
            dialog.setDialogResult((result, category) -> {
                if (result) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    if (category.equals(getString(R.string.transaction_history))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new ReportTransactionFragment(), "ReportDay");
                    } else if (category.equals(getString(R.string.report_product_sales))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new ReportProductFragment(), "ReportProduct");
                    } else if (category.equals(getString(R.string.mutation))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new ReportStatement(), "ReportStatement");
                    } else if (category.equals(getString(R.string.promo))) {
                        Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new ReportPromo(), "ReportPromo");
                    }
                }
            });
            dialog.show();
        } else if (item.getItemId() == R.id.menu_online_order) {
            drawerLayout.closeDrawer(GravityCompat.START);
            Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new OnlineFragment(), "Online");
        } else if (item.getItemId() == R.id.menu_qris) {
            // QRIS opens only when featureQris is "1"; otherwise a dialog offers a chat link to
            // the admin to request activation. With no stored user the "" default throws, the
            // exception is caught, and nothing opens.
            try {
                JSONObject user = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""));
                Business business = new Business(user);
                if (business.featureQris.equals("1")) {
                    Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new ReportQris(), "Qris");
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    QuestionDialog dialog1 = new QuestionDialog(activity, "Validasi Toko Online-mu ?", "", "Ok", context.getString(R.string.cancel));
                    dialog1.setDialogResult(result -> {
                        if (result) {
                            // The link text carries %0A line breaks and the user and business
                            // names run through Uri.encode, so spaces and symbols in them do not
                            // break the URL.
                            Global.openUrlInChromeCustomTab(activity, context, "https://api.whatsapp.com/send?phone=" + business.alrotixAdmin + "&text=" +
                                    "Hello Admin Storely! %0A%0A" +
                                    "Nama: " + Uri.encode(business.name) + "%0A" +
                                    "Bisnis: " + Uri.encode(business.businessName) + "%0A%0A" +
                                    "Saya hendak melakukan aktivasi toko online, tolong dibantu ya.");
                        }
                    });
                    dialog1.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (item.getItemId() == R.id.menu_broadcast) {
            Global.ReplaceFragment(getSupportFragmentManager(), R.id.fragment_container, new MasterBroadcastFragment(), "Broadcast");
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (item.getItemId() == R.id.menu_user_choose) {
            drawerLayout.closeDrawer(GravityCompat.START);
            // USER_LOGIN is set to "2" before the user picker opens; logout below sets it to "0".
            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER_LOGIN, "2");
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new UserFragment(), "CrudMasterUser");
        } else if (item.getItemId() == R.id.menu_subscription) {
            SubscribeDialog dialog = new SubscribeDialog(activity);
            // Type 1 opens the subscription list; type 2 creates a QRIS payment for the voucher id
            // and price passed as strings and shows it in a QrisDialog; any other type does
            // nothing.
            dialog.setDialogResult((type, voucherId, price) -> {
                if (type == 1) {
                    Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new SubscriptionListFragment(), "SubscriptionListFragment");
                } else if (type == 2) {
                    Subscribe.insertQris(activity, String.valueOf(voucherId), String.valueOf(price), true, new Subscribe.Callback() {
                        @Override
                        public void success(String extenalId, String url) {
                            QrisDialog dialog2 = new QrisDialog(activity, extenalId, url, "", "", false, 1);
                            dialog2.setDialogResult(result1 -> {

                            });
                            dialog2.show();
                        }

                        @Override
                        public void noCredential() {

                        }
                    });
                }
            });
            dialog.show();
        } else if (item.getItemId() == R.id.menu_support) {
            SupportDialog dialog = new SupportDialog(this);
            dialog.setDialogResult((result, question) -> {
                if (result) {
                    // Once the support question is saved, the success callback reads the stored
                    // user again to build a chat link to the admin that carries owner, business
                    // and question.
                    Support.insert(this, question, true, new Support.Callback() {
                        @Override
                        public void success(String message) {
                            try {
                                JSONObject user = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""));
                                Business businessResp = new Business(user);

                                // "%3A" and "%0A" are URL-encoded colons and line breaks, which
                                // the message link expects inside its text parameter; the names
                                // and the question are encoded the same way.
                                String ownerText = getString(R.string.register_owner_name) + "%3A " + Uri.encode(businessResp.name),
                                        businessText = getString(R.string.business) + "%3A " + Uri.encode(businessResp.businessName);

                                Log.d("Admin", "success: " + businessResp.alrotixAdmin);

                                Global.openUrlInChromeCustomTab(MainActivity.this, MainActivity.this, "https://api.whatsapp.com/send?phone=" +
                                        businessResp.alrotixAdmin + "&text=Hello Storely Admin, %0A %0A" + ownerText + "%20%0A" + businessText + "%20%0A" + "Pertanyaan%3A " + Uri.encode(question) + "%20");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void noCredential() {

                        }
                    });
                }
            });
            dialog.show();
        } else if (item.getItemId() == R.id.menu_logout) {
            // On confirmation the activity is closed, the login flag is set to "0" and the stored
            // user is cleared before LoginActivity starts.
            QuestionDialog questionDialog = new QuestionDialog(this, getString(R.string.logout), getString(R.string.logout_question));
            questionDialog.setDialogResult(result -> {
                if (result) {
                    finish();
                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER_LOGIN, "0");
                    Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "");

                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    MainActivity.this.finish();
                }
            });
            questionDialog.show();
        }

        return true;
    }

    /**
     * Records a custom app event named "sentFriendRequest" through the Facebook SDK logger for
     * this activity.
     */
    public void logSentFriendRequestEvent() {
        AppEventsLogger.newLogger(this).logEvent("sentFriendRequest");
    }

    /**
     * Opens the system notification settings page for this app through the static activity, so
     * onCreate must have run first. Android 5.0 to 7.x need the "app_package" and "app_uid"
     * extras, 8.0 and later take EXTRA_APP_PACKAGE, and older versions send the intent without
     * extras.
     */
    public static void startNotifications() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        }

        activity.startActivity(intent);
    }
}
