/*
 * Static helpers shared by the app's activities and services, with no instances. They choose
 * between GPS and network fixes and convert between Location, LocationEntity and GeoPoint. They
 * reverse-geocode only when a network is active, fit a map to a set of points, and format
 * distances by the unit preference. They also dispatch option-menu items, show dialogs, and write
 * text files. The only shared state is the cached debug-build flag: isDebugBuild sets it on first
 * call, and getApiKey reads it to pick a key.
 */
package com.sb.rml.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.sb.rml.R;
import com.sb.rml.RestoreActivity;
import com.sb.rml.RmlPreferencesActivity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.service.VersionService;
import com.sb.rml.tabs.RmlInfoActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Utilities {
	private static final String TAG = Utilities.class.getName();
	/**
	 * Two minutes in milliseconds (120000); it is the margin that makes a fix count as
	 * significantly newer or older in isBetterLocation.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * This value is compared with the hashCode of each of the package's signing signatures in
	 * isDebugBuild.
	 */
	protected static final int DEBUG_SIGNATURE_HASH = 1728319254;

	public static void stopAlarm(Context ctx, Class<?> cls) {
		Intent intent = new Intent(ctx, cls);
		// With FLAG_NO_CREATE, only an existing PendingIntent with request code 4711 and an equal
		// intent is returned. If there is none, the result is null and the method returns without
		// touching AlarmManager.
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 4711, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (sender == null) {
			return;
		}
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	public static void sleep(int millisec) {
		try {
			Thread.sleep(millisec);
		} catch (InterruptedException e) {
			// The interruption is rethrown unchecked, wrapping the cause, so callers need no
			// checked-exception handling.
			throw new RuntimeException("Interrupted", e);
		}
	}

	/**
	 * Returns the better of the last known GPS and network locations.
	 */
	public static Location getCurrentBestLocation(Context context) {

		// A provider that is disabled leaves its fix null; the last known fix of an enabled
		// provider may also be null.
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Location netLoc = null;
		Location gpsLoc = null;
		if (isNetworkEnabled) {
			netLoc = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (isGPSEnabled) {
			gpsLoc = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		// GPS wins unless isBetterLocation rejects it. If both fixes are null, the null comparison
		// counts as better and null is returned. If GPS is null and network is not, the network
		// fix is returned. If network is null, the GPS fix is returned.
		Location result = gpsLoc;
		if (!isBetterLocation(gpsLoc, netLoc)) {
			result = netLoc;
		}
		return result;
	}

	public static boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean isBetter = false;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			isBetter = true;
		} else if (location == null) {
			isBetter = false;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Example: a new fix at 10:05:00 against a best fix at 10:02:00 gives a delta of
			// 180000 ms, which is over the margin, so it wins whatever its accuracy.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use
			// the new location
			if (isSignificantlyNewer) {
				isBetter = true;
				// If the new location is more than two minutes older, it is
				// considered worse
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				// getAccuracy is a radius, so a larger value is worse; the difference is truncated
				// to int. Example: new 50 m against old 30 m gives 20, less accurate but not by
				// over 200. That fix wins only if it is newer and comes from the same provider.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Returns true when the item is handled, false for unknown ids. The restore and settings
	 * screens are started with request codes 43 and 42, so their results come back to the calling
	 * activity's onActivityResult.
	 */
	public static boolean optionItems(MenuItem item, Activity activity) {
		boolean ret;
		switch (item.getItemId()) {
		case R.id.restore: {
			Intent iRestore = new Intent(activity, RestoreActivity.class);
			activity.startActivityForResult(iRestore, 43);
			ret = true;
			break;
		}
		case R.id.recordnow:
			ServiceProvider.getInstance(activity).alarmService
					.startAlarmForced();
			ret = true;
			break;
		case R.id.settings: {
			Intent iSettings = new Intent(activity,
					RmlPreferencesActivity.class);
			activity.startActivityForResult(iSettings, 42);
			ret = true;
			break;
		}
		case R.id.share: {
			Preferences p = new Preferences(activity);
			p.readPrefs();
			File myLoc = ServiceProvider.getInstance(activity).locationService
					.loc2kmz(p, null);
			final Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("application/vnd.google-earth.kml+xml");
			i.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + myLoc.getAbsolutePath()));

			i.putExtra(Intent.EXTRA_SUBJECT, "Where Was I?");
			// If no app can handle the share, the exception is dropped, nothing is shown, and the
			// item still counts as handled.
			try {
				activity.startActivity(Intent.createChooser(i,
						"Select an action"));
			} catch (ActivityNotFoundException e) {
			}
			ret = true;
			break;
		}
		case R.id.info: {
			Intent iInfo = new Intent(activity, RmlInfoActivity.class);
			activity.startActivity(iInfo);
			ret = true;
			break;
		}
		case R.id.changes: {
			VersionService vs = ServiceProvider.getInstance(activity).versionService;
			// The disclaimer may be null; showDialog then returns without showing anything.
			String[] disclaimer = vs.fetchLastDisclaimer();
			String t = StringUtils.lu(activity, R.string.last_changes);
			showDialog(activity, t, disclaimer);
			ret = true;
			break;
		}
		default:
			ret = false;
		}
		return ret;
	}

	public static Address reverseGeocoder(Context ctx, Location l) {
		return reverseGeocoder(ctx, l.getLatitude(), l.getLongitude());
	}

	public static Address reverseGeocoder(Context ctx, LocationEntity l) {
		return reverseGeocoder(ctx, l.latitude, l.longitude);
	}

	/**
	 * Returns null when no network is active, when the geocoder finds nothing, or when it throws;
	 * the error is logged. Otherwise it returns the first of at most one result.
	 */
	private static Address reverseGeocoder(Context ctx, double latitude,
			double longitude) {
		Address a = null;
		if (!isNetworkAvailable(ctx)) {
			return a;
		}
		Geocoder geo = new Geocoder(ctx);
		try {
			List<Address> gloc = geo.getFromLocation(latitude, longitude, 1);
			if (gloc != null && gloc.size() > 0) {
				a = gloc.get(0);
			}
		} catch (Throwable e) {
			Ln.e(TAG, e);
		}
		return a;
	}

	public static Pair<Integer, Integer> fitPoints(MapController controller,
			List<GeoPoint> points) {
		// Coordinates are integer microdegrees. The bounds start inverted, so the first non-null
		// point sets all four, and null points are skipped. With an empty list, the spans stay at
		// 180000000 by 360000000.
		final int MAX_LNG_E6 = 180000000;
		int northLat = -90000000;
		int westLng = MAX_LNG_E6;
		int southLat = 90000000;
		int eastLng = -MAX_LNG_E6;

		for (GeoPoint point : points) {
			if (point != null) {
				northLat = Math.max(northLat, point.getLatitudeE6());
				westLng = Math.min(westLng, point.getLongitudeE6());
				southLat = Math.min(southLat, point.getLatitudeE6());
				eastLng = Math.max(eastLng, point.getLongitudeE6());
			}
		}
		int spanLatDelta = Math.abs(northLat - southLat);
		int spanLngDelta = Math.abs(eastLng - westLng);
		Pair<Integer, Integer> p = new Pair<Integer, Integer>(spanLatDelta,
				spanLngDelta);
		// The map is zoomed to the span but not recentred; the caller gets the same lat and lng
		// spans back.
		controller.zoomToSpan(spanLatDelta, spanLngDelta);
		return p;
	}

	public static String metersToUserdist(SharedPreferences sp, double meters) {
		String ret;
		boolean metric = RmlPreferencesActivity.isMetric(sp);
		if (metric) {
			// Fractions of a metre are truncated. Example: 1234.7 m gives km=1, m=234, which
			// formats as "1km 234m"; 800 m formats as "800m".
			long m = (long) meters;
			long km = m / 1000;
			m = m - km * 1000;
			if (km > 0) {
				ret = String.format("%dkm %dm", km, m);
			} else {
				ret = String.format("%dm", m);
			}
		} else {
			// 3.281 feet per metre and 5280 feet per mile; in the output, "m" means miles.
			// Example: 2000 m gives ft=6562, mi=1 and a remainder of 1282, which formats as "1m
			// 1282f".
			long ft = (long) (3.281 * meters);
			long mi = (long) (ft / 5280.0);
			ft = (long) (ft - mi * 5280.0);
			if (mi > 0) {
				ret = String.format("%dm %df", mi, ft);
			} else {
				ret = String.format("%df", ft);
			}
		}
		return ret;
	}

	public static double metersToUserdistNumber(SharedPreferences sp,
			double dist) {
		double ret;
		boolean metric = RmlPreferencesActivity.isMetric(sp);

		if (metric) {
			// Metric returns fractional kilometres, for example 1500 gives 1.5. Imperial returns
			// whole miles truncated, for example 2000 m gives 1.0.
			ret = dist / 1000;
		} else {
			long ft = (long) (3.281 * dist);
			long mi = (long) (ft / 5280.0);
			ret = mi;
		}
		return ret;
	}

	public static LocationEntity loc2loc(Location l) {
		// Only the fix fields are copied; other entity fields such as the address parts and poi
		// stay at their defaults.
		LocationEntity e = new LocationEntity();
		e.time = l.getTime();
		e.altitude = l.getAltitude();
		e.longitude = l.getLongitude();
		e.latitude = l.getLatitude();
		e.accuracy = l.getAccuracy();
		e.speed = l.getSpeed();
		e.bearing = l.getBearing();
		e.provider = l.getProvider();
		return e;
	}

	public static Location loc2loc(LocationEntity entity) {
		// The provider set here is replaced by the stored one just below.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setAltitude(entity.altitude);
		l.setAccuracy(entity.accuracy);
		l.setBearing(entity.bearing);
		l.setLatitude(entity.latitude);
		l.setLongitude(entity.longitude);
		l.setProvider(entity.provider);
		l.setSpeed(entity.speed);
		l.setTime(entity.time);
		return l;
	}

	public static GeoPoint loc2GeoPoint(double latitude, double longitude) {
		int lati;
		int longi;
		// The cast truncates toward zero, for example latitude 48.1234567 becomes 48123456.
		lati = (int) (latitude * 1E6);
		longi = (int) (longitude * 1E6);
		return new GeoPoint(lati, longi);
	}

	public static GeoPoint loc2GeoPoint(LocationEntity l) {
		// A null entity yields null, which fitPoints skips.
		if (l == null) {
			return null;
		}
		int lati;
		int longi;
		lati = (int) (l.latitude * 1E6);
		longi = (int) (l.longitude * 1E6);
		return new GeoPoint(lati, longi);
	}

	public static <K, V extends Comparable<V>> Map<K, V> sortByValues(
			final Map<K, V> map) {
		// Values are ordered descending. Ties return 1 instead of 0, so the TreeMap never treats
		// two keys with equal values as the same key and keeps them all. Example: {a:3, b:5, c:3}
		// keeps all three, with b first.
		Comparator<K> valueComparator = new Comparator<K>() {
			@Override
			public int compare(K k1, K k2) {
				int compare = map.get(k2).compareTo(map.get(k1));
				if (compare == 0) {
					compare = 1;
				}
				return compare;
			}
		};
		Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
		sortedByValues.putAll(map);
		return sortedByValues;
	}

	/**
	 * Cached result of isDebugBuild; it is null until the first call and then reused by every
	 * later call.
	 */
	private static Boolean _isDebugBuild;

	@SuppressLint("PackageManagerGetSignatures")
	public static Boolean isDebugBuild(Context ctx) {

		if (_isDebugBuild == null) {
			try {
				// It is set to false before the lookup, so a NameNotFoundException still leaves
				// false cached and later calls skip the lookup.
				_isDebugBuild = false;
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(
						ctx.getPackageName(), PackageManager.GET_SIGNATURES);
				Signature[] sigs = pi.signatures;
				for (int i = 0; i < sigs.length; ++i) {
					if (sigs[i].hashCode() == DEBUG_SIGNATURE_HASH) {
						Ln.d(TAG, "This is a debug build!");
						_isDebugBuild = true;
						break;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Ln.e(TAG, e);
			}
		}
		return _isDebugBuild;
	}

	public static String locKey(LocationEntity l) {
		// A POI's text takes precedence; otherwise the key is the first two address parts, trimmed
		// with saveTrim and joined by a comma.
		if (l.poi == null) {
			return StringUtils.saveTrim(l.addr0) + ", "
					+ StringUtils.saveTrim(l.addr1);
		}
		return l.poi.text;
	}

	public static String getInstalledVersion(Context ctx) {
		// The result is an empty string if the package lookup fails.
		String versionName = "";
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Ln.e(TAG, e);
		}
		return versionName;
	}

	public static void showDialog(Context ctx, String title,
			String[] disclaimer) {
		// A null list shows no dialog at all.
		if (disclaimer == null) {
			return;
		}
		final Dialog d = new Dialog(ctx);
		d.setContentView(R.layout.newdialog);
		d.setTitle(title);
		d.setCancelable(true);
		String versionName = getInstalledVersion(ctx);
		TextView info1 = (TextView) d.findViewById(R.id.ndinfo1);
		info1.setText(R.string.app_name);
		TextView info2 = (TextView) d.findViewById(R.id.ndinfo2);
		info2.setText("version: " + versionName);
		TextView text = (TextView) d.findViewById(R.id.ndtext);
		StringBuilder dis = new StringBuilder();
		for (int i = 0; i < disclaimer.length; i++) {
			Ln.d(i + ". " + disclaimer[i]);
			dis.append(disclaimer[i] + "\n");
		}
		text.setText(dis.toString());
		ImageView img = (ImageView) d.findViewById(R.id.ndimg);
		img.setImageResource(R.drawable.icon);
		Button ok = (Button) d.findViewById(R.id.ndok);
		final VersionService svc = ServiceProvider.getInstance(ctx).versionService;
		// Only the OK button records the version through updateVersion. Dismissing the cancelable
		// dialog another way closes it without recording.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				svc.updateVersion();
				d.cancel();
			}
		});
		d.show();
	}

	public static void rateApp(final Context ctx, final Preferences p) {
		final Dialog d = new Dialog(ctx);
		d.setContentView(R.layout.rateappdialog);
		d.setTitle(R.string.please_rate);
		d.setCancelable(true);
		TextView text = (TextView) d.findViewById(R.id.ratext);
		String[] letext = ctx.getResources().getStringArray(
				R.array.please_rate_desc);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < letext.length; i++) {
			sb.append(letext[i] + "\n");
		}
		text.setText(sb.toString());
		Button bYes = (Button) d.findViewById(R.id.rayes);
		// "Yes" stores rated=true and opens the store listing. "Stop" stores rated=true only. "No"
		// just closes, so rated stays unchanged.
		bYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.cancel();
				p.rated = true;
				p.savePrefs();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.sb.rml"));
				ctx.startActivity(intent);
			}
		});
		Button bNo = (Button) d.findViewById(R.id.rano);
		bNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.cancel();
			}
		});
		Button bStopit = (Button) d.findViewById(R.id.rastopit);
		bStopit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.cancel();
				p.rated = true;
				p.savePrefs();
			}
		});
		d.show();
	}

	public static Locale getLocale(Context ctx) {
		if (ctx == null) {
			// Without a context, German is used as the fallback locale.
			return Locale.GERMAN;
		}
		return ctx.getResources().getConfiguration().locale;
	}

	public static boolean checkAddress(Context ctx, LocationEntity l) {
		boolean ret = false;
		// All three address parts must be present, and addr2 is used as the country code. An empty
		// addr2 gives an empty display country, so the result is false.
		if (l.addr0 != null && l.addr1 != null && l.addr2 != null) {
			Locale thatLocale = new Locale(getLocale(ctx).getLanguage(),
					l.addr2);
			if (!StringUtils.empty(thatLocale.getDisplayCountry())) {
				ret = true;
			}
		}
		return ret;
	}

	public static String country(Context ctx, String iso) {
		String t;
		// If no display name is produced for the code, the raw code itself is returned.
		Locale thatLocale = new Locale(getLocale(ctx).getLanguage(), iso);
		t = thatLocale.getDisplayCountry();
		if (StringUtils.empty(t)) {
			t = iso;
		}
		return t;
	}

	public static String md5(final String s) {
		final String MD5 = "MD5";
		String md5 = "";
		try {
			MessageDigest digest = MessageDigest.getInstance(MD5);
			// getBytes uses the platform default charset, so the digest depends on it for
			// non-ASCII input.
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Each byte becomes one or two hex digits with no zero padding, for example 0x0a
				// gives "a" and 0xff gives "ff". The result can therefore be shorter than 32
				// characters.
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
			md5 = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			Ln.e(TAG, e);
		}
		return md5;
	}

	public static String getApiKey(Context ctx) {
		// The production key is the default; the development key replaces it only when
		// isDebugBuild reports true.
		String apiKey = ctx.getResources().getString(R.string.apiKey_prod);
		if (Utilities.isDebugBuild(ctx)) {
			apiKey = ctx.getResources().getString(R.string.apiKey_dev);
		}
		return apiKey;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		final boolean ret;
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Any active network counts as available; whether it is actually connected is not checked.
		ret = activeNetworkInfo != null;
		Ln.d("isNetworkAvailable: " + ret);
		return ret;
	}

	public static void save(File f, String s) {
		save(f, s, false);
	}

	public static void save(File f, String s, boolean append) {
		OutputStreamWriter out = null;
		try {
			// Missing parent directories are created first. I/O errors are only logged, so callers
			// cannot tell whether the write succeeded.
			File parent = new File(f.getParent());
			parent.mkdirs();
			// With append true, the text is added to the end of the existing file; otherwise the
			// file is overwritten.
			OutputStream fout = new FileOutputStream(f, append);
			OutputStream bout = new BufferedOutputStream(fout);
			out = new OutputStreamWriter(bout);
			out.write(s);
			out.flush();
			out.close();
		} catch (IOException e) {
			Ln.e(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Ln.e(e);
				}
			}
		}
	}

	public static float dp2px(Activity activity, int dp) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: 10 dp at density 1.5 gives 15.0 px; px2dp truncates, so 16 px gives 10.
		return dp * metrics.density;
	}

	public static int px2dp(Activity activity, float px) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int) (px / metrics.density);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean hasPermanentMenuKey(Context ctx) {
		// Below API 14 a hardware menu key is assumed; from API 14 on, ViewConfiguration is asked.
		boolean hasPerm = true;
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			hasPerm = ViewConfiguration.get(ctx).hasPermanentMenuKey();
		}
		return hasPerm;
	}
}
