/*
 * Shows a title-less, animated pop-up with three fee notes taken from a BusinessOnline object: one
 * for bank, one for credit and one for e-wallet payments. The text is copied into the views once,
 * in onCreate, so later changes to the object do not show while the dialog is open.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import api.BusinessOnline;

import id.alrotix.crm.R;

public class FeeOnlineDialog extends Dialog implements View.OnClickListener {
    private Activity activity;
    private BusinessOnline businessOnline;
    private FeeOnlineDialog.OnMyDialogResult dialogResult;

    public FeeOnlineDialog(Activity activity, BusinessOnline businessOnline) {
        super(activity);
        this.activity = activity;
        this.businessOnline = businessOnline;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android refuses window features once content has
        // been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fee_online);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // A transparent window background lets only the layout's own drawn shape show, with no
            // default dialog frame behind it.
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        TextView infoEwallet    = findViewById(R.id.infoEwallet);
        TextView infoCredit     = findViewById(R.id.infoCredit);
        TextView infoBank       = findViewById(R.id.infoBank);

        // The three fields are read here, at creation, so businessOnline must be non-null by the
        // time show() is first called.
        infoBank.setText(businessOnline.infoBank);
        infoCredit.setText(businessOnline.infoCredit);
        infoEwallet.setText(businessOnline.infoEwallet);
    }

    @Override
    public void onClick(View v) {
    }

    public void setDialogResult(FeeOnlineDialog.OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult{
        void finish();
    }
}
