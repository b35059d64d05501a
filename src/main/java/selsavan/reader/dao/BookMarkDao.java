/*
 * Binds the generic CRUD wrapper to bookmark rows, whose primary key is a String.
 */
package selsavan.reader.dao;

import com.j256.ormlite.dao.Dao;

import selsavan.reader.entity.BookMarkEntity;

//书签信息类

public class BookMarkDao extends BaseDao<BookMarkEntity, String> {
    public BookMarkDao(Dao<BookMarkEntity, String> dao) {
        super(dao);
    }
}
