/*
 * Binds a list of Item objects as order rows showing initials or a picture, the name, the
 * discounted and original price, and the ordered quantity. In normal mode the row shows minus and
 * plus buttons that pass the holder and the bind position to clickListener, whose handlers change
 * quantities. In pending mode those buttons are disabled and hidden, and the row shows the item's
 * note when it has one. Each bind reads the currency from the USER entry in shared preferences,
 * and the list is supplied through setItemArrayList.
 */
package adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Item;

import com.squareup.picasso.Picasso;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {
    private Context context;
    /**
     * Chosen at construction and never changed afterwards; the one-argument constructor sets it to
     * not pending.
     */
    private Boolean pending;
    private clickListener clickListener;
    private ArrayList<Item> itemArrayList;

    public ItemListAdapter(Context context) {
        this.context = context;
        this.pending = false;
    }

    public ItemListAdapter(Context context, Boolean pending) {
        this.context = context;
        this.pending = pending;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_body_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            Item item = itemArrayList.get(position);
            // If this entry is not valid JSON, the catch below leaves the whole row unbound.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            String iname = item.name;

            // Same initial rules as ItemAdapter, except that two words and long leading words take
            // the first letter of each of the first two words.
            // Runs of spaces count as one, so no word is empty.
            String[] separated =  iname.split(" +");
            // Examples: "Tea" gives "TE", "Ab Cd" gives "AB", "Hot Dog" gives "HD", "Ab Cd Ef"
            // gives "CE", "Big Hot Dog" gives "BH", and an empty name stays empty.
            if (separated.length == 1){
                if (iname.length()>1){
                    iname = iname.substring(0,2);
                }
            }else if(separated.length == 2){
                if (separated[0].length() <= 2){
                    iname = iname.substring(0,2);
                }else {
                    iname = separated[0].substring(0,1) + separated[1].substring(0,1);
                }
            }else {
                if (separated[0].length() <= 2){
                    iname = separated[1].substring(0,1) + separated[2].substring(0,1);
                }else {
                    iname = separated[0].substring(0,1) + separated[1].substring(0,1);
                }
            }

            holder.tvInit.setText(iname.toUpperCase());

            // Uses the same ten-character threshold as ItemAdapter: a shorter image string shows
            // the initials, and a longer one is loaded into imgItem.
            if (item.image.length() <= 10){
                holder.tvInit.setVisibility(View.VISIBLE);
                holder.imgItem.setVisibility(View.GONE);
            }else{
                holder.tvInit.setVisibility(View.GONE);
                holder.imgItem.setVisibility(View.VISIBLE);
                Picasso.with(context).load(item.image).placeholder(R.drawable.menu_ic_no_image).into(holder.imgItem);
            }

            holder.tvName.setText(item.name);
            // The shown price is price minus discount as doubles, so price "10000" with discount
            // "2500" passes "7500.0" to Global.delimeter; the struck-through line shows the raw
            // price string.
            holder.tvPrice.setText(business.currency + " " + Global.delimeter("" + (Double.parseDouble(item.price) - Double.parseDouble(item.discount))));
            holder.tvPriceReal.setText(business.currency + " " + Global.delimeter("" + (item.price)));
            holder.tvPriceReal.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            if (Double.parseDouble(item.discount) == 0) {
                holder.tvPriceReal.setVisibility(View.GONE);
            } else {
                holder.tvPriceReal.setVisibility(View.VISIBLE);
            }
            // The quantity is only displayed here; changing it is left to clickListener's
            // handlers, which receive the holder with its public tvQuantity.
            holder.tvQuantity.setText(item._orderQty + "");
            if (!pending) {
                holder.tvPlus.setEnabled(true);
                holder.tvMin.setEnabled(true);
                holder.tvPlus.setVisibility(View.VISIBLE);
                holder.tvMin.setVisibility(View.VISIBLE);
                // Both listeners are reset on every bind and capture this bind's position;
                // clickListener must be set before the first tap.
                holder.tvMin.setOnClickListener(view -> clickListener.onMinButtonClick(holder, position));
                holder.tvPlus.setOnClickListener(view -> clickListener.onPlusButtonClick(holder, position));
            } else {
                // Pending rows are read-only, because the buttons are both disabled and hidden.
                holder.tvPlus.setEnabled(false);
                holder.tvMin.setEnabled(false);
                holder.tvPlus.setVisibility(View.GONE);
                holder.tvMin.setVisibility(View.GONE);
                // Only pending rows manage the note line; an empty note hides it.
                if (item.note.equals("")) {
                    holder.tvNote.setVisibility(View.GONE);
                } else {
                    holder.tvNote.setVisibility(View.VISIBLE);
                    holder.tvNote.setText("*" + item.note);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return itemArrayList == null ? 0 : itemArrayList.size();
    }

    public clickListener getclickListener() {
        return clickListener;
    }

    public void setclickListener(clickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface clickListener {
        /**
         * Receives the holder and the position captured when the row was last bound.
         */
        void onMinButtonClick(final ViewHolder holder, final int position);

        void onPlusButtonClick(final ViewHolder holder, final int position);
    }

    public ArrayList<Item> getItemArrayList() {
        return itemArrayList;
    }

    public void setItemArrayList(ArrayList<Item> itemArrayList) {
        this.itemArrayList = itemArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Public, like tvQuantity, so clickListener handlers that receive the holder can reach the
         * row view and the quantity text.
         */
        public final View rootView;
        public final TextView tvQuantity;
        final TextView tvName, tvPrice, tvPlus, tvPriceReal, tvMin, tvNote,tvInit;
        final ImageView imgItem;

        ViewHolder(View view) {
            super(view);
            rootView = view;
            imgItem = view.findViewById(R.id.iv_item);
            tvMin = view.findViewById(R.id.tv_min);
            tvName = view.findViewById(R.id.tv_name);
            tvPlus = view.findViewById(R.id.tv_plus);
            tvPrice = view.findViewById(R.id.tv_price);
            tvPriceReal = view.findViewById(R.id.tv_price_real);
            tvQuantity = view.findViewById(R.id.tv_quantity);
            tvNote = view.findViewById(R.id.tv_note);
            tvInit = view.findViewById(R.id.tvInit);
        }
    }
}
