/*
 * Asks for a PIN and checks it against the expected string given at construction. A match reports
 * success with the entered text and closes the dialog. A mismatch shows pin_error and keeps the
 * dialog open for another try, and cancel reports failure with an empty string.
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

public class PinDialog extends Dialog implements View.OnClickListener {
    /**
     * Expected PIN, compared by exact string equality, so case, spaces and leading zeros all
     * matter.
     */
    private String            pin;
    private EditText          etPin;
    private PinDialog.OnMyDialogResult dialogResult; // the callback
    private Activity          activity;

    public PinDialog(Activity activity, String pin) {
        super(activity);
        this.activity = activity;
        this.pin = pin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pin);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        etPin = findViewById(R.id.et_pin);

        Button btOk = findViewById(R.id.bt_ok);
        Button btCancel = findViewById(R.id.bt_cancel);

        btOk.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_ok) {
            // A null pin never matches, because equals returns false for a null argument.
            if(etPin.getText().toString().equals(pin)) {
                dialogResult.finish(true, etPin.getText().toString());
                dismiss();
            }
            else {
                Global.showSnackbar(v, getContext().getString(R.string.pin_error));
            }
        } else {
            // The callback has no null check, so setDialogResult must be called before the user
            // taps. Any click not from OK is treated as cancel.
            dialogResult.finish(false, "");
            dismiss();
        }
    }

    public void setDialogResult(PinDialog.OnMyDialogResult dialogResult){
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult{
        void finish(Boolean success, String pin);
    }
}
