/*
 * Lets the user choose a start and end date and returns both in the database format. Both fields
 * start with the given dates converted from database to display format. Tapping a field records
 * which one is being edited in dateType and opens a system date picker, whose listener writes the
 * chosen date back into that field. One Calendar is shared by both pickers. The search button
 * converts both display strings back to database format, passes them to the callback and closes
 * the dialog, so setDialogResult must be called first.
 */
package dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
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

public class StatementDatePickerDialog extends Dialog implements
        android.view.View.OnClickListener {
    private Activity activity;
    private String startDate, endDate;
    /**
     * Selects the field that receives the picker result: 0 for start, 1 for end; each field's
     * click listener sets it just before opening its picker.
     */
    private Integer dateType = 0;
    private OnMyDialogResult dialogResult;
    /**
     * Holds the last picked date for both fields and is the picker's starting date whenever a
     * field's text cannot be parsed.
     */
    private Calendar calDate;
    private DatePickerDialog.OnDateSetListener date;
    private EditText etDateStart,etDateEnd;
    private SimpleDateFormat sdf;

    public StatementDatePickerDialog(Activity _activity, String dateStart, String dateEnd) {
        super(_activity);
        activity = _activity;
        startDate = dateStart;
        endDate = dateEnd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_statement_datepick);

        etDateStart = findViewById(R.id.et_date_start);
        etDateEnd = findViewById(R.id.et_date_end);
        calDate = Calendar.getInstance();

        // The same display format renders picked dates and parses the field text when a picker
        // reopens, so those two steps stay consistent.
        sdf = new SimpleDateFormat(Global.DATETIME_DATE_SHOW, Locale.getDefault());

        // Calendar and DatePickerDialog both count months from 0, so the month is stored as
        // received; picking March arrives as 2 and is stored as 2.
        date = (view, year, month, day) -> {
            calDate.set(Calendar.YEAR, year);
            calDate.set(Calendar.MONTH, month);
            calDate.set(Calendar.DAY_OF_MONTH, day);
            if(dateType == 0) {
                etDateStart.setText(sdf.format(calDate.getTime()));
            }
            else if(dateType == 1) {
                etDateEnd.setText(sdf.format(calDate.getTime()));
            }
        };

        etDateStart.setText(Global.formatDate(startDate, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));
        // Not focusable, so a tap fires the click listener and opens the picker instead of the
        // keyboard.
        etDateStart.setFocusable(false);
        etDateStart.setOnClickListener(view -> {
            dateType = 0;
            DatePickerDialog datePickerDialog = new DatePickerDialog(activity, date, calDate
                    .get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate
                    .get(Calendar.DAY_OF_MONTH));

            // if the date is set, apply to datepickerdialog
            try {
                Date dtTemp = sdf.parse(etDateStart.getText().toString());
                Calendar newCal = Calendar.getInstance();
                newCal.setTime(dtTemp);
                datePickerDialog.updateDate(newCal.get(Calendar.YEAR), newCal.get(Calendar.MONTH), newCal.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                e.printStackTrace();
            }

            datePickerDialog.show();
        });

        etDateEnd.setText(Global.formatDate(endDate, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));
        etDateEnd.setFocusable(false);
        etDateEnd.setOnClickListener(view -> {
            dateType = 1;
            DatePickerDialog datePickerDialog = new DatePickerDialog(activity, date, calDate
                    .get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate
                    .get(Calendar.DAY_OF_MONTH));

            // if the date is set, apply to datepickerdialog
            try {
                Date dtTemp = sdf.parse(etDateEnd.getText().toString());
                Calendar newCal = Calendar.getInstance();
                newCal.setTime(dtTemp);
                datePickerDialog.updateDate(newCal.get(Calendar.YEAR), newCal.get(Calendar.MONTH), newCal.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                e.printStackTrace();
            }

            datePickerDialog.show();
        });

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        Button bt_search = findViewById(R.id.bt_search);

        bt_search.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_search){
            // Converts both fields from display format back to database format; the callback runs
            // before dismiss, while the dialog is still showing.
            dialogResult.finish(
                    Global.formatDate(etDateStart.getText().toString(), Global.DATETIME_DATE_SHOW, Global.DATETIME_DATABASE),
                    Global.formatDate(etDateEnd.getText().toString(), Global.DATETIME_DATE_SHOW, Global.DATETIME_DATABASE)
            );
            dismiss();
        }
    }

    public void setDialogResult(OnMyDialogResult dialogResult){
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult{
        void finish(String dateStart, String dateEnd);
    }

}
