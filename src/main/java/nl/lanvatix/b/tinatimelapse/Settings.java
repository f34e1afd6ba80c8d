/*
 * Builds the settings screen from the activated time-lapse and the camera lists held in Recorder's
 * static fields, and on Done reads every widget back into that same time-lapse before saving it
 * and closing. Spinners list what the camera supports, and mode spinners put a Default entry first
 * that reads back as null. Each number field gets four step buttons that re-parse and clamp its
 * text on every press. The storage location is shown as the parent of the time-lapse's own folder,
 * and a folder picked through the system document tree picker replaces it.
 */
package nl.lanvatix.b.tinatimelapse;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melranor.time_lapse.R;

import java.util.ArrayList;
import java.util.List;

import nl.lanvatix.b.library.app.Activity;
import nl.lanvatix.b.library.util.FloatUtils;
import nl.lanvatix.b.tinatimelapse.object.TimeLapse;

/**
 * Edits the activated time-lapse; Done hands the values to it and keeps them in the row with id 0,
 * so the next recording, also after a restart, uses them.
 */
public class Settings extends Activity {
	private static final int CHOOSE_STORAGE_LOCATION = 1;
	/**
	 * The order must match the button ids passed to number, which pairs them by index, so every
	 * number call needs four ids.
	 */
	private static final int[] STEPS = { -10, -1, 1, 10 };

	private TimeLapse timeLapse;
	private EditText name;
	private Spinner resolution;
	private EditText quality;
	private EditText interval;
	private EditText limit;
	private Spinner whiteBalance;
	private Spinner sceneMode;
	private Spinner colorEffect;
	private Spinner focusMode;
	private Spinner flashMode;
	private Spinner geotagging;
	private TextView storageLocationTextView;
	/**
	 * The location shown: the parent of the time-lapse's folder, or a picked tree URI's string;
	 * done writes whichever it holds.
	 */
	private String storageLocation;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.settings);

		// Every widget below is filled from this object, and done writes back into the same one.
		timeLapse = TimeLapse.getActivated();

		name = (EditText)findViewById(R.id.name);
		name.setText(timeLapse.getName());

		ArrayList<String> sizes = new ArrayList<String>();
		// With no sizes the spinner stays empty, and done then keeps the time-lapse's resolution.
		if(Recorder.sizes != null)
			for(Camera.Size size : Recorder.sizes)
				sizes.add(size.width + "x" + size.height);
		// The selected value is built as "widthxheight" just like the items, so spinner's indexOf
		// can find it; a resolution not in the list selects the first entry.
		resolution = spinner(R.id.resolution, sizes,
				timeLapse.getResolutionWidth() + "x" + timeLapse.getResolutionHeight());

		quality = number(R.id.quality, timeLapse.getJPEGQuality(), TimeLapse.QUALITY_MIN, TimeLapse.QUALITY_MAX,
				R.id.button_quality_10_less, R.id.button_quality_1_less, R.id.button_quality_1_more, R.id.button_quality_10_more);
		interval = number(R.id.interval, timeLapse.getInterval(), TimeLapse.INTERVAL_MIN, TimeLapse.INTERVAL_MAX,
				R.id.button_interval_10_less, R.id.button_interval_1_less, R.id.button_interval_1_more, R.id.button_interval_10_more);
		limit = number(R.id.limit, timeLapse.getLimit(), TimeLapse.LIMIT_MIN, TimeLapse.LIMIT_MAX,
				R.id.button_limit_10_less, R.id.button_limit_1_less, R.id.button_limit_1_more, R.id.button_limit_10_more);

		whiteBalance = modeSpinner(R.id.white_balance, Recorder.whiteBalances, timeLapse.getWhiteBalance());
		sceneMode = modeSpinner(R.id.scene_mode, Recorder.sceneModes, timeLapse.getSceneMode());
		colorEffect = modeSpinner(R.id.color_effect, Recorder.colorEffects, timeLapse.getColorEffect());
		// Copied before the two extra entries are added, so Recorder.focusModes is left as it is;
		// with no camera list the spinner shows only Default.
		ArrayList<String> focusModes = null;
		if(Recorder.focusModes != null) {
			focusModes = new ArrayList<String>(Recorder.focusModes);
			focusModes.add(Recorder.AUTO_ON_TOUCH);
			focusModes.add(Recorder.AUTO_ON_CAPTURE);
		}
		focusMode = modeSpinner(R.id.focus_mode, focusModes, timeLapse.getFocusMode());
		flashMode = modeSpinner(R.id.flash_mode, Recorder.flashModes, timeLapse.getFlashMode());

		// The entries come from the enabled_disabled array: position 0 is enabled.
		geotagging = (Spinner)findViewById(R.id.geotagging);
		geotagging.setSelection(timeLapse.getGeotagging() ? 0 : 1);

		// The time-lapse's own folder is "<location>/<name>_<id>/", so its parent is the location.
		String folder = timeLapse.getStorageLocation();
		// Searching from length - 2 skips the trailing slash: "/a/b/name_3/" finds the slash
		// before "name_3", and + 1 keeps it, giving "/a/b/". With no earlier slash, lastIndexOf
		// gives -1 and the result is empty.
		storageLocation = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
		storageLocationTextView = (TextView)findViewById(R.id.storage_location);
		storageLocationTextView.setText(storageLocation);
		findViewById(R.id.storage_location_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chosen tree comes back to onActivityResult under this request code.
				startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), CHOOSE_STORAGE_LOCATION);
			}
		});

		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				done();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker or a result without a URI keeps the previous location.
		if(requestCode == CHOOSE_STORAGE_LOCATION && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri tree = data.getData();
			// Kept, so the photos stay reachable after the app restarts.
			getContentResolver().takePersistableUriPermission(tree,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// A tree URI string, not a file path, is from now on what done stores.
			storageLocation = tree.toString();
			storageLocationTextView.setText(storageLocation);
		}
	}

	private void done() {
		timeLapse.setName(name.getText().toString());
		// The spinner was built in the order of Recorder.sizes, so its position indexes that list
		// directly.
		if(Recorder.sizes != null && !Recorder.sizes.isEmpty()) {
			Camera.Size size = Recorder.sizes.get(resolution.getSelectedItemPosition());
			timeLapse.setResolutionWidth(size.width);
			timeLapse.setResolutionHeight(size.height);
		}
		// A step of 0 only parses and clamps; casting truncates, so 85.7 becomes 85, and an
		// unreadable field becomes the minimum.
		timeLapse.setJPEGQuality((int)value(quality, 0, TimeLapse.QUALITY_MIN, TimeLapse.QUALITY_MAX));
		timeLapse.setInterval(value(interval, 0, TimeLapse.INTERVAL_MIN, TimeLapse.INTERVAL_MAX));
		timeLapse.setLimit((int)value(limit, 0, TimeLapse.LIMIT_MIN, TimeLapse.LIMIT_MAX));
		timeLapse.setWhiteBalance(mode(whiteBalance));
		timeLapse.setSceneMode(mode(sceneMode));
		timeLapse.setColorEffect(mode(colorEffect));
		// This can also be AUTO_ON_TOUCH or AUTO_ON_CAPTURE, the two entries added in onCreate.
		timeLapse.setFocusMode(mode(focusMode));
		timeLapse.setFlashMode(mode(flashMode));
		timeLapse.setGeotagging(geotagging.getSelectedItemPosition() == 0);
		timeLapse.setStorageLocation(storageLocation);
		timeLapse.save(0);
		finish();
	}

	/**
	 * Shows the value in a number field whose four buttons add -10, -1, +1 and +10 within min and
	 * max.
	 */
	private EditText number(int id, float value, final float min, final float max, int... buttonIds) {
		final EditText field = (EditText)findViewById(id);
		// Shown with at most 4 decimals, so 2.5f reads "2.5" and 10f reads "10".
		field.setText(FloatUtils.toString(value, 4));
		for(int i = 0; i < STEPS.length; i++) {
			// A final copy per loop pass gives each listener its own step.
			final int step = STEPS[i];
			findViewById(buttonIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each press re-reads the current text, so typed edits count: "95" with +10
					// and a max of 100 becomes 100.
					field.setText(FloatUtils.toString(value(field, step, min, max), 4));
				}
			});
		}
		return field;
	}

	/**
	 * The field's number plus step, kept within min and max; a field that holds no number counts
	 * as min.
	 */
	private static float value(EditText field, float step, float min, float max) {
		float value;
		try {
			value = Float.parseFloat(field.getText().toString()) + step;
		} catch(NumberFormatException e) {
			value = min;
		}
		// Clamps into range, for example 0 + -10 with a min of 1 gives 1.
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Lists Default, which leaves the camera's own setting, followed by the modes the camera
	 * supports; a camera without the list leaves only Default.
	 */
	private Spinner modeSpinner(int id, List<String> modes, String value) {
		ArrayList<String> items = new ArrayList<String>();
		// Default is always position 0, which mode turns back into null.
		items.add(getString(R.string.Default));
		if(modes != null)
			items.addAll(modes);
		return spinner(id, items, value);
	}

	private Spinner spinner(int id, List<String> items, String value) {
		Spinner spinner = (Spinner)findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// indexOf gives -1 for a value not among the items, including null, and max(0, ...) then
		// selects the first item, which is Default in a mode spinner.
		spinner.setSelection(Math.max(0, items.indexOf(value)));
		return spinner;
	}

	/**
	 * The chosen mode, or null for Default.
	 */
	private static String mode(Spinner spinner) {
		return spinner.getSelectedItemPosition() == 0 ? null : (String)spinner.getSelectedItem();
	}
}
