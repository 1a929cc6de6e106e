// Stands in for the ORMAN mapper's Criterion (a small replacement written from the app's calls).
package org.orman.sql;

import java.util.List;

/**
 * A WHERE condition: SQL text with ? placeholders and their values in order.
 */
public class Criterion {

    private final String sql;

    private final List<Object> args;

    Criterion(String sql, List<Object> args) {
        this.sql = sql;
        this.args = args;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getArgs() {
        return args;
    }
}
