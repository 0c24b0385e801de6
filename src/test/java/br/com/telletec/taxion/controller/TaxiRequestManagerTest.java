/*
 * Runs each TaxiRequestManager ride job against a backend started for each test, with a new
 * account logged in by SessionSetup.open. Recorder keeps every ServiceCallback the manager fires
 * as a name plus its arguments, and the tests read the latest entry for a name or count the
 * entries. requestRide creates a ride, and follow refreshes the stored copy. The test moves the
 * ride through its statuses on the server with backend.rides. Rides, history and messages also
 * live in the manager's local store, which loadRide, listRides and loadDispatchDetails read after
 * a job.
 */
package br.com.telletec.taxion.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.MessageDao;
import br.com.telletec.taxion.model.Customer;
import br.com.telletec.taxion.model.MapMarker;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.PaymentCard;
import br.com.telletec.taxion.model.Ride;
import br.com.telletec.taxion.model.ServiceCallback;
import br.com.telletec.taxion.model.ServiceCallback.ServiceResult;
import br.com.telletec.taxion.model.StringPair;
import br.com.telletec.taxion.model.TerminalSettings;
import br.com.telletec.taxion.ui.App;

/**
 * Each ride job from its TaxiRequestManager entry against the backend stand-in on loopback. Calls run
 * on a thread without a Looper (the sync client, as the tracking service does), except where the test
 * says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiRequestManagerTest {

    private static int sessions;

    private Backend backend;
    private TaxiRequestManager manager;
    private final Recorder recorder = new Recorder();
    private String token;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(RuntimeEnvironment.getApplication().getString(R.string.api_url));
        // The token is kept so that a test can close this session on the backend.
        token = SessionSetup.open(backend, "ana" + (++sessions) + "@example.com");
        manager = new TaxiRequestManager(RuntimeEnvironment.getApplication());
        manager.setListener(recorder);
    }

    @After
    public void tearDown() {
        // Each setUp starts a new backend on the same API address, so the one from this test is
        // stopped here.
        backend.stop();
    }

    @Test
    public void areaInfoFillsTheTerminalSettingsAndAnAreaOutsideIsRefused() throws Exception {
        call(() -> manager.getAreaInfo(0, 1, "-23.5505", "-46.6333", false, 0, false));
        assertEquals(ServiceResult.SUCCESS, recorder.last("code")[1]);
        // The code passed as the second argument, 1, comes back unchanged with the result.
        assertEquals(1, recorder.last("code")[2]);
        TerminalSettings settings = App.getSettings().getSettings();
        assertEquals(4.5, settings.getTaxRate(), 0);
        assertEquals(2012, settings.getMaxInstallments());
        assertEquals(3, settings.getRates().size());
        assertEquals("Demora no atendimento", settings.getFees().get(0).getName());
        assertEquals("CS", settings.getDiscounts().get(1).getName());
        assertEquals(1, settings.getCommissions().size());

        call(() -> manager.getAreaInfo(0, 0, "-3.1190", "-60.0217", false, 0, false));
        // A point outside the served area brings no second code callback, so the count stays at
        // one.
        assertEquals(1, recorder.count("code"));
    }

    @Test
    public void vehiclesNearAPointComeAsMarkersFreeOrBusy() throws Exception {
        requestRide("D", null);
        call(() -> manager.getVtrsPerimeter(0, "-23.5505", "-46.6333"));
        List<MapMarker> markers = (List<MapMarker>) recorder.last("items")[2];
        assertEquals(3, markers.size());
        for (MapMarker marker : markers) {
            boolean busy = marker.getTitle().equals("TX02");
            // Markers arrive through onResultItems; only TX02 gets the busy drawable and the rest
            // get the new-taxi one.
            assertEquals(busy ? R.drawable.marker_taxi_busy : R.drawable.marker_taxi_new, marker.getOrder());
        }
    }

    @Test
    public void rideFollowedFromRequestToFinishPassesThroughItsStatuses() throws Exception {
        String id = requestRide("D", null);
        Customer ride = follow(id);
        assertEquals("A", ride.getLabel());
        assertEquals("TX02", ride.getDocument());
        assertEquals("Maria Souza", ride.getEmail());
        assertEquals("Rua Augusta", ride.getRg());
        assertEquals("Av. Paulista, 1000", ride.getConfig().getTitle());
        assertEquals("-23,5614", ride.getDistrict());

        // Backend changes appear only after a follow: accept gives T, the setDispatchTripulado
        // call gives P, and finish gives Z with the fare.
        backend.rides.accept(Integer.parseInt(id));
        assertEquals("T", follow(id).getLabel());
        backend.rides.arrive(Integer.parseInt(id));
        Thread.sleep(1000); // route points are kept one per ride and second
        ride = follow(id);
        // The first stored route point is at the request's position, -23.5505.
        assertEquals(-23.5505, ride.getCards().get(0).getLatitude(), 1e-9);

        call(() -> manager.setDispatchTripulado(0, id, true));
        // setDispatchTripulado replies through onResultNotFound, and SUCCESS there comes before
        // the ride shows P.
        assertEquals(ServiceResult.SUCCESS, recorder.last("notFound")[1]);
        assertEquals("P", follow(id).getLabel());

        backend.rides.finish(Integer.parseInt(id), "23,40");
        ride = follow(id);
        assertEquals("Z", ride.getLabel());
        // The fare passed to finish, 23,40, is stored on the ride.
        assertEquals("23,40", ride.getCardNumber());

        // The driver's photo is fetched once and kept with the ride.
        String photo = ride.getZipCode();
        call(() -> manager.storeValue(id, photo));
        // storeValue replies through onResultOther, and afterwards the stored ride has a photo.
        assertEquals(ServiceResult.SUCCESS, recorder.last("other")[1]);
        assertNotNull(manager.loadRide(id).getPhoto());
    }

    @Test
    public void cancelEndsAWaitingRideButNotAFinishedOneAndTheDialogShowsWhy() throws Exception {
        String waiting = requestRide("D", null);
        call(() -> manager.setCancelDispatch(0, waiting, 2, true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("status")[1]);
        // A ride still waiting for a vehicle is cancelled with code 2, and the backend marks it C.
        assertEquals("C", backend.rides.statusOf(Integer.parseInt(waiting)));

        String done = requestRide("D", null);
        backend.rides.accept(Integer.parseInt(done));
        backend.rides.finish(Integer.parseInt(done), "12,00");
        // From a screen: the reply comes on the main Looper and the manager's dialog shows the server's text.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TaxiRequestManager screen = new TaxiRequestManager(activity);
        screen.setListener(recorder);
        screen.setCancelDispatch(0, done, 2, true);
        // The first cancel already left one status entry, so a count of two means the screen's
        // reply has run. The wait gives up silently after about 10 s, and the next assertion then
        // fails.
        awaitOnMain("status", 2);
        assertEquals(ServiceResult.FAILURE, recorder.last("status")[1]);
        assertEquals("Z", backend.rides.statusOf(Integer.parseInt(done)));
        EditText info = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtInfo);
        assertEquals("This ride can no longer be cancelled", info.getText().toString());
    }

    @Test
    public void anExpiredSessionComesBackAsSessionExpired() throws Exception {
        String id = requestRide("D", null);
        // Closing the token from setUp on the backend makes the next requests of this session come
        // back expired.
        backend.closeSession(token);
        call(() -> manager.getLastOS(0, false));
        assertEquals(ServiceResult.SESSION_EXPIRED, recorder.last("messages")[1]);
        // The expiry text is the fourth argument of onResultMessages.
        assertEquals("Session expired, please log in again", recorder.last("messages")[3]);
        call(() -> manager.getInfoDispatch(-1, id, 0, false));
        // getInfoDispatch reports the same expiry through onResultMessage.
        assertEquals(ServiceResult.SESSION_EXPIRED, recorder.last("message")[1]);
    }

    @Test
    public void historyIsStoredAndARemovedRideLeavesIt() throws Exception {
        String first = requestRide("D", null);
        // The first ride is cancelled with code 1 and no dialog, and getLastOS then gives the
        // second ride's id as its second argument.
        call(() -> manager.setCancelDispatch(0, first, 1, false));
        String second = requestRide("D", null);
        call(() -> manager.getLastOS(0, false));
        assertEquals(second, recorder.last("messages")[2]);

        call(() -> manager.getLastCorrida(0, false));
        // getLastCorrida stores the history locally and answers through onResultExpired. listRides
        // then returns the newest ride first.
        assertEquals(ServiceResult.SUCCESS, recorder.last("expired")[1]);
        ArrayList<Customer> rides = manager.listRides();
        assertEquals(2, rides.size());
        assertEquals(second, rides.get(0).getCode());
        assertEquals("C", manager.loadRide(first).getLabel());

        call(() -> manager.setRemoveDispatch(0, second, true));
        // Removing the second ride, which is still waiting, fails. The cancelled first ride can be
        // removed, and after the next history fetch it is gone from the store.
        assertEquals(ServiceResult.FAILURE, recorder.last("new")[1]);
        call(() -> manager.setRemoveDispatch(0, first, true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("new")[1]);
        call(() -> manager.getLastCorrida(0, false));
        assertEquals(1, manager.listRides().size());
        assertNull(manager.loadRide(first));
    }

    @Test
    public void chatMessagesAreKeptPerRideAndCountedUntilRead() throws Exception {
        String id = requestRide("D", null);
        backend.rides.accept(Integer.parseInt(id));
        backend.rides.writeMessage(Integer.parseInt(id), "Estou chegando");
        follow(id);
        // The driver's message sets the flag to true on the follow. getDispatchStatus then counts
        // one, and after hasRoute it reads 0.
        assertEquals(true, recorder.last("flag")[2]);
        assertEquals(1, manager.getDispatchStatus(id));
        assertTrue(manager.hasRoute(id));
        assertEquals(0, manager.getDispatchStatus(id));

        call(() -> manager.setDispatchMessage(0, id, manager.getDispatchId(id), "Estou na portaria", true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("flag")[1]);
        // The sent text becomes the second slot, after the driver's message, with a count of 1.
        assertEquals(2, manager.loadDispatchDetails(id).getSlots().size());
        assertEquals("Estou na portaria", manager.loadDispatchDetails(id).getSlots().get(1).getLabel());
        assertEquals(1, manager.loadDispatchDetails(id).getSlots().get(1).getCount());
    }

    @Test
    public void aReplyStoredByTheTrackingAndTheChatAtOnceKeepsEachMessageOnce() throws Exception {
        String id = requestRide("D", null);
        backend.rides.accept(Integer.parseInt(id));
        backend.rides.writeMessage(Integer.parseInt(id), "Estou chegando");
        // Each check for a message waits for the other caller's, so without one lock both find none.
        CyclicBarrier both = new CyclicBarrier(2);
        // Swaps the manager's private messageStore for one whose hasMessage holds each caller at
        // the barrier. The chat path and the tracking path then check the same message at the same
        // moment.
        Field store = TaxiRequestManager.class.getDeclaredField("messageStore");
        store.setAccessible(true);
        store.set(manager, new MessageDao() {
            @Override
            public boolean hasMessage(long messageId) {
                try {
                    // A caller left alone times out after 2 s; the exception is ignored and the
                    // real lookup still runs.
                    both.await(2, TimeUnit.SECONDS);
                } catch (Exception alone) {
                }
                return super.hasMessage(messageId);
            }
        });
        // The chat send runs on its own thread while call runs getInfoDispatch, so both reach
        // hasMessage together.
        Thread chat = new Thread(() -> manager.setDispatchMessage(0, id, 0, "Estou na portaria", false));
        chat.start();
        call(() -> manager.getInfoDispatch(-1, id, 0, false));
        chat.join(20000);
        // Two slots, the driver's message and the sent one, mean that neither path stored the
        // reply twice.
        assertEquals(2, manager.loadDispatchDetails(id).getSlots().size());
    }

    @Test
    public void aFinishedRideIsRated() throws Exception {
        String id = requestRide("D", null);
        call(() -> manager.setRating(0, Integer.parseInt(id), 4f, "Bom", true));
        // Rating a ride that is not yet finished fails. After accept, finish and a follow, the
        // same rating succeeds and the stored ride shows status 4.
        assertEquals(ServiceResult.FAILURE, recorder.last("payload")[1]);

        backend.rides.accept(Integer.parseInt(id));
        backend.rides.finish(Integer.parseInt(id), "18,00");
        follow(id);
        call(() -> manager.setRating(0, Integer.parseInt(id), 4f, "Bom", true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("payload")[1]);
        assertEquals(4, manager.loadRide(id).getStatus());
    }

    @Test
    public void cardsAreRegisteredMaskedAndRemoved() throws Exception {
        App.getSettings().setSettings(new TerminalSettings());
        // Differs from the accepted number only in its last digit, and it is refused through
        // onResultDetail.
        PaymentCard bad = card("4111111111111112");
        call(() -> manager.setCredicard(0, bad, true));
        assertEquals(ServiceResult.FAILURE, recorder.last("detail")[1]);

        call(() -> manager.setCredicard(0, card("4111111111111111"), true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("detail")[1]);
        PaymentCard stored = (PaymentCard) recorder.last("detail")[2];
        // The stored card comes back as the detail argument, with only the last four digits shown
        // in getCvv and the brand VISA. It also appears first in the session's card list.
        assertEquals("**** **** **** 1111", stored.getCvv());
        assertEquals(PaymentCard.CardBrand.VISA, stored.getBrand());
        assertEquals(stored, App.getSettings().getSettings().getCards().get(0));

        call(() -> manager.removeCredicard(0, stored, true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("expiredDetail")[1]);
        call(() -> manager.removeCredicard(0, stored, true));
        // Removing the same card a second time fails.
        assertEquals(ServiceResult.FAILURE, recorder.last("expiredDetail")[1]);
    }

    @Test
    public void aRidePaidInTheAppWaitsForPaymentThenTheCardPays() throws Exception {
        App.getSettings().setSettings(new TerminalSettings());
        call(() -> manager.setCredicard(0, card("5555555555554444"), true));
        call(() -> manager.setCredicard(0, card("4111111111111111"), true));
        // Card tokens are read in the order the cards were added.
        String firstCard = App.getSettings().getSettings().getCards().get(0).getToken();
        String secondCard = App.getSettings().getSettings().getCards().get(1).getToken();
        String id = requestRide("CS", firstCard);
        // Switching the ride's card replies with the new token as the second argument.
        call(() -> manager.setChangeCredicard(0, id, firstCard, secondCard, true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("otherDetail")[1]);
        assertEquals(secondCard, recorder.last("otherDetail")[2]);

        backend.rides.accept(Integer.parseInt(id));
        backend.rides.finish(Integer.parseInt(id), "30,00");
        // A ride paid with a card stops at ZP when finished, and setPayment with ZR moves it to
        // ZR.
        assertEquals("ZP", follow(id).getLabel());
        call(() -> manager.setPayment(0, id, "ZR", "-1", "ZR", true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("value")[1]);
        assertEquals("ZR", follow(id).getLabel());

        String paid = requestRide("CS", secondCard);
        backend.rides.accept(Integer.parseInt(paid));
        backend.rides.finish(Integer.parseInt(paid), "30,00");
        // Paying with the registered card moves the ride to ZA, and the payment the backend
        // records names that card's token.
        call(() -> manager.setCredicardPayment(0, paid, "30,00", "-23,5505", "-46,6333", true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("newDetail")[1]);
        assertEquals("ZA", follow(paid).getLabel());
        assertEquals(secondCard, backend.rides.payments.get(0).getString("card"));
    }

    @Test
    public void aRideWithoutAFreeVehicleIsRenewedOrSentToARadioCompany() throws Exception {
        String[] rides = new String[3];
        // Three requests from the same point; the third is left at status N.
        for (int i = 0; i < 3; i++) rides[i] = requestRide("D", null, "-22,9068", "-43,1729");
        assertEquals("N", backend.rides.statusOf(Integer.parseInt(rides[2])));

        call(() -> manager.continueDispatch(0, rides[2], true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("ok")[1]);
        // continueDispatch succeeds and the ride stays at N.
        assertEquals("N", backend.rides.statusOf(Integer.parseInt(rides[2])));

        call(() -> manager.setCancelDispatch(0, rides[0], 1, false));
        // After the first ride is cancelled, the radio list for that point has one company, whose
        // id setRadio takes to move the third ride.
        call(() -> manager.getRadioList(0, -22.9068, -43.1729, true));
        ArrayList<Option> companies = (ArrayList<Option>) recorder.last("list")[2];
        assertEquals(1, companies.size());
        assertEquals("Rio Rádio Táxi", companies.get(0).getDescription());

        call(() -> manager.setRadio(0, rides[2], companies.get(0).getId(), true));
        assertEquals(ServiceResult.SUCCESS, recorder.last("ok")[1]);
        call(() -> manager.getInfoDispatch(-1, rides[2], 0, false));
        // The moved ride gets a new id, given as the second argument with NEW_FIND; following that
        // id shows status A.
        assertEquals(ServiceResult.NEW_FIND, recorder.last("message")[1]);
        String moved = (String) recorder.last("message")[2];
        assertEquals("A", follow(moved).getLabel());
    }

    @Test
    public void companyCodesAreLookedUpAndAnUnknownOneIsRefused() throws Exception {
        App.getSettings().setSettings(new TerminalSettings());
        call(() -> manager.getBusinessName(0, "TELLE", "-23.55", "-46.63", false));
        assertEquals(ServiceResult.SUCCESS, recorder.last("textPair")[1]);
        // A known code gives the company name and a second value, 1, and leaves two commissions in
        // the session.
        assertEquals("Telletec Transportes", recorder.last("textPair")[2]);
        assertEquals("1", recorder.last("textPair")[3]);
        assertEquals(2, App.getSettings().getSettings().getCommissions().size());

        call(() -> manager.getBusinessName(0, "XPTO", "-23.55", "-46.63", false));
        assertEquals(ServiceResult.FAILURE, recorder.last("textPair")[1]);
        call(() -> manager.getBusinessName(0, "NORTE", "-23.55", "-46.63", false));
        // NORTE gets its own result code with a phone number as the second text.
        assertEquals(ServiceResult.CONTACT_PLAYTAXI, recorder.last("textPair")[1]);
        assertEquals("(11) 3300-0000", recorder.last("textPair")[3]);

        call(() -> manager.getListBusinessName(0, "acme", "-23.55", "-46.63", true));
        ArrayList<StringPair> found = (ArrayList<StringPair>) recorder.last("data")[2];
        assertEquals("ACME", found.get(0).getFirst());
        call(() -> manager.getListBusinessName(0, "zzz", "-23.55", "-46.63", true));
        // A search with no match sends a message string as the data instead of a list.
        assertEquals("No company found", recorder.last("data")[2]);
    }

    @Test
    public void theLocationIsSentByEmailFromTheMainLooper() throws Exception {
        // Called on the test thread, which owns the main Looper, so the reply runs only when
        // awaitOnMain idles it.
        manager.sendLocationToEmail(0, "bia@example.com", "-23.5505", "-46.6333", true);
        awaitOnMain("extra", 1);
        assertEquals(ServiceResult.SUCCESS, recorder.last("extra")[1]);
        assertEquals("bia@example.com", backend.rides.locationEmails.get(0).getString("sEmail"));
    }

    @Test
    public void aFailedReplyIsSentAgainAfterTheDelayUntilCancelled() throws Exception {
        final int[] failures = {1};
        backend.on("getLastOS", request -> {
            // failures[0]-- > 0 compares before it decrements: starting at 1, the first request
            // throws and leaves 0, and the retry gets the answer.
            if (failures[0]-- > 0) throw new IllegalStateException("server down");
            return "{\"C\":2,\"D\":\"\",\"D1\":\"No ride found\",\"D2\":\"\",\"V\":\"\"}";
        });
        call(() -> manager.getLastOS(0, false));
        // The failed try reports nothing, and only the retried answer reaches the listener, as
        // OS_NOT_FOUND.
        assertEquals(1, recorder.count("messages"));
        assertEquals(ServiceResult.OS_NOT_FOUND, recorder.last("messages")[1]);

        backend.on("getLastOS", request -> {
            throw new IllegalStateException("server down");
        });
        // With every request failing, the retries end only when this thread cancels the manager
        // after 500 ms.
        Thread stopper = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            manager.setCancelled(true);
        });
        stopper.start();
        call(() -> manager.getLastOS(0, false));
        assertEquals(2, recorder.count("messages"));
        // The cancelled job reports CANCELED once, which brings the count to two.
        assertEquals(ServiceResult.CANCELED, recorder.last("messages")[1]);
    }

    //region Helpers

    private String requestRide(String payment, String card) throws Exception {
        return requestRide(payment, card, "-23,5505", "-46,6333");
    }

    private String requestRide(String payment, String card, String lat, String lng) throws Exception {
        Ride ride = SessionSetup.ride(payment, card, lat, lng);
        call(() -> manager.getTaxiPost(0, ride, true));
        // The new ride's id is read from the latest error entry.
        return (String) recorder.last("error")[1];
    }

    /** getInfoDispatch as the tracking service sends it, then the ride as stored. */
    private Customer follow(String id) throws Exception {
        // Passes the dispatch id kept for this ride. Any result but SUCCESS fails the test before
        // the stored ride is read.
        call(() -> manager.getInfoDispatch(-1, id, manager.getDispatchId(id), false));
        assertEquals(ServiceResult.SUCCESS, recorder.last("message")[1]);
        return manager.loadRide(id);
    }

    private static PaymentCard card(String number) {
        PaymentCard card = new PaymentCard();
        card.setNumber(number);
        card.setHolderName("ANA LIMA");
        card.setInstallments(12);
        card.setExpirationMonth(2099);
        card.setExpirationYear(123);
        card.setDocument("123.456.789-09");
        return card;
    }

    /** On a thread without a Looper, where TaxiApi answers before the call returns. */
    private static void call(Runnable request) throws InterruptedException {
        // The join waits up to 20 s and does not fail on timeout; a job that never finished shows
        // up as a failed assertion later.
        Thread thread = new Thread(request);
        thread.start();
        thread.join(20000);
    }

    private void awaitOnMain(String name, int count) throws InterruptedException {
        // Idles the main looper up to 1000 times, 10 ms apart, about 10 s in all. It asserts
        // nothing, so the caller's checks report a missing reply.
        for (int i = 0; i < 1000 && recorder.count(name) < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records each callback as {name, arguments...}. */
    static class Recorder implements ServiceCallback {
        /**
         * A copy-on-write list, because callbacks are added from worker threads while the test
         * thread scans it.
         */
        final List<Object[]> calls = new CopyOnWriteArrayList<>();

        private void add(Object... call) {
            calls.add(call);
        }

        Object[] last(String name) {
            // Scans from the newest entry and gives null when no entry has that name; indexing
            // that null result then throws.
            for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i)[0].equals(name)) return calls.get(i);
            return null;
        }

        int count(String name) {
            int n = 0;
            for (Object[] call : calls) if (call[0].equals(name)) n++;
            return n;
        }

        public void onResultStatus(ServiceResult r) { add("status", r); }
        public void onResultCode(ServiceResult r, int code) { add("code", r, code); }
        public void onResultData(ServiceResult r, Object data) { add("data", r, data); }
        public void onResultMessage(ServiceResult r, String message) { add("message", r, message); }
        public void onResultMessages(ServiceResult r, String id, String message) { add("messages", r, id, message); }
        public void onResultList(ServiceResult r, ArrayList<Option> items) { add("list", r, items); }
        public void onResultItems(ServiceResult r, List<MapMarker> items) { add("items", r, items); }
        public void onResultFlag(ServiceResult r, boolean on) { add("flag", r, on); }
        public void onError(String message) { add("error", message); }
        public void onResultCancel(ServiceResult r) { add("cancel", r); }
        public void onResultPayload(ServiceResult r, Object payload) { add("payload", r, payload); }
        public void onResultText(ServiceResult r, String text) { add("text", r, text); }
        public void onResultTextPair(ServiceResult r, String a, String b) { add("textPair", r, a, b); }
        public void onResultOk(ServiceResult r) { add("ok", r); }
        public void onResultValue(ServiceResult r, Object value) { add("value", r, value); }
        public void onResultNotFound(ServiceResult r) { add("notFound", r); }
        public void onResultDetail(ServiceResult r, Object detail) { add("detail", r, detail); }
        public void onResultExpired(ServiceResult r) { add("expired", r); }
        public void onResultExpiredDetail(ServiceResult r, Object detail) { add("expiredDetail", r, detail); }
        public void onResultNew(ServiceResult r) { add("new", r); }
        public void onResultNewDetail(ServiceResult r, Object detail) { add("newDetail", r, detail); }
        public void onResultOther(ServiceResult r) { add("other", r); }
        public void onResultOtherDetail(ServiceResult r, Object detail) { add("otherDetail", r, detail); }
        public void onResultExtra(ServiceResult r, Object extra) { add("extra", r, extra); }
    }

    //endregion
}
