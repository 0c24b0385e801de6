/*
 * A list adapter that shows each Tier payment method by its name alone. It uses the same row
 * layout as LanguageAdapter but hides the icon.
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
import br.com.telletec.taxion.model.Tier;

import java.util.ArrayList;

public class PaymentAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<Tier> paymentMethods;

	public PaymentAdapter(Context context, ArrayList<Tier> objects) {
		inflater = LayoutInflater.from(context);
		paymentMethods = objects;
	}

	@Override
	public int getCount() {
		return paymentMethods.size();
	}

	@Override
	public Object getItem(int position) {
		try {
			return paymentMethods.get(position);
		} catch (Exception e) {
			// A position out of range yields an empty string.
			return "";
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lyt_lst_item_pgto, null);

			holder = new ViewHolder();
			holder.valueView = (TextView) convertView.findViewById(R.id.txtValue);
			holder.iconView = (ImageView) convertView.findViewById(R.id.ivIco);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The icon is hidden on every bind, so recycled rows never show it.
		holder.iconView.setVisibility(View.GONE);
		// getName() is converted with toString() before being shown.
		holder.valueView.setText(paymentMethods.get(position).getName().toString());

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	static class ViewHolder {
		TextView valueView;
		ImageView iconView;
	}

}
