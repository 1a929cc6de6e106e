package com.sb.rml.persistence;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import org.orman.mapper.Model;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * A user-marked place with text and coordinates.
 */
@Entity
public class PoiEntity extends Model<PoiEntity> implements Serializable {

    private static final long serialVersionUID = 214668081919408142L;

    @PrimaryKey(autoIncrement = true)
    public int id;

    @Index
    public long time;

    public String text;

    public double altitude;

    public double longitude;

    public double latitude;

    /**
     * Size around the point; the unit is set by the callers.
     */
    public float area;

    @Override
    public String toString() {
        DateFormat df = DateFormat.getDateTimeInstance();
        return "[ id=" + id
        		+ ", time=" + df.format(new Date(time))
                + ", latitude=" + latitude
                + ", longitude=" + longitude
                + ", text=" + text
        + " ]";
    }

}
