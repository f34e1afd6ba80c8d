/*
 * Shows the stored time-lapses as a list, newest first, and sets up the ad container on create.
 * While the activity is resumed, a change listener on TimeLapse reruns a query for ids, waits
 * until each returned TimeLapse has loaded, then rebuilds the list from scratch or shows a
 * placeholder text when there are none. The listener is made in onResume and handed to
 * TimeLapse.dereference in onPause, so a new one is made on each resume.
 */
package nl.lanvatix.b.tinatimelapse;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melranor.time_lapse.R;

import nl.lanvatix.b.library.app.Activity;
import nl.lanvatix.b.library.database.Database;
import nl.lanvatix.b.library.database.OnChangedListener;
import nl.lanvatix.b.library.database.OnLoadCompleteListener;
import nl.lanvatix.b.tinatimelapse.database.TinaTimeLapseDatabaseDescription;
import nl.lanvatix.b.tinatimelapse.object.TimeLapse;

public class List extends Activity {
	private OnChangedListener onChangedListener;

	@Override
	protected void onCreate(Bundle bundle) {
	    super.onCreate(bundle);
	    setContentView(R.layout.list);
	    
	    Advertisement.initialize(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		onChangedListener = new OnChangedListener(TimeLapse.class) {
            @Override
			public void onChanged()
			{
				// Ids above zero only, newest first; the handler receives them under the key
				// Database.IDS.
				Database.getInstance(new TinaTimeLapseDatabaseDescription()).query("SELECT `id` FROM `timelapses` WHERE `id` > 0 ORDER BY `millis` DESC", new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        // A failed query leaves the list as it was, rather than showing it empty.
                        if (message.getData().containsKey(Database.ERROR))
                            return;

                        // timeLapses is final so the load listener below can read it once every
                        // entry has loaded.
                        final TimeLapse timeLapses[] = TimeLapse.get(message.getData().getIntArray(Database.IDS));

                        new OnLoadCompleteListener(timeLapses)
                        {
                            @Override
                            public void onLoadComplete() {
                                LinearLayout list = (LinearLayout)findViewById(R.id.list);
                                // Clearing first keeps rows from piling up when onChanged fires
                                // again.
                                list.removeAllViews();

                                LayoutInflater layoutInflater = LayoutInflater.from(List.this);

                                for (TimeLapse timeLapse : timeLapses)
                                    list.addView(timeLapse.getListView(layoutInflater, list));

                                if (timeLapses.length == 0) {
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    // setMargins takes pixels, so this is 32 px above and below,
                                    // while setTextSize(float) below uses scaled pixels.
                                    layoutParams.setMargins(0, 32, 0, 32);

                                    TextView noTimeLapsesTextView = new TextView(List.this);
                                    noTimeLapsesTextView.setLayoutParams(layoutParams);
                                    noTimeLapsesTextView.setText(R.string.No_timeDASHlapses);
                                    noTimeLapsesTextView.setTextSize(24.0f);
                                    noTimeLapsesTextView.setGravity(Gravity.CENTER);
                                    noTimeLapsesTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                                    noTimeLapsesTextView.setTextColor(Color.WHITE);
                                    list.addView(noTimeLapsesTextView);
                                }
                            }
                        };
                    }
                });
			}
		};
	}
	
	@Override
	protected void onPause() {
		// The listener made in onResume is handed back here, pairing each resume with one pause.
		TimeLapse.dereference(onChangedListener);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Ads are released only when the activity is destroyed, not on pause.
		Advertisement.destroy();
		super.onDestroy();
	}
}
