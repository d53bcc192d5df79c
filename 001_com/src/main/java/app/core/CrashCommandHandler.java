/*
 * Scans a command folder under the app's files directory and splits each file name on "_". Names
 * whose first part is "0" go to handleCommand. Every file seen is deleted. A failure on one file
 * is logged and that file is still deleted, so the loop continues with the rest.
 */
package app.core;

import java.io.File;

public class CrashCommandHandler {

    private static void handleCommand(String... args) {
    }

    /**
     * 读取crashCommand目录中的命令文件，处理后删除
     */
    public static void process() {

        File commandDir = new File(AppContext.getAppContext().getFilesDir(), "apminsight" + "/crashCommand");
        if (!commandDir.exists()) {
            return;
        }

        File[] commands = commandDir.listFiles();
        if (commands == null) {
            return;
        }

        for (File command : commands) {
            try {
                String[] args = command.getName().split("_");
                if (args[0].equals(String.valueOf(0))) {
                    handleCommand(args);
                }
                command.delete();
            } catch (Throwable e){
                LogHolder.getInstance().error("NPTH_CATCH", e);
                try {
                    command.delete();
                } catch (Throwable e1){}
            }

        }
    }
}
