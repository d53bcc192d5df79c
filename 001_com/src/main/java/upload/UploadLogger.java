/*
 * Writes one formatted line per upload step to the shared logger, under the given type.
 */
package upload;

import logging.Logger;

public class UploadLogger {
    public static Logger logger = Logger.getInstance();

    public static final void log(UploadEntity task, String type, String method, String step) {
        // The hex hash code tells apart entities that share a title.
        logger.log(type, String.format("[F:%s(%s)][url:%s][%s][step:%s]",
                new Object[]{task.title, Integer.toHexString(task.hashCode()), task.url, method, step}));
    }
}
