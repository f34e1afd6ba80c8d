/*
 * Runs the camera of a time-lapse recorder on its own looper thread and holds at most one live
 * instance in a static field. The public methods only post message codes to that thread's Handler,
 * which calls the matching private method there. init opens the camera, publishes its supported
 * values in static lists, and then queues GET_TIME_LAPSE, or QUIT when no camera could be opened.
 * Recording is a chain: START_RECORDING saves the activated TimeLapse, its change callback checks
 * the storage and posts the first TAKE_PICTURE, and each TAKE_PICTURE schedules the next one.
 * Every outcome goes back to Main as a message on main.handler.
 */
package nl.lanvatix.b.tinatimelapse;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import nl.lanvatix.b.library.database.OnChangedListener;
import nl.lanvatix.b.tinatimelapse.object.TimeLapse;

public class Recorder {

	/**
	 * Message codes for the recorder thread; Handler.handleMessage maps each one to the private
	 * method of the same name.
	 */
	private static final int GET_TIME_LAPSE = 1;
	private static final int PREVIEW_SURFACE_CHANGED = 2;
	private static final int PREVIEW_SURFACE_DESTROYED = 3;
	private static final int FOCUS = 4;
	private static final int START_RECORDING = 5;
	private static final int TAKE_PICTURE = 6;
	private static final int STOP_RECORDING = 7;
	private static final int QUIT = 8;
	/**
	 * Pseudo focus modes kept in a TimeLapse. getTimeLapse turns both into FOCUS_MODE_AUTO. With
	 * AUTO_ON_CAPTURE, takePicture focuses before every shot; with AUTO_ON_TOUCH, focusing only
	 * happens on FOCUS messages.
	 */
	public static final String AUTO_ON_CAPTURE = "autofocus on capture";
	public static final String AUTO_ON_TOUCH = "autofocus on touch";

	/**
	 * Filled by init from the opened camera and read when settings are applied; they stay null
	 * until a camera has been opened.
	 */
	public static List<Size> sizes;
	public static List<String> colorEffects;
	public static List<String> sceneModes;
	public static List<String> whiteBalances;
	public static List<String> focusModes;
	public static List<String> flashModes;

	private static volatile Recorder recorder = null;
	/**
	 * A new instance is made only when none is live and a Main is given. An existing instance gets
	 * the new Main, so later callbacks reach the current screen. A null Main just returns the
	 * current instance, which may be null.
	 */
	public static Recorder getInstance(Main main) {
		if(Recorder.recorder == null && main != null)
			return new Recorder(main);
		else if(main != null)
			recorder.main = main;
		return recorder;
	}

	private Main main;
	private Thread thread;
	private Recorder(Main main) {
		Log.w("b.nana", "New Recorder.");
		// Shared before its thread starts, so a quit during start-up (no camera) clears it.
		Recorder.recorder = this;
		this.main = main;
		this.thread = new Thread();
		thread.start();
		// Blocks until run has created the handler and called notifyAll under this same lock;
		// without this wait the public methods could hit a null handler.
		synchronized(thread) {
			while(thread.handler == null) {
				try {
					thread.wait();
				} catch(InterruptedException e) {
					// Ignore it
				}
			}
		}
	}

	public boolean isRecording() {
		// recording is written on the recorder thread; the lock and the volatile field give the
		// caller its current value.
		synchronized(thread) {
			return thread.recording;
		}
	}

	public Thread getThread() {
		return thread;
	}

	public void getTimeLapse() {
		thread.handler.sendEmptyMessage(Recorder.GET_TIME_LAPSE);
	}

	public void previewSurfaceChanged() {
		thread.handler.sendEmptyMessage(Recorder.PREVIEW_SURFACE_CHANGED);
	}
	public void previewSurfaceDestroyed() {
		thread.handler.sendEmptyMessage(Recorder.PREVIEW_SURFACE_DESTROYED);
	}
	public void focus() {
		thread.handler.sendEmptyMessage(Recorder.FOCUS);
	}
	public void startRecording() {
		thread.handler.sendEmptyMessage(Recorder.START_RECORDING);
	}
	public void stopRecording() {
		thread.handler.sendEmptyMessage(Recorder.STOP_RECORDING);
	}
	public void quit() {
		thread.handler.sendEmptyMessage(Recorder.QUIT);
	}

	/**
	 * Owns the camera and all recording state. The fields are changed only while handling messages
	 * on this thread's looper.
	 */
	public class Thread extends java.lang.Thread {

		private Handler handler;
		private Camera camera;
		private Camera.Parameters parameters;
		private File directory;
		private DocumentFile documentFile;
		private PowerManager.WakeLock wakeLock;
		private LocationManager locationManager;
		private LocationListener locationListener;
		private GpsStatus.Listener gpsStatusListener;

		/**
		 * Counts the 100 ms postponements of STOP_RECORDING while a picture is still being taken;
		 * stopRecording caps it at 8.
		 */
		private int stopRecordingDelayCounter = 0;
		private boolean preview = false;
		private volatile boolean recording = false;
		private boolean takingPicture = false;
		/**
		 * Pictures written in the current recording; it is reset when recording starts and
		 * compared with the limit after each write.
		 */
		private int counter;

		private TimeLapse timeLapse;
		private Location location;

		@Override
		public void run() {
			// The looper must exist before init creates the Handler, which binds to it.
			Looper.prepare();
			init();
			synchronized(this) {
				notifyAll();
			}
			Looper.loop();
			Log.w("b.nana", "An instance of Recorder has quit.");
		}

		private void init() {
			// Camera.open failing, or getParameters on a null camera, both end here as a
			// RuntimeException and leave camera null.
			try {
				camera = Camera.open();
				parameters = camera.getParameters();

				sizes = parameters.getSupportedPictureSizes();
				whiteBalances = parameters.getSupportedWhiteBalance();
				sceneModes = parameters.getSupportedSceneModes();
				colorEffects = parameters.getSupportedColorEffects();
				focusModes = parameters.getSupportedFocusModes();
				flashModes = parameters.getSupportedFlashModes();
			}catch(RuntimeException e) {
				main.handler.sendEmptyMessage(Main.COULD_NOT_CONNECT_TO_CAMERA);
			}

			// Made even when the camera failed, so that QUIT can still run and clear the static
			// instance.
			handler = new Handler();
			if(camera == null)
				handler.sendEmptyMessage(Recorder.QUIT);
			else
				handler.sendEmptyMessage(Recorder.GET_TIME_LAPSE);
		}

		/**
		 * Loads the activated TimeLapse, switches GPS to match it, copies its settings into
		 * parameters and then restarts the preview, which applies them to the camera.
		 */
		private void getTimeLapse() {
			timeLapse = TimeLapse.getActivated();

			if(timeLapse.getGeotagging())
				startGPS();
			else
				stopGPS();

			// A resolution of 0x0 means none was chosen; the wider of the first and last supported
			// sizes is taken. For example, a list running from 320x240 to 2592x1944 gives
			// 2592x1944.
			if(timeLapse.getResolutionWidth() == 0 && timeLapse.getResolutionHeight() == 0) {
				Size size = sizes.get(0);
				if(size.width < sizes.get(sizes.size() - 1).width)
					size = sizes.get(sizes.size() - 1);
				timeLapse.setResolutionWidth(size.width);
				timeLapse.setResolutionHeight(size.height);
			}
			// Only an exact width and height match is applied; otherwise parameters keep the
			// picture size they had.
			for(int i = 0; i < sizes.size(); i++) {
				Camera.Size size = sizes.get(i);
				if(size.width == timeLapse.getResolutionWidth()
						&& size.height == timeLapse.getResolutionHeight()) {
					Log.d("b.nana", "setPictureSize(" + size.width + ", " + size.height + ")");
					parameters.setPictureSize(size.width, size.height);
				}
			}
			parameters.setJpegQuality(timeLapse.getJPEGQuality());
			Log.d("b.nana", "setJpegQuality(" + timeLapse.getJPEGQuality() + ")");

			// Each stored mode is applied only when the camera lists it, so a value the camera
			// lacks leaves the current mode unchanged.
			if(whiteBalances != null)
				for(String mode : whiteBalances) {
					if(mode.equals(timeLapse.getWhiteBalance())) {
						Log.d("b.nana", "setWhiteBalance(" + mode + ")");
						parameters.setWhiteBalance(mode);
						break;
					}
				}

			if(sceneModes != null)
				for(String mode : sceneModes) {
					if(mode.equals(timeLapse.getSceneMode())) {
						Log.d("b.nana", "setSceneMode(" + mode + ")");
						parameters.setSceneMode(mode);
						break;
					}
				}

			if(colorEffects != null)
				for(String effect : colorEffects) {
					if(effect.equals(timeLapse.getColorEffect())) {
						Log.d("b.nana", "setColorEffect(" + effect + ")");
						parameters.setColorEffect(effect);
						break;
					}
				}

			if(timeLapse.getFocusMode() != null) {
				String focusMode = timeLapse.getFocusMode();
				if(focusMode.equals(AUTO_ON_TOUCH) || focusMode.equals(AUTO_ON_CAPTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				} else for(String mode : focusModes)
					if(mode.equals(timeLapse.getFocusMode())) {
						Log.d("b.nana", "setFocusMode(" + mode + ")");
						parameters.setFocusMode(mode);
						break;
					}
			}

			// A camera without flash lists no flash modes at all.
			if(timeLapse.getFlashMode() != null && flashModes != null)
				for(String flashMode : flashModes)
					if(flashMode.equals(timeLapse.getFlashMode())) {
						Log.d("b.nana", "setFlashMode(" + flashMode + ")");
						parameters.setFlashMode(flashMode);
						break;
					}

			// startPreview is where camera.setParameters applies everything set above.
			startPreview();
		}

		private void onPreviewSurfaceChanged() {
			// Fits the preview to the current surface size; a null result means no supported size
			// fits, and the preview is left as it was.
			Camera.Size size = getPreviewSize(main.surfaceHandler.width, main.surfaceHandler.height, parameters);
			if(size != null) {
				parameters.setPreviewSize(size.width, size.height);
				startPreview();
			}
		}

		private void startGPS() {
			// A non-null locationManager marks GPS as running, so repeated calls register the
			// listeners only once.
			if(locationManager == null) {
				locationManager = (LocationManager)main.getSystemService(Context.LOCATION_SERVICE);
				locationManager.addGpsStatusListener(gpsStatusListener = new GpsStatus.Listener() {
					@Override
					public void onGpsStatusChanged(int event) {
						switch(event) {
						case GpsStatus.GPS_EVENT_STARTED:
							main.handler.sendEmptyMessage(Main.GPS_START);
							break;
						case GpsStatus.GPS_EVENT_STOPPED:
							location = null;
							main.handler.sendEmptyMessage(Main.GPS_STOP);
							break;
						case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
							// GPS_GOOD needs a fix more accurate than 32 m and newer than 10 s.
							// For example, a fix 4 s old at 12 m is good; the same fix 15 s old,
							// or no fix at all, gives GPS_BAD.
							if(location != null)
								if(location.getAccuracy() < 32f
										&& location.getTime() > System.currentTimeMillis() - 10000l)
									main.handler.sendEmptyMessage(Main.GPS_GOOD);
								else
									main.handler.sendEmptyMessage(Main.GPS_BAD);
							else
								main.handler.sendEmptyMessage(Main.GPS_BAD);
							break;
						}
					}
				});

				// Requests a fix every 1000 ms with no minimum distance; onLocationChanged keeps
				// only the latest fix for geotagging.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000l, 0f,
				locationListener = new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}
					@Override
					public void onProviderEnabled(String provider) {
					}
					@Override
					public void onProviderDisabled(String provider) {
					}
					@Override
					public void onLocationChanged(Location location) {
						Thread.this.location = location;
					}
				});
			}
		}

		@SuppressWarnings("deprecation")
		private void startPreview() {
			stopPreview();
			if(timeLapse != null
					&& main.surfaceHandler != null
					&& main.surfaceHandler.isCreated
					&& !handler.hasMessages(Recorder.PREVIEW_SURFACE_CHANGED)
					&& !handler.hasMessages(Recorder.PREVIEW_SURFACE_DESTROYED)) {

				Log.i("b.nana", "Trying to get proper preview on " + Build.MANUFACTURER + ", " + Build.MODEL + ".");
				try {
					camera.setParameters(parameters);
				} catch(RuntimeException exc) {
					// Clearing timeLapse makes later preview attempts skip until GET_TIME_LAPSE
					// loads settings again.
					timeLapse = null;
					main.handler.sendEmptyMessage(Main.BAD_CAMERA_PARAMETERS);
					exc.printStackTrace();
					return;
				}

				try {
					if(!android.os.Build.MODEL.equals("HTC Desire")) {
						Log.i("b.nana", "Running normal camera initialization.");
						camera.setPreviewDisplay(main.surfaceHolder);
						camera.startPreview();
					} else {
						Log.i("b.nana", "Running HTC Desire specific camera initialization.");
						camera.startPreview();
						camera.setParameters(parameters);
						camera.setPreviewDisplay(main.surfaceHolder);
					}
					// Set only after the preview really started; takePicture and stopPreview rely
					// on it.
					preview = true;
				} catch(Exception exc) {
					Log.w("b.nana", "Exception trying to start preview: " + exc.getMessage());
					exc.printStackTrace();
					try {
						camera.setPreviewDisplay(null);
					} catch(IOException e) {}
				}
			} else
				Log.w("b.nana", "Preview requested but could not provide one (ErrMask: "
						+ (timeLapse != null ? "0" : "1")
						+ (main.surfaceHandler != null ? "0" : "1")
						+ (main.surfaceHandler != null && main.surfaceHandler.isCreated ? "0" : "1")
						+ (!handler.hasMessages(Recorder.PREVIEW_SURFACE_CHANGED) ? "0" : "1")
						+ (!handler.hasMessages(Recorder.PREVIEW_SURFACE_DESTROYED) ? "0" : "1")
						+ ").");
		}

		private void focus() {
			// Ignored while recording so that a manual focus can't run into the timed captures.
			if(!recording)
				camera.autoFocus(null);
		}

		private void startRecording() {
			if(!recording) {
				// Set at once so that a second START_RECORDING is ignored while the storage check
				// is still pending.
				recording = true;
				
				Log.w("b.nana", "Setting angle to " + main.currentAngle);
				// Counters the screen angle for the saved JPEG. An angle of 90 gives 270, and 0
				// gives (360 - 0) % 360 = 0.
				parameters.setRotation((360 - main.currentAngle) % 360);
				camera.setParameters(parameters);
				
				// Built before timeLapse.save() so that it exists when the save below changes the
				// TimeLapse. It runs once, removing itself first.
				new OnChangedListener(TimeLapse.class, false) {
					@Override
					public void onChanged() {
						TimeLapse.dereference(this);
						synchronized(Recorder.this.thread) {
							boolean badStorageLocation = false;
							if(timeLapse.getStorageLocation().startsWith("content:")) {
								String temp = timeLapse.getStorageLocation();
								temp = temp.substring(0, temp.length() - 1);
								String[] storageLocation = new String[] {
									temp.substring(0, temp.lastIndexOf("/")),
									temp.substring(temp.lastIndexOf("/") + 1)
								};
								documentFile = DocumentFile.fromTreeUri(main, Uri.parse(storageLocation[0]));
								documentFile = documentFile.createDirectory(storageLocation[1]);
								// createDirectory answers null when the provider refuses the folder.
								if(documentFile == null || !documentFile.isDirectory() || !documentFile.canWrite())
									badStorageLocation = true;
							} else {
								// A plain folder replaces a tree picked for an earlier recording.
								documentFile = null;
								directory = new File(timeLapse.getStorageLocation());
								directory.mkdirs();
								if(!directory.isDirectory() || !directory.canWrite()) {
									badStorageLocation = true;
								}
							}

							// A bad location removes and deactivates the TimeLapse and clears
							// recording, so the next start begins over.
							if(badStorageLocation) {
								timeLapse.delete();
								timeLapse.deactivate();
								recording = false;
								main.handler.sendEmptyMessage(Main.BAD_STORAGE_LOCATION);
							} else {
								PowerManager powerManager = (PowerManager)main.getSystemService(Context.POWER_SERVICE);
								wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tina Time-lapse Recorder");
								wakeLock.acquire();
								counter = 0;
								main.handler.sendEmptyMessage(Main.RECORDING_STARTED);
								// The first picture is taken at once; each TAKE_PICTURE then
								// schedules the next one.
								Thread.this.handler.sendEmptyMessage(Recorder.TAKE_PICTURE);
							}
						}
					}
				};
				if(timeLapse == null)
					timeLapse = TimeLapse.getActivated();
				timeLapse.save();
			}
		}

		private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				// The shot is taken whether or not focusing succeeded.
				setCameraGPSParameters();
				camera.takePicture(shutterCallback, null, pictureCallback);
			}
		};

		private void takePicture() {
			// The next tick is scheduled before anything else, so the interval keeps running even
			// when this frame is dropped. An interval of 2.5 s gives a 2500 ms delay.
			handler.sendEmptyMessageDelayed(Recorder.TAKE_PICTURE, (long)(timeLapse.getInterval() * 1000.0f));
			if(!takingPicture) {

				if(!preview) {
					Log.w("b.nana",  "Trying to start preview before taking a picture.");
					startPreview();
					if(!preview) {
						Log.e("b.nana", "Had to drop frame because the preview could not be started.");
						main.handler.sendEmptyMessage(Main.DROP_FRAME_NO_PREVIEW);
						return;
					}
				}
				takingPicture = true;
				// No stored focus mode, AUTO_ON_CAPTURE or macro all focus before the shot; the
				// callback then takes it.
				if(timeLapse.getFocusMode() == null
						|| timeLapse.getFocusMode().equals(Recorder.AUTO_ON_CAPTURE)
						|| timeLapse.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO))
					camera.autoFocus(autoFocusCallback);
				else {
					setCameraGPSParameters();
					camera.takePicture(shutterCallback, null, pictureCallback);
				}
			} else {
				Log.w("b.nana", "Prevented taking picture because another picture is still being taken.");
				main.handler.sendEmptyMessage(Main.DROP_FRAME_TAKING_PICTURE);
			}
		}

		private void setCameraGPSParameters() {
			// GPS EXIF data is written only with geotagging on and a fix received; the parameters
			// are pushed again before each shot.
			if(timeLapse.getGeotagging()
					&& location != null) {
				parameters.setGpsAltitude(location.getAltitude());
				parameters.setGpsLatitude(location.getLatitude());
				parameters.setGpsLongitude(location.getLongitude());
				parameters.setGpsTimestamp(location.getTime());
				camera.setParameters(parameters);
			}
		}

		private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {}
		};
		private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Names each file after the number of entries already in the folder plus one,
				// padded to five digits. For example, 41 entries give tt_img_00042.jpg, and other
				// files in the folder shift the numbering too.
				boolean succes = false;
				if(documentFile != null) {
					DocumentFile[] files = documentFile.listFiles();
					String count = Integer.toString((files == null ? 0 : files.length) + 1);
					while(count.length() < 5)
						count = "0" + count;
					if(timeLapse != null) {
						DocumentFile file = documentFile.createFile("image/jpeg", "tt_img_" + count + ".jpg");
						try {
							OutputStream outputStream = main.getContentResolver().openOutputStream(file.getUri());
							try {
								outputStream.write(data);
							} finally {
								outputStream.close();
							}
							succes = true;
						} catch(Exception e) {}
					}
				} else if(directory.isDirectory()) {
					String count = Integer.toString(directory.list().length + 1);
					while(count.length() < 5)
						count = "0" + count;
					if(timeLapse != null) {
						// The name is appended straight to the stored path, so that path has to
						// end with a separator.
						File file = new File(timeLapse.getStorageLocation() + "tt_img_" + count + ".jpg");
						try {
							FileOutputStream fileOutputStream = new FileOutputStream(file);
							try {
								fileOutputStream.write(data);
							} finally {
								fileOutputStream.close();
							}
							succes = true;
						} catch(Exception e) {}
					}
				}

				if(!succes) {
					Log.e("b.nana", "Failed to write picture data!");
					main.handler.sendEmptyMessage(Main.COULD_NOT_WRITE_PICTURE);
				}
				else if(++counter == timeLapse.getLimit()) {
					Thread.this.handler.sendEmptyMessage(Recorder.STOP_RECORDING);
					main.handler.sendEmptyMessage(Main.LIMIT_REACHED);
				}

				if(preview) {
					try {
						// The camera stops its preview for takePicture, so it is restarted here
						// when it was running.
						camera.startPreview();
					} catch(RuntimeException e) {
						Log.w("b.nana", "RuntimeException caught in \"camera.startPreview()\", assuming "
								+ "the preview will be restarted through a PREVIEW_SURFACE_CHANGED message.");
					}
				}

				// Cleared last, so stopRecording keeps waiting until the file has been written.
				takingPicture = false;
			}
		};

		private void stopRecording() {
			if(recording) {
				// Removes the pending tick so that no new shot starts after this point.
				handler.removeMessages(Recorder.TAKE_PICTURE);
				// Waits 100 ms at a time for a picture being taken, at most 8 times, about 800 ms.
				// After that the stop goes ahead, and I_AM_SORRY reports that all eight waits were
				// used.
				if(takingPicture && stopRecordingDelayCounter < 8) {
					Log.d("b.nana", "Delaying STOP_RECORDING message 100 milliseconds since we are taking a picture.");
					handler.sendEmptyMessageDelayed(Recorder.STOP_RECORDING, 100l);
					stopRecordingDelayCounter++;
				} else {
					if(stopRecordingDelayCounter == 8)
						main.handler.sendEmptyMessage(Main.I_AM_SORRY);
					stopRecordingDelayCounter = 0;
					recording = false;
					timeLapse.deactivate();
					// Cleared so that the next startRecording loads the activated TimeLapse again.
					timeLapse = null;
					if(wakeLock != null)
						wakeLock.release();
					main.handler.sendEmptyMessage(Main.RECORDING_STOPPED);
				}
			}
		}

		private void stopPreview() {
			if(preview) {
				camera.stopPreview();
				preview = false;
			}
		}

		private void onPreviewSurfaceDestroyed() {
			// Detaching the display after stopping lets a later surface change attach the new
			// holder.
			stopPreview();
			try {
				camera.setPreviewDisplay(null);
			} catch(IOException e) {}
		}
		

		private void stopGPS() {
			if(locationManager != null) {
				if(locationListener != null) {
					locationManager.removeUpdates(locationListener);
					locationListener = null;
				}
				if(gpsStatusListener != null) {
					locationManager.removeGpsStatusListener(gpsStatusListener);
					gpsStatusListener = null;
				}
				locationManager = null;
			}
			// GPS_STOP is sent even when GPS was not running, so Main's indicator always ends up
			// off.
			if(main != null && main.handler != null)
				main.handler.sendEmptyMessage(Main.GPS_STOP);
		}

		private void quit() {
			// Cleared first, so getInstance makes a fresh recorder from now on.
			Recorder.recorder = null;
			// The camera is released below, so a picture still being taken never arrives and the
			// recording stops at once.
			takingPicture = false;
			stopRecording();
			stopPreview();
			stopGPS();
			if(camera != null)
				camera.release();
			// Ends Looper.loop in run, which then returns and ends the thread.
			Looper.myLooper().quit();
		}

		private class Handler extends android.os.Handler {
			@Override
			public void handleMessage(Message message) {
				// Codes without a case are ignored.
				switch(message.what) {
				case Recorder.GET_TIME_LAPSE:
					Log.d("b.nana", "Recorder received: GET_TIME_LAPSE.");
					getTimeLapse();
					break;
				case Recorder.PREVIEW_SURFACE_CHANGED:
					Log.d("b.nana", "Recorder received: PREVIEW_SURFACE_CHANGED.");
					onPreviewSurfaceChanged();
					break;
				case Recorder.PREVIEW_SURFACE_DESTROYED:
					Log.d("b.nana", "Recorder received: PREVIEW_SURFACE_DESTROYED.");
					onPreviewSurfaceDestroyed();
					break;
				case Recorder.FOCUS:
					Log.d("b.nana", "Recorder received: FOCUS.");
					focus();
					break;
				case Recorder.START_RECORDING:
					Log.d("b.nana", "Recorder received: START_RECORDING.");
					startRecording();
					break;
				case Recorder.TAKE_PICTURE:
					Log.d("b.nana", "Recorder received: TAKE_PICTURE.");
					takePicture();
					break;
				case Recorder.STOP_RECORDING:
					Log.d("b.nana", "Recorder received: STOP_RECORDING.");
					stopRecording();
					break;
				case Recorder.QUIT:
					Log.w("b.nana", "Recorder received: QUIT.");
					quit();
					break;
				}
			}
		}

		/**
		 * Picks the largest supported preview by area that fits within the surface in both
		 * dimensions; on equal areas the first one wins. For a 800x480 surface, 800x600 is too
		 * tall, and 720x480 (345600) beats 640x480 (307200).
		 */
		private Camera.Size getPreviewSize(int width, int height, Camera.Parameters parameters) {
			Camera.Size result = null;
			for(Camera.Size size : parameters.getSupportedPreviewSizes())
				if(size.width <= width && size.height <= height) {
					if(result == null)
						result = size;
					else {
						int resultArea = result.width * result.height;
						int newArea = size.width * size.height;
						if(newArea > resultArea)
							result = size;
					}
				}
			return result;
		}
	}
}
