/*
 * Shows a title-less dialog with a transparent background and three buttons. A tap on any of them
 * sends that button's code to the result callback and then closes the dialog. setDialogResult must
 * be called before the tap, or the choice is dropped while the dialog still closes.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import id.alrotix.crm.R;

/**
 * Offers what to add from the POS home and returns it as a string code: "1" a new product, "2" a
 * new customer put into the cart, "3" a QRIS payment request.
 */
public class AddDialog extends Dialog implements View.OnClickListener {
    private AddDialog.OnMyDialogResult dialogResult;
    private Activity activity;

    public AddDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView adds content, or the window
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add);

        // The animation and transparent background are applied only when the dialog has a window,
        // so a missing window skips the styling instead of crashing.
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        Button btProduct = findViewById(R.id.bt_add_product);
        Button btCustomer = findViewById(R.id.bt_add_customer);
        Button btQris = findViewById(R.id.bt_add_qris);

        btProduct.setOnClickListener(this);
        btCustomer.setOnClickListener(this);
        btQris.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only these three ids produce a code. Whichever branch runs, or none, dismiss() comes
        // after it, so the dialog closes even with no callback set.
        if (v.getId() == R.id.bt_add_product) {
            if (dialogResult != null) dialogResult.finish("1");
        } else if (v.getId() == R.id.bt_add_customer) {
            if (dialogResult != null) dialogResult.finish("2");
        } else if (v.getId() == R.id.bt_add_qris) {
            if (dialogResult != null) dialogResult.finish("3");
        }
        dismiss();
    }

    /**
     * Replaces any earlier callback; passing null turns results off.
     */
    public void setDialogResult(AddDialog.OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult {
        void finish(String type);
    }
}
