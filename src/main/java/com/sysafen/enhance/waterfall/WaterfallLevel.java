package com.sysafen.enhance.waterfall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * One level of a waterfall: SDK ids with weights. A draw picks one id at random in proportion to
 * its weight, among the ids that are not drawn yet and that the waterfall has an SDK for.
 */
public class WaterfallLevel {

    private static final Random random = new Random();

    private final EnhanceWaterfall waterfall;
    private final List<String> sdkIds = new ArrayList<String>();
    private final List<Integer> weights = new ArrayList<Integer>();

    /**
     * index is not stored.
     */
    public WaterfallLevel(int index, EnhanceWaterfall waterfall) {
        this.waterfall = waterfall;
    }

    /** Ids with a weight of zero or less are never drawn. */
    public void addSdk(String sdkId, int weight) {
        sdkIds.add(sdkId);
        weights.add(weight);
    }

    /** Returns "" when no id is left to draw. */
    public String getRandomSdk(String[] alreadyDrawn) {
        List<String> drawn = Arrays.asList(alreadyDrawn);
        List<String> candidates = new ArrayList<String>();
        List<Integer> candidateWeights = new ArrayList<Integer>();
        int total = 0;
        for (int i = 0; i < sdkIds.size(); i++) {
            String sdkId = sdkIds.get(i);
            int weight = weights.get(i);
            // A candidate needs a positive weight, must not be drawn yet, and needs an available
            // SDK.
            if (weight > 0 && !drawn.contains(sdkId) && waterfall.hasSdkAvailable(sdkId)) {
                candidates.add(sdkId);
                candidateWeights.add(weight);
                total += weight;
            }
        }
        if (total == 0) return "";

        // Example: weights 3 and 1 give a pick in 0..3. Picks 0 to 2 choose the first id and 3 the
        // second, a 3:1 split.
        int pick = random.nextInt(total);
        for (int i = 0; i < candidates.size(); i++) {
            pick -= candidateWeights.get(i);
            if (pick < 0) return candidates.get(i);
        }
        // Not reached when total is above zero, since pick drops below zero by the last candidate.
        return "";
    }
}
