/*
 * Shows subscription invoices as rows of item_subscribe with the external id, price, a Pending or
 * Paid status and the date. A payment-link text appears only for unpaid invoices that have a link,
 * and it is the only view wired to the click handler. Data comes from setSubscribeArrayList, which
 * keeps the reference without notifying the RecyclerView.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import api.Subscribe;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

public class SubscribeAdapter extends RecyclerView.Adapter<SubscribeAdapter.ViewHolder> {

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    private Context context;
    private ArrayList<Subscribe> subscribeArrayList;
    private SubscribeAdapter.onClickListener onClickListener;

    public SubscribeAdapter(Context context)
    {
        this.context = context;
    }

    @NonNull
    @Override
    public SubscribeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscribe, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscribeAdapter.ViewHolder holder, int position)
    {
        holder.tvName.setText(subscribeArrayList.get(position).externalId);
        holder.tvTotal.setText("IDR " + Global.delimeter(subscribeArrayList.get(position).price));
        // Only "0" counts as pending; any other paid value, such as "1" or "2", is labelled Paid.
        holder.tvStatus.setText(subscribeArrayList.get(position).paid.equals("0") ? "Pending" : "Paid");
        holder.tvDate.setText(Global.formatDate(subscribeArrayList.get(position).date, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));
        // The link text shows only when paid is "0" and link is non-empty, so a paid invoice that
        // has a link still hides it. Visibility is set both ways because holders are recycled; a
        // null link would throw on equals.
        if(subscribeArrayList.get(position).paid.equals("0") && !subscribeArrayList.get(position).link.equals("")) holder.tvUrl.setVisibility(View.VISIBLE);
        else holder.tvUrl.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount()
    {
        return subscribeArrayList == null ? 0 : subscribeArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final TextView tvName, tvTotal, tvUrl, tvStatus, tvDate;

        public ViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
            tvTotal = itemView.findViewById(R.id.tvTotal);
            tvUrl = itemView.findViewById(R.id.tvUrl);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDate = itemView.findViewById(R.id.tvDate);

            // A tap on the link reports the row's layout position; setOnClickListener must be
            // called first, since a null handler throws.
            tvUrl.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
    public SubscribeAdapter.onClickListener getOnClickListener()
    {
        return onClickListener;
    }
    public void setOnClickListener(SubscribeAdapter.onClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }
    public ArrayList<Subscribe> getSubscribeArrayList()
    {
        return subscribeArrayList;
    }
    public void setSubscribeArrayList(ArrayList<Subscribe> subscribeArrayList)
    {
        this.subscribeArrayList = subscribeArrayList;
    }
}
