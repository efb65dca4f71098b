package velsavo.com.l1mini;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 3: the app's ADB client against the car stand-in's daemon. */
public class ADBHelperTest extends AppTest {

    @Test
    public void runsShellCommandsOnTheCar() throws Exception {
        startCar();
        assertTrue(ADBHelper.Inst().Init(RuntimeEnvironment.getApplication()));
        assertEquals("l1", ADBHelper.Inst().SendCommandAndGetResult("echo l1"));
        assertEquals("", ADBHelper.Inst().SendCommandAndGetResult("pm path velsavo.com.none", 1000, 1));
    }

    @Test
    public void initFailsWithNoDaemon() {
        ADBHelper.Inst().connection = null;
        assertFalse(ADBHelper.Inst().Init(RuntimeEnvironment.getApplication()));
    }
}
