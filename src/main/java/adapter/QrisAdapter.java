/*
 * Binds a list of Qris payment records to RecyclerView rows inflated from item_qris. The list
 * arrives later through setArrayList and may be null, in which case getItemCount reports zero.
 * Each bind shows a code taken from externalId, the amount in IDR, and the created and paid dates
 * converted for display. Customer, notes and paid-date lines whose strings are empty are hidden.
 * The QR image appears only for unpaid records, and a tap on it reaches the registered
 * onClickListener with the row's current layout position.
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

import api.Qris;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

public class QrisAdapter extends RecyclerView.Adapter<QrisAdapter.ViewHolder> {

    /**
     * Must be set before any QR image is tapped, because the ViewHolder's click lambda calls it
     * directly.
     */
    private onClickListener onClickListener;
    private Context context;
    private ArrayList<Qris> arrayList;

    public QrisAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public QrisAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qris, parent, false);
        return new QrisAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QrisAdapter.ViewHolder holder, int position) {
        // The code shown is the third hyphen-separated segment, so externalId needs at least three
        // segments. For example, "QR-17-0042" shows "0042", while a value with fewer than two
        // hyphens throws ArrayIndexOutOfBoundsException.
        String[] external = arrayList.get(position).externalId.split("-");
        holder.tvCode.setText(external[2]);
        holder.tvAmount.setText("IDR " + Global.delimeter(arrayList.get(position).amount));
        holder.tvNotes.setText(arrayList.get(position).notes);
        holder.tvCustomer.setText(arrayList.get(position).customerName + " (" + arrayList.get(position).customerPhone + ")");
        // Both dates are parsed with the DATETIME_DATABASE pattern and shown in DATETIME_DATE_SHOW
        // form, behind Indonesian labels for the created and paid date.
        holder.tvDateCreated.setText("Tanggal buat: " + Global.formatDate(arrayList.get(position).dateCreated, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));
        holder.tvDatePaid.setText("Tanggal bayar: " + Global.formatDate(arrayList.get(position).datePaid, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));

        // Each optional line is set to visible or gone on every bind, in both branches, because a
        // recycled holder may still carry the visibility from another record.
        if (arrayList.get(position).customerName.equals("")) {
            holder.tvCustomer.setVisibility(View.GONE);
        } else {
            holder.tvCustomer.setVisibility(View.VISIBLE);
        }
        if (arrayList.get(position).notes.equals("")) {
            holder.tvNotes.setVisibility(View.GONE);
        } else {
            holder.tvNotes.setVisibility(View.VISIBLE);
        }
        if (arrayList.get(position).datePaid.equals("")) {
            holder.tvDatePaid.setVisibility(View.GONE);
        } else {
            holder.tvDatePaid.setVisibility(View.VISIBLE);
        }
        // A paid value of "1" marks a settled payment and hides the QR image. Any other string,
        // including "0", keeps the image visible and tappable.
        if (arrayList.get(position).paid.equals("1")) {
            holder.ivQr.setVisibility(View.GONE);
        } else {
            holder.ivQr.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList == null ? 0 : arrayList.size();
    }

    public QrisAdapter.onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(QrisAdapter.onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public ArrayList<Qris> getArrayList() {
        return arrayList;
    }

    /**
     * Only replaces the reference. Callers must notify the adapter afterwards for the list to
     * redraw.
     */
    public void setArrayList(ArrayList<Qris> arrayList) {
        this.arrayList = arrayList;
    }

    public interface onClickListener {
        void itemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvAmount;
        final TextView tvCode;
        final TextView tvNotes;
        final TextView tvCustomer;
        final TextView tvDateCreated;
        final TextView tvDatePaid;
        final ImageView ivQr;

        public ViewHolder(View itemView) {
            super(itemView);

            tvCode = itemView.findViewById(R.id.tvCode);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvNotes = itemView.findViewById(R.id.tvNotes);
            tvCustomer = itemView.findViewById(R.id.tvCustomer);
            tvDateCreated = itemView.findViewById(R.id.tvDateCreated);
            tvDatePaid = itemView.findViewById(R.id.tvDatePaid);
            ivQr = itemView.findViewById(R.id.ivQr);

            // getLayoutPosition is read at tap time, so the position reported is where the row
            // sits now, not where it was first bound.
            ivQr.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
