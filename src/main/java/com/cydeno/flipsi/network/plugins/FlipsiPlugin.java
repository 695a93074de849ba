/*
 * Serves two actions from the web layer, and runs each one on the Cordova thread pool so that
 * execute returns at once. "response" passes its string argument to cordova.onMessage under the
 * same name, then reports success. "readFile" decodes the image at the given path in two passes:
 * first for its size, then downsampled. It turns the image upright from its EXIF orientation, puts
 * PNGs on white and returns JPEG bytes. A missing file fails with 477, and a read or decode
 * failure fails with 476. Any other action returns false.
 */
package com.cydeno.flipsi.network.plugins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class FlipsiPlugin extends CordovaPlugin{
	
	@Override
	public boolean execute (String action , final CordovaArgs args , final CallbackContext callbackContext)throws JSONException {
		boolean result = true;
		if (action.equals("response")) {
			// Read on the calling thread, so a bad argument raises JSONException from execute
			// rather than inside the Runnable.
			final String message = args.getString(0);
			
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					cordova.onMessage("response", message);
					callbackContext.success();
				}
			});
		} else 	if (action.equals("readFile")) {
			final String filePath = args.getString(0);
			
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					File fileObj = new File(filePath);
					if(fileObj.exists()) {
						FileInputStream fis = null;
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							// The bounds-only pass fills outWidth and outHeight without allocating
							// pixels.
							options.inJustDecodeBounds = true;
							fis = new FileInputStream(fileObj);
							try {
								BitmapFactory.decodeStream(fis, null, options);
							} finally {
								// The bounds pass consumes the stream, so a fresh stream is opened
								// for the real decode.
								fis.close();
							}
							// pick a sample size that brings the larger side down to about 1024 px
							int size = Math.max(options.outHeight, options.outWidth);
							int scale = 1;
							// Raises scale until size shifted right by (scale - 1) is at most
							// 1024. For example, 4000 gives 4000, 2000, 1000, so scale is 3 and
							// the sample size is 4, while 1024 keeps scale at 1.
							while ((size >> (scale - 1)) > 1024) {
								scale++;
							}
							
							// New options so inJustDecodeBounds is false and pixels are actually
							// decoded.
							options = new BitmapFactory.Options();
							options.inSampleSize = 1 << (scale - 1);
							fis = new FileInputStream(fileObj);
							Bitmap b;
							try {
								b = BitmapFactory.decodeStream(fis, null, options);
							} finally {
								fis.close();
							}
							// decodeStream returns null when the file is not a decodable image,
							// which is reported as 476.
							if (b != null) {
								int orientation = 0;
								try {
									ExifInterface exif;
									exif = new ExifInterface(fileObj.getAbsolutePath());
									String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
									// A missing orientation tag counts as normal, leaving the
									// bitmap unrotated.
									orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;
									int rotationAngle = 0;
									if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
									if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
									if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
									if(rotationAngle!=0) {
										Matrix matrix = new Matrix();
										// Rotates about the centre; createBitmap with a matrix
										// sizes the result to the rotated bounds, so width and
										// height swap for 90 and 270.
										matrix.setRotate(rotationAngle, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
										Bitmap tempBitmap = Bitmap.createBitmap(b, 0, 0, options.outWidth, options.outHeight, matrix, true);
										b.recycle();
										b = tempBitmap;
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								// flatten transparency onto white before JPEG encoding
								if(getExtension(filePath).equals("png")) {
									Bitmap tempBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
									Canvas canvas = new Canvas(tempBitmap);
									canvas.drawColor(Color.WHITE);
									canvas.drawBitmap(b, 0, 0, null);
									b.recycle();
									b = tempBitmap;
								}
								
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								// The byte array goes back to JavaScript as an ArrayBuffer.
								b.compress(Bitmap.CompressFormat.JPEG, 85, bos);
								byte[] data = bos.toByteArray();
								callbackContext.success(data);
							} else {
								callbackContext.error(476);
							}
						} catch (IOException e) {
							callbackContext.error(476);
							e.printStackTrace();									
						}
					}
					else {
						callbackContext.error(477);
					}
				}
			});
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns the text after the last dot, or the whole name if there is no dot. For example,
	 * "a/b.c.png" gives "png", but "/dir.v/file" gives "v/file".
	 */
	protected String getExtension (String fileName) {
		String[] split = fileName.split("\\.");
		return split[split.length - 1];
	}	

}
