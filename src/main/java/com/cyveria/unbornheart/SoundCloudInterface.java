/*
 * login() posts a password-grant form to the token endpoint and keeps the returned access token.
 * upload() then sends the file as multipart form data with that token in the Authorization header,
 * so it needs a completed login first. Both go through execute(), which registers the request in
 * mRequests, runs it on a new thread and passes a 2xx JSON answer to the request's ResultHandler.
 * cancelTasks() aborts everything still registered, which also silences its reports. Server URL
 * and credentials come from preferences and are read again at each request.
 */
package com.cyveria.unbornheart;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads recordings to SoundCloud: login with the app's client credentials and the user's
 * password (OAuth2 password grant), then the upload of one file as a public track. Each request
 * runs on its own thread and reports to the observer from it; any failure reports onError().
 */
public class SoundCloudInterface {

    /**
     * Settings in the "unbornheart" preferences. The URL ends with a slash.
     */
    public static final String PREFERENCE_KEY_URL = "SOUNDCLOUD_URL";
    public static final String PREFERENCE_KEY_CLIENT_ID = "SOUNDCLOUD_CLIENT_ID";
    public static final String PREFERENCE_KEY_CLIENT_SECRET = "SOUNDCLOUD_CLIENT_SECRET";
    public static final String PREFERENCE_KEY_USERNAME = "SOUNDCLOUD_USERNAME";
    public static final String PREFERENCE_KEY_PASSWORD = "SOUNDCLOUD_PASSWORD";
    private static final String DEFAULT_URL = "http://localhost:8181/";

    private final SoundCloudObserver mObserver;
    /**
     * Written by login's handler on a worker thread and read by upload(); it stays null until a
     * login succeeds.
     */
    private String mAccessToken;

    /**
     * Requests in flight. cancelTasks() aborts and forgets them; a request that is no longer in
     * the list reports nothing.
     */
    private final ArrayList<HttpRequestBase> mRequests = new ArrayList<HttpRequestBase>();

    /**
     * Turns a parsed answer into an observer call; a JSONException it throws, as from a missing
     * key, becomes onError().
     */
    private interface ResultHandler {
        void handle(JSONObject json) throws JSONException;
    }

    public SoundCloudInterface(SoundCloudObserver observer) {
        mObserver = observer;
    }

    public void login() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "password"));
        // Each value is read from preferences at call time, falling back to the given default when
        // the key is unset.
        params.add(new BasicNameValuePair("client_id", setting(PREFERENCE_KEY_CLIENT_ID, "YOUR_SOUNDCLOUD_CLIENT_ID")));
        params.add(new BasicNameValuePair("client_secret", setting(PREFERENCE_KEY_CLIENT_SECRET, "YOUR_SOUNDCLOUD_CLIENT_SECRET")));
        params.add(new BasicNameValuePair("username", setting(PREFERENCE_KEY_USERNAME, "YOUR_SOUNDCLOUD_USERNAME")));
        params.add(new BasicNameValuePair("password", setting(PREFERENCE_KEY_PASSWORD, "YOUR_SOUNDCLOUD_PASSWORD")));

        // The URL setting ends in a slash, so "oauth2/token" appends to it directly.
        HttpPost post = new HttpPost(setting(PREFERENCE_KEY_URL, DEFAULT_URL) + "oauth2/token");
        post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
        // Asks the server for a JSON answer, which execute() parses.
        post.setHeader("Accept", "application/json");
        execute(post, new ResultHandler() {
            @Override
            public void handle(JSONObject json) throws JSONException {
                // getString throws when access_token is missing, which execute() reports as
                // onError().
                mAccessToken = json.getString("access_token");
                mObserver.loginComplete();
            }
        });
    }

    public void upload(String fileName) {
        // The file is read when the request runs on the worker thread; a missing file fails there
        // and reports onError().
        File file = new File(fileName);
        ContentType text = ContentType.create("text/plain", Consts.UTF_8);

        HttpPost post = new HttpPost(setting(PREFERENCE_KEY_URL, DEFAULT_URL) + "tracks");
        // The track's title is the file name, its description a string resource, and its sharing
        // public.
        post.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody("track[asset_data]", file, ContentType.APPLICATION_OCTET_STREAM, file.getName())
                .addTextBody("track[title]", file.getName(), text)
                .addTextBody("track[description]", mObserver.getContext().getString(R.string.soundcloud_track_description), text)
                .addTextBody("track[sharing]", "public", text)
                .build());
        post.setHeader("Accept", "application/json");
        // The OAuth scheme followed by the token that login() stored.
        post.setHeader("Authorization", "OAuth " + mAccessToken);
        execute(post, new ResultHandler() {
            @Override
            public void handle(JSONObject json) throws JSONException {
                // The second argument is always false here.
                mObserver.uploadComplete(json.getString("permalink_url"), false);
            }
        });
    }

    public void cancelTasks() {
        synchronized (mRequests) {
            // abort() makes the blocked client.execute() on the worker thread throw; the worker
            // then finds its request gone and reports nothing.
            for (HttpRequestBase request : mRequests) {
                request.abort();
            }
            mRequests.clear();
        }
    }

    private void execute(final HttpRequestBase request, final ResultHandler handler) {
        synchronized (mRequests) {
            // Registered before the thread starts, so a cancelTasks() that comes right after can
            // still abort it.
            mRequests.add(request);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    // A new client for each request.
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse httpResponse = client.execute(request);
                    int status = httpResponse.getStatusLine().getStatusCode();
                    String jsonStr = EntityUtils.toString(httpResponse.getEntity());
                    // Any 2xx status counts as success; other statuses log the body and leave json
                    // null.
                    if (status / 100 == 2) {
                        json = new JSONObject(jsonStr);
                    } else {
                        DLog.log("SoundCloud " + request.getURI() + ": " + status + " " + jsonStr);
                    }
                } catch (Exception e) {
                    // Network errors, aborts and unparsable 2xx bodies all end up here with json
                    // still null.
                    DLog.log("SoundCloud " + request.getURI() + " error: " + e.getMessage());
                }

                // Holding the lock while reporting keeps cancelTasks() from returning before a
                // report that has already begun is over.
                synchronized (mRequests) {
                    // remove() is false once cancelTasks() has cleared the list, so a cancelled
                    // request ends silently.
                    if (!mRequests.remove(request)) {
                        return;
                    }
                    try {
                        if (json == null) {
                            mObserver.onError();
                        } else {
                            // The handler runs under the same lock, so its observer calls are
                            // ordered with cancelTasks().
                            handler.handle(json);
                        }
                    } catch (JSONException e) {
                        DLog.log("SoundCloud answer: " + e.getMessage());
                        mObserver.onError();
                    }
                }
            }
        });
        thread.start();
    }

    private static String setting(String key, String defaultValue) {
        // The same "unbornheart" preferences file that the rest of the app uses.
        SharedPreferences prefs = UHApplication.getInstance().getSharedPreferences("unbornheart", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }
}
