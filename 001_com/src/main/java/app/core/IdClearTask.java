package app.core;

public class IdClearTask implements Runnable {
    public final DatFileCleaner cleaner;

    public IdClearTask(DatFileCleaner cleaner) {
        this.cleaner = cleaner;
    }

    @Override
    public void run() {
        // The outer catch swallows anything left, so run() never throws an Exception.
        try {
            for (int i = 0; i < cleaner.files.size(); i++) {
                // Every key is removed from every file; a failure on one key is printed and the
                // rest continue.
                for (String key : array) {
                    try {
                        cleaner.removeKey(cleaner.files.get(i), key);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private static final String[] array = {"openudid", "clientudid", "serial_number", "sim_serial_number", "udid", "device_id"};
}
