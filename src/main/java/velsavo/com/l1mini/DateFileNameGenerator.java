/*
 * Names XLog log files as prefix + yyyyMMdd_HHmmss + ".txt", using "VelsaVo_" when the prefix is
 * null.
 */
package velsavo.com.l1mini;

import com.elvishew.xlog.printer.file.naming.FileNameGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFileNameGenerator implements FileNameGenerator {
    private String prefix=null;
    private String cachedFileName= null;
    public DateFileNameGenerator(String prefix) {
        this.prefix = prefix;
    }


    @Override
    public boolean isFileNameChangeable() {
        return true;
    }

    @Override
    public String generateFileName(int logLevel, long timestamp) {
        // The first name built is cached and returned on every later call, so one instance keeps
        // writing to the file named after its first timestamp, even though isFileNameChangeable
        // returns true.
        if(cachedFileName!=null)return cachedFileName;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String dateStr = dateFormat.format(new Date(timestamp));
        cachedFileName = (prefix==null?"VelsaVo_":prefix) + dateStr + ".txt";

        return cachedFileName;
    }
}
