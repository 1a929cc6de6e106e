/*
 * Stores three locations an hour apart, presses the share menu item of the main activity and opens
 * the kmz file attached to the send intent inside the chooser. It checks that the archive holds
 * data.kml, a logo and eight icon entries. It then checks that the first Folder in the KML has one
 * Placemark per stored location, with matching coordinates.
 */
package com.sb.rml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Job 14: "share" sends a kmz whose data.kml has one placemark per location of the range. */
@Config(shadows = Places.class)
public class ShareTest extends AppTestBase {

    @Test
    public void shareSendsKmzWithOnePlacemarkPerLocation() throws Exception {
        // Each pair is latitude, then longitude.
        double[][] at = {{48.1, 11.5}, {48.2, 11.6}, {48.3, 11.7}};
        for (int i = 0; i < at.length; i++) {
            // The times are 3, 2 and 1 hours ago, so all three fall in the shared range, which the
            // count of three placemarks confirms.
            store(at[i][0], at[i][1], System.currentTimeMillis() - (3 - i) * 3600000L,
                    "Platz & Straße " + at[i][0], "München " + at[i][1], "DE");
        }
        RmlActivity activity = Robolectric.buildActivity(RmlActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));

        // Share wraps the send intent in a chooser, so the real intent has to be taken from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream URI holds a file path, which is opened directly as a local file.
        File kmz = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        Set<String> entries = new HashSet<String>();
        Document kml;
        // The zip closes at the end of this block, so the KML must be parsed inside it.
        try (ZipFile zip = new ZipFile(kmz)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                entries.add(e.nextElement().getName());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required for the "*" namespace lookups below to match KML
            // elements, whatever namespace they are declared in.
            factory.setNamespaceAware(true);
            // the addresses hold '&' and non-ASCII letters, so this also checks the escaping
            kml = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("data.kml")));
        }
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("data.kml", "logo.png", "icon/c",
                "icon/beg", "icon/p", "icon/end", "icon/t", "icon/unite", "icon/v", "icon/speed")));
        // Only placemarks under the first Folder are counted.
        Element folder = (Element) kml.getElementsByTagNameNS("*", "Folder").item(0);
        NodeList marks = folder.getElementsByTagNameNS("*", "Placemark");
        Set<String> coordinates = new HashSet<String>();
        for (int i = 0; i < marks.getLength(); i++) {
            Element mark = (Element) marks.item(i);
            coordinates.add(mark.getElementsByTagNameNS("*", "coordinates").item(0).getTextContent().trim());
        }
        assertEquals(3, marks.getLength());
        // KML writes longitude first, so the fix at 48.1, 11.5 appears as "11.5,48.1". Comparing
        // sets ignores the order of the placemarks.
        assertEquals(new HashSet<String>(Arrays.asList("11.5,48.1", "11.6,48.2", "11.7,48.3")), coordinates);
    }
}
