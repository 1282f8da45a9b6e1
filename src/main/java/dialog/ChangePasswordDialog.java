/*
 * Validates an old, new and confirmation password entered in a dialog. When all three are filled
 * and the new and confirmation texts match, it sends the old and new values to
 * Business.changepassword. Each tap on the update button reruns every check from scratch through
 * the statuspassword flag and shows errors on the matching TextInputLayout wrappers. Only a
 * success callback closes the dialog, while the back button closes it at any time.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import api.Business;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import id.alrotix.crm.R;

@SuppressWarnings("unused")
public class ChangePasswordDialog extends Dialog {

    private Activity activity;
    private OnMyDialogResult dialogResult;
    private ImageView btBack;
    private Button btUpdatePassword;
    private TextInputLayout tilOldPassword,tilNewPassword, tilConfirmationPassword;
    private TextInputEditText EtOldPassword, EtNewPassword, EtConfirmationPassword;
    /**
     * Result of the empty-field checks for one tap. Each tap starts it at true, and any empty
     * field clears it.
     */
    private boolean statuspassword;

    public ChangePasswordDialog(Activity _activity) {
        super(_activity);
        activity = _activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android only accepts window features
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_password);

        btBack = findViewById(R.id.btBack);
        btUpdatePassword = findViewById(R.id.btn_update_password);

        EtOldPassword = findViewById(R.id.EtOldPassword);
        EtNewPassword = findViewById(R.id.EtNewPassword);
        EtConfirmationPassword = findViewById(R.id.EtConfirmationPassword);

        tilOldPassword = findViewById(R.id.tilOldPassword);
        tilNewPassword = findViewById(R.id.tilNewPassword);
        tilConfirmationPassword = findViewById(R.id.tilConfirmationPassword);

        btBack.setOnClickListener(v -> {
            dismiss();
        });

        // The window is styled only when it exists: it gets a custom animation and a transparent
        // background in place of the default dialog frame.
        if (getWindow() != null) {
            this.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        btUpdatePassword.setOnClickListener(view -> {
            // The three checks below are separate ifs, not else-ifs, so one tap flags every empty
            // field at once. A field holding only spaces is not equal to "" and counts as filled.
            statuspassword = true;

            //Kata sandi lama harus diisi
            if (EtOldPassword.getText().toString().equals("")) {
                tilOldPassword.setErrorEnabled(true);
                tilOldPassword.setError(getContext().getString(R.string.not_filled));
                statuspassword = false;
            } else {
                tilOldPassword.setErrorEnabled(false);
            }

            //Kata sandi baru harus diisi
            if (EtNewPassword.getText().toString().equals("")) {
                tilNewPassword.setErrorEnabled(true);
                tilNewPassword.setError(getContext().getString(R.string.not_filled));
                statuspassword = false;
            } else {
                tilNewPassword.setErrorEnabled(false);
            }

            //Konfirmasi kata sandi harus diisi
            if (EtConfirmationPassword.getText().toString().equals("")) {
                tilConfirmationPassword.setErrorEnabled(true);
                tilConfirmationPassword.setError(getContext().getString(R.string.not_filled));
                statuspassword = false;
            } else {
                // Clearing the error here also removes an earlier mismatch error. The mismatch
                // error is set again below only if the texts still differ.
                tilConfirmationPassword.setErrorEnabled(false);
            }

            //Jika semua panel diatas terisi, ajukan proses berikutnya
            if (statuspassword) {

                //proses mencocokkan antara kata sandi dengan konfirmasi kata sandi
                //jika konfirmasi kata sandi sesuai, lanjutkan ke proses berikutnya
                if (EtConfirmationPassword.getText().toString().equals(EtNewPassword.getText().toString())) {

                    // This is reached only when the confirmation text exactly equals the new one,
                    // with no trimming or case folding, so "abc " differs from "abc". The old and
                    // new texts are read again here and passed exactly as typed.
                    Business.changepassword(activity,
                            EtOldPassword.getText().toString(),
                            EtNewPassword.getText().toString(),
                            new Business.Callback() {
                                @Override
                                public void success() {
                                    // Only success closes the dialog. Error and noCredential leave
                                    // it open with the entered values.
                                    dismiss();
                                }

                                @Override
                                public void error() {

                                }

                                @Override
                                public void noCredential() {

                                }

                            });
                } else {
                    // A mismatch is shown on the confirmation field only. In that case
                    // statuspassword stays true, but no request is sent.
                    tilConfirmationPassword.setErrorEnabled(true);
                    tilConfirmationPassword.setError(getContext().getString(R.string.not_same));
                }
            }
        });
    }

    private void onButtonCancelPress(View view) {
        this.dismiss();
    }

    public void setDialogResult(OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    // Need handle button listener
    public interface OnMyDialogResult {
        void finish(Boolean result);
    }
}
