/*
 * Feeds a list view from a list of StringPair items, with each row showing the pair's second value
 * as the name and its first value as the code. getView inflates a row only when no recycled view
 * is offered, and caches the row's two TextViews in a BusinessViewHolder stored as the view tag.
 * It then rebinds those cached views on every call.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.StringPair;

import java.util.ArrayList;

public class BusinessAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<StringPair> items;

    public BusinessAdapter(Context context, ArrayList<StringPair> results) {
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
            // Any exception from the lookup, such as a position outside the list, yields an empty
            // string instead of an item, so callers cannot assume a StringPair comes back.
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
        BusinessViewHolder holder;
        View dataView = convertView;

        if (convertView == null) {
            dataView = inflater.inflate(R.layout.lyt_lst_search_business, parent, false);
            holder = new BusinessViewHolder();

            holder.nameText = (TextView) dataView.findViewById(R.id.txtNameBusiness);
            holder.codeText = (TextView) dataView.findViewById(R.id.txtCode);
            dataView.setTag(holder);

        } else {
            // A recycled view carries the holder that was set as its tag when it was first
            // inflated.
            holder = (BusinessViewHolder) dataView.getTag();
        }

        // Holder data
        holder.nameText.setText(items.get(position).getSecond());
        holder.codeText.setText(items.get(position).getFirst());

        return dataView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    static class BusinessViewHolder {
        TextView nameText;
        TextView codeText;
    }
}
