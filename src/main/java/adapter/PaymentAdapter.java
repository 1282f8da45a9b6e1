/*
 * Holds payment entries (index, name, amount) and an ArrayAdapter that lists each one as a name
 * and an amount prefixed with the business currency. getView reuses or inflates the row and reads
 * the currency from the user JSON stored in shared preferences. It writes the amount twice: first
 * without a currency, then again with the currency once that JSON parses. The amount is a Double,
 * so it goes through String.valueOf before formatting.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import api.Business;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentAdapter
{
    public static int index = 0;
    public static String name = "name";
    public static String value = "value";

    public static class PaymentDataAdapter
    {
        private int index;
        private String name;
        private Double value;
        public int getIndex()
        {
            return index;
        }
        public void setIndex(int index)
        {
            this.index = index;
        }
        public Double getValue() {
            return value;
        }
        public void setValue(Double value)
        {
            this.value = value;
        }
        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

    }

    public static class PaymentListAdapter extends ArrayAdapter<PaymentDataAdapter> {

        private Context context;
        private List<PaymentDataAdapter> items;
        private int layoutResourceId;
        private Boolean showTest = false;
        public PaymentListAdapter(Context context, int layoutResourceId, List<PaymentDataAdapter> objects) {
            super(context,layoutResourceId,objects);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = objects;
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

            holder.tvValue =  convertView.findViewById(R.id.tvValue);
            // This currency-less text remains only when the stored user JSON fails to parse;
            // otherwise the next block replaces it. String.valueOf of 25000.0 gives "25000.0" as
            // input for delimeter.
            holder.tvValue.setText(Global.delimeter(String.valueOf(holder.itemAdapter.getValue())));

            try
            {
                // The user JSON is parsed again on every getView call, once for each row shown.
                Business bs = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                holder.tvValue.setText(bs.currency + " " + Global.delimeter(String.valueOf(holder.itemAdapter.getValue())));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            convertView.setTag(holder);
            return convertView;
        }

        static class Holder {
            TextView tvName, tvValue;
            PaymentDataAdapter itemAdapter;
        }

    }
}
