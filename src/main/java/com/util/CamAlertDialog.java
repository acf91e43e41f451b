/*
 * Builds a CamAlertDialog from settings gathered on a Builder. Its setters store values and return
 * the builder for chaining. create inflates cam_alert_dialog, fills the title, an optional message
 * and an optional custom view, then wires only the buttons that were given text. Each button slot
 * keeps a text and a listener at the same index, which create matches to a view id and a
 * DialogInterface button constant.
 */
package com.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talrinex.smarp.R;

/**
 * The app's dialog: a title, a message or a view, and up to three buttons. A button runs its
 * listener and then closes the dialog.
 */
public class CamAlertDialog extends Dialog {

	public CamAlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private View view;
		private boolean isError;
		private boolean cancelable = true;
		/**
		 * Slot 0 is positive, 1 neutral and 2 negative, the same order that ids and which use in
		 * create.
		 */
		private final String[] buttonTexts = new String[3];
		private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int title) {
			return setTitle(context.getString(title));
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setIsError(boolean isError) {
			this.isError = isError;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			return setButton(0, text, listener);
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return setButton(0, context.getString(text), listener);
		}

		public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			return setButton(1, text, listener);
		}

		public Builder setNeutralButton(int text, DialogInterface.OnClickListener listener) {
			return setButton(1, context.getString(text), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			return setButton(2, text, listener);
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return setButton(2, context.getString(text), listener);
		}

		/**
		 * Calling a setter twice for one slot replaces both the text and the listener, and a slot
		 * left with null text is skipped in create.
		 */
		private Builder setButton(int index, String text, DialogInterface.OnClickListener listener) {
			buttonTexts[index] = text;
			listeners[index] = listener;
			return this;
		}

		public CamAlertDialog create() {
			final CamAlertDialog dialog = new CamAlertDialog(context);
			// The feature must be requested before setContentView, or Android rejects it.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.cam_alert_dialog);
			TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
			titleView.setText(title);
			// Error dialogs get a fixed opaque title background; otherwise the layout's background
			// stays.
			if (isError) {
				titleView.setBackgroundColor(0xFFC62828);
			}
			// The message view stays as the layout sets it unless a message is given.
			if (message != null) {
				TextView messageView = (TextView) dialog.findViewById(R.id.dialog_message);
				messageView.setText(message);
				messageView.setVisibility(View.VISIBLE);
			}
			if (view != null) {
				((FrameLayout) dialog.findViewById(R.id.dialog_content)).addView(view);
			}
			int[] ids = {R.id.dialog_positive, R.id.dialog_neutral, R.id.dialog_negative};
			final int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
					DialogInterface.BUTTON_NEGATIVE};
			for (int i = 0; i < ids.length; i++) {
				if (buttonTexts[i] == null) {
					continue;
				}
				// A final copy of i lets the click listener read its own slot after the loop moves
				// on.
				final int index = i;
				Button button = (Button) dialog.findViewById(ids[i]);
				button.setText(buttonTexts[i]);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener gets the dialog and its DialogInterface constant, so one
						// listener can serve several buttons; with no listener the button only
						// dismisses.
						if (listeners[index] != null) {
							listeners[index].onClick(dialog, which[index]);
						}
						dialog.dismiss();
					}
				});
			}
			dialog.setCancelable(cancelable);
			return dialog;
		}

		/**
		 * Each call builds a new dialog from the builder's current settings.
		 */
		public CamAlertDialog show() {
			CamAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
