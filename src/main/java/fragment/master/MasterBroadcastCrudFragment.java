/*
 * Edits or creates a broadcast message, depending on the "mode" argument. In "edit" mode, compared
 * without case, a Broadcast is rebuilt with Gson from the "instance" argument and its message is
 * prefilled, and saving sends Broadcast.update and then simulates a back press. Any other mode
 * hands the typed message to MasterBroadcastCustomerFragment instead. ShortcutDialog appends its
 * result to the message, and an empty message is refused with a snackbar.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import api.Broadcast;
import api.Business;

import com.google.gson.Gson;

import dialog.ShortcutDialog;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.Objects;

public class MasterBroadcastCrudFragment extends BaseFragment {

    private Context context;
    private Activity activity;

    private FragmentManager fragmentManager;
    private Bundle bundle;

    private String mode;

    private Broadcast selectedBroadcast;

    private EditText etMessage;

    @Override
    public void onAttach(@NonNull Context _context) {
        super.onAttach(_context);

        context = _context;
        activity = getActivity();
        fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

        // onViewCreated reads "mode" from these arguments with no null check, so the fragment must
        // be created with arguments that contain it.
        bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_broadcast_crud, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        mode = bundle.getString("mode");

        Button btSave = view.findViewById(R.id.bt_save);
        etMessage = view.findViewById(R.id.et_message);

        btSave.setOnClickListener(v -> onSaveButtonClick(v));
        view.findViewById(R.id.iv_shortcut).setOnClickListener(v -> onShortcutButtonClick(v));

        // Any mode other than "edit", in any case, takes the create path, where the button reads
        // "next".
        if (mode.equalsIgnoreCase("edit")) {
            selectedBroadcast = new Gson().fromJson(bundle.getString("instance"), Broadcast.class);

            btSave.setText(getResources().getString(R.string.broadcast_message_short));

            etMessage.setText(selectedBroadcast.message);
        }
        else {
            btSave.setText(getResources().getString(R.string.next));
        }

    }

    private void onShortcutButtonClick(View view) {
        ShortcutDialog shortcutDialog = new ShortcutDialog(activity);
        shortcutDialog.setDialogResult(result -> {
            // A space is put before each result, so "Hello" becomes "Hello " plus the result, and
            // an empty field then starts with a space, which is enough to pass the empty check.
            etMessage.append(" " + result);
        });
        shortcutDialog.show();
    }

    private void onSaveButtonClick(View view) {
        // Only completely empty text is refused; a message of spaces alone passes.
        if (etMessage.getText().toString().equalsIgnoreCase("")) {
            Global.showSnackbar(getView(), getResources().getString(R.string.broadcast_message_required));
        }
        else {
            next();
        }
    }

    private void next() {
        if (mode.equalsIgnoreCase("edit")) {
            Broadcast.update(activity, selectedBroadcast.code, etMessage.getText().toString(), true, new Broadcast.Callback() {
                @Override
                public void success() {
                    // Simulate a back press to return to the previous screen
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }

                @Override
                public void noCredential() {
                    // A missing credential logs out through the activity rather than returning to
                    // the previous screen.
                    Business.logout(activity);
                }
            });
        }
        else {
            // Create mode saves nothing here: the message text is passed in the constructor and
            // the next screen replaces this one under its tag.
            Global.ReplaceFragment(fragmentManager, R.id.fragment_container, new MasterBroadcastCustomerFragment(etMessage.getText().toString()), "CrudMasterBroadcastCustomer");
        }
    }

}
