package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.BroadcastCustomer;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

/**
 * Lists the recipients of one broadcast with their phone and the date the message was sent, or a
 * not-sent note while sent is empty.
 */
public class BroadcastDetailAdapter extends RecyclerView.Adapter<BroadcastDetailAdapter.ViewHolder> {
    private onClickListener onClickListener;
    private Context context;
    private ArrayList<BroadcastCustomer> broadcastArrayList;

    public BroadcastDetailAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_broadcast_detail, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every entry needs a non-null sent. Rows are read by position, so the list must not
        // change without notifying the adapter.
        BroadcastCustomer broadcastCustomer = broadcastArrayList.get(position);

        holder.tvCustomer.setText(broadcastCustomer.customer);
        holder.tvPhone.setText(broadcastCustomer.phone);
        // sent is "" until the message is sent; after a send the caller sets it to today's date.
        if (broadcastCustomer.sent.equals("")) {
            // Both branches set text and colour, so a recycled row never keeps the other state's
            // red or green.
            holder.tvSent.setText(context.getString(R.string.adp_broadcast_not_sent));
            holder.tvSent.setTextColor(context.getColor(R.color.colorRed));
        } else {
            // Gives the sent label, ": ", then the date turned from the database pattern into the
            // display pattern.
            holder.tvSent.setText(context.getString(R.string.adp_broadcast_sent) + ": " + Global.formatDate(broadcastCustomer.sent, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
            holder.tvSent.setTextColor(context.getColor(R.color.colorGreen));
        }
    }

    @Override
    public int getItemCount() {
        // Before setBroadcastArrayList is called the list is null and shows as empty.
        return broadcastArrayList == null ? 0 : broadcastArrayList.size();
    }

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setBroadcastArrayList(ArrayList<BroadcastCustomer> broadcastArrayList) {
        // The list is kept, not copied, so a row marked sent shows after notifyDataSetChanged.
        this.broadcastArrayList = broadcastArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvCustomer, tvPhone, tvSent;

        /**
         * The position is read when tapped, so a recycled row reports the row it shows now.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tvCustomer = itemView.findViewById(R.id.tv_customer);
            tvPhone = itemView.findViewById(R.id.tv_phone);
            tvSent = itemView.findViewById(R.id.tv_sent);

            itemView.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
