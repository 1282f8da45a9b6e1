/*
 * Offers a grid of five data categories, each a localized title with an icon, and reports the
 * user's pick. Tapping a cell sends true and that cell's title to the OnMyDialogResult listener,
 * and the cancel button sends false with an empty string. Either action closes the dialog.
 */
package dialog;

import adapter.GridAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.List;

import widget.ExpandableHeightGridView;

public class DataDialog extends Dialog implements
        View.OnClickListener {

    private Activity activity;
    private OnMyDialogResult dialogResult;

    public DataDialog(Activity _activity) {
        super(_activity);
        activity = _activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_data);

        if (getWindow() != null) {
            this.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }

        // Titles and icons are added in matching order, and the click handler looks titles up by
        // grid position. A new category therefore needs an entry in both lists at the same index.
        List<String> title = new ArrayList<>();
        title.add(activity.getString(R.string.category));
        title.add(activity.getString(R.string.product));
        title.add(activity.getString(R.string.paymentmethod));
        title.add(activity.getString(R.string.customer));
        title.add(activity.getString(R.string.promo));

        List<Integer> asset = new ArrayList<>();
        asset.add(R.drawable.ic_category);
        asset.add(R.drawable.ic_item);
        asset.add(R.drawable.ic_paymentmethod);
        asset.add(R.drawable.ic_customer);
        asset.add(R.drawable.ic_promo);

        ExpandableHeightGridView gd = findViewById(R.id.grid);
        gd.setExpanded(true);
        // Converted to arrays for the adapter. The lambda below also reads _title, which is
        // effectively final.
        String[] _title = title.toArray(new String[0]);
        Integer[] _asset = asset.toArray(new Integer[0]);
        gd.setAdapter(new GridAdapter(activity, _title, _asset));

        gd.setOnItemClickListener((parent, itemView, position, id) -> {
            // The selection is the localized title string from resources, not a fixed key.
            dialogResult.finish(true, _title[position]);
            dismiss();
        });

        Button btCancel = findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(
            View v) {
        if (v.getId() == R.id.bt_cancel) {
            // The listener is called without a null check, so it must be set before any cell or
            // the cancel button is tapped.
            dialogResult.finish(false, "");
            dismiss();
        }
    }


    public void setDialogResult(OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    // Need handle button listener
    public interface OnMyDialogResult {
        void finish(Boolean confirmed, String selection);
    }
}
