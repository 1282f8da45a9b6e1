/*
 * RecyclerView adapter that shows each Promo as a card of text lines: the name, an optional alias,
 * the value, the minimum spend, an optional maximum, and a note saying whether the discount
 * applies in store, online or both. The currency is read on every bind from the stored user JSON
 * and falls back to "IDR" when that JSON cannot be parsed. Lines with no content are hidden
 * instead of being left blank. The list comes from setPromoArrayList, and row taps go to
 * onClickListener with the layout position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Promo;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.ViewHolder> {
    private onClickListener onClickListener;
    private Context context;
    private ArrayList<Promo> promoArrayList;

    public PromoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The value format follows the type: "1" shows a currency amount, "2" a percentage, and
        // any other type hides the value.
        final String TYPE_PERCENTAGE = "2";
        final String TYPE_NOMINAL = "1";
        String currency, value, note = "";

        try {
            currency = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""))).currency;
        } catch (JSONException e) {
            e.printStackTrace();

            // A parse failure still lets the bind finish, with "IDR" as the currency.
            currency = "IDR";
        }

        holder.tvName.setText(promoArrayList.get(position).name);
        
        holder.tvAlias.setText(context.getString(R.string.promo_alias) + ": " + promoArrayList.get(position).alias);
        // The label and alias text are set first; an empty alias then hides the whole line, label
        // included.
        if(promoArrayList.get(position).alias.equals("")) {
            holder.tvAlias.setVisibility(View.GONE);
        } else {
            holder.tvAlias.setVisibility(View.VISIBLE);
        }

        value = context.getString(R.string.promo_value) + ": ";

        if(promoArrayList.get(position).type.equals(TYPE_NOMINAL)) {
            // Type "1" with value "50000" and currency "IDR" gives the value label, then "IDR ",
            // then the delimited "50000".
            value += currency + " " + Global.delimeter(promoArrayList.get(position).value);
        } else if(promoArrayList.get(position).type.equals(TYPE_PERCENTAGE)) {
            value += Global.delimeter(promoArrayList.get(position).value) + "%";
        } else {
            // An unrecognised type clears the label too, so the check below hides the line.
            value = "";
        }
        holder.tvValue.setText(value);

        if(value.equals("")) {
            holder.tvValue.setVisibility(View.GONE);
        } else {
            holder.tvValue.setVisibility(View.VISIBLE);
        }

        // The minimum spend is always shown, with a fixed English label.
        holder.tvMinimumSpend.setText("Minimum spend: " + currency + " " + Global.delimeter(promoArrayList.get(position).minimumSpend));

        // maximumPromo must parse as a double; a value of 0 or less hides the line, and a
        // non-numeric string makes parseDouble throw.
        if(Double.parseDouble(promoArrayList.get(position).maximumPromo) > 0) {
            holder.tvMaximumPromo.setText("Maximum promo: " + currency + " " + Global.delimeter(promoArrayList.get(position).maximumPromo));

            holder.tvMaximumPromo.setVisibility(View.VISIBLE);
        } else {
            holder.tvMaximumPromo.setVisibility(View.GONE);
        }
        
        // Each flag counts as on only when it equals "1"; with neither flag on, the note is empty,
        // but the view stays visible.
        if(promoArrayList.get(position).store.equals("1") && promoArrayList.get(position).online.equals("1")) {
            note = "Discount toko & Discount online";
        } else if(promoArrayList.get(position).store.equals("1")) {
            note = "Discount toko";
        } else if(promoArrayList.get(position).online.equals("1")) {
            note = "Discount online";
        }

        // note starts as "", so a promo with neither flag on clears text left over from a recycled
        // row.
        holder.tvNotes.setText(note);
    }

    @Override
    public int getItemCount() {
        return promoArrayList == null ? 0 : promoArrayList.size();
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

    public ArrayList<Promo> getPromoArrayList() {
        return promoArrayList;
    }

    public void setPromoArrayList(ArrayList<Promo> promoArrayList) {
        this.promoArrayList = promoArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvAlias;
        final TextView tvValue;
        final TextView tvMinimumSpend;
        final TextView tvMaximumPromo;
        final TextView tvNotes;

        public ViewHolder(View itemView) {
            super(itemView);

            this.tvName = itemView.findViewById(R.id.tv_name);
            this.tvAlias = itemView.findViewById(R.id.tv_alias);
            this.tvValue = itemView.findViewById(R.id.tv_value);
            this.tvMinimumSpend = itemView.findViewById(R.id.tv_minimum_spend);
            this.tvMaximumPromo = itemView.findViewById(R.id.tv_maximum_promo);
            this.tvNotes = itemView.findViewById(R.id.tv_notes);

            // The listener is read at tap time and must be set before the first tap.
            itemView.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
