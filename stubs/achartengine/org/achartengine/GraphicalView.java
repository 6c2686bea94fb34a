/*
 * Stand-in for the AChartEngine charting library, which no package registry serves: only the
 * classes and members that PubMethod calls, written for this app. Compiled with the app.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Draws each series of the dataset as a line in its renderer's colour, scaled to the renderer's
 * axis range.
 */
public class GraphicalView extends View {
	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer renderer;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		double xSpan = renderer.getXAxisMax() - renderer.getXAxisMin();
		double ySpan = renderer.getYAxisMax() - renderer.getYAxisMin();
		for (int s = 0; s < dataset.getSeriesCount()
				&& s < renderer.getSeriesRendererCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			paint.setColor(renderer.getSeriesRendererAt(s).getColor());
			paint.setStrokeWidth(renderer.getSeriesRendererAt(s).getLineWidth());
			for (int i = 1; i < series.getItemCount(); i++) {
				canvas.drawLine(
						(float) ((series.getX(i - 1) - renderer.getXAxisMin()) / xSpan * getWidth()),
						(float) ((renderer.getYAxisMax() - series.getY(i - 1)) / ySpan * getHeight()),
						(float) ((series.getX(i) - renderer.getXAxisMin()) / xSpan * getWidth()),
						(float) ((renderer.getYAxisMax() - series.getY(i)) / ySpan * getHeight()),
						paint);
			}
		}
	}
}
