package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Item;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

/**
 * Lists the variants being edited, each with its extra price and a delete button. Prices are held
 * unformatted and formatted only for display.
 */
public class AddVariantAdapter extends RecyclerView.Adapter<AddVariantAdapter.ViewHolder> {
    /**
     * Reports taps on a row's delete button; it must be set before the first tap.
     */
    private onClickListener onClickListener;
    private Context context;
    private ArrayList<Item.dataVariant> arrayList;

    public AddVariantAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_variant, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Item.dataVariant variant = arrayList.get(position);

        holder.tvName.setText(variant.namevariant);
        // Only the shown text gets separators; the stored pricevariant stays unformatted.
        holder.tvPrice.setText(Global.delimeter(variant.pricevariant));
    }

    @Override
    public int getItemCount() {
        // Before setArrayList is called the list is null and shows as empty.
        return arrayList == null ? 0 : arrayList.size();
    }

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setArrayList(ArrayList<Item.dataVariant> arrayList) {
        // The list is kept, not copied, because the caller removes entries by adapter position.
        this.arrayList = arrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvPrice;
        final LinearLayout LyDelete;

        /**
         * The listener is attached once per holder and the position is read at tap time, so a
         * recycled row reports the row it shows now.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            tvPrice = itemView.findViewById(R.id.tv_price);
            LyDelete = itemView.findViewById(R.id.LyDelete);

            // Only the delete button reports; the caller acts on R.id.LyDelete.
            LyDelete.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
