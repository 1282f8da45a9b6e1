/*
 * Binds a list of Item objects into RecyclerView cards showing the name, category, discounted
 * price, struck-through original price and either a loaded picture or text initials built from the
 * name. An adapter built with online true uses a second layout with a switch and a Show/Hide
 * label, and reports each switch tap with its position and new state to onSwitchedListener. Items
 * with an empty name become hidden, blank rows. Each bind re-reads the business record from shared
 * preferences for the currency. The click listener must be set before holders are created, because
 * ViewHolder checks it only once.
 */
package adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Item;

import com.squareup.picasso.Picasso;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
    private final Context context;
    private onClickListener onClickListener;
    private onSwitchedListener onSwitchedListener;
    private ArrayList<Item> itemArrayList;
    /**
     * Fixed for the adapter's life; onCreateViewHolder and ViewHolder both read it, so the layout
     * choice and the switch lookup always agree.
     */
    private final Boolean online;

    public ItemAdapter(Context context) {
        this.context = context;
        online = false;
    }

    public ItemAdapter(Context context, Boolean online) {
        this.context = context;
        this.online = online;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_item, parent, false);
        // Online mode replaces the default row with item_item_online, which must contain sw_online
        // and tvStatusItem.
        if (online) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_item_online, parent, false);
            holder = new ViewHolder(view);
        } else {
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            Item item = itemArrayList.get(position);
            if (!item.name.equals("")) {
                // The currency comes from the USER entry in shared preferences; if that entry does
                // not parse as JSON, the catch below skips the rest of this row's binding.
                Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                holder.tvName.setText(item.name);
                // The shown price is price minus discount, both parsed as doubles: for price
                // "10000" and discount "2500", Global.delimeter receives "7500.0". Non-numeric
                // strings throw NumberFormatException, which the JSONException catch does not
                // handle.
                holder.tvPrice.setText(business.currency + " " + Global.delimeter("" + (Double.parseDouble(item.price) - Double.parseDouble(item.discount))));
                holder.tvPriceReal.setText(business.currency + " " + Global.delimeter("" + (item.price)));
                // setPaintFlags replaces all paint flags of the view with strike-through alone.
                holder.tvPriceReal.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                // The original price appears only with a discount; "0" or "0.0" hides it.
                if (Double.parseDouble(item.discount) == 0) {
                    holder.tvPriceReal.setVisibility(View.GONE);
                } else {
                    holder.tvPriceReal.setVisibility(View.VISIBLE);
                }
                holder.tvCategory.setText(item.category);
                String iname = item.name;
                Log.d("RUN", "onBindViewHolder: " + iname);
                // Initials: one word gives its first two letters. Two words give the first two
                // letters when the first word is at most two characters, otherwise only one
                // letter. Three or more words give the first letters of the second and third words
                // when the first is short, otherwise the first letter.
                // Runs of spaces count as one, so no word is empty.
                String[] separated =  iname.split(" +");
                // Examples: "Tea" gives "TE", "T" stays "T", "Ab Cd" gives "AB", "Hot Dog" gives
                // "H", "Ab Cd Ef" gives "CE", and "Big Hot Dog" gives "B".
                if (separated.length == 1){
                    if (iname.length()>1){
                        iname = iname.substring(0,2);
                    }
                }else if(separated.length == 2){
                    if (separated[0].length() <= 2){
                        iname = iname.substring(0,2);
                    }else {
                        iname = iname.substring(0,1);
                    }
                }else {
                    if (separated[0].length() <= 2){
                        // A leading space gives an empty first part that counts as short.
                        iname = separated[1].charAt(0) + separated[2].substring(0,1);
                    }else {
                        iname = separated[0].substring(0,1);
                    }
                }

                holder.tvInit.setText(iname.toUpperCase());
                holder.cvItem.setVisibility(View.VISIBLE);
                // An image string of ten characters or fewer counts as no picture and shows the
                // initials; a longer one is loaded by Picasso into ivItem, with the placeholder
                // shown until it arrives.
                if (item.image.length() <= 10){
                    holder.tvInit.setVisibility(View.VISIBLE);
                    holder.ivItem.setVisibility(View.GONE);
                }else{
                    holder.tvInit.setVisibility(View.GONE);
                    holder.ivItem.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(item.image).placeholder(R.drawable.menu_ic_no_image).into(holder.ivItem);
                }

                // swOnline and tvStatusItem are null outside online mode, so they are used only
                // inside this branch.
                if (online){
                    holder.swOnline.setVisibility(View.VISIBLE);
                    holder.tvStatusItem.setVisibility(View.VISIBLE);
                    if (item.online.equals("1")){
                        holder.swOnline.setChecked(true);
                        holder.tvStatusItem.setText("Show");
                    }else {
                        holder.swOnline.setChecked(false);
                        holder.tvStatusItem.setText("Hide");
                    }
                    // The listener is replaced on every bind and captures this bind's position
                    // rather than the layout position. A click has already flipped the switch, so
                    // isChecked is the new state sent to onSwitchedListener, which must be set by
                    // then.
                    holder.swOnline.setOnClickListener(view -> {
                        onSwitchedListener.itemSwitch(position, holder.swOnline.isChecked());

                        if (holder.swOnline.isChecked()){
                            holder.tvStatusItem.setText("Show");
                        } else{
                            holder.tvStatusItem.setText("Hide");
                        }
                    });
                }
            } else {
                // Blanking the texts and hiding the card stops a recycled holder from showing the
                // previous item.
                holder.tvName.setText("");
                holder.tvPrice.setText("");
                holder.tvCategory.setText("");
                holder.ivItem.setVisibility(View.GONE);
                holder.cvItem.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows until setItemArrayList supplies a list.
        return itemArrayList == null ? 0 : itemArrayList.size();
    }

    public onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public onSwitchedListener getOnSwitchedListener() {
        return onSwitchedListener;
    }

    public void setOnSwitchedListener(onSwitchedListener onSwitchedListener) {
        this.onSwitchedListener = onSwitchedListener;
    }

    public ArrayList<Item> getItemArrayList() {
        return itemArrayList;
    }

    public void setItemArrayList(ArrayList<Item> itemArrayList) {
        this.itemArrayList = itemArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvPrice, tvCategory, tvPriceReal, tvInit, tvStatusItem;
        final ImageView ivItem;
        final CardView cvItem;
        final Switch swOnline;

        public ViewHolder(View itemView) {
            super(itemView);
            tvInit = itemView.findViewById(R.id.tvInit);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvPriceReal = itemView.findViewById(R.id.tv_price_real);
            tvCategory = itemView.findViewById(R.id.tv_category);
            ivItem = itemView.findViewById(R.id.iv_item);
            cvItem = itemView.findViewById(R.id.cv_item);
            // The lookups follow the adapter's mode; in plain mode both fields stay null.
            if (online) {
                swOnline = itemView.findViewById(R.id.sw_online);
                tvStatusItem = itemView.findViewById(R.id.tvStatusItem);
            } else {
                swOnline = null;
                tvStatusItem = null;
            }
            // Checked once, when the holder is made, so holders created before setOnClickListener
            // never forward taps, even after a listener is set.
            if (onClickListener != null) {
                itemView.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
            }
        }
    }

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    public interface onSwitchedListener {
        /**
         * check carries the switch state after the tap.
         */
        void itemSwitch(int position, Boolean check);
    }
}
