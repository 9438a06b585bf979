/*
 * Lets the game buy, consume and restore in-app items by sending core commands, and answers
 * product questions from cached product lists that arrive as events. Each request stores its
 * callback in a single field. onEvent clears that field and calls the callback when the matching
 * success or failed event arrives, so only one pending request of each kind is tracked.
 * onProductsCache parses each SDK's list into productsBySdk, and the price, title, description and
 * ownership getters search those maps. Until a cache arrives the getters return null or 0, and
 * supported turns true only on an "onIAPAvailable" event.
 */
package co.enhance;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app purchases through Enhance: requests go to the core's IAP commands; availability and the
 * product list ("onIAPAllProductsCache") come back as events and answer the product questions.
 */
public class EnhanceInAppPurchases {

    public interface PurchaseCallback {
        void onPurchaseSuccess();
        void onPurchaseFailed();
    }

    public interface ConsumeCallback {
        void onConsumeSuccess();
        void onConsumeFailed();
    }

    public interface RestoreCallback {
        void onRestoreSuccess();
        void onRestoreFailed();
    }

    /**
     * False until the core sends "onIAPAvailable"; nothing here sets it back to false.
     */
    boolean supported;
    /** Products by the game's item id, for each IAP SDK's latest product list. */
    final Map<String, Map<String, JSONObject>> productsBySdk = new HashMap<>();
    /**
     * The callback of the purchase awaiting its answer; a second attemptPurchase before that
     * answer overwrites it, so the earlier request gets no callback.
     */
    PurchaseCallback purchaseCallback;
    ConsumeCallback consumeCallback;
    RestoreCallback restoreCallback;

    EnhanceInAppPurchases() {
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * The result arrives later through onEvent, not from this call; the item id travels as the
     * "sku" extra.
     */
    public void attemptPurchase(String itemId, PurchaseCallback callback) {
        purchaseCallback = callback;
        Enhance.invoke(Enhance.command("IAPAttemptPurchase").putExtra("sku", itemId));
    }

    public void consume(String itemId, ConsumeCallback callback) {
        consumeCallback = callback;
        Enhance.invoke(Enhance.command("IAPConsume").putExtra("sku", itemId));
    }

    public void manuallyRestorePurchases(RestoreCallback callback) {
        restoreCallback = callback;
        Enhance.invoke(Enhance.command("IAPRestorePurchases"));
    }

    /**
     * Searches each SDK's list in HashMap order and returns the first match, so when two SDKs list
     * the same item id, which product wins is not fixed; null when no list has it.
     */
    JSONObject product(String itemId) {
        for (Map<String, JSONObject> products : productsBySdk.values()) {
            if (products.containsKey(itemId)) return products.get(itemId);
        }
        return null;
    }

    /** The store's localised price of the item, or null while it is not known. */
    public String getDisplayPrice(String placement, String itemId) {
        JSONObject product = product(itemId);
        // optString with a null fallback yields null for an absent key, so callers see null both
        // for an unknown item and for a product without a price.
        return product == null ? null : product.optString("localisedPrice", null);
    }

    public String getDisplayTitle(String placement, String itemId) {
        JSONObject product = product(itemId);
        return product == null ? null : product.optString("title", null);
    }

    public String getDisplayDescription(String placement, String itemId) {
        JSONObject product = product(itemId);
        return product == null ? null : product.optString("description", null);
    }

    public boolean isItemOwned(String itemId) {
        // Ownership is just a positive "itemCount"; an unknown item counts 0 and so reads as not
        // owned.
        return getOwnedItemCount(itemId) > 0;
    }

    public int getOwnedItemCount(String itemId) {
        JSONObject product = product(itemId);
        // For example {"clientSku":"gems","itemCount":3} gives 3, and a missing or non-numeric
        // itemCount gives 0.
        return product == null ? 0 : product.optInt("itemCount", 0);
    }

    /**
     * Routes core events by type; any type not listed falls to default and is ignored.
     */
    void onEvent(String type, Intent intent) {
        switch (type) {
            case "onIAPAvailable":
                supported = true;
                break;
            case "onIAPAllProductsCache":
                // A missing sdkId arrives as null and is stored under the key "null" by
                // onProductsCache.
                onProductsCache(intent.getStringExtra("sdkId"), intent.getStringExtra("allProductsCache"));
                break;
            case "onIAPPurchaseSuccess":
            case "onIAPPurchaseFailed": {
                // The callback is read and cleared before it is called, so each request is
                // answered once, and a callback that starts a new purchase keeps its fresh
                // callback.
                PurchaseCallback callback = purchaseCallback;
                purchaseCallback = null;
                // An answer with no pending request, such as a repeated event, is dropped.
                if (callback == null) break;
                if (type.equals("onIAPPurchaseSuccess")) callback.onPurchaseSuccess();
                else callback.onPurchaseFailed();
                break;
            }
            case "onIAPConsumeSuccess":
            case "onIAPConsumeFailed": {
                ConsumeCallback callback = consumeCallback;
                consumeCallback = null;
                if (callback == null) break;
                if (type.equals("onIAPConsumeSuccess")) callback.onConsumeSuccess();
                else callback.onConsumeFailed();
                break;
            }
            case "onIAPRestorePurchasesSuccess":
            case "onIAPRestorePurchasesFailed": {
                RestoreCallback callback = restoreCallback;
                restoreCallback = null;
                if (callback == null) break;
                if (type.equals("onIAPRestorePurchasesSuccess")) callback.onRestoreSuccess();
                else callback.onRestoreFailed();
                break;
            }
            default:
                break;
        }
    }

    /** The cache is {"productList": [{"clientSku": ..., "localisedPrice": ..., "itemCount": ...}, ...]}. */
    void onProductsCache(String sdkId, String cache) {
        // A fresh map replaces the SDK's whole previous list, so products missing from the new
        // cache disappear.
        Map<String, JSONObject> products = new HashMap<>();
        try {
            JSONArray list = new JSONObject(cache).getJSONArray("productList");
            for (int i = 0; i < list.length(); i++) {
                JSONObject product = list.getJSONObject(i);
                // Entries without "clientSku" are skipped, and a repeated clientSku keeps the
                // later entry.
                if (product.has("clientSku")) products.put(product.getString("clientSku"), product);
            }
        } catch (Exception e) {
            com.sysafen.enhance.Log.e("enhance.sdk.Facade", "bad products cache: " + e.toString());
            // On a malformed cache this return comes before the put, so the SDK's previous list
            // stays in place.
            return;
        }
        // String.valueOf turns a null sdkId into the key "null" rather than failing.
        productsBySdk.put(String.valueOf(sdkId), products);
    }
}
