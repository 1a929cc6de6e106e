// Stands in for the ORMAN mapper's ModelQuery (a small replacement written from the app's calls).
package org.orman.mapper;

import java.util.ArrayList;
import java.util.List;

import org.orman.sql.Criterion;
import org.orman.sql.Query;

/**
 * Builds a SELECT, UPDATE or DELETE on one entity's table; the builder methods may come in any
 * order. Column names are bare field names; values become bind arguments. Without where(), an
 * UPDATE or DELETE touches every row.
 */
public class ModelQuery {

    private final String kind;

    private Class<?> type;

    private Criterion where;

    private final List<String> orders = new ArrayList<String>();

    private int limit = -1;

    private final List<String> selected = new ArrayList<String>();

    private final List<String> setColumns = new ArrayList<String>();

    private final List<Object> setValues = new ArrayList<Object>();

    private ModelQuery(String kind) {
        this.kind = kind;
    }

    public static ModelQuery select() {
        return new ModelQuery("SELECT");
    }

    public static ModelQuery update() {
        return new ModelQuery("UPDATE");
    }

    public static ModelQuery delete() {
        return new ModelQuery("DELETE");
    }

    public ModelQuery from(Class<?> type) {
        this.type = type;
        return this;
    }

    public ModelQuery where(Criterion criterion) {
        this.where = criterion;
        return this;
    }

    /** "Class.field" ascending, "-Class.field" descending. */
    public ModelQuery orderBy(String order) {
        boolean desc = order.startsWith("-");
        String column = order.substring(order.lastIndexOf('.') + 1);
        if (desc && column.startsWith("-")) {
            column = column.substring(1);
        }
        orders.add(column + (desc ? " DESC" : " ASC"));
        return this;
    }

    public ModelQuery limit(int limit) {
        this.limit = limit;
        return this;
    }

    public ModelQuery selectColumn(Class<?> type, String column) {
        selected.add(column);
        return this;
    }

    /** The column is the bare field name of the table in from(), whatever class is passed. */
    public ModelQuery set(Class<?> type, String column, Object value) {
        setColumns.add(column);
        setValues.add(value);
        return this;
    }

    public Query getQuery() {
        if (type == null) {
            throw new IllegalStateException("query without from()");
        }
        String table = MappingSession.tableName(type);
        StringBuilder sb = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        if (kind.equals("SELECT")) {
            sb.append("SELECT ").append(selected.isEmpty() ? "*" : join(selected)).append(" FROM ").append(table);
        } else if (kind.equals("UPDATE")) {
            if (setColumns.isEmpty()) {
                throw new IllegalStateException("update without set()");
            }
            sb.append("UPDATE ").append(table).append(" SET ");
            for (int i = 0; i < setColumns.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(setColumns.get(i)).append(" = ?");
            }
            args.addAll(setValues);
        } else {
            sb.append("DELETE FROM ").append(table);
        }
        if (where != null) {
            sb.append(" WHERE ").append(where.getSql());
            args.addAll(where.getArgs());
        }
        if (kind.equals("SELECT")) {
            if (!orders.isEmpty()) {
                sb.append(" ORDER BY ").append(join(orders));
            }
            if (limit >= 0) {
                sb.append(" LIMIT ?");
                args.add(limit);
            }
        }
        return new Query(sb.toString(), args.toArray(), type);
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(sb.length() > 0 ? ", " : "").append(p);
        }
        return sb.toString();
    }
}
