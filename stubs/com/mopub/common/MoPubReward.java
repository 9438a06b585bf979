/* Stand-in for MoPub's reward. */
package com.mopub.common;

/**
 * Unlike MoPub's class, this stub offers no failure reward or isSuccessful check.
 */
public class MoPubReward {

    final boolean success;
    final String label;
    final int amount;

    MoPubReward(boolean success, String label, int amount) {
        this.success = success;
        this.label = label;
        this.amount = amount;
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(true, label, amount);
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
