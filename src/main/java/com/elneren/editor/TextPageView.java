/*
 * Draws a block of text described by a JSON object into a bitmap shown by this image view, and
 * places it inside a RelativeLayout through its left and top margins. Blocks smaller than the
 * shared minimum size are padded with transparent margins; getPosition and getSize take those
 * margins off again, so callers see the text's own rectangle. In editable mode a touch held longer
 * than 250 ms drags the view within maxBounds and origin, and a touch shorter than that is
 * reported to the listener as a click. hasChanged reports a move, measured from the bounds
 * captured at the first touch, or any call to setData.
 */
package com.elneren.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elneren.activities.manager_products.TextSelector;
import com.elneren.utilidades.AppUtilities;
import com.viaindice_chrismas.R;

import java.util.Calendar;

import org.json.JSONObject;

public class TextPageView extends ImageView
{
	private JSONObject		data;

	/**
	 * Set by setData only, so hasChanged stays true from then on.
	 */
	private boolean			dataChanged;

	/**
	 * Shared by all instances and read from resources only while still zero, i.e. on the first
	 * construction.
	 */
	private static int		minItemWidth;

	private static int		minItemHeight;

	/**
	 * Padding added on each side when the text is smaller than the minimum item size; kept so the
	 * text's own position and size can be recovered.
	 */
	private int				marginX, marginY;

	/************************************************************************************
	 * Controlador del drag and drop implementado en cada objeto de
	 * la escena
	 ***********************************************************************************/
	private int				dragState;

	/**
	 * The view's left and top inside its parent, as computed while dragging.
	 */
	private int[]			position		= new int[2];

	/**
	 * Distance from the view's top-left corner on screen to the point first touched.
	 */
	private int[]			touchOffset;

	/**
	 * Screen offset of the parent: the view's screen location minus its layout left and top.
	 */
	private int[]			viewOffset;

	/**
	 * Width and height the view may not go past while dragging; set once in startDrag if nothing
	 * set it before.
	 */
	private int[]			maxBounds;

	private int[]			origin;

	/**
	 * Left, top, right and bottom taken at the first touch; stays null until then, so hasChanged
	 * ignores moves done before any touch.
	 */
	private int[]			initialBounds	= null;

	private boolean			editable;

	public interface TextPageViewInterface
	{
		public void onTextPageClicked ( TextPageView view );
	}

	private TextPageViewInterface listener;
	private Paint				paint;

	private Calendar			downTime;

	/**
	 * A 1×1 layout anchored top-left is set first; renderText then replaces it with the bitmap's
	 * size and position.
	 */
	public TextPageView ( Context context, JSONObject data, boolean editable )
	{
		super ( context );

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( 1, 1 );
		layoutParams.addRule ( RelativeLayout.ALIGN_PARENT_TOP );
		layoutParams.addRule ( RelativeLayout.ALIGN_PARENT_LEFT );
		layoutParams.leftMargin = 0;
		layoutParams.rightMargin = 0;
		this.setLayoutParams ( layoutParams );
		this.setAdjustViewBounds ( false );

		this.editable = editable;
		dragState = 0;
		paint = new Paint();
		paint.setAntiAlias ( true );

		if ( minItemWidth == 0 )
		{
			minItemWidth = getResources().getDimensionPixelSize ( R.dimen.text_page_view_min_object_width );
		}
		if ( minItemHeight == 0 )
		{
			minItemHeight = getResources().getDimensionPixelSize ( R.dimen.text_page_view_min_object_height );
		}

		this.data = data;
		renderText();
	}

	/**
	 * Builds the bitmap from data and resizes and repositions the view to match; does nothing when
	 * data is null.
	 */
	private void renderText()
	{
		if ( data == null ) return;
		// Kept so a failed render can put the margins back, leaving getPosition and getSize
		// consistent with the bitmap still shown.
		int oldMarginX = marginX, oldMarginY = marginY;

		try
		{
			boolean isEmpty = data.getString ( "TEXT" ).length() == 0;
			// An empty TEXT is replaced by the string resource named by LITERAL, so there is a
			// placeholder to draw.
			String text = isEmpty ? getResources().getString ( AppUtilities.getResourceId ( getContext(), "string", data.getString ( "LITERAL" ) ) ) : data.getString ( "TEXT" );
			int[] textDimension = new int[]
			{ data.getInt ( "WIDTH" ), data.getInt ( "HEIGHT" ) };

			Typeface typeface = Typeface.createFromFile ( TextSelector.getFontPath ( data.getJSONObject ( "FONT" ).getString ( "NAME" ) ) );

			float textSize = TextSelector.getFitTextSize ( typeface, text, data.getJSONObject ( "FONT" ).getInt ( "SIZE" ), textDimension[0], textDimension[1] );
			// Example: minItemWidth 100 and WIDTH 60 give marginX 20 and a bitmap 100 wide; WIDTH
			// 120 gives marginX 0.
			marginX = ( minItemWidth > textDimension[0] ) ? ( minItemWidth - textDimension[0] ) / 2 : 0;
			marginY = ( minItemHeight > textDimension[1] ) ? ( minItemHeight - textDimension[1] ) / 2 : 0;

			// Crea el bitmap con el tamaño de la imagen
			Bitmap bitmap = Bitmap.createBitmap ( textDimension[0] + marginX * 2, textDimension[1] + marginY * 2, Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas ( bitmap );

			// Dibuja el fondo
			int alpha;
			// Colours are "r,g,b,a" strings; the fourth value is the alpha and goes first in
			// Color.argb.
			String[] bgColor = data.getJSONObject ( "FONT" ).getString ( "BGCOLOR" ).split ( "," );
			// A background is drawn only if its alpha is above zero.
			if ( Integer.parseInt ( bgColor[3] ) > 0 )
			{
				alpha = Color.argb ( Integer.parseInt ( bgColor[3] ), Integer.parseInt ( bgColor[0] ), Integer.parseInt ( bgColor[1] ), Integer.parseInt ( bgColor[2] ) );
				canvas.drawColor ( alpha );
			}
			else if ( isEmpty )
			{
				// A transparent background with empty text gets a fixed pinkish fill so the empty
				// block can still be seen.
				alpha = Color.argb ( 200, 255, 200, 200 );
				canvas.drawColor ( alpha );
			}

			String[] foreroColor = data.getJSONObject ( "FONT" ).getString ( "FORECOLOR" ).split ( "," );
			paint.setColor ( Color.argb ( Integer.parseInt ( foreroColor[3] ), Integer.parseInt ( foreroColor[0] ), Integer.parseInt ( foreroColor[1] ), Integer.parseInt ( foreroColor[2] ) ) );
			paint.setTypeface ( typeface );
			paint.setTextSize ( textSize );
			Rect textBounds = new Rect();
			paint.getTextBounds ( text, 0, text.length(), textBounds );

			// Text bounds have a negative top, so marginY - top puts the top of the glyphs at the
			// top margin; horizontally the text is centred in WIDTH.
			canvas.drawText ( text, marginX + textBounds.left / 2 + ( textDimension[0] - textBounds.right ) / 2, marginY - textBounds.top, paint );

			setImageBitmap ( bitmap );
			AppUtilities.logDebug(getClass().getName(), "makeData: " + data.toString() + "\n[text:" + text + ", size:" + textSize + ", bitmap dimension:"
					+ bitmap.getWidth() + "x" + bitmap.getHeight()
					+ ", margin offset:" + marginX + "x" + marginY + "]"
					+ "[FORECOLOR:" + data.getJSONObject ( "FONT" ).getString ( "FORECOLOR" ) + "]"
					+ "[BACKCOLOR:" + data.getJSONObject ( "FONT" ).getString ( "BGCOLOR" ) + "]"
					+ "[TEXT_BOUNDS: L." + textBounds.left + " T." + textBounds.top + " R." + textBounds.right + " B." + textBounds.bottom + "]" );

			// The minimum size follows the bitmap so the view is not laid out smaller than the
			// rendered text.
			setMinimumWidth ( bitmap.getWidth() );
			setMinimumHeight ( bitmap.getHeight() );

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( bitmap.getWidth(), bitmap.getHeight() );
			// X and Y give where the text itself starts, so the view is moved back by the margins.
			layoutParams.leftMargin = data.getInt ( "X" ) - marginX;
			layoutParams.topMargin = data.getInt ( "Y" ) - marginY;
			setLayoutParams ( layoutParams );

			invalidate();
			// Empty text is shown only while editable; otherwise the view is removed from layout.
			setVisibility ( editable || !isEmpty ? View.VISIBLE : View.GONE );
		}
		catch ( Exception ex )
		{
			marginX = oldMarginX;
			marginY = oldMarginY;
			AppUtilities.logErrorWithThrowable(getClass().getName(), "Error asignando texto a la vista: " + data.toString(), ex );
		}
	}

	/**
	 * Records where the drag starts and how the touch point relates to the view and its parent, so
	 * later moves can turn raw screen coordinates into parent coordinates.
	 */
	private void startDrag ( MotionEvent event )
	{
		dragState = 1;
		downTime = Calendar.getInstance();

		position[0] = getLeft();
		position[1] = getTop();

		// This local array holds the view's screen location; the field of the same name is set
		// just below from it.
		int[] viewOffset = new int[2];
		getLocationOnScreen ( viewOffset );
		this.viewOffset = new int[]
		{ viewOffset[0] - getLeft(), viewOffset[1] - getTop() };

		// Example: parent at screen x 50, view left 30, so the view is at screen 80; a touch at
		// raw x 90 gives touchOffset 10 and viewOffset 50.
		this.touchOffset = new int[]
		{ (int) event.getRawX() - viewOffset[0], (int) event.getRawY() - viewOffset[1] };

		// Without bounds set beforehand, an AlbumPageView parent gives its size; any other parent
		// limits the view to its current right and bottom edges.
		if ( maxBounds == null )
		{
			if ( getParent() != null && getParent() instanceof AlbumPageView )
			{
				AlbumPageView parent = (AlbumPageView) getParent();
				maxBounds = new int[]
				{ parent.getWidth(), parent.getHeight() };
			}
			else
			{
				maxBounds = new int[]
				{ getLeft() + getWidth(), getTop() + getHeight() };
			}
		}

		// origin defaults to the parent's top-left unless setOrigin or setBounds ran first.
		if ( origin == null )
		{
			origin = new int[]
			{ 0, 0 };
		}
	}

	public boolean hasChanged()
	{
		return ( initialBounds != null
				&& ( initialBounds[0] != getLeft()
						|| initialBounds[1] != getTop()
						|| initialBounds[2] != getRight()
						|| initialBounds[3] != getBottom() ) )
				|| dataChanged;
	}

	public void setBounds ( int maxW, int maxH, int originX, int originY )
	{
		setMaxBounds ( maxW, maxH );
		setOrigin ( originX, originY );
	}

	public void setOrigin ( int originX, int originY )
	{
		origin = new int[]
		{ originX, originY };
	}

	public void setMaxBounds ( int w, int h )
	{
		maxBounds = new int[]
		{ w, h };
	}

	/**
	 * Adds the margins back to the layout margins, so the result is the text's own top-left,
	 * matching X and Y in data.
	 */
	public Point getPosition()
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		return new Point ( layoutParams.leftMargin + marginX, layoutParams.topMargin + marginY );
	}

	/**
	 * Reads the laid-out size, so it is meaningful only after layout.
	 */
	public Point getSize()
	{
		return new Point ( getWidth() - marginX * 2, getHeight() - marginY * 2 );
	}

	@Override
	public boolean onTouchEvent ( MotionEvent event )
	{
		// Read-only views pass touches to ImageView and do not drag or report clicks.
		if ( !editable )
			return super.onTouchEvent ( event );

		int index = event.getActionIndex();
		int action = event.getActionMasked();

		switch ( action )
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// Captured on the first touch only, so hasChanged compares against where the view
				// was before any drag.
				if ( initialBounds == null )
				{
					initialBounds = new int[]
					{ getLeft(), getTop(), getRight(), getBottom() };
				}

				// Only the first pointer starts a drag; a second pointer is consumed without
				// effect.
				if ( index > 1 )
				{
					// Desactivando multi selecion en el lienzo principal
					return true;
				}
				if ( index == 0 )
				{
					startDrag ( event );
				}
				return true;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Moves within 250 ms of touching down are ignored, so a quick tap does not move
				// the view.
				if ( dragState == 1 )
				{
					/*******************************************************************************
					 * Si el drag no viene precedido por un comando startDrag evitamos
					 * movernos ya que no hay datos de offset
					 ******************************************************************************/
					if ( Calendar.getInstance().getTimeInMillis() - downTime.getTimeInMillis() < 250 )
						return true;

					// Continuing the example: moving the touch to raw x 140 gives position 140 -
					// 10 - 50 = 80.
					position[0] = (int) event.getRawX() - touchOffset[0] - viewOffset[0];
					position[1] = (int) event.getRawY() - touchOffset[1] - viewOffset[1];

					// Left and top may reach past origin by the margin, since the margin is only
					// transparent padding.
					if ( position[0] < origin[0] - marginX ) position[0] = origin[0] - marginX;
					if ( position[1] < origin[1] - marginY ) position[1] = origin[1] - marginY;
					// Right and bottom are first held within maxBounds less the origin, plus the
					// margin, then strictly within maxBounds.
					if ( position[0] + getWidth() > maxBounds[0] - origin[0] + marginX ) position[0] = maxBounds[0] - origin[0] - getWidth() + marginX;
					if ( position[1] + getHeight() > maxBounds[1] - origin[1] + marginY ) position[1] = maxBounds[1] - origin[1] - getHeight() + marginY;
					if ( position[0] + getWidth() > maxBounds[0] ) position[0] = maxBounds[0] - getWidth();
					if ( position[1] + getHeight() > maxBounds[1] ) position[1] = maxBounds[1] - getHeight();

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
					layoutParams.leftMargin = position[0];
					layoutParams.topMargin = position[1];

					this.setLayoutParams ( layoutParams );
					this.invalidate();
				}
				else
				{
					this.invalidate();
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				this.dragState = 0;
				// A touch released within 250 ms of going down counts as a click on the listener,
				// if one is set.
				if ( Calendar.getInstance().getTimeInMillis() - downTime.getTimeInMillis() < 250 )
				{
					if ( listener != null )
					{
						listener.onTextPageClicked ( this );
					}
				}
				this.invalidate();
				return true;
			}
		}
		return false;
	}

	/**
	 * A null argument keeps the current data and does not mark the view as changed.
	 */
	public void setData ( JSONObject data )
	{
		if ( data == null ) return;
		this.data = data;
		renderText();
		dataChanged = true;
	}

	/**
	 * Re-rendered because visibility of empty text depends on editable.
	 */
	public void setEditable ( boolean editable )
	{
		this.editable = editable;
		renderText();
	}

	public void setTextPageViewInterface ( TextPageViewInterface listener )
	{
		this.listener = listener;
	}
}
