/*
 * Holds an archived copy of a recorded location fix with the same columns as LocationEntity.
 * copyFrom takes every field, id included, so an archive row keeps the id of the location it came
 * from. ArchiveService.restore reads these rows back in id order to rebuild the location table.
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
public class ArchiveEntity extends Model<ArchiveEntity> implements Serializable {

    private static final long serialVersionUID = 6277341431840044210L;

    /**
     * Not auto-incremented: the value comes from the copied LocationEntity, so archive ids mirror
     * location ids and a second copy of the same location reuses its id.
     */
    @PrimaryKey
    @Index
    public int id;

    public long time;

    public double altitude;

    public double longitude;

    public double latitude;

    public float accuracy;

    public float speed;

    public float bearing;

    public String addr0;

    public String addr1;

    public String addr2;

    public String adminarea;

    public String featurename;

    public String provider;

    public String cidlac;

    public boolean celllist;

    /**
     * Copies all fields including id; the POI link of the location is not carried over, so
     * archived rows hold no POI reference.
     */
    public void copyFrom(LocationEntity loc) {
        this.id = loc.id;
        this.time = loc.time;
        this.altitude = loc.altitude;
        this.longitude = loc.longitude;
        this.latitude = loc.latitude;
        this.accuracy = loc.accuracy;
        this.speed = loc.speed;
        this.bearing = loc.bearing;
        this.addr0 = loc.addr0;
        this.addr1 = loc.addr1;
        this.addr2 = loc.addr2;
        this.adminarea = loc.adminarea;
        this.featurename = loc.featurename;
        this.provider = loc.provider;
        this.cidlac = loc.cidlac;
        this.celllist = loc.celllist;
    }

    @Override
    public String toString() {
        DateFormat df = DateFormat.getDateTimeInstance();
        // The time is printed twice, once formatted in the device locale and once as raw
        // milliseconds.
        return "ArchiveEntity [id=" + id + ", time=" + df.format(new Date(time))
        		+ ", time=" + time
        		+ ", altitude=" + altitude
        		+ ", longitude=" + longitude
        		+ ", latitude=" + latitude
        		+ ", accuracy=" + accuracy
        		+ ", speed=" + speed
        		+ ", bearing=" + bearing
        		+ ", addr0=" + addr0
        		+ ", addr1=" + addr1
        		+ ", addr2=" + addr2
        		+ ", adminarea=" + adminarea
        		+ ", featurename=" + featurename
        		+ ", provider=" + provider
        		+ ", cidlac=" + cidlac
        		+ ", celllist=" + celllist
        		+ "]";
    }
}
