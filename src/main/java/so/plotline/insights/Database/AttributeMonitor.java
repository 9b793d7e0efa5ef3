/*
 * Each monitor names the attributes it wants and registers in the shared monitor list. Whenever a
 * properties object is passed in, each live monitor is called back with only its own keys. A
 * monitor can hold a weak reference to a target, and once that target is collected, the next
 * notifyMonitors pass drops the monitor. Additions and removals go through the static addMonitor
 * and removeMonitor.
 */
package so.plotline.insights.Database;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class AttributeMonitor {
  public interface AttributeMonitorCallback {
    void onAttributesChanged(Map<String, String> updatedAttributes);
  }
  /**
   * With no target, target stays null, so isTargetAlive is always true and the monitor stays until
   * removeMonitor is called.
   */
  public AttributeMonitor(List<String> monitoringAttributes, AttributeMonitorCallback attributeMonitorCallback) {
    this.callback = attributeMonitorCallback;
    this.monitoredAttributes = monitoringAttributes;
    this.target = null;
  }

  public AttributeMonitor(List<String> monitoringAttributes, Object targetObject, AttributeMonitorCallback attributeMonitorCallback) {
    this.callback = attributeMonitorCallback;
    this.monitoredAttributes = monitoringAttributes;
    // The weak reference lets the target be collected while still registered; this monitor is then
    // removed on the next notification.
    this.target = new WeakReference<Object>(targetObject);
  }

  public AttributeMonitorCallback callback;
  public List<String> monitoredAttributes;
  public WeakReference<?> target;

  public boolean isTargetAlive() {
    return this.target == null || this.target.get() != null;
  }

  public static void addMonitor(AttributeMonitor monitor) {
    Plotline.getInstance().getAttributeMonitors().add(monitor);
  }

  public static void removeMonitor(AttributeMonitor monitor) {
    try {
      Plotline.getInstance().getAttributeMonitors().remove(monitor);
    } catch (Exception e) {
      DebugHelper.logError(e);
    }
  }

  /**
   * Every value is read with getString; a key whose value cannot be read that way is skipped
   * without a log.
   */
  public static void notifyMonitors(final JSONObject properties) {
    try {
      if (Plotline.getInstance().getAttributeMonitors().size() == 0) {
        return;
      }

      Map<String, String> propMap = new HashMap<>();

      // Make properties map
      for (Iterator<String> iter = properties.keys(); iter.hasNext();) {
        String key = iter.next();
        try {
          String value = properties.getString(key);
          propMap.put(key, value);
        } catch (JSONException e) { }
      }

      // Dead and null monitors are collected first and removed after the loop, so the list is not
      // changed while it is being iterated.
      List<AttributeMonitor> toBeRemovedMons = new ArrayList<>();
      for (AttributeMonitor mon : Plotline.getInstance().getAttributeMonitors()) {
        // Null monitors and monitors whose target is gone are removed afterwards
        if (mon == null || !mon.isTargetAlive()) {
          toBeRemovedMons.add(mon);
          continue;
        }

        Map<String, String> filteredProperties = new HashMap<>();

        // Add attributes in this monitor's interest
        for (String monitoredAttr : mon.monitoredAttributes) {
          if (propMap.containsKey(monitoredAttr)) {
            filteredProperties.put(monitoredAttr, propMap.get(monitoredAttr));
          }
        }

        // Notify the monitor only if the properties it is interested in are not empty
        if (filteredProperties.keySet().size() > 0) {
          try {
            mon.callback.onAttributesChanged(filteredProperties);
          } catch (Exception e) {
            DebugHelper.logError(e);
          }
        }
      }

      for (AttributeMonitor toBeRemovedMon : toBeRemovedMons) {
        removeMonitor(toBeRemovedMon);
      }
    } catch (Exception e) {
      DebugHelper.logError(e);
    }
  }
}
