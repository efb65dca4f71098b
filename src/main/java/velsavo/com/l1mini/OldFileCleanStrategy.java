/*
 * Lets XLog's file printer delete a log file once its name ends in .txt (in any case) and it was
 * last modified more than maxAgeMillis ago; other files are never cleaned.
 */
package velsavo.com.l1mini;

import com.elvishew.xlog.printer.file.clean.CleanStrategy;

import java.io.File;

public class OldFileCleanStrategy implements CleanStrategy {
    private long maxAgeMillis=0;
    public OldFileCleanStrategy(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    @Override
    public boolean shouldClean(File file) {
        if (!file.getName().toLowerCase().endsWith(".txt")) return false;
        long age = System.currentTimeMillis() - file.lastModified();
        return age > maxAgeMillis;
    }
}
