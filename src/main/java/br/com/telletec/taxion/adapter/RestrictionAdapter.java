/*
 * Shows a list of Restriction items as rows with a name and a checkbox, and writes each checkbox
 * click back into the backing item, so the list itself holds the user's choices. Rows are recycled
 * through a RestrictionViewHolder kept as the view tag.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.Restriction;

import java.util.ArrayList;

public class RestrictionAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<Restriction> items;
    private Message message;

    public RestrictionAdapter(Context context, ArrayList<Restriction> results) {
        message = Message.obtain();
        inflater = LayoutInflater.from(context);
        items = results;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Any exception from the lookup returns an empty string instead of a Restriction.
            return items.get(position);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RestrictionViewHolder holder;
        View dataView = convertView;

        // View inflated
        if (convertView == null) {
            dataView = inflater.inflate(R.layout.lyt_lst_restriction, parent, false);
            holder = new RestrictionViewHolder();

            holder.nameText = (TextView) dataView.findViewById(R.id.txtName);
            holder.checkBox = (CheckBox) dataView.findViewById(R.id.chkValue);
            dataView.setTag(holder);

        } else {
            holder = (RestrictionViewHolder) dataView.getTag();
        }

        // Set data
        holder.nameText.setText(items.get(position).getName());
        // The checkbox is set from the item on every bind, so a recycled row does not keep the
        // previous item's checked state.
        holder.checkBox.setChecked(items.get(position).isChecked());

        final RestrictionViewHolder clickHolder = holder;
        // A new listener replaces the old one on each bind and captures this call's position. A
        // click on a recycled row therefore updates the item now shown, not the one the row was
        // first built for.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                items.get(position).setChecked(clickHolder.checkBox.isChecked());
            }
        });

        return dataView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    static class RestrictionViewHolder {
        TextView nameText;
        CheckBox checkBox;
    }
}
