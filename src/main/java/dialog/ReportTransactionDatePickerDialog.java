/*
 * Lets the user choose one date for the transaction report and returns it in the database format.
 * The start date arrives in Global.DATETIME_DATABASE form and is shown in DATETIME_DATE_SHOW form.
 * Tapping the field opens a system DatePickerDialog preset to the shown date, and its listener
 * writes the pick back into the field. Search converts the field back to the database format,
 * passes it to finish and dismisses.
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

public class ReportTransactionDatePickerDialog extends Dialog implements android.view.View.OnClickListener {
    private Activity activity;
    private EditText etDateStart;
    private DatePickerDialog.OnDateSetListener date;
    private Calendar calDate;
    /**
     * Names which field a pick fills. Only 0, the single start field, exists, and it is set again
     * before the picker opens each time.
     */
    private Integer dateType;
    private SimpleDateFormat sdf;
    private OnMyDialogResult dialogResult;
    private String startDate;

    public ReportTransactionDatePickerDialog(Activity _activity, String _startDate) {
        super(_activity);
        this.dateType = 0;
        this.activity = _activity;
        this.startDate = _startDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_report_transaction_datepick);
        etDateStart = findViewById(R.id.et_date);
        calDate = Calendar.getInstance();
        sdf = new SimpleDateFormat(Global.DATETIME_DATE_SHOW, Locale.getDefault());
        // Calendar months are 0-based, as the picker's are, so the month is stored unchanged.
        // calDate keeps the last pick.
        date = (datePicker, year, month, day) -> {
            calDate.set(Calendar.YEAR, year);
            calDate.set(Calendar.MONTH, month);
            calDate.set(Calendar.DAY_OF_MONTH, day);
            if (dateType == 0) etDateStart.setText(sdf.format(calDate.getTime()));
        };
        etDateStart.setText(Global.formatDate(startDate, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW));
        // Not focusable, so a tap opens the picker instead of the keyboard, and the text changes
        // only through picks.
        etDateStart.setFocusable(false);
        etDateStart.setOnClickListener(v -> {
            dateType = 0;
            DatePickerDialog dp = new DatePickerDialog(activity, date, calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DAY_OF_MONTH));
            try {
                // Presets the picker to the date in the field. If the text cannot be parsed, the
                // picker keeps calDate, which holds today until a pick is made.
                Date d = sdf.parse(etDateStart.getText().toString());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);
                dp.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                e.printStackTrace();
            }
            dp.show();
        });
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Button bt_search = findViewById(R.id.bt_search);
        bt_search.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_search) {
            // The listener must be set before this call. The text goes back from the display
            // format to the database format.
            dialogResult.finish(Global.formatDate(etDateStart.getText().toString(), Global.DATETIME_DATE_SHOW, Global.DATETIME_DATABASE));
            dismiss();
        }
    }

    public void setDialogResult(OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public interface OnMyDialogResult {
        void finish(String _date);
    }
}
