/*
 * Keeps the library's state between runs as keys in one private SharedPreferences file. Each
 * static getter reads a key, and each setter opens its own editor and calls apply, so a later read
 * in the same process sees the value at once while the disk write finishes in the background. The
 * keys form two groups that are cleared separately: clearLogin drops token, email and password,
 * and clearAccount drops the account data but keeps the login. String getters return null for a
 * key that was never set or was removed.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

/**
 * What the library keeps between runs, in one SharedPreferences file: the login (token, email and
 * password) and what belongs to the account (selected application, the token's application, the
 * stamp of the last feed event, whether the database holds the complete set, the visitor ID).
 */
final class ProximiioStorage {
    /**
     * Name of the preferences file; renaming it leaves everything stored under the old name
     * unread.
     */
    private static final String FILE = "io.prinedex.proximiiolibrary";
    private static final String TOKEN = "token";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String APP = "app";
    private static final String TOKEN_APPLICATION = "tokenApplication";
    private static final String DATABASE_EVENT_TIMESTAMP = "databaseEventTimestamp";
    private static final String DATABASE_COMPLETE = "databaseComplete";
    private static final String VISITOR_ID = "visitorID";

    private ProximiioStorage() {
    }

    /**
     * Android returns the same cached instance for a given name within a process, so calling this
     * on every access stays cheap.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    @Nullable
    static String getToken(Context context) {
        return preferences(context).getString(TOKEN, null);
    }

    static void setToken(String token, Context context) {
        preferences(context).edit().putString(TOKEN, token).apply();
    }

    /**
     * {email, password}, or null when none is stored.
     */
    @Nullable
    static String[] getEmailPassword(Context context) {
        SharedPreferences preferences = preferences(context);
        String email = preferences.getString(EMAIL, null);
        String password = preferences.getString(PASSWORD, null);
        // Both values must be present: if either is missing the pair counts as absent and null is
        // returned, never a half-filled array.
        return email != null && password != null ? new String[] {email, password} : null;
    }

    static void setEmailPassword(String email, String password, Context context) {
        preferences(context).edit().putString(EMAIL, email).putString(PASSWORD, password).apply();
    }

    static void clearLogin(Context context) {
        // All three removals share one editor and one apply, so the keys go together.
        preferences(context).edit().remove(TOKEN).remove(EMAIL).remove(PASSWORD).apply();
    }

    static void clearAccount(Context context) {
        // The login keys are left alone, so a saved email and password survive clearing the
        // account.
        preferences(context).edit().remove(APP).remove(TOKEN_APPLICATION).remove(DATABASE_EVENT_TIMESTAMP)
                .remove(DATABASE_COMPLETE).remove(VISITOR_ID).apply();
    }

    /**
     * The application the app selected; null for none.
     */
    @Nullable
    static String getApp(Context context) {
        return preferences(context).getString(APP, null);
    }

    static void setApp(@Nullable String app, Context context) {
        // Putting null removes the key in SharedPreferences, so passing null makes getApp return
        // null again.
        preferences(context).edit().putString(APP, app).apply();
    }

    /**
     * The application that the stored token belongs to.
     */
    @Nullable
    static String getTokenApplication(Context context) {
        return preferences(context).getString(TOKEN_APPLICATION, null);
    }

    static void setTokenApplication(String app, Context context) {
        preferences(context).edit().putString(TOKEN_APPLICATION, app).apply();
    }

    @Nullable
    static String getDatabaseEventTimestamp(Context context) {
        return preferences(context).getString(DATABASE_EVENT_TIMESTAMP, null);
    }

    static void setDatabaseEventTimestamp(String timestamp, Context context) {
        preferences(context).edit().putString(DATABASE_EVENT_TIMESTAMP, timestamp).apply();
    }

    static boolean getDatabaseComplete(Context context) {
        // Reads false when the key is unset or was cleared, so a fresh or cleared account counts
        // as incomplete.
        return preferences(context).getBoolean(DATABASE_COMPLETE, false);
    }

    static void setDatabaseComplete(boolean complete, Context context) {
        preferences(context).edit().putBoolean(DATABASE_COMPLETE, complete).apply();
    }

    @Nullable
    static String getVisitorID(Context context) {
        return preferences(context).getString(VISITOR_ID, null);
    }

    static void setVisitorID(String visitorID, Context context) {
        preferences(context).edit().putString(VISITOR_ID, visitorID).apply();
    }
}
