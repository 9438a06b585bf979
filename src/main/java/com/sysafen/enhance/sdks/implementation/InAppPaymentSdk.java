/*
 * Provides the shared logic for in-app payment connectors: a product cache keyed by service sku,
 * one pending purchase callback and one pending consume callback, and a one-time availability
 * report. A subclass's attemptPurchase or consume is expected to call initPurchaseCallbacks or
 * initConsumeCallbacks first. It then reports the result through onPurchaseSuccess/Failed or
 * onConsumeSuccess/Failed, which call the stored callback once and clear it. Success paths first
 * run updateAndCacheAllProducts. commitProducts publishes the cache to the app as JSON.
 */
package com.sysafen.enhance.sdks.implementation;

import android.content.Intent;
import android.os.Bundle;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentConsumeCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentPurchaseCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.Product;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Interface to control an in-app payment partner SDK
 *
 * All of the master product cache and callbacks are handled in this base class.
 * The product cache is sent to the app as {"productList": [{product1}, ..., {productN}]}
 *
 */
public abstract class InAppPaymentSdk extends Sdk {

    /**
     * Keyed by Product.sku: adding a product whose sku is already present replaces the earlier
     * entry.
     */
    private Map<String,Product> allProducts = new HashMap<>();

    private InAppPaymentPurchaseCallback m_purchaseCallbacks;
    private InAppPaymentConsumeCallback m_consumeCallbacks;

    /**
     * Set by the init methods and never reset. They only separate "never initialised" from
     * "callback already used", and the latter case logs "no callbacks defined".
     */
    private boolean m_purchaseCallbacksArmed;
    private boolean m_consumeCallbacksArmed;

    private String m_purchaseSku;
    private String m_consumeSku;

    /**
     * Once set, later reportAvailability calls are ignored, so the first reported value is final.
     */
    private boolean m_availabilityReported;
    private boolean m_available;

    @Override
    public final String getSdkType() { return "InAppPayment"; }

    @Override
    public boolean autoEnable() {
        return false;
    }

    /**
     * Replaces any pending purchase callback; the old one is dropped without being called.
     */
    protected final void initPurchaseCallbacks(InAppPaymentPurchaseCallback callbacks, String sku) {
        logDebug("initPurchaseCallbacks, callbacks defined: "+(callbacks!=null)+", sku: "+sku);
        m_purchaseCallbacksArmed = true;
        m_purchaseCallbacks = callbacks;
        m_purchaseSku = sku;
    }

    protected final void initConsumeCallbacks(InAppPaymentConsumeCallback callbacks, String sku) {
        logDebug("initConsumeCallbacks, callbacks defined: "+(callbacks!=null)+", sku: "+sku);
        m_consumeCallbacksArmed = true;
        m_consumeCallbacks = callbacks;
        m_consumeSku = sku;
    }

    protected final void removeAllProducts() {
        if (allProducts != null) {
            allProducts.clear();
        }
    }

    /**
     * A null list is ignored. For example, adding products with skus "a", "b" and "a" again leaves
     * two entries, and the later "a" replaces the earlier one.
     */
    protected final void addProducts(List<Product> prods) {
        if (prods == null) {
            return;
        }

        if (allProducts == null) {
            allProducts = new HashMap<>();
        }

        for (Product prod : prods) {
            allProducts.put(prod.sku, prod);
        }
    }

    /**
     * Can be called any number of times; each call sends the whole current cache together with
     * this SDK's id.
     */
    protected final void commitProducts() {
        Bundle extras = new Bundle();
        extras.putString("allProductsCache", getProductsCache());
        extras.putString("sdkId", getSdkId());
        Enhance.dispatchEventToApp("onIAPAllProductsCache", extras);
    }

    @Override
    public void refreshConnectorState() {
        // A connector refresh simply re-sends the current product cache.
        commitProducts();
    }

    public final Product getProduct(String sku) {
        if (allProducts.containsKey(sku)) {
            return allProducts.get(sku);
        }
        return null;
    }

    public boolean hasSku(String sku) {
        return allProducts.containsKey(sku);
    }

    /**
     * Scans linearly and returns the first product whose clientSku matches. With several matches
     * the result depends on HashMap order; with no match, or a null argument, it returns null.
     */
    public final String findServiceSkuByClientSku(String clientSku) {
        for (Product prod : allProducts.values()) {
            if (prod == null || prod.clientSku == null) continue;
            if (prod.clientSku.equals(clientSku)) {
                return prod.sku;
            }
        }
        return null;
    }

    //will default to false when not yet reported
    public boolean isAvailable() {
        return m_available;
    }

    /**
     * Only a first report of true sends onIAPAvailable; a first report of false sends no event but
     * still locks the value.
     */
    protected final void reportAvailability(boolean available) {
        if (!m_availabilityReported) {
            m_availabilityReported = true;
            m_available = available;

            if (available) {
                Enhance.dispatchEventToApp("onIAPAvailable");
            }
        }
    }

    private String getProductsCache() {
        Gson gson = new Gson();
        // Two cached products give {"productList":[{...},{...}]}; an empty cache gives
        // {"productList":[]}.
        return "{\"productList\":" + gson.toJson(allProducts.values()) +"}";
    }

    public void onPurchaseSuccess() {
        logDebug("onPurchaseSuccess for sku: "+m_purchaseSku);

        // Runs before the callback on success paths only; the failure handlers leave the cache as
        // it is.
        updateAndCacheAllProducts();

        if (m_purchaseCallbacksArmed) {
            if (m_purchaseCallbacks != null) {
                logDebug("report onPurchaseSuccess");
                m_purchaseCallbacks.onPurchaseSuccess();
                // Clearing the callback makes each one fire at most once, even if a result is
                // reported twice.
                m_purchaseCallbacks = null;
            }
            else {
                logDebug("no callbacks defined");
            }
        }
        else {
            logError("ERROR, you must call initPurchaseCallbacks() at the start of attemptPurchase()");
        }
    }

    public void onPurchaseFailed() {
        logDebug("onPurchaseFailed for sku: "+m_purchaseSku);
        if (m_purchaseCallbacksArmed) {
            if (m_purchaseCallbacks != null) {
                logDebug("report onPurchaseFailed");
                m_purchaseCallbacks.onPurchaseFailed();
                m_purchaseCallbacks = null;
            }
            else {
                logDebug("no callbacks defined");
            }
        }
        else {
            logError("ERROR, you must call initPurchaseCallbacks() at the start of attemptPurchase()");
        }
    }

    public void onConsumeSuccess() {
        logDebug("onConsumeSuccess for sku: "+m_consumeSku);

        updateAndCacheAllProducts();

        if (m_consumeCallbacksArmed) {
            if (m_consumeCallbacks != null) {
                logDebug("report onConsumeSuccess");
                m_consumeCallbacks.onConsumeSuccess();
                m_consumeCallbacks = null;
            }
            else {
                logDebug("no callbacks defined");
            }
        }
        else {
            logError("ERROR, you must call initConsumeCallbacks() at the start of consume()");
        }
    }

    public void onConsumeFailed() {
        logDebug("onConsumeFailed for sku: "+m_consumeSku);
        if (m_consumeCallbacksArmed) {
            if (m_consumeCallbacks != null) {
                logDebug("report onConsumeFailed");
                m_consumeCallbacks.onConsumeFailed();
                m_consumeCallbacks = null;
            }
            else {
                logDebug("no callbacks defined");
            }
        }
        else {
            logError("ERROR, you must call initConsumeCallbacks() at the start of consume()");
        }
    }

    /**
     * Subclasses refresh allProducts here; the success handlers call it before notifying.
     */
    protected abstract void updateAndCacheAllProducts();

    public abstract void attemptPurchase(InAppPaymentPurchaseCallback callbacks, String sku);

    public abstract void consume(InAppPaymentConsumeCallback callbacks, String sku);

    protected void logPurchaseSuccessEvent(String productId, String currencyCode, double price, HashMap<String, String> extraParams) {
        // Passes the purchase on as a "com.sysafen.INVOKE" intent with command "logPurchaseEvent".
        // A null extraParams becomes an empty map, so "extraData" is always present.
        Intent purchaseEvent = new Intent("com.sysafen.INVOKE").putExtra("command", "logPurchaseEvent");
        purchaseEvent.putExtra("productId", productId);
        purchaseEvent.putExtra("currencyCode", currencyCode);
        purchaseEvent.putExtra("price", price);

        Bundle extraParamsObj = new Bundle();
        extraParamsObj.putSerializable("extraData", (extraParams != null) ? extraParams : new HashMap<String, String>());
        purchaseEvent.putExtras(extraParamsObj);

        Enhance.emulateBroadcastReceive(Enhance.getForegroundActivity(), purchaseEvent);
    }
}
