/*
 * Holds the app's global settings in static fields and loads them in stages at startup. loadData
 * reads app.json from the assets, builds the storage paths and copies files from older external
 * locations into the private files directory. loadCountry picks the country, and loadClientConfig
 * turns it into a client code, loads that client's configuration into config and fills deviceInfo;
 * it reads the systemPath set by loadData and the country set by loadCountry. loadConfiguration
 * then refreshes config, formats, literals and details from the server, or falls back to cached or
 * bundled format files, and loads them into the database tables. Every request payload is built by
 * encryptParams, which merges deviceInfo into the caller's data.
 */
package com.elneren.utilidades;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.elneren.database.DatabaseManager;
import com.elneren.cart2.CartTable;
import com.elneren.cart2.DetailsTable;
import com.elneren.cart2.FormatsTable;
import com.elneren.cart2.GeneralInfoTable;
import com.elneren.tables.OrdersTable;
import com.elneren.cart2.FormatsJsonTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AppConfiguration {

	/**
	 * Set by loadData from the manifest's debuggable flag; when true, loadData also appends
	 * "/test" to baseUrl.
	 */
	public static boolean isDebuggable = false;

	/**
	 * Indexed by the numeric ids in productIds: 1 gives "print" and 6 gives "photogift", while
	 * index 0 holds "unknown".
	 */
	public static final String productTypes[] = {"unknown", "print", "book", "calendar", "canvas", "greeting", "photogift"};
	public static HashMap<String, Integer> productIds = new HashMap<>();
	static {
		productIds.put("PRINTS", 1);
		productIds.put("BOOKS", 2);
		productIds.put("CALENDARS", 3);
		productIds.put("CANVAS", 4);
		productIds.put("GREETINGS", 5);
		productIds.put("PHOTOGIFTS", 6);
	}


	// ---------------------------------------------------------------------------------------------
	// --  DATOS de la aplicacion.
	// --
	// ---------------------------------------------------------------------------------------------
	public static boolean isLite = false;
	/**
	 * Default used until loadData reads BUNDLE from app.json; it is also the fallback when that
	 * key is absent.
	 */
	public static String bundle = "niceprints2";
	/**
	 * Replaced by the installed package's versionName in loadClientConfig; it is sent to the
	 * server inside deviceInfo.
	 */
	public static String versionApp = "6.00";
	public static final Locale usLocale = Locale.US;
	/**
	 * clientCode stays empty until loadClientConfig resolves it; baseUrl is the host loadCountry
	 * asks for the country.
	 */
	public static String
			clientCode = "",
			baseUrl = "https://mobile.printapp.example";

	/**
	 * Filled by loadData: libraryPath and shoppingCartPath lie under the app's private files
	 * directory, debugPath under its cache directory.
	 */
	public static String
			systemPath = "",
			libraryPath = "",
			shoppingCartPath = "",
			debugPath = "";
	/**
	 * Older storage locations that loadData copies from; the two obb paths are only built below
	 * Android 10 and otherwise stay empty, which the copy loops treat as "skip".
	 */
	private static String
			obbCompositionsPath = "",
			obbShoppingCartPath = "",
			externalFilesPath = "",
			externalShoppingCartPath = "",
			externalCacheCompositionsPath = "",
			externalCacheShoppingCartPath = "";

	/**
	 * Two-letter code set by loadCountry, or null when neither the cached file nor the server gave
	 * a valid one.
	 */
	public static String country = null;
	/**
	 * Shared between loadClientConfig, which fills it, and encryptParams, which adds its keys to
	 * every request payload.
	 */
	public static JSONObject deviceInfo = new JSONObject();

	public static String orientationMode = "";

	/**
	 * Null until loadClientConfig assigns it; getConfigItem checks for null, while setConfigItem,
	 * applyForcedDisables and loadConfiguration write into it directly.
	 */
	private static JSONObject config = null;

	/**
	 * Time of the last server answer; at 0 the first loadConfiguration call always goes past the
	 * 24-hour check, because now minus 0 is far above the limit.
	 */
	private static long lastCheckMillis = 0;
	/**
	 * Sent to the server as "last" and replaced by the server's LAST value whenever a details list
	 * arrives.
	 */
	private static String lastProductionDate = "0";
	/**
	 * Parsed from the bundled app.json in loadData; getAppItem and getObbFileName read from it.
	 */
	private static JSONObject appJson = null;


	/*
	** Datos del dispositivo para el album.
	 */
	public static synchronized JSONObject buildDeviceInfo() {

		// Builds a fresh object instead of filling the static deviceInfo, which this local
		// variable shadows; the keys match those loadClientConfig puts in the static field.
		JSONObject deviceInfo = new JSONObject();
		try {
			deviceInfo.put("clientCode", clientCode);

			deviceInfo.put("versionApp", versionApp);
			deviceInfo.put("pais", country);
			// Upper-casing with Locale.US keeps the result independent of the device locale's
			// casing rules, so "es" always becomes "ES".
			deviceInfo.put("idioma", Locale.getDefault().getLanguage().toUpperCase(usLocale));
			deviceInfo.put("model", Build.MODEL);
			deviceInfo.put("osver", Build.VERSION.RELEASE);
			deviceInfo.put("bundle", bundle);
			deviceInfo.put("systemDevice", "XDROID");
		} catch (Exception e){
			// On a JSON error the partly filled object is still returned.
			AppUtilities.logError("Constants", "Error preparando datos de INFO_DEVICE para album.");
		}

		return deviceInfo;
	}


	/**
	 * Returns the raw app.json value and callers cast it, so the default should have the stored
	 * value's type, as in getAppItem("REQUIRE_LOGIN_CODE", Boolean.FALSE) cast to Boolean.
	 */
	public static Object getAppItem (String item, Object defValue) {
		if (appJson.has(item)) {
			try {
				return appJson.get(item);
			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable("Constants.getAppItem", "Error obteniedo el dato "+item, e);
				return defValue;
			}
		} else return defValue;
	}


	public static JSONObject getConfig() {
		return config;
	}

	/**
	 * Same lookup as getAppItem but over the client configuration; it also returns defValue while
	 * config is still null.
	 */
	public static Object getConfigItem(String item, Object defValue) {
		if ((config != null) && (config.has(item))) {
			try {
				return config.get(item);
			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable("Constants.getConfigItem", "Error obteniedo el dato "+item, e);
				return defValue;
			}
		} else return defValue;
	}


	/**
	 * Builds "main.<OBB_VERSION>.<package>.obb", for example version 12 in package com.x gives
	 * "main.12.com.x.obb"; when OBB_VERSION is absent or not an int the version part is "0".
	 */
	public static synchronized String getObbFileName(Context context) {
		String RES = "0";
		if (context.getPackageManager() != null) {
			try {
				RES = String.valueOf(appJson.getInt("OBB_VERSION"));
			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable("Constants.getNameOBB", "Error obteniendo la version, se usa "+RES, e);
			}
		}
		return "main." + RES + "." + context.getPackageName() + ".obb";
	}


	/**
	 * Payload made of deviceInfo alone, since encryptParams starts from an empty object when given
	 * null.
	 */
	public static synchronized String getEncryptedParams() {
		return encryptParams(null);
	}


	/**
	 * Copies into extraDeviceData each deviceInfo key it lacks, so the caller's values win on
	 * duplicate keys, then encrypts the JSON text; the passed object itself is changed. For
	 * example {"last":"0"} gains clientCode, versionApp, pais and the rest.
	 */
	public static synchronized String encryptParams(JSONObject extraDeviceData) {

		if (extraDeviceData==null) extraDeviceData = new JSONObject();
		JSONArray names = deviceInfo.names();

		// Walks the names from last to first; when deviceInfo is empty names() gives null, the
		// start index becomes -1 and the loop does not run.
		for (int i = (names == null ? 0 : names.length())-1; i>=0; i--) {
			String key = null;
			try {
				key = names.getString(i);
			} catch (Exception e) {}

			// A key already set by the caller is left untouched, which is how loadConfiguration's
			// "last" and CHECK_ORDERS_PAID survive the merge.
			if (key!=null && !extraDeviceData.has(key)) {
				try {
					extraDeviceData.put(key, deviceInfo.get(key));
				} catch (Exception e) {
					AppUtilities.logErrorWithThrowable("Cosntants", "Error assignant " + key, e);
				}
			}
		}
		AppUtilities.logDebug("getParamsPHP - extra: ", extraDeviceData.toString());

		// The merged JSON text is passed to VIA_EncriptaC with mode 'B', the same call
		// loadConfiguration uses when it stores config.
		return new VIA_EncriptaC().encripta_VI('B', extraDeviceData.toString());
	}



	/*
	** Carga los datos principales de la configuracion
	 */
	public static synchronized void loadData(Context context) {

		// FLAG_DEBUGGABLE is a bit in the application flags, so a non-zero AND means the build is
		// debuggable.
		isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		// Si es debug usamos testeo:
		if (isDebuggable) baseUrl += "/test";

		// Relative folder used for names inside the APK assets, such as system/app.json; files
		// written at runtime go under the cache directory through getNonAssetDirectory instead.
		systemPath = "system"+ File.separator;

		AppUtilities appUtilities = new AppUtilities();


		// Cargamos parametros de la aplicacion (app.json):
		try {
			// Any failure inside this block is logged and leaves bundle, isLite and appJson as
			// they were, after which the path setup below still runs.
			appJson = appUtilities.parseJsonStream(context.getAssets().open(systemPath + "app.json"));

			JSONArray names = appJson.names();
			int l = names.length();
			// Values of these keys are logged as [HIDE] rather than printed.
			ArrayList<String> datosHidden = new ArrayList<>(Arrays.asList("OBB_KEY", "APK_DOWNLOADER_KEY", "PARSE_APPLICATION_ID", "PARSE_CLIENT_ID"));
			AppUtilities.logInfo("Constants.loadData", "Lectura datos aplicacion:");
			for (int i = 0; i < l; i++) {
				String name = names.getString(i);
				AppUtilities.logInfo("Constants.loadData", " --- " + name + " : " + (datosHidden.contains(name) ? "[HIDE]" : appJson.get(name)));
			}

			bundle = appJson.has("BUNDLE") ? appJson.getString("BUNDLE") : "niceprints2";
			// Stays false unless IS_LITE is present and true.
			isLite = appJson.has("IS_LITE") && appJson.getBoolean("IS_LITE");

			int obbVersion = (Integer) getAppItem("OBB_VERSION", "0");
			long obbSize = Long.valueOf((String) getAppItem("OBB_FILE_SIZE", "0"));

		} catch (Exception e) {
			AppUtilities.logErrorWithThrowable("Constants.loadData", "Error leyendo configuracion aplicacion.", e);
		}


		externalFilesPath = context.getExternalFilesDir(null).getAbsolutePath();
		externalFilesPath += File.separator + "compositions";
		AppUtilities.logDebug("Path OLD LIBRARY - ", externalFilesPath);
		externalShoppingCartPath = context.getExternalFilesDir(null).getAbsolutePath();
		externalShoppingCartPath += File.separator + "shoppingCart";
		AppUtilities.logDebug("Path OLD SHOPPING - ", externalShoppingCartPath);
		// Below Android 10 (SDK Q) the shared Android/obb/<package> folders are added as sources;
		// from Q on these paths stay empty and are skipped.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			obbCompositionsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
			obbCompositionsPath += "Android" + File.separator + "obb" + File.separator + context.getPackageName() + File.separator + "compositions";
			obbShoppingCartPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
			obbShoppingCartPath += "Android" + File.separator + "obb" + File.separator + context.getPackageName() + File.separator + "shoppingCart";
		}
		externalCacheCompositionsPath = context.getExternalCacheDir().getAbsolutePath() + File.separator + "compositions";
		externalCacheShoppingCartPath = context.getExternalCacheDir().getAbsolutePath() + File.separator + "shoppingCart";
		// Destination folders inside the private files directory that the copy loops below fill.
		libraryPath = context.getFilesDir().getAbsolutePath() + File.separator+ "compositions";
		AppUtilities.logDebug("Path LIBRARY - ", libraryPath);
		shoppingCartPath = context.getFilesDir().getAbsolutePath() +  File.separator + "shoppingCart";
		AppUtilities.logDebug("Path SHOPPING - ", shoppingCartPath);
		debugPath = context.getCacheDir().getAbsolutePath() +  File.separator + "debug";

		// Si se descargaron las composiciones al area comun de ficheros, las copiamos a su posicion en el directorio privado de la app.
		String[] lOldLibrarys = {externalFilesPath, obbCompositionsPath, externalCacheCompositionsPath};
		// Sources are tried in this order: external files, shared obb (only below Android 10),
		// external cache; after one source is fully copied, its marker file makes the later
		// sources skip.
		String[] lOldShoppingCart = {externalShoppingCartPath, obbShoppingCartPath, externalCacheShoppingCartPath};
		// The trailing separator lets each file name be appended directly, as in newLibrary +
		// file.getName().
		String newLibrary = libraryPath + File.separator;
		String newShoppingCart = shoppingCartPath + File.separator;
		File[] temp;
		// Each source is handled on its own, so an exception for one is printed and the loop moves
		// on to the next.
		for (String oldShopping: lOldShoppingCart) {
			// An empty path is a location this Android version does not have, not the root.
			if (oldShopping.isEmpty()) continue;
			try {
				oldShopping += File.separator;
				AppUtilities.logDebug("loadData - Shopping cart - ", "Intentamos mover desde la ruta: " + oldShopping);
				// listFiles returns null when the path is not a readable directory, which skips
				// that source.
				if (new File(oldShopping).exists() && (temp = new File(oldShopping).listFiles()) != null) {
					if (!new File(newShoppingCart).exists()) {
						new File(newShoppingCart).mkdirs();
					}
					// The marker's presence in the destination is the only record that a full copy
					// already happened; its content is never read.
					String pathArchivoControl = newShoppingCart + "copia_realizada.txt";
					if (new File(pathArchivoControl).exists()) {
						AppUtilities.logDebug("loadData - ", "Los archivos de Shopping Cart ya se copiaron previamente. No hacemos nada");
					} else {
						// The marker is written once every file of this location is copied, so an empty
						// location or a failed copy leaves the migration to the next location or start.
						boolean copied = temp.length > 0;
						// Files are copied byte by byte in 1 KB chunks and the source files are
						// left in place.
						for (File file : temp) {
							try {
								AppUtilities.logDebug("loadData - ", "Intentamos mover a: " + newShoppingCart + file.getName());
								try (InputStream in = new FileInputStream(file);
									 OutputStream out = new FileOutputStream(new File(newShoppingCart + file.getName()))) {
									byte[] buffer = new byte[1024];
									int count;
									// read returns -1 at end of stream, which ends the loop;
									// try-with-resources closes both streams even when a write
									// fails.
									while ((count = in.read(buffer)) > 0) {
										out.write(buffer, 0, count);
									}
								}
							} catch (Exception e) {
								// A failed file clears the flag but the loop keeps copying the
								// remaining files.
								copied = false;
								e.printStackTrace();
							}
						}
						// The marker holds a single space; only its existence matters.
						if (copied) {
							try {
								FileOutputStream fos = new FileOutputStream(pathArchivoControl);
								fos.write(' ');
								fos.flush();
								fos.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Same copy steps as the shopping cart loop, with the library destination and its own
		// marker file.
		for (String oldLibrary: lOldLibrarys) {
			if (oldLibrary.isEmpty()) continue;
			try {

				oldLibrary += File.separator;
				AppUtilities.logDebug("loadData - Library - ", "Intentamos mover desde la ruta: " + oldLibrary);
				// Skips a source that is missing or is not a listable directory.
				if (new File(oldLibrary).exists() && (temp = new File(oldLibrary).listFiles()) != null) {
					if (!new File(newLibrary).exists()) {
						new File(newLibrary).mkdirs();
					}
					// A marker already present means an earlier start finished a library copy, so
					// this source is skipped.
					String pathArchivoControl = newLibrary + "copia_realizada.txt";
					if (new File(pathArchivoControl).exists()) {
						AppUtilities.logDebug("loadData - ", "Los archivos de Library ya se copiaron previamente. No hacemos nada");
					} else {
						// The marker is written once every file of this location is copied, so an empty
						// location or a failed copy leaves the migration to the next location or start.
						boolean copied = temp.length > 0;
						// Each entry is copied under the same name into the private library
						// folder, replacing a file of that name.
						for (File file : temp) {
							try {
								AppUtilities.logDebug("loadData - ", "Intentamos mover a: " + newLibrary + file.getName());
								try (InputStream in = new FileInputStream(file);
									 OutputStream out = new FileOutputStream(new File(newLibrary + file.getName()))) {
									byte[] buffer = new byte[1024];
									int count;
									while ((count = in.read(buffer)) > 0) {
										out.write(buffer, 0, count);
									}
								}
							} catch (Exception e) {
								// Clearing the flag keeps the marker from being written, so the
								// next start tries this source again.
								copied = false;
								e.printStackTrace();
							}
						}
						if (copied) {
							try {
								FileOutputStream fos = new FileOutputStream(pathArchivoControl);
								fos.write(' ');
								fos.flush();
								fos.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Replaces or adds the key in the in-memory config only; nothing is written to disk here.
	 */
	public static void setConfigItem(String item, Object value) {
		try {
			config.put(item, value);
		} catch (Exception e) {
			AppUtilities.logErrorWithThrowable("Constants.setConfigItem", "Error guardando el valor '" + value.toString() + "' en la llave '" + item + "'", e);
		}
	}


	/**
	 * Returns 1 when formats are available and 0 otherwise: it first asks the server (unless it
	 * answered within 24 hours), then falls back to cached, bundled or default-country format
	 * files, loads formats, details and currency into their tables, loads literals, migrates old
	 * compositions and records the production date.
	 */
	public int loadConfiguration(Context context) {

		boolean
				loadedFormats = false;
		String
				url = "https://mobile.printapp.example";

		long now = Calendar.getInstance().getTimeInMillis();
		// 86400000 ms is 24 × 60 × 60 × 1000; within that window only local currency and literals
		// are reloaded and 1 is returned, without touching the formats.
		if(now - lastCheckMillis < 86400000L) { // 24 horas
			try {
				Currency.loadCurrency();
			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error cargando datos de moneda.", e);
			}
			Literals.loadLiterals(context);
			return 1;
		}

		// Buscamos la URL base para refrescar la configuracion. Si no la encontramos cogemos la por defecto.
		try {
			// A missing URL_BASE keeps the built-in default; a blank one is replaced by the
			// default just below.
			url = config.getString("URL_BASE");
		} catch (Exception e) {
			AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error leyendo URL_BASE (usamos "+url+" por defecto)", e);
		}
		if (url.trim().length()==0) {
			AppUtilities.logInfo("Constants.loadConfiguration", "URL_BASE vacío, usamos https://mobile.printapp.example por defecto");
			url = "https://mobile.printapp.example";
		}


		String
				infoId = systemPath+clientCode + "_";

		AppUtilities appUtilities = new AppUtilities();
		JSONObject
				formats=null,
				online=null;
		// Starts as the date stored from the last refresh and becomes the server's LAST value once
		// an answer with RESULT true arrives.
		String LAST_BD_UPDATE = lastProductionDate;

		// Obtenemos un json con los datos de la nube (si hay conexión):
		int resConn = new HttpHelper().checkConnection(context, url);
		// Only a result of 1 sends the request; any other result leaves online null, which leads
		// straight to the local fallback.
		if (resConn==1) {
			try {
				// Orders whose payment is still unconfirmed are sent along so that the server can
				// confirm them in the same answer.
				JSONObject postParams = new JSONObject().put("last", LAST_BD_UPDATE);
				// Enviamos los pedidos pendientes de confirmar el pago:
				try {
					String unpaidOrders = ((OrdersTable) DatabaseManager.getInstance().getTable((short) 10)).getUnconfirmedPaidOrders();
					// The key is only sent when there are pending orders.
					if (unpaidOrders.length() > 0) postParams.put("CHECK_ORDERS_PAID", unpaidOrders);
				} catch (Exception e) {
					AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error obteniendo pedidos no confirmados de pago.", e);
				}
				// The endpoint path comes from config when present, appended to the base URL.
				String urlConfig = url + getConfigItem("URL_CONFIG", "/app/getConfiguracion.php");
				// The request body is data= followed by the encrypted mix of postParams and
				// deviceInfo.
				String options = "data=" + encryptParams(postParams);

				// Any request or parse error leaves online null and is handled like having no
				// connection.
				online = appUtilities.parseJsonStream(new HttpHelper().openStream(urlConfig, null, options));

			} catch (Exception e) {
				online = null;
				AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error leyendo configuracion de internet", e);
			}

		}

		JSONArray
				details=null;

		if (online!=null) {

			// The server's answer for those orders is handed to markOrdersPaid, and the logged
			// value is what that call returns.
			if (online.has("CHECK_ORDERS_PAID")) {
				try {
					AppUtilities.logDebug("Constants.loadConfiguration", ".. ACTUALIZADOS: " + ((OrdersTable) DatabaseManager.getInstance().getTable((short) 10)).markOrdersPaid(online.getJSONObject("CHECK_ORDERS_PAID")));
				} catch (Exception e) {
					AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error marcando pedido pagado.", e);
				}
			}

			boolean
				resultado=false;

			try {
				// A missing RESULT counts as false, which sends the answer to the INFO check
				// below.
				resultado = online.getBoolean("RESULT");
			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable(AppConfiguration.class.getName(), "Error datos internet, no se encuentra tag RESULT",e);
			}

			if (resultado) {
				// Recuperamos la nueva fecha de actualizacion de datos de produccion:
				try {
					// Kept only in the local copy for now; it reaches lastProductionDate and the
					// database only when DETAILS also arrives.
					LAST_BD_UPDATE = online.getString("LAST");
				} catch (Exception e) {
					AppUtilities.logErrorWithThrowable(AppConfiguration.class.getName(), "Error, no se ha encontrado LAST en los datos descargados.",e);
				}

				// Si hemos obtenido nuevos parametros de configuracion los asignamos y añadimos
				if (online.has("CONFIGURATION")) {

					try {
						// CONFIGURATION is a JSON text inside a string; each key overwrites or
						// adds to config, so server {"URL_BASE":"x"} replaces the old base, and
						// applyForcedDisables runs afterwards so app.json's forced disables win
						// over server values.
						JSONObject	json = new JSONObject(online.getString("CONFIGURATION"));
						JSONArray names = json.names();
						int l=names.length();
						for (int i=0; i<l; i++) {
							String name = names.getString(i);
							Object data = json.get(name);
							AppUtilities.logDebug("Constants.loadConfiguration","INTERNET."+(config.has(name)? "EDIT":"ADD")+" ["+name+"] ="+data.toString());
							config.put(name, data);
						}
						// Only logs the change; the new base is used from the next call, since url
						// is not reassigned here.
						String newUrlBase = (String) getConfigItem("URL_BASE", url);
						if (!newUrlBase.equals(url)) AppUtilities.logInfo("Constants.loadConfiguration", "Actualizado URL_BASE de '"+url+"' a '"+newUrlBase+"'");

						// Gestionamos desactivaciones forzadas:
						applyForcedDisables();

					} catch (Exception e) {
						AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error actualizando configuracion. Queda:\n"+config.toString(), e);
					}

					try {
						// The whole merged config is stored encrypted at
						// system/<client>_CONFIGURACION.json under the cache directory, the file
						// loadClientConfig reads at the next start.
						String encriptedParams = new VIA_EncriptaC().encripta_VI('B', config.toString());
						writeNonAssetFile(context, "system" + File.separator + clientCode + "_CONFIGURACION.json", encriptedParams);
					} catch (Exception e) {
						AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error cargando configuracion de internet",e);
					}

				}


				// Si hemos obtenido nueva informacion de formatos los asignamos:
				if (online.has("FORMATS")) {

					String formatsText=null;
					try {
						JSONObject json=null;
						// If FORMATS cannot be read or parsed, formats stays null and the local
						// fallback below decides what is loaded.
						formatsText = online.getString("FORMATS");
						AppUtilities.logDebug("Constants.loadConfiguration", "Se han cargado los formatos:\n"+formatsText);

						json = new JSONObject(formatsText);
						formats = json;
					} catch (Exception e) {
						AppUtilities.logErrorWithThrowable("Constants.loadConfiguration","Error cargando formatos de internet"+(formatsText!=null ? " (leído "+formatsText+")" : " (formatos no leídos)"), e);
					}

					// The raw text is cached as system/<client>_<country>_MODEL_PREUS.json, the
					// first file the offline search looks for.
					if (formats!=null) {
						try {
							// Guardamos los datos en local. Si no se tiene conexion o falla > los cargamos para procedimientos futuros:
							writeNonAssetFile(context, "system" + File.separator + clientCode + "_"+country+"_MODEL_PREUS.json", formatsText);
						} catch (Exception e) {
							AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error guardando configuracion de los formatos.", e);
						}
					}

				}

				// Si hemos recuperado nuevos literales los guardamos.
				if (online.has("LITERALS")) {
					try {
						// The literals text is written unchanged to system/strings.xml in the
						// cache directory.
						String literals = online.getString("LITERALS");

						writeNonAssetFile(context, "system" + File.separator + "strings.xml", literals);
						AppUtilities.logDebug("Constants.loadConfiguration", "Se han cargado los literales.");
					} catch (Exception e) {
						AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error guardando literales.", e);
					}
				}

				// Recuperamos la lista de detalles:
				if (online.has("DETAILS")) {
					try {
						// A non-null list later triggers saving the new production date.
						details = online.getJSONArray("DETAILS");
					} catch (Exception e) {
						AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error cargando lista detalles desde internet.", e);
					}
				}

			} else { // Si la respuesta es false solo se continua si el servidor indica que los datos ya estan actualizados.
				// RESULT false is only accepted when INFO is "UPDATED", meaning local data is
				// current; any other answer returns 0.
				String info="";
				try {
					if (online.has("INFO")) info = online.getString("INFO");
				} catch (Exception e) {
					AppUtilities.logErrorWithThrowable(AppConfiguration.class.getName(), "RESPUESTA de internet sin INFO.", e);
				}
				if (info==null || !info.equals("UPDATED")) {
					AppUtilities.logError(AppConfiguration.class.getName(),"ERROR obteniendo datos de internet [INFO:"+info+"]");
					return 0;
				}
			}
		}

		// The server answered: the next refresh waits 24 hours.
		if (online!=null) lastCheckMillis = now;

		// Si no se han cargado los datos de formatos cargamos por defecto. Si estos son incorrectos > terminamos el inicio con error en devolucion (return 0).
		if (formats==null) {
			// Reached when the server sent no usable formats, whether offline, already updated or
			// on a parse error.
			GeneralInfoTable generalTable;

			try {
				generalTable = (GeneralInfoTable) DatabaseManager.getInstance().getTable((short) 5);
			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable(AppConfiguration.class.getCanonicalName(), "Error cargando tabla de informacion general", e);
				return 0;
			}

			// Obtenemos el pais con el que se cargo antes la configuracion de formatos. Para saber si tenemos que guardar nueva u otra:
			String lastCountry = generalTable.getValueOrDefault("PAIS_FORMATOS", "");

			// Miramos el actual:
			String actualCountry = country;


			// Logged for every offline case, including an "already updated" server answer.
			AppUtilities.logDebug("Constants.loadConfiguration", "Formatos: Sin internet.");


			// Si hay diferencia entre el pais del que se cargo y el actual, procedemos a obtener la informacion de los formatos:
			if (!lastCountry.equals(actualCountry)) {

				// For example last ES and current FR: the FR formats must be searched for, since
				// the tables still hold ES data.
				AppUtilities.logDebug("Constants.loadConfiguration", "  Formatos: paises distintos ([" + lastCountry + "] = [" + actualCountry + "])");

				// Orden: system > assets > pais por defecto.
				try {
					// Order of search: cached file for the current country, then the bundled
					// asset, then the default country, cached first and bundled second.
					String nonAssetDir = getNonAssetDirectory(context, "system" + File.separator + clientCode + "_" + actualCountry + "_MODEL_PREUS.json");
					formats = appUtilities.parseJsonFile(nonAssetDir);
					AppUtilities.logDebug(getClass().getName(), "  Formatos: Leidos en system [" + actualCountry + "].");
				} catch (Exception handledError) {

					AppUtilities.logDebug(AppConfiguration.class.getName(), "  Formatos: no se ha encontado fichero en system para el pais ["+actualCountry+"].");

					// When a login code is required and the client is not the one exempted here,
					// bundled assets are never used and the load fails.
					if ((Boolean) getAppItem("REQUIRE_LOGIN_CODE", Boolean.FALSE) && !clientCode.equals("tap2print")) {
						AppUtilities.logError(AppConfiguration.class.getName(), "ERROR no se encuentra pais con y no se puede mirar en Asset !!");
						return 0;
					}
					try {

						formats = appUtilities.parseJsonStream(context.getAssets().open(infoId+actualCountry+"_MODEL_PREUS.json"));
						AppUtilities.logDebug(getClass().getName(), "  Formatos: Leidos en asset ["+actualCountry+"].");
					} catch (Exception e) {
						AppUtilities.logDebug(AppConfiguration.class.getName(), "  Formatos: no se ha encontado fichero en assets para el pais ["+actualCountry+"].");
						try {

							// The default country is read as plain text from an asset and trimmed
							// before comparing.
							String defaultCountry = appUtilities.readStreamSkipPrefix(context.getAssets().open(infoId+"DEFAULT_PAIS_MODEL_PREUS.json"),false).trim();
							AppUtilities.logDebug(getClass().getName(), "  Formatos: obtenido pais por defecto [" + defaultCountry + "].");

							// The current country was already searched in both places, so
							// repeating the search for it would find nothing.
							if (defaultCountry.equals(actualCountry)) {
								AppUtilities.logError(getClass().getName(), "ERROR el pais buscado ya es el pais por defecto y no se encuentra !!");
								return 0;
							}

							try {
								String nonAssetDir = getNonAssetDirectory(context, "system" + File.separator + clientCode + "_" + defaultCountry + "_MODEL_PREUS.json");
								formats = appUtilities.parseJsonFile(nonAssetDir);
								AppUtilities.logDebug(getClass().getName(), "  Formatos: Leidos por defecto en system ["+defaultCountry+"].");
							} catch (Exception e1) {
								AppUtilities.logDebug(getClass().getName(), "  Formatos: no se ha encontado fichero en system para el pais por defecto ["+defaultCountry+"].");
								try {

									formats = appUtilities.parseJsonStream(context.getAssets().open(infoId+defaultCountry+"_MODEL_PREUS.json"));
									AppUtilities.logDebug(getClass().getName(), "  Formatos: Leidos por defecto en asset ["+defaultCountry+"].");
								} catch (Exception e2) {
									AppUtilities.logError(getClass().getName(), "ERROR no se encuentra fichero de configuracion de formato para el pais por defecto ["+defaultCountry+"].");
									return 0;
								}
							}

						} catch (Exception e1) {
							AppUtilities.logErrorWithThrowable(AppConfiguration.class.getName(), "ERROR no se ha podido seleccionar el pais por defecto.", e1);
							return 0;
						}

					}
				} // Fin de lectura desde assets.
			} else { // Si el pais con el que se guardaron los formatos y el actual coinciden damos por buenos los obtenidos.
				// Same country as before: formats stays null, the tables keep the earlier formats,
				// and only currency is reloaded below.
				loadedFormats = true;
			}
		}

		// Si se han obtenido los formatos por internet o por busqueda en local > los cargamos junto con detalles y moneda:
		if (formats!=null) {
			// The message is switched between steps so the log names the step that failed.
			String errorMessage = "Error cargando json de formatos";
			try {
				((FormatsTable) DatabaseManager.getInstance().getTable((short) 1)).reloadFormats(formats);
				errorMessage = "Error cargando json de detalles";
				((DetailsTable) DatabaseManager.getInstance().getTable((short) 9)).loadDetails(formats);
			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", errorMessage, e);
				// In this branch loadedFormats is still false (it is only set true at the
				// same-country case, where formats is null), so this return and the one below give
				// 0.
				return loadedFormats?1:0;
			}

			try {
				Currency.setCurrency(formats.getJSONObject("MONEDA"));
				loadedFormats = true;
			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error cargando datos de moneda.", e);
				return loadedFormats?1:0;
			}
		} else if (loadedFormats) { // Si ya estaban cargados los formatos cargamos moneda:
			try {
				// The tables already hold formats, so a currency error still returns 1.
				Currency.loadCurrency();
			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable("Constants.loadConfiguration", "Error cargando datos de moneda.", e);
				return loadedFormats?1:0;
			}
		}

		// Cargamos los literales.
		Literals.loadLiterals(context);

		// Recuperamos las composiciones (ficheros con extension .via) de la version antigua y las migramos a la nueva BD.
		migrateOldCompositions(context);

		// Guardamos la fecha de la ultima actualizacion de produccion si ha cambiado.
		if (details!=null) {
			// The stored date is compared with LAST so that the database is written only when it
			// changed.
			String lastDateNewsDetails="";
			try {
				lastDateNewsDetails = ((GeneralInfoTable) DatabaseManager.getInstance().getTable((short) 5)).getValueOrDefault("CONFIG_LAST_TO_PRODUCTION", "0");
			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable(AppConfiguration.class.getName(), "No se ha podido obtener ultima fecha de refresco.", e );
			}
			boolean	conFecha = lastDateNewsDetails.equals(LAST_BD_UPDATE);

			// Updated before the early return so the next request sends the newest date either
			// way.
			lastProductionDate = LAST_BD_UPDATE;
			if (conFecha) return loadedFormats?1:0;

			try {
				ContentValues	values = new ContentValues();
				values.put("valor",LAST_BD_UPDATE);

				// Update first and insert when no row matched, so exactly one
				// CONFIG_LAST_TO_PRODUCTION row is kept.
				long numRowsAffected = DatabaseManager.getInstance().getTable((short) 5).update(values, "campo=?", new String[]{"CONFIG_LAST_TO_PRODUCTION"});
				if (numRowsAffected == 0) {
					values = new ContentValues();
					values.put("campo", "CONFIG_LAST_TO_PRODUCTION");
					values.put("valor", LAST_BD_UPDATE);

					DatabaseManager.getInstance().getTable((short) 5).insert(values);
				}

				AppUtilities.logDebug(getClass().getName(),"Actualizada la ultima fecha de produccion.");

			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable(AppConfiguration.class.getName(), "No se ha podido guardar ultima fecha de produccion.", e);
			}

		}

		// 1 when formats came from the server or a file and currency loaded, or when earlier
		// formats for the same country were kept.
		return loadedFormats?1:0;

	}


	/**
	 * For each pair, a true first key in app.json sets the second key to false in config; it needs
	 * config to be non-null, so it runs only after config is loaded or merged.
	 */
	private void applyForcedDisables() {

		// Pairs of app.json flag and config key; for example FORCE_WITHOUT_BOOKS true sets
		// ENABLE_BOOKS to false.
		final String[][] FORCED_DISABLES = new String[][] {{"FORCE_WITHOUT_PRINTS", "ENABLE_PRINTS"},
															{"FORCE_WITHOUT_BOOKS", "ENABLE_BOOKS"},
															{"FORCE_WITHOUT_CALENDARS", "ENABLE_CALENDARS"},
															{"FORCE_WITHOUT_CANVAS", "ENABLE_CANVAS"},
															{"FORCE_WITHOUT_GREETINGS", "ENABLE_GREETINGS"},
															{"FORCE_WITHOUT_PHOTOGIFTS", "ENABLE_PHOTOGIFTS"},
															{"FORCE_WITHOUT_DIGITAL_VERSION", "DIGITALVERSION_ENABLED"}};

		for (String[] forcedDisable : FORCED_DISABLES) {
			if ((Boolean) getAppItem(forcedDisable[0], Boolean.FALSE)) {
				try {
					config.put(forcedDisable[1], false);
					AppUtilities.logInfo(getClass().getName()," --- Deshabilitado forzado (APP) : ["+forcedDisable[1]+"]");
				} catch (Exception e) {
					AppUtilities.logError(AppConfiguration.class.getName()," --- !! ERROR al aplicar Deshabilitado forzado (APP) : ["+forcedDisable[1]+"]");
				}
			}
		}

	}

	/**
	 * Función que unifica todas las composiciones guardadas en un formato antiguo en esta nueva versión.
	 *
	 * @param context Contexto
	 */
	private void migrateOldCompositions(Context context) {

		try {

			// The marker row is absent or empty on most starts, in which case nothing is migrated.
			String oldVersion = ((GeneralInfoTable) DatabaseManager.getInstance().getTable((short) 5)).getValueOrDefault("UPDATE_CHANGE_VERSION","");

			AppUtilities.logDebug(getClass().getName(), "VERSION data: ---  " + " ("+oldVersion+").");

			if (oldVersion==null || oldVersion.length() == 0) return;

			// Splits on a literal dot, as the regex is escaped; "32.33" gives ["32", "33"].
			String[] lVersionNums = oldVersion.split("\\.");

			AppUtilities.logDebug(getClass().getName(), "VERSION: ---  " + " ("+lVersionNums.toString()+").");

			// Needs at least two parts; "32.33" passes, "33.40" does not, and a value without a
			// dot throws and is only logged by the outer catch.
			if(Integer.parseInt(lVersionNums[0]) < 33 && Integer.parseInt(lVersionNums[1]) >= 33) {

				CompositionManager manager = new CompositionManager();
				// Old compositions live in the shared obb folder under system/memories.
				String compositionLibraryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
						"Android" + File.separator + "obb" + File.separator + context.getPackageName() + File.separator + "system" + File.separator + "memories";

				FormatsJsonTable formatsTable = (FormatsJsonTable) DatabaseManager.getInstance().getTable((short) 2);

				String[] files;
				String[] paths = new String[3]; 		// Índices: 0 : Imagen; 1 : JSON composición antigua; 2 : JSON con información de la composición que nos falta y poder calcular cosas
				JSONObject savedJSON, paramsJSON;		// savedJSON tendrá la composición antigua en JSON, y paramsJSON donde miraremos la orientación
				JSONObject config, composition;

				int productType, formatID;
				AppUtilities appUtils = new AppUtilities();
				Bitmap compositionImage;

				String name, orientation;

				File temp = new File(compositionLibraryPath);
				// Keeps only names starting with img_ and ending in .via; the single & gives the
				// same result here as && on two booleans.
				files = temp.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith("img_") & name.endsWith(".via");
					}
				});
				// list returns null when the folder does not exist, which ends the migration
				// without removing the marker row.
				if (files == null) return;

				for(String fileName: files) {
					paths[0] = compositionLibraryPath + File.separator + fileName;
					// For "img_abc.via", substring(3, lastIndexOf(".")) gives "_abc", so the other
					// files are save_abc.json and params_abc.json.
					paths[1] = compositionLibraryPath + File.separator + "save" + fileName.substring(3, fileName.lastIndexOf(".")) + ".json";
					paths[2] = compositionLibraryPath + File.separator + "params" + fileName.substring(3, fileName.lastIndexOf(".")) + ".json";

					savedJSON = appUtils.parseJsonFile(paths[1]);
					paramsJSON = appUtils.parseJsonFile(paths[2]);

					productType = savedJSON.getInt("TIPO_PRODUCTO");
					formatID = savedJSON.getInt("ID_FORMATO");

					String[][] configArray = formatsTable.query(new String[] { "JSON" }, "Producto=? AND Formato=?",
							new String[] {String.valueOf(productType), String.valueOf(formatID)}, null);

					// Without a format row the old JSON is kept and only gains STYLE and
					// ORIENTATION, the latter being ID_ORIENTACION without its first character.
					if (configArray == null) {
						AppUtilities.logError(getClass().getName(), "Error actualizando composicion antigua [" + fileName + "] al no encontrar config del formato.");
						orientation = paramsJSON.getString("ID_ORIENTACION").substring(1);
						savedJSON.put("STYLE", paramsJSON.getString("textureID"));
						savedJSON.put("ORIENTATION", orientation);
					}
					else {
						// Only the first matching row's JSON is used; its INSIDE width and height
						// decide the orientation through classifyAspect.
						config = new JSONObject(configArray[0][0]);
						orientation = String.valueOf(AppUtilities.classifyAspect(config.getJSONObject("INSIDE").getInt("WIDTH"),
								config.getJSONObject("INSIDE").getInt("HEIGHT")));

						composition = new JSONObject();
						composition.put("STYLE", paramsJSON.getString("textureID"));
						composition.put("PRODUCT", productType);
						composition.put("ORIENTATION", orientation);
						// The format config carries the new composition block and is embedded in
						// the saved JSON under CONFIG.
						config .put("COMPOSITION", composition);

						savedJSON.put("CONFIG", config);
					}

					// The composition gets a new name from its product type and orientation and is
					// saved with its decoded image.
					name = manager.generateCompositionName(String.valueOf(productType), orientation);
					compositionImage = BitmapFactory.decodeFile(paths[0]);
					manager.saveComposition(name, savedJSON.toString(), compositionImage, 0);

					// All three old files are deleted after the save; a failed delete is only
					// logged.
					for (String p : paths) {
						File tempFile = new File(p);
						if (!tempFile.delete()) {
							AppUtilities.logError(getClass().getName(), "No se ha podido elmiminar fichero de composicion antiguo (" + p + ").");
						}
					}
				}
				// File.delete only removes an empty directory, so this fails if any file inside
				// was not deleted.
				temp = new File(compositionLibraryPath);
				if (!temp.delete())
					AppUtilities.logError(getClass().getName(), "No se ha podido elmiminar directorio de composiciones antiguo (" + compositionLibraryPath + ").");

				// Removing the marker row keeps the migration from running again on the next
				// start.
				DatabaseManager.getInstance().getTable((short) 5).delete("campo=?", new String[] {"UPDATE_CHANGE_VERSION"});

			}

		} catch (Exception e) {
			// An exception stops the loop; compositions already saved and deleted stay migrated.
			AppUtilities.logErrorWithThrowable(AppConfiguration.class.getName(), "Error comprobando actualizaciones.", e);
		}

	}




	/*
	 ** Carga el codigo de cliente a partir del pais y despues su configuracion.
	 */
	public String loadClientConfig(Context context) {

		// Resolves the client code from a country-to-code map, loads that client's config (cached
		// and encrypted first, bundled asset second) and fills deviceInfo; the process exits when
		// no client code or required config can be had.
		String
				path="";
		AppUtilities appUtilities = new AppUtilities();
		JSONObject	json=null;

		try {
			String	pathS = "system" + File.separator + "CONFIGURACION.json";
			// The cached map is under <cache>/system/CONFIGURACION.json.
			json = appUtilities.parseJsonFile(getNonAssetDirectory(context, pathS));
			AppUtilities.logInfo(getClass().getName(), "Configuracion: Leido de system.");
		} catch (Exception e) {

			// The bundled map is used unless a login code is required and the current client code
			// is not the exempted one.
			if (!(Boolean) getAppItem("REQUIRE_LOGIN_CODE", Boolean.FALSE) || clientCode.equals("tap2print")) {
				AppUtilities.logInfo(AppConfiguration.class.getName(), "Configuracion: no se ha podido leer de system, se lee al asset.");
				try {
					path = systemPath + "CONFIGURACION.json";
					json = appUtilities.parseJsonStream(context.getAssets().open(path));
				} catch (Exception e2) {
					AppUtilities.logErrorWithThrowable("Constants.loadClientCode", "Error recuperando datos de " + path, e2);
				}
			}
		}

		try {

			// optString gives "" when the country is missing, which falls through to DEFAULT; with
			// {"ES":"abc","DEFAULT":"xyz"} and country FR the result is "xyz".
			if (json!=null) clientCode = json.optString(country);
			if (clientCode.trim().length()==0) {
				if(json!=null) clientCode = json.getString("DEFAULT");
				else {
					AppUtilities.logError("Constants.loadClientCode", "NO SE HA PODIDO OBTENER CLIENTCODE");
					// Ends the process: without a map there is no way to pick a client.
					System.exit(1);
				}
			}

		} catch (Exception e) {
			AppUtilities.logErrorWithThrowable("Constants.loadClientCode", "Error obteniendo clientcode", e);
			System.exit(1);
		}

		if (clientCode.trim().length()>0) {
			try {
				// Asset path used only if the cached client config cannot be read.
				path = systemPath + clientCode + "_CONFIGURACION.json";
				String text;
				try {
					FileInputStream fis =  new FileInputStream (getNonAssetDirectory(context, "system" + File.separator + clientCode + "_CONFIGURACION.json"));

					text = appUtilities.readStreamSkipPrefix(fis, false);
					// Text starting with "{" is plain JSON: an encrypted copy replaces the file
					// and the plain text is parsed; any other text is decrypted first.
					if (text.startsWith("{")) {
						writeNonAssetFile(context, "system" + File.separator + clientCode + "_CONFIGURACION.json", new VIA_EncriptaC().encripta_VI('B', text));
						AppUtilities.logDebug(getClass().getName(), "** Encriptacion de CONFIG **");
					} else {
						text = new VIA_EncriptaC().desencripta_VI(text);
					}
					config = new JSONObject(text);
					AppUtilities.logInfo(getClass().getName(), "Config: Leido de system.");
				} catch (Exception e) {
					// With a login code required (and not the exempted client), the cached config
					// is mandatory and its absence ends the process.
					if ((Boolean) getAppItem("REQUIRE_LOGIN_CODE", Boolean.FALSE) && !clientCode.equals("tap2print")) {
						AppUtilities.logErrorWithThrowable(getClass().getName(), "ERROR lectura configuracion: " + clientCode, e);
						System.exit(1);
					} else {
						AppUtilities.logInfo(getClass().getName(), "Config: no se ha podido leer de system, se lee al asset.");
						// A failure here reaches the outer catch below, which leaves config as an
						// empty object.
						config = appUtilities.parseJsonStream(context.getAssets().open(path));
					}
				}

				// Gestionamos deshabilitado forzado:
				applyForcedDisables();

				try {
					// Obtenemos la version de la APP actual:
					if (context.getPackageManager() != null) {
						// Replaces the built-in version string with the installed package's
						// versionName.
						versionApp = context.getPackageManager().getPackageInfo(
								context.getPackageName(), 0).versionName;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// Same keys as buildDeviceInfo, but written into the shared field that
				// encryptParams merges.
				deviceInfo.put("clientCode", clientCode);

				deviceInfo.put("versionApp", versionApp);
				deviceInfo.put("pais", country);
				deviceInfo.put("idioma", Locale.getDefault().getLanguage().toUpperCase(usLocale));
				deviceInfo.put("model", Build.MODEL);
				deviceInfo.put("osver", Build.VERSION.RELEASE);
				deviceInfo.put("bundle", bundle);
				deviceInfo.put("systemDevice", "XDROID");

			} catch (Exception e) {
				AppUtilities.logErrorWithThrowable("Constants.loadLocalConfig", "Error recuperando datos de " + path, e);
				// An empty object still lets getConfigItem return defaults; deviceInfo may be left
				// partly filled.
				config = new JSONObject();
			}
		}
		return clientCode;
	}

	/*
	** Obtiene el pais desde system o, si no esta, desde internet.
	 */
	public String loadCountry(Context context) {

		// The country is cleared first, so a failed lookup leaves null rather than an earlier
		// value.
		AppUtilities appUtilities = new AppUtilities();

		country = null;


		String countryFile = "system" + File.separator + "COUNTRY.info";

		try {
			// Primer intento local:
			country=appUtilities.readFileSkipPrefix(getNonAssetDirectory(context,countryFile),false);
		} catch (Exception e) {
			// Any read error counts as no cached country and moves on to the server.
			AppUtilities.logError("Constants.loadCountry", "Error recuperando COUNTRY desde system.");
			country=null;
		}

		if (country==null) {
			try {
				// The server is only asked when checkConnection returns 1.
				if(new HttpHelper().checkConnection(context, baseUrl) == 1) {
					country=new HttpHelper().fetchText(baseUrl+"/app/get_country.php", null, null);
				}
				// Only a two-character answer is accepted and cached, so "ES" is stored and "ESP"
				// or an empty reply gives null.
				if(country != null && country.length() == 2) {
					writeNonAssetFile(context, countryFile,country);
				} else {
					country=null;
				}

			} catch (Exception e) {
				AppUtilities.logError("Constants.loadCountry", "Error recuperando COUNTRY de internet.");
				country=null;
			}
		}

		// Null when neither the cached file nor the server gave a valid code.
		return country;
	}


	/*
	**	Limpia los ficheros de system, los detalles de otros clientes, los datos generales de BD, el carrito y las composiciones.
	 */
	public boolean clearNonAssetDirectory(Context context, String clientCode) {

		// Deletes the cached system files, other clients' detail images, the database contents,
		// the cart and the stored compositions; steps already done stay done if a later one
		// throws.
		try {
			File file;

			// Limpiamos directorio system
			String pathDir = getNonAssetDirectory(context, "system");
			file = new File(pathDir);
			if (file.exists()) {
				File[] list;
				list = file.listFiles();
				if (list!=null && list.length>0) {
					// File.delete does not remove a non-empty folder, so DETAILS survives this
					// pass and is handled below.
					for (File f : list) if (!f.delete()) AppUtilities.logDebug(getClass().getName(), "··· !! No se ha podido eliminar el fichero sistema '"+f.getName()+"'.");
					AppUtilities.logInfo(getClass().getName(),"··· Inicialitzados posibles ficheros de configuracion anteriores.");
				}

				// Limpiamos detalles.
				pathDir += File.separator + "DETAILS";
				list = new File(pathDir).listFiles();
				if (list!=null && list.length>0) {
					for (File f : list) {
						// The && means a file is only deleted when it lacks the prefix; with
						// clientCode "abc", "abc_1.jpg" is kept and "xyz_1.jpg" is deleted.
						if (!f.getName().startsWith(clientCode+"_") && !f.delete())  AppUtilities.logDebug(getClass().getName(), "··· !! No se ha podido eliminar el fichero de detalles '"+f.getName()+"'.");
					}
					AppUtilities.logInfo(getClass().getName(),"··· Inicialitzadas posibles images de detalles anteriores.");
				}
			}

			// Limpiamos tablas de base de datos:
			DatabaseManager.reset(context);
			// After the database reset the general table gets its default rows back.
			GeneralInfoTable info = (GeneralInfoTable) DatabaseManager.getInstance().getTable((short) 5);
			info.insertDefaults();

			AppUtilities.logInfo(getClass().getName(), "··· Inicialitzada datos DB generales.");
			((CartTable) DatabaseManager.getInstance().getTable((short) 6)).clear();
			AppUtilities.logInfo(getClass().getName(), "··· Inicialitzada posible informacion anterior de carrito.");

			// Only top-level entries of the library folder are deleted.
			file = new File(libraryPath);
			if (file.exists()) {
				File[] list = file.listFiles();
				if (list!=null && list.length > 0) {
					for (File f : list) if (!f.delete()) AppUtilities.logDebug(getClass().getName(), "··· !! No se ha podido eliminar el composicion '" + f.getName() + "'.");
					AppUtilities.logInfo(getClass().getName(),"··· Inicialitzadas posibles composiciones anteriores.");
				}
			}

		} catch (Exception e) {
			AppUtilities.logErrorWithThrowable(AppConfiguration.class.getName(), "Error limpiando directorio no Asset.", e);
			// false means some cleanup step threw; the steps before it are not undone.
			return false;
		}
		return true;
	}

	/*
	**	Devuelve la ruta dentro del directorio de cache de Android (equivale a NO Asset).
	** Crea el directorio padre si no estubiera creado.
	 */
	public String getNonAssetDirectory (Context context, String subPath) throws Exception {

		// Maps a relative path into the cache directory, so "system/COUNTRY.info" becomes
		// <cache>/system/COUNTRY.info; only the parent folder is created, never the file.
		String result = context.getCacheDir().getAbsolutePath()+ File.separator+subPath;
		File	file = new File(result);
		// The parent is either already there or created by mkdirs; if neither, the caller gets an
		// exception instead of a path.
		if (file.getParentFile().exists() || file.getParentFile().mkdirs()) {
			return result;
		}
		else throw new Exception("Configuracion.getDirNoAsset :: No se ha podido crear el directorio "+result);

	}

	/**
	 * Overwrites the target under the cache directory with data in the platform default charset;
	 * returns false and logs on any failure.
	 */
	public boolean writeNonAssetFile (Context context, String filePath, String data) {

		boolean result=false;
		try {
			FileOutputStream fos = new FileOutputStream(getNonAssetDirectory(context,filePath));
			fos.write(data.getBytes());
			fos.flush();
			fos.close();
			result=true;
		} catch (Exception e) {
			AppUtilities.logErrorWithThrowable("Configuracion.writeInNoAsset", "Error intentando guardar fichero.", e);
		}

		return result;
	}

}
