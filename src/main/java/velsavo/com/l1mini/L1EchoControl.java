/*
 * Keeps one local socket to a key-value service and runs request/reply exchanges over it. Connect
 * opens the socket. Each query then sends one frame tagged with an EchoCommand ordinal and blocks
 * until one reply frame arrives, which it returns as a string. The typed getters build on
 * GetBYDInfoKeyValue and turn an empty reply into -1. Until Connect succeeds, every query returns
 * an empty string.
 */
package velsavo.com.l1mini;

import android.util.Log;

import com.elvishew.xlog.XLog;

import java.net.Socket;

public class L1EchoControl {
    static final String TAG = L1EchoControl.class.getCanonicalName();
    /**
     * Created eagerly when the class loads, and Inst always returns this one object, so all
     * callers share one socket.
     */
    private static L1EchoControl _inst = new L1EchoControl();

    /**
     * Null means not connected. The socket object is also the lock that keeps one thread's
     * send/read pair from interleaving with another's.
     */
    Socket _socketEcho = null;
    public static final int BROADCAST_SERVER_PORT 	= 43960;
    public static final int KEY_VALUE_SERVER_PORT 	= 43860;
    private L1EchoControl(){
    }
    public static L1EchoControl Inst(){
        return _inst;
    }
    /**
     * The code sent on the wire is ordinal(), so this order fixes the codes in the trailing
     * comments, with Exit as 5. Inserting or reordering constants changes what the server
     * receives.
     */
    public enum EchoCommand {
        BYDInfo,					// key = 0
        Setting,					// key = 1
        RunCommand,					// key = 2
        Get_SO_Config,				// key = 3
        Set_SO_Config,				// key = 4
        Exit
    }

    /**
     * Reports only that a socket reference is held; it does not check that the peer is still
     * there.
     */
    public boolean IsConnected(){
        return _socketEcho != null;
    }

    public boolean Connect(){

        _socketEcho = SocketUtils.connectLocal(L1EchoControl.KEY_VALUE_SERVER_PORT);
        return _socketEcho != null;
    }

    public void Disconnect(){

        try{
            // If close throws, the reference is kept and IsConnected still reports true.
            _socketEcho.close();
            _socketEcho = null;
        }
        catch (Exception e){
            XLog.tag(TAG).i( "Disconnect error : " + e.toString());
            XLog.tag(TAG).i(Log.getStackTraceString(e));
        }
    }

    public String SendSetting(String key, String value){

        try{
            if (_socketEcho == null){
                return "";
            }
            // The payload is "key;value"; for example, key "lang" and value "en" send the bytes of
            // "lang;en" in the platform default charset, which is UTF-8 on Android.
            byte[] Command = (key + ";" + value).getBytes();
            // Holding the socket's monitor across both send and read ties this reply to this
            // request when threads share the connection.
            synchronized (_socketEcho){
                if (SocketUtils.sendFrame(_socketEcho, EchoCommand.Setting.ordinal(),Command)==false){
                    return "";
                }

                byte[] Data = SocketUtils.readFrame(_socketEcho);
                if (Data == null){
                    return "";
                }
                return new String(Data);
            }
        }
        catch (Exception e){
            XLog.tag(TAG).i(Log.getStackTraceString(e));
            XLog.tag(TAG).i( "SendSetting key : " + key + " error : " + e.toString());
            // Unlike the other queries, an exception here yields "Failed" rather than "", so
            // callers can tell an error from a missing reply.
            return "Failed";
        }
    }

    /**
     * Sends the key under EchoCommand.BYDInfo and returns the reply text. An empty string covers
     * four cases: not connected, send failure, no reply frame, and any exception.
     */
    public String GetBYDInfoKeyValue(String key){

        try{
            if (_socketEcho == null){
                return "";
            }
            byte[] Command = key.getBytes();
            synchronized (_socketEcho){
                if (SocketUtils.sendFrame(_socketEcho, EchoCommand.BYDInfo.ordinal(),Command)==false){
                    return "";
                }

                byte[] Data = SocketUtils.readFrame(_socketEcho);
                if (Data == null){
                    return "";
                }
                return new String(Data);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            XLog.tag(TAG).i( "Get key : " + key + " error : " + e.toString());
            return "";
        }
    }

    public String GetVIN(){
        return GetBYDInfoKeyValue("VIN");
    }

    public int GetAccelerate(){
        String value = GetBYDInfoKeyValue("Accelerate");
        // An empty reply is reported as -1. A non-numeric reply throws NumberFormatException to
        // the caller, because the parse sits outside any try.
        if (value.length()==0){
            return -1;
        }
        return Integer.parseInt(value);
    }

    public int GetBrake(){
        String value = GetBYDInfoKeyValue("Brake");
        if (value.length()==0){
            return -1;
        }
        return Integer.parseInt(value);
    }

    public float GetSpeed(){
        String value = GetBYDInfoKeyValue("Speed");
        if (value.length()==0){
            return -1;
        }
        return Float.parseFloat(value);
    }

    public int GetGear(){
        String value = GetBYDInfoKeyValue("Gear");
        if (value.length()==0){
            return -1;
        }
        return Integer.parseInt(value);
    }

    public int GetModelName(){
        String value = GetBYDInfoKeyValue("ModelName");
        if (value.length()==0){
            return -1;
        }
        return Integer.parseInt(value);
    }

    public int GetVer(){
        String value = GetBYDInfoKeyValue("Ver");
        if (value.length()==0){
            return -1;
        }
        return Integer.parseInt(value);
    }

    /**
     * Same exchange as GetBYDInfoKeyValue but tagged Get_SO_Config, code 3, with failures mapped
     * to "" in the same way.
     */
    public String GetSOConfig(String key){
        try{
            if (_socketEcho == null){
                return "";
            }
            byte[] Command = key.getBytes();
            synchronized (_socketEcho){
                if (SocketUtils.sendFrame(_socketEcho, EchoCommand.Get_SO_Config.ordinal(),Command)==false){
                    return "";
                }

                byte[] Data = SocketUtils.readFrame(_socketEcho);
                if (Data == null){
                    return "";
                }
                return new String(Data);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            XLog.tag(TAG).i( "Get key : " + key + " error : " + e.toString());
            return "";
        }
    }
}
