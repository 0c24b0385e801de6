package br.com.telletec.taxion.api;

import a.a.a.a.e_2;

import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.SimpleOutcome;
import br.com.telletec.taxion.ui.AppContextHolder;

import com.b.a.a.a_2;
import com.b.a.a.f;
import com.b.a.a.o;
import com.google.android.gms.maps.model.LatLng;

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
    public static a_2 workerClient = new o();
    public static a_2 looperClient = new a_2();

    public AddressLookupClient() {
        lookupUrl = AppContextHolder.getContext().getString(R.string.address_lookup_url);
    }

    private static a_2 pickClient() {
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
        pickClient().a(AppContextHolder.getContext(), lookupUrl, entity, "application/json", new f() {
            @Override
            public void a(int statusCode, e_2[] headers, String responseBody, Throwable error) {
                notifyListeners(SimpleOutcome.SimpleResult.FAILURE, latLng, null);
            }

            @Override
            public void a(int statusCode, e_2[] headers, Throwable error, JSONObject response) {
                notifyListeners(SimpleOutcome.SimpleResult.FAILURE, latLng, null);
            }

            @Override
            public void a(int statusCode, e_2[] headers, JSONObject response) {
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
