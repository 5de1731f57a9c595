/* Stand-in for GraphView 3.x (com.jjoe64.graphview), whose API no registry serves: only what this app calls. */
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The points of one line, in the order of their x values, and the style it is drawn in. */
public class GraphViewSeries {
    /** How a series is drawn. */
    public static class GraphViewSeriesStyle {
        public int color = 0xff0077cc;
    }

    final GraphViewSeriesStyle style;
    final List<GraphView.GraphViewData> values;
    final List<GraphView> graphs = new ArrayList<GraphView>();

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
        this.style = style;
        // The description argument is ignored in this stub, unlike GraphView, which keeps it as
        // the series' legend text.
        this.values = new ArrayList<GraphView.GraphViewData>(Arrays.asList(values));
    }

    /** Adds a point after the others; scrollToEnd moves each chart's viewport to end at it. */
    public void appendData(GraphView.GraphViewData value, boolean scrollToEnd) {
        values.add(value);
        for (GraphView graph : graphs) {
            if (scrollToEnd) {
                graph.viewportStart = value.valueX - graph.viewportSize;
            }
            graph.invalidate();
        }
    }
}
