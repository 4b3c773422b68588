import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Starts the MIDlet Main in MicroEmulator (headless) and reaches the title menu. */
public class StartTest {

    @Test
    public void startsToTitleMenu() throws Exception {
        Play.start();
        // Only exception lines that exceptions() does not filter would fail this.
        assertEquals("", Play.exceptions());
    }
}
