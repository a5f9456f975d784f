/*
 * Signs the user in to Google and keeps a Google Photos client ready for the rest of the app. init
 * must run first, because it builds the sign-in client that requests the read-only Photos scope
 * and an offline server auth code. takeSignInAnswer stores the account and hands it to
 * fetchTokenFromAuthCode, which trades the code for tokens through requestToken on a background
 * thread, saves the refresh token and calls buildClient. Later, refreshAccessToken rebuilds the
 * client from the saved refresh token. photosClient, account and lastRefresh are static state
 * shared by these paths, and photoAttribs is a cache guarded by the class lock.
 */
package com.elneren.utilidades;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.elneren.cart2.GooglePhotosTable;
import com.elneren.database.DatabaseManager;
import com.elneren.editor.GalleryLauncher;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.photos.library.v1.PhotosLibraryClient;
import com.google.photos.library.v1.PhotosLibrarySettings;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Google sign-in and the Google Photos client: the sign-in client asks for the Photos scope and a
 * server auth code, which is exchanged for tokens at the token endpoint; the refresh token is kept
 * in GooglePhotosTable. The endpoints come from the client configuration (GOOGLE_PHOTOS_ENDPOINT,
 * GOOGLE_TOKEN_URL, GOOGLE_CLIENT_ID, GOOGLE_CLIENT_SECRET).
 */
public class GooglePhotosAuth {
    /**
     * This is the only Photos scope asked for at sign-in, and the access tokens issued later are
     * limited to it.
     */
    private static final String PHOTOS_SCOPE = "https://www.googleapis.com/auth/photoslibrary.readonly";

    /**
     * Stays null until the first buildClient succeeds, and becomes null again whenever
     * refreshAccessToken drops it, so callers must check for null.
     */
    public static PhotosLibraryClient photosClient;
    /**
     * Set by takeSignInAnswer; refreshAccessToken does nothing further while it is null.
     */
    public static GoogleSignInAccount account;
    public static GoogleSignInClient signInClient;

    /**
     * Keyed by Google media id, and only reached through the two synchronized accessors. A second
     * put for the same id replaces the earlier values.
     */
    private static final HashMap<String, String[]> photoAttribs = new HashMap<>();
    /**
     * A window in milliseconds. Calls at t=0 and t=4000 make the second one count as "again", so
     * the client is dropped and not rebuilt.
     */
    private static final long REFRESH_INTERVAL = 10000;
    /**
     * Starts at 0, so the first refreshAccessToken is always treated as a fresh refresh.
     */
    private static long lastRefresh;

    /** Builds the sign-in client of the app. */
    public static void init(Context context) {
        // Passing true asks for a fresh auth code with consent, so the exchange can return a
        // refresh_token. The client id must match the one requestToken sends.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(PHOTOS_SCOPE))
                .requestServerAuthCode(setting("GOOGLE_CLIENT_ID", "photoprint"), true)
                .build();
        signInClient = GoogleSignIn.getClient(context, options);
    }

    public static synchronized void putPhotoAttribs(String googleId, String[] values) {
        photoAttribs.put(googleId, values);
    }

    /** {baseUrl, width, height} of a Google photo, or null when unknown. */
    public static synchronized String[] getPhotoAttribs(String googleId) {
        return photoAttribs.get(googleId);
    }

    /**
     * Google's answer to the sign-in (request 9001) turned into the client, then, with a launcher,
     * the Google gallery; false when the sign-in failed.
     */
    public static boolean takeSignInAnswer(Intent data, GalleryLauncher launcher, Activity activity, int limit) {
        try {
            // getResult throws ApiException when the sign-in failed, which skips the token
            // exchange.
            account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // Returns at once. The true below means only that sign-in worked; the token exchange
            // may still fail later.
            fetchTokenFromAuthCode(launcher, account, activity, limit);
            return true;
        } catch (ApiException e) {
            AppUtilities.logErrorWithThrowable("GooglePhotosAuth", "signInResult:failed code=" + e.getStatusCode(), e);
            return false;
        }
    }

    /**
     * Exchanges the account's server auth code for tokens off the UI thread, keeps the refresh
     * token, builds the client and then, with a launcher, opens the Google gallery.
     */
    public static void fetchTokenFromAuthCode(final GalleryLauncher launcher, final GoogleSignInAccount signedIn,
                                              Activity activity, final int limit) {
        // doInBackground does the network and database work off the main thread, and onPostExecute
        // opens the gallery on the main thread only after the client exists.
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // The body is form-encoded, so the code is URL-encoded before it is appended.
                    JSONObject tokens = requestToken("grant_type=authorization_code&code="
                            + URLEncoder.encode(signedIn.getServerAuthCode(), "UTF-8"));
                    ContentValues values = new ContentValues();
                    values.put("user_id", signedIn.getId());
                    values.put("auth_code", signedIn.getServerAuthCode());
                    // optString gives an empty string when the response carries no refresh_token,
                    // and that empty value is still stored.
                    values.put("refresh_token", tokens.optString("refresh_token"));
                    GooglePhotosTable table = (GooglePhotosTable) DatabaseManager.getInstance().getTable((short) 11);
                    // Deleting before inserting keeps one row for each user id. The same table 11
                    // is read by refreshAccessToken.
                    table.delete("user_id=?", new String[]{signedIn.getId()});
                    table.insert(values);
                    // A missing access_token throws here after the row was already written. The
                    // task then returns false, so the gallery never opens.
                    buildClient(tokens.getString("access_token"));
                    return true;
                } catch (Exception e) {
                    AppUtilities.logErrorWithThrowable("GooglePhotosAuth", "Error obteniendo el token de Google.", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // With a null launcher the task only builds the client.
                if (ok && launcher != null) launcher.startGoogleGallery(true, limit);
            }
        }.execute();
    }

    /**
     * Rebuilds the client from the kept refresh token; never throws. A second call right after the
     * first means the token was not the problem: the client is dropped and the user signs in again.
     */
    public static synchronized void refreshAccessToken() {
        long now = System.currentTimeMillis();
        // lastRefresh is updated before the check, so each call within 10 s of the previous one
        // counts as "again", not just the second.
        boolean again = now - lastRefresh < REFRESH_INTERVAL;
        lastRefresh = now;
        PhotosLibraryClient current = photosClient;
        photosClient = null;
        // The old client is closed before any token work, so a failed refresh leaves photosClient
        // null instead of holding a client with a stale token.
        if (current != null) current.close();
        try {
            if (again || account == null) return;
            String refreshToken = ((GooglePhotosTable) DatabaseManager.getInstance().getTable((short) 11))
                    .getRefreshToken(account.getId());
            // No stored token for this account leaves the client null until the user signs in
            // again.
            if (refreshToken == null) return;
            JSONObject tokens = requestToken("grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8"));
            buildClient(tokens.getString("access_token"));
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("GooglePhotosAuth", "Error refrescando el token de Google.", e);
        }
    }

    /**
     * Posts the grant with the configured client id and secret appended. Any status other than 200
     * throws with the code, and a 200 body is parsed as JSON.
     */
    private static JSONObject requestToken(String grant) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(setting("GOOGLE_TOKEN_URL",
                "https://oauth2.googleapis.com/token")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write((grant + "&client_id=" + URLEncoder.encode(setting("GOOGLE_CLIENT_ID", "photoprint"), "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(setting("GOOGLE_CLIENT_SECRET", ""), "UTF-8")).getBytes("UTF-8"));
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("Token endpoint answered " + connection.getResponseCode());
        return new AppUtilities().parseJsonStream(connection.getInputStream());
    }

    private static void buildClient(String accessToken) throws Exception {
        String endpoint = setting("GOOGLE_PHOTOS_ENDPOINT", "photoslibrary.googleapis.com:443");
        InstantiatingGrpcChannelProvider.Builder channel = InstantiatingGrpcChannelProvider.newBuilder().setEndpoint(endpoint);
        // Endpoints on 127.* or localhost are reached without TLS; every other endpoint uses the
        // default secured channel.
        if (endpoint.startsWith("127.") || endpoint.startsWith("localhost"))
            channel.setChannelConfigurator(builder -> builder.usePlaintext());
        // The access token has no expiry and no refresh source, so these credentials keep sending
        // it until refreshAccessToken replaces the whole client.
        PhotosLibrarySettings settings = PhotosLibrarySettings.newBuilder()
                .setEndpoint(endpoint)
                .setCredentialsProvider(FixedCredentialsProvider.create(
                        OAuth2Credentials.create(new AccessToken(accessToken, null))))
                .setTransportChannelProvider(channel.build())
                .build();
        PhotosLibraryClient old = photosClient;
        // The new client is installed before the old one is closed, so photosClient never points
        // to a closed client.
        photosClient = PhotosLibraryClient.initialize(settings);
        if (old != null) old.close();
    }

    private static String setting(String key, String defaultValue) {
        return String.valueOf(AppConfiguration.getConfigItem(key, defaultValue));
    }
}
