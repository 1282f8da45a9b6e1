/*
 * Offers the settings sections as an icon grid. It returns the tapped section's localized title
 * through finish(true, title), or finish(false, "") on cancel. Account, printer, language and
 * notifications always appear. A fifth User entry is added only when the stored user record marks
 * an owner. The listener must be set before show.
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

import api.Business;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import widget.ExpandableHeightGridView;

public class SettingDialog extends Dialog implements android.view.View.OnClickListener {
    private Activity activity;
    private OnMyDialogResult dialogResult;

    public interface OnMyDialogResult {
        void finish(Boolean _result, String _value);
    }

    public void setDialogResult(OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public SettingDialog(Activity _activity) {
        super(_activity);
        this.activity = _activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_setting);
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        List<String> titles = new ArrayList<>();
        // Stays false if the stored user JSON cannot be parsed, so a broken record hides the User
        // entry.
        boolean owner = false;
        try {
            JSONObject o = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, ""));
            Business b = new Business(o);
            // Only an owner is offered the User entry (staff users), after the other items.
            owner = b.accessOwner.equals("1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Titles and icons are built in parallel, so entry i of each belongs together. The owner
        // item is appended to both under the same test, which keeps the lists the same length.
        titles.add(activity.getString(R.string.account));
        titles.add(activity.getString(R.string.printer));
        titles.add(activity.getString(R.string.language));
        titles.add(activity.getString(R.string.notifications));
        if (owner) titles.add(activity.getString(R.string.user));
        List<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.ic_profile);
        icons.add(R.drawable.ic_printer);
        icons.add(R.drawable.ic_language);
        icons.add(R.drawable.notification);
        if (owner) icons.add(R.drawable.ic_user);
        ExpandableHeightGridView gv_list = findViewById(R.id.grid);
        gv_list.setExpanded(true);
        String[] strTitles = titles.toArray(new String[titles.size()]);
        Integer[] intIcons = icons.toArray(new Integer[icons.size()]);
        gv_list.setAdapter(new GridAdapter(activity, strTitles, intIcons));
        // position indexes the same array the adapter shows, so it maps straight back to the
        // title, the owner entry included.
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
