/*
 * Holds a cart entry made of printed photos: the constructor turns each element of the JSON "list"
 * array into a Photo and keeps its uploaded flag alongside. createView shows copies, description
 * and price; hasMissingPhotos checks local files on disk and Google Photos ids in batches of up to
 * 50 through the Photos library client. toJson adds the photo list plus the product/format
 * configuration found in the local database, and markPhotoUploaded records one photo's upload both
 * on the item row and on the photo row. photos and uploadedFlags are filled together, so index i
 * of one matches index i of the other.
 */
package com.elneren.cart;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elneren.activities.shopping_cart.ShoppingCartMain;
import com.elneren.database.DatabaseManager;
import com.elneren.cart2.FormatsJsonTable;
import com.elneren.editor.Photo;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.Currency;
import com.elneren.utilidades.GooglePhotosAuth;
import com.viaindice_chrismas.R;

import com.google.api.gax.rpc.ApiException;
import com.google.photos.library.v1.proto.BatchGetMediaItemsResponse;
import com.google.photos.library.v1.proto.MediaItemResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintCartItem extends CartItem
{
	/**
	 * Same order as the JSON "list"; getPhotos hands out this list itself, so callers share it.
	 */
	private ArrayList<Photo>	photos		= new ArrayList<Photo>();

	/**
	 * Parallel to photos; isUploaded(i) reads entry i and throws if i is out of range.
	 */
	private ArrayList<Boolean> uploadedFlags = new ArrayList<Boolean>();

	public PrintCartItem ( JSONObject jsonItemOfCart, ContentResolver contentResolver )
	{
		super ( jsonItemOfCart );

		try
		{
			Photo photo;
			AppUtilities.logDebug(getClass().getName(), "Entramos en CarritoItem_Print");
			// If "list" is missing, or an element fails to parse, the loop stops there and only
			// the photos read so far are kept.
			JSONArray listaFotos = jsonItemOfCart.getJSONArray ( "list" );
			int numPh = listaFotos.length();
			for ( int i = 0; i < numPh; i++ )
			{
				JSONObject myPhoto = listaFotos.getJSONObject ( i );
				// Paths with the "GoogleFotos-" prefix are remote items; substring(12) removes
				// that 12-character prefix and passes the rest with the stored width and height.
				if ( myPhoto.getString ( "path" ).startsWith ( "GoogleFotos-" ) )
				{
					AppUtilities.logDebug(getClass().getName(), "Entramos en CarritoItem_Print 2");

					// The format passed to each Photo is the item's own "formato", not a value
					// from the photo entry.
					photo = new Photo ( jsonItemOfCart.getInt("formato") , myPhoto.getString ( "path" ).substring ( 12 ), myPhoto.getInt ( "width" ), myPhoto.getInt ( "height" ), myPhoto.getInt ( "numCopias" ) );
				}
				else
				{
					AppUtilities.logDebug(getClass().getName(), "Entramos en CarritoItem_Print 1");
					// Other paths are built through the ContentResolver, with no width or height
					// from the JSON.
					photo = new Photo ( jsonItemOfCart.getInt("formato"), myPhoto.getString ( "path" ), myPhoto.getInt ( "numCopias" ), contentResolver );
				}
				photos.add ( photo );
				// The flag is added only after its Photo, so a failure on getBoolean leaves photos
				// one entry longer than uploadedFlags.
				uploadedFlags.add ( myPhoto.getBoolean ( "uploaded" ) );
			}
		}
		catch ( Exception ex )
		{
			AppUtilities.logErrorWithThrowable(PrintCartItem.class.getName(), "Error cargando item carrito PRINT: " + jsonItemOfCart.toString(), ex );
		}
	}

	@Override
	public View createView ( LayoutInflater inflater )
	{
		View view = inflater.inflate ( R.layout.shopping_cart_main_item_print, null );
		if ( view != null )
		{
			TextView textNumUnitsView = view.findViewById ( R.id.textNumUnits );
			TextView textUnitsView = view.findViewById ( R.id.textUnits );
			TextView textFormatView = view.findViewById ( R.id.textFormat );
			TextView textPrePriceView = view.findViewById ( R.id.textPrePrice );
			TextView textPriceView = view.findViewById ( R.id.textPrice );

			view.setTag ( this );
			textNumUnitsView.setText ( String.valueOf ( copies ) );
			// Exactly one copy uses the singular label; zero or more than one uses the plural.
			textUnitsView.setText ( copies == 1 ? R.string.MAIN_COPY : R.string.MAIN_COPIES );
			textFormatView.setText ( description );

			if ( priceHidden )
			{
				textPrePriceView.setVisibility ( View.GONE );
				textPriceView.setVisibility ( View.GONE );
			}
			else
			{
				double realPrice;
				// An offer applies only when offerPrice is above zero and offerDate is non-empty;
				// e.g. price 12.5 and offerPrice 10 show 12.5 struck through and 10 as the price.
				if ( offerPrice > 0 && offerDate.length() > 0 )
				{
					textPrePriceView.setVisibility ( View.VISIBLE );
					int paintFlags = textPrePriceView.getPaintFlags();
					textPrePriceView.setPaintFlags ( paintFlags | Paint.STRIKE_THRU_TEXT_FLAG );
					textPrePriceView.setText ( Currency.formatPrice ( price ) );
					realPrice = offerPrice;
				}
				else
				{
					textPrePriceView.setVisibility ( View.GONE );
					realPrice = this.price;
				}
				textPriceView.setText ( Currency.formatPrice ( realPrice ) );
				textPriceView.setVisibility ( View.VISIBLE );
			}
		}
		return view;
	}

	/**
	 * Returns true as soon as any photo is found gone: a missing local file (source 2), or a batch
	 * result without a media item. Returns false when every check passes, or after a batch call
	 * throws.
	 */
	@Override
	public boolean hasMissingPhotos ( Activity activity )
	{
		// The map keeps only the first index seen for each Google id, so a photo used several
		// times is asked for once.
		Map<String, String> mapa = new HashMap<String, String>();
		List<String> idList = new ArrayList<String>();
		// Local files are tested in the same loop, from last photo to first, so a missing file
		// returns true before any network call is made.
		for ( int i = photos.size() - 1; i >= 0; i-- )
		{
			if ( photos.get ( i ).source == 2 )
			{
				File fichero = new File ( photos.get ( i ).getPath() );
				if ( !fichero.exists() ) return true; // La foto local se ha borrado
			}
			else
			{
				if ( !mapa.containsKey ( photos.get ( i ).getGoogleId() ) )
				{
					mapa.put ( photos.get ( i ).getGoogleId(), "" + i );
					idList.add ( photos.get ( i ).getGoogleId() );
				}
			}
		}

		int offset = 0;
		int total = idList.size();
		while ( offset < total )
		{
			try
			{
				BatchGetMediaItemsResponse response;
				int limit;
				// Ids go out in slices of at most 50; e.g. 120 ids are checked as 0–50, 50–100 and
				// 100–120.
				int maxItems = 50;
				if ( total - offset > maxItems )
				{
					AppUtilities.logDebug(getClass().getName(), "Comprobacion existencia fotos Google de " + offset + " a " + ( offset + maxItems ) );
					limit = offset + maxItems;
					response = GooglePhotosAuth.photosClient.batchGetMediaItems ( idList.subList ( offset, limit ) );
				}
				else
				{
					AppUtilities.logDebug(getClass().getName(), "Comprobacion existencia fotos Google de " + offset + " a " + total );
					limit = total;
					response = GooglePhotosAuth.photosClient.batchGetMediaItems ( idList.subList ( offset, total ) );
				}

				// Results are matched to ids by position: offset moves one step per result, so the
				// i-th result is taken to describe idList[offset + i].
				for ( MediaItemResult info : response.getMediaItemResultsList() )
				{
					String id = idList.get ( offset++ );
					if ( !info.hasMediaItem() )
					{
						AppUtilities.logDebug(getClass().getName(), "Foto eliminada de Google Photos: " + id );
						return true; // Alguna foto del pack ya no existe en Google Photos
					}
				}
				// offset is reset to the slice end so the next round starts at the next slice,
				// whatever count the loop above reached.
				offset = limit;
			}
			catch ( ApiException ex )
			{
				AppUtilities.logErrorWithThrowable(PrintCartItem.class.getName(), "Excepción API accediendo a las propiedades de Google Photos para un pack de fotos. Hacemos un SignInForzado", ex );
				ex.printStackTrace();
				// Sign-in is requested only when the caller is the cart main screen, matched by
				// its local class name.
				if ( activity != null && activity.getLocalClassName().indexOf ( "ShoppingCartMain" ) >= 0 )
				{
					( (ShoppingCartMain) activity ).requestGoogleSignIn();
				}
				// Tras un error se deja de comprobar el resto de fotos
				offset = total;
			}
			catch ( Exception ex )
			{
				AppUtilities.logErrorWithThrowable(PrintCartItem.class.getName(), "Excepción GENERICA accediendo a las propiedades de Google Photos para un pack de fotos. Hacemos un SignInForzado", ex );
				ex.printStackTrace();
				if ( activity != null && activity.getLocalClassName().indexOf ( "ShoppingCartMain" ) >= 0 )
				{
					( (ShoppingCartMain) activity ).requestGoogleSignIn();
				}
				// Tras un error se deja de comprobar el resto de fotos
				offset = total;
			}
		}
		// Reached when no file or media item was found missing, or when a failed call ended the
		// checks early.
		return false;
	}

	/**
	 * On top of the base fields, puts the photos under "list" and, when a configuration row
	 * exists, the configuration plus INSIDE_PAGES.
	 */
	@Override
	public JSONObject toJson()
	{
		JSONObject json = super.toJson();
		try
		{
			json.put ( "list", new JSONArray ( photos ) );
			// Looks up the JSON column of table 2 for this product and format; only the first
			// row's first column is used.
			String[][] content = ( (FormatsJsonTable) DatabaseManager.getInstance().getTable ( (short) 2 ) )
					.query ( new String[]
					{ "JSON" }, "Producto=? AND Formato=?", new String[]
					{ String.valueOf ( getProductId() ), String.valueOf ( getFormatId() ) }, null );
			// With no matching row, neither CONFIG nor INSIDE_PAGES is written and only the base
			// fields and list are returned.
			if ( content != null && content.length > 0 && content[0] != null && content[0].length > 0 )
			{
				// The stored configuration is copied with the current device info added under
				// INFO_DEVICE.ACTUAL.
				JSONObject config = new JSONObject ( content[0][0] );
				JSONObject infoDevice = new JSONObject();
				infoDevice.put ( "ACTUAL", AppConfiguration.buildDeviceInfo() );
				config.put ( "INFO_DEVICE", infoDevice );
				json.put ( "CONFIG", config );
				// INSIDE_PAGES carries the copy count of this item.
				json.put ( "INSIDE_PAGES", getCopies() );
			}
		}
		catch ( Exception ex )
		{
			AppUtilities.logErrorWithThrowable(PrintCartItem.class.getName(), "Error generando json PRINT", ex );
		}
		return json;
	}

	public boolean isUploaded ( int index )
	{
		return uploadedFlags.get ( index );
	}

	public ArrayList<Photo> getPhotos()
	{
		return photos;
	}

	/**
	 * Returns true only when both the item counter and the photo row were updated; uploadedFlags
	 * is not changed here.
	 */
	public boolean markPhotoUploaded ( int pos )
	{
		try
		{
			// The item counter is raised first; if that fails, the photo row is left as it was.
			if ( !super.markUploaded() )
				return false;

			ContentValues values = new ContentValues();
			values.put ( "uploaded", 1 );
			// The photo row in table 7 is matched by this item's format and the photo's path, and
			// every matching row gets uploaded set to 1.
			DatabaseManager.getInstance().getTable ( (short) 7 )
					.update ( values, "formato=? AND path=?",
							new String[]
							{ String.valueOf ( formatId ), photos.get ( pos ).getPath() } );
			return true;
		}
		catch ( Exception ex )
		{
			AppUtilities.logErrorWithThrowable(PrintCartItem.class.getName(), "Error actualizando informacio de item subido.", ex );
		}
		return false;
	}
}
