/*
 * Declares the two ShareKey operations: inserting one QubeShare and reading all rows as a Cursor.
 */
package net.garrafen.qube.database;

import android.database.Cursor;

public interface ShareDao {

    void insert(QubeShare shareKey);

    Cursor getAll();
}
