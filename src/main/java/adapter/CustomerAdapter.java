package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Customer;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer tiles for the home grid: avatar, name and phone. A tap and a long press go to separate
 * listeners.
 */
public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.ViewHolder> {
    private onClickListener onClickListener;
    private onLongClickListener onLongClickListener;
    private Context context;
    private ArrayList<Customer> customerArrayList;

    public CustomerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Customer customer = customerArrayList.get(position);

        // Every tile gets the default avatar on each bind, so a recycled tile never keeps a
        // different image.
        holder.ivAvatar.setImageResource(R.drawable.customer_default);
        holder.tvName.setText(customer.name);
        try {
            // Only the owner sees the full phone number, as in CustomerListAdapter.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            // accessOwner is compared as the string "1"; any other value, including "", gets the
            // masked number.
            if (business.accessOwner.equals("1")) {
                holder.tvPhone.setText(customer.phone);
            } else {
                holder.tvPhone.setText(Global.convertToAsterisk(customer.phone, -4));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Before setCustomerArrayList is called the list is null and shows as empty.
        return customerArrayList == null ? 0 : customerArrayList.size();
    }

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    /**
     * The returned value is handed back to the row's long-click handler, so true consumes the
     * press.
     */
    public interface onLongClickListener {
        boolean itemLongClick(View view, int position);
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(onLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public void setCustomerArrayList(ArrayList<Customer> customerArrayList) {
        // The list is kept, not copied, so the search filter can refill it in place.
        this.customerArrayList = customerArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivAvatar;
        final TextView tvName, tvPhone;

        /**
         * Both positions are read when tapped, so a recycled tile reports the row it shows now.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPhone = itemView.findViewById(R.id.tv_phone);

            // Both listeners must be set before the tile is tapped or long-pressed.
            itemView.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
            // When itemLongClick returns false the press is not consumed, and releasing it also
            // runs the tap listener.
            itemView.setOnLongClickListener(view -> onLongClickListener.itemLongClick(view, getLayoutPosition()));
        }
    }
}
