/*
 * Binds a list of Qris records to rows of the item_qris layout. Each row shows a code, an amount,
 * notes, the customer, the creation and payment dates, and a payment status. The caller builds the
 * adapter with a Context, gives it rows through setArrayList and a tap handler through
 * setOnClickListener. The adapter keeps only the list reference, so the caller must notify it
 * after replacing or changing the list. The QR image is the only view wired to the handler, and it
 * reports the tapped view and the row's layout position.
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

public class ReportQrisAdapter extends RecyclerView.Adapter<ReportQrisAdapter.ViewHolder> {

    /**
     * Callback for taps inside a row; position is the holder's layout position at the moment of
     * the tap.
     */
    public interface onClickListener {
        void itemClick(View view, int position);
    }

    private Context context;
    private ArrayList<Qris> arrayList;
    private ReportQrisAdapter.onClickListener onClickListener;

    /**
     * The list starts unset; getItemCount reports zero rows until setArrayList
     * supplies one.
     */
    public ReportQrisAdapter(Context context)
    {
        this.context = context;
    }

    @NonNull
    @Override
    public ReportQrisAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qris, parent, false);
        return new ReportQrisAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportQrisAdapter.ViewHolder holder, int position)
    {
        // The shown code is the third dash-separated part of externalId, so "A-B-C-D" splits into
        // four parts and displays "C"; an id with fewer than three parts makes this index throw.
        String[] ext_id = arrayList.get(position).externalId.split("-");
        holder.tvCode.setText(ext_id[2]);
        holder.tvAmount.setText("IDR " + Global.delimeter(arrayList.get(position).amount));
        holder.tvNotes.setText(arrayList.get(position).notes);
        holder.tvCustomer.setText(arrayList.get(position).customerName + " (" + arrayList.get(position).customerPhone + ")");
        // Both dates are read in Global.DATETIME_DATABASE form and shown in
        // Global.DATETIME_DATE_SHOW form; an empty datePaid is still formatted here and then
        // hidden below.
        holder.tvDateCreated.setText("Tanggal buat: " + Global.formatDate(arrayList.get(position).dateCreated, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));
        holder.tvDatePaid.setText("Tanggal bayar: " + Global.formatDate(arrayList.get(position).datePaid, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));

        // Each field's visibility is set in both branches because holders are recycled; setting
        // only GONE would keep a field hidden for a later row that has a value. An empty string
        // hides the field, while a null one would throw on equals.
        if(arrayList.get(position).customerName.equals("")) holder.tvCustomer.setVisibility(View.GONE);
        else holder.tvCustomer.setVisibility(View.VISIBLE);
        if(arrayList.get(position).notes.equals("")) holder.tvNotes.setVisibility(View.GONE);
        else holder.tvNotes.setVisibility(View.VISIBLE);
        if(arrayList.get(position).datePaid.equals("")) holder.tvDatePaid.setVisibility(View.GONE);
        else holder.tvDatePaid.setVisibility(View.VISIBLE);

        // Status "1" shows the paid label in green and "2" the expired label in red; any other
        // value hides the label and shows the QR image. A trailing space is appended to the label
        // text.
        if(arrayList.get(position).paid.equals("1"))
        {
            holder.ivQr.setVisibility(View.GONE);
            holder.tvStatusPaid.setVisibility(View.VISIBLE);
            holder.tvStatusPaid.setText(context.getString(R.string.status_paid) + " ");
            holder.tvStatusPaid.setTextColor(context.getColor(R.color.colorGreen));
        }
        else if(arrayList.get(position).paid.equals("2"))
        {
            holder.ivQr.setVisibility(View.GONE);
            holder.tvStatusPaid.setVisibility(View.VISIBLE);
            holder.tvStatusPaid.setText(context.getString(R.string.status_expired) + " ");
            holder.tvStatusPaid.setTextColor(context.getColor(R.color.colorRed));
        }
        else
        {
            holder.tvStatusPaid.setVisibility(View.GONE);
            holder.ivQr.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount()
    {
        return arrayList == null ? 0 : arrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final TextView tvCode, tvAmount, tvNotes, tvCustomer, tvDateCreated, tvDatePaid, tvStatusPaid;
        final ImageView ivQr;

        public ViewHolder(View itemView) {
            super(itemView);

            tvCode = itemView.findViewById(R.id.tvCode);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvNotes = itemView.findViewById(R.id.tvNotes);
            tvCustomer = itemView.findViewById(R.id.tvCustomer);
            tvDateCreated = itemView.findViewById(R.id.tvDateCreated);
            tvDatePaid = itemView.findViewById(R.id.tvDatePaid);
            tvStatusPaid = itemView.findViewById(R.id.tvStatusPaid);
            ivQr = itemView.findViewById(R.id.ivQr);

            // setOnClickListener must be called before the QR image can be tapped, since a null
            // onClickListener throws here; getLayoutPosition gives the row's current position
            // rather than the one it had when bound.
            ivQr.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
    public ReportQrisAdapter.onClickListener getOnClickListener()
    {
        return onClickListener;
    }
    public void setOnClickListener(ReportQrisAdapter.onClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }
    public ArrayList<Qris> getArrayList()
    {
        return arrayList;
    }
    /**
     * Stores the reference only; the caller must call a notify method for the RecyclerView to
     * redraw.
     */
    public void setArrayList(ArrayList<Qris> arrayList)
    {
        this.arrayList = arrayList;
    }
}
