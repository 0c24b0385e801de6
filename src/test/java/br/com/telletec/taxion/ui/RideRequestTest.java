/*
 * Exercises the ride request form ActSolicitation and its sub-screens. Each test starts a backend,
 * logs in a new account with chosen business flags, fetches the area info of the pickup, and
 * builds the form from the extras the home screen's call button sends. Sub-screens are not run by
 * themselves: open() builds the next started activity from its intent, and back() hands its result
 * to the form through receiveResult. confirm() taps confirm and accepts, then dispatched() reads
 * the ride id, so a test can read what the backend recorded for that ride. Some steps save
 * screenshots through StartApp.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

import backend.AccountEndpoints;
import backend.Backend;
import br.com.telletec.taxion.controller.SessionSetup;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.RequiredFieldsAdapter;
import br.com.telletec.taxion.controller.LoginManager;
import br.com.telletec.taxion.model.Address;
import br.com.telletec.taxion.model.ChatMessage;

/**
 * The ride request form (ActSolicitation) and its sub-screens, used as a user does, against the
 * backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideRequestTest {

    /**
     * Static, so each log-in in the class gets its own numbered e-mail and never meets an existing
     * account.
     */
    private static int sessions;
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Other runs on this machine may hold the port for a while.
        for (int i = 0; backend == null; i++) {
            try {
                backend = Backend.start(app.getString(R.string.api_url));
            } catch (java.net.BindException e) {
                // At most 300 retries 200 ms apart, about 60 s, then the BindException is
                // rethrown.
                if (i == 300) throw e;
                Thread.sleep(200);
            }
        }
    }

    @After
    public void tearDown() {
        // Stopping frees the port for the next test's server.
        if (backend != null) backend.stop();
    }

    /** Logs a new account in through LoginManager with the business flags at these positions on. */
    private void login(int... flags) throws Exception {
        // 84 flag positions, each '0' or '1'; an index of 84 or more throws.
        char[] bits = new char[84];
        java.util.Arrays.fill(bits, '0');
        for (int f : flags) bits[f] = '1';
        StringBuilder hex = new StringBuilder();
        // Four flags make one hex digit, first position leftmost: BASE sets 0 and 3, so "1001"
        // gives '9', and 7 gives "0001", so '1'; 84 bits give 21 digits.
        for (int i = 0; i < 84; i += 4) hex.append(Integer.toHexString(Integer.parseInt(new String(bits, i, 4), 2)));
        AccountEndpoints.get().setFeatureFlags(app.getString(R.string.code_business), hex.toString());
        // The flags must be set before the session opens so the log-in reply carries them.
        SessionSetup.open(backend, "rita" + (++sessions) + "@example.com");
    }

    /** The form as the home screen's call button opens it, from the pickup at the MASP. */
    private ActSolicitation openForm() throws Exception {
        Address pickup = new Address();
        pickup.setStreet("Avenida Paulista");
        pickup.setHouseNumber("1578");
        pickup.setDistrict("Bela Vista");
        pickup.setCity("São Paulo");
        pickup.setState("SP");
        // The same coordinates areaInfo() asks about, so the discounts fetched match this pickup.
        pickup.setLatitude(-23.561414);
        pickup.setLongitude(-46.655881);
        App.setAddress(pickup);
        Intent intent = new Intent(app, ActSolicitation.class);
        intent.putExtra("typeScreen", ActSolicitation.ScreenType.FULL);
        intent.putExtra("obj", pickup);
        // Name and cellphone come from the session, so login() must run before openForm().
        intent.putExtra("passenger", App.getSession().getUser().getName());
        intent.putExtra("cellphone", App.getSession().getUser().getCellphone());
        intent.putExtra("typeCar", 0);
        intent.putExtra("desconto", 0.0);
        intent.putExtra("typeCallScreen", 0);
        ActSolicitation form = Robolectric.buildActivity(ActSolicitation.class, intent).setup().get();
        // 300 ms of looper time for the form's start-up requests.
        idle(300);
        return form;
    }

    private static void idle(int ms) throws InterruptedException {
        // ms / 10 rounds of idle plus 10 ms sleep: idle(300) is 30 rounds.
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds, about 5 s, before failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    /** The area information of the pickup, as the home screen fetches it before the call button. */
    private void areaInfo() throws Exception {
        // Cleared first so the wait below ends on this reply, not on a list left by the log-in.
        App.getSession().getSettings().getDiscounts().clear();
        new br.com.telletec.taxion.controller.TaxiRequestManager(app).getAreaInfo(0, 1, "-23.561414", "-46.655881", false, 0, false);
        await(() -> !App.getSession().getSettings().getDiscounts().isEmpty());
    }

    private static android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        // Throws if no dialog has been shown, which fails the test at that step.
        return ((TextView) dialog().findViewById(R.id.txtInfo)).getText().toString();
    }

    /** Taps the row of the suggestion list shown under a field. */
    private static void pick(int row) throws Exception {
        // The latest popup is the suggestion dropdown; its content is the ListView or a group
        // whose first child is it.
        android.view.View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.ListView list = content instanceof android.widget.ListView ? (android.widget.ListView) content
                : (android.widget.ListView) ((android.view.ViewGroup) content).getChildAt(0);
        // A fresh row view for the position is passed with the adapter's id, as a real tap would
        // pass them.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        idle(300);
    }

    /**
     * Flags every test starts from unless it lists its own; with() adds more.
     */
    private static final int[] BASE = {0, 3, 7, 27, 69};

    private static int[] with(int... more) {
        // Copies BASE and appends, e.g. with(77) gives {0, 3, 7, 27, 69, 77}.
        int[] all = java.util.Arrays.copyOf(BASE, BASE.length + more.length);
        System.arraycopy(more, 0, all, BASE.length, more.length);
        return all;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the destination, taps the suggestion and leaves the field, as a user does. */
    private static void destination(ActSolicitation form, int field, String typed) throws Exception {
        android.widget.AutoCompleteTextView dest = form.findViewById(field);
        // Focus first, so leaving the field afterwards counts as the user leaving it.
        dest.requestFocus();
        dest.setText(typed);
        await(() -> dest.getAdapter() != null && dest.getAdapter().getCount() > 0);
        dest.showDropDown();
        pick(0);
        // Moving focus away is what triggers the estimate; the wait ends once the distance shows
        // "km".
        form.findViewById(R.id.txtPromotionalCode).requestFocus();
        await(() -> text(form, R.id.txtDistance).endsWith("km"));
    }

    /** Starts the sub-screen the form opened, with the form's intent. */
    private static <T extends Activity> T open(Activity form, Class<T> type) throws Exception {
        // getNextStartedActivity removes the intent, so each sub-screen is opened once.
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle(300);
        return screen;
    }

    /** Hands the sub-screen's result back to the form. */
    private static void back(Activity form, Activity screen) throws Exception {
        assertTrue(screen.isFinishing());
        org.robolectric.shadows.ShadowActivity sub = shadowOf(screen);
        // receiveResult finds the request code from the intent the form started, so the screen's
        // own intent is passed back.
        shadowOf(form).receiveResult(screen.getIntent(), sub.getResultCode(), sub.getResultIntent());
        idle(300);
    }

    /** Confirms the form and says yes; gives the id of the ride the ride screen opened with. */
    private int confirm(ActSolicitation form) throws Exception {
        form.findViewById(R.id.btnConfirm).performClick();
        // 100 ms for the confirmation dialog; its first button is yes.
        idle(100);
        dialog().findViewById(R.id.btnButton1).performClick();
        return dispatched(form);
    }

    private int dispatched(ActSolicitation form) throws Exception {
        // peek leaves the intent in place for getNextStartedActivity below.
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ActDispatch.class.getName(), next.getComponent().getClassName());
        // The form finishes when it hands over to the ride screen.
        assertTrue(form.isFinishing());
        return Integer.parseInt(next.getStringExtra("corridaId"));
    }

    /**
     * The payment-form choices are an AlertDialog list, read here.
     */
    private static android.app.AlertDialog list() {
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void destinationFromSuggestionsIsEstimatedShownOnTheMapAndRequested() throws Exception {
        // With flag 77 added, accepting the confirmation opens the route map before the ride is
        // sent.
        login(with(77));
        areaInfo();
        ActSolicitation form = openForm();
        destination(form, R.id.txtDestination, "Estação da Luz");
        assertEquals("Estação da Luz - Praça da Luz, 1 - Luz, São Paulo - SP, 01120-010", text(form, R.id.txtDestination));
        assertEquals("5.1 km", text(form, R.id.txtDistance));
        assertEquals("R$ 18.52", text(form, R.id.txtValueEstimated));
        StartApp.screenshot(form, "3-request-form");
        form.findViewById(R.id.btnConfirm).performClick();
        idle(100);
        assertEquals(app.getString(R.string.msg_solicitation_1, ""), dialogText());
        StartApp.screenshot(form, "4-request-confirm");
        dialog().findViewById(R.id.btnButton1).performClick();
        ActViewMaps maps = open(form, ActViewMaps.class);
        // The map is private, so reflection reads it; a polyline on it means the route was drawn.
        java.lang.reflect.Field map = ActViewMaps.class.getDeclaredField("map");
        map.setAccessible(true);
        await(() -> !((com.google.android.gms.maps.GoogleMap) get(map, maps)).getPolylines().isEmpty());
        assertEquals("Estação da Luz - Praça da Luz, 1 - Luz, São Paulo - SP, 01120-010", text(maps, R.id.txtDestination));
        StartApp.screenshot(maps, "5-request-route");
        maps.findViewById(R.id.btnConfirmDestiny).performClick();
        back(form, maps);
        int ride = dispatched(form);
        // The backend keeps what each request sent, looked up by ride id.
        org.json.JSONObject sent = backend.rides.requestOf(ride);
        // The destination latitude is sent with a comma as decimal separator; the first 10
        // characters are "-23,534504".
        assertEquals("-23,534504", sent.getString("sLatDestiny").substring(0, 10));
        assertEquals("D", sent.getString("sPayment"));
        assertEquals("A", backend.rides.statusOf(ride));
    }

    /**
     * Wraps the checked IllegalAccessException so the read can run inside a BooleanSupplier.
     */
    private static Object get(java.lang.reflect.Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void destinationFromTheHereSearchWhereTheAreaTurnsItOn() throws Exception {
        // With flag 82 the "here" destination field is shown and its search is used.
        login(with(82));
        areaInfo();
        ActSolicitation form = openForm();
        assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.txtDestinationHere).getVisibility());
        destination(form, R.id.txtDestinationHere, "Mercado");
        // This search formats the suggestion differently from the other destination field.
        assertEquals("Mercado Municipal - 306 Rua da Cantareira - São Paulo", text(form, R.id.txtDestinationHere));
        assertEquals("4.9 km", text(form, R.id.txtDistance));
        int ride = confirm(form);
        assertEquals("-23,541726", backend.rides.requestOf(ride).getString("sLatDestiny").substring(0, 10));
    }

    @Test
    public void whenIsNowWithinTwentyMinutesElseTheDateAndTime() throws Exception {
        login(BASE);
        areaInfo();
        ActSolicitation form = openForm();
        destination(form, R.id.txtDestination, "Estação da Luz");
        // "Now" on the device's language (English here): the form confirms an immediate ride.
        form.findViewById(R.id.txtScheduled).performClick();
        // Today with the default time counts as now, so the confirmation is the immediate-ride
        // message.
        ActDateTimePicker now = open(form, ActDateTimePicker.class);
        now.findViewById(R.id.btnToday).performClick();
        now.findViewById(R.id.btnOk).performClick();
        back(form, now);
        form.findViewById(R.id.btnConfirm).performClick();
        idle(100);
        assertEquals(app.getString(R.string.msg_solicitation_1, ""), dialogText());
        // The second button declines, so no ride is sent and the form stays for the scheduled
        // attempt.
        dialog().findViewById(R.id.btnButton2).performClick();
        java.util.Calendar at = java.util.Calendar.getInstance();
        form.findViewById(R.id.txtScheduled).performClick();
        ActDateTimePicker picker = open(form, ActDateTimePicker.class);
        // Two hours ahead, beyond the twenty-minute window, so the form shows a date and time
        // instead.
        at.setTimeInMillis(System.currentTimeMillis() + 120 * 60000L);
        ((android.widget.DatePicker) picker.findViewById(R.id.dpDate)).updateDate(at.get(java.util.Calendar.YEAR),
                at.get(java.util.Calendar.MONTH), at.get(java.util.Calendar.DAY_OF_MONTH));
        android.widget.TimePicker time = picker.findViewById(R.id.tpTime);
        time.setHour(at.get(java.util.Calendar.HOUR_OF_DAY));
        time.setMinute(at.get(java.util.Calendar.MINUTE));
        StartApp.screenshot(picker, "6-request-when");
        picker.findViewById(R.id.btnOk).performClick();
        back(form, picker);
        // The form shows the chosen time as dd/MM/yyyy HH:mm.
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").format(at.getTime()), text(form, R.id.txtScheduled));
        form.findViewById(R.id.btnConfirm).performClick();
        idle(100);
        assertTrue(dialogText(), dialogText().contains("1 hora"));
        dialog().findViewById(R.id.btnButton1).performClick();
        // A scheduled ride is recorded with a different status from an immediate one.
        await(() -> "B".equals(backend.rides.statusOf(1001)));
    }

    @Test
    public void paymentByACardRegisteredWhenNoneAndItsDiscount() throws Exception {
        login(BASE);
        areaInfo();
        ActSolicitation form = openForm();
        destination(form, R.id.txtDestination, "Estação da Luz");
        form.findViewById(R.id.txtFormaPGTO).performClick();
        StartApp.screenshot(form, "7-request-payment");
        // Item 1 is the card; with no card saved the form offers to register one.
        shadowOf(list()).clickOnItem(1);
        idle(100);
        assertEquals(app.getString(R.string.msg_solicitation_19), dialogText());
        dialog().findViewById(R.id.btnButton1).performClick();
        ActRegisterCard card = open(form, ActRegisterCard.class);
        ((TextView) card.findViewById(R.id.txtCardNumber)).setText("4111111111111111");
        ((TextView) card.findViewById(R.id.txtCardName)).setText("RITA SOUZA");
        ((TextView) card.findViewById(R.id.txtCardValid)).setText("12/30");
        ((TextView) card.findViewById(R.id.txtCodeSecurity)).setText("123");
        ((TextView) card.findViewById(R.id.txtCPF)).setText("529.982.247-25");
        StartApp.screenshot(card, "8-request-card");
        card.findViewById(R.id.btnRegisterCard).performClick();
        // The card screen finishes only after the backend accepts the card.
        await(card::isFinishing);
        back(form, card);
        // The saved card reaches the session asynchronously, after the result is handed back.
        await(() -> App.getSession().getSettings().getCards().size() == 1);
        form.findViewById(R.id.txtFormaPGTO).performClick();
        shadowOf(list()).clickOnItem(1);
        // With a card saved, choosing card again opens the discount screen.
        ActSetOff setOff = open(form, ActSetOff.class);
        StartApp.screenshot(setOff, "9-request-discount");
        // Only one discount is offered, so the second button is hidden.
        assertEquals(android.view.View.GONE, setOff.findViewById(R.id.btnSetOff2).getVisibility());
        setOff.findViewById(R.id.btnSetOff1).performClick();
        back(form, setOff);
        // The payment shows the card's last four digits and the 5% discount; the tag holds
        // category CS.
        assertTrue(text(form, R.id.txtFormaPGTO), text(form, R.id.txtFormaPGTO).endsWith("1111 (5% OFF)"));
        assertEquals("CS", ((br.com.telletec.taxion.model.Category) form.findViewById(R.id.txtFormaPGTO).getTag()).getName());
        org.json.JSONObject sent = backend.rides.requestOf(confirm(form));
        assertEquals("CS", sent.getString("sPayment"));
        assertEquals(5, sent.getInt("sDiscount"));
    }

    @Test
    public void aPaymentFormWithoutDiscountsIsChosen() throws Exception {
        login(BASE);
        areaInfo();
        // Emptying the tags of the third discount leaves the payment form picked below without
        // discounts.
        App.getSession().getSettings().getDiscounts().get(2).getTags().clear();
        ActSolicitation form = openForm();
        form.findViewById(R.id.txtFormaPGTO).performClick();
        shadowOf(list()).clickOnItem(2);
        idle(100);
        // With no discount to choose, the tap sets the payment form V straight away.
        assertEquals("V", ((br.com.telletec.taxion.model.Category) form.findViewById(R.id.txtFormaPGTO).getTag()).getName());
    }

    @Test
    public void hoursAreAskedLeftEmptyThenTypedAndPriced() throws Exception {
        login(with(70));
        areaInfo();
        ActSolicitation form = openForm();
        // Ticking hours reuses the destination field for the number of hours.
        form.findViewById(R.id.chkServiceHours).performClick();
        TextView hours = form.findViewById(R.id.txtDestination);
        // Done on the empty field first; the price appears only after a value is typed.
        hours.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        hours.setText("2");
        hours.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // Two hours give R$ 66.00.
        assertEquals("R$ 66.00", text(form, R.id.txtValueEstimated));
    }

    @Test
    public void hoursTypedInTheHereFieldAreRequested() throws Exception {
        // Without flag 7 the destination is not required to look like an address.
        login(0, 3, 27, 69, 70, 82);
        areaInfo();
        ActSolicitation form = openForm();
        form.findViewById(R.id.chkServiceHours).performClick();
        TextView hours = form.findViewById(R.id.txtDestinationHere);
        hours.setText("2");
        hours.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("R$ 66.00", text(form, R.id.txtValueEstimated));
        // Confirming must reach the ride screen, which dispatched() checks.
        confirm(form);
    }

    @Test
    public void theRouteMapTurnedStillShowsTheRoute() throws Exception {
        login(with(77));
        areaInfo();
        ActSolicitation form = openForm();
        destination(form, R.id.txtDestination, "Estação da Luz");
        form.findViewById(R.id.btnConfirm).performClick();
        idle(100);
        dialog().findViewById(R.id.btnButton1).performClick();
        // Built without open() so the controller is kept for recreate().
        org.robolectric.android.controller.ActivityController<ActViewMaps> maps =
                Robolectric.buildActivity(ActViewMaps.class, shadowOf(form).getNextStartedActivity()).setup();
        maps.recreate();
        java.lang.reflect.Field map = ActViewMaps.class.getDeclaredField("map");
        map.setAccessible(true);
        // After recreate the new instance's map can still be null until ready, so null is checked
        // first.
        await(() -> get(map, maps.get()) != null
                && !((com.google.android.gms.maps.GoogleMap) get(map, maps.get())).getPolylines().isEmpty());
    }

    /** Voucher: the company code field, typed and left. */
    private void voucher(ActSolicitation form, String code) throws Exception {
        // Item 2 is the voucher, which shows the company code field.
        form.findViewById(R.id.txtFormaPGTO).performClick();
        shadowOf(list()).clickOnItem(2);
        idle(100);
        TextView txtCode = form.findViewById(R.id.txtCode);
        txtCode.requestFocus();
        txtCode.setText(code);
        // Moving focus to the top bar makes the code field lose focus, which starts the code
        // check; the progress bar hides when it answers.
        form.findViewById(R.id.lytTopBar).requestFocusFromTouch();
        await(() -> form.findViewById(R.id.pbProgress).getVisibility() == android.view.View.GONE);
    }

    @Test
    public void companyCodeTypedAndCheckedOrSearchedByName() throws Exception {
        login(BASE);
        areaInfo();
        ActSolicitation form = openForm();
        destination(form, R.id.txtDestination, "Estação da Luz");
        voucher(form, "ACME");
        assertEquals("Acme Logística", text(form, R.id.lblCodeName));
        form.findViewById(R.id.imgSearch).performClick();
        ActSearchBusiness search = open(form, ActSearchBusiness.class);
        ((TextView) search.findViewById(R.id.txtSearch)).setText("Telletec");
        search.findViewById(R.id.imgSearch).performClick();
        android.widget.ListView found = search.findViewById(R.id.lvBusiness);
        // The search result is checked by code before the row is tapped.
        await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1
                && "TELLE".equals(((br.com.telletec.taxion.model.StringPair) found.getAdapter().getItem(0)).getFirst()));
        StartApp.screenshot(search, "10-request-company");
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        back(form, search);
        // Picking a company fills both the code and the company name.
        assertEquals("TELLE", text(form, R.id.txtCode));
        assertEquals("Telletec Transportes", text(form, R.id.lblCodeName));
        org.json.JSONObject sent = backend.rides.requestOf(confirm(form));
        assertEquals("V", sent.getString("sPayment"));
        assertEquals("TELLE", sent.getString("sCodBusiness"));
    }

    @Test
    public void optionsAndTheCompanysRequiredFieldsGoWithTheRide() throws Exception {
        login(with(47, 55));
        areaInfo();
        ActSolicitation form = openForm();
        destination(form, R.id.txtDestination, "Estação da Luz");
        form.findViewById(R.id.btnOptions).performClick();
        ActRestriction options = open(form, ActRestriction.class);
        StartApp.screenshot(options, "11-request-options");
        android.widget.ListView rows = options.findViewById(R.id.lvRestriction);
        // Ticks the first option; the tag records its id, then its name after "|".
        rows.getChildAt(0).findViewById(R.id.chkValue).performClick();
        options.findViewById(R.id.imgBack).performClick();
        back(form, options);
        voucher(form, "TELLE");
        form.findViewById(R.id.btnCampoObrig).performClick();
        ActRequiredFields fields = open(form, ActRequiredFields.class);
        StartApp.screenshot(fields, "12-request-required");
        android.widget.ListView list = fields.findViewById(R.id.lvList);
        // Each of the two required fields is focused, typed and left, so the row stores its value.
        for (int i = 0; i < 2; i++) {
            TextView value = list.getChildAt(i).findViewById(R.id.txtValue);
            value.requestFocus();
            value.setText("C" + i);
            value.clearFocus();
        }
        fields.findViewById(R.id.btnConfirm).performClick();
        back(form, fields);
        assertEquals("1|*Ar-condicionado\n", form.findViewById(R.id.btnOptions).getTag());
        // Replies are kept as id=value pairs joined by "|".
        assertEquals("1=C0|2=C1", form.findViewById(R.id.btnCampoObrig).getTag());
        org.json.JSONObject sent = backend.rides.requestOf(confirm(form));
        assertEquals("1", sent.getString("sRestrictions"));
        assertEquals("1=C0|2=C1", sent.getString("sRequiredFields"));
    }

    @Test
    public void aRequiredFieldTypedInARecycledRowIsKept() throws Exception {
        // The adapter is tested alone, with two text fields whose replies start empty.
        java.util.ArrayList<ChatMessage> fields = new java.util.ArrayList<>();
        fields.add(new ChatMessage(1, "Centro de custo", ChatMessage.Kind.TEXT, ""));
        fields.add(new ChatMessage(2, "Projeto", ChatMessage.Kind.TEXT, ""));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RequiredFieldsAdapter adapter = new RequiredFieldsAdapter(screen, fields);
        RequiredFieldsAdapter.setListener((index, value) -> { });
        android.widget.ListView list = new android.widget.ListView(screen);
        // The list hands the row of the first field, once answered, to the second; each is typed
        // and the keyboard closed with back.
        android.view.View row = null;
        for (int i = 0; i < 2; i++) {
            // Passing the previous row as convertView reproduces the list recycling it.
            row = adapter.getView(i, row, list);
            br.com.telletec.taxion.util.ClsCustomEditText value = row.findViewById(R.id.txtValue);
            value.setText("C" + i);
            value.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        // Each reply must land in its own field, not in the one the recycled row showed before.
        assertEquals("C0", fields.get(0).getReply());
        assertEquals("C1", fields.get(1).getReply());
    }

    @Test
    public void anOptionUncheckedStaysUncheckedWhenTheScreenIsRecreated() throws Exception {
        login(with(47, 55));
        areaInfo();
        ActSolicitation form = openForm();
        form.findViewById(R.id.btnOptions).performClick();
        ActRestriction first = open(form, ActRestriction.class);
        ((android.widget.ListView) first.findViewById(R.id.lvRestriction)).getChildAt(0).findViewById(R.id.chkValue).performClick();
        first.findViewById(R.id.imgBack).performClick();
        back(form, first);
        form.findViewById(R.id.btnOptions).performClick();
        org.robolectric.android.controller.ActivityController<ActRestriction> options =
                Robolectric.buildActivity(ActRestriction.class, shadowOf(form).getNextStartedActivity()).setup();
        idle(300);
        ((android.widget.ListView) options.get().findViewById(R.id.lvRestriction)).getChildAt(0).findViewById(R.id.chkValue).performClick();
        options.recreate();
        options.get().findViewById(R.id.imgBack).performClick();
        back(form, options.get());
        // "|" means no option is left: both the id part and the name part are empty.
        assertEquals("|", form.findViewById(R.id.btnOptions).getTag());
    }

    @Test
    public void aMissingDestinationIsRefused() throws Exception {
        login(BASE);
        areaInfo();
        ActSolicitation form = openForm();
        form.findViewById(R.id.btnConfirm).performClick();
        idle(100);
        assertEquals(app.getString(R.string.msg_solicitation_4), dialogText());
        // The refusal happens before any ride request reaches the backend.
        assertEquals(0, backend.requests().stream().filter("getTaxiPost"::equals).count());
    }

    @Test
    public void aMissingRequiredFieldIsRefused() throws Exception {
        login(with(55));
        areaInfo();
        ActSolicitation form = openForm();
        destination(form, R.id.txtDestination, "Estação da Luz");
        voucher(form, "TELLE");
        form.findViewById(R.id.btnConfirm).performClick();
        // Confirming with required fields empty opens their screen with the alert flag on.
        ActRequiredFields fields = open(form, ActRequiredFields.class);
        assertTrue(fields.getIntent().getBooleanExtra("alert", false));
        fields.findViewById(R.id.btnConfirm).performClick();
        idle(100);
        // Confirming them still empty shows the refusal, and no ride is sent.
        assertEquals(app.getString(R.string.msg_solicitation_18), dialogText());
        assertEquals(0, backend.requests().stream().filter("getTaxiPost"::equals).count());
    }
}
