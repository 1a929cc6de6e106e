package com.sb.rml;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.sb.rml.persistence.AddressCacheEntity;
import com.sb.rml.persistence.ArchiveEntity;
import com.sb.rml.persistence.CompositeEntity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.service.LocationService;
import com.sb.rml.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.sql.C;

/**
 * The rules under recording (jobs 2, 3, 6, 7, 11, 13, 17): merging and skipping in
 * LocationService.writeToDB and prepareData, the minimum-accuracy setting, and the day/month/year
 * composites. Addresses come from the app's address cache on the database (the geocoder under
 * Robolectric has none); data is read back through the mapper.
 */
public class LocationRulesTest extends AppTestBase {
    private static final long HOUR = 3600000L;
    private LocationService ls;

    @Before
    public void services_() {
        ls = services().locationService;
    }

    /** The address the app's cache holds for a place at longitude 8. */
    private void place(double lat, String street, String country) {
        // setLonlat takes longitude first. Every cached place sits at longitude 8, the same as the
        // fixes stored by fix().
        AddressCacheEntity a = new AddressCacheEntity();
        a.setLonlat(8.0, lat);
        a.addr0 = street;
        a.addr1 = "City";
        a.addr2 = country;
        a.insert();
    }

    private void fix(long time, double lat, float accuracy) {
        // GPS fixes only. Cell positions go through writeLocation with false, as in the first
        // test.
        store(LocationManager.GPS_PROVIDER, lat, 8.0, time, accuracy);
    }

    private static <E> List<E> rows(Class<E> c) {
        // Reads every row of an entity straight from the mapper, past the service's own filtering.
        return Model.fetchQuery(ModelQuery.select().from(c).getQuery(), c);
    }

    private static List<String> streets(List<LocationEntity> list) {
        List<String> s = new ArrayList<String>();
        for (LocationEntity le : list) {
            s.add(le.addr0);
        }
        return s;
    }

    @Test
    public void equalPlacesMergeOthersAreStoredCellsApartAndEveryFixIsArchived() {
        // Starting an hour back keeps all fixes, one second apart, before now and inside
        // fetchData(0, now).
        long t = System.currentTimeMillis() - HOUR;
        place(47.0, "Bahnhofstrasse 1", "CH");
        place(47.001, "Bahnhofstrasse 1", "CH");
        place(48.0, "Hauptstrasse 2", "DE");
        fix(t, 47.0, 10);
        fix(t + 1000, 47.0, 10);      // equal coordinates: merged
        fix(t + 2000, 47.001, 10);    // other coordinates, equal address: merged
        fix(t + 3000, 48.0, 10);      // different: a new row
        // cell fixes are compared with cell rows only: the first is stored although the last
        // location row is the same place, the second merges with it
        for (int i = 4; i < 6; i++) {
            LocationEntity cell = new LocationEntity();
            cell.time = t + i * 1000;
            cell.latitude = 48.0;
            cell.longitude = 8.0;
            ls.writeLocation(cell, false);
        }

        // All six fixes reach the archive, merged ones included. Only three location rows stay:
        // Bahnhofstrasse, Hauptstrasse by GPS and Hauptstrasse by cell.
        assertEquals(6, rows(ArchiveEntity.class).size());
        assertEquals(3, rows(LocationEntity.class).size());
        long now = System.currentTimeMillis();
        // fetchData lists oldest first. Its last argument picks GPS rows when false and cell rows
        // when true.
        assertEquals(Arrays.asList("Bahnhofstrasse 1", "Hauptstrasse 2"), streets(ls.fetchData(0, now, 0, false)));
        assertEquals(Arrays.asList("Hauptstrasse 2"), streets(ls.fetchData(0, now, 0, true)));
    }

    @Test
    public void rowsThatMergeWhenShownAreMergedFromTheFirstOnAndDeleted() {
        // Rows as a restore brings them back from the archive: the merged fixes come back too.
        long t = System.currentTimeMillis() - HOUR;
        // Inserted directly, so writeToDB never merged them. Two neighbouring rows share each
        // address.
        double[] lats = {47.0, 47.0, 48.0, 48.0};
        for (int i = 0; i < lats.length; i++) {
            LocationEntity le = new LocationEntity();
            le.time = t + i * 1000;
            le.latitude = lats[i];
            le.longitude = 8.0;
            le.addr0 = i < 2 ? "Bahnhofstrasse 1" : "Hauptstrasse 2";
            le.addr1 = "City";
            le.addr2 = "CH";
            le.insert();
        }
        List<LocationEntity> shown = ls.prepareData(0, System.currentTimeMillis(), null);
        // prepareData lists newest first and folds neighbouring rows with the same address into
        // one, deleting the rest: four rows become two.
        assertEquals(Arrays.asList("Hauptstrasse 2", "Bahnhofstrasse 1"), streets(shown));
        assertEquals(2, rows(LocationEntity.class).size());
    }

    @Test
    public void fixesLessAccurateThanTheSettingAreLeftOut() {
        // the seek bar stores the offset above 30 m: 70 means 100 m
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("min_accuracy", 70).commit();
        long t = System.currentTimeMillis() - HOUR;
        String[] street = {"A 1", "B 2", "C 3", "D 4"};
        // 100 m equals the limit and is kept, 101 m is left out. The output runs newest first, so
        // it reads D, B, A.
        float[] accuracy = {20, 100, 101, 30};
        for (int i = 0; i < street.length; i++) {
            // Places lie 0.1 degree apart, so no two fixes merge.
            place(47.0 + i / 10.0, street[i], "CH");
            fix(t + i * 1000, 47.0 + i / 10.0, accuracy[i]);
        }
        List<LocationEntity> shown = ls.prepareData(0, System.currentTimeMillis(), null);
        assertEquals(Arrays.asList("D 4", "B 2", "A 1"), streets(shown));
    }

    private static CompositeEntity composite(long time, int type) {
        // Yields null when no composite of that type starts at that time; the asserts below rely
        // on this.
        return Model.fetchSingle(ModelQuery.select().from(CompositeEntity.class)
                .where(C.and(C.eq("time", time), C.eq("type", type))).getQuery(), CompositeEntity.class);
    }

    private static void assertComposite(long time, int type, double distance, String... countries) {
        CompositeEntity ce = composite(time, type);
        // Distances are sums of float results, so half a metre of tolerance is allowed.
        assertEquals(distance, ce.distance, 0.5);
        // Countries are compared as a set, because the order in the space-separated string is not
        // fixed.
        assertEquals(new HashSet<String>(Arrays.asList(countries)),
                new HashSet<String>(Arrays.asList(ce.countries.split(" "))));
    }

    @Test
    public void endedDaysAndMonthsAreSummedAndRebuiltAfterADelete() {
        long now = System.currentTimeMillis();
        // The start of this month minus 1 ms falls in last month. month is last month's start and
        // d2 is last month's final day, so both days have ended.
        long month = TimeUtils.startingTimeOf(TimeUtils.startingTimeOf(now, 1L, true) - 1, 1L, true);
        long d2 = TimeUtils.startingTimeOf(TimeUtils.startingTimeOf(now, 1L, true) - 1, 0L, true);
        long d1 = d2 - 24 * HOUR;
        place(47.0, "A 1", "CH");
        place(47.01, "B 2", "CH");
        place(52.0, "C 3", "DE");
        place(52.02, "D 4", "DE");
        fix(d1 + 10 * HOUR, 47.0, 10);
        fix(d1 + 12 * HOUR, 47.01, 10);
        fix(d2 + 10 * HOUR, 52.0, 10);
        fix(d2 + 12 * HOUR, 52.02, 10);
        // A fix in the running day, which must not appear in any composite.
        fix(now, 47.0, 10);
        float[] r = new float[1];
        // Only legs inside one day count. The month is dist1 + dist2, about 1.1 km + 2.2 km, with
        // no leg from 47.01 to 52.0.
        Location.distanceBetween(47.0, 8.0, 47.01, 8.0, r);
        double dist1 = r[0];
        Location.distanceBetween(52.0, 8.0, 52.02, 8.0, r);
        double dist2 = r[0];

        ls.writeComposite(null);
        assertComposite(d1, CompositeEntity.TYPE_DAY, dist1, "CH");
        assertComposite(d2, CompositeEntity.TYPE_DAY, dist2, "DE");
        assertComposite(month, CompositeEntity.TYPE_MONTH, dist1 + dist2, "CH", "DE");
        // the running day, month and year are not composited
        assertEquals(null, composite(TimeUtils.startingTimeOf(now, 0L, true), CompositeEntity.TYPE_DAY));
        assertEquals(null, composite(TimeUtils.startingTimeOf(now, 1L, true), CompositeEntity.TYPE_MONTH));
        assertEquals(null, composite(TimeUtils.startingTimeOf(now, 2L, true), CompositeEntity.TYPE_YEAR));

        // deleting the last day's fixes drops its day, month and year; the next pass rebuilds them
        for (LocationEntity le : ls.fetchData(d2, d2 + 24 * HOUR - 1, 0, false)) {
            ls.deleteLocation(le, null);
        }
        ls.writeComposite(null);
        assertEquals(null, composite(d2, CompositeEntity.TYPE_DAY));
        // The month is rebuilt from d1 alone.
        assertComposite(month, CompositeEntity.TYPE_MONTH, dist1, "CH");
    }
}
