/*
 * Posts a JSON-encoded position to a lookup endpoint and reports the outcome to every registered
 * Callback, each time with the LatLng the caller passed, so listeners can match replies to
 * requests. The HTTP client is chosen on each call from the calling thread. Without a Looper, the
 * synchronous client runs the request and its handler in place, so the listeners have already run
 * when postAddressLookup returns. On a Looper thread, the reply arrives later on that thread.
 */
package br.com.telletec.taxion.api;

import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.SimpleOutcome;
import br.com.telletec.taxion.ui.AppContextHolder;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Api for Taxion's own address lookup, asked when Google is over its query limit
 */
public class AddressLookupClient {

    /**
     * Posts the position as JSON to R.string.address_lookup_url. The reply, an "address" and a
     * "point", goes on as JSON text with SUCESS; anything else gives FAILURE and a null text.
     */
    private List<Callback> listeners = new ArrayList<>();
    private String lookupUrl;
    /**
     * Static, so every instance shares it. SyncHttpClient blocks the calling thread and runs the
     * response handler on that same thread.
     */
    public static AsyncHttpClient workerClient = new SyncHttpClient();
    /**
     * AsyncHttpClient sends its handler callbacks back through the caller's Looper, so it is only
     * picked where one exists.
     */
    public static AsyncHttpClient looperClient = new AsyncHttpClient();

    public AddressLookupClient() {
        lookupUrl = AppContextHolder.getContext().getString(R.string.address_lookup_url);
    }

    private static AsyncHttpClient pickClient() {
        // For example, a plain worker Thread has no Looper and gets workerClient, while the main
        // thread gets looperClient.
        return (Looper.myLooper() == null) ? workerClient : looperClient;
    }

    public void addListener(Callback listener) {
        listeners.add(listener);
    }

    private void notifyListeners(SimpleOutcome.SimpleResult status, LatLng latLng, String address) {
        for (Callback listener : listeners) {
            listener.onAddress(status, latLng, address);
        }
    }

    public void postAddressLookup(final LatLng latLng, JSONObject params) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
        pickClient().post(AppContextHolder.getContext(), lookupUrl, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // Reached when the reply body is not JSON; the listeners get FAILURE with a null
                // text.
                notifyListeners(SimpleOutcome.SimpleResult.FAILURE, latLng, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                notifyListeners(SimpleOutcome.SimpleResult.FAILURE, latLng, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only the presence of the key is checked, and the whole reply object, not just
                // the address, is handed on as text.
                if (response.has("address"))
                    notifyListeners(SimpleOutcome.SimpleResult.SUCESS, latLng, response.toString());
                else
                    notifyListeners(SimpleOutcome.SimpleResult.FAILURE, latLng, null);
            }
        });
    }

    public interface Callback {
        public void onAddress(SimpleOutcome.SimpleResult status, LatLng latLng, String address);
    }
}
