package com.elneren.utilidades;

import android.content.ContentValues;
import android.text.Html;
import android.text.Spanned;

import org.json.JSONObject;

import com.elneren.database.DatabaseManager;
import com.elneren.cart2.GeneralInfoTable;

/**
 * Funciones para formatear precios
 */

public class Currency {
    private static String currencyPrefix = "";
    private static String currencySuffix = "";
    private static String thousandsSeparator = "";
    private static String decimalSeparator = "";

    /**
     * Formatea un precio como texto aplicandole los simbolos y el formato de moneda de la aplicacion
     * @param price precio
     * @return texto con el precio formateado
     */
    public static synchronized Spanned formatPrice(double price) {
        return Currency.formatPriceText(String.format(AppConfiguration.usLocale,"%.2f",price));
    }

    /**
     * Formatea un precio como texto aplicandole los simbolos y el formato de moneda de la aplicacion
     * @param strPrice precio
     * @return texto con el precio formateado
     */
    public static synchronized Spanned formatPriceText(String strPrice) {
        String[] values;
        String finalValue, prefix, suffix;
        Spanned spnReturnValue;

        // Separamos la parte entera de la decimal; si no hay decimales usamos "00"
        if (strPrice.contains(".") || strPrice.contains(",")) {
            values = strPrice.split(strPrice.contains(".") ? "\\." : ",");
        } else {
            values = new String[]{ strPrice, "00" };
        }
        if (values[1].length() > 2) {
            values[1] = values[1].substring(0,2);
        }

        // Formateamos la parte entera con el separador de miles:
        finalValue = "";
        for (int ii = 0; ii < values[0].length(); ii++) {
            if ((ii > 0) && (ii % 3 == 0) && values[0].charAt(values[0].length() - 1 - ii) != '-') {
                finalValue = thousandsSeparator + finalValue;
            }

            finalValue = values[0].charAt(values[0].length() - 1 - ii) + finalValue;
        }

        // Obtenemos el texto a devolver (entre ellos los simbolos de moneda y formateándolo como moneda):
        prefix = currencyPrefix;
        suffix = currencySuffix;
        finalValue = (prefix + " " + finalValue + decimalSeparator + values[1] + " " + suffix).trim();

        // Y por último convertimos el String a Spanned para poder soportar html (si lo hubiera en algún literal)
        spnReturnValue = Html.fromHtml(finalValue);

        // Devolvemos el valor final
        return spnReturnValue;
    }

    /**
     * Iniciamos la moneda a partir de los datos guardados
     */
    public static synchronized void loadCurrency() {
        GeneralInfoTable info;
        String jsonMoneda;

        try {
            info = (GeneralInfoTable)(DatabaseManager.getInstance().getTable((short) 5));
            jsonMoneda = info.getValueOrDefault("MONEDA_JSON","");
            if(jsonMoneda.length() > 0) {
                setCurrency(new JSONObject(jsonMoneda));
            }
        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable("Moneda","Error cargando datos por defecto.",ex);
        }
    }

    /**
     * Modifica los datos de la moneda y la guarda en la BD
     */
    public static synchronized void setCurrency(JSONObject currency) {
        // Leemos del json
        try {
            String prefix = currency.getString("MonedaDelante"), suffix = currency.getString("MonedaDetras"),
                    thousands = currency.getString("SeparadorMilers"), decimal = currency.getString("SeparadorDecimal");
            currencyPrefix = prefix;
            currencySuffix = suffix;
            thousandsSeparator = thousands;
            decimalSeparator = decimal;
        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable("Moneda", "Error cargando datos de la moneda.",ex);
            return;
        }

        // Guardamos en BD
        try {
            ContentValues data = new ContentValues();
            data.put("valor",currency.toString());
            (DatabaseManager.getInstance().getTable((short) 5)).update(data,"campo=?",new String[]{ "MONEDA_JSON" });
        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable("Moneda", "Error guardando los datos de la moneda en la tabla de informacion general.",ex);
        }
    }
}
