package co.enhance.nativeads;

import android.app.Activity;

/** One native ad that a native ad SDK loaded; its assets (texts, images) load separately. */
public abstract class NativeAdData {

    public interface AssetsListener {
        void onAssetsLoaded();
    }

    /**
     * The ad and its assets load separately; the listener hears when the assets are in.
     */
    public abstract void loadAssets(Activity activity, AssetsListener listener);
}
