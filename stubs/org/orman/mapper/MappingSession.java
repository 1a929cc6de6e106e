// Stands in for the ORMAN mapper's MappingSession (a small replacement written from the app's calls).
package org.orman.mapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.orman.dbms.Database;
import org.orman.dbms.QueryExecutionContainer;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.Query;

/**
 * Holds the registered entities and the database. start() creates missing tables and indexes and
 * leaves existing ones and their rows alone, so it may run again after a new registerDatabase.
 * Table: the simple class name in lower snake case; columns: the public instance fields that are
 * not transient, named after the field.
 */
public class MappingSession {

    private static final Set<Class<?>> entities = new LinkedHashSet<Class<?>>();

    private static final Map<Class<?>, List<Field>> columns = new ConcurrentHashMap<Class<?>, List<Field>>();

    private static volatile Database database;

    public static synchronized void registerEntity(Class<?> type) {
        if (!type.isAnnotationPresent(Entity.class)) {
            throw new IllegalArgumentException(type.getName() + " is not an @Entity");
        }
        entities.add(type);
    }

    public static synchronized void registerDatabase(Database db) {
        database = db;
    }

    public static synchronized void start() {
        QueryExecutionContainer ex = getDatabase().getExecuter();
        for (Class<?> type : entities) {
            String table = tableName(type);
            StringBuilder sb = new StringBuilder();
            List<String> indexed = new ArrayList<String>();
            for (Field f : columns(type)) {
                sb.append(sb.length() > 0 ? ", " : "").append(f.getName()).append(' ');
                if (isAutoIncrement(f)) {
                    sb.append("INTEGER PRIMARY KEY AUTOINCREMENT");
                } else {
                    sb.append(sqlType(f));
                    if (f.isAnnotationPresent(Index.class)) {
                        indexed.add(f.getName());
                    }
                }
            }
            ex.executeOnly(new Query("CREATE TABLE IF NOT EXISTS " + table + " (" + sb + ")", null, null));
            for (String column : indexed) {
                ex.executeOnly(new Query("CREATE INDEX IF NOT EXISTS " + table + "_" + column
                        + " ON " + table + " (" + column + ")", null, null));
            }
        }
    }

    static Database getDatabase() {
        Database db = database;
        if (db == null) {
            throw new IllegalStateException("no database registered");
        }
        return db;
    }

    /** LocationEntity gives location_entity. */
    static String tableName(Class<?> type) {
        String name = type.getSimpleName();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (Character.isUpperCase(ch) && i > 0) {
                sb.append('_');
            }
            sb.append(Character.toLowerCase(ch));
        }
        return sb.toString();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> result = columns.get(type);
        if (result == null) {
            List<Class<?>> chain = new ArrayList<Class<?>>();
            for (Class<?> c = type; c != Model.class && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            result = new ArrayList<Field>();
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m)) {
                        result.add(f);
                    }
                }
            }
            columns.put(type, result);
        }
        return result;
    }

    static Field primaryKey(Class<?> type) {
        for (Field f : columns(type)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no @PrimaryKey");
    }

    static boolean isAutoIncrement(Field f) {
        PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
        return pk != null && pk.autoIncrement();
    }

    private static String sqlType(Field f) {
        Class<?> t = f.getType();
        if (t == int.class || t == long.class || t == boolean.class || f.isAnnotationPresent(ManyToOne.class)) {
            return "INTEGER";
        } else if (t == double.class || t == float.class) {
            return "REAL";
        } else if (t == String.class) {
            return "TEXT";
        }
        throw new IllegalArgumentException("unmapped type of " + f);
    }
}
