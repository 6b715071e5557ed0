/*
 * Wraps private SharedPreferences files for several small pieces of app state: fingerprint-login
 * flags, stored login credentials per app and optionally per event, the last used camera, and sync
 * timestamps for offline registrants and per-event offline check-in. Each nested class keeps its
 * own file name and keys. Camera writes into the same "fingerprint" file as Fingerprint, under a
 * different key. All writes use commit(), which saves synchronously on the calling thread.
 * Fingerprint.isFingerprintEnabledForAppOrEvent reads both its own flag and
 * FingerprintLogin.getLogin, so it returns true only after setIsFingerprintEnabled(true) and a
 * non-empty login saved by setCredentials.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvovio.naseba7855.R;

import java.util.Date;

public class SharedPreferenceHelper {
    /**
     * Returns null only when context is null; callers in this file fall back to defaults in that
     * case.
     */
    @Nullable
    public static SharedPreferences getSharedPreference(Context context, String sharedPreferenceName) {
        return context == null ? null : context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
    }

    @Nullable
    public static SharedPreferences.Editor getSharedPreferenceEditor(Context context, String sharedPreferenceName) {
        // Stays null when context is null, so the setters that use it skip the write.
        SharedPreferences.Editor editor = null;
        if (context != null) {
            SharedPreferences sharedPreference = context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
            if (sharedPreference != null) {
                editor = sharedPreference.edit();
            }
        }
        return editor;
    }

    public static class Fingerprint {
        private static final String SHARED_PREFERENCE_NAME = "fingerprint";
        private static final String FINGERPRINT_ENABLED = "fingerprint_enabled";
        private static final String FINGERPRINT_PROMPT_SHOWN = "fingerprint_prompt_shown";

        /**
         * Defaults to false when the flag was never written.
         */
        public static boolean isFingerprintEnabled(@NonNull Context context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(FINGERPRINT_ENABLED, false);
        }

        /**
         * Returns true when the device cannot use fingerprints (API below 23, no
         * FingerprintManager, no hardware, or nothing enrolled), so the prompt counts as already
         * shown. Only with enrolled fingerprints is the stored flag read, which defaults to false.
         */
        public static boolean hasFingerprintPromptBeenShown(@NonNull Context context) {
            boolean fingerprintsHWenabled = false;
            // FingerprintManager and FINGERPRINT_SERVICE exist only from API 23.
            if (Build.VERSION.SDK_INT >= 23) {
                // check if a fingerprint is enrolled (and therefore if a fingerprint-prompt should let a user enroll a fingerprint)
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                    fingerprintsHWenabled = true;
                }
            }

            if (!fingerprintsHWenabled) {
                return true;
            } else {
                SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
                return sharedPreferences.getBoolean(FINGERPRINT_PROMPT_SHOWN, false);
            }
        }

        public static void setIsFingerprintEnabled(@NonNull Context context, boolean enabled) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(FINGERPRINT_ENABLED, enabled);
            editor.commit();
        }

        public static void setFingerprintPromtHasBeenShown(@NonNull Context context, boolean shown) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(FINGERPRINT_PROMPT_SHOWN, shown);
            editor.commit();
        }

        /**
         * Check if app fingerprint-login is enabled and if so, stored login credentials must exist
         * to return true.
         */

        public static boolean isFingerprintEnabledForAppOrEvent(@NonNull Context context, @NonNull String appid,
                                                                @Nullable String eventid) {
            // Stays false unless the feature flag is on and a non-empty login is stored under this
            // app and event name.
            boolean result = false;

            boolean isFeatureEnabled = isFingerprintEnabled(context);
            if (isFeatureEnabled) {
                // load the stored login to determine if a shared-preference exists
                String login = FingerprintLogin.getLogin(context, appid, eventid);
                if (login != null) {
                    result = true;
                }
            }

            return result;
        }
    }

    /**
     * Credentials are stored per app, and additionally per event in telratix apps.
     */
    public static class FingerprintLogin {

        /**
         * Uses its own "fingerprint_skip_logout" file; the flag defaults to false when unset.
         */
        public static boolean shouldSkipNextLogout(@NonNull Context context) {
            String SHARED_PREFERENCE_NAME = "fingerprint_skip_logout";
            String SHOULD_SKIP_LOGOUT = "skipNextLogout";
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(SHOULD_SKIP_LOGOUT, false);
        }

        public static void setSkipNextLogout(@NonNull Context context, Boolean skipNextLogout) {
            String SHARED_PREFERENCE_NAME = "fingerprint_skip_logout";
            String SHOULD_SKIP_LOGOUT = "skipNextLogout";
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(SHOULD_SKIP_LOGOUT, skipNextLogout);
            editor.commit();
        }

        /**
         * Builds the credentials file name. With appid "12" and eventid "7" it gives
         * "fingerprint_login_12_7" when R.bool.loopdapp is true, and "fingerprint_login_12"
         * otherwise.
         */
        @NonNull
        private static String getSharedPreferenceName(@NonNull Context context, @NonNull String appid,
                                                      @Nullable String eventid) {
            String SHARED_PREFERENCE_NAME = "fingerprint_login_";
            SHARED_PREFERENCE_NAME = SHARED_PREFERENCE_NAME + appid;
            // the eventid is only part of the name for telratix apps
            if (context.getResources().getBoolean(R.bool.loopdapp) && !StringUtil.isNullOREmpty(eventid)) {
                SHARED_PREFERENCE_NAME = SHARED_PREFERENCE_NAME + "_" + eventid;
            }
            return SHARED_PREFERENCE_NAME;
        }

        /**
         * Passes eventid unchanged while the other methods map null to "". Both resolve to the
         * same file name, because getSharedPreferenceName ignores either value.
         */
        public static void clearCredentials(@NonNull Context context, @NonNull String appid, @Nullable String eventid) {
            String sharedPreferenceName = getSharedPreferenceName(context, appid, eventid);
            // with android nougat you are able to remove shared preferences with one call
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences(sharedPreferenceName);
            } else {
                // for older versions we get the shared-preferences an delete all contents (not the shared-preference itself)
                SharedPreferences pref = context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.clear();
                edit.commit();
            }
        }

        public static void setCredentials(@NonNull Context context, @NonNull String appid, @Nullable String eventid,
                                          @Nullable String login, @Nullable String passhash) {
            // Mapping null to "" gives the same file name as a null eventid; see
            // getSharedPreferenceName.
            final String SHARED_PREFERENCE_NAME = getSharedPreferenceName(context, appid, eventid == null ? "" : eventid);
            final String LOGIN = "login";
            final String PASSHASH = "passhash";


            SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            // SharedPreferences treats putString with a null value as remove, so a null login or
            // passhash clears that key.
            edit.putString(LOGIN, login);
            edit.putString(PASSHASH, passhash);
            edit.commit();
        }

        @Nullable
        public static String getLogin(@NonNull Context context, @NonNull String appid, @Nullable String eventid) {
            final String SHARED_PREFERENCE_NAME = getSharedPreferenceName(context, appid, eventid == null ? "" : eventid);
            final String LOGIN = "login";

            SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            // A missing, empty or "null" login comes back as null, which
            // isFingerprintEnabledForAppOrEvent treats as no stored credentials.
            String login = pref == null ? "" : pref.getString(LOGIN, "");

            return pref != null && StringUtil.isNullOREmpty(login) ? null : login;
        }

        @Nullable
        public static String getPasshash(@NonNull Context context, @NonNull String appid, @Nullable String eventid) {
            final String SHARED_PREFERENCE_NAME = getSharedPreferenceName(context, appid, eventid == null ? "" : eventid);
            final String PASSHASH = "passhash";

            SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            String passhash = pref.getString(PASSHASH, "");

            // A missing, empty or "null" passhash comes back as null.
            return StringUtil.isNullOREmpty(passhash) ? null : passhash;
        }
    }

    public static class Camera {
        /**
         * Shares the "fingerprint" file with the Fingerprint class, which uses different keys.
         */
        private static final String SHARED_PREFERENCE_NAME = "fingerprint";
        private static final String LAST_USED_CAMERA = "last_used_camera";

        public static final String FRONT_CAMERA = "front";
        public static final String BACK_CAMERA = "back";

        @NonNull
        public static String getLastUsedCamera(@NonNull Context context) {
            SharedPreferences sharedPreferences = SharedPreferenceHelper.getSharedPreference(context, SHARED_PREFERENCE_NAME);

            // Falls back to BACK_CAMERA when context is null or no camera was saved.
            return sharedPreferences == null ? BACK_CAMERA : sharedPreferences.getString(LAST_USED_CAMERA, BACK_CAMERA);
        }

        public static void toggleLastUsedCamera(@NonNull Context context) {
            // Any stored value other than FRONT_CAMERA, including the default, switches to front.
            if (getLastUsedCamera(context).equals(FRONT_CAMERA)) {
                setLastUsedCamera(context, BACK_CAMERA);
            } else {
                setLastUsedCamera(context, FRONT_CAMERA);
            }
        }

        public static void setLastUsedCamera(@NonNull Context context, @NonNull String camera) {
            // With a null context the editor is null and nothing is saved.
            SharedPreferences.Editor editor = SharedPreferenceHelper.getSharedPreferenceEditor(context, SHARED_PREFERENCE_NAME);
            if (editor != null) {
                editor.putString(LAST_USED_CAMERA, camera);
                editor.commit();
            }
        }
    }

    public static class OfflineRegistrants {
        private static final String SHARED_PREFERENCE_NAME = "registrants_offline";
        private static final String SYNC_TIMESTAMP = "sync_timestamp";

        public static void updateLastSyncTime(@NonNull Context context) {
            long currentTime = System.currentTimeMillis();
            // The time is stored as text already formatted by Dateparser.toDateTime, so
            // getLastSyncTime returns display text rather than a parseable timestamp.
            String currentDateTime = Dateparser.toDateTime(context, new Date(currentTime));

            SharedPreferences.Editor editor = SharedPreferenceHelper.getSharedPreferenceEditor(context, SHARED_PREFERENCE_NAME);
            if (editor != null) {
                editor.putString(SYNC_TIMESTAMP, currentDateTime);
                editor.commit();
            }
        }

        public static String getLastSyncTime(@NonNull Context context) {
            SharedPreferences sharedPreferences = SharedPreferenceHelper.getSharedPreference(context, SHARED_PREFERENCE_NAME);
            // Returns "" when the context is null or no sync was ever recorded.
            return sharedPreferences == null ? "" : sharedPreferences.getString(SYNC_TIMESTAMP, "");
        }
    }

    public static class OfflineCheckIn {
        private static final String SHARED_PREFERENCE_NAME = "checkin_offline";
        private static final String OFFLINE_USAGE = "offline_usage";
        private static final String SYNC_TIMESTAMP = "sync_timestamp";

        /**
         * One file per event, named "checkin_offline_" plus eventId. A null eventId becomes the
         * text "null" in the name.
         */
        private static SharedPreferences getSharedPreference(@NonNull Context context, String eventId) {
            return SharedPreferenceHelper.getSharedPreference(context, SHARED_PREFERENCE_NAME + "_" + eventId);
        }

        public static boolean hasOfflineModeEnabled(@NonNull Context context, String eventId) {
            SharedPreferences sharedPreferences = getSharedPreference(context, eventId);
            // The flag is stored as the text "1" or "0"; any value other than "1", or a missing
            // file, means off.
            return sharedPreferences == null ? false :
                    sharedPreferences.getString(OFFLINE_USAGE, "0").equals("1");
        }

        public static void setOfflineMode(@NonNull Context context, String eventId, boolean enabled) {
            SharedPreferences sharedPreferences = getSharedPreference(context, eventId);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString(OFFLINE_USAGE, enabled ? "1" : "0");

                    // Turning offline mode off also removes the sync time, so getLastSyncTime
                    // returns "" until the next updateLastSyncTime.
                    if (!enabled) {
                        editor.remove(SYNC_TIMESTAMP);
                    }
                    editor.commit();
                }
            }
        }

        public static void updateLastSyncTime(@NonNull Context context, String eventId) {
            long currentTime = System.currentTimeMillis();
            // Formatted with Dateparser.toDateTimeCheckinSync, not the toDateTime formatter used
            // for offline registrants.
            String currentDateTime = Dateparser.toDateTimeCheckinSync(context, new Date(currentTime));

            SharedPreferences sharedPreferences = getSharedPreference(context, eventId);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putString(SYNC_TIMESTAMP, currentDateTime);
                    editor.commit();
                }
            }
        }

        public static String getLastSyncTime(@NonNull Context context, String eventId) {
            SharedPreferences sharedPreferences = getSharedPreference(context, eventId);
            return sharedPreferences == null ? "" : sharedPreferences.getString(SYNC_TIMESTAMP, "");
        }
    }
}
