/*
 * Stand-in for the ride endpoints of the app's backend (it can't be had here; see Backend and README
 * "Stand-ins"): area parameters, vehicles near a point, ride requests and their status, messages,
 * ratings, cards (kept masked), payments, radio companies, company codes and location e-mails, all in
 * memory per account (the e-mail a session token is logged in as). It ships a small fleet and assigns
 * the nearest free vehicle to a new ride. What the driver's side does (accept, arrive, finish, write a
 * message) is a public method that a run or a test calls. Replies follow the keys TaxiApi reads; the
 * request fields are the ones TaxiRequestManager writes (sToken, sCorridaId, sLat, sLng ...).
 *
 * Reply codes: 1 success, 0 refused, 2 ride not found, 3 session expired, 4 ride moved to a new id,
 * 5 company blocked (call its support), -1 area not served.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class RideEndpoints {

    /** The fleet: code, plate, brand, model, year, driver, driver's phone, company id, latitude, longitude. */
    private static final String[][] FLEET = {
            {"TX01", "FHK-2041", "Toyota", "Corolla", "2019", "João Pereira", "(11) 98111-2041", "1", "-23.5614", "-46.6559"},
            {"TX02", "EQT-7310", "Chevrolet", "Spin", "2017", "Maria Souza", "(11) 98222-7310", "1", "-23.5489", "-46.6388"},
            {"TX03", "GBA-5528", "Volkswagen", "Voyage", "2015", "Carlos Lima", "(11) 98333-5528", "2", "-23.5329", "-46.6395"},
            {"TX04", "DLM-1187", "Fiat", "Cronos", "2020", "Ana Ribeiro", "(11) 98444-1187", "2", "-23.5870", "-46.6820"},
            {"TX05", "FZR-9034", "Nissan", "Versa", "2012", "Paulo Alves", "(11) 98555-9034", "3", "-23.6170", "-46.6660"},
            {"TX06", "KRJ-4410", "Hyundai", "HB20S", "2018", "Fernanda Dias", "(21) 98666-4410", "4", "-22.9068", "-43.1729"},
            {"TX07", "LQA-3302", "Renault", "Logan", "2016", "Rafael Costa", "(21) 98777-3302", "4", "-22.9711", "-43.1822"},
    };

    /** Radio taxi companies: id, name, phone. */
    private static final String[][] COMPANIES = {
            {"1", "Rádio Táxi Paulista", "(11) 3311-1000"},
            {"2", "Coopertáxi Centro", "(11) 3322-2000"},
            {"3", "Táxi Sul", "(11) 3333-3000"},
            {"4", "Rio Rádio Táxi", "(21) 3344-4000"},
    };

    /** Served areas: name, latitude, longitude, radius in km, Bandeira1, Bandeira2, Bandeirada, FormulaKM, ValorMin, ValorHora, minimum car year. */
    private static final String[][] AREAS = {
            {"São Paulo", "-23.5505", "-46.6333", "40", "2.75", "3.30", "4.50", "2.75", "10.00", "33.00", "2012"},
            {"Rio de Janeiro", "-22.9068", "-43.1729", "40", "2.50", "3.00", "5.40", "2.50", "9.00", "30.00", "2010"},
    };

    /** Companies that ride on account, by code: code, name, blocked, required fields (name=value;...). */
    private static final String[][] BUSINESSES = {
            {"TELLE", "Telletec Transportes", "0", "Centro de custo=;Projeto="},
            {"ACME", "Acme Logística", "0", ""},
            {"NORTE", "Norte Engenharia", "1", ""},
    };

    private static final String SUPPORT_PHONE = "(11) 3300-0000";
    private static final String DATE = "dd/MM/yyyy HH:mm:ss";

    static final class Vehicle {
        String code, plate, brand, model, driver, phone, company, photo;
        int year;
        double lat, lng;
        Ride ride;
        List<Integer> ratings = new ArrayList<>();
    }

    static final class Message {
        long id;
        int origin;
        String text;
        Date date = new Date();
    }

    static final class Ride {
        int id;
        String account, status, company, movedTo;
        JSONObject request;
        Vehicle vehicle;
        double lat, lng;
        boolean scheduled, removed;
        String price = "", card = "", payment;
        int rating;
        Date requested = new Date();
        List<Message> messages = new ArrayList<>();
    }

    static final class Card {
        String id, name, masked;
        int brand;
    }

    private final Backend backend;
    private final List<Vehicle> fleet = new ArrayList<>();
    private final Map<Integer, Ride> rides = new LinkedHashMap<>();
    private final Map<String, List<Card>> cards = new HashMap<>();
    /** Each location e-mail sent, as the request got it (sEmail, sLat, sLng) plus the account. */
    public final List<JSONObject> locationEmails = new ArrayList<>();
    /** Each payment made, as the request got it plus the account. */
    public final List<JSONObject> payments = new ArrayList<>();
    private int nextRide = 1001, nextCard = 1;
    private long nextMessage = 1;

    private RideEndpoints(Backend backend) {
        this.backend = backend;
        for (String[] row : FLEET) {
            Vehicle v = new Vehicle();
            v.code = row[0];
            v.plate = row[1];
            v.brand = row[2];
            v.model = row[3];
            v.year = Integer.parseInt(row[4]);
            v.driver = row[5];
            v.phone = row[6];
            v.company = row[7];
            v.lat = Double.parseDouble(row[8]);
            v.lng = Double.parseDouble(row[9]);
            v.photo = "driver_" + v.code + ".png";
            backend.file(v.photo, portrait(fleet.size()));
            fleet.add(v);
        }
    }

    /** Registers the ride endpoints on the server. */
    public static RideEndpoints install(Backend backend) {
        RideEndpoints r = new RideEndpoints(backend);
        backend.on("getParameters", r::parameters);
        backend.on("getVtrsPerimeter", r::vehiclesNear);
        backend.on("getTaxiPost", r::request);
        backend.on("getInfoDispatch", r::info);
        backend.on("getLastOS", r::lastRide);
        backend.on("getLastCorrida", r::history);
        backend.on("setCancelDispatch", r::cancel);
        backend.on("setDispatchStatusRenew", r::renew);
        backend.on("setDispatchTripulado", r::boarded);
        backend.on("setRemoveDispatch", r::remove);
        backend.on("getRadioList", r::radioList);
        backend.on("setRadio", r::radio);
        backend.on("SetAvaliacao", r::rate);
        backend.on("setDispatchMessage", r::message);
        backend.on("setPayment", r::pay);
        backend.on("setCredicardPayment", r::payByCard);
        backend.on("setChangeCredicard", r::changeCard);
        backend.on("setCredicard", r::addCard);
        backend.on("setRemoveCredicard", r::removeCard);
        backend.on("getBusinessName", r::business);
        backend.on("getListBusinessName", r::businessList);
        backend.on("SendLocationToEmail", r::locationEmail);
        return r;
    }

    //region The driver's side

    /** The driver takes the ride: the taxi is on its way ("T"). */
    public synchronized void accept(int rideId) {
        Ride ride = rides.get(rideId);
        if (ride != null && ride.vehicle != null && ride.status.equals("A")) ride.status = "T";
    }

    /** The taxi reaches the pickup point. */
    public synchronized void arrive(int rideId) {
        Ride ride = rides.get(rideId);
        if (ride != null && ride.vehicle != null && ride.status.equals("T")) {
            ride.vehicle.lat = ride.lat;
            ride.vehicle.lng = ride.lng;
        }
    }

    /**
     * The ride ends with the fare: paid in the app ("CS") it waits for payment ("ZP"), otherwise it is
     * finished ("Z"). The vehicle is free again, at the destination when there is one.
     */
    public synchronized void finish(int rideId, String price) {
        Ride ride = rides.get(rideId);
        if (ride == null || ride.vehicle == null || !(ride.status.equals("T") || ride.status.equals("P"))) return;
        ride.price = price;
        ride.status = "CS".equals(ride.payment) ? "ZP" : "Z";
        double lat = number(ride.request.optString("sLatDestiny"));
        if (lat != 0) {
            ride.vehicle.lat = lat;
            ride.vehicle.lng = number(ride.request.optString("sLngDestiny"));
        }
        ride.vehicle.ride = null;
    }

    /** The driver writes to the passenger (an incoming message, origin 2). */
    public synchronized void writeMessage(int rideId, String text) {
        Ride ride = rides.get(rideId);
        if (ride != null) add(ride, 2, text);
    }

    /** The ride's status, or null for an unknown ride. */
    public synchronized String statusOf(int rideId) {
        Ride ride = rides.get(rideId);
        return ride == null ? null : ride.status;
    }

    /** The code of the vehicle on the ride, or null. */
    public synchronized String vehicleOf(int rideId) {
        Ride ride = rides.get(rideId);
        return ride == null || ride.vehicle == null ? null : ride.vehicle.code;
    }

    /** The request the ride was made with (the fields TaxiRequestManager writes), or null. */
    public synchronized JSONObject requestOf(int rideId) {
        Ride ride = rides.get(rideId);
        return ride == null ? null : ride.request;
    }

    //endregion

    //region Area and vehicles

    /** An area's parameters are the same for everyone (the home screen asks before a log-in); cards only with one. */
    private synchronized String parameters(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        String account = backend.accountOf(in.optString("sToken", null));
        String[] area = areaOf(number(in.optString("sLat")), number(in.optString("sLng")));
        if (area == null) {
            return lower(c(-1, new String[]{"Região não atendida", "Area not served", "Zona no atendida"})).toString();
        }
        JSONObject config = new JSONObject().put("Bandeira1", Double.parseDouble(area[4])).put("Bandeira2", Double.parseDouble(area[5]))
                .put("Bandeirada", Double.parseDouble(area[6])).put("FormulaKM", Double.parseDouble(area[7]))
                .put("ValorMin", Double.parseDouble(area[8])).put("ValorMinOffType", Double.parseDouble(area[8]))
                .put("ValorHora", Double.parseDouble(area[9])).put("ValorMinDiscount", Double.parseDouble(area[8]) * 0.9);
        JSONArray restrictions = new JSONArray()
                .put(new JSONObject().put("Id", 1).put("Nome", "Ar-condicionado"))
                .put(new JSONObject().put("Id", 2).put("Nome", "Porta-malas grande"))
                .put(new JSONObject().put("Id", 3).put("Nome", "Aceita animais"));
        JSONArray required = new JSONArray().put(new JSONObject().put("Id", 1).put("Nome", "Nome do passageiro").put("Valor", ""));
        JSONArray reasons = new JSONArray()
                .put(new JSONObject().put("id", 1).put("descricao", "Demora no atendimento"))
                .put(new JSONObject().put("id", 2).put("descricao", "Desisti da corrida"))
                .put(new JSONObject().put("id", 3).put("descricao", "Outro motivo"));
        JSONArray userCards = new JSONArray();
        if (account != null) for (Card card : cardsOf(account)) userCards.put(json(card));
        JSONArray forms = new JSONArray()
                .put(form("D", "Dinheiro", JSONObject.NULL, "0"))
                .put(form("CS", "Cartão de crédito", new JSONObject().put("CL", userCards), "0", "5"))
                .put(form("V", "Voucher", JSONObject.NULL, "0"));
        JSONObject result = new JSONObject().put("Parametros", "0").put("MinCarYear", Integer.parseInt(area[10]))
                .put("AreaInfo", new JSONObject().put("Config", config)).put("Restricoes", restrictions)
                .put("CamposObrigatorios", required).put("MotivoCancelamentoList", reasons).put("FormaPgtoList", forms);
        return lower(c(1, new String[]{"Região " + area[0], "Area " + area[0], "Zona " + area[0]})).put("result", result).toString();
    }

    /** A payment form with the discounts (percent) it offers, each with its detail line. */
    private static JSONObject form(String code, String name, Object cards, String... discounts) throws JSONException {
        JSONArray modes = new JSONArray(), details = new JSONArray();
        for (String d : discounts) {
            modes.put(d);
            details.put(d.equals("0") ? "" : d + "% de desconto");
        }
        return new JSONObject().put("sigla", code).put("descricao", name).put("offTypeModes", modes)
                .put("offTypeNodesDetails", details).put("paymentList", cards);
    }

    /** Vehicles within 5 km; busy ones have Status "S". Coordinates with a decimal comma, as the fleet's radios send them. */
    private synchronized String vehiclesNear(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        JSONArray list = new JSONArray();
        if (backend.accountOf(in.optString("sToken", null)) == null) return list.toString();
        double lat = number(in.optString("sLat")), lng = number(in.optString("sLng"));
        for (Vehicle v : fleet) {
            if (km(lat, lng, v.lat, v.lng) <= 5) {
                list.put(new JSONObject().put("CodTit", v.code).put("Lat", comma(v.lat)).put("Lng", comma(v.lng))
                        .put("Status", v.ride != null ? "S" : "N"));
            }
        }
        return list.toString();
    }

    //endregion

    //region Rides

    /**
     * A new ride: scheduled more than 20 minutes ahead it waits as "B"; otherwise the nearest free vehicle of
     * the area (not older than the minimum car year asked for) is assigned and the ride awaits the driver
     * ("A"), or "N" when none is free.
     */
    private synchronized String request(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        String account = backend.accountOf(in.optString("sToken", null));
        if (account == null) return c(3, EXPIRED).put("V", "").toString();
        double lat = number(in.optString("sLat")), lng = number(in.optString("sLng"));
        if (lat == 0 || lng == 0 || in.optString("sAddress").trim().isEmpty()) {
            return c(0, new String[]{"Informe o endereço de embarque", "Enter the pickup address", "Informe la dirección de embarque"}).put("V", "").toString();
        }
        if (areaOf(lat, lng) == null) {
            return c(0, new String[]{"Região não atendida", "Area not served", "Zona no atendida"}).put("V", "").toString();
        }
        Ride ride = new Ride();
        ride.id = nextRide++;
        ride.account = account;
        ride.request = in;
        ride.lat = lat;
        ride.lng = lng;
        ride.payment = in.optString("sPayment");
        ride.card = in.optString("sCardUserId");
        Date schedule = parse(in.optString("sScheduleDate"));
        ride.scheduled = schedule != null && schedule.getTime() - System.currentTimeMillis() > 20 * 60 * 1000;
        if (ride.scheduled) {
            ride.status = "B";
        } else {
            assign(ride, null);
        }
        rides.put(ride.id, ride);
        return c(1, new String[]{"Corrida solicitada", "Ride requested", "Viaje solicitado"}).put("V", String.valueOf(ride.id)).toString();
    }

    /** Assigns the nearest free vehicle (of the company when one is given): "A", or "N" when none is free. */
    private void assign(Ride ride, String company) {
        int minYear = ride.request.optInt("sMinCarYear", 0);
        Vehicle best = null;
        for (Vehicle v : fleet) {
            if (v.ride != null || v.year < minYear || (company != null && !company.equals(v.company))) continue;
            if (km(ride.lat, ride.lng, v.lat, v.lng) > 20) continue;
            if (best == null || km(ride.lat, ride.lng, v.lat, v.lng) < km(ride.lat, ride.lng, best.lat, best.lng)) best = v;
        }
        ride.vehicle = best;
        if (best != null) {
            best.ride = ride;
            ride.company = best.company;
            ride.status = "A";
        } else {
            ride.status = "N";
        }
    }

    /** Tracking: the ride, its vehicle and position, and the messages newer than sMessageId. */
    private synchronized String info(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        String account = backend.accountOf(in.optString("sToken", null));
        if (account == null) return new JSONObject().put("errorNumber", "3").put("erro", EXPIRED[0]).toString();
        Ride ride = rides.get(in.optInt("sCorridaId", -1));
        if (ride == null || !ride.account.equals(account)) {
            return new JSONObject().put("errorNumber", "2").put("erro", "Corrida não encontrada").toString();
        }
        if (ride.movedTo != null) return new JSONObject().put("errorNumber", "4").put("erro", ride.movedTo).toString();
        JSONObject r = summary(ride);
        JSONObject q = ride.request;
        Vehicle v = ride.vehicle;
        String[] company = companyOf(ride.company);
        r.put("numCham", String.format(Locale.ROOT, "%06d", ride.id))
                .put("businessName", businessName(q.optString("sCodBusiness")))
                .put("coopName", company != null ? company[1] : "")
                .put("passenger", q.optString("sPassenger"))
                .put("addressComplement", q.optString("sComplement"))
                .put("state", q.optString("sState"))
                .put("phone_1", company != null ? company[2] : "")
                .put("phone_2", "")
                .put("cellphone", q.optString("sCellphone"))
                .put("userName", account)
                .put("voucher", q.optString("sVoucher"))
                .put("payment", ride.payment)
                .put("cc", "")
                .put("registration", "")
                .put("pA", "")
                .put("time", v != null ? Math.round(km(ride.lat, ride.lng, v.lat, v.lng) * 2 + 1) + " min" : "")
                .put("titulo", v != null ? v.code : "")
                .put("driversName", v != null ? v.driver : "")
                .put("coopPhone", company != null ? company[2] : "")
                .put("m_phone_1", v != null ? v.phone : "")
                .put("driverProfile", v != null ? v.photo : "null")
                .put("price", ride.price)
                .put("dataGPS", new SimpleDateFormat(DATE, Locale.ROOT).format(new Date()))
                .put("latVtr", v != null ? comma(v.lat) : "0")
                .put("lngVtr", v != null ? comma(v.lng) : "0")
                .put("carInfo", new JSONObject().put("marca", v != null ? v.brand : "").put("modelo", v != null ? v.model : "")
                        .put("placa", v != null ? v.plate : ""))
                .put("userCardIDentifier", ride.card)
                .put("latDestiny", q.optString("sLatDestiny", "0").isEmpty() ? "0" : q.optString("sLatDestiny", "0"))
                .put("lngDestiny", q.optString("sLngDestiny", "0").isEmpty() ? "0" : q.optString("sLngDestiny", "0"))
                .put("corridaMensagemList", messages(ride, in.optLong("sMessageId", 0)));
        return r.toString();
    }

    /** The fields a ride shows in the history too. */
    private JSONObject summary(Ride ride) throws JSONException {
        JSONObject q = ride.request;
        return new JSONObject().put("errorNumber", "1").put("erro", "").put("corridaId", String.valueOf(ride.id))
                .put("address", q.optString("sAddress")).put("addressNumber", q.optString("sAddressNumber"))
                .put("neighborhood", q.optString("sNeighborhood")).put("city", q.optString("sCity"))
                .put("reference", q.optString("sReference"))
                .put("solicityDate", new SimpleDateFormat(DATE, Locale.ROOT).format(ride.requested))
                .put("previsionDate", q.optString("sScheduleDate")).put("prog", ride.scheduled ? "S" : "N")
                .put("rating", ride.rating).put("formapgto", ride.payment)
                .put("avaliacaoMedia", ride.vehicle != null ? average(ride.vehicle) : "").put("destiny", q.optString("sDestiny"))
                .put("flgStatus", ride.status).put("lat", comma(ride.lat)).put("lng", comma(ride.lng));
    }

    /** The account's newest ride still in its history. */
    private synchronized String lastRide(Backend.Request request) throws JSONException {
        String account = backend.accountOf(request.json().optString("sToken", null));
        if (account == null) return c(3, EXPIRED).put("V", "").toString();
        Ride last = null;
        for (Ride ride : rides.values()) {
            if (ride.account.equals(account) && !ride.removed && ride.movedTo == null) last = ride;
        }
        if (last == null) {
            return c(2, new String[]{"Nenhuma corrida encontrada", "No ride found", "Ningún viaje encontrado"}).put("V", "").toString();
        }
        return c(1, OK).put("V", String.valueOf(last.id)).toString();
    }

    private synchronized String history(Backend.Request request) throws JSONException {
        String account = backend.accountOf(request.json().optString("sToken", null));
        JSONArray list = new JSONArray();
        if (account == null) return list.toString();
        List<Ride> mine = new ArrayList<>();
        for (Ride ride : rides.values()) {
            if (ride.account.equals(account) && !ride.removed && ride.movedTo == null) mine.add(0, ride);
        }
        for (Ride ride : mine) list.put(summary(ride));
        return list.toString();
    }

    /** Only a ride not yet on board can be cancelled; its vehicle is free again. */
    private synchronized String cancel(Backend.Request request) throws JSONException {
        Object found = ride(request);
        if (!(found instanceof Ride)) return ((JSONObject) found).toString();
        Ride ride = (Ride) found;
        if (!"A B S T N".contains(ride.status)) {
            return c(0, new String[]{"Esta corrida não pode mais ser cancelada", "This ride can no longer be cancelled",
                    "Este viaje ya no puede ser cancelado"}).toString();
        }
        release(ride);
        ride.status = "C";
        return c(1, new String[]{"Corrida cancelada", "Ride cancelled", "Viaje cancelado"}).toString();
    }

    /** A ride left without a vehicle ("N") looks for one again. */
    private synchronized String renew(Backend.Request request) throws JSONException {
        Object found = ride(request);
        if (!(found instanceof Ride)) return ((JSONObject) found).put("V", "").toString();
        Ride ride = (Ride) found;
        if (!ride.status.equals("N")) return c(0, new String[]{"A corrida não está aguardando", "The ride is not waiting", "El viaje no está esperando"}).put("V", ride.status).toString();
        assign(ride, null);
        return c(1, OK).put("V", ride.status).toString();
    }

    /** The passenger confirms boarding the taxi that came ("T" to "P"). */
    private synchronized String boarded(Backend.Request request) throws JSONException {
        Object found = ride(request);
        if (!(found instanceof Ride)) return ((JSONObject) found).put("V", "").toString();
        Ride ride = (Ride) found;
        if (!ride.status.equals("T")) return c(0, new String[]{"Nenhum táxi a caminho", "No taxi on its way", "Ningún taxi en camino"}).put("V", ride.status).toString();
        ride.status = "P";
        return c(1, OK).put("V", ride.status).toString();
    }

    /** Takes a closed ride out of the history. */
    private synchronized String remove(Backend.Request request) throws JSONException {
        Object found = ride(request);
        if (!(found instanceof Ride)) return ((JSONObject) found).toString();
        Ride ride = (Ride) found;
        if (!closed(ride)) return c(0, new String[]{"Corrida em andamento", "Ride in progress", "Viaje en curso"}).toString();
        ride.removed = true;
        return c(1, OK).toString();
    }

    /** Companies with a vehicle within 20 km. */
    private synchronized String radioList(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        if (backend.accountOf(in.optString("sToken", null)) == null) {
            return new JSONObject().put("code", 3).put("message", EXPIRED[0]).put("result", new JSONArray()).toString();
        }
        double lat = in.optDouble("sLat", 0), lng = in.optDouble("sLng", 0);
        JSONArray list = new JSONArray();
        for (String[] company : COMPANIES) {
            for (Vehicle v : fleet) {
                if (v.company.equals(company[0]) && km(lat, lng, v.lat, v.lng) <= 20) {
                    list.put(new JSONObject().put("Id", Integer.parseInt(company[0])).put("Nome", company[1]).put("Numero", company[2]));
                    break;
                }
            }
        }
        return new JSONObject().put("code", 1).put("message", "OK").put("result", list).toString();
    }

    /**
     * Sends a waiting ride to the chosen company: it goes on under a new id with a vehicle of that company,
     * and the old id answers with the new one (code 4).
     */
    private synchronized String radio(Backend.Request request) throws JSONException {
        Object found = ride(request);
        if (!(found instanceof Ride)) return code((JSONObject) found).toString();
        Ride old = (Ride) found;
        String company = request.json().optString("sRadioId");
        if (!"A N".contains(old.status) || companyOf(company) == null) {
            return new JSONObject().put("code", 0).put("message", "A corrida não pode ser enviada a esta empresa").toString();
        }
        Ride ride = new Ride();
        ride.id = nextRide++;
        ride.account = old.account;
        ride.request = old.request;
        ride.lat = old.lat;
        ride.lng = old.lng;
        ride.payment = old.payment;
        ride.card = old.card;
        release(old);
        old.status = "Q";
        old.movedTo = String.valueOf(ride.id);
        assign(ride, company);
        rides.put(ride.id, ride);
        return new JSONObject().put("code", 1).put("message", "Corrida enviada para " + companyOf(company)[1]).toString();
    }

    /** A finished ride is rated from 1 to 5. */
    private synchronized String rate(Backend.Request request) throws JSONException {
        Object found = ride(request);
        if (!(found instanceof Ride)) return ((JSONObject) found).toString();
        Ride ride = (Ride) found;
        int rating = (int) Math.round(request.json().optDouble("sRating", 0));
        if (!ride.status.startsWith("Z") || rating < 1 || rating > 5) {
            return c(0, new String[]{"Avaliação não permitida", "Rating not allowed", "Calificación no permitida"}).toString();
        }
        ride.rating = rating;
        if (ride.vehicle != null) ride.vehicle.ratings.add(rating);
        if (ride.status.equals("ZA")) ride.status = "Z";
        return c(1, new String[]{"Obrigado pela avaliação", "Thanks for rating", "Gracias por calificar"}).toString();
    }

    /** The passenger writes to the driver (origin 1); the reply brings every message newer than sMessageId. */
    private synchronized String message(Backend.Request request) throws JSONException {
        Object found = ride(request);
        if (!(found instanceof Ride)) return ((JSONObject) found).put("M", new JSONArray()).toString();
        Ride ride = (Ride) found;
        JSONObject in = request.json();
        if (closed(ride) || in.optString("sMessage").trim().isEmpty()) {
            return c(0, new String[]{"Mensagem não enviada", "Message not sent", "Mensaje no enviado"}).put("M", new JSONArray()).toString();
        }
        add(ride, 1, in.optString("sMessage"));
        return c(1, OK).put("M", messages(ride, in.optLong("sMessageId", 0))).toString();
    }

    //endregion

    //region Payments and cards

    /** sStatus "ZR" asks the driver to review the fare; any other pays outside the app. */
    private synchronized String pay(Backend.Request request) throws JSONException {
        Object found = ride(request);
        if (!(found instanceof Ride)) return ((JSONObject) found).toString();
        Ride ride = (Ride) found;
        JSONObject in = request.json();
        if (!ride.status.equals("ZP")) return c(0, new String[]{"Nada a pagar", "Nothing to pay", "Nada que pagar"}).toString();
        if (in.optString("sStatus").equals("ZR")) {
            ride.status = "ZR";
        } else {
            ride.status = "ZA";
            in.remove("sToken");
            payments.add(in.put("account", ride.account));
        }
        return c(1, OK).toString();
    }

    /** Pays the fare with the ride's card. */
    private synchronized String payByCard(Backend.Request request) throws JSONException {
        Object found = ride(request);
        if (!(found instanceof Ride)) return ((JSONObject) found).toString();
        Ride ride = (Ride) found;
        if (!ride.status.equals("ZP")) return c(0, new String[]{"Nada a pagar", "Nothing to pay", "Nada que pagar"}).toString();
        if (card(ride.account, ride.card) == null) return c(0, new String[]{"Cartão não encontrado", "Card not found", "Tarjeta no encontrada"}).toString();
        JSONObject in = request.json();
        in.remove("sToken");
        payments.add(in.put("account", ride.account).put("card", ride.card));
        ride.status = "ZA";
        return c(1, new String[]{"Pagamento aprovado", "Payment approved", "Pago aprobado"}).toString();
    }

    private synchronized String changeCard(Backend.Request request) throws JSONException {
        Object found = ride(request);
        if (!(found instanceof Ride)) return lower(code((JSONObject) found)).toString();
        Ride ride = (Ride) found;
        String id = request.json().optString("sCardUserId");
        if (card(ride.account, id) == null) return lower(c(0, new String[]{"Cartão não encontrado", "Card not found", "Tarjeta no encontrada"})).toString();
        ride.card = id;
        return lower(c(1, OK)).toString();
    }

    /** A card with a valid number (Luhn), expiry and security code is kept masked. */
    private synchronized String addCard(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        String account = backend.accountOf(in.optString("sToken", null));
        if (account == null) return new JSONObject().put("code", 3).put("message", EXPIRED[0]).put("eStoneCard", JSONObject.NULL).toString();
        String number = in.optString("sCardNumber").replaceAll("[ .-]", "");
        int month = in.optInt("sMonth"), year = in.optInt("sYear");
        int thisYear = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.ROOT).format(new Date()));
        if (!luhn(number) || month < 1 || month > 12 || year < thisYear || !in.optString("sCvv").matches("\\d{3,4}")
                || in.optString("sCardName").trim().isEmpty()) {
            return new JSONObject().put("code", 0).put("message", "Dados do cartão inválidos").put("eStoneCard", JSONObject.NULL).toString();
        }
        Card card = new Card();
        card.id = "C" + nextCard++;
        card.name = in.optString("sCardName").trim();
        card.masked = "**** **** **** " + number.substring(number.length() - 4);
        card.brand = number.startsWith("4") ? 1 : number.startsWith("5") ? 2 : number.startsWith("3") ? 4 : 0;
        cardsOf(account).add(card);
        return new JSONObject().put("code", 1).put("message", "Cartão cadastrado").put("eStoneCard", json(card)).toString();
    }

    private synchronized String removeCard(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        String account = backend.accountOf(in.optString("sToken", null));
        if (account == null) return new JSONObject().put("code", 3).put("message", EXPIRED[0]).put("eStoneCard", JSONObject.NULL).toString();
        Card card = card(account, in.optString("sCardUserId"));
        if (card == null) return new JSONObject().put("code", 0).put("message", "Cartão não encontrado").put("eStoneCard", JSONObject.NULL).toString();
        cardsOf(account).remove(card);
        return new JSONObject().put("code", 1).put("message", "Cartão removido").put("eStoneCard", json(card)).toString();
    }

    //endregion

    //region Companies and location

    /** A company code: 1 with its name and required fields, 5 when blocked (W is the support phone), 0 unknown. */
    private synchronized String business(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        if (backend.accountOf(in.optString("sToken", null)) == null) {
            return new JSONObject().put("C", "3").put("F", EXPIRED[0]).put("W", "").put("CamposObrigatorios", new JSONArray()).toString();
        }
        for (String[] b : BUSINESSES) {
            if (b[0].equalsIgnoreCase(in.optString("sCode").trim())) {
                if (b[2].equals("1")) {
                    return new JSONObject().put("C", "5").put("F", b[1]).put("W", SUPPORT_PHONE).put("CamposObrigatorios", new JSONArray()).toString();
                }
                JSONArray fields = new JSONArray();
                int id = 1;
                for (String field : b[3].split(";")) {
                    if (field.isEmpty()) continue;
                    String[] pair = field.split("=", -1);
                    fields.put(new JSONObject().put("Id", id++).put("Nome", pair[0]).put("Valor", pair[1]));
                }
                return new JSONObject().put("C", "1").put("F", b[1]).put("W", fields.length() > 0 ? "1" : "0").put("CamposObrigatorios", fields).toString();
            }
        }
        return new JSONObject().put("C", "0").put("F", "Empresa não encontrada").put("W", "").put("CamposObrigatorios", new JSONArray()).toString();
    }

    /** Companies whose name holds the search; none gives the not-found text in pt, en and es. */
    private synchronized String businessList(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        String search = in.optString("sSearch").trim().toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        if (backend.accountOf(in.optString("sToken", null)) == null) return list.toString();
        for (String[] b : BUSINESSES) {
            if (b[1].toLowerCase(Locale.ROOT).contains(search)) list.put(new JSONObject().put("C", b[0]).put("F", b[1]));
        }
        if (list.length() == 0) {
            list.put(new JSONObject().put("C", "0").put("F", "Nenhuma empresa encontrada"))
                    .put(new JSONObject().put("C", "0").put("F", "No company found"))
                    .put(new JSONObject().put("C", "0").put("F", "Ninguna empresa encontrada"));
        }
        return list.toString();
    }

    private synchronized String locationEmail(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        String account = backend.accountOf(in.optString("sToken", null));
        if (account == null) return new JSONObject().put("code", 3).put("message", EXPIRED[0]).toString();
        if (!in.optString("sEmail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || number(in.optString("sLat")) == 0) {
            return new JSONObject().put("code", 0).put("message", "E-mail inválido").toString();
        }
        in.remove("sToken");
        locationEmails.add(in.put("account", account));
        return new JSONObject().put("code", 1).put("message", "Localização enviada para " + in.optString("sEmail")).toString();
    }

    //endregion

    //region Support

    private static final String[] OK = {"OK", "OK", "OK"};
    private static final String[] EXPIRED = {"Sessão expirada, entre novamente", "Session expired, please log in again",
            "Sesión expirada, ingrese nuevamente"};

    /** A "C" reply with its message in pt, en and es (D, D1, D2). */
    private static JSONObject c(int code, String[] message) throws JSONException {
        return new JSONObject().put("C", code).put("D", message[0]).put("D1", message[1]).put("D2", message[2]);
    }

    /** The same reply with lower-case keys (code, d, d1, d2). */
    private static JSONObject lower(JSONObject reply) throws JSONException {
        return new JSONObject().put("code", reply.get("C")).put("d", reply.get("D")).put("d1", reply.get("D1")).put("d2", reply.get("D2"));
    }

    /** The same reply as {code, message}. */
    private static JSONObject code(JSONObject reply) throws JSONException {
        return new JSONObject().put("code", reply.get("C")).put("message", reply.get("D"));
    }

    /** The ride named by sCorridaId for the session's account, or the error reply. */
    private Object ride(Backend.Request request) throws JSONException {
        JSONObject in = request.json();
        String account = backend.accountOf(in.optString("sToken", null));
        if (account == null) return c(3, EXPIRED);
        Ride ride = rides.get(in.optInt("sCorridaId", -1));
        if (ride == null || !ride.account.equals(account)) {
            return c(2, new String[]{"Corrida não encontrada", "Ride not found", "Viaje no encontrado"});
        }
        return ride;
    }

    private static boolean closed(Ride ride) {
        return ride.status.startsWith("Z") || ride.status.equals("C") || ride.status.equals("Q");
    }

    private static void release(Ride ride) {
        if (ride.vehicle != null && ride.vehicle.ride == ride) ride.vehicle.ride = null;
    }

    private void add(Ride ride, int origin, String text) {
        Message m = new Message();
        m.id = nextMessage++;
        m.origin = origin;
        m.text = text;
        ride.messages.add(m);
    }

    private static JSONArray messages(Ride ride, long after) throws JSONException {
        JSONArray list = new JSONArray();
        for (Message m : ride.messages) {
            if (m.id > after) {
                list.put(new JSONObject().put("_mi", m.id).put("_ci", ride.id).put("_m", m.text)
                        .put("_dh", new SimpleDateFormat(DATE, Locale.ROOT).format(m.date)).put("_mo", m.origin));
            }
        }
        return list;
    }

    private List<Card> cardsOf(String account) {
        List<Card> list = cards.get(account);
        if (list == null) cards.put(account, list = new ArrayList<>());
        return list;
    }

    private Card card(String account, String id) {
        for (Card card : cardsOf(account)) if (card.id.equals(id)) return card;
        return null;
    }

    private static JSONObject json(Card card) throws JSONException {
        return new JSONObject().put("creditCardBrand", card.brand).put("creditCardName", card.name)
                .put("maskedCreditCardNumber", card.masked).put("isExpiredCreditCard", false).put("userCardIDentifier", card.id);
    }

    private static String[] companyOf(String id) {
        for (String[] company : COMPANIES) if (company[0].equals(id)) return company;
        return null;
    }

    private static String businessName(String code) {
        for (String[] b : BUSINESSES) if (b[0].equalsIgnoreCase(code.trim())) return b[1];
        return "";
    }

    private static String[] areaOf(double lat, double lng) {
        for (String[] area : AREAS) {
            if (km(lat, lng, Double.parseDouble(area[1]), Double.parseDouble(area[2])) <= Double.parseDouble(area[3])) return area;
        }
        return null;
    }

    private static String average(Vehicle v) {
        if (v.ratings.isEmpty()) return "";
        double sum = 0;
        for (int r : v.ratings) sum += r;
        return comma(Math.round(sum / v.ratings.size() * 10) / 10.0);
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1 && (d *= 2) > 9) d -= 9;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** Text to a number, a decimal comma allowed; anything else gives 0. */
    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    private static String comma(double value) {
        return String.valueOf(value).replace('.', ',');
    }

    private static Date parse(String text) {
        try {
            return new SimpleDateFormat(DATE, Locale.ROOT).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A driver's photo: a small PNG in a colour of its own. */
    private static byte[] portrait(int index) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(index / 7f, 0.5f, 0.9f);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    //endregion
}
