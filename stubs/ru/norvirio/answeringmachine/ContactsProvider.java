package ru.norvirio.answeringmachine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts (ContactsContract.AUTHORITY), which Robolectric does not have.
 * It answers PhoneLookup by number with the display name and _id of the contacts added through
 * add(); no contact has a photo, so photo queries come back empty.
 */
public class ContactsProvider extends ContentProvider {
    private static final List<String[]> contacts = new ArrayList<>();

    /** Registers the provider under the contacts authority with no contacts. */
    public static void install() {
        contacts.clear();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    public static void add(String number, String name) {
        contacts.add(new String[]{number, name});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!uri.getPath().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.getPath())) {
            return cursor;
        }
        String number = uri.getLastPathSegment();
        for (int id = 1; id <= contacts.size(); id++) {
            String[] contact = contacts.get(id - 1);
            if (!contact[0].equals(number)) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = ContactsContract.PhoneLookup._ID.equals(projection[i]) ? (Object) id : contact[1];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
