/*
 * Binds a list of TimeSlot entries to chat-style rows, each shown in either an outgoing or an
 * incoming bubble with its label and HH:mm time. getView reuses rows through a MessageViewHolder
 * stored as the view tag, and calls isNewDay to decide whether a dd/MM/yyyy date header appears
 * above the row. The avatar comes from the photo bytes given to the constructor, from a default
 * drawable, or from a company drawable for entries whose count is 3.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.TimeSlot;
import br.com.telletec.taxion.util.TaxionUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Supplies values to a ListView
 */
public class MessageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<TimeSlot> messages;
	/**
	 * Raw image bytes, decoded into the avatar on each bind of a non-company row; null selects the
	 * default drawable instead.
	 */
	private byte[] photo;

	public MessageAdapter(Context context, ArrayList<TimeSlot> objects, byte[] bytes) {
		inflater = LayoutInflater.from(context);
		messages = objects;
		photo = bytes;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns an empty String instead of a TimeSlot.
		try {
			return messages.get(position);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private int lastDay;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder;

		// A null convertView means there is no row to recycle, so one is inflated against parent
		// without being attached, and its child views are cached in a holder so later binds skip
		// findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lyt_lst_message, parent, false);
			holder = new MessageViewHolder();
			holder.incomingLayout = convertView.findViewById(R.id.lytMessageIn);
			holder.outgoingLayout =  convertView.findViewById(R.id.lytMessageOut);
			holder.header = (TextView) convertView.findViewById(R.id.txtHeader);
			holder.profileImage = (CircleImageView) convertView.findViewById(R.id.profile_image);
			holder.incomingMessage = (TextView) convertView.findViewById(R.id.txtMessageIn);
			holder.incomingTime = (TextView) convertView.findViewById(R.id.txtDataIn);
			holder.outgoingMessage = (TextView) convertView.findViewById(R.id.txtMessageOut);
			holder.outgoingTime = (TextView) convertView.findViewById(R.id.txtDataOut);
			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}

		// A date header shows on the first row and whenever the calendar date differs from the
		// previous message. For example, 01/01 followed by 01/02 shows the header.
		if (isNewDay(position)) {
			holder.header.setText(
					TaxionUtils.formatDate(messages.get(position).getDate(), "dd/MM/yyyy"));
			holder.header.setVisibility(View.VISIBLE);
		} else {
			holder.header.setVisibility(View.GONE);
		}
		lastDay = Integer.parseInt(TaxionUtils.formatDate(messages.get(position).getDate(), "dd"));

		// Every row holds both bubbles, and a recycled row keeps its last visibility, so each
		// branch shows one bubble and hides the other. A count of 1 selects the outgoing side; any
		// other count, including 3, selects the incoming side.
		if (messages.get(position).getCount() == 1) {
			holder.incomingLayout.setVisibility(View.GONE);
			holder.outgoingLayout.setVisibility(View.VISIBLE);
			holder.outgoingMessage.setText(messages.get(position).getLabel());
			holder.outgoingTime.setText(
					TaxionUtils.formatDate(messages.get(position).getDate(), "HH:mm"));
		} else {
			int t = messages.get(position).getCount();
			holder.incomingLayout.setVisibility(View.VISIBLE);
			holder.outgoingLayout.setVisibility(View.GONE);
			holder.incomingMessage.setText(messages.get(position).getLabel());
			holder.incomingTime.setText(
					TaxionUtils.formatDate(messages.get(position).getDate(), "HH:mm"));
		}

		// This check is separate from the side check, so a count of 3 gets both an incoming bubble
		// and the company icon.
		if (messages.get(position).getCount() == 3) {//coop message
			holder.profileImage.setImageResource(R.drawable.ic_company);
		} else {
			if (photo != null) {
				holder.profileImage.setImageBitmap(TaxionUtils.bytesToBitmap(photo));
			} else {
				holder.profileImage.setImageResource(R.drawable.ic_fotocooperado_small);
			}
		}

		return convertView;
	}

	/**
	 * Indicates a change of day
	 */
	private boolean isNewDay(int position) {
		// Compares the full dd/MM/yyyy strings of this entry and the one before it, not just the
		// day of month, so 31/01 followed by 31/03 still counts as a new day.
		if (position == 0)
			return true;
		int i = position - 1;
		if (i >= 0) {
			return !TaxionUtils.formatDate(messages.get(i).getDate(), "dd/MM/yyyy").equals(
					TaxionUtils.formatDate(messages.get(position).getDate(), "dd/MM/yyyy"));
		}
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}


	static class MessageViewHolder {
		View incomingLayout;
		View outgoingLayout;
		TextView header;
		CircleImageView profileImage;
		TextView incomingMessage;
		TextView incomingTime;
		TextView outgoingMessage;
		TextView outgoingTime;
	}
}
