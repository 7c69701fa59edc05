/*
 * Drives the game through Phone from boot to quit. A watcher thread samples the intro music while
 * Phone.start boots the MIDlet and waits for the title. The tests then run in name order, and each
 * one starts from the title position and state that the previous test left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The intro, the title and its entries; quit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * Holds the state of track zero's Player when introStep reaches 10, or -1 if the watcher
     * failed or timed out.
     */
    private static int introMusicState;

    @BeforeClass
    public static void start() throws Exception {
        // Runs beside Phone.start, which blocks until the title appears, so intro step 10 has to
        // be caught while start is still waiting; it polls Phone.loader first because every
        // Phone.get needs it.
        Thread watcher = new Thread() {
            public void run() {
                try {
                    while (Phone.loader == null) {
                        Thread.sleep(20);
                    }
                    Phone.await("introStep", 10, 20000);
                    introMusicState = ((Player[]) Phone.get("players"))[0].getState();
                } catch (Exception e) {
                    introMusicState = -1;
                }
            }
        };
        watcher.start();
        Phone.start();
        // Joins the watcher so that introMusicState is set before any test reads it.
        watcher.join();
    }

    @Test
    public void aIntroPlaysTrackZeroThenShowsTheTitle() throws Exception {
        assertEquals(Player.STARTED, introMusicState);
        assertEquals(56, Phone.number("introStep"));
        assertEquals(11, Phone.number("gameMode"));
    }

    @Test
    public void bTitleSkipsLoadWithoutSave() throws Exception {
        assertEquals(0, Phone.number("titleIndex"));
        Phone.press(Phone.DOWN);
        // With no save, DOWN from 0 skips index 1 and lands on 2, and UP from 0 wraps round to 5.
        assertEquals(2, Phone.number("titleIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.number("titleIndex"));
        Phone.press(Phone.UP);
        assertEquals(5, Phone.number("titleIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.number("titleIndex"));
    }

    @Test
    public void cHelpAndAboutTurnPagesAndGoBack() throws Exception {
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.number("gameMode"));
        assertEquals(2, Phone.number("pageCount"));
        // Two presses on a two-page text end on page 1, so the second press does not move past the
        // last page.
        Phone.press(Phone.DOWN, 2);
        assertEquals(1, Phone.number("pageIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.number("pageIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.number("gameMode"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(55, Phone.number("gameMode"));
        assertEquals(1, Phone.number("pageCount"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.number("gameMode"));
        Phone.press(Phone.UP, 2);
        // Leaves the title on index 2, which the next test's first FIRE depends on.
        assertEquals(2, Phone.number("titleIndex"));
    }

    @Test
    public void dSoundOptionTogglesAndIsStored() throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.number("gameMode"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.number("soundOn"));
        assertEquals(0, storedSound());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.number("soundOn"));
        assertEquals(1, storedSound());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.number("gameMode"));
    }

    /**
     * Requires exactly one record, so a toggle has to rewrite the record rather than add a new
     * one.
     */
    private static int storedSound() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sound", false);
        try {
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void eQuitEndsTheMIDlet() throws Exception {
        Phone.press(Phone.DOWN, 3);
        assertEquals(5, Phone.number("titleIndex"));
        assertTrue(MIDletBridge.getCurrentMIDlet() == Phone.midlet);
        // Sends the key directly instead of calling Phone.press, since press waits on the game
        // loop, which stops when the MIDlet ends.
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(Phone.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == Phone.midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() == Phone.midlet);
    }
}
