/*
 * Supplies a grid with one icon-and-label cell per index of two parallel arrays, string labels and
 * drawable resource ids. The cell count comes from the labels, so the image array must be at least
 * as long. An optional color resource tints each icon by multiplying. The context must be an
 * Activity, because getView casts it to get its layout inflater.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import id.alrotix.crm.R;

public class GridAdapter extends BaseAdapter {

    Context context;
    LayoutInflater layoutInflater;
    View view;
    private final String[] values;
    private final Integer[] images;
    private final int color;

    public GridAdapter(Context context, String[] values, Integer[] images) {
        this.context = context;
        this.values = values;
        this.images = images;
        // Zero means no tint, because getView calls ContextCompat.getColor only when color is
        // non-zero.
        this.color = 0;
    }

    public GridAdapter(Context context, String[] values, Integer[] images, int color) {
        this.context = context;
        this.values = values;
        this.images = images;
        this.color = color;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public Object getItem(int position) {
        // No item objects back the cells, so users of the grid must map a position to values and
        // images themselves.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid;
        // A new view is inflated with its content; a recycled convertView gets this position's icon
        // and label.
        if (convertView == null) {
            // With a null parent, this call does not apply the layout parameters declared on the
            // root of list_grid.
            grid = ((Activity) context).getLayoutInflater().inflate(R.layout.list_grid, null);
            ImageView ivImage = grid
                    .findViewById(R.id.ivImage);
            TextView tvText = grid
                    .findViewById(R.id.tvText);

            ivImage.setImageResource(images[position]);
            if (color != 0) {
                ivImage.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.MULTIPLY);
            }
            tvText.setText(values[position]);
        } else {
            grid = convertView;
            ((ImageView) grid.findViewById(R.id.ivImage)).setImageResource(images[position]);
            ((TextView) grid.findViewById(R.id.tvText)).setText(values[position]);
        }

        return grid;
    }
}
