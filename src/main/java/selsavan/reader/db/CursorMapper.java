/*
 * Converts the cursor's current row into one object of type T.
 */
package selsavan.reader.db;

import android.database.Cursor;

interface CursorMapper<T> {

    public T mapRow(Cursor cursor);

}
