/*
 * Shows a title and an HTML subtitle with OK and cancel buttons, and reports which one was pressed
 * as true or false. The constructors set the button labels and two flags: onlyWarning hides
 * cancel, and useFinish decides whether the listener is called at all. onCreate hides the parts
 * left empty and adjusts the buttons by the OK label. Each click reports, if allowed and a
 * listener is set, and then dismisses.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.alrotix.crm.R;

public class QuestionDialog extends Dialog implements android.view.View.OnClickListener {
    private Activity activity;
    private String title, subtitle, ok, cancel;
    /**
     * onlyWarning leaves only OK. With useFinish false, every click is a plain dismiss with no
     * callback. The first two constructors set these to false and true.
     */
    private Boolean onlyWarning, useFinish;

    public QuestionDialog(Activity _activity, String _title, String _subtitle) {
        super(_activity);
        this.activity = _activity;
        this.title = _title;
        this.subtitle = _subtitle;
        this.onlyWarning = false;
        this.useFinish = true;
        // Empty labels keep the layout's own button texts.
        this.ok = "";
        this.cancel = "";
    }

    public QuestionDialog(Activity _activity, String _title, String _subtitle, String _ok, String _cancel) {
        super(_activity);
        this.activity = _activity;
        this.title = _title;
        this.subtitle = _subtitle;
        this.onlyWarning = false;
        this.useFinish = true;
        this.ok = _ok;
        this.cancel = _cancel;
    }

    public QuestionDialog(Activity _activity, String _title, String _subtitle, Boolean _onlywarning, Boolean _useFinish) {
        super(_activity);
        this.activity = _activity;
        this.title = _title;
        this.subtitle = _subtitle;
        this.onlyWarning = _onlywarning;
        this.useFinish = _useFinish;
        this.ok = "";
        this.cancel = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_question);
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        RelativeLayout wrapperTitle = findViewById(R.id.wrapperTitle);
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_subtitle = findViewById(R.id.tv_subtitle);
        Button bt_ok = findViewById(R.id.bt_ok);
        Button bt_cancel = findViewById(R.id.bt_cancel);
        bt_ok.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
        if (onlyWarning) {
            bt_cancel.setVisibility(View.GONE);
        }
        tv_title.setText(title);
        // Parsed as HTML, so markup in the subtitle shows formatted and a literal < must be
        // escaped.
        tv_subtitle.setText(Html.fromHtml(subtitle));
        // An empty title hides its whole wrapper, not just the text.
        if (title.equals("")) wrapperTitle.setVisibility(View.GONE);
        if (subtitle.equals("")) tv_subtitle.setVisibility(View.GONE);
        if (!ok.equals("")) bt_ok.setText(ok);
        if (!cancel.equals("")) bt_cancel.setText(cancel);
        // An OK label of "ok", in any letter case, turns the dialog into a single-button notice,
        // as onlyWarning does.
        if (ok.toLowerCase().equals("ok")) bt_cancel.setVisibility(View.GONE);
        // This label gets a red OK button with white text and no cancel, so pressing OK is the
        // only way forward.
        if(ok.toLowerCase().equals("masukkan kembali")){
            bt_ok.setBackgroundColor(getContext().getColor(R.color.colorRed));
            bt_ok.setTextColor(getContext().getColor(R.color.colorWhite));
            bt_cancel.setVisibility(View.GONE);
        }
    }

    private OnMyDialogResult dialogResult;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_ok){
            // The listener is optional here. A dismissal by back or an outside touch does not pass
            // through onClick, so it reports nothing.
            if (useFinish && dialogResult != null) dialogResult.finish(true);
            dismiss();
        }
        else {
            // Any view other than bt_ok, in practice bt_cancel, counts as a no.
            if (useFinish && dialogResult != null) dialogResult.finish(false);
            dismiss();
        }
    }

    public interface OnMyDialogResult {
        void finish(Boolean _result);
    }

    public void setDialogResult(OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }
}
