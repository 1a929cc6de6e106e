/*
 * Restores archived data with a progress dialog and offers a database export. A restore click
 * disables the button, creates the shared progressor and starts a background task. That task runs
 * the archive restore and then location data preparation, in that order, on a worker thread. Back
 * on the UI thread it stops and clears the progressor.
 */
package com.sb.rml;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sb.rml.service.ArchiveService;
import com.sb.rml.service.LocationService;
import com.sb.rml.service.ServiceProvider;
import com.sb.rml.utils.Progressor;

public class RestoreActivity extends Activity {
	/**
	 * Dialog id passed to the Progressor; onCreateDialog hands the same id back to it.
	 */
	private static final int PDID = 0;
		
	private Progressor progressor;
	
	// UI
	private Activity self;
	private Button restore;
	
	private ArchiveService archiveService;
	private LocationService locationService;
	
	private class BackgroundTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... data) {
			archiveService.restore(progressor);
			locationService.prepareData(progressor);
			
			// The result is not read by onPostExecute.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressor!=null) {
				progressor.stop();
				progressor = null;
			}
		}
		
	}
	private BackgroundTask task;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.restore);

		self = this;
		
		archiveService = ServiceProvider.getInstance(this).archiveService;
		locationService = ServiceProvider.getInstance(this).locationService;

		restore = (Button) findViewById(R.id.restore);
		Button export = (Button) findViewById(R.id.export_db);
		restore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops repeated taps from starting a second restore task while one is running.
				restore.setClickable(false);

				progressor = new Progressor(self, PDID, "restoring data...", 100);
				progressor.start();
				
				task = new BackgroundTask();
				task.execute();
			}
		});
		
		export.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs directly on the UI thread inside the click handler, with no progress
				// dialog.
				archiveService.exportDB();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// a new instance (e.g. after rotation) or a finished restore has no progressor
		return progressor != null ? progressor.onCreateDialog(id) : null;
	}
}
