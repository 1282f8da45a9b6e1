/*
 * Holds Bluetooth printer entries (name, address, device, index) and an ArrayAdapter that lists
 * them. Each row shows the name, an "Alamat : " address line, and test and delete buttons. Both
 * buttons are shown only when the adapter is built with showTest true; the three-argument
 * constructor leaves them hidden. getView reuses or inflates the row and reroutes taps on the
 * buttons as item clicks on the parent ListView. The list's item click listener receives the
 * button view and can tell test from delete by its id.
 */
package adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.alrotix.crm.R;

import java.util.List;

public class PrinterAdapter
{
    public static String name = "name";
    public static String address = "address";
    public static int index = 0;

    public static class PrinterDataAdapter
    {
        private int index;
        private String name;
        private String address;
        private BluetoothDevice bluetoothdevice;
        public int getIndex() {
            return index;
        }
        public void setIndex(int index) {
            this.index = index;
        }
        public String getAddress() {
            return address;
        }
        public void setAddress(String address) {
            this.address = address;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public BluetoothDevice getBluetoothdevice() {
            return bluetoothdevice;
        }
        public void setBluetoothdevice(BluetoothDevice bluetoothdevice) {
            this.bluetoothdevice = bluetoothdevice;
        }
    }

    public static class PrinterListAdapter extends ArrayAdapter<PrinterDataAdapter> {

        private Context context;
        private List<PrinterDataAdapter> items;
        private int layoutResourceId;
        /**
         * Defaults to false, so the three-argument constructor hides both buttons.
         */
        private Boolean showTest = false;
        public PrinterListAdapter(Context context, int layoutResourceId, List<PrinterDataAdapter> objects) {
            super(context,layoutResourceId,objects);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = objects;
        }
        /**
         * Passing true shows the test and delete buttons on every row; this Boolean must not be
         * null, because it is unboxed in getView.
         */
        public PrinterListAdapter(Context context, int layoutResourceId, List<PrinterDataAdapter> objects,Boolean showTest) {
            super(context,layoutResourceId,objects);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = objects;
            this.showTest = showTest;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent){
            Holder holder = new Holder();
            // First let's verify the convertView is not null
            if (convertView == null) {
                // This a new view we inflate the new layout
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
            }
            // Now we can fill the layout with the right values
            holder.itemAdapter = items.get(position);

            holder.tvName = convertView.findViewById(R.id.tvName);
            holder.tvName.setText(holder.itemAdapter.getName());

            holder.tvAddress =  convertView.findViewById(R.id.tvAddress);
            // The address is shown after a fixed "Alamat : " prefix; a null address appears as
            // "null".
            holder.tvAddress.setText("Alamat : " + holder.itemAdapter.getAddress());

            holder.btnTest = convertView.findViewById(R.id.bt_test);
            holder.btnDelete = convertView.findViewById(R.id.bt_delete);
            if(showTest)
            {
                holder.btnTest.setVisibility(View.VISIBLE);
            }
            else
            {
                // GONE is set explicitly so that a recycled row never keeps a visible button when
                // showTest is false.
                holder.btnTest.setVisibility(View.GONE);
            }
            // Delete mirrors the test button's visibility, so the two are always shown or hidden
            // together.
            holder.btnDelete.setVisibility(holder.btnTest.getVisibility());
            // The test and delete button clicks go to the parent ListView as item clicks, so the
            // parent must be a ListView; the row itself gets no such handler here.
            holder.btnTest.setOnClickListener(view -> ((ListView) parent).performItemClick(view, position, 0));
            holder.btnDelete.setOnClickListener(view -> ((ListView) parent).performItemClick(view, position, 0));
            convertView.setTag(holder);
            return convertView;
        }

        static class Holder
        {
            TextView tvName,tvAddress;
            Button btnTest, btnDelete;
            RelativeLayout wrapper;
            PrinterDataAdapter itemAdapter;
        }

    }
}
