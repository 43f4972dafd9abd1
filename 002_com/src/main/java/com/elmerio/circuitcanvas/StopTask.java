package com.elmerio.circuitcanvas;

final class StopTask extends Thread {

    StopTask(CircuitCanvas model) {
        this.model = model;
    }

    /**
     * Runs on its own thread and only ever sets bonusEnabled; it never clears it.
     */
    public final void run() {
        this.model.bonusEnabled = true;
    }

    private final CircuitCanvas model;
}
