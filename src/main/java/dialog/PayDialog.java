/*
 * Collects a payment amount for a known total and only accepts it if it covers the total. The
 * field starts with the total formatted by Global.delimeter and is reformatted by
 * Global.decimalWatcher as the user types. On OK the text is unformatted and parsed back to a
 * Double before the comparison.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

public class PayDialog extends Dialog implements View.OnClickListener {
    /**
     * Amount due; OK is refused for any entry below it.
     */
    private Double total;
    private EditText etPay;
    private PayDialog.OnMyDialogResult dialogResult; // the callback
    private Activity activity;

    public PayDialog(Activity activity, Double total) {
        super(activity);
        this.activity = activity;
        this.total = total;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pay);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        etPay = findViewById(R.id.et_pay);
        // Prefilling means pressing OK straight away pays exactly the total.
        etPay.setText(Global.delimeter(String.valueOf(total)));
        etPay.addTextChangedListener(new Global.decimalWatcher(getContext(), etPay));

        Button btOk = findViewById(R.id.bt_ok);
        Button btCancel = findViewById(R.id.bt_cancel);

        btOk.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_ok) {
            // Paid must be at least total. With total 50000, an entry of 60000 passes and is
            // reported as paid, while 40000 shows payment_error and keeps the dialog open.
            if(Double.parseDouble(Global.unformatNumber(etPay.getText().toString())) >= total) {
                dialogResult.finish(true, Double.parseDouble(Global.unformatNumber(etPay.getText().toString())));
                dismiss();
            }
            else {
                Global.showSnackbar(v, getContext().getString(R.string.payment_error));
            }
        } else {
            // Cancel reports failure with 0 paid. The callback is called unguarded on both paths,
            // so setDialogResult must come first.
            dialogResult.finish(false, 0.);
            dismiss();
        }
    }

    public void setDialogResult(PayDialog.OnMyDialogResult dialogResult){
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult{
        void finish(Boolean success, Double paid);
    }
}
