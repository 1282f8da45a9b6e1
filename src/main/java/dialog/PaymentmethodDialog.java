/*
 * Shows a read-only list of payment methods with their amounts, built from two parallel lists, and
 * closes on OK. Each row also carries its index in the source lists. No result is passed back to
 * the creator.
 */
package dialog;

import adapter.PaymentAdapter;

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

public class PaymentmethodDialog extends Dialog implements View.OnClickListener{
    /**
     * Method names, paired by index with paymentmethodValue.
     */
    private ArrayList<String>   paymentmethod;
    /**
     * Needs at least as many entries as paymentmethod, since the value at each name index is read
     * from here.
     */
    private ArrayList<Double>   paymentmethodValue;
    private TextView            tvInfo;
    private ListView            lvData;
    private PaymentAdapter.PaymentListAdapter    itemadapter;
    private Button              btOk,btCancel;
    private Activity            activity;

    public PaymentmethodDialog (Activity activity, ArrayList<String> paymentmethod, ArrayList<Double> paymentmethodValue){
        super(activity);
        this.activity               = activity;
        this.paymentmethod          = paymentmethod;
        this.paymentmethodValue = paymentmethodValue;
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
        // Starts empty; refreshList fills it after the buttons are set up.
        itemadapter = new PaymentAdapter.PaymentListAdapter(activity, R.layout.item_payment_info,new ArrayList<PaymentAdapter.PaymentDataAdapter>());
        lvData.setAdapter(itemadapter);
        // Row separator: a horizontal gradient with a black centre, one pixel high.
        lvData.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {1, Color.BLACK, 1}));
        lvData.setDividerHeight(1);

        btOk = findViewById(R.id.bt_ok);
        btCancel = findViewById(R.id.bt_cancel);

        btOk.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        // Only OK is visible.
        btCancel.setVisibility(View.GONE);

        refreshList();
    }

    /**
     * Clears the adapter so a repeat call won't duplicate rows, then adds one item per method. For
     * example, names ["Cash","Card"] with values [50000.0, 25000.0] give two rows with index 0 and
     * 1, and an empty name list shows nothing.
     */
    private void refreshList(){
        itemadapter.clear();
        for(int i=0; i<paymentmethod.size();i++){
            PaymentAdapter.PaymentDataAdapter item = new PaymentAdapter.PaymentDataAdapter();
            // The index ties the row back to its position in both source lists.
            item.setIndex(i);
            item.setName(paymentmethod.get(i));
            item.setValue(paymentmethodValue.get(i));
            itemadapter.add(item);
        }
        itemadapter.notifyDataSetChanged();
    }

    /**
     * Either button only closes the dialog.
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
