/*
 * Form for adding, editing or deleting a user, driven by the "mode" and "instance" arguments set
 * by MasterUserFragment. onAttach stores the arguments; onViewCreated reads the mode and, in edit
 * mode, deserializes the user with Gson to prefill the name and PIN fields. Save validates the
 * inputs and then calls User.insert or User.update, while delete first asks for confirmation
 * through QuestionDialog. After any successful server call the form dispatches a back key press to
 * leave the screen, and a credential failure logs out.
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

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.User;

import com.google.gson.Gson;

import dialog.QuestionDialog;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.R;

import java.util.Objects;

public class MasterUserCrudFragment extends BaseFragment {
    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;
    /**
     * Arguments must be supplied by whoever creates the fragment: onViewCreated reads the "mode"
     * string from this bundle and calls equalsIgnoreCase on it without a null check.
     */
    private Bundle bundle;

    private EditText etName, etPin;

    private String mode;
    /**
     * Set only in edit mode; edit and delete both send its code, and delete can only be triggered
     * in edit mode because the delete button is hidden otherwise.
     */
    private User selectedUser;

    public MasterUserCrudFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.activity = getActivity();
        this.fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        this.bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_user_crud, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Global.hideKeyboard(activity);
        // Keeps the navigation drawer locked closed while this form is showing, through the static
        // drawer on MainActivity.
        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        Button btnSave = view.findViewById(R.id.bt_save);
        Button btnDelete = view.findViewById(R.id.bt_delete);
        TextView tvTitle = view.findViewById(R.id.tv_title);

        etName = view.findViewById(R.id.et_name);
        etPin = view.findViewById(R.id.et_pin);

        mode = bundle.getString("mode");

        // Case-insensitive match, so "Edit" also counts; any other mode value, including "add",
        // takes the add branch.
        if (mode.equalsIgnoreCase("edit")) {
            selectedUser = new Gson().fromJson(bundle.getString("instance"), User.class);

            etName.setText(selectedUser.name);
            etPin.setText(selectedUser.pin);

            // A user whose owner field is "1" cannot be deleted from this form: the delete button
            // is hidden even in edit mode.
            if (selectedUser.owner.equals("1")) {
                btnDelete.setVisibility(View.GONE);
            }
        } else {
            btnDelete.setVisibility(View.GONE);
        }

        btnSave.setOnClickListener(this::onSaveButtonClick);
        btnDelete.setOnClickListener(this::onDeleteButtonClick);
    }

    private void onSaveButtonClick(View view) {
        // Checks run in order and the first failure shows a snackbar and stops: empty name, then
        // empty PIN, then a PIN whose length is not 6; e.g. "1234" passes the empty check but
        // fails the length check since 4 != 6. Only length is checked here, not whether the
        // characters are digits.
        if (etName.getText().toString().equalsIgnoreCase("")) {
            Global.showSnackbar(getView(), getResources().getString(R.string.user_crud_name_invalid));
            return;
        }

        if (etPin.getText().toString().equalsIgnoreCase("")) {
            Global.showSnackbar(getView(), getResources().getString(R.string.user_crud_pin_invalid_1));
            return;
        }

        if (etPin.getText().toString().length() != 6) {
            Global.showSnackbar(getView(), getResources().getString(R.string.user_crud_pin_invalid_2));
            return;
        }

        if (mode.equalsIgnoreCase("edit")) {
            edit();
        } else {
            add();
        }
    }

    private void onDeleteButtonClick(View view) {
        QuestionDialog questionDialog = new QuestionDialog(activity, context.getString(R.string.user_delete), context.getString(R.string.user_delete_text));
        // The confirmation callback deletes only when the dialog reports true; a false result does
        // nothing.
        questionDialog.setDialogResult(b -> {
            if (b) {
                delete();
            }
        });
        questionDialog.show();
    }

    private void add() {
        User.insert(activity, etName.getText().toString(), etPin.getText().toString(), true, new User.Callback() {
            @Override
            public void success() {
                // On success the same down-then-up back key pair closes the form and returns to
                // the previous screen.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

    private void edit() {
        // The record is identified by the code of the user passed in, while name and PIN come from
        // the current field contents.
        User.update(activity, selectedUser.code, etName.getText().toString(), etPin.getText().toString(), true, new User.Callback() {
            @Override
            public void success() {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }

    private void delete() {
        User.delete(activity, selectedUser.code, true, new User.Callback() {
            @Override
            public void success() {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }

            @Override
            public void noCredential() {
                Business.logout(fragmentManager);
            }
        });
    }
}
