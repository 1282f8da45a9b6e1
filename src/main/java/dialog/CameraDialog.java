/*
 * Shows a title-less dialog with a transparent background and two buttons. A tap sends that
 * button's code to the result callback, if one is set, and then closes the dialog. Register the
 * callback with setDialogResult before showing the dialog.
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

/**
 * Lets the user pick the picture source and returns it as a string code: "1" for the camera, "2"
 * for the gallery.
 */
public class CameraDialog extends Dialog implements View.OnClickListener {
    private CameraDialog.OnMyDialogResult dialogResult;
    private Activity activity;

    public CameraDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the window throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_camera);

        // Styling is applied only when a window exists.
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        Button btCamera = findViewById(R.id.bt_camera);
        Button btGallery = findViewById(R.id.bt_gallery);

        btCamera.setOnClickListener(this);
        btGallery.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An id other than these two sends no code, but the dialog still closes.
        if (v.getId() == R.id.bt_camera) {
            if (dialogResult != null) dialogResult.finish("1");
        } else if (v.getId() == R.id.bt_gallery) {
            if (dialogResult != null) dialogResult.finish("2");
        }
        dismiss();
    }

    /**
     * Replaces any earlier callback; with null, a choice closes the dialog and is lost.
     */
    public void setDialogResult(CameraDialog.OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult {
        void finish(String result);
    }
}
