/*
 * Asks the user for a name and reports it through a callback. Because the dialog cannot be
 * cancelled by back press or outside touch, it closes only through its buttons. OK sends true with
 * the typed name, and any other click sends false with an empty string. setDialogResult must be
 * called before a button is tapped.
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

import id.alrotix.crm.R;

public class TableDialog extends Dialog implements
        android.view.View.OnClickListener {
    private Activity activity;
    private EditText name;
    private OnMyDialogResult dialogResult;

    public TableDialog(Activity _activity) {
        super(_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_table);
        // Disabling cancel keeps the user from closing the dialog without onClick, so the callback
        // sees every close they make.
        setCancelable(false);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        name = findViewById(R.id.name);

        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOk){
            dialogResult.done(true,name.getText().toString());
            dismiss();
        }
        else {
            dialogResult.done(false,"");
            dismiss();
        }
    }

    public void setDialogResult(OnMyDialogResult dialogResult){
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult{
        void done(Boolean success, String text);
    }

}
