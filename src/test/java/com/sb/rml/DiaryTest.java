/*
 * Stores three geocoded fixes on one day, opens the diary screen and reads the HTML it loaded into
 * its web view. It checks the date line, the first place with the time of leaving, the last place
 * with the time of returning, and the distance. Places acts as the geocoder shadow, so the street
 * and town come from the test.
 */
package com.sb.rml;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.sb.rml.tabs.RmlDiaryActivity;
import com.sb.rml.utils.TimeUtils;
import com.sb.rml.utils.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(shadows = Places.class)
public class DiaryTest extends AppTestBase {

    @Test
    public void listsDayWithFirstAndLastPlaceAndDistance() {
        // The morning fix is eight hours after TimeUtils.daysAgoFromNow(2), the midday fix an hour
        // later, and the evening fix ten hours after the morning one.
        long morning = TimeUtils.daysAgoFromNow(2) + 8 * 3600000L;
        long evening = morning + 10 * 3600000L;
        store(48.10, 11.50, morning, "Marienplatz 1", "Munich", "DE");
        store(48.20, 11.60, morning + 3600000L, "Hauptstr 2", "Garching", "DE");
        store(48.30, 11.50, evening, "Ringstr 5", "Freising", "DE");

        RmlDiaryActivity diary = Robolectric.buildActivity(RmlDiaryActivity.class).setup().get();
        WebView page = diary.findViewById(R.id.infowv);
        String html = shadowOf(page).getLastLoadData().data;
        assertTrue(html, html.contains(TimeUtils.time2Date(diary, morning) + "<br/>"));
        assertTrue(html, html.contains("got out at " + TimeUtils.time2Time(diary, morning) + " at Marienplatz 1, Munich"));
        assertTrue(html, html.contains("finally got back at " + TimeUtils.time2Time(diary, evening) + " at Ringstr 5, Freising"));
        // The expected distance adds the two legs through the middle fix, not the straight line
        // from first to last. It is formatted with the same helper and preferences the app uses
        // for user distances.
        long metres = 0;
        metres += at(48.10, 11.50).distanceTo(at(48.20, 11.60));
        metres += at(48.20, 11.60).distanceTo(at(48.30, 11.50));
        assertTrue(html, html.contains("distance: "
                + Utilities.metersToUserdist(PreferenceManager.getDefaultSharedPreferences(ctx), metres)));
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }
}
