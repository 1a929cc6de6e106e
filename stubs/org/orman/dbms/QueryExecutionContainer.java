// Stands in for the ORMAN mapper's QueryExecutionContainer (a small replacement written from the app's calls).
package org.orman.dbms;

import org.orman.sql.Query;

/**
 * Runs built queries; failures surface as unchecked exceptions.
 */
public interface QueryExecutionContainer {

    /** Runs a SELECT; never null, empty when no row matches. */
    ResultList executeForResultList(Query query);

    /** Runs an UPDATE, DELETE or schema statement and returns the number of changed rows. */
    int executeOnly(Query query);

    /** Runs an INSERT and returns the new row id. */
    long executeForInsertId(Query query);
}
