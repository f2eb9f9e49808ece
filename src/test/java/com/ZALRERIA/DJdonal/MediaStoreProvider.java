/*
 * A minimal provider that keeps only the last inserted values: insert returns the given uri with
 * id 7 appended, and getType answers with that row's MIME type. Queries return null, and update
 * and delete report no rows changed.
 */
package com.ZALRERIA.DJdonal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The media store as an app targeting SDK 28 sees it: it takes the DATA column, which
 * Robolectric's own media provider refuses. It keeps the last row.
 */
class MediaStoreProvider extends ContentProvider {
    ContentValues row;
    Uri rowUri;

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        row = values;
        // The id is fixed, so every insert into a table uri returns the same row uri.
        rowUri = ContentUris.withAppendedId(uri, 7);
        return rowUri;
    }

    @Override
    public String getType(Uri uri) {
        // Answers from the last inserted row whatever uri is asked, so an insert must come first.
        return row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
