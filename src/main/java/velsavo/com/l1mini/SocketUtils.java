/*
 * Opens a TCP connection to a local port and exchanges length-prefixed frames over it. sendFrame
 * writes a 16-byte header holding the body length and a command, both big-endian through
 * ByteUtils, followed by the body. readFrame and readFrameOrClose read a 4-byte big-endian length,
 * then exactly that many bytes through readFully.
 */
package velsavo.com.l1mini;

import com.elvishew.xlog.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUtils {

    final static String TAG="f";
    public static Socket connectLocal(int port){
        int tryPort = port;

        for (;tryPort< port+10;tryPort++ ) {
            Socket socket = new Socket();
            try {
                XLog.tag(TAG).i("Try : "+tryPort);
                socket.connect(new InetSocketAddress("127.0.0.1", tryPort), 100);
                XLog.tag(TAG).i("connect success : "+tryPort);
                return socket;
            } catch (Exception e) {
                try {
                    socket.close();
                    Thread.sleep(100);

                } catch (Exception e2) {}
            }
        }



        return null;
    }

    public static boolean sendFrame(Socket socket, int fcmd, byte[] array) throws IOException {

        // Header bytes 0-3 hold the length, 4-7 the command and 8-15 stay zero; a null or empty
        // body sends nothing, yet true is still returned.
        if(array!=null&&array.length>0){
            byte[] header=new byte[16];
            ByteUtils.writeInt(array.length,header,0);
            ByteUtils.writeInt(fcmd,header,4);

            socket.getOutputStream().write(header);
            socket.getOutputStream().write(array);
        }

        return true;
    }


    /**
     * Loops because read may return fewer bytes than asked; false means the stream ended first.
     */
    public static boolean readFully(Socket socket, byte[] array, int size) throws IOException {
        int offset = 0;
        InputStream is=socket.getInputStream();
        int readBytes=0;
        while (offset<size) {
            readBytes=is.read(array,offset,size-offset);
            if(readBytes<0)return false;
            offset+=readBytes;
        }
        return true;
    }

    public static byte[] readFrame(Socket socket) throws IOException {
        byte[] lengthBytes=new byte[4];
        if(!readFully(socket,lengthBytes,4))return null;
        int array_size= ByteUtils.readInt(lengthBytes,0);
        byte[] array=new byte[array_size];
        if(!readFully(socket,array,array_size)){
            return null;
        }
        return array;
    }
    /**
     * Closes the socket on end of stream, a negative length or a short body, so null means the
     * connection is finished; a length of 0 gives an empty array.
     */
    public static byte[] readFrameOrClose(Socket socket) throws IOException {
        byte[] lengthBytes=new byte[4];
        if(!readFully(socket,lengthBytes,4)){
            socket.close();
            return null;
        }
        int array_size= ByteUtils.readInt(lengthBytes,0);
        if(array_size<0){
            socket.close();
            return null;
        }
        byte[] array=new byte[array_size];
        if(!readFully(socket,array,array_size)){
            socket.close();
            return null;
        }
        return array;
    }
}
