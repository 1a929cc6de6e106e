/*
 * Caches reverse-geocoded address data for a coordinate, keyed by a text form of the longitude and
 * latitude rounded to five decimals. setLonlat fills both the key and the raw coordinates, so
 * lookups for nearby fixes that round to the same value hit the same row. copyFrom fills the
 * address fields from an Android Address, and copy2Le copies the cached coordinates and address
 * onto a LocationEntity. This lets a location reuse an address without a new geocoder query.
 */
package com.sb.rml.persistence;

import android.location.Address;

import com.sb.rml.utils.StringUtils;

import java.io.Serializable;

import org.orman.mapper.Model;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class AddressCacheEntity extends Model<AddressCacheEntity> implements Serializable {

    private static final long serialVersionUID = -1788413541709505083L;

    /**
     * Marked transient and static, so it is neither a column nor serialized state; it only joins
     * the two parts of the key.
     */
    private static final transient String SEPARATOR = ":";

    @PrimaryKey(autoIncrement = true)
    @Index
    public int id;

    /**
     * Lookup key built by longlat2key; indexed because the cache is searched by it.
     */
    @Index
    public String lonlat;

    public double longitude;

    public double latitude;

    public String addr0;

    public String addr1;

    public String addr2;

    public String adminarea;

    public String featurename;

    /**
     * Sets the key and the raw coordinates together so they cannot disagree; assigning lonlat
     * directly would skip that.
     */
    public void setLonlat(double longitude, double latitude) {
        this.lonlat = longlat2key(longitude, latitude);
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Rounds each value to five decimals, so 8.123456 and 47.98765 give "8.12346:47.98765".
     * String.format uses the default locale, so the decimal mark may be a comma.
     */
    public static String longlat2key(double longitude, double latitude) {
        return String.format("%.5f%s%.5f", longitude, SEPARATOR, latitude);
    }

    /**
     * Copies only coordinates and address fields; the target's id, time, accuracy and provider
     * stay untouched.
     */
    public void copy2Le(LocationEntity loc) {
        loc.longitude = this.longitude;
        loc.latitude = this.latitude;
        loc.addr0 = this.addr0;
        loc.addr1 = this.addr1;
        loc.addr2 = this.addr2;
        loc.adminarea = this.adminarea;
        loc.featurename = this.featurename;
    }

    public void copyFrom(Address address) {
        this.addr0 = StringUtils.saveTrim(address.getAddressLine(0));
        this.addr1 = StringUtils.saveTrim(address.getAddressLine(1));
        this.addr2 = StringUtils.saveTrim(address.getCountryCode());
        this.adminarea = StringUtils.saveTrim(address.getAdminArea());
        // The feature name is stored as returned, without trimming.
        this.featurename = address.getFeatureName();
    }

    @Override
    public String toString() {
        return "[ id=" + id
                + ", latitude=" + latitude
                + ", longitude=" + longitude
                + ", addr0=" + addr0
                + ", addr1=" + addr1
                + ", addr2=" + addr2
                + ", adminarea=" + adminarea
                + ", featurename=" + featurename
        + " ]";
    }

}
