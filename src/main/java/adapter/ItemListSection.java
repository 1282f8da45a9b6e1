/*
 * Supplies one titled group of items to a sectioned RecyclerView adapter: a header row showing the
 * title, then one body row per Item in the given list. Each body row shows initials or a loaded
 * image, the discounted price with the original price struck through, and the ordered quantity,
 * and it is highlighted when that quantity is above zero. Taps on a row and on its plus and minus
 * controls go to the ClickListener passed in, together with the section title or the bound item,
 * so one listener can serve several sections. The currency is parsed from the user JSON in shared
 * preferences on every bind.
 */
package adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Item;

import com.squareup.picasso.Picasso;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemListSection extends Section {

    private final Context context;
    private final String title;
    /**
     * The list is kept by reference, so the row count and each bind always reflect the list's
     * current contents.
     */
    private final List<Item> list;
    private final ClickListener clickListener;

    public ItemListSection(final Context context,
                           final String title,
                           final List<Item> list,
                           final ClickListener clickListener) {

        // Call super class for proper init
        super(SectionParameters.builder()
                .itemResourceId(R.layout.item_body_item)
                .headerResourceId(R.layout.item_header_item)
                .build());
        this.context = context;
        this.title = title;
        this.list = list;
        this.clickListener = clickListener;
    }

    @Override
    public int getContentItemsTotal() {
        // Counts only body rows; the header row comes from the header layout given to
        // SectionParameters.
        return list.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        try
        {
            final Item item =  list.get(position);
            // A JSONException from the stored user JSON ends the bind early, and the recycled
            // holder keeps whatever it showed before.
            final Business bs = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            String textInit      = item.name;
            // Initials come from the name: one word gives its first two letters ("Tea" -> "TE"), a
            // short first word of two gives the name's first two characters, otherwise first
            // letters of two words ("Iced Lemon Tea" -> "IL").
            // Runs of spaces count as one, so no word is empty.
            String[] arrInit   = textInit.split(" +");
            if(arrInit.length == 1) {
                // A one-letter single word such as "A" is kept whole, since substring(0, 2) would
                // need two characters.
                textInit      = textInit.length()>1 ? textInit.substring(0, 2) : textInit;
            } else {
                if(arrInit.length == 2 && arrInit[0].length() <= 2) {
                    // Two words with a short first word keep the name's first two characters, e.g.
                    // "Es Teh" -> "ES".
                    textInit      = textInit.substring(0, 2);
                } else if(arrInit[0].length() <= 2) {
                    // Reached only with three or more words and a first word of at most two
                    // letters, which is skipped, e.g. "Es Teh Manis" -> "TM".
                    textInit      = arrInit[1].substring(0, 1) + arrInit[2].substring(0, 1);
                } else {
                    textInit      = arrInit[0].substring(0, 1) + arrInit[1].substring(0, 1);
                }
            }

            itemHolder.tvInit.setText(textInit.toUpperCase());

            // An image string of 10 characters or fewer counts as no image, so the initials are
            // shown instead. Both branches set both visibilities because holders are recycled
            // between items.
            if(item.image.length() <= 10) {
                itemHolder.tvInit.setVisibility(View.VISIBLE);
                itemHolder.imgItem.setVisibility(View.GONE);
            } else {
                itemHolder.tvInit.setVisibility(View.GONE);
                itemHolder.imgItem.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(
                                item.image
                        )
                        .placeholder(R.drawable.menu_ic_no_image)
                        .into(itemHolder.imgItem);
            }

            itemHolder.tvName.setText(item.name);
            // The shown price is the price minus the discount, both parsed as doubles, e.g.
            // "15000" and "2000" give 13000.0, passed on as "13000.0". Only JSONException is
            // caught below, so a non-numeric price or discount propagates out of the bind.
            itemHolder.tvPrice.setText(bs.currency + " " + Global.delimeter((Double.parseDouble(item.price) - Double.parseDouble(item.discount)) + ""));
            itemHolder.tvPriceReal.setText(bs.currency + " " + Global.delimeter(item.price + ""));
            itemHolder.tvPriceReal.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // The struck-through original price appears only when there is a nonzero discount.
            if(Double.parseDouble(item.discount) == 0) {
                itemHolder.tvPriceReal.setVisibility(View.GONE);
            } else {
                itemHolder.tvPriceReal.setVisibility(View.VISIBLE);
            }
            itemHolder.tvQuantity.setText(item._orderQty+"");

            // The root tap reports the adapter position at click time, while the minus and plus
            // taps pass the position this method was bound with.
            itemHolder.rootView.setOnClickListener(view -> clickListener.onItemRootViewClicked(title, itemHolder.getAdapterPosition()));

            if(item._orderQty > 0) {
                itemHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            } else {
                // Clears the accent background so that a recycled row with zero quantity is not
                // left highlighted.
                itemHolder.rootView.setBackgroundResource(0);
            }

            itemHolder.tvMin.setOnClickListener(view -> clickListener.onMinButtonClick(itemHolder, position, item));

            itemHolder.tvPlus.setOnClickListener(view -> clickListener.onPlusButtonClick(itemHolder, position, item));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(final View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder) {
        final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

        headerHolder.tvHeaderTitle.setText(title);
    }

    /**
     * rootView and tvQuantity are public, so a ClickListener given this holder can update the
     * quantity text and the row without a rebind.
     */
    public final class ItemViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        final ImageView imgItem;
        final TextView tvInit;
        final TextView tvName;
        final TextView tvPrice;
        final TextView tvPriceReal;
        public final TextView tvQuantity;
        final TextView tvPlus;
        final TextView tvMin;

        ItemViewHolder(View view) {
            super(view);

            this.rootView = view;
            this.imgItem = view.findViewById(R.id.iv_item);
            this.tvInit = view.findViewById(R.id.tvInit);
            this.tvName = view.findViewById(R.id.tv_name);
            this.tvPrice = view.findViewById(R.id.tv_price);
            this.tvPriceReal = view.findViewById(R.id.tv_price_real);
            this.tvPlus = view.findViewById(R.id.tv_plus);
            this.tvMin = view.findViewById(R.id.tv_min);
            this.tvQuantity = view.findViewById(R.id.tv_quantity);
        }
    }

    final class HeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView tvHeaderTitle;

        HeaderViewHolder(View view) {
            super(view);

            tvHeaderTitle = view.findViewById(R.id.tv_header_title);
        }
    }

    public interface ClickListener {
        void onItemRootViewClicked(final String sectionTitle, final int itemAdapterPosition);
        void onPlusButtonClick(final ItemViewHolder holder, final int position, final Item item);
        void onMinButtonClick(final ItemViewHolder holder, final int position, final Item item);
    }
}
