/*
 * Binds a list of payment methods to rows that each show an icon loaded through Glide, a name and
 * an on/off switch. The list and the click listener are both supplied from outside after
 * construction. getItemCount reports zero until setSystemPaymentArrayList provides a list, so no
 * row is bound before then. Taps on a row or on its switch go to the listener with that row's
 * position, and any reaction is left to the caller.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Paymentmethod;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import id.alrotix.crm.R;

import java.util.ArrayList;

public class SystemPaymentAdapter extends RecyclerView.Adapter<SystemPaymentAdapter.ViewHolder> {

    /**
     * Stored by reference rather than copied, so edits made through the getter show up on the next
     * bind. Nothing in this class notifies the RecyclerView when the list or its contents change.
     */
    private ArrayList<Paymentmethod> systemPaymentArrayList;
    private Context context;
    private onClickListener onClickListener;

    public SystemPaymentAdapter(Context context){
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Glide.with(context)
                .load(systemPaymentArrayList.get(position).image)
                .fitCenter()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.ivPaymentIcon);
        holder.tvPaymentName.setText(systemPaymentArrayList.get(position).name);

        // The switch state depends only on the existing field: "0" turns it off and any other
        // value turns it on. Both branches set the switch because holders are recycled and would
        // otherwise keep the state of the row they showed before.
        if (systemPaymentArrayList.get(position).existing.equals("0")) {
            holder.swPaymentStatus.setChecked(false);
        }
        else {
            holder.swPaymentStatus.setChecked(true);
        }
    }

    @Override
    public int getItemCount() {
        return systemPaymentArrayList == null ? 0 : systemPaymentArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvPaymentName;
        final ImageView ivPaymentIcon;
        final Switch swPaymentStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            tvPaymentName = itemView.findViewById(R.id.tv_name);
            ivPaymentIcon = itemView.findViewById(R.id.iv_logo);
            swPaymentStatus = itemView.findViewById(R.id.sw_toogle);

            // getLayoutPosition is read when the tap happens, not when the holder is built, so a
            // recycled holder reports the row it currently shows. The listener field is also read
            // at tap time, so setOnClickListener can be called after holders already exist.
            itemView.setOnClickListener(view -> onClickListener.itemClick( view, getLayoutPosition() ));

            swPaymentStatus.setOnClickListener(view -> onClickListener.switchClick(view, getLayoutPosition()));
        }
    }

    public SystemPaymentAdapter.onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(SystemPaymentAdapter.onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public ArrayList<Paymentmethod> getSystemPaymentArrayList() {
        return systemPaymentArrayList;
    }

    public void setSystemPaymentArrayList(ArrayList<Paymentmethod> systemPaymentArrayList) {
        this.systemPaymentArrayList = systemPaymentArrayList;
    }

    public interface onClickListener {
        void itemClick( View v, int position );
        void switchClick( View v, int position );
    }
}
