/*
 * Contract for screens exposing their Activity and a refresh hook.
 */
package com.sb.rml.tabs;

import android.app.Activity;

public interface RmlActivityInterface {

	public Activity getActivity();
    
	public void refresh();

}
