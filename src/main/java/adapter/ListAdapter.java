/*
 * Holds name/value pairs and an ArrayAdapter that shows each pair as a row with a name text and a
 * value text. The value goes through Global.delimeter unless the adapter is built with isNumber
 * false. The three-argument constructor turns that formatting on. getView reuses the passed-in row
 * or inflates the given layout, rebinds both texts on every call, and turns a row tap into an item
 * click on the parent ListView, so the list's own item click listener receives it.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.List;

public class ListAdapter
{
    public static String name = "name";
    public static String value = "value";
    public static class ListItem
    {
        private String name;
        private String value;

        public String getValue() {
            return value;
        }
        public void setValue(String value)
        {
            this.value = value;
        }
        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

    }


    public static class ListItemAdapter extends ArrayAdapter<ListItem> {

        private Context context;
        private List<ListItem> items;
        private int layoutResourceId;
        private Boolean isNumber;
        public ListItemAdapter(Context context, int layoutResourceId, List<ListItem> objects) {
            super(context,layoutResourceId,objects);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = objects;
            // Without the flag argument, values are formatted as numbers.
            this.isNumber = true;
        }
        public ListItemAdapter(Context context, int layoutResourceId, List<ListItem> objects, Boolean isNumber) {
            super(context,layoutResourceId,objects);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = objects;
            this.isNumber = isNumber;
        }

        /**
         * The context must be an Activity, because the inflater is taken from it, and the parent
         * must be a ListView, because taps are forwarded through it.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent){
            Holder holder = new Holder();
            // First let's verify the convertView is not null
            if (convertView == null) {
                // This a new view we inflate the new layout
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
            }
            // Now we can fill the layout with the right values
            holder.itemAdapter = items.get(position);

            // The views are looked up again on every call instead of being reused from the tag.
            holder.tvName = convertView.findViewById(R.id.tvName);
            holder.tvName.setText(holder.itemAdapter.getName());

            holder.tvValue =  convertView.findViewById(R.id.tvValue);

            if(isNumber) {
                // String.valueOf turns the stored string into the text that delimeter formats;
                // with isNumber false the raw value is shown instead.
                holder.tvValue.setText(Global.delimeter(String.valueOf(holder.itemAdapter.getValue())));
            } else {
                holder.tvValue.setText(holder.itemAdapter.getValue());
            }

            // Forwards the tap as an item click with id 0, using the position captured at bind
            // time.
            convertView.setOnClickListener(view -> {
                ((ListView) parent).performItemClick(view, position, 0);
            });

            convertView.setTag(holder);

            return convertView;

        }
        static class Holder {
            TextView tvName,tvValue;
            ListItem itemAdapter;
        }

    }
}
