/*
 * Debug event codes whose names DebugHelper sends as event names.
 */
package so.plotline.insights.Helpers;

public enum DebugCode {
    PL_E_ELEMENT_NOT_VISIBLE,
    PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER,
    PL_E_NULL_ANCHOR_RECTS
}
