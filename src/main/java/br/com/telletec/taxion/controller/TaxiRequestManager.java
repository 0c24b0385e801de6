/*
 * Each public request method builds a JSON body with body() or rideBody(), calls startRequest and
 * hands the call, with its own arguments, to TaxiApi. The reply comes back through the single
 * listener added in setupApiListener. There, conclude maps the server code to a ServiceResult,
 * manages the dialog and may schedule a retry that calls the same request method again with
 * attempt + 1 and first false. The cancelled and closing flags and the one dialog are shared by
 * all flows of a manager, so a cancel pressed during one request also affects a retry of another.
 * Fields holding Android objects are transient, while token, retryDelayMs, cancelled and closing
 * survive serialization; after deserialization attach must run before any request, since api, the
 * stores and the listener list are null until then.
 */
package br.com.telletec.taxion.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.api.TaxiApi;
import br.com.telletec.taxion.dao.MessageDao;
import br.com.telletec.taxion.dao.RideDao;
import br.com.telletec.taxion.dao.RouteDao;
import br.com.telletec.taxion.model.ApiResponse;
import br.com.telletec.taxion.model.Category;
import br.com.telletec.taxion.model.ChatMessage;
import br.com.telletec.taxion.model.Customer;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.FormField.FieldState;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.PaymentCard;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Ride;
import br.com.telletec.taxion.model.Schedule;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.ServiceCallback.ServiceResult;
import br.com.telletec.taxion.model.StringPair;
import br.com.telletec.taxion.model.TerminalSettings;
import br.com.telletec.taxion.model.Waypoint;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.InfoDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the ride flows against the server through TaxiApi: area parameters, nearby vehicles, ride
 * request, tracking, cancel, boarding, renewal, history, chat, rating, payments, cards, radio
 * companies, company codes and the location e-mail. Every request body carries the session token
 * as sToken. Replies are stored through RideDao, RouteDao and MessageDao and reported to the
 * ServiceCallback, each operation through its own method (the first argument is the outcome):
 * <ul>
 * <li>getAreaInfo: onResultCode(SUCCESS, service type asked for); a refusal only shows its message</li>
 * <li>getVtrsPerimeter: onResultItems(result, markers)</li>
 * <li>getTaxiPost: onError(ride id) on success, onResultMessage(result, message) otherwise</li>
 * <li>getInfoDispatch: onResultFlag(SUCCESS, true) when new messages were stored, then
 * onResultMessage(result, ride id, or the new ride id for NEW_FIND, or the server's message)</li>
 * <li>getLastOS: onResultMessages(result, ride id, message)</li>
 * <li>setCancelDispatch: onResultStatus; continueDispatch and setRadio: onResultOk;
 * setDispatchTripulado: onResultNotFound; setRemoveDispatch: onResultNew; getLastCorrida:
 * onResultExpired; storeValue: onResultOther; getRadioList: onResultList</li>
 * <li>setDispatchMessage: onResultFlag(result, messages stored)</li>
 * <li>setRating: onResultPayload(result, rating)</li>
 * <li>setPayment: onResultValue(result, status); setCredicardPayment: onResultNewDetail(result,
 * ride id); setChangeCredicard: onResultOtherDetail(result, new card id)</li>
 * <li>setCredicard: onResultDetail(result, card); removeCredicard: onResultExpiredDetail(result,
 * card)</li>
 * <li>getBusinessName: onResultTextPair(result, company name, W); getListBusinessName:
 * onResultData(result, list of StringPair or a not-found text)</li>
 * <li>sendLocationToEmail: onResultExtra(result, e-mail)</li>
 * </ul>
 * Server codes: 1 success, 2 ride not found, 3 session expired, 4 new ride found, 5 contact the
 * support, anything else a failure. On codes 80 and 96 to 99 the request is sent again after a
 * delay unless cancelled, as in the other controllers (but for the polled getVtrsPerimeter). Built with an Activity, a request started with first set
 * shows a progress dialog, closed on success or showing the server's message on failure.
 */
public class TaxiRequestManager implements Serializable {

    /**
     * Non-null only when the manager was built or attached with an Activity; without it no dialog
     * is ever made.
     */
    private transient Activity activity;
    private transient Context context;
    /**
     * Made once in attach together with its listener, so each reply reaches this manager through a
     * single handler.
     */
    private transient TaxiApi api;
    /**
     * Null for service contexts. onVtrsPerimeter also sets it to null while it concludes its
     * reply.
     */
    private transient InfoDialog dialog;
    private transient RideDao rideStore;
    private transient RouteDao routeStore;
    private transient MessageDao messageStore;
    /**
     * The initializer does not run on deserialization, so this is null until attach makes a new
     * list.
     */
    private transient List<ServiceCallback> listeners = new ArrayList<>();
    /**
     * Held while messages are stored, by every manager: the tracking service's and a screen's may
     * store the same reply at once, and each checks for a message before inserting it.
     */
    private static final Object MESSAGE_LOCK = new Object();

    /**
     * Delay between retries, in milliseconds.
     */
    private int retryDelayMs = 1500;
    /**
     * Read by conclude for retry codes and cleared only by a request with attempt 0.
     */
    private boolean cancelled = false;
    /**
     * Blocks startRequest and conclude from showing or changing the dialog once the screen is
     * finishing.
     */
    private boolean closing = false;
    /**
     * The session token sent as sToken. Taken from the session when built and by refreshToken.
     */
    private String token;

    private final String tag = TaxiRequestManager.class.getSimpleName();

    /**
     * An Activity also gets the progress dialog; any other context (a service) runs without one.
     */
    public TaxiRequestManager(Context context) {
        // The same object serves as both the Activity and the Context.
        if (context instanceof Activity) {
            attach((Activity) context, context, null);
        } else {
            attach(null, context, null);
        }
        refreshToken();
    }

    /**
     * Rebuilds what deserialization leaves null and keeps anything already set. A saved dialog
     * state that was not closing is shown again.
     */
    public void attach(Activity activity, Context context, FormField state) {
        // Values already set win, so attaching a live manager again keeps its activity and
        // context; a new Activity only takes effect after deserialization has cleared the old one.
        if (this.activity == null) this.activity = activity;
        if (this.context == null) this.context = context;
        if (listeners == null) listeners = new ArrayList<>();
        if (rideStore == null) rideStore = new RideDao();
        if (routeStore == null) routeStore = new RouteDao();
        if (messageStore == null) messageStore = new MessageDao();
        // The API and its listener are made together, which keeps the listener from being added
        // twice.
        if (api == null) {
            api = new TaxiApi(this.context);
            setupApiListener();
        }
        // A service context never gets here with an activity, so every dialog branch elsewhere is
        // skipped for it.
        if (dialog == null && this.activity != null) {
            dialog = new InfoDialog(this.activity, this.context);
            setupDialogListener();
            // A restored state not in CLOSING is shown again, with its getMaxLength, getVisible
            // and getLocked values in the three showInfo slots that startRequest fills with an
            // icon and two flags.
            if (state != null && state.getState() != FieldState.CLOSING) {
                dialog.showInfo(state.getMaxLength(), state.getVisible(), state.getLocked());
                dialog.setState(state);
            }
        }
    }

    /**
     * Replaces the listener, so only the last one set hears the results.
     */
    public void setListener(ServiceCallback listener) {
        // Clearing first means a newly attached screen takes over all later replies, including
        // those of retries already scheduled.
        listeners.clear();
        listeners.add(listener);
    }

    /**
     * The dialog state for saving across recreation, or null when no dialog is showing.
     */
    public FormField getDialogInfo() {
        // A dismissed dialog gives null, so nothing is restored for it.
        if (dialog != null && dialog.isShowing()) {
            return dialog.getState();
        }
        return null;
    }

    /**
     * Stops the retries of requests in flight; attempt 0 of a new request clears it.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Set when the screen is finishing: the dialog is closed and later replies leave it alone.
     */
    public void setClosing(boolean closing) {
        this.closing = closing;
        // Dismissing here, together with the closing checks elsewhere, keeps a late reply from
        // touching the dialog of a finishing Activity.
        if (closing && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void refreshToken() {
        // Called by the constructor. body() reads the field each time, so calling this again gives
        // later requests and retries the new value.
        token = App.getSettings().getLog().getHeader();
    }

    //region Requests

    public void getAreaInfo(int attempt, int serviceType, String latitude, String longitude, boolean update, int carType, boolean connectAllowed) {
        try {
            // Here update plays the part of first, so it decides whether the progress dialog
            // shows.
            startRequest(attempt, update);
            JSONObject params = body();
            params.put("sLat", latitude);
            params.put("sLng", longitude);
            params.put("sCarType", carType);
            // Only latitude, longitude and car type go in the body. The other arguments travel
            // through TaxiApi to onParameters, so a retry can rebuild the same request.
            api.getParameters(attempt, serviceType, latitude, longitude, update, carType, params);
        } catch (JSONException ex) {
            Log.e(tag, "getParameters: " + ex.getMessage());
        }
    }

    /**
     * Polled by the home screen, with no dialog. The car type travels as the request id.
     */
    public void getVtrsPerimeter(int carType, String latitude, String longitude) {
        // There is no startRequest here, so this call neither clears cancelled nor shows the
        // dialog.
        try {
            JSONObject params = body();
            params.put("sLat", latitude);
            params.put("sLng", longitude);
            params.put("sCarType", carType);
            api.getVtrsPerimeter(carType, latitude, longitude, params);
        } catch (JSONException ex) {
            Log.e(tag, "getVtrsPerimeter: " + ex.getMessage());
        }
    }

    /**
     * The Ride carries the form under its generic setters, as the request screen fills them.
     */
    public void getTaxiPost(int attempt, Ride ride, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = body();
            params.put("sPassenger", ride.getRideCode());
            params.put("sCellphone", ride.getCustomerPhone());
            params.put("sAddress", ride.getPickupStreet());
            params.put("sAddressNumber", ride.getPickupCity());
            params.put("sComplement", ride.getVehicleModel());
            params.put("sNeighborhood", ride.getVehiclePlate());
            params.put("sCity", ride.getVehicleColor());
            params.put("sState", ride.getDriverPhone());
            params.put("sReference", ride.getDriverPhoto());
            // The destination title, latitude and longitude come from the origin's title, subtitle
            // and footer, and are null when no origin is set.
            params.put("sDestiny", ride.getOrigin() != null ? ride.getOrigin().getTitle() : null);
            params.put("sLatDestiny", ride.getOrigin() != null ? ride.getOrigin().getSubtitle() : null);
            params.put("sLngDestiny", ride.getOrigin() != null ? ride.getOrigin().getFooter() : null);
            params.put("sPayment", ride.getCardNumber());
            params.put("sScheduleDate", ride.getProtocol());
            params.put("sRequestDate", ride.getCancelReason());
            params.put("sScheduleDateUtc", ride.getTripType());
            params.put("sRequestDateUtc", ride.getTariff());
            params.put("sLat", ride.getStartedAt());
            params.put("sLng", ride.getFinishedAt());
            params.put("sCodBusiness", ride.getRequestedAt());
            // The only value not taken from the Ride: the device serial number from the session
            // settings.
            params.put("sDeviceId", App.getSettings().getDevice().getSerialNumber());
            params.put("sPassword", ride.getScheduledAt());
            params.put("sVoucher", ride.getCustomerEmail());
            params.put("sPromotionalCode", ride.getStatus());
            params.put("sDiscount", ride.getPrice());
            params.put("sCarType", ride.getSeats());
            params.put("sRestrictions", ride.getPickupAddress());
            params.put("sRequiredFields", ride.getDropoffAddress());
            params.put("sCardUserId", ride.getDriverName());
            params.put("sEstimatedValue", ride.getDistance());
            params.put("sMinCarYear", ride.getDuration());
            params.put("sDriverRating", ride.getRating());
            params.put("sDistance", ride.getLuggage());
            params.put("sDuration", ride.getStops());
            params.put("sClosePrice", ride.getChildren());
            // The same Ride object is passed on, so a retry rebuilds the body from its current
            // values.
            api.getTaxiPost(attempt, ride, params);
        } catch (JSONException ex) {
            Log.e(tag, "getTaxiPost: " + ex.getMessage());
        }
    }

    public void setCancelDispatch(int attempt, String rideId, int reason, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = body();
            // Built by hand as rideBody would, giving the token plus sCorridaId.
            params.put("sCorridaId", rideId);
            params.put("sReason", reason);
            api.cancelDispatch(attempt, rideId, reason, params);
        } catch (JSONException ex) {
            Log.e(tag, "setCancelDispatch: " + ex.getMessage());
        }
    }

    /**
     * lastMessageId is the newest message already stored, so only newer ones come back.
     */
    public void getInfoDispatch(int attempt, String rideId, long lastMessageId, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = body();
            params.put("sCorridaId", rideId);
            params.put("sMessageId", lastMessageId);
            api.getInfoDispatch(attempt, rideId, lastMessageId, params);
        } catch (JSONException ex) {
            Log.e(tag, "getInfoDispatch: " + ex.getMessage());
        }
    }

    /**
     * The body holds only the token, and a retry sends the same.
     */
    public void getLastOS(int attempt, boolean first) {
        startRequest(attempt, first);
        api.getLastOS(attempt, body());
    }

    public void getLastCorrida(int attempt, boolean first) {
        startRequest(attempt, first);
        api.getLastCorrida(attempt, body());
    }

    /**
     * Renews the search for a vehicle.
     */
    public void continueDispatch(int attempt, String rideId, boolean first) {
        startRequest(attempt, first);
        // rideBody gives the token plus sCorridaId, the whole body for this call and the next two.
        api.setDispatchStatusRenew(attempt, rideId, rideBody(rideId));
    }

    public void setDispatchTripulado(int attempt, String rideId, boolean first) {
        startRequest(attempt, first);
        api.setDispatchTripulado(attempt, rideId, rideBody(rideId));
    }

    public void setRemoveDispatch(int attempt, String rideId, boolean first) {
        startRequest(attempt, first);
        api.setRemoveDispatch(attempt, rideId, rideBody(rideId));
    }

    public void setRadio(int attempt, String rideId, int radioId, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = rideBody(rideId);
            params.put("sRadioId", radioId);
            api.setRadio(attempt, rideId, radioId, params);
        } catch (JSONException ex) {
            Log.e(tag, "setRadio: " + ex.getMessage());
        }
    }

    public void getRadioList(int attempt, double latitude, double longitude, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = body();
            params.put("sLat", latitude);
            params.put("sLng", longitude);
            api.getRadioList(attempt, latitude, longitude, params);
        } catch (JSONException ex) {
            Log.e(tag, "getRadioList: " + ex.getMessage());
        }
    }

    public void setRating(int attempt, int rideId, float rating, String observation, boolean first) {
        try {
            startRequest(attempt, first);
            // The int ride id is sent as text in sCorridaId.
            JSONObject params = rideBody(String.valueOf(rideId));
            // The rating goes to the server as a float; onRating stores it rounded.
            params.put("sRating", rating);
            params.put("sMessage", observation);
            api.getRating(attempt, rideId, rating, observation, params);
        } catch (JSONException ex) {
            Log.e(tag, "SetAvaliacao: " + ex.getMessage());
        }
    }

    /**
     * lastMessageId is the newest message already stored; the reply brings the newer ones,
     * the sent message included.
     */
    public void setDispatchMessage(int attempt, String rideId, long lastMessageId, String message, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = rideBody(rideId);
            params.put("sMessageId", lastMessageId);
            params.put("sMessage", message);
            api.setDispatchMessage(attempt, rideId, lastMessageId, message, params);
        } catch (JSONException ex) {
            Log.e(tag, "setDispatchMessage: " + ex.getMessage());
        }
    }

    public void getBusinessName(int attempt, String code, String latitude, String longitude, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = body();
            params.put("sCode", code);
            params.put("sLat", latitude);
            params.put("sLng", longitude);
            api.getBusinessName(attempt, code, latitude, longitude, params);
        } catch (JSONException ex) {
            Log.e(tag, "getBusinessName: " + ex.getMessage());
        }
    }

    public void getListBusinessName(int attempt, String search, String latitude, String longitude, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = body();
            params.put("sSearch", search);
            params.put("sLat", latitude);
            params.put("sLng", longitude);
            api.getListBusinessName(attempt, search, latitude, longitude, params);
        } catch (JSONException ex) {
            Log.e(tag, "getListBusinessName: " + ex.getMessage());
        }
    }

    /**
     * The card carries the form under the register screen's setters: installments is the expiry
     * month, expirationMonth the expiry year, expirationYear the security code, track2 and
     * track1 the latitude and longitude.
     */
    public void setCredicard(int attempt, PaymentCard card, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = body();
            params.put("sCardNumber", card.getNumber());
            params.put("sCardName", card.getHolderName());
            params.put("sMonth", card.getInstallments());
            params.put("sYear", card.getExpirationMonth());
            params.put("sCvv", card.getExpirationYear());
            params.put("sDocument", card.getDocument());
            params.put("sLat", card.getTrack2());
            params.put("sLng", card.getTrack1());
            api.setCreditCard(attempt, card, params);
        } catch (JSONException ex) {
            Log.e(tag, "setCredicard: " + ex.getMessage());
        }
    }

    public void removeCredicard(int attempt, PaymentCard card, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = body();
            // Only the card's token identifies the card to the server.
            params.put("sCardUserId", card.getToken());
            api.setRemoveCreditCard(attempt, card, params);
        } catch (JSONException ex) {
            Log.e(tag, "setRemoveCredicard: " + ex.getMessage());
        }
    }

    public void setCredicardPayment(int attempt, String rideId, String value, String latitude, String longitude, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = rideBody(rideId);
            params.put("sValue", value);
            params.put("sLat", latitude);
            params.put("sLng", longitude);
            api.setCreditCardPayment(attempt, rideId, value, latitude, longitude, params);
        } catch (JSONException ex) {
            Log.e(tag, "setCredicardPayment: " + ex.getMessage());
        }
    }

    public void setChangeCredicard(int attempt, String rideId, String oldCardId, String newCardId, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = rideBody(rideId);
            params.put("sOldCardUserId", oldCardId);
            params.put("sCardUserId", newCardId);
            api.setChangeCreditCard(attempt, rideId, oldCardId, newCardId, params);
        } catch (JSONException ex) {
            Log.e(tag, "setChangeCredicard: " + ex.getMessage());
        }
    }

    public void setPayment(int attempt, String rideId, String status, String value, String message, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = rideBody(rideId);
            params.put("sStatus", status);
            params.put("sValue", value);
            params.put("sMessage", message);
            api.setPayment(attempt, rideId, status, value, message, params);
        } catch (JSONException ex) {
            Log.e(tag, "setPayment: " + ex.getMessage());
        }
    }

    public void sendLocationToEmail(int attempt, String email, String latitude, String longitude, boolean first) {
        try {
            startRequest(attempt, first);
            JSONObject params = body();
            params.put("sEmail", email);
            params.put("sLat", latitude);
            params.put("sLng", longitude);
            api.sendLocationToEmail(attempt, email, latitude, longitude, params);
        } catch (JSONException ex) {
            Log.e(tag, "SendLocationToEmail: " + ex.getMessage());
        }
    }

    /**
     * Fetches the driver's photo once it is known and stores it with the ride.
     */
    public void storeValue(String rideId, String driverProfile) {
        // No startRequest and no retry: onFileDownloaded judges the reply itself, code 1 giving
        // SUCCESS and any other code FAILURE.
        api.downloadFile(rideId, driverProfile);
    }

    //endregion

    //region Stored rides and messages

    /**
     * The stored ride with its newest vehicle position as its only waypoint, or null.
     */
    public Customer loadRide(String rideId) {
        rideStore.open();
        try {
            Customer ride = rideStore.findById(rideId);
            // Only the newest waypoint is read; older positions stay in the route store.
            Waypoint last = routeStore.getLastRoute(rideId, null);
            // A ride with no stored waypoint comes back with its cards left as they were.
            if (ride != null && last != null) {
                ArrayList<Waypoint> route = new ArrayList<>();
                route.add(last);
                // The one-element waypoint list is carried in the ride's cards field.
                ride.setCards(route);
            }
            return ride;
        } finally {
            // The finally block closes the store even when a read throws, so the next open starts
            // clean.
            rideStore.close();
        }
    }

    /**
     * Every stored ride, newest first, or null when none is stored.
     */
    public ArrayList<Customer> listRides() {
        rideStore.open();
        try {
            return rideStore.findAll();
        } finally {
            rideStore.close();
        }
    }

    /**
     * The messages stored for the ride, or null when there are none.
     */
    public Schedule loadDispatchDetails(String rideId) {
        messageStore.open();
        try {
            return messageStore.getMessagesByRide(rideId);
        } finally {
            messageStore.close();
        }
    }

    /**
     * Marks the ride's messages as read; true when any was stored.
     */
    public boolean hasRoute(String rideId) {
        return messageStore.markAsRead(rideId);
    }

    /**
     * The number of unread messages from the driver's side.
     */
    public int getDispatchStatus(String rideId) {
        return messageStore.countUnread(rideId);
    }

    /**
     * The id of the newest message stored for the ride, 0 when none.
     */
    public long getDispatchId(String rideId) {
        // Also used by the tracking retry to refresh sMessageId.
        return messageStore.getLastMessageId(rideId);
    }

    //endregion

    //region Support

    private JSONObject body() {
        JSONObject params = new JSONObject();
        try {
            // Every body starts here with the token as it is now. A null token is not stored,
            // since org.json's put with a null value removes the key.
            params.put("sToken", token);
        } catch (JSONException ex) {
            Log.e(tag, "sToken: " + ex.getMessage());
        }
        return params;
    }

    private JSONObject rideBody(String rideId) {
        JSONObject params = body();
        try {
            params.put("sCorridaId", rideId);
        } catch (JSONException ex) {
            Log.e(tag, "sCorridaId: " + ex.getMessage());
        }
        return params;
    }

    /**
     * Attempt 0 starts a fresh flow and clears cancelled; first shows the progress dialog.
     */
    private void startRequest(int attempt, boolean first) {
        // Retries pass attempt + 1, so only a fresh call from a caller clears a cancel; a
        // scheduled retry still sees it.
        if (attempt == 0) {
            cancelled = false;
        }
        // The isShowing check keeps a second request from resetting a dialog that already shows a
        // message; closing blocks a new dialog on a finishing screen.
        if (first && dialog != null && !closing && !dialog.isShowing()) {
            dialog.showInfo(R.drawable.ic_info, true, false);
            dialog.setInfoMessage(context.getString(R.string.lbl_sending));
        }
    }

    /**
     * Sends the request again after the delay: on the caller's Looper, or in place on a thread
     * without one (the service's worker, where the replies arrive synchronously).
     */
    private void retryLater(Runnable request) {
        if (Looper.myLooper() != null) {
            // A Looper thread must not block, so the retry is posted to a Handler bound to this
            // thread's Looper.
            new Handler().postDelayed(request, retryDelayMs);
        } else {
            try {
                // On a worker thread the synchronous client delivers the reply inside the original
                // call, so the sleep holds up that whole chain, and each retry runs inside the
                // previous reply's handler.
                Thread.sleep(retryDelayMs);
            } catch (InterruptedException ex) {
                // An interrupt drops the retry; conclude still returns null, so this reply reaches
                // no listener.
                return;
            }
            request.run();
        }
    }

    /**
     * Returns null when the request was sent again (never without a request to send), otherwise
     * the result for the listener. The dialog closes on success and shows the server's message
     * for 3 s on failure.
     */
    private ServiceResult conclude(ApiResponse response, Runnable again) {
        ServiceResult result;
        // For example, code 97 with a retry given and no cancel schedules the retry and returns
        // null. The same code from onVtrsPerimeter, which passes no retry, gives FAILURE, or
        // CANCELED after the user cancelled.
        switch (response.getCode()) {
            case 96:
            case 97:
            case 98:
            case 99:
            case 80:
                if (again != null && !cancelled) {
                    // The cancel option is only set while button 2 is not visible, so repeated
                    // retries don't set it again.
                    if (dialog != null && dialog.isShowing() && dialog.getButton2Visibility() != View.VISIBLE) {
                        dialog.showAltMessage(1, context.getString(R.string.lbl_cancel));
                    }
                    retryLater(again);
                    // Null tells the handler to stop; the retried request brings its own reply.
                    return null;
                }
                result = cancelled ? ServiceResult.CANCELED : ServiceResult.FAILURE;
                break;
            case 1:
                result = ServiceResult.SUCCESS;
                break;
            case 2:
                result = ServiceResult.OS_NOT_FOUND;
                break;
            case 3:
                result = ServiceResult.SESSION_EXPIRED;
                break;
            case 4:
                result = ServiceResult.NEW_FIND;
                break;
            case 5:
                result = ServiceResult.CONTACT_PLAYTAXI;
                break;
            default:
                result = ServiceResult.FAILURE;
                break;
        }
        // The dialog is left alone when the screen is closing, and when it is not showing.
        if (dialog != null && dialog.isShowing() && !closing) {
            // Success, a cancel, or a failure with no message text just closes the dialog.
            if (result == ServiceResult.SUCCESS || result == ServiceResult.CANCELED || response.getMessage() == null || response.getMessage().equals("")) {
                dialog.dismiss();
            } else {
                // Any other result shows the server's text for 3000 ms; for example, code 3 with a
                // message shows it, and listeners then get SESSION_EXPIRED.
                dialog.showResult(response.getMessage(), -1, 3000, null);
            }
        }
        return result;
    }

    /**
     * The cancel button shown during retries (id 1) stops them.
     */
    private void setupDialogListener() {
        // Only onSuccess with id 1 reacts; the other callbacks do nothing.
        dialog.addListener(new ResponseListener() {
            @Override
            public void onResponse(Object objId, Object sessionId, Object objTransLink, String accessName) {
            }

            @Override
            public void onResult(int result, Object message) {
            }

            @Override
            public void onSuccess(int result, Object message) {
                if (result == 1) {
                    // Stops later retry codes from sending again. A retry already posted still
                    // sends once, and if its reply is another retry code it concludes as CANCELED.
                    cancelled = true;
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(int result, Object message) {
            }

            @Override
            public void onCancel(int result, Object message) {
            }

            @Override
            public void onStatus(int status) {
            }
        });
    }

    /**
     * Area parameters go into the session's terminal settings; the user's cards are the options
     * of the "CS" payment form.
     */
    private void storeArea(TerminalSettings area) {
        // The first reply becomes the session's settings object itself. Later replies are copied
        // field by field into the existing object, so code holding it sees the new values.
        TerminalSettings settings = App.getSettings().getSettings();
        if (settings == null) {
            settings = area;
            App.getSettings().setSettings(area);
        } else {
            settings.setTerminalId(area.getTerminalId());
            settings.setCommission(area.getCommission());
            settings.setMaxAmount(area.getMaxAmount());
            settings.setTaxRate(area.getTaxRate());
            settings.setInterestRate(area.getInterestRate());
            settings.setSurchargeRate(area.getSurchargeRate());
            settings.setLimit(area.getLimit());
            settings.setMaxValue(area.getMaxValue());
            settings.setFixedFee(area.getFixedFee());
            settings.setInstallmentFee(area.getInstallmentFee());
            settings.setMaxInstallments(area.getMaxInstallments());
            settings.setRates(area.getRates());
            settings.setCommissions(area.getCommissions());
            settings.setDiscounts(area.getDiscounts());
            settings.setFees(area.getFees());
        }
        // Goes over the new area's discounts. Each "CS" entry replaces the cards, so the last
        // match wins, and with no match the cards stay as they were.
        for (Category form : area.getDiscounts()) {
            if ("CS".equals(form.getName())) {
                settings.setCards(form.getOptions());
            }
        }
    }

    /**
     * Stores the ride, the vehicle's position and the new messages of a tracking reply. True when
     * any message was new.
     */
    private boolean storeRide(Customer ride, Waypoint waypoint, Schedule messages) {
        // The ride code decides between update and insert.
        if (rideStore.exists(ride.getCode())) {
            rideStore.update(ride);
        } else {
            rideStore.insert(ride);
        }
        // insertRoute is called on every successful tracking reply.
        routeStore.insertRoute(waypoint);
        // Messages are saved last, under the shared lock; their result is what the caller reports.
        return saveMessages(messages);
    }

    private boolean saveMessages(Schedule messages) {
        synchronized (MESSAGE_LOCK) {
            return messageStore.saveMessages(messages);
        }
    }

    //endregion

    private void setupApiListener() {
        api.addListener(new TaxiApi.Listener() {
            @Override
            public void onParameters(final int attempt, final int serviceType, final String latitude, final String longitude, final boolean update, final int carType, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        // Retries pass update and connectAllowed as false, so they don't show the
                        // dialog again.
                        getAreaInfo(attempt + 1, serviceType, latitude, longitude, false, carType, false);
                    }
                });
                if (result == null) return;
                if (result == ServiceResult.SUCCESS) {
                    // Stored before the listeners run, so they read the new settings.
                    storeArea((TerminalSettings) response.getPayload());
                    for (ServiceCallback l : listeners) l.onResultCode(result, serviceType);
                }
            }

            @Override
            public void onVtrsPerimeter(int carType, String latitude, String longitude, ApiResponse response) {
                // Not sent again: the home screen polls it anyway.
                // Concluded without the dialog, which may belong to another request.
                InfoDialog shown = dialog;
                dialog = null;
                ServiceResult result;
                try {
                    result = conclude(response, null);
                } finally {
                    // The finally block puts the dialog back even if conclude throws, so later
                    // requests still have it.
                    dialog = shown;
                }
                // The result is never null here, since conclude only returns null when given a
                // retry.
                for (ServiceCallback l : listeners) l.onResultItems(result, (List<MapMarker>) response.getPayload());
            }

            @Override
            public void onTaxiPost(final int attempt, final Ride ride, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        getTaxiPost(attempt + 1, ride, false);
                    }
                });
                if (result == null) return;
                // The result check is inside the loop, so each listener gets exactly one of the
                // two calls.
                for (ServiceCallback l : listeners) {
                    if (result == ServiceResult.SUCCESS) {
                        l.onError((String) response.getPayload());
                    } else {
                        l.onResultMessage(result, response.getMessage());
                    }
                }
            }

            @Override
            public void onCancelDispatch(final int attempt, final String rideId, final int reason, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        setCancelDispatch(attempt + 1, rideId, reason, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultStatus(result);
            }

            @Override
            public void onInfoDispatch(final int attempt, final String rideId, final long lastMessageId, Customer customer, Waypoint waypoint, Schedule schedule, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        // The retry re-reads the newest stored message id instead of reusing
                        // lastMessageId, so messages stored in the meantime are not asked for
                        // again.
                        getInfoDispatch(attempt + 1, rideId, getDispatchId(rideId), false);
                    }
                });
                if (result == null) return;
                if (result == ServiceResult.SUCCESS) {
                    // The flag goes out before onResultMessage, and only when a message was new;
                    // on other results nothing is stored.
                    if (storeRide(customer, waypoint, schedule)) {
                        for (ServiceCallback l : listeners) l.onResultFlag(result, true);
                    }
                    for (ServiceCallback l : listeners) l.onResultMessage(result, rideId);
                } else {
                    for (ServiceCallback l : listeners) l.onResultMessage(result, response.getMessage());
                }
            }

            @Override
            public void onDispatchMessage(final int attempt, final String rideId, final long lastMessageId, final String message, Schedule messages, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        setDispatchMessage(attempt + 1, rideId, lastMessageId, message, false);
                    }
                });
                if (result == null) return;
                // The && short-circuits, so messages are only saved on SUCCESS, and stored is
                // false for every other result.
                boolean stored = result == ServiceResult.SUCCESS && saveMessages(messages);
                for (ServiceCallback l : listeners) l.onResultFlag(result, stored);
            }

            @Override
            public void onLastOS(final int attempt, String rideId, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        getLastOS(attempt + 1, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultMessages(result, rideId, response.getMessage());
            }

            @Override
            public void onLastCorrida(final int attempt, ArrayList<Customer> rides, String ids, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        getLastCorrida(attempt + 1, false);
                    }
                });
                if (result == null) return;
                if (result == ServiceResult.SUCCESS) {
                    // Every ride returned is saved, then rides, routes and messages for ids not in
                    // the reply's id list are deleted, cutting local data down to what the server
                    // sent.
                    for (Customer ride : rides) {
                        rideStore.save(ride);
                    }
                    rideStore.deleteAllExcept(ids);
                    routeStore.deleteNotIn(ids);
                    messageStore.deleteNotIn(ids);
                }
                // Listeners are told the result whether or not anything was stored.
                for (ServiceCallback l : listeners) l.onResultExpired(result);
            }

            @Override
            public void onDispatchStatusRenew(final int attempt, final String rideId, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        continueDispatch(attempt + 1, rideId, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultOk(result);
            }

            @Override
            public void onRadio(final int attempt, final String rideId, final int radioId, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        setRadio(attempt + 1, rideId, radioId, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultOk(result);
            }

            @Override
            public void onDispatchTripulado(final int attempt, final String rideId, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        setDispatchTripulado(attempt + 1, rideId, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultNotFound(result);
            }

            @Override
            public void onRemoveDispatch(final int attempt, final String rideId, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        setRemoveDispatch(attempt + 1, rideId, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultNew(result);
            }

            @Override
            public void onRadioList(final int attempt, final double latitude, final double longitude, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        getRadioList(attempt + 1, latitude, longitude, false);
                    }
                });
                if (result == null) return;
                // The payload list is copied into a new ArrayList; a null payload stays null.
                ArrayList<Option> options = response.getPayload() != null ? new ArrayList<>((List<Option>) response.getPayload()) : null;
                for (ServiceCallback l : listeners) l.onResultList(result, options);
            }

            @Override
            public void onRating(final int attempt, final int rideId, final float rating, final String observation, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        setRating(attempt + 1, rideId, rating, observation, false);
                    }
                });
                if (result == null) return;
                if (result == ServiceResult.SUCCESS) {
                    Customer ride = new Customer();
                    ride.setCode(String.valueOf(rideId));
                    // The rating is rounded to the nearest int and stored in the status field; for
                    // example, 4.5 becomes 5 and 4.4 becomes 4.
                    ride.setStatus(Math.round(rating));
                    rideStore.updateRating(ride);
                }
                for (ServiceCallback l : listeners) l.onResultPayload(result, rating);
            }

            @Override
            public void onPayment(final int attempt, final String rideId, final String status, final String value, final String message, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        setPayment(attempt + 1, rideId, status, value, message, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultValue(result, status);
            }

            @Override
            public void onCreditCardPayment(final int attempt, final String rideId, final String value, final String latitude, final String longitude, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        setCredicardPayment(attempt + 1, rideId, value, latitude, longitude, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultNewDetail(result, rideId);
            }

            @Override
            public void onChangeCreditCard(final int attempt, final String rideId, final String oldCardId, final String newCardId, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        setChangeCredicard(attempt + 1, rideId, oldCardId, newCardId, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultOtherDetail(result, newCardId);
            }

            @Override
            public void onCreditCard(final int attempt, final PaymentCard card, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        setCredicard(attempt + 1, card, false);
                    }
                });
                if (result == null) return;
                // The payload is cast and passed on for every result, not only on success.
                PaymentCard stored = (PaymentCard) response.getPayload();
                // The card list is only extended when settings exist; storeArea is what first sets
                // them.
                if (result == ServiceResult.SUCCESS && App.getSettings().getSettings() != null) {
                    App.getSettings().getSettings().getCards().add(stored);
                }
                for (ServiceCallback l : listeners) l.onResultDetail(result, stored);
            }

            @Override
            public void onRemoveCreditCard(final int attempt, final PaymentCard card, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        removeCredicard(attempt + 1, card, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultExpiredDetail(result, card);
            }

            @Override
            public void onBusinessName(final int attempt, final String code, final String latitude, final String longitude, String businessName, ArrayList<ChatMessage> requiredFields, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        getBusinessName(attempt + 1, code, latitude, longitude, false);
                    }
                });
                if (result == null) return;
                if (result == ServiceResult.SUCCESS && App.getSettings().getSettings() != null) {
                    // On success the fields the company requires replace the commissions of the
                    // current settings.
                    App.getSettings().getSettings().setCommissions(requiredFields);
                }
                for (ServiceCallback l : listeners) l.onResultTextPair(result, businessName, (String) response.getPayload());
            }

            @Override
            public void onListBusinessName(final int attempt, final String search, final String latitude, final String longitude, ArrayList<StringPair> businesses, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        getListBusinessName(attempt + 1, search, latitude, longitude, false);
                    }
                });
                if (result == null) return;
                // The payload wins when present; otherwise the business list that the API parsed
                // is sent.
                for (ServiceCallback l : listeners) l.onResultData(result, response.getPayload() != null ? response.getPayload() : businesses);
            }

            @Override
            public void onSendLocationToEmail(final int attempt, final String email, final String latitude, final String longitude, ApiResponse response) {
                ServiceResult result = conclude(response, new Runnable() {
                    @Override
                    public void run() {
                        sendLocationToEmail(attempt + 1, email, latitude, longitude, false);
                    }
                });
                if (result == null) return;
                for (ServiceCallback l : listeners) l.onResultExtra(result, email);
            }

            @Override
            public void onFileDownloaded(String rideId, ApiResponse response) {
                // No conclude and no retry: only code 1 counts, and the dialog is not touched.
                ServiceResult result = response.getCode() == 1 ? ServiceResult.SUCCESS : ServiceResult.FAILURE;
                if (result == ServiceResult.SUCCESS) {
                    try {
                        File file = (File) response.getPayload();
                        // The whole file is read into one array sized by the file's length.
                        byte[] photo = new byte[(int) file.length()];
                        DataInputStream in = new DataInputStream(new FileInputStream(file));
                        try {
                            // readFully throws if the file ends early, which the catch below turns
                            // into FAILURE.
                            in.readFully(photo);
                        } finally {
                            // The stream is closed in finally, also when the read fails.
                            in.close();
                        }
                        rideStore.updatePhoto(rideId, photo);
                    } catch (Exception ex) {
                        Log.e(tag, "downloadFile: " + ex.getMessage());
                        // Any read or store error downgrades the result to FAILURE, and listeners
                        // are told of it.
                        result = ServiceResult.FAILURE;
                    }
                }
                for (ServiceCallback l : listeners) l.onResultOther(result);
            }
        });
    }
}
