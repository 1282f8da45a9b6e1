/*
 * Shows a title-less dialog with a transparent background and three buttons, each of which hands a
 * fixed token string such as "@date" to the registered callback and then closes the dialog.
 * setDialogResult must be called before the user taps, because onClick calls the callback without
 * a null check. The phone button is wired up but hidden, so only the name and date tokens can be
 * chosen.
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

public class ShortcutDialog extends Dialog implements
        android.view.View.OnClickListener {
    private Activity activity;
    private Button customername, customerPhone, date;
    private OnMyDialogResult dialogResult;

    public ShortcutDialog(Activity _activity) {
        super(_activity);
        this.activity = _activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shortcut);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        customername = findViewById(R.id.customer_name);
        customerPhone = findViewById(R.id.customer_phone);
        date = findViewById(R.id.date);

        customername.setOnClickListener(this);
        customerPhone.setOnClickListener(this);
        date.setOnClickListener(this);

        // GONE removes the button from layout so it cannot be tapped, though its listener and
        // token branch stay in place.
        customerPhone.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id; a click reaching any other view falls through every branch and
        // leaves the dialog open.
        if (v.getId() == R.id.customer_name){
            dialogResult.finish("@customerName");
            dismiss();
        }
        else if (v.getId() == R.id.customer_phone){
            dialogResult.finish("@customerPhone");
            dismiss();
        }
        else if (v.getId() == R.id.date){
            dialogResult.finish("@date");
            dismiss();
        }
    }

    public void setDialogResult(OnMyDialogResult dialogResult){
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult{
        void finish(String token);
    }

}
