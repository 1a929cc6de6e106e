// Stands in for the ORMAN mapper's Query (a small replacement written from the app's calls).
package org.orman.sql;

import java.util.Arrays;

/**
 * A built SQL statement, its bind arguments (in placeholder order) and the entity class it is
 * about (null for schema statements).
 */
public class Query {

    private final String sql;

    private final Object[] args;

    private final Class<?> type;

    public Query(String sql, Object[] args, Class<?> type) {
        this.sql = sql;
        this.args = args;
        this.type = type;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getArgs() {
        return args;
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public String toString() {
        return sql + " " + Arrays.toString(args);
    }
}
