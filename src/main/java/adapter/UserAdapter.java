package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.User;

import id.alrotix.crm.R;

import java.util.ArrayList;

/**
 * Lists users by name, marking the owner. The PIN is never shown; callers read it themselves.
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {
    private onClickListener onClickListener;
    private Context context;
    private ArrayList<User> arrayList;

    public UserAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // owner must not be null for any user in the list.
        User user = arrayList.get(position);

        holder.tvName.setText(user.name);
        // Only owner "1" gets the mark; both branches set it because rows are recycled.
        if (user.owner.equals("1")) {
            holder.tvOwner.setVisibility(View.VISIBLE);
        } else {
            holder.tvOwner.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Before setArrayList is called the list is null and shows as empty.
        return arrayList == null ? 0 : arrayList.size();
    }

    /**
     * position is the layout position when tapped; callers look the user up in their own list with
     * it.
     */
    public interface onClickListener {
        void itemClick(View view, int position);
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setArrayList(ArrayList<User> arrayList) {
        // The list is kept, not copied; callers refill it in place and notify the adapter.
        this.arrayList = arrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvOwner;

        /**
         * The position is read when tapped, so a recycled row reports the row it shows now.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            tvOwner = itemView.findViewById(R.id.tv_owner);

            itemView.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
