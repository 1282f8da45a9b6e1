/*
 * Lists the business's links under a header whose color and image come from the fragment
 * arguments, with the business name read from the stored user JSON. load fills arrayList through
 * Link.select, and the adapter shows it. A row's option button opens a popup: edit opens
 * MasterLinkCrudFragment with the link as JSON, and delete asks for confirmation, calls
 * Link.delete and reloads on success. The add icon opens the same form in add mode, and both paths
 * pass the header colors on as the form's defaults.
 */
package fragment.master;

import adapter.LinkAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Link;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import dialog.QuestionDialog;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterLinkFragment extends BaseFragment {

    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Arguments from the caller, expected to carry "image", "color_background" and "color_text".
     */
    private Bundle bundle;

    private String image;
    /**
     * Colors kept as "#RRGGBB"-style strings. The background is parsed for the header and both are
     * passed on to the form, which strips the first character.
     */
    private String colorBackground;
    private String colorText;

    private RelativeLayout wrapperTitle;
    private ImageView ivImage;

    private ArrayList<Link> arrayList;
    private LinkAdapter adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_link, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        image = bundle.getString("image");
        colorBackground = bundle.getString("color_background");
        colorText = bundle.getString("color_text");

        wrapperTitle = view.findViewById(R.id.wrapperTitle);
        ivImage = view.findViewById(R.id.image);

        // Color.parseColor needs the '#'-prefixed hex form, so the argument must arrive with its
        // '#'.
        wrapperTitle.setBackgroundColor(Color.parseColor(colorBackground));
        // Picasso shows the logo placeholder until the image loads.
        Picasso.with(context).load(image).placeholder(R.drawable.ic_online_logo).into(ivImage);

        TextView tvBusinessName = view.findViewById(R.id.tvBusinessName);
        Button btnBack = view.findViewById(R.id.btnBack);
        ImageView ivAdd = view.findViewById(R.id.ivAdd);
        RecyclerView rv = view.findViewById(R.id.rv);

        arrayList = new ArrayList<>();
        rv.setLayoutManager(new LinearLayoutManager(context));
        adapter = new LinkAdapter(context);
        // The adapter holds this list object, and load refills it in place before notifying.
        adapter.setArrayList(arrayList);
        rv.setAdapter(adapter);

        // Only taps on the option button open the popup; other row clicks are ignored here.
        adapter.setOnClickListener((v, position) -> {
            if(v.getId() == R.id.btnOption) {
                showPopup(v, position);
            }
        });

        try {
            // The user record is stored as JSON text. If it cannot be parsed, the error is logged
            // and the name view keeps its layout text.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            tvBusinessName.setText(business.businessName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        load();

        btnBack.setOnClickListener(this::onBackButtonClick);
        ivAdd.setOnClickListener(this::onAddButtonClick);
    }

    /* Listener */
    public void showPopup(View v, int position) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.getMenuInflater().inflate(R.menu.menu_link_crud, popup.getMenu());

        // PopupMenu.setGravity exists only from API 23 (M), so older devices keep the default
        // placement.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popup.setGravity(Gravity.END);
        }

        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if(id == R.id.action_edit) {
                MasterLinkCrudFragment masterLinkCrudFragment = new MasterLinkCrudFragment();
                Bundle bundle = new Bundle();
                bundle.putString("mode", "edit");
                bundle.putString("color_background", colorBackground);
                bundle.putString("color_text", colorText);
                // position is the row index at the moment the popup opened, and it picks the link
                // that is serialised into "instance".
                bundle.putString("instance", new Gson().toJson(arrayList.get(position)));
                masterLinkCrudFragment.setArguments(bundle);
                Global.ReplaceFragment(fragmentManager, R.id.fragment_container, masterLinkCrudFragment, "MasterLinkCrudFragment");
            } else if(id == R.id.action_delete) {
                QuestionDialog questionDialog = new QuestionDialog(activity, context.getString(R.string.link_delete), context.getString(R.string.link_delete_text));
                questionDialog.setDialogResult(result -> {
                    if(result) {
                        delete(position);
                    }
                });
                questionDialog.show();
            }
            // Returning true marks the click as handled for every menu item.
            return true;
        });

        Menu menu = popup.getMenu();
        if(position == 0) {
            menu.findItem(R.id.action_up).setVisible(false);
        }
        if(position == arrayList.size() - 1) {
            menu.findItem(R.id.action_down).setVisible(false);
        }
        menu.findItem(R.id.action_up).setVisible(false);
        menu.findItem(R.id.action_down).setVisible(false);

        popup.show();
    }

    /* Function */
    private void delete(int position) {
        // Deletes by the link's code, then reloads the whole list so it matches the server.
        Link.delete(activity, arrayList.get(position).code, true, new Link.Callback() {
            @Override
            public void success() {
                load();
            }

            @Override
            public void noCredential() {

            }
        });
    }

    private void onBackButtonClick(View view) {
        Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void onAddButtonClick(View view) {
        MasterLinkCrudFragment masterLinkCrudFragment = new MasterLinkCrudFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mode", "add");
        bundle.putString("color_background", colorBackground);
        bundle.putString("color_text", colorText);
        masterLinkCrudFragment.setArguments(bundle);
        Global.ReplaceFragment(fragmentManager, R.id.fragment_container, masterLinkCrudFragment, "MasterLinkCrudFragment");
    }

    /* Load */
    private void load() {
        Link.select(activity, true, new Link.CallbackSelect() {
            @Override
            public void success(JSONArray data) {
                // Cleared first so a reload replaces the rows instead of appending to them.
                arrayList.clear();
                for (int i = 0; i < data.length(); i++) {
                    try {
                        arrayList.add(new Link(data.getJSONObject(i)));
                    } catch (JSONException e) {
                        // A row that fails to parse is logged and left out of the list.
                        e.printStackTrace();
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void error() {

            }

            @Override
            public void noCredential() {
                // A missing or rejected credential on load logs the user out.
                Business.logout(fragmentManager);
            }
        });
    }
}
