/*
 * Shows a notification layout with one OK button and reports the outcome as a Boolean through an
 * optional callback before closing. The callback may be left unset, because every call to it is
 * guarded against null.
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

public class NotificationDialog extends Dialog implements View.OnClickListener {
    private NotificationDialog.OnMyDialogResult dialogResult; // the callback
    private Activity activity;

    public NotificationDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notifications);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        Button btOk = findViewById(R.id.bt_ok);
        Button btCancel = findViewById(R.id.bt_cancel);

        btOk.setOnClickListener(this);
        // The cancel button is hidden and gets no listener here, so clicks arrive from OK.
        btCancel.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // OK reports true and any other source reports false; the callback always runs before
        // dismiss.
        if (v.getId() == R.id.bt_ok) {
            if(dialogResult!=null)
                dialogResult.finish(true);
            dismiss();
        } else {
            if(dialogResult!=null)
                dialogResult.finish(false);
            dismiss();
        }
    }

    public void setDialogResult(NotificationDialog.OnMyDialogResult dialogResult){
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult{
        void finish(Boolean result);
    }
}
