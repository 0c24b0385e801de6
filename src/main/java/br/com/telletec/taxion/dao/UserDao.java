/*
 * Holds the user record in the local "User" table. Name, email, password, cellphone and Facebook
 * id are encrypted with the given TripleDesCipher on write and decrypted on read, while photo and
 * registerGCM are stored as they are. saveUser clears the table before inserting. The update
 * methods have no WHERE clause, so they change every row in the table.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.User;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.TripleDesCipher;

public class UserDao extends DatabaseManager {

	private TripleDesCipher crypto;

	public UserDao(Context context, TripleDesCipher crypto) {
		super(context);
		this.crypto = crypto;
	}

	/**
	 * Returns null when the table is empty; with several rows, the loop leaves the last one read.
	 */
	public User getUser() {
		open();
		Cursor cursor = database.query("User", new String[] { "name", "email",
				"password", "cellphone", "fbid", "photo", "registerGCM" },
				null, null, null, null, null);
		User user = null;
		if (cursor.moveToFirst()) {
			do {
				user = new User();
				user.setName(crypto.decrypt(cursor.getString(cursor.getColumnIndex("name"))));
				user.setEmail(crypto.decrypt(cursor.getString(cursor.getColumnIndex("email"))));
				user.setPassword(crypto.decrypt(cursor.getString(cursor.getColumnIndex("password"))));
				user.setCellphone(crypto.decrypt(cursor.getString(cursor.getColumnIndex("cellphone"))));
				user.setFacebookId(crypto.decrypt(cursor.getString(cursor.getColumnIndex("fbid"))));
				user.setPhoto(cursor.getBlob(cursor.getColumnIndex("photo")));
				user.setDeviceToken(cursor.getString(cursor.getColumnIndex("registerGCM")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		close();
		return user;
	}

	/**
	 * When the app settings hold an account, its photo and device token replace those on the
	 * passed user before the row is written. deleteAll(true) runs its own open and release before
	 * the insert below. Returns true when the insert did not return -1.
	 */
	public boolean saveUser(User user) {
		open();
		if (App.getSettings() != null && App.getSettings().getAccount() != null) {
			user.setPhoto(App.getSettings().getAccount().getPhoto());
			user.setDeviceToken(App.getSettings().getAccount().getDeviceToken());
		}
		byte[] image = user.getPhoto();
		deleteAll(true);
		ContentValues values = new ContentValues();
		values.put("name", crypto.encrypt(user.getName()));
		values.put("email", crypto.encrypt(user.getEmail()));
		values.put("password", crypto.encrypt(user.getPassword()));
		values.put("cellphone", crypto.encrypt(user.getCellphone()));
		values.put("fbid", crypto.encrypt(user.getFacebookId()));
		values.put("photo", image);
		values.put("registerGCM", user.getDeviceToken());
		long insert = database.insert("User", null, values);
		close();		
		return insert != -1;
	}

	public boolean updateRegisterGcm(String registerGcm) {
		open();
		ContentValues values = new ContentValues();
		values.put("registerGCM", registerGcm);
		int count = database.update("User", values, null, null);
		close();
		return count > 0;
	}

	public boolean updateNameAndCellphone(String name, String cellphone) {
		open();
		ContentValues values = new ContentValues();
		values.put("name", crypto.encrypt(name));
		values.put("cellphone", crypto.encrypt(cellphone));
		int count = database.update("User", values, null, null);
		close();
		return count > 0;
	}

	/**
	 * Removes every user row and ends with release(commit). Returns true if any row was removed.
	 */
	public boolean deleteAll(boolean commit) {
		open();
		long idExcluido = database.delete("User", null, null);
		release(commit);
		return idExcluido > 0;
	}

	public boolean updatePhoto(byte[] b) {
		open();
		ContentValues values = new ContentValues();
		values.put("photo", b);
		int count = database.update("User", values, null, null);
		close();
		return count > 0;
	}
}
