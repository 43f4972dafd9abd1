package com.elmerio.circuitcanvas;

final class StopTask extends Thread {

    StopTask(CircuitCanvas model) {
        this.model = model;
    }

    /**
     * Runs on its own thread and only ever sets retracePending; it never clears it.
     */
    public final void run() {
        this.model.retracePending = true;
    }

    private final CircuitCanvas model;
}
