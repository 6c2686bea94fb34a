/*
 * Tracks live activities in a static list. Lifecycle callbacks add each activity when it is
 * created and remove it when it is destroyed, so exit() can finish all of them from anywhere.
 */
package com.pritavia.ch563;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every open activity, so that exit() can end the app.
 */
public class MyApplication extends Application {

	/**
	 * Static and shared by the whole process, so it is touched only from lifecycle callbacks and
	 * exit().
	 */
	private static List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				activities.add(activity);
			}

			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
		});
	}

	/**
	 * Finishes every open activity.
	 */
	public static void exit() {
		// Loops over a copy, so a removal made by onActivityDestroyed while activities finish
		// cannot disturb the loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
	}
}
