/*
 * RecyclerView adapter that shows payment methods as an icon plus a name and marks the selected
 * ones. A single grayscale colour filter is built in the constructor and shared by every row.
 * Unselected rows get that filter and black text, while selected rows get a highlighted
 * background, full colour and white text. Selection is read from each Paymentmethod's _selected
 * flag at bind time, so changing the flags needs an adapter notification before rows redraw. Row
 * taps go to onClickListener with the layout position.
 */
package adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Paymentmethod;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import id.alrotix.crm.R;

import java.util.ArrayList;

public class PaymentListAdapter extends RecyclerView.Adapter<PaymentListAdapter.ViewHolder> {
    private onClickListener onClickListener;
    private Context context;
    private ArrayList<Paymentmethod> paymentArrayList;
    ColorMatrix colorMatrix;
    ColorMatrixColorFilter filter;

    public PaymentListAdapter(Context context) {
        this.context = context;
        colorMatrix = new ColorMatrix();
        // Saturation 0 removes all hue and leaves only brightness, so filtered icons are drawn in
        // gray.
        colorMatrix.setSaturation(0);
        filter = new ColorMatrixColorFilter(colorMatrix);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_list, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Paymentmethod payment = paymentArrayList.get(position);

        holder.tvPayment.setText(payment.name);

        // Glide loads the image asynchronously with a cross-fade; loading into the same ImageView
        // replaces any earlier request for a recycled row.
        Glide.with(context).load(payment.image).fitCenter().transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivPayment);

        // Each branch sets the background, the filter and the text colour, so a recycled row
        // carries over nothing from its previous item.
        if(payment._selected) {
            holder.rootView.setBackground(context.getResources().getDrawable(R.drawable.layout_bg_item_payment));
            holder.ivPayment.clearColorFilter();
            holder.tvPayment.setTextColor(context.getResources().getColor(android.R.color.white));
        } else {
            holder.rootView.setBackgroundResource(0);
            holder.ivPayment.setColorFilter(filter);
            holder.tvPayment.setTextColor(context.getResources().getColor(android.R.color.black));
        }

    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty.
        return paymentArrayList == null ? 0 : paymentArrayList.size();
    }

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    public onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public ArrayList<Paymentmethod> getPaymentArrayList() {
        return paymentArrayList;
    }

    public void setPaymentArrayList(ArrayList<Paymentmethod> paymentArrayList) {
        // Only replaces the reference; the caller must notify the adapter.
        this.paymentArrayList = paymentArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final ImageView ivPayment;
        final TextView tvPayment;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.ivPayment = itemView.findViewById(R.id.iv_payment);
            this.tvPayment = itemView.findViewById(R.id.tv_payment);

            // The listener is read at tap time, so it must be set before the first tap.
            itemView.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
