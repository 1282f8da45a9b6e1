/*
 * Binds MutationHeader records to the fragment_statement layout, inflating one copy per record and
 * setting a balance text and a pending-withdrawal text. The list is supplied by setArrayList and
 * only referenced, so the caller must notify the adapter after changing it. A click listener can
 * be stored and read back, but no view in the holder is wired to it.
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
import api.MutationHeader;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportStatementHeaderAdapter extends RecyclerView.Adapter<ReportStatementHeaderAdapter.ViewHolder> {

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    private Context context;
    private ArrayList<MutationHeader> reportStatementHeader;
    private ReportStatementHeaderAdapter.onClickListener onClickListener;

    public ReportStatementHeaderAdapter(Context context)
    {
        this.context = context;
    }

    @NonNull
    @Override
    public ReportStatementHeaderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_statement, parent, false);
        return new ReportStatementHeaderAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportStatementHeaderAdapter.ViewHolder holder, final int position)
    {
        try
        {
            // The stored user JSON is parsed first; if it throws JSONException, neither text is
            // set and a recycled holder keeps its old values.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            MutationHeader header = reportStatementHeader.get(position);
            // tvWithdrawn receives the saldo field of the header.
            holder.tvWithdrawn.setText(Global.delimeter(header.saldo));
            // The "IDR " prefix is joined before Global.delimeter is applied, so delimeter
            // receives the prefixed string rather than the bare pending amount.
            holder.tvPending.setText(Global.delimeter("IDR " + header.withdrawPending));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount()
    {
        return reportStatementHeader == null ? 0 : reportStatementHeader.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final TextView tvWithdrawn, tvPending;

        public ViewHolder(View itemView)
        {
            super(itemView);

            tvWithdrawn = itemView.findViewById(R.id.tvWithdrawn);
            tvPending = itemView.findViewById(R.id.tvPending);
        }
    }

    public ReportStatementHeaderAdapter.onClickListener getOnClickListener()
    {
        return onClickListener;
    }

    public void setOnClickListener(ReportStatementHeaderAdapter.onClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    public ArrayList<MutationHeader> getArrayList()
    {
        return reportStatementHeader;
    }

    public void setArrayList(ArrayList<MutationHeader> arrayList)
    {
        this.reportStatementHeader = arrayList;
    }
}
