package com.pritavia.ch563;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app on the phone that Robolectric plays and prints what its launcher screen shows.
 * Run by the README's start command; -Dmodel=1 or 2 starts it with that mode already chosen.
 */
public class AppLauncher extends AppTestCase {

	@Test
	public void start() {
		int model = Integer.getInteger("model", 0);
		if (model != 0) {
			saveModel(model);
		}
		MainActivity activity = startMain();
		System.out.println("== " + activity.getActionBar().getTitle());
		print(activity.getWindow().getDecorView(), "  ");
		View dialog = dialogView();
		if (dialog != null) {
			System.out.println("== dialog");
			print(dialog, "  ");
		}
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
