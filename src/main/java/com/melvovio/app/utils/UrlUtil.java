package com.melvovio.app.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvovio.app.utils.database.DB;
import com.melvovio.naseba7855.R;

/**
 * This class will build your base urls and make sure you get the one matching the current telratix app and environment.
 *
 */
public class UrlUtil {

    /**
     * This method returns the stream url to use for images and videos.
     * @param context The context used to build the url.
     * @return The stream url used for images and videos.
     */
    public static String streamUrl(@Nullable Context context) {

        String stream_url = "";

        if (context != null) {

            if(context.getResources().getBoolean(R.bool.loopdapp)) {

                String environment = "";
                // Environment lookup order: the event's own "environment", then its app's (by
                // appid, else App.id), then the appcontainer row matching tceventid, then the one
                // matching the app's tcappid.
                String eventId = Event.getInstance().getId();

                // determining the used environment is a mess honestly, though it will work
                if (eventId == null) {
                    TCObject appContainer = DB.getFirstObject("appcontainer");
                    // With no current event, the first appcontainer row decides, defaulting to
                    // aws-eu.
                    environment = appContainer.get("environment", "aws-eu");
                } else {
                    TCObject event = DB.getFirstObject("events", "id", eventId);
                    if (event.has("environment")) {
                        environment = event.get("environment");
                    } else {

                        // Overwritten in both branches below.
                        TCObject appObj = new TCObject();

                        // get app object
                        if (event.has("appid")) {
                            appObj = DB.getFirstObject("app", "id", event.get("appid"));
                        } else {
                            appObj = DB.getFirstObject("app", "id", App.id);
                        }

                        if (appObj.has("environment")) {
                            environment = appObj.get("environment");
                        }
                        // Appcontainer rows are consulted only when the app gave no usable value.
                        if (environment == null || environment.equals("")) {
                            TCObject appContainer = DB.getFirstObject("appcontainer", "tceventid", eventId);
                            environment = appContainer.get("environment");
                            // The tcappid lookup needs the app row's id, so it is skipped when
                            // that row has none.
                            if ((environment == null || environment.equals("")) && appObj.has("id")) {
                                TCObject appContainer2 = DB.getFirstObject("appcontainer", "tcappid", appObj.get("id"));
                                environment = appContainer2.get("environment");
                            }
                        }
                    }
                }

                // Only null is replaced; an empty string matches no name below and falls through
                // to base_stream_url.
                if (environment == null) {
                    environment = "aws-eu";
                }

                // Stream URLs exist for eu, syd, us and uat only; any other name ends at the
                // generic URL after this block.
                if (environment.equals("aws-eu")) {
                    return context.getString(R.string.base_stream_url_eu);
                } else {
                    if (environment.equals("aws-syd")) {
                        return context.getString(R.string.base_stream_url_syd);
                    } else {
                        if (environment.equals("aws-us")) {
                            return context.getString(R.string.base_stream_url_us);
                        } else {
                            if (environment.equals("aws-uat")) {
                                return context.getString(R.string.base_stream_url_uat);
                            }
                        }
                    }

                }
            }

            // Reached for non-telratix apps and for environments with no dedicated stream URL.
            stream_url = context.getString(R.string.base_stream_url);
        }

        // Empty when context is null.
        return stream_url;
    }

    /**
     * This method returns the api url, used for requests where the body or reponse is json.
     * @param context The context used to build the url.
     * @return The API url.
     */
    public static String apiUrl(@Nullable Context context) {

        String apiUrl = "";

        if (context != null) {

            // Same environment resolution as streamUrl; only the API also maps aws-qa and
            // aws-stage.
            if(context.getResources().getBoolean(R.bool.loopdapp)) {

                String environment = "";

                String eventId = Event.getInstance().getId();

                if (eventId == null) {
                    TCObject appContainer = DB.getFirstObject("appcontainer");
                    environment = appContainer.get("environment", "aws-eu");
                } else {
                    TCObject event = DB.getFirstObject("events", "id", eventId);
                    if (event.has("environment")) {
                        environment = event.get("environment");
                    } else {

                        TCObject appObj = new TCObject();

                        // get app object
                        if (event.has("appid")) {
                            appObj = DB.getFirstObject("app", "id", event.get("appid"));
                        } else {
                            appObj = DB.getFirstObject("app", "id", App.id);
                        }

                        if (appObj.has("environment")) {
                            environment = appObj.get("environment");
                        }
                        if (environment == null || environment.equals("")) {
                            TCObject appContainer = DB.getFirstObject("appcontainer", "tceventid", eventId);
                            environment = appContainer.get("environment");
                            if ((environment == null || environment.equals("")) && appObj.has("id")) {
                                TCObject appContainer2 = DB.getFirstObject("appcontainer", "tcappid", appObj.get("id"));
                                environment = appContainer2.get("environment");
                            }
                        }
                    }
                }

                // Only null is replaced; an empty or unknown name falls through to base_api_url.
                if (environment == null) {
                    environment = "aws-eu";
                }

                if (environment.equals("aws-eu")) {
                    return context.getString(R.string.base_api_url_eu);
                } else {
                    if (environment.equals("aws-syd")) {
                        return context.getString(R.string.base_api_url_syd);
                    } else {
                        if (environment.equals("aws-us")) {
                            return context.getString(R.string.base_api_url_us);
                        } else {
                            if (environment.equals("aws-uat")) {
                                return context.getString(R.string.base_api_url_uat);
                            } else {
                                if (environment.equals("aws-qa")) {
                                    return context.getString(R.string.base_api_url_qa);
                                } else {
                                    if (environment.equals("aws-stage")) {
                                        return context.getString(R.string.base_api_url_stage);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached for non-telratix apps and for environment names not listed above.
            apiUrl = context.getString(R.string.base_api_url);
        }

        return apiUrl;
    }

    /**
     *
     * @param context Context used to build the base url.
     * @param urlPath The api url, either relative or absolute.
     * @return The api url.
     */
    @NonNull
    public static String apiUrl(Context context, @NonNull String urlPath) {

        String base = apiUrl(context);

        return concatIfNeeded(base, urlPath);
    }

    /**
     * This method returns the api url used for networking.
     * @param context The context used to build the url.
     * @return The API url.
     */
    public static String networkingApiUrl(Context context) {

        String apiUrl = apiUrl(context);

        // Drops the gateway/call/1.5/ segment from the API base; a base without it is returned
        // unchanged.
        apiUrl = apiUrl.replace("gateway/call/1.5/", "");

        return apiUrl;
    }

    /**
     * This method returns the API url used for uploads.
     * @param context The context used to build the request.
     * @return The upload API url.
     */
    public static String uploadUrl(@Nullable Context context) {

        String uploadUrl = "";

        if (context != null) {

            // Same resolution as streamUrl, with the same four upload environments; others use
            // base_upload_url.
            if(context.getResources().getBoolean(R.bool.loopdapp)) {

                String environment = "";

                String eventId = Event.getInstance().getId();

                if (eventId == null) {
                    TCObject appContainer = DB.getFirstObject("appcontainer");
                    environment = appContainer.get("environment", "aws-eu");
                } else {
                    TCObject event = DB.getFirstObject("events", "id", eventId);
                    if (event.has("environment")) {
                        environment = event.get("environment");
                    } else {

                        TCObject appObj = new TCObject();

                        // get app object
                        if (event.has("appid")) {
                            appObj = DB.getFirstObject("app", "id", event.get("appid"));
                        } else {
                            appObj = DB.getFirstObject("app", "id", App.id);
                        }

                        if (appObj.has("environment")) {
                            environment = appObj.get("environment");
                        }
                        if (environment == null || environment.equals("")) {
                            TCObject appContainer = DB.getFirstObject("appcontainer", "tceventid", eventId);
                            environment = appContainer.get("environment");
                            if ((environment == null || environment.equals("")) && appObj.has("id")) {
                                TCObject appContainer2 = DB.getFirstObject("appcontainer", "tcappid", appObj.get("id"));
                                environment = appContainer2.get("environment");
                            }
                        }
                    }
                }

                if (environment == null) {
                    environment = "aws-eu";
                }

                if (environment.equals("aws-eu")) {
                    return context.getString(R.string.base_upload_url_eu);
                } else {
                    if (environment.equals("aws-syd")) {
                        return context.getString(R.string.base_upload_url_syd);
                    } else {
                        if (environment.equals("aws-us")) {
                            return context.getString(R.string.base_upload_url_us);
                        } else {
                            if (environment.equals("aws-uat")) {
                                return context.getString(R.string.base_upload_url_uat);
                            }
                        }
                    }

                }
            }

            uploadUrl = context.getString(R.string.base_upload_url);
        }

        return uploadUrl;
    }

    /**
     *
     * @param context Context used to build the base url.
     * @param urlPath The upload url, either relative or absolute.
     * @return The upload url.
     */
    @NonNull
    public static String uploadUrl(Context context, @NonNull String urlPath) {

        String base = uploadUrl(context);

        return concatIfNeeded(base, urlPath);
    }

    /**
     * Always the single telratix_global_service resource, regardless of environment.
     */
    public static String telratixGlobalApiUrl(@Nullable Context context) {

        String telratixGlobalApiUrl = "";

        if (context != null) {
            telratixGlobalApiUrl = context.getString(R.string.telratix_global_service);
        }

        return telratixGlobalApiUrl;
    }

    @NonNull
    public static String telratixGlobalApiUrl(Context context, @NonNull String urlPath) {

        String base = telratixGlobalApiUrl(context);

        return concatIfNeeded(base, urlPath);
    }

    @NonNull
    public static String streamUrl(Context context, @NonNull String urlPath) {

        String base = streamUrl(context);

        return concatIfNeeded(base, urlPath);
    }

    public static String webappDomain(@Nullable Context context) {

        String webappUrl = "";

        if (context != null) {

            // The context is only a guard here; the app row is found by App.id.
            TCObject appObj = DB.getFirstObject("app", "id", App.id);

            webappUrl = appObj.get("cookiedomain", "");

        }

        return webappUrl;
    }

    public static String webappUrl(@Nullable Context context) {

        String webappUrl = "";

        if (context != null) {

            TCObject appObj = DB.getFirstObject("app", "id", App.id);
            String cookieDomain = appObj.get("cookiedomain", "");

            // Wraps the stored domain in an https scheme and trailing slash, so relative paths can
            // be appended directly.
            webappUrl = "https://" + cookieDomain + "/";

        }

        return webappUrl;
    }

    @NonNull
    public static String webappUrl(Context context, @NonNull String urlPath) {

        String base = webappUrl(context);

        return concatIfNeeded(base, urlPath);
    }

    @NonNull
    private static String concatIfNeeded(String base, String urlPath) {
        // Absolute http or https paths are used as given and the base is ignored; relative ones
        // are joined with no separator added, so the slash must come from base or path. The prefix
        // check is case-sensitive.
        if(!urlPath.startsWith("http://") && !urlPath.startsWith("https://")) {
            return base + urlPath;
        }
        return urlPath;
    }

    /**
     * Get a resized image URL, passing both height and width
     *
     * @param url Image URL
     * @param imgSize required image size in pixels
     */
    @NonNull
    public static String resizeEtouchesUrl(@NonNull String url, int imgSize) {
        // Square resize: the same size for width and height.
        return resizeEtouchesUrl(url, imgSize, imgSize);
    }

    /**
     * Get a resized image URL, passing both height and width
     *
     * @param url Image URL
     * @param width required image width in pixels
     * @param height required image height in pixels
     */
    @NonNull
    public static String resizeEtouchesUrl(String url, int width, int height) {
        // eTouches stream images
        if (url.contains("stream.cdn-host.example")) {
            // Every "/original/" segment becomes "/WIDTHxHEIGHT/", e.g. 200 and 100 give
            // "/200x100/"; other hosts and URLs without that segment are returned unchanged.
            return url.replace("/original/", "/" + width + "x" + height + "/");
        }
        return url;
    }
}
