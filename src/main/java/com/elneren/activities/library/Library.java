/*
 * Lists the saved compositions of each product type as a row of tabs above a grid of thumbnails,
 * with a popup menu to edit, buy, duplicate or delete one. onCreate builds a tab for each type
 * that has a matching string resource, then loadLists reads the compositions of each enabled type
 * in the background and counts the non-empty lists. layoutTabs shows only the tabs with items,
 * shrinks their shared font to fit, and selects the remembered tab. selectTab then runs loadItems,
 * which copies that tab's list into the grid adapter. Menu choices come back through onItemClick,
 * and a successful duplicate or delete reloads every list.
 */
package com.elneren.activities.library;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elneren.database.DatabaseManager;
import com.elneren.activities.manager_products.TextSelector;
import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.activities.shopping_cart.ShoppingCartChooseProduct;
import com.elneren.cart2.GeneralInfoTable;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.BitmapUtils;
import com.elneren.utilidades.CompositionManager;
import com.elneren.utilidades.DialogHelper;
import com.elneren.utilidades.DialogHelper.DialogCallback;
import com.elneren.utilidades.DialogHelper.PopupCallback;
import com.elneren.utilidades.DialogHelper.PopupItem;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.AppUtilities;
import com.viaindice_chrismas.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Library extends Activity implements PopupCallback, DialogCallback {
	/**
	 * Static, so the chosen tab outlives this activity while the process lives and is reused by
	 * the next instance; onCreate overrides it with the flow's "PRODUCT_TAB" value when that is
	 * zero or more.
	 */
	private static int selectedTabIndex = 0;

	private LinearLayout tabContainer;
	private RelativeLayout progressFrame;

	private ArrayList<String> items;
	private ArrayAdapter<String> adapter;
	private GridView gridView;
	private TextView[] tabs;
	/**
	 * In both arrays, index 0 is the background color and index 1 the text color; onCreate fills
	 * them.
	 */
	private int[] tabColors;
	private int[] selectedTabColors;

	private PopupWindow popup;
	private View.OnClickListener tabClickListener;

	private int columnSize;

	private String selectedItem;

	/**
	 * One array per product type, indexed like tabs; loadLists leaves an entry empty when the type
	 * is disabled, has no tab, or has no compositions.
	 */
	private String[][] lists;
	private int tabCount = AppConfiguration.productTypes.length;
	/**
	 * layoutTabs divides the screen width by this count, so it must be positive before layoutTabs
	 * runs; onPostExecute in loadLists checks this.
	 */
	private int nonEmptyCount = 0;

	private Typeface typeface = Typeface.DEFAULT_BOLD;

	/**
	 * The tag holds the type index, which selectTab and layoutTabs read back; every tab starts in
	 * the unselected colors.
	 */
	private TextView createTab(int titleId, int tabIndex) {
		TextView textView = new TextView(this);
		textView.setTypeface(typeface);
		textView.setText(titleId);
		textView.setTag(tabIndex);
		textView.setBackgroundColor(tabColors[0]);
		textView.setTextColor(tabColors[1]);
		textView.setOnClickListener(tabClickListener);
		return textView;

	}

	/**
	 * The first pass finds the smallest font size, starting at 17, at which every shown title fits
	 * its share of the width in dp. For example, 1080 px over 3 tabs at 480 dpi gives 1080/3 =
	 * 360, divided by 3.0 = 120, minus 10 = 110. The second pass applies that size and adds the
	 * shown tabs.
	 */
	private void layoutTabs() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		int screenWidth = BitmapUtils.screenWidth;
		int textMaxWidth = Math.round((screenWidth / nonEmptyCount)
				/ (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT)) - 10;
		float textFontSize = (float) 17.0;
		for (int i = 0; i < lists.length; i++) {
			if (lists[i].length > 0) {
				textFontSize = Math.min(textFontSize, TextSelector.getFitTextSize(
						typeface, tabs[i].getText().toString(), tabs[i].getTextSize(), textMaxWidth, 1000));
			}
		}
		int width = BitmapUtils.screenWidth;
		int tabWidth = (width / nonEmptyCount);

		tabContainer.removeAllViews();
		int firstUsedIndex = -1;
		int selectedIndex = -1;
		for (int i = 0; i < tabs.length; i++) {
			if (lists[i].length > 0) {
				tabs[i].setTextSize(textFontSize);
				Rect bounds = TextSelector.getTextBounds(typeface, tabs[i].getText().toString(), tabs[i].getTextSize());
				// The left padding is a third of the width left beside the text plus 5; a 360 px
				// tab with 150 px of text gets (360-150)/3 = 70, so 75.
				int calculatedTabWidth = (tabWidth - bounds.width()) / 3;
				tabs[i].setPadding(5 + calculatedTabWidth, 10, 0, 10);
				tabContainer.addView(tabs[i], params);
				if (firstUsedIndex < 0) {
					firstUsedIndex = i;
				}
				if (selectedTabIndex == (Integer) tabs[i].getTag()) {
					selectedIndex = i;
				}
			}
		}
		// Falls back to the first shown tab when the remembered one has no items; this runs only
		// when nonEmptyCount is positive, so at least one tab was added.
		selectTab(tabs[selectedIndex >= 0 ? selectedIndex : firstUsedIndex]);
	}

	private void loadLists() {
		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... arg) {
				try {
					// If the one-second pause is interrupted, the error is logged and loading goes
					// on; only a failure of that logging ends the task with false.
					Thread.sleep(1000);
				} catch (Exception e) {
					try {
						AppUtilities
								.logErrorWithThrowable(getLocalClassName(),
										"Error esperant", e);
					} catch (Exception logException) {
						AppUtilities.logError(getLocalClassName(),
								"Error cargando lista composiciones.");
						return false;
					}
				}
				try {
					nonEmptyCount = 0;
					CompositionManager composicio = new CompositionManager();
					lists = new String[tabCount][];
					int idTipo;
					for (idTipo = tabCount - 1; idTipo >= 0; idTipo--) {
						String tipoPlural = AppConfiguration.productTypes[idTipo]
								.toUpperCase(AppConfiguration.usLocale);
						// The config key uses the plural upper-case type name, so a type "photo"
						// is checked as "ENABLE_PHOTOS"; a name already ending in S is kept as is.
						if (!tipoPlural.endsWith("S")) {
							tipoPlural += "S";
						}
						Boolean enabled = (Boolean) AppConfiguration.getConfigItem(
								"ENABLE_" + tipoPlural, false);
						String[] list;
						// A type whose tab could not be built in onCreate gets an empty list, so
						// layoutTabs never reaches a null tab for a non-empty list.
						if (enabled && tabs[idTipo] != null) {
							list = composicio
									.listCompositions(String.valueOf(idTipo));
						} else {
							list = new String[0];
						}
						lists[idTipo] = list;
						if (list.length > 0) {
							nonEmptyCount += 1;
						}
						AppUtilities.logDebug(getLocalClassName(),
								"Cargada lista " + tipoPlural + ":"
										+ (list.length));
					}
				} catch (Exception e) {
					AppUtilities.logError(getLocalClassName(),
							"Error cargando lista composiciones.");
					return false;
				}
				return true;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (popup != null) {
					popup.dismiss();
				}
				progressFrame.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On failure, or when no type has compositions, the screen is popped from the flow
				// instead of laid out, which also keeps layoutTabs from dividing by zero.
				if (!result || (nonEmptyCount == 0)) {
					FlowProcess.getInstance().pop(Library.this);
				} else {
					layoutTabs();
				}
			}
		}.execute();
	}

	private void selectTab(View view) {
		// Restores the unselected colors on the previous tab before the new index is stored and
		// highlighted.
		if ((selectedTabIndex >= 0) && (tabs[selectedTabIndex] != null)) {
			tabs[selectedTabIndex].setBackgroundColor(tabColors[0]);
			tabs[selectedTabIndex].setTextColor(tabColors[1]);
		}
		selectedTabIndex = (Integer) view.getTag();
		view.setBackgroundColor(selectedTabColors[0]);
		((TextView) view).setTextColor(selectedTabColors[1]);
		loadItems();
	}

	private void loadItems() {
		new AsyncTask<Object, Object, Boolean>() {
			// The grid's list is changed on the UI thread, in onPostExecute.
			private List<String> read;

			@Override
			protected Boolean doInBackground(Object... args) {
				try {
					// The wrapped array is copied into items in onPostExecute, because items is
					// the list the adapter was built on.
					read = Arrays.asList(lists[selectedTabIndex]);
					AppUtilities.logDebug(getLocalClassName(),
							"Cargada informacion para: " + selectedTabIndex);
				} catch (Exception e) {
					AppUtilities.logError(getLocalClassName(),
							"Error cargando lista de : " + selectedTabIndex
									+ ".");
					return false;
				}
				return true;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (popup != null) {
					popup.dismiss();
				}
				progressFrame.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Hides the progress frame shown by loadLists or by this task; after a failure,
				// read stays null and the grid is emptied.
				progressFrame.setVisibility(View.GONE);
				items.clear();
				if (read != null) items.addAll(read);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * The values 1 and 2 come back as callback data; onNegativeClick acts only on 2, storing the
	 * current app version so that onCreate skips the notice until the version rises.
	 */
	private void showRemovePhotosNotice() {
		DialogHelper.showMessageDialog(R.string.NOTIFY_ATTENTION,
				R.string.NOTIFY_GALLERY_REMOVE_PHOTOS, R.string.UNDERSTOOD,
				R.string.NOTIFY_GALLERY_REMOVE_PHOTOS_BUTTON, 1,
				2, this);
	}

	@Override
	public void onBackPressed() {
		if (popup != null) {
			popup.dismiss();
		}
		// The popup is dismissed before the screen leaves the flow.
		FlowProcess.getInstance().pop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int menuItemId = menuItem.getItemId();
		if (menuItemId == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Used as both the width and the height in pixels of each thumbnail.
		columnSize = getResources().getDimensionPixelSize(R.dimen.library_size_column);

		tabColors = new int[] { ContextCompat.getColor(this, android.R.color.background_dark), ContextCompat.getColor(this, android.R.color.primary_text_dark) };
		selectedTabColors = new int[] { ContextCompat.getColor(this, android.R.color.tab_indicator_text), ContextCompat.getColor(this, android.R.color.secondary_text_dark) };

		progressFrame = findViewById(R.id.progress_bar_frame);
		tabContainer = findViewById(R.id.tabScroll);
		if (progressFrame == null) {
			AppUtilities.logDebug(getLocalClassName(),
					"LayoutProgress: no se ha cargado.");
		}

		if (tabContainer == null) {
			AppUtilities.logDebug(getLocalClassName(),
					"TabPanel: no se ha cargado.");
		}

		tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectTab(view);
			}
		};

		items = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(this, R.layout.library_item,
				items) {
			@Override
			public View getView(int position,
					View convertView, ViewGroup parent) {
				final View v;
				final String item = getItem(position);
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.library_item, null);
					if (convertView == null) {
						return null;
					}
					// A new view gets an empty tag, so the check below treats it as not yet bound
					// to an item.
					convertView.setTag("");
				}
				v = convertView;
				// The tag holds the item already bound to this view, so the thumbnail is only reloaded when it changes.
				if (convertView.getTag() != item) {
					convertView.setTag(item);
					ImageView img = v.findViewById(R.id.imageItem);
					CompositionManager composicio = new CompositionManager();
					// The thumbnail is loaded here on the UI thread; when it comes back null, a
					// recycled view keeps whatever image it showed before.
					final Bitmap thumbnail = composicio
							.loadCompositionImage(item, 0, columnSize, columnSize);
					if (thumbnail != null) {
						img.setImageBitmap(thumbnail);
					}
					// The listener captures this item and thumbnail; selectedItem is what
					// onItemClick later edits, buys, copies or deletes.
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectedItem = item;
							showItemMenu(gridView, thumbnail);
						}
					});
				}
				return v;
			}
		};
		gridView = findViewById(R.id.gridView);
		gridView.setAdapter(adapter);

		tabs = new TextView[tabCount];
		for (int typeIndex = 0; typeIndex < tabs.length; typeIndex++) {
			String typeNameImg = AppConfiguration.productTypes[typeIndex]
					.toUpperCase(AppConfiguration.usLocale);
			// Tab titles come from a string resource named after the upper-case type; when none is
			// found, a plural is tried: "ES" after a final S, otherwise "S", so "CLASS" becomes
			// "CLASSES" and "ALBUM" becomes "ALBUMS".
			int resourceId = AppUtilities.getResourceId(this, "string", typeNameImg);
			if (resourceId == 0) {
				typeNameImg += (typeNameImg.endsWith("S") ? "ES" : "S");
				resourceId = AppUtilities.getResourceId(this, "string", typeNameImg);
			}
			if (resourceId != 0) {
				tabs[typeIndex] = createTab(resourceId, typeIndex);
				AppUtilities.logDebug(getLocalClassName(),
						"Cargada pestanya " + tabs[typeIndex].getText());
			} else {
				AppUtilities.logDebug(getLocalClassName(),
						"No es posible cargar pestanya de indice "
								+ typeIndex);
			}
		}
		int productTabIndex = FlowProcess.getInstance().getInt("PRODUCT_TAB", -1);
		if (productTabIndex >= 0) {
			selectedTabIndex = productTabIndex;
		}
		loadLists();

		GeneralInfoTable infoTable;
		try {
			DatabaseManager databaseManager = DatabaseManager.getInstance();
			// The general info table is read as table 5; if that lookup throws, the notice is not
			// shown at all.
			infoTable = (GeneralInfoTable) databaseManager.getTable((short) 5);
		} catch (Exception e) {
			return;
		}

		// The notice is skipped only while the stored version is not older than the current one.
		if (infoTable.getValueOrDefault("SHOW_MSG_PHOTOS_LIB", null) != null) {
			String version = infoTable.getValueOrDefault("SHOW_MSG_PHOTOS_LIB", null);
			// A stored value containing "false" is not compared as a version, and the notice is
			// shown.
			if (!version.contains("false")) {
				// Versions are compared part by part. Stored "5.10" against current "6.00" gives 6
				// over 5, which is greater, so the notice shows again.
				String[] stored = version.split("\\."), current = AppConfiguration.versionApp.split("\\.");
				int compared = 0;
				for (int i = 0; compared == 0 && i < Math.max(stored.length, current.length); i++)
					compared = Integer.compare(i < current.length ? Integer.parseInt(current[i]) : 0, i < stored.length ? Integer.parseInt(stored[i]) : 0);
				if (compared <= 0) {
					return;
				}
			} else {
				showRemovePhotosNotice();
				return;
			}
		}
		// Reached when nothing is stored under the key, so the notice is shown.
		showRemovePhotosNotice();
	}

	@Override
	public void onCancel() {
		if (popup != null) {
			popup.dismiss();
		}
	}

	@Override
	public void onItemClick(Object data) {
		// The data is the key of the chosen PopupItem. CONFIRM_DELETE returns early so that the
		// confirmation popup it opens is not dismissed at the end; every other key, including
		// "CANCEL", falls through to the dismiss.
		if (data.toString().equals("CONFIRM_DELETE")) {
			showPopUpDelete(gridView);
			return;
		} else if (data.toString().equals("EDIT")) {
			FlowProcess.FlowParams params = new FlowProcess.FlowParams(
					HomeEditAlbum.class.getName());
			params.putExtra("DATA", selectedItem);
			params.putExtra("FROM", 0);
			FlowProcess.getInstance().startScreenFromParams(this, params);
		} else if (data.toString().equals("BUY")) {
			FlowProcess.FlowParams params = new FlowProcess.FlowParams(
					ShoppingCartChooseProduct.class.getName());
			params.putExtra("ACTION", 1);
			params.putExtra("DATA", selectedItem);
			params.putExtra("FROM", 0);
			FlowProcess.getInstance().startScreenFromParams(this, params);
		} else if (data.toString().equals("DUPLICATE")) {
			CompositionManager composicio = new CompositionManager();
			// The lists are reloaded only when the copy succeeds; loadLists also dismisses the
			// popup before it starts.
			if (composicio.copyComposition(selectedItem)) {
				loadLists();
			}
		} else if (data.toString().equals("DELETE")) {
			CompositionManager composicio = new CompositionManager();
			if (composicio.deleteComposition(selectedItem, 0)) {
				loadLists();
			}
		}
		popup.dismiss();
	}

	@Override
	public void onNegativeClick(Object data) {
		// This is the choice value passed in showRemovePhotosNotice.
		int theChoice = (Integer) data;
		if (theChoice == 2) {
			GeneralInfoTable infoTable;
			try {
				DatabaseManager databaseManager = DatabaseManager.getInstance();
				infoTable = (GeneralInfoTable) databaseManager.getTable((short) 5);
			} catch (Exception e) {
				return;
			}
			ContentValues values = new ContentValues();
			// The row keyed "SHOW_MSG_PHOTOS_LIB" is inserted when absent and otherwise updated,
			// so at most one version is kept for the check in onCreate.
			values.put("valor", AppConfiguration.versionApp); //Actualizo al version actual de la app.

			if (infoTable.getValueOrDefault("SHOW_MSG_PHOTOS_LIB", null) == null) {
				values.put("campo", "SHOW_MSG_PHOTOS_LIB");
				infoTable.insert(values);
			} else {
				infoTable.update(values, "campo=?", new String[] { "SHOW_MSG_PHOTOS_LIB" });
			}
		}
	}

	@Override
	public void onPositiveClick(Object data) {

	}

	@Override
	public Context getContext() {
		return this;
	}

	public void showPopUpDelete(View view) {
		ArrayList<PopupItem> popupItems = new ArrayList<PopupItem>();
		popupItems.add(new PopupItem("DELETE", R.drawable.ic_accept, R.string.REMOVE));
		popupItems.add(new PopupItem("CANCEL", R.drawable.ic_cancel, R.string.CANCELAR));
		// Any open popup is dismissed first, because the popup field holds only the latest one.
		if (popup != null) {
			popup.dismiss();
		}
		popup = DialogHelper.showPopup(view, 0,
				R.string.DIALOG_REMOVECOMPOSITION, null, popupItems, false, this);
	}

	public void showItemMenu(View anchor, Bitmap thumbnail) {
		ArrayList<PopupItem> items = new ArrayList<PopupItem>();
		items.add(new PopupItem("EDIT", R.drawable.ic_editar, R.string.COMPOSICIO_EDITAR));
		items.add(new PopupItem("BUY", R.drawable.ic_comprar, R.string.COMPOSICIO_COMPRAR));
		items.add(new PopupItem("DUPLICATE", R.drawable.ic_duplicar, R.string.COMPOSICIO_DUPLICAR));
		items.add(new PopupItem("CONFIRM_DELETE", R.drawable.ic_delete, R.string.REMOVE));
		if (popup != null) {
			popup.dismiss();
		}
		// The popup is anchored to the grid and receives the tapped item's thumbnail; its choices
		// come back through onItemClick.
		popup = DialogHelper.showPopup(anchor, 0, 0, thumbnail, items, true, this);
	}
}
