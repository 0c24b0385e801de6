/*
 * Binds Option entries to rows of the shared payment layout, each with the same radio icon and a
 * "code - description" label. Rows are recycled through a holder kept in the view tag.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.Option;

import java.util.ArrayList;

/**
 * Supplies radio options to a ListView
 */
public class RadioOptionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Option> options;

	
	public RadioOptionAdapter(Context context, ArrayList<Option> objects) {
		inflater = LayoutInflater.from(context);
		options = objects;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		try {
			return options.get(position);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RadioOptionViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lyt_lst_item_pgto, null);
			holder = new RadioOptionViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.txtValue);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivIco);
			convertView.setTag(holder);
		} else {
			holder = (RadioOptionViewHolder) convertView.getTag();
		}
	    
		// The icon is the same for every row, so it is set on each bind without checking the
		// position.
		holder.icon.setImageResource(R.drawable.ic_radio);
		
		// Both parts go through toString, so neither getCode nor getDescription may return null.
		// For example, a code of 7 with the description Foo reads "7 - Foo".
		holder.text.setText(options.get(position).getCode().toString() + " - " + 
								options.get(position).getDescription().toString());
		
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		    return true;
	}
	
	static class RadioOptionViewHolder {
		TextView text;
		ImageView icon;
	}
}
