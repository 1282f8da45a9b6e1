/*
 * Shows the subscription prices and payment information held in a BusinessOnline object and
 * returns the plan the user picks. onCreate fills the text views, works out how much the 3- and
 * 12-month plans save against the 1-month price, and sends every click to onClick. Choosing a plan
 * passes its month count as text and that plan's price string to the OnMyDialogResult callback,
 * which setDialogResult must have set, then dismisses the dialog. Tapping the service title opens
 * or closes the fee section.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import api.BusinessOnline;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

public class PriceOnlineDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private OnMyDialogResult dialogResult;

	private BusinessOnline businessOnline;
	private LinearLayout wrapperService;
	private TextView titleService;
	private Button monthOne, monthThree, monthTwelve;

	public PriceOnlineDialog(Activity _activity, BusinessOnline _businessOnline) {
		super(_activity);
		activity = _activity;
		businessOnline = _businessOnline;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_price_online);
		if(getWindow()!=null) {
			getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		TextView infoBank = findViewById(R.id.infoBank);
		TextView infoCredit = findViewById(R.id.infoCredit);
		TextView infoEwallet = findViewById(R.id.infoEwallet);
		infoBank.setText(businessOnline.infoBank);
		infoCredit.setText(businessOnline.infoCredit);
		infoEwallet.setText(businessOnline.infoEwallet);

		TextView price_1 = findViewById(R.id.price_1);
		TextView price_3 = findViewById(R.id.price_3);
		TextView price_12 = findViewById(R.id.price_12);
		price_1.setText("IDR "+Global.delimeter(businessOnline.price1));
		price_3.setText("IDR "+Global.delimeter(businessOnline.price3));
		price_12.setText("IDR "+Global.delimeter(businessOnline.price12));

		TextView save_3 = findViewById(R.id.save_3);
		TextView save_12 = findViewById(R.id.save_12);
		// The monthly saving is the 1-month price minus the plan's price per month; for example,
		// price1 100000 and price3 270000 give 100000 - 90000 = 10000.
		Double save3 = Double.parseDouble(businessOnline.price1) - Double.parseDouble(businessOnline.price3)/3;
		Double save12 = Double.parseDouble(businessOnline.price1) - Double.parseDouble(businessOnline.price12)/12;
		// The saving as a percentage of the 1-month price, so the example gives 10 and the label
		// reads "hemat 10%". The prices must be numeric strings, or parseDouble throws
		// NumberFormatException.
		Double persen3 = save3/Double.parseDouble(businessOnline.price1)*100;
		Double persen12 = save12/Double.parseDouble(businessOnline.price1)*100;
		save_3.setText("hemat "+Global.delimeter(String.valueOf(Math.round(persen3)))+"%  ");
		save_12.setText("hemat "+Global.delimeter(String.valueOf(Math.round(persen12)))+"%  ");

        wrapperService = findViewById(R.id.wrapperService);
        titleService = findViewById(R.id.titleService);
        titleService.setOnClickListener(this);
        // The title starts with the down arrow, and onClick swaps the arrow as the section opens
        // and closes.
        titleService.setText("Biaya layanan per transaksi "+activity.getString(R.string.arrowdown));

		monthOne = findViewById(R.id.month_one);
		monthThree = findViewById(R.id.month_three);
		monthTwelve = findViewById(R.id.month_twelve);
		monthOne.setOnClickListener(this);
		monthThree.setOnClickListener(this);
		monthTwelve.setOnClickListener(this);

	}
	@Override
	public void onClick(View v) {

		if (v.getId()==R.id.month_one) {
			dialogResult.finish("1",businessOnline.price1);
			dismiss();
		} else if (v.getId()==R.id.month_three) {
			dialogResult.finish("3",businessOnline.price3);
			dismiss();
		} else if (v.getId()==R.id.month_twelve) {
			dialogResult.finish("12",businessOnline.price12);
			dismiss();
		} else if (v.getId()==R.id.titleService) {
            // The section's current visibility decides whether it opens or closes, so the title
            // arrow always matches what is on screen.
            if (wrapperService.getVisibility()==View.VISIBLE) {
                Global.shorten(wrapperService);
                titleService.setText("Biaya layanan per transaksi "+activity.getString(R.string.arrowdown));
            } else {
                Global.expand(wrapperService);
                titleService.setText("Biaya layanan per transaksi "+activity.getString(R.string.arrowup));
            }
		}
	}

	public void setDialogResult(OnMyDialogResult dialogResult){
		this.dialogResult = dialogResult;
	}

	public interface OnMyDialogResult{
		void finish(String month, String price);
	}
}
