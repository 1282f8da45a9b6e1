/*
 * Lists one summary row per promotion in a promo report, inflating item_discount. Each bind shows
 * the promo name and alias, the transaction count as given, and the total discount as a delimited
 * IDR amount. A tap anywhere on a row passes the view and its current layout position to the
 * registered onClickListener. The data list is set through setArrayList, and a null list shows no
 * rows.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.ReportPromoHeader;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportHeaderAdapter extends RecyclerView.Adapter<ReportHeaderAdapter.ViewHolder> {

    /**
     * Must be set before the first row tap, because the item view's click lambda calls it without
     * a null check.
     */
    private onClickListener onClickListener;
    private Context context;
    private ArrayList<ReportPromoHeader> arrayList;

    public ReportHeaderAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ReportHeaderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discount, parent, false);
        return new ReportHeaderAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportHeaderAdapter.ViewHolder holder, int position) {
        try {
            // The user record is parsed before any field is set. If that parse throws
            // JSONException, this bind sets nothing and the row keeps its previous text.
            new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            ReportPromoHeader listItemReportDiscount = arrayList.get(position);

            holder.tvDiscountTitle.setText(listItemReportDiscount.promoName);
            holder.tvDiscountPromo.setText(listItemReportDiscount.promoAlias);
            // totalTransaction is set as plain text with no formatting. totalDiscount, by
            // contrast, gets delimiters and an IDR prefix.
            holder.tvTransactionAmount.setText(listItemReportDiscount.totalTransaction);
            holder.tvTotalNominalDiscount.setText("IDR " + Global.delimeter(listItemReportDiscount.totalDiscount));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return arrayList == null ? 0 : arrayList.size();
    }

    public ReportHeaderAdapter.onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(ReportHeaderAdapter.onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public ArrayList<ReportPromoHeader> getArrayList() {
        return arrayList;
    }

    public void setArrayList(ArrayList<ReportPromoHeader> arrayList) {
        this.arrayList = arrayList;
    }

    public interface onClickListener {
        void itemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvDiscountTitle;
        final TextView tvDiscountPromo;
        final TextView tvTransactionAmount;
        final TextView tvTotalNominalDiscount;
        final ImageView ivView;

        public ViewHolder(View itemView) {
            super(itemView);

            // The field names map to differently named ids: tvDiscountTitle reads tvNamaDiskon and
            // tvDiscountPromo reads tvKodeDiskon.
            tvDiscountTitle = itemView.findViewById(R.id.tvNamaDiskon);
            tvDiscountPromo = itemView.findViewById(R.id.tvKodeDiskon);
            tvTransactionAmount = itemView.findViewById(R.id.tvTransactionAmount);
            tvTotalNominalDiscount = itemView.findViewById(R.id.tvTotalNominalDiscount);
            ivView = itemView.findViewById(R.id.ivView);

            // The whole row is the tap target. The position comes from getLayoutPosition at tap
            // time.
            itemView.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
