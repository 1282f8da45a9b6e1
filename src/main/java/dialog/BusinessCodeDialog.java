/*
 * Collects a shop code and runs it through local checks, then through two chained Business calls:
 * checkCode, then updateCode from checkCode's success. Only when updateCode succeeds is the stored
 * USER JSON patched with business_code, the callback fired with true and the dialog closed.
 * tilCode and etCode are set in onCreate and read by the click handler, so the dialog must be
 * created before a save can happen.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import api.Business;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the shop code, the last part of the online shop address. The code is checked first
 * (success means it is still free, error means it is taken), then saved; on success it is also
 * written into the stored user and the dialog reports true. Errors stay in the dialog.
 */
public class BusinessCodeDialog extends Dialog {
    private BusinessCodeDialog.OnMyDialogResult dialogResult;
    private Activity activity;
    private TextInputLayout tilCode;
    private TextInputEditText etCode;

    public BusinessCodeDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_business_code);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        tilCode = findViewById(R.id.til_business_code);
        etCode = findViewById(R.id.et_business_code);
        Button btSave = findViewById(R.id.bt_save_code);

        btSave.setOnClickListener(v -> onSaveButtonClick());
    }

    private void onSaveButtonClick() {
        // The code ends up in a URL, so it is kept to lowercase letters, digits and dashes.
        String code = etCode.getText() == null ? "" : etCode.getText().toString().trim().toLowerCase(Locale.ROOT);
        // An empty code is rejected here so that it never reaches the pattern check or the
        // network.
        if (code.equals("")) {
            tilCode.setError(getContext().getString(R.string.not_filled));
            return;
        }
        // The pattern needs at least one character from the set: "toko-1" passes, while "my_shop"
        // and "toko 1" fail.
        if (!code.matches("[a-z0-9-]+")) {
            tilCode.setError(getContext().getString(R.string.stb_code_invalid));
            return;
        }
        // Clears any earlier error before the network calls start.
        tilCode.setError(null);

        Business.checkCode(activity, code, new Business.Callback() {
            @Override
            public void success() {
                Business.updateCode(activity, code, new Business.Callback() {
                    @Override
                    public void success() {
                        try {
                            // The "{}" default means a missing user still becomes an object, which
                            // then holds only business_code.
                            JSONObject user = new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "{}"));
                            user.put("business_code", code);
                            Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, user.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (dialogResult != null) dialogResult.finish(true);
                        dismiss();
                    }

                    @Override
                    public void error() {

                    }

                    @Override
                    public void noCredential() {

                    }
                });
            }

            // Any checkCode error is shown as the code being taken, and the dialog stays open for
            // another try.
            @Override
            public void error() {
                tilCode.setError(getContext().getString(R.string.stb_code_taken));
            }

            @Override
            public void noCredential() {

            }
        });
    }

    /**
     * Replaces any earlier callback; with null, a successful save still closes the dialog but
     * reports nothing.
     */
    public void setDialogResult(BusinessCodeDialog.OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult {
        void finish(Boolean result);
    }
}
