/*
 * Displays a read-only list of name/value rows built from two parallel string lists, with a single
 * OK button that closes it. onCreate builds the rows from the lists through refreshList, and the
 * dialog reports nothing back to its creator.
 */
package dialog;

import adapter.ListAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import id.alrotix.crm.R;

import java.util.ArrayList;

public class ListDialog extends Dialog implements View.OnClickListener{
    /**
     * Row labels, paired by index with value.
     */
    private ArrayList<String> text;
    /**
     * Must hold at least as many entries as text, since refreshList reads value.get(i) for every
     * index of text.
     */
    private ArrayList<String> value;
    private TextView tvInfo;
    private ListView lvData;
    private ListAdapter.ListItemAdapter itemadapter;
    private Button btOk,btCancel;
    private Activity activity;

    public ListDialog(Activity activity, ArrayList<String> text, ArrayList<String> value){
        super(activity);
        this.activity = activity;
        this.text = text;
        this.value = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list_short);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        tvInfo = findViewById(R.id.tv_info);
        lvData = findViewById(R.id.lv_data);
        // The adapter starts empty and is filled by refreshList at the end of onCreate.
        itemadapter = new ListAdapter.ListItemAdapter(activity, R.layout.item_list,new ArrayList<ListAdapter.ListItem>());
        lvData.setAdapter(itemadapter);
        // A horizontal gradient with black at its centre, drawn one pixel tall as the row
        // separator.
        lvData.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {1, Color.BLACK, 1}));
        lvData.setDividerHeight(1);

        btOk = findViewById(R.id.bt_ok);
        btCancel = findViewById(R.id.bt_cancel);

        btOk.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        // Only OK is shown; cancel keeps its listener but is hidden.
        btCancel.setVisibility(View.GONE);

        refreshList();
    }

    /**
     * Clears first so repeated calls don't duplicate rows, then adds one item per text entry. For
     * example, text ["Cash","Card"] with value ["10","20"] gives rows Cash/10 and Card/20, and an
     * empty text list leaves the list empty.
     */
    private void refreshList(){
        itemadapter.clear();
        for(int i=0; i<text.size();i++){
            ListAdapter.ListItem item = new ListAdapter.ListItem();
            item.setName(text.get(i));
            item.setValue(value.get(i));
            itemadapter.add(item);
        }
        itemadapter.notifyDataSetChanged();
    }

    /**
     * Both branches only close the dialog; no result is passed back.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_ok) {
            dismiss();
        } else {
            dismiss();
        }
    }

    public interface OnMyDialogResult{
        void finish();
    }
}
