/*
 * Drives the time-lapse camera screen: it shows the preview surface, the settings, record and list
 * buttons and a GPS indicator, and reacts to status codes posted to its handler. Codes 1 to 6
 * switch the buttons, the system-sound mute and the GPS icon, and higher codes open an OK dialog,
 * with repeatable warnings held back for 10 seconds after dismissal. Instead of rotating the
 * activity, an accelerometer listener animates the registered views to match how the device is
 * held. The Recorder is fetched in onResume and released in onPause unless it is recording.
 * SurfaceHandler tells the Recorder when the preview surface appears or goes away.
 */
package nl.lanvatix.b.tinatimelapse;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranor.time_lapse.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.lanvatix.b.library.app.Activity;
import nl.lanvatix.b.library.app.Dialog;
import nl.lanvatix.b.tinatimelapse.object.TimeLapse;

public class Main extends Activity
{
	public SurfaceView surfaceView;
	public ImageButton settings;
	public ImageButton record;
	public ImageButton list;
	public ImageView gps;
	
	private SensorManager sensorManager;
	private ViewRotator viewRotator;
	private Recorder recorder;
	/**
	 * Keeps the screen state read in onResume, so that onPause unregisters the accelerometer only
	 * when onResume registered it.
	 */
	private boolean screenOn = true;
	// Mutes add up on the phone, so the system stream is muted once per recording, whichever Main
	// shows it.
	private static boolean muted = false;
	
	/**
	 * Lets each GPS_BAD flip to the other drawable so the icon blinks. Starting from 0, the first
	 * GPS_BAD shows gps_no_signal, the next shows gps_signal, and so on.
	 */
	private int gpsImageResId;
	
	public SurfaceHandler surfaceHandler;
	public SurfaceHolder surfaceHolder;
	/**
	 * Angle in degrees at which the rotatable views are drawn. Rotations are the offset (0 to
	 * -270) plus 0, 90, 180 or 270, so they fall between -270 and 270. The start value of 360
	 * never matches one, so the first sensor event always rotates the views. Being volatile, a
	 * write is seen by any thread that reads it.
	 */
	public volatile int currentAngle = 360;
	
	/**
	 * Codes 1 to 6 change screen state directly; every code from 7 up falls to the default branch
	 * and shows an OK dialog.
	 */
	public static final int RECORDING_STARTED = 1;
	public static final int RECORDING_STOPPED = 2;
	public static final int GPS_START = 3;
	public static final int GPS_STOP = 4;
	public static final int GPS_GOOD = 5;
	public static final int GPS_BAD = 6;
	public static final int COULD_NOT_CONNECT_TO_CAMERA = 7;
	public static final int BAD_STORAGE_LOCATION = 8;
	public static final int BAD_CAMERA_PARAMETERS = 9;
	public static final int DROP_FRAME_NO_PREVIEW = 10;
	public static final int DROP_FRAME_TAKING_PICTURE = 11;
	public static final int COULD_NOT_WRITE_PICTURE = 12;
	public static final int COULD_NOT_WRITE_EXIF = 13;
	public static final int LIMIT_REACHED = 14;
	public static final int I_AM_SORRY = 15;
	
	/**
	 * Created without a Looper, so it is bound to the thread that builds Main and handleMessage
	 * may touch the views.
	 */
	public Handler handler = new Handler() {
		// A non-null entry means the dialog for that code is open or in its 10-second hold, and
		// further messages with that code are dropped.
		private Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();
		
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case GPS_START:
					Log.d("b.nana", "Main received: GPS_START.");
					gps.setVisibility(View.VISIBLE);
					viewRotator.add(gps);
					break;
					
				case GPS_STOP:
					Log.d("b.nana", "Main received: GPS_STOP.");
					viewRotator.remove(gps);
					gps.setVisibility(View.GONE);
					break;
					
				case GPS_GOOD:
					Log.v("b.nana", "Main received: GPS_GOOD.");
					gps.setImageResource(R.drawable.gps_signal);
					break;
					
				case GPS_BAD:
					Log.v("b.nana", "Main received: GPS_BAD.");
					gps.setImageResource(gpsImageResId = (gpsImageResId == R.drawable.gps_signal) ? R.drawable.gps_no_signal : R.drawable.gps_signal);
					break;
					
				case RECORDING_STARTED:
					Log.d("b.nana", "Main received: RECORDING_STARTED.");
					
					/* Mute the system stream, unless a resume repeats this message. */
					if(!muted)
						((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, muted = true);
					
					/* Put the buttons in the right state. */
					viewRotator.remove(settings);
					// Views leave the rotator before being hidden; remove clears their rotation so
					// they do not keep an old transform.
					viewRotator.remove(list);
					settings.setVisibility(View.GONE);
					list.setVisibility(View.GONE);
					record.setImageResource(R.drawable.recording);
					// Re-enables the record button that the click handler disabled while it waited
					// for this confirmation.
					record.setEnabled(true);
					break;
					
				case RECORDING_STOPPED:
					Log.d("b.nana", "Main received: RECORDING_STOPPED.");
					
					/* Unmute the system stream. */
					((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, muted = false);
					
					// Also called in onResume.
					TimeLapse.get(0);
					
					/* Put the buttons in the right state. */
					settings.setVisibility(View.VISIBLE);
					// Views are made visible before being added back, and add turns them straight
					// to currentAngle.
					list.setVisibility(View.VISIBLE);
					viewRotator.add(settings);
					viewRotator.add(list);
					record.setImageResource(R.drawable.record);
					record.setEnabled(true);
					break;
					
				default:
					// Copied into a final local so the delayed Runnable below can clear the right
					// map entry.
					final int what = msg.what;
					
					/* Creates a new dialog with a new instance of the 'ok' view. */
					final Dialog dialog = new Dialog(Main.this);				
					// A fresh view is inflated for each message because every Dialog gets its own
					// content.
					final View content = LayoutInflater.from(Main.this).inflate(R.layout.dialog_ok, null);
					dialog.setContentView(content);
					switch(msg.what)
					{
						case COULD_NOT_CONNECT_TO_CAMERA:
							Log.w("b.nana", "Main received: COULD_NOT_CONNECT_TO_CAMERA.");
							((TextView)content.findViewById(R.id.text)).setText(R.string.could_not_connect_to_camera);
							content.findViewById(R.id.ok).setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(View v)
								{
									// With no camera the screen cannot work, so the OK button
									// closes the activity.
									finish();
									dialog.dismiss();
								}
							});
							break;
							
						case BAD_STORAGE_LOCATION:
							Log.w("b.nana", "Main received: BAD_STORAGE_LOCATION.");
							((TextView)content.findViewById(R.id.text)).setText(R.string.bad_storage_location);
							content.findViewById(R.id.ok).setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(View v)
								{
									// The recording did not start, so the button disabled by the
									// click is enabled again before the settings open to choose
									// another location.
									record.setEnabled(true);
									startActivity(new Intent(Main.this, Settings.class));
									dialog.dismiss();
								}
							});
							break;
							
						case BAD_CAMERA_PARAMETERS:
							Log.w("b.nana", "Main received: BAD_CAMERA_PARAMETERS.");
							((TextView)content.findViewById(R.id.text)).setText(R.string.bad_camera_parameters);
							content.findViewById(R.id.ok).setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(View v)
								{
									startActivity(new Intent(Main.this, Settings.class));
									dialog.dismiss();
								}
							});
							break;
							
						default:
							// Only the repeatable warnings are limited. If an entry exists, the
							// handler returns and the dialog built above is never shown.
							if(dialogs.get(msg.what) == null)
							{
								switch (msg.what)
								{
									case DROP_FRAME_NO_PREVIEW:
										Log.w("b.nana", "Main received: DROP_FRAME_NO_PREVIEW.");
										((TextView)content.findViewById(R.id.text)).setText(R.string.drop_frame_no_preview);
										break;
										
									case DROP_FRAME_TAKING_PICTURE:
										Log.w("b.nana", "Main received: DROP_FRAME_TAKING_PICTURE.");
										((TextView)content.findViewById(R.id.text)).setText(R.string.drop_frame_taking_picture);
										break;
										
									case COULD_NOT_WRITE_PICTURE:
										Log.w("b.nana", "Main received: COULD_NOT_WRITE_PICTURE.");
										((TextView)content.findViewById(R.id.text)).setText(R.string.could_not_write_picture);
										break;
										
									case COULD_NOT_WRITE_EXIF:
										Log.w("b.nana", "Main received: COULD_NOT_WRITE_EXIF.");
										((TextView)content.findViewById(R.id.text)).setText(R.string.could_not_write_exif);
										break;
										
									case LIMIT_REACHED:
										Log.w("b.nana", "Main received: LIMIT_REACHED.");
										((TextView)content.findViewById(R.id.text)).setText(R.string.limit_reached);
										break;
										
									case I_AM_SORRY:
										Log.w("b.nana", "Main received: I_AM_SORRY.");
										((TextView)content.findViewById(R.id.text)).setText(R.string.i_am_sorry);								
										break;
								}
								
								content.findViewById(R.id.ok).setOnClickListener(new android.view.View.OnClickListener() {
									public void onClick(View v)
									{
										/* Make sure this dialog can not be shown again
										 * for 10 seconds.
										 */
										Runnable dialogRetriever = new Runnable() {
											public void run()
											{
												// Storing null has the same effect as removing the
												// entry, because get returns null either way.
												dialogs.put(what, null);
											}
										};
										
										// If the dialog is dismissed at t=0, a DROP_FRAME message
										// at t=4s is dropped and one at t=11s is shown.
										postDelayed(dialogRetriever, 10000);
										
										dialog.dismiss();
									}
								});
								
								// Registered before show, so any duplicates that arrive while the
								// dialog is open are ignored.
								dialogs.put(msg.what, dialog);
							}
							else return;
					}
					
					// show throws BadTokenException when the activity window is no longer valid.
					// Clearing the entry lets a later message try again.
					try { dialog.show(); }
					catch(WindowManager.BadTokenException exception)
					{
						Log.w("b.nana", "Could not show dialog! Deleting it from the map just in case.");
						dialogs.put(msg.what, null);
						exception.printStackTrace();
					}
	        }
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(getWindow().getAttributes());
		// requestFeature has to run before setContentView; Android throws once content has been
		// set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);		

		this.surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
		this.settings = (ImageButton)findViewById(R.id.settings);
		this.record = (ImageButton)findViewById(R.id.record);
		this.list = (ImageButton)findViewById(R.id.list);
		this.gps = (ImageView)findViewById(R.id.gps);
		this.sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// Built after the views are found, because its constructor reads the display orientation.
		// Adding views now rotates them by the initial 360, which looks the same as 0.
		this.viewRotator = new ViewRotator();
		this.viewRotator.add(this.settings);
		this.viewRotator.add(this.record);
		this.viewRotator.add(this.list);
		this.viewRotator.add(this.gps);
		this.surfaceHolder = this.surfaceView.getHolder();
		// Push-buffer type is what camera previews need on older Android versions.
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The field is assigned in the same statement as registration, so it is set before any
		// surface callback can arrive.
		this.surfaceHolder.addCallback(this.surfaceHandler = new SurfaceHandler());
		
		/* Set a single onClickListener for all buttons. */
		OnClickListener onClickListener = new OnClickListener();
		this.list.setOnClickListener(onClickListener);
		this.settings.setOnClickListener(onClickListener);
		this.record.setOnClickListener(onClickListener);
		this.surfaceView.setOnClickListener(onClickListener);
		this.settings.setEnabled(true);
		this.record.setEnabled(true);
	}
	
	@Override
	protected void onResume()
	{	
		super.onResume();
		
		TimeLapse.get(0);
		
		/* If there is already a Recorder instance, resume where we left off last time. */
		this.recorder = Recorder.getInstance(this);
		
		if(this.recorder.isRecording())
		{
			// Replays the start state so the buttons match a recording that kept running while
			// Main was away. The static muted flag stops a second mute.
			handler.sendEmptyMessage(RECORDING_STARTED);
		}
		
		// Platforms without isScreenOn throw NoSuchMethodError, and screenOn then keeps its
		// previous value, true at first.
		try { this.screenOn = ((PowerManager)this.getSystemService(Context.POWER_SERVICE)).isScreenOn(); }
		catch(NoSuchMethodError error) { Log.w("b.nana", "Can not determine screen state, assuming ON."); }
		
		// onResume can run while the screen is off, and then no accelerometer listener is
		// registered.
		if(this.screenOn)
		{
			Log.i("b.nana", "Starting accelerometer.");
			
			/* Keep rotating the views accordingly. */
			this.sensorManager.registerListener(this.viewRotator, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause()
	{
		// A recording Recorder keeps running after the screen is left. Otherwise its thread is
		// told to quit and joined, so it has ended before the reference is dropped, and onResume
		// fetches a Recorder again.
		if(!this.recorder.isRecording())
		{
			/* If we're not recording, kill the Recorder thread. */
			this.recorder.quit();
			
			try { this.recorder.getThread().join(); }
			catch(InterruptedException exception) {}
			
			this.recorder = null;
		}
		
		// Same condition as the registration in onResume, so register and unregister stay paired.
		if(this.screenOn)
		{
			Log.i("b.nana", "Stopping accelerometer.");
			sensorManager.unregisterListener(this.viewRotator);
		}
		
		super.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
		// While recording, leaving needs confirmation. "Yes" runs the default back action, and
		// onPause then leaves the recording Recorder running.
		if(this.recorder.isRecording())
		{
			final Dialog dialog = new Dialog(this);
			final View content = LayoutInflater.from(this).inflate(R.layout.dialog_yes_no, null);
			((TextView)content.findViewById(R.id.text)).setText(R.string.leave_warning);
			content.findViewById(R.id.yes).setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v)
				{
					dialog.dismiss();
					Main.super.onBackPressed();
				}
			});
			content.findViewById(R.id.no).setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			dialog.setContentView(content);
			dialog.show();
		}
		else finish();
	}
	
	/***********************************************************************************/
	
	private class ViewRotator implements SensorEventListener
	{
		/**
		 * Views that follow the device orientation. Only these are animated in onSensorChanged.
		 */
		private ArrayList<View> views = new ArrayList<View>();
		public ViewRotator()
		{
			/* Correct orientation. */
			this.offset = -Main.this.getWindow().getWindowManager().getDefaultDisplay().getOrientation() * 90;
		}
		
		public int offset;
		
		public void onSensorChanged(SensorEvent event)
		{	
			// Readings are gravity in m/s² (about 9.8 at most), and 6 marks a clear tilt. With
			// offset 0: x=-9 gives 270; x=2, y=-8 gives 180; x=2, y=5 keeps 0.
			int rotation = this.offset;

			/* We are left or right side up. */
			if(event.values[0] < -6) rotation += 270;
			else if(event.values[0] > 6) rotation += 90;
			
			/* We are face down or 'normal'. */
			else if(event.values[1] < -6) rotation += 180;
			
			if(rotation != Main.this.currentAngle)
			{
				for(View view : this.views)
				{
					// Each view animates from the old angle to the new one. Nothing happens while
					// the angle stays the same, so steady readings start no animations.
					this.rotate(Main.this.currentAngle, rotation, view);
				}
				
				Main.this.currentAngle = rotation;
			}	
		}
		
		public void add(View view)
		{
			/* Position it in the right orientation. */
			final RotateAnimation rotation = new RotateAnimation(0, Main.this.currentAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			// fillAfter keeps the view rotated after the animation ends; clearAnimation in remove
			// undoes this.
			rotation.setFillAfter(true);
			view.startAnimation(rotation);
			
			/* Add this view to the list of rotatable views. */
			this.views.add(view);
		}
		
		/**
		 * If the view was never added, remove returns false and the view is left untouched.
		 */
		public void remove(View view)
		{
			/* Remove it from the list of rotatable views. */
			if(this.views.remove(view))
			{	
				/* Reset its graphic transformation matrix. */
				view.clearAnimation();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		
		private void rotate(int from, int to, View view)
		{
			final RotateAnimation rotation = new RotateAnimation(from, to, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotation.setFillAfter(true);
			view.startAnimation(rotation);
		}
	}
	
	/***********************************************************************************/
	
	public class SurfaceHandler implements SurfaceHolder.Callback
	{
		/**
		 * Size is taken from the SurfaceView when the surface is created; surfaceChanged does not
		 * update it.
		 */
		public boolean isCreated = false;
		public int width;
		public int height;

		public void surfaceCreated(SurfaceHolder holder)
		{
			Log.i("b.nana", "SurfaceHandler: surfaceCreated (" + Main.this.surfaceView.getWidth() + " x " + Main.this.surfaceView.getHeight() + ").");
			this.width = Main.this.surfaceView.getWidth();
			this.height = Main.this.surfaceView.getHeight();
			this.isCreated = true;
			
			// recorder is null between an onPause that released it and the next onResume, so the
			// call is skipped then.
			if(Main.this.recorder != null)
			{
				Main.this.recorder.previewSurfaceChanged();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Log.i("b.nana", "SurfaceHandler: surfaceDestroyed");
			this.isCreated = false;
			
			if(Main.this.recorder != null)
			{
				Main.this.recorder.previewSurfaceDestroyed();
			}
		}	
	}
	
	/***********************************************************************************/
	
	private class OnClickListener implements android.view.View.OnClickListener
	{
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.surfaceView:
				{
					// Passes no context and accepts a null result; a tap on the preview asks an
					// existing Recorder to focus.
					Recorder recorder = Recorder.getInstance(null);
					if(recorder != null) recorder.focus();
					break;
				}
					
				case R.id.settings:
					startActivity(new Intent(Main.this, Settings.class));
					break;
					
				case R.id.record:
					if(!recorder.isRecording()) recorder.startRecording();
					else recorder.stopRecording();
					// Stays disabled until RECORDING_STARTED, RECORDING_STOPPED or the
					// storage-location dialog enables it again, which blocks a second tap before
					// the Recorder answers.
					record.setEnabled(false);
					break;
					
				case R.id.list:
					// List here is a class from this package, not java.util.List.
					startActivity(new Intent(Main.this, List.class));
					break;
			}
		}
	}
}
