/*
 * Stores the registration id, app version and user choices such as vibration, message count,
 * multi-message, contact list type and chat type. Each public getter and setter pair uses one
 * fixed key and a private helper for its type. A key never stored reads as the helper's default
 * (empty string, false or 0), never null. Setters commit synchronously, so a later getter sees the
 * new value.
 */
package com.talrono.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors for the app's private "talroNoMessenger" preferences file; each key is reread on
 * every call.
 */
public class Settings {

    /**
     * Under Android's SharedPreferences, a null registration_id removes the key, and
     * getRegistrationId then returns "".
     */
    public static void setRegistrationId(Context context, String registration_id) {
        Settings.setString(context, "registration_id", registration_id);
    }

    public static String getRegistrationId(Context context) {
        return Settings.getString(context, "registration_id");
    }

    public static void setAppVersion(Context context, int app_version) {
        Settings.setInt(context, "app_version", app_version);
    }

    /**
     * Returns 0 when no version has been stored.
     */
    public static int getAppVersion(Context context) {
        return Settings.getInt(context, "app_version");
    }

    public static void setVibration(Context context, boolean vibration) {
        Settings.setBoolean(context, "vibration", vibration);
    }

    public static boolean getVibration(Context context) {
        return Settings.getBoolean(context, "vibration");
    }

    public static void setCountMessage(Context context, int count_message) {
        Settings.setInt(context, "count_message", count_message);
    }

    public static int getCountMessage(Context context) {
        return Settings.getInt(context, "count_message");
    }

    public static void setMultiMessage(Context context, boolean multi_message) {
        Settings.setBoolean(context, "multi_message", multi_message);
    }

    public static boolean getMultiMessage(Context context) {
        return Settings.getBoolean(context, "multi_message");
    }

    public static void setTypeContactList(Context context, boolean type_contact_list) {
        Settings.setBoolean(context, "type_contact_list", type_contact_list);
    }

    public static boolean getTypeContactList(Context context) {
        return Settings.getBoolean(context, "type_contact_list");
    }

    /**
     * The key is "chat", not the method's own name.
     */
    public static void setTypeChat(Context context, String chat) {
        Settings.setString(context, "chat", chat);
    }

    public static String getTypeChat(Context context) {
        return Settings.getString(context, "chat");
    }

    /**
     * commit() writes to disk before returning, so it blocks the calling thread.
     */
    private static void setString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("talroNoMessenger", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    /**
     * Empty string is the default, so callers test for emptiness rather than null.
     */
    private static String getString(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("talroNoMessenger", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    private static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("talroNoMessenger", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    private static boolean getBoolean(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("talroNoMessenger", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    private static void setInt(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences("talroNoMessenger", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    /**
     * Each key is written by one typed helper only, which keeps getInt from meeting a value stored
     * as another type and throwing ClassCastException.
     */
    private static int getInt(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("talroNoMessenger", Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }

}
