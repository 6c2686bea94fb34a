/*
 * Stand-in for the AChartEngine charting library, which no package registry serves: only the
 * classes and members that PubMethod calls, written for this app. Compiled with the app.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
