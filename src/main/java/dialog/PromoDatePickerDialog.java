/*
 * Lets the user pick a start date and an end date for a promo search and returns both through
 * OnMyDialogResult. The dates arrive in the DATETIME_DATABASE layout, are shown in the
 * DATETIME_DATE_SHOW layout, and are converted back when the user searches, just before the
 * callback fires and the dialog closes. Both fields share one DatePickerDialog listener and one
 * Calendar. dateType records which field opened the picker, so the chosen date lands in that
 * field.
 */
package dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PromoDatePickerDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private OnMyDialogResult dialogResult;

	/**
	 * Holds the last picked date and sets the starting date of each new picker before the field's
	 * own date is applied.
	 */
	private Calendar calDate;
	private SimpleDateFormat sdf;
	private EditText etDateStart, etDateEnd;
	private DatePickerDialog.OnDateSetListener date;
	/**
	 * 0 means the start field opened the picker and 1 means the end field; each field's click
	 * listener sets it before the picker is shown.
	 */
	private Integer dateType = 0;
	private String startDate, endDate;
	
	public PromoDatePickerDialog(Activity _activity, String _startDate, String _endDate) {
		super(_activity);
		activity = _activity;
		startDate = _startDate;
		endDate = _endDate;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_promo_datepick);

        etDateStart = findViewById(R.id.et_date_start);
        etDateEnd= findViewById(R.id.et_date_end);

        calDate = Calendar.getInstance();
		sdf = new SimpleDateFormat(Global.DATETIME_DATE_SHOW, Locale.getDefault());

		// Writes the picked year, month and day into calDate, then formats it with sdf into the
		// field that dateType names.
		date = (view, year, monthOfYear, dayOfMonth) -> {
            calDate.set(Calendar.YEAR, year);
            calDate.set(Calendar.MONTH, monthOfYear);
            calDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if (dateType==0) {
                etDateStart.setText(sdf.format(calDate.getTime()));
            } else if (dateType==1) {
                etDateEnd.setText(sdf.format(calDate.getTime()));
            }

        };


        etDateStart.setText(Global.formatDate(startDate, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));
        // With focus off, the field cannot be typed into, and a tap goes to the click listener
        // that opens the picker.
        etDateStart.setFocusable(false);
        etDateStart.setOnClickListener(view -> {
            dateType=0;
            DatePickerDialog dialog = new DatePickerDialog(activity, date, calDate
                    .get(Calendar.YEAR), calDate.get(Calendar.MONTH),
                    calDate.get(Calendar.DAY_OF_MONTH));

            // Moves the picker to the date already shown in the field. If that text does not
            // parse, the exception is printed and the picker keeps the date from calDate.
            try {
                Date parsedDate = sdf.parse(etDateStart.getText().toString());
                Calendar cal = Calendar.getInstance();
                cal.setTime(parsedDate);

                dialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.show();
        });

        etDateEnd.setText(Global.formatDate(endDate, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));
        etDateEnd.setFocusable(false);
        // Same steps as the start field, except that dateType 1 sends the picked date to the end
        // field.
        etDateEnd.setOnClickListener(view -> {
            dateType=1;
            DatePickerDialog dialog = new DatePickerDialog(activity, date, calDate
                    .get(Calendar.YEAR), calDate.get(Calendar.MONTH),
                    calDate.get(Calendar.DAY_OF_MONTH));

            try {
                Date parsedDate = sdf.parse(etDateEnd.getText().toString());
                Calendar cal = Calendar.getInstance();
                cal.setTime(parsedDate);

                dialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.show();
        });
        
		if(getWindow()!=null) {
			getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		Button button = findViewById(R.id.bt_search);
		button.setOnClickListener(this);

	}
	@Override
	public void onClick(View v) {

		if (v.getId()==R.id.bt_search) {
			// Turns both shown dates back into the DATETIME_DATABASE layout before handing them to
			// the callback that setDialogResult must have set.
			dialogResult.finish (
					Global.formatDate(etDateStart.getText().toString(), Global.DATETIME_DATE_SHOW , Global.DATETIME_DATABASE),
					Global.formatDate(etDateEnd.getText().toString(), Global.DATETIME_DATE_SHOW, Global.DATETIME_DATABASE)
			);
			dismiss();
		}
	}

	public void setDialogResult(OnMyDialogResult dialogResult){
		this.dialogResult = dialogResult;
	}

	public interface OnMyDialogResult{
		void finish(String startDate, String endDate);
	}
}
