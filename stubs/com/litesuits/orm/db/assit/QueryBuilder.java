/*
 * Stand-in for LiteOrm's QueryBuilder (see com.litesuits.orm.LiteOrm): the rows of one class,
 * optionally where a column equals a value.
 */
package com.litesuits.orm.db.assit;

import com.litesuits.orm.db.DataBase;

public class QueryBuilder<T> {
    private final Class<T> claxx;
    private String where;
    private String[] whereArgs;

    public QueryBuilder(Class<T> claxx) {
        this.claxx = claxx;
    }

    public QueryBuilder<T> whereEquals(String column, Object value) {
        where = column + "=?";
        whereArgs = new String[]{DataBase.toArg(value)};
        return this;
    }

    public Class<T> getQueryClass() {
        return claxx;
    }

    public String getWhere() {
        return where;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }
}
