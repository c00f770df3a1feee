/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric does
 * not have. It keeps contacts and their phone numbers in an in-memory SQLite database and answers the
 * two queries that MainActivity makes after the contact picker: a contact's URI and Phone.CONTENT_URI,
 * where the app's selection runs as the SQL where clause. Tests add contacts through insert.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.toString().startsWith(Contacts.CONTENT_URI + "/")) {
			// Ignores the projection and always returns these three columns, unlike the real
			// contacts provider, which returns only the columns asked for.
			return db.rawQuery("SELECT _id, display_name, EXISTS (SELECT 1 FROM phones WHERE contact_id = contacts._id)"
					+ " AS has_phone_number FROM contacts WHERE _id = ?", new String[] { uri.getLastPathSegment() });
		}
		if (uri.equals(Phone.CONTENT_URI)) {
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder == null ? "_id" : sortOrder);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.equals(Contacts.CONTENT_URI)) {
			return ContentUris.withAppendedId(uri, db.insertOrThrow("contacts", null, values));
		}
		if (uri.equals(Phone.CONTENT_URI)) {
			return ContentUris.withAppendedId(uri, db.insertOrThrow("phones", null, values));
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
