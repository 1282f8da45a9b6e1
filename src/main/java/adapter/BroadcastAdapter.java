package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Broadcast;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

/**
 * Lists broadcasts with their message and date. The message, the edit and delete buttons and the
 * row itself all report to one listener, which tells them apart by view id.
 */
public class BroadcastAdapter extends RecyclerView.Adapter<BroadcastAdapter.ViewHolder> {
    /**
     * Shared by the message, both buttons and the row; it must be set before the first tap.
     */
    private onClickListener onClickListener;
    private Context context;
    private ArrayList<Broadcast> broadcastArrayList;

    public BroadcastAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_broadcast, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Broadcast broadcast = broadcastArrayList.get(position);

        holder.tvBroadcastText.setText(broadcast.message);
        // The date is stored in the database pattern and turned into the display pattern only
        // here.
        holder.tvDate.setText(Global.formatDate(broadcast.date, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
    }

    @Override
    public int getItemCount() {
        // Before setBroadcastArrayList is called the list is null and shows as empty.
        return broadcastArrayList == null ? 0 : broadcastArrayList.size();
    }

    /**
     * view is the control tapped (message, edit, delete or the row), so callers branch on its id.
     * position is the layout position at tap time.
     */
    public interface onClickListener {
        void itemClick(View view, int position);
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setBroadcastArrayList(ArrayList<Broadcast> broadcastArrayList) {
        // The list is kept, not copied; callers refill it in place and notify the adapter.
        this.broadcastArrayList = broadcastArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvBroadcastText, tvDate;
        final Button btnUpdate, btnDelete;

        /**
         * Listeners are attached once per holder, and each reads the position when tapped, so
         * recycled rows report the row they show now.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tvBroadcastText = itemView.findViewById(R.id.tv_broadcast_text);
            tvDate = itemView.findViewById(R.id.tv_date);
            btnUpdate = itemView.findViewById(R.id.btn_update);
            btnDelete = itemView.findViewById(R.id.btn_delete);

            // The passed view is the one tapped, so the caller can branch on its id; a tap
            // anywhere else on the row passes the row itself.
            tvBroadcastText.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
            btnUpdate.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
            btnDelete.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
            itemView.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
