package com.elneren.activities.sale_process;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elneren.cart2.CartTable;
import com.elneren.cart2.FormatsTable;
import com.elneren.database.DatabaseManager;
import com.elneren.editor.AlbumPageView;
import com.elneren.editor.Photo;
import com.elneren.cart.AlbumCartItem;
import com.elneren.cart.CartItem;
import com.elneren.cart.PrintCartItem;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.elneren.utilidades.CompositionManager;
import com.elneren.utilidades.CompositionManager.PageComposerHost;
import com.elneren.utilidades.ContextHandler;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.HandlerAsyncTask;
import com.elneren.utilidades.ReportManager;
import com.elneren.utilidades.VIA_UtilsC;
import com.viaindice_chrismas.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaleProcessSend extends Activity
							 implements DialogInterface.OnClickListener, PageComposerHost  {
	// Control de proceso en segundo plano
	private ContextHandler handler;

	// Paneles UI mostrar informacion
	private RelativeLayout progressFrame, workspace;
	private ImageView pagePreview;
	private AlbumPageView currentPageView;
	private TextView titleText, detailText, itemText;
	private ProgressBar pageProgress, totalProgress;

	// Otras variables de control
	private ArrayList<CartItem> pendingItems;
	private int orderId, itemIndex;
	private String uploadUrl;
	private boolean cancelled, failed, networkError;

	// Solo en debug
	private DebugSettings debugSettings;

	// Define los objetos que tienen una accion debug
	private class DebugSettings {
		private SparseBooleanArray checkStates;

		public DebugSettings() {
			checkStates = new SparseBooleanArray();
		}

		public boolean isChecked(Integer id) {
			return checkStates.get(id);
		}

		public void setChecked(Integer id, boolean checked) {
			checkStates.put(id, checked);
		}
	}

	// Manejador que actualiza la interfaz durante la generacion de fotos y su envio
	private static class SendHandler extends ContextHandler {
		SaleProcessSend activity;

		@Override
		public void handleMessage(Message msg) {
			// The activity is resolved lazily on the first message, from the context given to
			// attach().
			if (activity == null)
				activity = (SaleProcessSend) getContext();

			switch (msg.what) {
				case 1000: // Cargada informacion de configuracion y justo iniciar envio
					if (msg.arg1 == 1)
						activity.startSending();
					else
						activity.showError("Inicializando informacion.");
					break;
				case 1001: // Finalizado enviado pedido, pasar a la pantalla web del pedido
					if (msg.arg1 == 1) {
						// After a back press the background work returns success while cancelled
						// is set. This leaves the screen instead of opening the order page.
						if (activity.cancelled) { // Cancelada operacion
							FlowProcess.getInstance().pop(getContext());
							break;
						}

						try {
	            			// Tiempo de espera antes de pasar a la siguiente pantalla
	            			Thread.sleep(1000);
            			} catch (Exception ex) {
            				AppUtilities.logErrorWithThrowable(activity.getLocalClassName(), "Error perdiendo tiempo.", ex);
            			}

						// Enviado el pedido, el carrito queda vacio
						((CartTable) DatabaseManager.getInstance().getTable((short) 6)).clear();
            			FlowProcess.FlowParams params = new FlowProcess.FlowParams(SaleProcessWebView.class.getName());
						params.putExtra("WEB_EDIT", 1);
						params.putExtra("WEB_ORDER_ID", activity.orderId);

						FlowProcess.getInstance().startScreenFromParams(getContext(), params);
					} else
						activity.showError("No se ha finalizado.");
					break;

				case 1002: // Incrementar progressbar in-task
					ProgressBar bar = (ProgressBar) msg.obj;
					if (bar == null) { // Objeto recibido no existe
						AppUtilities.logError(activity.getLocalClassName(), "Error intentando incrementar progreso, objeto recibido no existe.");
						break;
					}

					// arg1 is a delta added to the current progress, not an absolute value.
					bar.setProgress(bar.getProgress() + msg.arg1);
					// Only the total bar updates the "sent/total" text under it.
					if (bar.getId() == R.id.progressBar) {// Mostrar progreso total con fotografias
						String txt = getContext().getString(R.string.FTP_TOTAL_FOTO);
						txt += " " + bar.getProgress() + "/" + bar.getMax();
						activity.itemText.setText(txt);
					}
					break;
				case 1003: // Cambiar textbox generando item con description
					activity.titleText.setText((String) msg.obj);
					break;
				case 1004: // Cambiar texto detalle del item
					activity.detailText.setText((String) msg.obj);
					break;
				case 1005: // Reset imagen preview
					activity.pagePreview.setVisibility(View.GONE);
					// Quitamos ultima pagina de la generacion pues no es necesario tenerla
					if (activity.currentPageView != null)
						activity.workspace.removeView(activity.currentPageView);
					break;
				case 1006: // Cambiar imagen preview con imagen pagina de album
					// Comprobar si visualizacion actual es preview pagina
					if (activity.currentPageView != null) {
						// Quitamos ultima pagina de la generacion pues no es necesario tenerla
						activity.workspace.removeView(activity.currentPageView);
					}

					// A Bitmap is a print preview shown in the ImageView. Any other object is
					// taken as a AlbumPageView and added to the workspace.
					if (msg.obj instanceof Bitmap) {
						activity.pagePreview.setImageBitmap((Bitmap) msg.obj);
						activity.pagePreview.setVisibility(View.VISIBLE);
					} else {
						activity.pagePreview.setVisibility(View.GONE);
						activity.workspace.addView((AlbumPageView) msg.obj);
						activity.currentPageView.setVisibility(View.VISIBLE);
					}
					break;
			}
		}
	};

	// Dispara operaciones de enviar pedido despues de cargar la informacion necesario
	private void startSending() {
		// A back press while the data was loading leaves the screen instead of sending.
		if (cancelled) {
			FlowProcess.getInstance().pop(this);
			return;
		}
		// Inicializar operaciones de transmitir pedidos
		cancelled = false;
		failed = false;
		networkError = false;
		// -1 so that the first increment in sendPendingItems gives index 0.
		itemIndex = -1;

		// Contar el total de fotos a subir
		int totalItems = 0;
		// The total bar's maximum is the sum of files over all items, including ones already
		// uploaded.
		for (CartItem item: pendingItems)
			totalItems += item.getFiles();

		// Inicializar barras progreso
		totalProgress.setProgress(0);
		totalProgress.setMax(totalItems);
		AppUtilities.logDebug(getLocalClassName(), "Cargadas un total de " + totalItems + " fotos");

		// Mostrar formulario
		progressFrame.setVisibility(View.GONE);
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		// Disparar operaciones en segundo plano
		HandlerAsyncTask operation;
		// Completion posts message 1001 with arg1 1 on success and 0 on failure.
		operation = new HandlerAsyncTask(this, handler, 1001) { // Enviar pedido en segundo plano
			@Override
			protected Integer doInBackground(Object... args) {
				return sendPendingItems() ? 1 : 0; // Resultado operacion
			}
		};
		operation.execute();
	}

	// Carga en segundo plano el pedido a transmitir, prepara todos los items que tiene que enviar (prints o paginas de albums)
	private boolean loadSendData() {
		try {
			cancelled = false;
			failed = false;
			networkError = false;

			// Both URLs must be configured. Empty strings abort the load and make the handler show
			// an error.
			String baseUrlServer = (String) AppConfiguration.getConfigItem("URL_BASE", "");
			if (baseUrlServer.length() == 0) {
				AppUtilities.logError(getLocalClassName(), "No se ha encontrado la URL base.");
				return false;
			} else {
				// Obtener URL de envio
				uploadUrl = (String) AppConfiguration.getConfigItem("URL_ENVIO", "");
				if (uploadUrl.length() == 0) {
					AppUtilities.logError(getLocalClassName(), "No se ha encontrado la URL de ENVIO.");
					return false;
				}

				// Generar URL para transmision fotografia
				uploadUrl = baseUrlServer + ((baseUrlServer.endsWith("/") || uploadUrl.startsWith("/")) ? "" : "/") + uploadUrl;
				AppUtilities.logDebug(getLocalClassName(), "URL envio preparado: " + uploadUrl);

				// Cargar los items del carro
				CartTable shoppingCart = (CartTable) DatabaseManager.getInstance().getTable((short) 6);
				// The cart is re-read on every load, so a retry after an error starts from the
				// stored item state.
				pendingItems = shoppingCart.getCart(getContentResolver(), getContext()).getItems();
			}
		} catch (Exception ex) {
			AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando datos inicales.", ex);
			return false;
		}

		// Fin carga informacion preparados para envino
		return true;
	}

	// Envia pagina de album
	private boolean sendAlbumPage(AlbumCartItem album) {
		String path = itemIndex + "." + album.getLabFolder();
		// One-piece compositions upload as .jpg, otherwise as .zip.
		String extension = ((Boolean) AppConfiguration.getConfigItem("IMAGE_COMPOSITION_ONE_PIECE", false)) ? ".jpg" : ".zip";

		// Cambiar descripcion trabajo en proceso
		sendUiMessage(1003, null, null, album.getDescription());

		// Avanzar progreso pagina de album, reset
		sendUiMessage(1002, 1 - pageProgress.getProgress(), null, pageProgress);
		if (cancelled)
			return true;

		// Calcular el tamanio de imagen para las paginas del album (solo si es necesario)
		JSONObject rescaleParams = new JSONObject();
		int maxWidth = workspace.getWidth(),
			maxHeight = workspace.getHeight();

		// The preview size follows the workspace but never exceeds 712x570.
		maxWidth = (maxWidth > 712) ? 712 : maxWidth;
		maxHeight = (maxHeight > 570) ? 570 : maxHeight;
		File tempFile = null;
		int counter = 0;

		try {
			// Leer estructura de JSON de la composicion original
			CompositionManager compositor = new CompositionManager();
			JSONObject pageLayout = compositor.readComposition(album.getPath(), 1);
			if (cancelled)
				return true;

			// Recorrer todas las paginas procesando las fotografias
			float scaleFactor = -1;
			String[] pageGroups = {"COVER", "INSIDE", "BACKCOVER"};

			for (String currentGroup: pageGroups) {
				if (!pageLayout.has(currentGroup))
					continue;

				JSONArray pages = pageLayout.getJSONArray(currentGroup);
				int totalPages = pages.length();
				for (int c = 0; c < totalPages; c++, counter++) {
					// counter runs across COVER, INSIDE and BACKCOVER together, so pages below the
					// album's uploaded count are skipped on a resumed send. The same counter also
					// names the file ("foto<counter>").
					if (counter < album.getUploaded())
						continue;
					if (cancelled)
						return true;

					// Leer definicion de la pagina
					JSONObject sourcePage = pages.getJSONObject(c),
							   jsonPage = sourcePage;

					// Calcular factor de escalado (solo al principio)
					int originalWidth = jsonPage.getInt("WIDTH"),
					    originalHeight = jsonPage.getInt("HEIGHT");
					// The scale is computed once, from the first page processed, and reused for
					// every later page of the album. It takes the smaller of the width and height
					// ratios so the page fits both limits. Example: a limit of 600x570 and a page
					// of 2000x1000 give 0.3 and 0.57, so 0.3 and a size of 600x300.
					if (scaleFactor < 0) {
						// Calcular factor de escalado necesario para cumplir paginas
						scaleFactor = (float) maxWidth / originalWidth;
						float scaleTemp = (float) maxHeight / originalHeight;
						if (scaleFactor > scaleTemp) // Usar el menor escalado posible
							scaleFactor = scaleTemp;
					}

					// Reducir tamanio paginas post-generacion
					if (scaleFactor < 1) { // Generar para lograr tamanio
						int currentWidth = (int) (originalWidth * scaleFactor),
						    currentHeight = (int) (originalHeight * scaleFactor);
						rescaleParams.put("WIDTH", currentWidth);
						rescaleParams.put("HEIGHT", currentHeight);

						// Corregimos jsonObject original y regeneramos con tamanyos correctos
						String newJson = (new VIA_UtilsC()).makeRescalePage(jsonPage.toString(), rescaleParams.toString());
						jsonPage = new JSONObject(newJson);

						AppUtilities.logDebug(getLocalClassName(), 
										   	  "Preparando imagen pagina a: " + currentWidth + "x" + currentHeight +
							                  " (" + scaleFactor + ")");
					}
					if (cancelled)
						return true;

					// Generar vista de la pagina
					AlbumPageView pageView = new AlbumPageView(getContext(), jsonPage, false, false);
					currentPageView = pageView;
					sendUiMessage(1006, null, null, pageView);
					if (cancelled)
						return true;

					sendUiMessage(1004, null, null, getString(R.string.FTP_GENERAGE_PAGE));
					tempFile = compositor.makePageComposer(this, new File(AppConfiguration.shoppingCartPath), sourcePage);
					if (tempFile == null)
						return false; // Computar error al generar paginas
					if (cancelled)
						return true;

					if (!debugSettings.isChecked(R.id.debugNotSendPicture)) {
						// intentar transmision pagina
						String fileName = "foto" + counter + extension;
						int uploadAttempt = 0;

						try {
							// On retries a new FileInputStream is opened each time, because
							// uploadStream closes the stream it is given. Retries send by parts.
							// There are at most five calls, 100 ms apart; the last call's answer
							// decides.
							boolean uploaded;
							while (!(uploaded = uploadStream(new FileInputStream(tempFile), tempFile.length(), path, fileName, uploadAttempt > 0)) && uploadAttempt < 4 && !cancelled) {
								uploadAttempt++;
								AppUtilities.logDebug(getLocalClassName(), "__Intento fallido de subida de pagina.__");
								try {
									Thread.sleep(100);
								} catch (Exception ex) {
									AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error en la espera tras fallo de subir pagina.", ex);
								}
							}
							if (cancelled)
								return true;

							// Comprobar resultado de la transmision de la pagina
							if (!uploaded) {
								AppUtilities.logError(getLocalClassName(), "Error intentando transferir paginas al servidor.");
								networkError = true;
								return false;
							}

							// Marcar foto enviada en la cesta e informar progreso
							album.markUploaded();
							sendUiMessage(1002, 1, null, totalProgress);
						} catch (Exception ex) {
							AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error enviando pagina " + tempFile.getAbsolutePath(), ex);

							// Enviar informe de error al servidor
							ReportManager.getInstance().reportError("PRC_SEND_album_sending", 'C', getClass().getName() + ".processAlbum",
																    "Error enviando pagina " + tempFile.getAbsolutePath() + "\nItem:" + album.toJson().toString(), ex);
							return false;
						}
						sendUiMessage(1005, null, null, null);
					}
					if (cancelled)
						return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			// Enviar informe de error al servidor
			ReportManager.getInstance().reportError("PRC_SEND_album_pages", 'C', getClass().getName() + ".processAlbum",
												    "Error preparando paginas de album: " + album.toJson().toString(), ex);
			return false;
		}

		// Eliminar archivo si existe
		try {
			if (tempFile != null && !tempFile.delete())
				AppUtilities.logDebug(getLocalClassName(), "No se ha eliminado temporal de generacion de previews (" + tempFile.getAbsolutePath() + ").");
		} catch (Exception ex) {
			AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error eliminando temporal de generacion de previews (" + tempFile.getAbsolutePath() + ").", ex);
		}

		return true;
	}

	// Intenta procesar todos los items pendientes de transmitir
	private boolean sendPendingItems() {
		// Procesar los items pendientes del carro
		while (pendingItems.size() > 0 && !cancelled) {
			// itemIndex advances before completed items are skipped, so the numeric prefix of the
			// upload path matches the item's position in the cart. It starts at -1, so the first
			// item gets 0.
			itemIndex++; // Cargar nuevo item
			CartItem item = pendingItems.remove(0);

			// Avanzar progreso con las fotos ya subidas del item
			int totalPhotosUploaded = item.getUploaded();
			// Photos uploaded in an earlier attempt are added to the total bar first, so the bar
			// still reaches its maximum on a resumed send.
			if (totalPhotosUploaded > 0) {
				sendUiMessage(1002, totalPhotosUploaded, null, totalProgress);
			}
			if (item.getFiles() == item.getUploaded())
				continue;

			// Esperar a que se encuente disponible el escenario de la actividad (incluyendo tamanio)
			while (!(workspace.isShown() && workspace.getWidth() > 0 && workspace.getHeight() > 0) && !cancelled) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
					AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error esperando workspace visible.", ex);
				}
			}
			if (cancelled)
				continue;

			// Enviar item pendiente, dependera del tipo
			if (item instanceof PrintCartItem) {
				if (!sendPrintItem((PrintCartItem) item))
					return false;
			} else {
				// Any item that is not a PrintCartItem is cast to AlbumCartItem.
				if (!sendAlbumPage((AlbumCartItem) item))
					return false;
			}
		}

		// Fin procesamiento albums/prints, todo correcto
		return true;
	}

	// Envia item de fotografia
	private boolean sendPrintItem(PrintCartItem inPrint) {
		String path = itemIndex + "." + inPrint.getLabFolder();

		// Cambiar descripcion trabajo en proceso
		sendUiMessage(1003, null, null, inPrint.getDescription());
		if (cancelled)
			return true;

		// Enviar todos los archivos pendientes de enviar
		ArrayList<Photo> prints = inPrint.getPhotos();
		String tempFilePath;
		// Print file names start at foto100 and carry the copy count in brackets, e.g.
		// "(2)foto100.jpg".
		int boxPhotoIndex = 0,
			pageCounter = 100,
			width, height;
		long fileSize = 0;
		InputStream fileReader = null;

		for (Photo photo: prints) { // Recorrer todos los prints del item
			if (inPrint.isUploaded(boxPhotoIndex)) {
				boxPhotoIndex++; // Incrementar siguiente indice envio de fotografia
				pageCounter++; // An uploaded photo keeps its name, so the next one takes the next
			} else {
				sendUiMessage(1004, null, null, getString(R.string.FTP_GENERAGE_PAGE));
				if (cancelled)
					return true;

				// Generar Preview con tamaño de celda
				Bitmap pie_mini_Pag = BitmapUtils.loadBitmap(getContentResolver(),
						photo,
						workspace.getWidth(),
						workspace.getHeight(),
						false,
						true);
				if (cancelled)
					return true;

				// Mostrar preview imagen
				sendUiMessage(1006, null, null, pie_mini_Pag);
				if (cancelled)
					return true;

				// Generar imagen con el tamanyo del formato del producto
				fileReader = null;
				try{
					FormatsTable formatsTable = (FormatsTable) DatabaseManager.getInstance().getTable((short) 1);
					String[][] widths = formatsTable.query(new String[]{"Width", "Height"},
							"id=? AND Producto=?",
							new String[]{String.valueOf(inPrint.getFormatId()), String.valueOf(1)}, null);

					// When the format row exists, the photo is re-decoded at twice the format's
					// width and height and held in memory as a quality-100 JPEG. That copy
					// replaces the original stream below.
					if (widths != null && widths.length > 0) {
						width = Integer.parseInt(widths[0][0]);
						height = Integer.parseInt(widths[0][1]);

						Bitmap pie_mini_sivent = BitmapUtils.loadBitmap(
								getContentResolver(),
								photo,
								(int)(width *2F),
								(int)(height * 2F),
								false,
								true);

						if (pie_mini_sivent != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							pie_mini_sivent.compress(Bitmap.CompressFormat.JPEG, 100, baos);

							fileSize = baos.size();

							ByteArrayInputStream pageReader = new ByteArrayInputStream(baos.toByteArray());
							fileReader = pageReader;
						}
					}
				}catch (Exception e){
					AppUtilities.logErrorWithThrowable(this.getClass().getName(), "processPrints - Error cargando width y height del formato", e);
				}

				// Enviar fotografia con generacion previa si es necesario
				tempFilePath = photo.getPath();

				AppUtilities.logDebug(this.getLocalClassName(), "Path de la photo: " + tempFilePath);

				if (!debugSettings.isChecked(R.id.debugNotSendPicture)) {
					String name;
					InputStream uploadStream;
					long uploadSize;

					try {
						// Paths with this prefix are remote photos, fetched from their base URL
						// with "=d" appended. Their size is unknown, so 1000000 is used for
						// progress and part counting.
						if (tempFilePath.startsWith("GoogleFotos-")) { // Imagen de google fotos
							name = "("+photo.getCopies()+")foto"+pageCounter+".jpg";
							uploadStream = BitmapUtils.openUrlStream(photo.getBaseUrl() + "=d");
							uploadSize = 1000000;
						} else {

							// PNG files are converted to JPEG in memory and named .jpg. Any other
							// extension is sent as the original bytes and keeps its extension.
							if (tempFilePath.substring(tempFilePath.lastIndexOf(".")).equalsIgnoreCase(".png")) { // Convertir a JPEG en memoria
								Bitmap pie_mini_sivent = BitmapFactory.decodeFile(tempFilePath);
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								pie_mini_sivent.compress(Bitmap.CompressFormat.JPEG, 100, baos);
								uploadSize = baos.size();
								ByteArrayInputStream pageReader = new ByteArrayInputStream(baos.toByteArray());
								uploadStream = pageReader;

								name = "("+photo.getCopies()+")foto"+pageCounter+".jpg";
							} else {
								uploadStream = new FileInputStream(tempFilePath);
								File img = new File(tempFilePath);
								uploadSize = img.length();

								// Nombre con indice extension original (otros formatos)
								name = "("+photo.getCopies()+")foto"+pageCounter+tempFilePath.substring(tempFilePath.lastIndexOf("."));
							}
						}

						pageCounter++;

						// Si se ha generado la imagen con el tamanyo del formato se envia esa
						if (fileReader != null) {
							if (uploadStream != null) uploadStream.close();
							uploadStream = fileReader;
							if (fileSize >= 0)
								uploadSize = fileSize;
						}

						// Seguir intentando hatsa obtener exito subiendo fichero o hasta llegar al maximo
						int uploadAttempt = 0;

						// The same retry rule applies as for album pages: up to five calls, 100 ms
						// apart, the last call's answer deciding.
						boolean uploaded;
						while (!(uploaded = uploadStream(uploadStream, uploadSize, path, name, uploadAttempt > 0)) && uploadAttempt < 4 && !cancelled) {
							uploadAttempt++;
							AppUtilities.logDebug(getLocalClassName(), "__Intento fallido de subida de foto.__" + ((cancelled)? " [Operacion cancelada]" : ""));
							try {
								Thread.sleep(100);
							} catch (Exception ex) {
								AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error en la espera tras fallo de subir foto.", ex);
							}
							// uploadStream closes the stream it is given: each retry reads it again from the start
							if (uploadStream instanceof ByteArrayInputStream) uploadStream.reset();
							else uploadStream = tempFilePath.startsWith("GoogleFotos-") ? BitmapUtils.openUrlStream(photo.getBaseUrl() + "=d") : new FileInputStream(tempFilePath);
						}
						if (cancelled)
							return true;

						// Comprobar resultado de la transmision de la foto
						if (!uploaded) {
							AppUtilities.logError(getLocalClassName(), "Error intentando transferir fotos al servidor.");
							networkError = true;
							return false;
						}

						// Marcar fotografia por id en el item e incrementar indice siguiente envio
						inPrint.markPhotoUploaded(boxPhotoIndex++);

						// Incrementar conteo de progreso para mostrar en pantalla al usuario
						sendUiMessage(1002, 1, null, totalProgress);
					} catch (Exception ex) {
						ReportManager.getInstance().reportError("PRC_SEND_prints", 'E', getClass().getName() + ".ProcessPrints",
								"Error al inicializar el stream de " + tempFilePath + "\n" +
										"Item: " + inPrint.toJson().toString(), ex);
						return false;
					}
				}
			}
			if (cancelled)
				return true;
		}

		// Finaliza envio de prints, regresar todo correcto
		return true;
	}

	// Envia fichero byte a byte (por partes de 512KB si se indica) para no saturar memoria del dispositivo; adicionalmente incluye la cabecera requerida a dichas subidas
	// Escribe simultaneamente en stream para transmitir progreso
	private boolean uploadStream(InputStream fileToUpload, long fileLength, String uploadPath, String fileName, boolean doByParts) {
		// Preparar barra progreso individual de cada imagen
		pageProgress.setMax(100);
		pageProgress.setProgress(0);

		String twoHyphens = "--",
			   boundary =  "*****",
			   lineEnd = "\r\n";

		HttpURLConnection conn = null;
		int realFileLength = 0;
		OutputStream output;
		InputStream input;
		String response = "0";

		// Tamanyo trozo subida parcial (si es necesario hacerla)
		int parts = 1,
			part = 1;
		// Each part holds at most 512 KB (524288 bytes). Parts are used only on retries
		// (doByParts). A first attempt streams the whole input in one request.
		long MAXBLOCK_UPLOAD = 524288L;
		if (doByParts) {
			// Calcular numero de partes
			parts = Math.round(fileLength / MAXBLOCK_UPLOAD);
			if (parts * MAXBLOCK_UPLOAD < fileLength) // Necesario transmitir una parte mas pues no termina en exacto
				parts++;
		}

		// Parametros POST de la imagen a subir
		JSONObject params = new JSONObject();
		try { // Agregr ID imagen, pedido y tamanyo
			params.put("IdPedido", orderId);
			params.put("IdTamanyo", uploadPath);
			params.put("nombreDestino", fileName);
		} catch (Exception ex) {
			AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error preparando parametros JSON.", ex);
			try {
				fileToUpload.close();
			} catch (Exception excep) {
				AppUtilities.logError(getLocalClassName(), "Error cerrando fichero.");
			}
			return false;
		}

		// Transmitir por partes para esquivar errores de memoria
		try {
			// The server answers "0" for an accepted request. response starts as "0" so the first
			// part always runs, and any other answer stops the remaining parts.
			for ( ; part <= parts && response.equals("0") && !cancelled; part++) {
				// Encolar datos necesario transmision
				response = "";
				sendUiMessage(1004, null, null, getString(R.string.FTP_CONECTING));

				// Abrir conexion
				URL url = new URL(uploadUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);

				conn.setConnectTimeout(5 * 60 * 1000);
				conn.setReadTimeout(5 * 60 * 1000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				conn.setRequestProperty("charset", "utf-8");

				if (parts > 1) {
					// "part" is sent as "current,total" (e.g. "2,3") only when the file is split.
					// A single request carries no part field.
					params.put("part", part + "," + parts);
					AppUtilities.logDebug(getLocalClassName(), "    PREPARANDO: " + part + "," + parts);
				}

				// Preparar stream de envio
				output = conn.getOutputStream();
				// Escribir parametros obtenidos por POST AL PRINCIPIO
				String paramsRequest = twoHyphens + boundary + lineEnd +
									 "Content-Disposition: form-data; name=\"data\"" + lineEnd + lineEnd +
									 AppConfiguration.encryptParams(params) + lineEnd +
				    				 twoHyphens + boundary + twoHyphens + lineEnd;
				output.write(paramsRequest.getBytes("utf-8"));
				output.flush();

				// Preparar contenido formulario
				sendUiMessage(1004, null, null, getString(R.string.FTP_TRANSFERRING));

				paramsRequest = twoHyphens + boundary + lineEnd +
							   "Content-Disposition: form-data; name=\"photo\"; filename=\"" + fileName + "\"" + lineEnd + lineEnd;
				output.write(paramsRequest.getBytes("utf-8"));
				output.flush();

				// Transmitir fileToUpload a la conexion HttpURLConnection
				long transferredData = 0;
				int desired;
				// Bytes are copied one at a time, so memory use does not depend on file size. With
				// parts, each request stops after MAXBLOCK_UPLOAD bytes and the next request
				// continues reading the same stream.
				while (!cancelled && (!doByParts || transferredData < MAXBLOCK_UPLOAD) && (desired = fileToUpload.read()) >= 0) {
					// Escribir en el stream conexion
					output.write(desired);

					// Incrementar progreso parcial (si no es parcial entonces es el total)
					realFileLength++;
					transferredData++;

					// Progress and flush happen every 1024 bytes. Example: fileLength 2,048,000
					// and 1,024,000 bytes sent gives 50. The bar rests on fileLength as the caller
					// passed it, which for remote photos is a fixed 1000000.
					if (realFileLength % 1024 == 0) {
						pageProgress.setProgress((int) ((realFileLength * 100L) / fileLength));
						output.flush();
					}
				}

				output.flush();

				// Escribir pie datos binarios (final)
				output.write((lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).getBytes("utf-8"));
				output.flush();
				output.close();

				// Leer respuesta
				if (!cancelled) {
					sendUiMessage(1004, null, null, getString(R.string.FTP_WAITING));
					input = conn.getInputStream();

					// Leer respuesta
					int readed;
					byte[] buffer = new byte[1024];
					response = "";
					do {
						readed = input.read(buffer, 0, 1024);
						if (readed > 0)
							response += new String(buffer, 0, readed);
					} while (readed > 0 && !cancelled);

					input.close();
				}

				// Si se ha cancelado marcar la respuesta como CANCELADO
				if (cancelled)
					response = "CANCELADO";
				conn.disconnect();

				// Indicar finalizada transmision partes
				AppUtilities.logDebug(getLocalClassName(), "Transmitida parte imagen: " + uploadPath + "/" + fileName +
														   " [" + part + "/" + parts + "][" +
														   realFileLength + "/" + fileLength + "]");
			}

			// Cerrar stream
			fileToUpload.close();
		} catch (Exception e) {
			if (conn != null) conn.disconnect();
			ReportManager.getInstance().reportError("PRC_SEND_transferring", 'C', getClass().getName() + ".sendData",
													"Error transfiriendo parte imagen: " +
													part + "/" + parts + " [" +
													realFileLength + "/" + fileLength + "]", e);

			try { // Cerrar stream
				fileToUpload.close();
			} catch (Exception ex) {
				AppUtilities.logError(getLocalClassName(), "Error cerrando fichero.");
			}
			return false;
		}

		// Comprobara resultado ejecucion
		if (!response.equals("0")) {
			AppUtilities.logError(getLocalClassName(), "Se ha obtenido codigo de error en la subida: " + uploadPath + "/" + fileName + " (" + response + ")");
			return false;
		}

		// Imagen subida con exito
		AppUtilities.logDebug(getLocalClassName(), "Imagen subida: " + uploadPath + "/" + fileName);
		return true;
	}

	// Ejecuta en progreso una tarea en background
	private void loadDataInBackground() {
		HandlerAsyncTask operation;
		operation = new HandlerAsyncTask(getApplicationContext(), handler, 1000) { // Primer paso cargar informacion necesario
			@Override
			protected Integer doInBackground(Object... args) {
				return loadSendData() ? 1 : 0; // Resultado operacion
			}
		};
		operation.execute();
	}

	// Enviar mensaje modificar elementos UI
	private void sendUiMessage(int type, Integer arg1, Integer arg2, Object obj) {
		// Arguments left null keep Message's default of 0 or null.
		Message msg = new Message();
		msg.what = type;
		if (arg1 != null)
			msg.arg1 = arg1;
		if (arg2 != null)
			msg.arg2 = arg2;
		if (obj != null)
			msg.obj = obj;

		handler.sendMessage(msg);
	}

	// Mostrar dialog con texto error
	private void showError(String message) {
		// failed makes the next back press leave the screen instead of cancelling.
		failed = true;
		AppUtilities.logError(getLocalClassName(), "ERROR ENVIANDO: " + message);

		// Mostrar dialogo error transmitiendo
		AlertDialog.Builder message_dialog;
		if (networkError) {
			message_dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.NOINTERNET_PROCEED1)
				.setMessage(R.string.NOINTERNET_PROCEED2)
				.setPositiveButton(R.string.NOTIFY_RETRY, this)
				.setNegativeButton(R.string.NOTIFY_GOBACK, this);
		} else {
			message_dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.PROCESS_PAGE_ERROR_TITLE)
				.setMessage(R.string.PROCESS_PAGE_ERROR_MESSAGE)
				.setPositiveButton(R.string.PROCESS_PAGE_ERROR_BUTTON, this);
		}

		message_dialog.show();
	}

	// Si es un control CheckBox: cambiar estado en la variable global debug
	// Si es un boton simplemente continuar operacion
	public void debugAction(View view) {
		if (view instanceof CheckBox) {
			CheckBox check = (CheckBox) view;
			// Unset ids read as false in SparseBooleanArray, so uploads run unless the debug box
			// is ticked.
			debugSettings.setChecked(view.getId(), check.isChecked());
		} else if (view instanceof Button) {
			synchronized (this) {
				this.notify();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_process_send);
		// Keeps the screen awake during long uploads. The flag is cleared in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Capturar panel progreso, y paneles informativos transmision
		progressFrame = findViewById(R.id.progress_bar_frame);
		workspace = findViewById(R.id.workspace);
		pagePreview = findViewById(R.id.imageView);
		titleText = findViewById(R.id.textTitle);
		detailText = findViewById(R.id.textDetailItem);
		pageProgress = findViewById(R.id.progressBar2);
		itemText = findViewById(R.id.textItem);
		totalProgress = findViewById(R.id.progressBar);

		pageProgress.setMax(100);

		// Capturar numero de pedido
		orderId = FlowProcess.getInstance().getParam("WEB_ORDER_ID", 0);
		// Without an order id the screen leaves before the handler is created, so no load starts.
		if (orderId == 0) { // No se tiene numero pedido, salir..
			AppUtilities.logError(getLocalClassName(), "No se tiene definido numero de pedido!!");
			FlowProcess.getInstance().pop(this);
			return;
		}

		// Crear manejador envia pedido
		handler = new SendHandler();
		((SendHandler) handler).attach(this);

		// Establecer checkbox debug
		debugSettings = new DebugSettings();
		if (AppConfiguration.isDebuggable) {
			findViewById(R.id.layoutDebug).setVisibility(View.VISIBLE);
			((CheckBox) findViewById(R.id.debugNotSendPicture)).setText("Not Send Picutres");
		}

		// Primer paso transmitir: Cargar informacion necesario
		loadDataInBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
        	onBackPressed();
        else
        	return super.onOptionsItemSelected(item);

        return true;
    }

	// Ante boton atras: si ha fallado volver actividad previa, si en progreso cancelar
	@Override
	public void onBackPressed() {
		// The first press while sending only sets cancelled. The background loops notice it and
		// the handler then leaves. Further presses do nothing until that happens.
		if (failed)
			FlowProcess.getInstance().pop(this);
		else if (!cancelled) {
			// Mostrar panel de progreso y desactivar menu
			progressFrame.setVisibility(View.VISIBLE);
			if (getActionBar() != null)
				getActionBar().setDisplayHomeAsUpEnabled(false);

			// Marcar terminacion proceso actual
			cancelled = true;
		}
	}

	// Pulsado botones dialogos
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			loadDataInBackground(); // Reintentar proceso de envio pedido
		else
			FlowProcess.getInstance().pop(this); // Ir atras

		dialog.dismiss();
	}

	/* Implementacion metodos de PageComposerHost
	 * */
	// Contexto de la actividad
	@Override
	public Context getContext() {
		return this;
	}

	// Reservar una cantidad de pasos en la barra de progreso de la pagina
	@Override
	public void reserveSteps(int steps) {
		pageProgress.setProgress(0);
		pageProgress.setMax(steps);
	}

	// Avanzar un paso la barra de progreso de la pagina
	@Override
	public void advanceProgress() {
		// This goes through the handler because the composer may call it from the background
		// thread.
		sendUiMessage(1002, 1, null, pageProgress);
	}
}
