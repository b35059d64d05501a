/*
 * Binds the generic CRUD wrapper to book rows, whose primary key is a String.
 */
package selsavan.reader.dao;

import com.j256.ormlite.dao.Dao;

import selsavan.reader.entity.BookEntity;

/**
 * 书籍信息类；
 */
public class BookDao extends BaseDao<BookEntity, String> {
    public BookDao(Dao<BookEntity, String> dao){
        super(dao);
    }
}
