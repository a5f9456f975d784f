/*
 * Lets the user pick a crop rectangle over a photo and turn the photo in quarter turns, working on
 * a JSON string carried in the "EDIT_PHOTO_DATA" intent extra. onCreate shows a progress bar and
 * runs loadPhotoData on a background task, which parses the JSON, loads a bitmap sized to the
 * screen and scales the crop into bitmap pixels. setupViews then runs on the UI thread and adds a
 * drawn crop frame and two corner handles to the workspace. One touch listener drags the frame or
 * resizes it from a corner, and updateCropLayout keeps the three views lined up. The progress
 * bar's visibility serves as the "loaded" flag that rotate, back and the menu check, and
 * saveAndFinish turns the frame back into photo pixels for the result.
 */
package com.elneren.activities.manager_products.edit_album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elneren.editor.AlbumPageView;
import com.elneren.editor.Photo;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.viaindice_chrismas.R;

import org.json.JSONObject;

public class EditPhoto extends Activity {

    /**
     * Static, so the background load and the UI thread share it. It is set to null again when
     * saving or when the image cannot be shown.
     */
    private static Bitmap sourceBitmap;

    private RelativeLayout workspace;
    private ImageView photoView;
    private ProgressBar progressBar;
    private View cropFrame;
    /**
     * Both are handleSize squares. The top-left one sits on the frame's origin, and the
     * bottom-right one has its right and bottom edges on the frame's edges.
     */
    private ImageView topLeftHandle, bottomRightHandle;
    /**
     * Read from dimension resources in onCreate. minCropSize is the smallest width and height a
     * corner drag can leave the frame.
     */
    private int handleSize, minCropSize;

    // Informacion sobre el corte
    private boolean keepAspectRatio = false, showSaveAction;
    /**
     * Read in photo pixels, then multiplied by scaleFactor. After that they are bitmap pixels,
     * which the frame's layout margins use directly.
     */
    private int cropX, cropY, cropWidth, cropHeight; // Coordenadas y tamaño de la imagen base
    private float aspectRatio, scaleFactor; // Ratio del componente y factor de escala de la imagen usada en el editor
    private int rotation; // En sentido del reloj, para la imagen total (múltiplos de 90)

    /**
     * Runs on the UI thread only after loadPhotoData returned true. Views are added frame first,
     * then handles, so the handles sit above the frame and get touches first where they overlap.
     * The progress bar is hidden last, which tells the other methods that loading has finished.
     */
    private void setupViews() {
        try {
            photoView.setImageBitmap(sourceBitmap);
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando la imagen en la View.", e);
            sourceBitmap = null;
            finish();
        }

        // Acciones
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            // 1 while the primary pointer is down on the view; moves are only applied in that
            // state.
            private int dragging;
            private int[] viewOffset, grabOffset;
            private int[] motionPos = new int[2];
            private int newLeft, newTop, newWidth, newHeight;
            private int handle;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 0 for the frame, 1 for the top-left handle, 2 for the bottom-right handle, as
                // set in the setTag calls below.
                handle = (int) v.getTag();
                int index = event.getActionIndex();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_DOWN:
                        // A second finger is consumed but starts nothing. Any pointer going up
                        // ends the drag below.
                        if (index > 0) {
                            return true;
                        }

                        // Sólo un puntero de control
                        dragging = 1;
                        motionPos[0] = v.getLeft(); // Inicializar porque no siempre se llama a ACTION_MOVE.
                        motionPos[1] = v.getTop();

                        // Offset posición objeto e imagen.
                        int[] viewXY = new int[2];
                        v.getLocationOnScreen(viewXY);
                        // viewOffset is the parent's origin on screen, and grabOffset is where the
                        // finger sits inside the view. A move puts the view at raw minus both.
                        // Example: a parent at screen (0,150) and a view at (40,60) give a screen
                        // position of (40,210), so viewOffset is (0,150). A touch at raw (55,230)
                        // gives grabOffset (15,20). Moving to raw (75,250) then places the view at
                        // (75-15-0, 250-20-150) = (60,80).
                        viewOffset = new int[]{viewXY[0] - v.getLeft(), viewXY[1] - v.getTop()};

                        // Offset posición puntero y objeto.
                        grabOffset = new int[]{(int) event.getRawX() - viewXY[0], (int) event.getRawY() - viewXY[1]};
                        return true;

                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        // Ignoramos por ahora el resto de punteros
                        dragging = 0;
                        v.invalidate();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // A move that arrives without a drag in progress is only redrawn.
                        if (dragging != 1) {
                            v.invalidate();
                            return true;
                        }

                        // Nueva posición del objeto, relativa a su padre.
                        motionPos[0] = (int) event.getRawX() - grabOffset[0] - viewOffset[0];
                        motionPos[1] = (int) event.getRawY() - grabOffset[1] - viewOffset[1];

                        // Ajustar figura del objeto
                        switch (handle) {
                            case 0: // Marco recorte

                                // Ajustar posición
                                if (motionPos[0] < 0) motionPos[0] = 0;
                                // The frame keeps its size and is only moved so that it stays
                                // fully inside the workspace.
                                if (motionPos[1] < 0) motionPos[1] = 0;
                                if (motionPos[0] + v.getWidth() > workspace.getWidth()) {
                                    motionPos[0] = workspace.getWidth() - v.getWidth();
                                }
                                if (motionPos[1] + v.getHeight() > workspace.getHeight()) {
                                    motionPos[1] = workspace.getHeight() - v.getHeight();
                                }
                                newLeft = motionPos[0];
                                newTop = motionPos[1];
                                newWidth = v.getWidth();
                                newHeight = v.getHeight();
                                break;

                            case 1: // Punto superior izquierda

                                // Ajustar posición si lo necesario para no cambiar el punto opuesto.
                                if (motionPos[0] < 0) motionPos[0] = 0;
                                if (motionPos[1] < 0) motionPos[1] = 0;
                                // The opposite edge is the bottom-right handle's left plus
                                // handleSize. The new corner must stay at least minCropSize before
                                // it, so the opposite corner never moves.
                                if (motionPos[0] + minCropSize > bottomRightHandle.getLeft() + handleSize) {
                                    motionPos[0] = bottomRightHandle.getLeft() + handleSize - minCropSize;
                                }
                                if (motionPos[1] + minCropSize > bottomRightHandle.getTop() + handleSize) {
                                    motionPos[1] = bottomRightHandle.getTop() + handleSize - minCropSize;
                                }
                                newLeft = motionPos[0];
                                newTop = motionPos[1];
                                newWidth = bottomRightHandle.getLeft() + handleSize - newLeft;
                                newHeight = bottomRightHandle.getTop() + handleSize - newTop;

                                // Mantener proporción. Cambiar el tamaño mayor al menor.
                                if (keepAspectRatio) {
                                    // bottomRightHeight holds a candidate width, newHeight *
                                    // aspectRatio. If that is too wide, the height shrinks
                                    // instead. Example with ratio 1.5 and a 300x240 box: 360 >
                                    // 300, so the height becomes 200. With a 400x240 box the width
                                    // becomes 360.
                                    int bottomRightHeight;
                                    if (newWidth / (float) newHeight != aspectRatio) {
                                        bottomRightHeight = Math.round(newHeight * aspectRatio);
                                        int fittedHeight = newHeight;
                                        if (bottomRightHeight > newWidth) {
                                            fittedHeight = Math.round(newWidth / aspectRatio);
                                            bottomRightHeight = newWidth;
                                        }

                                        // Ajustar posición para mantener esquina opuesta.
                                        newLeft += newWidth - bottomRightHeight;
                                        // Shifts left and top by the amount the box shrank, so the
                                        // bottom-right corner stays put. In the 300x240 example,
                                        // top moves down by 40; in the 400x240 example, left moves
                                        // right by 40.
                                        newTop += newHeight - fittedHeight;
                                        newWidth = bottomRightHeight;
                                        newHeight = fittedHeight;
                                    }
                                }
                                break;

                            // First enforces minCropSize measured from the top-left handle, then
                            // clamps to the workspace. If the two clash, the workspace clamp wins
                            // because it is applied last.
                            case 2: // Punto inferior derecha
                                // Ajustar posición
                                if (motionPos[0] + handleSize < topLeftHandle.getLeft() + minCropSize) {
                                    motionPos[0] = topLeftHandle.getLeft() + minCropSize - handleSize;
                                }
                                if (motionPos[1] + handleSize < topLeftHandle.getTop() + minCropSize) {
                                    motionPos[1] = topLeftHandle.getTop() + minCropSize - handleSize;
                                }
                                if (motionPos[0] + handleSize > workspace.getWidth()) {
                                    motionPos[0] = workspace.getWidth() - handleSize;
                                }
                                if (motionPos[1] + handleSize > workspace.getHeight()) {
                                    motionPos[1] = workspace.getHeight() - handleSize;
                                }
                                newLeft = topLeftHandle.getLeft();
                                newTop = topLeftHandle.getTop();
                                newWidth = motionPos[0] + handleSize - newLeft;
                                newHeight = motionPos[1] + handleSize - newTop;

                                // Mantener proporción. Cambiar el tamaño mayor al menor.
                                if (keepAspectRatio) {
                                    // The same fit as the top-left case, but here the top-left
                                    // corner is fixed, so only the size changes and no shift is
                                    // needed.
                                    if (newWidth / (float) newHeight != aspectRatio) {
                                        int bottomRightHeight = Math.round(newHeight * aspectRatio);
                                        if (bottomRightHeight > newWidth) {
                                            newHeight = Math.round(newWidth / aspectRatio);
                                        } else {
                                            newWidth = bottomRightHeight;
                                        }
                                    }
                                }
                                break;
                        }

                        // Actualizar controles
                        updateCropLayout(newLeft, newTop, newWidth, newHeight);
                        v.invalidate();
                        return true;
                }
                // Other actions, such as a cancel, are not consumed.
                return false;
            }
        };

        // Marco de corte
        RelativeLayout.LayoutParams paramsCorte = new RelativeLayout.LayoutParams(cropWidth, cropHeight);
        paramsCorte.leftMargin = cropX;
        paramsCorte.topMargin = cropY;
        cropFrame = new View(this) {
            private Paint paint = new Paint();
            private int[] frameColors = new int[]{0xFFFFFFFF, 0xFF888888, 0xFF000000};

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (paint == null) {
                    paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setStrokeWidth(1);
                }
                // One less than the size, so the outermost line falls on the last pixel inside the
                // view.
                int w = getWidth() - 1;
                int h = getHeight() - 1;
                // Draws three nested one-pixel outlines, each inset one more pixel, in white, grey
                // and black, so the frame shows on both light and dark photos.
                for (int i = 0; i < 3; i++) {
                    paint.setColor(frameColors[i]);
                    canvas.drawLine(i, i, w - i, i, paint); // Superior
                    canvas.drawLine(w - i, i, w - i, h - i, paint); // Lateral derecha
                    canvas.drawLine(w - i, h - i, i, h - i, paint); // Inferior
                    canvas.drawLine(i, h - i, i, i, paint); // Lateral izquierda
                }
            }
        };
        cropFrame.setTag(0);
        cropFrame.setOnTouchListener(onTouchListener);
        workspace.addView(cropFrame, paramsCorte);

        // Puntos de control
        topLeftHandle = new ImageView(this);
        // The handle's margins put it on the frame's top-left corner, which the top-left drag case
        // reads back through getLeft and getTop.
        topLeftHandle.setImageResource(R.drawable.image_phone_redim);
        topLeftHandle.setTag(1);
        topLeftHandle.setOnTouchListener(onTouchListener);
        topLeftHandle.setBackgroundColor(0xFF0000FF);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(handleSize, handleSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = cropX;
        params.topMargin = cropY;
        workspace.addView(topLeftHandle, params);

        // Offset by handleSize so the handle's right and bottom edges meet the frame's. The
        // bottom-right drag and resize cases rely on this alignment.
        bottomRightHandle = new ImageView(this);
        bottomRightHandle.setImageResource(R.drawable.image_phone_redim);
        bottomRightHandle.setTag(2);
        bottomRightHandle.setOnTouchListener(onTouchListener);
        bottomRightHandle.setBackgroundColor(0xFF0000FF);
        params = new RelativeLayout.LayoutParams(handleSize, handleSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = cropX + cropWidth - handleSize;
        params.topMargin = cropY + cropHeight - handleSize;
        workspace.addView(bottomRightHandle, params);

        progressBar.setVisibility(View.GONE);

        // Botón volver
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    //  Actualizar marco recorte y controlador
    private void updateCropLayout(int left, int top, int width, int height) {
        // The frame gets fresh params, while the handles reuse theirs. The bottom-right handle
        // uses its measured size rather than handleSize to align with the frame's far corner.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = left;
        params.topMargin = top;
        cropFrame.setLayoutParams(params);

        // Puntos de control
        params = (RelativeLayout.LayoutParams) topLeftHandle.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = left;
        params.topMargin = top;
        topLeftHandle.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) bottomRightHandle.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = left + width - bottomRightHandle.getWidth();
        params.topMargin = top + height - bottomRightHandle.getHeight();
        bottomRightHandle.setLayoutParams(params);
    }

    /**
     * Runs on the background thread. It returns false on any failure, and onPostExecute then
     * finishes the activity. The order matters: the crop is read in photo pixels, scaleFactor can
     * only be computed once the bitmap exists, and the crop is then scaled before the stored
     * rotation is applied.
     */
    private boolean loadPhotoData() {

        // Obtener datos imagen
        JSONObject photoData;
        try {
            // The JSON must hold an "IMAGE" object with FILENAME, X, Y, WIDTH and HEIGHT.
            // FILL_MODE and ROTATIONS are optional.
            photoData = new JSONObject(getIntent().getStringExtra("EDIT_PHOTO_DATA"));
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando datos Intent", e);
            return false;
        }

        // Preparar objeto imagen
        AppUtilities.logDebug(getLocalClassName(), "Entramos a crear el objeto photo");
        Photo photo;
        try {
            JSONObject jsonImage = photoData.getJSONObject("IMAGE");
            String FileName = jsonImage.getString("FILENAME");

            // Foto de Google Fotos o imagen del dispositivo.
            if (FileName.startsWith("GoogleFotos-")) {
                // A name with the "GoogleFotos-" prefix has the prefix stripped and is built with
                // zero left, top and width. Any other name is built through the content resolver.
                int Left = 0, Top = 0, Width = 0;
                FileName = FileName.substring("GoogleFotos-".length());
                photo = new Photo(0, FileName, Left, Top, Width);
            } else {
                photo = new Photo(0, FileName, 0, getContentResolver());
            }

            // Posición y tamaño del corte en la imagen base
            cropX = jsonImage.getInt("X");
            cropY = jsonImage.getInt("Y");
            cropWidth = jsonImage.getInt("WIDTH");
            cropHeight = jsonImage.getInt("HEIGHT");

            // Tamaño 0: usar el resto de la imagen desde la posición del corte.
            if (cropWidth == 0) {
                // Example: for a photo 4000 wide with X 1000 and WIDTH 0, the crop width becomes
                // 3000.
                cropWidth = photo.getWidth() - cropX;
            }
            if (cropHeight == 0) {
                cropHeight = photo.getHeight() - cropY;
            }

            // Tipo de corte (opcional).
            String fillMode = photoData.has("FILL_MODE") ? photoData.getString("FILL_MODE") : "INSIDEx2";
            // Only "FULL", in any case, locks the ratio; the default and any other value leave the
            // frame free. aspectRatio is then taken from the crop in photo pixels.
            keepAspectRatio = fillMode.equalsIgnoreCase("FULL");

            // Relación de aspecto del área editable de la página, para actualizar el marco y keepAspectRatio.
            aspectRatio = (float) cropWidth / cropHeight;
        } catch (Exception e) {
            // photoData is always set here, because a parse failure returned earlier.
            String datos = photoData.toString();
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando datos imagen [" + datos + "].", e);
            return false;
        }

        // Tamaño del area de trabajo menos márgenes (action bar + barra de estado).
        int actionBar = getActionBar() != null ? getActionBar().getHeight() : 0;
        // Before layout the action bar may report a height of zero, so a fixed 100 is used
        // instead.
        if (actionBar <= 0) {
            actionBar = 100; // valor por defecto
            AppUtilities.logDebug(getLocalClassName(), "Altura action bar no obtenida, inicializa a " + actionBar + ".");
        }

        int statusBar = 50; // Supongo 50px
        int offset = actionBar + statusBar;
        // Example: a 1080x1920 screen with an offset of 150 gives 930x1770, so maxSize is 930.
        int width = BitmapUtils.screenWidth - offset;
        int height = BitmapUtils.screenHeight - offset;
        AppUtilities.logDebug(getLocalClassName(), "Medidas area de trabajo: " + width + "x" + height + " [margin:" + offset + "]");

        // Máximo tamaño (el menor de ancho/alto).
        int maxSize = Math.min(width, height); // Valor final
        AppUtilities.logDebug(getLocalClassName(), "Medidas ajustadas a: " + maxSize);

        // Obtener imagen
        sourceBitmap = BitmapUtils.loadBitmap(getContentResolver(), photo, maxSize, maxSize, false, true);
        // The bitmap is requested within a maxSize square. A null bitmap or one with no width or
        // height ends the load with false.
        if (sourceBitmap == null || sourceBitmap.getWidth() <= 0 || sourceBitmap.getHeight() <= 0) {
            AppUtilities.logError(getLocalClassName(), "Error obtenienedo imagen para foto [" + (sourceBitmap == null ? "null" : "-1") + "]");
            return false;
        }
        AppUtilities.logDebug(getLocalClassName(), "    photo: " + photo.getWidth() + "x" + photo.getHeight());
        AppUtilities.logDebug(getLocalClassName(), "    BITMAP: " + sourceBitmap.getWidth() + "x" + sourceBitmap.getHeight());

        // Factor de escala imagen y tamaño para mostrar el marco en el layout
        scaleFactor = (float) sourceBitmap.getWidth() / (float) photo.getWidth(); // Factor escala de la imagen
        // Example: a bitmap 930 wide from a photo 4000 wide gives 0.2325, so a crop X of 1000
        // becomes 232 after truncation.
        AppUtilities.logDebug(getLocalClassName(), "    factor: " + scaleFactor);

        // Tamaño / posición marco.
        cropX = (int) (cropX * scaleFactor);
        cropY = (int) (cropY * scaleFactor);
        cropWidth = (int) (cropWidth * scaleFactor);
        cropHeight = (int) (cropHeight * scaleFactor);

        // Rotar si es necesario
        rotation = 0;
        // A missing or unreadable ROTATIONS is logged and leaves the rotation at 0.
        try {
            rotation = photoData.getInt("ROTATIONS");
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo datos rotacion.", e);
        }
        // The progress bar is still visible here, so each rotate(90) only turns the bitmap and
        // leaves the rotation and crop fields alone; the stored value is kept as read. A negative
        // value gives a negative count, so no turns are made.
        if (rotation != 0) {
            int rotate = rotation / 90;
            while (rotate > 0) {
                if (!rotate(90)) {
                    return false;
                } else {
                    rotate--;
                }
            }
        }

        // Resumen y salir.
        String info = "EditPhoto:";
        // Logs the scaled crop and the ratio mode for debugging.
        info += "\n  crop: " + cropX + "," + cropY + " " + cropWidth + "x" + cropHeight;
        info += "\n  prop: " + aspectRatio + " [keep:" + keepAspectRatio + "]";
        AppUtilities.logDebug(getLocalClassName(), info);
        return true;
    }

    /**
     * Turns the whole bitmap by the given degrees and returns false if any step throws. Before
     * setupViews has hidden the progress bar, only the bitmap changes. After that, the image view,
     * the rotation and the frame are all updated.
     */
    private boolean rotate(int degrees) {
        try {
            int oldWidth = sourceBitmap.getWidth();
            int oldHeight = sourceBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

            // Sólo se actualizan las vistas cuando ya están creadas (carga terminada).
            if (progressBar.getVisibility() == View.GONE) {
                // oldWidth and oldHeight above still hold the bitmap size from before the turn,
                // and the new frame position is computed from them.
                photoView.setImageBitmap(sourceBitmap);

                // Kept in the range 0 to 359. Example: 0 plus -90 gives -90, which becomes 270.
                rotation += degrees;
                if (rotation < 0) {
                    rotation += 360;
                } else if (rotation >= 360) {
                    rotation -= 360;
                }

                // The frame turns with the photo, a square one too.
                {
                    // Actualizar tamaño y posición del marco.
                    cropX = cropFrame.getLeft();
                    // Starts from the frame's current layout, which is in bitmap pixels.
                    cropY = cropFrame.getTop();
                    cropWidth = cropFrame.getWidth();
                    cropHeight = cropFrame.getHeight();
                    if (keepAspectRatio) {

                        // Centro marco
                        int centerX = cropX + cropWidth / 2;
                        // With a locked ratio, the frame's centre is turned but the frame keeps
                        // its width and height unswapped, then it is clamped back inside the
                        // bitmap.
                        int centerY = cropY + cropHeight / 2;

                        // Nueva posición tal que (Nx, Ny) => (Cy, W-Cx)
                        if (degrees < 0) { // Rotacion a izquierdas
                            // Example: turning left with oldWidth 900, centre (200,100) and a
                            // 120x80 frame gives (100-60, 900-200-40) = (40,660).
                            cropX = centerY - cropWidth / 2;
                            cropY = oldWidth - centerX - cropHeight / 2;
                        }
                        // Nueva posición tal que (Nx, Ny) => (H-Cy, Cx)
                        else { // Rotación a derechas
                            // Example: turning right with oldHeight 600, the same centre and frame
                            // give (600-100-60, 200-40) = (440,160).
                            cropX = oldHeight - centerY - cropWidth / 2;
                            cropY = centerX - cropHeight / 2;
                        }

                        // Asegurar posición.
                        if (cropX < 0) cropX = 0;
                        if (cropY < 0) cropY = 0;

                        // Ajustar tamaño si es necesario.
                        if (cropWidth > sourceBitmap.getWidth()) {
                            // The frame is shrunk to fit the bitmap while keeping aspectRatio:
                            // width first, then height.
                            cropWidth = sourceBitmap.getWidth();
                            cropHeight = Math.round(cropWidth / aspectRatio);
                        }
                        if (cropHeight > sourceBitmap.getHeight()) {
                            cropHeight = sourceBitmap.getHeight();
                            cropWidth = Math.round(cropHeight * aspectRatio);
                        }

                        // Ajustar posición nuevamente con el tamaño.
                        if (cropX + cropWidth > sourceBitmap.getWidth()) {
                            // Runs after the size fit, so a frame moved too far right or down is
                            // pulled back to end at the bitmap's edge.
                            cropX = sourceBitmap.getWidth() - cropWidth;
                        }
                        if (cropY + cropHeight > sourceBitmap.getHeight()) {
                            cropY = sourceBitmap.getHeight() - cropHeight;
                        }
                    } else {
                        // Without a lock, the frame's corners turn with the photo and its sides
                        // swap. Example: turning left with oldWidth 900, a frame at (50,30) sized
                        // 200x100 moves to (30, 900-50-200) = (30,650).
                        if (degrees < 0) { // Rotacion a izquierdas
                            int temp = cropY;
                            cropY = oldWidth - cropX - cropWidth;
                            cropX = temp;
                        }
                        // Nueva posición tal que (Nx, Ny) => (H-Cy, Cx)
                        else { // Rotación a derechas
                            // Example: turning right with oldHeight 600, the same frame moves to
                            // (600-30-100, 50) = (470,50) and becomes 100x200 after the swap
                            // below.
                            int temp = cropX;
                            cropX = oldHeight - cropY - cropHeight;
                            cropY = temp;
                        }

                        // Intercambiar dimensiones marco.
                        int temp = cropWidth;
                        cropWidth = cropHeight;
                        cropHeight = temp;
                    }
                }

                // Actualizar marco.
                updateCropLayout(cropX, cropY, cropWidth, cropHeight);
            }
            AppUtilities.logInfo(AlbumPageView.class.getClass().getName(), "    MakeRotation: Imagen Rotada (" + degrees + "): " + sourceBitmap.getWidth() + "x" + sourceBitmap.getHeight());
            return true;
        } catch (Exception e) {
            AppUtilities.logError(AlbumPageView.class.getClass().getName(), "Error rotando imagen (" + degrees + ")");
            return false;
        }
    }

    /**
     * Re-reads the original JSON. The frame is divided by scaleFactor to get photo pixels, which
     * are written as floats into "IMAGE". The top-level box (X, Y, WIDTH, HEIGHT) only changes
     * when its ratio differs from the frame's. If any step throws, the original string is returned
     * unchanged, still with RESULT_OK.
     */
    private void saveAndFinish() {
        String jsonData = getIntent().getStringExtra("EDIT_PHOTO_DATA");
        try {
            JSONObject photoData = new JSONObject(jsonData);
            int imgX = photoData.getInt("X");
            int imgY = photoData.getInt("Y");
            int imgWidth = photoData.getInt("WIDTH");
            int imgHeight = photoData.getInt("HEIGHT");

            JSONObject placeHolderSize = photoData.getJSONObject("FP_BASE");
            double layoutFactor = photoData.getDouble("FACTOR");
            int baseWidth = placeHolderSize.getInt("WIDTH");
            int baseHeight = placeHolderSize.getInt("HEIGHT");
            // The FP_BASE size is scaled by FACTOR. Example: 500x400 with FACTOR 0.5 gives
            // 250x200.
            baseWidth = Math.round(baseWidth * (float) layoutFactor);
            baseHeight = Math.round(baseHeight * (float) layoutFactor);

            // Tamaño en pixels de la imagen visualizada en el componente.
            float paintedWidth = (float) cropFrame.getWidth() / scaleFactor;
            // Example: a frame 232 wide with scaleFactor 0.2325 comes to about 997.8 photo pixels.
            float paintedHeight = (float) cropFrame.getHeight() / scaleFactor;
            float paintedX = (float) cropFrame.getLeft() / scaleFactor;
            float paintedY = (float) cropFrame.getTop() / scaleFactor;

            // Recalcular posición y tamaño, con los datos originales como mínimos
            JSONObject crop = photoData.getJSONObject("IMAGE");
            // aspectRatio1 is the ratio of the top-level box, and aspectRatio2 the ratio of the
            // chosen crop.
            float aspectRatio1 = imgWidth / (float) imgHeight;
            float aspectRatio2 = paintedWidth / paintedHeight;

            // A difference of up to 0.1 keeps the box as it is. Beyond that, the base size is
            // first grown to at least the box, then cut to the crop's ratio along whichever side
            // overflows.
            if (Math.abs(aspectRatio1 - aspectRatio2) > 0.1) {
                // Ajustar tamaño
                if (baseWidth < imgWidth) {
                    baseWidth = imgWidth;
                }
                if (baseHeight < imgHeight) {
                    baseHeight = imgHeight;
                }
                // Example: a 300x200 box with a 1000x1000 crop. The base of 250x200 is grown to
                // 300x200. The fitted height of 300 is more than 200, so the width becomes 200,
                // giving a 200x200 box.
                int baseHeightFit = Math.round((baseWidth * paintedHeight) / paintedWidth);
                if (baseHeightFit > baseHeight) {
                    // El tamaño base es demasiado ancho
                    baseWidth = Math.round((baseHeight * paintedWidth) / paintedHeight);
                } else {
                    baseHeight = baseHeightFit;
                }

                // Recalcular posición en el mismo centro
                imgX = imgX + (imgWidth - baseWidth) / 2;
                // The box stays centred on its old centre, clamped at 0. In the example, X moves
                // by (300-200)/2 = 50 and Y does not move.
                imgY = imgY + (imgHeight - baseHeight) / 2;
                if (imgX < 0) imgX = 0;
                if (imgY < 0) imgY = 0;

                imgWidth = baseWidth;
                imgHeight = baseHeight;
            }

            crop.put("X", paintedX);
            crop.put("Y", paintedY);
            crop.put("WIDTH", paintedWidth);
            crop.put("HEIGHT", paintedHeight);

            // Guardar datos en json
            photoData.put("ROTATIONS", rotation);
            // ROTATIONS is written as the normalised rotation from rotate.
            photoData.put("X", imgX);
            photoData.put("Y", imgY);
            photoData.put("WIDTH", imgWidth);
            photoData.put("HEIGHT", imgHeight);
            jsonData = photoData.toString();
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error guardando nuevos datos imagen.", e);
        }
        // Releases the shared bitmap before finishing.
        sourceBitmap = null;
        Intent returnIntent = new Intent();
        returnIntent.putExtra("EDIT_PHOTO_DATA", jsonData);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Ignored while loading. When the save action is shown, back leaves without calling
     * saveAndFinish, so no result is set here; otherwise back saves.
     */
    @Override
    public void onBackPressed() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            // En tratamiento
            return;
        }

        if (showSaveAction) {
            // Salir sin guardar
            super.onBackPressed();
        } else {
            // Guardar y salir
            saveAndFinish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handle sizes and the save-action flag are read here on the UI thread, before the
        // background load, because setupViews and the menu use them afterwards.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_photo);

        workspace = findViewById(R.id.workspace);
        photoView = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.progress_bar);
        // Shown first, so rotate, back and the menu treat the activity as still loading until
        // setupViews hides the bar.
        progressBar.setVisibility(View.VISIBLE);
        handleSize = getResources().getDimensionPixelSize(R.dimen.edit_photo_pointcrop_size);
        minCropSize = getResources().getDimensionPixelSize(R.dimen.edit_photo_crop_min_size);
        // A config flag with a default of false. It decides whether the OK item is shown and what
        // back does.
        showSaveAction = (Boolean) AppConfiguration.getAppItem("ALLOW_TEXT_SELECTOR_SHOW_SAVE", false);

        // Mostrar progressbar y cargar imagen
        AsyncTask task = new AsyncTask<Object, Object, Boolean>() {

            // doInBackground runs loadPhotoData off the UI thread, and onPostExecute runs back on
            // it, so view setup happens only after a successful load.
            @Override
            protected Boolean doInBackground(Object... params) {
                return loadPhotoData(); // Subproceso paralelo
            }

            @Override
            protected void onPostExecute(Boolean isOk) {
                if (isOk) {
                    setupViews(); // Back on UIThread
                } else {
                    finish();
                }
            }
        };
        task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_photo, menu);
        // The OK item is shown only when the save action is enabled.
        menu.findItem(R.id.action_ok).setVisible(showSaveAction);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While loading, every item returns false without acting, because the frame and handles do
        // not exist yet.
        if (progressBar.getVisibility() == View.VISIBLE) {
            // En tratamiento
            return false;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_ok:
                saveAndFinish();
                break;

            // The rotate items pass -90 or 90 to rotate, and its result is not checked.
            case R.id.action_rotate_left:
                rotate(-90);
                break;

            case R.id.action_rotate_right:
                rotate(90);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
