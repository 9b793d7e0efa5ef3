package so.plotline.insights.Models;

import android.content.Context;

import so.plotline.insights.Database.SettingsStore;
import so.plotline.insights.Database.UserDataCleaner;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Plotline;

/** The user id and device id, kept in settings across launches. */
public class IdentityManager {
    public String userId;
    public String deviceId;

    /** The given user id, else the stored one, else a new anonymous one; the stored device id, else a new one. */
    public void init(Context context, String userId) {
        try {
            // After a logout, the old user's id and rows are not carried over.
            boolean loggedOut = Plotline.getInstance().hasLoggedOut(context);
            if (loggedOut) {
                Plotline.getInstance().initializeDb(context);
                UserDataCleaner.clear(context);
            }
            String storedUserId = loggedOut ? "" : SettingsStore.get(context, "userId", "");
            if (userId != null && !userId.isEmpty()) {
                this.userId = userId;
            } else if (!storedUserId.isEmpty()) {
                this.userId = storedUserId;
            } else {
                this.userId = PlotlineUtils.generateRandomId(16);
            }
            String storedDeviceId = SettingsStore.get(context, "deviceId", "");
            deviceId = storedDeviceId.isEmpty() ? PlotlineUtils.generateRandomId(16) : storedDeviceId;
            refresh(context);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public String getUserId() { return userId; }

    public String getDeviceId() { return deviceId; }

    /** Stores the current ids, so that the next launch finds them. */
    public void refresh(Context context) {
        try {
            if (userId != null) SettingsStore.put(context, "userId", userId);
            if (deviceId != null) SettingsStore.put(context, "deviceId", deviceId);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Forgets the user (logout); the device id stays. */
    public void clear(Context context) {
        userId = null;
        try {
            SettingsStore.put(context, "userId", "");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
