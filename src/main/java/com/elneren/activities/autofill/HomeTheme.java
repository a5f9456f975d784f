/*
 * Lets the user pick a theme group and then a style within it, and from the chosen style's layouts
 * decides which setup screen comes next. A background task reads textures.json into groups ordered
 * by getOrder and hands them to the groups fragment. A tap on a group either leads straight to the
 * style step, when the group holds one item, or shows the styles fragment, which reports its
 * choice through onStyleSelected. In single-pane layouts, step tracks which fragment is shown (1
 * for groups, 2 for styles) and drives Back. In two-pane layouts both fragments are visible at
 * once and step stays 0.
 */
package com.elneren.activities.autofill;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.elneren.editor.AppConfig;
import com.elneren.editor.CartItemBase;
import com.elneren.editor.SortedCartGroup;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Actividad para seleccionar el estilo o tematica para el producto.
 * Previo a la seleccion, las tematicas se clasifican en grupos.
 */
public class HomeTheme extends FragmentActivity
        implements HomeThemeGroupsFragment.ThemeGroupsListener,
                   HomeThemeStylesFragment.StyleSelectionListener
{
    /**
     * Created and given its adapter in onCreate, before any fragment transaction, because the
     * background load and onGroupSelected both use it.
     */
    private HomeThemeGroupsFragment groupsFragment;
    /**
     * Created lazily in single-pane mode, on the first group selection, and created upfront in
     * two-pane mode.
     */
    private HomeThemeStylesFragment stylesFragment;
    /**
     * Filled by the background task in onCreate and read back in its onPostExecute, after the task
     * has finished.
     */
    private ArrayList<SortedCartGroup> themes;
    private SortedCartGroup selectedTheme;
    /**
     * 0 means the two-pane layout, 1 the groups page and 2 the styles page of the single-pane
     * layout.
     */
    private int step = 0;

    @Override
    public Context getHostContext()
    {
        // Application context, used by both fragments for resources and by the groups adapter.
        return getApplicationContext();
    }

    @Override
    public void onGroupSelected(int index)
    {
        // The index is a position in the groups adapter, which holds the same sorted list as
        // themes.
        selectedTheme = groupsFragment.getGroup(index);
        AppConfig.setValue("THEME", selectedTheme.getName());

        // A group with one style needs no style page. Its only item is chosen at once and the flow
        // moves on.
        if(selectedTheme.items.size() == 1)
        {
            onStyleSelected(selectedTheme.items.get(0));
            return;
        }

        // On the single-pane groups page a new styles fragment replaces the groups one, and it
        // receives the position through the POSITION argument. On the two-pane layout, or when the
        // styles page is already shown, the existing fragment is refreshed in place.
        if(step == 1)
        {
            stylesFragment = new HomeThemeStylesFragment();
            stylesFragment.setHost(this);
            Bundle args = new Bundle();
            args.putInt("POSITION", index);
            stylesFragment.setArguments(args);
            showStep(2);
        }
        else
        {
            stylesFragment.showStyles(selectedTheme);
        }

        FlowProcess.getInstance().saveFlow();
    }

    @Override
    public void onStyleSelected(CartItemBase item)
    {
        AppConfig.setValue("STYLE", item.getName());
        AppConfig.setValue("OBJECT_STYLE", item.getObjectStyle());
        // The style values are saved before the next screen starts, so they persist even if the
        // flow continues elsewhere.
        AppConfig.save(getApplicationContext());

        startNextScreen(item);
    }

    @Override
    public void refreshStyles()
    {
        stylesFragment.showStyles(selectedTheme);
    }

    private void startNextScreen(CartItemBase item)
    {
        // Without assets the layout definitions cannot be read, so the call stays on this screen.
        if(getApplicationContext() == null || getApplicationContext().getAssets() == null)
        {
            AppUtilities.logError(getLocalClassName(), "Error obteniendo datos contexto.");
            return;
        }

        JSONObject[] layouts;

        try {
            JSONObject layoutDefs =
                    new AppUtilities()
                            .parseJsonStream(getApplicationContext().getAssets().open(
                                    AppConfiguration.systemPath
                                            + "layoutDefinitions.json"));

            String[] layoutNames = new String[] {
                "LAYOUT_COVER",
                "LAYOUT_INSIDE",
                "LAYOUT_BACKCOVER"
            };

            layouts = new JSONObject[layoutNames.length];

            // Each role (cover, inside, back cover) uses the layout name stored in AppConfig, or
            // null when none is set. A name missing from layoutDefinitions.json throws and ends
            // the method through the catch below.
            for(int i = 0; i < layoutNames.length; i++)
            {
                layouts[i] =
                        AppConfig.getValue(layoutNames[i]) == null ? null :
                          layoutDefs.getJSONObject(AppConfig.getValue(layoutNames[i]));
            }
        }
        catch(Exception e)
        {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo los datos del estilo.", e);
            return;
        }

        int coverCount;
        int insideCount;
        int backcoverCount;

        try {
            // MAX is how many images a layout takes. A missing layout or key counts as 0.
            coverCount = (layouts[0] != null && layouts[0].has("MAX")) ? layouts[0].getInt("MAX") : 0;
            insideCount = (layouts[1] != null && layouts[1].has("MAX")) ? layouts[1].getInt("MAX") : 0;
            backcoverCount = (layouts[2] != null && layouts[2].has("MAX")) ? layouts[2].getInt("MAX") : 0;
        }
        catch(Exception e)
        {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error comprobando numero de imagenes para portada y contraportada.", e);
            return;
        }

        FlowProcess.FlowParams flow;

        // Routing order: cover or back-cover images come first for any product, then product "3"
        // goes to the date screen, then styles other than THEMATIC_FIXED with inside images go to
        // photos per page, and all others go straight to processing. Example: a cover with MAX 1
        // sends the flow to HomeCoverImages even for product 3.
        if(coverCount > 0 || backcoverCount > 0)
        {
            JSONObject layoutData = new JSONObject();

            try {
                layoutData.put("COVER", layouts[0]);
                layoutData.put("BACKCOVER", layouts[2]);
            }
            catch(Exception e)
            {
                AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error preparando informacio para las imagesnes de Cover/Backcover", e);
                return;
            }

            flow = new FlowProcess.FlowParams(HomeCoverImages.class.getName());
            flow.putExtra("Extra_MinMax", layoutData);
        }
        else
        if(AppConfig.getValue("PRODUCT").equals("3"))
        {
            flow = new FlowProcess.FlowParams(HomeDate.class.getName());
        }
        else
        if(!item.getType().equals("THEMATIC_FIXED") && insideCount != 0)
        {
            flow = new FlowProcess.FlowParams(HomePhotosPerPage.class.getName());
            // Only reached when insideCount is not 0, which means layouts[1] is not null.
            flow.putExtra("Extra_MinMax", layouts[1].toString());
        }
        else
        {
            flow = new FlowProcess.FlowParams(HomeProcessing.class.getName());
            // The processing screen is marked to be ignored when the flow later pops back.
            flow.setPopIgnore(true);
        }

        FlowProcess.getInstance().startScreenFromParams(this, flow);
    }

    private void showStep(int step)
    {
        FragmentTransaction
            ft = getSupportFragmentManager().beginTransaction();

        // In single-pane mode the one container alternates between the two fragments.
        ft.replace(R.id.autofill_home_theme_container, step == 1 ? groupsFragment : stylesFragment);
        ft.commit();
        this.step = step;
    }

    @Override
    public void onBackPressed()
    {
        // The theme and style choices are cleared whenever the user goes back, whether to the
        // groups page or out of this screen.
        AppConfig.setValue("THEME", null);
        AppConfig.setValue("STYLE", null);
        AppConfig.setValue("OBJECT_STYLE", null);

        // On the two-pane layout or the groups page, Back leaves the screen. On the styles page it
        // returns to the groups.
        if(step == 0 || step == 1)
        {
            FlowProcess.getInstance().pop(this);
            return;
        }

        showStep(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autofill_home_theme);

        if(getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        groupsFragment = new HomeThemeGroupsFragment();
        groupsFragment.initAdapter(this);

        // The single-pane layout holds one shared container. The two-pane layout has separate
        // containers for groups and styles.
        if (findViewById(R.id.autofill_home_theme_container) != null)
        {
            showStep(1);
        }
        else
        {
            stylesFragment = new HomeThemeStylesFragment();
            stylesFragment.setHost(this);

            FragmentTransaction
                    ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.autofill_home_theme_groups, groupsFragment);
            ft.commit();

            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.autofill_home_theme_styles, stylesFragment);
            ft.commit();
        }

        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                themes = new ArrayList<SortedCartGroup>();
                HashMap<String, ArrayList<CartItemBase>> styles = new HashMap<String, ArrayList<CartItemBase>>();

                if(getApplicationContext() == null)
                {
                    AppUtilities.logError(getLocalClassName(), "Error cargando fichero de texturas. getApplicationContext() es null.");
                    return false;
                }
                else
                if(getApplicationContext().getAssets() == null)
                {
                    AppUtilities.logError(getLocalClassName(), "Error cargando fichero de texturas. getAssets() es null.");
                    return false;
                }

                try {
                    JSONObject root =
                            new AppUtilities()
                                    .parseJsonStream(getApplicationContext().getAssets().open(
                                            AppConfiguration.systemPath
                                                    + "textures.json"));

                    JSONArray listOfItems = root.names();

                    int len = listOfItems.length();

                    // Each entry of textures.json is either a theme, marked by who_is_your_daddy
                    // "[NONE]", or a style whose who_is_your_daddy names its parent theme. A theme
                    // is also filed as a style under its own name, so every theme has at least
                    // that entry in styles.
                    for (int i = len - 1; i >= 0; i--) {
                        JSONObject item = root.getJSONObject(listOfItems.getString(i));

                        String itemGroup = item.getString("who_is_your_daddy");
                        String itemName = listOfItems.getString(i);

                        // The entry's JSON key is copied into the object as NAME before the group
                        // and item wrappers are built from it.
                        item.put("NAME", itemName);
                        if(itemGroup.equals("[NONE]")) {
                            itemGroup = itemName;
                            themes.add(new SortedCartGroup(item));
                        }
                        if (styles.get(itemGroup) == null)
                            styles.put(itemGroup, new ArrayList<CartItemBase>());
                        styles.get(itemGroup).add(new CartItemBase(item));

                    }

                    Collections.sort(themes, new Comparator<SortedCartGroup>() {
                        @Override
                        public int compare(SortedCartGroup g1, SortedCartGroup g2){
                            // Sorts themes by getOrder in ascending order. Equal orders compare as
                            // 0.
                            return g1.getOrder() == g2.getOrder() ? 0 : (g1.getOrder() > g2.getOrder() ? 1 : -1);
                    }
                    });

                    for (SortedCartGroup theme : themes) {
                        // Styles are attached only after every entry has been read, because a
                        // style may come before its parent in the key order.
                        theme.addItems(styles.get(theme.getName()));
                    }
                }
                catch(Exception e)
                {
                    AppUtilities.logErrorWithThrowable(
                            getLocalClassName(),
                            "Error cargando fichero de texturas.",
                            e);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // onPostExecute runs on the main thread, so the groups fragment can be updated
                // from here.
                if(result) {
                    groupsFragment.showGroups(themes);
                    // Intentar seleccionar el un estilo previo
                    String previousStyle = AppConfig.getValue("THEME");

                    if (previousStyle != null && previousStyle.length() > 0) {
                        try {
                            int selected = -1;

                            // Searches from the end and stops at the first match, so the last
                            // theme with that name is chosen.
                            for(int i = themes.size() - 1 ; i >= 0 && selected < 0; i--) {
                                if (themes.get(i).getName().equals(previousStyle))
                                    selected = i;
                            }

                            if (selected >= 0) {
                                // The stored theme is reopened only when it has more than one
                                // style. Reopening a single-style theme would pick its style at
                                // once and leave this screen.
                                if (themes.get(selected).items.size() > 1) {
                                    onGroupSelected(selected);
                                }
                            }
                        }
                        catch (Exception e) {
                            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error seleccionando thematica previa.", e);
                        }
                    }
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like Back and reports the item as handled. Other items go to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
