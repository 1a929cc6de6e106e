/*
 * Holds a version string and a time in one row keyed by a non-generated id.
 */
package com.sb.rml.persistence;

import java.io.Serializable;

import org.orman.mapper.Model;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class LastVersionEntity extends Model<LastVersionEntity> implements Serializable {

    private static final long serialVersionUID = 1587684114843589563L;

    @PrimaryKey
    @Index
    public int id;

    /**
     * Stored as text, so comparisons on it are string comparisons.
     */
    public String version;

    public long time;

}
