/*
 * Holds string key/value settings in memory and persists them as one JSON object in the file at
 * filePath. Saving normally reloads the file first, and loading only adds keys that are missing
 * from memory. As a result, values set in memory win over those on disk, while keys known only to
 * the file survive a save. Both file operations take the same lock; getValue, setValue and
 * removeKey use the map without it.
 */
package velsavo.com.l1mini;

import com.elvishew.xlog.XLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class JsonConfig {


    private Object lock = new Object();
    private String filePath;
    private HashMap<String, String> values;

    public JsonConfig(String filePath) {
        this.filePath = filePath;
        values = new HashMap<String, String>();
    }

    public String getValue(String key) {

        return values.get(key);
    }
    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public boolean saveToFile() {
        return saveToFile(true);
    }

    /**
     * With readFirst true, a key dropped by removeKey is read back from the file before writing,
     * so a removal only reaches disk through saveToFile(false); the file is overwritten whole.
     */
    public boolean saveToFile(boolean readFirst) {
        if(readFirst) {
            loadFromFile();
        }

        synchronized (lock) {
            File file = new File(filePath);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
            {
                JSONObject jobj = new JSONObject(values);
                writer.write(jobj.toString());
                XLog.tag("L1Config").i("Save configs to " + filePath + " success");
                return true;
            }

            catch (Exception e)
            {
                XLog.tag("L1Config").i("saveToFile error : " + e.toString());
            }
        }
        return false;
    }


    /**
     * Returns how many keys the file holds, including keys already in memory that were left
     * unchanged. It returns 0 for a missing file or a read or parse failure, and entries merged
     * before a failure stay in the map.
     */
    public int loadFromFile() {
        int count = 0;
        synchronized (lock) {
            File file = new File(filePath);
            if(!file.exists()){
                return 0;
            }

            try (BufferedReader reader = new BufferedReader(new FileReader(file)))
            {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject jobj = new JSONObject(sb.toString());
                Iterator<String> iterator = jobj.keys();
                while(iterator.hasNext())
                {
                    String key = iterator.next();
                    if(!values.containsKey(key))values.put(key, jobj.getString(key));
                    count++;
                    XLog.tag("L1Config").i("Add key : " + key + " value : " + jobj.getString(key));
                }
            }

            catch (Exception e)
            {
                XLog.tag("L1Config").i("loadFromFile error : " + e.toString());
                return 0;
            }
        }

        return count;
    }

    public void removeKey(String key) {
        values.remove(key);
    }

}
