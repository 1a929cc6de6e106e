/*
 * Records a GSM cell position with its cell id and area code, plus a combined text key built by
 * setCidlac for indexed lookup of one cell.
 */
package com.sb.rml.persistence;

import java.io.Serializable;

import org.orman.mapper.Model;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class GsmCellEntity extends Model<GsmCellEntity> implements Serializable {

    private static final long serialVersionUID = 4271823152089195384L;

    private static final transient String SEPARATOR = ":";

    @PrimaryKey(autoIncrement = true)
    @Index
    public int id;

    @Index
    public long time;

    @Index
    public String cidlac;

    public int cid;

    public int lac;

    public double longitude;

    public double latitude;

    /**
     * Builds the key as cid, colon, lac, so cid 1234 and lac 56 give "1234:56", and stores the
     * parts.
     */
    public void setCidlac(int cid, int lac) {
        this.cidlac = cid + SEPARATOR + lac;
        this.cid = cid;
        this.lac = lac;
    }

}
