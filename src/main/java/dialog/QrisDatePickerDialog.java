/*
 * Lets the user pick a start date and an end date for a QRIS search and returns them through
 * OnMyDialogResult. Incoming dates use the DATETIME_DATE_DATABASE layout, are shown with
 * DATETIME_DATE_SHOW, and are converted back to the first layout when the user searches. One
 * shared Calendar and one date-set listener serve both fields, and dateType decides which field
 * receives the picked date. The result callback must be set through setDialogResult before the
 * search button is pressed.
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

public class QrisDatePickerDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private OnMyDialogResult dialogResult;

	/**
	 * The most recently picked date, which sets the starting date of a new picker when the field's
	 * text cannot be parsed.
	 */
	private Calendar calDate;
	private SimpleDateFormat sdf;
	private EditText etDateStart, etDateEnd;
	private DatePickerDialog.OnDateSetListener date;
	/**
	 * Records which field opened the picker: 0 for start, 1 for end.
	 */
	private Integer dateType = 0;
	private String startDate, endDate;
	
	public QrisDatePickerDialog(Activity _activity, String _startDate, String _endDate) {
		super(_activity);
		activity = _activity;
		startDate = _startDate;
		endDate = _endDate;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_qris_datepick);

        etDateStart = findViewById(R.id.et_date_start);
        etDateEnd= findViewById(R.id.et_date_end);

        calDate = Calendar.getInstance();
		sdf = new SimpleDateFormat(Global.DATETIME_DATE_SHOW, Locale.getDefault());

		// Stores the picked day in calDate and writes it, formatted with sdf, into the field
		// chosen by dateType.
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


        etDateStart.setText(Global.formatDate(startDate, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
        // Taking focus away keeps the keyboard from opening, so a tap reaches the listener that
        // shows the picker.
        etDateStart.setFocusable(false);
        etDateStart.setOnClickListener(view -> {
            dateType=0;
            DatePickerDialog dialog = new DatePickerDialog(activity, date, calDate
                    .get(Calendar.YEAR), calDate.get(Calendar.MONTH),
                    calDate.get(Calendar.DAY_OF_MONTH));

            // Parsing the shown text lets the picker open on the field's current date. A parse
            // failure is only printed, and the picker then opens on calDate.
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

        etDateEnd.setText(Global.formatDate(endDate, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
        etDateEnd.setFocusable(false);
        // Mirrors the start field's listener, but sets dateType to 1 so the picked date goes to
        // the end field.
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

		Button button = this.findViewById(R.id.bt_search);
		button.setOnClickListener(this);

	}
	@Override
	public void onClick(View v) {

		if (v.getId()==R.id.bt_search) {
			// Both shown dates are converted from the display layout to DATETIME_DATE_DATABASE
			// before they are passed on, and the dialog then closes.
			dialogResult.finish (
					Global.formatDate(etDateStart.getText().toString(), Global.DATETIME_DATE_SHOW , Global.DATETIME_DATE_DATABASE),
					Global.formatDate(etDateEnd.getText().toString(), Global.DATETIME_DATE_SHOW, Global.DATETIME_DATE_DATABASE)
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
