/*
 * Binds Category entries to rows that show the description, an icon chosen from the Category's
 * name code, and an optional details line taken from its aliases. Rows are recycled through a
 * PaymentDetailViewHolder stored in the view tag. Each bind resets both the icon and the details
 * visibility, so no state carries over from a recycled row.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.Category;

import java.util.ArrayList;

/**
 * Supplies payment details to a ListView
 */
public class PaymentDetailAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Category> details;

	public PaymentDetailAdapter(Context context, ArrayList<Category> objects) {
		inflater = LayoutInflater.from(context);
		details = objects;
	}

	@Override
	public int getCount() {
		return details.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns an empty String instead of a Category.
		try {
			return details.get(position);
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
		PaymentDetailViewHolder holder;

		if (convertView == null) {
			// With no view to recycle, the shared payment row layout is inflated, and its child
			// views, including the details text, are cached in the holder.
			convertView = inflater.inflate(R.layout.lyt_lst_item_pgto, null);
			holder = new PaymentDetailViewHolder();
			holder.valueText = (TextView) convertView.findViewById(R.id.txtValue);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivIco);
			holder.discountLayout = (RelativeLayout) convertView.findViewById(R.id.lytDesconto);
			holder.discountText = (TextView) convertView.findViewById(R.id.txtDesconto);
			holder.detailsText = (TextView) convertView.findViewById(R.id.txtDetails);
			convertView.setTag(holder);
		} else {
			holder = (PaymentDetailViewHolder) convertView.getTag();
		}

		// getDescription supplies the visible label, while getName supplies the code that picks
		// the icon below.
		holder.valueText.setText(details.get(position).getDescription());
		
		// getName must not return null, because equals is called on it. Matching is exact and
		// case-sensitive, and the first matching group wins; for example, "D3" and "D0" fall in
		// this first group, while "d3" matches nothing and clears the icon.
		if (details.get(position).getName().equals("D") || 
				details.get(position).getName().equals("D3")|| 
				details.get(position).getName().equals("D1")|| 
				details.get(position).getName().equals("D5")|| 
				details.get(position).getName().equals("D4")|| 
				details.get(position).getName().equals("D2") || 
				details.get(position).getName().equals("D0")){// dinheiro
			holder.icon.setImageResource(R.drawable.ic_dinheiro);
		} else if (details.get(position).getName().equals("M")
				|| details.get(position).getName().equals("M2")) {// cartao
			holder.icon.setImageResource(R.drawable.ic_master);
		} else if (details.get(position).getName().equals("I")
				|| details.get(position).getName().equals("I2")) {// cartao
			holder.icon.setImageResource(R.drawable.ic_visa);
		} else if (details.get(position).getName().equals("V")) {// voucher
			holder.icon.setImageResource(R.drawable.ic_voucher);
		} else if (details.get(position).getName().equals("E")) {// eticket
			holder.icon.setImageResource(R.drawable.ic_eticket);
		} else if (details.get(position).getName().equals("W")) {// wappa
			holder.icon.setImageResource(R.drawable.ic_wappa);
		} else if (details.get(position).getName().equals("A")
				|| details.get(position).getName().equals("C1")
				|| details.get(position).getName().equals("C3")
				|| details.get(position).getName().equals("C")
				|| details.get(position).getName().equals("B")
				|| details.get(position).getName().equals("B3")
				|| details.get(position).getName().equals("C0")
				|| details.get(position).getName().equals("C2")
				|| details.get(position).getName().equals("CS")) {// coopcard
			// Nine codes built from the letters A, B and C, plus "CS", share this drawable. "CH"
			// is a different code and reaches its own branch below.
			holder.icon.setImageResource(R.drawable.ic_coopataxi_card);
		} else if (details.get(position).getName().equals("X")
				|| details.get(position).getName().equals("X1")
				|| details.get(position).getName().equals("X3")
				|| details.get(position).getName().equals("X0")
				|| details.get(position).getName().equals("X2")) {// american
			holder.icon.setImageResource(R.drawable.ic_americancard);
		} else if (details.get(position).getName().equals("R")) {// e-voucher
			holder.icon.setImageResource(R.drawable.ic_evoucher);
		} else if (details.get(position).getName().equals("VA")) {// voucherA
			holder.icon.setImageResource(R.drawable.ic_voucher_a);
		} else if (details.get(position).getName().equals("CH")) {// cheque
			holder.icon.setImageResource(R.drawable.ic_cheque);
		} else if (details.get(position).getName().equals("11")
				|| details.get(position).getName().equals("C4")
				|| details.get(position).getName().equals("C5")) {// debit
			// The name "11" is matched here as a String, alongside "C4" and "C5".
			holder.icon.setImageResource(R.drawable.ic_debito);
		} else if (details.get(position).getName().equals("PP")) {// paypal
			holder.icon.setImageResource(R.drawable.ic_paypal);
		} else if (details.get(position).getName().equals("L")
				|| details.get(position).getName().equals("L1")
				|| details.get(position).getName().equals("L3")
				|| details.get(position).getName().equals("L0")
				|| details.get(position).getName().equals("L2")
				|| details.get(position).getName().equals("L4")
				|| details.get(position).getName().equals("L5")) {// elo
			holder.icon.setImageResource(R.drawable.ic_elo);
		} else {
			// Any name outside every group clears the icon, so a recycled row never shows the
			// previous row's drawable.
			holder.icon.setImageDrawable(null);
		}
		
		// The details line appears only when the aliases list holds exactly one element and that
		// element is not the empty String. The element is cast to String, so it must be one; a
		// list with zero, or two or more, aliases hides the line.
		if (details.get(position).getAliases().size() == 1 && !((String) details.get(position).getAliases().get(0)).equals("")) {
			holder.detailsText.setVisibility(View.VISIBLE);
			holder.detailsText.setText((CharSequence) details.get(position).getAliases().get(0));
		} else {
			// Hiding is needed because a recycled row may still show a previous row's details.
			holder.detailsText.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Caches the five child views found when the row is inflated.
	 */
	static class PaymentDetailViewHolder {
		TextView valueText;
		ImageView icon;
		RelativeLayout discountLayout;
		TextView discountText;
		TextView detailsText;
	}
}
