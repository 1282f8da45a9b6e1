/*
 * Shows a list of Link entries as buttons in a RecyclerView, each button coloured from the link's
 * own colour strings. The list is supplied through setArrayList, and a null list gives no rows.
 * Taps on the link button and on the option button both go to the single onClickListener with the
 * row's layout position, so the receiver tells them apart by the view it is passed.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import api.Link;

import id.alrotix.crm.R;

import java.util.ArrayList;

public class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.ViewHolder> {
    private onClickListener onClickListener;
    private Context context;
    private ArrayList<Link> arrayList;

    public LinkAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_link, parent, false);

        return new ViewHolder(view);
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {


        holder.btnLink.setText(arrayList.get(position).name);
        // Color.parseColor throws IllegalArgumentException for any colour string it cannot parse,
        // such as anything other than "#RRGGBB" or "#AARRGGBB" or a named colour.
        holder.btnLink.setBackgroundColor(Color.parseColor(arrayList.get(position).color));
        holder.btnLink.setTextColor(Color.parseColor(arrayList.get(position).colorText));

    }

    @Override
    public int getItemCount() {
        return arrayList == null ? 0 : arrayList.size();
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

    public ArrayList<Link> getArrayList() {
        return arrayList;
    }

    public void setArrayList(ArrayList<Link> arrayList) {
        // Only swaps the reference; the caller must notify the adapter for the rows to change.
        this.arrayList = arrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final Button btnLink;
        final ImageButton btnOption;

        public ViewHolder(View itemView) {
            super(itemView);
            btnOption = itemView.findViewById(R.id.btnOption);
            btnLink = itemView.findViewById(R.id.btnLink);

            // The listener field is read at tap time, so it must be set before the first tap but
            // can be set after the holders are created.
            btnLink.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));

            btnOption.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
