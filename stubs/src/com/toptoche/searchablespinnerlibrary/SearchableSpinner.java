// Stand-in for SearchableSpinner of the searchablespinnerlibrary, written for this project from its
// callers (RegisterFragment, CompleteDataFragment, MasterItemCrudFragment, MasterPromoCrudFragment,
// OnlineSettingFragment) because no registry serves the library.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Spinner whose choices open in a dialog with a search field. The list shows the adapter items'
 * toString() and keeps those that contain the search text, ignoring case; picking one selects it in
 * the spinner.
 */
public class SearchableSpinner extends Spinner {
    private String title;

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null) {
            return super.performClick();
        }
        Context context = getContext();

        List<String> labels = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels);

        EditText etSearch = new EditText(context);
        etSearch.setHint(android.R.string.search_go);
        etSearch.setSingleLine(true);
        etSearch.setInputType(InputType.TYPE_CLASS_TEXT);
        ListView lvChoices = new ListView(context);
        lvChoices.setAdapter(listAdapter);

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, 0);
        content.addView(etSearch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(lvChoices, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        filter(adapter, "", labels, positions);
        listAdapter.notifyDataSetChanged();

        // The library opens its list in a DialogFragment with a SearchView, while this stub builds
        // a plain AlertDialog around an EditText. The dialog is therefore not restored when the
        // activity is recreated, for example on rotation.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .create();

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(adapter, s.toString(), labels, positions);
                listAdapter.notifyDataSetChanged();
            }
        });
        lvChoices.setOnItemClickListener((parent, view, position, id) -> {
            setSelection(positions.get(position));
            dialog.dismiss();
        });

        dialog.show();
        return true;
    }

    private static void filter(SpinnerAdapter adapter, String query, List<String> labels, List<Integer> positions) {
        labels.clear();
        positions.clear();
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String label = String.valueOf(item);
            if (label.toLowerCase(Locale.ROOT).contains(needle)) {
                labels.add(label);
                positions.add(i);
            }
        }
    }
}
