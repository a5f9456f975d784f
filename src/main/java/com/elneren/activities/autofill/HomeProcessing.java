/*
 * Builds the automatic layout for a photo product and then opens the album editor with it. A
 * background task reads the saved settings from AppConfig and assembles a request object with
 * CONFIG, LAYOUTS and PHOTOS sections. It passes that object to VIA_UtilsC.makeAutoFillIn, adds
 * the product type to the result, and runs applyBackgrounds to set theme backgrounds and readable
 * text colours. Progress reaches the ProgressBar through ProgressHandler's messages. On success
 * the JSON is handed to HomeEditAlbum; on any failure the flow pops back.
 */
package com.elneren.activities.autofill;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.editor.AppConfig;
import com.elneren.editor.CartItemBase;
import com.elneren.editor.SelectedImage;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.VIA_UtilsC;
import com.viaindice_chrismas.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen shown while the layout is generated; the result string is kept in resultJson between the
 * background work and onPostExecute.
 */
public class HomeProcessing extends Activity
{
    /**
     * Created together with the activity on the main thread, so its messages are handled there;
     * this lets the background task move the ProgressBar without touching the view from its own
     * thread.
     */
    private ProgressHandler progressHandler = new ProgressHandler();
    private ProgressBar progressBar;
    /**
     * Set only at the end of a successful doInBackground and read in onPostExecute; it stays null
     * when any step fails.
     */
    private String resultJson;

    /**
     * The back key is ignored, so the screen can only be left through the navigation that
     * onPostExecute starts.
     */
    @Override
    public void onBackPressed()
    {
        // Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autofill_home_processing);

        progressBar = findViewById(R.id.progress_bar);

        // The activity is passed as the single execute() argument and kept in the task's field,
        // because onPostExecute needs it for FlowProcess navigation.
        new AsyncTask<Object, Object, Boolean>()
        {
            private HomeProcessing activity;

            @Override
            protected Boolean doInBackground(Object... params)
            {
                // params[0] is the HomeProcessing given to execute(this) below.
                activity = (HomeProcessing) params[0];
                boolean result = true;
                CartItemBase selectedOption =  null;
                //MontaObjeto campos por Defecto

                // Obtiene el JSON con los campos por defecto
                JSONObject jMaqueta = new JSONObject();
                JSONObject jFormat;
                try
                {
                    // The format JSON is the base object that later receives COMPOSITION,
                    // PHOTOS_GROUP, INFO_DEVICE and, for calendars, CALENDAR; without it nothing
                    // can be built, so the task ends with false.
                    jFormat = AppConfig.getFormatJson();
                    if (jFormat == null)
                    {
                        AppUtilities.logError(getLocalClassName(), "Error obteniendo JSON de formato.");
                        return false;
                    }
                    AppUtilities.logDebug(getLocalClassName(), "Asignada configuracion general.");
                    progressHandler.step(1, progressBar);
                }
                catch (Exception e)
                {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo JSON por defecto.", e);
                    return false;
                }

                // Obtiene el METODO (unificado o no) y los valores mininos y maximos de fotografias, en caso de que existan
                try
                {
                    // PRODUCT must parse as an int; a missing or non-numeric value throws and is
                    // reported by the catch below.
                    int iProductType = Integer.parseInt(AppConfig.getValue("PRODUCT"));
                    String sTheme   = AppConfig.getValue("THEME");
                    String sStyle   = AppConfig.getValue("STYLE");
                    String sMethod  = AppConfig.getValue("METHOD");
                    String sLayout  = AppConfig.getValue("LAYOUT_INSIDE");
                    String sMinMax  = AppConfig.getValue("MIN_MAX");


                        // When METHOD is unset, NUM_FOTOS_PER_PAG is the default; the else branch
                        // below replaces it with the method of the selected style object anyway.
                        if (sMethod ==  null) {sMethod = "NUM_FOTOS_PER_PAG";}
                        // Theme and style come from PRODUCT_OPTION only when both are unset; the
                        // text is split at its last underscore, so "AB_CD_7" gives theme "AB_CD"
                        // and style "7". In that case no CartItemBase is built, and
                        // applyBackgrounds later skips theme logic.
                        if (sTheme  ==  null && sStyle == null) {
                            String sOpcionProducto = AppConfig.getValue("PRODUCT_OPTION");
                            sTheme  = sOpcionProducto.substring(0,sOpcionProducto.lastIndexOf("_"));
                            sStyle  = sOpcionProducto.substring(sOpcionProducto.lastIndexOf("_")+1);
                            selectedOption = null;

                        } else {
                            // OBJECT_STYLE must hold a JSON object; its CartItemBase decides the
                            // method and is later used to pick backgrounds.
                            selectedOption = new CartItemBase(new JSONObject(AppConfig.getValue("OBJECT_STYLE")));
                            sMethod = selectedOption.getMethod();
                        }

                    // With no MIN_MAX setting, the photo count is derived: first from an inline
                    // LAYOUT_INSIDE, otherwise from layoutDefinitions.json.
                    if (sMinMax == null || sMinMax.length() == 0)
                    {
                        if (sLayout != null && sLayout.length() > 0)
                        {
                            // Only inline JSON is counted here; a plain layout file name leaves
                            // sMinMax empty, so the asset lookup below is used instead.
                            if (sLayout.startsWith("{") || sLayout.startsWith("["))
                            {
                                // A single object is wrapped into a one-element array so both
                                // forms go through the same loop.
                                if (sLayout.startsWith("{"))
                                    sLayout = "[" + sLayout + "]";

                                JSONArray jLayout = new JSONArray(sLayout);
                                int maxLayout = 0;
                                // Adds up the FOTOS entries of every layout object; two objects
                                // with 3 and 4 FOTOS give "7". Objects without FOTOS add nothing,
                                // so the result can be "0".
                                for (int i = jLayout.length() - 1; i >= 0; i--)
                                {
                                    if (jLayout.getJSONObject(i).has("FOTOS"))
                                    {
                                        maxLayout += jLayout.getJSONObject(i).getJSONArray("FOTOS").length();
                                    }
                                }
                                sMinMax = String.valueOf(maxLayout);
                            }
                        }
                        if (sMinMax == null || sMinMax.length() == 0)
                        {
                            // When the "i" value from the context is null, the maximum falls back
                            // to "1". Otherwise it must be a key of layoutDefinitions.json with an
                            // integer MAX, or the lookup throws.
                            String sExtra = AppConfig.getStringFromContext(HomeProcessing.this, "i", true);
                            if (getAssets() == null)
                            {
                                AppUtilities.logError(getLocalClassName(), "Error obteniendo el maximo de imagenes para la plantilla (" + sExtra + ")");
                                return false;
                            }

                            JSONObject jLayoutDef = new AppUtilities().parseJsonStream(getAssets().open(AppConfiguration.systemPath + "layoutDefinitions.json"));
                            sMinMax = (sExtra == null) ? "1" : String.valueOf(jLayoutDef.getJSONObject(sExtra).getInt("MAX"));
                        }
                    }

                    // Composition settings passed to the layout engine: VALUES is the photo count
                    // or range worked out above, and the fixed STRETCH and EXCESS values go along
                    // with it.
                    JSONObject jCompo = new JSONObject();
                    jCompo.put("METHOD"     , sMethod);
                    jCompo.put("VALUES"     , sMinMax);
                    jCompo.put("STRETCH"    , "MAX_PAGES");
                    jCompo.put("EXCESS"     , "MAX_FOTOS");
                    jCompo.put("THEME"      , sTheme);
                    jCompo.put("STYLE"      , sStyle);
                    jCompo.put("PRODUCT"    , iProductType);
                    jCompo.put("ORIENTATION", AppConfig.getValue("ORIENTATION"));
                    // Product type 2 asks for photos grouped by DATA; every other type uses NONE.
                    jFormat.put("PHOTOS_GROUP", (iProductType == 2) ? "DATA" : "NONE");
                    jFormat.put("COMPOSITION", jCompo);
                    JSONObject jDevice = new JSONObject();

                    jDevice.put("ORIGEN", AppConfiguration.buildDeviceInfo());
                    jFormat.put("INFO_DEVICE", jDevice);
                    // Covers and back covers always get a composition of one photo, whatever
                    // VALUES the inside pages use.
                    if (jFormat.has("COVER")) { JSONObject jCompCover = new JSONObject();         jCompCover.put("VALUES", "1");            jFormat.getJSONObject("COVER").put("COMPOSITION", jCompCover); }
                    if (jFormat.has("BACKCOVER")) { JSONObject jCompBCover = new JSONObject();    jCompBCover.put("VALUES", "1");        jFormat.getJSONObject("BACKCOVER").put("COMPOSITION", jCompBCover); }
                    // For product "3" DATE must be "month/year": the first part becomes MONTH_INI
                    // and the second YEAR_INI. A value without a slash throws.
                    if (AppConfig.getValue("PRODUCT").equals("3")) {
                        String date[] = AppConfig.getValue("DATE").split("/");
                        JSONObject jDate = new JSONObject();                         jDate.put("MONTH_INI", Integer.parseInt(date[0]));           jDate.put("YEAR_INI", Integer.parseInt(date[1]));
                        jFormat.put("CALENDAR", jDate);
                    }


                    jMaqueta.put("CONFIG", jFormat);


                    AppUtilities.logDebug( getLocalClassName(), "Asignados datos composicion." );
                    progressHandler.step(1, progressBar);
                }
                catch (Exception e)
                {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error preparando JSON configuracion para la maquetacion.", e);
                    return false;
                }

                System.gc();


                // Obtiene los layouts
                boolean customLayout = false;
                // Kept outside the try because the inline layouts are added again to the final
                // string further down.
                JSONObject layouts = new JSONObject();
                try
                {
                    AppUtilities utils = new AppUtilities();
                    String[] elements     = new String[]{"COVER", "INSIDE", "BACKCOVER"};
                    String[] elementsDesc = new String[]{"LAYOUT_COVER", "LAYOUT_INSIDE", "LAYOUT_BACKCOVER"};
                    // Walks the three parts in reverse (BACKCOVER, INSIDE, COVER). Each pass steps
                    // the progress once even when no layout is set, which gives three of the ten
                    // steps.
                    for (int i = 2; i >= 0; i--)
                    {
                        String layoutName = AppConfig.getValue(elementsDesc[i]);
                        if (layoutName != null && layoutName.length() > 0)
                        {
                            // Inline JSON is used as given and marks customLayout. Any other text
                            // is taken as a file under layouts/, whose array with the same part
                            // key is used.
                            if (layoutName.startsWith("{") || layoutName.startsWith("["))
                            {
                                if (layoutName.startsWith("{"))
                                    layoutName = "[" + layoutName + "]";

                                layouts.put(elements[i], new JSONArray(layoutName));
                                customLayout = true;
                                AppUtilities.logDebug(getLocalClassName(), "Asignada platilla: " + elements[i] + " [mem:HomeLayout]");
                            }
                            else
                            {
                                layouts.put(elements[i], utils.parseJsonStream(getAssets().open(AppConfiguration.systemPath + "layouts/" + layoutName)).getJSONArray(elements[i]));
                                AppUtilities.logDebug( getLocalClassName(), "Asignada platilla: " + elements[i] + " [file:" + layoutName + "]" );
                            }
                        }
                        progressHandler.step(1, progressBar);
                    }
                    jMaqueta.put("LAYOUTS", layouts);
                }
                catch (Exception e)
                {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error preparando JSON plantillas para la maquetacion.", e);
                    return false;
                }

                System.gc();

                // Obtiene las fotos
                try
                {
                    String imageCover       = AppConfig.getValue("IMAGE_COVER");
                    String imageBackCover   = AppConfig.getValue("IMAGE_BACKCOVER");
                    // Names of the cover and back-cover photos are read first so the inside list
                    // can leave those photos out.
                    String nameCover        = (imageCover != null)      ? (new SelectedImage(new JSONObject(imageCover))).getName()      : "";
                    String nameBackCover    = (imageBackCover != null)  ? (new SelectedImage(new JSONObject(imageBackCover))).getName()  : "";

                    JSONObject jFotos = new JSONObject();
                    // Each row pairs the AppConfig key holding the photos with the section name
                    // used in PHOTOS.
                    String[][] images = new String[][]{{"IMAGE_COVER", "COVER"}, {"IMAGES", "INSIDE"}, {"IMAGE_BACKCOVER", "BACKCOVER"}};
                    for (int i = 0; i < 3; i++)
                    {
                        String[] elementDesc = images[i];
                        JSONArray jNewImages = new JSONArray();
                        String imageList = AppConfig.getValue(elementDesc[0]);
                        // A part with no photos still gets an empty array in PHOTOS and still
                        // steps the progress.
                        if (imageList != null && imageList.length() > 0)
                        {
                            JSONArray jImage;
                            // A single object string is wrapped as one string element; an array is
                            // parsed as given. Both are read back with getString and parsed again
                            // per photo.
                            if (imageList.startsWith("{")) { jImage = new JSONArray(); jImage.put(imageList); }
                            else                          { jImage = new JSONArray(imageList); }

                            for (int j = 0, jSize = jImage.length(); j < jSize; j++)
                            {
                                SelectedImage selectedImage = new SelectedImage(new JSONObject(jImage.getString(j)));
                                // A photo already used on a cover is not placed again inside the
                                // album.
                                if (elementDesc[1].equals("INSIDE") && (selectedImage.getName().equals(nameCover) || selectedImage.getName().equals(nameBackCover))) // La imagen esta usada en las cubiertas
                                    continue;

                                int rotation = selectedImage.getOrientation();

                                JSONObject jNewImage = new JSONObject();
                                jNewImage.put("FILENAME",   selectedImage.getPath());
                                jNewImage.put("X",          0);
                                jNewImage.put("Y",          0);
                                // For 90 or 270 degree rotations width and height are swapped so
                                // the engine sees the displayed size; a 4000x3000 photo at 90 is
                                // sent as WIDTH 3000, HEIGHT 4000.
                                jNewImage.put("WIDTH",      (rotation == 90 || rotation == 270) ? selectedImage.getHeight() : selectedImage.getWidth());
                                jNewImage.put("HEIGHT",     (rotation == 90 || rotation == 270) ? selectedImage.getWidth() : selectedImage.getHeight());
                                jNewImage.put("ROTATIONS",  rotation);
                                jNewImages.put(jNewImage);
                            }
                        }
                        jFotos.put(elementDesc[1], jNewImages);
                        AppUtilities.logDebug( getLocalClassName(), "Asignada lista de imagenes: " + elementDesc[1] );
                        progressHandler.step(1, progressBar);
                    }
                    jMaqueta.put("PHOTOS", jFotos);
                }
                catch (Exception e)
                {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error preparando JSON imagenes para la maquetacion.", e);
                    return false;
                }

                System.gc();

                String maqueta = "";
                // Obtiene las maquetas
                try
                {
                    // makeAutoFillIn gets the whole request as text and returns the layout as JSON
                    // text.
                    String auxiliar = (new VIA_UtilsC()).makeAutoFillIn(jMaqueta.toString());
                    // substring(1) drops the opening brace of the returned object so the leading
                    // fields join the same object. With PRODUCT 1, no inline layouts and a result
                    // of {"A":1} this gives {"TIPO_PRODUCTO":1,"A":1}. PRODUCT is inserted without
                    // quotes, so it stays a JSON number.
                    maqueta = "{\"TIPO_PRODUCTO\":" + AppConfig.getValue("PRODUCT") + "," + ((customLayout) ? "\"LAYOUTS\":" + layouts.toString() + "," : "") + auxiliar.substring(1);
                    AppUtilities.logDebug( getLocalClassName(), "Generada maquetacion automatica!!" );
                    progressHandler.step(1, progressBar);
                }
                catch (Exception e)
                {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error generando la maquetacion.", e);
                    return false;
                }

                /////-------------------------------------------------------------------------------------------
                // Parte de aplicacion de logica tematicas
                /////-------------------------------------------------------------------------------------------
                maqueta = applyBackgrounds(selectedOption, maqueta);

                // applyBackgrounds returns null after any exception, which ends the task as a
                // failure.
                if (maqueta == null) return false;

                /////-------------------------------------------------------------------------------------------
                AppUtilities.writeInDebug("HomeProcessing.Result.json", maqueta);
                // This is the tenth step call (2 for the config, 3 for layouts, 3 for photos, 1
                // for the layout engine, 1 here), matching the maximum of 10 set in onPreExecute.
                progressHandler.step(1, progressBar);

                resultJson = maqueta;
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                // On success HomeEditAlbum opens with the layout JSON as DATA and FROM set to 2;
                // on failure the flow returns to the previous screen.
                if (result)
                {
                    FlowProcess.FlowParams param = new FlowProcess.FlowParams(HomeEditAlbum.class.getName());
                    param.putExtra("DATA", resultJson);
                    param.putExtra("FROM", 2);
                    FlowProcess.getInstance().startScreenFromParams(activity, param);
                }
                else FlowProcess.getInstance().pop(activity);
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                progressBar.setProgress(0);
                // Ten matches the number of step calls made by doInBackground on a full successful
                // run.
                progressBar.setMax(10);
            }

        }.execute(this);

    }

    /**
     * Post-processes the generated layout: it applies theme backgrounds when a style object is
     * given, then limits font sizes and changes text colours that would vanish on a plain colour
     * background. Returns the changed JSON text, or null if anything throws.
     */
    private String applyBackgrounds( CartItemBase selectedOption, String result )
    {
        String finalResult = null;

        try
        {
            //---------------------------
            //COVER / BACKCOVER / INSIDE
            int CELL_SPACE=20;
            int FONT_INI_SIZE = 130;
            // Lowest font size allowed: round(130 * 0.8) + 20 = 104 + 20 = 124.
            int FONT_MIN_SIZE = Math.round( FONT_INI_SIZE * 0.8f ) + CELL_SPACE;


            JSONObject jResult = new JSONObject(result);
            //---------------------------
            //Tematica seleccionada??
            if (selectedOption != null)
            {

                // PRODUCT_OPTION is split at its last underscore; the text before it becomes LLOM
                // in CONFIG.GENERIC and the part after it must be an integer, stored as
                // PAPER_QUALITY.
                String sProductOption = AppConfig.getValue("PRODUCT_OPTION");

                int idx = sProductOption.lastIndexOf("_");
                String sLLOM    = sProductOption.substring(0, idx);
                int iPaperType  = Integer.parseInt( sProductOption.substring(idx+1) );
                jResult.getJSONObject("CONFIG").getJSONObject("GENERIC").put("LLOM",sLLOM);
                jResult.getJSONObject("CONFIG").getJSONObject("GENERIC").put("PAPER_QUALITY",iPaperType);


                // Under NUM_FOTOS_PER_PAG backgrounds are picked at random from the theme's covers
                // and fondos lists.
                if (selectedOption.getMethod().equals("NUM_FOTOS_PER_PAG"))  //Elegir al azar COVERS & BACKCOVERS
                {
                    //Obtenemos lista (mezclada) COVERS / BACKCOVERS
                    ArrayList<JSONObject> covers = new ArrayList<JSONObject>();
                    if (jResult.has("COVER") || jResult.has("BACKCOVER"))
                    {

                        //TEMATICA
                        JSONArray jCovers    = selectedOption.data.getJSONArray("covers");
                        for (int i = jCovers.length()-1; i>=0; i--) {
                            covers.add(jCovers.getJSONObject(i));
                        }

                        if (covers.size() > 0) {
                            // After the shuffle one cover entry is taken, and the same entry
                            // supplies the background of both the first COVER page and the first
                            // BACKCOVER page.
                            Collections.shuffle(covers);

                            // Asignamos backgrounds
                            JSONObject cover = covers.remove(0);

                            if (jResult.has("COVER")) {
                                JSONObject jBackgroundCover = selectedOption.getBackground(cover);
                                AppUtilities.logDebug( getLocalClassName(), "Assignar Background a COVER: " +  jBackgroundCover.toString() );
                                jResult.getJSONArray("COVER").getJSONObject(0).put("BACKGROUNDS", jBackgroundCover);
                            }

                            if (jResult.has("BACKCOVER")) {
                                JSONObject jBackgroundCover = selectedOption.getBackground(cover);
                                AppUtilities.logDebug( getLocalClassName(), "Assignar Background a BACKCOVER: " +  jBackgroundCover.toString() );
                                jResult.getJSONArray("BACKCOVER").getJSONObject(0).put("BACKGROUNDS", jBackgroundCover);
                            }
                        }
                        covers.clear();
                    }

                    //Obtenemos lista (mezclada) de FONDOS para Paginas Interiores
                    ArrayList<JSONObject> fondos = new ArrayList<JSONObject>();
                    JSONArray jFondos    = selectedOption.data.getJSONArray("fondos");
                    for (int i = jFondos.length()-1; i>=0; i--) {
                        fondos.add(jFondos.getJSONObject(i));
                    }

                    // With an empty fondos list the inside pages keep the backgrounds the layout
                    // engine gave them.
                    if (fondos.size() > 0) {
                        Collections.shuffle(fondos);

                        //Asignamos fondos
                        int iTotalFondosInside = jResult.getJSONArray("INSIDE").length();
                        int iTotalFondos = fondos.size();

                        for (int i=0; i<iTotalFondosInside; i++) {
                            if (jResult.getJSONArray("INSIDE").getJSONObject(i).getInt("EDITABLE") == 1) {
                                // Backgrounds are reused in turn by page index: with 3 fondos and
                                // 5 inside pages, pages 0 to 4 take entries 0,1,2,0,1. Pages that
                                // are not editable still use up their index.
                                JSONObject jFondo = fondos.get(i % iTotalFondos);
                                JSONObject jBackgroundInside = selectedOption.getBackground(jFondo);

                                AppUtilities.logDebug( getLocalClassName(), "Assignar Background a INSDE("+i+"): " +  jBackgroundInside.toString() );
                                jResult.getJSONArray("INSIDE").getJSONObject(i).put("BACKGROUNDS",jBackgroundInside);
                            }
                        }
                    }



                }
                else if(selectedOption.getMethod().equals("THEMATIC_FIXED") || selectedOption.getMethod().equals("THEMATIC_FIXED_ORDERED"))  //TEMATICA FIJA O FIJA ORDENADA
                {
                    String rTipos[] = new String[]{"COVER","BACKCOVER","INSIDE"};
                    for(String tipo : rTipos)
                    {
                        if (jResult.has(tipo)) {
                            JSONArray jTipo = jResult.getJSONArray(tipo);
                            for (int i = jTipo.length()-1; i>=0; i--) {
                                if (jTipo.getJSONObject(i).getInt("EDITABLE") == 1) {
                                    String themeBackgId = jTipo.getJSONObject(i).getJSONObject("BACKGROUNDS").getString("filename");
                                    JSONObject jBackgroundNew = selectedOption.findBackground(themeBackgId);

                                    AppUtilities.logDebug( getLocalClassName(), "Assignar Background a " + tipo + "("+i+"): " +  jBackgroundNew.toString() );
                                    jResult.getJSONArray(tipo).getJSONObject(i).put("BACKGROUNDS",jBackgroundNew);
                                }
                            }

                        }
                    }

                }

                AppUtilities.logDebug( getLocalClassName(), "Finalizacion proceso post-maquetacion de tematica!!");
            }
            else
                AppUtilities.logDebug( getLocalClassName(), "Finalizacion proceso post-maquetacion de tematicas no necesario.");

            //---------------------------
            //Mirar que el color de texto no coincida con los fondos
            String rTipos[] = new String[]{"COVER","INSIDE","BACKCOVER"};
            for(String tipo : rTipos)
            {
                if (jResult.has(tipo)) {
                    JSONArray jTipo = jResult.getJSONArray(tipo);
                    for (int i = jTipo.length()-1; i>=0; i--) {
                        // Pages are treated as opaque white unless their background is a plain
                        // colour, marked by the filename "[COLOR]", whose RGBA integers are then
                        // used.
                        int[] aBackground = {255,255,255,255};

                        if (jTipo.getJSONObject(i).has("BACKGROUNDS")) {
                            if (jTipo.getJSONObject(i).getJSONObject("BACKGROUNDS").has("filename") &&
                                    jTipo.getJSONObject(i).getJSONObject("BACKGROUNDS").getString("filename").equals("[COLOR]")   ) {
                                aBackground = new int[]{jTipo.getJSONObject(i).getJSONObject("BACKGROUNDS").getInt("RED_I"),
                                        jTipo.getJSONObject(i).getJSONObject("BACKGROUNDS").getInt("GREEN_I"),
                                        jTipo.getJSONObject(i).getJSONObject("BACKGROUNDS").getInt("BLUE_I"),
                                        jTipo.getJSONObject(i).getJSONObject("BACKGROUNDS").getInt("ALPHA_I")
                                };
                            }
                        }

                        // Recorremos los textos
                        if (jTipo.getJSONObject(i).has("TEXTS")) {
                            JSONArray jTextos = jTipo.getJSONObject(i).getJSONArray("TEXTS");

                            for (int j = jTextos.length()-1; j>=0; j--) {


                                // Modificamos el size de la FUENTE
                                int iTamano= jTextos.getJSONObject(j).getJSONObject("FONT").getInt("SIZE");
                                // Font sizes are clamped to the range 124..150; a size of 90
                                // becomes 124 and 200 becomes 150.
                                if (iTamano < FONT_MIN_SIZE) iTamano = FONT_MIN_SIZE;
                                if (iTamano > 150) iTamano = 150;
                                jTextos.getJSONObject(j).getJSONObject("FONT").put("SIZE", iTamano);

                                // Leemos el BGCOLOR del FONT
                                String[] aBG = jTextos.getJSONObject(j).getJSONObject("FONT").getString("BGCOLOR").split(",");
                                int[] aColorBG = {Integer.parseInt(aBG[0]),Integer.parseInt(aBG[1]),Integer.parseInt(aBG[2]),Integer.parseInt(aBG[3])};

                                //Solo si el fondo del texto es transparente
                                if (aColorBG[3]<5) {
                                    String[] aFG = jTextos.getJSONObject(j).getJSONObject("FONT").getString("FORECOLOR").split(",");
                                    int[] aColorFG = {Integer.parseInt(aFG[0]), Integer.parseInt(aFG[1]), Integer.parseInt(aFG[2]), Integer.parseInt(aFG[3])};

                                    // Text counts as hidden when each of its RGB channels is
                                    // within 10 of the background; text at 250,250,250 on white
                                    // differs by 5 per channel and is changed.
                                    if (    Math.abs(aBackground[0] - aColorFG[0]) < 10 &&
                                            Math.abs(aBackground[1] - aColorFG[1]) < 10 &&
                                            Math.abs(aBackground[2] - aColorFG[2]) < 10) {

                                        // The new colour is the inverse of the background and
                                        // keeps the text's alpha; white 255 turns into 0.
                                        int[] aFGModi = new int[]{255 - aBackground[0], 255 - aBackground[1], 255 - aBackground[2], aColorFG[3]};
                                        // Near mid-grey the inverse is almost the same as the
                                        // background (128 inverts to 127), so black is used
                                        // instead.
                                        if (    Math.abs(aBackground[0] - aFGModi[0]) < 10 &&
                                                Math.abs(aBackground[1] - aFGModi[1]) < 10 &&
                                                Math.abs(aBackground[2] - aFGModi[2]) < 10) {

                                            aFGModi = new int[]{0,0,0, aFGModi[3]};
                                        }

                                        jTextos.getJSONObject(j).getJSONObject("FONT").put("FORECOLOR", aFGModi[0]+","+aFGModi[1]+","+aFGModi[2]+","+aFGModi[3]);

                                        AppUtilities.logDebug( getLocalClassName(), "Pos-maquetacion: cambio de color de fondo [" + aFG[0] + "," + aFG[1] + "," + aFG[2] + "," + aFG[3]+ "] => ["+ aFGModi[0] + "," + aFGModi[1] + "," + aFGModi[2] + "," + aFGModi[3] + "] !!");
                                    }
                                }
                            }
                        }
                    }
                }
            }

            finalResult = jResult.toString();
        }
        catch (Exception e)
        {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error seleccionando backgrounds.", e);
        }
        return finalResult;
    }
    /**
     * Carries progress from the background task to the ProgressBar; operation 0 sets the maximum
     * and operation 1 adds one to the progress.
     */
    private static class ProgressHandler extends Handler
    {
        public ProgressHandler()
        {
            super();
        }

        /**
         * Sends a message with the operation, two integer arguments and the target view; it is
         * handled later on the handler's thread, not during this call.
         */
        public void dispatch(int operation, int _min, int _max, Object reference)
        {
            Message msg = new Message();

            msg.what = operation;
            msg.arg1 = _min;
            msg.arg2 = _max;
            msg.obj  = reference;

            sendMessage(msg);
        }

        /**
         * Step messages carry zero arguments, because the handler reads the current progress from
         * the view itself.
         */
        public void step(int operation, Object itemReference)
        {
            dispatch(operation, 0, 0, itemReference);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    if (msg.obj instanceof ProgressBar) ((ProgressBar)msg.obj).setMax(msg.arg1);
                    break;
                case 1:
                    // arg1 is reused to hold the new value, one more than the bar's current
                    // progress.
                    if (msg.obj instanceof ProgressBar) msg.arg1 = (((ProgressBar)msg.obj).getProgress() + 1);
                    if (msg.obj instanceof ProgressBar) ((ProgressBar)msg.obj).setProgress(msg.arg1);
                    break;
                default: break;
            }
        }
    }
}
