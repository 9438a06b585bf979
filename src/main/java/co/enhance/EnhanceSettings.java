package co.enhance;

/** Settings the game passes to the SDKs through Enhance. */
public class EnhanceSettings {

    EnhanceSettings() {
    }

    /** Hands a configuration value to the SDK with that id; the core keeps it until the SDK exists. */
    public void setSdkConfiguration(String key, String value, String sdkId) {
        // Like every command, this is dropped with a log when there is no activity to send from.
        Enhance.invoke(Enhance.command("setSdkConfiguration").putExtra("sdkId", sdkId)
                .putExtra("configurationKey", key).putExtra("configurationValue", value));
    }
}
