/*
 * Turns one value of type T into an SQL statement string.
 */
package selsavan.reader.db;

interface SqlBuilder<T> {

    public String toSql(T t);

}
