/*
 * Lets the user pick between English and Bahasa with two buttons. A tap hands the matching code
 * from Global to the registered callback and then closes the dialog. setDialogResult must be
 * called before the user can tap, because onClick calls the callback without a null check.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

public class LanguageDialog extends Dialog implements View.OnClickListener {
    private LanguageDialog.OnMyDialogResult dialogResult; // the callback
    private Activity activity;
    private Button english, bahasa;

    public LanguageDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        english = findViewById(R.id.english);
        bahasa = findViewById(R.id.bahasa);

        english.setOnClickListener(this);
        bahasa.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The callback runs before dismiss, so the caller gets the choice while the dialog is
        // still on screen. Clicks from any other view match neither branch and leave the dialog
        // open.
        if(v.getId() == R.id.english){
            dialogResult.finish(Global.en);
            dismiss();
        } else if(v.getId() == R.id.bahasa){
            dialogResult.finish(Global.in);
            dismiss();
        }
    }

    public void setDialogResult(LanguageDialog.OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    /**
     * Implemented by the caller to receive either Global.en or Global.in.
     */
    public interface OnMyDialogResult{
        void finish(String language);
    }
}
