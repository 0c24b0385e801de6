/*
 * Exercises FavoritController on the device's favorites store and, through SyncManager, against
 * the backend. The tests save favorites built by favorite() and read them back with listFavorits,
 * which find and names search by label. sync() starts one SyncManager pass and blocks until the
 * device's last-update date changes. The tests treat that change as the end of the pass. The sync
 * tests open a session first, and the backend keeps a log of requests, so the last test can check
 * the order of the calls a pass makes.
 */
package br.com.telletec.taxion.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import backend.Backend;
import br.com.telletec.taxion.dao.FavoriteDao;
import br.com.telletec.taxion.model.Field;
import br.com.telletec.taxion.model.ResultCallback;
import br.com.telletec.taxion.ui.App;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;
    private FavoritController favorites;

    @Before
    public void setUp() throws Exception {
        backend = SessionSetup.backend();
        favorites = new FavoritController(context);
    }

    /**
     * Builds an unsaved favorite with the name, street and number in label, description and unit;
     * every other field is the same for all favorites here.
     */
    private static Field favorite(String name, String street, String number) {
        Field field = new Field();
        field.setLabel(name);
        field.setDescription(street);
        field.setUnit(number);
        field.setGroup("Bela Vista");
        field.setCategory("São Paulo");
        field.setHint("SP");
        field.setTag("-23.561414");
        field.setCaption("-46.655881");
        field.setPriority(1);
        return field;
    }

    /**
     * Gives null when no stored favorite has that label, which the final check of the sync test
     * relies on.
     */
    private Field find(String name) {
        for (Field field : favorites.listFavorits()) {
            if (field.getLabel().equals(name)) return field;
        }
        return null;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Field field : favorites.listFavorits()) names.add(field.getLabel());
        return names;
    }

    /** One sync from SyncManager's entry, until the fetch has stored its date. */
    private void sync(SyncManager sync) throws InterruptedException {
        Date before = App.getSettings().getDevice().getLastUpdate();
        sync.start();
        // Compares Date references, not values, so any newly stored Date ends the wait; after the
        // date is cleared to null, any non-null date does. Fails after about 5 s.
        SessionSetup.await(() -> App.getSettings().getDevice().getLastUpdate() != before);
    }

    @Test
    public void favoritesAreSavedListedAndRemoved() {
        assertTrue(favorites.saveFavorit(favorite("Casa", "Avenida Paulista", "1578")));
        Field known = favorite("Trabalho", "Rua da Cantareira", "306");
        known.setMaxQuantity(7);
        assertTrue(favorites.saveFavorit(known));
        // Saving the same favorite again is refused and adds nothing, as the two-name list
        // confirms.
        assertFalse(favorites.saveFavorit(known));
        assertEquals(Arrays.asList("Casa", "Trabalho"), names());

        // One only this device knows goes at once; one the server knows waits, hidden, for the server delete.
        favorites.removeFavoritById(find("Casa").getQuantity());
        favorites.removeFavoritById(find("Trabalho").getQuantity());
        assertTrue(favorites.listFavorits().isEmpty());
        // Only Trabalho, which was given server id 7, waits for a server delete, so the pending
        // list holds exactly one entry.
        assertEquals(7, favorites.listPendingServerDeletes().get(0).getMaxQuantity());
        assertEquals(1, favorites.listPendingServerDeletes().size());
    }

    @Test
    public void syncUploadsAFavoriteSavedOfflineAndDropsOneDeletedOnTheServer() throws Exception {
        SessionSetup.open(backend, "sync@example.com");
        favorites.saveFavorit(favorite("Casa", "Avenida Paulista", "1578"));
        SyncManager sync = new SyncManager(context);
        sync(sync);
        // After the upload the favorite holds the server's id in getMaxQuantity.
        int serverId = find("Casa").getMaxQuantity();
        assertTrue(serverId > 0);

        // A new install of the same account gets it back from the server.
        new FavoriteDao(context).deleteAll(false);
        // Clearing the rows and the last-update date makes the next pass fetch as a fresh install
        // would.
        App.getSettings().getDevice().setLastUpdate(null);
        sync(sync);
        Field back = find("Casa");
        assertEquals(serverId, back.getMaxQuantity());
        assertEquals("Avenida Paulista", back.getDescription());
        assertEquals("1578", back.getUnit());

        // Another device deletes it on the server; the next sync drops it here.
        FavoritController other = new FavoritController(context);
        // A one-slot array lets the anonymous listener hand its result to the test thread; null
        // means no reply yet.
        final ResultCallback.CallbackResult[] deleted = {null};
        other.addListener(new ResultCallback() {
            public void onFinished(CallbackResult result) {
            }

            public void onSucceeded(CallbackResult result) {
            }

            // The delete's outcome arrives here, and the test expects SUCCESS.
            public void onCancelled(CallbackResult result) {
                deleted[0] = result;
            }
        });
        other.sendDeleteList(0, new ArrayList<>(Collections.singletonList(back)));
        SessionSetup.await(() -> deleted[0] != null);
        assertEquals(ResultCallback.CallbackResult.SUCCESS, deleted[0]);
        sync(sync);
        assertNull(find("Casa"));
    }

    @Test
    public void syncDeletesLocallyThenUploadsThenDeletesOnTheServerThenFetches() throws Exception {
        SessionSetup.open(backend, "order@example.com");
        SyncManager sync = new SyncManager(context);
        favorites.saveFavorit(favorite("Antigo", "Praça da Luz", "1"));
        sync(sync);
        favorites.removeFavoritById(find("Antigo").getQuantity());
        favorites.saveFavorit(favorite("Novo", "Avenida Ibirapuera", "3103"));
        Field dropped = favorite("Descartado", "Avenida Paulista", "2073");
        dropped.setPriority(0);
        favorites.saveFavorit(dropped);

        // Counts earlier requests so that only this pass is compared. The local removal of Antigo
        // sends nothing; then exactly these three calls follow, and the priority-0 favorite is
        // gone afterwards.
        int before = backend.requests().size();
        sync(sync);
        List<String> requests = backend.requests();
        assertEquals(Arrays.asList("setInsertListFavorits", "setDeleteFavorits", "getFavorits"),
                requests.subList(before, requests.size()));
        assertEquals(Collections.singletonList("Novo"), names());
        assertTrue(find("Novo").getMaxQuantity() > 0);
        assertTrue(favorites.listPendingServerDeletes().isEmpty());
    }
}
