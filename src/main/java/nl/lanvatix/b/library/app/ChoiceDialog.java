/*
 * A titleless dialog built around a container of choice views. Tapping any direct child of that
 * container reports the child's view id to the listener and then closes the dialog. Both
 * constructors end in init: one inflates a layout resource first, and the other uses a view it is
 * given.
 */
package nl.lanvatix.b.library.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog which asks a user to choose an option.
 */
public class ChoiceDialog extends Dialog {
    public ChoiceDialog(Context context, int layoutId, int choicesContainerId, OnChoiceListener onChoiceListener) {
        super(context);

        init(context, LayoutInflater.from(context).inflate(layoutId, null), choicesContainerId, onChoiceListener);
    }

    public ChoiceDialog(Context context, View dialogRootView, int choicesContainerId, OnChoiceListener onChoiceListener) {
        super(context);

        init(context, dialogRootView, choicesContainerId, onChoiceListener);
    }

    private void init(Context context, View dialogRootView, int choicesContainerId, final OnChoiceListener onChoiceListener) {
        ViewGroup choicesContainer = (ViewGroup)dialogRootView.findViewById(choicesContainerId);

        // Only direct children of the container get a click listener, so deeper nested views are
        // not wired, and a child without an id reports View.NO_ID.
        for(int i = 0; i < choicesContainer.getChildCount(); i++) {
            choicesContainer.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onChoiceListener.onChoice(view.getId());
                    // dismiss runs after the callback, so the dialog's own dismiss listener fires
                    // after onChoice.
                    dismiss();
                }
            });
        }

        setContentView(dialogRootView);
    }

    public interface OnChoiceListener {
        void onChoice(int id);
    }
}
