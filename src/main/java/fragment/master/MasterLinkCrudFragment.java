/*
 * Form that adds, edits or deletes a link, with a name, a URL and two colors entered as six hex
 * digits. The "mode" argument picks the path. In "edit" mode the Link is rebuilt from the
 * "instance" JSON and fills the fields; otherwise the caller's default colors seed them and the
 * delete button is hidden. Each color field has a watcher that paints its preview once the field
 * holds six characters. Its button opens AmbilWarnaDialog, whose chosen color is written back as
 * hex and so repaints the preview through the watcher. Save validates and calls Link.insert or
 * Link.update. Delete asks for confirmation first, and every successful call hides the loading
 * indicator and sends a back key press.
 */
package fragment.master;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import api.Business;
import api.Link;

import com.google.gson.Gson;

import dialog.QuestionDialog;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.Objects;

import yuku.ambilwarna.AmbilWarnaDialog;

public class MasterLinkCrudFragment extends BaseFragment {

    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Arguments read in onAttach. The form reads "mode", "color_background" and "color_text", plus
     * "instance" in edit mode.
     */
    private Bundle bundle;

    /**
     * Only "edit", compared case-insensitively, selects the edit path; any other value is treated
     * as add.
     */
    private String mode;
    /**
     * Default colors from the caller, stored with a leading '#' that is stripped before they go
     * into the fields.
     */
    private String colorBackground;
    private String colorText;
    /**
     * Set only in edit mode; edit() and delete() use its code to address the stored link.
     */
    private Link selected;

    private EditText etName;
    private EditText etLink;
    private EditText etColorBackground;
    private EditText etColorText;
    /**
     * Preview areas whose background shows the color currently typed in the matching field.
     */
    private RelativeLayout wrapperColorBackground;
    private RelativeLayout wrapperColorText;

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
        return inflater.inflate(R.layout.fragment_master_link_crud, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Global.hideKeyboard(activity);

        Button btnSave = view.findViewById(R.id.btnSave);
        Button btnDelete = view.findViewById(R.id.btnDelete);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        etName = view.findViewById(R.id.etName);
        etLink = view.findViewById(R.id.etLink);
        Button btnColorBackground = view.findViewById(R.id.btnColorBackground);
        Button btnColorText = view.findViewById(R.id.btnColorText);
        etColorBackground = view.findViewById(R.id.etColorBackground);
        etColorText = view.findViewById(R.id.etColorText);
        wrapperColorBackground = view.findViewById(R.id.wrapperColorBackground);
        wrapperColorText = view.findViewById(R.id.wrapperColorText);

        etColorBackground.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The preview changes only at exactly six characters. For example, "1A2B3C" paints
                // #1A2B3C, while a field with fewer characters keeps the previous color.
                if(etColorBackground.getText().toString().length() == 6) {
                    wrapperColorBackground.setBackgroundColor(Color.parseColor("#" + etColorBackground.getText().toString()));
                }
            }
        });

        etColorText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(etColorText.getText().toString().length() == 6) {
                    wrapperColorText.setBackgroundColor(Color.parseColor("#" + etColorText.getText().toString()));
                }
            }
        });

        // type 1 sends the picked color to the background field and type 2 to the text field.
        btnColorBackground.setOnClickListener(view1 -> {
            onColorButtonClick(view1, etColorBackground.getText().toString(), 1);
        });

        btnColorText.setOnClickListener(view1 -> {
            onColorButtonClick(view1, etColorText.getText().toString(), 2);
        });

        mode = bundle.getString("mode");
        colorBackground = bundle.getString("color_background");
        colorText = bundle.getString("color_text");

        // Stored colors carry a leading '#', and substring(1) drops it, so "#FF0000" shows as
        // "FF0000". Setting the text fires the watcher, which paints the preview.
        if(mode.equalsIgnoreCase("edit")) {
            selected = new Gson().fromJson(bundle.getString("instance"), Link.class);
            tvTitle.setText(getResources().getString(R.string.link_edit));
            etName.setText(selected.name);
            etLink.setText(selected.link);
            etColorBackground.setText(selected.color.substring(1));
            etColorText.setText(selected.colorText.substring(1));
        } else {
            tvTitle.setText("Link");
            btnDelete.setVisibility(View.GONE);
            etColorBackground.setText(colorBackground.substring(1));
            etColorText.setText(colorText.substring(1));
        }

        btnSave.setOnClickListener(this::onSaveButtonClick);
        btnDelete.setOnClickListener(this::onDeleteButtonClick);
    }

    /* Listener */
    private void onSaveButtonClick(View view) {
        // Checks run in order and stop at the first failure, so one tap shows at most one error. A
        // color field with fewer than six characters blocks the save.
        if(etName.getText().toString().equalsIgnoreCase("")) {
            etName.setError(getResources().getString(R.string.link_required_name));
        } else if(etLink.getText().toString().equalsIgnoreCase("")) {
            etLink.setError(getResources().getString(R.string.link_required_link));
        } else if(etColorBackground.getText().toString().length() < 6) {
            etColorBackground.setError("6 digit required");
        } else if(etColorText.getText().toString().length() < 6) {
            etColorText.setError("6 digit required");
        } else {
            // The same mode value chosen in onViewCreated decides between insert and update.
            if(mode.equalsIgnoreCase("edit")) {
                edit();
            } else {
                add();
            }
        }
    }

    private void onDeleteButtonClick(View view) {
        QuestionDialog questionDialog = new QuestionDialog(activity, context.getString(R.string.link_delete), context.getString(R.string.link_delete_text));
        questionDialog.setDialogResult(result -> {
            // Deletion runs only when the dialog reports a positive answer.
            if(result) {
                delete();
            }
        });
        questionDialog.show();
    }

    private void onColorButtonClick(View view, String colorValue, final int type) {
        // The current field text seeds the picker; a field that does not hold six hex digits yet
        // seeds it with white.
        AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(activity, colorValue.length() == 6 ? Color.parseColor("#" + colorValue) : Color.WHITE, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // The mask drops the alpha byte, and %06X pads to six uppercase hex digits. For
                // example, 0xFF00A0FF becomes 0x00A0FF, then "#00A0FF", and the field gets
                // "00A0FF".
                String colorResult = String.format("#%06X", (0xFFFFFF & color));
                if(type == 1) {
                    etColorBackground.setText(colorResult.substring(1));
                } else if(type == 2) {
                    etColorText.setText(colorResult.substring(1));
                }
            }
        });
        ambilWarnaDialog.show();
    }

    /* Function */
    private void add() {
        // The '#' is added back to both colors before sending, matching the form that edit mode
        // strips when it reads stored colors.
        Link.insert(activity, etName.getText().toString(), etLink.getText().toString(), "#" + etColorBackground.getText().toString(), "#" + etColorText.getText().toString(), true, new Link.Callback() {
            @Override
            public void success() {
                // The loading indicator is hidden before the back press so it does not stay
                // visible after the form is left.
                Global.hideLoading();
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
        // Updates the link identified by the code of the instance this form was opened with.
        Link.update(activity, selected.code, etName.getText().toString(), etLink.getText().toString(), "#" + etColorBackground.getText().toString(), "#" + etColorText.getText().toString(), true, new Link.Callback() {
            @Override
            public void success() {
                Global.hideLoading();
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
        // Deletes by the same code, and on success leaves the form as add and edit do.
        Link.delete(activity, selected.code, true, new Link.Callback() {
            @Override
            public void success() {
                Global.hideLoading();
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
