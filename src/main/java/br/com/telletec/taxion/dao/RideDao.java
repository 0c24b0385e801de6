/*
 * Stores Customer objects as rows of the SQLite table Ride, keyed by the integer column corridaId,
 * which is taken from the customer's code. Each writer method opens the inherited connection, runs
 * one statement, closes the connection and reports whether any row was affected. The readers
 * findAll and findById query the inherited database field and rebuild Customer objects column by
 * column. insert, update and both readers map each Customer property to the same column, so a
 * stored object reads back with the same values. The exception is photo, which only updatePhoto
 * writes. save uses exists to choose between a full insert and an update of the rating alone.
 */
package br.com.telletec.taxion.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.Customer;
import br.com.telletec.taxion.model.Labels;
import br.com.telletec.taxion.ui.AppContextHolder;

import java.util.ArrayList;

/**
 * Inherits open(), close() and the database field from DatabaseManager, and every method works on
 * the single table Ride.
 */
public class RideDao extends DatabaseManager {

    private Context context2;

    /**
     * Builds the manager from the context that AppContextHolder holds, so the DAO can be created
     * without an Activity.
     */
    public RideDao(){
        super(AppContextHolder.getContext());
        this.context2 = context2;
    }

    /**
     * Passes the application context to the superclass and stores it, rather than the Activity
     * itself, so this DAO does not keep the Activity referenced.
     */
    public RideDao(Activity activity) {
        super(activity.getApplicationContext());
        context2 = activity.getApplicationContext();

    }


    // Insere a corrida ou, se já existir, atualiza apenas a avaliação
    public void save(Customer user) {
        // Example: for a code of "42" with no row yet, insert writes every mapped column. If row
        // 42 already exists, only its rating column is replaced and all other stored fields stay
        // as they were.
        if (!exists(user.getCode())) {
            insert(user);
        } else {
            updateRating(user);
        }
    }

    public boolean deleteAll() {
        open();
        // A null where clause deletes every row and returns the count removed, so an already empty
        // table yields false.
        boolean deu = this.database.delete("Ride", null, null) > 0;
        close();
        return deu;
    }

    public boolean deleteById(String id) {
        open();
        // The id is bound as a query argument and compared with corridaId. The result is false
        // when no row matched.
        boolean deu = this.database.delete("Ride", "corridaId = ?", new String[]{id}) > 0;
        close();
        return deu;
    }

    public boolean updatePhoto(String id, byte[] foto) {
        open();
        ContentValues values = new ContentValues();
        // Only the photo column is set here, and insert and update never touch it. A photo stored
        // by this method therefore survives later calls to save and update for the same ride.
        values.put("photo", foto);
        boolean deu = this.database.update("Ride", values, "corridaId = ?", new String[]{id}) > 0;
        close();
        return deu;
    }

    public long insert(Customer user) {
        ContentValues values = new ContentValues();
        // The code must parse as an int. A non-numeric or null code throws here, before open() is
        // called, so the connection is not left open.
        values.put("corridaId", Integer.parseInt(user.getCode()));
        values.put("os", user.getNickname());
        values.put("businessName", user.getBirthDate());
        values.put("coopName", user.getGender());
        values.put("passenger", user.getMobile());
        values.put("address", user.getRg());
        values.put("addressNumber", user.getCpf());
        values.put("addressComplement", user.getNeighborhood());
        values.put("neighborhood", user.getNumber());
        values.put("city", user.getComplementNumber());
        values.put("state", user.getNote());
        values.put("reference", user.getReference());
        values.put("phone_1", user.getCardToken());
        values.put("phone_2", user.getCardLastDigits());
        values.put("cellphone", user.getCardDocument());
        values.put("userName", user.getPasswordHash());
        values.put("voucher", user.getToken());

        values.put("payment", user.getSessionKey());
        values.put("cc", user.getSecret());
        values.put("registration", user.getTag());
        values.put("flgStatus", user.getLabel());
        values.put("previsionDate", user.getValue());

        values.put("solicityDate", user.getWarning());
        values.put("pa", user.getExtra());
        values.put("time", user.getExtra2());
        values.put("error", user.getExtra3());
        values.put("errorNumber", user.getName());

        values.put("lat", user.getAmount());
        values.put("lng", user.getLimit());
        values.put("vtr", user.getDocument());
        values.put("driversName", user.getEmail());
        values.put("placa", user.getAddress());
        values.put("coopPhone", user.getPhone());

        values.put("m_phone_1", user.getStreet());
        values.put("prog", user.getCity());
        values.put("rating", user.getStatus());
        values.put("driverProfile", user.getZipCode());
        values.put("price", user.getCardNumber());
        values.put("mark", user.getCardHolder());
        values.put("model", user.getCardExpiry());

        values.put("ratingMotorista", user.getCardSecurityCode());
        // getConfig() must be non-null, because its title, subtitle and footer fill the destiny,
        // latDestiny and lngDestiny columns, which the readers pass back to Labels in the same
        // order.
        values.put("destiny", user.getConfig().getTitle());
        values.put("latDestiny", user.getConfig().getSubtitle());
        values.put("lngDestiny", user.getConfig().getFooter());
        values.put("formaPGTO", user.getCardBrand());
        values.put("cardUserID", user.getRegion());

        values.put("latDestinyRide", user.getDistrict());
        values.put("lngDestinyRide", user.getComplement());

        // The connection is opened only after all values are gathered, which keeps the open/close
        // window to the single insert statement.
        open();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed, for example on
        // a constraint conflict. That value is passed back to the caller unchanged.
        long id = this.database.insert("Ride", null, values);
        close();
        return id;
    }

    /**
     * Returns every stored ride, newest id first. It returns null rather than an empty list when
     * the table has no rows or when the query itself throws, so callers must check for null.
     */
    public ArrayList<Customer> findAll() {
        Cursor cursor = null;
        ArrayList<Customer> usuarios = null;
        try {
            // Sorting by corridaId DESC is numeric because insert stores the id as an int.
            // Example: ids 5, 12 and 7 come back as 12, 7, 5.
            cursor = this.database.query("Ride", new String[]{"corridaId", "os", "businessName", "coopName", "passenger", "address", "addressNumber", "addressComplement", "neighborhood", "city", "state", "reference",
                            "phone_1", "phone_2", "cellphone", "userName", "destiny", "voucher", "payment", "cc", "registration", "flgStatus", "previsionDate", "solicityDate", "pa", "time", "error", "errorNumber",
                            "vtr",
                            "lat",
                            "lng",
                            "driversName",
                            "placa",
                            "coopPhone",
                            "code",
                            "codeName",
                            "m_phone_1",
                            "prog",
                            "rating",
                            "driverProfile",
                            "photo",
                            "price",
                            "latDestiny",
                            "lngDestiny",
                            "mark",
                            "model",

                            "formaPGTO",

                            "ratingMotorista",
                            "cardUserID",
                            "latDestinyRide",
                            "lngDestinyRide"
                    },
                    null, null, null, null, "corridaId DESC");

            // An empty result returns the still-null list. The finally block below still closes
            // the cursor on this early return.
            if(cursor.getCount() > 0){
                usuarios = new ArrayList<>();
            }else{
                return usuarios;
            }

            try {
                // Each row becomes a new Customer. If reading a row throws, the inner catch ends
                // the loop and the list keeps the customers built before that row.
                if (cursor.moveToFirst()) {
                    do {
                        Customer user = new Customer();
                        // The integer id is turned back into the string form that save, update and
                        // findById use as the code.
                        user.setCode(String.valueOf(cursor.getInt(cursor.getColumnIndex("corridaId"))));
                        user.setNickname(cursor.getString(cursor.getColumnIndex("os")));
                        user.setBirthDate(cursor.getString(cursor.getColumnIndex("businessName")));
                        user.setGender(cursor.getString(cursor.getColumnIndex("coopName")));
                        user.setMobile(cursor.getString(cursor.getColumnIndex("passenger")));
                        user.setRg(cursor.getString(cursor.getColumnIndex("address")));
                        user.setCpf(cursor.getString(cursor.getColumnIndex("addressNumber")));
                        user.setNeighborhood(cursor.getString(cursor.getColumnIndex("addressComplement")));
                        user.setNumber(cursor.getString(cursor.getColumnIndex("neighborhood")));
                        user.setComplementNumber(cursor.getString(cursor.getColumnIndex("city")));
                        user.setNote(cursor.getString(cursor.getColumnIndex("state")));
                        user.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                        user.setCardToken(cursor.getString(cursor.getColumnIndex("phone_1")));
                        user.setCardLastDigits(cursor.getString(cursor.getColumnIndex("phone_2")));
                        user.setCardDocument(cursor.getString(cursor.getColumnIndex("cellphone")));
                        user.setPasswordHash(cursor.getString(cursor.getColumnIndex("userName")));
                        user.setToken(cursor.getString(cursor.getColumnIndex("voucher")));

                        user.setSessionKey(cursor.getString(cursor.getColumnIndex("payment")));
                        user.setSecret(cursor.getString(cursor.getColumnIndex("cc")));
                        user.setTag(cursor.getString(cursor.getColumnIndex("registration")));
                        user.setLabel(cursor.getString(cursor.getColumnIndex("flgStatus")));
                        user.setValue(cursor.getString(cursor.getColumnIndex("previsionDate")));
                        user.setWarning(cursor.getString(cursor.getColumnIndex("solicityDate")));
                        user.setExtra(cursor.getString(cursor.getColumnIndex("pa")));
                        user.setExtra2(cursor.getString(cursor.getColumnIndex("time")));
                        user.setExtra3(cursor.getString(cursor.getColumnIndex("error")));
                        user.setName(cursor.getString(cursor.getColumnIndex("errorNumber")));
                        user.setAmount(cursor.getString(cursor.getColumnIndex("lat")));
                        user.setLimit(cursor.getString(cursor.getColumnIndex("lng")));
                        user.setDocument(cursor.getString(cursor.getColumnIndex("vtr")));
                        user.setEmail(cursor.getString(cursor.getColumnIndex("driversName")));
                        user.setAddress(cursor.getString(cursor.getColumnIndex("placa")));
                        user.setPhone(cursor.getString(cursor.getColumnIndex("coopPhone")));

                        user.setStreet(cursor.getString(cursor.getColumnIndex("m_phone_1")));
                        user.setCity(cursor.getString(cursor.getColumnIndex("prog")));
                        // rating is read as an int into status, matching the value that insert,
                        // update and updateRating write from getStatus().
                        user.setStatus(cursor.getInt(cursor.getColumnIndex("rating")));
                        user.setZipCode(cursor.getString(cursor.getColumnIndex("driverProfile")));
                        // photo comes back as a blob. For a row that updatePhoto never touched,
                        // the column holds whatever the table's default is, since insert does not
                        // set it.
                        user.setPhoto(cursor.getBlob(cursor.getColumnIndex("photo")));
                        user.setCardNumber(cursor.getString(cursor.getColumnIndex("price")));
                        user.setCardHolder(cursor.getString(cursor.getColumnIndex("mark")));
                        user.setCardExpiry(cursor.getString(cursor.getColumnIndex("model")));
                        // Rebuilds the config from the three columns that insert filled from its
                        // title, subtitle and footer, in that order.
                        user.setConfig(new Labels(cursor.getString(cursor.getColumnIndex("destiny")),
                                cursor.getString(cursor.getColumnIndex("latDestiny")),
                                cursor.getString(cursor.getColumnIndex("lngDestiny"))));
                        user.setCardBrand(cursor.getString(cursor.getColumnIndex("formaPGTO")));

                        user.setCardSecurityCode(cursor.getString(cursor.getColumnIndex("ratingMotorista")));
                        user.setRegion(cursor.getString(cursor.getColumnIndex("cardUserID")));

                        user.setDistrict(cursor.getString(cursor.getColumnIndex("latDestinyRide")));
                        user.setComplement(cursor.getString(cursor.getColumnIndex("lngDestinyRide")));

                        // Rows are appended in cursor order, so the list keeps the descending id
                        // order of the query.
                        usuarios.add(user);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            }

        } catch (Exception ignored) {
        } finally {
            // Closing in finally releases the cursor on every path, including the early empty
            // return and swallowed exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }
        // This is either the filled list, a partly filled list after a row failure, or null.
        return usuarios;
    }

    // Remove as corridas cujos ids não estão na lista separada por vírgulas
    public boolean deleteAllExcept(String id) {
        // Keeps only the rides whose ids appear in the comma-separated argument and deletes every
        // other row. It returns true if at least one row was removed.
        open();
        // Each piece is trimmed and bound as its own argument, so spaces around the commas do not
        // stop an id from matching.
        String[] ids = id.split(",");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i].trim();
            // Builds one placeholder per id. Example: "3, 8,10" gives the ids "3", "8", "10" and
            // the placeholders "?,?,?".
            marks.append(i == 0 ? "?" : ",?");
        }
        // The placeholder string is spliced into the where clause, while the id values themselves
        // travel only as bound arguments.
        boolean resultado = this.database.delete("Ride", "corridaId NOT IN (" + marks + ")", ids) > 0;
        close();
        return resultado;
    }

    /**
     * Overwrites every mapped column of the row whose corridaId equals the customer's code and
     * leaves photo unchanged. It returns false when no such row exists; it does not insert one.
     */
    public boolean update(Customer user) {
        ContentValues values = new ContentValues();
        // corridaId is rewritten with the parsed form of the same code that the where clause
        // matches, so the row keeps its id. A non-numeric code throws here, before open().
        values.put("corridaId", Integer.parseInt(user.getCode()));
        values.put("os", user.getNickname());
        values.put("businessName", user.getBirthDate());
        values.put("coopName", user.getGender());
        values.put("passenger", user.getMobile());
        values.put("address", user.getRg());
        values.put("addressNumber", user.getCpf());
        values.put("addressComplement", user.getNeighborhood());
        values.put("neighborhood", user.getNumber());
        values.put("city", user.getComplementNumber());
        values.put("state", user.getNote());
        values.put("reference", user.getReference());
        values.put("phone_1", user.getCardToken());
        values.put("phone_2", user.getCardLastDigits());
        values.put("cellphone", user.getCardDocument());
        values.put("userName", user.getPasswordHash());
        values.put("voucher", user.getToken());

        values.put("payment", user.getSessionKey());
        values.put("cc", user.getSecret());
        values.put("registration", user.getTag());
        values.put("flgStatus", user.getLabel());
        values.put("previsionDate", user.getValue());

        values.put("solicityDate", user.getWarning());
        values.put("pa", user.getExtra());
        values.put("time", user.getExtra2());
        values.put("error", user.getExtra3());
        values.put("errorNumber", user.getName());

        values.put("lat", user.getAmount());
        values.put("lng", user.getLimit());
        values.put("vtr", user.getDocument());
        values.put("driversName", user.getEmail());
        values.put("placa", user.getAddress());
        values.put("coopPhone", user.getPhone());

        values.put("m_phone_1", user.getStreet());
        values.put("prog", user.getCity());
        values.put("rating", user.getStatus());
        values.put("driverProfile", user.getZipCode());
        values.put("price", user.getCardNumber());
        values.put("mark", user.getCardHolder());
        values.put("model", user.getCardExpiry());
        values.put("ratingMotorista", user.getCardSecurityCode());
        values.put("destiny", user.getConfig().getTitle());
        values.put("latDestiny", user.getConfig().getSubtitle());
        values.put("lngDestiny", user.getConfig().getFooter());
        values.put("formaPGTO", user.getCardBrand());
        values.put("cardUserID", user.getRegion());

        values.put("latDestinyRide", user.getDistrict());
        values.put("lngDestinyRide", user.getComplement());

        open();
        // The where argument is the raw code string, while the stored column holds the parsed int.
        boolean funcionou = this.database.update("Ride", values, "corridaId = ?", new String[]{user.getCode()}) > 0;
        close();
        return funcionou;
    }

    /**
     * Counts the rows with this id, fetching only the corridaId column. save relies on this to
     * decide between insert and updateRating.
     */
    public boolean exists(String id) {

        open();
        Cursor cursor = this.database.query("Ride", new String[]{"corridaId"}, "corridaId = ?", new String[]{id}, null, null, null);
        int total = cursor.getCount();
        // The cursor is closed before the connection so that no cursor outlives the open() of this
        // call.
        cursor.close();
        close();
        return total > 0;
    }

    /**
     * Returns the single ride with this id, or null when none matches. Like findAll, it uses the
     * inherited database field without calling open() or close() itself.
     */
    public Customer findById(String id) {
        Cursor cursor = this.database.query("Ride", new String[]{"corridaId", "os", "businessName", "coopName", "passenger", "address", "addressNumber", "addressComplement", "neighborhood", "city", "state", "reference",
                        "phone_1", "phone_2", "cellphone", "userName", "destiny", "voucher", "payment", "cc", "registration", "flgStatus", "previsionDate", "solicityDate", "pa", "time", "error", "errorNumber",
                        "vtr",
                        "lat",
                        "lng",
                        "driversName",
                        "placa",
                        "coopPhone",
                        "m_phone_1",
                        "prog",
                        "rating",
                        "driverProfile",
                        "photo",
                        "price",
                        "latDestiny",
                        "lngDestiny",
                        "mark",
                        "model",

                        "formaPGTO",

                        "ratingMotorista",
                        "cardUserID",
                        "latDestinyRide",
                        "lngDestinyRide"

                },
                "corridaId = ?", new String[]{id}, null, null, null);

        Customer user;


        // The no-match path closes the cursor before returning null, so callers receive either a
        // filled Customer or null, never an empty object.
        if (cursor.getCount() > 0){
            user = new Customer();
        }else{
            user = null;
            cursor.close();
            return user;
        }

        if (cursor.moveToFirst()) {
            // Each matching row writes into the same Customer object. If more than one row
            // matched, the returned object would hold the values of the last one.
            do {
                user.setCode(String.valueOf(cursor.getInt(cursor.getColumnIndex("corridaId"))));
                user.setNickname(cursor.getString(cursor.getColumnIndex("os")));
                user.setBirthDate(cursor.getString(cursor.getColumnIndex("businessName")));
                user.setGender(cursor.getString(cursor.getColumnIndex("coopName")));
                user.setMobile(cursor.getString(cursor.getColumnIndex("passenger")));
                user.setRg(cursor.getString(cursor.getColumnIndex("address")));
                user.setCpf(cursor.getString(cursor.getColumnIndex("addressNumber")));
                user.setNeighborhood(cursor.getString(cursor.getColumnIndex("addressComplement")));
                user.setNumber(cursor.getString(cursor.getColumnIndex("neighborhood")));
                user.setComplementNumber(cursor.getString(cursor.getColumnIndex("city")));
                user.setNote(cursor.getString(cursor.getColumnIndex("state")));
                user.setReference(cursor.getString(cursor.getColumnIndex("reference")));
                user.setCardToken(cursor.getString(cursor.getColumnIndex("phone_1")));
                user.setCardLastDigits(cursor.getString(cursor.getColumnIndex("phone_2")));
                user.setCardDocument(cursor.getString(cursor.getColumnIndex("cellphone")));
                user.setPasswordHash(cursor.getString(cursor.getColumnIndex("userName")));
                user.setToken(cursor.getString(cursor.getColumnIndex("voucher")));

                user.setSessionKey(cursor.getString(cursor.getColumnIndex("payment")));
                user.setSecret(cursor.getString(cursor.getColumnIndex("cc")));
                user.setTag(cursor.getString(cursor.getColumnIndex("registration")));
                user.setLabel(cursor.getString(cursor.getColumnIndex("flgStatus")));
                user.setValue(cursor.getString(cursor.getColumnIndex("previsionDate")));
                user.setWarning(cursor.getString(cursor.getColumnIndex("solicityDate")));
                user.setExtra(cursor.getString(cursor.getColumnIndex("pa")));
                user.setExtra2(cursor.getString(cursor.getColumnIndex("time")));
                user.setExtra3(cursor.getString(cursor.getColumnIndex("error")));
                user.setName(cursor.getString(cursor.getColumnIndex("errorNumber")));
                user.setAmount(cursor.getString(cursor.getColumnIndex("lat")));
                user.setLimit(cursor.getString(cursor.getColumnIndex("lng")));
                user.setDocument(cursor.getString(cursor.getColumnIndex("vtr")));
                user.setEmail(cursor.getString(cursor.getColumnIndex("driversName")));
                user.setAddress(cursor.getString(cursor.getColumnIndex("placa")));
                user.setPhone(cursor.getString(cursor.getColumnIndex("coopPhone")));

                user.setStreet(cursor.getString(cursor.getColumnIndex("m_phone_1")));
                user.setCity(cursor.getString(cursor.getColumnIndex("prog")));
                // status is restored from the integer rating column, which is the only column that
                // updateRating changes.
                user.setStatus(cursor.getInt(cursor.getColumnIndex("rating")));
                user.setZipCode(cursor.getString(cursor.getColumnIndex("driverProfile")));
                user.setPhoto(cursor.getBlob(cursor.getColumnIndex("photo")));
                user.setCardNumber(cursor.getString(cursor.getColumnIndex("price")));
                user.setCardHolder(cursor.getString(cursor.getColumnIndex("mark")));
                user.setCardExpiry(cursor.getString(cursor.getColumnIndex("model")));

                user.setConfig(new Labels(cursor.getString(cursor.getColumnIndex("destiny")),
                        cursor.getString(cursor.getColumnIndex("latDestiny")),
                        cursor.getString(cursor.getColumnIndex("lngDestiny"))));
                user.setCardBrand(cursor.getString(cursor.getColumnIndex("formaPGTO")));
                user.setCardSecurityCode(cursor.getString(cursor.getColumnIndex("ratingMotorista")));

                user.setRegion(cursor.getString(cursor.getColumnIndex("cardUserID")));
                user.setDistrict(cursor.getString(cursor.getColumnIndex("latDestinyRide")));
                user.setComplement(cursor.getString(cursor.getColumnIndex("lngDestinyRide")));

            } while (cursor.moveToNext());
        }

        // The cursor is closed here on the found path. On the not-found path it was already closed
        // above.
        cursor.close();
        return user;
    }



    /**
     * Writes only the rating column, from getStatus(), for the row matching the customer's code.
     * save uses this for rides that already exist, so their other stored fields and photo are
     * kept.
     */
    public boolean updateRating(Customer user) {
        ContentValues values = new ContentValues();

        values.put("rating", user.getStatus());

        open();
        boolean funcionou = this.database.update("Ride", values, "corridaId = ?", new String[]{user.getCode()}) > 0;
        close();
        return funcionou;
    }



}
