/*
 * Exercises the data layer under Robolectric against the app's real database and preferences: the
 * device configuration written at start, the encrypted user row, favorites waiting to be sent or
 * deleted, and a ride with its chat messages and route points. The FreshDatabase plugin drops the
 * cached database helper before each test's application starts. Each test builds its own DAOs and
 * reads back what it wrote. The user test also runs a raw query on DatabaseManager.database
 * between open and close to see the stored bytes.
 */
package br.com.telletec.taxion.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import br.com.telletec.taxion.controller.AppConfigurator;
import br.com.telletec.taxion.model.Customer;
import br.com.telletec.taxion.model.Device;
import br.com.telletec.taxion.model.Field;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.model.Schedule;
import br.com.telletec.taxion.model.TimeSlot;
import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.model.Waypoint;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.TripleDesCipher;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * None of the tests sets up App.getSettings(); they rely on the application start having
     * filled it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appStartLoadsTheConfigurationAndWritesPreferenceDefaultsOnce() {
        Device device = App.getSettings().getDevice();
        assertNotNull(device);
        assertNotNull(device.getName());
        // The key is random and fills the cipher's 24 key bytes.
        assertTrue(device.getKey().length() >= 24);
        assertEquals(Device.Language.en, device.getLanguage());
        // Before any preference is written, the os-version field holds "0"; after
        // putPreference("demoMain", "1") it reads "1", so demoMain is the preference getOsVersion
        // reflects.
        assertEquals("0", device.getOsVersion());

        // A value written through putPreference survives the next start.
        AppConfigurator configurator = new AppConfigurator(context);
        configurator.putPreference("demoMain", "1");
        configurator.setLocation(-23.5, -46.6);
        // A second AppConfigurator reloads App.getSettings() as the next start would; its defaults
        // must not overwrite the stored "1" again.
        new AppConfigurator(context);
        device = App.getSettings().getDevice();
        assertEquals("1", device.getOsVersion());
        assertEquals(-23.5, device.getLatitude(), 0);
        // ConfigStore reads the stored configuration directly, so the device name is persisted and
        // not only held in memory.
        assertEquals(device.getName(), new ConfigStore(context).loadConfig().getName());
    }

    @Test
    public void userIsStoredEncryptedAndReadBack() {
        // No one logged in: saveUser keeps the photo and push token of a logged-in account.
        App.getSettings().setAccount(null);
        Device device = App.getSettings().getDevice();
        // The same key and IV must be used to read the row back, or getUser could not decrypt it.
        UserDao dao = new UserDao(context, new TripleDesCipher(device.getKey(), device.getIv()));
        User user = new User();
        user.setName("Ana");
        user.setEmail("ana@example.com");
        user.setPassword("secret");
        user.setCellphone("11999990000");
        user.setFacebookId("fb1");
        user.setDeviceToken("push-token");
        assertTrue(dao.saveUser(user));

        dao.open();
        // A raw query skips the DAO's decryption: the e-mail column must differ from the plain
        // address. The DAO is opened first so that DatabaseManager.database is set.
        Cursor raw = DatabaseManager.database.query("User", new String[]{"email"}, null, null, null, null, null);
        raw.moveToFirst();
        assertNotEquals("ana@example.com", raw.getString(0));
        raw.close();
        dao.close();

        // getUser is called with the DAO closed and still returns the user, so it opens its own
        // connection.
        User read = dao.getUser();
        assertEquals("Ana", read.getName());
        assertEquals("ana@example.com", read.getEmail());
        assertEquals("secret", read.getPassword());
        assertEquals("fb1", read.getFacebookId());
        assertEquals("push-token", read.getDeviceToken());
    }

    @Test
    public void favoritesKeepPendingInsertsAndDeletes() {
        FavoriteDao dao = new FavoriteDao(context);
        // favorite(name, serverId, active): the first has server id 0, the second id 7, and both
        // are active.
        long local = dao.insertFavorite(favorite("Casa", 0, 1));
        long linked = dao.insertFavorite(favorite("Trabalho", 7, 1));
        assertEquals(2, dao.getAllFavorites().size());
        // Only the favorite with server id 0 is listed as active and unlinked.
        assertEquals("Casa", dao.getActiveUnlinked().get(0).getLabel());

        dao.open();
        // deactivate needs an opened DAO and takes an int, so the long row ids are narrowed.
        dao.deactivate((int) linked);
        dao.deactivate((int) local);
        dao.close();
        // Deactivated rows stay in the table: getAllFavorites drops them, but the inactive queries
        // still list them.
        assertEquals(0, dao.getAllFavorites().size());
        assertEquals("Casa", dao.getInactiveUnlinked().get(0).getLabel());
        // Both deactivated rows come back from getInactive, and the one at index 1 has server id 7
        // and still has its label and tag.
        Field pendingDelete = dao.getInactive().get(1);
        assertEquals(7, pendingDelete.getMaxQuantity());
        assertEquals("Trabalho", pendingDelete.getLabel());
        assertEquals("-23.5", pendingDelete.getTag());
    }

    @Test
    public void rideKeepsItsFieldsMessagesAndRoutePoints() {
        Customer ride = new Customer();
        ride.setCode("42");
        ride.setConfig(new Labels("Av. Paulista", "-23.56", "-46.65"));
        ride.setCardBrand("VISA");
        ride.setComplement("-46.65");
        new RideDao().save(ride);
        // A new RideDao reads what another instance saved, so the ride comes from the database.
        Customer read = new RideDao().findById("42");
        assertEquals("VISA", read.getCardBrand());
        assertEquals("-46.65", read.getComplement());
        assertEquals("Av. Paulista", read.getConfig().getTitle());

        MessageDao messages = new MessageDao();
        Schedule chat = new Schedule();
        // TimeSlot(5, 42, ...) ties message id 5 to ride 42; countUnread and getLastMessageId look
        // it up by the code "42".
        chat.getSlots().add(new TimeSlot(5, 42, "Estou chegando", new Date(), 2));
        assertTrue(messages.saveMessages(chat));
        assertEquals(1, messages.countUnread("42"));
        assertEquals(5, messages.getLastMessageId("42"));

        RouteDao route = new RouteDao();
        Waypoint point = new Waypoint();
        point.setLabel("42");
        point.setTime(new Date());
        point.setLatitude(-23.5);
        point.setLongitude(-46.6);
        point.setNote("A");
        assertTrue(route.insertRoute(point) > 0);
        // Inserting the identical point again returns -1 instead of storing a second row.
        assertEquals(-1, route.insertRoute(point));
        route.open();
        // getLastRoute looks a point up by ride label and note and needs the DAO opened around it.
        Waypoint last = route.getLastRoute("42", "A");
        route.close();
        assertEquals(-46.6, last.getLongitude(), 0);
        // An unknown ride code returns null rather than throwing.
        assertNull(new RideDao().findById("43"));
    }

    /**
     * Builds a favorite on the Field model: maxQuantity holds the server id, priority the active
     * flag, and tag and caption two coordinate strings.
     */
    private static Field favorite(String name, int serverId, int active) {
        Field field = new Field();
        field.setLabel(name);
        field.setMaxQuantity(serverId);
        field.setDescription("Rua A");
        field.setTag("-23.5");
        field.setCaption("-46.6");
        field.setPriority(active);
        return field;
    }
}
