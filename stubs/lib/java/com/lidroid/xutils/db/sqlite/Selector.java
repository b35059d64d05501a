/* Stand-in for xUtils 2 (not served anywhere): a query on one entity's table. */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    final Class<?> entity;
    final StringBuilder where = new StringBuilder();
    final List<String> args = new ArrayList<String>();

    private Selector(Class<?> entity) {
        this.entity = entity;
    }

    public static Selector from(Class<?> entity) {
        return new Selector(entity);
    }

    /** Adds "column op ?" (joined with AND); op is one of =, !=, <, <=, >, >=, like. */
    public Selector where(String column, String op, Object value) {
        // Only plain column names and these comparisons are accepted; xUtils's Selector also takes
        // in and between.
        if (!column.matches("\\w+") || !op.matches("=|!=|<>|<|<=|>|>=|like")) {
            throw new IllegalArgumentException(column + " " + op);
        }
        where.append(where.length() == 0 ? "" : " AND ").append(column).append(' ').append(op).append(" ?");
        args.add(String.valueOf(value));
        return this;
    }

    public Class<?> getEntityType() {
        return entity;
    }

    public String getWhere() {
        return where.length() == 0 ? null : where.toString();
    }

    public String[] getArgs() {
        return args.toArray(new String[0]);
    }
}
