/*
 * Stores trip route points in the local "Route" table, keyed by ride id (corridaId) and by a time
 * saved as text in the "dd/MM/yyyy HH:mm:ss" pattern. insertRoute calls existsRoute first, which
 * opens and closes the database itself, and only then opens it again to insert. As a result, a
 * ride gets at most one point per second. getLastRoute reads back the newest point by descending
 * _id, and deleteNotIn prunes rides that are no longer listed.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.telletec.taxion.model.Waypoint;
import br.com.telletec.taxion.ui.AppContextHolder;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RouteDao extends DatabaseManager {

	public RouteDao() {
		super(AppContextHolder.getContext());
	}

	/**
	 * Returns the new row id, or -1 in four cases: latitude is exactly 0, the point is already
	 * stored, parseInt throws because the label is not an integer, or the insert fails.
	 */
	public long insertRoute(Waypoint waypoint) {
		try {

			if ((waypoint.getLatitude() != 0)
					&& !existsRoute(waypoint.getLabel(), waypoint.getTime())) {
				ContentValues values = new ContentValues();
				values.put("corridaId", Integer.parseInt(waypoint.getLabel()));
				values.put("date", TaxionUtils.formatDate(waypoint.getTime(),
						"dd/MM/yyyy HH:mm:ss"));
				values.put("lat", String.valueOf(waypoint.getLatitude()));
				values.put("lng", String.valueOf(waypoint.getLongitude()));
				values.put("status", waypoint.getNote());
				open();
				long id = database.insert("Route", null, values);
				close();
				return id;
			}
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Returns the most recently inserted point of the ride, limited to one status when getState is
	 * not null. Returns null when nothing matches or any exception occurs, in which case the
	 * message is printed. Runs without calling open, and with LIMIT 1 the loop sets the fields at
	 * most once.
	 */
	public Waypoint getLastRoute(String corridaId, String getState) {
		Waypoint waypoint = null;
		try {

			Cursor cursor = null;

			if (getState == null) {
				cursor = database.query("Route", new String[] { "corridaId",
						"date", "lat", "lng", "status" },
						"corridaId=?", new String[] { corridaId }, null, null, "_id DESC",
						"1");
			} else {
				cursor = database.query("Route", new String[] { "corridaId",
						"date", "lat", "lng", "status" }, "corridaId=? AND status=?",
						new String[] { corridaId, getState }, null,
						null, "_id DESC", "1");
			}

			if (cursor.getCount() > 0) {
				waypoint = new Waypoint();
				if (cursor.moveToFirst()) {
					do {
						waypoint.setLabel(String.valueOf(cursor.getInt(cursor
								.getColumnIndex("corridaId"))));
						waypoint.setTime(TaxionUtils.parseDate(
								cursor.getString(cursor.getColumnIndex("date")),
								"dd/MM/yyyy HH:mm:ss"));
						waypoint.setLatitude(Double.parseDouble(cursor
								.getString(cursor.getColumnIndex("lat"))));
						waypoint.setLongitude(Double.parseDouble(cursor
								.getString(cursor.getColumnIndex("lng"))));
						waypoint.setNote(cursor.getString(cursor
								.getColumnIndex("status")));
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		return waypoint;
	}

	public boolean deleteAll() {
		open();
		int idExcluido = database.delete("Route", null, null);
		close();
		if (idExcluido > 0)
			return true;
		else
			return false;
	}

	/**
	 * Deletes points of rides missing from the comma-separated ids; " 10, 11" binds "10" and "11"
	 * into "NOT IN (?,?)". With null ids the clause becomes "NOT IN (NULL)", which SQL never
	 * evaluates as true, so nothing is deleted and false is returned.
	 */
	public boolean deleteNotIn(String ids) {
		open();
		String[] args = splitIds(ids);
		int idExcluido = database.delete("Route",
				"corridaId NOT IN (" + (ids == null ? "NULL" : placeholders(args.length)) + ")", args);
		close();
		if (idExcluido > 0)
			return true;
		else
			return false;
	}

	/**
	 * Compares the date as formatted text, so two times within the same second count as the same
	 * point.
	 */
	public boolean existsRoute(String rideId, Date date) {
		open();
		Cursor cursor = database.query(
				"Route",
				new String[] { "corridaId" },
				"corridaId=? and date=?",
				new String[] { rideId,
						TaxionUtils.formatDate(date, "dd/MM/yyyy HH:mm:ss") },
				null, null, null);
		int count = cursor.getCount();
		cursor.close();
		close();
		return count > 0;
	}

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

	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}
}
