/*
 * Sends the user's favorite places to a JSON HTTP API and reports each reply to the registered
 * listeners. Each public operation turns a JSONObject into a UTF-8 body and posts it through
 * post(). That method picks a shared static client by thread and adds the static base URL. The
 * server reply or failure then becomes an ApiResponse built by buildResponse. Insert results go
 * out through onResultArray, fetch results through onDatedResult and delete results through
 * onResult, each time to every listener in the list. A listener must be added before the reply
 * arrives, because the list is read only when the callback runs.
 */
package br.com.telletec.taxion.api;

import android.content.Context;
import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ApiResponse;
import br.com.telletec.taxion.model.Field;
import br.com.telletec.taxion.util.TaxionUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Api to insert, fetch and delete the user's favorites
 */
public class FavoriteApi extends AsyncHttpClient {

    /**
     * Used as the Android context for every request and to read the base URL resource.
     */
    private Context context;
    /**
     * Each listener here gets every result of every call, in the order the listeners were added;
     * adding the same listener twice means it is notified twice.
     */
    private List<FavoriteListener> listeners = new ArrayList<>();
    /**
     * Static, so each new instance overwrites the base URL that all instances use.
     */
    private static String apiUrl;
    /**
     * Used from threads with no Looper; the synchronous client runs the request and its callbacks
     * on the calling thread.
     */
    public static AsyncHttpClient workerClient = new SyncHttpClient();
    /**
     * Used from threads that have a Looper, such as the main thread; its callbacks are posted back
     * to that thread.
     */
    public static AsyncHttpClient looperClient = new AsyncHttpClient();
    /**
     * Sets a 22000 ms timeout on this client and on both shared static clients. Requests go
     * through the static clients, so theirs is the timeout that applies, and each new instance
     * resets it for all instances.
     */
    public FavoriteApi(Context context) {
        this.context = context;
        apiUrl = this.context.getString(R.string.api_url);
        super.setTimeout(22 * 1000);
        workerClient.setTimeout(22 * 1000);
        looperClient.setTimeout(22 * 1000);
    }

    /**
     * Packs the five values into a new ApiResponse. The handlers pass 97 for a failure with a text
     * body, 99 for a failure with a JSON body, 80 when reading a successful reply throws, and
     * otherwise a code taken from the reply.
     */
    private ApiResponse buildResponse(int code, Object payload, ApiResponse.Outcome outcome, ApiResponse.Result result, String s) {
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setCode(code);
        apiResponse.setPayload(payload);
        apiResponse.setOutcome(outcome);
        apiResponse.setResult(result);
        apiResponse.setMessage(s);
        return apiResponse;
    }

    /**
     * Delivers a delete result; pos is the server's V text or null.
     */
    private void notifyListeners(int id, ArrayList<Field> fields, String pos, ApiResponse r) {
        for (FavoriteListener listener : listeners) {
            listener.onResult(id, fields, pos, r);
        }
    }

    /**
     * Delivers an insert result; pos holds the comma-split V values or null.
     */
    private void notifyListenersArray(int id, ArrayList<Field> fields, String[] pos, ApiResponse r) {
        for (FavoriteListener listener : listeners) {
            listener.onResultArray(id, fields, pos, r);
        }
    }

    /**
     * Delivers a fetch result and passes dateToSend back, so the caller can tell which request it
     * answers.
     */
    private void notifyDatedListeners(int id, Date dateToSend, ArrayList<Field> fields, Date dateSync, String favIDList, ApiResponse apiResponse) {
        for (FavoriteListener listener : listeners) {
            listener.onDatedResult(id, dateToSend, fields, dateSync, favIDList, apiResponse);
        }
    }

    /**
     * Looper.myLooper() is null on a plain worker thread, which cannot receive the async client's
     * callbacks, so the blocking client is used there.
     */
    private static AsyncHttpClient pickClient() {
        return (Looper.myLooper() == null) ? workerClient : looperClient;
    }

    /**
     * No separator is added: a base ending in a slash plus "getFavorits" gives that base followed
     * directly by getFavorits.
     */
    private String buildUrl(String url) {
        return this.apiUrl + url;
    }

    /**
     * Posts favDataJson to setInsertListFavorits and reports to onResultArray, passing id and
     * fields back unchanged.
     */
    public void insertFavorites(final int id, final ArrayList<Field> fields, JSONObject favDataJson) {
        ByteArrayEntity entity = null;
        try {
            // The body is the JSON text as UTF-8 bytes; post() sends it as application/json.
            entity = new ByteArrayEntity(favDataJson.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
        post("setInsertListFavorits", entity, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // Failure with a text body or none: code 97, no payload, and the throwable's
                // message.
                notifyListenersArray(id, fields, null, buildResponse(97, null, ApiResponse.Outcome.ERROR, ApiResponse.Result.FALILURE, error.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                // Failure whose body was parsed as JSON: code 99.
                notifyListenersArray(id, fields, null, buildResponse(99, null, ApiResponse.Outcome.ERROR, ApiResponse.Result.FALILURE, error.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // C becomes the response code, D its message and V its payload; if any of
                    // these keys is missing, getInt or getString throws and the catch reports code
                    // 80.
                    int c = response.getInt("C");
                    String mC = response.getString("D");
                    String[] favArray = null;

                    // V is split on commas only when C is 1, so "4,9,12" gives {"4","9","12"}. Any
                    // other C leaves the array null, while the raw V is still passed as the
                    // payload.
                    if (c == 1)
                        favArray = response.getString("V").split(",");

                    notifyListenersArray(id, fields, favArray, buildResponse(c, response.getString("V"), ApiResponse.Outcome.OK, ApiResponse.Result.SUCCESS, mC));
                } catch (Exception e) {
                    // Any read error reports code 80 with the exception's message.
                    notifyListenersArray(id, fields, null, buildResponse(80, null, ApiResponse.Outcome.ERROR, ApiResponse.Result.SUCCESS, e.getMessage()));
                }
            }
        });
    }

    /**
     * Posts jsonObject to getFavorits and reports to onDatedResult; on failure the list, the sync
     * date and the ID list are all null.
     */
    public void fetchFavorites(final int id, final Date dateToSend, JSONObject jsonObject){
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
        post("getFavorits", entity, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                notifyDatedListeners(id, dateToSend, null, null, null, buildResponse(97, null, ApiResponse.Outcome.ERROR, ApiResponse.Result.FALILURE, error.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                notifyDatedListeners(id, dateToSend, null, null, null, buildResponse(99, null, ApiResponse.Outcome.ERROR, ApiResponse.Result.FALILURE, error.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Required: if cFavoritosList is missing, getJSONArray throws and the call
                    // ends in the code 80 branch.
                    JSONArray favorites = response.getJSONArray("cFavoritosList");
                    ArrayList<Field> listFavorites = new ArrayList<Field>();

                    if (favorites != null) {
                        // Each server entry is mapped onto a generic Field: favoritoID into
                        // maxQuantity, titulo into label, rua into description, numero into unit,
                        // complemento into code, referencia into placeholder, bairro into group,
                        // cidade into category, estado into hint, latitude into tag and longitude
                        // into caption. Code that reads these Fields must use the same mapping.
                        // Every key is required, so one missing key in any entry fails the whole
                        // reply.
                        for (int i = 0; i < favorites.length(); i++) {
                            JSONObject anotherFav = favorites.getJSONObject(i);
                            Field fav = new Field();
                            fav.setMaxQuantity(anotherFav.getInt("favoritoID"));
                            fav.setLabel(anotherFav.getString("titulo"));
                            fav.setDescription(anotherFav.getString("rua"));
                            fav.setUnit(anotherFav.getString("numero"));
                            fav.setCode(anotherFav.getString("complemento"));
                            fav.setPlaceholder(anotherFav.getString("referencia"));
                            fav.setGroup(anotherFav.getString("bairro"));
                            fav.setCategory(anotherFav.getString("cidade"));
                            fav.setHint(anotherFav.getString("estado"));
                            fav.setTag(anotherFav.getString("latitude"));
                            fav.setCaption(anotherFav.getString("longitude"));
                            // Every fetched favorite gets priority 1.
                            fav.setPriority(1);
                            listFavorites.add(fav);
                        }
                    }
                    Date dateSync = null;

                    // getString throws if dataSync is absent, so the key must be present; its text
                    // is parsed with the pattern day/month/year hours:minutes:seconds.
                    if (response.getString("dataSync") != null)
                        dateSync = TaxionUtils.parseDate(response.getString("dataSync"), "dd/MM/yyyy HH:mm:ss");

                    String favsIDList = null;
                    // An empty cFavoritosIDList is passed on as null, so listeners see null and
                    // never an empty string.
                    if (response.getString("cFavoritosIDList") != null && !response.getString("cFavoritosIDList").equals(""))
                        favsIDList = response.getString("cFavoritosIDList");

                    // A successful fetch always reports code 1 with message "OK", since this reply
                    // is not read for a C value.
                    notifyDatedListeners(id, dateToSend, listFavorites, dateSync, favsIDList,
                            buildResponse(1, null, ApiResponse.Outcome.OK, ApiResponse.Result.SUCCESS, "OK"));
                } catch (Exception e) {
                    // Any read error, such as a missing key in one entry, drops the whole list and
                    // reports code 80.
                    notifyDatedListeners(id, dateToSend, null, null, null, buildResponse(80, null, ApiResponse.Outcome.ERROR, ApiResponse.Result.SUCCESS, e.getMessage()));
                }
            }
        });
    }

    /**
     * Appends the listener without checking for duplicates.
     */
    public void addListener(FavoriteListener listener) {
        listeners.add(listener);
    }

    /**
     * Every request goes through here: the client is chosen by calling thread, the method name is
     * appended to the base URL, and the body is sent as application/json with this instance's
     * context.
     */
    public void post(String method, ByteArrayEntity entity, AsyncHttpResponseHandler responseHandler) {
        FavoriteApi.pickClient().post(this.context, this.buildUrl(method), entity, "application/json", responseHandler);
    }

    /**
     * Posts jsonFavDeleted to setDeleteFavorits and reports to onResult, passing
     * favoritesTobeDeleted back unchanged.
     */
    public void deleteFavorites(final int id, final ArrayList<Field> favoritesTobeDeleted, JSONObject jsonFavDeleted) {
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonFavDeleted.toString().getBytes("UTF-8"));
        } catch (Exception e) {
        }
        post("setDeleteFavorits", entity, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                notifyListeners(id, favoritesTobeDeleted, null, buildResponse(97, null, ApiResponse.Outcome.ERROR, ApiResponse.Result.FALILURE, error.getMessage()));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                notifyListeners(id, favoritesTobeDeleted, null, buildResponse(99, null, ApiResponse.Outcome.ERROR, ApiResponse.Result.FALILURE, error.getMessage()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int c = response.getInt("C");
                    String mC = response.getString("D");
                    String posDeletedArray = null;
                    // pos is set only when C is 1 and V is neither empty nor the text "null",
                    // which is what getString returns for a JSON null. It is passed on as one
                    // string and is not split.
                    if (c == 1 && !response.getString("V").equals("null") && !response.getString("V").equals(""))
                        posDeletedArray = response.getString("V");
                    notifyListeners(id, favoritesTobeDeleted, posDeletedArray, buildResponse(c, response.getString("V"), ApiResponse.Outcome.OK, ApiResponse.Result.SUCCESS, mC));
                } catch (Exception e) {
                    // Any read error reports code 80 with the exception's message.
                    notifyListeners(id, favoritesTobeDeleted, null, buildResponse(80, null, ApiResponse.Outcome.ERROR, ApiResponse.Result.SUCCESS, e.getMessage()));
                }
            }
        });
    }

    /**
     * One callback for each of the three operations. The id and the passed fields or date come
     * back as given, so a listener can match a result to its request. With the async client these
     * run on the caller's Looper thread; with the sync client they run on the calling thread.
     */
    public interface FavoriteListener {
        public void onResult(int id, ArrayList<Field> fields, String pos, ApiResponse apiResponse);

        public void onResultArray(int id, ArrayList<Field> fields, String[] pos, ApiResponse apiResponse);

        public void onDatedResult(int id, Date dateToSend, ArrayList<Field> fields, Date dateSync, String favIDList, ApiResponse apiResponse);
    }
}
