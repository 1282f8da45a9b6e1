/*
 * A form for adding, renaming or deleting one category, chosen by the "mode" argument. Mode "edit"
 * also reads the category as Gson JSON from "instance". After any successful insert, update or
 * delete, it starts two background refreshes at once: categories and items. Each refresh stores
 * the returned JSON array in shared preferences and records its outcome in its own status field.
 * checkLoadedState waits until both fields have left -1. It then shows a snackbar for each failure
 * and either logs out or closes the form with a synthetic back press.
 */
package fragment.master;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.Category;
import api.Item;

import com.google.gson.Gson;

import dialog.QuestionDialog;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.Objects;

import org.json.JSONArray;

public class MasterCategoryCrudFragment extends BaseFragment {
    private Context context;
    private FragmentManager fragmentManager;
    private Activity activity;
    /**
     * These are the arguments given by the list screen. They must hold "mode", and in edit mode
     * they must also hold "instance". A missing mode makes the equalsIgnoreCase calls below throw.
     */
    private Bundle bundle;
    private String mode;

    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);
        context = _context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        bundle = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_category_crud, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        // Component Variable
        Button btSave = view.findViewById(R.id.bt_save);
        Button btDelete = view.findViewById(R.id.bt_delete);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        etCategoryName = view.findViewById(R.id.et_category_name);

        // Get mode passed by bundle
        mode = bundle.getString("mode");
        // Any mode other than "edit", compared case-insensitively, is treated as add. In add mode
        // selectedCategory stays null, so delete and edit must stay unreachable there.
        if (mode.equalsIgnoreCase("edit")) {
            // Get category selected
            selectedCategory = new Gson().fromJson(bundle.getString("instance"), Category.class);

            // Initial Page
            tvTitle.setText(getResources().getString(R.string.category_edit));

            etCategoryName.setText(selectedCategory.name);
            // A category whose system field is "1" can be renamed but not deleted, because its
            // delete button is hidden.
            if (selectedCategory.system.equals("1")) {
                btDelete.setVisibility(View.GONE);
            }
        } else {
            // Initial Page
            tvTitle.setText(getResources().getString(R.string.category));
            btDelete.setVisibility(View.GONE);
        }

        // Button event click
        btSave.setOnClickListener(this::onSaveButtonClick);
        btDelete.setOnClickListener(this::onDeleteButtonClick);
    }

    private void onSaveButtonClick(View view) {
        // Only a fully empty name is rejected. A name of only spaces is not equal to "" and passes
        // through to the API.
        if (etCategoryName.getText().toString().equalsIgnoreCase("")) {
            Global.showSnackbar(this.getView(), getResources().getString(R.string.category_crud_name_invalid));
            return;
        }

        // Add or edit category
        if (mode.equalsIgnoreCase("edit")) {
            editCategory();
        } else {
            addCategory();
        }
    }

    private void onDeleteButtonClick(View view) {
        // Alert the user
        QuestionDialog questionDialog = new QuestionDialog(activity,
                context.getString(R.string.category_delete),
                context.getString(R.string.category_delete_text)
        );
        // deleteCategory runs only when the dialog reports true. Cancelling leaves the category
        // and the form untouched.
        questionDialog.setDialogResult(result -> {
            if (result) {
                deleteCategory();
            }
        });
        questionDialog.show();
    }

    //region Service
    private void addCategory() {
        Category.insert(activity, etCategoryName.getText().toString(), true, new Category.Callback() {
            @Override
            public void success() {
                // The progress display is started with 2, matching the two refreshes below. Each
                // refresh that succeeds calls addProgress once.
                Global.showProgress(context, context.getString(R.string.syncronize), 2);

                // Request sync data between api and local area
                syncCategoryFromWebService();
                syncItemFromWebService();
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

    private void editCategory() {
        Category.update(activity, selectedCategory.code, etCategoryName.getText().toString(), true, new Category.Callback() {
            @Override
            public void success() {
                Global.showProgress(context, context.getString(R.string.syncronize), 2);

                // Request sync data between api and local area
                syncCategoryFromWebService();
                syncItemFromWebService();

            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

    private void deleteCategory() {
        Category.delete(activity, selectedCategory.code, true, new Category.Callback() {
            @Override
            public void success() {
                Global.showProgress(context, context.getString(R.string.syncronize), 2);

                // Request sync data between api and local area
                syncCategoryFromWebService();
                syncItemFromWebService();
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

    /**
     * The false argument here differs from the true passed to the insert, update and delete calls.
     * The result goes to shared preferences rather than to a list on screen.
     */
    private void syncCategoryFromWebService() {
        Category.select(activity, false, new Category.CallbackSelect() {
            @Override
            public void success(JSONArray response) {
                Global.addProgress();
                // Save response to the local area
                Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.CATEGORY, response.toString());

                // Status codes: -1 is still pending, 1 is saved, 0 is a request error and -2 is no
                // credential. Each callback sets its code before checking, so the second reply
                // sees both set.
                categoryIsLoaded = 1;
                checkLoadedState();
            }

            @Override
            public void error() {
                categoryIsLoaded = 0;
                checkLoadedState();
            }

            @Override
            public void noCredential() {
                categoryIsLoaded = -2;
                checkLoadedState();
            }
        });
    }

    private void syncItemFromWebService() {
        Item.select(activity, false, new Item.CallbackSelect() {
            @Override
            public void success(JSONArray items) {
                Global.addProgress();
                // Save response to the local area
                Global.setShared(Global.sharedPreferences, Global.SHARED_INDEX.ITEM, items.toString());

                itemIsLoaded = 1;
                checkLoadedState();
            }

            @Override
            public void error() {
                itemIsLoaded = 0;
                checkLoadedState();
            }

            @Override
            public void noCredential() {
                itemIsLoaded = -2;
                checkLoadedState();
            }
        });
    }

    /**
     * It is called once per reply. For example, if items reply first with 1 while categories are
     * still -1, it returns early. When categories then reply with 0, it shows the category failure
     * snackbar, finds no -2, hides the loading display and presses back.
     */
    private void checkLoadedState() {
        if (itemIsLoaded == -1 || categoryIsLoaded == -1) {
            return;
        }

        // Failures are reported but do not stop the form from closing. Only a no-credential result
        // changes the outcome.
        if (itemIsLoaded == 0) {
            Global.showSnackbar(this.getView(), getResources().getString(R.string.global_sync_data_item_failed));
        }
        if (categoryIsLoaded == 0) {
            Global.showSnackbar(this.getView(), getResources().getString(R.string.global_sync_data_category_failed));
        }

        // Logout happens when either call reports no credential, since both use the same session.
        boolean statusUnauthorize = itemIsLoaded == -2 || categoryIsLoaded == -2;
        if (statusUnauthorize) {
            Business.logout(fragmentManager);
        } else {
            Global.hideLoading();
            // A down and up back-key pair closes the form the same way a user back press would,
            // returning to the list.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }
    //endregion

    //region Variable
    private Category selectedCategory;

    private EditText etCategoryName;

    /**
     * Both fields start at -1 so checkLoadedState cannot act until each refresh has reported.
     * Nothing resets them after a run.
     */
    private int itemIsLoaded = -1;
    private int categoryIsLoaded = -1;
    //endregion
}
