/*
 * Collects customer search filters in a dialog: a sex code from a radio group, an age range from a
 * two-thumb slider and a number of days set with plus and minus buttons. Each control writes its
 * current choice into string fields. The search button hands those strings to the OnMyDialogResult
 * listener and closes the dialog. Any filter left untouched while the dialog is open is sent as an
 * empty string, because onCreate resets the fields.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.slider.RangeSlider;

import id.alrotix.crm.R;

import java.time.LocalDate;
import java.util.List;

@SuppressWarnings("unused")
public class CustomerFilterDialog extends Dialog {

    private Activity activity;
    private OnMyDialogResult dialogResult;
    private Button btSearch;
    private LinearLayout btnPlus, btnMinus;
    private TextView tvSliderAge, tvDay , tvSexTitle;
    private RangeSlider rsAge;
    private RadioGroup radioGroupSex;
    List<Float> values;
    private int ageMinint, ageMaxint;
    private String strSex, ageMinString, ageMaxString,ArrivalDate, MinArrival;
    /**
     * Day count last read from tvDay. ArrivalDate is todaysdate minus this many days.
     */
    Integer dayCount;
    /**
     * Captured once in onCreate, so every day step counts back from the date the dialog was
     * created.
     */
    LocalDate todaysdate;

    public CustomerFilterDialog(Activity _activity, String _sex, String _ageMinString, String _ageMaxString, String _MinArrival) {
        super(_activity);
        activity = _activity;
        strSex = _sex;
        ageMinString = _ageMinString;
        ageMaxString = _ageMaxString;
        MinArrival = _MinArrival;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_customer_filter_2);

        btnMinus = findViewById(R.id.btn_minus);
        btnPlus = findViewById(R.id.btn_plus);
        tvDay = findViewById(R.id.tvDay);
        rsAge = findViewById(R.id.RangeSliderAge);
        tvSliderAge = findViewById(R.id.tvSliderAge);
        tvSexTitle = findViewById(R.id.tvSexTitle);
        radioGroupSex = findViewById(R.id.radioGroupSex);
        btSearch = findViewById(R.id.bt_search);

        // These resets replace the sex and age values given to the constructor. The search
        // therefore returns only what is chosen while this dialog is open.
        strSex = "";
        ageMinString = "";
        ageMaxString = "";
        ArrivalDate = "";
        todaysdate = LocalDate.now();

        if (getWindow() != null) {
            this.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        rsAge.addOnSliderTouchListener(rangeSliderTouchListener);

        radioGroupSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Male maps to "1", female to "2" and both to an empty string.
                switch (i) {
                    case R.id.rdMale: {
                        strSex = "1";
                        break;
                    }
                    case R.id.rdFemale: {
                        strSex = "2";
                        break;
                    }
                    case R.id.rdBoth: {
                        strSex = "";
                        break;
                    }
                }
            }
        });

        btnMinus.setOnClickListener(view -> {
            btnDayMinus(view);
        });

        btnPlus.setOnClickListener(view -> {
            btnDayPlus(view);
        });

        btSearch.setOnClickListener(view -> {
            btnSearch(view);
        });
    }

    private final RangeSlider.OnSliderTouchListener rangeSliderTouchListener = new RangeSlider.OnSliderTouchListener() {
        @Override
        public void onStartTrackingTouch(@NonNull RangeSlider slider) {

        }

        @Override
        public void onStopTrackingTouch(@NonNull RangeSlider slider) {
            // The range is read only when a thumb is released, so the fields keep the last settled
            // range. The slider must hold at least two values. For example, rounding 17.6 and 45.2
            // gives "18" and "45" and the label "18 Tahun - 45 Tahun".
            values = slider.getValues();
            ageMinint = Math.round(values.get(0));
            ageMaxint = Math.round(values.get(1));

            ageMinString = "" + ageMinint;
            ageMaxString = "" + ageMaxint;
            tvSliderAge.setText(ageMinString + " Tahun - " + ageMaxString + " Tahun");
        }
    };


    private void btnDayMinus(View view) {
        // tvDay must hold plain integer text, because Integer.parseInt throws
        // NumberFormatException otherwise.
        String stringDay = tvDay.getText().toString();
        dayCount = Integer.parseInt(stringDay);
        // The count never goes below zero: at 0, the minus button leaves it at 0.
        if (dayCount == 0) {
            dayCount = 0;
        } else {
            dayCount = dayCount - 1;
        }
        tvDay.setText(dayCount.toString());
        MinArrival = tvDay.getText().toString();
        // Like the plus button: with 3 days this gives today minus 3.
        ArrivalDate = todaysdate.minusDays(dayCount).toString();
    }

    private void btnDayPlus(View view) {
        String stringDay = tvDay.getText().toString();
        dayCount = Integer.parseInt(stringDay);
            // There is no upper bound. Each tap adds one day, so 3 becomes 4 and ArrivalDate moves
            // to today minus 4.
            dayCount = dayCount + 1;
        tvDay.setText(dayCount.toString());
        MinArrival = tvDay.getText().toString();
        // LocalDate.toString gives ISO yyyy-MM-dd text.
        ArrivalDate = todaysdate.minusDays(dayCount).toString();
    }

    private void btnSearch(View view) {
        // ArrivalDate is still empty if neither day button was tapped. The listener must be set
        // before searching.
        dialogResult.finish(strSex, ageMinString, ageMaxString, ArrivalDate);
        dismiss();
    }

	public void setDialogResult(OnMyDialogResult dialogResult) {
		this.dialogResult = dialogResult;
	}

	// Need handle button listener
	public interface OnMyDialogResult {
		void finish(String strSex, String ageMinString, String ageMaxString, String ArriveDate);
	}
}
