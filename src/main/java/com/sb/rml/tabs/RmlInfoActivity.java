/*
 * Shows the help page bundled in the app's assets in a WebView, with the app's shared options
 * menu.
 */
package com.sb.rml.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.sb.rml.R;
import com.sb.rml.utils.Ln;
import com.sb.rml.utils.Utilities;

public class RmlInfoActivity extends Activity {
	private static final String TAG = RmlInfoActivity.class.getName();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        Ln.d(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        
        WebView wv = (WebView) findViewById(R.id.infowv);
        wv.loadUrl("file:///android_asset/info/info.html");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// All menu handling is left to Utilities.optionItems, whose result is returned unchanged.
		return Utilities.optionItems(item, this);
	}	
}
