/*
 * Records platform positions and cell-tower fixes as location rows. A new fix that matches the
 * previous fix of the same kind, by coordinates or by address, is merged instead of stored, and
 * every write that gets that far is also copied to the archive table. Reads go through fetchData,
 * which filters by accuracy, time window and the cell-only preference. prepareData then fills in
 * addresses from the in-memory map, the address table or the reverse geocoder, drops merged,
 * POI-sharing and address-less entries, and keeps the result newest first in items until clear()
 * runs. Day, month and year composites hold the distance and countries for each period.
 * writeComposite builds them from the bottom up, and deletions remove the affected composites and
 * set the rebuild flag again. Browse lists combine today's raw locations with those composites,
 * and loc2kmz exports the prepared list as a zipped KML file.
 */
package com.sb.rml.service;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Environment;

import com.sb.rml.R;
import com.sb.rml.RmlPreferencesActivity;
import com.sb.rml.gps.CellTowerLocation;
import com.sb.rml.persistence.AddressCacheEntity;
import com.sb.rml.persistence.ArchiveEntity;
import com.sb.rml.persistence.CompositeEntity;
import com.sb.rml.persistence.GsmCellEntity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.persistence.PoiEntity;
import com.sb.rml.persistence.RmlBrowseListable;
import com.sb.rml.utils.Compress;
import com.sb.rml.utils.KMLFormatter;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.Progressor;
import com.sb.rml.utils.RmlDbUtil;
import com.sb.rml.utils.StatisticBean;
import com.sb.rml.utils.StringUtils;
import com.sb.rml.utils.TabUtils;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.orman.dbms.Database;
import org.orman.dbms.QueryExecutionContainer;
import org.orman.dbms.ResultList;
import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.sql.C;
import org.orman.sql.Query;

/**
 * serves location info to other services and caches data in app context
 */
public class LocationService extends ServiceSupport {

    private static final String TAG = LocationService.class.getName();

    /**
     * Asset files packed next to the KML in loc2kmz; each is stored under its path with the "kml/"
     * prefix removed, so "kml/icon/c" becomes "icon/c" inside the archive.
     */
    private static String[] ASSET_PATHS = {"kml/logo.png", "kml/icon/c", "kml/icon/beg", "kml/icon/p",
            "kml/icon/end", "kml/icon/t", "kml/icon/unite", "kml/icon/v", "kml/icon/speed"};

    /**
     * Passed as the asc flag of fetchData: true orders by LocationEntity.time ascending, false
     * descending.
     */
    private static final boolean ASC = true;

    /**
     * Prepared locations, newest first, as last built by prepareData(long, long, Progressor); null
     * marks them stale, which hasChanged reports and clear() sets. While non-null, prepareData
     * returns this list as is, whatever range it is asked for.
     */
    private List<LocationEntity> items = null;

    /**
     * Maps a location id to the next location shown after it, or to null when there is none;
     * filled by fetchNext and prepareData. Every access synchronizes on the map itself rather than
     * on the service.
     */
    private Map<Integer, LocationEntity> nextCache = new HashMap<Integer, LocationEntity>();

    /**
     * Maps a coordinate key from AddressCacheEntity.longlat2key to the address found for it.
     * addAddress also stores null when neither the address table nor the geocoder had an address,
     * so that key is not looked up again while this object lives. clear() does not empty this map.
     */
    private Map<String, AddressCacheEntity> addressCache = new HashMap<String, AddressCacheEntity>();

    // check for days to create composite
    private boolean rewriteComposites = true;

    public LocationService(Context ctx) {
        super(ctx);
    }

    /**
     * clears data from cache
     */
    public void clear() {
        // Nulling items makes hasChanged() true, so the next prepareData(long, long, Progressor)
        // refetches from the database; the statistic service cache is cleared separately by the
        // callers.
        this.items = null;
        // nextCache has its own lock, shared with fetchNext and prepareData, so clearing it needs
        // no instance lock.
        synchronized (nextCache) {
            nextCache.clear();
        }
    }

    /**
     * indicates that positionales were added/deleted in the db
     *
     * @return true if positons were changed since the last call to fetch...
     */
    public boolean hasChanged() {
        // True before the first prepareData run and after every clear(). writeToDB calls clear()
        // only when it stores a new row, and deleteComposite and deleteLocation call it as well;
        // merged writes leave the cached list in place.
        return items == null;
    }

    /**
     * converts the location to LocationEntity and stores it to db and/or cache.
     * Introduces location merging mechanism.
     *
     * @param loc
     */
    public void writeLocation(Location loc, boolean asLocation) {
        // Utilities.loc2loc converts the platform Location into an entity before the shared
        // writeToDB path, and the instance lock serialises this with the other writers and list
        // builders.
        synchronized (this) {
            LocationEntity le = Utilities.loc2loc(loc);
            writeToDB(le, asLocation);
        }
    }

    /**
     * writes location to db and/or cache.
     * Introduces location merging mechanism.
     *
     * @param loc
     */
    public void writeLocation(LocationEntity loc, boolean asLocation) {
        synchronized (this) {
            writeToDB(loc, asLocation);
        }
    }

    /**
     * writes a gsm celllocation to db, if it not yet resolved in cidlac db
     *
     * @param gce
     * @param le
     */
    public void writeGsmCell(GsmCellEntity gce, LocationEntity le, boolean asLocation) {
        synchronized (this) {
            // lookupCidlac runs first so that le carries coordinates from the cell table, when
            // they are known, before writeToDB compares it with the previous location.
            // writeLocation then takes the same instance lock again, which Java allows because
            // monitors are reentrant.
            lookupCidlac(gce, le);
            writeLocation(le, asLocation);
        }
    }

    /**
     * finds info about what is blocking location lookup
     *
     * @param le
     * @return
     */
    public String addressState(LocationEntity le) {
        Ln.d("addressState()");
        // Looks up the cell row by le.cidlac, the same key lookupCidlac uses.
        GsmCellEntity g = Model.fetchSingle(ModelQuery.select().from(GsmCellEntity.class)
                .where(C.eq("cidlac", le.cidlac)).getQuery(), GsmCellEntity.class);
        // No cell row for this cidlac means no lookup has been recorded yet.
        if (g == null) {
            return StringUtils.lu(ctx, R.string.unresolved);
        } else {
            // After a failed decode, lookupCidlac stores now plus one minute in time. A time still
            // in the future therefore marks a cell whose last decode failed and is waiting for its
            // retry; a past time gives the plain unresolved text.
            if (System.currentTimeMillis() < g.time) {
                return StringUtils.lu(ctx, R.string.unresolved_error);
            } else {
                return StringUtils.lu(ctx, R.string.unresolved);
            }
        }
    }

    /**
     * decodes a cidlac over online service and sets the long/lat to le
     *
     * @param gce
     * @param le
     */
    private void lookupCidlac(GsmCellEntity gce, LocationEntity le) {
        // Resolves le's coordinates from the cell table, decoding the cell online when needed, and
        // writes them to le's own row when they are non-zero.
        Ln.d(TAG, "lookupCidlac()");

        // The row is found by le.cidlac; gce only matters when no row exists yet.
        GsmCellEntity g = Model.fetchSingle(ModelQuery.select().from(GsmCellEntity.class)
                .where(C.eq("cidlac", le.cidlac)).getQuery(), GsmCellEntity.class);
        if (g == null) {
            Ln.d(TAG, "GsmCellEntity not found");
            // Without a row and without a gce, le is left unchanged and nothing is written;
            // addAddress calls it this way.
            if (gce == null) {
                return;
            } else {
                // gce becomes the row for this cell, so later calls find it instead of inserting
                // again.
                gce.insert();
                g = gce;
            }
        }

        Ln.d(TAG, "has long/lat?");
        // Coordinates of exactly 0 on both axes stand for "not resolved" throughout this service.
        if (g.longitude == 0 && g.latitude == 0) {
            Ln.d(TAG, "no!");

            // A decode is tried only with a network and once the stored time has passed; a row
            // whose time lies in the future waits until then.
            if (Utilities.isNetworkAvailable(ctx)
                    && System.currentTimeMillis() > g.time) {
                // decodeCidlac is expected to fill g's longitude and latitude; the check below
                // reads them back to see whether it did.
                CellTowerLocation.decodeCidlac(g);

                if (g.longitude == 0 && g.latitude == 0) {
                    // retry in one minute
                    long time = System.currentTimeMillis() + 60000L;
                    // Example: a decode failing at 12:00:00 stores 12:01:00, so calls before then
                    // skip the decode and addressState reports unresolved_error.
                    Ln.d(TAG, "no long/lat, will retry at " + TimeUtils.time2DateTime(ctx, time));
                    Model.execute(ModelQuery
                            .update()
                            .from(GsmCellEntity.class)
                            .set(LocationEntity.class, "time", time)
                            .where(C.eq("cidlac", le.cidlac))
                            .getQuery());
                } else {
                    Ln.d(TAG, "setting long/lat on db for " + le.cidlac);
                    // On success the row gets the coordinates and the current time, so later calls
                    // take the "yes" branch without needing a network.
                    Model.execute(ModelQuery
                            .update()
                            .from(GsmCellEntity.class)
                            .set(LocationEntity.class, "longitude", g.longitude)
                            .set(LocationEntity.class, "latitude", g.latitude)
                            .set(LocationEntity.class, "time", System.currentTimeMillis())
                            .where(C.eq("cidlac", le.cidlac))
                            .getQuery());
                }
            }
        } else {
            Ln.d(TAG, "yes!");
        }
        // le receives g's coordinates even when they are still 0/0; updateLongLat then writes them
        // to le's row only if they are non-zero.
        le.longitude = g.longitude;
        le.latitude = g.latitude;

        updateLongLat(le.id, le.longitude, le.latitude);
    }

    /**
     * updates le on db. adds long/lat
     *
     * @param id
     * @param longitude
     * @param latitude
     */
    private void updateLongLat(int id, double longitude, double latitude) {
        // Skipping 0/0 keeps an unresolved lookup from overwriting the stored coordinates of the
        // row with that id.
        if (longitude != 0 || latitude != 0) {
            Ln.d(TAG, "updateLongLat on db");
            Model.execute(ModelQuery
                    .update()
                    .from(LocationEntity.class)
                    .set(LocationEntity.class, "longitude", longitude)
                    .set(LocationEntity.class, "latitude", latitude)
                    .where(C.eq("id", id))
                    .getQuery());
        }
    }

    /**
     * Stores loc as a new row unless it merges with the previous row of the same kind, then
     * archives it either way.
     */
    private void writeToDB(LocationEntity loc, boolean asLocation) {
        Ln.d(TAG, "writeToDB(): " + loc);
        try {
            synchronized (this) {
                // The cell flag is !asLocation, so a position is compared only with the previous
                // position row and a cell fix only with the previous cell row. When a previous row
                // exists, the merge check also fills loc's address.
                if (!isMergeable(loc, !asLocation)) {
                    // A new row changes the data behind the statistics, the prepared list and the
                    // next links, so those caches are dropped before the insert.
                    ServiceProvider.getInstance(ctx).statisticService.clear();
                    clear();
                    Ln.d(TAG, "storing to db: " + loc + " asloc: " + asLocation);
                    // Needed when no previous row existed, because isMergeable then returned
                    // before filling loc's address; when it did fill it, this call finds the key
                    // in addressCache.
                    addAddress(loc);
                    PoiEntity poi = null;
                    PoiService poiService = ServiceProvider.getInstance(ctx).poiService;
                    if (asLocation) {
                        // Only positions are matched against POIs; cell rows get celllist true and
                        // no POI.
                        poi = poiService.findPoi(loc);
                        loc.celllist = false;
                    } else {
                        loc.celllist = true;
                    }
                    loc.insert();
                    // The POI link needs the id that insert assigns, so it must come after the
                    // insert.
                    if (poi != null) {
                        poiService.updatePoiOnDb(loc.id, poi.id);
                    }
                }// else: not to be stored.

                // Reached for merged and stored locations alike. An exception earlier in the try
                // also skips this archive copy and is only logged.
                ArchiveEntity lae = new ArchiveEntity();
                lae.copyFrom(loc);
                lae.insert();
            }
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }


    /**
     * Creates the missing day, month and year composites, from the period of the oldest location
     * up to now.
     */
    public void writeComposite(Progressor progress) {
        Ln.d(TAG, "writeComposite()");

        // rewriteComposites starts true, is cleared at the end of a full run and is set again by
        // deleteCompositesOfLocationOnDay, so repeated calls do nothing until a deletion happens.
        if (!rewriteComposites) {
            Ln.d(TAG, "nope!");
            return;
        }

        synchronized (this) {

            // Limit 1 in ascending order returns the oldest location that passes the accuracy
            // filter and the current cell-only setting; its time anchors the first day, month and
            // year.
            List<LocationEntity> data = fetchData(1, LocationService.ASC);

            // With no data the method returns before clearing rewriteComposites, so the next call
            // tries again.
            if (data == null || data.size() == 0)
                return;
            LocationEntity le = data.get(0);
            // try creating seeds
            long from = TimeUtils.startingTimeOf(le.time, TimeUtils.TYPE_DAY, true);
            long to = TimeUtils.endingTimeOf(le.time, TimeUtils.TYPE_DAY, true);
            long till = System.currentTimeMillis();

            if (progress != null) {
                // iterations replays the same stepping as the loop below, so the progress maximum
                // grows by exactly the number of day windows handled.
                progress.add2Max(iterations(to, till, TimeUtils.TYPE_DAY));
            }

            Ln.d(TAG, "compositing days:");
            // Only periods that end before now are composited; today, the current month and the
            // current year get no composite here.
            while (to < till) {

                handleDayComposite(progress, from, to);

                // increment to till it fits.
                from = TimeUtils.startingTimeOf(to + 3600000L, TimeUtils.TYPE_DAY, true);
                to = TimeUtils.endingTimeOf(from, TimeUtils.TYPE_DAY, true);

                if (progress != null) {
                    progress.incrementProgressBy(1);
                }

            }

            // Months are summed from day composites and years from month composites, so the three
            // passes must run in this order.
            from = TimeUtils.startingTimeOf(le.time, TimeUtils.TYPE_MONTH, true);
            to = TimeUtils.endingTimeOf(le.time, TimeUtils.TYPE_MONTH, true);

            if (progress != null) {
                progress.add2Max(iterations(to, till, TimeUtils.TYPE_MONTH));
            }

            Ln.d(TAG, "compositing months:");
            while (to < till) {

                handleComposite(from, to, CompositeEntity.TYPE_MONTH, CompositeEntity.TYPE_DAY);

                // increment to till it fits.
                from = TimeUtils.startingTimeOf(to + 3600000L, TimeUtils.TYPE_MONTH, true);
                to = TimeUtils.endingTimeOf(from, TimeUtils.TYPE_MONTH, true);

                if (progress != null) {
                    progress.incrementProgressBy(1);
                }

            }

            from = TimeUtils.startingTimeOf(le.time, TimeUtils.TYPE_YEAR, true);
            to = TimeUtils.endingTimeOf(le.time, TimeUtils.TYPE_YEAR, true);

            if (progress != null) {
                progress.add2Max(iterations(to, till, TimeUtils.TYPE_YEAR));
            }

            Ln.d(TAG, "compositing years:");
            while (to < till) {

                handleComposite(from, to, CompositeEntity.TYPE_YEAR, CompositeEntity.TYPE_MONTH);

                // increment to till it fits.
                from = TimeUtils.startingTimeOf(to + 3600000L, TimeUtils.TYPE_YEAR, true);
                to = TimeUtils.endingTimeOf(from, TimeUtils.TYPE_YEAR, true);

                if (progress != null) {
                    progress.incrementProgressBy(1);
                }

            }
            // Reached only when all three passes ran, since the only early return comes before
            // them.
            rewriteComposites = false;
        }
    }

    /**
     * returns the number of iterations needed to go from 'to' to 'till' with the specified 'type'
     *
     * @param to
     * @param till
     * @param type
     */
    private int iterations(long to, long till, int type) {
        // Counts the windows the loops in writeComposite will visit. Example: if the first day
        // window ends three days ago, it counts 3 (that day, two days ago and yesterday) and stops
        // when the window end becomes the end of today, which lies after now.
        int i = 0;
        while (to < till) {
            i++;
            long from = TimeUtils.startingTimeOf(to + 3600000L, type, true);
            to = TimeUtils.endingTimeOf(from, type, true);
        }
        return i;
    }

    /**
     * Builds the composite of type that starts at from by summing the child composites of
     * childtype inside the period.
     */
    private void handleComposite(long from, long to, int type, int childtype) {
        CompositeEntity ce = Model.fetchSingle(ModelQuery.select()
                .from(CompositeEntity.class)
                .where(C.and(C.eq("time", from), C.eq("type", type)))
                .getQuery(), CompositeEntity.class);

        //clean up wrong composites. should only be there for months/years if day composites are wrong
        if (ce != null) {
            // An existing composite with non-zero distance is kept. One with zero distance is
            // deleted, together with every composite of its type in [from, to), and rebuilt below.
            if (ce.distance == 0) {
                Ln.d(TAG, "recreating composite. (something is fishy!)");
                Model.execute(ModelQuery
                        .delete()
                        .from(CompositeEntity.class)
                        .where(C.and(
                                C.eq("type", type),
                                C.geq("time", from),
                                C.lt("time", to)))
                        .getQuery());
            } else {
                return;
            }
        }

        // Children are matched by start time within [from, to], both ends inclusive, and by
        // childtype only.
        List<CompositeEntity> entries = Model.fetchQuery(ModelQuery.select().from(CompositeEntity.class)
                .where(C.and(
                        C.geq("time", from),
                        C.leq("time", to),
                        C.eq("type", childtype)))
                .getQuery(), CompositeEntity.class);

        double totalDist = 0;
        StringBuilder sb = new StringBuilder();
        for (CompositeEntity coe : entries) {
            totalDist += coe.distance;
            sb.append(coe.countries + " ");
        }
        // Countries are merged as a space-separated set. Children "X Y" and "Y" give "X Y Y ",
        // which splits into X, Y, Y and is deduplicated by the HashSet; the output order follows
        // HashSet iteration, not child order.
        String[] split = sb.toString().split(" ");
        Set<String> s = new HashSet<String>();
        for (int i = 0; i < split.length; i++) {
            s.add(split[i]);
        }

        String countries = "";
        for (String ctr : s) {
            countries += ctr + " ";
        }

        // The composite is inserted even when no children were found. Its distance is then zero,
        // so the branch above deletes and rebuilds it on every later run.
        CompositeEntity ce1 = new CompositeEntity();
        ce1.time = from;
        ce1.distance = totalDist;
        ce1.countries = countries.trim();
        ce1.type = type;
        ce1.insert();

        Ln.d(TAG, "" + ce1);
    }

    /**
     * composites one day
     */
    private void handleDayComposite(Progressor progressor, long from, long to) {
        // Builds the day composite for [from, to] from that day's locations when none exists yet.
        Ln.d("handleDayComposite(): " + TimeUtils.time2Date(ctx, from));

        StatisticService ss = ServiceProvider.getInstance(ctx).statisticService;
        // The statistic service is cleared before the calculation and again after it, so this day
        // neither starts from cached statistics nor leaves its own behind.
        ss.clear();

        CompositeEntity ce = Model.fetchSingle(ModelQuery.select().from(CompositeEntity.class).where
                (C.and(C.eq("time", from), C.eq("type", CompositeEntity.TYPE_DAY)))
                .getQuery(), CompositeEntity.class);

        // An existing day composite is kept whatever its distance.
        if (ce == null) {
            // With this four-argument overload the final false is the cells flag, not asc. It
            // fetches up to 300 non-cell locations in [from, to], oldest first, regardless of the
            // cell-only preference.
            List<LocationEntity> entries = fetchData(from, to, 300, false);

            // A day with no stored locations gets no composite, so later runs query it again.
            if (entries == null || entries.size() == 0) {
                return;
            }

            // Merged, POI-sharing and address-less entries are removed from this list only; their
            // database rows stay.
            prepareData(entries, true);

            CompositeEntity ce1 = new CompositeEntity();
            StatisticBean stats = ss.calculateStats(entries, progressor);

            Ln.d(TAG, "entries: " + entries.size());
            Ln.d(TAG, "stats  : " + stats);

            ce1.time = from;
            ce1.type = CompositeEntity.TYPE_DAY;
            ce1.distance = stats.getTotalDistance();
            // The countries are the keys of the per-country distance map, joined by spaces.
            Map<String, Float> map = stats.getCtryDist();
            Set<String> keySet = map.keySet();
            String res = "";
            for (String key : keySet) {
                res += key + " ";
            }
            ce1.countries = res.trim();
            ce1.insert();

            //release some memory
            ss.clear();

            Ln.d(TAG, "" + ce1);
        }
    }

    /**
     * checks if the new location is mergeable with the previously stored one
     *
     * @param newLoc
     * @return
     */
    private boolean isMergeable(LocationEntity newLoc, boolean cell) {
        // Compares newLoc with the newest earlier row whose celllist equals cell, filling the
        // addresses of both first.
        LocationEntity le = fetchPrevious(newLoc, cell);
        if (le == null) {
            // With no earlier location of this kind, the new one is always stored.
            return false;
        }
        // The previous row's address is filled in memory only when addr0 is null.
        if (le.addr0 == null) {
            addAddress(le);
        }
        addAddress(newLoc);
        return isMergeable(le, newLoc);
    }

    public boolean samePoi(LocationEntity loc1, LocationEntity loc2) {
        // A location without a POI never shares one.
        return loc1.poi != null && loc2.poi != null && loc1.poi.id == loc2.poi.id;
    }

    /**
     * Symmetric in its arguments: equal coordinates merge, and otherwise all three address lines
     * must match.
     */
    public boolean isMergeable(LocationEntity loc1, LocationEntity loc2) {
        boolean res = true;
        String s;
        // This uses exact double equality, so two fixes that differ in the last digit fall through
        // to the address test.
        if (loc1.latitude == loc2.latitude && loc1.longitude == loc2.longitude) {
            s = "equal lat/long";
            Ln.d(TAG, s);
        } else {
            // isEqual rejects null and "null", so locations without an address merge only on
            // identical coordinates.
            if (isEqual(loc1.addr0, loc2.addr0)
                    && isEqual(loc1.addr1, loc2.addr1)
                    && isEqual(loc1.addr2, loc2.addr2)) {
                s = "equal address: ";
                Ln.d(TAG, s + loc1);
                Ln.d(TAG, s + loc2);
            } else {
                res = false;
            }
        }
        return res;
    }

    private LocationEntity fetchPrevious(LocationEntity newLoc, boolean cell) {
        // Returns the newest row strictly older than newLoc.time with the given celllist flag; a
        // row with the same time does not count as previous, and no accuracy filter applies.
        return Model.fetchSingle(ModelQuery.select()
                .from(LocationEntity.class)
                .orderBy("-LocationEntity.time")
                .limit(1)
                .where(C.and(C.lt("time", newLoc.time), C.eq("celllist", cell)))
                .getQuery(), LocationEntity.class);
    }

    /**
     * returns the next location that is not mergeable with its predecessor and does not share
     * its poi. Only locations matching the cell-only flag are considered.
     *
     * @param loc
     * @return
     */
    public LocationEntity fetchNext(LocationEntity loc) {
        // Returns the first later location that neither merges with nor shares a POI with its
        // predecessor, computing it once per id.
        synchronized (nextCache) {
            LocationEntity le;
            // containsKey rather than a null check, because null is a valid cached answer meaning
            // "no next location".
            if (nextCache.containsKey(loc.id)) {
                le = nextCache.get(loc.id);
            } else {
                le = fetchNextRaw(loc);

                LocationEntity prev = loc;
                // Each candidate is compared with the one just skipped, not with loc. Example: for
                // loc L, c1 mergeable with L is skipped, c2 mergeable with c1 is skipped, and c3
                // matching neither is returned.
                while (le != null && skipable(prev, le)) {
                    prev = le;
                    le = fetchNextRaw(le);
                }
                // The result, null included, stays cached under loc.id until clear() runs.
                nextCache.put(loc.id, le);
            }
            return le;
        }
    }


    private LocationEntity fetchNextRaw(LocationEntity newLoc) {
        // Unlike fetchPrevious, the celllist value comes from the cell-only preference, not from
        // the given location; no accuracy filter applies.
        return Model.fetchSingle(ModelQuery.select()
                .from(LocationEntity.class)
                .orderBy("LocationEntity.time")
                .limit(1)
                .where(C.and(C.gt("time", newLoc.time), C.eq("celllist", RmlPreferencesActivity.isCellOnly(sp))))
                .getQuery(), LocationEntity.class);
    }

    private boolean skipable(LocationEntity prev, LocationEntity loc) {
        return isMergeable(loc, prev) || samePoi(loc, prev);
    }

    private boolean isEqual(String first, String second) {
        // The text "null" comes from resultList2dtoList, which turns null columns into that
        // string; both forms count as unknown and never compare as equal.
        if (first != null && second != null
                && !first.equals("null") && !second.equals("null")) {
            return first.equals(second);
        }
        return false;
    }

    /**
     * Deletes the locations of the period covered by ce and, for non-cell data, the composites of
     * each affected day.
     */
    public void deleteComposite(CompositeEntity ce, Progressor progress) {
        synchronized (this) {
            ServiceProvider.getInstance(ctx).statisticService.clear();
            clear();
            // The two-argument TimeUtils calls receive ce.type directly as the period type, giving
            // the bounds of the period the composite covers.
            long from = TimeUtils.startingTimeOf(ce.time, ce.type);
            long to = TimeUtils.endingTimeOf(ce.time, ce.type);

            Ln.d(TAG, "deleting from: '" + TimeUtils.time2DateTime(ctx, from) + "'");
            Ln.d(TAG, "           to: '" + TimeUtils.time2DateTime(ctx, to) + "'");

            boolean cells = RmlPreferencesActivity.isCellOnly(sp);

            // Composites are built only from non-cell locations, so they are dropped only when the
            // cell-only preference is off.
            if (!cells) {
                //delete the composites of the affected days first
                List<LocationEntity> les = fetchData(from, to, 100000);
                for (LocationEntity le : les) {
                    deleteCompositesOfLocationOnDay(le.time, progress);
                }
            }
            // Rows of the current kind with time in [from, to) are deleted, regardless of
            // accuracy.
            Model.execute(ModelQuery.delete().from(LocationEntity.class)
                    .where(C.and(C.eq("celllist", cells), C.geq("time",
                            from), C.lt("time", to)))
                    .getQuery());
            Ln.d(TAG, "deleted");

        }
    }

    public void deleteLocation(LocationEntity le, Progressor progress) {
        synchronized (this) {

            // One unit is reserved here for the composite step; deleteLocationOnly and
            // deleteCompositesOfLocationOnDay each add and consume their own, so the maximum and
            // the progress stay in step for both kinds of rows.
            if (progress != null && !le.celllist) {
                progress.add2Max(1);// deletelocations only deletes one :)
            }

            ServiceProvider.getInstance(ctx).statisticService.clear();
            clear();
            deleteLocationOnly(le, progress);
            // Cell rows never feed composites, so only position rows invalidate them.
            if (!le.celllist) {
                Ln.d(TAG, "deleted location: " + le);
                if (progress != null) {
                    progress.incrementProgressBy(1);
                }
                deleteCompositesOfLocationOnDay(le.time, progress);
            }

        }
    }

    /**
     * deletes a LocationEntity from storage
     *
     * @param le
     * @param progress
     */
    private void deleteLocationOnly(LocationEntity le, Progressor progress) {
        // Removes only the row with le's id. Callers clear the caches themselves; prepareData
        // calls this inside its loop without clearing.
        synchronized (this) {

            if (progress != null) {
                progress.add2Max(1);
            }

            int id = le.id;
            Ln.d(TAG, "deleting: loc id='" + id + "'");
            Model.execute(ModelQuery.delete().from(LocationEntity.class)
                    .where(C.eq("id", id)).getQuery());

            if (progress != null) {
                progress.incrementProgressBy(1);
            }
        }
    }

    /**
     * deletes the day, month and year composites containing the specified time.
     *
     * @param time
     * @param progress
     */
    private void deleteCompositesOfLocationOnDay(long time, Progressor progress) {
        Ln.d(TAG, "deleteCompositesOfLocation()");
        synchronized (this) {
            if (progress != null) {
                progress.add2Max(1);
            }

            // Each level deletes composites of its type within [start, end) of the period
            // containing time. For example, a location in some month removes that day's day
            // composite, that month's month composite and that year's year composite.
            long from = TimeUtils.startingTimeOf(time, TimeUtils.TYPE_DAY, true);
            long to = TimeUtils.endingTimeOf(time, TimeUtils.TYPE_DAY, true);
            Model.execute(ModelQuery
                    .delete().from(CompositeEntity.class).where(
                            C.and(C.eq("type", CompositeEntity.TYPE_DAY),
                                    C.geq("time", from), C.lt("time", to))).getQuery());

            from = TimeUtils.startingTimeOf(time, TimeUtils.TYPE_MONTH, true);
            to = TimeUtils.endingTimeOf(time, TimeUtils.TYPE_MONTH, true);
            Model.execute(ModelQuery.delete().from(CompositeEntity.class)
                    .where(C.and(C.eq("type", CompositeEntity.TYPE_MONTH),
                            C.geq("time", from), C.lt("time", to))).getQuery());

            from = TimeUtils.startingTimeOf(time, TimeUtils.TYPE_YEAR, true);
            to = TimeUtils.endingTimeOf(time, TimeUtils.TYPE_YEAR, true);
            Model.execute(ModelQuery.delete().from(CompositeEntity.class)
                    .where(C.and(C.eq("type", CompositeEntity.TYPE_YEAR),
                            C.geq("time", from), C.lt("time", to))).getQuery());

            if (progress != null) {
                progress.incrementProgressBy(1);
            }

            // writeComposite recreates what was deleted on its next call, because the handle
            // methods build only composites that are absent.
            rewriteComposites = true;
        }
    }

    /**
     * adds an address (to a specific location). it will set addresses in the LocationEntity. Will
     * add long/lat if cid is resolved.
     *
     * @param loc
     * @return
     */
    public AddressCacheEntity addAddress(LocationEntity loc) {
        // Fills loc's address fields from the cached or geocoded address for its coordinates and
        // returns that address, or null.
        AddressCacheEntity addr = null;

        Ln.d(TAG, "addAddress: " + loc);

        //lookup long/lat, if user did not wait
        if (loc.longitude == 0 && loc.latitude == 0 && loc.cidlac != null) {
            lookupCidlac(null, loc);
        }

        // Without coordinates nothing is looked up and null is returned, leaving loc's address
        // fields as they were.
        if (loc.longitude == 0 && loc.latitude == 0) {
            Ln.d(TAG, "has long/lat? -> no");
        } else {
            // The lookup order is the memory map, then the address table under the same key, then
            // the reverse geocoder. A geocoded address is inserted into the table so later
            // database lookups find it.
            String key = AddressCacheEntity.longlat2key(loc.longitude, loc.latitude);
            // first lookup address
            Ln.d(TAG, "adding address...");
            if (addressCache.containsKey(key)) {
                addr = addressCache.get(key);
            } else {
                addr = Model.fetchSingle(ModelQuery.select().from(AddressCacheEntity.class)
                        .limit(1)
                        .where(C.eq("lonlat", key))
                        .getQuery(), AddressCacheEntity.class);
                if (addr == null) {
                    Address address = Utilities.reverseGeocoder(ctx, loc);
                    if (address != null) {
                        addr = new AddressCacheEntity();
                        addr.setLonlat(loc.longitude, loc.latitude);
                        addr.copyFrom(address);
                        addr.insert();
                        Ln.d(TAG, "address cached on db");
                    }
                } else {
                    Ln.d(TAG, "using db-cached address");
                }
                // Stored even when addr is null, so a failed lookup is not repeated for this key.
                addressCache.put(key, addr);
            }

            // Only the in-memory loc gets the trimmed fields; persisting them is the job of
            // addAddressOnDb, which callers invoke separately.
            if (addr != null) {
                loc.addr0 = StringUtils.saveTrim(addr.addr0);
                loc.addr1 = StringUtils.saveTrim(addr.addr1);
                loc.addr2 = StringUtils.saveTrim(addr.addr2);

                loc.adminarea = StringUtils.saveTrim(addr.adminarea);
                loc.featurename = StringUtils.saveTrim(addr.featurename);

                Ln.d(TAG, "res: >>>"
                        + loc.addr0 + "|"
                        + loc.addr1 + "|"
                        + loc.addr2 + "|"
                        + loc.adminarea + "|"
                        + loc.featurename
                        + "<<<");
            }
        }
        return addr;
    }

    /**
     * writes the address to the location with the given id on db, if address different from null
     *
     * @param id
     * @param addr
     */
    public void addAddressOnDb(int id, AddressCacheEntity addr) {
        synchronized (this) {
            Ln.d(TAG, "addAddressOnDb");
            if (addr != null) {
                // Writes the fields exactly as held by addr, not the trimmed copies put on the
                // location, and only to the row with that id.
                Model.execute(ModelQuery
                        .update()
                        .from(LocationEntity.class)
                        .set(LocationEntity.class, "addr0", addr.addr0)
                        .set(LocationEntity.class, "addr1", addr.addr1)
                        .set(LocationEntity.class, "addr2", addr.addr2)
                        .set(LocationEntity.class, "adminarea", addr.adminarea)
                        .set(LocationEntity.class, "featurename", addr.featurename)
                        .where(C.eq("id", id))
                        .getQuery());
            }
        }
    }

    /**
     * fetches 'limit' locations ordered by time
     *
     * @param limit
     * @return
     */
    public List<LocationEntity> fetchData(int limit, boolean asc) {
        // Covers the time from the epoch up to now with the current cell-only setting;
        // writeComposite uses it with limit 1 to find the oldest location.
        return fetchData(0L, System.currentTimeMillis(), limit, asc, RmlPreferencesActivity.isCellOnly(sp));
    }

    public List<LocationEntity> fetchData(long from, long to, int limit) {
        // Ascending order with the current cell-only setting.
        return fetchData(from, to, limit, ASC, RmlPreferencesActivity.isCellOnly(sp));
    }

    public List<LocationEntity> fetchData(long from, long to, int limit, boolean cells) {
        // Ascending order with a caller-chosen cells flag; handleDayComposite passes false here.
        return fetchData(from, to, limit, ASC, cells);
    }

    private List<LocationEntity> fetchData(long from, long to, int limit, boolean asc, boolean cells) {
        Ln.d(TAG, "fastFetchData()");
        // A limit of 0 means 100000 rows; prepareData relies on this to fetch its whole range.
        if (limit == 0) {
            limit = 100000;
        }

        String orderby = "-LocationEntity.time";

        if (asc) {
            orderby = "LocationEntity.time";
        }

        int minAccuracy = RmlPreferencesActivity.minAccuracy(sp);

        // Keeps rows with accuracy of at most minAccuracy and time within [from, to], both ends
        // inclusive.
        Query query = ModelQuery.select().from(LocationEntity.class)
                .where(C.and(
                        C.leq("accuracy", minAccuracy),
                        C.geq("time", from),
                        C.leq("time", to),
                        C.eq("celllist", cells)))
                .orderBy(orderby)
                .limit(limit)
                .getQuery();

        // Runs the query directly on the orman database and maps the rows by hand in
        // resultList2dtoList instead of through Model.fetchQuery.
        Database db = RmlDbUtil.getDatabase();
        QueryExecutionContainer executer = db.getExecuter();
        ResultList list = executer.executeForResultList(query);
        return resultList2dtoList(list);
    }

    /**
     * manual conversion for faster fetch (not using the orman orm mapper = overhead)
     *
     * @param list
     * @return
     */
    private List<LocationEntity> resultList2dtoList(ResultList list) {
        // pois holds the POIs fetched during this call, keyed by the poi column value.
        Map<Object, PoiEntity> pois = new HashMap<Object, PoiEntity>();
        List<LocationEntity> result = new ArrayList<LocationEntity>();
        if (list != null) {
            for (int i = 0; i < list.getRowCount(); i++) {
                ResultList.ResultRow rr = list.getResultRow(i);
                LocationEntity le = new LocationEntity();
                // Each column is turned into text with "" + value and parsed back. A null text
                // column becomes the string "null", which isEqual treats as unknown, and a null
                // numeric column makes the parse throw NumberFormatException.
                le.id = Integer.valueOf("" + rr.getColumn("id"));
                le.time = Long.valueOf("" + rr.getColumn("time"));
                le.altitude = Double.valueOf("" + rr.getColumn("altitude"));
                le.longitude = Double.valueOf("" + rr.getColumn("longitude"));
                le.latitude = Double.valueOf("" + rr.getColumn("latitude"));
                le.accuracy = Float.valueOf("" + rr.getColumn("accuracy"));
                le.speed = Float.valueOf("" + rr.getColumn("speed"));
                le.bearing = Float.valueOf("" + rr.getColumn("bearing"));
                le.addr0 = "" + rr.getColumn("addr0");
                le.addr1 = "" + rr.getColumn("addr1");
                le.addr2 = "" + rr.getColumn("addr2");
                le.adminarea = "" + rr.getColumn("adminarea");
                le.featurename = "" + rr.getColumn("featurename");
                le.provider = "" + rr.getColumn("provider");
                le.cidlac = "" + rr.getColumn("cidlac");
                // Boolean.valueOf returns true only for the text "true", ignoring case; any other
                // stored form reads as false.
                le.celllist = Boolean.valueOf("" + rr.getColumn("celllist"));
                // The poi column holds an id. Each distinct id is fetched once per call and then
                // reused, including a null result for an id with no PoiEntity.
                Object o = rr.getColumn("poi");
                if (o != null) {
                    PoiEntity p;
                    if (pois.containsKey(o)) {
                        p = pois.get(o);
                    } else {
                        p = Model.fetchSingle(ModelQuery
                                .select()
                                .from(PoiEntity.class)
                                .where(C.eq("id", o))
                                .getQuery(), PoiEntity.class);
                        pois.put(o, p);
                    }
                    le.poi = p;
                }
                result.add(le);
            }
        }
        return result;
    }


    /**
     * returns a day-view with appropriate locations
     *
     * @param from - days from 'from' to 'from-1 day' will be returned
     * @return
     */
    public List<LocationEntity> dayList(long from, Progressor progressor) {
        // Returns the merged locations of the day of from, newest first.
        synchronized (this) {
            Ln.d(TAG, "dayList()");

            if (progressor != null) {
                progressor.add2Max(1);
            }

            // The fetch window starts one day before from, so prepareData can compare the day's
            // first entries with the previous day's last ones; an entry mergeable with that last
            // entry is dropped.
            long from2 = TimeUtils.daysAgoFrom(from, 1);

            long to = TimeUtils.endingTimeOf(from, TimeUtils.TYPE_DAY);
            // to2 is the end of the previous day. Because the list is ascending, the loop below
            // stops at the first entry at or after to2. Example: with from at 15:00 today, the
            // fetch runs from 15:00 yesterday to the end of today, and entries before the end of
            // yesterday are removed after merging.
            long to2 = TimeUtils.endingTimeOf(from2, TimeUtils.TYPE_DAY);

            List<LocationEntity> list = fetchData(from2, to, 1000);
            prepareData(list, false);

            //drop the entries before the end of the previous day
            for (Iterator<LocationEntity> itr = list.iterator(); itr.hasNext(); ) {
                LocationEntity l = itr.next();
                if (l.time >= to2) {
                    break;
                }
                itr.remove();
            }
            // Newest first, matching the order of the prepared items.
            Collections.reverse(list);

            List<LocationEntity> result = new ArrayList<LocationEntity>();
            result.addAll(list);

            if (progressor != null) {
                progressor.incrementProgressBy(1);
            }

            return result;
        }
    }


    public List<RmlBrowseListable> fetchBrowseList(Preferences preferences, Progressor progressor) {
        preferences.readPrefs();

        // Day composites only, unless one of the three ranges below asks for today's raw locations
        // plus composites.
        boolean fullDaysOnly = true;

        // The 30-day, 7-day and whole ranges show today's raw locations plus composites. Any other
        // range shows day composites only.
        if (preferences.rangeselector == TabUtils.RANGE_AS_MUCH_AS_POSSIBLE) {
            fullDaysOnly = false;
        } else if (preferences.rangeselector == TabUtils.RANGE_LAST_30) {
            fullDaysOnly = false;
        } else if (preferences.rangeselector == TabUtils.RANGE_LAST_7) {
            fullDaysOnly = false;
        }

        return fetchBrowseList(preferences.rangestart, preferences.rangeend, fullDaysOnly, progressor);
    }

    public List<RmlBrowseListable> fetchBrowseList(long from, long to, boolean fullDaysOnly, Progressor progressor) {
        synchronized (this) {
            Ln.d(TAG, "fetchBrowseList() f: " + TimeUtils.time2DateTime(ctx, from) + " t: " + TimeUtils
                    .time2DateTime(ctx, to));

            List<RmlBrowseListable> result = new ArrayList<RmlBrowseListable>();

            // With no location of the current kind before to, an empty list is returned and the
            // progress is left unchanged.
            LocationEntity le = fetchLast(to);
            if (le != null) {
                if (progressor != null) {
                    progressor.add2Max(3);
                }

                // Composites are listed newest first.
                String orderby = "-CompositeEntity.time";

                if (fullDaysOnly) {
                    fetchFullDays(progressor, result, from, to, orderby);

                    Ln.d(TAG, "list size: " + result.size());
                } else {
                    // Comparing the end of to's day with the end of today tells whether to falls
                    // today.
                    long h1 = TimeUtils.endingTimeOf(to, TimeUtils.TYPE_DAY);
                    long h2 = TimeUtils.endingTimeOf(System.currentTimeMillis(), TimeUtils.TYPE_DAY);
                    if (h1 == h2) {
                        // 'to' is today
                        List<LocationEntity> dayList = dayList(to, progressor);
                        result.addAll(dayList);
                    }
                    long startingTimeOf;
                    long endingTimeOf;
                    // add the days of the month of 'to'
                    startingTimeOf = TimeUtils.startingTimeOf(to, TimeUtils.TYPE_MONTH);
                    endingTimeOf = TimeUtils.endingTimeOf(to, TimeUtils.TYPE_MONTH);

                    Ln.d(TAG, "from : " + TimeUtils.time2DateTime(null, from));
                    Ln.d(TAG, "start: " + TimeUtils.time2DateTime(null, startingTimeOf));
                    Ln.d(TAG, "end  : " + TimeUtils.time2DateTime(null, endingTimeOf));

                    // The day composites of to's month are added only when that month starts at or
                    // after from.
                    if (startingTimeOf >= from) {
                        fetchFullDays(progressor, result, startingTimeOf, endingTimeOf, orderby);
                    }

                    // add the months of the year of 'to', if from is earlier than the year
                    startingTimeOf = TimeUtils.startingTimeOf(to, TimeUtils.TYPE_YEAR);
                    endingTimeOf = TimeUtils.endingTimeOf(to, TimeUtils.TYPE_YEAR);

                    Ln.d(TAG, "start: " + TimeUtils.time2DateTime(null, startingTimeOf));
                    Ln.d(TAG, "end  : " + TimeUtils.time2DateTime(null, endingTimeOf));

                    // If to's year starts at or after from, the month composites of that year
                    // follow. Otherwise the range begins inside that year, and the day composites
                    // from from to the end of from's month are added instead.
                    if (startingTimeOf >= from) {
                        Ln.d(TAG, "adding months...");
                        List<CompositeEntity> entries = Model.fetchQuery(ModelQuery.select()
                                .from(CompositeEntity.class)
                                .where(C.and(C.geq("time", startingTimeOf), C.leq("time", endingTimeOf), C.eq("type", CompositeEntity.TYPE_MONTH), C.gt("distance", 0)))
                                .orderBy(orderby)
                                .getQuery(), CompositeEntity.class);
                        for (CompositeEntity compositeEntity : entries) {
                            Ln.d("month: " + TimeUtils.time2Date(null, compositeEntity.getTime()));
                            Ln.d("dist:  " + compositeEntity.distance);

                        }
                        result.addAll(entries);

                        if (progressor != null) {
                            progressor.incrementProgressBy(1);
                        }
                    } else {
                        //add full days until end of month
                        fetchFullDays(progressor, result, from, TimeUtils.endingTimeOf(from, TimeUtils.TYPE_MONTH), orderby);
                    }

                    // With the start fixed at 0, year composites are added only when from is 0 or
                    // earlier; then every year composite with positive distance up to now is
                    // appended.
                    startingTimeOf = 0L;
                    endingTimeOf = System.currentTimeMillis();
                    if (startingTimeOf >= from) {
                        Ln.d(TAG, "adding years...");
                        List<CompositeEntity> entries = Model.fetchQuery(ModelQuery.select()
                                .from(CompositeEntity.class)
                                .where(C.and(C.geq("time", startingTimeOf), C.leq("time", endingTimeOf), C.eq("type", CompositeEntity.TYPE_YEAR), C.gt("distance", 0)))
                                .orderBy(orderby)
                                .getQuery(), CompositeEntity.class);
                        result.addAll(entries);

                        if (progressor != null) {
                            progressor.incrementProgressBy(1);
                        }
                    }

                    Ln.d(TAG, "list size: " + result.size());

                }
            }
            return result;
        }
    }

    private void fetchFullDays(Progressor progressor, List<RmlBrowseListable> result,
                               long from, long to, String orderby) {
        Ln.d(TAG, "adding days...");
        // Only day composites with positive distance, from through to inclusive, so days whose
        // composite has zero distance are hidden.
        List<CompositeEntity> entries = Model.fetchQuery(ModelQuery.select()
                .from(CompositeEntity.class)
                .where(C.and(C.geq("time", from), C.leq("time", to), C.eq("type", CompositeEntity.TYPE_DAY), C.gt("distance", 0)))
                .orderBy(orderby)
                .getQuery(), CompositeEntity.class);

        result.addAll(entries);

        if (progressor != null) {
            progressor.incrementProgressBy(1);
        }
    }

    /**
     * consolidates locations for all data since EPOCH
     *
     * @return
     */
    public List<LocationEntity> prepareData(Progressor progressor) {
        // Covers the time from the epoch up to now, but a cached items list is returned as is.
        return prepareData(0L, System.currentTimeMillis(), progressor);
    }

    public List<LocationEntity> prepareData(Preferences preferences, Progressor progressor) {
        // readPrefs refreshes rangestart and rangeend before they are passed on; they matter only
        // when items is stale.
        preferences.readPrefs();
        return prepareData(preferences.rangestart, preferences.rangeend, progressor);
    }

    /**
     * consolidates locations. merges similar locations, merges identical Poi's and filters
     * innacurate locations
     *
     * @return
     */
    public List<LocationEntity> prepareData(long from, long to, Progressor progressor) {

        synchronized (this) {
            Ln.d(TAG, "prepareData()");

            List<LocationEntity> result;

            // The cached list is returned without checking it against from and to.
            if (!hasChanged()) {
                Ln.d(TAG, "reusig list: " + items.size());
                result = items;
            } else {
                // A limit of 0 fetches up to 100000 rows in ascending order, filtered by accuracy
                // and by the cell-only setting.
                result = fetchData(from, to, 0, ASC, RmlPreferencesActivity.isCellOnly(sp));

                Ln.d(TAG, "result: " + result.size());

                if (progressor != null) {
                    progressor.add2Max(result.size());
                }

                LocationEntity prev = null;
                int i = 0;
                int minAccuracy = RmlPreferencesActivity.minAccuracy(sp);
                for (Iterator<LocationEntity> itr = result.iterator(); itr.hasNext(); ) {
                    if (progressor != null) {
                        progressor.incrementProgressBy(1);
                    }
                    LocationEntity loc = itr.next();
                    // Missing addresses are looked up and written to the row, so later runs skip
                    // the lookup.
                    if (!Utilities.checkAddress(ctx, loc)) {
                        AddressCacheEntity address = addAddress(loc);
                        addAddressOnDb(loc.id, address);
                    }
                    // The first entry is always kept and becomes the first comparison point.
                    if (i == 0) {
                        i++;
                        prev = loc;
                        // do not remove them to avoid accuracy jumps
                    } else {
                        // check addressdata
                        if (prev != null) {
                            // Unlike prepareData(List, boolean), a mergeable entry is deleted from
                            // the database as well as from the list. Example: for A, then B at A's
                            // coordinates, then C at a different address, B's row is deleted and C
                            // becomes prev.
                            if (isMergeable(loc, prev)) {
                                deleteLocationOnly(loc, progressor);
                                itr.remove();
                            } else {
                                // check poi share
                                if (samePoi(loc, prev)) {
                                    // keep the more accurate position in prev
                                    if (loc.accuracy < prev.accuracy) {
                                        // prev takes loc's data through copyFrom but gets its own
                                        // time back; this changes prev in memory only, and loc's
                                        // row stays in the database.
                                        long time = prev.time;
                                        prev.copyFrom(loc);
                                        prev.time = time;
                                    }
                                    // delete loc
                                    itr.remove();
                                } else {
                                    // check for accuracy
                                    if (loc.accuracy > minAccuracy) {
                                        // Removed from the list only.
                                        itr.remove();
                                    } else {
                                        prev = loc;
                                    }
                                }
                            }
                        } else {
                            prev = loc;
                        }
                    }
                }
                // The address check runs after merging, so entries without an address still served
                // as comparison points.
                cleanup(result);

                // cache nexts
                for (int j = 0; j < result.size() - 1; j++) {
                    synchronized (nextCache) {
                        nextCache.put(result.get(j).id, result.get(j + 1));
                    }
                }

                // Reversed to newest first before caching.
                Collections.reverse(result);
                items = result;
                // writeComposite runs while the instance lock is held. Its day pass uses
                // prepareData(List, boolean), which does not touch items.
                writeComposite(progressor);
                Ln.d(TAG, "list size: " + items.size());


            }

            return result;
        }
    }

    /**
     * prepares a list of local data for visualisations. adds address data, removes mergeable etc.
     *
     * @param list    - list to be prepared
     * @param cleanup if true, entries without address will be removed, otherwise not.
     */
    public void prepareData(List<LocationEntity> list, boolean cleanup) {
        // Applies the same merge, POI and accuracy rules as prepareData(long, long, Progressor),
        // but on the given list only, without deleting rows or caching anything.
        LocationEntity prev = null;
        // check accuracy
        int minAccuracy = RmlPreferencesActivity.minAccuracy(sp);
        for (Iterator<LocationEntity> itr = list.iterator(); itr.hasNext(); ) {
            LocationEntity loc = itr.next();
            // Missing addresses are still persisted through addAddressOnDb, even though merged
            // entries are not.
            if (!Utilities.checkAddress(ctx, loc)) {
                AddressCacheEntity address = addAddress(loc);
                addAddressOnDb(loc.id, address);
            }
            if (prev != null) {
                if (isMergeable(loc, prev)) {
                    // only removed from the list, not from db
                    itr.remove();
                } else {
                    // check poi share
                    if (samePoi(loc, prev)) {
                        // keep the more accurate position in prev
                        if (loc.accuracy < prev.accuracy) {
                            long time = prev.time;
                            prev.copyFrom(loc);
                            prev.time = time;
                        }
                        // delete loc
                        itr.remove();
                    } else {
                        // check for accuracy
                        if (loc.accuracy > minAccuracy) {
                            itr.remove();
                        } else {
                            prev = loc;
                        }
                    }
                }
            } else {
                prev = loc;
            }
        }

        // With cleanup false, as in dayList, entries without an address stay in the list.
        if (cleanup) {
            cleanup(list);
        }
    }

    /**
     * removes entries which do not have an address
     *
     * @param result
     */
    private void cleanup(List<LocationEntity> result) {
        for (Iterator<LocationEntity> itr = result.iterator(); itr.hasNext(); ) {
            LocationEntity loc = itr.next();
            // An entry is removed when Utilities.checkAddress rejects it; the database row is
            // kept.
            if (!Utilities.checkAddress(ctx, loc)) {
                itr.remove();
                Ln.d(TAG, "removed from list: " + loc);
            }
        }
    }


    /**
     * fetches the last stored location before 'upto'
     *
     * @param upto
     * @return
     */
    public LocationEntity fetchLast(long upto) {
        synchronized (this) {
            // Ordered by id descending, not by time, so "last" is the highest id among rows of the
            // current kind with time before upto; fetchBrowseList uses it only to test whether any
            // such row exists.
            return Model.fetchSingle(ModelQuery.select().from(LocationEntity.class)
                    .limit(1)
                    .where(C.and(C.lt("time", upto), C.eq("celllist", RmlPreferencesActivity.isCellOnly(sp))))
                    .orderBy("-LocationEntity.id")
                    .getQuery(), LocationEntity.class);
        }
    }


    public File loc2kmz(Preferences preferences, Progressor progressor) {
        Ln.d("loc2kml()");

        // The prepared list is newest first, so folder and line entries are written in that order.
        // When items is cached, the range in the preferences has no effect.
        List<LocationEntity> entries = prepareData(preferences, progressor);
        Ln.d("entries: " + entries.size());

        KMLFormatter formatter = new KMLFormatter(ctx);
        StringBuilder kmlText = new StringBuilder();

        kmlText.append(formatter.getHeader());

        kmlText.append(formatter.getFolderHeader());
        for (Iterator<LocationEntity> iter = entries.iterator(); iter.hasNext(); ) {
            LocationEntity le = iter.next();
            kmlText.append(formatter.getFolderEntry(le));
        }
        kmlText.append(formatter.getFolderFooter());

        kmlText.append(formatter.getLinesHeader());
        for (Iterator<LocationEntity> iter = entries.iterator(); iter.hasNext(); ) {
            LocationEntity le = iter.next();
            kmlText.append(formatter.getLinesEntry(le));
        }

        kmlText.append(formatter.getLinesFooter());

        kmlText.append(formatter.getFooter());

        Ln.d("kml size: " + kmlText.length());

        String packageName = ctx.getPackageName();
        File externalPath = Environment.getExternalStorageDirectory();
        // The export directory is built from the external storage root and the package name.
        File appFiles = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files");


        // Saved under the same name on every call before being zipped.
        File kmlFile = new File(appFiles, "data.kml");
        Utilities.save(kmlFile, kmlText.toString());

        File kmz = new File(appFiles, "where_was_i.kmz");

        Compress compress = new Compress(kmz);

        // An asset that cannot be opened is logged and left out, and the export continues.
        for (int i = 0; i < ASSET_PATHS.length; i++) {
            try {
                InputStream input = ctx.getAssets().open(ASSET_PATHS[i]);
                compress.add(ASSET_PATHS[i].replace("kml/", ""), input);
            } catch (IOException e) {
                Ln.e(e);
            }
        }
        // The KML file is added after the assets, then the archive is written and its File
        // returned.
        compress.add(kmlFile);
        compress.zip();
        return kmz;
    }
}
