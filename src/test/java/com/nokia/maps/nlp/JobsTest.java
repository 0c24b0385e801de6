/*
 * Exercises the voice-command handler under Robolectric, one job per test. Each test builds an
 * engine over a fresh map centred at HERE and an in-memory collection provider. It then feeds JSON
 * intentions through understand, either directly or over the TCP server. Results are read from the
 * speech-output listener, toasts, the TextToSpeech shadow, started intents, the SMS shadow, the
 * map or the collections map. Work is posted to the main looper, so the helpers awaitReply, settle
 * and spoken advance it, and confirm answers a question only after its speech is reported done.
 * FinderRegistry and NavigationManager are static, so setUpHost resets them before every test.
 */
package com.nokia.maps.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.telephony.SmsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.guidance.NavigationManager;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.nlp.CollectionProvider;
import com.here.android.mpa.nlp.Place;
import com.nokia.maps.ChangeNotifier;

import android.speech.tts.TextToSpeech;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each job of the voice commands from its entry. The test plays the host: the engine stand-in
 * builds the handler on the main looper and hands it requests in intention form; replies are read
 * where the handler shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JobsTest {
    /**
     * Used both as the last-known GPS fix and as the map centre. The place results and addresses
     * the tests expect depend on this point.
     */
    static final GeoCoordinate HERE = new GeoCoordinate(52.5200, 13.4050);

    Application app;
    Map map;
    NlpImpl engine;
    IntentHandler handler;
    /**
     * Every text the speech output announces, in arrival order. Tests clear it when a later reply
     * could otherwise match one that came earlier.
     */
    final List<String> replies = new ArrayList<String>();
    /**
     * Insertion order is kept, so name-order assertions such as ["favourites", "cafes"] are
     * deterministic.
     */
    final java.util.Map<String, List<Place>> collections = new LinkedHashMap<String, List<Place>>();

    /**
     * Backs every collection job directly with the collections map, so tests can seed it
     * beforehand and inspect it afterwards.
     */
    final CollectionProvider provider = new CollectionProvider() {
        public List<String> getCollectionNames() {
            return new ArrayList<String>(collections.keySet());
        }

        public List<Place> getPlaces(String collection) {
            // Gives null for a name that has no collection.
            return collections.get(collection);
        }

        public boolean setPlaces(String collection, List<Place> places) {
            // Stores a copy, so later changes to the caller's list leave the stored places alone.
            // An existing collection with the same name is replaced.
            collections.put(collection, new ArrayList<Place>(places));
            return true;
        }

        public boolean removeCollection(String collection) {
            // Returns true only when a collection of that name existed.
            return collections.remove(collection) != null;
        }
    };

    /** The phone's contacts. */
    public static class PhoneBook extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns the same single row for any URI or selection, filling the caller's projection
         * columns in order with a name and a number. MatrixCursor.addRow throws unless the
         * projection has exactly two columns.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"Anna", "+49 30 555 0101"});
            return cursor;
        }

        /**
         * The write operations change nothing and report null or zero rows.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // The provider is registered under the contacts authority before the engine exists, so
        // contact lookups made by the engine reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // These registries are static and outlive a test, so state left by an earlier test is
        // cleared here.
        FinderRegistry.clearAll();
        NavigationManager.getInstance().stop();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(HERE.getLatitude());
        fix.setLongitude(HERE.getLongitude());
        // The fix is in place before the engine is built, so any location the engine reads is
        // HERE.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        map = new Map();
        // Zoom level 14 is the starting point the zoom test expects to rise to 15.
        map.setCenter(HERE, Map.Animation.NONE, 14, 0, 0);
        engine = new NlpImpl(app, map, provider, null);
        handler = engine.getIntentHandler();
        // Every announced text is recorded. The listener returns false after each one.
        handler.getSpeechOutput().listeners.addListener(new ChangeNotifier.ChangeListener() {
            public boolean onChange(Object sender, Object text) {
                replies.add((String) text);
                return false;
            }
        });
    }

    /** Hands a request to the handler the way the engine does. */
    void say(String intention) {
        // Wraps the single JSON intention in a mutable list, the form the engine's understand
        // takes.
        engine.understand(new ArrayList<Object>(Arrays.asList(intention)), null);
    }

    /** Runs posted work until a reply holding the text has come; fails after five seconds. */
    String awaitReply(String part) {
        // The five-second limit is wall-clock time, not looper time. Each round idles the main
        // looper without moving its clock and then scans a copy of replies. Any reply seen so far
        // that contains the text matches, including ones from earlier requests.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String reply : new ArrayList<String>(replies)) {
                if (reply.contains(part)) {
                    return reply;
                }
            }
            try {
                // The short real sleep lets work on other threads post to the looper before the
                // next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no reply with \"" + part + "\" in " + replies);
        return null;
    }

    /** Runs posted work, with the clock moved on by the given time, for effects without a reply. */
    void settle(long ms) {
        for (int i = 0; i < 20; i++) {
            // Each of the 20 rounds moves the clock by ms/20+1. settle(10) advances 20 ms,
            // settle(1000) 1020 ms and settle(4000) 4020 ms, with 200 ms of real sleep in all.
            shadowOf(Looper.getMainLooper()).idleFor(ms / 20 + 1, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The speech engine tells that everything asked of it has been spoken. */
    void spoken() {
        // Idling first lets queued speak calls reach the TextToSpeech shadow before its spoken
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        for (String text : tts.getSpokenTextList()) {
            // Reports done for every text that instance has ever spoken, not only new ones,
            // passing the text as the utterance id.
            tts.getUtteranceProgressListener().onDone(text);
        }
        settle(10);
    }

    /** Answers "yes" to a question once it has been spoken. */
    void confirm() {
        spoken();
        // A q_yes function is how the engine receives a yes.
        say("{\"function\":[\"q_yes\"]}");
    }

    @Test
    public void anIntentionIsAnsweredSpokenShownAndTold() {
        final List<Object> told = new ArrayList<Object>();
        // Records the enabled value the engine reports, to check that exactly one change with true
        // was announced.
        engine.speedWarningChanged.addListener(new ChangeNotifier.Creator() {
            public Object create(Object sender, Object enabled, Object error) {
                return told.add(enabled);
            }
        });
        say("{\"function\":[\"speed_warning\"],\"toggle\":[\"on\"]}");
        awaitReply("Speed warning is on");
        // The same reply must also be shown as a toast and spoken, not only announced.
        assertEquals("Speed warning is on", ShadowToast.getTextOfLatestToast());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(tts).getSpokenTextList().contains("Speed warning is on"));
        assertEquals(Arrays.asList((Object) true), told);
    }

    @Test
    public void placesAreFoundNearHereSteppedThroughAndNearANamedPlace() {
        say("{\"function\":[\"poi\"],\"target\":[\"cafe\"]}");
        awaitReply("I found 2 places.");
        // Near HERE, Market Cafe comes first. The search near Central Station below puts Corner
        // Cafe first instead.
        assertEquals("The first one is Market Cafe on Market Street.", awaitReply("The first one is"));
        say("{\"function\":[\"use_next\"]}");
        awaitReply("Corner Cafe on Linden Avenue");
        // Cleared so the next awaitReply cannot match the first search's reply.
        replies.clear();
        say("{\"function\":[\"poi\"],\"target\":[\"cafe\"],\"where\":[\"Central Station\"]}");
        assertEquals("The first one is Corner Cafe on Linden Avenue.", awaitReply("The first one is"));
    }

    @Test
    public void aCollectedPlaceOfTheKindSearchedForComesFirstAmongThePlacesFound() {
        // The collected place, named Cafe, lies close to HERE. The count of 2 shows it takes a
        // place in the results and is not added on top.
        collections.put("favourites", new ArrayList<Place>(Arrays.asList(new Place("Cafe", new GeoCoordinate(52.5210, 13.4060)))));
        say("{\"function\":[\"poi\"],\"target\":[\"cafe\"]}");
        awaitReply("I found 2 places.");
        awaitReply("The first one is Cafe");
    }

    @Test
    public void addressesAndDetailsAreToldAndHereIsReverseGeocoded() {
        say("{\"function\":[\"address\"],\"target\":[\"Old Town Museum\"]}");
        awaitReply("8 Museum Island, 10115 Springfield");
        say("{\"function\":[\"place_info\"],\"target\":[\"Harbor Hotel\"]}");
        awaitReply("22 Harbor Street, 10115 Springfield");
        // Without a target, the address asked for is that of the current position.
        say("{\"function\":[\"address\"]}");
        awaitReply("12 Market Street, 10115 Springfield");
    }

    @Test
    public void aRouteIsShownWithStopoversAddedAndRemoved() {
        say("{\"function\":[\"route_from_to\"],\"target\":[\"Market Cafe\"]}");
        awaitReply("The destination is Market Cafe");
        awaitReply("The travel distance is ");
        // Cleared so the destination reply awaited next must come from the stopover request.
        replies.clear();
        say("{\"function\":[\"add_stopover\"],\"stopover\":[\"Old Town Museum\"]}");
        awaitReply("The destination is Market Cafe");
        say("{\"function\":[\"list_route\"]}");
        // The route is listed stopover first, then destination, separated by newlines.
        awaitReply("Old Town Museum\nMarket Cafe");
        say("{\"function\":[\"remove_from_route\"],\"target\":[\"Old Town Museum\"]}");
        awaitReply("Old Town Museum removed.");
        assertEquals(1, FinderRegistry.findActiveNavigation().getWaypointCount());
    }

    @Test
    public void distanceAndTimeToAPlaceAreTold() {
        say("{\"function\":[\"distance_from_to\"],\"target\":[\"Central Station\"]}");
        assertEquals("The travel distance is 2.5 kilometers", awaitReply("The travel distance is"));
        say("{\"function\":[\"time_from_to\"],\"target\":[\"Central Station\"]}");
        awaitReply("The estimated time is 3 minutes");
    }

    @Test
    public void navigationStartsPausesResumesAndStops() {
        NavigationManager guidance = NavigationManager.getInstance();
        say("{\"function\":[\"route_from_to\"],\"target\":[\"Market Cafe\"]}");
        awaitReply("The destination is Market Cafe");
        // Guidance only reaches RUNNING after the speech is reported done and the clock has moved
        // on about one second.
        spoken();
        settle(1000);
        assertEquals(NavigationManager.NavigationState.RUNNING, guidance.getRunningState());
        say("{\"function\":[\"pause\"]}");
        awaitReply("Navigation paused.");
        assertEquals(NavigationManager.NavigationState.PAUSED, guidance.getRunningState());
        say("{\"function\":[\"resume\"]}");
        awaitReply("Navigation resumed.");
        say("{\"function\":[\"stop\"]}");
        // Stopping is answered with Sure. and leaves guidance IDLE.
        awaitReply("Sure.");
        assertEquals(NavigationManager.NavigationState.IDLE, guidance.getRunningState());
    }

    @Test
    public void trafficIsShownAndItsDelayOnTheRouteTold() {
        say("{\"function\":[\"traffic\"]}");
        awaitReply("Showing traffic here.");
        assertTrue(map.isTrafficInfoVisible());
        say("{\"function\":[\"route_from_to\"],\"target\":[\"Central Station\"]}");
        awaitReply("The destination is Central Station");
        spoken();
        settle(1000);
        say("{\"function\":[\"traffic\"]}");
        // The delay is asked for while a route to Central Station is active.
        awaitReply("The estimated delay is 1 minute");
        say("{\"function\":[\"traffic\"],\"toggle\":[\"off\"]}");
        // Turning traffic off has no awaited reply, so the looper is advanced before the map is
        // checked.
        settle(10);
        assertFalse(map.isTrafficInfoVisible());
    }

    @Test
    public void collectionsAreListedFilledRenamedAndRemoved() {
        say("{\"function\":[\"create_collection\"],\"collection_name\":[\"favourites\"]}");
        awaitReply("Sure.");
        say("{\"function\":[\"poi\"],\"target\":[\"Market Cafe\"]}");
        awaitReply("I found 1 place.");
        say("{\"function\":[\"collect_location\"],\"target\":[\"Market Cafe\"],\"collection_name\":[\"favourites\"]}");
        awaitReply("Is that right?");
        // The collect job asks a question, and the place is stored only after the yes is handled.
        confirm();
        settle(10);
        assertEquals("Market Cafe", collections.get("favourites").get(0).getName());
        // The collection name all_obj asks for every collection.
        say("{\"function\":[\"list_collection\"],\"collection_name\":[\"all_obj\"]}");
        awaitReply("You have one collection, favourites.");
        say("{\"function\":[\"rename_collection\"],\"from\":[\"favourites\"],\"target\":[\"cafes\"]}");
        awaitReply("You want to rename favourites to cafes.");
        confirm();
        settle(10);
        assertEquals(Arrays.asList("cafes"), provider.getCollectionNames());
        replies.clear();
        say("{\"function\":[\"remove_from_collection\"],\"collection_name\":[\"cafes\"]}");
        awaitReply("You want to delete the collection cafes");
        confirm();
        settle(10);
        assertTrue(collections.isEmpty());
    }

    @Test
    public void aContactIsCalledAndTexted() {
        // The contact is looked up by name only once the registry knows it. The loop waits up to
        // 100 settles, about 2 seconds of looper time.
        for (int i = 0; FinderRegistry.findContactByName("Anna") == null && i < 100; i++) {
            settle(10);
        }
        // Telephony is enabled before the call is asked for.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        say("{\"function\":[\"call_number\"],\"target\":[\"Anna\"]}");
        awaitReply("Calling Anna");
        // The dial intent is checked only after about 4 seconds of looper time have passed.
        settle(4000);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the dial URI is the number exactly as PhoneBook returns it.
        assertEquals("+49 30 555 0101", dial.getData().getSchemeSpecificPart());
        say("{\"function\":[\"send_message\"],\"target\":[\"Anna\"],\"message\":[\"On my way\"]}");
        awaitReply("Sending the message to Anna");
        confirm();
        settle(10);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+49 30 555 0101", sms.getDestinationAddress());
        assertEquals("On my way", sms.getText());
    }

    @Test
    public void batteryAndAccountAreTold() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 42);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // A sticky broadcast stays readable by anyone who registers for it later. With level 42 on
        // a scale of 100, the reply says 42 percent.
        app.sendStickyBroadcast(battery);
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.doe@example.com", "com.google"));
        say("{\"function\":[\"sys_battery\"]}");
        awaitReply("I am charging.");
        awaitReply("I am 42 percent full.");
        say("{\"function\":[\"account_name\"]}");
        // The expected reply contains only the part of the account name before the @.
        awaitReply("It is jane.doe");
    }

    @Test
    public void theMapIsZoomedRecentredAndItsSchemeChanged() {
        final List<Object> applied = new ArrayList<Object>();
        engine.mapSchemeApplied.addListener(new ChangeNotifier.ChangeListener() {
            public boolean onChange(Object sender, Object scheme) {
                return applied.add(scheme);
            }
        });
        say("{\"function\":[\"zoom\"],\"target\":[\"more\"]}");
        settle(10);
        // The zoom level moves one step, from 14 to 15.
        assertEquals(15, map.getZoomLevel(), 0.001);
        say("{\"function\":[\"night_mode\"]}");
        settle(10);
        assertEquals("normal.night", map.getMapScheme());
        // The listener must have seen exactly one scheme, the night one.
        assertEquals(Arrays.asList((Object) "normal.night"), applied);
        say("{\"function\":[\"change_map_center\"],\"target\":[\"Central Station\"]}");
        awaitReply("Central Station");
        settle(10);
        // After recentring, the map centre has Central Station's latitude.
        assertEquals(52.5251, map.getCenter().getLatitude(), 1e-6);
    }

    @Test
    public void aRequestSentToTheTcpPortIsAnsweredOnTheSocket() throws Exception {
        JSONObject answer = askOnTheSocket("{\"function\":[\"sys_time\"]}");
        // The socket reply echoes the intention's function name.
        assertEquals("sys_time", answer.getJSONArray("function").getString(0));
    }

    /** Starts the voice server on a free loopback port, sends one line and reads the reply line. */
    private JSONObject askOnTheSocket(String request) throws Exception {
        // Binding port 0 yields a free loopback port, which is closed again so the engine's server
        // can bind it.
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Settings.s_nlpServerPort = probe.getLocalPort();
        probe.close();
        // The server switch is static, so it is on only while this one engine is built. The
        // finally block turns it off even if construction throws.
        NlpImpl.setServerEnabled(true);
        try {
            new NlpImpl(app, map, provider, null);
        } finally {
            NlpImpl.setServerEnabled(false);
        }
        Socket client = null;
        // The server may start listening after the constructor returns, so connecting is retried
        // up to 100 times, 20 ms apart.
        for (int i = 0; client == null && i < 100; i++) {
            try {
                client = new Socket(InetAddress.getLoopbackAddress(), Settings.s_nlpServerPort);
            } catch (IOException notYet) {
                Thread.sleep(20);
            }
        }
        // The five-second read timeout makes a missing reply end in SocketTimeoutException instead
        // of a hang.
        client.setSoTimeout(5000);
        // The request is one UTF-8 line ending in a newline, and the reply is read as one UTF-8
        // line.
        client.getOutputStream().write((request + "\n").getBytes("UTF-8"));
        String answer = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
        client.close();
        return new JSONObject(answer);
    }

    @Test
    public void whatCannotBeServedOrLacksItsPlaceGetsItsReply() {
        say("{\"function\":[\"weather\"]}");
        // A function the engine does not serve gets this reply.
        awaitReply("Sorry, I can't do that yet.");
        say("{\"function\":[\"place_info\"]}");
        // place_info without a target asks for one.
        awaitReply("What are we looking for?");
        say("{\"function\":[\"route_from_to\"],\"target\":[\"it_or_there\"]}");
        // it_or_there has no earlier place to point to, so the engine asks for the destination.
        awaitReply("Where do you want to go?");
        say("{\"function\":[\"poi\"],\"target\":[\"zoo\"]}");
        awaitReply("I could not find zoo");
    }

    @Test
    public void aCollectionRenamedToItselfOrToAnotherKeepsItsPlaces() {
        collections.put("favourites", new ArrayList<Place>(Arrays.asList(new Place("Market Cafe", HERE))));
        collections.put("cafes", new ArrayList<Place>(Arrays.asList(new Place("Corner Cafe", HERE))));
        say("{\"function\":[\"rename_collection\"],\"from\":[\"favourites\"],\"target\":[\"favourites\"]}");
        awaitReply("You want to rename favourites to favourites.");
        confirm();
        settle(10);
        // Renaming a collection to its own name keeps both collections, in their original order.
        assertEquals(Arrays.asList("favourites", "cafes"), provider.getCollectionNames());
        say("{\"function\":[\"rename_collection\"],\"from\":[\"favourites\"],\"target\":[\"cafes\"]}");
        awaitReply("You want to rename favourites to cafes.");
        confirm();
        settle(10);
        assertEquals(Arrays.asList("cafes"), provider.getCollectionNames());
        // Renaming onto an existing name leaves one collection holding both collections' places, 1
        // + 1 = 2.
        assertEquals(2, collections.get("cafes").size());
    }

    @Test
    public void hereFarFromAnyPlaceIsToldNotFound() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 52.70 lies about 0.18 degrees, roughly 20 km, north of HERE.
        fix.setLatitude(52.70);
        fix.setLongitude(HERE.getLongitude());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        say("{\"function\":[\"address\"]}");
        awaitReply("I could not find Here.");
    }

    @Test
    public void aReplyOnTheSocketKeepsTextBeyondAscii() throws Exception {
        JSONObject answer = askOnTheSocket("{\"function\":[\"poi\"],\"target\":[\"Caf\u00e9 M\u00fcller\"]}");
        // The é and ü in the target must come back on the socket unchanged.
        assertEquals("Caf\u00e9 M\u00fcller", answer.getJSONArray("target").getString(0));
    }
}
