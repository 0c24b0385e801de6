/*
 * A list adapter that shows PaymentCard rows, each with the holder name, the getCvv text and a
 * brand icon chosen by TaxionUtils.cardFlagResource. Delete-icon clicks go to a static
 * OnCardDeleteListener, which is shared by every CardAdapter instance. The owner is expected to
 * call removeCard to drop the card and redraw the list.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.Category;
import br.com.telletec.taxion.model.PaymentCard;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;

public class CardAdapter extends BaseAdapter {

    /**
     * Static, so the last callback set through setOnCardDeleteListener serves every adapter
     * instance.
     */
    private static OnCardDeleteListener listener;

    private LayoutInflater inflater;

    private ArrayList<PaymentCard> cards;

    private boolean editable;

    /**
     * When non-null, getItem returns this object for every position instead of the card at that
     * position.
     */
    private Category fixedItem;

    public CardAdapter(Context context, ArrayList<PaymentCard> cards, boolean editable, Category fixedItem) {
        inflater = LayoutInflater.from(context);
        this.cards = cards;
        this.editable = editable;
        this.fixedItem = fixedItem;
    }

    public static void setOnCardDeleteListener(OnCardDeleteListener callback) {
        listener = callback;
    }

    /**
     * Calls the static listener with no null check, so a listener must be set before any delete
     * icon is clicked.
     */
    public void notifyCardDeleted(int position, PaymentCard card) {
        listener.onDelete(position, card);
    }

    public void removeCard(PaymentCard card) {
        // Removes the card by equals() and then asks attached views to redraw from the shortened
        // list.
        cards.remove(card);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Any exception, such as a position out of range, yields null.
            return fixedItem == null ? cards.get(position) : fixedItem;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lyt_lst_card, parent, false);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.txtCardName);
            holder.numberView = (TextView) convertView.findViewById(R.id.txtCardNumber);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivCard);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.ivDelete);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (ViewHolder) convertView.getTag();
        }

        // Hide the delete button when the list is not editable
        if (!editable) {
            holder.deleteView.setVisibility(View.GONE);
        }

        holder.nameView.setText(cards.get(position).getHolderName());
        holder.numberView.setText(cards.get(position).getCvv());
        holder.iconView.setImageResource(TaxionUtils.cardFlagResource(cards.get(position).getBrand()));

        // A new listener is bound on every call, so a recycled row reports the position and card
        // it currently shows.
        holder.deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCardDeleted(position, cards.get(position));
            }
        });

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    static class ViewHolder {
        TextView nameView;
        TextView numberView;
        ImageView iconView;
        ImageView deleteView;
    }

    public interface OnCardDeleteListener {
        void onDelete(int position, PaymentCard card);
    }

}
