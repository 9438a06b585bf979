/* Stand-in for Ogury's reward: its name and value. */
package io.presage.common.network.models;

public class RewardItem {

    final String name;
    final String value;

    public RewardItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
