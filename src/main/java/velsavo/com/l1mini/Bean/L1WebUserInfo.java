/*
 * Holds one user's record as plain mutable fields, each with a getter and setter; nothing is
 * computed or checked, so each getter returns whatever was last set.
 */
package velsavo.com.l1mini.Bean;

public class L1WebUserInfo {

    /**
     * The String fields stay null until set, and no setter rejects null or empty values.
     */
    private String Result;
    private String Nickname;
    private String SessionID;
    private String ServerDatetime;
    /**
     * The int fields start at 0, so a 0 read back looks the same as a value never set.
     */
    private int Score;
    private int TodayRewardADCount;
    private int ADAS;

    public int getADAS() {
        return ADAS;
    }

    public String getNickname() {
        return Nickname;
    }

    public String getResult() {
        return Result;
    }

    public int getScore() {
        return Score;
    }

    public String getServerDatetime() {
        return ServerDatetime;
    }

    public String getSessionID() {
        return SessionID;
    }

    public int getTodayRewardADCount() {
        return TodayRewardADCount;
    }

    public void setADAS(int ADAS) {
        this.ADAS = ADAS;
    }

    public void setNickname(String nickname) {
        Nickname = nickname;
    }

    public void setResult(String result) {
        Result = result;
    }

    public void setScore(int score) {
        Score = score;
    }

    public void setServerDatetime(String serverDatetime) {
        ServerDatetime = serverDatetime;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    /**
     * Stores the count as given, including negative numbers.
     */
    public void setTodayRewardADCount(int todayRewardADCount) {
        TodayRewardADCount = todayRewardADCount;
    }
}
