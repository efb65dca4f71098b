package velsavo.com.l1mini.Bean;

/**
 * Plain holder that Gson fills from the backend's answer to the update query. Fields a reply
 * lacks stay null. StrVersion is the version number as text (callers compare it with
 * Integer.valueOf); Size is shown as sent.
 */
public class UpdateRet {

    private String Result;
    private String StrVersion;
    private String Size;
    private String Info;
    private String URL;

    public String getInfo() {
        return Info;
    }

    public String getResult() {
        return Result;
    }

    public String getSize() {
        return Size;
    }

    public String getStrVersion() {
        return StrVersion;
    }

    public String getURL() {
        return URL;
    }
}
