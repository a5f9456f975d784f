/*
 * Common base for cart entries: it parses the shared columns of a cart row from JSON, serialises
 * them back under the same keys, and records uploads in the database. Subclasses add their own
 * view (createView), a check for photos that are gone (hasMissingPhotos) and extra JSON, calling
 * super first in both the constructor and toJson. The price-hidden flag is read from app
 * configuration on each construction, not from the JSON.
 */
package com.elneren.cart;

import android.app.Activity;
import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;

import com.elneren.database.DatabaseManager;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;

import org.json.JSONObject;

public abstract class CartItem
{
	/**
	 * uploaded is a counter, not a flag: markUploaded adds one to it on each call.
	 */
	protected int		id, productId, formatId, copies, files, uploaded;

	protected boolean	priceHidden;

	protected String	description, offerDate;

	protected String	labFolder;

	protected double	price, offerPrice;

	public CartItem ( JSONObject itemOfCart )
	{
		// PRICE_HIDDEN defaults to 0, so prices are shown unless the configuration holds a value
		// above zero.
		priceHidden = (Integer) AppConfiguration.getConfigItem ( "PRICE_HIDDEN", 0 ) > 0;
		try
		{
			// Keys are read in order and the first missing or mistyped key stops the rest, leaving
			// those fields at Java defaults (0, false or null).
			id = itemOfCart.getInt ( "id" );
			productId = itemOfCart.getInt ( "producto" );
			formatId = itemOfCart.getInt ( "formato" );
			description = itemOfCart.getString ( "descripcion" );
			price = itemOfCart.getDouble ( "precio" );
			offerPrice = itemOfCart.getDouble ( "precioOferta" );
			offerDate = itemOfCart.getString ( "dateOferta" );
			copies = itemOfCart.getInt ( "numCopias" );
			files = itemOfCart.getInt ( "numFicheros" );
			uploaded = itemOfCart.getInt ( "uploaded" );
			labFolder = itemOfCart.getString ( "labFolder" );
		}
		catch ( Exception ex )
		{
			AppUtilities.logErrorWithThrowable(getClass().getName(), "Error cargando item carrito: " + itemOfCart.toString(), ex );
		}
	}

	public abstract View createView ( LayoutInflater inflater );

	public String getDescription()
	{
		return description;
	}

	public int getFormatId()
	{
		return formatId;
	}

	public int getId()
	{
		return id;
	}

	public String getLabFolder()
	{
		return labFolder;
	}

	public int getCopies()
	{
		return copies;
	}

	public int getFiles()
	{
		return files;
	}

	public int getProductId()
	{
		return productId;
	}

	public int getUploaded()
	{
		return uploaded;
	}

	public abstract boolean hasMissingPhotos ( Activity activity );

	/**
	 * Writes the same keys the constructor reads, so the result can be passed back into a
	 * constructor; subclasses put their own keys on the returned object.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put ( "id", id );
			json.put ( "producto", productId );
			json.put ( "formato", formatId );
			json.put ( "descripcion", description );
			json.put ( "precio", price );
			json.put ( "precioOferta", offerPrice );
			json.put ( "dateOferta", offerDate );
			json.put ( "numCopias", copies );
			json.put ( "numFicheros", files );
			json.put ( "uploaded", uploaded );
			json.put ( "labFolder", labFolder );
		}
		catch ( Exception ex )
		{
			AppUtilities.logErrorWithThrowable(getClass().getName(), "Error generando json", ex );
		}
		return json;
	}

	/**
	 * Raises the in-memory count first, then writes it to the row whose id matches in table 6; if
	 * the write throws, false is returned but the in-memory count keeps its new value.
	 */
	public boolean markUploaded()
	{
		try
		{
			uploaded++;
			ContentValues values = new ContentValues();
			values.put ( "uploaded", uploaded );
			DatabaseManager.getInstance().getTable ( (short) 6 )
					.update ( values, "id=?",
							new String[]
							{ String.valueOf ( id ) } );
			return true;
		}
		catch ( Exception ex )
		{
			AppUtilities.logErrorWithThrowable(getClass().getName(), "Error actualizando informacio de item subido.", ex );
			return false;
		}
	}
}
