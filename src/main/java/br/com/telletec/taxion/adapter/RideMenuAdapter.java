/*
 * Shows a fixed array of menu labels, each with an icon picked by its position. The same array is
 * passed to ArrayAdapter in the constructor, but count, item lookup and row binding are all
 * overridden to read the items field directly. Rows are recycled through a holder kept in the view
 * tag.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;

/**
 * Supplies the ride menu options to a ListView
 */
public class RideMenuAdapter extends ArrayAdapter<Object> {

	private LayoutInflater inflater;
	private String[] items;
	
	public RideMenuAdapter(Context context, String[] objects) {
		super(context, R.layout.lyt_lst_item, objects);
		items = objects;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns an empty String instead of a label.
		try {
			return items[position];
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
		RideMenuViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lyt_lst_item, null);
			holder = new RideMenuViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.txtValue);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivIco);
			convertView.setTag(holder);
		} else {
			holder = (RideMenuViewHolder) convertView.getTag();
		}
	    
		holder.text.setText(items[position]);
		
		// The icon table depends on the array's length. With four labels, position 2 gets the
		// new-ride icon; any other length puts the view icon at 2 and moves the new-ride and
		// balloon icons to 3 and 4.
		if(items.length == 4){
			switch (position){
			case 0:
				holder.icon.setImageResource(R.drawable.ic_rating);
				break;
			case 1:
				holder.icon.setImageResource(R.drawable.ic_eraser);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.ic_newride);
				break;
			case 3:
				holder.icon.setImageResource(R.drawable.ic_balloon_blue);
				break;
			}
		} else {
			switch (position){
			case 0:
				holder.icon.setImageResource(R.drawable.ic_rating);
				break;
			case 1:
				holder.icon.setImageResource(R.drawable.ic_eraser);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.ic_view);
				break;
			case 3:
				holder.icon.setImageResource(R.drawable.ic_newride);
				break;
			case 4:
				holder.icon.setImageResource(R.drawable.ic_balloon_blue);
				break;
			}
		}
		
		return convertView;
	}

    static class RideMenuViewHolder {
        TextView text;
        ImageView icon;
    }
}
