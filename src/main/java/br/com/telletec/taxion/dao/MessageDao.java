package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.telletec.taxion.model.Schedule;
import br.com.telletec.taxion.model.TimeSlot;
import br.com.telletec.taxion.ui.AppContextHolder;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageDao extends DatabaseManager {

	public MessageDao() {
		super(AppContextHolder.getContext());
	}

	public boolean hasMessage(long messageId) {
		open();
		Cursor cursor = database.query("Message", new String[] { "corridaId" },
				"messageId=" + messageId, null, null, null, null, "1");
		int count = cursor.getCount();
		cursor.close();
		close();
		return count > 0;
	}

	public boolean saveMessages(Schedule schedule) {
		boolean inseriu = false;
		try {
			for (TimeSlot message : schedule.getSlots()) {
				open();
				if (!hasMessage(message.getStartTime())) {
					ContentValues values = new ContentValues();
					values.put("messageId", message.getStartTime());
					values.put("corridaId", message.getEndTime());
					values.put("message", message.getLabel());
					values.put("date", TaxionUtils.formatDate(message.getDate(),
							"dd/MM/yyyy HH:mm:ss"));
					values.put("origin", message.getCount());
					values.put("read", 0);
					database.insert("Message", null, values);
					inseriu = true;
				}
				close();
			}
		} catch (Exception ex) {
			
		}
		return inseriu;
	}

	public boolean deleteNotIn(String ids) {
		open();
		String[] args = splitIds(ids);
		int idExcluido = database.delete("Message",
				"corridaId NOT IN (" + (ids == null ? "NULL" : placeholders(args.length)) + ")", args);
		close();
		if (idExcluido > 0)
			return true;
		else
			return false;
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

	public Schedule getMessagesByRide(String rideId) {
		Cursor cursor = database
				.query("Message", new String[] { "messageId", "corridaId",
						"message", "date", "origin" }, "corridaId=?",
						new String[] { rideId }, null, null, null);
		if (cursor.getCount() > 0) {
			Schedule chat = new Schedule();
			if (cursor.moveToFirst()) {
				do {
					TimeSlot message = new TimeSlot();
					message.setStartTime((long) cursor.getInt(cursor
							.getColumnIndex("messageId")));
					message.setEndTime(cursor.getInt(cursor
							.getColumnIndex("corridaId")));
					message.setLabel(cursor.getString(cursor
							.getColumnIndex("message")));
					message.setDate(TaxionUtils.parseDate(
							cursor.getString(cursor.getColumnIndex("date")),
							"dd/MM/yyyy HH:mm:ss"));
					message.setCount(cursor.getInt(cursor
							.getColumnIndex("origin")));
					chat.setTimestamp(message.getStartTime());
					chat.getSlots().add(message);
				} while (cursor.moveToNext());
			}
			cursor.close();
			return chat;
		}
		cursor.close();
		return null;
	}

	public long getLastMessageId(String rideId) {
		open();
		long id = 0;
		Cursor cursor = database
				.query("Message", new String[] { "messageId", "corridaId",
						"message", "date", "origin" }, "corridaId=?",
						new String[] { rideId }, null, null, "messageId DESC", "1");
		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					id = cursor.getInt(cursor.getColumnIndex("messageId"));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		close();
		return id;
	}
	
	public int countUnread(String rideId){
		open();
		
		Cursor cursor = database.query("Message", new String[] { "messageId" }, "corridaId = ? AND read = 0 AND (origin = 2 OR origin = 3)",
						new String[] { rideId }, null, null, "messageId DESC");
		int total = cursor.getCount();
		cursor.close();
		
		close();
		
		return total;
	}
	
	public boolean markAsRead(String rideId){
		boolean updated;
		open();
		
		ContentValues values = new ContentValues();
		values.put("read", 1);
		
		long result = database.update("Message", values,  "corridaId = ?", new String[] { rideId });
		updated = result > 0;
		
		close();
		
		return updated;
	}

}
