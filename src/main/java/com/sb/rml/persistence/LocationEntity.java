/*
 * Represents one recorded location fix: timestamp, position, movement values, provider, cell key
 * and the address filled from geocoding. An optional POI is linked and loaded eagerly with the
 * row. The two copyFrom overloads differ in whether the id is copied: from another LocationEntity
 * it is, from an ArchiveEntity it is not, so a restored row gets a fresh generated id. getId and
 * getTime expose the row to browse lists.
 */
package com.sb.rml.persistence;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import org.orman.mapper.LoadingPolicy;
import org.orman.mapper.Model;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class LocationEntity extends Model<LocationEntity> implements Serializable, RmlBrowseListable {

    private static final long serialVersionUID = -4898172860433448783L;

    @PrimaryKey(autoIncrement = true)
    @Index
    public int id;

    @Index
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

    /**
     * Cell key in the same cid:lac form that GsmCellEntity builds.
     */
    public String cidlac;

    /**
     * Indexed so rows can be selected by this flag.
     */
    @Index
    public boolean celllist;

    /**
     * Eager loading fetches the linked POI whenever a location is loaded.
     */
    @ManyToOne(load = LoadingPolicy.EAGER)
    public PoiEntity poi;

    /**
     * Copies the id too, so the copy refers to the same row; the POI link is not copied and stays
     * as it was on this object.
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

    /**
     * Leaves id untouched: on a new object it keeps its default, and insert then assigns a
     * generated id instead of the archive id. The POI link is not restored.
     */
    public void copyFrom(ArchiveEntity loc) {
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

    /**
     * The time appears twice, formatted by device locale and as raw milliseconds.
     */
    @Override
    public String toString() {
        DateFormat df = DateFormat.getDateTimeInstance();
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

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public int getId() {
        return id;
    }
}
