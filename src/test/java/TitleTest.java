import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1-J5 and J16: the intro, the title and its entries, pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    private static int introMusicState;

    @BeforeClass
    public static void start() throws Exception {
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
        watcher.join();
    }

    @Test
    public void j1IntroPlaysTrackZeroThenShowsTheTitle() throws Exception {
        assertEquals(Player.STARTED, introMusicState);
        assertEquals(56, Phone.number("introStep"));
        assertEquals(11, Phone.number("gameMode"));
    }
}
