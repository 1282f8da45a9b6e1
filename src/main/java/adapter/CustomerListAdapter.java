/*
 * Binds a list of Customer objects into RecyclerView rows. The constructor flag picks, once per
 * adapter, either a plain layout or a select layout with a checkbox. Each bind fills the name,
 * phone, gender, birthdate, age and a favourite-item and last-visit line from one Customer, and
 * reads the business record from shared preferences to decide how the phone is shown. Row taps go
 * to onClickListener with the holder's layout position, and in select mode checkbox changes go to
 * onSelectListener the same way. The list must be supplied through setCustomerArrayList, and until
 * then getItemCount reports zero.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.Business;
import api.Customer;

import id.alrotix.crm.Global;
import id.alrotix.crm.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerListAdapter extends RecyclerView.Adapter<CustomerListAdapter.ViewHolder> {

    /**
     * Used only to resolve the gender, favourite-item and last-visit strings during binding.
     */
    private Context context;
    private onClickListener onClickListener;
    private onSelectListener onSelectListener;
    /**
     * The setter stores the caller's list itself, so later changes to it appear once the caller
     * notifies the adapter.
     */
    private ArrayList<Customer> customerArrayList;
    /**
     * Each adapter keeps its own mode, and ViewHolder reads it to decide whether to wire the
     * checkbox listener.
     */
    private Boolean select;

    public CustomerListAdapter(Context context, Boolean select) {
        this.context = context;
        this.select = select;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer_list, parent, false);
        // Select mode replaces the default row with item_customer_select_list, which must hold the
        // checkbox with id select; bind and ViewHolder test the same flag, so the plain layout's
        // checkbox is never used.
        if (select){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer_select_list, parent, false);
            holder = new ViewHolder(view);
        }else {
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Customer customer = customerArrayList.get(position);

        holder.tvName.setText(customer.name);
        try {
            // The USER entry from shared preferences is parsed again on every bind; a
            // JSONException skips only the phone text, and the rest of the row is still bound
            // below the catch.
            Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
            // The full number shows only when accessOwner is "1"; any other value passes it
            // through Global.convertToAsterisk with -4.
            if (business.accessOwner.equals("1")) {
                holder.tvPhone.setText(customer.phone);
            } else {
                holder.tvPhone.setText(Global.convertToAsterisk(customer.phone, -4));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String gender = context.getString(R.string.man);
        // Only "2" selects the woman string; every other code, empty included, shows the man
        // string.
        if (customer.gender.equals("2")) {
            gender = context.getString(R.string.woman);
        }
        holder.tvGender.setText(gender);

        // An empty birthdate hides this line here and also blanks the age text further down.
        if (customer.birthdate.equals("")) {
            holder.tvBirthdate.setVisibility(View.GONE);
        } else {
            holder.tvBirthdate.setVisibility(View.VISIBLE);
            holder.tvBirthdate.setText(Global.formatDate(customer.birthdate, Global.DATETIME_DATE_DATABASE, Global.DATETIME_DATE_SHOW));
        }

        // The description depends on a last visit: with dateLastVisit empty the whole line is
        // hidden, favourite item included.
        if (customer.dateLastVisit.equals("")) {
            holder.tvDescription.setVisibility(View.GONE);
        } else {
            holder.tvDescription.setVisibility(View.VISIBLE);
            // Last visit is parsed with the full database datetime pattern, while birthdate above
            // uses the date-only pattern; both are shown in the display date pattern.
            String description = context.getString(R.string.product_favourite) + ": " + customer.itemFavourite + "\n" + context.getString(R.string.customer_lastvisit) + ": " + Global.formatDate(customer.dateLastVisit, Global.DATETIME_DATABASE, Global.DATETIME_DATE_SHOW);
            holder.tvDescription.setText(description);
        }

        if (select){
            // Setting the box from the stored flag on every bind stops a recycled row from keeping
            // another customer's tick; Android's setChecked also fires the OnCheckedChangeListener
            // wired in ViewHolder when the state changes.
            if (customer.select){
                holder.select.setChecked(true);
            }else {
                holder.select.setChecked(false);
            }
        }

        if (!customer.birthdate.equals("")){
            // birthdate is stored as year-month-day
            String[] separated =  customer.birthdate.split("-");
            // Each part must parse as an integer, because parseInt throws NumberFormatException,
            // which the JSONException catch above does not cover.
            Integer year = Integer.parseInt(separated[0]);
            Integer month = Integer.parseInt(separated[1]);
            Integer day = Integer.parseInt(separated[2]);

            holder.tvAge.setText("Umur : "+getAge(year, month, day));
        }else {
            holder.tvAge.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return customerArrayList == null ? 0 : customerArrayList.size();
    }

    public onClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(onClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnSelectListener(onSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public ArrayList<Customer> getCustomerArrayList() {
        return customerArrayList;
    }

    public void setCustomerArrayList(ArrayList<Customer> customerArrayList) {
        this.customerArrayList = customerArrayList;
    }

    /**
     * Counts whole years from the birth date to now: the year difference, minus one while this
     * year's birthday is still ahead. For example, a birth in month 6 checked in month 3 of a year
     * 24 later gives 24, then 23, because month 3 comes before month 6.
     */
    private String getAge(int year, int month, int day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        // Calendar months are zero-based
        dob.set(year, month - 1, day);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        // Comparing month and day subtracts the year not yet completed, in leap years too.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return String.valueOf(age);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvPhone, tvGender, tvBirthdate, tvDescription,tvAge;
        final CheckBox select;

        public ViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            tvPhone = itemView.findViewById(R.id.tv_phone);
            tvGender = itemView.findViewById(R.id.tv_gender);
            tvBirthdate = itemView.findViewById(R.id.tv_birthdate);
            tvDescription = itemView.findViewById(R.id.tv_description);
            tvAge =itemView.findViewById(R.id.tv_age);
            select = itemView.findViewById(R.id.select);
            // onClickListener is read when the tap happens, so it may be set after holders exist
            // but must be set before the first tap.
            itemView.setOnClickListener(view -> onClickListener.itemClick(view, getLayoutPosition()));
            if (CustomerListAdapter.this.select){
                // Only wired in select mode; onSelectListener must be set before any checkbox
                // change, including changes made by setChecked during binding.
                select.setOnCheckedChangeListener((compoundButton, b) -> onSelectListener.itemSelect(getLayoutPosition(),b));
            }
        }
    }

    public interface onClickListener {
        void itemClick(View view, int position);
    }
    public interface onSelectListener{
        void itemSelect(int position, Boolean select);
    }
}
