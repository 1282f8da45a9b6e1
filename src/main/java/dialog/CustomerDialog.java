/*
 * Shows one Customer's details in a read-only dialog: name, phone, favourite item, a formatted
 * favourite quantity and the last visit date. The OK button only closes it, and nothing is
 * reported back to the caller.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import api.Customer;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

public class CustomerDialog extends Dialog implements
        View.OnClickListener {

    private Activity activity;

    private Customer customer;

    /**
     * The Customer must be non-null, since onCreate reads its fields directly.
     */
    public CustomerDialog(Activity _activity, Customer _customer) {
        super(_activity);
        activity = _activity;
        customer = _customer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_customer_detail);

        if (getWindow() != null) {
            this.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvPhone = findViewById(R.id.tv_phone);
        TextView tvFavourite = findViewById(R.id.tv_favourite);
        TextView tvQty = findViewById(R.id.tv_qty);
        TextView tvLastVisit = findViewById(R.id.tv_lastvisit);
        Button btnOk = findViewById(R.id.bt_ok);

        btnOk.setOnClickListener(this);

        tvTitle.setText(customer.name);
        tvPhone.setText(customer.phone);
        tvFavourite.setText(customer.itemFavourite);
        // The favourite quantity is passed through Global.delimeter instead of being shown as a
        // raw number.
        tvQty.setText(Global.delimeter(customer.itemFavouriteQty));

        // The last visit is stored in the DATETIME_DATE_DATABASE pattern and converted to
        // DATETIME_DATE_SHOW for display.
        tvLastVisit.setText(Global.formatDate(customer.dateLastVisit, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
    }

    @Override
    public void onClick(
            View v) {
        if (v.getId() == R.id.bt_ok) {

            dismiss();
        }
    }
}
