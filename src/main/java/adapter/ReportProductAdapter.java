/*
 * Shows one row per ReportProduct from item_report_product. Each row has the product name, the
 * quantity, a labelled unit price and the nominal amount. Money amounts are prefixed with the
 * currency from the stored user record. The list is set through setReportProductArrayList and may
 * be null until then, which shows no rows. The holder attaches no click handlers.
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
import api.ReportProduct;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportProductAdapter extends RecyclerView.Adapter<ReportProductAdapter.ViewHolder> {

    private onClickListener onClickListener;
    private Context context;
    private ArrayList<ReportProduct> reportProductArrayList;

    /**
     * The context is used in onBindViewHolder to load the product_price label, so it must be
     * non-null.
     */
    public ReportProductAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // The user record is parsed on every bind. A JSONException from it skips the whole
            // row, so the row keeps its previous text.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            ReportProduct listItem = reportProductArrayList.get(position);

            holder.tvNominal.setText(business.currency + " " + Global.delimeter(listItem.nominal));
            // The quantity gets the same delimiter formatting as money but no currency. The price
            // reads as the product_price label, a colon, then the currency and the amount.
            holder.tvQty.setText("Qty: " + Global.delimeter(listItem.qty));
            holder.tvPrice.setText(context.getString(R.string.product_price) + ": " + business.currency + " " + Global.delimeter(listItem.price));
            holder.tvItem.setText(listItem.item);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return reportProductArrayList == null ? 0 : reportProductArrayList.size();
    }

    public onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public ArrayList<ReportProduct> getReportProductArrayList() {
        return reportProductArrayList;
    }

    public void setReportProductArrayList(ArrayList<ReportProduct> reportProductArrayList) {
        // Only swaps the reference. Callers must notify the adapter for the change to show.
        this.reportProductArrayList = reportProductArrayList;
    }

    public interface onClickListener {
        void itemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvNominal;
        final TextView tvItem;
        final TextView tvPrice;
        final TextView tvQty;

        public ViewHolder(View itemView) {
            super(itemView);

            tvNominal = itemView.findViewById(R.id.tv_nominal);
            tvItem = itemView.findViewById(R.id.tv_item);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvQty = itemView.findViewById(R.id.tv_qty);
        }
    }
}
