/*
 * Offers four report choices as an icon grid. It returns the tapped choice's localized title
 * through finish(true, title), or finish(false, "") on cancel. The caller tells the choices apart
 * by that title text, so it must compare against the same string resources. The listener must be
 * set before show, as both paths call it without a check.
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

public class ReportDialog extends Dialog implements android.view.View.OnClickListener {
    private Activity activity;
    private OnMyDialogResult dialogResult;

    public interface OnMyDialogResult {
        void finish(Boolean _result, String _value);
    }

    public void setDialogResult(OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public ReportDialog(Activity _activity) {
        super(_activity);
        this.activity = _activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_report);
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // titles and icons are parallel lists: entry i of one goes with entry i of the other. A
        // new item must go into both at the same place.
        List<String> titles = new ArrayList<>();
        titles.add(activity.getString(R.string.transaction_history));
        titles.add(activity.getString(R.string.report_product_sales));
        titles.add(activity.getString(R.string.mutation));
        titles.add(activity.getString(R.string.promo));
        List<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.ic_history);
        icons.add(R.drawable.ic_item);
        icons.add(R.drawable.ic_shortcut);
        icons.add(R.drawable.ic_promo);
        ExpandableHeightGridView gv_list = findViewById(R.id.grid);
        gv_list.setExpanded(true);
        String[] strTitles = titles.toArray(new String[titles.size()]);
        Integer[] intIcons = icons.toArray(new Integer[icons.size()]);
        gv_list.setAdapter(new GridAdapter(activity, strTitles, intIcons));
        // position indexes the same array given to the adapter, so it maps straight back to a
        // title.
        gv_list.setOnItemClickListener((parent, view, position, id) -> {
            dialogResult.finish(true, strTitles[position]);
            dismiss();
        });
        Button bt_cancel = findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_cancel) {
            dialogResult.finish(false, "");
            dismiss();
        }
    }
}
