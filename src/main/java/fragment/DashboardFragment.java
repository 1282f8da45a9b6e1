/*
 * Shows the dashboard report: the transaction count, the total nominal with the stored business
 * currency, and a line chart of nominal per date. onViewCreated wires the listeners and requests
 * the report. Its success callback fills the two text views, copies the graph into the parallel
 * lists axisData and yAxisData, and calls createChart, which builds and reveals the chart. The
 * chart starts with a fixed point at x = 0, so data entry i sits at x = i + 1 and a touched point
 * maps back with index - 1. Both back controls send a back key press to the activity.
 */
package fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.ReportDashboard;

import dialog.QuestionDialog;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lecho.lib.hellocharts.formatter.AxisValueFormatter;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment
{
    private Activity activity;
    private FragmentManager fragmentManager;

    private TextView tvTransaction, tvNominal;

    private LineChartView lineChartView;

    /**
     * Parallel lists: entry i holds the date and the nominal of graph entry i. They stay null
     * until the first report arrives, and createChart and the touch listener read them.
     */
    private ArrayList<String> axisData;
    private ArrayList<Float> yAxisData;

    private Context context;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Hides any open keyboard before the layout is inflated.
        Global.hideKeyboard(activity);
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout llBack = view.findViewById(R.id.bt_back);
        Button btBack = view.findViewById(R.id.bt_back_inside);
        tvNominal = view.findViewById(R.id.tv_nominal);
        tvTransaction = view.findViewById(R.id.tv_transaction);

        lineChartView = view.findViewById(R.id.chart);
        // Hidden until createChart has set the data, so no empty chart shows while the report
        // loads.
        lineChartView.setVisibility(View.GONE);

        lineChartView.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
                // point 0 is the artificial origin point
                if(pointIndex > 0)
                {
                    try {
                        Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));

                        // Touching the third data point (pointIndex 3) reads axisData and
                        // yAxisData at index 2; the title is that date's weekday and display date,
                        // the message its nominal with the stored currency.
                        QuestionDialog dialog = new QuestionDialog(activity, Global.formatDate(axisData.get(pointIndex - 1), Global.DATETIME_DATE_DATABASE, Global.DATETIME_DAY) + ", " + Global.formatDate(axisData.get(pointIndex - 1), Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW), context.getString(R.string.nominal) + ": " + business.currency + " " + Global.delimeter(yAxisData.get(pointIndex - 1).toString()), true, false);
                        dialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onValueDeselected() {

            }
        });

        llBack.setOnClickListener(this::onBackButtonClick);
        btBack.setOnClickListener(this::onBackButtonClick);

        ReportDashboard.select(activity, true, new ReportDashboard.CallbackSelect() {
            @Override
            public void success(JSONObject report) {
                try {
                    // The stored user is read again here for the currency shown with the total.
                    Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
                    ReportDashboard reportDashboard = new ReportDashboard(report);

                    tvTransaction.setText(Global.delimeter(reportDashboard.transaction));
                    tvNominal.setText(business.currency + " " + Global.delimeter(reportDashboard.nominal));

                    axisData = new ArrayList<>();
                    yAxisData = new ArrayList<>();
                    // Each graph entry's nominal string becomes a float for the y value; dates
                    // stay as database-pattern strings for labelling.
                    for(int i = 0; i < reportDashboard.graph.size(); i++)
                    {
                        axisData.add(reportDashboard.graph.get(i).date);
                        yAxisData.add(Float.parseFloat(reportDashboard.graph.get(i).nominal));
                    }

                    // Only runs after both lists are filled, since createChart reads their sizes.
                    createChart();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error() {

            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });

    }

    /**
     * A back key down then up makes the activity treat it as a back press; both back controls
     * share this handler.
     */
    private void onBackButtonClick(View view)
    {
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void createChart()
    {
        Line line;

        List<PointValue> pointValue = new ArrayList<>();
        List<AxisValue> axisValue = new ArrayList<>();

        // The origin point at (0, 0) gets a blank label, so real data starts at x = 1; for three
        // dates the x values are 0, 1, 2 and 3.
        axisValue.add(0, new AxisValue(0).setLabel(""));
        pointValue.add(new PointValue(0, 0));

        for(int i = 0; i < axisData.size(); i++)
        {
            // A non-empty date is shown in the day-month pattern and an empty one gets a blank
            // label. Inserting at i + 1 also appends, since the list already holds i + 1 labels by
            // then.
            if(!axisData.get(i).equals(""))
            {
                axisValue.add(new AxisValue(i + 1).setLabel(Global.formatDate(axisData.get(i), Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATEMONTH_SHOW)));
            }
            else
            {
                axisValue.add(i + 1, new AxisValue(i + 1).setLabel(""));
            }
        }
        // Each y value uses x = i + 1 so it lines up with the label added for the same date.
        for(int i = 0; i < yAxisData.size(); i++)
        {
            pointValue.add(new PointValue(i + 1, yAxisData.get(i)));
        }

        List<Line> lines = new ArrayList<>();
        // A single thin line with small points, in the primary dark color.
        line = new Line(pointValue).setColor(getResources().getColor(R.color.colorPrimaryDark));
        line.setPointRadius(3);
        line.setStrokeWidth(1);
        lines.add(line);

        LineChartData data = new LineChartData();
        data.setLines(lines);

        Axis axisX = new Axis();
        axisX.setValues(axisValue);
        axisX.setTextSize(10);
        axisX.setTextColor(getResources().getColor(R.color.colorBlack));
        data.setAxisXBottom(axisX);

        Axis axisY = new Axis().setHasLines(true);
        axisY.setTextColor(getResources().getColor(R.color.colorBlack));
        axisY.setTextSize(10);
        axisY.setName(" ");
        axisY.setFormatter(new AxisValueFormatter() {
            @Override
            public int formatValueForAutoGeneratedAxis(char[] formattedValue, float value, int autoDecimalDigits) {
                // Clears the buffer, so no earlier label's characters stay in it.
                Arrays.fill(formattedValue, (char) 0);

                String strVal = Global.delimeter(String.valueOf(value));
                // With no decimals requested the value is rounded first, e.g. 25000.0 becomes
                // "25000" before Global.delimeter, instead of "25000.0".
                if(autoDecimalDigits == 0)
                {
                    strVal = Global.delimeter(String.valueOf(Math.round(value)));
                }

                // The chart draws the label from the end of the buffer: the characters go at its
                // end and their count is returned.
                for(int j = 0; j < strVal.length(); j++)
                {
                    formattedValue[formattedValue.length - strVal.length() + j] = strVal.charAt(j);
                }
                return strVal.length();
            }

            @Override
            public int formatValueForManualAxis(char[] formattedValue, AxisValue axisValue) {
                return 0;
            }
        });
        data.setAxisYLeft(axisY);

        // Copies the chart's maximum viewport so only its top and bottom change.
        Viewport viewport = new Viewport(lineChartView.getMaximumViewport());
        // The y range is set to 0..100000 here, but setLineChartData below recalculates both
        // viewports from the data, so larger nominals still show.
        viewport.top = 100000;
        viewport.bottom = 0;
        lineChartView.setMaximumViewport(viewport);
        lineChartView.setCurrentViewport(viewport);

        lineChartView.setLineChartData(data);

        // Shown only once the data is in place.
        lineChartView.setVisibility(View.VISIBLE);

    }

}
