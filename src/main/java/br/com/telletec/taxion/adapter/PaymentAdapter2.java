/*
 * Binds PaymentMethod entries to rows that show the type text, an optional fee box and an icon.
 * getView recycles rows through a PaymentViewHolder kept in the view tag. It then picks the icon
 * from the value returned by getInstallments, using a chain of code groups in which the first
 * matching group wins.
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
import br.com.telletec.taxion.model.PaymentMethod;

import java.util.ArrayList;

/**
 * Supplies payment methods to a ListView
 */
public class PaymentAdapter2 extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<PaymentMethod> payments;

	public PaymentAdapter2(Context context, ArrayList<PaymentMethod> objects) {
		inflater = LayoutInflater.from(context);
		payments = objects;
	}

	@Override
	public int getCount() {
		return payments.size();
	}

	@Override
	public Object getItem(int position) {
		// Any exception from the lookup, such as one from an out-of-range position, yields an
		// empty String rather than a PaymentMethod.
		try {
			return payments.get(position);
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
		PaymentViewHolder holder;

		if (convertView == null) {
			// New rows are inflated with no parent and have their child views cached in the
			// holder; recycled rows reuse the cached views.
			convertView = inflater.inflate(R.layout.lyt_lst_item_pgto, null);
			holder = new PaymentViewHolder();
			holder.valueText = (TextView) convertView.findViewById(R.id.txtValue);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivIco);
			holder.discountLayout = (RelativeLayout) convertView.findViewById(R.id.lytDesconto);
			holder.discountText = (TextView) convertView.findViewById(R.id.txtDesconto);
			convertView.setTag(holder);
		} else {
			holder = (PaymentViewHolder) convertView.getTag();
		}

		// The type is rendered through toString, so getType must not return null.
		holder.valueText.setText(payments.get(position).getType()
				.toString());

		// Only a fee above zero shows the box, with the fee's String.valueOf text; zero or a
		// negative fee hides it. The hiding is needed because a recycled row may still show the
		// previous row's box.
		if (payments.get(position).getFee() > 0) {
			holder.discountText.setText(String.valueOf(payments.get(
					position).getFee()));
			holder.discountLayout.setVisibility(View.VISIBLE);
		} else {
			holder.discountLayout.setVisibility(View.GONE);
		}

		// Every value from 0 to 44 falls in exactly one group, and several codes share a drawable.
		// For example, 0, 14 and 30 all give this first icon, and 27 matches the second group just
		// as 2 does.
		if (payments.get(position).getInstallments() == 0
				|| payments.get(position).getInstallments() == 14
				|| payments.get(position).getInstallments() == 15
				|| payments.get(position).getInstallments() == 16
				|| payments.get(position).getInstallments() == 17
				|| payments.get(position).getInstallments() == 25
				|| payments.get(position).getInstallments() == 30) {// dinheiro
			holder.icon.setImageResource(R.drawable.ic_dinheiro);
		} else if (payments.get(position).getInstallments() == 2
				|| payments.get(position).getInstallments() == 27) {// cartao
																	// master
			holder.icon.setImageResource(R.drawable.ic_master);
		} else if (payments.get(position).getInstallments() == 1
				|| payments.get(position).getInstallments() == 26) {// cartao
																	// visa
			holder.icon.setImageResource(R.drawable.ic_visa);
		} else if (payments.get(position).getInstallments() == 3) {// voucher
			// Single-code groups such as 3, 4 and 5 each have a drawable of their own.
			holder.icon.setImageResource(R.drawable.ic_voucher);
		} else if (payments.get(position).getInstallments() == 4) {// eticket
			holder.icon.setImageResource(R.drawable.ic_eticket);
		} else if (payments.get(position).getInstallments() == 5) {// wappa
			holder.icon.setImageResource(R.drawable.ic_wappa);
		} else if (payments.get(position).getInstallments() == 6 
				|| payments.get(position).getInstallments() == 18
				|| payments.get(position).getInstallments() == 19
				|| payments.get(position).getInstallments() == 24
				|| payments.get(position).getInstallments() == 28
				|| payments.get(position).getInstallments() == 29
				|| payments.get(position).getInstallments() == 31
				|| payments.get(position).getInstallments() == 32) {// coopcard
			// Eight codes, from 6 up to 32, share this one drawable.
			holder.icon.setImageResource(R.drawable.ic_coopataxi_card);
		} else if (payments.get(position).getInstallments() == 7
				|| payments.get(position).getInstallments() == 20
				|| payments.get(position).getInstallments() == 21
				|| payments.get(position).getInstallments() == 35
				|| payments.get(position).getInstallments() == 36) {// american
			holder.icon.setImageResource(R.drawable.ic_americancard);
		} else if (payments.get(position).getInstallments() == 8) {// e-voucher
			holder.icon.setImageResource(R.drawable.ic_evoucher);
		} else if (payments.get(position).getInstallments() == 9) {// voucherA
			holder.icon.setImageResource(R.drawable.ic_voucher_a);
		} else if (payments.get(position).getInstallments() == 10) {// cheque
			holder.icon.setImageResource(R.drawable.ic_cheque);
		} 
		else if (payments.get(position).getInstallments() == 11
				|| payments.get(position).getInstallments() == 37
				|| payments.get(position).getInstallments() == 38
				|| payments.get(position).getInstallments() == 41
				|| payments.get(position).getInstallments() == 42) {// cartao
																	// debito
			holder.icon.setImageResource(R.drawable.ic_debito);
		} else if (payments.get(position).getInstallments() == 12) {// paypal
			holder.icon.setImageResource(R.drawable.ic_paypal);
		} else if (payments.get(position).getInstallments() == 13
				|| payments.get(position).getInstallments() == 22
				|| payments.get(position).getInstallments() == 23
				|| payments.get(position).getInstallments() == 33
				|| payments.get(position).getInstallments() == 34
				|| payments.get(position).getInstallments() == 39
				|| payments.get(position).getInstallments() == 40
				|| payments.get(position).getInstallments() == 43
				|| payments.get(position).getInstallments() == 44) {// cartao
																	// elo
			holder.icon.setImageResource(R.drawable.ic_elo);
		} else {
			// A value below 0 or above 44 clears the icon, so a recycled row never keeps the
			// drawable of the row it showed before.
			holder.icon.setImageDrawable(null);
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports itself enabled, so each one can be clicked or selected.
		return true;
	}

	/**
	 * Caches the four child views of the inflated row so that each bind avoids findViewById.
	 */
	static class PaymentViewHolder {
		TextView valueText;
		ImageView icon;
		RelativeLayout discountLayout;
		TextView discountText;
	}
}
