/*
 * A list adapter that shows Vehicle items, each with a photo, a ride-type icon, three text lines
 * and a star-rating image. Clicks on the rating image and on the menu button are reported to a
 * static list of ItemListener objects. That list holds at most one listener, because addListener
 * empties it before adding.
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
import br.com.telletec.taxion.model.ItemListener;
import br.com.telletec.taxion.model.Vehicle;
import br.com.telletec.taxion.ui.AppContextHolder;
import br.com.telletec.taxion.util.TaxionUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    /**
     * Static, so all HistoryAdapter instances report to the same listener.
     */
    private static List<ItemListener> listeners = new ArrayList<ItemListener>();
    private LayoutInflater inflater;
    private ArrayList<Vehicle> rides;

    public HistoryAdapter(Context context, ArrayList<Vehicle> rides) {
        this.inflater = LayoutInflater.from(context);
        this.rides = rides;
    }

    /**
     * Any earlier listener is dropped, so the most recent caller replaces the previous one.
     */
    public static void addListener(ItemListener listener) {
        if (listeners.size() > 0) {
            listeners.clear();
        }

        listeners.add(listener);
    }

    /**
     * A menu-button click is reported through onItemRemoved.
     */
    private void notifyMenuClicked(Vehicle item) {
        for (ItemListener _listener : listeners) {
            _listener.onItemRemoved(item);
        }
    }

    /**
     * A rating click is reported through onItemSelected.
     */
    private void notifyRatingClicked(Vehicle item) {
        for (ItemListener _listener : listeners) {
            _listener.onItemSelected(item);
        }
    }

    /**
     * A typed lookup that returns null for a bad position, whereas getItem returns an empty
     * string.
     */
    public Vehicle getRide(int position) {
        try {
            return rides.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getCount() {
        return rides.size();
    }

    @Override
    public Object getItem(int position) {
        try {
            return rides.get(position);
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
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lyt_lst_history, parent, false);

            holder = new ViewHolder();
            holder.photo = (CircleImageView) convertView.findViewById(R.id.ivPhoto);
            holder.rideTypeIcon = (ImageView) convertView.findViewById(R.id.ivRide);
            holder.dateView = (TextView) convertView.findViewById(R.id.txtDate);
            holder.originView = (TextView) convertView.findViewById(R.id.txtOrigin);
            holder.destinationView = (TextView) convertView.findViewById(R.id.txtDestination);
            holder.ratingIcon = (ImageView) convertView.findViewById(R.id.ivRating);
            holder.menuButton = (ImageView) convertView.findViewById(R.id.btnMenu);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A getCity value of exactly "S" selects the scheduled-ride icon; null or any other value
        // selects the normal ride icon.
        holder.rideTypeIcon.setImageResource((rides.get(position).getCity() != null && rides.get(position).getCity().equals("S") ? R.drawable.ic_ride_scheduled_history : R.drawable.ic_ride_history));

        // Photo
        if (rides.get(position).getPhoto() == null) {
            holder.photo.setImageResource(R.drawable.ic_fotocooperado_medium);
        } else {
            holder.photo.setImageBitmap(TaxionUtils.bytesToBitmap(rides.get(position).getPhoto()));
        }

        holder.dateView.setText(rides.get(position).getSerial());
        holder.originView.setText(rides.get(position).getModel() + ", " + rides.get(position).getColor() + " - " + rides.get(position).getYear());
        holder.destinationView.setText(rides.get(position).getFullName());

        // The drawable is chosen by name; for example, a quantity of 4 gives
        // "ic_avaliacao_stars_4". getIdentifier returns 0 when no drawable has that name. The
        // lookup uses the AppContextHolder context because this adapter keeps only the inflater.
        String _resName = "ic_avaliacao_stars_" + String.valueOf(rides.get(position).getQuantity());
        int _id = AppContextHolder.getContext().getResources().getIdentifier(_resName, "drawable", AppContextHolder.getContext().getPackageName());
        holder.ratingIcon.setImageResource(_id);
        // Both click listeners capture the final position of this bind, so a recycled row reports
        // its current item.
        holder.ratingIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyRatingClicked(rides.get(position));
            }
        });

        holder.menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyMenuClicked(rides.get(position));
            }
        });

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    static class ViewHolder {
        CircleImageView photo;
        ImageView rideTypeIcon;
        TextView dateView;
        TextView originView;
        TextView destinationView;
        ImageView ratingIcon;
        ImageView menuButton;
    }

}
