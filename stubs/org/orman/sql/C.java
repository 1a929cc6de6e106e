// Stands in for the ORMAN mapper's C criteria factory (a small replacement written from the app's calls).
package org.orman.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Conditions on bare column names. Values are bound as parameters: booleans as 1/0, and a null
 * value matches nothing (column = NULL is never true).
 */
public class C {

    public static Criterion and(Criterion... criteria) {
        StringBuilder sb = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Criterion c : criteria) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append('(').append(c.getSql()).append(')');
            args.addAll(c.getArgs());
        }
        return new Criterion(sb.toString(), args);
    }

    public static Criterion eq(String column, Object value) {
        return compare(column, "=", value);
    }

    public static Criterion geq(String column, Object value) {
        return compare(column, ">=", value);
    }

    public static Criterion leq(String column, Object value) {
        return compare(column, "<=", value);
    }

    public static Criterion lt(String column, Object value) {
        return compare(column, "<", value);
    }

    public static Criterion gt(String column, Object value) {
        return compare(column, ">", value);
    }

    private static Criterion compare(String column, String op, Object value) {
        return new Criterion(column + " " + op + " ?", Collections.singletonList(value));
    }
}
