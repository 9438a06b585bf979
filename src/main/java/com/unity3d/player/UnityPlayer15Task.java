/*
 * Runnable that, when run, makes two UnityPlayer static calls, in a fixed order, on the player
 * reached through its owner.
 */
package com.unity3d.player;

final class UnityPlayer15Task implements Runnable {
    /**
     * Only its this$0 field is read, to reach the UnityPlayer both calls take.
     */
    final UnityPlayer$15 owner;
    UnityPlayer15Task(UnityPlayer$15 owner){
        this.owner = owner;
    }
    @Override
    final public void run() {
        UnityPlayer.c(owner.this$0).d();
        UnityPlayer.d(owner.this$0);
    }
}
