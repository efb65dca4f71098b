/*
 * Defines the app's folders under external storage and sets up XLog lazily, logging to logcat and
 * to text files in logDir named by DateFileNameGenerator. logError initialises the logger on first
 * use and falls back to printStackTrace when that fails.
 */
package velsavo.com.l1mini;

import android.os.Environment;
import android.util.Log;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;

public class AppDirs {
    private static boolean initialized =false;

    public static final String rootDir= Environment.getExternalStorageDirectory().getAbsolutePath()+"/VelsaVo/";
    public static final String logDir= rootDir+"Log/";
    public static final String dataDir= rootDir;

    /**
     * Logs the message and the full stack trace at info level under the given tag; without a
     * working logger, only printStackTrace is used.
     */
    public static void logError(String tag,String msg,Exception e){
        if(!initialized){

            initLogger();
            if(!initialized)e.printStackTrace();
        }
        if(initialized){
            XLog.tag(tag).i(msg + " error : " + e.toString());
            XLog.tag(tag).i(Log.getStackTraceString(e));
        }
    }
    public static boolean initLogger(){

        if(initialized)return true;
        // Log files are cleaned after 1000*60*60*24*3 = 259,200,000 ms (three days), which still
        // fits in an int. initialized is set only after XLog.init returns, so a failed attempt
        // lets the next call try again.
        try {
            // 初始化日志系统
            XLog.init(
                    LogLevel.ALL,  // 设置日志级别
                    // 文件输出配置
                    new FilePrinter.Builder(logDir)
                            .fileNameGenerator(new DateFileNameGenerator("L1Mini_"))  // 文件名前缀
                            .flattener(new PatternFlattener("[{d}] [{l}] [{t}] : {m}"))
                            .cleanStrategy(new OldFileCleanStrategy(1000 * 60 * 60 * 24 * 3)) // 保留3天
                            .backupStrategy(new NeverBackupStrategy()) // 不备份
                            .build(),

                    // 控制台输出配置
                    new AndroidPrinter(true) // 长日志自动分段
            );
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        initialized=true;
        return true;
    }
}
