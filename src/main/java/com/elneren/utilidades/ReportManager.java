package com.elneren.utilidades;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Las funciones de esta clase permiten crear y enviar o almacenar reportes para
 * avisarnos de posibles errores.
 */
public class ReportManager {

    private static ReportManager instance;
    private Context context;
    private volatile boolean sending = false;

    protected ReportManager(){
        super();
    }
    public static ReportManager getInstance() {
        if(instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    /**
     * Almacena report
     */
    private void saveReport(JSONObject report) {
        try{
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String reportsStr = sp.getString("REPORTS_LIST",null);
            if(null == reportsStr || reportsStr.isEmpty())
                reportsStr = "[]";

            JSONArray jsonReports = new JSONArray(reportsStr);

            jsonReports.put(report);

            // Guardamos
            sp.edit().putString("REPORTS_LIST",jsonReports.toString()).apply();
        } catch (Exception ex) {
            AppUtilities.logErrorWithThrowable(ReportManager.class.getName(),"save: "+report.toString(),ex);
        }
    }

    /**
     * Envía un report
     */
    private void sendReportJson(JSONObject report) {
        try{
            // Los reports almacenados van dentro de su contenedor {"report": {...}}
            JSONObject data = report.has("report") ? report.getJSONObject("report") : report;
            sendReport(data.getString("internal_id"),
                    data.getString("tipo").charAt(0),
                    data.getString("lugar"),
                    data.getString("texto"));
        } catch (Exception ex) {
            AppUtilities.logErrorWithThrowable(ReportManager.class.getName(),"sendReport(JSON): "+report.toString(),ex);
        }

    }

    /**
     * Envia los reports que pudiera haber pendientes
     */
    public void sendPendingReports() {
        if(sending)
            return;
        sending = true;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String reportsStr = sp.getString("REPORTS_LIST",null);
            if(null != reportsStr && !reportsStr.isEmpty()) {
                sp.edit().putString("REPORTS_LIST", "").apply();

                JSONArray jsonReports = new JSONArray(reportsStr);

                new AsyncTask<JSONArray, Void,Void>() {
                    @Override
                    protected Void doInBackground(JSONArray... data) {
                        JSONArray reports = data[0];

                        int nReports = reports.length();

                        for(int ii=0; ii<nReports;++ii) {
                            try {
                                JSONObject report = reports.getJSONObject(ii);
                                sendReportJson(report);
                                try{
                                    Thread.sleep(2000L);
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        sending = false;

                        return null;
                    }
                }.execute(jsonReports);
            } else {
                sending = false;
            }
        } catch (Exception ex) {
            sending = false;
            AppUtilities.logErrorWithThrowable(ReportManager.class.getName(),"check",ex);
        }
    }

    /**
     * Envía el report utilizando una tarea asincrona.
     *
     * Este metodo debería ser iniciado siempre desde el metodo principal del thread.
     * Es decir para enviar correctamente un report, debemos iniciar una nueva tarea asincrona.
     *
     * @param strIntId id identificador del report
     * @param type char que especifique el tipo de report
     * @param method metodo en el que ocurre el evento
     * @param data cadena de caracteres con la información del report.
     */
    public void sendReport(String strIntId, char type, String method, String data) {
        if(!strIntId.startsWith("xdroid_"))
            strIntId = "xdroid_"+strIntId;

        // Si la aplicación es depurable, mostramos también el report en el log
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            if (type == 'I' ) {
                Log.i(method,strIntId+": "+data);
            } else if (type == 'D' ) {
                Log.d(method,strIntId+": "+data);
            } else {
                Log.e(method,strIntId+": "+data + " - tipo: " + type);
            }
        }

        // Vamos a crear el contenedor del report y las entradas que contenga
        JSONObject report, container;
        try {
            report = new JSONObject();
            report.put("internal_id",strIntId);
            report.put("tipo",""+type);
            report.put("lugar",method);
            report.put("texto",data);
            container = new JSONObject();
            container.put("report",report);
        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable(ReportManager.class.getName(),"doInBackground: send report",ex);
            return;
        }

        // Llamamos a la tarea asincrona
        AppUtilities.logDebug(ReportManager.class.getName(),"Enviamos report: empezamos la tarea asincrona para enviar report");
        new AsyncTask<JSONObject, Void, Boolean>() {
            private JSONObject report;
            @Override protected Boolean doInBackground(JSONObject... params) {
                report = params[0];

                String strURL, strParams;
                String inSRC;
                HttpHelper hh;
                int conectividad;
                boolean resultado;
                resultado = false;
                hh = new HttpHelper();
                // Comprobamos la conectividad (por si el uso ya no tiene red WIFI)
                conectividad = hh.checkInternet(context);
                if (conectividad == 1) {
                    AppUtilities.logDebug(this.getClass().getName(), "Enviamos report: existe conexión a internet");
                    String urlBase = "https://mobile.service.example";
                    try {
                        urlBase = (String) AppConfiguration.getConfigItem("URL_BASE", "https://mobile.service.example");
                    } catch (Exception e) {
                    }
                    if (urlBase.trim().length() == 0) {
                        urlBase = "https://mobile.service.example";
                    }
                    strURL = urlBase+(String) AppConfiguration.getConfigItem("URL_SEND_REPORT", "/app/sendReport.php");
                    AppUtilities.logDebug(this.getClass().getName(), "Enviamos report: utilizamos la siguiente URL: " + strURL);
                    // Generamos los datos
                    strParams = "data=" + AppConfiguration.encryptParams(report);

                    // Obtenemos el resultado (OK o no)
                    inSRC = hh.fetchText(strURL, null, strParams);
                    if ("OK".equalsIgnoreCase(inSRC)) {
                        resultado = true;
                    }
                } else {
                    resultado = false;
                }
                return resultado;
            }
            @Override protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if(!result)
                    saveReport(report);
            }
        }.execute(container);
    }

    /**
     * Envía un report utilizando una tarea asincrona, añadiendo al mensaje los datos de la excepción.
     *
     * Este metodo debería ser iniciado siempre desde el metodo principal del thread.
     * Es decir para enviar correctamente un report, debemos iniciar una nueva tarea asincrona.
     *
     * @param strIntId id identificador del report
     * @param type char que especifique el tipo de report
     * @param method metodo en el que ocurre el evento
     * @param message cadena de caracteres con la información del report.
     * @param ex excepción padre del mensaje de error (o null si no hay excepción)
     */
    public void reportError(String strIntId, char type, String method, String message, Exception ex) {
        String msg;
        if(null == message)
            msg = "";
        else
            msg = message;

        if(null != ex)
            msg += ex.getMessage() + Arrays.toString(ex.getStackTrace());

        sendReport(strIntId,type,method,msg);
    }

    public void setContext(Context ctx) {
        context = ctx;
    }
}
