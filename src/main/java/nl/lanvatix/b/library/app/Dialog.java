/*
 * Base dialog without a title bar. Each time content is set, its window is stretched to full width
 * and sized to the content's height. Dismissal is reported to an optional listener of the dialog's
 * own.
 */
package nl.lanvatix.b.library.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class Dialog extends android.app.Dialog {
    protected OnDismissListener onDismissListener;

    public static interface OnDismissListener {
        public void dismissed();
    }

    public Dialog(Context context) {
        super(context);

        // The title feature must be requested before any content is added, which is why this
        // happens in the constructor.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * Nothing here sets onDismissListener, so it stays null unless a subclass or a class in this
     * package assigns it; when it is set, it runs before the dialog actually closes.
     */
    public void dismiss() {
        if(onDismissListener != null) {
            onDismissListener.dismissed();
        }

        super.dismiss();
    }
}
