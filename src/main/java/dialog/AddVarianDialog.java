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
 * Asked after a new product is saved: reports true when the user wants to add variants to it and
 * false otherwise. The caller opens the variant screen for the code itself.
 */
public class AddVarianDialog extends Dialog implements View.OnClickListener {
    private AddVarianDialog.OnMyDialogResult dialogResult;
    private Activity activity;
    private String code;

    public AddVarianDialog(Activity activity, String code) {
        super(activity);
        this.activity = activity;
        this.code = code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_varian);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        Button btYes = findViewById(R.id.bt_varian_yes);
        Button btNo = findViewById(R.id.bt_varian_no);

        btYes.setOnClickListener(this);
        btNo.setOnClickListener(this);
        // Leaving the dialog any other way counts as no, so the caller still closes its form.
        setOnCancelListener(dialog -> {
            // Cancelling by back press or an outside tap reports false, so the caller always gets
            // exactly one answer.
            if (dialogResult != null) dialogResult.finish(false);
        });
    }

    @Override
    public void onClick(View v) {
        // Only bt_varian_yes gives true; any other button gives false.
        if (dialogResult != null) dialogResult.finish(v.getId() == R.id.bt_varian_yes);
        // dismiss does not run the cancel listener, so a button press is not also reported as no.
        dismiss();
    }

    public void setDialogResult(AddVarianDialog.OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult {
        void finish(Boolean result);
    }
}
