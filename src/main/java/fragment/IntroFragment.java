/*
 * Shows a three-page introduction in a ViewPager2 with a row of dots marking the current page.
 * Next moves forward one page, and on the last page it finishes the introduction; skip finishes at
 * once. The page change callback redraws the dots and swaps the button text, and hides skip on the
 * last page. Finishing stores that the app has been opened, then restarts into LoginActivity with
 * the stored language (default Global.in) and closes the host activity.
 */
package fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import id.alrotix.crm.Global;
import id.alrotix.crm.LoginActivity;
import id.alrotix.crm.R;

import java.util.Objects;

public class IntroFragment extends BaseFragment {
    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;

    private ViewPager2 viewPager;
    private ViewsSliderAdapter mAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    /**
     * The layout resource IDs serve as the page count and, through the adapter, as the view type
     * of each page.
     */
    private int[] layouts;
    private Button btnSkip, btnNext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

        // Applies the app locale on attach, before any view is inflated.
        Global.setLocale(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.view_pager);
        dotsLayout = view.findViewById(R.id.layoutDots);
        btnSkip = view.findViewById(R.id.btn_skip);
        btnNext = view.findViewById(R.id.btn_next);

        init();
    }

    private void init() {
        // layouts of all welcome sliders
        layouts = new int[]{R.layout.intro_slide_1, R.layout.intro_slide_2,
                R.layout.intro_slide_3};

        mAdapter = new ViewsSliderAdapter();
        viewPager.setAdapter(mAdapter);
        // pageChangeCallback is a field initializer, so it is already set when init runs.
        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        btnSkip.setOnClickListener(v -> launchHomeScreen());
        btnNext.setOnClickListener(v -> {
            // checking for last page
            // if last page home screen will be launched
            int current = getItem(+1);
            if (current < layouts.length) {
                // move to next screen
                viewPager.setCurrentItem(current);
            } else {
                launchHomeScreen();
            }
        });

        // adding bottom dots
        addBottomDots(0);
    }

    /**
     * Rebuilds every dot on each page change. Colors are picked by currentPage, so both color
     * arrays need at least layouts.length entries. For example, on page 1 all dots get
     * colorsInactive[1] and dot 1 then gets colorsActive[1].
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[layouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(context);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * Writes the first-open flag before changeLanguage starts LoginActivity, and then finishes
     * this activity so back does not return to the introduction.
     */
    private void launchHomeScreen() {
        Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.APP_FIRST_TIME_OPEN, String.valueOf(Boolean.FALSE));
        Global.changeLanguage(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.LANGUAGE, Global.in), activity, LoginActivity.class);
        activity.finish();
    }

    //	viewpager change listener
    private ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            addBottomDots(position);

            // changing the next button text 'NEXT' / 'GOT IT'
            if (position == layouts.length - 1) {
                // last page. make button text to GOT IT
                btnNext.setText("GOT IT");
                btnSkip.setVisibility(View.GONE);
            } else {
                // still pages are left
                btnNext.setText("NEXT");
                btnSkip.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Each page's view type is its layout resource ID, so onCreateViewHolder inflates that layout
     * directly. The slides are static, so onBindViewHolder binds nothing.
     */
    public class ViewsSliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public class SliderViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView genre;
            public TextView year;

            public SliderViewHolder(View view) {
                super(view);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);

            return new SliderViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemViewType(int position) {
            return layouts[position];
        }

        @Override
        public int getItemCount() {
            return layouts.length;
        }
    }
}
