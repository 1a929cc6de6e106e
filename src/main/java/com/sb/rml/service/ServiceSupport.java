package com.sb.rml.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * base of the services: gives them the context they were made with and its default shared
 * preferences
 */
public class ServiceSupport {

    protected Context ctx;

    protected SharedPreferences sp;

    public ServiceSupport(Context ctx) {
        this.ctx = ctx;
        // With the application context from ServiceProvider, every service reads the same default
        // preferences.
        this.sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }
}
