/*
 * Loads one album entry of the shopping cart from a JSON object, builds its cart row view and
 * writes it back to JSON. The shared fields (price, offer, description, ids) come from the
 * CartItem constructor, and this class adds the album's composition path and optional bound text.
 * The path is the key for every CompositionManager call: the cover bitmap in createView, the check
 * in hasMissingPhotos and the composition data embedded by toJson.
 */
package com.elneren.cart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.CompositionManager;
import com.elneren.utilidades.Currency;
import com.viaindice_chrismas.R;

import org.json.JSONObject;

public class AlbumCartItem extends CartItem
{
	/**
	 * bindedText stays null when the JSON has no "bindedText" key; path stays null if "path" is
	 * missing, because getString throws before it is assigned.
	 */
	private String	path, bindedText;

	public AlbumCartItem ( JSONObject json )
	{
		super ( json );
		try
		{
			path = json.getString ( "path" );
			// The bound text is optional, so it is read only when present, while a missing "path"
			// fails the whole block.
			if ( json.has ( "bindedText" ) )
			{
				bindedText = json.getString ( "bindedText" );
			}
		}
		catch ( Exception ex )
		{
			// Errors are only logged, so the object is still built with whatever fields were read
			// before the failure.
			AppUtilities.logErrorWithThrowable(AlbumCartItem.class.getName(), "Error cargando item carrito ALBUM: " + json.toString(), ex );
		}
	}

	/**
	 * Inflates the album row layout, stores this item as the view's tag, and fills the cover,
	 * description and price; any failure while filling is logged and the partly filled view is
	 * still returned.
	 */
	@Override
	public View createView ( LayoutInflater inflater )
	{
		View view = inflater.inflate ( R.layout.shopping_cart_main_item_album, null );
		if ( view != null )
		{
			try
			{
				ImageView imageItemView = view.findViewById ( R.id.imageItem );
				TextView textFormatView = view.findViewById ( R.id.textFormat );
				TextView textPrePriceView = view.findViewById ( R.id.textPrePrice );
				TextView textPriceView = view.findViewById ( R.id.textPrice );

				// The tag lets a handler that receives the row view get back to the cart item it
				// shows.
				view.setTag ( this );
				int size = inflater.getContext().getResources().getDimensionPixelSize ( R.dimen.shopping_cart_item_cover_size );
				// Cover is loaded square, at the pixel size of the cart cover dimension, from the
				// composition at path with the argument 1.
				Bitmap bitmap = new CompositionManager().loadCompositionImage ( path, 1, size, size );
				imageItemView.setImageBitmap ( bitmap );

				textFormatView.setText ( this.description );

				// With PRICE_HIDDEN set, both price texts are hidden and no price is formatted.
				if ( priceHidden )
				{
					textPrePriceView.setVisibility ( View.GONE );
					textPriceView.setVisibility ( View.GONE );
				}
				else
				{
					Spanned priceFormatted;
					// An offer counts only if it is above zero and has a non-empty date; e.g.
					// price 20 and offerPrice 15 show a struck-through 20 followed by 15.
					if ( offerPrice > 0 && offerDate.length() > 0 )
					{
						textPrePriceView.setVisibility ( View.VISIBLE );
						int paintFlags = textPrePriceView.getPaintFlags();
						textPrePriceView.setPaintFlags ( paintFlags | Paint.STRIKE_THRU_TEXT_FLAG );
						textPrePriceView.setText ( Currency.formatPrice ( price ) );
						priceFormatted = Currency.formatPrice ( offerPrice );
					}
					else
					{
						textPrePriceView.setVisibility ( View.GONE );
						priceFormatted = Currency.formatPrice ( price );
					}
					textPriceView.setText ( priceFormatted );
					textPriceView.setVisibility ( View.VISIBLE );
				}
			}
			catch ( Exception ex )
			{
				AppUtilities.logErrorWithThrowable(AlbumCartItem.class.getName(), "Error cargando la vista de album de carrito.", ex );
			}
		}
		return view;
	}

	/**
	 * The result is whatever loadCompositionChecked returns for this path and the argument 1.
	 */
	@Override
	public boolean hasMissingPhotos ( Activity activity )
	{
		return new CompositionManager().loadCompositionChecked ( activity, path, 1 );
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject json = super.toJson();
		try
		{
			json.put ( "path", path );
			json.put ( "bindedText", bindedText );
			// Besides the base fields, path and bound text, the composition content itself is read
			// and embedded under "data".
			json.put ( "data", new CompositionManager().readComposition ( path, 1 ) );
		}
		catch ( Exception ex )
		{
			AppUtilities.logErrorWithThrowable(AlbumCartItem.class.getName(), "Error generando json ALBUM", ex );
		}
		return json;
	}

	public String getPath()
	{
		return path;
	}
}
