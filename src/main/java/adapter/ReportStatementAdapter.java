/*
 * Shows account mutations as rows of the item_mutation layout. Each row has a date, the first part
 * of its description and a signed, coloured amount. Rows come from setArrayList and are read by
 * position during binding. The list is only referenced, so changes need a notify call from the
 * caller. A click listener can be stored and read back, but the holder wires no view to it.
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
import api.Mutation;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportStatementAdapter extends RecyclerView.Adapter<ReportStatementAdapter.ViewHolder> {

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    private Context context;
    private ArrayList<Mutation> reportMutationarrayList;
    private ReportStatementAdapter.onClickListener onClickListener;

    public ReportStatementAdapter(Context context)
    {
        this.context = context;
    }

    @NonNull
    @Override
    public ReportStatementAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mutation, parent, false);
        return new ReportStatementAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportStatementAdapter.ViewHolder holder, final int position)
    {
        // Only the text before the first "#" is shown, so "Top up#1234" displays "Top up"; a
        // description without "#" is shown whole.
        String[] description = reportMutationarrayList.get(position).description.split("#");
        try
        {
            // Parsing the stored user JSON can throw JSONException; the catch then skips the rest
            // of the bind, and the recycled holder keeps its earlier text.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            Mutation mutation = reportMutationarrayList.get(position);
            // Mutation dates are read with the date-only database format, while the QRIS and sales
            // rows use the date-time one.
            holder.tvDate.setText(Global.formatDate(mutation.date, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
            holder.tvDescription.setText(description[0]);
            // A zero credit marks an outgoing entry, shown as a negative debit in red; a zero
            // debit marks an incoming one, shown as credit in green. When both are "0" the first
            // branch runs and shows "- IDR. " with the debit. When neither is "0", the amount view
            // keeps whatever text and colour the holder already had.
            if(mutation.credit.equals("0"))
            {
                holder.tvCreditDebit.setText("- IDR. " + Global.delimeter(mutation.debit));
                holder.tvCreditDebit.setTextColor(context.getColor(R.color.colorRed));
            }
            else if(mutation.debit.equals("0"))
            {
                holder.tvCreditDebit.setText("IDR. " + Global.delimeter(mutation.credit));
                holder.tvCreditDebit.setTextColor(context.getColor(R.color.colorGreen));
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount()
    {
        return reportMutationarrayList == null ? 0 : reportMutationarrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final TextView tvDescription, tvDate, tvCreditDebit;

        public ViewHolder(View itemView)
        {
            super(itemView);

            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvCreditDebit = itemView.findViewById(R.id.tvCreditDebit);
        }
    }

    public ReportStatementAdapter.onClickListener getOnClickListener()
    {
        return onClickListener;
    }

    public void setOnClickListener(ReportStatementAdapter.onClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    public ArrayList<Mutation> getArrayList()
    {
        return reportMutationarrayList;
    }

    public void setArrayList(ArrayList<Mutation> arrayList)
    {
        this.reportMutationarrayList = arrayList;
    }
}
