package com.elneren.utilidades;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Carga los literales del fichero system/strings.<locale>.xml y proporciona un acceso cacheado a los
 * mismos.
 * Mantendremos el acceso de <literal,valor> en una hashtable de tipo <String,String> para poder
 * reasignar literales en tiempo de ejecución.
 */

public class Literals {
    // El hashmap de literales cargados: clave -> valor
    private static HashMap<String, String> literals;

    /**
     * Carga en memoria todos los literales del fichero strings.xml. Si hay uno específico para el
     * país/idioma lo cargará; en caso contrario, se cargará el fichero strings.xml general.
     *
     * @param ctx El contexto que solicita la carga.
     */
    public static synchronized void loadLiterals(Context ctx) {
        // Cargamos aquí los literales:
        String strCountry, strLanguage, strDir, strFile, strLastTag, strLastKey;
        XmlPullParser parser;
        XmlPullParserFactory pullParserFactory;
        FileInputStream input = null;

        // Comenzamos reseteando el hashmap y localizando el fichero XML a cargar (strFile)
        if (literals == null) {
            literals = new HashMap<>();
        } else {
            literals.clear();
        }
        strCountry = AppConfiguration.country;
        strLanguage = Locale.getDefault().getLanguage().toLowerCase(AppConfiguration.usLocale);
        AppConfiguration app = new AppConfiguration();
        try {
            strDir = app.getNonAssetDirectory(ctx, "system" + File.separator);
            strFile = strDir + "strings." + strLanguage + "-" + strCountry + ".xml";
            if (!(new File(strFile)).exists()) {
                strFile = strDir + "strings." + strLanguage + ".xml";
                if (!(new File(strFile)).exists()) {
                    strFile = strDir + "strings.xml";
                    if (!(new File(strFile)).exists()) {
                        strFile = "";
                    }
                }
            }

            // Tras seleccionar el fichero correspondiente, si lo hay, lo cargamos
            if (strFile.length() > 0) {
                AppUtilities.logDebug("Literals.load","Cargando " + strFile.substring(strFile.lastIndexOf(File.separator) + 1));
                pullParserFactory = XmlPullParserFactory.newInstance();
                pullParserFactory.setNamespaceAware(true);
                parser = pullParserFactory.newPullParser();
                parser.setInput(input = new FileInputStream(strFile), "utf-8");
                strLastTag = "";
                strLastKey = "";
                for (int eventType = parser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = parser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            strLastTag = parser.getName();
                            if (strLastTag.equals("string")) {
                                // La clave del literal es el primer atributo de la etiqueta
                                strLastKey = parser.getAttributeValue(0);
                            }
                            break;

                        case XmlPullParser.TEXT:
                            if (strLastTag.length() > 0 && strLastKey.length() > 0) {
                                literals.put(strLastKey, parser.getText());
                                AppUtilities.logDebug("Literals.load","  [" + strLastKey + "=" + parser.getText() + "]");
                                strLastTag = "";
                                strLastKey = "";
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("Literals.load","Error cargando fichero de literales [" + strCountry + strLanguage +"].", e);
        } finally {
            try { if (input != null) input.close(); } catch (Exception e) { }
        }
    }

    /**
     * Solicita mediante su clave el valor de un literal. En primer lugar intenta buscarlo en los
     * literales del archivo XML; si no lo consigue lo busca entre los recursos de tipo string de la
     * aplicación, y si tampoco existe devuelve el literal por defecto.
     *
     * @param key clave del literal (también nombre del recurso string en la clase R)
     * @param defLiteral Un literal a usar por defecto si la clave del literal no existe.
     * @return Un String con el valor del literal.
     */
    public static synchronized String getLiteral(Context ctx, String key, String defLiteral) {
        // Variables locales a la función...
        String lit;

        // Buscamos en los literales...
        lit = literals.get(key);

        // Si no está cacheado buscamos el recurso generado en tiempo de compilación en la clase R
        if (lit == null) {
            int intIdLit = AppUtilities.getResourceId(ctx, "string", key);
            if (intIdLit > 0) {
                lit = ctx.getString(intIdLit);
            } else {
                lit = defLiteral;
            }
        }

        // Lo modificamos para escapar la secuencia \n del archivo estándar XML a un retorno de carro
        // real, y para quitar las comillas dobles estandar del XML:
        if (lit != null && lit.length() > 0) {
            // Quitamos las comillas dobles delanteras y traseras
            if (lit.length() > 1 && lit.charAt(0) == '"' && lit.charAt(lit.length() - 1) == '"') {
                lit = lit.substring(1, lit.lastIndexOf(0x22));
            }

            // Cambiamos un "\n" literal por un retorno de carro real
            int nPos;
            while (lit.contains("\\n")) {
                nPos = lit.indexOf("\\n");
                lit = lit.substring(0, nPos) + "\n" + lit.substring(nPos + 2);
            }
        }

        // Salimos de la función de devolver el valor del literal
        return lit;
    }

}
