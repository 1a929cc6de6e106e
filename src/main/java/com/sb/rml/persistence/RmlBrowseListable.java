package com.sb.rml.persistence;

/**
 * Interface to support rendering of browse lists.
 */
public interface RmlBrowseListable {
    /**
     * Row id used to tell list entries apart.
     */
    int getId();

    /**
     * Epoch milliseconds used to order and label entries.
     */
    long getTime();
}
