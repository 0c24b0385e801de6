/*
 * Stand-in for the backend's favorites endpoints (see Backend): each account's favorites in memory,
 * with the server id each gets and the time it last changed, so that getFavorits answers what changed
 * since the client's last sync date. Every request names its account by the session token (sToken).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class FavoriteEndpoints {

    /** The fields a favorite carries besides its id, as the app sends and reads them. */
    private static final String[] FIELDS = {"titulo", "rua", "numero", "complemento", "referencia", "bairro",
            "cidade", "estado", "latitude", "longitude"};

    private static final class Favorite {
        final int id;
        final JSONObject fields = new JSONObject();
        final long changed = System.currentTimeMillis();

        Favorite(int id) {
            this.id = id;
        }
    }

    private final Backend backend;
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** Account e-mail -> its favorites by server id. */
    private final Map<String, Map<Integer, Favorite>> accounts = new ConcurrentHashMap<>();

    private FavoriteEndpoints(Backend backend) {
        this.backend = backend;
    }

    static void install(Backend backend) {
        FavoriteEndpoints favorites = new FavoriteEndpoints(backend);
        backend.on("setInsertListFavorits", favorites::insert);
        backend.on("getFavorits", favorites::list);
        backend.on("setDeleteFavorits", favorites::delete);
    }

    /** The favorites of the session's account, or null when the token is not logged in. */
    private Map<Integer, Favorite> favoritesOf(JSONObject body) {
        String email = backend.accountOf(body.optString("sToken", null));
        return email == null ? null : accounts.computeIfAbsent(email, k -> new ConcurrentHashMap<>());
    }

    private static String refused() throws Exception {
        return new JSONObject().put("C", 0).put("D", "Sessão expirada, entre novamente.").toString();
    }

    /** {sListFavorits:{cFavoritosList:[...]}} -> V "local|server,..." in the order sent. */
    private String insert(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        Map<Integer, Favorite> favorites = favoritesOf(body);
        if (favorites == null) return refused();
        JSONArray list = body.getJSONObject("sListFavorits").getJSONArray("cFavoritosList");
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Favorite favorite = new Favorite(nextId.getAndIncrement());
            for (String field : FIELDS) favorite.fields.put(field, item.optString(field, ""));
            favorites.put(favorite.id, favorite);
            pairs.add(item.getInt("favoritoID") + "|" + favorite.id);
        }
        return new JSONObject().put("C", 1).put("D", "Favoritos gravados.").put("V", String.join(",", pairs)).toString();
    }

    /** {sFavoritList:"3,7"} -> V the ids removed. */
    private String delete(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        Map<Integer, Favorite> favorites = favoritesOf(body);
        if (favorites == null) return refused();
        List<String> removed = new ArrayList<>();
        for (String id : body.getString("sFavoritList").split(",")) {
            if (favorites.remove(Integer.valueOf(id.trim())) != null) removed.add(id.trim());
        }
        return new JSONObject().put("C", 1).put("D", "Favoritos removidos.").put("V", String.join(",", removed)).toString();
    }

    /**
     * {sLastUpdateDate} -> the favorites changed since that date (all of them without one), the
     * server's date for the next sync, and the ids of every favorite the account still has.
     */
    private String list(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        Map<Integer, Favorite> favorites = favoritesOf(body);
        if (favorites == null) return refused();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        long since = 0;
        try {
            since = format.parse(body.optString("sLastUpdateDate", "")).getTime();
        } catch (ParseException e) {
            // no date: everything
        }
        Date now = new Date();
        JSONArray changed = new JSONArray();
        List<String> ids = new ArrayList<>();
        for (Favorite favorite : favorites.values()) {
            ids.add(String.valueOf(favorite.id));
            // The date has whole seconds, so a favorite changed in that same second is sent again.
            if (favorite.changed >= since) {
                JSONObject item = new JSONObject(favorite.fields.toString()).put("favoritoID", favorite.id);
                changed.put(item);
            }
        }
        return new JSONObject().put("cFavoritosList", changed).put("dataSync", format.format(now))
                .put("cFavoritosIDList", String.join(",", ids)).toString();
    }
}
