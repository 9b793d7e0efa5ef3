/*
 * Analytics event codes; each name becomes the event name when enabled.
 */
package so.plotline.insights.Helpers;

public enum AnalyticsCode {
    PL_E_ELEMENT_NOT_VISIBLE
}
