/*
 * Lists the promotions that apply to a given transaction total and lets the user pick one or press
 * delete. Promotions are read as a JSON array from shared preferences, and each one's discount is
 * worked out against total; only those worth more than zero are shown. Tapping a row reports its
 * Promo through the callback, and the cancel button, relabelled with the delete string, reports
 * delete. setDialogResult must be called before the dialog is used, as neither path checks the
 * callback for null.
 */
package dialog;

import adapter.PromotionTransactionAdapter;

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

import api.Promo;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ListPromotionDialog extends Dialog implements View.OnClickListener{
    /**
     * Transaction amount that each promotion's minimum spend and percentage are measured against.
     */
    private int total;
    private TextView tvInfo;
    private ListView lvData;
    private PromotionTransactionAdapter.PromotionTransactionItemAdapter itemadapter;
    private Button btOk,btCancel;
    private Activity activity;
    private OnMyDialogResult dialogResult; // the callback

    public ListPromotionDialog(Activity activity, int total){
        super(activity);
        this.activity = activity;
        this.total = total;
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
        itemadapter = new PromotionTransactionAdapter.PromotionTransactionItemAdapter(activity, R.layout.item_promotion,new ArrayList<PromotionTransactionAdapter.ListItem>());
        lvData.setAdapter(itemadapter);
        lvData.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {1, Color.BLACK, 1}));
        lvData.setDividerHeight(1);
        // Dismisses first, then passes the Promo of the tapped row; position indexes only the
        // filtered rows the adapter holds.
        lvData.setOnItemClickListener((adapter, view, position, id)->{
            this.dismiss();
            dialogResult.finish(itemadapter.getItem(position).getPromo());
        });

        btOk = findViewById(R.id.bt_ok);
        btCancel = findViewById(R.id.bt_cancel);

        btOk.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        // The cancel button is relabelled as delete, and onClick turns its tap into
        // dialogResult.delete().
        btCancel.setText(activity.getBaseContext().getString(R.string.delete));

        refreshList();
    }

    private void refreshList(){
        itemadapter.clear();
        try {
            // Falls back to an empty array when nothing is stored, which gives an empty list. A
            // JSONException is caught below, and any rows added before it stay in the list.
            JSONArray list = new JSONArray(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.PROMO, "[]"));
            for(int i=0; i<list.length(); i++){
                Promo promo = new Promo(list.getJSONObject(i));
                PromotionTransactionAdapter.ListItem item = new PromotionTransactionAdapter.ListItem();
                item.setPromo(promo);
                int value = 0;
                // Below the minimum spend the value stays 0 and the promotion is dropped.
                // Otherwise the flat value applies, unless type is "2", which means a percentage
                // capped at maximumPromo: total 200000 with value 10 and maximum 15000 gives
                // 200000*10/100 = 20000, capped to 15000. Integer division drops any fraction.
                if(total >= Integer.parseInt(promo.minimumSpend)){
                    value = Integer.parseInt(promo.value);
                    if(promo.type.equals("2")){
                        value = total * Integer.parseInt(promo.value) / 100;
                        if(value > Integer.parseInt(promo.maximumPromo))
                            value = Integer.parseInt(promo.maximumPromo);
                    }
                }
                item.setValue(String.valueOf(value));
                // Zero-valued promotions, including those below the minimum spend, are never
                // listed.
                if(value > 0) {
                    itemadapter.add(item);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        itemadapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // OK closes without reporting, cancel closes and then reports delete, and any other source
        // just closes.
        if (v.getId() == R.id.bt_ok) {
            dismiss();
        } else if (v.getId() == R.id.bt_cancel){
            dismiss();
            dialogResult.delete();
        } else {
            dismiss();
        }
    }

    public void setDialogResult(OnMyDialogResult dialogResult){
        this.dialogResult = dialogResult;
    }

    /**
     * finish receives the tapped promotion; delete signals that the delete button was pressed.
     */
    public interface OnMyDialogResult{
        void finish(Promo promo);
        void delete();
    }
}
