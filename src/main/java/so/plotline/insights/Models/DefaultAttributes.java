/*
 * Holds device and app detail strings, each starting empty, with getters and setters. getOs always
 * returns "android". sdkVersion has only a getter, so it keeps its initial value unless the public
 * field is written directly.
 */
package so.plotline.insights.Models;

/** Device and app details sent as the user's default attributes. */
public class DefaultAttributes {
    public String appVersion = "";
    public String androidVersion = "";
    public String appVersionCode = "";
    public String deviceModel = "";
    public String deviceManufacturer = "";
    public String sdkVersion = "0.1.0";

    public String getOs() { return "android"; }

    public String getAppVersion() { return appVersion; }

    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public String getAndroidVersion() { return androidVersion; }

    public void setAndroidVersion(String androidVersion) { this.androidVersion = androidVersion; }

    public String getAppVersionCode() { return appVersionCode; }

    public void setAppVersionCode(String appVersionCode) { this.appVersionCode = appVersionCode; }

    public String getDeviceModel() { return deviceModel; }

    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }

    public String getDeviceManufacturer() { return deviceManufacturer; }

    public void setDeviceManufacturer(String deviceManufacturer) { this.deviceManufacturer = deviceManufacturer; }

    public String getSdkVersion() { return sdkVersion; }
}
