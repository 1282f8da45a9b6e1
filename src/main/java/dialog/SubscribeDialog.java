/*
 * Shows when the user's subscription is active until and lets them pick a 6-month or 12-month
 * plan, reporting the choice through a callback. The radio listeners keep month, price and the
 * shown price and note text in step. The subscribe button sends type 2 with the current month and
 * price, while the history link sends type 1 with zeros. The end date comes from the user JSON
 * kept in shared preferences.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import api.Business;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeDialog extends Dialog implements
        android.view.View.OnClickListener {
    private Activity activity;
    private OnMyDialogResult dialogResult;
    private TextView tvActive,tvUntil,tvPrice,tvHistory,tvNote;
    private RadioButton rbMonth,rbYear;
    private LinearLayout btnSubscribe;
    /**
     * Defaults match the 6-month plan, so tapping subscribe without touching the radio buttons
     * still sends 6 and 350000.
     */
    private int month = 6;
    private int price = 350000;

    public SubscribeDialog(Activity _activity) {
        super(_activity);
        this.activity = _activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_subscribe);

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        tvActive = findViewById(R.id.tvActive);
        tvUntil = findViewById(R.id.tvUntil);
        tvPrice = findViewById(R.id.tvPrice);
        tvHistory = findViewById(R.id.tvHistory);
        btnSubscribe = findViewById(R.id.btnSubscribe);
        tvNote = findViewById(R.id.tvNote);
        rbMonth = findViewById(R.id.rbMonth);
        rbYear = findViewById(R.id.rbYear);

        tvHistory.setOnClickListener(this);
        btnSubscribe.setOnClickListener(this);

        rbMonth.setOnCheckedChangeListener((compoundButton, b) -> {
            // Reacts only when the button becomes checked; a call with false from being unchecked
            // changes nothing.
            if(b){
                month = 6;
                price = 350000;
                // The shown price text is set separately from price, so a plan change must update
                // both.
                tvPrice.setText("IDR 350.000");
                tvNote.setText("/6 bulan");
            }
        });

        rbYear.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                month = 12;
                price = 600000;
                tvPrice.setText("IDR 600.000");
                tvNote.setText("/12 bulan");
            }
        });

        try {
            // An empty stored value makes the JSONObject constructor throw JSONException, which is
            // only logged, leaving tvActive with its layout text.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER,"")));
            tvActive.setText("Aktif sampai\n"+Global.formatDate(business.dateExpired,Global.DATETIME_DATE_DATABASE,Global.DATETIME_DATE_SHOW));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvHistory){
            // Type 1 carries no plan, so month and price are sent as 0.
            dialogResult.finish(1,0,0);
            dismiss();
        }
        else if (v.getId() == R.id.btnSubscribe){
            dialogResult.finish(2,month,price);
            dismiss();
        }
    }

    public void setDialogResult(OnMyDialogResult dialogResult){
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult{
        void finish(Integer type,Integer month,Integer price);
    }

}
