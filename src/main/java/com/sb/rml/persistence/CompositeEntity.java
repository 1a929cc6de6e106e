/*
 * Stores aggregated travel data, a distance and a list of countries, for one period whose
 * granularity is given by type. Rows are read by GraphsService filtered on time range, type and
 * positive distance, and the class also serves browse lists through RmlBrowseListable.
 */
package com.sb.rml.persistence;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import org.orman.mapper.Model;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class CompositeEntity extends Model<CompositeEntity> implements Serializable, RmlBrowseListable {

    private static final long serialVersionUID = 4016011372753936989L;

    /**
     * Values for the type column; transient static so they are not mapped as columns.
     */
    public static final transient int TYPE_DAY = 0;

    public static final transient int TYPE_MONTH = 1;

    public static final transient int TYPE_YEAR = 2;

    @PrimaryKey(autoIncrement = true)
    @Index
    public int id;

    /**
     * Indexed because graph queries filter and sort by time.
     */
    @Index
    public long time;

    @Index
    public int type; // 0 -> day, 1 -> month, 2 -> year

    /**
     * Indexed because queries select only rows with distance greater than zero.
     */
    @Index
    public double distance;

    public String countries;

    @Override
    public String toString() {
        DateFormat df = DateFormat.getDateTimeInstance();
        return "CompositeEntity [id=" + id + ", time=" + df.format(new Date(time))
        		+ ", time=" + time
        		+ ", type=" + type
        		+ ", distance=" + distance
        		+ ", countries=" + countries
        		+ "]";
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public int getId() {
        return id;
    }

}
