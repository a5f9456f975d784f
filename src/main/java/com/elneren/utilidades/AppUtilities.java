/*
 * Static and instance helpers for an Android app: logging gated by AppConfiguration.isDebuggable,
 * view teardown, debug file dumps, file copying, reading streams as text or JSON, downloading and
 * caching theme images, and runtime permission requests. The reading helpers all funnel into
 * readStreamSkipPrefix, and the JSON parsers sit on top of it. fetchThemeImage gets its cache
 * path, base URL and request encryption from AppConfiguration, then streams an HttpHelper response
 * into that file. The logging methods are what every other helper uses to report failures. The
 * only shared state is AppConfiguration's static fields, and the two synchronized static methods
 * both lock on the class.
 */
package com.elneren.utilidades;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtilities
{

  /**
   * Classifies by the ratio vx/vy: above 1.1 gives 'h', below 0.9 gives 'v', otherwise 's'. For
   * example 1920/1080 = 1.78 gives 'h', and 1000/1050 = 0.95 gives 's'. When vy is 0 and vx is
   * positive, the float division gives Infinity, so the result is 'h'. When both are 0 the result
   * is NaN, both comparisons are false, and the result is 's'.
   */
  public static synchronized char classifyAspect(float vx, float vy)
  {
    float ratio = vx / vy;

    if (ratio > 1.1F)
      return 'h';
    else if (ratio < 0.9F)
      return 'v';

    return 's';
  }

  /**
   * Prints nothing unless the app is flagged as debuggable.
   */
  public static void logDebug(String TAG, String data)
  {
    if (AppConfiguration.isDebuggable)
    {
      Log.d(TAG, data);
    }
  }

  public static void logError(String TAG, String error)
  {
    logErrorWithThrowable(TAG, error, null);
  }

  /**
   * Errors are always logged, but the stack trace is attached only in debuggable builds; a null
   * throwable logs just the message.
   */
  public static void logErrorWithThrowable(String TAG, String error, Throwable e)
  {
    if (e != null && AppConfiguration.isDebuggable)
      Log.e(TAG, error, e);
    else
      Log.e(TAG, error);
    }

    public static void logInfo(String TAG, String info)
    {
      // An empty tag is replaced. A null tag or null info throws NullPointerException on length().
      if (TAG.length() == 0)
        TAG = "Utilidades.LogInfo";

      if (info.length() > 4000)
      {
        Log.i(TAG, info.substring(0, 4000));

        while (info.length() > 4000)
        {
          info = info.substring(4000);

          if (info.length() > 4000)
            Log.i(TAG + "...", info.substring(0, 4000));
          else
            TAG = TAG + "...";
        }
      }
      Log.i(TAG, info);
    }

    public static int getResourceId(Context contexto, String tipo, String archivo)
    {
      // Looks up the resource by the name "tipo/archivo" in the app's own package;
      // Resources.getIdentifier returns 0 when nothing matches.
      return contexto.getResources().getIdentifier(tipo + "/" + archivo, tipo, contexto.getPackageName());
    }

    /**
     * Libera el contenido del layout indicado (si no es null)
     *
     * @param view
     */
    public static void unbindDrawables(View view)
    {
      if (view != null)
      {
        if (view.getBackground() != null)
        {
          // Detaching the background drawable's callback stops it from holding a reference back to
          // this view.
          view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
          ViewGroup vg = (ViewGroup) view;

          // Recurses depth-first from the last child to the first, so each subtree is released
          // before its parent removes it.
          for (int i = vg.getChildCount() - 1; i >= 0; i--)
            unbindDrawables(vg.getChildAt(i));

          // removeAllViews is guarded because some ViewGroups, such as AdapterView subclasses,
          // throw UnsupportedOperationException from it; the error is only logged.
          try
          {
            ((ViewGroup) view).removeAllViews();
          }
          catch (Throwable e)
          {
            AppUtilities.logErrorWithThrowable("Utilidades.unbindDrawables", "No se ha podido hacer un removeAllViews", e);
          }
        }
      }
    }

    public static synchronized void writeInDebug(String filename, String content)
    {
      // Does nothing outside debuggable builds. The target file under debugPath is overwritten on
      // each call.
      if (!AppConfiguration.isDebuggable)
        return;

      try
      {
        File debugFile = new File(AppConfiguration.debugPath + File.separator + filename);

        if (!debugFile.getParentFile().exists())
        {
          // A mkdirs failure is only logged; the FileOutputStream below then fails and ends in the
          // catch.
          if (!debugFile.getParentFile().mkdirs())
          {
            AppUtilities.logDebug(AppUtilities.class.getName(), "Error creando directorios: [" + debugFile.getParentFile().getAbsolutePath() + "]");
          }
        }

        FileOutputStream newOS = new FileOutputStream(debugFile);

        try
        {
          // getBytes() uses the platform default charset.
          newOS.write(content.getBytes());

          newOS.flush();
        }
        finally
        {
          newOS.close();
        }
      }
      catch (Exception e)
      {
        // The whole content is logged with the error so the dump is not lost.
        AppUtilities.logErrorWithThrowable("Utilidades.writeInDebug", "Error escribiendo en debug:\n" + content, e);
      }
    }

    /**
     * Copia el origen (ruta o FileInputStream) en el destino (ruta o FileOutputStream).
     * Devuelve true si ha ido bien.
     * Devuelve false si hay cualquier error.
     *
     * @param origen
     * @param destino
     * @return boolean
     */
    public boolean copyFile(Object origen, Object destino)
    {
      InputStream fileIN = null;
      FileOutputStream fileOUT = null;

      if (origen == null)
      {
        AppUtilities.logError(AppUtilities.class.getName(), "Error copyFile, source es nulo.");
        return false;
      }
      else if(origen instanceof FileInputStream)
      {
        fileIN = (FileInputStream)origen;
      }
      else if(origen instanceof String)
      {
        String pathFileIN = (String)origen;

        if (pathFileIN.length() == 0)
        {
          AppUtilities.logError(AppUtilities.class.getName(), "Error copyFile, source no esta informado.");
          return false;
        }

        // The existence check comes before opening, so a missing file gets its own message.
        File fileIn = new File(pathFileIN);

        if(!fileIn.exists())
        {
          AppUtilities.logError(AppUtilities.class.getName(), "Error copyFile, source no existe ("+pathFileIN+").");
          return false;
        }

        try
        {
          fileIN = new FileInputStream(pathFileIN);
        }
        catch (Exception e)
        {
          AppUtilities.logError(AppUtilities.class.getName(), "Error copyFile, obteniendo input stream ("+pathFileIN+").");

          return false;
        }
      }
      else
      {
        AppUtilities.logError(AppUtilities.class.getName(), "Error copyFile, source objeto desconocido (" + origen.toString() + ").");

        return false;
      }

      if (destino == null)
      {
        AppUtilities.logError(AppUtilities.class.getName(), "Error copyFile, target es nulo.");
        return false;
      }
      else if(destino instanceof FileOutputStream)
      {
        fileOUT = (FileOutputStream)destino;
      }
      else if(destino instanceof String)
      {
        String pathFileOUT = (String)destino;

        if (pathFileOUT.length() == 0)
        {
          AppUtilities.logError(AppUtilities.class.getName(), "Error copyFile, target no esta informado.");
          return false;
        }

        try
        {
          fileOUT = new FileOutputStream(pathFileOUT);
        }
        catch (Exception e)
        {
          AppUtilities.logError(AppUtilities.class.getName(), "Error copyFile, obteniendo output stream ("+pathFileOUT+").");
          // The input stream is closed before returning, whether the caller passed it in or it was
          // opened here.
          try { fileIN.close(); } catch (Exception e2) { }

          return false;
        }
      }
      else
      {
        AppUtilities.logError(AppUtilities.class.getName(), "Error copyFile, target objeto desconocido (" + destino.toString() + ").");

        return false;
      }


      try
      {
        // Copies in 4096-byte blocks until read returns -1 at end of stream. A zero-length read
        // just loops again.
        byte[] buffer = new byte[4096];
        int read = 0;
        while (read >= 0)
        {
          read = fileIN.read(buffer, 0, buffer.length);
          if (read > 0)
          {
            fileOUT.write(buffer, 0, read);
          }
        }
        // Cerramos...
        fileIN.close();
        fileOUT.flush();
        fileOUT.close();
      }
      catch (Exception e)
      {
        // Both streams are closed and false is returned. A destination opened from a path keeps
        // whatever bytes were already written.
        AppUtilities.logError(AppUtilities.class.getName(), "Error copiando fichero : " + origen + " >> " + destino);
        try { fileIN.close(); } catch (Exception e2) { }
        try { fileOUT.close(); } catch (Exception e2) { }
        return false;
      }

      return true;
    }

    /**
     * Devuelve los datos de una corriente de entrada completa
     *
     * @param is
     * @return
     * @throws IOException
     */
    public String readStream(InputStream is) throws IOException
    {
      // Always strips any text before the first '{' or '['.
      return readStreamSkipPrefix(is, true);
    }

    /**
     * Lee los datos de un stream. Si el flag está activado no se lee el prefijo (los datos hasta el primer '[' o '{')
     *
     * @param is
     * @param onlyText
     * @return
     * @throws IOException
     */
    public String readStreamSkipPrefix(InputStream is, boolean onlyText) throws IOException
    {
      // readLine drops line terminators, so the lines are joined with no newline between them. The
      // reader uses the platform default charset.
      StringBuffer json = new StringBuffer();
      InputStreamReader isr = new InputStreamReader(is);

      BufferedReader reader = new BufferedReader(isr);

      String aux;

      try
      {
        while ((aux = reader.readLine()) != null)
          json.append(aux);
      }
      finally
      {
        // Closing the reader also closes the caller's stream.
        reader.close();
        isr.close();
      }

      // Salto hasta primer '[' o '{'
      if (onlyText)
        while (json.length() > 0 && json.charAt(0) != '{' && json.charAt(0) != '[')
          json = new StringBuffer(json.substring(1));

      // With onlyText set, leading characters were removed one at a time. For example, abc{"a":1}
      // becomes {"a":1}. Text containing neither '{' nor '[' ends up empty.
      return json.toString();
    }

    public String readFile(String path) throws IOException
    {
      FileInputStream fileInputStream = new FileInputStream(path);

      // The file stream is closed inside readStreamSkipPrefix.
      return readStream(fileInputStream);
    }

    public String readFileSkipPrefix(String path, boolean onlyText) throws IOException
    {
      FileInputStream fileInputStream = new FileInputStream(path);

      return readStreamSkipPrefix(fileInputStream, onlyText);
    }

    /**
     * Obtiene un objeto json a partir de la corriente de entrada
     *
     * @param is
     * @return
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject parseJsonStream(InputStream is) throws IOException, JSONException
    {
      // A payload whose first kept character is '[' makes the JSONObject constructor throw
      // JSONException.
      return new JSONObject(readStreamSkipPrefix(is, true));
    }

    /**
     * Obtiene un objeto json a partir del fichero indicado
     *
     * @param path
     * @return
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject parseJsonFile(String path) throws IOException, JSONException
    {
      return parseJsonStream(new FileInputStream(path));
    }

    /**
     * Obtiene el fichero indicado
     * @param context
     * @param tipo
     * @param nombreimg
     * @return
     */
    public String getThemeImagePath(Context context, String tipo, String nombreimg)
    {
      // Passes forzado=false, so an existing cached copy is never reused and a download is always
      // attempted.
      return fetchThemeImage(context, tipo, nombreimg, false);
    }

    /**
     * Obtiene el fichero indicado syncronamente
     *
     * @param context
     * @param tipo
     * @param nombreimg
     * @param forzado
     * @return String
     */
    public String fetchThemeImage(Context context, String tipo, String nombreimg, boolean forzado)
    {
      InputStream is = null;
      FileOutputStream os = null;
      File img = null;

      try
      {
        // The cache file lives in the "themes_cache" subfolder resolved by AppConfiguration; if
        // resolving it fails, the method returns null.
        img = new File(new AppConfiguration().getNonAssetDirectory(context, "themes_cache" + File.separator + nombreimg));
      }
      catch (Exception e)
      {
        AppUtilities.logError(AppUtilities.class.getName(), "  Error obteniendo path ");
        return null;
      }

      // Si se permite usar el fichero local y ya lo tenemos, lo devolvemos
      if (forzado && img.exists() && img.canRead())
      {
        // A cached copy is returned without any network call only when forzado is true and the
        // file is readable.
        return img.getPath();
      }

      try
      {
        String urlBase;

        try
        {
          // The built-in base URL is used both when reading the config item throws and, below,
          // when it is blank.
          urlBase = (String) AppConfiguration.getConfigItem("URL_BASE", "https://mobile.imageservice.example");
        }
        catch (Exception e)
        {
          AppUtilities.logErrorWithThrowable(getClass().getName(), "Error leyendo URL_BASE (usamos " + "https://mobile.imageservice.example" + " por defecto)", e);

          urlBase = "https://mobile.imageservice.example";
        }

        if (urlBase.trim().length() == 0)
        {
          AppUtilities.logInfo(getClass().getName(), "URL_BASE vacío, usamos " + "https://mobile.imageservice.example" + " por defecto");
          urlBase = "https://mobile.imageservice.example";
        }

        String urlToDownload = urlBase + AppConfiguration.getConfigItem("URL_GET_IMAGE", "/app/getImageApp.php");

        // Parámetros de la petición
        JSONObject json = new JSONObject();

        // The image type and name are sent as JSON, encrypted by AppConfiguration.encryptParams,
        // and passed as a single "data=" parameter.
        json.put("type", tipo);
        json.put("image", nombreimg);

        HttpHelper httpHelper  = new HttpHelper();

        if(httpHelper.checkConnection(context, urlToDownload) == 1)
        {
          is = httpHelper.openStream(urlToDownload, null, "data" +"="+AppConfiguration.encryptParams(json));
          os = new FileOutputStream(img);

          AppUtilities.logDebug(this.getClass().getName(), "Empezamos a descargar file: " + urlToDownload + " --- " + nombreimg);

          // The read block is sized from available(), or 4098 when it reports 0. For example,
          // available() = 1500 gives 1500-byte reads.
          final int block_size = (is.available() == 0) ? 4098 : is.available();
          byte[] buffer = new byte[block_size];
          int bufferLength = 0;
          int totalTrozos = 0;

          do
          {
            // The loop stops on the first read that returns zero or -1.
            bufferLength = is.read(buffer, 0, block_size);

            if (bufferLength > 0)
            {
              os.write(buffer, 0, bufferLength);

              totalTrozos++;

              // Output is flushed every tenth block written.
              if (totalTrozos % 10 == 0)
              {
                os.flush();
              }
            }
          }
          while (bufferLength > 0);

          is.close();
          os.close();
        }
      }
      catch (Exception e)
      {
        AppUtilities.logErrorWithThrowable(AppUtilities.class.getName(), "Error descargando File: " + nombreimg, e);
        try { if (is != null) is.close(); } catch (Exception e2) { }
        // A partial file is deleted only if the output stream had been opened.
        try { if (os != null) { os.close(); img.delete(); } } catch (Exception e2) { }

        return null;
      }

      return img.getPath();
    }

    /**
     * Ordena obtener el permiso indicado.
     * @param permission
     * @param requestCode
     * @return boolean
     */
    public boolean requestPermission(Activity activity, String permission, int requestCode)
    {
      return requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Ordena obtener los permisos indicados.
     *
     * @param permissions
     * @param requestCode
     * @return boolean
     */
    public boolean requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
      // Only permissions currently denied are collected, so granted ones are not asked for again.
      ArrayList<String> processedRequest = new ArrayList<>();

      for (String permission : permissions)
      {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED)
        {
          processedRequest.add(permission);
        }
      }

      if (processedRequest.size() > 0)
      {
        // The user's answer arrives later through the Activity's permission callback, matched by
        // requestCode.
        ActivityCompat.requestPermissions(activity, processedRequest.toArray(new String[]{""}), requestCode);
      }

      // True means every permission was already granted. False means a request was just started,
      // not that it was refused.
      return processedRequest.size() == 0;
    }

}
