package com.elneren.utilidades;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

    public HttpHelper() {
        super();
    }

    /**
     * Comprueba si hay conexion a internet
     *
     * @return un entero con el resultado de la comprobación de conexión:
     *  0: no se obtuvo una respuesta válida tras varios intentos
     *  1: todo Ok
     *  100: no hay conectividad
     *  101: no funciona la URL
     */
    public int checkInternet(Context ctx) {
        String urlBase;
        try {
            urlBase = (String) AppConfiguration.getConfigItem("URL_BASE", "");
        } catch(Exception e) {
            urlBase = "https://mobile.service.example"+(!AppConfiguration.isDebuggable?"":"/test");
            AppUtilities.logDebug(HttpHelper.class.getName(),"Error leyendo URL_BASE (usamos " + urlBase + " por defecto)");
        }
        if (urlBase.trim().length() == 0) {
            urlBase = "https://mobile.service.example"+(!AppConfiguration.isDebuggable?"":"/test");
            AppUtilities.logDebug(HttpHelper.class.getName(),"URL_BASE vacío, usamos " + urlBase + " por defecto");
        }
        return checkConnection(ctx, urlBase);
    }

    /**
     * Comprueba si hay conectividad antes de intentar otras funcionalidades
     *
     * @param ctx contexto de la aplicación.
     * @param urlBase dirección base para probar
     * @return un entero con el resultado de la comprobación de conexión:
     *  0: no se obtuvo una respuesta válida tras varios intentos
     *  1: todo Ok
     *  100: no hay conectividad
     *  101: no funciona la URL
     */
    public int checkConnection(Context ctx, String urlBase) {
        // Comprobamos la conectividad (por si el uso ya no tiene red WIFI)
        HttpURLConnection urlc;
        int nAttempts = -1, lastResult = 0;

        // Sin conectividad es imposible que funcionen las URLs...
        if (ctx != null) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(null == cm.getActiveNetwork()) {
                AppUtilities.logInfo(HttpHelper.class.getName(),"Internet check: CONNECTIVITY OFF");
                return 100;
            }
        }

        // Validamos parámetros
        if (!urlBase.startsWith("http://") && !urlBase.startsWith("https://")) {
            urlBase = "https://" + urlBase;
        }

        while (true) {
            ++nAttempts;
            int result = 101;
            try {
                urlc = (HttpURLConnection) (new URL(urlBase).openConnection());
                urlc.setConnectTimeout(5000);
                switch (urlc.getResponseCode()) {
                    case 200:
                        AppUtilities.logInfo(this.getClass().getName(), "Internet check (" + urlBase + "): OK");
                        lastResult = 1;
                        break;
                    case 408:
                        AppUtilities.logInfo(this.getClass().getName(), "Internet check (" + urlBase + "): TIMEOUT");
                        break;
                    case 403:
                        AppUtilities.logInfo(this.getClass().getName(), "Internet check (" + urlBase + "): FORBIDDEN");
                        lastResult = 1;
                        break;
                    case 404:
                        AppUtilities.logInfo(this.getClass().getName(), "Internet check (" + urlBase + "): NOT FOUND");
                        lastResult = 101;
                        break;
                    default:
                        AppUtilities.logInfo(this.getClass().getName(), "Internet check (" + urlBase + "): KO (" + urlc.getResponseCode() + ")");
                        break;
                }
                urlc.disconnect();
                // Sin respuesta concluyente reintentamos (hasta 4 intentos en total)
                if (lastResult == 0 && nAttempts < 3) {
                    continue;
                }
                result = lastResult;
            } catch (Exception ex) {
                AppUtilities.logError(HttpHelper.class.getName(), "doInBackground :: Error conectando con " + urlBase + " [" + ex.toString() + "]");
            }
            return result;
        }
    }


    /**
     * Obtiene como texto los datos vía GET o POST de una URL.
     *
     * @param url    la parte física de la URL (sin los parámetros)
     * @param params los parámetros de la operación (son los que van detrás del símbolo '?')
     * @param data   datos a mandar por POST (opcional, si no se indica se usará GET)
     * @return el texto de la respuesta o null si hubiera algún problema
     */
    public String fetchText(String url, String params, String data) {
        // Llamamos a openStream y leemos los datos
        String retValue = null;
        InputStream is = null;
        BufferedReader b;
        StringBuilder sb;

        try {
            is = openStream(url, params, data);
            if (is != null) {
                b = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();
                String s = "";

                while (null != (s = b.readLine())) {
                    sb.append(s);
                }
                b.close();
                retValue = sb.toString();
                is.close();
            }
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(HttpHelper.class.getName(), "Error obteniendo datos url: " + url + "(?" + params + ")[" + data + "]", e);
            try { if (is != null) is.close(); } catch (Exception e2) { }
            retValue = null;
        }

        // Devolvemos el resultado
        return retValue;
    }

    /**
     * Obtiene la respuesta del servidor como stream tras llamar vía GET o POST a una URL.
     *
     * @param url    la parte física de la URL (sin los parámetros)
     * @param params los parámetros de la operación (son los que van detrás del símbolo '?')
     * @param data datos a mandar por POST (si se indica se usará POST y si no, GET)
     * @return la respuesta del servidor o null si hubiera algún problema
     */
    public InputStream openStream(String url, String params, String data) {
        // El resultado por defecto es null...
        InputStream retValue = null;

        try {
            // Generamos la llamada con parámetros
            if (params != null && params.length() > 0) {
                url = url + "?" + params;
            }

            // Abrimos el stream y obtenemos el buffer para leer los datos
            HttpURLConnection c = (HttpURLConnection) (new URL(url).openConnection());
            c.setReadTimeout(600000); // 10 minutos de timeout
            if ((data != null) && (data.length() > 0)) {
                // El stream no lo obtenemos hasta haber escrito los datos... Cuidado con el Timeout si tarda
                // mucho el servidor en responder
                c.setDoOutput(true);
                c.setConnectTimeout(600000);
                c.setRequestMethod("POST");
                c.setRequestProperty("Connection", "Keep-Alive");
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("charset", "utf-8");
                OutputStream os = c.getOutputStream();
                os.write(data.getBytes("utf-8"));
                os.flush();
                os.close();
            }
            retValue = c.getInputStream();
        } catch (Exception e) {
            // Registramos el error y devolvemos null en lugar de propagar la excepción
            AppUtilities.logErrorWithThrowable(HttpHelper.class.getName(), "Error obteniendo datos url: " + url + "(?" + params + ")[" + data + "]", e);

            retValue = null;
        }

        // Devolvemos el resultado
        return retValue;
    }

}
