/*
 * Collects a PIN on a custom keypad and checks it against the PIN passed to the constructor. Each
 * digit button adds to userEntered, while the text field gets only a "*", so the field's text and
 * userEntered stay the same length. The backspace image trims both, and the delete button clears
 * both. When the sixth digit arrives, the entry is compared with pin: a match calls the
 * OnMyDialogResult callback with true and dismisses the dialog, and a mismatch clears the entry
 * and shows an error. setDialogResult must be called before the dialog can finish, since
 * dialogResult is used without a null check.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import id.alrotix.crm.R;

public class PinNewDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private OnMyDialogResult dialogResult;

	/**
	 * Number of digits that triggers the comparison, so pin can only match if it has exactly this
	 * many characters.
	 */
	final int PIN_LENGTH=6;
	private Vibrator vibrator;
	ImageView backSpace;
    private Button button0,button1,button2,button3,button4,button5,button6,button7,button8,button9;
    private Button buttonDeleteBack;
	private String pin;
	private TextView statusView;
	/**
	 * Digits typed so far, kept apart from passwordInput, which only holds the mask.
	 */
	private String userEntered;
	EditText passwordInput;
	
	public PinNewDialog(Activity _activity, String _pin) {
		super(_activity);
		activity = _activity;
		pin = _pin;
		userEntered = "";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_pin_new);
		if(getWindow()!=null) {
			getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		statusView = findViewById(R.id.statusview);
		passwordInput = findViewById(R.id.editText);
        backSpace=findViewById(R.id.imageView);

        // Removes the last mask character and trims userEntered to the new mask length; for
        // example, mask "***" with "123" becomes "**" with "12". Nothing happens when the field is
        // empty.
        backSpace.setOnClickListener(view -> {
            if (passwordInput.getText().toString().length() > 0) {
                // the input only shows the mask, the digits themselves live in userEntered
                String masked = passwordInput.getText().toString().substring(0,passwordInput.getText().toString().length()-1);
                // Math.min keeps substring in range when userEntered is already shorter than the
                // mask.
                userEntered = userEntered.substring(0, Math.min(userEntered.length(), masked.length()));
                passwordInput.setText(masked);
			    statusView.setTextColor(Color.GRAY);
				statusView.setText("Enter PIN");
				vibrator.vibrate(400);
            }
        });

        // each digit is appended to userEntered while the input shows a "*" for it
        View.OnClickListener listener = view -> {
            Button curBtn=(Button)view;
            if (userEntered.length() < PIN_LENGTH) {
                userEntered += curBtn.getText();
                Log.v("PinView","Digits entered="+userEntered.length());
                vibrator.vibrate(100);
                passwordInput.setText(passwordInput.getText().toString()+"*");
                // Replacing the text moves the cursor, so it is put back after the last mask
                // character.
                passwordInput.setSelection(passwordInput.getText().toString().length());
                // The comparison runs only once the sixth digit is added; shorter entries just
                // wait for more input.
                if (userEntered.length()==PIN_LENGTH) {
                    if (userEntered.equals(pin)) {
                        statusView.setTextColor(Color.GREEN);
                        statusView.setText("Correct");
                        Log.v("PinView","Correct PIN");
						dialogResult.finish(true, userEntered);
						dismiss();
                    } else {
                        // Clearing first resets the status to gray "Enter PIN", so the red "Wrong
                        // PIN" set next is what stays on screen.
                        buttonDeleteBack.performClick();
                        statusView.setTextColor(Color.RED);
                        statusView.setText("Wrong PIN");
                        Log.v("PinView","Wrong PIN");
                    }
                }
            } else {
            	buttonDeleteBack.performClick();
                userEntered += curBtn.getText();
                Log.v("PinView","Digits entered="+userEntered.length());
                vibrator.vibrate(100);
                passwordInput.setText(userEntered);
            }
        };
        button0=findViewById(R.id.button0);
        button0.setOnClickListener(listener);
        button1=findViewById(R.id.button1);
        button1.setOnClickListener(listener);
        button2=findViewById(R.id.button2);
        button2.setOnClickListener(listener);
        button3=findViewById(R.id.button3);
        button3.setOnClickListener(listener);
        button4=findViewById(R.id.button4);
        button4.setOnClickListener(listener);
        button5=findViewById(R.id.button5);
        button5.setOnClickListener(listener);
        button6=findViewById(R.id.button6);
        button6.setOnClickListener(listener);
        button7=findViewById(R.id.button7);
        button7.setOnClickListener(listener);
        button8=findViewById(R.id.button8);
        button8.setOnClickListener(listener);
        button9=findViewById(R.id.button9);
        button9.setOnClickListener(listener);
        
        // Clears the digits and the mask in one step. The keypad listener also reaches this
        // through performClick, which works because clicks only arrive after onCreate has
        // registered this listener.
        buttonDeleteBack=findViewById(R.id.buttonDeleteBack);
        buttonDeleteBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (passwordInput.getText().toString().length()>0){
					userEntered = "";
					passwordInput.setText(userEntered);
					statusView.setTextColor(Color.GRAY);
					statusView.setText("Enter PIN");
				}
			}
		});
	}
	@Override
	public void onClick(View v) {

		// Any view other than bt_ok that reaches this handler cancels: the callback gets false and
		// an empty PIN, then the dialog closes.
		switch (v.getId()) {
			case R.id.bt_ok:
				break;
			default:
				dialogResult.finish(false, "");
				dismiss();
				break;
		}
	}

	public void setDialogResult(OnMyDialogResult dialogResult){
		this.dialogResult = dialogResult;
	}

	public interface OnMyDialogResult{
		void finish(Boolean isSuccess, String enteredPin);
	}
}
