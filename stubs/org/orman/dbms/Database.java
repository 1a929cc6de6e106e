// Stands in for the ORMAN mapper's Database (a small replacement written from the app's calls).
package org.orman.dbms;

/**
 * An open database connection the mapper runs its statements on.
 */
public interface Database {

    QueryExecutionContainer getExecuter();

    void closeConnection();
}
