/*
 * Shows a list of Expedisi entries as one checkbox each, labelled with the entry's name and ticked
 * when its check field is "1". A tap on a checkbox is reported to the listener with the view and
 * the layout position, and the adapter never writes the new state back into the list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import api.Expedisi;

import id.alrotix.crm.R;

import java.util.ArrayList;

public class ExpedisiAdapter extends RecyclerView.Adapter<ExpedisiAdapter.ViewHolder> {

    private Context context;
    private ExpedisiAdapter.onClickListener onClickListener;
    private ArrayList<Expedisi> arrayList;

    public ExpedisiAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expedisi, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.cb.setText(arrayList.get(position).name);
        // Any value other than "1", including empty, leaves the box unticked; setting it both ways
        // on every bind clears the state a recycled holder carried.
        if (arrayList.get(position).check.equals("1")){
            holder.cb.setChecked(true);
        }else {
            holder.cb.setChecked(false);
        }

    }

    @Override
    public int getItemCount() {
        // The list is null until setArrayList is called, which gives zero rows.
        return arrayList == null ? 0 : arrayList.size();
    }

    public ExpedisiAdapter.onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(ExpedisiAdapter.onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public ArrayList<Expedisi> getArrayList() {
        return arrayList;
    }

    public void setArrayList(ArrayList<Expedisi> arrayList) {
        this.arrayList = arrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox cb;

        public ViewHolder(View itemView) {
            super(itemView);
            cb = itemView.findViewById(R.id.cb);
            // A click has already toggled the box when this runs; the listener is read at click
            // time and must be set before the first tap.
            cb.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }

    public interface onClickListener {
        void itemClick(View view, int position);
    }
}
