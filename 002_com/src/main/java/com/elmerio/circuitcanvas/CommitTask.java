/*
 * On its own thread, restarts the game when the current level is unlocked in the active mode's
 * mask, then unlocks continuing, requests a redraw and clears busy; a locked level changes
 * nothing.
 */
package com.elmerio.circuitcanvas;

import unnamed.CellMask;

final class CommitTask extends Thread {

    CommitTask(CircuitCanvas model) {
        this.model = model;
    }

    public final void run() {
        CellMask layer;
        if (this.model.timeHuntMode) {
            layer = this.model.timeHuntUnlocked;
        } else {
            layer = this.model.storyUnlocked;
        }
        // Level indices are one-based in the model, zero-based in the layer
        if (layer.isSet(this.model.levelIndex - 1)) {
            CircuitCanvas.restartGame(this.model);
            this.model.continueLocked = false;
            this.model.drawPending = true;
            this.model.busy = false;
        }
    }

    private final CircuitCanvas model;
}
