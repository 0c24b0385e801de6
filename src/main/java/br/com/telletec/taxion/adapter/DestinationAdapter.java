/*
 * An ArrayAdapter that shows MapPlace rows, each with the label and a shortened address. Its
 * filter does not narrow the list: it returns the whole backing list and only triggers a refresh
 * or an invalidation. The row views reuse the holder class declared in PlaceAutocompleteAdapter.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.MapPlace;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;

public class DestinationAdapter extends ArrayAdapter<MapPlace> implements Filterable {

    private LayoutInflater inflater;

    /**
     * The same list passed to the superclass; the filter reports it as its result.
     */
    private ArrayList<MapPlace> destinations;

    private int resourceId;

    public DestinationAdapter(Context context, int resource, ArrayList<MapPlace> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        destinations = objects;
        resourceId = resource;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // The constraint is not read; the result holds the full list and its size, or a
                // count of 0 when the list is null.
                if (destinations != null) {
                    results.values = destinations;
                    results.count = destinations.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A non-empty result redraws the rows; an empty or null result marks the data
                // invalid.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary
        // calls
        // to findViewById() on each row.
        PlaceAutocompleteAdapter.DestinationViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lyt_lst_destination, null);

            holder = new PlaceAutocompleteAdapter.DestinationViewHolder();
            holder.dataLayout = (RelativeLayout) convertView.findViewById(R.id.lytData);
            holder.googleLayout = (RelativeLayout) convertView.findViewById(R.id.lytGoogle);

            holder.valueText = (TextView) convertView.findViewById(R.id.txtValue);
            holder.complementText = (TextView) convertView.findViewById(R.id.txtComplement);

            convertView.setTag(holder);
        } else {
            holder = (PlaceAutocompleteAdapter.DestinationViewHolder) convertView.getTag();
        }

        // The shared holder type has both a data layout and a separate "google" layout; every row
        // shows the data part and hides the other.
        holder.dataLayout.setVisibility(View.VISIBLE);
        holder.googleLayout.setVisibility(View.GONE);

        holder.valueText.setText(getItem(position).getLabel());
        String _shortAddress = getItem(position).getAddress();
        // Only the first two "<br/>" segments are used. The second is appended after " - " only
        // when it is non-empty and TaxionUtils.isNumeric rejects its first character. For example,
        // "Rua A, 10<br/>Centro" gives "Rua A, 10 - Centro" when isNumeric("C") is false.
        String[] _addressFields = _shortAddress.split("<br/>");
        _shortAddress = (_addressFields.length > 0 ? _addressFields[0] : "") +
                (_addressFields.length > 1 && !_addressFields[1].isEmpty() && !TaxionUtils.isNumeric(_addressFields[1].substring(0, 1)) ? " - " + _addressFields[1] : "");
        holder.complementText.setText(_shortAddress);

        return convertView;
    }

}
