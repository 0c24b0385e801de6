/*
 * Supplies Google Places autocomplete suggestions to a text view. The filter's worker-thread step
 * calls queryPredictions, which waits for the GeoDataApi result and turns it into Prediction rows
 * followed by one attribution row. publishResults then swaps that list into the shared predictions
 * field and notifies observers. getCount, getItem and getView all read predictions rather than
 * ArrayAdapter's own storage, and getView draws either a place row or the attribution layout
 * according to each Prediction's type.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.ui.App;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class PlaceAutocompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * Null until a filter run publishes a list; getCount treats null as zero rows.
     */
    private ArrayList<Prediction> predictions;
    private com.google.android.gms.common.api.GoogleApiClient client;
    private LatLngBounds bounds;
    private AutocompleteFilter filter;
    private LayoutInflater inflater;

    public PlaceAutocompleteAdapter(Context context, com.google.android.gms.common.api.GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter) {
        // The layout given to ArrayAdapter is not used for rows, because getView inflates its own,
        // and the superclass item list stays empty.
        super(context, R.layout.lyt_lst_destination);
        this.client = googleApiClient;
        this.bounds = bounds;
        this.filter = filter;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Blocks for up to 60 seconds, so it must run off the main thread. Filter.performFiltering
     * already runs on a worker thread. Returns null when either check fails, and the list is then
     * emptied so getCount reports zero.
     */
    private ArrayList<Prediction> queryPredictions(CharSequence constraint) {
        if (client.isConnected()) {
            Log.i("PlaceAutocomplete", "Starting autocomplete query for: " + constraint);

            com.google.android.gms.location.places.AutocompletePredictionBuffer autocompletePredictions = com.google.android.gms.location.places.Places.GeoDataApi
                    .getAutocompletePredictions(client, constraint.toString(), bounds, filter).await(60L, TimeUnit.SECONDS);
            if (!autocompletePredictions.getStatus().isSuccess()) {
                // release() is called on every path after the query; keep it on any new exit.
                autocompletePredictions.release();
                return null;
            }

            Iterator<com.google.android.gms.location.places.AutocompletePrediction> iterator = autocompletePredictions
                    .iterator();
            // Sized to the buffer's count, though the list ends up one larger because of the
            // attribution row.
            ArrayList<Prediction> resultList = new ArrayList<Prediction>(autocompletePredictions.getCount());
            while (iterator.hasNext()) {
                com.google.android.gms.location.places.AutocompletePrediction prediction = iterator.next();
                // Type 1 marks a place row. The place id is kept in fullText, the primary text
                // gets a bold span and the secondary text a normal one.
                resultList.add(new Prediction(1, prediction.getPlaceId(),
                        prediction.getPrimaryText(new StyleSpan(Typeface.BOLD)),
                        prediction.getSecondaryText(new StyleSpan(Typeface.NORMAL))));
            }
            // Google attribution row
            resultList.add(new Prediction(0));

            autocompletePredictions.release();

            return resultList;
        }
        Log.e("PlaceAutocomplete", "Google API client is not connected for autocomplete query.");
        return null;
    }

    public class Prediction {
        // Type = 1 -> place prediction; Type = 0 -> Google attribution row
        public int type;
        public CharSequence fullText;
        public CharSequence mainText;
        public CharSequence subText;

        Prediction(int type) {
            this.type = type;
        }

        Prediction(int type, CharSequence fullText, CharSequence mainText, CharSequence subText) {
            this.type = type;
            this.fullText = fullText;
            this.mainText = mainText;
            this.subText = subText;
        }

        @Override
        public String toString() {
            // Joins main and secondary text with " - " and strips ", Brasil"; for example, main
            // text "Rua A" with secondary text "Centro, Brasil" gives "Rua A - Centro".
            return (mainText + " - " + subText).toString().replace(", Brasil", "");
        }
    }

    public Prediction getPrediction(int position) {
        // Reads the list most recently published by the filter.
        return predictions.get(position);
    }

    @Override
    public int getCount() {
        return predictions != null ? predictions.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A query runs only when the parameters object exists and enables autocomplete,
                // and only for constraints of six or more characters. Otherwise values stays null
                // and count stays zero, so publishResults keeps the old rows and invalidates.
                if(App.getSettings().getParameters() != null && App.getSettings().getParameters().isPlacesAutocompleteEnabled()) {
                    // Query the autocomplete API for the entered constraint
                    if (constraint != null && constraint.length() > 5) {
                        ArrayList<Prediction> resultList = queryPredictions(constraint);
                        // A failed query hands over an empty list so the shown list is cleared.
                        results.values = resultList != null ? resultList : new ArrayList<Prediction>();
                        if (resultList != null) {
                            // A successful query holds at least the attribution row, so even zero
                            // matches gives a count of 1 and the list is refreshed rather than
                            // invalidated.
                            results.count = resultList.size();
                        }
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null values object leaves the previous predictions in place, while the empty
                // list from a failed query replaces them.
                if (results != null && results.values != null) {
                    predictions = (ArrayList<Prediction>) results.values;
                }
                // Count stays zero for a skipped or failed query, which triggers
                // notifyDataSetInvalidated; a published list with rows triggers
                // notifyDataSetChanged.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
    }

    @Override
    public Object getItem(int position) {
        return getPrediction(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DestinationViewHolder holder;
        View dataView = convertView;

        if (convertView == null) {
            // Rows are inflated without a parent, and recycled views reuse the
            // DestinationViewHolder saved as their tag.
            dataView = inflater.inflate(R.layout.lyt_lst_destination, null);
            holder = new DestinationViewHolder();

            holder.dataLayout = (RelativeLayout) dataView.findViewById(R.id.lytData);
            holder.googleLayout = (RelativeLayout) dataView.findViewById(R.id.lytGoogle);
            holder.valueText = (TextView) dataView.findViewById(R.id.txtValue);
            holder.complementText = (TextView) dataView.findViewById(R.id.txtComplement);
            dataView.setTag(holder);
        } else {
            holder = (DestinationViewHolder) dataView.getTag();
        }

        // Any type other than 1 is drawn as the attribution row, which hides the data layout and
        // leaves its text views as they were.
        if (getPrediction(position).type != 1) {
            // Google attribution row
            holder.dataLayout.setVisibility(View.GONE);
            holder.googleLayout.setVisibility(View.VISIBLE);

        } else {
            // Place prediction
            holder.dataLayout.setVisibility(View.VISIBLE);
            holder.googleLayout.setVisibility(View.GONE);

            holder.valueText.setText(getPrediction(position).mainText);
            holder.complementText.setText(getPrediction(position).subText);
        }

        return dataView;
    }

    static class DestinationViewHolder {
        RelativeLayout dataLayout;
        RelativeLayout googleLayout;
        TextView valueText;
        TextView complementText;
    }
}
