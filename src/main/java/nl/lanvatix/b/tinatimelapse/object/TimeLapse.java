/*
 * Holds one time-lapse's capture settings and keeps them in the timelapses table, caching one
 * instance per id in a static map. get(int) returns the cached instance at once and fills its
 * fields later, when the asynchronous SELECT answers on the shared handler and loadComplete is
 * called. save() inserts a new row and re-registers the instance under the id SQLite assigns,
 * while save(int) overwrites the row with a given id. The list row's tap offers a media scan of
 * the photo folder or deletion. Both run file work on a background thread that reports progress to
 * a main-thread handler.
 */
package nl.lanvatix.b.tinatimelapse.object;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melranor.time_lapse.R;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import nl.lanvatix.b.library.app.ChoiceDialog;
import nl.lanvatix.b.library.app.Dialog;
import nl.lanvatix.b.library.database.Database;
import nl.lanvatix.b.library.database.DatabaseObject;
import nl.lanvatix.b.library.util.FloatUtils;
import nl.lanvatix.b.tinatimelapse.database.TinaTimeLapseDatabaseDescription;

/**
 * Fields start at the defaults below, and an instance from get(int) keeps them until the load
 * handler overwrites them from its row.
 */
public class TimeLapse extends DatabaseObject {
	private String name = "nameless";
	private float interval = INTERVAL_DEFAULT;
	private int limit = 0;
	private int resolutionWidth;
	private int resolutionHeight;
	private String whiteBalance;
	private String sceneMode;
	private String colorEffect;
	private String focusMode;
	private String flashMode;
	/**
	 * Base folder only: getStorageLocation appends a per-time-lapse subfolder, so photos never sit
	 * directly in this path.
	 */
	private String storageLocation = STORAGE_LOCATION_DEFAULT;
	private int JPEGQuality = 100;
	private boolean geotagging = false;
	/**
	 * Set to the current time by each save and shown as the date in the list row; it stays 0 for
	 * an instance never saved or loaded.
	 */
	private long millis;

	/**
	 * These bounds are public constants; the setters below store any value without checking them.
	 */
	public final static float INTERVAL_MIN = 1f;
	public final static float INTERVAL_DEFAULT = 10f;
	/**
	 * The interval has no practical upper bound.
	 */
	public final static float INTERVAL_MAX = Float.MAX_VALUE;
	public final static float LIMIT_MIN = 0;
	public final static float LIMIT_DEFAULT = 0;
	public final static float LIMIT_MAX = Float.MAX_VALUE;
	public final static float QUALITY_MIN = 0f;
	public final static float QUALITY_DEFAULT = 100f;
	public final static float QUALITY_MAX = 100f;

	/**
	 * Cache of instances by id. An entry set to null, after delete or after save() moves the id-0
	 * instance, counts as absent, so a later get reloads it.
	 */
	private static Map<Integer, TimeLapse> map = new HashMap<Integer, TimeLapse>();

	/**
	 * Computed once at class initialization, before any instance exists, because the
	 * storageLocation field initializer reads it.
	 */
	public static final String STORAGE_LOCATION_DEFAULT = defineDefaultStorageLocation();

	@SuppressLint("NewApi")
	private static String defineDefaultStorageLocation() {
		String path;

		// getExternalStoragePublicDirectory exists from API level 8 (Froyo). Older devices fall
		// back to the root of external storage. Both paths end in a slash.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			path = Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES).getAbsolutePath()
					+ "/TinaTime-lapse/";
		} else {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/TinaTime-lapse/";
		}

		return path;
	}

	/**
	 * Returns the instance registered in activated for this class, or, when none is, activates the
	 * id-0 instance from get(0) and returns it.
	 */
	public static TimeLapse getActivated() {
		return activated.get(TimeLapse.class) == null ? (TimeLapse) get(0)
				.activate() : (TimeLapse) activated.get(TimeLapse.class);
	}

	/**
	 * Opens the database on first use. The returned object is usable at once but holds defaults
	 * until the query's handler fills it and calls loadComplete. A later get for the same id
	 * returns the same object without another query.
	 */
	public static TimeLapse get(int id) {
		if (database == null) {
			database = Database
					.getInstance(new TinaTimeLapseDatabaseDescription());
		}

		// The placeholder must be in the map before the query, because the handler looks the row
		// up again through get and must find this object rather than start a second query.
		if (map.get(id) == null) {
			map.put(id, new TimeLapse(id));

			database.query(
					"SELECT `id`, `name`, `interval`, `limit`, `resolution_width`, `resolution_height`, `white_balance`, `scene_mode`, `color_effect`, `focus_mode`, `flash_mode`, `geotagging`, `storage_location`, `jpeg_quality`, `millis` FROM `timelapses` WHERE `id` = ?",
					new String[] { Integer.toString(id) }, handler);
		}

		return map.get(id);
	}

	/**
	 * Keeps the input order; a null array gives an empty array, and each id not yet cached starts
	 * its own asynchronous load.
	 */
	public static TimeLapse[] get(int[] ids) {
		TimeLapse[] objects;

		if (ids == null) {
			objects = new TimeLapse[0];
		} else {
			objects = new TimeLapse[ids.length];
			for (int i = 0; i < ids.length; i++) {
				objects[i] = get(ids[i]);
			}
		}

		return objects;
	}

	private static Database database;

	/**
	 * Built at class initialization with the no-argument Handler constructor, so it binds to the
	 * Looper of the thread that first uses TimeLapse and runs there; on a thread without a Looper
	 * that constructor throws.
	 */
	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Each row arrives as a string array under its index as key, with columns in the
			// SELECT order: id, name, interval, limit, width, height, the five camera strings,
			// geotagging, storage location, quality, millis.
			int rowCount = bundle.getInt(Database.ROW_COUNT);
			for (int i = 0; i < rowCount; i++) {
				String[] row = bundle.getStringArray(Integer.toString(i));

				// get finds the placeholder made before the query, so the values land on the
				// object callers already hold.
				TimeLapse object = TimeLapse.get(Integer.parseInt(row[0]));
				object.name = row[1];
				object.interval = Float.parseFloat(row[2]);
				object.limit = Integer.parseInt(row[3]);
				object.resolutionWidth = Integer.parseInt(row[4]);
				object.resolutionHeight = Integer.parseInt(row[5]);
				object.whiteBalance = row[6];
				object.sceneMode = row[7];
				object.colorEffect = row[8];
				object.focusMode = row[9];
				object.flashMode = row[10];
				// geotagging is stored inverted: 0 means enabled
				object.geotagging = Integer.parseInt(row[11]) == 0;
				object.storageLocation = row[12];
				object.JPEGQuality = Integer.parseInt(row[13]);
				object.millis = Long.parseLong(row[14]);

				object.loadComplete();
			}

			// With no matching row the requested instance is left as it is; instead the id-0
			// instance is marked loaded, still holding its defaults.
			if (rowCount == 0) {
				TimeLapse.get(0).loadComplete();
			}
		}

	};

	protected TimeLapse(int id) {
		super(id);
	}

	/**
	 * A null or empty name becomes nameless, so a name set here never leaves an empty name part in
	 * the folder path.
	 */
	public void setName(String name) {
		this.name = name == null || name.equals("") ? "nameless" : name;
	}

	public void setInterval(float interval) {
		this.interval = interval;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setResolutionWidth(int resolutionWidth) {
		this.resolutionWidth = resolutionWidth;
	}

	public void setResolutionHeight(int resolutionHeight) {
		this.resolutionHeight = resolutionHeight;
	}

	public void setWhiteBalance(String whiteBalance) {
		this.whiteBalance = whiteBalance;
	}

	public void setSceneMode(String sceneMode) {
		this.sceneMode = sceneMode;
	}

	public void setColorEffect(String colorEffect) {
		this.colorEffect = colorEffect;
	}

	public void setFocusMode(String focusMode) {
		this.focusMode = focusMode;
	}

	public void setFlashMode(String flashMode) {
		this.flashMode = flashMode;
	}

	public void setGeotagging(boolean geotagging) {
		this.geotagging = geotagging;
	}

	public void setStorageLocation(String storageLocation) {
		this.storageLocation = storageLocation;
	}

	public void setJPEGQuality(int JPEGQuality) {
		this.JPEGQuality = JPEGQuality;
	}

	public void setMillis(long millis) {
		this.millis = millis;
	}

	public String getName() {
		return name;
	}

	public float getInterval() {
		return interval;
	}

	public int getLimit() {
		return limit;
	}

	public int getResolutionWidth() {
		return resolutionWidth;
	}

	public int getResolutionHeight() {
		return resolutionHeight;
	}

	public String getWhiteBalance() {
		return whiteBalance;
	}

	public String getSceneMode() {
		return sceneMode;
	}

	public String getColorEffect() {
		return colorEffect;
	}

	public String getFocusMode() {
		return focusMode;
	}

	public String getFlashMode() {
		return flashMode;
	}

	public boolean getGeotagging() {
		return geotagging;
	}

	/**
	 * Example: base ".../Pictures/TinaTime-lapse/", name "Sky", id 3 gives
	 * ".../Pictures/TinaTime-lapse/Sky_3/". A base without the trailing slash gets one, and
	 * renaming the time-lapse changes the folder this returns.
	 */
	public String getStorageLocation() {
		return storageLocation + (storageLocation.endsWith("/") ? "" : "/")
				+ name + "_" + getId() + "/";
	}

	public int getJPEGQuality() {
		return JPEGQuality;
	}

	public long getMillis() {
		return millis;
	}

	@Override
	public View getListView(LayoutInflater inflater, ViewGroup parent) {
		// parent supplies layout parameters only; the view is not attached to it here.
		View view = inflater.inflate(R.layout.time_lapse_list, parent, false);

		view.setOnClickListener(onClickListener);

		int count;

		String path = getStorageLocation();
		if (path.startsWith("content:")) {
			path = path.substring(0, path.length() - 1);
			String[] directories = new String[] {
					path.substring(0, path.lastIndexOf("/")),
					path.substring(path.lastIndexOf("/") + 1) };

			DocumentFile documentFile = DocumentFile.fromTreeUri(parent
					.getContext(), Uri.parse(directories[0]));
			// findFile returns null when the subfolder does not exist yet, which counts as zero
			// photos.
			documentFile = documentFile.findFile(directories[1]);

			if (documentFile == null) {
				count = 0;
			} else if (documentFile.listFiles() == null) {
				count = 0;
			} else {
				count = documentFile.listFiles().length;
			}
		} else {
			File directory = new File(getStorageLocation());

			// File.list returns null when the folder is missing or not a directory, so a missing
			// folder shows zero photos.
			if (directory.list() == null) {
				count = 0;
			} else {
				count = directory.list().length;
			}
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);

		((TextView) view.findViewById(R.id.id)).setText("#" + getId());
		((TextView) view.findViewById(R.id.name)).setText(name);
		((TextView) view.findViewById(R.id.photos)).setText(view.getResources()
				.getQuantityString(R.plurals.N_photos, count, count));
		((TextView) view.findViewById(R.id.datetime))
				.setText(DateFormat.format("d MMMM yyyy", calendar)
						+ ", "
						+ DateFormat.getTimeFormat(view.getContext()).format(
								calendar.getTime()));
		((TextView) view.findViewById(R.id.interval)).setText(view
				.getResources().getString(R.string.N_second_interval,
						FloatUtils.toString(interval, 4)));
		((TextView) view.findViewById(R.id.storage_location))
				.setText(getStorageLocation());

		return view;
	}

	/**
	 * One listener per instance, so the choice dialog acts on the TimeLapse whose row was tapped.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			final Context context = view.getContext();

			new ChoiceDialog(context, R.layout.time_lapse_choices,
					R.id.choice_container, new ChoiceDialog.OnChoiceListener() {

						@Override
						public void onChoice(int which) {
							switch (which) {
							case R.id.scan:
								// Scanning works on plain file paths; when the folder is not a
								// directory, the error dialog below appears instead.
								String path = getStorageLocation();
								boolean dialogError = false;
								File directory = new File(path);
								if (directory.isDirectory()) {
									final ProgressDialog progressDialog = new ProgressDialog(
											context);
									// The file list is taken once here, so files added while the
									// scan runs are not scanned.
									final String[] files = directory.list();
									// DONE is -1 so it cannot clash with a file index, which the
									// thread sends as msg.what counting up from 0.
									final int DONE = -1;

									progressDialog
											.setTitle(R.string.Scanning);
									// Cancelling and Run in background only hide the dialog; the
									// thread keeps scanning and its messages still reach this
									// handler.
									progressDialog.setCancelable(true);
									progressDialog.setIndeterminate(true);
									progressDialog
											.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progressDialog
											.setButton(
													ProgressDialog.BUTTON_NEUTRAL,
													context.getString(R.string.Run_in_background),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}

													});
									progressDialog.show();

									final Handler handler = new Handler() {

										@Override
										public void handleMessage(Message msg) {
											switch (msg.what) {
											case DONE:
												if (progressDialog.isShowing()) {
													progressDialog
															.setProgress(msg.what);
												}

												progressDialog.dismiss();
												break;
											default:
												// The bar stays indeterminate while more than 10000
												// files remain, and the maximum is capped at 10000, so
												// it counts the last files only.
												if ((files.length - msg.what) > 10000) {
													progressDialog
															.setIndeterminate(true);
												} else {
													progressDialog
															.setIndeterminate(false);
													progressDialog
															.setMax(files.length <= 10000 ? files.length
																	: 10000);
													progressDialog
															.setProgress(msg.what - files.length
																	+ progressDialog.getMax());
												}

												break;
											}
										}

									};

									Thread thread = new Thread() {
										// The callbacks below run on another thread and write
										// these fields, which this thread polls; volatile makes
										// their writes visible here.
										private MediaScannerConnection mediaScannerConnection;
										private volatile boolean mediaScannerConnected = false;
										private volatile int scansCompleted = 0;

										public void run() {
											mediaScannerConnection = new MediaScannerConnection(
													context,
													new MediaScannerConnection.MediaScannerConnectionClient() {

														@Override
														public void onMediaScannerConnected() {
															mediaScannerConnected = true;
														}

														@Override
														public void onScanCompleted(
																String path,
																Uri uri) {
															scansCompleted++;
														}

													});
											mediaScannerConnection.connect();
											// Polls every 100 ms until the connection reports
											// ready, since scanFile needs a connected scanner;
											// wait releases this thread's own monitor, and an
											// interrupt just leads to another check.
											synchronized (this) {
												while (!mediaScannerConnected) {
													try {
														wait(100);
													} catch (InterruptedException e) {
													}
												}
											}

											// Message i follows each request, so the bar tracks
											// scans requested, not scans finished.
											for (int i = 0; i < files.length; i++) {
												mediaScannerConnection
														.scanFile(
																getStorageLocation()
																		+ files[i],
																"image/jpeg");
												handler.sendEmptyMessage(i);
											}

											// Since Android 10 each scan runs after scanFile
											// returns, so the connection stays open until every
											// scan has completed.
											synchronized (this) {
												while (scansCompleted < files.length) {
													try {
														wait(100);
													} catch (InterruptedException e) {
													}
												}
											}

											mediaScannerConnection
													.disconnect();

											// Sent only after disconnect, so the progress dialog
											// closes once every scan has completed.
											handler.sendEmptyMessage(DONE);
										}
									};
									thread.start();
								} else {
									dialogError = true;
								}

								if (dialogError) {
									final Dialog dialog = new Dialog(context);
									View dialogView = LayoutInflater.from(
											context).inflate(
											R.layout.dialog_ok, null);

									((TextView) dialogView
											.findViewById(R.id.text))
											.setText(R.string.media_scan_failed);
									dialogView.findViewById(R.id.ok)
											.setOnClickListener(
													new View.OnClickListener() {

														@Override
														public void onClick(
																View view) {
															dialog.dismiss();
														}

													});

									dialog.setContentView(dialogView);
									dialog.show();
								}

								break;
							case R.id.delete:
								// Confirming here removes nothing yet: delete(Context) asks a
								// second question about media scanning first.
								final Dialog dialog = new Dialog(context);
								View dialogView = LayoutInflater.from(context)
										.inflate(
												R.layout.dialog_yes_no_2_textviews,
												null);

								((TextView) dialogView.findViewById(R.id.text1))
										.setText(context.getString(
												R.string.delete_warning,
												getStorageLocation()));
								((TextView) dialogView.findViewById(R.id.text2))
										.setTextSize(14);
								((TextView) dialogView.findViewById(R.id.text2))
										.setText(getStorageLocation());
								dialogView.findViewById(R.id.yes)
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View view) {
												delete(context);
												dialog.dismiss();
											}

										});
								dialogView.findViewById(R.id.no)
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View view) {
												dialog.dismiss();
											}

										});

								dialog.setContentView(dialogView);
								dialog.show();

								break;
							}
						}

					}).show();
		}

	};

	/**
	 * Writes this object's fields under the given id with INSERT OR REPLACE, stamping millis with
	 * the current time. The map and this object's own id stay unchanged, and saved() runs whenever
	 * the query's handler is called, without checking for an error.
	 */
	public void save(int id) {
		millis = System.currentTimeMillis();

		database.query(
				"INSERT OR REPLACE INTO `timelapses` (`id`, `name`, `interval`, `limit`, `resolution_width`, `resolution_height`, `white_balance`, `scene_mode`, `color_effect`, `focus_mode`, `flash_mode`, `geotagging`, `storage_location`, `jpeg_quality`, `millis`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new String[] { Integer.toString(id), name,
						Float.toString(interval), Integer.toString(limit),
						Integer.toString(resolutionWidth),
						Integer.toString(resolutionHeight), whiteBalance,
						sceneMode, colorEffect, focusMode, flashMode,
						Integer.toString(geotagging ? 0 : 1), storageLocation,
						Integer.toString(JPEGQuality), Long.toString(millis) },
				new Handler() {

					@Override
					public void handleMessage(Message msg) {
						saved();
					}

				});
	}

	/**
	 * Only for an instance with id 0, the one get(0) hands out for a new time-lapse; any other id
	 * throws. It uses the database that get(int) assigns.
	 */
	public void save() {
		if (getId() != 0) {
			throw new RuntimeException("TimeLapse can not be saved twice!");
		}

		millis = System.currentTimeMillis();

		database.query(
				"INSERT INTO `timelapses` (`name`, `interval`, `limit`, `resolution_width`, `resolution_height`, `white_balance`, `scene_mode`, `color_effect`, `focus_mode`, `flash_mode`, `geotagging`, `storage_location`, `jpeg_quality`, `millis`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new String[] { name, Float.toString(interval),
						Integer.toString(limit),
						Integer.toString(resolutionWidth),
						Integer.toString(resolutionHeight), whiteBalance,
						sceneMode, colorEffect, focusMode, flashMode,
						Integer.toString(geotagging ? 0 : 1), storageLocation,
						Integer.toString(JPEGQuality), Long.toString(millis) },
				new Handler() {

					@Override
					public void handleMessage(Message msg) {
						// A failed insert gives no id, and the instance stays unsaved.
						if (msg.getData().containsKey(Database.ERROR)) {
							return;
						}
						// Clearing key 0 lets the next get(0) build a fresh unsaved instance,
						// while this object moves to its new id.
						map.put(0, null);
						setId(msg.getData().getInt(Database.INSERTED_ID));
						map.put(getId(), TimeLapse.this);
						saved();
					}

				});
	}

	/**
	 * Removes only the cache entry and the row; the photo folder on storage stays in place.
	 */
	public void delete() {
		map.put(getId(), null);
		database.query("DELETE FROM `timelapses` WHERE `id` = ?",
				new String[] { getIdString() });
		deleted();
	}

	/**
	 * Both buttons of this dialog start deletion; the pressed button only decides whether each
	 * removed file is also passed to the media scanner.
	 */
	public void delete(final Context context) {
		final Dialog dialog = new Dialog(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_yes_no, null);

		((TextView) view.findViewById(R.id.text))
				.setText(R.string.delete_force_media_scan);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final String path = getStorageLocation();
				final File directory = new File(path);

				if (directory.isDirectory()) {
					final ProgressDialog progressDialog = new ProgressDialog(
							context);
					final String[] files = directory.list();
					final boolean scan = view.getId() == R.id.yes;
					final int DONE = -1;

					progressDialog.setTitle(R.string.Deleting_timeDASHlapse);
					// Not cancelable, as the row itself is deleted only when the thread sends
					// DONE.
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(true);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.show();

					final Handler handler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case DONE:
								progressDialog.setProgress(msg.what);
								progressDialog.dismiss();

								// The row, the cache entry and deleted() are handled only after
								// the files are gone, on the handler's thread.
								map.put(getId(), null);
								database.query(
										"DELETE FROM `timelapses` WHERE `id` = ?",
										new String[] { getIdString() });
								deleted();

								break;
							default:
								// Example with 25000 files: the bar stays indeterminate while i is
								// below 15000. At i 15000 the maximum is 10000 and progress is
								// 15000 - 25000 + 10000 = 0, reaching 9999 at the last file. With
								// 40 files the maximum is 40 and progress equals i.
								if ((files.length - msg.what) > 10000) {
									progressDialog.setIndeterminate(true);
								} else {
									progressDialog.setIndeterminate(false);
									progressDialog
											.setMax(files.length <= 10000 ? files.length
													: 10000);
									progressDialog.setProgress(msg.what - files.length
											+ progressDialog.getMax());
								}

								break;
							}
						}

					};

					Thread thread = new Thread() {
						private MediaScannerConnection mediaScannerConnection;
						private volatile boolean mediaScannerConnected = false;
						private volatile int scansRequested = 0;
						private volatile int scansCompleted = 0;

						public void run() {
							if (scan) {
								mediaScannerConnection = new MediaScannerConnection(
										context,
										new MediaScannerConnection.MediaScannerConnectionClient() {

											@Override
											public void onMediaScannerConnected() {
												mediaScannerConnected = true;
											}

											@Override
											public void onScanCompleted(
													String path, Uri uri) {
												scansCompleted++;
											}

										});
								mediaScannerConnection.connect();
								synchronized (this) {
									while (!mediaScannerConnected) {
										try {
											wait(100);
										} catch (InterruptedException e) {
										}
									}
								}
							}

							for (int i = 0; i < files.length; i++) {
								// Only files that were actually deleted are scanned and counted,
								// so the later wait compares against scansRequested rather than
								// files.length.
								if (new File(path + files[i]).delete() && scan) {
									mediaScannerConnection.scanFile(path
											+ files[i], "image/jpeg");
									scansRequested++;
								}
								handler.sendEmptyMessage(i);
							}

							// File.delete removes only an empty directory, so the folder goes only
							// when every entry above was removed.
							directory.delete();

							if (scan) {
								// The scans run after scanFile returns: the connection stays
								// open until each has completed.
								synchronized (this) {
									while (scansCompleted < scansRequested) {
										try {
											wait(100);
										} catch (InterruptedException e) {
										}
									}
								}
								mediaScannerConnection.disconnect();
							}

							handler.sendEmptyMessage(DONE);
						}
					};
					thread.start();

					// The question dialog closes at once, while the progress dialog stays open
					// until DONE arrives.
					dialog.dismiss();
				} else {
					// With no folder there is nothing to remove on storage, so the cache entry and
					// row go immediately.
					map.put(getId(), null);
					database.query("DELETE FROM `timelapses` WHERE `id` = ?",
							new String[] { getIdString() });
					deleted();
					dialog.dismiss();
				}
			}

		};
		view.findViewById(R.id.yes).setOnClickListener(onClickListener);
		view.findViewById(R.id.no).setOnClickListener(onClickListener);
		dialog.setContentView(view);
		dialog.show();
	}

}
