/*
 * Shows one row per Online order from item_report_online, with the shipping date, customer name,
 * address, phone and total in the business currency. A date header block shows only on entries
 * flagged firstDate that have a real shipping date. A caller that sets the flag on the first entry
 * of each date therefore gets one header per date. The detail text and the done button both report
 * taps through the same itemClick callback, so the listener tells them apart by the view it
 * receives.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Online;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportOnlineAdapter extends RecyclerView.Adapter<ReportOnlineAdapter.ViewHolder> {

    private onClickListener onClickListener;
    private Context context;
    /**
     * Null until setReportTransactionArrayList is called. getItemCount treats null as an empty
     * list.
     */
    private ArrayList<Online> reportTransactionArrayList;

    public ReportOnlineAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_online, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // The currency comes from the stored user record on every bind. If that record fails
            // to parse, none of this row's fields are set.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            Online listItem = reportTransactionArrayList.get(position);
            // dateShipping is parsed with the date-only DATETIME_DATE_DATABASE pattern, not the
            // full datetime pattern, before being shown in DATETIME_DATE_SHOW form.
            holder.tvDate.setText(Global.formatDate(listItem.dateShipping, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
            holder.tvCustomer.setText(listItem.customerName);
            holder.tvAddress.setText(listItem.customerAddress);
            holder.tvPhone.setText(listItem.customerPhone);
            holder.tvTotal.setText(business.currency + " " + Global.delimeter(listItem.total));

            // The placeholder date "0000-00-00" hides the header even on a firstDate entry.
            // Otherwise firstDate alone decides: true with a real date shows the header, and false
            // hides it.
            if (listItem.dateShipping.equals("0000-00-00")) {
                holder.date.setVisibility(View.GONE);
            } else {
                if (listItem.firstDate)
                    holder.date.setVisibility(View.VISIBLE);
                else
                    holder.date.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return reportTransactionArrayList == null ? 0 : reportTransactionArrayList.size();
    }

    public onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public ArrayList<Online> getReportTransactionArrayList() {
        return reportTransactionArrayList;
    }

    public void setReportTransactionArrayList(ArrayList<Online> reportTransactionArrayList) {
        this.reportTransactionArrayList = reportTransactionArrayList;
    }

    public interface onClickListener {
        void itemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Header container whose visibility onBindViewHolder sets. tvDate holds the formatted
         * shipping date.
         */
        final LinearLayout date;
        final TextView tvDate;
        final TextView tvCustomer;
        final TextView tvTotal;
        final TextView tvAddress;
        final TextView tvPhone;
        final TextView tvDetail;
        final ImageView check;
        final Button btnDone;

        public ViewHolder(View itemView) {
            super(itemView);

            date = itemView.findViewById(R.id.date);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvCustomer = itemView.findViewById(R.id.tv_customer);
            tvTotal = itemView.findViewById(R.id.tv_total);
            tvAddress = itemView.findViewById(R.id.tv_address);
            tvPhone = itemView.findViewById(R.id.tv_phone);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            check = itemView.findViewById(R.id.check);
            btnDone = itemView.findViewById(R.id.btnDone);

            // Both taps go to one callback, with getLayoutPosition read at tap time. The listener
            // can compare the view's id to tell the detail link from the done button.
            tvDetail.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
            btnDone.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
