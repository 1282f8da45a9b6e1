/*
 * Draws one row per transaction of a promo report, inflating item_detail_discount. The caller
 * supplies the ReportPromoDetail list through setArrayList, and a list that was never set counts
 * as empty. Each bind copies the receipt, date and customer name, then the promo and paid totals
 * as delimited IDR amounts. The holder attaches no click handlers, so the rows are display-only.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.ReportPromoDetail;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDetailDiskonAdapter extends RecyclerView.Adapter<ReportDetailDiskonAdapter.ViewHolder> {

    private onClickListener onClickListener;
    private Context context;
    private ArrayList<ReportPromoDetail> arrayList;

    public ReportDetailDiskonAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ReportDetailDiskonAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_discount, parent, false);
        return new ReportDetailDiskonAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportDetailDiskonAdapter.ViewHolder holder, int position) {
        try {
            // The stored user record is parsed before any setText. A JSONException from that parse
            // skips this whole bind, and the row keeps whatever text it showed before.
            new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            ReportPromoDetail listItemReportDetailDiscount = arrayList.get(position);

            // receipt and date are shown exactly as received, with no date reformatting.
            holder.tvCodeTransaction.setText(listItemReportDetailDiscount.receipt);
            holder.tvDateTransaction.setText(listItemReportDetailDiscount.date);
            holder.tvCustomerName.setText(listItemReportDetailDiscount.customerName);
            // The nominal-discount view gets totalPromo and the total-transaction view gets
            // totalPaid. Both are formatted the same way with a fixed "IDR" prefix.
            holder.tvNominalDiscount.setText("IDR " + Global.delimeter(listItemReportDetailDiscount.totalPromo));
            holder.tvTotalTransaction.setText("IDR " + Global.delimeter(listItemReportDetailDiscount.totalPaid));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items, so the RecyclerView can be attached before any data
        // arrives.
        return arrayList == null ? 0 : arrayList.size();
    }

    public ReportDetailDiskonAdapter.onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(ReportDetailDiskonAdapter.onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public ArrayList<ReportPromoDetail> getArrayList() {
        return arrayList;
    }

    /**
     * Only replaces the reference. Callers must notify the adapter afterwards for new rows to
     * appear.
     */
    public void setArrayList(ArrayList<ReportPromoDetail> arrayList) {
        this.arrayList = arrayList;
    }

    public interface onClickListener {
        void itemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvCodeTransaction;
        final TextView tvDateTransaction;
        final TextView tvCustomerName;
        final TextView tvNominalDiscount;
        final TextView tvTotalTransaction;

        public ViewHolder(View itemView) {
            super(itemView);

            tvCodeTransaction = itemView.findViewById(R.id.tvCodeTransaction);
            tvDateTransaction = itemView.findViewById(R.id.tvDateTransaction);
            tvCustomerName = itemView.findViewById(R.id.tvCustomerName);
            // The field names differ from the layout ids: tvNominalDiscount reads
            // tvTotalNominalDiscount and tvTotalTransaction reads tvTotalTransactions. Renaming
            // either id in item_detail_discount must be matched here.
            tvNominalDiscount = itemView.findViewById(R.id.tvTotalNominalDiscount);
            tvTotalTransaction = itemView.findViewById(R.id.tvTotalTransactions);
        }
    }
}
