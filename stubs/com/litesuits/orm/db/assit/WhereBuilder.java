/*
 * Stand-in for LiteOrm's WhereBuilder (see com.litesuits.orm.LiteOrm): a where clause with "?"
 * placeholders over the table of one class, and the values bound to them.
 */
package com.litesuits.orm.db.assit;

import com.litesuits.orm.db.DataBase;

public class WhereBuilder {
    private final Class<?> claxx;
    private String where;
    private String[] whereArgs;

    public WhereBuilder(Class<?> claxx) {
        this.claxx = claxx;
    }

    public WhereBuilder where(String where, Object... whereArgs) {
        this.where = where;
        this.whereArgs = new String[whereArgs == null ? 0 : whereArgs.length];
        for (int i = 0; i < this.whereArgs.length; i++) {
            this.whereArgs[i] = DataBase.toArg(whereArgs[i]);
        }
        return this;
    }

    public Class<?> getTableClass() {
        return claxx;
    }

    public String getWhere() {
        return where;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }
}
