package com.elneren.activities.autofill;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneren.editor.AppConfig;
import com.elneren.editor.CartItemBase;
import com.elneren.editor.SelectedImage;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Chooses among the photos picked the one of the cover and the one of the back cover, as far as
 * their layouts take one (Extra_MinMax {COVER, BACKCOVER}); then on as HomeTheme's later rules say.
 */
public class HomeCoverImages extends Activity {
    private final ArrayList<String> steps = new ArrayList<>();
    private final ArrayList<SelectedImage> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autofill_home_cover_images);
        JSONObject minMax = FlowProcess.getInstance().getJsonObject("Extra_MinMax", new JSONObject());
        for (String section : new String[]{"COVER", "BACKCOVER"}) {
            AppConfig.setValue("IMAGE_" + section, null);
            if (minMax.optJSONObject(section) != null && minMax.optJSONObject(section).optInt("MAX") > 0) steps.add(section);
        }
        try {
            JSONArray picked = new JSONArray(AppConfig.getValue("IMAGES"));
            for (int i = 0; i < picked.length(); i++) images.add(new SelectedImage(picked.getJSONObject(i)));
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error leyendo las fotos elegidas", e);
        }
        final int size = getResources().getDimensionPixelSize(R.dimen.gallery_android_image_width);
        GridView grid = findViewById(R.id.gridView);
        grid.setAdapter(new ArrayAdapter<SelectedImage>(this, 0, images) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                final ImageView image = view == null ? new ImageView(getContext()) : (ImageView) view;
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                image.setImageResource(R.drawable.image_item_loading);
                new AsyncTask<SelectedImage, Object, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(SelectedImage... photo) {
                        return BitmapUtils.loadBitmap(getContentResolver(), photo[0], size, size, true, true);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if (bitmap != null) image.setImageBitmap(bitmap);
                    }
                }.execute(getItem(position));
                return image;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> onImageChosen(images.get(position)));
        showStep();
    }

    private void showStep() {
        if (steps.isEmpty()) {
            continueFlow(this);
            return;
        }
        ((TextView) findViewById(R.id.textTitle)).setText(steps.get(0).equals("COVER") ? R.string.CHOOSE_COVER : R.string.CHOOSE_BACK_COVER);
    }

    private void onImageChosen(SelectedImage image) {
        AppConfig.setValue("IMAGE_" + steps.remove(0), image.toJson().toString());
        showStep();
    }

    /**
     * HomeTheme's rules after the covers: a calendar's first month, then the photos per page
     * unless the theme is fixed, then the composition.
     */
    static void continueFlow(Activity from) {
        FlowProcess.FlowParams flow;
        String insideLimits = null;
        try {
            String inside = AppConfig.getValue("LAYOUT_INSIDE");
            if (inside != null && !inside.startsWith("[")) {
                JSONObject definition = new AppUtilities().parseJsonStream(from.getAssets().open(
                        AppConfiguration.systemPath + "layoutDefinitions.json")).getJSONObject(inside);
                if (definition.optInt("MAX") != 0) insideLimits = definition.toString();
            }
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable("HomeCoverImages", "Error leyendo layoutDefinitions.json", e);
        }
        String type = new CartItemBase(parse(AppConfig.getValue("OBJECT_STYLE"))).getType();
        if ("3".equals(AppConfig.getValue("PRODUCT")) && !(from instanceof HomeDate)) {
            flow = new FlowProcess.FlowParams(HomeDate.class.getName());
        } else if (!type.equals("THEMATIC_FIXED") && insideLimits != null) {
            flow = new FlowProcess.FlowParams(HomePhotosPerPage.class.getName());
            flow.putExtra("Extra_MinMax", insideLimits);
        } else {
            flow = new FlowProcess.FlowParams(HomeProcessing.class.getName());
            flow.setPopIgnore(true);
        }
        FlowProcess.getInstance().startScreenFromParams(from, flow);
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
