/*
 * Collects a phone number, prefilled from a given number with a leading 0, 62 or +62 removed. On
 * OK it normalises the typed text and returns it prefixed with 62. Cancel, and any other view
 * except the hidden contact icon, only closes the dialog without calling the callback.
 * setDialogResult must be called before OK is tapped.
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
import android.widget.ImageView;

import id.alrotix.crm.R;

public class WhatsappDialog extends Dialog implements
        View.OnClickListener {
    private Activity activity;
    private EditText etWhatsapp;
    private String phone;
    OnMyDialogResult dialogResult;

    WhatsappDialog(Activity _activity) {
        super(_activity);
        this.activity = _activity;
        this.phone = "";
    }

    public WhatsappDialog(Activity _activity, String _phone) {
        super(_activity);
        this.activity = _activity;
        this.phone = _phone;
        // strip a leading zero or country code so only the local number is shown
        if(!_phone.equals("")) {
            // _phone must not be null. The checks run in order: "08123" loses its 0 to give
            // "8123", "628123" loses 62, and "+628123" fails the first two checks and loses +62.
            if(phone.substring(0,1).equals("0")) phone = phone.substring(1);
            if(phone.length()>=2 && phone.substring(0,2).equals("62")) phone = phone.substring(2);
            if(phone.length()>=3 && phone.substring(0,3).equals("+62")) phone = phone.substring(3);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_whatsapp);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        etWhatsapp = findViewById(R.id.etWhatsapp);
        etWhatsapp.setText(phone);

        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);
        ImageView ivContact = findViewById(R.id.ivContact);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        ivContact.setOnClickListener(this);

        // The contact icon is hidden, and its click branch does nothing.
        ivContact.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnOk:
                // Dashes and spaces are removed before the prefix checks, so "0812-345 678"
                // becomes "0812345678", then "812345678", and finally "62812345678".
                String phone = etWhatsapp.getText().toString().replaceAll("-","").replaceAll(" ","");
                if(!phone.equals("")) {
                    if(phone.substring(0,1).equals("0")) phone = phone.substring(1);
                    if(phone.length()>=2 && phone.substring(0,2).equals("62")) phone = phone.substring(2);
                    if(phone.length()>=3 && phone.substring(0,3).equals("+62")) phone = phone.substring(3);
                }
                // The prefix is added even when the field is empty, so an empty input returns
                // "62".
                phone = "62"+phone;
                dialogResult.finish(phone);
                dismiss();
                break;
            case R.id.ivContact:
                break;
            default:
                dismiss();
        }
    }

    public void setDialogResult(OnMyDialogResult dialogResult){
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult{
        void finish(String phone);
    }

}
