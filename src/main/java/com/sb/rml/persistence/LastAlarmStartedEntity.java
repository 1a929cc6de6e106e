/*
 * Keeps a single row holding the time the repeating alarm was last started, read and updated by
 * AlarmService.
 */
package com.sb.rml.persistence;

import java.io.Serializable;

import org.orman.mapper.Model;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class LastAlarmStartedEntity extends Model<LastAlarmStartedEntity> implements Serializable {

    private static final long serialVersionUID = 1587684114843589563L;

    /**
     * Not auto-incremented, so a new entity inserts with the default id.
     */
    @PrimaryKey
    @Index
    public int id;

    public long time;

}
