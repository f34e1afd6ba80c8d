/*
 * Fills the activity's adContainer with either a banner ad or a clickable purchase message, unless
 * the package name equals the given one, in which case nothing is added. The counter and the
 * banner are static, so the rotation runs across every activity that calls initialize, and destroy
 * releases the banner from the latest call.
 */
package nl.lanvatix.b.tinatimelapse;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.melranor.time_lapse.R;

import nl.lanvatix.b.library.app.Activity;

public final class Advertisement {
    private static AdView adView;
    private static int counter = 0;
    
    public static void initialize(Activity activity) {
    	if (!activity.getPackageName().equals("nl.lanvatix.b.tina_timelapse")) {
    		ViewGroup adContainer = (ViewGroup)activity.findViewById(R.id.adContainer);
            if (adContainer == null)
                Log.e("b.nana", "Could not find a view with id \"adContainer\".");
            else {
                LayoutInflater inflater = LayoutInflater.from(activity);
                
                View purchaseView = inflater.inflate(R.layout.purchase, adContainer, false);
                TextView purchaseTextView = (TextView)purchaseView.findViewById(R.id.purchase);
                // Html.fromHtml turns markup in the string into spans, and LinkMovementMethod
                // makes its links respond to taps.
                purchaseTextView.setText(Html.fromHtml(activity.getString(R.string.purchase)));
                purchaseTextView.setMovementMethod(LinkMovementMethod.getInstance());
                
                // The banner is made even when the purchase view is shown, so destroy has the
                // latest one to release.
                adView = new AdView(activity);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                
                // Every tenth time the purchase link is shown instead of an ad
                if (counter % 10 == 0)
                    adContainer.addView(purchaseView);
                else {
                    adContainer.addView(adView);
                    adView.loadAd(new AdRequest.Builder().build());
                }
                
                counter++;
            }
        }
    }
    public static void destroy() {
    	if (adView != null)
            adView.destroy();
        adView = null;
    }
}
