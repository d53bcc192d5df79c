package app.core;

/**
 * Runnable that claims the controller's dumping flag only when no dump is running and canDump
 * allows the request. It then records the current time as the last dump time and logs the start.
 */
public class HeapDumpTask implements Runnable {

    public final DumpController controller;
    public final DumpRequest request;

    public HeapDumpTask(DumpController controller, DumpRequest request) {
        this.controller = controller;
        this.request = request;
    }

    @Override
    public void run() {
        if (DumpController.isDumping(controller) || !DumpController.canDump(controller, request))
            return;

        DumpController.setDumping(controller, true);

        DumpRecordStore.getInstance().setLastDumpTime(System.currentTimeMillis());

        ApmLog.log("begin dumpHeap");
    }

}
