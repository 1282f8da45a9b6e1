/*
 * Lists saved Bluetooth printers and lets the user add, test and delete them. The printer list is
 * kept in shared preferences as a JSON string holding a "data" array of name and address objects.
 * refreshList parses that string into the adapter, and both the add dialog and the delete branch
 * end by calling it, so the screen follows the stored list. Testing a printer looks up an open
 * socket by address in MainActivity's static socket and address lists, and starts a new connection
 * when none matches. Adding first makes sure Bluetooth is on, asking the system to enable it when
 * needed.
 */
package fragment;

import adapter.PrinterAdapter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;

import dialog.BluetoothPrinterDialog;
import dialog.QuestionDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.Print;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterFragment extends BaseFragment {

    private FragmentManager fragmentManager;
    private Context context;
    private Activity activity;

    Gson gson;
    Button btAdd;
    ListView lvData;
    private PrinterAdapter.PrinterListAdapter itemadapter;

    /**
     * Caches the context, the host activity and its fragment manager. getActivity is already set
     * when onAttach runs, and the listeners below use activity for dialogs and printing.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_printer, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gson = new Gson();
        Global.hideKeyboard(activity);

        btAdd = view.findViewById(R.id.bt_add);
        lvData = view.findViewById(R.id.lv_data);

        btAdd.setOnClickListener(v -> onAddButtonClick(v));

        // Adapter
        itemadapter = new PrinterAdapter.PrinterListAdapter(activity, R.layout.item_printer, new ArrayList<>(), true);
        lvData.setAdapter(itemadapter);
        lvData.setOnItemClickListener((parent, view1, position, id) -> {
            PrinterAdapter.PrinterDataAdapter item = itemadapter.getItem(position);

            // Branches on the id of the view handed to the listener: the test id prints a test
            // page, and the delete id asks for confirmation and then rewrites the stored list.
            switch (view1.getId()) {
                case R.id.bt_test:
                    boolean connect = false;
                    if (MainActivity.bluetoothSockets != null) {
                        // bluetoothSockets and bluetoothAddresses are read with the same index i,
                        // so entry i of one must belong to entry i of the other. Each socket whose
                        // address matches gets a test print.
                        for (int i = 0; i < MainActivity.bluetoothSockets.size(); i++) {
                            if (MainActivity.bluetoothAddresses.get(i).equals(item.getAddress())) {
                                int socketIndex = i;
                                // Posting with zero delay runs the print on a later turn of the
                                // current thread's looper, after this click has been handled.
                                new Handler().postDelayed(() -> {
                                    Print.printBluetoothTest(activity, context, MainActivity.bluetoothSockets.get(socketIndex));
                                }, 0);
                                connect = true;
                            }
                        }
                    }

                    // No socket matched the row's address, or there were no sockets, so a new
                    // connection is started and the user is told to try again.
                    if (!connect) {
                        MainActivity.initBluetoothDevice(activity);
                        Global.showSnackbar(view, "Printer tidak terhubung, coba lagi.");
                    }
                    break;
                case R.id.bt_delete:
                    QuestionDialog dialog = new QuestionDialog(activity, "Delete Printer", "");
                    dialog.setDialogResult(result -> {
                        if (result) {
                            // Shared
                            String printer = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PRINTER, "");
                            try {
                                // The stored value is emptied before parsing, and the kept entries
                                // are then re-added one at a time through addShared. If parsing
                                // fails, the value stays empty.
                                Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.PRINTER, "");

                                JSONObject jsonObject = new JSONObject(printer);
                                JSONArray jsonArray = jsonObject.getJSONArray("data");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item2 = jsonArray.getJSONObject(i);
                                    String name = item2.getString(PrinterAdapter.name);
                                    String address = item2.getString(PrinterAdapter.address);

                                    // Every entry but the deleted row's (same name and address)
                                    // is kept, also another printer of the same name.
                                    if (!name.equals(item.getName()) || !address.equals(item.getAddress())) {
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put(PrinterAdapter.name, name);
                                            object.put(PrinterAdapter.address, address);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        Global.addShared(Global.sharedPreferences, Global.SHARED_INDEX.PRINTER, object);
                                    }
                                }

                                // Rebuilds the rows from the rewritten preference, so the indexes
                                // set in refreshList follow the new order.
                                refreshList();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    dialog.show();
                    break;
            }
        });

        refreshList();
    }

    /**
     * Clears the adapter and adds one row per entry of the stored "data" array, giving each row
     * its array position as index. With no printer saved, the default empty string makes the
     * JSONObject constructor throw. That exception is caught, so the list stays empty. An entry
     * without a name or address also throws, and the loop ends at that entry.
     */
    private void refreshList() {
        // Refresh
        itemadapter.clear();

        String printer = Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PRINTER, "");
        try {
            JSONObject jsonObject = new JSONObject(printer);
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item2 = jsonArray.getJSONObject(i);

                String name = item2.getString(PrinterAdapter.name);
                String address = item2.getString(PrinterAdapter.address);

                PrinterAdapter.PrinterDataAdapter itemAdapter = new PrinterAdapter.PrinterDataAdapter();
                itemAdapter.setIndex(i);
                itemAdapter.setName(name);
                itemAdapter.setAddress(address);
                itemadapter.add(itemAdapter);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no Bluetooth hardware the default adapter is null, and only a snackbar is shown. When
     * Bluetooth is off, the system enable request starts with request code 1, and the printer list
     * opens from onActivityResult. Otherwise the list opens at once.
     */
    private void onAddButtonClick(View view) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            Global.showSnackbar(view, "Connect Bluetooth Failed");
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                // Show list of select printer
                showBluetoothList();
            }
        }
    }

    /**
     * The dialog's result callback reloads the list, so a printer saved in the dialog shows up
     * right away.
     */
    private void showBluetoothList() {
        BluetoothPrinterDialog dialog = new BluetoothPrinterDialog(activity);
        dialog.setDialogResult(() -> refreshList());
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the enable request from onAddButtonClick. The list opens whatever the
        // result code is, including when the user declines.
        if (requestCode == 1) {
            showBluetoothList();
        }
    }
}
