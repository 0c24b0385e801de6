/*
 * Shows ChatMessage entries as editable form rows: the body is the field name, the sender is the
 * input hint and the reply is the current value. getView binds each row and installs focus-loss
 * and IME-back listeners that commit the typed text through updateValue. updateValue stores the
 * text as the reply, refreshes the list and notifies a static ValueChangeListener.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ChatMessage;
import br.com.telletec.taxion.ui.AppContextHolder;
import br.com.telletec.taxion.util.ClsCustomEditText;

import java.util.ArrayList;

/**
 * Supplies required fields to a ListView
 */
public class RequiredFieldsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<ChatMessage> fields;
	/**
	 * This field is static, so one listener serves all adapters. setListener must run before any
	 * commit, because updateValue calls the listener with no null check.
	 */
	private static ValueChangeListener listener;
	
	public RequiredFieldsAdapter(Context context, ArrayList<ChatMessage> objects) {
		inflater = LayoutInflater.from(context);
		fields = objects;
		
	}

	public static void setListener(ValueChangeListener onValueChangedListener) {
	      listener = onValueChangedListener;
	}
	
	/**
	 * position must be a valid index into fields. The reply is stored before notifyDataSetChanged
	 * so that the rebind shows the new value.
	 */
	public void updateValue(int position, String value) {
		fields.get(position).setReply(value);
		notifyDataSetChanged();
		listener.onValueChanged(position, value);
	}
	
	@Override
	public int getCount() {
		return fields.size();
	}

	@Override
	public Object getItem(int position) {
		try {
			return fields.get(position);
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
		final FieldViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.lyt_lst_required_fields, parent, false);
			holder = new FieldViewHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.lyt);
			holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
			holder.valueEdit = (ClsCustomEditText) convertView.findViewById(R.id.txtValue);
			
			convertView.setTag(holder);
		} else {
			holder = (FieldViewHolder) convertView.getTag();
		}
		
		holder.nameText.setText(fields.get(position).getBody());
		// A null or empty sender falls back to the lbl_type_here string resource as the hint.
		if (fields.get(position).getSender() != null 
				&& !fields.get(position).getSender().equals("")) {
			holder.valueEdit.setHint(fields.get(position).getSender());
		} else {
			holder.valueEdit.setHint(AppContextHolder.getContext().getString(R.string.lbl_type_here));
		}

		
		// The background depends on the row's position. A single row gets the fully rounded
		// drawable; otherwise the first row gets top corners, the last gets bottom corners and the
		// rest get middle. With three rows, positions 0, 1 and 2 get top, middle and bottom.
		if (fields.size() - 1 == 0) {
			holder.layout.setBackgroundResource(R.drawable.mol_login_enabled);
		} else if( position  == 0) {
			holder.layout.setBackgroundResource(R.drawable.mol_top_cornes_enabled);
		} else if( (fields.size() - 1) == position) {
			holder.layout.setBackgroundResource(R.drawable.mol_bottom_cornes_enabled);
		} else {
			holder.layout.setBackgroundResource(R.drawable.mol_middle_cornes_enabled);
		}
		
		
		if (fields.get(position).getReply() != null) {
			holder.valueEdit.setText(fields.get(position).getReply());
		} else {
			holder.valueEdit.setText("");
		}
		holder.edited = false;
		
		holder.valueEdit.requestFocus();
		
		// The listeners are replaced on every bind so they capture this call's position, which
		// means a recycled edit commits to the row it now shows.
		final FieldViewHolder fieldHolder = holder;
		//listens for focus change
		holder.valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {	
					// By operator precedence this reads as (not edited and no reply) or (a reply
					// that differs from the text). So with reply "abc" and text "abd", the change
					// commits even after an earlier commit.
					if (!fieldHolder.edited && fields.get(position).getReply() == null 
							|| fields.get(position).getReply() != null
								&& !fields.get(position).getReply().equals(fieldHolder.valueEdit.getText().toString())) {
						updateValue(position, fieldHolder.valueEdit.getText().toString());
						fieldHolder.edited = true;
					}
				}
			}});
		
		holder.valueEdit.setOnEditTextImeBackListener(new ClsCustomEditText.OnEditTextImeBackListener(){

			@Override
			public void onImeBack(ClsCustomEditText ctrl, String text) {
				// Unlike the focus check, the back key commits only while edited is still false
				// for this bind, and then only if there is no reply yet or the text differs from
				// it.
				if (!fieldHolder.edited 
						&& (fields.get(position).getReply() == null 
						|| !fields.get(position).getReply().equals(fieldHolder.valueEdit.getText().toString()))) {
					updateValue(position, fieldHolder.valueEdit.getText().toString());
					fieldHolder.edited = true;
				}
			}});
		
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	static class FieldViewHolder {
		RelativeLayout layout;
		TextView nameText;
		ClsCustomEditText valueEdit;
		/**
		 * The flag lives on the holder, so it follows the recycled view rather than the position.
		 * getView clears it on each bind, and the listeners set it after a commit.
		 */
		boolean edited;
	}
	
	/**
	 * Listener notified when a field's value changes
	 */
	public interface ValueChangeListener{
		void onValueChanged(int optionPosition, String value);
	}
}
