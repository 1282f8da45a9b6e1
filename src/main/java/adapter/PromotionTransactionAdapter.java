/*
 * Groups a promo row model with the ListView adapter that draws it. Callers fill a List of
 * ListItem, each pairing a Promo with a value string, and pass it to
 * PromotionTransactionItemAdapter, which keeps the same list reference that the ArrayAdapter
 * superclass holds. For each row, getView shows the promo's name, minimum spend and maximum promo
 * with the currency from the stored user record. A tap on a row is passed to the parent ListView's
 * item-click handling with the row position and an id of 0.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import api.Business;
import api.Promo;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionTransactionAdapter {

    /**
     * Plain holder with no checks. getView expects getPromo() to be non-null and the promo's
     * maximumPromo to be non-null.
     */
    public static class ListItem {
        private Promo promo;
        private String value;

        public Promo getPromo() {
            return promo;
        }

        public void setPromo(Promo promo) {
            this.promo = promo;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class PromotionTransactionItemAdapter extends ArrayAdapter<ListItem> {

        private int layoutResourceId;
        private Context context;
        private List<ListItem> items;

        /**
         * The context must be an Activity, because getView casts it to get a LayoutInflater.
         */
        public PromotionTransactionItemAdapter(Context context,
                                               int layoutResourceId,
                                               List<ListItem> items) {
            super(context, layoutResourceId, items);

            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            Holder holder = new Holder();

            // A new row is inflated only when no recycled view is offered. Either way, every view
            // below is looked up and bound again.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
            }

            holder.itemAdapter = items.get(position);
            holder.tvName = convertView.findViewById(R.id.tvName);
            holder.tvName.setText(holder.itemAdapter.getPromo().name);

            // The currency is read again from the stored user record for every row. If that record
            // does not parse as JSON, the currency stays IDR.
            String currency = "IDR";
            try {
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                currency = business.currency;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.tvValue = convertView.findViewById(R.id.tvValue);
            holder.tvValue.setText(currency + " " + Global.delimeter(String.valueOf(holder.itemAdapter.getValue())));

            holder.tvMinimumSpend = convertView.findViewById(R.id.tvMinimumSpend);
            holder.tvMaximumPromo = convertView.findViewById(R.id.tvMaximumPromo);
            holder.tvMinimumSpend.setText("Minimum spend: " + currency + " " + Global.delimeter(String.valueOf(holder.itemAdapter.getPromo().minimumSpend)));
            holder.tvMaximumPromo.setText("Maximum promo: " + currency + " " + Global.delimeter(String.valueOf(holder.itemAdapter.getPromo().maximumPromo)));
            // The check is a string comparison, so only exactly "0" hides the cap line. For
            // example, "0" sets it GONE, while "50000" shows "Maximum promo: IDR " followed by the
            // delimited amount.
            if (holder.itemAdapter.getPromo().maximumPromo.equals("0")) {
                holder.tvMaximumPromo.setVisibility(View.GONE);
            } else {
                holder.tvMaximumPromo.setVisibility(View.VISIBLE);
            }

            // The value line is filled above but always hidden here. Only the name, the minimum
            // spend and, when not "0", the maximum promo stay visible.
            holder.tvValue.setVisibility(View.GONE);

            // Set on click listener
            convertView.setOnClickListener(view -> ((ListView) parent).performItemClick(view, position, 0));

            convertView.setTag(holder);

            return convertView;
        }

        static class Holder {
            ListItem itemAdapter;
            TextView tvName;
            TextView tvValue;
            TextView tvMinimumSpend;
            TextView tvMaximumPromo;
        }
    }
}
