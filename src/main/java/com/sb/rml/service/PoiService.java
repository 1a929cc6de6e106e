package com.sb.rml.service;

import android.content.Context;
import android.location.Location;

import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.persistence.PoiEntity;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Progressor;

import java.util.List;

import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.sql.C;

/**
 * manages points of interest: circles (centre and radius 'area' in metres) that name the stored
 * locations inside them
 */
public class PoiService extends ServiceSupport {

    private static final String TAG = PoiService.class.getName();

    // metres per degree of latitude, rounded down so the search box is never too small
    private static final double METERS_PER_DEGREE = 110000.0;

    public PoiService(Context ctx) {
        super(ctx);
    }

    /**
     * finds the stored poi whose circle contains the location; the nearest one if several do
     *
     * @param loc
     * @return the poi or null
     */
    public PoiEntity findPoi(LocationEntity loc) {
        // 0/0 means "no position"
        if (loc == null || (loc.latitude == 0 && loc.longitude == 0)) {
            // So a poi centred exactly at 0/0 never matches.
            return null;
        }
        // Every stored poi is read and checked, once per call.
        List<PoiEntity> pois = Model.fetchQuery(ModelQuery.select().from(PoiEntity.class)
                .getQuery(), PoiEntity.class);
        PoiEntity result = null;
        float best = Float.MAX_VALUE;
        for (PoiEntity poi : pois) {
            float d = distance(poi, loc);
            // The edge of the circle counts as inside. On equal distance the first poi fetched
            // wins.
            if (d <= poi.area && d < best) {
                best = d;
                result = poi;
            }
        }
        Ln.d(TAG, "findPoi(): " + result);
        return result;
    }

    /**
     * links the stored location with the given id to the poi with the given id
     *
     * @param locationId
     * @param poiId
     */
    public void updatePoiOnDb(int locationId, int poiId) {
        Ln.d(TAG, "updatePoiOnDb() loc id='" + locationId + "' poi id='" + poiId + "'");
        // Sets the column directly. Neither id is checked to exist.
        Model.execute(ModelQuery
                .update()
                .from(LocationEntity.class)
                .set(LocationEntity.class, "poi", poiId)
                .where(C.eq("id", locationId))
                .getQuery());
    }

    /**
     * stores the poi and assigns it to the stored locations inside its circle
     *
     * @param poi
     * @param progress may be null
     */
    public void addPoi(PoiEntity poi, Progressor progress) {
        if (poi == null) {
            return;
        }
        Ln.d(TAG, "addPoi(): " + poi);
        if (progress != null) {
            // One step for the insert. The rest is added once the box size is known.
            progress.add2Max(1);
        }
        // poi.id is used in the updates below, so the row is inserted first.
        poi.insert();
        if (progress != null) {
            progress.incrementProgressBy(1);
        }

        // Only the box around the circle is read; the exact distance is checked below.
        double dLat = poi.area / METERS_PER_DEGREE;
        double cos = Math.cos(Math.toRadians(poi.latitude));
        // A degree of longitude shrinks with cos(latitude). At 60° cos is 0.5, so dLon doubles.
        // Near the poles (cos ≤ 0.01) all longitudes are read.
        double dLon = cos > 0.01 ? dLat / cos : 180;
        List<LocationEntity> les = Model.fetchQuery(ModelQuery.select().from(LocationEntity.class)
                .where(C.and(
                        C.geq("latitude", poi.latitude - dLat),
                        C.leq("latitude", poi.latitude + dLat),
                        C.geq("longitude", poi.longitude - dLon),
                        C.leq("longitude", poi.longitude + dLon)))
                .getQuery(), LocationEntity.class);

        if (progress != null) {
            progress.add2Max(les.size());
        }
        int count = 0;
        for (LocationEntity le : les) {
            // Cell rows get no poi, as in LocationService.writeToDB.
            if (!le.celllist && distance(poi, le) <= poi.area) {
                // One update query per matching location.
                updatePoiOnDb(le.id, poi.id);
                count++;
            }
            if (progress != null) {
                progress.incrementProgressBy(1);
            }
        }
        Ln.d(TAG, "assigned " + count + " locations to poi id='" + poi.id + "'");
        changed();
    }

    /**
     * removes the poi and unassigns its locations. A null poi does nothing.
     *
     * @param poi
     * @param progress may be null
     */
    public void deletePoi(PoiEntity poi, Progressor progress) {
        if (poi == null) {
            return;
        }
        Ln.d(TAG, "deletePoi(): " + poi);
        if (progress != null) {
            progress.add2Max(2);
        }
        // Locations are unassigned before the poi row goes, so none points to a removed poi in
        // between. Progress counts one step per query.
        Model.execute(ModelQuery
                .update()
                .from(LocationEntity.class)
                .set(LocationEntity.class, "poi", null)
                .where(C.eq("poi", poi.id))
                .getQuery());
        if (progress != null) {
            progress.incrementProgressBy(1);
        }
        Model.execute(ModelQuery.delete().from(PoiEntity.class)
                .where(C.eq("id", poi.id)).getQuery());
        if (progress != null) {
            progress.incrementProgressBy(1);
        }
        changed();
    }

    /**
     * cached lists and statistics carry the pois of their locations, so they are dropped
     */
    private void changed() {
        // The cached lists and statistics still hold the old pois, so they are cleared after every
        // change.
        ServiceProvider provider = ServiceProvider.getInstance(ctx);
        provider.statisticService.clear();
        provider.locationService.clear();
    }

    /**
     * distance in metres from the centre of the poi to the location
     */
    private float distance(PoiEntity poi, LocationEntity le) {
        float[] r = new float[1];
        // Metres on the WGS84 ellipsoid, returned in r[0].
        Location.distanceBetween(poi.latitude, poi.longitude, le.latitude, le.longitude, r);
        return r[0];
    }
}
