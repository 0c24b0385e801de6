/*
 * A list adapter that shows favorite Field entries with a favorite icon, the label, and the
 * description joined to the unit. Clicking the icon flips the entry's Toggle between ON and OFF
 * and swaps the icon to match. Clicking the button area posts a Message to the supplied Handler,
 * carrying the entry, so the owner of the handler decides what follows.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.Field;

import java.io.Serializable;
import java.util.ArrayList;

public class FavoriteAdapter extends BaseAdapter {

    // Internal messages
    private Message message = Message.obtain();

    private LayoutInflater inflater;

    private ArrayList<Field> favorites;

    /**
     * Receives one message per button click, with what set to R.string.fav_solicitation and the
     * Field stored under "resp".
     */
    private Handler handler;

    public FavoriteAdapter(Context context, ArrayList<Field> favorites, Handler handler) {
        inflater = LayoutInflater.from(context);
        this.favorites = favorites;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return favorites.size();
    }

    @Override
    public Object getItem(int position) {
        try {
            return favorites.get(position);
        } catch (Exception e) {
            // A position out of range yields an empty string rather than null.
            return "";
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lyt_lst_favorite, parent, false);

            holder = new ViewHolder();

            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.ivFavorite);
            holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
            holder.addressView = (TextView) convertView.findViewById(R.id.txtAddress);
            holder.buttonLayout = (RelativeLayout) convertView.findViewById(R.id.lytButton);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon is recomputed from the model on every bind, so recycled rows show the toggle
        // state of the entry they now display.
        holder.favoriteIcon.setImageResource((favorites.get(position).getToggle() == Field.Toggle.ON ? R.drawable.ic_favorite : R.drawable.ic_unfavorite));
        holder.nameView.setText(favorites.get(position).getLabel());
        holder.addressView.setText(favorites.get(position).getDescription() + ", " + favorites.get(position).getUnit());
        holder.favoriteIcon.setFocusableInTouchMode(false);
        holder.favoriteIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The model and this row's icon are changed directly without notifyDataSetChanged;
                // the final holder makes sure the icon changed is the one in this row.
                if (favorites.get(position).getToggle() == Field.Toggle.OFF) {
                    holder.favoriteIcon.setImageResource(R.drawable.ic_favorite);
                    favorites.get(position).setToggle(Field.Toggle.ON);
                } else {
                    holder.favoriteIcon.setImageResource(R.drawable.ic_unfavorite);
                    favorites.get(position).setToggle(Field.Toggle.OFF);
                }
            }

        });

        holder.buttonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                // The Field is cast to Serializable to fit in the Bundle; the receiver reads it
                // back under the "resp" key.
                data.putSerializable("resp", (Serializable) favorites.get(position));
                // A sent message is recycled after dispatch, so each send needs a fresh one
                message = Message.obtain();
                message.what = R.string.fav_solicitation;
                message.setData(data);
                handler.sendMessage(message);
            }
        });

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    static class ViewHolder {
        ImageView favoriteIcon;
        TextView nameView;
        TextView addressView;
        RelativeLayout buttonLayout;
    }

}
