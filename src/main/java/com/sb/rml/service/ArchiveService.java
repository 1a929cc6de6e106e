/*
 * Provides two maintenance actions on the local database. restore empties the location and POI
 * tables and rebuilds locations from archive rows, reporting progress through a Progressor.
 * exportDB copies the raw database file from the app's data directory to external storage and
 * reports the result in a toast.
 */
package com.sb.rml.service;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.sb.rml.RmlPreferencesActivity;
import com.sb.rml.persistence.ArchiveEntity;
import com.sb.rml.persistence.LocationEntity;
import com.sb.rml.persistence.PoiEntity;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Progressor;
import com.sb.rml.utils.RmlDbUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;

public class ArchiveService extends ServiceSupport {

    private static final String TAG = ArchiveService.class.getName();

    public ArchiveService(Context ctx) {
        super(ctx);
    }

    /**
     * The progress maximum starts at 3 for the two deletes and the fetch, then grows by the number
     * of archive rows. For example, 100 rows give a total of 103 increments.
     */
    public void restore(Progressor progressor) {
    	progressor.setMax(3);

    	progressor.incrementProgressBy(1);
    	// All locations are deleted before rebuilding, and POIs are deleted too, since restored
    	// locations carry no POI link.
    	Model.execute(ModelQuery.delete().from(LocationEntity.class).getQuery());

    	progressor.incrementProgressBy(1);
    	Model.execute(ModelQuery.delete().from(PoiEntity.class).getQuery());

    	progressor.incrementProgressBy(1);
    	int minAccuracy = RmlPreferencesActivity.minAccuracy(sp);
    	List<ArchiveEntity> result = Model.fetchQuery(ModelQuery.select().from(ArchiveEntity.class).orderBy("ArchiveEntity.id").getQuery(), ArchiveEntity.class);
    	progressor.add2Max(result.size());

        for(ArchiveEntity archiveEntity : result) {
        	progressor.incrementProgressBy(1);
        	// Lower accuracy values mean a tighter fix, so only rows under the configured limit
        	// return; for a limit of 50, accuracy 30 is kept and 80 is dropped.
        	if(archiveEntity.accuracy < minAccuracy) {
        		Ln.d(TAG, "restoring: " + archiveEntity);
        		LocationEntity le = new LocationEntity();
        		le.addr0 = null;
        		le.addr1 = null;
        		le.addr2 = null;
        		// Takes every field except id; insert then gives the row a new generated id in
        		// archive id order.
        		le.copyFrom(archiveEntity);
        		le.insert();
        	}
        }
    }

    public void exportDB() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Nothing happens and no toast appears if external storage is not writable or the
            // database file does not exist.
            if (sd.canWrite()) {
                // The path is fixed to this package's databases folder under the data directory;
                // the backup keeps the same file name in the external storage root and overwrites
                // any earlier copy.
                String currentDBPath = "/data/com.sb.rml/databases/" + RmlDbUtil.DATABASE_NAME;
                String backupDBPath = RmlDbUtil.DATABASE_NAME;
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = null;
                    FileChannel dst = null;
                    try {
                        src = new FileInputStream(currentDB).getChannel();
                        dst = new FileOutputStream(backupDB).getChannel();
                        // Copies the whole file from position 0 in one transfer.
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        if (src != null) {
                            src.close();
                        }
                        if (dst != null) {
                            dst.close();
                        }
                    }
                    Toast.makeText(ctx, "db file has been copied to: " + backupDB, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Ln.e(TAG, e);
            Toast.makeText(ctx, "db file could not be copied: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
