/*
 * Callback interface that receives a redirect as a single URL string.
 */
package so.plotline.insights.Listeners;

public interface PlotlineRedirectUrlListener {
    void onPlotlineRedirectUrl(String url);
}
