/*
 * Keeps saved favorite places in the local "favorite" table and carries each row in a Field.
 * Field's generic accessors map one by one onto the table's columns: label to name, description to
 * address, tag and caption to lat and lng, and so on. A row counts as linked when favoriteId is
 * set and unlinked when it is null. The active column splits rows into shown ones (1) and
 * deactivated ones (0). Most public methods call open() first and close() or release() afterwards.
 * deleteById, updateFavoriteId, deactivate and getFavoriteId use the inherited database as they
 * find it.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.Field;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDao extends DatabaseManager {

	public FavoriteDao(Context context) {
		super(context);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails or any exception is thrown. A
	 * getMaxQuantity of 0 is stored as a null favoriteId so the row is picked up by the favoriteId
	 * IS NULL queries: 0 becomes NULL, while 42 is stored as 42.
	 */
	public long insertFavorite(Field field) {
		try {
			open();
			ContentValues values = new ContentValues();
			values.put("favoriteId",
					field.getMaxQuantity() == 0 ? null : field.getMaxQuantity());
			values.put("name", field.getLabel());
			values.put("address", field.getDescription());
			values.put("addressNumber", field.getUnit());
			values.put("Complement", field.getCode());
			values.put("neighborhood", field.getGroup());
			values.put("city", field.getCategory());
			values.put("state", field.getHint());
			values.put("reference", field.getPlaceholder());
			values.put("lat", field.getTag());
			values.put("lng", field.getCaption());
			values.put("active", field.getPriority());
			long id = database.insert("favorite", null, values);
			close();
			return id;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Lists only active rows (active = 1), ordered by name, and returns an empty list when none
	 * match. The local _id goes into quantity and favoriteId into maxQuantity, the reverse of
	 * insertFavorite's mapping. Every returned Field is toggled ON.
	 */
	public ArrayList<Field> getAllFavorites() {
		ArrayList<Field> listaDeFavoritos = new ArrayList<Field>();
		open();
		String[] campos = { "_id", "favoriteId", "name", "address",
				"addressNumber", "Complement", "neighborhood", "city", "state",
				"reference", "lat", "lng", "active" };
		Cursor cursor = database.query("favorite", campos, "active = 1", null,
				null, null, "name");
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					Field field = new Field();
					field.setQuantity(cursor.getInt(cursor.getColumnIndex("_id")));
					field.setMaxQuantity(cursor.getInt(cursor.getColumnIndex("favoriteId")));
					field.setLabel(cursor.getString(cursor.getColumnIndex("name")));
					field.setDescription(cursor.getString(cursor.getColumnIndex("address")));
					field.setUnit(cursor.getString(cursor
							.getColumnIndex("addressNumber")));
					field.setCode(cursor.getString(cursor
							.getColumnIndex("Complement")));
					field.setGroup(cursor.getString(cursor
							.getColumnIndex("neighborhood")));
					field.setCategory(cursor.getString(cursor.getColumnIndex("city")));
					field.setHint(cursor.getString(cursor.getColumnIndex("state")));
					field.setPlaceholder(cursor.getString(cursor.getColumnIndex("reference")));
					field.setTag(cursor.getString(cursor.getColumnIndex("lat")));
					field.setCaption(cursor.getString(cursor.getColumnIndex("lng")));
					field.setPriority(cursor.getInt(cursor.getColumnIndex("active")));
					field.setToggle(Field.Toggle.ON);
					listaDeFavoritos.add(field);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		close();
		return listaDeFavoritos;
	}

	public boolean deleteById(int id) {

		// Deletes by the local _id, not by favoriteId, without calling open itself. Returns true
		// only when at least one row was removed.
		int idExcluido = database.delete("favorite", "_id" + "=" + id, null);

		if (idExcluido > 0)
			return true;
		else
			return false;
	}

	/**
	 * Links a local row, found by _id, to a favoriteId, which moves it out of the results of
	 * getActiveUnlinked and getInactiveUnlinked. Does not call open itself, and returns true only
	 * if a row changed.
	 */
	public boolean updateFavoriteId(int id, int favoriteId) {

		int count = 0;

		ContentValues values = new ContentValues();
		values.put("favoriteId", favoriteId);

		count = database.update("favorite", values, "_id" + "=" + id, null);

		if (count > 0)
			return true;
		else
			return false;
	}

	/**
	 * Keeps linked rows whose favoriteId appears in the comma-separated ids and deletes the other
	 * linked rows; both branches require favoriteId IS NOT NULL, so unlinked rows are never
	 * touched. Example: " 4, 7,,9 " becomes {"4","7","9"} and "?,?,?", so a row with favoriteId 12
	 * is deleted while 7 stays. Null ids deletes every linked row. Returns true only when
	 * something was deleted.
	 */
	public boolean deleteNotIn(String ids) {
		open();
		int idExcluido = 0;
		if (ids != null) {
			String[] args = splitIds(ids);
			idExcluido = database
					.delete("favorite", "favoriteId NOT IN (" + placeholders(args.length) + ") AND favoriteId IS NOT NULL", args);
		} else
			idExcluido = database.delete("favorite",
					"favoriteId IS NOT NULL", null);

		close();
		if (idExcluido > 0)
			return true;
		else
			return false;
	}

	/**
	 * Empties the whole table and ends with release(commit) instead of close(), passing the
	 * caller's flag on.
	 */
	public boolean deleteAll(boolean commit) {

		open();

		int idExcluido = database.delete("favorite", null, null);

		release(commit);

		if (idExcluido > 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns rows that are active but have no favoriteId yet, in no set order since no ORDER BY
	 * is given. Each Field is built the same way as in getAllFavorites.
	 */
	public ArrayList<Field> getActiveUnlinked() {
		ArrayList<Field> listaDeFavoritos = new ArrayList<Field>();
		open();
		String[] campos = { "_id", "favoriteId", "name", "address",
				"addressNumber", "Complement", "neighborhood", "city", "state",
				"reference", "lat", "lng", "active" };
		Cursor cursor = database.query("favorite", campos,
				"favoriteId IS NULL AND active = 1", null, null, null, null);
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					Field field = new Field();
					field.setQuantity(cursor.getInt(cursor.getColumnIndex("_id")));
					field.setMaxQuantity(cursor.getInt(cursor.getColumnIndex("favoriteId")));
					field.setLabel(cursor.getString(cursor.getColumnIndex("name")));
					field.setDescription(cursor.getString(cursor.getColumnIndex("address")));
					field.setUnit(cursor.getString(cursor
							.getColumnIndex("addressNumber")));
					field.setCode(cursor.getString(cursor
							.getColumnIndex("Complement")));
					field.setGroup(cursor.getString(cursor
							.getColumnIndex("neighborhood")));
					field.setCategory(cursor.getString(cursor.getColumnIndex("city")));
					field.setHint(cursor.getString(cursor.getColumnIndex("state")));
					field.setPlaceholder(cursor.getString(cursor.getColumnIndex("reference")));
					field.setTag(cursor.getString(cursor.getColumnIndex("lat")));
					field.setCaption(cursor.getString(cursor.getColumnIndex("lng")));
					field.setPriority(cursor.getInt(cursor.getColumnIndex("active")));
					field.setToggle(Field.Toggle.ON);
					listaDeFavoritos.add(field);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		close();
		return listaDeFavoritos;
	}

	/**
	 * Soft delete: sets active to 0 for this local _id, so getAllFavorites and getActiveUnlinked
	 * stop returning the row while getInactive and getInactiveUnlinked pick it up. Makes no open
	 * call of its own.
	 */
	public boolean deactivate(int id) {
		int count = 0;

		ContentValues values = new ContentValues();
		values.put("active", 0);

		count = database.update("favorite", values, "_id" + "=" + id, null);

		if (count > 0)
			return true;
		else
			return false;
	}

	// pega o favoriteId a partir do _id local
	public int getFavoriteId(int id) {
		// Returns 0 when no row has this _id. Works on the database as it already is, with no open
		// or close.
		Cursor cursor = database.query("favorite", new String[] { "favoriteId" }, "_id=" + id, null, null, null, null);
		int favoriteId = 0;
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				favoriteId = cursor.getInt(cursor.getColumnIndex("favoriteId"));
			}
		}
		cursor.close();
		return favoriteId;
	}

	/**
	 * Returns deactivated rows that were never linked to a favoriteId.
	 */
	public ArrayList<Field> getInactiveUnlinked() {
		ArrayList<Field> listaDeFavoritos = new ArrayList<Field>();
		open();
		String[] campos = { "_id", "favoriteId", "name", "address",
				"addressNumber", "Complement", "neighborhood", "city", "state",
				"reference", "lat", "lng", "active" };
		Cursor cursor = database.query("favorite", campos,
				"active = 0 AND favoriteId IS NULL", null, null, null, null);
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					Field field = new Field();
					field.setQuantity(cursor.getInt(cursor.getColumnIndex("_id")));
					field.setMaxQuantity(cursor.getInt(cursor.getColumnIndex("favoriteId")));
					field.setLabel(cursor.getString(cursor.getColumnIndex("name")));
					field.setDescription(cursor.getString(cursor.getColumnIndex("address")));
					field.setUnit(cursor.getString(cursor
							.getColumnIndex("addressNumber")));
					field.setCode(cursor.getString(cursor
							.getColumnIndex("Complement")));
					field.setGroup(cursor.getString(cursor
							.getColumnIndex("neighborhood")));
					field.setCategory(cursor.getString(cursor.getColumnIndex("city")));
					field.setHint(cursor.getString(cursor.getColumnIndex("state")));
					field.setPlaceholder(cursor.getString(cursor.getColumnIndex("reference")));
					field.setTag(cursor.getString(cursor.getColumnIndex("lat")));
					field.setCaption(cursor.getString(cursor.getColumnIndex("lng")));
					field.setPriority(cursor.getInt(cursor.getColumnIndex("active")));
					field.setToggle(Field.Toggle.ON);
					listaDeFavoritos.add(field);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		close();
		return listaDeFavoritos;
	}

	/**
	 * Returns all deactivated rows, linked or not; each is still toggled ON, like the active
	 * lists.
	 */
	public ArrayList<Field> getInactive() {
		ArrayList<Field> listaDeFavoritos = new ArrayList<Field>();
		open();
		String[] campos = { "_id", "favoriteId", "name", "address",
				"addressNumber", "Complement", "neighborhood", "city", "state",
				"reference", "lat", "lng", "active" };
		Cursor cursor = database.query("favorite", campos,
				"active = 0", null, null, null, null);
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					Field field = new Field();
					field.setQuantity(cursor.getInt(cursor.getColumnIndex("_id")));
					field.setMaxQuantity(cursor.getInt(cursor.getColumnIndex("favoriteId")));
					field.setLabel(cursor.getString(cursor.getColumnIndex("name")));
					field.setDescription(cursor.getString(cursor.getColumnIndex("address")));
					field.setUnit(cursor.getString(cursor
							.getColumnIndex("addressNumber")));
					field.setCode(cursor.getString(cursor
							.getColumnIndex("Complement")));
					field.setGroup(cursor.getString(cursor
							.getColumnIndex("neighborhood")));
					field.setCategory(cursor.getString(cursor.getColumnIndex("city")));
					field.setHint(cursor.getString(cursor.getColumnIndex("state")));
					field.setPlaceholder(cursor.getString(cursor.getColumnIndex("reference")));
					field.setTag(cursor.getString(cursor.getColumnIndex("lat")));
					field.setCaption(cursor.getString(cursor.getColumnIndex("lng")));
					field.setPriority(cursor.getInt(cursor.getColumnIndex("active")));
					field.setToggle(Field.Toggle.ON);
					listaDeFavoritos.add(field);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		close();
		return listaDeFavoritos;
	}

	/**
	 * Turns "3, 5,,8" into {"3","5","8"}: parts are trimmed, empty ones are dropped, and null
	 * gives an empty array. The values stay strings and are bound as query arguments.
	 */
	private static String[] splitIds(String ids) {
		List<String> list = new ArrayList<String>();
		if (ids != null) {
			for (String part : ids.split(",")) {
				String value = part.trim();
				if (value.length() > 0)
					list.add(value);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Joins count question marks with commas, giving one bound slot per id from splitIds. For
	 * example, 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Checks by favoriteId, not by the local _id that deleteById and getFavoriteId use. Returns
	 * true when at least one row has it.
	 */
	public boolean existsFavorite(int id) {
		open();
		Cursor cursor = database.query("favorite",
				new String[] { "favoriteId" }, "favoriteId=" + id, null, null,
				null, null);
		int count = cursor.getCount();
		cursor.close();
		close();
		return count > 0;
	}

}
