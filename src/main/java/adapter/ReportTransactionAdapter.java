/*
 * Lists sales as rows of item_report_transaction. Each row shows the date and time, customer,
 * offline code, payment method, total in the business currency and an optional table number. The
 * currency comes from the user JSON kept in shared preferences, which is parsed again for every
 * bound row. Rows come from setReportTransactionArrayList. A WhatsApp icon and a print text both
 * report to the same click handler, so the handler must tell them apart by the view it receives.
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
import api.Sales;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportTransactionAdapter extends RecyclerView.Adapter<ReportTransactionAdapter.ViewHolder> {

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    private Context context;
    private ArrayList<Sales> reportTransactionArrayList;
    private ReportTransactionAdapter.onClickListener onClickListener;

    public ReportTransactionAdapter(Context context)
    {
        this.context = context;
    }

    @NonNull
    @Override
    public ReportTransactionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportTransactionAdapter.ViewHolder holder, final int position)
    {
        try
        {
            // Parsing can throw JSONException; the catch then skips every remaining setText call,
            // leaving the recycled holder showing an earlier sale.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            Sales sales = reportTransactionArrayList.get(position);
            // Sale dates are read with the full date-time database format and shown with both date
            // and time.
            holder.tvDate.setText(Global.formatDate(sales.date, Global.DATETIME_DATABASE, Global.DATETIME_SHOW));
            holder.tvCustomer.setText(sales.customerName);
            holder.tvOfflinecode.setText(sales.codeOffline);
            // A null payment clears the payment text, so a recycled holder never shows another
            // sale's method.
            if (sales.payment != null) holder.tvPayment.setText(sales.payment.paymentmethodName);
            else holder.tvPayment.setText("");
            // The currency prefix comes from the freshly parsed Business, so a change to the
            // stored user shows on the next bind without recreating the adapter.
            holder.tvTotal.setText(business.currency + " " + Global.delimeter(sales.total));
            // An empty table hides the table label, and a later sale that has a table shows it
            // again; a null table would throw on equals.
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

        final TextView tvDate, tvCustomer, tvOfflinecode, tvTable, tvPayment, tvTotal, tvPrint;
        final ImageView whatsapp;

        public ViewHolder(View itemView)
        {
            super(itemView);

            tvDate = itemView.findViewById(R.id.tv_date);
            tvCustomer = itemView.findViewById(R.id.tv_customer);
            tvOfflinecode = itemView.findViewById(R.id.tv_offlinecode);
            tvTable = itemView.findViewById(R.id.tv_table);
            tvPayment = itemView.findViewById(R.id.tv_payment);
            tvTotal = itemView.findViewById(R.id.tv_total);
            whatsapp = itemView.findViewById(R.id.whatsapp);
            tvPrint = itemView.findViewById(R.id.tv_print);

            // Both views call the same handler with getLayoutPosition; setOnClickListener must be
            // called before any tap, since a null handler throws.
            whatsapp.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
            tvPrint.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }

    public ReportTransactionAdapter.onClickListener getOnClickListener()
    {
        return onClickListener;
    }

    public void setOnClickListener(ReportTransactionAdapter.onClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    public ArrayList<Sales> getReportTransactionArrayList()
    {
        return reportTransactionArrayList;
    }

    /**
     * Holds only the reference; the caller must notify the adapter after replacing or editing the
     * list.
     */
    public void setReportTransactionArrayList(ArrayList<Sales> reportTransactionArrayList)
    {
        this.reportTransactionArrayList = reportTransactionArrayList;
    }
}
