/*
 * Static logging front end over android.util.Log that does nothing unless enabled is set. Callers
 * either give a tag, or let logWithCaller and dumpPreferences take their caller's simple class
 * name from the stack. When the shared tag is set, those two methods log under it and put the
 * caller name at the start of the message instead. All output ends in logAt, which maps the level
 * to the matching Log call.
 */
package com.lansator.sublauncher.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

public final class Logger {

    /**
     * When non-null, replaces the per-caller tag in logWithCaller and dumpPreferences.
     */
    public static String tag = null;
    /**
     * Defaults to false, so nothing is logged until it is set true; each logging method checks it
     * first.
     */
    public static boolean enabled;

    /**
     * Returns defaultValue only for null; an empty string is returned as it is.
     */
    public static String orDefault(final String value, final String defaultValue) {
        return null == value ? defaultValue : value;
    }

    public static void dumpPreferences(Context context){

        if(!Logger.enabled) return;
        // Frame 1 is the direct caller, and its class name is cut after the last dot, so
        // "com.x.MainReceiver" becomes "MainReceiver".
        final String method = new Throwable().getStackTrace()[1].getClassName();
        final String caller = method.substring(method.lastIndexOf('.') + 1);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Map<String, ?> allEntries = preferences.getAll();
        final Iterator<String> iterator = allEntries.keySet().iterator();

        // With a shared tag, each line is prefixed with the caller name; without one, the caller
        // name is the tag and entries are indented under the header.
        if (Logger.tag != null) {
            logAt(Log.DEBUG, Logger.tag, caller + " >>> [DUMP] SharedPreferences", null);
            while (iterator.hasNext()) {
                final String key = iterator.next();
                final String value = orDefault(allEntries.get(key).toString(), "null");
                logWithTag(Log.DEBUG, Logger.tag, caller + " >>> " + key + " --> " + value);
            }
        }
        else{
            logAt(Log.DEBUG, caller, "[DUMP] SharedPreferences", null);
            while(iterator.hasNext()){
                final String key = iterator.next();
                final String value = orDefault(allEntries.get(key).toString(), "null");
                logWithTag(Log.DEBUG, caller, "  >> " + key + " --> " + value);
            }
        }

    }


    public static void logWithCaller(int level, String message){

        if(!Logger.enabled) return;
        // Same lookup as dumpPreferences, so if this is called through another helper, that
        // helper's class is reported instead.
        final String method = new Throwable().getStackTrace()[1].getClassName();
        final String caller = method.substring(method.lastIndexOf('.') + 1);

        if (Logger.tag != null) {
            logAt(level, Logger.tag, caller + " >>> " + message, null);
        }
        else {
            logAt(level, caller, message, null);
        }
    }

    public static void logWithTag(int level, String tag, String message){

        if(!Logger.enabled) return;

        logAt(level, tag, message, null);
    }


    /**
     * Levels other than ERROR, WARN, INFO, DEBUG and VERBOSE, such as Log.ASSERT, fall through the
     * switch and log nothing.
     */
    public static void logAt(int level, final String tag, final String message, final Throwable raisedException){
        if(!Logger.enabled) return;
        switch (level){
            case Log.ERROR:
                if (raisedException == null)
                    Log.e(tag, message);
                else
                    Log.e(tag, message, raisedException);
                break;
            case Log.WARN:
                if (raisedException == null)
                    Log.w(tag, message);
                else
                    Log.w(tag, message, raisedException);
                break;
            case Log.INFO:
                if (raisedException == null)
                    Log.i(tag, message);
                else
                    Log.i(tag, message, raisedException);
                break;
            case Log.DEBUG:
                if (raisedException == null)
                    Log.d(tag, message);
                else
                    Log.d(tag, message, raisedException);
                break;
            case Log.VERBOSE:
                if (raisedException == null)
                    Log.v(tag, message);
                else
                    Log.v(tag, message, raisedException);
                break;
        }
    }
}
