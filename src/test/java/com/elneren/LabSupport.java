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

    /** Forgets what a running process of the app keeps in memory (last refresh, lab address, Google client, options). */
    public static void newProcess() throws Exception {
        Field last = AppConfiguration.class.getDeclaredField("lastCheckMillis");
        last.setAccessible(true);
        last.setLong(null, 0L);
        AppConfiguration.baseUrl = SHIPPED_BASE_URL;
        GooglePhotosAuth.credentials = null;
        GooglePhotosAuth.account = null;
        AppConfig.clear();
    }

    private static final String SHIPPED_BASE_URL = AppConfiguration.baseUrl;
}
