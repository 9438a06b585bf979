package com.sysafen.enhance.sdks.implementation.inapppayment;

import java.util.ArrayList;
import java.util.List;

public class Product
{
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";

    // Store product identifier (not serialised)
    public transient String sku;
    // Product identifier as used by the client
    public String clientSku;
    // "inapp" or "subs"
    public String type;

    // Description of product
    public String description;
    // Title of product
    public String title;

    // Price details
    public String priceCurrencyCode;
    public String localisedPrice;
    public long priceAmountMicros;

    public String extraType = "";

    // Number of purchase tokens held
    private int itemCount = 0;

    // List of unique tokens associated with this sku
    private transient List<String> purchaseTokens;

    /**
     * Type is expected to be TYPE_INAPP or TYPE_SUBS; the token list starts empty with itemCount
     * 0.
     */
    public Product(String inType, String inSku, String inClientSku)
    {
        type = inType;
        sku = inSku;
        clientSku = inClientSku;
        purchaseTokens = new ArrayList<String>();
    }

    /**
     * A token already in the list is ignored, so itemCount rises only for new tokens and stays
     * equal to the list size.
     */
    public void addPurchaseToken(String inPurchaseToken)
    {
        // Make sure we don't add the same token twice!
        if (!purchaseTokens.contains(inPurchaseToken))
        {
            purchaseTokens.add(inPurchaseToken);
            itemCount++;
        }
    }

    // getFirstPurchaseToken
    // Gets the first purchase token from a list
    // or returns null if there are no purchase tokens
    public String getFirstPurchaseToken()
    {
        if (purchaseTokens != null && purchaseTokens.size() == 0)
            return null;

        // Reached only when the list is non-empty; get(0) returns the oldest token still held,
        // since tokens are appended in arrival order.
        return purchaseTokens.get(0);
    }

    public boolean removePurchaseToken(String inPurchaseToken)
    {
        if (purchaseTokens.contains(inPurchaseToken))
        {
            // itemCount drops only when the token was present, so it cannot go below the number of
            // tokens added.
            purchaseTokens.remove(inPurchaseToken);
            itemCount--;
            return true;
        }
        return false;
    }

    // Return the price converted from micros to currency units
    public double getPrice()
    {
        // Micros are millionths of a currency unit; for example 1990000 micros gives a price of
        // 1.99.
        return (double)priceAmountMicros / 1000000.0;
    }

    public int getItemCount()
    {
        return itemCount;
    }
}
