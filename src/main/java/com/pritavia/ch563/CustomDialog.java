/*
 * Builds the app's dialogs from a layout resource. The Builder collects a title, a message, and
 * two button texts with their listeners. create() inflates the layout, fills whichever of the
 * title, message and button views the layout has, and makes the result the dialog's content. The
 * inflated view stays in the Builder, so the edit-field getters read from the view of the latest
 * create() and only work after create() has run.
 */
package com.pritavia.ch563;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ch563.R;

/**
 * A dialog that shows one of the app's dialog layouts. The Builder puts the title, message and
 * button texts into the layout's views "title", "message", "positiveButton" and "negativeButton"
 * where it has them, and hands out the layout's edit fields to its caller.
 */
public class CustomDialog extends Dialog {

	/**
	 * theme is a style resource; create() always passes R.style.Dialog.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private int layoutResId;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		/**
		 * Null until create() runs, and each create() replaces it with a fresh inflation, so the
		 * edit getters must be called after create() on the same Builder.
		 */
		private View layout;

		public Builder(Context context, int layoutResId) {
			this.context = context;
			this.layoutResId = layoutResId;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// Inflated with no parent; the views are filled first and the whole tree is attached
			// to the dialog only by setContentView below.
			layout = LayoutInflater.from(context).inflate(layoutResId, null);
			setText(R.id.title, title);
			setText(R.id.message, message);
			bindButton(dialog, R.id.positiveButton, positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, R.id.negativeButton, negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void setText(int id, String text) {
			TextView view = (TextView) layout.findViewById(id);
			// A layout without this view is skipped quietly, and a null text keeps whatever text
			// the layout itself sets, so one Builder serves layouts with and without a message or
			// a second button.
			if (view != null && text != null) {
				view.setText(text);
			}
		}

		/**
		 * The button's label is set through setText, so the button view must be a TextView or a
		 * subclass. Its click hands the listener this dialog and which (BUTTON_POSITIVE or
		 * BUTTON_NEGATIVE), so one listener can serve both buttons. Nothing here dismisses the
		 * dialog; a listener that wants it closed has to do that itself.
		 */
		private void bindButton(final CustomDialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			setText(id, text);
			View button = layout.findViewById(id);
			if (button != null && listener != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(dialog, which);
					}
				});
			}
		}

		/**
		 * Returns null when the current layout has no view with this id, and the cast throws if
		 * that view is not an EditText.
		 */
		private EditText edit(int id) {
			return (EditText) layout.findViewById(id);
		}

		public EditText getEdit() {
			// The field with id editIp, despite the getter's plain name.
			return edit(R.id.editIp);
		}

		public EditText getEditPort() {
			return edit(R.id.editPort);
		}

		public EditText getOldEdit() {
			return edit(R.id.editOld);
		}

		public EditText getNewEdit() {
			return edit(R.id.editNew);
		}

		public EditText getConfigEdit() {
			return edit(R.id.editConfig);
		}

		public EditText getEditUpdate() {
			return edit(R.id.editUpdate);
		}

		public EditText getRegstUser() {
			return edit(R.id.registUser);
		}

		public EditText getRegstPass() {
			return edit(R.id.registPass);
		}

		public EditText getRegstAgain() {
			return edit(R.id.registAgain);
		}

		public EditText getRegstName() {
			return edit(R.id.registName);
		}

		public EditText getRegstPhone() {
			return edit(R.id.registPhone);
		}

		public EditText getRegstCompany() {
			return edit(R.id.registCompany);
		}
	}
}
