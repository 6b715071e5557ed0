/*
 * Shows one news item, Facebook post or tweet in a detail screen, and lets the user open its
 * source or share it. onCreateView works out the item type and data from the arguments (a stored
 * news record looked up by id, or a feed object passed as JSON) and hands the fields to
 * showDetails, which fills the views and wires the action button. The share menu item goes through
 * a storage permission check to processSharePost, which either shares text at once or runs
 * ShareTask to download the item image into a local file before calling share. The isShareClicked
 * flag, shared between the fragment and ShareTask, keeps a second tap from starting another
 * download while one is running.
 */
package com.melvovio.app.modules.news;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ImageUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.ShareUtil;
import com.melvovio.app.utils.SharedPreferenceHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.naseba7855.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailFragment extends BaseFragment {

    /**
     * Item id given to the share menu entry in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int SHARE = 434;
    public NewsDetailFragment() {
    }
    @Nullable
    private NewsType newsType;
    private TCObject tco;
    /**
     * Set while a ShareTask is running, so processSharePost ignores repeated taps; every ShareTask
     * exit path clears it again.
     */
    public boolean isShareClicked;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int REQUEST_CODE_PERMISSION_STORAGE = 717;

    @Nullable
    private FeedObject feedObject;

    /**
     * Saves the item id so that, after recreation, onCreateView can reload the news record from
     * the database when the arguments give none. A database record with an id takes priority over
     * the feed object.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (tco != null && tco.has("id")) {
            savedInstanceState.putString("id", tco.get("id"));
        } else if(feedObject != null){
            savedInstanceState.putString("id", feedObject.id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A database record logs with its own event id, while a feed object logs with the current
        // event's id.
        if(tco != null && tco.has("loggingpath")) {
            TCAnalytics.log(getActivity(), tco.get("loggingpath"), "", tco.get("eventid"));
        } else if(feedObject != null && !StringUtil.isNullOREmpty(feedObject.loggingPath)) {
            TCAnalytics.log(getActivity(), feedObject.loggingPath, "", Event.getInstance().getId());
        }

        MixpanelHandler.INSTANCE.trackPageView(getLogEntity(), getLogEntityId());

    }

    /**
     * Maps the item type to the entity name used for page-view and action tracking; it relies on
     * newsType having been set in onCreateView.
     */
    @Nullable
    private String getLogEntity() {
        String entityName = null;
        switch (newsType) {
            case NEWS:
                entityName = "newsitem";
                break;
            case FACEBOOK:
                entityName = "facebook";
                break;
            case TWITTER:
                entityName = "twitter";
                break;
        }
        return entityName;
    }
    /**
     * Uses the same priority as onSaveInstanceState: the database record's id first, then the feed
     * object's id, otherwise null.
     */
    @Nullable
    private String getLogEntityId() {
        String id = null;
        if(tco != null && tco.has("id")) {
            id = tco.get("id");
        } else if(feedObject != null){
            id = feedObject.id;
        }
        return id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the share entry can be added.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (newsType == NewsType.NEWS) {
            tco = DB.getFirstObject("news", "id", args.getString("id"));
        }
    }



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bus_newsdetail, container, false);
        Bundle args = getArguments();

        // A missing bundle or a missing or null "newsType" entry both fall back to NEWS.
        if (args == null) {
            newsType = NewsType.NEWS;
        } else {
            newsType = (NewsType) args.getSerializable("newsType");
        }
        if (newsType == null) {
            newsType = NewsType.NEWS;
        }
        if (args != null) {
            try {
                // A JSON parse failure is only logged, and feedObject stays null, so a NEWS item
                // can still be shown from the database.
                String feedObjectString = args.getString("feedObject");
                if(feedObjectString != null) {
                    JSONObject jo = new JSONObject(feedObjectString);
                    if(jo != null) {
                        feedObject = new FeedObject(jo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (newsType == NewsType.NEWS) {

            // The argument id takes priority; the saved id is read only when that lookup returns
            // nothing, as after process recreation.
            tco = args != null ? DB.getFirstObject("news", "id", args.getString("id")) : null;
            if(savedInstanceState != null && tco == null) {
                String id = savedInstanceState.getString("id");
                tco = DB.getFirstObject("news", "id", id);
            }
            if (tco != null && tco.has("id")) {
                // News items show ads and pass null as the author image, so the author image view
                // is hidden for them.
                AdHelper.showAds(this, AdHelper.buildPath("1", "detail", tco.get("id")));
                showDetails(v, null, tco.get("title", ""), tco.get("datum"), tco.get("txt", ""), tco.get("image"), NewsType.NEWS, tco.get("url"));
            } else if(feedObject != null){
                AdHelper.showAds(this, AdHelper.buildPath("1", "detail", feedObject.id));
                showDetails(v, null, feedObject.title, feedObject.date, feedObject.content, feedObject.imageurl, NewsType.NEWS, feedObject.url);
            }
        } else {
            // Facebook and Twitter items are drawn only from the feed object, which must have been
            // passed in the arguments.
            showDetails(v, newsType, feedObject);
        }

        return v;
    }

    private void showDetails(@NonNull View v, NewsType newsType, @NonNull FeedObject feedObject) {
        if (newsType == NewsType.FACEBOOK) {
            String webUrl = "https://www.facebook.com/%1$s/posts/%2$s";
            String[] split = feedObject.id.split("_");
            if(split.length > 1){
                webUrl = String.format(webUrl, split[0], split[1]);
            }
            showDetails(v, feedObject.authorImage, feedObject.authorName, feedObject.date, feedObject.content, feedObject.imageurl, NewsType.FACEBOOK, webUrl);
        } else {//Twitter
            String webUrl = String.format("https://twitter.com/%1$s/status/%2$s", feedObject.authorName, feedObject.id);
            showDetails(v, feedObject.authorImage, feedObject.authorName, feedObject.date, feedObject.content, feedObject.imageurl, NewsType.TWITTER, webUrl);
        }
    }

    /**
     * Fills the shared layout: txt goes into the name view and txt2 into the body text. Image
     * views are hidden when their URL is null. The action button is shown only for a non-blank web
     * link, and its style and click target depend on newsType.
     */
    private void showDetails(View v, @Nullable String authorImageUrl, String txt, String date, String txt2, @Nullable String imageUrl, @Nullable NewsType newsType, @Nullable String webUrl) {
        TextView n = (TextView) v.findViewById(R.id.name);
        TextView t = (TextView) v.findViewById(R.id.text);
        TextView d = (TextView) v.findViewById(R.id.timeago);

        n.setText(txt);
        n.setTextColor(LO.getLo("textcolor"));
        t.setText(txt2);
        t.setTextColor(LO.getLo("textcolor"));

        if (authorImageUrl != null) {
            FastImageLoader loader = new FastImageLoader(getActivity());
            loader.DisplayImage(authorImageUrl, (ImageView) v.findViewById(R.id.authorImage));
        } else {
            UI.hide(R.id.authorImage, v);
        }

        if (imageUrl != null) {

            FastImageLoader loader = new FastImageLoader(getActivity());
            loader.DisplayImage(imageUrl, (ImageView) v.findViewById(R.id.icon));
        } else {
            UI.hide(R.id.icon, v);
        }

        // Dates are read as "yyyy-MM-dd HH:mm:ss" in Brussels time. If parsing fails, dt keeps the
        // current time, so the label shows the item as just posted.
        SimpleDateFormat isoDate = new SimpleDateFormat(
                "yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        isoDate.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
        Date dt = new Date();

        try {
            dt = isoDate.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The relative date text is cut at its first comma, so a value such as "3 hours ago,
        // 10:15" is shown as "3 hours ago".
        String datumHuman = DateUtils.getRelativeDateTimeString(getActivity(), dt.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString()
                .split(",")[0];
        d.setText(datumHuman);
        d.setTextColor(LO.getLo("textcolor"));

        // A null or whitespace-only link hides the button, and a blank one is turned into null so
        // none of the branches below match.
        if (webUrl == null) {
            v.findViewById(R.id.action).setVisibility(View.GONE);
        }else{
            webUrl = webUrl.trim();
            if (webUrl.equals("")) {
                v.findViewById(R.id.action).setVisibility(View.GONE);
                webUrl = null;
            }
        }

        // Copied into a final local so the click listeners can capture it.
        final String finalWebUrl = webUrl;
        if (newsType == NewsType.NEWS && finalWebUrl != null) {
            TextView tvt = (TextView) v.findViewById(R.id.action);
            tvt.setVisibility(View.VISIBLE);

            Drawable img = getResources().getDrawable(R.drawable.icon_activity_news);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvt.setCompoundDrawables(null, null, img, null);

            tvt.setTextColor(LO.getLo("separatorTextColor"));
            tvt.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
            tvt.setText(Localization.getStringByName(getContext(), "news_action_read_more"));

            // News links open through Actions.openUrl, Facebook links in an in-app webview, and
            // Twitter links through an outside app.
            tvt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Actions.openUrl(NewsDetailFragment.this, finalWebUrl);
                    MixpanelHandler.INSTANCE.trackAction("readmore", getLogEntity(), getLogEntityId(), finalWebUrl);
                }
            });
        } else if (newsType == NewsType.FACEBOOK && finalWebUrl != null) {
            TextView tvt = (TextView) v.findViewById(R.id.action);
            tvt.setVisibility(View.VISIBLE);

            Drawable img = getResources().getDrawable(R.drawable.icon_activity_facebook);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvt.setCompoundDrawables(null, null, img, null);

            tvt.setBackgroundColor(Color.parseColor("#3B5998"));
            tvt.setText(Localization.getStringByName(getContext(), "news_action_open_facebook"));

            tvt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Actions.openWebview(NewsDetailFragment.this, finalWebUrl);
                    MixpanelHandler.INSTANCE.trackAction("readmore", getLogEntity(), getLogEntityId(), finalWebUrl);
                }
            });
        } else if (newsType == NewsType.TWITTER && finalWebUrl != null) {
            TextView tvt = (TextView) v.findViewById(R.id.action);
            tvt.setVisibility(View.VISIBLE);

            Drawable img = getResources().getDrawable(R.drawable.icon_activity_twitter);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tvt.setCompoundDrawables(null, null, img, null);

            tvt.setBackgroundColor(Color.parseColor("#4099FF"));
            tvt.setText(Localization.getStringByName(getContext(), "news_action_open_twitter"));

            tvt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the Twitter app is installed, the intent is pinned to it; otherwise any
                    // app that handles the URL may open it. Both paths set the skip-next-logout
                    // flag before leaving the app.
                    if (isPackageInstalled("com.twitter.android", getActivity())) {
                        SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(), true);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setPackage("com.twitter.android");
                        intent.setData(Uri.parse(finalWebUrl));
                        getActivity().startActivity(intent);
                    } else {
                        SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(getContext(), true);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(finalWebUrl));
                        getActivity().startActivity(intent);
                    }
                    MixpanelHandler.INSTANCE.trackAction("readmore", getLogEntity(), getLogEntityId(), finalWebUrl);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // The share entry is added only when social sharing is enabled for module "1" in the
        // current event.
        if (ModuleUtil.hasSocialShareForModule("1", Event.getInstance().getId())) {
            MenuItem share = menu.add(0, SHARE, 0, Localization.getStringByName(getActivity(), "news_action_share"));
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            share.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_share, LO.getLo("navigationColor")));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {

            case SHARE:

                // From API 23 on, storage permissions are granted at runtime, so both read and
                // write must be granted before sharing. Otherwise they are requested and sharing
                // resumes in onRequestPermissionsResult. Older versions share at once.
                if (Build.VERSION.SDK_INT >= 23) {
                    final int writeExternalStorage = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    final int readExternalStorage = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE);

                    if (writeExternalStorage == PackageManager.PERMISSION_GRANTED && readExternalStorage == PackageManager.PERMISSION_GRANTED) {
                        processSharePost();
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_CODE_PERMISSION_STORAGE);
                    }
                } else {
                    processSharePost();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result, the write permission, is checked before sharing.
                    processSharePost();
                }
                break;
            }
        }
    }

    /**
     * With an image URL present, the image is downloaded in the background and shared as a file.
     * Without one, the item is shared as text only with an empty path. While a download is
     * running, further calls do nothing.
     */
    public void processSharePost() {
        if (!StringUtil.isNullOREmpty(getShareImage())) {
            if (!isShareClicked) {
                ShareTask shareTask = new ShareTask(this);
                shareTask.execute(getShareImage());
                isShareClicked = true;
            }
        } else {
            share("");
        }
    }

    /**
     * Downloads the share image and writes it to the app's files directory, returning the file's
     * absolute path, or an empty string on any failure. As an inner class it clears the fragment's
     * isShareClicked flag directly on each failure path.
     */
    public class ShareTask extends AsyncTask<String, Void, String> {

        /**
         * Weak, so a fragment that has gone away is not kept alive by the task; each step checks
         * whether it is still there.
         */
        private WeakReference<Fragment> fragmentWeakReference;

        public ShareTask(Fragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... params) {
            if (fragmentWeakReference.get() == null) {
                isShareClicked = false;
                return "";
            }
            final String url = params[0];
            if (StringUtil.isNullOREmpty(url)) {
                isShareClicked = false;
                return "";
            }
            try {
                Bitmap image = ImageUtil.getBitmapFromUrl(fragmentWeakReference.get().getContext(), url);
                if (image == null) {
                    isShareClicked = false;
                    return "";
                }
                // Every share writes to the same "images/ShareImage.jpeg", replacing the file from
                // any earlier share.
                final String dir = fragmentWeakReference.get().getContext().getFilesDir() + "/images";
                final File newdir = new File(dir);
                newdir.mkdirs();
                if (!newdir.exists()) {
                    isShareClicked = false;
                    return "";
                }
                final File imageFile = new File(newdir, "ShareImage.jpeg");

                FileOutputStream imageOutStream = null;

                try {
                    imageOutStream = new FileOutputStream(imageFile);
                    // Quality 100 is the highest JPEG quality setting.
                    image.compress(Bitmap.CompressFormat.JPEG, 100, imageOutStream);

                    // The path is returned before the finally block closes the stream, so the file
                    // is complete by the time onPostExecute reads it.
                    return imageFile.getAbsolutePath();
                } catch (IOException e) {
                    isShareClicked = false;
                } finally {
                    try {
                        if (imageOutStream != null) {
                            imageOutStream.close();
                        }
                    } catch (IOException e) {
                        isShareClicked = false;
                    }
                }
            } catch (Exception e) {
                isShareClicked = false;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            if (fragmentWeakReference.get() == null) {
                isShareClicked = false;
                return;
            }
            if (!StringUtil.isNullOREmpty(string) && new File(string).exists()) {
                isShareClicked = false;
                share(string);
            } else {
                Toast.makeText(fragmentWeakReference.get().getContext(), Localization.getStringByName(fragmentWeakReference.get().getContext(), "general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                isShareClicked = false;
            }
        }
    }

    /**
     * Builds the shared text from the item. The database record gives its title, id and body, and
     * a feed object, if present, overrides them with its URL, or its title when the URL is empty.
     * If the feed object has neither, nothing is shared. An empty path shares without an attached
     * file.
     */
    public void share(String path) {

        String sessionId = "";
        String content = "";

        String link = "";
        String webUrl;

        if (tco != null && tco.has("id")) {
            link = tco.get("title", "");
            sessionId = tco.get("id");
            content = tco.get("txt");
        }
        if (feedObject != null) {
            if (StringUtil.isNullOREmpty(feedObject.url)) {
                if (StringUtil.isNullOREmpty(feedObject.title)) {
                    return;
                } else {
                    link = feedObject.title;
                }
            } else {
                link = feedObject.url;
            }
            sessionId = feedObject.id;
            content = feedObject.content;
        }

        webUrl = link;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);

        // Text that holds no "http" is not a link, so the body is appended to it and the web-app
        // URL is used as the link instead. For example, a title-only feed item shares "Title \n
        // body" together with the app's web URL.
        if (!StringUtil.isNullOREmpty(link) && !link.contains("http")) {
            webUrl = UrlUtil.webappUrl(getActivity());
            link += " \n" + content;
        }

        if (StringUtil.isNullOREmpty(path)) {
            ShareUtil.onShareClick(getActivity(), link, getShareImage(), Localization.getStringByName(getActivity(), "session_action_share"),
                    webUrl);

        } else {
            ShareUtil.onShareClick(getActivity(), link, getShareImage(), Localization.getStringByName(getActivity(), "session_action_share"),
                    path, webUrl, true);
        }

        // Logged under the fixed entity "news", whatever the item type.
        MixpanelHandler.INSTANCE.trackAction("readmore", "news", sessionId);
    }

    /**
     * Prefers the database record's image and falls back to the feed object's image URL. It
     * returns null when neither source exists.
     */
    @Nullable
    private String getShareImage() {
        if (tco != null && tco.has("id")) {
            return tco.get("image");
        }
        return feedObject != null ? feedObject.imageurl : null;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the false result.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Chooses the layout data source, the action button style and the tracking entity name.
     */
    public enum NewsType {
        NEWS, FACEBOOK, TWITTER;
    }

}
