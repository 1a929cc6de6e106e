// Stands in for the ORMAN mapper's LoadingPolicy enum (a small replacement written from the app's calls).
package org.orman.mapper;

/**
 * EAGER: a referenced entity is fetched together with the row that refers to it.
 */
public enum LoadingPolicy {
    EAGER
}
