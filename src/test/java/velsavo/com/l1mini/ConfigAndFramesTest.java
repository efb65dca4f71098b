/*
 * Checks JsonConfig's merge and save rules on L1.json, the socket frames of SocketUtils, and the
 * camera client's registering again after a reset. Config tests write into a TemporaryFolder and
 * read the result back with org.json to see exactly what reached disk. The frame test uses a
 * loopback ServerSocket as the peer. The reconnect test binds loopback port 43760 itself and stops
 * the app's threads before and after.
 */
package velsavo.com.l1mini;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** JsonConfig's merge and save rules (L1.json), and the frames of SocketUtils/ByteUtils. */
public class ConfigAndFramesTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String write(String name, String text) throws Exception {
        // Overwrites any earlier content and returns the path for JsonConfig.
        File f = new File(tmp.getRoot(), name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f.getPath();
    }

    private static JSONObject onDisk(String path) throws Exception {
        return new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    // Calibration's save (setValue + saveToFile) and MainActivity's reads of L1.json.
    @Test
    public void memoryWinsOnLoadAndFileOnlyKeysSurviveSave() throws Exception {
        String path = write("L1.json", "{\"BSD_FE_LB\":\"disk\",\"BSD_FE_RB\":\"rb\"}");
        JsonConfig cfg = new JsonConfig(path);
        // A value set before loadFromFile is kept over the file's value for the same key.
        cfg.setValue("BSD_FE_LB", "mem");
        assertEquals(2, cfg.loadFromFile());
        assertEquals("mem", cfg.getValue("BSD_FE_LB"));
        assertEquals("rb", cfg.getValue("BSD_FE_RB"));

        // Another writer adds a key after this config loaded: a save keeps it and writes memory's values.
        write("L1.json", "{\"BSD_FE_LB\":\"disk\",\"Other\":\"x\"}");
        cfg.setValue("BSD_FE_RB", "rb2");
        // saveToFile() without an argument reads the file first: Other, added after the load,
        // survives, while memory's values overwrite the file's.
        assertTrue(cfg.saveToFile());
        JSONObject json = onDisk(path);
        assertEquals("mem", json.getString("BSD_FE_LB"));
        assertEquals("rb2", json.getString("BSD_FE_RB"));
        assertEquals("x", json.getString("Other"));
    }

    // Calibration's reset: removeKey + saveToFile(false).
    @Test
    public void removalReachesDiskOnlyWithoutReadFirst() throws Exception {
        String path = write("L1.json", "{\"BSD_FE_LB\":\"a\",\"BSD_FE_RB\":\"b\"}");
        JsonConfig cfg = new JsonConfig(path);
        cfg.loadFromFile();
        cfg.removeKey("BSD_FE_LB");
        // That read-first save brings the removed key back from disk, so both memory and file
        // still hold it.
        assertTrue(cfg.saveToFile());
        assertEquals("a", cfg.getValue("BSD_FE_LB"));
        assertTrue(onDisk(path).has("BSD_FE_LB"));

        cfg.removeKey("BSD_FE_LB");
        // saveToFile(false) skips the read, so the removal reaches the file.
        assertTrue(cfg.saveToFile(false));
        JsonConfig fresh = new JsonConfig(path);
        assertEquals(1, fresh.loadFromFile());
        assertNull(fresh.getValue("BSD_FE_LB"));
        assertEquals("b", fresh.getValue("BSD_FE_RB"));
    }

    @Test
    public void missingOrCorruptFileGivesZeroAndUnwritablePathFails() throws Exception {
        JsonConfig missing = new JsonConfig(new File(tmp.getRoot(), "none.json").getPath());
        assertEquals(0, missing.loadFromFile());
        // The missing closing brace makes the JSON unparsable; the load gives 0 and sets no keys.
        JsonConfig corrupt = new JsonConfig(write("bad.json", "{\"a\":\"1\""));
        assertEquals(0, corrupt.loadFromFile());
        assertNull(corrupt.getValue("a"));
        JsonConfig noDir = new JsonConfig(new File(tmp.getRoot(), "no/dir/L1.json").getPath());
        noDir.setValue("a", "1");
        // Saving where the parent folders do not exist returns false.
        assertFalse(noDir.saveToFile(false));
    }

    // L1EchoControl's commands and the Echo/l1bg frames read by Dashboard and L1_IVI_FreeWindow.
    @Test
    public void framesOverLoopback() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // connectLocal tries the next ports until one answers.
            Socket client = SocketUtils.connectLocal(server.getLocalPort() - 2);
            Socket peer = server.accept();
            assertEquals(server.getLocalPort(), client.getPort());

            // An empty body sends nothing; a frame is a 16-byte header (length, command) then the body.
            assertTrue(SocketUtils.sendFrame(client, 7, new byte[0]));
            // The header holds length 3 big-endian, then command 0x01020304 big-endian, then eight
            // zero bytes. With the body that makes 19 bytes, and since the empty frame sent
            // nothing these are the first bytes on the wire.
            assertTrue(SocketUtils.sendFrame(client, 0x01020304, "abc".getBytes()));
            byte[] got = new byte[19];
            InputStream in = peer.getInputStream();
            // read may return fewer bytes than asked, so the loop continues until all 19 are in.
            for (int n = 0; n < got.length; ) n += in.read(got, n, got.length - n);
            assertArrayEquals(new byte[]{0, 0, 0, 3, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(got, 16));
            assertEquals("abc", new String(got, 16, 3));

            // readFrame: 4-byte big-endian length then the body; null at end of stream.
            OutputStream out = peer.getOutputStream();
            // Length 0x0102 is 258. Then come 258 body bytes and a zero length, giving one
            // 258-byte frame and one empty frame.
            out.write(new byte[]{0, 0, 1, 2});
            out.write(new byte[258]);
            out.write(new byte[]{0, 0, 0, 0});
            out.flush();
            assertEquals(258, SocketUtils.readFrame(client).length);
            assertEquals(0, SocketUtils.readFrame(client).length);
            // A length that arrives in two pieces is read whole.
            new Thread(() -> {
                try {
                    out.write(new byte[]{0, 0});
                    out.flush();
                    Thread.sleep(300);
                    out.write(new byte[]{0, 3, 'a', 'b', 'c'});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            assertEquals("abc", new String(SocketUtils.readFrame(client)));
            peer.close();
            // After the peer closes, readFrame returns null instead of throwing.
            assertNull(SocketUtils.readFrame(client));
        }
    }

    // l1bg's sendback: after l1bg resets the connection the camera client registers again.
    @Test
    public void cameraClientReconnectsAfterReset() throws Exception {
        MainActivityTest.stopThreads();
        try (ServerSocket l1bg = new ServerSocket(43760, 10, InetAddress.getLoopbackAddress())) {
            // The eight-second timeout makes a missing connection fail the test rather than hang
            // it.
            l1bg.setSoTimeout(8000);
            L1BGControl.getInst().StartReceiveYUVThread();
            Socket sendback = accept(l1bg, L1BGControl.Command.RegisterSendback);
            sendback.getOutputStream().write(new byte[]{(byte) 0xA0, (byte) 0xB0, (byte) 0xC0, (byte) 0xD0});
            accept(l1bg, L1BGControl.Command.StartSendYUV).close();
            // Linger on with timeout 0 makes close send a TCP reset instead of a normal close; the
            // client must answer that by registering again.
            sendback.setSoLinger(true, 0);
            sendback.close();
            accept(l1bg, L1BGControl.Command.RegisterSendback).close();
        } finally {
            MainActivityTest.stopThreads();
        }
    }

    /** The next connection that sends the command's header; others (heartbeats) are closed. */
    private static Socket accept(ServerSocket server, L1BGControl.Command command) throws Exception {
        // Up to five connections are checked; any other command in between, such as a heartbeat,
        // is closed and skipped.
        for (int i = 0; i < 5; i++) {
            Socket s = server.accept();
            byte[] header = new byte[32];
            new DataInputStream(s.getInputStream()).readFully(header);
            // The int at offset 4 of the 32-byte header is compared with the Command's ordinal.
            if (ByteBuffer.wrap(header).getInt(4) == command.ordinal()) return s;
            s.close();
        }
        throw new AssertionError("no " + command);
    }
}
