/*
 * Keeps the local favorites table and the server in step. sendInsertList, sendDeleteList and
 * requestFavorits build JSON bodies carrying the session token and hand them to FavoriteApi. The
 * single listener registered in the constructor receives each reply, retries certain codes after a
 * delay by calling the same send method with an incremented call counter, and reports the outcome
 * to the ResultCallback listeners. The other public methods open, change and close the FavoriteDao
 * directly. The cancelled flag is shared by all three request chains and is cleared whenever a
 * chain starts with call number 0.
 */
package br.com.telletec.taxion.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.com.telletec.taxion.api.FavoriteApi;
import br.com.telletec.taxion.dao.ConfigStore;
import br.com.telletec.taxion.dao.FavoriteDao;
import br.com.telletec.taxion.model.ApiResponse;
import br.com.telletec.taxion.model.Field;
import br.com.telletec.taxion.model.ResultCallback;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.TaxionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritController implements Parcelable, Serializable {

    private final String tag = "CtrFavorite";
    private FavoriteDao favoritStore;
    private ConfigStore settingsStore;
    private FavoriteApi httpClient;
    /**
     * Wait in milliseconds before each retry of a request that returned a retryable code.
     */
    private int delayMillis = 1500;
    private List<ResultCallback> listeners = new ArrayList<ResultCallback>();
    /**
     * Checked before a retry is scheduled; when it is set, the reply is reported as CANCELED
     * instead.
     */
    private boolean cancelled = false;
    private Context context;

    public FavoritController (Context context) {

        this.context = context;
        this.favoritStore = new FavoriteDao(context);
        this.settingsStore = new ConfigStore(context);
        this.httpClient = new FavoriteApi(context);
        this.registerCallback();
    }

    /**
     * Restores only parcelState; the stores, API client and context are not recreated, so an
     * instance built from a parcel has them null.
     */
    private FavoritController(Parcel in) {
        this.parcelState = in.readInt();
    }

    /**
     * Fetch results go to onFinished, insert results to onSucceeded and delete results to
     * onCancelled, whatever the outcome value.
     */
    private void notifyGetStatus(ResultCallback.CallbackResult result) {
        for (ResultCallback i : listeners)
            i.onFinished(result);
    }

    private void notifyInsertStatus(ResultCallback.CallbackResult result) {
        for (ResultCallback i : listeners)
            i.onSucceeded(result);
    }

    private void notifyDeleteStatus(ResultCallback.CallbackResult result) {
        for (ResultCallback i : listeners)
            i.onCancelled(result);
    }

    private void registerCallback() {

        // One FavoriteApi listener serves all three requests: onResult handles deletes,
        // onResultArray handles inserts and onDatedResult handles fetches.
        this.httpClient.addListener(new FavoriteApi.FavoriteListener() {

            @Override
            public void onResult(int apiCall, ArrayList<Field> datas, String valuesResult, ApiResponse result) {
                Log.i(tag, "onSetDeleteFavoritsHttp: " + result.getCode() + "|" + (datas != null ? datas.size() : null) + "|" + valuesResult + "|" + result.getOutcome());
                // Code 1 is success, codes 96 to 99 and 80 schedule a retry, and any other code is
                // reported as FAILURE.
                switch (result.getCode()) {
                    case 1:
                        notifyDeleteStatus(ResultCallback.CallbackResult.SUCCESS);
                        break;
                    // Retryable codes: try again after a delay unless cancelled
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 80:
                        if (!cancelled) {
                            final int nextCall = apiCall + 1;
                            final ArrayList<Field> temp = datas;
                            // new Handler() binds to the Looper of the thread delivering this
                            // reply, so that thread must have one. The retry resends the same list
                            // with the counter raised by one, so call 0 becomes call 1.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendDeleteList(nextCall, temp);
                                }
                            }, delayMillis);
                        } else {
                            notifyDeleteStatus(ResultCallback.CallbackResult.CANCELED);
                        }
                        break;
                    default:
                        notifyDeleteStatus(ResultCallback.CallbackResult.FAILURE);
                }

            }

            @Override
            public void onResultArray(int apiCall, ArrayList<Field> datas, String[] ids, ApiResponse result) {
                Log.i(tag, "onSetInsertListFavoritsHttp: " + result.getCode() + "|" + (datas != null ? datas.size() : null) + "|" + (ids != null ? ids.length : null) + "|" + result.getOutcome());
                switch (result.getCode()) {
                    case 1:
                        // Server ids are saved before listeners hear of success, so a listener
                        // that reloads the table sees the updated keys.
                        if (ids != null)
                            saveFavoritKeys(ids);

                        notifyInsertStatus(ResultCallback.CallbackResult.SUCCESS);
                        break;
                    // Retryable codes: try again after a delay unless cancelled
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 80:
                        if (!cancelled) {
                            final int nextCall = apiCall + 1;
                            final ArrayList<Field> temp = datas;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendInsertList(nextCall, temp);
                                }
                            }, delayMillis);
                        } else {
                            notifyInsertStatus(ResultCallback.CallbackResult.CANCELED);
                        }
                        break;
                    default:
                        notifyInsertStatus(ResultCallback.CallbackResult.FAILURE);
                }
            }

            @Override
            public void onDatedResult(int apiCall, Date activeDate, ArrayList<Field> datas, Date activeDateReturn, String valuesDeleted, ApiResponse result) {
                Log.i(tag, "onGetFavoritsHttp: " + result.getCode() + "|" + (datas != null ? datas.size() : null) + "|" + TaxionUtils.formatDate(activeDateReturn, "dd/MM/yyyy HH:mm:ss") + "|" + valuesDeleted + "|" + result.getOutcome());
                switch (result.getCode()) {
                    case 1:
                        // Each fetched favorite is inserted only if no local row matches its
                        // getMaxQuantity value, so repeated fetches do not duplicate rows.
                        for (Field Favorit : datas) {
                            if (!favoritStore.existsFavorite(Favorit.getMaxQuantity()))
                                favoritStore.insertFavorite(Favorit);
                        }

                        // Save last succeeded active date
                        if (activeDateReturn != null) {
                            // The returned date is written both to the ConfigStore and to the
                            // in-memory device, which keeps the two in step.
                            settingsStore.updateSyncDate(activeDateReturn);
                            App.getSettings().getDevice().setLastUpdate(activeDateReturn);
                        }

                        // Passes the server's valuesDeleted string to deleteNotIn after the
                        // inserts and before listeners are told of success.
                        favoritStore.deleteNotIn(valuesDeleted);
                        notifyGetStatus(ResultCallback.CallbackResult.SUCCESS);
                        break;
                    // Retryable codes: try again after a delay unless cancelled
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 80:
                        if (!cancelled) {
                            final int nextCall = apiCall + 1;
                            // The retry repeats the fetch with the same date that was first
                            // requested, not a newer one.
                            final Date requestDate = activeDate;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestFavorits(nextCall, requestDate);
                                }
                            }, delayMillis);
                        } else {
                            notifyGetStatus(ResultCallback.CallbackResult.CANCELED);
                        }
                        break;
                    default:
                        notifyGetStatus(ResultCallback.CallbackResult.FAILURE);
                }
            }

        });
    }

    public ArrayList<Field> listFavorits() {
        return favoritStore.getAllFavorites();
    }

    /**
     * Sends the given favorites for insertion, with apiCall as the attempt counter; if building
     * the JSON throws, nothing is sent and no listener is notified.
     */
    public void sendInsertList(int apiCall, ArrayList<Field> dataList) {
        try {
            Log.i(tag, "setInsertListFavorits: " + apiCall + "|" + (dataList != null ? dataList.size() : null));
            // Call number 0 starts a new request chain and clears any earlier cancellation, while
            // retries arrive with higher numbers and keep the flag.
            if (apiCall == 0) cancelled = false;
            JSONObject postData = new JSONObject();
            JSONObject innerRide = new JSONObject();
            JSONArray localFavorits = new JSONArray();

            for (Field keyValue : dataList) {
                JSONObject item = new JSONObject();
                item.put("favoritoID", keyValue.getQuantity());
                item.put("titulo", keyValue.getLabel());
                item.put("usuarioID", null);
                item.put("rua", keyValue.getDescription());
                item.put("numero", keyValue.getUnit());
                item.put("complemento", keyValue.getCode());
                item.put("referencia", keyValue.getPlaceholder());
                item.put("bairro", keyValue.getGroup());
                item.put("cidade", keyValue.getCategory());
                item.put("estado", keyValue.getHint());
                item.put("latitude", keyValue.getTag());
                item.put("longitude", keyValue.getCaption());
                item.put("datainc", null);
                localFavorits.put(item);
            }

            // The body nests the array as sListFavorits.cFavoritosList, next to sToken, which
            // holds the session header from App settings.
            innerRide.put("cFavoritosList", localFavorits);
            postData.put("sListFavorits", innerRide);
            postData.put("sToken", App.getSettings().getLog().getHeader());
            httpClient.insertFavorites(apiCall, dataList, postData);
        } catch (JSONException e) {}
    }


    /**
     * Sends activeDate as sLastUpdateDate together with the session token; the reply arrives in
     * onDatedResult.
     */
    public void requestFavorits(int apiCall, Date activeDate) {
        try {
            Log.i(tag, "getFavorits: " + apiCall + "|" + TaxionUtils.formatDate(activeDate, "dd/MM/yyyy HH:mm:ss"));
            if (apiCall == 0) cancelled = false;
            JSONObject postData = new JSONObject();
            postData.put("sLastUpdateDate", TaxionUtils.formatDate(activeDate, "dd/MM/yyyy HH:mm:ss"));
            postData.put("sToken", App.getSettings().getLog().getHeader());
            httpClient.fetchFavorites(apiCall, activeDate, postData);
        } catch (JSONException e) {}
    }

    public void addListener(ResultCallback listener) {
        // Only the first listener is kept: later calls are ignored while the list is non-empty,
        // and no method removes listeners.
        if (listeners.size() == 0)
            listeners.add(listener);
    }

    public boolean deleteFavoritAt(int position) {

        // position is passed straight to deleteById as a row id.
        this.favoritStore.open();
        boolean Status = this.favoritStore.deleteById(position);
        this.favoritStore.close();

        return Status;
    }

    public boolean saveFavorit(Field item) {

        // Insert
        long Status = -1;
        // Returns false when a row with the same getMaxQuantity value already exists, because
        // Status keeps its starting value of -1; an insertFavorite result of -1 also gives false.
        if (!this.favoritStore.existsFavorite(item.getMaxQuantity()))
            Status = this.favoritStore.insertFavorite(item);

        return (Status != -1);
    }

    public boolean saveFavoritKeys(String[] Keys) {

        this.favoritStore.open();
        boolean Status = true;
        try {
            for (String ids : Keys) {
                // Each entry holds two integers split on '|', so "5|120" gives updateFavoriteId(5,
                // 120). The loop stops at the first failed update, and a parse or index error ends
                // it with the last status kept.
                String[] keys = ids.split("\\|");
                Status = this.favoritStore.updateFavoriteId(Integer.parseInt(keys[0]), Integer.parseInt(keys[1]));
                if (!Status) break;
            }
        } catch (Exception e) { }
        this.favoritStore.close();

        return Status;
    }

    public ArrayList<Field> listDisplayedFavorits() {
        return this.favoritStore.getActiveUnlinked();
    }

    public void sendDeleteList(int apiCall, ArrayList<Field> dataList) {
        try {
            if (apiCall == 0) cancelled = false;

            StringBuilder favoritList = new StringBuilder();
            // Each id is prefixed with a comma and substring(1) drops the first one, so ids 3 and
            // 7 give ",3,7" and then "3,7".
            for (Field keyValue : dataList)
                favoritList.append("," + keyValue.getMaxQuantity());

            Log.i(tag, "setDeleteFavorits: " + apiCall + "|" + favoritList.substring(1));
            JSONObject postData = new JSONObject();
            postData.put("sFavoritList", favoritList.substring(1));
            postData.put("sToken", App.getSettings().getLog().getHeader());
            httpClient.deleteFavorites(apiCall, dataList, postData);
        } catch (JSONException e) {}
    }

    public boolean removeFavoritById(int id) {

        this.favoritStore.open();
        // A favorite whose getFavoriteId result is positive is deactivated and keeps its row;
        // otherwise the row is deleted outright.
        boolean status = (this.favoritStore.getFavoriteId(id) > 0
                ? this.favoritStore.deactivate(id)
                : this.favoritStore.deleteById(id));
        this.favoritStore.close();

        return status;
    }

    public ArrayList<Field> listPendingServerDeletes() {
        return this.favoritStore.getInactive();
    }

    public ArrayList<Field> listPendingDeletes() {
        return this.favoritStore.getInactiveUnlinked();
    }

    //region Parcelable and Serializable

    private int parcelState;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only parcelState is written, matching the single readInt in the parcel constructor.
        dest.writeInt(parcelState);
    }

    public static final Parcelable.Creator<FavoritController> CREATOR = new Parcelable.Creator<FavoritController>() {
        public FavoritController createFromParcel(Parcel in) {
            return new FavoritController(in);
        }

        public FavoritController[] newArray(int size) {
            return new FavoritController[size];
        }
    };

    //endregion
}
