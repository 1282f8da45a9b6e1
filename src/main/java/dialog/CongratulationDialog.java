/*
 * Shows a congratulation dialog with a link text passed in at construction, underlined so it reads
 * as a tappable link. Tapping the link opens it through Global.openUrlInChromeCustomTab, and
 * tapping the add button reports true through the OnMyDialogResult listener; either tap then
 * closes the dialog.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

public class CongratulationDialog extends Dialog implements
        View.OnClickListener {

    private Activity activity;
    private OnMyDialogResult dialogResult;

    private TextView tvStore;
    private Button btnAdd;

    private String link;

    public CongratulationDialog(Activity _activity, String _link) {
        super(_activity);
        activity = _activity;
        link = _link;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_congratulation);

        if (getWindow() != null) {
            this.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }

        tvStore = findViewById(R.id.tvStore);
        tvStore.setOnClickListener(this);
        btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);

        tvStore.setText(link);
        // OR-ing in the underline flag keeps any paint flags the layout already set.
        tvStore.setPaintFlags(tvStore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onClick(
            View v) {
        if (v.getId() == R.id.btnAdd) {
            // The listener is called without a null check, so setDialogResult must be called
            // before the add button can be tapped.
            dialogResult.finish(true);
            dismiss();
        } else if (v.getId() == R.id.tvStore) {
            // Opens the text currently shown, which is the link given to the constructor.
            Global.openUrlInChromeCustomTab(activity, activity, tvStore.getText().toString());
            dismiss();
        }
    }

    public void setDialogResult(OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    // Need handle button listener
    public interface OnMyDialogResult {
        void finish(Boolean result);
    }
}
