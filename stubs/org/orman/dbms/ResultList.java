// Stands in for the ORMAN mapper's ResultList (a small replacement written from the app's calls).
package org.orman.dbms;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a SELECT, each value held as its text (null for SQL NULL).
 */
public class ResultList {

    private final String[] columnNames;

    private final List<ResultRow> rows = new ArrayList<ResultRow>();

    public ResultList(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public void addRow(String[] values) {
        rows.add(new ResultRow(values));
    }

    public int getRowCount() {
        return rows.size();
    }

    public ResultRow getResultRow(int i) {
        return rows.get(i);
    }

    public class ResultRow {

        private final String[] values;

        ResultRow(String[] values) {
            this.values = values;
        }

        /** The value of the named column as text, or null; an unknown column name is an error. */
        public Object getColumn(String columnName) {
            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i].equalsIgnoreCase(columnName)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("no column " + columnName);
        }
    }
}
