/*
 * Runs the album editor screen. It loads an album composition as JSON into the shared FlowProcess
 * store, turns it into a list of PageItem spreads, and shows them one per page in a ViewPager with
 * buttons to jump, add, remove, save and buy. Loading, adding, deleting and saving each run in a
 * HandlerAsyncTask whose outcome reaches the ContextHandler as a what code, which then redraws the
 * pager, shows the post-save popup or opens the shopping cart. The album JSON under the flow key
 * JSON is the state every step reads: each add or delete replaces it, sets CHANGES and regenerates
 * the spreads through buildPageList instead of patching PageItem objects. Tapping a page with
 * photos opens EditAlbumPage and stores POSITION, which showPages uses to return to the same
 * spread. Back navigation offers to save while CHANGES is set, and a successful saveComposition
 * clears that flag.
 */
package com.elneren.activities.manager_products.edit_album;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.elneren.activities.library.Library;
import com.elneren.activities.shopping_cart.ShoppingCartChooseProduct;
import com.elneren.editor.AlbumPageView;
import com.elneren.editor.AppConfig;
import com.elneren.editor.CartItemBase;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.CompositionManager;
import com.elneren.utilidades.DialogHelper;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.GooglePhotosAuth;
import com.elneren.utilidades.HandlerAsyncTask;
import com.elneren.utilidades.ContextHandler;
import com.elneren.utilidades.ReportManager;
import com.elneren.utilidades.VIA_UtilsC;
import com.viaindice_chrismas.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage an album composition, and to add/remove pages.
 */
public class HomeEditAlbum extends FragmentActivity implements
        DialogHelper.PopupCallback,
        View.OnClickListener,
        ViewPager.OnPageChangeListener,
        DialogHelper.DialogCallback,
        CompositionManager.PageComposerHost
{
    /**
     * Spreads shown by the pager, one PageItem per pager page. buildPageList clears and refills
     * this same list, and PagesAdapter.getCount reads its size, so the list must be rebuilt before
     * a new adapter is set.
     */
    private ArrayList<PageItem> pages;
    private ViewPager pager;
    private RelativeLayout progressFrame;
    private ProgressBar progressBar;
    private TextView pageLabel;
    private TextView saveLabel;
    private LinearLayout navigatorLayout;
    private ImageButton removeButton;
    private ImageView coverHint;
    private ProgressBar debugProgress;
    /**
     * Pixel size of a library column, read in onCreate; saveComposition shrinks the preview page
     * so that its larger side fits this size.
     */
    private int columnWidth;
    /**
     * Page limits from CONFIG.INSIDE of the album. An album without CONFIG keeps both at 0, so
     * showPages hides the add/remove bar because they are equal.
     */
    private int minPages = 0, maxPages = 0;
    /**
     * firstPageBlank is true only when CONFIG.INSIDE.FIRST_WHITE is DISABLED; while it is false,
     * addExtraPage and deletePage subtract one from the page number to get the INSIDE index.
     * signingIn stops createPageFragment from starting a second sign-in, and acceptOnly chooses
     * which items the post-save popup offers.
     */
    private boolean firstPageBlank, canAddPage = false, canRemovePage = false,
            showChangeNotice = false,
            signingIn = false,
            acceptOnly = false;
    /**
     * Factor that shrinks pages to fit the workspace. buildPageList only writes it when a page is
     * too big and never resets it to 1, so a later rebuild of a page that fits keeps the last
     * value.
     */
    private float scaleFactor = 1;
    /**
     * The popup on screen, if any. Each show method dismisses it first, so at most one is open.
     */
    private PopupWindow popup;
    /**
     * View rendered off the pager to capture the composition thumbnail; saveComposition creates it
     * and the handler attaches it to progressFrame on message 4.
     */
    private AlbumPageView pagePreview;
    private LinearLayout actionPagesLayout;


    /**
     * Writes one edited page back into the stored album. It is static and works through
     * putExtraInItem and getItemJsonObject keyed by this class's name, then saves the whole flow.
     * If no album JSON is found, it logs and returns without saving, although CHANGES has already
     * been set.
     */
    public static void updatePage(JSONObject pageData, String book, int position) throws JSONException
    {
        /* Set CHANGES flag */
        FlowProcess.getInstance().putExtraInItem(HomeEditAlbum.class.getName(), "CHANGES", true);

        /* Get JSON */
        JSONObject json = FlowProcess.getInstance().getItemJsonObject(HomeEditAlbum.class.getName(), "JSON", null);
        if(json == null) {
            AppUtilities.logError("HomeEditAlbum.UPDATE_PAGE", "No se ha podido cargar el JSON del FlowProcess.");
            return;
        }

        /* Add or Edit page data */
        int pos;
        // Maps the page position to an array index. With FIRST_WHITE set to DISABLED in CONFIG of
        // that book the index equals the position; otherwise it is one less, so position 3 lands
        // at index 2.
        if(json.getJSONObject("CONFIG").getJSONObject(book).has("FIRST_WHITE") && json.getJSONObject("CONFIG").getJSONObject(book).getString("FIRST_WHITE").equals("DISABLED"))
            pos = position;
        else pos = position - 1;
        // JSONArray.put with an index replaces the entry at that index; an index past the end pads
        // the array with nulls before storing.
        json.getJSONArray(book).put(pos, pageData);

        /* Save JSON */
        FlowProcess.getInstance().putExtraInItem(HomeEditAlbum.class.getName(), "JSON", json);
        FlowProcess.getInstance().saveFlow();
    }


    /**
     * Receives the results of the HandlerAsyncTasks in this class. The what codes match the third
     * argument given to each task (1 after loading, adding or deleting, 2 after saving, 3 after
     * the buy save), and 4 is sent directly by saveComposition. arg1 at 0 marks a failed step,
     * which lines up with the tasks returning 0 on error.
     */
    private ContextHandler handler = new ContextHandler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int what = msg.what, arg = msg.arg1;

            // Skips the message once the activity no longer has an application context.
            if(getApplicationContext() == null)
                return;

            // Enabling the up arrow comes before the failure check, so even a failed load leaves a
            // way back.
            switch(what) {
                case 1:
                    if(getActionBar() != null)
                        getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // A failed task only shows a toast; the progress views stay as its onPreExecute left
            // them.
            if(arg == 0) {
                Toast.makeText(getApplicationContext(), "Handle KO", Toast.LENGTH_LONG).show();
                return;
            }

            switch(what) {
                case 1:
                    showPages();
                    break;
                // Save finished: the progress frame is hidden and the popup offers the next step,
                // shaped by acceptOnly.
                case 2:
                    /* Hide progress */
                    progressFrame.setVisibility(View.GONE);
                    showNavigationPopup();
                    break;
                // Opens the shopping cart with the same DATA and FROM this screen got; DATA may
                // have been replaced by a generated name in saveComposition.
                case 3:
                    /* Activate Shopping-Cart */
                    FlowProcess.FlowParams params = new FlowProcess.FlowParams(ShoppingCartChooseProduct.class.getName());
                    params.putExtra("DATA", FlowProcess.getInstance().getString("DATA", null));
                    params.putExtra("FROM", FlowProcess.getInstance().getInt("FROM", 0));
                    FlowProcess.getInstance().startScreenFromParams(getContext(), params);
                    break;
                // Puts the thumbnail view on screen so that it gets laid out and drawn.
                // saveComposition polls its size while waiting for this message to be handled, so
                // this case must run while that loop waits.
                case 4:
                    progressFrame.addView(pagePreview);
                    RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) pagePreview.getLayoutParams();
                    if(mlp != null) {
                        mlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        mlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    }
                    pagePreview.setVisibility(View.VISIBLE);
                    /* falls through */
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /** Paging adapter */
    private class PagesAdapter extends FragmentStatePagerAdapter
    {
        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * Called whenever the pager needs the fragment for a position; FragmentStatePagerAdapter
         * can destroy and recreate off-screen fragments, so this can run many times per position.
         */
        @Override
        public Fragment getItem(int position) {
            return createPageFragment(position);
        }
        @Override
        public int getCount() {
            return pages.size();
        }
    }


    /** Class to manage one Page-Item */
    public class PageItem
    {
        /**
         * Views that show each side of the spread. createPageFragment attaches click listeners to
         * them right after bind, so bind must have filled them by then.
         */
        public String title;
        public AlbumPageView frontPreview, backPreview;
        private JSONObject leftPage, rightPage;
        /**
         * Scale applied to both sides when they are drawn; it is also written into each page as
         * FACTOR.
         */
        private float factor;


        public PageItem(String title, JSONObject pageA, JSONObject pageB, float factor)
        {
            this.title = title;
            this.leftPage = pageA;
            this.rightPage = pageB;
            this.factor = factor;
        }


        /**
         * Returns side 'A' (left) or any other char (right) sized for the screen. FACTOR is
         * written into the stored page object itself, not a copy. With factor 1 or a null page the
         * stored object is returned as is. Otherwise a page with NUMBER_PAGE is rescaled into a
         * new object, and a page without it is replaced by a bare WIDTH/HEIGHT object; for
         * example, 2000x1500 at 0.25 gives 500.0x375.0.
         */
        private JSONObject scaledPage(char side)
        {
            JSONObject page = (side == 'A') ? leftPage : rightPage;

            if(page != null) {
                try { page.put("FACTOR", factor); }
                catch(Exception ex) { AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error asignando FACTOR a la pagina.", ex); }
            }
            // No scaling is needed at factor 1, and a missing side stays null so callers can test
            // for it.
            if(factor == 1 || page == null)
                return page;

            try {
                /* Create scaled page size */
                JSONObject pageSize = new JSONObject();
                pageSize.put("WIDTH",  page.getInt("WIDTH") * factor);
                pageSize.put("HEIGHT", page.getInt("HEIGHT") * factor);

                /* Rescale the Page */
                if(page.has("NUMBER_PAGE"))
                    page = new JSONObject(new VIA_UtilsC().makeRescalePage(page.toString(), pageSize.toString()));
                else page = pageSize;

            } catch(Exception ex) {
                // On failure the page is returned at its original size, because page is reassigned
                // only after the rescale succeeds.
                AppUtilities.logError(getLocalClassName(), "Error reescalando paginaA.");
            }

            return page;
        }

        /**
         * Each call rescales again and returns a new object when the factor is not 1.
         */
        public JSONObject getScaledLeft()
        {
            return scaledPage('A');
        }

        public JSONObject getScaledRight()
        {
            return scaledPage('B');
        }

        /**
         * Unscaled page as stored in the album JSON; openPageEditor and the page-limit checks use
         * this form.
         */
        public JSONObject getLeft()
        {
            return this.leftPage;
        }

        public JSONObject getRight()
        {
            return this.rightPage;
        }
    }


    /** Creates a Fragment to show a PAGE of the composition */
    private EditAlbumFragment createPageFragment(int position)
    {
        // Builds the fragment for one spread. If either side refers to an item marked GoogleFotos-
        // while no photos client exists and no sign-in is running, it starts sign-in, triggers
        // back navigation and returns an unbound fragment; otherwise it binds the spread and makes
        // the sides with photos clickable.
        boolean pageShown = true;
        String pageALabel = (pages.get(position).getScaledLeft() != null) ? pages.get(position).getScaledLeft().toString() : "";
        String pageBLabel = (pages.get(position).getScaledRight() != null) ? pages.get(position).getScaledRight().toString() : "";

        // The test runs on the JSON text of the scaled sides, so the marker is found anywhere in a
        // page, including nested photo entries.
        if((pageALabel.contains("GoogleFotos-") || pageBLabel.contains("GoogleFotos-")) &&
           GooglePhotosAuth.photosClient == null && !signingIn){
            // Sets signingIn, so the pager's other fragment requests skip this branch while the
            // sign-in activity is open.
            requestGoogleSignIn();

            /* send back this request */
            onBackPressed();
            // onBackPressed has already shown the save popup or popped the screen, so only an
            // empty fragment is returned to fill the pager slot.
            pageShown = false;
        }

        if(pageShown) {
            EditAlbumFragment fragment = new EditAlbumFragment();
            // The application context is passed, not the activity.
            fragment.bind(getApplicationContext(), pages.get(position));

            /* Configure Toucheable islands */
            PageItem pageItem = pages.get(position);
            // Only sides with a FOTOS key react to taps; the char tag 'A' or 'B' is cast back in
            // onClick to pick the side in openPageEditor.
            if(pageItem.leftPage != null && pageItem.leftPage.has("FOTOS")) {
                pageItem.frontPreview.setOnClickListener(this);
                pageItem.frontPreview.setTag('A');
            }
            if(pageItem.rightPage != null && pageItem.rightPage.has("FOTOS")) {
                pageItem.backPreview.setOnClickListener(this);
                pageItem.backPreview.setTag('B');
            }

            return fragment;
        }

        /* Show Blank Page */
        EditAlbumFragment fragment = new EditAlbumFragment();
        // Blank fragment shown while sign-in is pending.
        fragment.unbind(getApplicationContext());
        return fragment;
    }


    /** Add a new page to the album */
    private void addExtraPage()
    {
        // Inserts pages near the current spread. The task builds the new album JSON through
        // makeAddExtraPage, gives the inserted pages random backgrounds of the current style,
        // stores the result with CHANGES and rebuilds the spreads. It returns 1 only when
        // buildPageList succeeds, and code 1 makes the handler call showPages again.
        HandlerAsyncTask asyncTask = new HandlerAsyncTask(this, handler, 1) {
            protected Integer doInBackground(Object... params)
            {
                String layout, album, insideJSON;
                JSONObject insideJSONObj;
                PageItem menu;
                int position, pageNum;
                boolean newPage = false;

                /* Get the layout to use */
                try {
                    // LAYOUT_INSIDE holds either a JSON array of layouts, stored by loadAlbumData
                    // from the album's LAYOUTS, or a file name under the layouts asset folder
                    // whose INSIDE array is read.
                    layout = "layouts/" + AppConfig.getValue("LAYOUT_INSIDE");
                    // HomeLayout keeps the chosen pages themselves rather than a file name.
                    if(AppConfig.getValue("LAYOUT_INSIDE").startsWith("[")) insideJSON = AppConfig.getValue("LAYOUT_INSIDE");
                    else {
                        // The asset stream is opened and handed to parseJsonStream, with no close
                        // in this method.
                        InputStream is = getAssets().open(AppConfiguration.systemPath + layout);
                        insideJSONObj = new AppUtilities().parseJsonStream(is);
                        insideJSON = insideJSONObj.getJSONArray("INSIDE").toString();
                    }

                } catch(Exception ex) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo los datos para buscar layout.", ex);
                    return 0;
                }

                /* Get the album to change */
                try { album = FlowProcess.getInstance().getJsonObject("JSON", null).toString(); }
                catch(Exception ex) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo los datos del album.", ex);
                    return 0;
                }

                JSONObject json;
                /* Make the new page */
                try {
                    /* Loading menu page */
                    position = (params[0] == null) ? 0 : (Integer) params[0];
                    // The position comes from the pageLabel tag that onPageSelected sets; before
                    // any page has been selected the tag is null and the first spread is used.
                    menu = pages.get(position);

                    /* Select the page to use as guide */
                    if(menu.leftPage == null || (menu.leftPage.has("IS_COVER") && menu.leftPage.getInt("IS_COVER") == 1) ||
                       menu.rightPage == null || (menu.rightPage.has("IS_COVER") && menu.rightPage.getInt("IS_COVER") == 1)) {
                        // A cover spread, or one with a missing side, cannot guide the insert, so
                        // the next spread is used. Position 0 with a two-column cover moves to 1.
                        menu = pages.get(++position);
                    }
                    // A guide whose left side is locked (EDITABLE 0) also moves one spread
                    // forward.
                    if(menu.leftPage == null || (menu.leftPage.has("EDITABLE") && menu.leftPage.getInt("EDITABLE") == 0)) {
                        menu = pages.get(++position);
                    }
                    // On the back cover spread the previous spread becomes the guide, and newPage
                    // marks that the new page is counted from that spread's right side.
                    if(menu.leftPage == null || (menu.leftPage.has("IS_COVER") && menu.leftPage.getInt("IS_COVER") == 2) ||
                       menu.rightPage == null || (menu.rightPage.has("IS_COVER") && menu.rightPage.getInt("IS_COVER") == 2)) {
                        menu = pages.get(position - 1);
                        newPage = true;
                    }
                    // When the right side is locked, the guide moves back one spread; if the
                    // back-cover step already moved back, position drops first so the two steps
                    // together go back two.
                    if(menu.rightPage == null || (menu.rightPage.has("EDITABLE") && menu.rightPage.getInt("EDITABLE") == 0)) {
                        if(newPage) position--;
                        menu = pages.get(position - 1);
                        newPage = true;
                    }

                    /* Positioning the new page (1st or 2nd) */
                    FlowProcess.getInstance().putExtra("POSITION", position);
                    // Page number where the insert goes. Without newPage it is the guide's left
                    // NUMBER_PAGE when that side is editable and numbered, else the right
                    // NUMBER_PAGE plus one; with newPage it is the right number plus one, else the
                    // left number minus one. For a guide with an editable left page 6 this gives
                    // 6, and 5 once firstPageBlank is false.
                    if(!newPage) {
                        pageNum = (menu.leftPage != null && menu.leftPage.has("EDITABLE") && menu.leftPage.getInt("EDITABLE") == 1 && menu.leftPage.has("NUMBER_PAGE")) ?
                                menu.leftPage.getInt("NUMBER_PAGE") : menu.rightPage.getInt("NUMBER_PAGE") + 1;
                    } else {
                        pageNum = (menu.rightPage != null && menu.rightPage.has("EDITABLE") && menu.rightPage.getInt("EDITABLE") == 1 && menu.rightPage.has("NUMBER_PAGE")) ?
                                menu.rightPage.getInt("NUMBER_PAGE") + 1 : menu.leftPage.getInt("NUMBER_PAGE") - 1;
                    }
                    // Turns the page number into an INSIDE index when the first inside page is
                    // counted.
                    if(!firstPageBlank) pageNum--;

                    // An empty array is passed as the second argument; an ERROR key in the answer
                    // ends the task with 0 and leaves the stored album unchanged.
                    json = new JSONObject(new VIA_UtilsC().makeAddExtraPage(album, "[]", insideJSON, pageNum));
                    // From here on json holds the new album, and a failure in the background step
                    // below does not stop it from being stored.
                    if(json.has("ERROR")) return 0;

                } catch(Exception ex) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error generando paginas.", ex);
                    return 0;
                }

                try {
                    /* Preparar los BackGrounds de las nuevas paginas. */
                    if(getApplicationContext() != null) {
                        // Backgrounds come from the entry of textures.json named after the current
                        // STYLE; a missing style or context is logged and the pages keep what
                        // makeAddExtraPage gave them.
                        String style = AppConfig.getValue("STYLE");

                        JSONObject allStyles = new AppUtilities().parseJsonStream(getApplicationContext().getAssets().open(AppConfiguration.systemPath + "textures.json"));
                        if(allStyles.has(style)) {
                            CartItemBase CII = new CartItemBase(allStyles.getJSONObject(style));
                            ArrayList<JSONObject> lstBackGrounds = new ArrayList<>();
                            // Candidate backgrounds are taken from the style's fondos array.
                            JSONArray backGrounds = CII.data.getJSONArray("fondos");
                            String orientation = AppConfig.getValue("ORIENTATION");
                            String productType = AppConfig.getValue("PRODUCT");

                            AppUtilities.logDebug(getLocalClassName(), "[" + orientation + "][" + productType + "] Preparar backgrounds para las paginas interiores.");

                            /* filtrar BackGrounds por posicion adecuada */
                            for(int i = backGrounds.length() - 1; i >= 0; i--) {
                                // Filenames are split on underscores. When a third or fourth part
                                // exists, each must equal the ORIENTATION or PRODUCT value; for
                                // parts [a, b, V] with ORIENTATION V the entry is kept, and with
                                // ORIENTATION H and a PRODUCT other than V it is dropped.
                                String[] thisBG = backGrounds.getJSONObject(i).getString("filename").split("_");

                                /* evaluar si dentro */
                                boolean inside = true;
                                // Names with two parts or fewer are always kept.
                                if(thisBG.length > 2)
                                    inside = thisBG[2].equals(orientation) || thisBG[2].equals(productType);

                                if(thisBG.length > 3 && inside)
                                    inside = thisBG[3].equals(orientation) || thisBG[3].equals(productType);

                                /* agregar al listado a elejir */
                                if(inside) lstBackGrounds.add(backGrounds.getJSONObject(i));
                                AppUtilities.logDebug(getLocalClassName(), "  " + ((inside) ? "In" : "Ex") + "cluir BG[" + i + "]: " + backGrounds.getJSONObject(i).toString());
                            }

                            // With no matching background the new pages keep their own
                            // backgrounds.
                            if(lstBackGrounds.size() > 0) {
                                /* elminar las portadas */
                                if(CII.getType().equals("THEMATIC_FIXED")) {
                                    /* ordernar por filename */
                                    Collections.sort(lstBackGrounds, new Comparator<JSONObject>() {
                                        @Override
                                        public int compare(JSONObject o1, JSONObject o2) {
                                            try {
                                                return o1.getString("filename").compareTo(o2.getString("filename"));

                                            } catch(Exception ex) {
                                                AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error comparando fondos para ser ordenados.", ex);
                                            }
                                            return 0;
                                        }
                                    });

                                    // For THEMATIC_FIXED styles the sorted list loses its first
                                    // and last entries. With one entry the second remove throws,
                                    // and with two the list ends empty so the modulo below divides
                                    // by zero; in both cases the catch logs the exception and the
                                    // album is stored without new backgrounds.
                                    AppUtilities.logDebug(getLocalClassName(), "    Excluir portada: " + lstBackGrounds.remove(0).toString());
                                    AppUtilities.logDebug(getLocalClassName(), "    Excluir contraportada: " + lstBackGrounds.remove(lstBackGrounds.size() - 1).toString());
                                }

                                /* alazar la lista a ver que sale */
                                Collections.shuffle(lstBackGrounds);
                                // Random offset from 0 to 10, so the same page number does not
                                // always get the same background.
                                int nFTD = (int)Math.round(Math.random() * 10);
                                int itotal = lstBackGrounds.size();

                                // Picks two neighbouring entries of the shuffled list. With
                                // pageNum 3, nFTD 7 and 4 entries, INSIDE 3 gets entry 2 and
                                // INSIDE 4 gets entry 3, wrapping back to 0 past the end.
                                JSONObject bg = CII.getBackground(lstBackGrounds.get((pageNum + nFTD) % itotal));
                                AppUtilities.logDebug(getLocalClassName(), "Asignar Background a INSIDE(" + pageNum + "): " + bg.toString());

                                /* aplicar el BackGround */
                                json.getJSONArray("INSIDE").getJSONObject(pageNum).put("BACKGROUNDS", bg);

                                /* asignar BackGround (impar) */
                                bg = CII.getBackground(lstBackGrounds.get((pageNum + 1 + nFTD) % itotal));
                                // The second background goes to the page right after, INSIDE
                                // pageNum + 1.
                                AppUtilities.logDebug(getLocalClassName(), "Asignar Background a INSIDE(" + (pageNum + 1) + "): " + bg.toString());

                                /* aplicar el BackGround */
                                json.getJSONArray("INSIDE").getJSONObject(pageNum + 1).put("BACKGROUNDS", bg);
                            }
                        }
                        else AppUtilities.logError(getLocalClassName(), "Error, no se encuentra estilo en textures.json (se prosigue)");
                    }
                    else AppUtilities.logError(getLocalClassName(), "Error, no se ha encontrado context para buscar los backgrounds (se prosigue).");

                } catch(Exception ex) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error preparando backgrounds pagina (se prosigue).", ex);
                }

                /* Update JSON */
                System.gc();
                // The album and CHANGES are stored before the spreads are rebuilt, because
                // buildPageList reads the album back from the flow.
                FlowProcess.getInstance().putExtra("JSON", json);
                FlowProcess.getInstance().putExtra("CHANGES", true);
                return ((buildPageList()) ? 1 : 0);
            }

            // Hides the pager and remove button while the album changes, so no stale spread can be
            // tapped; showPages shows the pager again.
            protected void onPreExecute()
            {
                super.onPreExecute();

                /* Reset the visible views */
                progressBar.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.GONE);
                pager.setVisibility(View.GONE);
            }
        };
        // The current pager position travels as the task parameter.
        asyncTask.execute(pageLabel.getTag());
    }


    /** Carga los datos de las paginas en los costrollers visuales */
    private void showPages()
    {
        // Puts the rebuilt spreads on screen once loading, adding or deleting succeeds. It sets
        // the title from the product type, hides the add/remove bar when the limits are equal,
        // installs a new adapter and moves to the stored POSITION.
        System.gc();

        /* Set Page Title */
        try {
            // TIPO_PRODUCTO indexes productTypes, and the upper-case name is looked up as a string
            // resource for the title.
            int productType = FlowProcess.getInstance().getJsonObject("JSON", null).getInt("TIPO_PRODUCTO");
            setTitle(AppUtilities.getResourceId(this, "string", AppConfiguration.productTypes[productType]
                    .toUpperCase(AppConfiguration.usLocale)));

        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo literal a mostrar.", ex);
        }

        /* Hide layout depending 'max' and 'min' pages */
        try {
            // Equal limits mean the page count is fixed, so the add/remove bar goes; with exactly
            // one page allowed the navigator goes as well.
            if(minPages == maxPages) {
                actionPagesLayout.setVisibility(View.GONE);
                if(minPages == 1)
                    navigatorLayout.setVisibility(View.GONE);
            }
        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error comprobando botones a mostrar.", ex);
        }

        /* Initialize the ViewPager and set an adapter */
        try {
            /* Quitar mensaje carga */
            progressBar.setVisibility(View.GONE);

            // The pager field may still be null on the first call, because onCreate does not look
            // it up.
            if(pager == null)
                pager = findViewById(R.id.pager);
            pager.setVisibility(View.VISIBLE);

            pager.setPageTransformer(true, new ZoomOutPageTransformer());
            // A fresh adapter is set on each call so the pager reads the rebuilt list.
            pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
            // Each call registers this activity as a listener again.
            pager.addOnPageChangeListener(this);
            // POSITION is written by addExtraPage, deletePage and openPageEditor, so after an edit
            // the pager returns to that spread; otherwise it starts at 0.
            pager.setCurrentItem(FlowProcess.getInstance().getInt("POSITION", 0));

            /* Ini config */
            pageLabel.setText(pages.get(FlowProcess.getInstance().getInt("POSITION", 0)).title);

            // The cover hint shows only on a first open (no POSITION stored yet) at the first
            // spread when there is more than one spread; onPageSelected hides it again.
            if(pager.getCurrentItem() == 0 && !FlowProcess.getInstance().hasExtra("POSITION") && pages.size() > 1)
                coverHint.setVisibility(View.VISIBLE);

        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error inicializando componentes.", ex);
        }

        /* Comprobar si se necesita notificar de cambios */
        if(showChangeNotice) {
            /* Forzar guardado cambios */
            FlowProcess.getInstance().putExtra("CHANGES", true);

            // Shown when loadCompositionAndCheckPhotos reported that photos in the album changed;
            // CHANGES is set first so that leaving the screen asks to save.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.NOTIFY_CHANGE_PROP_PHOTOS_IN_BOOK)
                    .setCancelable(false)
                    .setPositiveButton(R.string.NOTIFY_DISMISS, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }


    /** Load album data, before of build the visual pages */
    private boolean loadAlbumData()
    {
        // Prepares the album in the flow, then builds the spreads. When the flow has no JSON yet,
        // DATA is either the album JSON itself or a composition name loaded through
        // CompositionManager, which also fills AppConfig. When JSON already exists, as when
        // returning from the page editor, only the limits and firstPageBlank are read again.
        // Returns false on any exception, which the handler reports as a failure.
        try {
            /* Load JSON Album */
            if(FlowProcess.getInstance().getJsonObject("JSON", null) == null) {
                // Album JSON passed inline has never been saved, so CHANGES starts as true.
                if(FlowProcess.getInstance().getString("DATA", "").startsWith("{")) {
                    FlowProcess.getInstance().putExtra("JSON", new JSONObject(FlowProcess.getInstance().getString("DATA", "")));
                    FlowProcess.getInstance().putExtra("CHANGES", true);
                }
                else {
                    // The manager loads the named composition for this FROM and reports whether
                    // its photos changed, which showPages turns into a notice.
                    CompositionManager manager = new CompositionManager();
                    showChangeNotice = manager.loadCompositionAndCheckPhotos(this,
                            FlowProcess.getInstance().getString("DATA", null),
                            FlowProcess.getInstance().getInt("FROM", null),
                            true);

                    // The loaded composition becomes the album every later step reads from the
                    // flow.
                    FlowProcess.getInstance().putExtra("JSON", manager.currentComposition);

                    JSONObject compJson;
                    String theme, style;

                    // The options of the product made before are not the album's
                    AppConfig.clear();
                    /* Verificar si el JSON a cargar tiene el formato usado en JSONs AutoFill y el nuevo formato incluye JSONs de LayoutComposer */
                    if(FlowProcess.getInstance().getJsonObject("JSON", null).has("CONFIG")) {
                        // Albums with CONFIG keep their options in CONFIG.COMPOSITION; older
                        // albums keep THEME, STYLE, TIPO_PRODUCTO and ORIENTATION at the top level
                        // and always use the NUM_FOTOS_PER_PAG method.
                        compJson = FlowProcess.getInstance().getJsonObject("JSON", null).getJSONObject("CONFIG").getJSONObject("COMPOSITION");
                        theme = compJson.getString("THEME");
                        style = compJson.getString("STYLE");
                        AppConfig.setValue("PRODUCT", compJson.getString("PRODUCT"));
                        AppConfig.setValue("ORIENTATION", compJson.getString("ORIENTATION"));
                        AppConfig.setValue("METHOD", compJson.getString("METHOD"));

                    } else {
                        compJson = FlowProcess.getInstance().getJsonObject("JSON", null);
                        theme = compJson.getString("THEME");
                        style = compJson.getString("STYLE");
                        AppConfig.setValue("PRODUCT", compJson.getString("TIPO_PRODUCTO"));
                        AppConfig.setValue("ORIENTATION", compJson.getString("ORIENTATION"));
                        AppConfig.setValue("METHOD", "NUM_FOTOS_PER_PAG");
                    }
                    AppConfig.setValue("THEME", theme);
                    AppConfig.setValue("STYLE", style);
                    // Theme and style joined in lower case, so THEME Travel with STYLE Blue gives
                    // travel_blue.
                    AppConfig.setValue("PRODUCT_OPTION", (theme + "_" + style).toLowerCase(AppConfiguration.usLocale));

                    /* Load Layouts used in the composition. ONLY USED IN NEW JSONs (from LayoutComposer tool) */
                    if(FlowProcess.getInstance().getJsonObject("JSON", null).has("LAYOUTS")) {
                        try {
                            // Layouts stored in the album win over the configured ones. A missing
                            // key stores null for that layout, and any error falls back to
                            // loadConfig for all of them.
                            JSONObject layouts = FlowProcess.getInstance().getJsonObject("JSON", null).getJSONObject("LAYOUTS");
                            String[] layoutKey  = new String[] { "COVER", "INSIDE", "BACKCOVER" };
                            String[] layoutConf = new String[] { "LAYOUT_COVER", "LAYOUT_INSIDE", "LAYOUT_BACKCOVER" };

                            // Keys and settings pair up by index: COVER to LAYOUT_COVER, INSIDE to
                            // LAYOUT_INSIDE, BACKCOVER to LAYOUT_BACKCOVER.
                            for(int i = 0; i < layoutKey.length; i++)
                                AppConfig.setValue(layoutConf[i], (layouts.has(layoutKey[i])) ? layouts.getJSONArray(layoutKey[i]).toString() : null);

                        } catch(Exception ex) {
                            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo layouts desde el album. Se cargan segun AutofillOptions.", ex);
                            // Without LAYOUTS, loadConfig fills the settings, presumably from the
                            // product options in AppConfig.
                            AppConfig.loadConfig(getApplicationContext());
                        }
                    }
                    else AppConfig.loadConfig(getApplicationContext());
                }
            }
            AppUtilities.logDebug(getLocalClassName(), "  JSON: " + FlowProcess.getInstance().getJsonObject("JSON", null));

            /* Get album limits (an old-format album without CONFIG keeps 0 and 0: its pages are fixed) */
            if (FlowProcess.getInstance().getJsonObject("JSON", null).has("CONFIG")) {
                // These limits feed canAddPage and canRemovePage in buildPageList.
                minPages = FlowProcess.getInstance().getJsonObject("JSON", null).getJSONObject("CONFIG").getJSONObject("INSIDE").getInt("MIN_PAGES");
                maxPages = FlowProcess.getInstance().getJsonObject("JSON", null).getJSONObject("CONFIG").getJSONObject("INSIDE").getInt("MAX_PAGES");
            }

            // Every key on the path is checked, so a missing part yields false rather than an
            // exception.
            firstPageBlank = FlowProcess.getInstance().getJsonObject("JSON", null).has("CONFIG") &&
                    FlowProcess.getInstance().getJsonObject("JSON", null).getJSONObject("CONFIG").has("INSIDE") &&
                    FlowProcess.getInstance().getJsonObject("JSON", null).getJSONObject("CONFIG").getJSONObject("INSIDE").has("FIRST_WHITE") &&
                    FlowProcess.getInstance().getJsonObject("JSON", null).getJSONObject("CONFIG").getJSONObject("INSIDE").getString("FIRST_WHITE").equals("DISABLED");

            AppUtilities.logDebug(getLocalClassName(), "  JSON cargado. Limite Pagines: " + minPages + " - " + maxPages);

        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando informacion del album: " +
                    FlowProcess.getInstance().getString("DATA", "nulo"), ex);
            return false;
        }

        // Spreads are built here on the loading task, and the handler then shows them with
        // showPages.
        return buildPageList();
    }


    /** Delete a page from the album */
    private void deletePage()
    {
        // Removes the spread at the current position. Covers, back covers, locked sides and pages
        // without NUMBER_PAGE are refused silently: the list is rebuilt and the task reports
        // success, so the pager just comes back. Otherwise makeDeletePage produces the new album,
        // which is stored with CHANGES before the spreads are rebuilt.
        HandlerAsyncTask asyncTask = new HandlerAsyncTask(this, handler, 1) {
            protected Integer doInBackground(Object... params)
            {
                String album;
                PageItem menu;
                JSONObject json;
                int position, pageNum;
                boolean error;

                /* Get the album to change */
                try { album = FlowProcess.getInstance().getJsonObject("JSON", null).toString(); }
                catch(Exception ex) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo los datos del album.", ex);
                    return 0;
                }

                /* Remove the page */
                try {
                    /* Loading menu page */
                    position = (params[0] == null) ? 0 : (Integer) params[0];
                    // Position comes from the pageLabel tag, 0 when no page has been selected yet.
                    menu = pages.get(position);

                    /* Check if the page can be removed */
                    error = (
                            (menu.leftPage  != null && menu.leftPage.optInt("IS_COVER")  == 1) ||
                                    (menu.rightPage != null && menu.rightPage.optInt("IS_COVER") == 1)) ? true : false;

                    // optInt gives 0 for a missing IS_COVER, so only sides marked 1 or 2 count as
                    // covers.
                    if(!error)
                        error = ((menu.leftPage != null && menu.leftPage.optInt("IS_COVER") == 2) ||
                                (menu.rightPage != null && menu.rightPage.optInt("IS_COVER") == 2));

                    // Locked sides (EDITABLE 0) block removal; sides without EDITABLE do not.
                    if(!error)
                        error = ((menu.leftPage  != null && menu.leftPage.has("EDITABLE") && menu.leftPage.getInt("EDITABLE") == 0) ||
                                (menu.rightPage != null && menu.rightPage.has("EDITABLE") && menu.rightPage.getInt("EDITABLE") == 0));

                    // A page number is needed to address the delete.
                    if(!error)
                        error = ((menu.leftPage  != null && !menu.leftPage.has("NUMBER_PAGE")) ||
                                (menu.rightPage != null && !menu.rightPage.has("NUMBER_PAGE")));

                    // No change was made, so CHANGES and POSITION stay as they were.
                    if(error)
                        return ((buildPageList()) ? 1 : 0);

                    /* Unless the first inside page is blank, the page index is the page number minus one */
                    FlowProcess.getInstance().putExtra("POSITION", position);
                    pageNum = pages.get(position).leftPage.getInt("NUMBER_PAGE");
                    if(!firstPageBlank) pageNum--;
                    json = new JSONObject(new VIA_UtilsC().makeDeletePage(album, pageNum));
                    // An ERROR key in the answer fails the task and keeps the stored album as it
                    // was.
                    if(json.has("ERROR")) return 0;

                } catch(Exception ex) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error eliminando paginas.", ex);
                    return 0;
                }

                /* Update JSON */
                FlowProcess.getInstance().putExtra("JSON", json);
                FlowProcess.getInstance().putExtra("CHANGES", true);
                System.gc();
                return ((buildPageList()) ? 1 : 0);
            }

            protected void onPreExecute()
            {
                super.onPreExecute();

                /* Reset the visible views */
                progressBar.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.GONE);
                pager.setVisibility(View.GONE);
            }
        };
        asyncTask.execute(pageLabel.getTag());
    }

    /**
     * Page animation for the pager. The page entering from the left stays at full size. The page
     * on the right fades and shrinks while a negative translation holds it in place, so the next
     * page seems to come out from behind it.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer
    {
        private static final float MIN_SCALE = 0.75f;
        private static final float MIN_ALPHA = 0;


        @Override
        public void transformPage(View view, float position)
        {
            int pageWidth = view.getWidth();

            // Pages more than one width off screen are fully transparent.
            if(position < -1) { // [-Inf,-1)
                view.setAlpha(MIN_ALPHA);
            } else if(position <= 0) { // [-1,0]
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if(position <= 1) { // (0,1]
                // Alpha falls linearly and translation cancels the slide: at position 0.5 the page
                // is half transparent and moved back half a width.
                view.setAlpha(1 - position);
                view.setTranslationX(pageWidth * -position);

                // Local scale between MIN_SCALE and 1, separate from the activity field of the
                // same name; position 0.5 gives 0.75 + 0.25 * 0.5 = 0.875.
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Inf]
                view.setAlpha(MIN_ALPHA);
            }
        }
    }

    /** Build the visual data Pages of the album */
    private boolean buildPageList()
    {
        // Rebuilds the spread list from the album JSON in the flow and sets the add/remove flags
        // and the scale. Covers and back covers become their own spreads; in two-column mode they
        // are paired with size-only placeholders marked IS_COVER 1 or 2, the marks that
        // addExtraPage and deletePage test. Returns false on any error and leaves the list as far
        // as it got.
        if(pages == null) pages = new ArrayList<>();
        else pages.clear();

        try {
            /* Preparar datos paginas */
            JSONObject json = FlowProcess.getInstance().getJsonObject("JSON", null);
            // Product type 2 shows two pages side by side; every other type shows one.
            int numColumns = (json.getInt("TIPO_PRODUCTO") == 2) ? 2 : 1;
            int numFotos = json.getInt("INSIDE_PAGES");

            /* Set flags to add/remove page (checking pages limits) */
            canAddPage = (numFotos < maxPages);
            // INSIDE_PAGES is compared with the limits. With 20 pages, a minimum of 20 and a
            // maximum of 40, adding is allowed and removing is not.
            canRemovePage = (numFotos > minPages);

            /* Get size Workspace for calc the scale */
            View space = findViewById(R.id.workspace);
            try {
                // Polls once a second until the workspace has a width. This runs from the
                // doInBackground of the tasks and keeps waiting for as long as the layout has
                // none.
                while(space.getWidth() < 1)
                    Thread.sleep(1000);
            } catch(Exception ex) {
                AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error esperando visibilidad del Workspace.", ex);
            }
            // Each column gets an equal share of the workspace width.
            int workWidth = space.getWidth() / numColumns;
            int workHeight = space.getHeight();

            /* Determinar medida PAGINA */
            JSONObject firstPage = (json.has("COVER")) ?
                    json.getJSONArray("COVER").getJSONObject(0) : json.getJSONArray("INSIDE").getJSONObject(0);
            AppUtilities.logDebug(getLocalClassName(), "JSON a editar pageA: " + firstPage.toString());

            int pageWidth = firstPage.getInt("WIDTH");
            int pageHeight = firstPage.getInt("HEIGHT");

            /* Get scale for fit the page on the deviceView (only for reduce the page) */
            if(pageWidth > workWidth || pageHeight > workHeight) {
                float scaleW = ((float) workWidth / pageWidth);
                float scaleH = ((float) workHeight / pageHeight);
                // The smaller of the two ratios is used so that both sides fit. A 1000x1000 page
                // in a 500x800 column gives 0.5 and 0.8, so 0.5 is kept.
                scaleFactor = (scaleW > scaleH) ? scaleH : scaleW;

                AppUtilities.logDebug(getLocalClassName(), "Aplicar factor de conversion a las paginas de: " + this.scaleFactor);
            }
            AppUtilities.logDebug(getLocalClassName(), "Workspace: " + workWidth + "x" + workHeight + ", Page:" + pageWidth + "x" + pageHeight +
                    ", Page Fin.:" + (pageWidth * scaleFactor) + "x" + (pageHeight * scaleFactor));

            /* Build the list of pages */
            if(json.has("COVER")) {
                // In two-column mode the front cover sits on the right, with a blank of the same
                // size on its left.
                JSONObject pageA = null, pageB = null;
                if(numColumns > 1) {
                    pageA = new JSONObject();
                    pageA.put("IS_COVER", 1);
                    pageA.put("WIDTH", json.getJSONArray("COVER").getJSONObject(0).getInt("WIDTH"));
                    pageA.put("HEIGHT", json.getJSONArray("COVER").getJSONObject(0).getInt("HEIGHT"));
                    pageB = json.getJSONArray("COVER").getJSONObject( 0 );
                }
                else pageA = json.getJSONArray("COVER").getJSONObject( 0 );
                pages.add(new PageItem(getString(R.string.COVER), pageA, pageB, scaleFactor));
            }
            for(int i = 0; i < json.getJSONArray("INSIDE").length(); i++) {
                String title = "";
                JSONObject pageA = json.getJSONArray("INSIDE").getJSONObject( i );
                // EDITABLE is read with getInt, so an INSIDE page without it throws and the build
                // fails.
                if(json.getJSONArray("INSIDE").getJSONObject(i).getInt("EDITABLE") == 1) {
                    title = getString(R.string.PAGINA)+ " " + pageA.getString("NUMBER_PAGE");
                }
                JSONObject pageB = null;
                if(numColumns == 2) {
                    // Two-column mode takes the next page as the right side. With an odd number of
                    // INSIDE pages the last pair has no right page, getJSONObject throws and the
                    // build fails.
                    pageB = json.getJSONArray("INSIDE").getJSONObject(++i);
                    if(pageB.getInt("EDITABLE") == 1) {
                        // A dash joins the two page numbers only when the left one was written,
                        // giving for example Page 3-4 of 20; in one-column mode the title carries
                        // no total.
                        title += (title.length() > 0) ? "-" : "";
                        title += pageB.getString("NUMBER_PAGE") + " " + getString(R.string.OF) + " " + numFotos;
                    }
                }
                pages.add(new PageItem(title, pageA, pageB, scaleFactor));
            }
            if(json.has("BACKCOVER")) {
                // The back cover goes on the left, with a blank on its right in two-column mode.
                JSONObject pageA = json.getJSONArray("BACKCOVER").getJSONObject( 0 ), pageB = null;
                if(numColumns > 1) {
                    pageB = new JSONObject();
                    pageB.put("IS_COVER", 2);
                    pageB.put("WIDTH", json.getJSONArray("BACKCOVER").getJSONObject(0).getInt("WIDTH"));
                    pageB.put("HEIGHT", json.getJSONArray("BACKCOVER").getJSONObject(0).getInt("HEIGHT"));
                }
                pages.add(new PageItem(getString(R.string.BACK_COVER), pageA, pageB, scaleFactor));
            }

        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando lista de paginas.", ex);
            return false;
        }

        // Only now is the list complete; callers report true as 1 to the handler.
        return true;
    }


    /** Save the current composition session to persistent data */
    private int saveComposition()
    {
        /* If is generated INTERNAL composition set other NAME */
        CompositionManager manager = new CompositionManager();
        // An album passed inline gets a generated composition name stored in DATA, so the save
        // writes under a name and later saves reuse it.
        boolean newName = FlowProcess.getInstance().getString("DATA", "").startsWith("{");
        if(newName)
            FlowProcess.getInstance().putExtra("DATA", manager.generateCompositionName(AppConfig.getValue("PRODUCT"), AppConfig.getValue("ORIENTATION")));

        /* Get composition Json */
        JSONObject json = FlowProcess.getInstance().getJsonObject("JSON", null), jsonPreview;
        Bitmap bitmap = null;

        /* Generar imagen para la futura composicion */
        try {
            /* Get first page, to load the image of one */
            jsonPreview = (json.has("COVER")) ?
                    json.getJSONArray("COVER").getJSONObject(0) : json.getJSONArray("INSIDE").getJSONObject(0);

            /* Resize page, if is too bigger */
            int imgWidth = jsonPreview.getInt("WIDTH");
            int imgHeight = jsonPreview.getInt("HEIGHT");
            // The preview is scaled so that its larger side fits columnWidth. With a width of 300
            // and a 1200x900 page, the ratios are 0.25 and 0.333; 0.25 wins, giving 300x225. A
            // page already smaller than that is used at its own size.
            float f = this.columnWidth;

            float scaleF = f / imgWidth, scaleH = f / imgHeight;
            scaleF = (scaleF > scaleH) ? scaleH : scaleF;

            if(scaleF <= 1) {
                int newWidth = (int) (imgWidth * scaleF);
                int newHeight = (int) (imgHeight * scaleF);

                /* Create scaled page size */
                JSONObject pageSize = new JSONObject();
                pageSize.put("WIDTH",  newWidth);
                pageSize.put("HEIGHT", newHeight);

                /* Rescale the Page */
                jsonPreview = new JSONObject(new VIA_UtilsC().makeRescalePage(jsonPreview.toString(), pageSize.toString()));
                AppUtilities.logDebug(getLocalClassName(), "Preparando imagen pagina a: " + newWidth + "x" + newHeight + " (" + scaleF + ")");
            }

            // The preview is built from the first page only: the cover when there is one, else the
            // first inside page.
            pagePreview = new AlbumPageView(this, jsonPreview, false, false);

            Message msg = new Message();
            msg.what = 4;
            msg.arg1 = 1;

            // The view is added to the screen through the handler rather than here, because this
            // method runs inside the save tasks.
            handler.sendMessage(msg);

            /* Esperar a que se pinte la vista */
            int counter = 0;
            // Waits up to 100 checks of 100 ms for the view to get a size; after that the capture
            // goes ahead anyway.
            while(counter < 100 && (pagePreview.getWidth() <= 0 || pagePreview.getHeight() <= 0)) {
                try { Thread.sleep(100); } catch(Exception ex) {
                    AppUtilities.logError(getLocalClassName(), "Error esperando la preview de imagen.");
                }
                counter++;
            }
            if(counter == 100)
                AppUtilities.logDebug(getLocalClassName(), "  Imagen pagina: saltado proceso a la espera de mostrarse.");

            /* Generate the Composition IMG */
            bitmap = pagePreview.getDrawingCache();

            /* Verificar que se tiene informacion */
            if(bitmap == null)
                AppUtilities.logDebug(getLocalClassName(), "No se ha obtenido la imagen para la composicion.");

            else if(bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                AppUtilities.logDebug(getLocalClassName(), "La imagen obtenida para la composicion no es correcta (" +
                        bitmap.getWidth() + "x" + bitmap.getHeight() + ").");
                // A bitmap with no area is treated as absent, so the composition is saved without
                // an image.
                bitmap = null;
            }

        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo imagen de la primera pagina.", ex);
        }

        /* Preparar informacion del dispositivo que esta guardando la composicion */
        try {
            /* Asignar informacion del dispositivo actual */
            json.getJSONObject( "CONFIG" ).getJSONObject( "INFO_DEVICE" ).put( "ACTUAL", AppConfiguration.buildDeviceInfo() );
        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error mientras se asignaba la actual informacion de dispositivo (se prosigue).", ex);
        }

        /* Save composition */
        if(manager.saveComposition(
                FlowProcess.getInstance().getString("DATA", ""),
                json.toString(),
                bitmap,
                FlowProcess.getInstance().getInt("FROM", 0)))
        {
            /* Quitar el flag de guardar cambios */
            FlowProcess.getInstance().putExtra("CHANGES", false);
        }

        // Returns 1 when CHANGES is now false, which a failed save leaves true, so the handler
        // gets 0 and only shows its failure toast.
        return ((FlowProcess.getInstance().getBoolean("CHANGES", false)) ? 0 : 1);
    }


    /** Generate the images of the current pages (debugger mode) */
    private void exportImages()
    {
        // Debug export of the current spread. Each side is rendered through makePageComposer into
        // the debug folder, and the zip it returns is renamed to IMG_0.zip for the left side and
        // IMG_1.zip for the right. The toast reports the result, and debugProgress is shown while
        // it runs.
        AsyncTask<Integer, Object, String> task = new AsyncTask<Integer, Object, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                try {
                    // A null tag means no page has been selected yet, so the first spread is
                    // exported.
                    int pageNum = (params[0] != null) ? params[0] : 0;
                    CompositionManager manager = new CompositionManager();
                    PageItem page = HomeEditAlbum.this.pages.get(pageNum);

                    if(page.leftPage != null) {
                        // This activity is passed as the host of the page composer; the
                        // reserveSteps and advanceProgress overrides here update debugProgress.
                        File zip = manager.makePageComposer(HomeEditAlbum.this, new File(AppConfiguration.debugPath), page.leftPage);
                        if(zip == null)
                            return "ERROR generando imagen 0.";

                        /* Hacer el rename de lo capturado a IMG_X.zip */
                        if(!zip.renameTo(new File(zip.getParentFile().getAbsolutePath() + File.separator + "IMG_" + 0 + ".zip")))
                            AppUtilities.logDebug(getLocalClassName(), "No se ha podido hacer rename [" + zip.getAbsolutePath() + "] ==> [IMG_" + 0 + ".zip]");
                    }
                    if(page.rightPage != null) {
                        File zip = manager.makePageComposer(HomeEditAlbum.this, new File(AppConfiguration.debugPath), page.rightPage);
                        if(zip == null)
                            return "ERROR generando imagen 1.";

                        /* Hacer el rename de lo capturado a IMG_X.zip */
                        if(!zip.renameTo(new File(zip.getParentFile().getAbsolutePath() + File.separator + "IMG_" + 1 + ".zip")))
                            AppUtilities.logDebug(getLocalClassName(), "No se ha podido hacer rename [" + zip.getAbsolutePath() + "] ==> [IMG_" + 1 + ".zip]");
                    }

                } catch(Exception ex) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error construyendo imagen.", ex);
                    return "ERROR durante el proceso de generacion de imagenes.";
                }

                return "Imagenes generadas.";
            }

            @Override
            protected void onPreExecute() {
                HomeEditAlbum.this.debugProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String status) {
                Toast.makeText(HomeEditAlbum.this, status, Toast.LENGTH_SHORT).show();
                HomeEditAlbum.this.debugProgress.setVisibility(View.GONE);
            }
        };
        task.execute((Integer) pageLabel.getTag());
    }


    @Override
    public Context getContext()
    {
        return this;
    }


    /**
     * Resets debugProgress to 0 with the given number of steps as its maximum.
     */
    @Override
    public void reserveSteps(int steps) {
        debugProgress.setProgress(0);
        debugProgress.setMax(steps);
    }


    /**
     * Moves debugProgress on by one step.
     */
    @Override
    public void advanceProgress() {
        debugProgress.setProgress(debugProgress.getProgress() + 1);
    }


    /**
     * Popup shown after a save. After back navigation (acceptOnly) it offers only ACCEPT, which
     * leaves the screen; otherwise it offers to keep editing and a way on, the shopping cart when
     * FROM is 1 and the library in every other case.
     */
    public void showNavigationPopup()
    {
        ArrayList<DialogHelper.PopupItem> items = new ArrayList<>();

        /* Add actions */
        if(acceptOnly) items.add(new DialogHelper.PopupItem("ACCEPT", R.drawable.ic_accept, R.string.CONTINUAR));
        else {
            items.add(new DialogHelper.PopupItem("CONTINUE", R.drawable.ic_editar, R.string.CONTINUAR_EDICION));
            items.add(FlowProcess.getInstance().getInt("FROM", 0) != 1 ?
                    new DialogHelper.PopupItem("LIBRARY", R.drawable.ic_save, R.string.TAKE_ME_THERE) :
                    new DialogHelper.PopupItem("SHOPPING", R.drawable.ic_comprar, R.string.GO_TO_SHOPPING_CART));
        }
        
        /* Show popup */
        if(popup != null) popup.dismiss();
        // The pager is the popup's anchor, so nothing is shown before it exists.
        if(pager != null) popup = DialogHelper.showPopup(pager, 0, R.string.SAVED_LLIBRERIA, null, items, false, this);
    }


    /**
     * Popup shown on back navigation while CHANGES is set; its CANCEL leaves without saving, and
     * SAVE goes through saveAlbum.
     */
    public void showSavePopup()
    {
        ArrayList<DialogHelper.PopupItem> items = new ArrayList<>();

        /* Add actions */
        items.add(new DialogHelper.PopupItem("CANCEL", R.drawable.ic_cancel, R.string.CANCELAR));
        items.add(new DialogHelper.PopupItem("SAVE", R.drawable.ic_accept, R.string.EDIT_SAVE));

        /* Show popup */
        if(popup != null) popup.dismiss();
        if(pager != null) popup = DialogHelper.showPopup(pager, 0, R.string.CHANGES_MADE, null, items, false, this);
    }


    /**
     * Tag 2 comes from the remove confirmation in onClick; tag 1 comes from the limit notices and
     * does nothing.
     */
    @Override
    public void onPositiveClick(Object tag)
    {
        /* Delete the page */
        if((Integer) tag == 2)
            deletePage();
    }


    @Override
    public void onNegativeClick(Object tag)
    {
        /* Annulated this action */
    }


    @Override
    public void onCancel()
    {
        /* Annulated this action */
    }


    /**
     * Handles the items of both popups. LIBRARY opens the library on the tab for this product type
     * and clears the back stack; SHOPPING, ACCEPT and CANCEL pop this screen; SAVE starts a save;
     * CONTINUE matches no branch and only closes the popup.
     */
    @Override
    public void onItemClick(Object tag)
    {
        // The LIBRARY path reads TIPO_PRODUCTO from the album, and a failure there is only logged.
        if(tag.toString().equals("LIBRARY")) {
            try {
                FlowProcess.FlowParams params = new FlowProcess.FlowParams(Library.class.getName());
                params.putExtra("PRODUCT_TAB", FlowProcess.getInstance().getJsonObject("JSON", null).getInt("TIPO_PRODUCTO"));
                params.setClearStack(true);
                FlowProcess.getInstance().startScreenFromParams(this, params);
            } catch(Exception ex) {
                AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error generando informacion para ir a la libreria.", ex);
            }
        }
        else if(tag.toString().equals("SHOPPING") || tag.toString().equals("ACCEPT") || tag.toString().equals("CANCEL"))
            FlowProcess.getInstance().pop(this);

        else if(tag.toString().equals("SAVE"))
            saveAlbum();

        /* Close popup */
        popup.dismiss();
    }


    private void saveAlbum()
    {
        // Code 2 sends the result to the handler, which on success hides the progress frame and
        // shows the navigation popup.
        HandlerAsyncTask task = new HandlerAsyncTask(getApplicationContext(), handler, 2) {
            protected Integer doInBackground(Object... params)
            {
                /* Save composition */
                return HomeEditAlbum.this.saveComposition();
            }

            protected void onPreExecute()
            {
                super.onPreExecute();

                /* Show progress bar */
                HomeEditAlbum.this.saveLabel.setText(R.string.SAVE_COMPOSITION);
                HomeEditAlbum.this.progressFrame.setVisibility(View.VISIBLE);
            }
        };
        task.execute();
    }


    /**
     * Taps on a page side open its editor. Taps on the toolbar buttons either act at once or set
     * up a dialog whose positive and negative tags come back through onPositiveClick and
     * onNegativeClick.
     */
    @Override
    public void onClick(View selected)
    {
        // Page views carry the char tag set in createPageFragment, so the cast to char holds only
        // for those views.
        if(selected instanceof AlbumPageView) {
            openPageEditor((char) selected.getTag());
            return;
        }

        int titleRes = 0, messageRes = 0,
                positiveRes = 0, negativeRes = 0;
        Integer positiveTag = null, negativeTag = null;

        switch(selected.getId()) {
            case R.id.action_first:
                pager.setCurrentItem(0);
                return;

            case R.id.action_last:
                pager.setCurrentItem(pages.size() - 1);
                return;

            case R.id.action_add:
                // At the page limit a notice is shown instead of adding.
                if(canAddPage) {
                    addExtraPage();
                    return;
                }
                titleRes = R.string.AVIS_TITOL_MINMAX_PAGES;
                messageRes  = R.string.AVIS_MAX_PAGES;
                positiveRes = R.string.EDICIO_OK;
                positiveTag = 1;
                break;

            // Removal asks for confirmation first; the deletion itself starts from onPositiveClick
            // with tag 2.
            case R.id.action_remove:
                if(canRemovePage) {
                    titleRes = R.string.REMOVE_PAGE;
                    messageRes = R.string.DIALOG_REMOVEPAGE;
                    positiveRes = R.string.REMOVE_PAGE;
                    negativeRes = R.string.CANCELAR;
                    positiveTag = 2;
                    negativeTag = 1;
                } else {
                    titleRes = R.string.AVIS_TITOL_MINMAX_PAGES;
                    messageRes = R.string.AVIS_MIN_PAGES;
                    positiveRes = R.string.EDICIO_OK;
                    positiveTag = 1;
                }
                break;

            case R.id.action_save:
                // A save from the button leads to the full popup, unlike a save started by back
                // navigation.
                acceptOnly = false;
                saveAlbum();
                return;

            case R.id.action_buy:
                // Saves only when there are unsaved changes, then opens the cart through handler
                // code 3; with nothing to save the task returns 1 at once.
                HandlerAsyncTask task = new HandlerAsyncTask(this, handler, 3) {
                    protected Integer doInBackground(Object... params) {
                        /* Save composition if there are changes */
                        return (FlowProcess.getInstance().getBoolean("CHANGES", false)) ? HomeEditAlbum.this.saveComposition() : 1;
                    }

                    protected void onPreExecute() {
                        super.onPreExecute();

                        /* Show progress bar */
                        HomeEditAlbum.this.saveLabel.setText(R.string.SAVE_COMPOSITION);
                        HomeEditAlbum.this.progressFrame.setVisibility(View.VISIBLE);
                    }
                };
                task.execute();
                return;

            default:
                return;
        }

        /* Show Message */
        DialogHelper.showMessageDialog(titleRes, messageRes, positiveRes, negativeRes, positiveTag, negativeTag, this);
    }


    /**
     * Checks that DATA came with the flow, wires the buttons, attaches the handler and starts
     * loading the album. The spreads appear later, when the load task reports code 1 to the
     * handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_edit_album);

        /* Check input data */
        String data = FlowProcess.getInstance().getString("DATA", null);
        // Without DATA there is no album to open, so the screen is popped at once.
        if(data == null || data.length() == 0) {
            AppUtilities.logError(getLocalClassName(), "Error recibiendo DATA (NULL)");
            FlowProcess.getInstance().pop(this);
            return;
        }

        /* Check context and get the column size for the preview image */
        if(getApplicationContext() == null)
            AppUtilities.logError(getLocalClassName(), "Error obteniendo context.");
        // Read even when the context check above fails; the check only logs.
        columnWidth = getResources().getDimensionPixelSize(R.dimen.library_size_column);

        /* Get view elements */
        navigatorLayout = findViewById(R.id.layoutNavigator);
        actionPagesLayout = findViewById(R.id.layoutActionPages);
        ImageButton firstButton = findViewById(R.id.action_first);
        ImageButton lastButton = findViewById(R.id.action_last);
        ImageButton addButton = findViewById(R.id.action_add);
        ImageButton saveButton = findViewById(R.id.action_save);
        ImageButton buyButton = findViewById(R.id.action_buy);
        progressFrame = findViewById(R.id.progress_bar_frame);
        progressBar = findViewById(R.id.progressBar);
        pageLabel = findViewById(R.id.textItem);
        saveLabel = findViewById(R.id.textView);
        removeButton = findViewById(R.id.action_remove);
        coverHint = findViewById(R.id.imageView);
        debugProgress = findViewById(R.id.progressDebug);

        /* Configure buttons for pages-management */
        firstButton.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // When FROM is 1 the buy button is hidden, matching the popup, which then offers the
        // shopping cart.
        if(FlowProcess.getInstance().getInt("FROM", 0) != 1) buyButton.setOnClickListener(this);
        else buyButton.setVisibility(View.GONE);
        removeButton.setOnClickListener(this);
        // The remove button stays hidden until onPageSelected shows it for a removable spread.
        removeButton.setVisibility(View.GONE);

        /* Asign callback */
        handler.attach(this);

        /* Encargar un WORK, parseo del JSON AlbumData */
        HandlerAsyncTask asyncTask = new HandlerAsyncTask(getApplicationContext(), handler, 1) {
            // Runs loadAlbumData, which ends in buildPageList, so the workspace wait there does
            // not hold up onCreate.
            protected Integer doInBackground(Object... params)  {
                return ((HomeEditAlbum.this.loadAlbumData()) ? 1 : 0);
            }
        };
        asyncTask.execute();
        // Any sign-in flag from before is cleared for the new screen.
        signingIn = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /* Inflate the menu; this adds items to the action bar if it is present. */
        getMenuInflater().inflate(R.menu.home_edit_album, menu);

        /* In debugMode, show generate capture button */
        if(AppConfiguration.isDebuggable)
            menu.findItem(R.id.action_save).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // The menu item shares its id with the toolbar save button, but it arrives here and
            // exports page images; the button goes through onClick and saves.
            case R.id.action_save:
                exportImages();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 9001 is the request code used by requestGoogleSignIn. Only a successful result with data
        // stores the account and fetches a token; a failed sign-in is logged and reported.
        if(resultCode == RESULT_OK && data != null && requestCode == 9001) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                        .getResult(ApiException.class);
                GooglePhotosAuth.account = account;
                GooglePhotosAuth.fetchTokenFromAuthCode(null, account, this, 0);
            } catch(ApiException e) {
                AppUtilities.logDebug(getLocalClassName(), "signInResult:failed code=" + e.getStatusCode());
                ReportManager.getInstance().sendReport("PRC_google_photos", 'C',
                        getLocalClassName() + ".onActivityResult",
                        "signInResult:failed code=" + e.getMessage());
            }
        }
        // Whatever the result, the sign-in flag is cleared and this screen is popped from the
        // flow.
        signingIn = false;
        FlowProcess.getInstance().pop(this);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Not used
    }


    /**
     * Keeps the label, its position tag and the remove button in step with the spread on screen.
     * The tag is the position that add, delete, export and the page editor act on.
     */
    @Override
    public void onPageSelected(int position)
    {
        /* Asignar titulo, donde el articulo esta centrado */
        if(coverHint.getVisibility() == View.VISIBLE)
            coverHint.setVisibility(View.GONE);

        pageLabel.setText(pages.get(position).title);
        pageLabel.setTag(position);

        try {
            PageItem pageData = pages.get(position);
            boolean ok = (pageData.leftPage != null && pageData.leftPage.has("EDITABLE") && pageData.leftPage.getInt("EDITABLE") == 0) ||
                         (pageData.rightPage != null && pageData.rightPage.has("EDITABLE") && pageData.rightPage.getInt("EDITABLE") == 0);
            // Remove is hidden on the first and last spread, for product type 3, and on spreads
            // with a locked side.
            ok = (position == 0 || position == pages.size() - 1 ||
                        FlowProcess.getInstance().getJsonObject("JSON", null).getInt("TIPO_PRODUCTO") == 3 ||
                        ok) ? true : false;
            removeButton.setVisibility((ok) ? View.GONE : View.VISIBLE);

        } catch(Exception ex) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Obteniendo informacion del album, para comprobar boton eliminar.", ex);
        }
    }


    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Not used
    }


    /**
     * Opens EditAlbumPage for one side of the current spread. It passes the unscaled page JSON as
     * text and stores POSITION so showPages returns to this spread. Sides without FOTOS are
     * ignored.
     */
    private void openPageEditor(char side)
    {
        int position = (pageLabel.getTag() != null) ? (int) pageLabel.getTag() : 0;
        PageItem pageData = pages.get(position);

        JSONObject page = (side == 'A') ? pageData.getLeft() : pageData.getRight();
        if(page == null || !page.has("FOTOS")) return;
        FlowProcess.getInstance().putExtra("POSITION", position);
        FlowProcess.FlowParams params = new FlowProcess.FlowParams(EditAlbumPage.class.getName());
        params.putExtra("EDIT_ALBUM_PAGE_DATA", page.toString());
        FlowProcess.getInstance().startScreenFromParams(this, params);
    }

    /**
     * Sets signingIn before starting the sign-in intent, so createPageFragment will not ask again
     * while it is open; onActivityResult clears it.
     */
    public void requestGoogleSignIn(){
        signingIn = true;
        startActivityForResult(GooglePhotosAuth.signInClient.getSignInIntent(), 9001);
    }

    /**
     * Marks acceptOnly so that, after a save from the popup, the next popup offers only ACCEPT and
     * the screen can close. With no unsaved changes the screen is popped at once.
     */
    @Override
    public void onBackPressed()
    {
        acceptOnly = true;
        /* Open PopUp to save/skip changes */
        if(FlowProcess.getInstance().getBoolean("CHANGES", false))
            showSavePopup();

        else FlowProcess.getInstance().pop(this);
    }
}
