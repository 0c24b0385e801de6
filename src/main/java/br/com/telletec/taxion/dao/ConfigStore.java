/*
 * Stores the app's configuration in the Config table: the iv, the language, the last location and
 * the favourites sync date. Each method opens the database, runs one operation and closes it
 * again. The updates have no where clause, so they change every row. saveConfig deletes all rows
 * before inserting, which keeps the table to one row when writes go through it. loadConfig reads
 * that row into a Device, and when the table is empty it creates a first row and reads again.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.Device;
import br.com.telletec.taxion.ui.AppContextHolder;
import br.com.telletec.taxion.util.TaxionUtils;

import java.util.Date;

public class ConfigStore extends DatabaseManager {

	public ConfigStore(Context context) {
		super(context);
	} // ConfigStore()
	
	public long saveConfig(String iv, int language) {
		// Clearing first keeps the table to a single row. The returned value is the new row id, or
		// -1 when the insert fails.
		clearConfig();
		
		ContentValues values = new ContentValues();
		values.put("iv", iv);
		values.put("language", language);
		
		open();		
		long id = database.insert("Config", null, values);		
		close();
		
		return id;		
	} // saveConfig()
	
	public boolean clearConfig() {		
		open();		
		// A null where clause deletes every row; the result is true when at least one row was
		// removed.
		boolean result = database.delete("Config", null, null) > 0;		
		close();
		
		return result;	
	} // clearConfig()
	
	public boolean updateLocation(double latitude, double longitude) {		
		ContentValues values = new ContentValues();
		values.put("lat", latitude);
		values.put("lng", longitude);
		
		open();		
		// Returns true when at least one row changed. On an empty table nothing is stored and the
		// result is false, so a row must exist first, as loadConfig ensures.
		boolean result = database.update("Config", values, null, null) > 0;		
		close();
		
		return result;	
	} // updateLocation()
	
	public boolean updateLanguage(int language) {		
		ContentValues values = new ContentValues();
		values.put("language", language);
		
		open();		
		boolean result = database.update("Config", values, null, null) > 0;		
		close();
		
		return result;	
	} // updateLanguage()
	
	public boolean updateSyncDate(Date date) {		
		ContentValues values = new ContentValues();
		// The date is stored as text in the pattern dd/MM/yyyy HH:mm:ss; loadConfig parses it with
		// the same pattern, so both must change together.
		values.put("dateSyncFavorite", TaxionUtils.formatDate(date, "dd/MM/yyyy HH:mm:ss"));
		
		open();		
		boolean result = database.update("Config", values, null, null) > 0;		
		close();
		
		return result;	
	} // updateSyncDate()
	
	public Device loadConfig() {
		Device obj = new Device();
		
		open();	
		
		Cursor cursor = database.query("Config", new String[] { "iv", "lat", "lng", "dateSyncFavorite",
																												"language" }, 
				null, null, null, null, null);
		
		// Se existir pelo menos um registro na tabela.
		if(cursor.getCount() > 0) {
			// Move para o primeiro registro.
			if (cursor.moveToFirst()) {
				// Para cada registro.
				do {
					// Each row overwrites the same fields, so if there were several rows the last
					// one would win.
					obj.setName(cursor.getString(cursor.getColumnIndex("iv")));
					// Commas are replaced by dots before parsing, so a stored "-23,55" reads as
					// -23.55, and a null column gives 0.
					obj.setLatitude(cursor.getString(cursor.getColumnIndex("lat")) == null ? 0 : 
													Double.parseDouble(cursor.getString(cursor.getColumnIndex("lat")).toString().replaceAll(",", ".")));
					obj.setLongitude(cursor.getString(cursor.getColumnIndex("lng")) == null ? 0 : 
													Double.parseDouble(cursor.getString(cursor.getColumnIndex("lng")).toString().replaceAll(",", ".")));
					obj.setLastUpdate(TaxionUtils.parseDate(cursor.getString(cursor.getColumnIndex("dateSyncFavorite")), 
																									"dd/MM/yyyy HH:mm:ss"));
					// language is stored as the ordinal of Device.Language, so reordering the enum
					// constants changes what stored values mean. An out-of-range value throws
					// ArrayIndexOutOfBoundsException.
					obj.setLanguage(Device.Language.values()[cursor.getInt(cursor.getColumnIndex("language"))]);
				} while(cursor.moveToNext());
			} // if			
		} else {
			// Sem registro: cria a configuração inicial e recarrega. The iv keys the stored user's
			// cipher, so it is random and fills the 24 key bytes.
			String iv = java.util.UUID.randomUUID().toString().replace("-", "");
			int language = 0;
			
			try {
				// The locale language code, such as "pt", must match a constant name exactly.
				// Otherwise valueOf throws, the catch ignores it, and language stays 0, the first
				// constant.
				language = Device.Language.valueOf(AppContextHolder.getContext().getResources().getConfiguration().locale.
																				getLanguage()).ordinal();
			} catch (Exception e) {
			} // catch
			
			saveConfig(iv, language);
			
			obj.setName(iv);
			// Reloads from the row just inserted, replacing the object filled above with a fully
			// populated Device.
			obj = loadConfig();
		} // else
		
		cursor.close();
		close();

		return obj;
	} // loadConfig()

} // ConfigStore
