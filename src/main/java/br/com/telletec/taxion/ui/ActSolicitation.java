/*
 * Runs the ride request form. Pickup fields come from an Address in the launching Intent or the
 * saved Bundle. The destination comes from one of two autocomplete fields, Google Places or HERE
 * discovery search, and the fare estimate is computed from the distance that RouteService reports
 * back. onCreate has to run its steps in order: layout, services, views, listeners, then
 * restoreState, which builds the dialog, route client and request manager that the later callback
 * registrations need. The chosen payment lives in txtPayment's tag as a Category or a
 * PaymentMethod, and every reader casts it according to getAllowCancel(). Confirming builds a Ride
 * that is sent directly or first shown on a map screen.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.CardAdapter;
import br.com.telletec.taxion.adapter.DestinationAdapter;
import br.com.telletec.taxion.adapter.LanguageAdapter;
import br.com.telletec.taxion.adapter.PaymentAdapter2;
import br.com.telletec.taxion.adapter.PaymentDetailAdapter;
import br.com.telletec.taxion.adapter.PlaceAutocompleteAdapter;
import br.com.telletec.taxion.controller.AppConfigurator;
import br.com.telletec.taxion.controller.RouteService;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.model.Address;
import br.com.telletec.taxion.model.Category;
import br.com.telletec.taxion.model.ClsCustomScrollView;
import br.com.telletec.taxion.model.PreferenceWriter;
import br.com.telletec.taxion.model.FormField;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.MapPlace;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.PaymentCard;
import br.com.telletec.taxion.model.PaymentMethod;
import br.com.telletec.taxion.model.ResponseListener;
import br.com.telletec.taxion.model.Ride;
import br.com.telletec.taxion.model.RouteCallback;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.Session;
import br.com.telletec.taxion.model.StringPair;
import br.com.telletec.taxion.util.ClsCustomAutoCompleteTextView;
import br.com.telletec.taxion.util.TaxionUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.here.android.mpa.common.ApplicationContext;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;
import com.here.android.mpa.search.DiscoveryRequest;
import com.here.android.mpa.search.DiscoveryResult;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.PlaceLink;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.SearchRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Form state is kept in instance fields. Most handlers read App.getSession().getSettings() flags
 * when they run, not at creation, so several methods branch on the same flags: getAllowCancelSale
 * picks the visible destination field and getAllowQuickPay gates every route request.
 */
public class ActSolicitation extends Activity {

    // ── Enums ──
    public enum ScreenType { OLD, BASIC, FULL }

    // ── Core services ──
    private TaxiRequestManager ctrDisp;
    /**
     * Persists the demo dialog's checkbox choice through putPreference in setDemoCallback.
     */
    private AppConfigurator ctrSettings;
    /**
     * Route requests go out through requestRoute. The one listener, added in loadEstimateCallback,
     * stores distance, duration and location and then redraws the estimate.
     */
    private RouteService solicitationClient;

    // ── Dialogs / UI state ──
    private InfoDialog dialogMain;
    /**
     * Built only in showDemoIfNeeded, when the device flag read there equals "0"; null otherwise.
     */
    private DemoDialog dialogDemo;
    /**
     * Holds the most recent list dialog (payment, card or airport). Each new chooser replaces it,
     * and onDestroy dismisses it if it is still showing.
     */
    private AlertDialog currentDialog;
    /**
     * Holds at most one pending hide-bar task, because scheduleHideBar cancels the previous timer
     * before creating a new one.
     */
    private Timer timerLastModification;

    // ── Session data ──
    private Address address;
    /**
     * Fallback passenger name, used by fillFieldsFromAddress only when the address has an empty
     * passenger.
     */
    private String passenger;
    private String cellphone;
    /**
     * Token of the card option picked in a payment chooser. It is reset to null when a payment
     * without card options is chosen, and it is copied into the Ride only when non-null.
     */
    private String cardUserId = null;

    // ── Location/estimate ──
    private String distance;
    private String duration;
    /**
     * Destination coordinates from the last route result. updateEstimate copies them into
     * address's destination, including when a price is recomputed without a new route.
     */
    private Labels estimateLocation;
    /**
     * Type code from the last route result. Inside updateEstimate's rate cases 3 and 4, a value of
     * 3 prices both flags from the surcharge settings.
     */
    private int estimateTypeCode;

    // ── Payment ──
    private double discountPercent = 0.0;
    /**
     * Last fare computed by updateEstimate or applyFixedHoursPrice. It goes into the Ride through
     * setDistance and is saved across recreation. It is 0.0 after any estimation failure.
     */
    private double estimatedValue = 0.0;

    // ── UI state ──
    private ScreenType screenType = ScreenType.OLD;
    /**
     * True once the demo was shown or is not needed. restoreState uses it to avoid showing the
     * demo again after recreation.
     */
    private boolean viewDemo = false;
    /**
     * 0 hides the passenger, cellphone and neighborhood/city rows and 1 shows them. validateFields
     * switches to 1 before focusing a hidden invalid field.
     */
    private int layoutMode = 0;
    /**
     * Vehicle type from the Intent. It is passed to every requestRoute and getAreaInfo call,
     * selects the car icon, and for values 3 or 4 forces a zero discount in showPaymentChooser.
     */
    private int typeCar = 0;
    /**
     * Selects which PaymentMethods are offered (filterPaymentMethods) and which cash default
     * fillFieldsFromAddress sets: 0 gives DINHEIRO, anything else DINHEIRO_15_OFF.
     */
    private int typeCallScreen = 0;
    /**
     * Both set from ActRestriction's result (request 103) and reset to 0 when it is cancelled;
     * sent in the Ride as duration and rating.
     */
    private int yearVehicle;
    private int driverEvaluation;

    // ── Destination autocomplete ──
    private GoogleApiClient googleApiClient;
    private com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder placesAutocomplete;
    /**
     * Google Places prediction adapter, bounded around the pickup coordinates. It is rebuilt
     * whenever the service-hours box is unchecked, because checking it detaches the adapter.
     */
    private PlaceAutocompleteAdapter destinationAdapter;
    /**
     * Replaced on every HERE search result. It wraps the same discoveryResults list that
     * SearchResultListener refills.
     */
    private DestinationAdapter hereSuggestionAdapter;
    /**
     * Holds the latest HERE search; each text change on txtDestinationHere starts a new one.
     */
    private DiscoveryRequest searchRequest;

    // ── Last destination text (for change detection) ──
    private String lastDestinationText;

    // ── HERE search results ──
    private ArrayList<MapPlace> discoveryResults = new ArrayList<MapPlace>();

    // ── Views ──
    private RelativeLayout lytTopBar;
    private ImageButton imgBack;
    private ImageView ivTaxi;
    private ClsCustomScrollView svSolicitation;
    private TextView txtAdvance;
    private EditText txtAddress;
    private EditText txtNumber;
    private EditText txtComplement;
    private EditText txtNeighborhood;
    private EditText txtCity;
    private EditText txtPassenger;
    private EditText txtCellphone;
    /**
     * Only one of these two fields is visible, chosen by getAllowCancelSale in
     * applyConfigVisibility. Both flows read and write txtDestination's tag: 0 means free text and
     * 1 means coordinates are already known.
     */
    private ClsCustomAutoCompleteTextView txtDestination;
    private ClsCustomAutoCompleteTextView txtDestinationHere;
    private ImageView ivClearDestination;
    /**
     * Shown instead of txtDestination when the code_business resource is "B5". It is not typeable
     * and is filled from showAirportList.
     */
    private EditText txtDestinationCustom;
    private EditText txtScheduled;
    private EditText txtReference;
    /**
     * Besides the display text, its tag carries the chosen Category or PaymentMethod.
     * validateFields tests this text for emptiness to decide whether a payment exists.
     */
    private EditText txtPayment;
    private RelativeLayout layoutCodeName;
    private RelativeLayout layoutCode;
    private EditText txtCode;
    private TextView lblCodeName;
    private ImageButton btnSearchBusiness;
    /**
     * E-ticket and e-voucher pairs. applyPaymentCode/applyPaymentType show them for the matching
     * payment and clear them otherwise, so hidden values never reach the Ride.
     */
    private EditText txtETicket;
    private EditText txtPasswordETicket;
    private EditText txtEVoucher;
    private EditText txtPasswordEVoucher;
    private EditText txtPromotionalCode;
    /**
     * Shows the formatted fare. It can hold one line, or two "Bandeira" lines when the two flag
     * prices differ.
     */
    private TextView txtValueEstimated;
    /**
     * When checked in Google-field mode, the destination field takes a number of hours, priced by
     * applyFixedHoursPrice instead of by route.
     */
    private CheckBox chkServiceHours;
    /**
     * Switches the estimate between an exact value and a ±10% range, and relabels it in
     * updateEstimate.
     */
    private CheckBox chkClosePrice;
    private Button btnConfirm;
    /**
     * Its tag holds "restrictions|details" from ActRestriction. It is defaulted to "" in
     * readIntentArguments and applyConfigVisibility, so split("\\|") never sees null.
     */
    private Button btnOptions;
    /**
     * Its tag holds the required-fields string returned by ActRequiredFields; "" or null means
     * none was entered.
     */
    private Button btnRequiredFields;

    /**
     * Handles the getPlaceById reply for a chosen Google suggestion. It stores the place
     * coordinates as the destination and, with quick pay on, requests a route from the pickup to
     * those coordinates.
     */
    private ResultCallback<PlaceBuffer> placeResultCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // The finally block below is never reached from this early return, so the buffer is
            // released here.
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }
            try {
                // Tag 1 tells applyDistanceEstimate that coordinates are known, so it does not
                // overwrite the destination with a text-only Labels.
                txtDestination.setTag(1);
                Place place = places.get(0);
                // The address shown is the field's text, and the coordinates are the place's
                // LatLng converted to strings.
                address.setDestination(new Labels(txtDestination.getText().toString(),
                        String.valueOf(place.getLatLng().latitude), String.valueOf(place.getLatLng().longitude)));

                if (App.getSession().getSettings().getAllowQuickPay()) {
                    // (false, true) shows the progress spinners inside the distance/duration row
                    // while the route is pending.
                    setEstimateVisibility(false, true);
                    scrollToField(R.id.txtPromotionalCode, 0);
                    if (place == null) {
                        // The origin is built as "lat,lng" from the pickup coordinates, each
                        // passed through TaxionUtils.truncateDecimals with 6. This branch sends
                        // the typed text as the destination.
                        solicitationClient.requestRoute(0, typeCar,
                                String.valueOf(TaxionUtils.truncateDecimals(address.getLatitude().doubleValue(), 6)) + ","
                                        + String.valueOf(TaxionUtils.truncateDecimals(address.getLongitude().doubleValue(), 6)),
                                txtDestination.getText().toString());
                    } else {
                        // Here the destination is the place's own "lat,lng", so the route does not
                        // depend on how the text is geocoded.
                        solicitationClient.requestRoute(0, typeCar,
                                String.valueOf(TaxionUtils.truncateDecimals(address.getLatitude().doubleValue(), 6)) + ","
                                        + String.valueOf(TaxionUtils.truncateDecimals(address.getLongitude().doubleValue(), 6)),
                                place.getLatLng().latitude + ","
                                        + place.getLatLng().longitude);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Every path after the status check releases the buffer here, including when an
                // exception is swallowed above.
                places.release();
            }
        }
    };

    /**
     * On a suggestion tap, the prediction's fullText at that position is passed as the id to
     * getPlaceById, and the reply lands in placeResultCallback.
     */
    private AdapterView.OnItemClickListener placeItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
                AdapterView<?> adapter,
                View view,
                int position,
                long id) {
            final String placeId = String.valueOf(destinationAdapter.getPrediction(position).fullText);
            Places.GeoDataApi.getPlaceById(googleApiClient, placeId)
                    .setResultCallback(placeResultCallback);
        }
    };

    /**
     * Opens card registration with the pickup coordinates under request code 106. A RESULT_OK
     * reply makes onActivityResult call refreshAreaInfo.
     */
    private void openRegisterCard() {
        Intent intent = new Intent(this, ActRegisterCard.class);
        intent.setFlags(android.R.id.background);
        intent.putExtra("lat", address.getLatitude());
        intent.putExtra("lng", address.getLongitude());
        this.startActivityForResult(intent, 106);
    }

    /**
     * Refreshes the token and then asks for area info at the device location for the current
     * typeCar. It is posted to the UI thread, as the manager calls are.
     */
    private void refreshAreaInfo() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ctrDisp.refreshToken();
                ctrDisp.getAreaInfo(0, -1,
                        String.valueOf(App.getLocation().getLatitude()),
                        String.valueOf(App.getLocation().getLongitude()), true,
                        typeCar, true);
            }
        });
    }

    /**
     * Linear search of the session discounts by name; returns the first match or null.
     * fillFieldsFromAddress calls it with "D" for the default payment.
     */
    private Category findPaymentByCode(String code) {
        for (Category payment : App.getSession().getSettings().getDiscounts()) {
            if (payment.getName().equals(code)) {
                return payment;
            }
        }
        return null;
    }

    /**
     * Builds the payment list offered in showPaymentList. It copies the installment plans, drops
     * entries by discount flag, and sorts the rest with PaymentMethod as comparator. For flags [0,
     * 1, 2], call type 0 keeps [0, 1] and any other type keeps [0, 2].
     */
    public static ArrayList<PaymentMethod> filterPaymentMethods(int typeCallType) {
        List<PaymentMethod> installments = App.getSession().getSettings().getInstallmentPlans();
        // Working on a copy leaves the settings list unchanged for hasPaymentType and
        // findPaymentMethodByType.
        ArrayList<PaymentMethod> filtered = new ArrayList<PaymentMethod>(installments);
        // Walking from the end means a removal only shifts elements already visited.
        for (int index = filtered.size() - 1; index >= 0; index--) {
            if (typeCallType == 0) {
                if (filtered.get(index).getDiscount() == 2) {
                    filtered.remove(filtered.get(index));
                }
            } else {
                if (filtered.get(index).getDiscount() == 1) {
                    filtered.remove(filtered.get(index));
                }
            }
        }
        Collections.sort(filtered, new PaymentMethod());
        return new ArrayList<PaymentMethod>(filtered);
    }

    /**
     * Caches every view used later. The ids must exist in whichever layout onCreate inflated. An
     * exception ends the assignments at that point and is swallowed, leaving the remaining fields
     * null.
     */
    private void findViews() {
        try {
            this.lytTopBar = (RelativeLayout) this.findViewById(R.id.lytTopBar);
            this.imgBack = (ImageButton) this.findViewById(R.id.imgBack);
            this.ivTaxi = (ImageView) this.findViewById(R.id.ivTaxi);
            this.svSolicitation = (ClsCustomScrollView) this.findViewById(R.id.svSolicitation);
            this.txtAdvance = (TextView) this.findViewById(R.id.txtAdvance);
            this.txtAddress = (EditText) this.findViewById(R.id.txtAddress);
            this.txtNumber = (EditText) this.findViewById(R.id.txtNumber);
            this.txtComplement = (EditText) this.findViewById(R.id.txtComplement);
            this.txtNeighborhood = (EditText) this.findViewById(R.id.txtNeighborhood);
            this.txtCity = (EditText) this.findViewById(R.id.txtCity);
            this.txtPassenger = (EditText) this.findViewById(R.id.txtPassenger);
            this.txtCellphone = (EditText) this.findViewById(R.id.txtCellphone);
            this.txtDestination = (ClsCustomAutoCompleteTextView) this.findViewById(R.id.txtDestination);
            this.ivClearDestination = (ImageView) this.findViewById(R.id.ivClearDestination);
            this.txtDestinationCustom = (EditText) this.findViewById(R.id.txtDestinationCustom);
            this.txtDestinationHere = (ClsCustomAutoCompleteTextView) this.findViewById(R.id.txtDestinationHere);
            this.txtScheduled = (EditText) this.findViewById(R.id.txtScheduled);
            this.txtReference = (EditText) this.findViewById(R.id.txtReference);
            this.txtPayment = (EditText) this.findViewById(R.id.txtFormaPGTO);
            this.layoutCodeName = (RelativeLayout) this.findViewById(R.id.lytCodeName);
            this.layoutCode = (RelativeLayout) this.findViewById(R.id.lytCode);
            this.txtCode = (EditText) this.findViewById(R.id.txtCode);
            this.lblCodeName = (TextView) this.findViewById(R.id.lblCodeName);
            this.btnSearchBusiness = (ImageButton) this.findViewById(R.id.imgSearch);
            this.txtETicket = (EditText) this.findViewById(R.id.txtETicket);
            this.txtPasswordETicket = (EditText) this.findViewById(R.id.txtPasswordETicket);
            this.txtEVoucher = (EditText) this.findViewById(R.id.txtEVoucher);
            this.txtPasswordEVoucher = (EditText) this.findViewById(R.id.txtPasswordEVoucher);
            this.txtPromotionalCode = (EditText) this.findViewById(R.id.txtPromotionalCode);
            this.txtValueEstimated = (TextView) this.findViewById(R.id.txtValueEstimated);
            this.chkServiceHours = (CheckBox) this.findViewById(R.id.chkServiceHours);
            this.chkClosePrice = (CheckBox) this.findViewById(R.id.chkClosePrice);
            this.btnConfirm = (Button) this.findViewById(R.id.btnConfirm);
            this.btnOptions = (Button) this.findViewById(R.id.btnOptions);
            this.btnRequiredFields = (Button) this.findViewById(R.id.btnCampoObrig);
        } catch (Exception ignored) {
        }
    }

    /**
     * A zero backgroundResId clears the background. Only OLD screens use textColorResId, and BASIC
     * and FULL always get black, so gray_dark on blur only shows on OLD. setBackground is an API
     * 16 call, which the NewApi suppression covers.
     */
    @SuppressLint("NewApi")
    private void setFieldStyle(int layoutId, int txtId, int backgroundResId, int textColorResId) {
        if (backgroundResId == 0) {
            this.findViewById(layoutId).setBackground(null);
        } else {
            this.findViewById(layoutId).setBackgroundResource(backgroundResId);
        }
        if (screenType == ScreenType.OLD) {
            ((EditText) this.findViewById(txtId)).setTextColor(this.getResources().getColor(textColorResId));
        } else {
            ((EditText) this.findViewById(txtId)).setTextColor(this.getResources().getColor(R.color.black));
        }
    }

    /**
     * Scrolls the form to the bottom, focuses the field and hides the keyboard after delay ms. A
     * one-shot Timer thread cannot touch views, so the work is posted with runOnUiThread. Even a
     * delay of 0 runs asynchronously.
     */
    private void scrollToField(final int txtId, long delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run ends the timer thread after its single execution.
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            svSolicitation.fullScroll(View.FOCUS_DOWN);
                            findViewById(txtId).requestFocus();
                            TaxionUtils.hideKeyboard(ActSolicitation.this, findViewById(txtId));
                        } catch (Exception ignored) { }
                    }
                });
            }
        }, delay);
    }

    /**
     * Prices the route and updates every estimate view on the UI thread. The integer part of
     * getInterestRate() picks the formula: 2 is base plus per-km, 3 and 4 are two flag prices, and
     * anything else is per-km only. It then sets labels, duration and visibility, and copies the
     * route coordinates into the destination. Any exception zeroes estimatedValue, keeps the
     * values hidden and shows a toast.
     */
    private void updateEstimate(final int estimateTypeCode, final String distance, final String duration, final Labels location) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Distance arrives in metres as a string, and dividing by 1000.0 below gives
                    // kilometres.
                    if (distance != null && !distance.equals("")) {
                        ((TextView) findViewById(R.id.txtDistance)).setText(TaxionUtils.formatDistance(Double.valueOf(distance)));
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        double value;
                        // The cast drops the fraction, so a rate setting of 3.7 selects case 3.
                        switch ((int) App.getSession().getSettings().getInterestRate()) {
                            case 2:
                                // Example: taxRate 5.0, commission 2.5, distance "12000" gives 5 +
                                // 12 × 2.5 = 35.0. This case does not apply discountPercent; the
                                // discount only decides which floor is used below.
                                value = App.getSession().getSettings().getTaxRate() + (Double
                                        .valueOf(distance)
                                        / 1000.0) * App
                                        .getSession().getSettings().getCommission();
                                // With a discount and a positive getMaxValue(), getMaxValue()
                                // becomes the minimum fare, otherwise getLimit() does. For example
                                // 8.0 against a floor of 12.0 becomes 12.0.
                                if (discountPercent > 0 && App.getSession().getSettings().getMaxValue() > 0) {
                                    value = value < App.getSession().getSettings().getMaxValue() ? App.getSession().getSettings().getMaxValue() : value;
                                } else {
                                    value = value < App.getSession().getSettings().getLimit() ? App.getSession().getSettings().getLimit() : value;
                                }

                                // A zero or negative fare shows lbl_null but is still stored in
                                // estimatedValue.
                                if (value > 0) {
                                    txtValueEstimated.setText("R$ " + decimalFormat.format(value));
                                } else {
                                    txtValueEstimated.setText("R$ " + getString(R.string.lbl_null));
                                }
                                estimatedValue = value;
                                break;
                            case 3:
                            case 4:
                                DecimalFormat textFormat = new DecimalFormat("0.00");
                                String currencyPrefix = "R$";
                                // Rate setting 4 uses "$" and 3 uses "R$"; the number format is
                                // "0.00" either way.
                                if ((int) App.getSession().getSettings().getInterestRate() == 4) {
                                    currencyPrefix = "$";
                                }

                                // Fare for flag 1 and flag 2
                                double leftValue;
                                double rightValue;
                                // Type codes other than 3 price flag 1 from taxRate/commission and
                                // flag 2 from surchargeRate/surchargeCommission. Type 3 computes
                                // one surcharge/discount price and uses it for both flags.
                                // Formatting with "0.00" and parsing back rounds to two decimals,
                                // for example 23.456 becomes 23.46. A parse failure gives 0.0.
                                if (estimateTypeCode != 3) {
                                    try {
                                        leftValue = Double.parseDouble(String.valueOf(textFormat.parse(textFormat
                                                .format(App.getSession().getSettings().getTaxRate()
                                                        + Double.valueOf(distance) / 1000.0
                                                        * App.getSession().getSettings().getCommission()))));
                                    } catch (Exception ignored) {
                                        leftValue = 0.0;
                                    }
                                    try {
                                        rightValue = Double.parseDouble(String.valueOf(textFormat.parse(textFormat
                                                .format(App.getSession().getSettings().getSurchargeRate()
                                                        + Double.valueOf(distance) / 1000.0
                                                        * App.getSession().getSettings().getSurchargeCommission()))));
                                    } catch (Exception ignored) {
                                        rightValue = 0.0;
                                    }
                                } else {
                                    try {
                                        rightValue = Double.parseDouble(String.valueOf(textFormat.parse(textFormat
                                                .format(App.getSession().getSettings().getSurcharge()
                                                        + Double.valueOf(distance) / 1000.0
                                                        * App.getSession().getSettings().getDiscount()))));
                                    } catch (Exception ignored) {
                                        rightValue = 0.0;
                                    }
                                    leftValue = rightValue;
                                }

                                // With no payment chosen yet (tag null), a positive tip setting
                                // becomes the discount. The value stays in discountPercent for
                                // later pricing and for the Ride.
                                if (txtPayment.getTag() == null && App.getSession().getSettings().getTip() > 0) {
                                    discountPercent = App.getSession().getSettings().getTip();
                                }

                                double leftDiscounted;
                                double rightDiscounted;
                                // Example: leftValue 40.0 with discountPercent 10 gives 36.0; the
                                // right flag is reduced the same way.
                                if (discountPercent > 0) {
                                    leftDiscounted = leftValue - (discountPercent * leftValue) / 100.0;
                                    rightDiscounted = rightValue - (discountPercent * rightValue) / 100.0;
                                } else {
                                    rightDiscounted = rightValue;
                                    leftDiscounted = leftValue;
                                }

                                double finalValue;
                                boolean hasReachedMinimum;
                                // Only flag 1 is checked against the floor. When it is below, the
                                // floor becomes finalValue, the text is written at once and
                                // hasReachedMinimum skips the range and flag display. Example: 7.2
                                // against a limit of 10 shows "\nR$ 10.00".
                                if (discountPercent > 0 && App.getSession().getSettings().getMaxValue() > 0) {
                                    if (leftDiscounted < App.getSession().getSettings().getMaxValue()) {
                                        finalValue = App.getSession().getSettings().getMaxValue();
                                        txtValueEstimated.setText("\n" + currencyPrefix + " " + decimalFormat.format(finalValue));
                                        hasReachedMinimum = true;
                                    } else {
                                        finalValue = leftDiscounted;
                                        hasReachedMinimum = false;
                                    }
                                } else {
                                    if (leftDiscounted < App.getSession().getSettings().getLimit()) {
                                        finalValue = App.getSession().getSettings().getLimit();
                                        txtValueEstimated.setText("\n" + currencyPrefix + " " + decimalFormat.format(finalValue));
                                        hasReachedMinimum = true;
                                    } else {
                                        finalValue = leftDiscounted;
                                        hasReachedMinimum = false;
                                    }
                                }

                                // Ranges of +/- 10% around each flag's fare
                                double leftMin = 0.0;
                                double leftMax = 0.0;
                                double rightMin = 0.0;
                                double rightMax = 0.0;

                                // Ranges are built only for estimates (close price unchecked).
                                // Example: finalValue 36.0 gives tenPercent 3.6, so 32.40 to
                                // 39.60.
                                if (!chkClosePrice.isChecked()) {
                                    double leftLow = 0.0;
                                    if (finalValue > 0) {
                                        double tenPercent = finalValue * 10.0 / 100.0;
                                        leftLow = finalValue - tenPercent;
                                        leftMax = tenPercent + finalValue;
                                    }

                                    double rightLow = 0.0;
                                    double rightHigh = 0.0;
                                    if (rightDiscounted > 0) {
                                        double tenPercent = rightDiscounted * 10.0 / 100.0;
                                        rightLow = rightDiscounted - tenPercent;
                                        rightHigh = rightDiscounted + tenPercent;
                                    }

                                    // A discounted lower bound under getMinRangeValue() falls back
                                    // to the undiscounted leftValue minus 10%. For example
                                    // leftValue 40.0 gives 36.0.
                                    if (leftLow < App.getSession().getSettings().getMinRangeValue()) {
                                        leftMin = leftValue - leftValue * 10.0 / 100.0;
                                    } else {
                                        leftMin = leftLow;
                                    }

                                    if (leftMax < App.getSession().getSettings().getMinRangeValue()) {
                                        leftMax = leftValue + leftValue * 10.0 / 100.0;
                                    }

                                    // Flag 2 gets the same fallback: both bounds revert to
                                    // rightValue ±10% when below getMinRangeValue().
                                    rightMin = rightLow < App.getSession().getSettings().getMinRangeValue()
                                            ? rightValue - rightValue * 10.0 / 100.0 : rightLow;
                                    rightMax = rightHigh < App.getSession().getSettings().getMinRangeValue()
                                            ? rightValue + rightValue * 10.0 / 100.0 : rightHigh;
                                }

                                // When flag 1's final price equals flag 2's discounted price
                                // (always for type 3 without a floor), one amount is shown.
                                // Otherwise two lines, "Bandeira 1" and "Bandeira 2", are shown.
                                if (!hasReachedMinimum) {
                                    if (finalValue == rightDiscounted) {
                                        String amount;
                                        // Close price shows the exact value. Otherwise a positive
                                        // range shows "min - max", or one number when both ends
                                        // are equal, and a non-positive minimum shows lbl_null.
                                        if (chkClosePrice.isChecked()) {
                                            if (finalValue > 0) {
                                                amount = String.valueOf(decimalFormat.format(finalValue));
                                            } else {
                                                amount = getString(R.string.lbl_null);
                                            }
                                        } else if (leftMin > 0) {
                                            if (leftMin == leftMax) {
                                                amount = String.valueOf(decimalFormat.format(leftMin));
                                            } else {
                                                amount = String.valueOf(decimalFormat.format(leftMin) + " - "
                                                        + decimalFormat.format(leftMax));
                                            }
                                        } else {
                                            amount = getString(R.string.lbl_null);
                                        }
                                        txtValueEstimated.setText("\n" + currencyPrefix + " " + amount);
                                    } else {
                                        // Same choices as the single-amount branch, applied to
                                        // each flag separately and joined with a newline.
                                        String minDisplayValue;
                                        String maxDisplayValue;
                                        if (chkClosePrice.isChecked()) {
                                            if (finalValue > 0) {
                                                minDisplayValue = "Bandeira 1\n" + currencyPrefix + " " + String.valueOf(decimalFormat.format(finalValue));
                                            } else {
                                                minDisplayValue = "Bandeira 1\n" + currencyPrefix + " " + getString(R.string.lbl_null);
                                            }

                                            if (rightDiscounted > 0) {
                                                maxDisplayValue = "Bandeira 2\n" + currencyPrefix + " " + decimalFormat.format(rightDiscounted);
                                            } else {
                                                maxDisplayValue = "Bandeira 2\n" + currencyPrefix + " " + getString(R.string.lbl_null);
                                            }
                                        } else {
                                            if (leftMin > 0) {
                                                if (leftMin == leftMax) {
                                                    minDisplayValue = "Bandeira 1\n" + currencyPrefix + " " + String.valueOf(decimalFormat.format(leftMin));
                                                } else {
                                                    minDisplayValue = "Bandeira 1\n" + currencyPrefix + " " + String.valueOf(decimalFormat.format(leftMin)
                                                            + " - " + decimalFormat.format(leftMax));
                                                }
                                            } else {
                                                minDisplayValue = "Bandeira 1\n" + currencyPrefix + "  " + getString(R.string.lbl_null);
                                            }

                                            if (rightMin > 0) {
                                                if (rightMin == rightMax) {
                                                    maxDisplayValue = "Bandeira 2\n" + currencyPrefix + " " + String.valueOf(decimalFormat.format(rightMin));
                                                } else {
                                                    maxDisplayValue = "Bandeira 2\n" + currencyPrefix + " " + String.valueOf(decimalFormat.format(rightMin)
                                                            + " - " + decimalFormat.format(rightMax));
                                                }
                                            } else {
                                                maxDisplayValue = "Bandeira 2\n" + currencyPrefix + " " + getString(R.string.lbl_null);
                                            }
                                        }
                                        txtValueEstimated.setText(minDisplayValue + "\n" +
                                                maxDisplayValue);
                                    }
                                }
                                // The stored fare is flag 1 after discount and floor, even when
                                // two flag prices are displayed.
                                estimatedValue = finalValue;
                                break;
                            default:
                                // Per-km only, with no base, floor or discount. Example: "8000"
                                // with commission 3.0 gives 24.0, shown as "R$   24.00".
                                value = Double.valueOf(distance)
                                        / 1000.0 * App
                                        .getSession().getSettings().getCommission();

                                if (value > 0) {
                                    txtValueEstimated.setText("R$   " + decimalFormat.format(value));
                                } else {
                                    txtValueEstimated.setText("R$   " + getString(R.string.lbl_null));
                                }
                                estimatedValue = value;
                                break;
                        }
                    } else {
                        ((TextView) findViewById(R.id.txtDistance)).setText(getString(R.string.lbl_null));
                        txtValueEstimated.setText("R$   " + getString(R.string.lbl_null));
                        estimatedValue = 0.0;
                    }

                    if (chkClosePrice.isChecked()) {
                        ((TextView) findViewById(R.id.lblValueEstimated)).setText(getString(R.string
                                .lbl_close_value));
                    } else {
                        ((TextView) findViewById(R.id.lblValueEstimated)).setText(getString(R.string
                                .lbl_estimated_value));
                    }

                    if (duration != null && !duration.equals("")) {
                        ((TextView) findViewById(R.id.txtDuration)).setText(TaxionUtils.formatHoursMinutes(Double.valueOf(duration)));
                    } else {
                        ((TextView) findViewById(R.id.txtDuration)).setText(getString(R.string.lbl_null));
                    }

                    // A null distance, or both strings empty, keeps the values hidden and warns
                    // that no estimate could be made. Otherwise the values and the
                    // distance/duration row are shown.
                    if (distance == null || (distance.equals("") && duration.equals(""))) {
                        setEstimateVisibility(true, false);
                        Toast.makeText(ActSolicitation.this, getString(R.string.msg_not_estimate_value_destination), Toast.LENGTH_LONG).show();
                    } else {
                        setEstimateVisibility(true, true);
                    }
                    // The route result's coordinates overwrite the destination's, so a destination
                    // typed as plain text reaches the Ride with coordinates.
                    if (address.getDestination() != null) {
                        address.getDestination().setLatitude(location.getLatitude());
                        address.getDestination().setLongitude(location.getLongitude());
                    }
                } catch (Exception ignored) {
                    // Reached on any exception in the block above, for example when distance is
                    // not a number and Double.valueOf throws.
                    estimatedValue = 0.0;
                    setEstimateVisibility(true, false);
                    Toast.makeText(ActSolicitation.this, getString(R.string.msg_not_estimate_value_destination), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Routes the estimate refresh to the variant that reads the visible destination field: HERE
     * when getAllowCancelSale() is true, Google Places otherwise. txtId is the field focused
     * afterwards, and afterSelection true forces a new route request.
     */
    private void showPaymentFields(int txtId, boolean afterSelection) {
        if (App.getSession().getSettings().getAllowCancelSale()) {
            applyHereDistanceEstimate(txtId, afterSelection);
        } else {
            applyDistanceEstimate(txtId, afterSelection);
        }
    }

    /**
     * Restarts the single hide-bar timer. When it fires, the scroll view gets the current time,
     * and the top bar is shown if the scroll view is taller than 200 px and hidden otherwise.
     * setHeaderVisibility posts to the view because this runs on the timer thread.
     */
    private void scheduleHideBar(long delay) {
        if (timerLastModification != null) {
            timerLastModification.cancel();
        }
        timerLastModification = new Timer();
        timerLastModification.schedule(new TimerTask() {
            @Override
            public void run() {
                svSolicitation.setTimeLastModification(System.currentTimeMillis());
                setHeaderVisibility(svSolicitation.getHeight() > 200 ? View.VISIBLE : View.GONE);
            }
        }, delay);
    }

    /**
     * Builds the dialog, settings and route client and registers the estimate callback before any
     * path can request a route. A fresh start reads the Intent and creates the request manager. A
     * restart restores the session, dialog, manager and every form value from the Bundle.
     * Exceptions are logged and the rest is skipped.
     */
    private void restoreState(Bundle savedInstanceState) {
        dialogMain = new InfoDialog(this, this);
        ctrSettings = new AppConfigurator(this);
        solicitationClient = new RouteService();
        loadEstimateCallback();
        // The tag must hold an Integer from the start, because applyDistanceEstimate and
        // applyHereDistanceEstimate unbox it with a cast.
        txtDestination.setTag(0);

        try {
            if (savedInstanceState == null) {
                readIntentArguments();
                ctrDisp = new TaxiRequestManager(this);
                if (App.getSession().getSettings().getAllowPreAuth()) {
                    viewDemo = showDemoIfNeeded();
                }
                fillFieldsFromAddress();
            } else {
                Session saveApp;
                saveApp = (Session) savedInstanceState.getSerializable("appStatus");
                // The saved session replaces the live one only if there is none or the saved one
                // has a later timestamp, so newer in-memory state wins.
                if (App.getSession() == null || saveApp.getTimestamp() > App.getSession().getTimestamp()) {
                    App.setSession(saveApp);
                }
                showRestoredDialog((FormField) savedInstanceState
                        .getSerializable
                        ("dialogMain"));
                // The deserialized manager has no Activity reference until attach is called with
                // the saved dialog state.
                ctrDisp = (TaxiRequestManager) savedInstanceState.getSerializable("ctrDisp");
                ctrDisp.attach(this, this, (FormField) savedInstanceState
                        .getSerializable("dialog"));
                address = (Address) savedInstanceState.getSerializable("address");
                passenger = savedInstanceState.getString("passenger");
                cellphone = savedInstanceState.getString("cellphone");
                // These keys must match onSaveInstanceState exactly; "desconto" is also the Intent
                // extra name read in readIntentArguments.
                discountPercent = savedInstanceState.getDouble("desconto");
                estimatedValue = savedInstanceState.getDouble("estimatedValue");
                cardUserId = savedInstanceState.getString("cardUserID");
                typeCar = savedInstanceState.getInt("typeCar");
                typeCallScreen = savedInstanceState.getInt("typeCallScreen");
                yearVehicle = savedInstanceState.getInt("yearVehicle");
                driverEvaluation = savedInstanceState.getInt("driverEvaluation");
                // The type of the payment tag depends on getAllowCancel(): Category when true,
                // PaymentMethod when false. onSaveInstanceState stores whichever tag is set, so
                // both sides must test the same flag.
                if (App.getSession().getSettings().getAllowCancel()) {
                    Category payment = (Category) savedInstanceState.getSerializable("payment");
                    txtPayment.setTag(payment);
                    setPaymentText(payment, discountPercent);
                    if (payment != null) {
                        applyPaymentCode(payment.getName(), false);
                    }
                } else {
                    PaymentMethod payment = (PaymentMethod) savedInstanceState.getSerializable("payment");
                    txtPayment.setTag(payment);
                    if (payment != null) {
                        txtPayment.setText(payment.getType().toString());
                        applyPaymentType(payment.getInstallments(), false);
                    }
                }

                txtCode.setText(savedInstanceState.getString("codeBusiness"));
                lblCodeName.setText(savedInstanceState.getString("nameBusiness"));
                txtETicket.setText(savedInstanceState.getString("eTicket"));
                txtPasswordETicket.setText(savedInstanceState.getString("passwordETicket"));
                txtEVoucher.setText(savedInstanceState.getString("eVoucher"));
                txtPasswordEVoucher.setText(savedInstanceState.getString("passwordEVoucher"));
                txtPromotionalCode.setText(savedInstanceState.getString("promotionalCode"));

                // A non-empty saved business name means a code was validated before, so the name
                // row is shown again.
                if (!savedInstanceState.getString("nameBusiness").equals("")) {
                    setFieldStyle(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color
                            .gray_dark);
                    layoutCodeName.setVisibility(View.VISIBLE);
                }

                if (txtNumber.isFocused()) {
                    setFieldStyle(R.id.lytNumber, R.id.txtNumber, R.drawable
                            .mol_middle_cornes_select, R.color.black);
                }

                // layoutMode is saved only for FULL screens, so other types keep the default 0.
                if (screenType == ScreenType.FULL) {
                    layoutMode = savedInstanceState.getInt("modoLayout");
                    setLayoutMode(layoutMode);
                }

                viewDemo = savedInstanceState.getBoolean("viewDemo");
                duration = savedInstanceState.getString("duration");
                distance = savedInstanceState.getString("distance");
                scheduleHideBar(2000);
                // The return value is ignored here because viewDemo was already restored.
                if (App.getSession().getSettings().getAllowPreAuth() && !viewDemo) {
                    showDemoIfNeeded();
                }
                if (address.getDestination() != null) {
                    txtDestination.setText(address.getDestination().getAddress());
                }
                if (App.getSession().getSettings().getAllowQuickPay()) {
                    // If the distance/duration row was visible when saved, a new route is
                    // requested from the destination text, because distance and price are not
                    // redrawn from the saved values.
                    if (savedInstanceState.getBoolean("distanceDuration") && address != null) {
                        setEstimateVisibility(false, true);

                        solicitationClient.requestRoute(0, typeCar,
                                String.valueOf(TaxionUtils.truncateDecimals(address.getLatitude().doubleValue(), 6)) + ","
                                        + String.valueOf(TaxionUtils.truncateDecimals(address.getLongitude().doubleValue(), 6)),
                                txtDestination.getText().toString());
                    }
                }
            }

            applyConfigVisibility();
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Recreates the info dialog only for an editable saved state. A state marked CLOSING is
     * dismissed instead, so a dialog that was closing is not shown again.
     */
    private void showRestoredDialog(FormField info) {
        if (info != null && info.getEditable()) {
            if (info.getState() == FormField.FieldState.CLOSING) {
                dialogMain.dismiss();
                return;
            }
            dialogMain = new InfoDialog(this, this);
            dialogMain.showInfo(info.getMaxLength(), info.getVisible(), info.getLocked());
            dialogMain.setState(info);
        }
    }

    /**
     * Posts the ride submission to the UI thread. The server's answer comes back through the
     * onError callback registered in setBusinessCallback.
     */
    private void sendRide(final Ride opcional) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ctrDisp.getTaxiPost(0, opcional, true);
            }
        });
    }

    /**
     * Shows the trip on a map under request code 107. ActViewMaps returns the Ride under "dis",
     * and onActivityResult sends it on RESULT_OK.
     */
    private void openMaps(Ride opcional, LatLng pickup, LatLng destination, String startAddress,
                          String endAddress) {
        Intent intent = new Intent(this, ActViewMaps.class);
        intent.putExtra("dis", opcional);
        intent.putExtra("origin", pickup);
        intent.putExtra("destiny", destination);
        intent.putExtra("originText", startAddress);
        intent.putExtra("destinyText", endAddress);
        this.startActivityForResult(intent, 107);
    }

    /**
     * Lists a category's card options. A tap makes the option at that index the default and keeps
     * its token. Then, with typeCar 3 or 4 or no tags, the discount is zero. With one tag, that
     * tag is parsed as the percent. With more tags, ActSetOff picks the discount. Each direct path
     * re-prices the stored route (afterSelection false).
     */
    @SuppressLint("DefaultLocale")
    private void showPaymentChooser(final Category pagamento){
        AlertDialog.Builder builderCardOptions = new AlertDialog.Builder(this);
        final ListAdapter adapterCardOptions = new CardAdapter(this, pagamento.getOptions(), false, pagamento);

        builderCardOptions.setAdapter(adapterCardOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                Category cardPagamento = (Category) adapterCardOptions.getItem(which);
                // The adapter item is cast to Category, and the option at the same index becomes
                // its default, so the adapter must list options in getOptions() order.
                cardPagamento.setDefaultOption((PaymentCard) cardPagamento.getOptions().get(which));
                cardUserId = cardPagamento.getDefaultOption().getToken();
                if ((typeCar == 3 || typeCar == 4) || (cardPagamento.getTags().size() <= 0)) {
                    discountPercent = 0;
                    setPaymentText(cardPagamento, discountPercent);
                    txtPayment.setTag(cardPagamento);
                    applyPaymentCode(cardPagamento.getName(), true);
                    if (!txtDestination.getText().toString().equals("")) {
                        if (cardPagamento.getName().equals("E")) {
                            showPaymentFields(R.id.txtETicket, false);
                        } else if (cardPagamento.getName().equals("R") || cardPagamento.getName().equals("V")) {
                            showPaymentFields(R.id.txtCode, false);
                        } else {
                            showPaymentFields(R.id.txtPromotionalCode, false);
                        }
                    }
                } else if (cardPagamento.getTags().size() == 1) {
                    // The tag string is parsed as an int, for example "10" gives 10% off. A
                    // non-numeric tag throws out of this click handler.
                    discountPercent = Integer.parseInt((String) cardPagamento.getTags().get(0));
                    setPaymentText(cardPagamento, discountPercent);
                    txtPayment.setTag(cardPagamento);
                    applyPaymentCode(cardPagamento.getName(), true);
                    if (!txtDestination.getText().toString().equals("")) {
                        if (cardPagamento.getName().equals("E")) {
                            showPaymentFields(R.id.txtETicket, false);
                        } else if
                                (cardPagamento.getName().equals("R") || cardPagamento.getName().equals
                                ("V")) {
                            showPaymentFields(R.id.txtCode, false);
                        } else {
                            showPaymentFields(R.id.txtPromotionalCode, false);
                        }
                    }
                } else {
                    openPaymentOptions(cardPagamento);

                }
            }
        });

        currentDialog = builderCardOptions.create();
        currentDialog.show();
    }

    /**
     * With a default card the text is the option's getCvv() value, otherwise the category
     * description. A " (N% OFF)" suffix is added when the discount's integer part is non-zero. The
     * cast truncates, so 12.7 shows "12% OFF" and 0.4 shows no suffix.
     */
    private void setPaymentText(Category pagamento, double desconto) {
        if (pagamento != null) {
            txtPayment.setText(pagamento.getDefaultOption() != null ? (pagamento.getDefaultOption
                    ().getCvv() + ((int) desconto == 0 ? "" : (" (" + (int) desconto + "% OFF)")))
                    : (pagamento.getDescription() + ((int) desconto == 0 ? "" : (" (" + (int) desconto +
                    "% OFF)"))));
        }
    }

    /**
     * Shows the extra fields for a Category name and clears the hidden ones so stale values never
     * reach the Ride. "V", "VA" and "A" show the code row, "E" the e-ticket pair, "R" the code
     * plus e-voucher pair, and anything else hides all. applyPaymentType holds the same table for
     * the codes 3/9/6, 4, 8 and 12 that paymentLabelFromCode maps to these names.
     */
    private void applyPaymentCode(String paymentCode, boolean focus) {
        if (paymentCode.equals("V") || paymentCode.equals("VA") || paymentCode.equals("A")) {
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            txtETicket.setText("");
            txtPasswordETicket.setText("");
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtEVoucher.setText("");
            txtPasswordEVoucher.setText("");
            // BASIC uses the middle-corner background in every branch. Other screen types use top
            // corners when rows follow the payment field, and mol_login when none do.
            if (screenType == ScreenType.BASIC) {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R
                        .color.gray_dark);
            } else {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R
                        .color.gray_dark);
            }
            layoutCode.setVisibility(View.VISIBLE);
            if (focus) {
                txtCode.requestFocus();
                TaxionUtils.toggleKeyboard(this, txtCode);
            }
        } else if (paymentCode.equals("E")) {
            layoutCode.setVisibility(View.GONE);
            layoutCodeName.setVisibility(View.GONE);
            btnRequiredFields.setVisibility(View.GONE);
            txtCode.setText("");
            lblCodeName.setText("");
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtEVoucher.setText("");
            txtPasswordEVoucher.setText("");
            if (screenType == ScreenType.BASIC) {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R
                        .color.gray_dark);
            } else {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R
                        .color.gray_dark);
            }
            findViewById(R.id.lytETicket).setVisibility(View.VISIBLE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.VISIBLE);
            if (focus) {
                txtETicket.requestFocus();
                TaxionUtils.toggleKeyboard(this, txtETicket);
            }
        } else if (paymentCode.equals("R")) {
            txtCode.setText("");
            lblCodeName.setText("");
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            txtETicket.setText("");
            txtPasswordETicket.setText("");
            if (screenType == ScreenType.BASIC) {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R
                        .color.gray_dark);
            } else {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R
                        .color.gray_dark);
            }
            layoutCode.setVisibility(View.VISIBLE);
            findViewById(R.id.lytEVoucher).setVisibility(View.VISIBLE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.VISIBLE);
            setFieldStyle(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color
                    .gray_dark);
            findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_middle_cornes);
            if (focus) {
                txtCode.requestFocus();
                TaxionUtils.toggleKeyboard(this, txtCode);
            }
        } else {
            if (screenType == ScreenType.BASIC) {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R
                        .color.gray_dark);
            } else {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_login, R.color
                        .gray_dark);
            }
            layoutCode.setVisibility(View.GONE);
            layoutCodeName.setVisibility(View.GONE);
            btnRequiredFields.setVisibility(View.GONE);
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtCode.setText("");
            lblCodeName.setText("");
            txtETicket.setText("");
            txtPasswordETicket.setText("");
            txtEVoucher.setText("");
            txtPasswordEVoucher.setText("");
            // The PayPal prompt appears only for "PP" and only when the session timeout setting is
            // 0.
            if (App.getSession().getSettings().getTimeout() == 0 && paymentCode.equals("PP")) {
                showPayPalDialog();
            }
        }
    }

    /**
     * Runs validateFields, and validateDestination only when validate is true. The code-6 "yes"
     * path passes false so the destination is not asked about twice. It then opens the
     * confirmation dialog. For an immediate ride the text after "|" in btnOptions' tag is listed
     * as options, so "A|B" shows "B" and "" shows none. A scheduled ride shows the time remaining
     * instead.
     */
    private void confirmSolicitation(boolean validate) {
        if (validateFields()) {
            if (validate) {
                if (!validateDestination()) {
                    return;
                }
            }
            dialogMain.showInfo(R.drawable.ic_notice, false, false);
            if (txtScheduled.getText().toString().trim().equals(getString(R.string.lbl_immediate))) {
                String[] parts = btnOptions.getTag().toString().split("\\|");
                if (parts.length > 1) {
                    dialogMain.setInfoMessage(getString(R.string.msg_solicitation_1, "\n\nOpções:\n" + parts[1]));
                } else {
                    dialogMain.setInfoMessage(getString(R.string.msg_solicitation_1, ""));
                }
            } else {
                // Remaining time in ms is the scheduled text, with ":00" added to match
                // "dd/MM/yyyy HH:mm:ss", minus now.
                long remaining = TaxionUtils.parseDate(txtScheduled.getText().toString() + ":00",
                        "dd/MM/yyyy HH:mm:ss").getTime() - System.currentTimeMillis();
                dialogMain.setInfo(TaxionUtils.fromHtmlCompat(getString(R.string.msg_solicitation_15,
                        TaxionUtils.formatDuration(remaining, 1, false).trim() + ".")));
            }
            // Both buttons carry code 1. onCancel case 1 in setupSolicitationCallbacks builds and
            // sends the Ride.
            dialogMain.showMessage(1, getString(R.string.lbl_yes));
            dialogMain.showAltMessage(1, getString(R.string.lbl_no));
        }
    }

    /**
     * visible false shows the two progress bars in place of distance, duration and value, which
     * callers use while a route is pending. showDistanceDuration separately shows or hides the
     * whole row. The pairs used are (false, true) while loading, (true, true) with a result and
     * (false, false) when cleared.
     */
    private void setEstimateVisibility(boolean visible, boolean showDistanceDuration) {
        if (visible) {
            this.findViewById(R.id.pbEstimated).setVisibility(View.GONE);
            this.findViewById(R.id.pbValueEstimated).setVisibility(View.GONE);
            this.findViewById(R.id.txtDistance).setVisibility(View.VISIBLE);
            this.findViewById(R.id.txtDuration).setVisibility(View.VISIBLE);
            this.findViewById(R.id.txtValueEstimated).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.pbEstimated).setVisibility(View.VISIBLE);
            this.findViewById(R.id.pbValueEstimated).setVisibility(View.VISIBLE);
            this.findViewById(R.id.txtDistance).setVisibility(View.GONE);
            this.findViewById(R.id.txtDuration).setVisibility(View.GONE);
            this.findViewById(R.id.txtValueEstimated).setVisibility(View.GONE);
        }
        if (showDistanceDuration) {
            this.findViewById(R.id.lytDistanceDuration).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.lytDistanceDuration).setVisibility(View.GONE);
        }
    }

    /**
     * True when any installment plan has this type; gates the cash defaults in
     * fillFieldsFromAddress.
     */
    private boolean hasPaymentType(PaymentMethod.PaymentType paymentType) {
        for (PaymentMethod p : App.getSession().getSettings().getInstallmentPlans()) {
            if (paymentType == p.getType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the argument against getInstallments(), which holds the numeric payment code, and
     * returns the first match or null. fillFieldsFromAddress passes it paymentCodeFromLabel's
     * result.
     */
    public static PaymentMethod findPaymentMethodByType(int installments) {
        for (PaymentMethod p : App.getSession().getSettings().getInstallmentPlans()) {
            if (p.getInstallments() == installments) {
                return p;
            }
        }
        return null;
    }

    /**
     * Registers every view listener. It runs before restoreState, so handlers exist before address
     * and ctrDisp are set, but they only run on later user events. An exception stops the
     * remaining registrations and is swallowed. Last, the HERE field gets an adapter over the
     * shared discoveryResults list.
     */
    private void setListeners() {
        try {
            if (screenType == ScreenType.FULL) {
                // Only FULL screens toggle between simple (0) and advanced (1) layouts.
                this.txtAdvance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutMode = layoutMode == 0 ? 1 : 0;
                        setLayoutMode(layoutMode);
                    }
                });
            }
            this.svSolicitation.setEventChangedListener(new ClsCustomScrollView.ScrollIdleListener() {
                @Override
                public void onIdle() {
                    // After the scroll view goes idle, the bar visibility is recomputed 600 ms
                    // later.
                    scheduleHideBar(600);
                }
            });
            this.imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Result code 1 makes finishWithResult return RESULT_CANCELED.
                    finishWithResult(1);
                }
            });
            this.btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSolicitation(true);
                }
            });
            this.btnOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRestrictions();
                }
            });
            this.btnRequiredFields.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRequiredFields(false);
                }
            });
            // Each plain field gets the selected background and black text on focus, and the
            // normal background and gray_dark on blur. The grey only shows on OLD screens, as
            // decided in setFieldStyle.
            this.txtNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setFieldStyle(R.id.lytNumber, R.id.txtNumber, R.drawable
                                .mol_middle_cornes_select, R.color.black);
                    } else {
                        setFieldStyle(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes,
                                R.color.gray_dark);
                    }
                }
            });

            this.txtComplement.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setFieldStyle(R.id.lytComplement, R.id.txtComplement, R
                                .drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        setFieldStyle(R.id.lytComplement, R.id.txtComplement, R
                                .drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });
            this.txtNeighborhood.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setFieldStyle(R.id.lytNeighborhood, R.id.txtNeighborhood,
                                R.drawable .mol_middle_cornes_select, R.color.black);
                    } else {
                        setFieldStyle(R.id.lytNeighborhood, R.id.txtNeighborhood, R
                                .drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });
            this.txtPassenger.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setFieldStyle(R.id.lytPassenger, R.id.txtPassenger, R.drawable
                                .mol_middle_cornes_select, R.color.black);
                    } else {
                        setFieldStyle(R.id.lytPassenger, R.id.txtPassenger, R.drawable
                                .mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });
            this.txtCellphone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setFieldStyle(R.id.lytCellphone, R.id.txtCellphone, R
                                .drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        setFieldStyle(R.id.lytCellphone, R.id.txtCellphone, R
                                .drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });
            this.txtScheduled.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // BASIC keeps middle corners on the schedule field; other screen types use
                        // bottom corners because it is the last row.
                        if (screenType == ScreenType.BASIC) {
                            setFieldStyle(R.id.lytScheduled, R.id.txtScheduled, R
                                    .drawable.mol_middle_cornes_select, R.color.black);
                        } else {
                            setFieldStyle(R.id.lytScheduled, R.id.txtScheduled, R
                                    .drawable
                                    .mol_bottom_cornes_select, R.color.black);
                        }
                    } else {
                        if (screenType == ScreenType.BASIC) {
                            setFieldStyle(R.id.lytScheduled, R.id.txtScheduled, R
                                    .drawable.mol_middle_cornes, R.color.gray_dark);
                        } else {
                            setFieldStyle(R.id.lytScheduled, R.id.txtScheduled, R
                                    .drawable.mol_bottom_cornes, R.color.gray_dark);
                        }
                    }
                }
            });
            // When the keyboard is closed with Back on the Google field, a non-empty destination
            // is handled by payment model. With Category (getAllowCancel true), changed text and
            // no payment opens the list, changed text with a payment requests a route, and
            // unchanged text re-prices. The PaymentMethod model always opens its list, even for
            // unchanged text. When getAllowPix is true or there is no session, focus moves to the
            // promotional code.
            this.txtDestination.setOnEditTextImeBackListener(new ClsCustomAutoCompleteTextView.OnEditTextImeBackListener() {
                @Override
                public void onImeBack(ClsCustomAutoCompleteTextView ctrl, String text) {
                    if (App.getSession() != null && !App.getSession().getSettings().getAllowPix()) {
                        if (!txtDestination.getText().toString().equals("")) {
                            if (App.getSession().getSettings().getAllowCancel()) {
                                if (!lastDestinationText.equals(txtDestination.getText().toString()))
                                {
                                    if (txtPayment.getText().toString().equals("")) {
                                        showPaymentListNew();
                                    } else {
                                        showPaymentFields(R.id.txtPromotionalCode, true);
                                    }
                                } else {
                                    showPaymentFields(R.id.txtPromotionalCode, false);
                                }
                            } else {
                                showPaymentList();
                            }
                        }
                    } else {
                        if (!txtDestination.getText().toString().equals("")) {
                            txtPromotionalCode.requestFocus();
                        }
                    }
                }
            });
            // Same decisions as the Google field's IME-back handler, but reading
            // txtDestinationHere and comparing it with lastDestinationText.
            this.txtDestinationHere.setOnEditTextImeBackListener(new ClsCustomAutoCompleteTextView.OnEditTextImeBackListener() {
                @Override
                public void onImeBack(ClsCustomAutoCompleteTextView ctrl, String text) {
                    if (App.getSession() != null && !App.getSession().getSettings().getAllowPix()) {
                        if (!txtDestinationHere.getText().toString().equals("")) {
                            if (App.getSession().getSettings().getAllowCancel()) {
                                if (!lastDestinationText.equals(txtDestinationHere.getText().toString()))
                                {
                                    if (txtPayment.getText().toString().equals("")) {
                                        showPaymentListNew();
                                    } else {
                                        showPaymentFields(R.id.txtPromotionalCode, true);
                                    }
                                } else {
                                    showPaymentFields(R.id.txtPromotionalCode, false);
                                }
                            } else {
                                showPaymentList();
                            }
                        }
                    } else {
                        if (!txtDestinationHere.getText().toString().equals("")) {
                            txtPromotionalCode.requestFocus();
                        }
                    }
                }
            });
            // A HERE suggestion carries coordinates. The tag is set to 1, the field shows "label -
            // address", and the destination gets the coordinate. With quick pay a route to those
            // coordinates is requested at once.
            this.txtDestinationHere.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    txtDestination.setTag(1);

                    MapPlace hereResult = (MapPlace) hereSuggestionAdapter.getItem(position);
                    txtDestinationHere.setText(hereResult.getLabel() + " - " + hereResult.getAddress());
                    address.setDestination(new Labels(txtDestinationHere.getText().toString(),
                            String.valueOf(hereResult.getCoordinate().getLatitude()),
                            String.valueOf(hereResult.getCoordinate().getLongitude())));

                    if (App.getSession().getSettings().getAllowQuickPay())
                    {
                        setEstimateVisibility(false, true);
                        scrollToField(R.id.txtPromotionalCode, 0);

                        solicitationClient.requestRoute(0, typeCar,
                                String.valueOf(TaxionUtils.truncateDecimals(address.getLatitude().doubleValue(), 6)) + ","
                                        + String.valueOf(TaxionUtils.truncateDecimals(address.getLongitude().doubleValue(), 6)),
                                hereResult.getCoordinate().getLatitude() + ","
                                        + hereResult.getCoordinate().getLongitude());
                    }
                }
            });
            this.txtDestinationHere.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The text saved on focus gain is what the blur and IME-back handlers
                        // compare against to detect a change.
                        lastDestinationText = txtDestinationHere.getText().toString();
                        if (screenType == ScreenType.BASIC) {
                            ivClearDestination.setVisibility(View.VISIBLE);
                            setFieldStyle(R.id.lytDestination, R.id.txtDestinationHere, R
                                    .drawable.mol_middle_cornes_select, R.color.black);
                        } else {
                            ivClearDestination.setVisibility(View.VISIBLE);
                            setFieldStyle(R.id.lytDestination, R.id.txtDestinationHere, R
                                    .drawable
                                    .mol_login_select, R.color.black);
                        }
                        if (App.getSession().getSettings().getAllowQuickPay()) {
                            ((TextView) findViewById(R.id.txtDistance)).setText(getString(R.string
                                    .lbl_null));
                            ((TextView) findViewById(R.id.txtDuration)).setText(getString(R.string
                                    .lbl_null));
                            txtValueEstimated.setText("R$ " + getString(R.string.lbl_null));
                            // Clearing the destination and setting tag 0 means even an unchanged
                            // text ends up as a text-only Labels on blur. The stored route then
                            // re-prices it, and updateEstimate writes estimateLocation's
                            // coordinates back.
                            address.setDestination(new Labels());
                            txtDestination.setTag(0);
                            setEstimateVisibility(false, false);
                        }
                    } else {
                        if (screenType == ScreenType.BASIC) {
                            ivClearDestination.setVisibility(View.GONE);
                            setFieldStyle(R.id.lytDestination, R.id.txtDestinationHere, R
                                    .drawable.mol_middle_cornes, R.color.gray_dark);
                        } else {
                            ivClearDestination.setVisibility(View.GONE);
                            setFieldStyle(R.id.lytDestination, R.id.txtDestinationHere, R
                                    .drawable.mol_login, R.color.gray_dark);
                        }
                        // On focus loss with text, three cases apply. A changed destination with
                        // no payment chosen opens a payment list. A changed one with a payment
                        // requests a new route (focus true). An unchanged one re-prices the stored
                        // route (focus false). When getAllowPix() is true, a new route is always
                        // requested. getAllowCancel() picks the Category list over the
                        // PaymentMethod list.
                        if (!txtDestinationHere.getText().toString().equals("")) {
                            if (App.getSession() != null && !App.getSession().getSettings().getAllowPix()) {
                                if (!lastDestinationText.equals(txtDestinationHere.getText()
                                        .toString())) {
                                    if (App.getSession().getSettings().getAllowCancel()) {
                                        if (txtPayment.getText().toString().equals("")) {
                                            showPaymentListNew();
                                        } else {
                                            showPaymentFields(R.id.txtPromotionalCode, true);
                                        }
                                    } else {
                                        showPaymentList();
                                    }
                                } else {
                                    showPaymentFields(R.id.txtPromotionalCode, false);
                                }
                            } else {
                                showPaymentFields(R.id.txtPromotionalCode, true);
                            }
                        }
                    }
                }
            });
            this.txtDestinationHere.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count){ runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GeoCoordinate searchCenter = new GeoCoordinate(App.getSession().getDevice().getLatitude(),
                                App.getSession().getDevice().getLongitude());
                        searchRequest = new SearchRequest(txtDestinationHere.getText().toString()).setSearchCenter(searchCenter);
                        searchRequest.setCollectionSize(5);
                        searchRequest.execute(new SearchResultListener());
                    }
                });
                }
            });

            this.txtDestinationHere.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView arg0, int actionId,
                                              KeyEvent event) {
                    // Done forces a new route (afterSelection true) from the typed text.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        showPaymentFields(R.id.txtPromotionalCode, true);
                        return true;
                    }
                    return false;
                }
            });
            // Mirrors the HERE field's focus handling for the Google field. Focus gain saves the
            // text and, with quick pay, clears the estimate and destination. Blur applies the same
            // three-way choice.
            this.txtDestination
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                lastDestinationText = txtDestination.getText().toString();
                                if (screenType == ScreenType.BASIC) {
                                    ivClearDestination.setVisibility(View.VISIBLE);
                                    setFieldStyle(R.id.lytDestination, R.id.txtDestination, R
                                            .drawable.mol_middle_cornes_select, R.color.black);
                                } else {
                                    ivClearDestination.setVisibility(View.VISIBLE);
                                    setFieldStyle(R.id.lytDestination, R.id.txtDestination, R
                                            .drawable
                                            .mol_login_select, R.color.black);
                                }
                                if (App.getSession().getSettings().getAllowQuickPay()) {
                                    ((TextView) findViewById(R.id.txtDistance)).setText(getString(R
                                            .string.lbl_null));
                                    ((TextView) findViewById(R.id.txtDuration)).setText(getString
                                            (R.string.lbl_null));
                                    txtValueEstimated.setText("R$ " + getString(R.string.lbl_null));
                                    address.setDestination(new Labels());
                                    txtDestination.setTag(0);
                                    setEstimateVisibility(false, false);
                                }
                            } else {
                                if (screenType == ScreenType.BASIC) {
                                    ivClearDestination.setVisibility(View.GONE);
                                    setFieldStyle(R.id.lytDestination, R.id.txtDestination, R
                                            .drawable.mol_middle_cornes, R.color.gray_dark);
                                } else {
                                    ivClearDestination.setVisibility(View.GONE);
                                    setFieldStyle(R.id.lytDestination, R.id.txtDestination, R
                                            .drawable.mol_login, R.color.gray_dark);
                                }
                                if (!txtDestination.getText().toString().equals("")) {
                                    if (App.getSession() != null && !App.getSession().getSettings()
                                            .getAllowPix()) {
                                        if (!lastDestinationText.equals(txtDestination.getText()
                                                .toString())) {
                                            if (App.getSession().getSettings().getAllowCancel()) {
                                                if (txtPayment.getText().toString().equals("")) {
                                                    showPaymentListNew();
                                                } else {
                                                    showPaymentFields(R.id.txtPromotionalCode, true);
                                                }
                                            } else {
                                                showPaymentList();
                                            }
                                        } else {
                                            showPaymentFields(R.id.txtPromotionalCode, false);
                                        }
                                    } else {
                                        showPaymentFields(R.id.txtPromotionalCode, true);
                                    }
                                }
                            }
                        }
                    });
            this.txtDestination
                    .setOnEditorActionListener(new EditText.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView arg0, int actionId,
                                                      KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                showPaymentFields(R.id.txtPromotionalCode, true);
                                return true;
                            }
                            return false;
                        }
                    });
            this.ivClearDestination.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the destination in the address and in both fields, resets the tag to
                    // 0, focuses whichever field is visible and hides the whole estimate row.
                    address.setDestination(new Labels());
                    txtDestination.setText("");
                    txtDestinationHere.setText("");
                    txtDestination.setTag(0);
                    if (App.getSession().getSettings().getAllowCancelSale()) {
                        txtDestinationHere.requestFocus();
                    } else {
                        txtDestination.requestFocus();
                    }
                    setEstimateVisibility(false, false);
                }
            });
            this.txtDestinationCustom
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                if (screenType == ScreenType.BASIC) {
                                    setFieldStyle(R.id.lytDestination, R.id.txtDestinationCustom,
                                            R.drawable.mol_middle_cornes_select, R.color.black);
                                } else {
                                    setFieldStyle(R.id.lytDestination, R.id.txtDestinationCustom,
                                            R.drawable.mol_login_select, R.color.black);
                                }
                            } else {
                                if (screenType == ScreenType.BASIC) {
                                    setFieldStyle(R.id.lytDestination, R.id.txtDestinationCustom,
                                            R.drawable.mol_middle_cornes, R.color.gray_dark);
                                } else {
                                    setFieldStyle(R.id.lytDestination, R.id.txtDestinationCustom,
                                            R.drawable.mol_login, R.color.gray_dark);
                                }
                            }
                        }
                    });
            this.txtPromotionalCode
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                setFieldStyle(R.id.lytPromotionalCode, R.id.txtPromotionalCode,
                                        R.drawable.mol_login_promo_select, R.color.black);
                            } else {
                                setFieldStyle(R.id.lytPromotionalCode, R.id.txtPromotionalCode,
                                        R.drawable.mol_login_promo, R.color.gray_dark);
                            }
                        }
                    });
            this.txtReference
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                setFieldStyle(R.id.lytReference, R.id.txtReference, R
                                        .drawable.mol_middle_cornes_select, R.color.black);
                            } else {
                                setFieldStyle(R.id.lytReference, R.id.txtReference, R
                                        .drawable.mol_middle_cornes, R.color.gray_dark);
                            }
                        }
                    });
            TaxionUtils.attachPhoneMask(this.txtCellphone);

            // Not focusable by touch, so a tap fires the click listener below instead of opening
            // the keyboard.
            this.txtScheduled.setFocusableInTouchMode(false);
            this.txtScheduled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With getScheduleLocked() true the schedule cannot be changed and the field
                    // keeps its current text.
                    if (!App.getSession().getSettings().getScheduleLocked()) {
                        openDateTimePicker();
                    }
                }
            });
            this.txtPayment.setFocusableInTouchMode(false);
            this.txtPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same flag that decides the tag type picks the list: Category list when
                    // true, PaymentMethod list otherwise.
                    if (App.getSession().getSettings().getAllowCancel()) {
                        showPaymentListNew();
                    } else {
                        showPaymentList();
                    }
                }
            });
            this.txtDestinationCustom.setFocusableInTouchMode(false);
            this.txtDestinationCustom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAirportList();
                }
            });
            this.btnSearchBusiness.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a code typed and the name row hidden, moving focus to the top bar fires
                    // txtCode's blur handler, which validates the code. Otherwise
                    // ActSearchBusiness opens under request code 101 with the typed text as the
                    // search, or "" when the text is numeric: "123" sends "", "abc" sends "abc".
                    if (txtCode.getText().toString().trim().length() > 0) {
                        if (layoutCodeName.getVisibility() == View.GONE) {
                            TaxionUtils.hideKeyboard(ActSolicitation.this, txtCode);
                            lytTopBar.requestFocusFromTouch();
                        } else {
                            Intent intent = new Intent(view.getContext(), ActSearchBusiness.class);
                            intent.putExtra("search", TaxionUtils.isNumeric(txtCode.getText().toString())
                                    ? "" : txtCode.getText().toString());
                            intent.putExtra("lat", String.valueOf(App.getLocation().getLatitude()));
                            intent.putExtra("lng", String.valueOf(App.getLocation().getLongitude()));
                            startActivityForResult(intent, 101);
                        }
                    } else {
                        Intent intent = new Intent(view.getContext(), ActSearchBusiness.class);
                        intent.putExtra("search", TaxionUtils.isNumeric(txtCode.getText().toString())
                                ? "" : txtCode.getText().toString());
                        intent.putExtra("lat", String.valueOf(App.getLocation().getLatitude()));
                        intent.putExtra("lng", String.valueOf(App.getLocation().getLongitude()));
                        startActivityForResult(intent, 101);
                    }
                }
            });
            this.txtPromotionalCode
                    .setOnEditorActionListener(new EditText.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Done or Next on the promotional code opens the payment list for the
                            // active model.
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo
                                    .IME_ACTION_NEXT) {
                                if (App.getSession().getSettings().getAllowCancel()) {
                                    showPaymentListNew();
                                } else {
                                    showPaymentList();
                                }
                                return true;
                            }
                            return false;
                        }
                    });
            // Raw input type changes only the keyboard shown, not what can be typed.
            this.txtCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            this.txtCode
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Focusing the code field always starts over: code, name, name row and
                            // required-fields button are all cleared. The selected background
                            // depends on whether the payment text is "E-VOUCHER".
                            if (hasFocus) {
                                if (txtPayment.getText().toString().toUpperCase(Locale.getDefault
                                        ()).equals("E-VOUCHER")) {
                                    setFieldStyle(R.id.lytCode, R.id.txtCode, R.drawable
                                            .mol_middle_cornes_select, R.color.black);
                                } else {
                                    setFieldStyle(R.id.lytCode, R.id.txtCode,
                                            R.drawable.mol_bottom_cornes_select, R.color.black);
                                }
                                txtCode.setText("");
                                lblCodeName.setText("");
                                layoutCodeName.setVisibility(View.GONE);
                                btnRequiredFields.setVisibility(View.GONE);
                            } else {
                                setFieldStyle(R.id.lytCode, R.id.txtCode, R.drawable
                                        .mol_middle_cornes, R.color.gray_dark);
                                // On blur with a code, the lookup starts asynchronously and the
                                // name row shows a progress bar. onResultTextPair hides the bar
                                // and fills or hides the name.
                                if (!txtCode.getText().toString().equals("")) {
                                    validateCode(txtCode.getText().toString());
                                    layoutCodeName.setVisibility(View.VISIBLE);
                                    if (txtPayment.getText().toString().toUpperCase(Locale
                                            .getDefault()).equals("E-VOUCHER")) {
                                        findViewById(R.id.lytCodeName).setBackgroundResource(R
                                                .drawable.mol_middle_cornes);
                                    } else {
                                        findViewById(R.id.lytCodeName).setBackgroundResource(R
                                                .drawable.mol_bottom_cornes);
                                    }
                                    lblCodeName.setVisibility(View.GONE);
                                    findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
            this.txtCode.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done moves focus to the top bar, so the blur handler runs the lookup.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        TaxionUtils.hideKeyboard(ActSolicitation.this, txtCode);
                        lytTopBar.requestFocusFromTouch();
                        return true;
                    }
                    return false;
                }
            });
            this.txtCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    s.equals("");
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // A complete code has 6 characters
                    if (txtCode.getText().length() == 6) {
                        // The six-character check starts the lookup through the same blur path
                        // without waiting for Done.
                        TaxionUtils.hideKeyboard(ActSolicitation.this, txtCode);
                        lytTopBar.requestFocusFromTouch();
                    }
                }
            });
            this.txtETicket
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                setFieldStyle(R.id.lytETicket, R.id.txtETicket, R
                                        .drawable
                                        .mol_middle_cornes_select, R.color.black);
                            } else {
                                setFieldStyle(R.id.lytETicket, R.id.txtETicket, R
                                        .drawable
                                        .mol_middle_cornes, R.color.gray_dark);
                            }
                        }
                    });
            this.txtPasswordETicket.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            this.txtPasswordETicket
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                setFieldStyle(R.id.lytPasswordETicket, R.id.txtPasswordETicket, R
                                        .drawable.mol_bottom_cornes_select, R.color.black);
                            } else {
                                setFieldStyle(R.id.lytPasswordETicket, R.id.txtPasswordETicket, R
                                        .drawable.mol_bottom_cornes, R.color.gray_dark);
                            }
                        }
                    });
            this.txtEVoucher.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setFieldStyle(R.id.lytEVoucher, R.id.txtEVoucher, R
                                .drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        setFieldStyle(R.id.lytEVoucher, R.id.txtEVoucher, R
                                .drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });
            this.txtPasswordEVoucher.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            this.txtPasswordEVoucher
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                setFieldStyle(R.id.lytPasswordEVoucher, R.id.txtPasswordEVoucher,
                                        R.drawable.mol_bottom_cornes_select, R.color.black);
                            } else {
                                setFieldStyle(R.id.lytPasswordEVoucher, R.id.txtPasswordEVoucher, R
                                        .drawable.mol_bottom_cornes, R.color.gray_dark);
                            }
                        }
                    });

            this.chkServiceHours.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the Google destination field switches modes. Checking limits it to 2
                    // digits (at most 99 hours), numeric input with no autocomplete, and clears
                    // the text. Unchecking restores 255 characters, a new Places adapter around
                    // the pickup, a hint chosen by getAllowChip, and the default key listener
                    // taken from a fresh EditText.
                    if (!App.getSession().getSettings().getAllowCancelSale()) {
                        if (chkServiceHours.isChecked()) {
                            // Destination field takes the number of hours
                            txtDestination.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
                            txtDestination.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                            DigitsKeyListener listener = DigitsKeyListener.getInstance("1234567890");
                            txtDestination.setKeyListener(listener);
                            ((TextView) findViewById(R.id.lblDestination)).setText(getString(R.string
                                    .lbl_hint_hours));
                            txtDestination.setHint(getString(R.string.lbl_hint_hour));
                            txtDestination.setAdapter(null);
                            txtDestination.setText("");
                        } else {
                            txtDestination.setFilters(new InputFilter[] {new InputFilter.LengthFilter(255)});
                            destinationAdapter = new PlaceAutocompleteAdapter(view.getContext
                                    (), googleApiClient,
                                    TaxionUtils.boundsAround(new LatLng(address
                                            .getLatitude().doubleValue(),
                                            address.getLongitude().doubleValue())), null);
                            txtDestination.setOnItemClickListener(placeItemClickListener);
                            txtDestination.setAdapter(destinationAdapter);
                            ((TextView) findViewById(R.id.lblDestination)).setText(getString(R.string
                                    .lbl_hint_destination));
                            if (App.getSession().getSettings() != null && App.getSession()
                                    .getSettings().getAllowChip()) {
                                txtDestination.setHint(getString(R.string
                                        .lbl_hint_address2));
                            } else {
                                txtDestination.setHint(getString(R.string
                                        .lbl_hint_neighborhood2));
                            }
                            txtDestination.setRawInputType(InputType.TYPE_CLASS_TEXT);
                            txtDestination.setKeyListener(new EditText(getApplicationContext())
                                    .getKeyListener());
                        }
                        txtDestination.requestFocus();
                        TaxionUtils.toggleKeyboard(ActSolicitation.this, txtDestination);
                    }
                }
            });
            this.chkClosePrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling close price requests a new route (afterSelection true), so the
                    // value and its label are recomputed.
                    showPaymentFields(R.id.txtPromotionalCode, true);
                }
            });

            hereSuggestionAdapter = new DestinationAdapter(this, R.layout.lyt_lst_destination,
                    discoveryResults);
            txtDestinationHere.setAdapter(hereSuggestionAdapter);
        } catch (Exception ignored) {
        }
    }

    /**
     * Refreshes the estimate from the Google field. Tag 0 means the text was typed, so the
     * destination becomes a text-only Labels. With quick pay, a typed text or focus true shows the
     * spinner; focus true also requests a route or, in hours mode, prices the hours. When focus is
     * false and a distance is stored, the stored route is re-priced. The tag always ends at 0.
     */
    private void applyDistanceEstimate(int txtId, boolean focus) {
        // Selection 0 scrolls a long destination back to its start.
        txtDestination.setSelection(0);
        if ((Integer) txtDestination.getTag() == 0) {
            address.setDestination(new Labels(txtDestination.getText().toString()));
        }

        if (App.getSession().getSettings().getAllowQuickPay()) {
            // Example: after a suggestion tap (tag 1) followed by a payment with afterSelection
            // false, this block is skipped. The next block then re-prices the stored distance with
            // the new discount.
            if (((Integer) txtDestination.getTag() == 0 && !txtDestination.getText().toString().equals(""))
                    || focus) {
                if (focus) {
                    if (chkServiceHours.isChecked()) {
                        if (!txtDestination.getText().toString().equals("")) {
                            // In hours mode the field holds at most 2 digits, so parseInt gets
                            // 0–99. An empty field skips pricing.
                            applyFixedHoursPrice(Integer.parseInt(txtDestination.getText().toString()));
                        }
                    } else {
                        solicitationClient.requestRoute(0, typeCar,
                                String.valueOf(TaxionUtils.truncateDecimals(address.getLatitude().doubleValue(), 6)) + ","
                                        + String.valueOf(TaxionUtils.truncateDecimals(address.getLongitude().doubleValue(), 6)),
                                txtDestination.getText().toString());
                        setEstimateVisibility(false, true);
                    }
                } else {
                    setEstimateVisibility(false, true);
                }
                findViewById(txtId).requestFocus();
            }
            if (!focus && distance != null && !txtDestination.getText().toString().equals("")) {
                if (chkServiceHours.isChecked()) {
                    applyFixedHoursPrice(Integer.parseInt(txtDestination.getText().toString()));
                } else {
                    updateEstimate(estimateTypeCode, distance, duration, estimateLocation);
                }
            }
            txtDestination.setTag(0);
        }
    }

    /**
     * Lets ActSetOff pick the discount for a category with several tags (request code 105). The
     * reply carries the category and a "setOff" percent.
     */
    private void openPaymentOptions(final Category pagamento) {
        Intent intent = new Intent(this, ActSetOff.class);
        intent.setFlags(android.R.id.background);
        intent.putExtra("formaPGTONew", pagamento);
        this.startActivityForResult(intent, 105);
    }

    /**
     * Looks up the business for this code at the device location. The reply arrives in
     * onResultTextPair.
     */
    private void validateCode(final String code) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ctrDisp.getBusinessName(0, code,
                        String.valueOf(App.getLocation().getLatitude()),
                        String.valueOf(App.getLocation().getLongitude()), false);
            }
        });
    }

    /**
     * Passes the current required-fields string only when it is longer than one character,
     * otherwise "". fromAlert is true when validateFields opened the screen because the string was
     * missing.
     */
    private void openRequiredFields(boolean fromAlert) {
        Intent intent = new Intent(this, ActRequiredFields.class);
        intent.setFlags(android.R.id.background);
        intent.putExtra("alert", fromAlert);
        intent.putExtra("campoObrig", btnRequiredFields.getTag() == null
                || btnRequiredFields.getTag().toString().length() <= 1 ? "" :
                btnRequiredFields.getTag().toString());
        this.startActivityForResult(intent, 104);
    }

    /**
     * Inverse of paymentLabelFromCode over the same 45 pairs. For example "PP" gives 12 and "E"
     * gives 4. Any unknown label returns 0, the same as "D".
     */
    @SuppressLint("DefaultLocale")
    private int paymentCodeFromLabel(String paymentCode) {
        if (paymentCode.equals("D")) {
            return 0;
        } else if (paymentCode.equals("V"))
            return 3;
        else if (paymentCode.equals("M")) {
            return 2;
        } else if (paymentCode.equals("I")) {
            return 1;
        } else if (paymentCode.equals("E")) {
            return 4;
        } else if (paymentCode.equals("W")) {
            return 5;
        } else if (paymentCode.equals("A")) {
            return 6;
        } else if (paymentCode.equals("X")) {
            return 7;
        } else if (paymentCode.equals("R")) {
            return 8;
        } else if (paymentCode.equals("VA")) {
            return 9;
        } else if (paymentCode.equals("CH")) {
            return 10;
        } else if (paymentCode.equals("11")) {
            return 11;
        } else if (paymentCode.equals("PP")) {
            return 12;
        } else if (paymentCode.equals("L")) {
            return 13;
        } else if (paymentCode.equals("D3")) {
            return 14;
        } else if (paymentCode.equals("D1")) {
            return 15;
        } else if (paymentCode.equals("D5")) {
            return 16;
        } else if (paymentCode.equals("D4")) {
            return 17;
        } else if (paymentCode.equals("C1")) {
            return 18;
        } else if (paymentCode.equals("C3")) {
            return 19;
        } else if (paymentCode.equals("X1")) {
            return 20;
        } else if (paymentCode.equals("X3")) {
            return 21;
        } else if (paymentCode.equals("L1")) {
            return 22;
        } else if (paymentCode.equals("L3")) {
            return 23;
        } else if (paymentCode.equals("C")) {
            return 24;
        } else if (paymentCode.equals("D2")) {
            return 25;
        } else if (paymentCode.equals("I2")) {
            return 26;
        } else if (paymentCode.equals("M2")) {
            return 27;
        } else if (paymentCode.equals("B")) {
            return 28;
        } else if (paymentCode.equals("B3")) {
            return 29;
        } else if (paymentCode.equals("D0")) {
            return 30;
        } else if (paymentCode.equals("C0")) {
            return 31;
        } else if (paymentCode.equals("C2")) {
            return 32;
        } else if (paymentCode.equals("L0")) {
            return 33;
        } else if (paymentCode.equals("L2")) {
            return 34;
        } else if (paymentCode.equals("X0")) {
            return 35;
        } else if (paymentCode.equals("X2")) {
            return 36;
        } else if (paymentCode.equals("C4")) {
            return 37;
        } else if (paymentCode.equals("C5")) {
            return 38;
        } else if (paymentCode.equals("L4")) {
            return 39;
        } else if (paymentCode.equals("L5")) {
            return 40;
        } else if (paymentCode.equals("C7")) {
            return 41;
        } else if (paymentCode.equals("C6")) {
            return 42;
        } else if (paymentCode.equals("L7")) {
            return 43;
        } else if (paymentCode.equals("L6")) {
            return 44;
        }
        return 0;
    }

    /**
     * The client is built here but connected only in onStart. It must exist before
     * applyConfigVisibility builds the Places adapter during restoreState.
     */
    private void initServices() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
        placesAutocomplete = new com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder();
    }

    /**
     * 1 shows the passenger, cellphone and neighborhood/city rows and relabels the toggle; any
     * other value hides them.
     */
    private void setLayoutMode(int layoutMode) {

        if (layoutMode == 1) {
            txtAdvance.setText(getString(R.string.lbl_simple));
            this.findViewById(R.id.lytPassenger).setVisibility(View.VISIBLE);
            this.findViewById(R.id.lytCellphone).setVisibility(View.VISIBLE);
            this.findViewById(R.id.lytNeighborhoodCity).setVisibility(View.VISIBLE);
        } else {
            txtAdvance.setText(getString(R.string.lbl_advanced));
            this.findViewById(R.id.lytPassenger).setVisibility(View.GONE);
            this.findViewById(R.id.lytCellphone).setVisibility(View.GONE);
            this.findViewById(R.id.lytNeighborhoodCity).setVisibility(View.GONE);
        }
    }

    /**
     * HERE counterpart of applyDistanceEstimate, reading txtDestinationHere's text. The coordinate
     * flag is still txtDestination's tag, which the HERE item click sets to 1.
     */
    private void applyHereDistanceEstimate(int txtId, boolean focus) {
        txtDestinationHere.setSelection(0);
        if ((Integer) txtDestination.getTag() == 0) {
            address.setDestination(new Labels(txtDestinationHere.getText().toString()));
        }

        if (App.getSession().getSettings().getAllowQuickPay()) {
            if (((Integer) txtDestination.getTag() == 0 && !txtDestinationHere.getText().toString().equals(""))
                    || focus) {
                if (focus) {
                    if (chkServiceHours.isChecked()) {
                        if (!txtDestinationHere.getText().toString().equals("")) {
                            applyFixedHoursPrice(Integer.parseInt(txtDestinationHere.getText().toString()));
                        }
                    } else {
                        solicitationClient.requestRoute(0, typeCar,
                                String.valueOf(TaxionUtils.truncateDecimals(address.getLatitude().doubleValue(), 6)) + ","
                                        + String.valueOf(TaxionUtils.truncateDecimals(address.getLongitude().doubleValue(), 6)),
                                txtDestinationHere.getText().toString());
                        setEstimateVisibility(false, true);
                    }
                } else {
                    setEstimateVisibility(false, true);
                }
                findViewById(txtId).requestFocus();
            }
            if (!focus && distance != null && !txtDestinationHere.getText().toString().equals("")) {
                if (chkServiceHours.isChecked()) {
                    applyFixedHoursPrice(Integer.parseInt(txtDestinationHere.getText().toString()));
                } else {
                    updateEstimate(estimateTypeCode, distance, duration, estimateLocation);
                }
            }
            txtDestination.setTag(0);
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // LIFECYCLE & CALLBACKS
    // ═══════════════════════════════════════════════════════════════════

    private void setupSolicitationCallbacks() {
        // The codes handled here are the ones this class passes to dialogMain.showMessage and
        // showAltMessage: 1 request confirmation, 2 ride scheduled, 3 missing number, 4 PayPal, 5
        // contact support, 6 destination required, 8 card registration.
        dialogMain.addListener(new ResponseListener() {
            @Override
            public void onStatus(int responseCode) {
            }

            @Override
            public void onResult(int responseCode, Object object) {
            }

            @Override
            public void onResponse(Object key, Object valueNew, Object value, String keyStr) {
            }

            // Any failure closes the screen; code 0 maps to RESULT_OK and every other code to
            // RESULT_CANCELED.
            @Override
            public void onFailure(int responseCode, Object object) {
                finishWithResult(responseCode);
            }

            @Override
            public void onSuccess(int responseCode, Object object) {
                // The dialog is dismissed first, so cases that show a new prompt reuse a closed
                // dialog.
                dialogMain.dismiss();
                switch (responseCode) {
                    case 2:
                        // Code 2 comes from showOutOfRange, shown after a scheduled ride is
                        // accepted, and closes the screen with RESULT_OK.
                        finishWithResult(0);
                        break;
                    case 3:
                        // Code 3 comes from the empty-number prompt in validateFields; this answer
                        // goes straight to the request confirmation without the options text.
                        dialogMain.showInfo(R.drawable.ic_notice, false, false);
                        dialogMain.setInfoMessage(getString(R.string.msg_solicitation_1, ""));
                        dialogMain.showMessage(1, getString(R.string.lbl_yes));
                        dialogMain.showAltMessage(1, getString(R.string.lbl_no));
                        break;
                    case 6:
                        // Code 6 reopens the confirmation after a 500 ms one-shot timer, on the UI
                        // thread, with validate false, so validateDestination does not ask again.
                        final Timer t1 = new Timer();
                        t1.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                t1.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        confirmSolicitation(false);
                                    }
                                });
                            }
                        }, 500);
                        break;
                    case 7:
                        // Focuses whichever destination field is visible.
                        if (App.getSession().getSettings().getAllowCancelSale()) {
                            txtDestinationHere.requestFocus();
                        } else {
                            txtDestination.requestFocus();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCancel(int responseCode, Object object) {
                dialogMain.dismiss();
                switch (responseCode) {
                    // Builds the Ride from the form. Each setter below receives exactly the value
                    // passed to it, for example setPickupCity gets the house number text and
                    // setCardNumber the payment code. Code that reads this Ride elsewhere must
                    // follow these pairings.
                    case 1:
                        Ride dis = new Ride();
                        String paymentCode;
                        if (App.getSession().getSettings().getAllowCancel()) {
                            // The payment code is the Category name, or for PaymentMethod the
                            // label from paymentLabelFromCode, e.g. installments 4 gives "E". The
                            // code decides which ticket or voucher values go into the ride below.
                            paymentCode = ((Category) txtPayment.getTag()).getName();
                        } else {
                            // For the PaymentMethod model the code comes from the installments
                            // value, for example 8 gives "R".
                            paymentCode = paymentLabelFromCode(((PaymentMethod) txtPayment.getTag())
                                    .getInstallments());
                        }
                        dis.setRideCode(txtPassenger.getText().toString());
                        dis.setPickupStreet(txtAddress.getText().toString());
                        dis.setPickupCity(txtNumber.getText().toString());
                        dis.setVehicleModel(txtComplement.getText().toString());
                        dis.setVehiclePlate(txtNeighborhood.getText().toString());
                        dis.setVehicleColor(txtCity.getText().toString());
                        dis.setDriverPhone(address.getState().toString());
                        dis.setDriverPhoto(txtReference.getText().toString());
                        dis.setDriverCode(null);
                        dis.setCustomerName(null);
                        // Only digits and any other characters remain, so "(11) 2345-6789" becomes
                        // "1123456789".
                        dis.setCustomerPhone(txtCellphone.getText().toString().trim().replace("(", "")
                                .replace(")", "").replace("-", "").replace(" ", ""));

                        Labels origem;
                        // With the "B5" code_business the destination is sent as its address text
                        // only. Otherwise the coordinates are sent with a comma decimal, so
                        // "-19.9" becomes "-19,9". A null destination adds no origin.
                        if (App.getContext().getString(R.string.code_business).toUpperCase().equals
                                ("B5")) {
                            origem = new Labels(address.getDestination().getAddress());
                            dis.setOrigin(origem);
                        } else if (address.getDestination() != null) {
                            origem = new Labels(address.getDestination().getAddress(),
                                    address.getDestination().getLatitude().replace(".", ","),
                                    address.getDestination().getLongitude().replace(".", ","));
                            dis.setOrigin(origem);
                        }

                        dis.setPaymentMethod(null);
                        dis.setCardNumber(paymentCode);
                        dis.setNotes(null);
                        dis.setReference(null);

                        Date nowData;
                        // Immediate rides are detected by the literal texts "IMEDIATO",
                        // "IMMEDIATE" and "INMEDIATO". A scheduled ride sends its time plus ":00",
                        // the current time, and the scheduled time normalized to UTC.
                        if (!txtScheduled.getText().toString().trim().equals("IMEDIATO") && !txtScheduled
                                .getText().toString().trim().equals("IMMEDIATE") && !txtScheduled
                                .getText().toString().trim().equals("INMEDIATO")) {
                            dis.setProtocol(txtScheduled.getText().toString() + ":00");
                            dis.setCancelReason(TaxionUtils.formatDate(new Date(), "dd/MM/yyyy HH:mm:ss"));
                            dis.setTripType(TaxionUtils.formatDate(TaxionUtils.normalizeToUtc(TaxionUtils
                                            .parseDate(txtScheduled.getText().toString() + ":00",
                                                    "dd/MM/yyyy HH:mm:ss")),
                                    "dd/MM/yyyy HH:mm:ss"));
                            nowData = new Date();
                        } else {
                            nowData = new Date();
                            dis.setProtocol(TaxionUtils.formatDate(nowData, "dd/MM/yyyy HH:mm:ss"));
                            dis.setCancelReason(TaxionUtils.formatDate(nowData, "dd/MM/yyyy HH:mm:ss"));
                            dis.setTripType(TaxionUtils.formatDate(TaxionUtils.normalizeToUtc(nowData),
                                    "dd/MM/yyyy HH:mm:ss"));
                        }

                        // Sent as current time normalized to UTC, whether the ride is immediate or
                        // scheduled.
                        dis.setTariff(TaxionUtils.formatDate(TaxionUtils.normalizeToUtc(nowData),
                                "dd/MM/yyyy HH:mm:ss"));
                        // Pickup coordinates go through truncateDecimals with 6 and then use a
                        // comma as decimal separator.
                        dis.setStartedAt(String.valueOf(TaxionUtils
                                .truncateDecimals(address.getLatitude().doubleValue(), 6)).replace(".",
                                ","));
                        dis.setFinishedAt(String.valueOf(TaxionUtils
                                .truncateDecimals(address.getLongitude().doubleValue(), 6)).replace(".",
                                ","));
                        dis.setArrivedAt(null);
                        dis.setRequestedAt(txtCode.getText().toString());
                        dis.setCancelledAt(App.getSession().getDevice().getSerialNumber());

                        // The password sent matches the payment: e-ticket for "E", e-voucher for
                        // "R", null otherwise.
                        if (paymentCode.equals("E")) {
                            dis.setScheduledAt(txtPasswordETicket.getText().toString());
                        } else if (paymentCode.equals("R")) {
                            dis.setScheduledAt(txtPasswordEVoucher.getText().toString());
                        } else {
                            dis.setScheduledAt(null);
                        }

                        if (paymentCode.equals("E")) {
                            dis.setCustomerEmail(txtETicket.getText().toString());
                        } else if (paymentCode.equals("R")) {
                            // The e-voucher number has "." and "-" removed before sending.
                            dis.setCustomerEmail(txtEVoucher.getText().toString().replace(".", "")
                                    .replace("-", ""));
                        } else {
                            dis.setCustomerEmail(null);
                        }

                        dis.setStatus(txtPromotionalCode.getText().toString().trim());
                        // The Category model sends the percent chosen on this screen, while the
                        // PaymentMethod model sends the method's own fee.
                        dis.setPrice(App.getSession().getSettings().getAllowCancel() ? discountPercent :
                                ((PaymentMethod) txtPayment.getTag()).getFee());
                        dis.setSeats(typeCar);
                        // btnOptions' tag always holds at least "", so split gives one element and
                        // the first part is the restrictions text.
                        String[] campos = btnOptions.getTag().toString().split("\\|");
                        dis.setPickupAddress(campos.length > 0 ? campos[0] : "");
                        dis.setDropoffAddress(btnRequiredFields.getTag() != null && !btnRequiredFields
                                .getTag()
                                .toString()
                                .equals("")
                                ? btnRequiredFields.getTag().toString() : "");
                        if (cardUserId != null) {
                            dis.setDriverName(cardUserId);
                        }

                        dis.setDistance(estimatedValue);
                        dis.setDuration(yearVehicle);
                        dis.setRating(driverEvaluation);
                        // Distance and duration must be integer strings here, and "" or null
                        // becomes 0.
                        dis.setLuggage(distance != null ? Integer.parseInt(distance.equals("") ? "0"
                                : distance) : 0);
                        dis.setStops(duration != null ? Integer.parseInt(duration.equals("") ? "0" :
                                duration) : 0);
                        dis.setChildren(chkClosePrice.isChecked() ? 1 : 0);
                        // With getAllowSplit and a destination that has a latitude, the ride goes
                        // to the map screen first (request 107), which returns it for sending.
                        // Otherwise it is sent at once.
                        if (App.getSession().getSettings().getAllowSplit() && address.getDestination() != null &&
                                !address.getDestination().getLatitude().equals("")) {
                            openMaps(dis,
                                    new LatLng(address.getLatitude().doubleValue(), address.getLongitude().doubleValue()),
                                    new LatLng(Double.parseDouble(address.getDestination().getLatitude()),
                                            Double.parseDouble(address.getDestination().getLongitude())),
                                    txtAddress.getText().toString(), address.getDestination().getAddress());
                        } else {
                            sendRide(dis);
                        }
                        break;
                    case 3:
                        // Code 3's other answer sends the user back to fill the number.
                        txtNumber.requestFocus();
                        break;
                    case 4:
                        // Code 4 is the PayPal prompt; this answer opens the signup page.
                        openPayPalSignup();
                        break;
                    case 5:
                        // Code 5 is the contact-support prompt; its object is opened as a URL.
                        openUrl((String) object);
                        break;
                    case 6:
                        // Code 6's other answer focuses the destination so the user can fill it.
                        if (App.getSession().getSettings().getAllowCancelSale()) {
                            txtDestinationHere.requestFocus();
                        } else {
                            txtDestination.requestFocus();
                        }
                        break;
                    case 8:
                        // Code 8 is the business prompt for a "CS" payment with no options; this
                        // answer opens card registration.
                        openRegisterCard();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Posting to the bar puts the change on the UI thread, which scheduleHideBar needs because its
     * timer calls this from a background thread.
     */
    private void setHeaderVisibility(final int visibility) {
        lytTopBar.post(new Runnable() {
            @Override
            public void run() {
                lytTopBar.setVisibility(visibility);
            }
        });
    }

    /**
     * PaymentMethod-model twin of applyPaymentCode: the installments value is the code, and 3/9/6,
     * 4, 8 and 12 correspond to "V"/"VA"/"A", "E", "R" and "PP".
     */
    private void applyPaymentType(int paymentCode, boolean focus) {
        if (paymentCode == 3 || paymentCode == 9 || paymentCode == 6) {
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            txtETicket.setText("");
            txtPasswordETicket.setText("");
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtEVoucher.setText("");
            txtPasswordEVoucher.setText("");
            if (screenType == ScreenType.BASIC) {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R
                        .color.gray_dark);
            } else {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R
                        .color.gray_dark);
            }
            layoutCode.setVisibility(View.VISIBLE);
            if (focus) {
                txtCode.requestFocus();
                TaxionUtils.toggleKeyboard(this, txtCode);
            }
        } else if (paymentCode == 4) {
            layoutCode.setVisibility(View.GONE);
            layoutCodeName.setVisibility(View.GONE);
            btnRequiredFields.setVisibility(View.GONE);
            txtCode.setText("");
            lblCodeName.setText("");
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtEVoucher.setText("");
            txtPasswordEVoucher.setText("");
            if (screenType == ScreenType.BASIC) {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R
                        .color.gray_dark);
            } else {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R
                        .color.gray_dark);
            }
            findViewById(R.id.lytETicket).setVisibility(View.VISIBLE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.VISIBLE);
            if (focus) {
                txtETicket.requestFocus();
                TaxionUtils.toggleKeyboard(this, txtETicket);
            }
        } else if (paymentCode == 8) {
            txtCode.setText("");
            lblCodeName.setText("");
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            txtETicket.setText("");
            txtPasswordETicket.setText("");
            if (screenType == ScreenType.BASIC) {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R
                        .color.gray_dark);
            } else {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R
                        .color.gray_dark);
            }
            layoutCode.setVisibility(View.VISIBLE);
            findViewById(R.id.lytEVoucher).setVisibility(View.VISIBLE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.VISIBLE);
            setFieldStyle(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color
                    .gray_dark);
            findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_middle_cornes);
            if (focus) {
                txtCode.requestFocus();
                TaxionUtils.toggleKeyboard(this, txtCode);
            }
        } else {
            if (screenType == ScreenType.BASIC) {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes, R
                        .color.gray_dark);
            } else {
                setFieldStyle(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_login, R.color
                        .gray_dark);
            }
            layoutCode.setVisibility(View.GONE);
            layoutCodeName.setVisibility(View.GONE);
            btnRequiredFields.setVisibility(View.GONE);
            findViewById(R.id.lytETicket).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordETicket).setVisibility(View.GONE);
            findViewById(R.id.lytEVoucher).setVisibility(View.GONE);
            findViewById(R.id.lytPasswordEVoucher).setVisibility(View.GONE);
            txtCode.setText("");
            lblCodeName.setText("");
            txtETicket.setText("");
            txtPasswordETicket.setText("");
            txtEVoucher.setText("");
            txtPasswordEVoucher.setText("");
            // As in applyPaymentCode, the PayPal prompt needs code 12 and a timeout setting of 0.
            if (App.getSession().getSettings().getTimeout() == 0 && paymentCode == 12) {
                showPayPalDialog();
            }
        }
    }

    /**
     * Hands the ride id to ActDispatch with zero coordinates, then closes this screen with
     * RESULT_OK. The 310 reply therefore never reaches this activity.
     */
    private void openDispatch(String corridaId) {
        Intent corrida = new Intent(this, ActDispatch.class);
        corrida.putExtra("corridaId", corridaId);
        corrida.putExtra("latitude", 0);
        corrida.putExtra("longitude", 0);
        this.startActivityForResult(corrida, 310);
        finishWithResult(0);
    }

    /**
     * Numeric payment code to label, used to fill the Ride for the PaymentMethod model. 0–44 each
     * map to one label, and any other value returns "". paymentCodeFromLabel is the reverse table.
     */
    @SuppressLint("DefaultLocale")
    private String paymentLabelFromCode(int paymentCode) {
        if (paymentCode == 0) {
            return "D";
        } else if (paymentCode == 3) {
            return "V";
        } else if (paymentCode == 2) {
            return "M";
        } else if (paymentCode == 1) {
            return "I";
        } else if (paymentCode == 4) {
            return "E";
        } else if (paymentCode == 5) {
            return "W";
        } else if (paymentCode == 6) {
            return "A";
        } else if (paymentCode == 7) {
            return "X";
        } else if (paymentCode == 8) {
            return "R";
        } else if (paymentCode == 9) {
            return "VA";
        } else if (paymentCode == 10) {
            return "CH";
        } else if (paymentCode == 11) {
            return "11";
        } else if (paymentCode == 12) {
            return "PP";
        } else if (paymentCode == 13) {
            return "L";
        } else if (paymentCode == 14) {
            return "D3";
        } else if (paymentCode == 15) {
            return "D1";
        } else if (paymentCode == 16) {
            return "D5";
        } else if (paymentCode == 17) {
            return "D4";
        } else if (paymentCode == 18) {
            return "C1";
        } else if (paymentCode == 19) {
            return "C3";
        } else if (paymentCode == 20) {
            return "X1";
        } else if (paymentCode == 21) {
            return "X3";
        } else if (paymentCode == 22) {
            return "L1";
        } else if (paymentCode == 23) {
            return "L3";
        } else if (paymentCode == 24) {
            return "C";
        } else if (paymentCode == 25) {
            return "D2";
        } else if (paymentCode == 26) {
            return "I2";
        } else if (paymentCode == 27) {
            return "M2";
        } else if (paymentCode == 28) {
            return "B";
        } else if (paymentCode == 29) {
            return "B3";
        } else if (paymentCode == 30) {
            return "D0";
        } else if (paymentCode == 31) {
            return "C0";
        } else if (paymentCode == 32) {
            return "C2";
        } else if (paymentCode == 33) {
            return "L0";
        } else if (paymentCode == 34) {
            return "L2";
        } else if (paymentCode == 35) {
            return "X0";
        } else if (paymentCode == 36) {
            return "X2";
        } else if (paymentCode == 37) {
            return "C4";
        } else if (paymentCode == 38) {
            return "C5";
        } else if (paymentCode == 39) {
            return "L4";
        } else if (paymentCode == 40) {
            return "L5";
        } else if (paymentCode == 41) {
            return "C7";
        } else if (paymentCode == 42) {
            return "C6";
        } else if (paymentCode == 43) {
            return "L7";
        } else if (paymentCode == 44) {
            return "L6";
        }
        return "";
    }

    /**
     * Only onRouteReady is used. It stores the route's type code, distance, duration and location
     * before pricing, so later calls with afterSelection false can re-price without a new request.
     */
    private void loadEstimateCallback() {
        solicitationClient.addListener(new RouteCallback() {
            @Override
            public void onRouteReady(RouteCallback.RouteResult result, int indexItem, int estimateTypeCode,
                                      String distance,
                                      String duration, Labels labels) {
                ActSolicitation.this.estimateTypeCode = estimateTypeCode;
                ActSolicitation.this.distance = distance;
                ActSolicitation.this.duration = duration;
                estimateLocation = labels;
                updateEstimate(estimateTypeCode, distance, duration, labels);
            }

            @Override
            public void onRouteDetails(RouteCallback.RouteResult result, int indexItem,
                                       String description, String startAddress, String endAddress, long arrivalTime, List<List<HashMap<String, String>>> segmentPoints) {
            }

            @Override
            public void onLocationResolved(RouteCallback.RouteResult result, LatLng coordinate, String address) {
            }
        });
    }

    /**
     * Prompt under code 5 with the number attached to the "yes" message. The onCancel handler for
     * code 5 passes its object to openUrl.
     */
    private void showContactSupport(String number) {
        dialogMain.showInfo(R.drawable.ic_notice, false, false);
        dialogMain.setInfoMessage(getString(R.string.msg_solicitation_16));
        dialogMain.showMessageWith(5, getString(R.string.lbl_yes), number);
        dialogMain.showAltMessage(5, getString(R.string.lbl_no));
    }

    /**
     * Of the manager's callbacks only onError and onResultTextPair act; the rest are left empty.
     */
    private void setBusinessCallback() {
        ctrDisp.setListener(new ServiceCallback() {
            @Override
            public void onResultStatus(ServiceCallback.ServiceResult result) {
            }

            @Override
            public void onResultCode(ServiceCallback.ServiceResult result, int code) {
            }

            @Override
            public void onResultData(ServiceCallback.ServiceResult result, Object userObject) {
            }

            @Override
            public void onResultText(ServiceCallback.ServiceResult result, String text) {
            }

            @Override
            public void onResultMessages(ServiceCallback.ServiceResult result, String text, String selectedCardJson) {
            }

            @Override
            public void onResultList(ServiceCallback.ServiceResult result, ArrayList<Option> dataList) {
            }

            @Override
            public void onResultItems(ServiceCallback.ServiceResult result, List<MapMarker> items) {
            }

            @Override
            public void onResultFlag(ServiceCallback.ServiceResult result, boolean flag) {
            }

            @Override
            public void onError(String message) {
                // "LIMIT_EXCEEDED" is ignored. For an immediate ride any other message is passed
                // to openDispatch as the ride id, and this screen closes. For a scheduled ride the
                // ride-scheduled notice is shown. A null message does nothing.
                if (message != null) {
                    // The error channel also carries the ride id for an immediate ride; the
                    // schedule text decides which screen follows.
                    if (message.equals("LIMIT_EXCEEDED")) {
                        return;
                    } else if (txtScheduled.getText().toString().equals("IMEDIATO") || txtScheduled
                            .getText().toString()
                            .trim().equals("IMMEDIATE") || txtScheduled.getText().toString().trim()
                            .equals("INMEDIATO")) {
                        openDispatch(message);
                    } else {
                        showOutOfRange();
                    }
                }
            }

            @Override
            public void onResultOk(ServiceCallback.ServiceResult result) {
            }

            @Override
            public void onResultPayload(ServiceCallback.ServiceResult result, Object userObject) {
            }

            @Override
            public void onResultMessage(ServiceCallback.ServiceResult result, String text) {
            }

            @Override
            public void onResultTextPair(ServiceCallback.ServiceResult result, String first, String second) {
                // SUCCESS shows the business name, shows the required-fields button when
                // getRequireSignature is set and second is "1", and after 1000 ms moves on to the
                // e-voucher field or txtFocus. The contact result shows the name and the support
                // prompt. Any other result hides the name row and refocuses the code field.
                if (result == ServiceCallback.ServiceResult.SUCCESS) {
                    lblCodeName.setVisibility(View.VISIBLE);
                    findViewById(R.id.pbProgress).setVisibility(View.GONE);
                    lblCodeName.setText(first);
                    if (App.getSession().getSettings().getRequireSignature()) {
                        if (second != null && second.equals("1")) {
                            btnRequiredFields.setVisibility(View.VISIBLE);
                        }
                    }

                    if (txtPayment.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER"))
                    {
                        scrollToField(R.id.txtEVoucher, 1000);
                    } else {
                        scrollToField(R.id.txtFocus, 1000);
                    }
                } else if (result == ServiceCallback.ServiceResult.CONTACT_PLAYTAXI) {
                    lblCodeName.setText(first);
                    lblCodeName.setVisibility(View.VISIBLE);
                    findViewById(R.id.pbProgress).setVisibility(View.GONE);
                    showContactSupport(second);
                } else {
                    lblCodeName.setVisibility(View.GONE);
                    layoutCodeName.setVisibility(View.GONE);
                    findViewById(R.id.pbProgress).setVisibility(View.GONE);
                    // Focusing the code field runs its focus handler, which clears the rejected
                    // code so a new one can be typed.
                    txtCode.requestFocus();
                }
            }

            @Override
            public void onResultNotFound(ServiceCallback.ServiceResult result) {
            }

            @Override
            public void onResultValue(ServiceCallback.ServiceResult result, Object userObject) {
            }

            @Override
            public void onResultExpired(ServiceCallback.ServiceResult result) {
            }

            @Override
            public void onResultExpiredDetail(ServiceCallback.ServiceResult result, Object userObject) {
            }

            @Override
            public void onResultCancel(ServiceCallback.ServiceResult result) {
            }

            @Override
            public void onResultDetail(ServiceCallback.ServiceResult result, Object userObject) {
            }

            @Override
            public void onResultNew(ServiceCallback.ServiceResult result) {
            }

            @Override
            public void onResultNewDetail(ServiceCallback.ServiceResult result, Object userObject) {
            }

            @Override
            public void onResultOther(ServiceCallback.ServiceResult result) {
            }

            @Override
            public void onResultOtherDetail(ServiceCallback.ServiceResult result, Object userObject) {
            }

            @Override
            public void onResultExtra(ServiceCallback.ServiceResult result, Object userObject) {
            }
        });
    }

    /**
     * Code 0 finishes with RESULT_OK and anything else with RESULT_CANCELED. The manager is marked
     * closing before finish so it stops treating this activity as live.
     */
    private void finishWithResult(int resultCode) {
        if (!App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
            TaxionUtils.hideKeyboard(this, txtDestination);
        }
        ctrDisp.setClosing(true);
        setResult(resultCode == 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * ACTION_VIEW on the parsed URL; without an app to handle it, startActivity throws
     * ActivityNotFoundException.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Any int preference only marks the demo as seen. The boolean preference writes "1" or "0" to
     * the device's MAC-address field, which showDemoIfNeeded reads, and also persists it under the
     * given key.
     */
    private void setDemoCallback() {
        dialogDemo.addListener(new PreferenceWriter() {
            @Override
            public void setIntPreference(String key, int position) {
                viewDemo = true;
            }

            @Override
            public void setBooleanPreference(String key, boolean checked) {
                String value;
                if (checked) {
                    App.getSession().getDevice().setMacAddress("1");
                    value = "1";
                } else {
                    App.getSession().getDevice().setMacAddress("0");
                    value = "0";
                }
                ctrSettings.putPreference(key, value);
            }
        });
    }

    // HERE search results
    class SearchResultListener implements ResultListener {
        /**
         * Rebuilds the HERE suggestions. The list is cleared first, so an error leaves it empty.
         * Only PLACE results are kept. The vicinity is split on "<br/>" and the second part is
         * added only when it is non-empty and does not start with a digit: "Rua A 100<br/>Centro"
         * gives "Rua A 100 - Centro", and "Rua A<br/>30140" gives "Rua A".
         */
        public void showResults(DiscoveryResultPage data, ErrorCode error) {

            discoveryResults.clear();
            if (error == ErrorCode.NONE) {

                for (DiscoveryResult place : data.getItems()) {
                    if (place.getResultType() == DiscoveryResult.ResultType.PLACE) {
                        PlaceLink pl = (PlaceLink) place;

                        String[] parts = pl.getVicinity().split("<br/>");
                        String address1 = new StringBuilder().append(parts.length > 0 ? parts[0] : "")
                                .append(parts.length > 1 && !parts[1].isEmpty() && !TaxionUtils.isNumeric(parts[1].substring(0, 1))
                                        ? " - " + parts[1] : "").toString();

                        discoveryResults.add(new MapPlace(pl.getId(), pl.getTitle(), address1, pl.getPosition()));
                    }
                }
            }
            // A new adapter over the same list makes the field show the refreshed suggestions.
            hereSuggestionAdapter = new DestinationAdapter(ActSolicitation.this, R.layout.lyt_lst_destination, discoveryResults);
            txtDestinationHere.setAdapter(hereSuggestionAdapter);
        }

        @Override
        public void onCompleted(Object data, ErrorCode error) {
            // HERE delivers the page as Object; the cast assumes a DiscoveryRequest result.
            showResults((DiscoveryResultPage) data, error);
        }
    }

    // Price for a service by hours
    private void applyFixedHoursPrice(int hours) {
        // Hours price is fixedFee × hours rounded to two decimals, then the discount, then the
        // same floor as updateEstimate case 2. Example: fee 50.0, 3 hours and 10% gives 150.0,
        // then 135.0, which is above a limit of 100 and shows "R$ 135.00". Duration shows hours ×
        // 3600 seconds, and distance shows lbl_null.
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String currencySymbol = "R$ ";

        if ((int) App.getSession().getSettings().getInterestRate() == 4) {
            currencySymbol = "$ ";
        }

        double value = 0.0;
        try {
            value = Double.parseDouble(String.valueOf(decimalFormat.parse
                    (decimalFormat.format(App.getSession().getSettings().getFixedFee() * hours))));
        } catch (Exception ignored) {
        }

        if (discountPercent > 0) {
            value = value - (discountPercent * value) / 100;
        }

        if (discountPercent > 0 && App.getSession().getSettings().getMaxValue() > 0) {
            value = value < App.getSession().getSettings().getMaxValue() ? App.getSession().getSettings().getMaxValue() : value;
        } else {
            value = value < App.getSession().getSettings().getLimit() ? App.getSession().getSettings().getLimit() : value;
        }

        if (value > 0) {
            txtValueEstimated.setText(currencySymbol + decimalFormat.format(value));
        } else {
            txtValueEstimated.setText(currencySymbol + getString(R.string.lbl_null));
        }

        estimatedValue = value;
        ((TextView) findViewById(R.id.txtDistance)).setText(getString(R.string.lbl_null));
        ((TextView) findViewById(R.id.txtDuration)).setText(TaxionUtils.formatHoursMinutes(Double.valueOf(hours * 3600)));
        setEstimateVisibility(true, true);
    }

    /**
     * Applies settings-driven visibility after state is restored. It reads address coordinates for
     * the Places bounds, so address must already be set. It also decides which of the three
     * destination fields is shown.
     */
    private void applyConfigVisibility() {
        if (App.getSession().getSettings().getInterestRate() == 3.0) {
            txtValueEstimated.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._16));
        }

        if (App.getSession().getSettings().getPrintReceipt()) {
            btnOptions.setVisibility(View.VISIBLE);
        }

        if (App.getSession().getSettings() != null && App.getSession().getSettings().getAllowChip()) {
            txtDestination.setHint(R.string.lbl_hint_address2);
        }

        if (App.getSession().getSettings() != null && App.getSession().getSettings().getAllowTipAdjust()) {
            this.findViewById(R.id.lytReference).setVisibility(View.GONE);
        }

        if (App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
            txtDestination.setVisibility(View.GONE);
            txtDestinationCustom.setVisibility(View.VISIBLE);
        }

        if (App.getSession() != null && !App.getSession().getSettings().getAllowPix()) {
            this.findViewById(R.id.lytPromotionalCode).setVisibility(View.GONE);
        }

        if (App.getSession() != null && (App.getSession().getSettings().getAllowVoid() || App.getSession
                ().getSettings().getRequirePassword() || App.getSession().getSettings().getAllowDebit())) {
            updateCarIcon();
        }

        // Defaulting the tag to "" keeps every split on it safe when nothing set it.
        if (btnOptions.getTag() == null) {
            btnOptions.setTag("");
        }
        destinationAdapter = new PlaceAutocompleteAdapter(ActSolicitation.this, googleApiClient,
                TaxionUtils.boundsAround(new LatLng(address
                        .getLatitude().doubleValue(), address.getLongitude().doubleValue())), null);
        txtDestination.setOnItemClickListener(placeItemClickListener);
        txtDestination.setAdapter(destinationAdapter);
        if (App.getSession().getSettings().getAllowPartial()) {
            this.findViewById(R.id.lytServiceHoursBase).setVisibility(View.VISIBLE);
        }

        if (App.getSession().getSettings().getAllowClosePrice()) {
            this.findViewById(R.id.lytClosePrice).setVisibility(View.VISIBLE);
        }
        if (App.getSession().getSettings().getAllowCancelSale()) {
            txtDestination.setVisibility(View.GONE);
            txtDestinationHere.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons by typeCar. For types 1 and 5 the getAllowDebit setting switches to the alternative
     * icon, and any unlisted type gets the default.
     */
    private void updateCarIcon() {
        switch (typeCar) {
            case 1:
                if (App.getSession().getSettings().getAllowDebit()) {
                    ivTaxi.setImageResource(R.drawable.btn_taxi_mototaxi);
                } else {
                    ivTaxi.setImageResource(R.drawable.btn_taxi_amarelo);
                }
                break;
            case 2:
                ivTaxi.setImageResource(R.drawable.btn_taxi_rosa);
                break;
            case 3:
                ivTaxi.setImageResource(R.drawable.btn_taxi_azul);
                break;
            case 4:
                ivTaxi.setImageResource(R.drawable.btn_taxi_preto);
                break;
            case 5:
                if (App.getSession().getSettings().getAllowDebit()) {
                    ivTaxi.setImageResource(R.drawable.btn_taxi_motoboy);
                } else {
                    ivTaxi.setImageResource(R.drawable.btn_taxi_camioneta);
                }
                break;
            default:
                ivTaxi.setImageResource(R.drawable.btn_taxi_amarelo);
                break;
        }
    }

    private boolean showDemoIfNeeded() {
        // Any value other than "0" counts as already seen, and true is returned without a dialog.
        // Otherwise the demo is shown and false is returned.
        if (!App.getSession().getDevice().getMacAddress().equals("0")) {
            return true;
        }

        dialogDemo = new DemoDialog(this, R.layout.lyt_demo_solicitation, "demoSolicitation");
        setDemoCallback();
        dialogDemo.show();
        return false;
    }

    /**
     * Fills the form on a fresh start. It copies address fields, sets a default payment, lets the
     * address's own payment code override it (PaymentMethod model only) and shows a stored
     * destination. With quick pay it requests a route for that destination, then places cursors
     * and focus.
     */
    private void fillFieldsFromAddress() {
        txtAddress.setText(address.getStreet());
        txtNumber.setText(address.getHouseNumber());
        txtComplement.setText(address.getComplement());
        txtNeighborhood.setText(address.getDistrict());
        txtCity.setText(address.getCity());
        txtPassenger.setText(address.getPassenger().equals("") ? passenger : address.getPassenger());
        txtCellphone.setText(cellphone);
        // A default payment is set only without a pinpad. The Category model takes "D". The
        // PaymentMethod model takes DINHEIRO (code 0, no discount) for call screen 0, and
        // DINHEIRO_15_OFF (label index 15, 15% discount) otherwise. Each default is set only when
        // that type is offered.
        if (!App.getSession().getSettings().getHasPinpad()) {
            if (App.getSession().getSettings().getAllowCancel()) {
                if (App.getSession().getSettings().getDiscounts().size() > 0) {
                    Category payment = findPaymentByCode("D");
                    txtPayment.setTag(payment);
                    setPaymentText(payment, discountPercent);
                }
            } else {
                if (typeCallScreen == 0) {
                    if (hasPaymentType(PaymentMethod.PaymentType.DINHEIRO)) {
                        txtPayment.setTag(new PaymentMethod(0, 0, PaymentMethod.PaymentType.DINHEIRO, 1, 0));
                        discountPercent = 0;
                        txtPayment.setText(PaymentMethod.labels[0]);
                    }
                } else {
                    if (hasPaymentType(PaymentMethod.PaymentType.DINHEIRO_15_OFF)) {
                        txtPayment.setTag(new PaymentMethod(0, 0, PaymentMethod.PaymentType.DINHEIRO_15_OFF, 2, 15));
                        discountPercent = 15;
                        txtPayment.setText(PaymentMethod.labels[15]);
                    }
                }
            }
        }

        // The address's payment label maps to a code that is looked up among the installment
        // plans. A label with no matching plan keeps the default.
        if (address.getPaymentCode() != null && !App.getSession().getSettings().getAllowCancel()) {
            PaymentMethod p = findPaymentMethodByType(paymentCodeFromLabel(address.getPaymentCode()));
            if (p != null) {
                txtPayment.setTag(p);
                // Display text comes from PaymentMethod.labels indexed by the numeric code.
                txtPayment.setText(PaymentMethod.labels[p.getInstallments()]);
            }
        }

        if (address.getDestination() != null) {
            txtDestination.setText(address.getDestination().getAddress());
        }
        txtReference.setText(address.getReference());
        if (App.getSession().getSettings().getAllowQuickPay()) {
            if (!txtDestination.getText().toString().equals("")) {
                setEstimateVisibility(false, true);
                solicitationClient.requestRoute(0, typeCar,
                        String.valueOf(TaxionUtils.truncateDecimals(address.getLatitude().doubleValue(), 6)) + ","
                                + String.valueOf(TaxionUtils.truncateDecimals(address.getLongitude().doubleValue(), 6)),
                        txtDestination.getText().toString());
            }
        }

        moveCursorsToEnd();
    }

    // ═══════════════════════════════════════════════════════════════════
    // HELPER METHODS
    // ═══════════════════════════════════════════════════════════════════

    // --- Initialization helpers ---

    private void readTypeScreen() {
        // Runs before setContentView, because the screen type picks the layout.
        screenType = (ScreenType) getIntent().getExtras().getSerializable("typeScreen");
    }

    private void readIntentArguments() {
        // Reads the fresh-start extras. "desconto" is the percent shown, "typeCar" and
        // "typeCallScreen" pick vehicle and payment rules, and btnOptions' tag starts empty.
        Intent intent = getIntent();
        address = (Address) intent.getExtras().getSerializable("obj");
        if (App.getSession().getSettings().getAllowCancelSale()) {
            // HERE's map engine is initialized only in HERE destination mode; the listener takes
            // no action on completion.
            MapEngine.getInstance().init(new ApplicationContext(AppContextHolder.getContext()),
                    new OnEngineInitListener() {
                        @Override
                        public void onEngineInitializationCompleted(OnEngineInitListener.Error error) {
                            OnEngineInitListener.Error none = OnEngineInitListener.Error.NONE;
                        }
                    });
        }
        // In offline mode the house number is blanked, so moveCursorsToEnd puts focus on the
        // number field.
        if (address != null && App.getSession().getSettings().getOffline()) {
            address.setHouseNumber("");
        }
        passenger = intent.getExtras().getString("passenger");
        cellphone = intent.getExtras().getString("cellphone");
        discountPercent = intent.getExtras().getDouble("desconto");
        typeCar = intent.getExtras().getInt("typeCar");
        typeCallScreen = intent.getExtras().getInt("typeCallScreen");
        btnOptions.setTag("");
    }

    /**
     * Places every cursor at the end, then picks where the user starts. A filled number without
     * "-" focuses the first empty field among complement, neighborhood and the visible
     * destination. A number containing "-" is fully selected and then focused like an empty
     * number, with a numeric keyboard.
     */
    private void moveCursorsToEnd() {
        txtAddress.setSelection(txtAddress.length());
        txtNumber.setSelection(txtNumber.length());
        txtComplement.setSelection(txtComplement.length());
        txtNeighborhood.setSelection(txtNeighborhood.length());
        txtCity.setSelection(txtCity.length());
        txtPassenger.setSelection(txtPassenger.length());
        txtCellphone.setSelection(txtCellphone.length());
        if (!App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
            txtDestination.setSelection(txtDestination.length());
        }
        txtReference.setSelection(txtReference.length());

        if (!txtNumber.getText().toString().equals("")) {
            if (!txtNumber.getText().toString().contains("-")) {
                if (txtComplement.getText().toString().equals("")) {
                    txtComplement.requestFocus();
                    TaxionUtils.toggleKeyboard(ActSolicitation.this, txtComplement);
                } else if (txtNeighborhood.getText().toString().equals("")) {
                    txtNeighborhood.requestFocus();
                    TaxionUtils.toggleKeyboard(ActSolicitation.this, txtNeighborhood);
                } else if (!App.getSession().getSettings().getAllowCancelSale() && !App
                        .getContext().getString(R.string.code_business).toUpperCase().equals("B5") &&
                        txtDestination
                                .getText().toString().equals("")) {
                    txtDestination.requestFocus();
                    TaxionUtils.toggleKeyboard(ActSolicitation.this, txtDestination);
                } else if (App.getSession().getSettings().getAllowCancelSale() && !App.getContext
                        ().getString(R.string.code_business).toUpperCase().equals("B5") &&
                        txtDestinationHere
                                .getText().toString().equals("")) {
                    txtDestinationHere.requestFocus();
                    TaxionUtils.toggleKeyboard(ActSolicitation.this, txtDestinationHere);
                }
                // Each exit restarts the 2000 ms hide-bar timer.
                scheduleHideBar(2000);
                return;
            } else {
                txtNumber.selectAll();
            }
        }

        txtNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        TaxionUtils.toggleKeyboard(ActSolicitation.this, txtNumber);
        txtNumber.requestFocus();
        setFieldStyle(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color
                .black);
        scheduleHideBar(2000);
    }

    private void openPayPalSignup() {
        // Opens the PayPal signup page in a browser activity; reached from the code-4 prompt.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://www.paypal.com/signup/account?country.x=BR&locale.x=pt_BR")
        );
        startActivity(intent);
    }

    // --- Payment/Dialog helpers ---

    @SuppressLint("DefaultLocale")
    private void showPaymentList() {
        // PaymentMethod-model chooser over filterPaymentMethods(typeCallScreen). A pick sets text,
        // fee as discount, tag and fields. With a Google destination typed it requests a new route
        // and focuses the e-ticket field for 4, the code field for 8 and the promotional code
        // otherwise.
        TaxionUtils.hideKeyboard(this, txtPayment);
        AlertDialog.Builder builderPaymentOptions = new AlertDialog.Builder(this);
        final ListAdapter adapterPaymentOptions = new PaymentAdapter2(this, filterPaymentMethods
                (typeCallScreen));

        builderPaymentOptions.setAdapter(adapterPaymentOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PaymentMethod pagamento = (PaymentMethod) adapterPaymentOptions.getItem(which);
                txtPayment.setText(pagamento.getType().toString());
                discountPercent = pagamento.getFee();
                txtPayment.setTag(pagamento);
                applyPaymentType(pagamento.getInstallments(), true);
                if (!txtDestination.getText().toString().equals("")) {
                    int paymentId;
                    switch (pagamento.getInstallments()) {
                        case 4:
                            paymentId = R.id.txtETicket;
                            break;
                        case 8:
                            paymentId = R.id.txtCode;
                            break;
                        default:
                            paymentId = R.id.txtPromotionalCode;
                            break;
                    }
                    showPaymentFields(paymentId, true);
                }
            }
        });

        currentDialog = builderPaymentOptions.create();
        currentDialog.show();
    }

    /**
     * Category-model chooser. Each branch computes mesmoValor, which is true only when the
     * discount is unchanged and no distance is stored; it is passed as afterSelection. Example:
     * discount 0, tag "0" and no route yet gives true, so a route is requested. With a stored
     * route it is false, and the route is re-priced with the new discount.
     */
    private void showPaymentListNew() {
        // Payment list for the Category model, used when getAllowCancel() is true.
        TaxionUtils.hideKeyboard(ActSolicitation.this, txtPayment);
        AlertDialog.Builder builderPaymentOptions = new AlertDialog.Builder(ActSolicitation.this);
        final ListAdapter adapterPaymentOptions = new PaymentDetailAdapter(ActSolicitation
                .this, App.getSession().getSettings().getDiscounts());

        builderPaymentOptions.setAdapter(adapterPaymentOptions, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Category pagamento = (Category) adapterPaymentOptions.getItem(which);

                // "CS" depends on its options: none opens the business prompt (code 8), one
                // becomes the default card, and several open showPaymentChooser.
                if (pagamento.getName().equals("CS")) {
                    if (pagamento.getOptions().size() == 0) {
                        showBusinessPrompt();
                    } else if (pagamento.getOptions().size() == 1) {
                        pagamento.setDefaultOption((PaymentCard) pagamento.getOptions().get(0));
                        cardUserId = ((PaymentCard) pagamento.getOptions().get(0)).getToken();
                        if (pagamento.getTags().size() == 1) {
                            boolean mesmoValor;
                            mesmoValor = discountPercent == Integer.parseInt((String) pagamento
                                    .getTags().get(0)) && (distance == null || distance.equals("")) ?
                                    true : false;
                            discountPercent = Integer.parseInt((String) pagamento.getTags().get(0));
                            setPaymentText(pagamento, discountPercent);
                            txtPayment.setTag(pagamento);
                            applyPaymentCode(pagamento.getName(), true);
                            if (!txtDestination.getText().toString().equals("") ||
                                    !txtDestinationHere.getText().toString().equals("")) {
                                if (pagamento.getName().equals("E")) {
                                    showPaymentFields(R.id.txtETicket, mesmoValor);
                                } else if (pagamento.getName().equals("R") || pagamento.getName()
                                        .equals("V")) {
                                    showPaymentFields(R.id.txtCode, mesmoValor);
                                } else {
                                    showPaymentFields(R.id.txtPromotionalCode, mesmoValor);
                                }
                            }
                        } else {
                            openPaymentOptions(pagamento);
                        }
                    } else {
                        showPaymentChooser(pagamento);
                    }
                } else {
                    // Other categories use the card chooser when they have options. Without
                    // options, one tag sets the percent, several open ActSetOff, and none means
                    // zero discount with the card token cleared.
                    if (pagamento.getOptions().size() > 0) {
                        showPaymentChooser(pagamento);
                    } else {
                        if (pagamento.getTags().size() > 0) {
                            pagamento.setDefaultOption(null);
                            cardUserId = null;
                            boolean mesmoValor;

                            if (pagamento.getTags().size() == 1) {
                                mesmoValor = discountPercent == Integer.parseInt((String) pagamento
                                        .getTags().get(0)) && (distance == null || distance.equals
                                        ("")) ? true : false;

                                discountPercent = Integer.parseInt((String) pagamento.getTags().get(0));
                                setPaymentText(pagamento, discountPercent);
                                txtPayment.setTag(pagamento);
                                applyPaymentCode(pagamento.getName(), true);
                                if (!txtDestination.getText().toString().equals("") ||
                                        !txtDestinationHere.getText().toString().equals("")) {
                                    if (pagamento.getName().equals("E")) {
                                        showPaymentFields(R.id.txtETicket, mesmoValor);
                                    } else if (pagamento.getName().equals("R") || pagamento.getName
                                            ().equals("V")) {
                                        showPaymentFields(R.id.txtCode, mesmoValor);
                                    } else {
                                        showPaymentFields(R.id.txtPromotionalCode, mesmoValor);
                                    }
                                }
                            } else {
                                openPaymentOptions(pagamento);
                            }
                        } else {
                            pagamento.setDefaultOption(null);
                            cardUserId = null;
                            boolean mesmoValor;

                            mesmoValor = discountPercent == 0 && (distance == null || distance.equals("")) ?
                                    true : false;

                            discountPercent = 0;
                            setPaymentText(pagamento, discountPercent);
                            txtPayment.setTag(pagamento);
                            applyPaymentCode(pagamento.getName(), true);
                            if (!txtDestination.getText().toString().equals("") ||
                                    !txtDestinationHere.getText().toString().equals("")) {
                                if (pagamento.getName().equals("E")) {
                                    showPaymentFields(R.id.txtETicket, mesmoValor);
                                } else if (pagamento.getName().equals("R") || pagamento.getName()
                                        .equals("V")) {
                                    showPaymentFields(R.id.txtCode, mesmoValor);
                                } else {
                                    showPaymentFields(R.id.txtPromotionalCode, mesmoValor);
                                }
                            }
                        }
                    }
                }
            }
        });

        currentDialog = builderPaymentOptions.create();
        currentDialog.show();
    }

    private void showAirportList() {
        // Fixed list of two destinations for the custom field; choosing one opens the payment list
        // for the active model.
        TaxionUtils.hideKeyboard(ActSolicitation.this, txtDestinationCustom);
        AlertDialog.Builder builderLanguages = new AlertDialog.Builder(ActSolicitation.this);
        String[] airports = new String[]{"Aeroporto Confins", "Aeroporto Pampulha"};
        final ListAdapter adapterLanguages = new LanguageAdapter(ActSolicitation
                .this, airports);

        builderLanguages.setAdapter(adapterLanguages, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String airport = (String) adapterLanguages.getItem(which);
                txtDestinationCustom.setText(airport);
                if (App.getSession().getSettings().getAllowCancel()) {
                    showPaymentListNew();
                } else {
                    showPaymentList();
                }
            }
        });

        currentDialog = builderLanguages.create();
        currentDialog.show();
    }

    private void showPayPalDialog() {
        // Prompt under code 4: onCancel 4 opens the signup page.
        dialogMain.showInfo(R.drawable.ic_notice, false, false);
        dialogMain.setInfoMessage(getString(R.string.msg_register_paypal));
        dialogMain.showMessage(4, getString(R.string.lbl_come_on));
        dialogMain.showAltMessage(4, getString(R.string.lbl_have_joined));
    }

    // --- Validation helpers ---

    private boolean validateFields() {
        // Checks run in a fixed order and the first failure wins: number format, number present,
        // neighborhood, passenger, phone, destination, payment, NFC rule, code/voucher fields,
        // required fields, hours format. Each failure shows a dialog, focuses the field and
        // returns false. Only a full pass returns true.
        if (App.getSession().getSettings() != null && !App.getSession().getSettings().getAllowSwipe()
                && txtNumber.getText().toString().contains("-")) {
            dialogMain.showInfo(R.drawable.ic_alert, false, false);
            dialogMain.setInfoMessage(getString(R.string.msg_solicitation_2), -1, 3000, null);
            txtNumber.requestFocus();
            return false;
        }

        // An empty number is allowed only with a complement. The user then gets the code-3 prompt
        // instead of an error, and false is still returned.
        if (txtNumber.getText().toString().trim().length() == 0) {
            if (txtComplement.getText().toString().trim().length() == 0) {
                dialogMain.showInfo(R.drawable.ic_alert, false, false);
                dialogMain.setInfoMessage(getString(R.string.msg_solicitation_2), -1, 3000, null);
                txtNumber.requestFocus();
                return false;
            }
            dialogMain.showInfo(R.drawable.ic_notice, false, false);
            dialogMain.setInfoMessage(getString(R.string.msg_solicitation_13));
            dialogMain.showMessage(3, getString(R.string.lbl_no));
            dialogMain.showAltMessage(3, getString(R.string.lbl_yes));
            return false;
        }

        // With getRequireNeighborhood the neighborhood must have at least 3 characters and pass
        // isNotRepeatedSequence. The layout switches to advanced first, because the row is hidden
        // in simple mode.
        if (App.getSession().getSettings() != null && App.getSession().getSettings().getRequireNeighborhood()) {
            if (txtNeighborhood.getText().toString().trim().equals("")) {
                dialogMain.showInfo(R.drawable.ic_alert, false, false);
                dialogMain.setInfoMessage(getString(R.string.msg_solicitation_9), -1, 3000, null);
                if (layoutMode == 0) {
                    layoutMode = 1;
                    setLayoutMode(layoutMode);
                }
                txtNeighborhood.requestFocus();
                return false;
            } else if (txtNeighborhood.getText().toString().trim().length() < 3) {
                dialogMain.showInfo(R.drawable.ic_alert, false, false);
                dialogMain.setInfoMessage(getString(R.string.msg_solicitation_8), -1, 3000, null);
                if (layoutMode == 0) {
                    layoutMode = 1;
                    setLayoutMode(layoutMode);
                }
                txtNeighborhood.requestFocus();
                return false;
            } else if (!TaxionUtils.isNotRepeatedSequence(txtNeighborhood.getText().toString().trim())) {
                dialogMain.showInfo(R.drawable.ic_alert, false, false);
                dialogMain.setInfoMessage(getString(R.string.msg_solicitation_8), -1, 3000, null);
                if (layoutMode == 0) {
                    layoutMode = 1;
                    setLayoutMode(layoutMode);
                }
                txtNeighborhood.requestFocus();
                return false;
            }
        }

        if (txtPassenger.getText().toString().trim().equals("")) {
            dialogMain.showInfo(R.drawable.ic_alert, false, false);
            dialogMain.setInfoMessage(getString(R.string.msg_solicitation_14), -1, 3000, null);
            if (layoutMode == 0) {
                layoutMode = 1;
                setLayoutMode(layoutMode);
            }
            txtPassenger.requestFocus();
            return false;
        } else if (txtCellphone.getText().toString().trim().replace("(", "").replace(")", "")
                .replace("-", "")
                .replace(" ", "").equals("") || txtCellphone.getText().toString().trim().replace("(",
                "").replace
                (")", "").replace("-", "").replace(" ", "").length() < 8) {
            dialogMain.showInfo(R.drawable.ic_alert, false, false);
            dialogMain.setInfoMessage(getString(R.string.msg_solicitation_3), -1, 3000, null);
            if (layoutMode == 0) {
                layoutMode = 1;
                setLayoutMode(layoutMode);
            }
            txtCellphone.requestFocus();
            return false;
        } else {
            // getEnabled makes the destination mandatory in the visible field. In "B5" mode an
            // empty custom destination also opens the airport list.
            if (App.getSession().getSettings().getEnabled()) {
                if (!App.getContext().getString(R.string.code_business).toUpperCase().equals("B5"))
                {
                    if (App.getSession().getSettings().getAllowCancelSale()) {
                        if (txtDestinationHere.getText().toString().trim().equals("")) {
                            dialogMain.showInfo(R.drawable.ic_alert, false, false);
                            dialogMain.setInfoMessage(getString(R.string.msg_solicitation_4),
                                    -1, 3000, null);
                            txtDestinationHere.requestFocus();
                            return false;
                        } else if (txtDestinationHere.getText().toString().trim().length() < 3) {
                            dialogMain.showInfo(R.drawable.ic_alert, false, false);
                            dialogMain.setInfoMessage(getString(R.string.msg_solicitation_6),
                                    -1, 3000, null);
                            txtDestinationHere.requestFocus();
                            return false;
                        } else if (!TaxionUtils.isNotRepeatedSequence(txtDestinationHere
                                .getText().toString().trim())) {
                            dialogMain.showInfo(R.drawable.ic_alert, false, false);
                            dialogMain.setInfoMessage(getString(R.string.msg_solicitation_6),
                                    -1, 3000, null);
                            txtDestinationHere.requestFocus();
                            return false;
                        }
                    } else {
                        if (txtDestination.getText().toString().trim().equals("")) {
                            dialogMain.showInfo(R.drawable.ic_alert, false, false);
                            dialogMain.setInfoMessage(getString(R.string.msg_solicitation_4),
                                    -1, 3000, null);
                            txtDestination.requestFocus();
                            return false;
                        } else if (txtDestination.getText().toString().trim().length() < 3) {
                            dialogMain.showInfo(R.drawable.ic_alert, false, false);
                            dialogMain.setInfoMessage(getString(R.string.msg_solicitation_6),
                                    -1, 3000, null);
                            txtDestination.requestFocus();
                            return false;
                        } else if (!TaxionUtils.isNotRepeatedSequence(txtDestination
                                .getText().toString().trim())) {
                            dialogMain.showInfo(R.drawable.ic_alert, false, false);
                            dialogMain.setInfoMessage(getString(R.string.msg_solicitation_6),
                                    -1, 3000, null);
                            txtDestination.requestFocus();
                            return false;
                        }
                    }
                } else {
                    if (txtDestinationCustom.getText().toString().trim().equals("")) {
                        showAirportList();
                        dialogMain.showInfo(R.drawable.ic_alert, false, false);
                        dialogMain.setInfoMessage(getString(R.string.msg_solicitation_6),
                                -1, 3000, null);
                        return false;
                    }
                }
            }

            if (txtPayment.getText().toString().equals("")) {
                if (App.getSession().getSettings().getAllowCancel()) {
                    showPaymentListNew();
                } else {
                    showPaymentList();
                }
                dialogMain.showInfo(R.drawable.ic_alert, false, false);
                dialogMain.setInfoMessage(getString(R.string.msg_solicitation_7), -1, 3000, null);
                return false;
            } else if (txtDestination.getText().toString().trim().equals("")) {
                if (App.getSession().getSettings().getAllowCancel()) {
                    Category p = (Category) txtPayment.getTag();
                    if (App.getSession().getSettings().getAllowNfc() && (p.getName().equals("V")
                            || p.getName().equals("E") || p.getName().equals("R"))) {
                        dialogMain.showInfo(R.drawable.ic_alert, false, false);
                        dialogMain.setInfoMessage(getString(R.string.msg_solicitation_6),
                                -1, 3000, null);
                        return false;
                    }
                } else {
                    PaymentMethod p = (PaymentMethod) txtPayment.getTag();
                    if (App.getSession().getSettings().getAllowNfc() && (p.getInstallments() == 3
                            || p.getInstallments() == 4 || p.getInstallments() == 8)) {
                        dialogMain.showInfo(R.drawable.ic_alert, false, false);
                        dialogMain.setInfoMessage(getString(R.string.msg_solicitation_6),
                                -1, 3000, null);
                        return false;
                    }
                }
            }

            // These checks compare the display text, so a text carrying a discount suffix such as
            // "VOUCHER (10% OFF)" does not match them.
            if (txtPayment.getText().toString().toUpperCase(Locale.getDefault()).equals("VOUCHER") ||
                    txtPayment.getText().toString().toUpperCase(Locale.getDefault()).equals("VOUCHER AVULSO")
                    || txtPayment.getText().toString().toUpperCase(Locale.getDefault()).equals
                    ("CITYCAB CARD")) {
                if (txtCode.getText().toString().trim().equals("")) {
                    dialogMain.showInfo(R.drawable.ic_alert, false, false);
                    dialogMain.setInfoMessage(getString(R.string.msg_solicitation_10), -1, 3000, null);
                    txtCode.requestFocus();
                    return false;
                }
            } else if (txtPayment.getText().toString().toUpperCase(Locale.getDefault()).equals
                    ("E-VOUCHER")) {
                if (txtCode.getText().toString().trim().equals("")) {
                    dialogMain.showInfo(R.drawable.ic_alert, false, false);
                    dialogMain.setInfoMessage(getString(R.string.msg_solicitation_10), -1, 3000, null);
                    txtCode.requestFocus();
                    return false;
                } else if (txtEVoucher.getText().toString().trim().equals("")) {
                    dialogMain.showInfo(R.drawable.ic_alert, false, false);
                    dialogMain.setInfoMessage(getString(R.string.msg_solicitation_11), -1, 3000, null);
                    txtEVoucher.requestFocus();
                    return false;
                } else if (txtPasswordEVoucher.getText().toString().trim().equals("")) {
                    dialogMain.showInfo(R.drawable.ic_alert, false, false);
                    dialogMain.setInfoMessage(getString(R.string.msg_solicitation_12), -1, 3000, null);
                    txtPasswordEVoucher.requestFocus();
                    return false;
                }
            }

            // Signature rule: once the lookup has shown the required-fields button, its string
            // must be filled. Otherwise the required-fields screen opens with fromAlert true.
            if (App.getSession().getSettings().getRequireSignature() && btnRequiredFields.getVisibility()
                    == View.VISIBLE
                    && (btnRequiredFields.getTag() == null || btnRequiredFields.getTag()
                    .toString().equals(""))) {
                openRequiredFields(true);
                return false;
            }

            // In hours mode the visible destination must be numeric.
            if (App.getSession().getSettings().getAllowCancelSale()) {
                if (chkServiceHours.isChecked() && !TaxionUtils.isNumeric(txtDestinationHere.getText()
                        .toString())) {
                    dialogMain.showInfo(R.drawable.ic_alert, false, false);
                    dialogMain.setInfoMessage(getString(R.string.msg_solicitation_20), -1, 3000, null);
                    txtDestinationHere.requestFocus();
                    return false;
                }
            } else {
                if (chkServiceHours.isChecked() && !TaxionUtils.isNumeric(txtDestination.getText()
                        .toString())) {
                    dialogMain.showInfo(R.drawable.ic_alert, false, false);
                    dialogMain.setInfoMessage(getString(R.string.msg_solicitation_20), -1, 3000, null);
                    txtDestination.requestFocus();
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Used only when getEnabled is false, where validateFields does not require a destination. An
     * empty destination then gets the code-6 prompt, whose onSuccess continues without it and
     * whose onCancel focuses the field.
     */
    private boolean validateDestination() {
        if (!App.getSession().getSettings().getEnabled()) {
            if (App.getSession().getSettings().getAllowCancelSale()) {
                if (txtDestinationHere.getText().toString().trim().equals("")) {
                    showDestinationRequired();
                    return false;
                }
            } else {
                if (txtDestination.getText().toString().trim().equals("")) {
                    showDestinationRequired();
                    return false;
                }
            }
        }

        return true;
    }

    // --- Dialog helpers ---

    private void showOutOfRange() {
        // Shown for an accepted scheduled ride; its code 2 closes the screen with RESULT_OK in
        // onSuccess.
        dialogMain.showInfo(R.drawable.ic_info, false, false);
        dialogMain.setInfoMessage(getString(R.string.msg_solicitation_5));
        dialogMain.showAltMessage(2, getString(R.string.lbl_ok));
    }

    private void showDestinationRequired() {
        // Prompt under code 6 for a missing optional destination.
        dialogMain.showInfo(R.drawable.ic_notice, false, false);
        dialogMain.setInfoMessage(getString(R.string.msg_solicitation_17));
        dialogMain.showMessage(6, getString(R.string.lbl_yes));
        dialogMain.showAltMessage(6, getString(R.string.lbl_no));
    }

    private void showBusinessPrompt() {
        // Prompt under code 8, shown for a "CS" payment with no stored cards.
        dialogMain.showInfo(R.drawable.ic_notice, false, false);
        dialogMain.setInfoMessage(getString(R.string.msg_solicitation_19));
        dialogMain.showMessage(8, getString(R.string.lbl_yes));
        dialogMain.showAltMessage(8, getString(R.string.lbl_no));
    }

    // --- Navigation helpers ---

    private void openDateTimePicker() {
        // Passes the current schedule text so the picker starts from it; a RESULT_OK reply under
        // 102 replaces the text.
        Intent myIntent = new Intent(this, ActDateTimePicker.class);
        myIntent.setFlags(android.R.id.background);
        myIntent.putExtra("dateTime", txtScheduled.getText().toString());
        this.startActivityForResult(myIntent, 102);
    }

    private void openRestrictions() {
        // Sends only the restrictions part before "|" with the current year and evaluation, under
        // request code 103.
        Intent myIntent = new Intent(this, ActRestriction.class);
        myIntent.setFlags(android.R.id.background);
        myIntent.putExtra("restricoes", btnOptions.getTag().toString().split("\\|").length > 1 ?
                btnOptions.getTag().toString().split("\\|")[0] : btnOptions.getTag().toString());
        myIntent.putExtra("year", yearVehicle);
        myIntent.putExtra("evaluation", driverEvaluation);
        this.startActivityForResult(myIntent, 103);
    }

    // ═══════════════════════════════════════════════════════════════════
    // PUBLIC API (Activity Result, Lifecycle)
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches replies by request code: 101 business, 102 schedule, 103 restrictions, 104
        // required fields, 105 discount, 106 card registration, 107 map confirmation.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // The business pair fills the code and name directly, so no lookup is needed, and
                // focus moves on after 1000 ms.
                StringPair business = (StringPair) data.getExtras().getSerializable("business");
                txtCode.setText(business.getFirst());
                lblCodeName.setText(business.getSecond());
                setFieldStyle(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color
                        .gray_dark);
                scrollToField(R.id.txtFocus, 1000);
            }
        } else if (requestCode == 105) {
            if (resultCode == RESULT_OK) {
                Category pagamento = (Category) data.getExtras().getSerializable("formaPGTONew");
                // As in showPaymentListNew, an unchanged percent with no stored route requests a
                // route, and anything else re-prices the stored one.
                boolean mesmoValor = discountPercent == data.getExtras().getInt("setOff") &&
                        (distance == null
                                || distance.equals("")) ? true : false;
                discountPercent = data.getExtras().getInt("setOff");
                setPaymentText(pagamento, discountPercent);
                txtPayment.setTag(pagamento);
                applyPaymentCode(pagamento.getName(), true);
                if (!txtDestination.getText().toString().equals("") || !txtDestinationHere.getText().toString().equals("")) {
                    if (pagamento.getName().equals("E")) {
                        showPaymentFields(R.id.txtETicket, mesmoValor);
                    } else if (pagamento.getName().equals("R") || pagamento.getName().equals("V"))
                    {
                        showPaymentFields(R.id.txtCode, mesmoValor);
                    } else {
                        showPaymentFields(R.id.txtPromotionalCode, mesmoValor);
                    }
                }
            } else {
                // Cancelling ActSetOff zeroes the discount but leaves the payment text and tag as
                // they were.
                discountPercent = 0;
            }
        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                txtScheduled.setText(data.getExtras().getString("dateTime"));
            }
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                yearVehicle = data.getExtras().getInt("year");
                driverEvaluation = data.getExtras().getInt("evaluation");
                // Stored as "restrictions|details", the format that confirmSolicitation,
                // openRestrictions and the Ride builder split on "|".
                btnOptions.setTag(data.getExtras().getString("restricoes") + "|" + data.getExtras
                        ().getString("detalhes"));
            } else {
                btnOptions.setTag("");
                yearVehicle = 0;
                driverEvaluation = 0;
            }
        } else if (requestCode == 104) {
            if (resultCode == RESULT_OK) {
                btnRequiredFields.setTag(data.getExtras().getString("campoObrig"));
            } else {
                // An empty tag makes validateFields open the required-fields screen again when the
                // signature rule applies.
                btnRequiredFields.setTag("");
            }
        } else if (requestCode == 106) {
            if (resultCode == RESULT_OK) {
                // After a card is registered, area info is reloaded.
                refreshAreaInfo();
            }
        } else if (requestCode == 107) {
            if (resultCode == RESULT_OK) {
                // The map screen returns the possibly changed Ride, which is sent as is.
                sendRide((Ride) data.getExtras().getSerializable("dis"));
            }
        }
    }

    /**
     * Window flags let the screen show over the lock screen and stay on. Call order matters: the
     * screen type before the layout, services and views before listeners, and restoreState before
     * the two callback registrations that use dialogMain and ctrDisp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        readTypeScreen();
        TaxionUtils.applyAppLocale();
        setContentView(screenType == ScreenType.OLD ? R.layout.lyt_act_solicitation : R.layout
                .lyt_act_solicitation_new);
        initServices();
        findViews();
        setListeners();
        restoreState(savedInstanceState);
        setupSolicitationCallbacks();
        setBusinessCallback();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before destruction so they do not outlive the window.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        if (dialogMain != null && dialogMain.isShowing()) {
            dialogMain.dismissSafely();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves with RESULT_CANCELED through finishWithResult, so the manager is marked
        // closing and the slide animation runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult(1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match restoreState. The payment is saved as whichever tag type getAllowCancel
        // selects, and "distanceDuration" records whether the estimate row was visible so the
        // route can be requested again.
        super.onSaveInstanceState(outState);
        outState.putSerializable("appStatus", App.getSession());
        outState.putSerializable("dialogMain", dialogMain.getState());
        outState.putSerializable("dialog", ctrDisp.getDialogInfo());
        outState.putSerializable("ctrDisp", ctrDisp);
        outState.putSerializable("address", address);
        outState.putString("passenger", passenger);
        outState.putString("cellphone", cellphone);
        outState.putDouble("desconto", discountPercent);
        outState.putDouble("estimatedValue", estimatedValue);
        outState.putString("cardUserID", cardUserId);
        outState.putInt("typeCar", typeCar);
        outState.putInt("typeCallScreen", typeCallScreen);
        outState.putInt("yearVehicle", yearVehicle);
        outState.putInt("driverEvaluation", driverEvaluation);
        outState.putString("duration", duration);
        outState.putString("distance", distance);
        outState.putSerializable("payment", App.getSession().getSettings()
                .getAllowCancel()
                ? (Category) txtPayment.getTag()
                : (PaymentMethod) txtPayment.getTag());
        outState.putString("codeBusiness", txtCode.getText().toString());
        outState.putString("nameBusiness", lblCodeName.getText().toString());
        outState.putString("eTicket", txtETicket.getText().toString());
        outState.putString("passwordETicket", txtPasswordETicket.getText().toString());
        outState.putString("eVoucher", txtEVoucher.getText().toString());
        outState.putString("passwordEVoucher", txtPasswordEVoucher.getText().toString());
        outState.putString("promotionalCode", txtPromotionalCode.getText().toString());
        outState.putBoolean("distanceDuration", (findViewById(R.id.lytDistanceDuration)).getVisibility() == View.VISIBLE);
        if (screenType == ScreenType.FULL) {
            outState.putInt("modoLayout", layoutMode);
        }
        outState.putBoolean("viewDemo", viewDemo);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting in onStart and disconnecting in onStop ties Places autocomplete to the
        // visible lifetime.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }
}
