/*
 * Shows a grid menu of four master-data screens: category, product, payment method and customer.
 * Labels and icons are built as parallel lists and turned into arrays for GridAdapter. A tap
 * replaces the content of fragment_container with the matching master fragment under its own tag.
 * The back button sends a back key press to the activity.
 */
package fragment;

import adapter.GridAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import fragment.master.MasterCategoryFragment;
import fragment.master.MasterCustomerFragment;
import fragment.master.MasterItemFragment;
import fragment.master.MasterPaymentFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import widget.ExpandableHeightGridView;

public class DataFragment extends BaseFragment
{
    private Activity activity;
    private FragmentManager fragmentManager;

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
        Global.hideKeyboard(activity);
        return inflater.inflate(R.layout.fragment_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Parallel lists: label i is drawn with icon i, so a new entry must go into both at the
        // same position.
        final List<String> gridItem = new ArrayList<>();
        final List<Integer> gridItemImage = new ArrayList<>();

        gridItem.add(getString(R.string.category));
        gridItem.add(getString(R.string.product));
        gridItem.add(getString(R.string.paymentmethod));
        gridItem.add(getString(R.string.customer));


        gridItemImage.add(R.drawable.ic_category);
        gridItemImage.add(R.drawable.ic_item);
        gridItemImage.add(R.drawable.ic_paymentmethod);
        gridItemImage.add(R.drawable.ic_customer);

        ExpandableHeightGridView grid = view.findViewById(R.id.grid);
        grid.setExpanded(true);

        // toArray fills the presized array, giving GridAdapter plain arrays in the same order as
        // the lists.
        String[] item = new String[gridItem.size()];
        item = gridItem.toArray(item);

        Integer[] itemImg = new Integer[gridItemImage.size()];
        itemImg = gridItemImage.toArray(itemImg);

        GridAdapter custom = new GridAdapter(context, item, itemImg, R.color.colorPrimary);
        grid.setAdapter(custom);
        grid.setOnItemClickListener((adapterView, view1, i, l) ->
        {

            // The tapped entry is chosen by comparing its label with the string resources, not by
            // position; the labels come from those same resources, so each of the four matches one
            // branch.
            if (gridItem.get(i).equals(context.getString(R.string.category)))
            {
                // Each screen replaces the container under its own tag, such as "CrudCategory" for
                // categories.
                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new MasterCategoryFragment(), "CrudCategory");
            }
            else if(gridItem.get(i).equals(context.getString(R.string.product)))
            {
                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new MasterItemFragment(), "CrudItem");
            }
            else if(gridItem.get(i).equals(context.getString(R.string.paymentmethod)))
            {
                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new MasterPaymentFragment(), "CrudPaymentMethod");
            }
            else if(gridItem.get(i).equals(context.getString(R.string.customer)))
            {
                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new MasterCustomerFragment(), "CrudCustomer");
            }

        });

        Button btBack = view.findViewById(R.id.bt_back);
        btBack.setOnClickListener(view1 -> onBackButtonClick(view1));

    }

    /**
     * Sends a back key down and up to the activity, which handles them as a back press.
     */
    private void onBackButtonClick(View view)
    {
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

}
