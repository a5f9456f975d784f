package com.elneren;

import android.content.Context;

import com.elneren.editor.AppConfig;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.GooglePhotosAuth;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.webkit.WebView;

import com.elneren.activities.sale_process.SaleProcessWebView;
import com.viaindice_chrismas.R;

import org.robolectric.Shadows;

import static org.junit.Assert.assertTrue;

import stubs.google.GooglePhotosStandIn;
import stubs.lab.LabServer;

/** Points the app at the lab stand-in, as its settings do, and starts each run as a new process would. */
public final class LabSupport {
    private LabSupport() {
    }

    public static LabServer startLab() throws Exception {
        return new LabServer(0, "ES", LabServer.folder());
    }

    /** The base URL and the client configuration's URL_BASE set to url (the cached configuration). */
    public static void pointAppAt(Context context, String url) throws Exception {
        pointAppAt(context, url, null);
    }

    /** The same, and the configuration's Google settings at the Google stand-in. */
    public static void pointAppAt(Context context, String url, GooglePhotosStandIn google) throws Exception {
        newProcess();
        AppConfiguration.baseUrl = url;
        JSONObject config = new AppUtilities().parseJsonStream(context.getAssets().open("system/demo_CONFIGURACION.json"));
        config.put("URL_BASE", url);
        if (google != null) config.put("GOOGLE_PHOTOS_ENDPOINT", google.endpoint()).put("GOOGLE_TOKEN_URL", google.tokenUrl());
        File file = new File(context.getCacheDir(), "system/demo_CONFIGURACION.json");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(config.toString().getBytes("UTF-8"));
        }
    }

    /** Forgets what a running process of the app keeps in memory (last refresh, lab address, Google client and photos, options). */
    public static void newProcess() throws Exception {
        Field last = AppConfiguration.class.getDeclaredField("lastCheckMillis");
        last.setAccessible(true);
        last.setLong(null, 0L);
        AppConfiguration.baseUrl = SHIPPED_BASE_URL;
        GooglePhotosAuth.photosClient = null;
        GooglePhotosAuth.account = null;
        Field photoAttribs = GooglePhotosAuth.class.getDeclaredField("photoAttribs");
        photoAttribs.setAccessible(true);
        ((java.util.Map<?, ?>) photoAttribs.get(null)).clear();
        AppConfig.clear();
    }

    /** What the lab's order page does in a browser: the order is created and its id handed to the app. */
    public static int createOrderAsThePageDoes(LabServer lab, SaleProcessWebView web) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(lab.url() + "/app/order.php").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("data=" + AppConfiguration.encryptParams(new JSONObject().put("cart", "[]"))).getBytes(StandardCharsets.UTF_8));
        }
        String page;
        try (InputStream in = post.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher call = Pattern.compile("App\\.orderCreated\\((\\d+)\\)").matcher(page);
        assertTrue(call.find());
        WebView view = web.findViewById(R.id.webView);
        ((SaleProcessWebView) Shadows.shadowOf(view).getJavascriptInterface("App")).orderCreated(Integer.parseInt(call.group(1)));
        return Integer.parseInt(call.group(1));
    }

    private static final String SHIPPED_BASE_URL = AppConfiguration.baseUrl;
}
