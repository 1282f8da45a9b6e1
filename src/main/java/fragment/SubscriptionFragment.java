/*
 * Lets the user pick a subscription length of 1 to 12 months, shows its price and starts a QRIS
 * payment for that choice. changeInfo is the single place that turns a month count into the shown
 * texts and the total field. The plus and minus icons read the current count back from tvMonth and
 * call changeInfo again. onSaveButtonClick sends that count and total, then on success moves to
 * the subscription list and opens the payment page.
 */
package fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.Subscribe;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionFragment extends BaseFragment {

    private Button btnSubscribe;
    private TextView tvInfo1, tvInfo2, tvInfo3, tvInfo4, tvMonth, tvExpired;
    /**
     * Amount to charge, kept in step with tvMonth by changeInfo; onSaveButtonClick sends this
     * value.
     */
    private int total =25000;
    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    public SubscriptionFragment() {
        //EMPTY
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscription, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);

        if (null==getView()) {
            return;
        }
        ImageView pButon = view.findViewById(R.id.ivPlus);
        ImageView mButon = view.findViewById(R.id.ivMinus);
        pButon.setOnClickListener(this::onPlusButtonClick);
        mButon.setOnClickListener(this::onMinusButtonClick);

        btnSubscribe = view.findViewById(R.id.btnSubscribe);
        btnSubscribe.setOnClickListener(this::onSaveButtonClick);
        tvInfo1 = view.findViewById(R.id.tvInfo1);
        tvInfo2 = view.findViewById(R.id.tvInfo2);
        tvInfo3 = view.findViewById(R.id.tvInfo3);
        tvInfo4 = view.findViewById(R.id.tvInfo4);
        tvMonth = view.findViewById(R.id.tvMonth);
        tvExpired = view.findViewById(R.id.tv_expired);

        // Builds a Business from the stored user JSON, using "{}" when nothing is stored; a parse
        // failure is only printed and the screen still loads.
        try {
            new Business(new JSONObject(
                    Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts at one month, so tvMonth holds a number before the plus or minus icons are used.
        changeInfo("1");

        view.findViewById(R.id.ivBack).setOnClickListener(v -> fragmentManager.popBackStack());
        view.findViewById(R.id.tvSubscriptionList).setOnClickListener(v -> {
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new SubscriptionListFragment(), "SubscriptionListFragment");
        });
    }

    /**
     * An empty month hides the subscribe button and treats the count as 0. The total is 25000 per
     * month, so 3 months give 75000. At 12 months the full 300000 is shown struck through in
     * tvInfo4, and total is replaced by 250000.
     */
    private void changeInfo(String month) {
        if (month.equals("")){
            btnSubscribe.setVisibility(View.GONE);
            month="0";
        }else{
            btnSubscribe.setVisibility(View.VISIBLE);
        }
        total = Integer.parseInt(month)*25000;
        // A full year shows the regular price struck through and a discounted total
        if (Integer.parseInt(month) ==12){
            tvInfo4.setText("IDR "+Global.delimeter(String.valueOf(total)));
            tvInfo4.setPaintFlags(tvInfo4.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
            tvInfo4.setVisibility(View.VISIBLE);
            total=250000;
        }else{
            tvInfo4.setVisibility(View.GONE);
        }
        tvInfo1.setText(context.getString(R.string.subscribe)+" "+month+" "+context.getString(R.string.month));
        tvInfo2.setText(month+" x IDR "+Global.delimeter(String.valueOf(25000)));
        tvInfo3.setText("IDR "+Global.delimeter(String.valueOf(total)));
        tvMonth.setText(month);
    }

    /**
     * Reads the count back from tvMonth, so that text must stay a plain integer. Plus stops at 12
     * and minus stops at 1.
     */
    private void onPlusButtonClick(View view) {
        if (Integer.parseInt(tvMonth.getText().toString()) < 12) {
            changeInfo(String.valueOf(Integer.parseInt(tvMonth.getText().toString()) + 1));
        }
    }

    private void onMinusButtonClick(View view) {
        if (Integer.parseInt(tvMonth.getText().toString()) > 1) {
            changeInfo(String.valueOf(Integer.parseInt(tvMonth.getText().toString()) - 1));
        }
    }

    private void onSaveButtonClick(View view) {
        // On success, this screen is popped from the back stack, the subscription list replaces
        // the container and the returned payment URL opens in a custom tab. For 12 months the
        // total sent here is already the discounted 250000.
        Subscribe.insertQris(activity,tvMonth.getText().toString(),String.valueOf(total), true,new Subscribe.Callback() {
            @Override
            public void success( String externalId, String url) {
                fragmentManager.popBackStack();
                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new SubscriptionListFragment(), "SubscriptionListFragment");
                Global.openUrlInChromeCustomTab(activity, context, url);

            }

            @Override
            public void noCredential() {
                //EMPTY
            }
        });
    }
}
