/*
 * Lists pending sales as rows of item_report_transaction_pending. Each row shows the date and
 * time, customer, offline code, total in the business currency and an optional table. The currency
 * is parsed from the user JSON in shared preferences on every bind. Two handlers are kept: a click
 * handler shared by the detail icon and the done text, and a long-click handler on the whole row
 * layout. The list is set through setReportTransactionArrayList and only referenced, so the caller
 * must notify the adapter after changes.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Sales;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportTransactionPendingAdapter extends RecyclerView.Adapter<ReportTransactionPendingAdapter.ViewHolder> {

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    /**
     * Separate callback for long presses on a row, reported with the holder's layout position.
     */
    public interface onLongClickListener {
        void itemLongClick(View view, int position);
    }

    private Context context;
    private ArrayList<Sales> reportTransactionArrayList;
    private ReportTransactionPendingAdapter.onClickListener onClickListener;
    private ReportTransactionPendingAdapter.onLongClickListener onLongClickListener;

    public ReportTransactionPendingAdapter(Context context)
    {
        this.context = context;
    }

    @NonNull
    @Override
    public ReportTransactionPendingAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_transaction_pending, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportTransactionPendingAdapter.ViewHolder holder, final int position)
    {
        try
        {
            // A JSONException from the stored user JSON skips the remaining setText calls, so the
            // holder keeps what it showed for an earlier sale.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            Sales sales = reportTransactionArrayList.get(position);
            holder.tvDate.setText(Global.formatDate(sales.date, Global.DATETIME_DATABASE, Global.DATETIME_SHOW));
            holder.tvCustomer.setText(sales.customerName);
            holder.tvOfflinecode.setText(sales.codeOffline);
            holder.tvTotal.setText(business.currency + " " + Global.delimeter(sales.total));
            // Table visibility is set both ways so a recycled holder does not keep a label from
            // another sale; a null table would throw on equals.
            if(!sales.table.equals(""))
            {
                holder.tvTable.setVisibility(View.VISIBLE);
                holder.tvTable.setText("Meja: " + sales.table);
            }
            else holder.tvTable.setVisibility(View.GONE);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount()
    {
        return reportTransactionArrayList == null ? 0 : reportTransactionArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final TextView tvDate, tvCustomer, tvOfflinecode, tvTable, tvTotal, tvDone;
        final ImageView ivDetail;
        final LinearLayout LLItemReportTransactionPending;

        public ViewHolder(View itemView)
        {
            super(itemView);

            tvDate = itemView.findViewById(R.id.tv_date);
            tvCustomer = itemView.findViewById(R.id.tv_customer);
            tvOfflinecode = itemView.findViewById(R.id.tv_offlinecode);
            tvTable = itemView.findViewById(R.id.tv_table);
            tvTotal = itemView.findViewById(R.id.tv_total);
            ivDetail = itemView.findViewById(R.id.iv_detail);
            tvDone = itemView.findViewById(R.id.tv_done);
            LLItemReportTransactionPending = itemView.findViewById(R.id.LLItemReportTransactionPending);

            // The detail icon and the done text share one handler, which receives the tapped view
            // to tell them apart; a null handler throws on tap.
            ivDetail.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
            tvDone.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
            // Returning true marks the long press as consumed, so releasing the finger does not
            // also fire a normal click on the row. Both handlers must be set before the user
            // interacts with the list.
            LLItemReportTransactionPending.setOnLongClickListener(view -> {
                onLongClickListener.itemLongClick(view, getLayoutPosition());
                return true;
            });
        }
    }

    public ReportTransactionPendingAdapter.onClickListener getOnClickListener()
    {
        return onClickListener;
    }

    public void setOnClickListener(ReportTransactionPendingAdapter.onClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    public ReportTransactionPendingAdapter.onLongClickListener getOnLongClickListener()
    {
        return onLongClickListener;
    }

    public void setOnLongClickListener(ReportTransactionPendingAdapter.onLongClickListener onLongClickListener)
    {
        this.onLongClickListener = onLongClickListener;
    }

    public ArrayList<Sales> getReportTransactionArrayList()
    {
        return reportTransactionArrayList;
    }

    public void setReportTransactionArrayList(ArrayList<Sales> reportTransactionArrayList)
    {
        this.reportTransactionArrayList = reportTransactionArrayList;
    }
}
