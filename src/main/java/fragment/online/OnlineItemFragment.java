/*
 * Shows the item list fetched from the server, with a search box that filters it locally and a
 * switch on each row that sets the item's online status. Two lists work together:
 * itemArrayListFull keeps every loaded item, and itemArrayList is what the adapter shows, rebuilt
 * from the full list on each search. loadItem fills both through Item.select, and a switch change
 * updates both before sending Item.updateOnline. The add icon opens MasterItemCrudFragment in add
 * mode, and the goAdd constructor flag clicks it once after the view is first created.
 */
package fragment.online;

import adapter.ItemAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Item;

import fragment.master.MasterItemCrudFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineItemFragment extends Fragment {
	private FragmentManager fragmentManager;
	private Context context;
	private Activity activity;
	/**
	 * When true, onViewCreated clicks the add icon once and then clears this flag.
	 */
	private Boolean goAdd = false;

	private EditText etSearchItem;
	private ItemAdapter itemAdapter;
	/**
	 * Rows the adapter shows: the filtered subset plus, at five or more rows, one empty Item; it
	 * is changed in place and each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<Item> itemArrayList;
	/**
	 * Every item from the last load, unfiltered; it is the source for each search and holds Item
	 * objects separate from the shown list.
	 */
	private ArrayList<Item> itemArrayListFull;
	private LinearLayout rlNoData;

	/** Android re-creates the fragment through this constructor; the one-time add offer is not repeated. */
	public OnlineItemFragment() {
	}

	public OnlineItemFragment(Boolean goAdd) {
		this.goAdd = goAdd;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		activity = getActivity();
		// requireNonNull throws if the fragment is not attached to an activity.
		fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_master_item, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Global.hideKeyboard(activity);

		LinearLayout btBack = view.findViewById(R.id.bt_back);
		Button btBackInside = view.findViewById(R.id.bt_back_inside);
		ImageView ivAdd = view.findViewById(R.id.iv_add);
		etSearchItem = view.findViewById(R.id.et_search);
		RecyclerView rvItem = view.findViewById(R.id.rv_item);
		rlNoData = view.findViewById(R.id.rl_no_data);

		// Both lists are made new on each view creation, and loadItem then fills them.
		itemArrayList = new ArrayList<Item>();
		itemArrayListFull = new ArrayList<Item>();
		rvItem.setLayoutManager(new LinearLayoutManager(context));
		itemAdapter = new ItemAdapter(context, true);
		itemAdapter.setItemArrayList(itemArrayList);
		rvItem.setAdapter(itemAdapter);
		rvItem.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
		etSearchItem.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The shown list is rebuilt from the full list, keeping items whose name or alias
				// matches the current text. With 6 loaded items, a query matching 5 shows 5 plus
				// the empty entry, 6 rows; a query matching 4 shows just 4.
				itemArrayList.clear();
				for (int i = 0; i < itemArrayListFull.size(); i++) {
					if (Global.contains(itemArrayListFull.get(i).name, etSearchItem.getText().toString()) ||
						Global.contains(itemArrayListFull.get(i).alias, etSearchItem.getText().toString())) {
						itemArrayList.add(itemArrayListFull.get(i));
					}
				}

				// Empty trailing entry appended once the list is long enough
				if (itemArrayList.size() >= 5) {
					itemArrayList.add(new Item(new JSONObject()));
				}
				itemAdapter.notifyDataSetChanged();

				// The empty entry is added only at five or more matches, so zero here means no
				// item matched; the search box stays visible so the query can be edited.
				if (itemArrayList.size() == 0) {
					rlNoData.setVisibility(View.VISIBLE);
				} else {
					rlNoData.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		itemAdapter.setOnSwitchedListener((position, isChecked) -> {
			String onlineStatus = "0";
			if (isChecked) {
				onlineStatus = "1";
			}
			// The shown row and the full list hold separate objects: both keep the new state, so a
			// later search or rebind shows it.
			for (Item item : itemArrayListFull) {
				// Position indexes the shown list, so its code is used to find the matching
				// entries in the full list; each full-list item with that code gets the status.
				if (item.code.equals(itemArrayList.get(position).code)) item.online = onlineStatus;
			}
			itemArrayList.get(position).online = onlineStatus;
			Item.updateOnline(activity, itemArrayList.get(position).code, onlineStatus, true, new Item.Callback() {
				@Override
				public void noCredential() {

				}

				@Override
				public void success() {

				}
			});
		});

		// Both lists are filled in the Item.select success callback, not on this line.
		loadItem();

		btBack.setOnClickListener(this::onBackButtonClick);
		btBackInside.setOnClickListener(this::onBackButtonClick);
		ivAdd.setOnClickListener(this::onAddButtonClick);

		if (goAdd) {
			// Cleared before the click, so a later view re-creation of this same instance does not
			// open the add screen again.
			goAdd = false;
			ivAdd.performClick();
		}
	}

	private void onBackButtonClick(View v) {
		// A BACK key down then up is sent to the activity, so this button takes the same path as
		// the hardware back key.
		Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private void onAddButtonClick(View v) {
		MasterItemCrudFragment masterItemCrudFragment = new MasterItemCrudFragment();
		Bundle bundle = new Bundle();
		bundle.putString("mode", "add");
		masterItemCrudFragment.setArguments(bundle);
		// Replaces the fragment container with the CRUD screen, tagged "CrudMasterItem", with mode
		// "add" in its arguments.
		Global.ReplaceFragment(fragmentManager, R.id.fragment_container, masterItemCrudFragment, "CrudMasterItem");
	}

	private void loadItem() {
		Item.select(activity, true, new Item.CallbackSelect() {
			@Override
			public void success(JSONArray itemJsonArray) {
				itemArrayList.clear();
				itemArrayListFull.clear();
				// Each JSON entry builds two separate Item objects, one per list; an entry that
				// fails to parse is skipped and the loop continues.
				for (int i = 0; i < itemJsonArray.length(); i++) {
					try {
						itemArrayList.add(new Item(itemJsonArray.getJSONObject(i)));
						itemArrayListFull.add(new Item(itemJsonArray.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (itemArrayList.size() >= 5) {
					itemArrayList.add(new Item(new JSONObject()));
				}
				itemAdapter.notifyDataSetChanged();

				// An empty load hides the search box as well, since there is nothing to filter.
				if (itemArrayList.size() == 0) {
					rlNoData.setVisibility(View.VISIBLE);
					etSearchItem.setVisibility(View.GONE);
				} else {
					rlNoData.setVisibility(View.GONE);
					etSearchItem.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void noCredential() {
				// A missing credential logs the user out through Business.
				Business.logout(fragmentManager);
			}

			@Override
			public void error() {

			}
		});
	}
}
