/*
 * Asks the user to choose an online-order status with two buttons, passes the status code to the
 * callback and then closes. The callback must be set before any tap, since it is called without a
 * null check.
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

public class OnlineOrderDialog extends Dialog implements View.OnClickListener {
    private OnlineOrderDialog.OnMyDialogResult dialogResult;
    private Activity activity;
    /**
     * The two status buttons, looked up in onCreate.
     */
    private Button pending, proccess;

    public OnlineOrderDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_onlineorder);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        pending = findViewById(R.id.pending);
        proccess = findViewById(R.id.process);

        pending.setOnClickListener(this);
        proccess.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Pending maps to "1" and process to "2"; these strings are exactly what the caller
        // receives. Clicks from other views close nothing and report nothing.
        if(v.getId() == R.id.pending){
            dialogResult.finish("1");
            dismiss();
        } else if(v.getId() == R.id.process){
            dialogResult.finish("2");
            dismiss();
        }
    }

    public void setDialogResult(OnlineOrderDialog.OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    /**
     * Receives the status code string chosen by the user.
     */
    public interface OnMyDialogResult{
        void finish(String status);
    }
}
