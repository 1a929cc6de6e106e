// Stands in for the ORMAN mapper's Model (a small replacement written from the app's calls).
package org.orman.mapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.orman.dbms.QueryExecutionContainer;
import org.orman.dbms.ResultList;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.sql.C;
import org.orman.sql.Query;

/**
 * Base of the mapped entities: fetches rows into entity objects and inserts them. A @ManyToOne
 * field is stored as the referenced entity's primary key and loaded eagerly on fetch. Keeps no
 * state of its own.
 */
public class Model<E> {

    /** Every row as an entity; empty when no row matches. */
    public static <E> List<E> fetchQuery(Query query, Class<E> type) {
        return toEntities(executer().executeForResultList(query), type, Integer.MAX_VALUE);
    }

    /** The first row as an entity, or null. */
    public static <E> E fetchSingle(Query query, Class<E> type) {
        List<E> list = toEntities(executer().executeForResultList(query), type, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first column of the first row as text, or null when there is no row. */
    public static Object fetchSingleValue(Query query) {
        ResultList list = executer().executeForResultList(query);
        if (list.getRowCount() == 0) {
            return null;
        }
        return list.getResultRow(0).getColumn(list.getColumnNames()[0]);
    }

    /** Runs an UPDATE or DELETE. */
    public static void execute(Query query) {
        executer().executeOnly(query);
    }

    /** Inserts this entity; an auto-increment primary key is left to the database and written back. */
    public void insert() {
        Class<?> type = getClass();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        Field auto = null;
        try {
            for (Field f : MappingSession.columns(type)) {
                if (MappingSession.isAutoIncrement(f)) {
                    auto = f;
                    continue;
                }
                Object value = f.get(this);
                if (value != null && f.isAnnotationPresent(ManyToOne.class)) {
                    value = MappingSession.primaryKey(f.getType()).get(value);
                }
                names.append(names.length() > 0 ? ", " : "").append(f.getName());
                marks.append(marks.length() > 0 ? ", " : "").append('?');
                args.add(value);
            }
            String table = MappingSession.tableName(type);
            String sql = args.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES"
                    : "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
            long id = executer().executeForInsertId(new Query(sql, args.toArray(), type));
            if (auto != null) {
                auto.set(this, auto.getType() == long.class ? (Object) id : (Object) (int) id);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static QueryExecutionContainer executer() {
        return MappingSession.getDatabase().getExecuter();
    }

    private static <E> List<E> toEntities(ResultList list, Class<E> type, int max) {
        List<E> result = new ArrayList<E>();
        Map<String, Field> fields = new HashMap<String, Field>();
        for (Field f : MappingSession.columns(type)) {
            fields.put(f.getName().toLowerCase(), f);
        }
        String[] names = list.getColumnNames();
        // referenced entities fetched in this call, by class and key
        Map<String, Object> loaded = new HashMap<String, Object>();
        try {
            for (int r = 0; r < list.getRowCount() && r < max; r++) {
                ResultList.ResultRow row = list.getResultRow(r);
                E e = type.getConstructor().newInstance();
                for (String name : names) {
                    Field f = fields.get(name.toLowerCase());
                    String v = (String) row.getColumn(name);
                    if (f != null && v != null) {
                        f.set(e, value(f, v, loaded));
                    }
                }
                result.add(e);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        return result;
    }

    // Text from ResultList back to the field's type; a reference is fetched by its key.
    private static Object value(Field f, String v, Map<String, Object> loaded) {
        Class<?> t = f.getType();
        if (f.isAnnotationPresent(ManyToOne.class)) {
            String key = t.getName() + ":" + v;
            if (!loaded.containsKey(key)) {
                Field pk = MappingSession.primaryKey(t);
                loaded.put(key, fetchSingle(ModelQuery.select().from(t)
                        .where(C.eq(pk.getName(), Long.valueOf(v))).getQuery(), t));
            }
            return loaded.get(key);
        } else if (t == int.class) {
            return Integer.valueOf(v);
        } else if (t == long.class) {
            return Long.valueOf(v);
        } else if (t == double.class) {
            return Double.valueOf(v);
        } else if (t == float.class) {
            return Float.valueOf(v);
        } else if (t == boolean.class) {
            return Boolean.valueOf(v);
        }
        return v;
    }
}
