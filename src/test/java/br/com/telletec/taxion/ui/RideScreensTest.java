/*
 * Drives the app's ride screens end to end under Robolectric against a backend started per test.
 * Each test shares four pieces of state: the application, the backend, the SerDispatch controller
 * that openDispatch creates, and the list of recorded callback replies. setUp must run first: it
 * starts the backend, logs in a new account and loads the area info. A typical test then asks for
 * a ride through a recording TaxiRequestManager and opens ActDispatch. It moves the ride on the
 * backend's side, forces the service to poll, and waits with await, which keeps idling the main
 * looper until the screen shows the expected state.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.Backend;
import br.com.telletec.taxion.controller.SessionSetup;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.controller.TaxiRequestManager;
import br.com.telletec.taxion.adapter.HistoryAdapter;
import br.com.telletec.taxion.fcm.MyFirebaseMessagingService;
import br.com.telletec.taxion.model.Address;
import br.com.telletec.taxion.model.Option;
import br.com.telletec.taxion.model.PaymentCard;
import br.com.telletec.taxion.model.Tier;
import br.com.telletec.taxion.model.Ride;
import br.com.telletec.taxion.model.ServiceCallback;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The ride screens as a user meets them: a ride asked with TaxiRequestManager.getTaxiPost and followed in
 * ActDispatch, bound to the real SerDispatch polling the backend stand-in on loopback, whose driver's side
 * moves the ride. Each test writes a PNG of the screen it ends on to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideScreensTest {

    private static int accounts;

    private Application app;
    /**
     * Started in each setUp and stopped in tearDown; tests change a ride's state through its rides
     * member and check the requests it has received.
     */
    private Backend backend;
    /**
     * Set only by openDispatch, so poll works only after openDispatch; tearDown destroys it only
     * when a test opened a dispatch screen.
     */
    private ServiceController<SerDispatch> service;
    /**
     * Each ServiceCallback invocation from any manager built by manager() is appended as {method
     * name, argument array}. It is a CopyOnWriteArrayList because the callbacks arrive on the
     * threads started by call while the test thread reads the list in reply.
     */
    private final List<Object[]> replies = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The backend listens at the same URL the app's client reads from R.string.api_url, so app
        // code reaches it without further setup.
        backend = Backend.start(app.getString(R.string.api_url));
        // A distinct account per test keeps cards, rides and history from one test out of the
        // next.
        login("rider" + (++accounts) + "@example.com");
        TaxiRequestManager area = manager();
        // Runs on a helper thread through call, so the area info is loaded before the test asks
        // for any ride.
        call(() -> area.getAreaInfo(0, 1, "-23.5505", "-46.6333", false, 0, false));
    }

    @After
    public void tearDown() throws InterruptedException {
        // Null in tests that never open a dispatch screen, such as the card, push and map tests.
        if (service != null) service.destroy();
        // A stopped worker still sends its next poll after its sleep: it is woken so no poll outlives the test.
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by name prefix across the whole JVM, since the test holds no
            // reference to the service's worker.
            if (worker.getName().startsWith("WorkerDispatch-")) {
                worker.interrupt();
                // Waits at most 5 s per worker, so a worker that ignores the interrupt delays the
                // teardown but cannot hang it.
                worker.join(5000);
            }
        }
        // Stopped only after the service and its workers, so nothing still polling sends to a
        // closed server.
        backend.stop();
    }

    @Test
    public void theRideIsFollowedFromTheRequestToItsEnd() throws Exception {
        List<Object> sounds = new CopyOnWriteArrayList<>();
        // The provider records each source handed to a MediaPlayer; MediaInfo(500, 0) gives every
        // sound a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // Cash payment, so no card token is passed; the result is the ride id as a string.
        String id = requestRide("D", null);
        ActDispatch screen = openDispatch(id);
        // The vehicle field is filled by the first poll's reply; the other fields are read only
        // once it shows.
        await(() -> "TX02".equals(text(screen, R.id.txtViatura)));
        assertEquals(app.getString(R.string.msg_dispatch_2), text(screen, R.id.txtInfoDispatch));
        assertEquals("Maria Souza", text(screen, R.id.txtCooperado));
        assertEquals("EQT-7310", text(screen, R.id.txtPlaca));
        assertEquals("Chevrolet", text(screen, R.id.txtMarca));
        assertEquals("Rua Augusta, 100 - Consolação", text(screen, R.id.txtOrigin));
        assertEquals("Av. Paulista, 1000", text(screen, R.id.txtDestination));
        StartApp.screenshot(screen, "dispatch-1-awaiting");

        // The service's next poll sees the taxi on its way: the alert sounds and the map shows it.
        backend.rides.accept(Integer.parseInt(id));
        // A second marker appears once the ride is accepted; the one at index 1 is then checked as
        // the taxi.
        await(() -> map(screen).getMarkers().size() == 2);
        Marker taxi = map(screen).getMarkers().get(1);
        assertEquals(-23.5489, taxi.getPosition().latitude, 1e-9);
        assertEquals(app.getString(R.string.lbl_cabe), taxi.getTitle());
        // Passes once the media provider above has recorded any source, that is, once some sound
        // has been loaded.
        await(() -> !sounds.isEmpty());
        // Searches every broadcast the app has sent so far for one with the ALERT_DISPATCH action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ALERT_DISPATCH".equals(i.getAction())));
        StartApp.screenshot(screen, "dispatch-2-on-its-way");
        click(screen, R.id.btnDetails);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lytDetails).getVisibility());
        StartApp.screenshot(screen, "dispatch-3-details");

        // Boarding is confirmed, then the driver ends the ride.
        click(screen, R.id.btnTripulado);
        // The dialog's second button is what leads the backend to record the status P, awaited
        // next.
        clickDialog(R.id.btnButton2);
        await(() -> "P".equals(backend.rides.statusOf(Integer.parseInt(id))));
        // Forces an immediate poll instead of waiting for the service's own interval, then waits
        // for the boarded label.
        poll(screen, app.getString(R.string.lbl_tripulado));
        // The fare uses a comma as decimal separator, and the screen shows this string unchanged
        // in txtValor.
        backend.rides.finish(Integer.parseInt(id), "23,40");
        poll(screen, app.getString(R.string.lbl_terminate));
        assertEquals("23,40", text(screen, R.id.txtValor));
        StartApp.screenshot(screen, "dispatch-4-finished");
    }

    @Test
    public void aRideIsCancelledWithAReasonAndNotWithout() throws Exception {
        String id = requestRide("D", null);
        ActDispatch screen = openDispatch(id);
        await(() -> "TX02".equals(text(screen, R.id.txtViatura)));
        click(screen, R.id.btnCancel);
        // The reasons dialog is dismissed with nothing chosen; after the looper runs, the backend
        // must not have received any setCancelDispatch request.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        assertFalse(backend.requests().contains("setCancelDispatch"));

        click(screen, R.id.btnCancel);
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // The reason at index 1 is checked here and is the one clicked next.
        assertEquals("Desisti da corrida", ((Tier) reasons.getListView().getAdapter().getItem(1)).getName());
        shadowOf(reasons).clickOnItem(1);
        idle();
        // With a reason chosen, the confirmation's first button sends the cancellation.
        clickDialog(R.id.btnButton1);
        await(() -> "C".equals(backend.rides.statusOf(Integer.parseInt(id))));
        poll(screen, app.getString(R.string.lbl_cancelled));
    }

    @Test
    public void aFinishedRideCannotBeCancelled() throws Exception {
        String id = requestRide("D", null);
        ActDispatch screen = openDispatch(id);
        await(() -> "TX02".equals(text(screen, R.id.txtViatura)));
        // Accepted and finished on the backend before the user taps cancel, so the request reaches
        // a ride that is already over.
        backend.rides.accept(Integer.parseInt(id));
        backend.rides.finish(Integer.parseInt(id), "12,00");
        click(screen, R.id.btnCancel);
        // Any reason will do; index 0 is picked only so the request gets sent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        clickDialog(R.id.btnButton1);
        // The backend's refusal text is shown in an InfoDialog, and the ride's status stays Z.
        await(() -> "This ride can no longer be cancelled".equals(dialogText()));
        assertEquals("Z", backend.rides.statusOf(Integer.parseInt(id)));
    }

    @Test
    public void theDriverAndTheCompanyAreCalled() throws Exception {
        String id = requestRide("D", null);
        // Accepted before the screen opens, so the first poll already carries the driver's
        // details.
        backend.rides.accept(Integer.parseInt(id));
        ActDispatch screen = openDispatch(id);
        await(() -> "Maria Souza".equals(text(screen, R.id.txtCooperado)));
        click(screen, R.id.btnDetails);
        click(screen, R.id.txtCooperadoPhone);
        assertEquals(app.getString(R.string.msg_dispatch_6), dialogText());
        // ActDispatch starts the ACTION_CALL intent only after the InfoDialog's first button; the
        // intent is then taken from the started-activities queue.
        clickDialog(R.id.btnButton1);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:11982227310", call.getDataString());
        // The company's number goes through the same confirm-then-call flow.
        click(screen, R.id.txtCoopPhone);
        clickDialog(R.id.btnButton1);
        assertEquals("tel:1133111000", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRideWithoutATaxiGoesOnOrToARadioCompany() throws Exception {
        String[] rides = new String[3];
        // Three rides from the same position, in comma decimals as the form posts them; the screen
        // follows the third, which gets the msg_dispatch_4 dialog.
        for (int i = 0; i < 3; i++) rides[i] = requestRide("D", null, "-22,9068", "-43,1729");
        ActDispatch screen = openDispatch(rides[2]);
        await(() -> app.getString(R.string.msg_dispatch_4).equals(dialogText()));
        StartApp.screenshot(screen, "dispatch-6-no-taxi");
        TaxiRequestManager other = manager();
        // A separate manager cancels the first ride directly on the backend, from a helper thread;
        // after that the third ride reaches the status A.
        call(() -> other.setCancelDispatch(0, rides[0], 1, false));
        // The dialog is answered only after the cancellation, so what follows runs with the first
        // ride gone.
        clickDialog(R.id.btnButton1);
        await(() -> "A".equals(backend.rides.statusOf(Integer.parseInt(rides[2]))));

        click(screen, R.id.btnRadio);
        // The companies list appears only after a reply, so the test waits until the latest alert
        // dialog exists and is showing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog companies = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rio Rádio Táxi", ((Option) companies.getListView().getAdapter().getItem(0)).getDescription());
        shadowOf(companies).clickOnItem(0);
        await(() -> "Q".equals(backend.rides.statusOf(Integer.parseInt(rides[2]))));
        // A null status forces the poll without waiting for any status text.
        poll(screen, null);
        // The order number shown must become greater than the third ride's id, so the screen now
        // follows a ride created after it.
        await(() -> Integer.parseInt(text(screen, R.id.txtOs)) > Integer.parseInt(rides[2]));
        assertEquals("TX06", text(screen, R.id.txtViatura));
    }

    @Test
    public void theDriversMessagesArriveAndTheUserAnswers() throws Exception {
        String id = requestRide("D", null);
        backend.rides.accept(Integer.parseInt(id));
        // Written before the screen opens, so the first poll brings one unread message.
        backend.rides.writeMessage(Integer.parseInt(id), "Estou chegando");
        ActDispatch screen = openDispatch(id);
        await(() -> "1".equals(text(screen, R.id.lblCountMessageNotRead)));
        click(screen, R.id.btnMessage);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActMessage.class.getName(), open.getComponent().getClassName());
        // The chat is built from the intent the dispatch screen started, so it gets the same
        // extras.
        ActMessage chat = Robolectric.buildActivity(ActMessage.class, open).setup().get();
        ListView list = chat.findViewById(R.id.lvBusiness);
        // The adapter is set only once messages are loaded, so it is checked for null before
        // counting.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ((EditText) chat.findViewById(R.id.txtMessage)).setText("Estou na portaria");
        click(chat, R.id.btnSend);
        // Sending adds the user's own message, making two.
        await(() -> list.getAdapter().getCount() == 2);

        backend.rides.writeMessage(Integer.parseInt(id), "Cheguei");
        // A forced poll of the dispatch service brings the driver's new message into the open
        // chat, making three rows.
        poll(screen, null);
        await(() -> list.getAdapter().getCount() == 3);
        StartApp.screenshot(chat, "chat");
    }

    @Test
    public void aFinishedRideIsRated() throws Exception {
        String id = requestRide("D", null);
        backend.rides.accept(Integer.parseInt(id));
        backend.rides.finish(Integer.parseInt(id), "18,00");
        ActDispatch screen = openDispatch(id);
        // Finished before the screen opens, so the first poll already shows the finished label.
        await(() -> app.getString(R.string.lbl_terminate).equals(text(screen, R.id.txtStatus)));
        click(screen, R.id.btnMenu);
        // Menu item 0 leads to the rating screen, whose intent is taken from the
        // started-activities queue.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        ActRating rating = Robolectric.buildActivity(ActRating.class, open).setup().get();
        ((RatingBar) rating.findViewById(R.id.rtbRating)).setRating(4);
        ((EditText) rating.findViewById(R.id.txtObs)).setText("Bom");
        StartApp.screenshot(rating, "rating");
        click(rating, R.id.btnRating);
        // The screen finishes only after the rating is posted and answered, so its closing is
        // awaited rather than checked at once.
        await(rating::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());
        // A fresh manager reloads the ride to check the status 4 recorded after the rating.
        assertEquals(4, manager().loadRide(id).getStatus());
    }

    @Test
    public void aRideIsPaidByCardAfterTheCardIsChanged() throws Exception {
        // Two tokens come back, the Mastercard's first; the ride is asked with the first card and
        // later paid with the second.
        String[] cards = registerCards();
        String id = requestRide("CS", cards[0]);
        backend.rides.accept(Integer.parseInt(id));
        ActDispatch screen = openDispatch(id);
        await(() -> "TX02".equals(text(screen, R.id.txtViatura)));
        TaxiRequestManager rides = manager();
        // Waits until the stored ride has a photo, so the payment screen below can show it instead
        // of the default drawable.
        await(() -> rides.loadRide(id).getPhoto() != null); // the service fetched the driver's photo
        backend.rides.finish(Integer.parseInt(id), "30,00");
        // After the ride ends, a forced poll makes ActDispatch start the payment screen that
        // openPayment waits for.
        poll(screen, null);
        ActPayment payment = openPayment(screen);
        assertEquals("R$ 30,00", text(payment, R.id.txtValor));
        assertEquals("Maria Souza", text(payment, R.id.txtNome));
        assertEquals("**** **** **** 4444", text(payment, R.id.txtNumberCard));
        // The drawable differs from the default placeholder only if the fetched photo was set.
        assertNotEquals(R.drawable.ic_fotocooperado_medium, shadowOf(((CircleImageView) payment.findViewById(R.id.ivPhoto)).getDrawable()).getCreatedFromResId());
        StartApp.screenshot(payment, "payment");

        click(payment, R.id.btnChangeCard);
        // Item 1 of the card list is the second registered card, the one ending in 1111.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> "**** **** **** 1111".equals(text(payment, R.id.txtNumberCard)));
        click(payment, R.id.btnConfirmPayment);
        await(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The backend must record the status ZA and a payment with the second card's token, not
        // the one the ride was asked with.
        assertEquals("ZA", backend.rides.statusOf(Integer.parseInt(id)));
        assertEquals(cards[1], backend.rides.payments.get(0).getString("card"));
        poll(screen, null);
        // After payment, the rating button becomes visible on the dispatch screen.
        await(() -> screen.findViewById(R.id.btnRating).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theFareIsSentForReview() throws Exception {
        String[] cards = registerCards();
        String id = requestRide("CS", cards[0]);
        backend.rides.accept(Integer.parseInt(id));
        backend.rides.finish(Integer.parseInt(id), "30,00");
        // Finished before the screen opens, so the first poll starts the payment screen at once.
        ActDispatch screen = openDispatch(id);
        ActPayment payment = openPayment(screen);
        click(payment, R.id.btnValueReview);
        // The confirmation's first button sends the fare for review; the payment screen then
        // closes and the ride's status becomes ZR.
        clickDialog(R.id.btnButton1);
        await(payment::isFinishing);
        assertEquals("ZR", backend.rides.statusOf(Integer.parseInt(id)));
        poll(screen, app.getString(R.string.lbl_awaiting_review));
    }

    @Test
    public void cardsAreListedRegisteredAndRemoved() throws Exception {
        registerCards();
        // The list screen is given a position through the same lat and lng extras used elsewhere
        // in these tests.
        ActCards cards = Robolectric.buildActivity(ActCards.class, new Intent(app, ActCards.class)
                .putExtra("lat", -23.5505).putExtra("lng", -46.6333)).setup().get();
        ListView list = cards.findViewById(R.id.lvList);
        // The two cards come from registerCards.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        StartApp.screenshot(cards, "cards");
        // Row 0 is built straight from the adapter so its masked number can be read.
        TextView number = list.getAdapter().getView(0, null, list).findViewById(R.id.txtCardNumber);
        assertTrue(number.getText().toString().startsWith("**** "));

        click(cards, R.id.btnRegisterCard);
        Intent register = shadowOf(cards).getNextStartedActivity();
        ActRegisterCard form = Robolectric.buildActivity(ActRegisterCard.class, register).setup().get();
        // This first number is refused: an InfoDialog with text appears and the form stays open.
        fill(form, "4111111111111112");
        click(form, R.id.btnRegisterCard);
        await(() -> dialogText() != null && !dialogText().isEmpty());
        assertFalse(form.isFinishing());
        // Only the number changes; with this one the form accepts the card and finishes.
        fill(form, "378282246310005");
        StartApp.screenshot(form, "register-card");
        click(form, R.id.btnRegisterCard);
        await(form::isFinishing);
        // Activities built separately do not pass results to each other, so the form's result code
        // and intent are handed to the list screen by hand.
        shadowOf(cards).receiveResult(register, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
        await(() -> list.getAdapter().getCount() == 3);

        // The delete icon of row 0, confirmed with the dialog's second button, brings the list
        // back to two cards.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivDelete).performClick();
        clickDialog(R.id.btnButton2);
        await(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void theHistoryShowsRemovesAndAsksARideAgain() throws Exception {
        // The first ride is cancelled by another manager while the second stays open, so the
        // history holds two rides.
        String done = requestRide("D", null);
        TaxiRequestManager other = manager();
        call(() -> other.setCancelDispatch(0, done, 1, false));
        String going = requestRide("D", null);
        // Opened with a null ride id, so the screen follows no ride until one is picked from the
        // history.
        ActDispatch screen = openDispatch(null);
        click(screen, R.id.btnHistory);
        ListView list = screen.findViewById(R.id.lvHistory);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        StartApp.screenshot(screen, "history");

        // A ride in progress stays; a closed one leaves the history.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> backend.requests().contains("setRemoveDispatch"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> list.getAdapter().getCount() == 1);
        // The remaining row's title is the id of the ride still in progress.
        assertEquals(going, ((HistoryAdapter) list.getAdapter()).getRide(0).getTitle());

        // Details of a ride, then the ride asked again.
        shadowOf(list).performItemClick(0);
        poll(screen, null);
        await(() -> "TX02".equals(text(screen, R.id.txtViatura)));
        click(screen, R.id.btnHistory);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Menu item 3 asks the ride again: the screen finishes with the ride's origin as an
        // Address in its result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(screen.isFinishing());
        Address address = (Address) shadowOf(screen).getResultIntent().getSerializableExtra("address");
        assertEquals("Rua Augusta", address.getStreet());
        assertEquals(-23.5505, address.getLatitude(), 1e-9);
    }

    @Test
    public void aPushWithTheAppClosedIsANotificationThatOpensTheRide() throws Exception {
        // These three settings put the app in the state in which the push below ends up as a
        // system notification.
        App.setReady(false);
        App.setOffline(false);
        App.setMode(0);
        push("C", "1234", "Seu táxi chegou");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Seu táxi chegou", shadowOf(notification).getContentText());
        // The saved intent is the one wrapped in the notification's PendingIntent, which is what a
        // tap would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ActCallApp trampoline = Robolectric.buildActivity(ActCallApp.class, tap).setup().get();
        // With the app not ready, the trampoline starts ActMain and passes on the push's screen
        // type and ride id.
        Intent main = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), main.getComponent().getClassName());
        assertEquals("C", main.getStringExtra("typeScreen"));
        assertEquals("1234", main.getStringExtra("corridaID"));
    }

    @Test
    public void aPushWithTheAppOpenRefreshesTheRideAndOpensTheChat() throws Exception {
        String id = requestRide("D", null);
        backend.rides.accept(Integer.parseInt(id));
        ActDispatch screen = openDispatch(id);
        await(() -> "TX02".equals(text(screen, R.id.txtViatura)));
        push("C", id, "Seu táxi está a caminho");
        // With the dispatch screen open, the push text appears in an InfoDialog; its second button
        // is then clicked.
        await(() -> "Seu táxi está a caminho".equals(dialogText()));
        clickDialog(R.id.btnButton2);

        backend.rides.writeMessage(Integer.parseInt(id), "Cheguei");
        // A push of type H, with a message waiting on the backend, makes the dispatch screen start
        // ActMessage.
        push("H", id, "Nova mensagem");
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ActMessage.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A tapped notification while the app is ready is a broadcast to the open screens.
        App.setReady(true);
        Robolectric.buildActivity(ActCallApp.class, new Intent(app, ActCallApp.class)
                .putExtra("typeScreen", "C").putExtra("corridaID", id)).setup();
        // Only the newest broadcast is checked; earlier ones came from the pushes above.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ActMain.NotificationType.REFRESH_RIDE, last.getSerializableExtra("type"));
    }

    @Test
    public void theHereMapOpensCentred() throws Exception {
        // Both permissions are granted before the activity is built, so its setup runs with them
        // already held.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE");
        ActHere here = Robolectric.buildActivity(ActHere.class, new Intent(app, ActHere.class)).setup().get();
        idle();
        com.here.android.mpa.mapping.Map map = ((com.here.android.mpa.mapping.MapFragment) here.getFragmentManager()
                .findFragmentById(R.id.mapfragment)).getMap();
        assertEquals(-22.8928878, map.getCenter().getLatitude(), 1e-9);
        // The expected zoom is the middle of the map's range: with levels 0 and 20 it would be 10.
        assertEquals((map.getMaxZoomLevel() + map.getMinZoomLevel()) / 2, map.getZoomLevel(), 1e-9);
        StartApp.screenshot(here, "here-map");
    }

    //region Helpers

    /** Logs a new account in as the app does (getToken, then login with e-mail and password). */
    private void login(String email) throws Exception {
        // Each test calls this once from setUp with its own e-mail.
        SessionSetup.open(backend, email);
    }

    /** A TaxiRequestManager whose replies are kept as {method, arguments...}. */
    private TaxiRequestManager manager() {
        TaxiRequestManager manager = new TaxiRequestManager(app);
        // The proxy records every callback, whatever its method, and answers each with null.
        manager.setListener((ServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServiceCallback.class}, (proxy, method, args) -> {
                    replies.add(new Object[]{method.getName(), args});
                    return null;
                }));
        return manager;
    }

    private Object[] reply(String method) {
        // Scans from the newest entry backwards, so the latest call of that method wins; gives its
        // argument array, or null if none was recorded.
        for (int i = replies.size() - 1; i >= 0; i--) if (replies.get(i)[0].equals(method)) return (Object[]) replies.get(i)[1];
        return null;
    }

    /** A ride from Rua Augusta, 100 to Av. Paulista, 1000, paid in cash (D) or by a card (CS), as the request form posts it. */
    private String requestRide(String payment, String card) throws Exception {
        // Uses comma decimals, as the request form posts them.
        return requestRide(payment, card, "-23,5505", "-46,6333");
    }

    private String requestRide(String payment, String card, String lat, String lng) throws Exception {
        Ride ride = SessionSetup.ride(payment, card, lat, lng);
        TaxiRequestManager manager = manager();
        // call returns once the reply has arrived or after 20 s; the new ride's id comes as the
        // first argument of an onError reply.
        call(() -> manager.getTaxiPost(0, ride, true));
        return (String) reply("onError")[0];
    }

    /** A Mastercard and a Visa, registered as ActRegisterCard does; gives their tokens. */
    private String[] registerCards() throws Exception {
        TaxiRequestManager manager = manager();
        // The tokens are then read from the app's settings at index 0 and 1, in the order the app
        // stores them.
        for (String number : new String[]{"5555555555554444", "4111111111111111"}) {
            PaymentCard card = new PaymentCard();
            card.setNumber(number);
            card.setHolderName("ANA LIMA");
            card.setInstallments(12);
            card.setExpirationMonth(2099);
            card.setExpirationYear(123);
            card.setDocument("123.456.789-09");
            call(() -> manager.setCredicard(0, card, true));
        }
        // The tokens are read back from the app's stored settings after both registrations.
        List<PaymentCard> cards = App.getSettings().getSettings().getCards();
        return new String[]{cards.get(0).getToken(), cards.get(1).getToken()};
    }

    /**
     * Fills every field of the card form; between calls only the card number changes.
     */
    private static void fill(Activity form, String number) {
        ((EditText) form.findViewById(R.id.txtCardNumber)).setText(number);
        ((EditText) form.findViewById(R.id.txtCardName)).setText("Ana Lima");
        ((EditText) form.findViewById(R.id.txtCardValid)).setText("12/39");
        ((EditText) form.findViewById(R.id.txtCodeSecurity)).setText("123");
        ((EditText) form.findViewById(R.id.txtCPF)).setText("123.456.789-09");
    }

    /** A push as the push service hands it on: the MESSAGING_EVENT intent starting the service. */
    private void push(String action, String ride, String text) {
        // startCommand with flags 0 and start id 1 delivers the intent as the platform would;
        // title, text, action and ride id travel as plain extras.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(app, MyFirebaseMessagingService.class).putExtra("title", "TaxiOn").putExtra("text", text)
                .putExtra("action", action).putExtra("data", ride)).create().startCommand(0, 1);
    }

    /** ActDispatch as the request form opens it, bound to the real SerDispatch, which it starts. */
    private ActDispatch openDispatch(String id) throws Exception {
        Intent intent = new Intent(app, SerDispatch.class);
        // The service is created by hand and its binder registered, so when ActDispatch binds it
        // gets this very instance.
        service = Robolectric.buildService(SerDispatch.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerDispatch.class),
                service.get().onBind(intent));
        ActDispatch screen = Robolectric.buildActivity(ActDispatch.class, new Intent(app, ActDispatch.class)
                .putExtra("corridaId", id).putExtra("latitude", -23.5505).putExtra("longitude", -46.6333)).setup().get();
        idle();
        // Confirms that ActDispatch itself asked to start SerDispatch; the startCommand that
        // follows runs that start, which Robolectric does not perform on its own.
        assertEquals(SerDispatch.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 0);
        return screen;
    }

    /** The service polls again at once (as ActDispatch restarts it), until the status text reads the given one. */
    private void poll(ActDispatch screen, String status) throws Exception {
        // Each start command makes the service poll again, without waiting for its next scheduled
        // poll.
        service.startCommand(0, 0);
        if (status != null) await(() -> status.equals(text(screen, R.id.txtStatus)));
    }

    /** The payment screen ActDispatch opens when the ride waits for payment. */
    private ActPayment openPayment(ActDispatch screen) throws Exception {
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActPayment.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ActPayment.class, open).setup().get();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling runs whatever work the click posted to the main looper before the caller checks
        // the screen.
        idle();
    }

    /** Clicks a button of the open InfoDialog (button1 or button2). */
    private static void clickDialog(int button) {
        // The looper is idled first, so a dialog shown by earlier posted work exists before its
        // button is looked up.
        idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /** The text the open InfoDialog shows, or null. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing InfoDialog counts; any other dialog, or a dismissed one, gives null.
        return dialog instanceof InfoDialog && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.txtInfo)).getText().toString() : null;
    }

    /** The map stand-in the screen draws on. */
    private static GoogleMap map(ActDispatch screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** On a thread without a Looper, where the app's client answers before the call returns. */
    private static void call(Runnable request) throws InterruptedException {
        Thread thread = new Thread(request);
        thread.start();
        // Waits at most 20 s and reports no timeout, so a missing reply shows up later as a null
        // from reply.
        thread.join(20000);
    }

    private static void idle() {
        // Runs every task queued on the main looper, including those posted while the queue
        // drains.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run the replies until done, for at most 15 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round idles the looper and sleeps 10 ms, so 1500 rounds give about 15 s; the
        // condition is checked once more to fail with a message.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    //endregion
}
