/*
 * Gives subclasses a read-write SQLite database that starts as a copy of a bundled asset.
 * openDatabase looks for a file named by getAssetName in the app's database directory. When none
 * exists, it streams the asset of the same name into place and stamps the database with
 * getVersion, then opens the file for the caller.
 */
package com.evvifen.enterprise.foundation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AssetSQLite.
 */
public abstract class AssetSQLiteHelper {

    private final Context context;

    public AssetSQLiteHelper(Context context) {
        this.context = context;
    }

    public abstract String getAssetName();
    public abstract int getVersion();

    protected SQLiteDatabase openDatabase() throws Exception {
        // The copy and the version stamp happen only while the file is missing, so a later change
        // to getVersion leaves an existing file untouched.
        File dbFile = context.getDatabasePath(getAssetName());
        if (!dbFile.exists()) {
            try {
                copyAssetToFile(dbFile);
                SQLiteDatabase database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                database.setVersion(getVersion());
            } catch (IOException e) {
                // On an IOException the partly copied file is removed so that the next open copies
                // the asset again, and the exception is passed on.
                e.printStackTrace();
                dbFile.delete();
                throw e;
            }
        }
        // Every call opens a new connection, which the caller must close.
        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private void copyAssetToFile(File file) throws IOException {
        InputStream inputStream = context.getAssets().open(getAssetName());
        OutputStream outputStream = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int length;
        // Copies in 8 KB chunks until read reports no more bytes.
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
