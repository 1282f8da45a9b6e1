/*
 * Builds a list from the paired devices of the default Bluetooth adapter and shows it through
 * PrinterAdapter's list adapter, with an empty view when there are none. On a pick, isSaved checks
 * the address against the "data" array of the PRINTER preference. Only an address that is not
 * there yet is appended through Global.addShared and followed by MainActivity.initBluetoothDevice.
 * The callback then fires with no value, and the dialog closes.
 */
package dialog;

import adapter.PrinterAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import id.alrotix.crm.Global;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the paired Bluetooth devices. Picking one saves it to the printer preference (unless its
 * address is saved already), reconnects the saved printers and reports back with no result.
 */
public class BluetoothPrinterDialog extends Dialog {
    private BluetoothPrinterDialog.OnMyDialogResult dialogResult;
    private Activity activity;

    public BluetoothPrinterDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bluetooth_printer);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        ListView lvPrinter = findViewById(R.id.lv_printer);
        TextView tvEmpty = findViewById(R.id.tv_printer_empty);

        // With no adapter, or Bluetooth switched off, the list stays empty.
        ArrayList<PrinterAdapter.PrinterDataAdapter> devices = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Indexes follow the iteration order of the bonded set, starting at 0: with two paired
            // devices, the first gets 0 and the second gets 1.
            int index = 0;
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                PrinterAdapter.PrinterDataAdapter item = new PrinterAdapter.PrinterDataAdapter();
                item.setIndex(index++);
                item.setName(device.getName());
                item.setAddress(device.getAddress());
                item.setBluetoothdevice(device);
                devices.add(item);
            }
        }

        // The same devices list backs both the adapter and the click handler, so the clicked
        // position indexes straight into it.
        lvPrinter.setAdapter(new PrinterAdapter.PrinterListAdapter(activity, R.layout.item_printer, devices));
        lvPrinter.setEmptyView(tvEmpty);
        lvPrinter.setOnItemClickListener((parent, view, position, id) -> {
            PrinterAdapter.PrinterDataAdapter item = devices.get(position);
            // Entries are matched by address, not name, so two devices with the same name are
            // still both saved.
            if (!isSaved(item.getAddress())) {
                JSONObject object = new JSONObject();
                try {
                    object.put(PrinterAdapter.name, item.getName());
                    object.put(PrinterAdapter.address, item.getAddress());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Saving comes first so that the reconnect sees the new printer. Picking a printer
                // that is already saved skips both steps, so no reconnect happens.
                Global.addShared(Global.sharedPreferences, Global.SHARED_INDEX.PRINTER, object);
                MainActivity.initBluetoothDevice(activity);
            }

            // Reached on every pick, whether or not anything was saved.
            if (dialogResult != null) dialogResult.finish();
            dismiss();
        });
    }

    /**
     * Returns true at the first entry whose address is equal. Example: the stored data holds
     * addresses A and B; picking B matches at i = 1. An empty or unparsable preference, a missing
     * "data" key or an entry without an address raises JSONException, which leaves the result
     * false.
     */
    private boolean isSaved(String address) {
        try {
            JSONArray printers = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PRINTER, "")).getJSONArray("data");
            for (int i = 0; i < printers.length(); i++) {
                if (printers.getJSONObject(i).getString(PrinterAdapter.address).equals(address)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // Nothing saved yet.
        }
        return false;
    }

    public void setDialogResult(BluetoothPrinterDialog.OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult {
        void finish();
    }
}
