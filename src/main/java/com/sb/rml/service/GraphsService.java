/*
 * Supplies data for graphs: the composite table is refreshed from locations first, then
 * CompositeEntity rows of one type within a time range are read. Either overload works; the
 * Preferences one reads the range from stored preferences.
 */
package com.sb.rml.service;

import android.content.Context;

import com.sb.rml.persistence.CompositeEntity;
import com.sb.rml.utils.Preferences;
import com.sb.rml.utils.Progressor;

import java.util.List;

import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.sql.C;

public class GraphsService extends ServiceSupport {

    public GraphsService(Context ctx) {
        super(ctx);
    }

    public List<CompositeEntity> graphData(Preferences preferences, int type, Progressor progressor) {
    	// Reloads preferences so rangestart and rangeend reflect the current settings before they
    	// are read.
    	preferences.readPrefs();

        return graphData(preferences.rangestart, preferences.rangeend, type, progressor);
    }

	public List<CompositeEntity> graphData(long from, long to, int type, Progressor progressor) {
        LocationService locationService = ServiceProvider.getInstance(ctx).locationService;
        // Rebuilds composites before querying, so graphs include recent locations; progress is
        // reported through the same Progressor.
        locationService.writeComposite(progressor);
        // Both bounds are inclusive, rows with zero distance are left out, and results are in time
        // order.
        return Model.fetchQuery(ModelQuery.select().from(CompositeEntity.class).where(C.and(C.geq("time", from), C.leq("time", to), C.eq("type", type), C.gt("distance", 0))).orderBy("CompositeEntity.time").getQuery(), CompositeEntity.class);
    }
}
