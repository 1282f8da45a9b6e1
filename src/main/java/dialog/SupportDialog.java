/*
 * Asks the user for a free-text question and reports it through a callback. The dialog cannot be
 * cancelled by back press or outside touch, so it closes only through its buttons. OK sends true
 * with the typed text, and any other click sends false with an empty string. setDialogResult must
 * be called before a button is tapped.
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

public class SupportDialog extends Dialog implements
        android.view.View.OnClickListener {
    private Activity activity;
    private EditText question;
    private OnMyDialogResult dialogResult;

    public SupportDialog(Activity _activity) {
        super(_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_support);
        // With back press and outside taps disabled, every close the user makes goes through
        // onClick, so the callback hears about it.
        setCancelable(false);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        question = findViewById(R.id.question);

        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOk){
            dialogResult.done(true,question.getText().toString());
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
