package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Category;

import id.alrotix.crm.R;

import java.util.ArrayList;

/**
 * Lists categories by name, with the item count beside it when the category carries one.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private onClickListener onClickListener;
    private Context context;
    private ArrayList<Category> categoryArrayList;

    public CategoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Category category = categoryArrayList.get(position);

        holder.tvName.setText(category.name);
        // Categories built from item sections have no count (null), so the count is hidden for
        // them as well as for an empty one.
        if (category.count == null || category.count.equals("")) {
            // Both branches set visibility, so a recycled row that showed a count does not keep
            // it.
            holder.tvCount.setVisibility(View.GONE);
        } else {
            holder.tvCount.setVisibility(View.VISIBLE);
            // The count is a string and is shown exactly as stored.
            holder.tvCount.setText(category.count);
        }
    }

    @Override
    public int getItemCount() {
        // Before setCategoryArrayList is called the list is null and shows as empty.
        return categoryArrayList == null ? 0 : categoryArrayList.size();
    }

    public interface onClickListener {
        void itemClick(View view, int position);
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setCategoryArrayList(ArrayList<Category> categoryArrayList) {
        // The list is kept, not copied; callers refill it in place and notify the adapter.
        this.categoryArrayList = categoryArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvCount;

        /**
         * The position is read when tapped, not at bind, so a recycled row reports the row it
         * shows now.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            tvCount = itemView.findViewById(R.id.tv_count);

            // The listener must be set before the first tap.
            itemView.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
        }
    }
}
