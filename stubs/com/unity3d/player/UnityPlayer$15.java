/* Stand-in for the Unity player's focus task owner: the player that UnityPlayer15Task acts on. */
package com.unity3d.player;

final class UnityPlayer$15 {
    final UnityPlayer this$0;

    UnityPlayer$15(UnityPlayer player) {
        this.this$0 = player;
    }
}
