package com.sb.rml.service;

import android.content.Context;

import com.sb.rml.utils.Ln;
import com.sb.rml.utils.RmlDbUtil;

/**
 * process-wide holder of one instance of each service
 */
public class ServiceProvider {

    private static final String TAG = ServiceProvider.class.getName();

    private static ServiceProvider instance;

    public AlarmService alarmService;

    public ArchiveService archiveService;

    public LocationService locationService;

    public PoiService poiService;

    public StatisticService statisticService;

    public VersionService versionService;

    public GraphsService graphsService;

    private ServiceProvider(Context ctx) {
        alarmService = new AlarmService(ctx);
        archiveService = new ArchiveService(ctx);
        locationService = new LocationService(ctx);
        poiService = new PoiService(ctx);
        statisticService = new StatisticService(ctx);
        versionService = new VersionService(ctx);
        graphsService = new GraphsService(ctx);
    }

    /**
     * The first call opens the database and creates the services. They are bound to the
     * application context, since the instance outlives the activity or receiver that asked first.
     */
    public static synchronized ServiceProvider getInstance(Context context) {
        // Synchronized, so two first calls on different threads still create a single instance and
        // start the database once.
        if (instance == null) {
            // getApplicationContext() can return null; the given context is used then.
            Context ctx = context.getApplicationContext();
            if (ctx == null) {
                ctx = context;
            }
            Ln.d(TAG, "opening database and creating services");
            // The database is started before the services are created, and only on the first call,
            // since instance stays set afterwards.
            RmlDbUtil.start(ctx);
            instance = new ServiceProvider(ctx);
        }
        return instance;
    }
}
