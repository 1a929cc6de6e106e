package com.sb.rml;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The tests' geocoder. Android's geocoder answers every new Geocoder; Robolectric's ShadowGeocoder
 * keeps its answer per instance, and the app makes a new one per lookup. A test names places with
 * at(); every other position gets its own street in Bern, CH. AppTestBase forgets the places
 * before each test.
 */
@Implements(Geocoder.class)
public class Places {
    /**
     * Keyed by the text of both doubles, so only an exactly equal position finds its place; a near
     * one gets a generated street.
     */
    private static final Map<String, Address> AT = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        Address a = AT.get(lat + "," + lon);
        // Always exactly one address; max is ignored.
        return Collections.singletonList(a != null ? a : address(street(lat, lon), "Bern", "CH"));
    }

    /** The street of a position no test named. */
    static String street(double lat, double lon) {
        // Locale.US keeps the decimal point whatever the default locale is. 46.96 and 7.44 give
        // "Weg 46.9600/7.4400".
        return String.format(Locale.US, "Weg %.4f/%.4f", lat, lon);
    }

    /** The geocoder names the position street, town, cc. */
    static void at(double lat, double lon, String street, String town, String cc) {
        AT.put(lat + "," + lon, address(street, town, cc));
    }

    static void forget() {
        AT.clear();
    }

    private static Address address(String street, String town, String cc) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, street);
        a.setAddressLine(1, town);
        a.setCountryCode(cc);
        return a;
    }
}
