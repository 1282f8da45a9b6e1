/*
 * Collects the amount, an optional note and an optional customer for a new QR payment, and reports
 * them through done. OK validates the total, then passes it unformatted with the other fields as
 * done(true, ...) and dismisses. Cancel reports done(false) with empty strings. The customer can
 * be picked through ContactDialog, which fills and locks the name and phone fields until the clear
 * icon unlocks and empties them.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

public class QrisNewDialog extends Dialog implements android.view.View.OnClickListener {
    private Activity activity;
    private EditText etTotal, etNotes, etCustomerName, etCustomerPhone;
    private RelativeLayout wrapperCustomer;
    private ImageView ivPhonebook, ivClear;
    private TextView tvCustomer;

    private OnMyDialogResult dialogResult;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOk) {
            String _total = etTotal.getText().toString();
            // Both bounds are inclusive: 10 and 2,000,000 pass, while 9 or 2,000,001 only show a
            // toast and keep the dialog open. The checks run on the Global.unformatNumber form of
            // the text, and the listener receives that same form.
            if (_total.equals("")) Global.showToast(getContext(), "Total tidak boleh kosong");
            else if (Double.parseDouble(Global.unformatNumber(_total)) < 10) Global.showToast(getContext(), "Total minimal 10");
            else if (Double.parseDouble(Global.unformatNumber(_total)) > 2000000) Global.showToast(getContext(), "Total maximal 2.000.000");
            else {
                dialogResult.done(true, Global.unformatNumber(etTotal.getText().toString()), etNotes.getText().toString(), etCustomerName.getText().toString(), etCustomerPhone.getText().toString());
                dismiss();
            }
        }
        else if (v.getId() == R.id.ivClear) {
            // Re-enables the fields that a contact pick locked and hides the icon again, so the
            // user can type a customer by hand.
            etCustomerName.setEnabled(true);
            etCustomerPhone.setEnabled(true);
            ivClear.setVisibility(View.GONE);
            etCustomerName.setText("");
            etCustomerPhone.setText("");
        }
        else if (v.getId() == R.id.ivPhonebook) {
            ContactDialog contactDialog = new ContactDialog(activity, true);
            // Writes in the picked name and phone and disables both fields, so that contact stays
            // the customer until clear is pressed.
            contactDialog.setDialogResult((_name, _phone) -> {
                etCustomerName.setText(_name);
                etCustomerPhone.setText(_phone);
                etCustomerName.setEnabled(false);
                etCustomerPhone.setEnabled(false);
                ivClear.setVisibility(View.VISIBLE);
            });
            contactDialog.show();
        }
        else {
            // Reached by btnCancel, the only other view registered on this listener.
            dialogResult.done(false, "", "", "", "");
            dismiss();
        }
    }

    public interface OnMyDialogResult {
        void done(Boolean _result, String _total, String _notes, String _customerName, String _customerPhone);
    }

    public void setDialogResult(OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public QrisNewDialog(Activity _activity) {
        super(_activity);
        this.activity = _activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_qris_new);
        // Not cancelable, so back and outside touches do nothing. Only OK or cancel can end the
        // dialog, and each of them reports a result.
        this.setCancelable(false);
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        this.etTotal = findViewById(R.id.etTotal);
        this.etNotes = findViewById(R.id.etNotes);
        etTotal.addTextChangedListener(new Global.decimalWatcher(getContext(), etTotal));
        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        this.wrapperCustomer = findViewById(R.id.wrapperCustomer);
        this.etCustomerName = findViewById(R.id.etCustomerName);
        this.etCustomerPhone = findViewById(R.id.etCustomerPhone);
        this.ivPhonebook = findViewById(R.id.ivPhonebook);
        this.ivClear = findViewById(R.id.ivClear);
        ivPhonebook.setOnClickListener(this);
        ivClear.setOnClickListener(this);
    }
}
