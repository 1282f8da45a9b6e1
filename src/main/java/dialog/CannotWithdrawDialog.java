/*
 * Shows a title-less notice with a transparent background whose only button closes it. It has no
 * result callback, so callers learn nothing from it unless they watch its dismissal themselves.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import id.alrotix.crm.R;

/**
 * Notice that the balance is below the IDR 100.000 minimum for a withdrawal; OK only closes it.
 */
public class CannotWithdrawDialog extends Dialog {
    private Activity activity;

    public CannotWithdrawDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView adds content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cannot_withdraw);

        // The animation and background are set only when a window exists.
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        Button btOk = findViewById(R.id.bt_withdraw_ok);
        btOk.setOnClickListener(v -> dismiss());
    }
}
