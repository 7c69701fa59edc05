/*
 * Plays a new game of chapter 0 through the Phone helper: the entry dialog, walking and blocking,
 * events gated by a flag or run once, inventory tabs, the shop, a healing skill, the system menu's
 * save, sound and quit, loading that save, pause, and the move to chapter 1. NAME_ASCENDING runs
 * the tests in letter order, and each one starts where the one before stopped. kLoad relies on the
 * save jSystemMenu made, so no test can run alone or be moved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Chapter 0, played in order from a new game: map, menus, shop, save, load and pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aNewGameLoadsChapterZeroAndRunsItsEntryEvent() throws Exception {
        // FIRE on the title's first entry starts the new game on the chapter 0 map at (3, 3), with
        // music 1 playing.
        Phone.press(Phone.FIRE);
        // A load slower than 27 paints of the loading screen leaves the bar past its end.
        Phone.set("loadingProgress", new Integer(135));
        Phone.await("gameMode", 1, 15000);
        assertEquals(0, Phone.number("chapter"));
        assertEquals(0, Phone.number("currentMap"));
        assertEquals(3, Phone.number("playerX"));
        assertEquals(3, Phone.number("playerY"));
        assertEquals(Player.STARTED, Phone.music(1));
        // The wait ends once the map's event 0, the entry dialog, has begun.
        Phone.await("eventRow", 0, 5000);
    }

    @Test
    public void bEntryDialogPagesThenSetsTheQuest() throws Exception {
        // Two lines of charsPerLine characters a page, after the hero's label.
        int pages = 1 + (("\u7ea6\u7ff0: " + Phone.mapText(0)).length() - 1) / (2 * Phone.number("charsPerLine"));
        assertTrue(pages >= 2);
        // Each FIRE turns one page while scriptIndex stays 0. After the last page FIRE moves to
        // action 1, and the next FIRE ends the event: the quest becomes text 2 and eventStates[0]
        // becomes -1, so dFlag sees no rerun.
        for (int page = 0; page < pages; page++) {
            assertEquals(page, Phone.number("subIndex"));
            assertEquals(0, Phone.number("scriptIndex"));
            Phone.press(Phone.FIRE);
        }
        assertEquals(1, Phone.number("scriptIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(-1, Phone.number("eventRow"));
        assertEquals(Phone.mapText(2), Phone.get("currentQuest"));
        assertEquals(-1, ((byte[]) Phone.map("eventStates"))[0]);
    }

    @Test
    public void cWalkTurnsFollowsAndStopsAtWallsAndObjects() throws Exception {
        // One step up from (3, 3) gives y 2 and facing 2, and cameraY follows to 2; the next two
        // UP presses leave y at 1, so one of them is refused.
        Phone.press(Phone.UP);
        assertEquals(2, Phone.number("playerY"));
        assertEquals(2, Phone.number("facing"));
        assertEquals(2, ((Byte) Phone.map("cameraY")).intValue());
        Phone.press(Phone.UP, 2);
        assertEquals(1, Phone.number("playerY"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.number("facing"));
        // A held key keeps walking.
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(Phone.RIGHT);
        Thread.sleep(1300);
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(Phone.RIGHT);
        Phone.await("pendingKey", -1000, 5000);
        assertTrue(Phone.number("playerX") >= 4);
        Phone.walkTo(6, 3);
        // From (6, 3), RIGHT is refused by the object eExamine uses, and only sets facing to 4.
        Phone.press(Phone.RIGHT);
        assertEquals(6, Phone.number("playerX"));
        assertEquals(4, Phone.number("facing"));
    }

    @Test
    public void dFlagGatesTheSceneAndEntryEventsRunOnce() throws Exception {
        // (5, 10) and DOWN lead to map 1 at (4, 1). Its scene event stays at state 0 while flag
        // 10, set only in eExamine, is false; UP returns to map 0 at y 10 without rerunning the
        // finished entry event.
        Phone.walkTo(5, 10);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.number("currentMap"));
        assertEquals(4, Phone.number("playerX"));
        assertEquals(1, Phone.number("playerY"));
        assertEquals(-1, Phone.number("eventRow"));
        assertEquals(0, ((byte[]) Phone.map("eventStates"))[0]);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.number("currentMap"));
        assertEquals(10, Phone.number("playerY"));
        assertEquals(-1, Phone.number("eventRow"));
    }

    @Test
    public void eExamineRunsTheObjectsEventOnce() throws Exception {
        Phone.walkTo(6, 3);
        Phone.press(Phone.RIGHT);
        // Examining the object runs event 1, which gives items 20, 2 and 10 and sets flag 10; a
        // second FIRE starts nothing, and item 20 stays at 2.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.number("eventRow"));
        Phone.finishScript();
        assertEquals(2, Phone.number("itemCounts", 20));
        assertEquals(1, Phone.number("itemCounts", 2));
        assertEquals(1, Phone.number("itemCounts", 10));
        assertTrue(((boolean[]) Phone.get("flags"))[10]);
        Phone.press(Phone.FIRE);
        assertEquals(-1, Phone.number("eventRow"));
        assertEquals(2, Phone.number("itemCounts", 20));
    }

    @Test
    public void fInventoryTabsEquipAndMedicine() throws Exception {
        // SOFT_RIGHT opens the menu: its first entry gives menuState 3, and its second, after
        // DOWN, the inventory, menuState 4, on tab 0.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.number("menuState"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.number("menuState"));
        assertEquals(0, ((Integer) Phone.get("TabMenu", "selectedTab")).intValue());
        // Equipping sends the old item, here the empty item 0, back to the inventory.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.number("equipSlots", 0));
        assertEquals(0, Phone.number("itemCounts", 2));
        assertEquals(1, Phone.number("itemCounts", 0));
        assertEquals(4, Phone.number("menuState"));
        // On tab 1, item 10 is equipped the same way, and item 9, which slot 1 held, comes back.
        Phone.press(Phone.RIGHT);
        assertEquals(1, ((Integer) Phone.get("TabMenu", "selectedTab")).intValue());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.number("equipSlots", 1));
        assertEquals(1, Phone.number("itemCounts", 9));
        // Left wraps from the first tab to the medicine.
        Phone.setElement("itemCounts", 21, 1);
        // TabMenu.handleKey with four tabs: from 1, LEFT gives 0, then (0 + 4 - 1) % 4 = 3. The
        // medicine tab lists item 20 first, which turns 195 hp into 200 and leaves one copy.
        Phone.press(Phone.LEFT, 2);
        assertEquals(3, ((Integer) Phone.get("TabMenu", "selectedTab")).intValue());
        assertEquals(20, ((byte[]) Phone.get("listItems"))[0]);
        Phone.setElement("stats", 2, 195);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(200, Phone.number("stats", 2));
        assertEquals(1, Phone.number("itemCounts", 20));
        // From the second medicine, a tab of one item takes the cursor to that item.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.number("selectedId"));
        // The remaining entries reach menuState 11 and then 8, and SOFT_RIGHT closes the menu,
        // menuState 0.
        Phone.press(Phone.SOFT_RIGHT, 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.number("menuState"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.number("menuState"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.number("menuState"));
    }

    @Test
    public void gShopBuysSellsAndResumesTheScript() throws Exception {
        // LEFT from (3, 6) is refused, so the hero only turns to (2, 6). Two FIRE presses run that
        // event up to the shop, menuState 9 with menuIndex 3.
        Phone.walkTo(3, 6);
        Phone.press(Phone.LEFT);
        assertEquals(3, Phone.number("playerX"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.number("menuState"));
        assertEquals(3, Phone.number("menuIndex"));
        // FIRE buys one item 20 (1 to 2). RIGHT shows its info, menuState 10, and the two
        // SOFT_RIGHT presses return to the shop at menuIndex 4.
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.number("itemCounts", 20));
        Phone.press(Phone.RIGHT);
        assertEquals(10, Phone.number("menuState"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, Phone.number("menuState"));
        assertEquals(4, Phone.number("menuIndex"));
        // Selling the last copy of the bottom item moves the cursor up to the new bottom item.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.number("itemCounts", 21));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.number("itemCounts", 20));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.number("menuState"));
        assertEquals(-1, Phone.number("eventRow"));
        assertEquals(1, ((byte[]) Phone.map("eventStates"))[2]);
    }

    @Test
    public void hSceneRunsItsActions() throws Exception {
        // With flag 10 now set, map 1 starts event 0, and finishScript plays it all: a second
        // member, skill 10, both levels at 11, stats[31] at 255, tile (4, 9) opened, object 0
        // hidden with frame 10, and the hero placed at (5, 4) facing 4.
        Phone.walkTo(5, 10);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.number("currentMap"));
        assertEquals(0, Phone.number("eventRow"));
        Phone.finishScript();
        assertEquals(2, Phone.number("partySize"));
        assertEquals(1, Phone.number("unlockedSkills", 10));
        assertEquals(11, Phone.number("stats", 0));
        assertEquals(11, Phone.number("stats", 10));
        assertEquals(255, Phone.number("stats", 31));
        assertEquals(0, ((byte[][]) Phone.map("tiles"))[9][4]);
        assertEquals(0, ((byte[]) Phone.map("objectStates"))[0]);
        assertEquals(10, ((byte[]) Phone.map("objectTiles"))[0]);
        assertEquals(4, Phone.number("facing"));
        assertEquals(5, Phone.number("playerX"));
        assertEquals(4, Phone.number("playerY"));
        assertEquals(Phone.mapText(2), Phone.get("currentQuest"));
    }

    @Test
    public void iHealingSkillOutsideBattle() throws Exception {
        // DOWN three times opens menuState 6, and RIGHT and DOWN select skill 10, with menuState 7
        // as the target choice. From 100 hp the heal gives 100 + stats[1] / 5, e.g. 140 when
        // stats[1] is 200, and takes 5 from stats[14].
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.number("menuState"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(10, Phone.number("selectedId"));
        Phone.setElement("stats", 2, 100);
        int allyMp = Phone.number("stats", 14);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.number("menuState"));
        Phone.press(Phone.FIRE);
        assertEquals(100 + Phone.number("stats", 1) / 5, Phone.number("stats", 2));
        assertEquals(allyMp - 5, Phone.number("stats", 14));
        Phone.press(Phone.SOFT_RIGHT, 2);
        assertEquals(0, Phone.number("menuState"));
    }

    @Test
    public void jSystemMenuSavesTogglesSoundAndLeaves() throws Exception {
        // SOFT_LEFT opens the system menu, menuState 1, whose torchFrame flips between 0 and 1;
        // the wait sees it flip within 2 seconds.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.number("menuState"));
        int torch = Phone.number("torchFrame");
        Phone.await("torchFrame", 1 - torch, 2000);
        Phone.press(Phone.DOWN);
        // 14000 experience is saved here so kLoad can check that the whole value comes back;
        // saving closes the menu.
        Phone.setElement("stats", 30, 14000);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.number("menuState"));
        assertEquals(0, Phone.saved(0));
        Phone.press(Phone.SOFT_LEFT);
        // The third entry toggles soundOn: the first FIRE stops music 1 and the second starts it;
        // the entry below it quits to the title.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.number("soundOn"));
        assertTrue(Phone.music(1) != Player.STARTED);
        Phone.press(Phone.FIRE);
        assertEquals(Player.STARTED, Phone.music(1));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.number("gameMode"));
    }

    @Test
    public void kLoadRestoresTheSavedGame() throws Exception {
        // These values are spoiled before loading, so the later checks can only pass if the load
        // restores them.
        Phone.setElement("stats", 2, 1);
        Phone.setElement("stats", 30, 0);
        Phone.setElement("stats", 31, 0);
        // titleIndex 1 loads the jSystemMenu save: map 1 at (5, 4) facing 4, with the state
        // hSceneRuns and iHealing built.
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.number("titleIndex"));
        Phone.press(Phone.FIRE);
        Phone.await("gameMode", 1, 15000);
        assertEquals(1, Phone.number("currentMap"));
        assertEquals(5, Phone.number("playerX"));
        assertEquals(4, Phone.number("playerY"));
        assertEquals(4, Phone.number("facing"));
        assertEquals(2, Phone.number("partySize"));
        assertEquals(100 + Phone.number("stats", 1) / 5, Phone.number("stats", 2));
        // The ally's experience and the item counts have bytes of their own.
        assertEquals(14000, Phone.number("stats", 30));
        assertEquals(255, Phone.number("stats", 31));
        assertEquals(1, Phone.number("itemCounts", 0));
        assertEquals(1, Phone.number("itemCounts", 20));
        assertEquals(2, Phone.number("equipSlots", 0));
        assertEquals(1, Phone.number("unlockedSkills", 10));
        assertTrue(((boolean[]) Phone.get("flags"))[10]);
        assertEquals(0, ((byte[][]) Phone.map("tiles"))[9][4]);
        assertEquals(0, ((byte[]) Phone.map("objectStates"))[0]);
        assertEquals(-1, ((byte[]) Phone.map("eventStates"))[0]);
        assertEquals(Phone.mapText(2), Phone.get("currentQuest"));
        assertEquals(Player.STARTED, Phone.music(1));
    }

    @Test
    public void lPauseStopsAndResumeRestartsTheMusic() throws Exception {
        // RPGMIDlet.pauseApp puts an empty Form in place of the canvas; then paused and keyUp read
        // 1 and music stops. startApp shows the same canvas again, which clears paused and
        // restarts music 1.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        Phone.await("paused", 1, 5000);
        assertTrue(Phone.music(1) != Player.STARTED);
        assertEquals(1, Phone.number("keyUp"));
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.await("paused", 0, 5000);
        assertEquals(Player.STARTED, Phone.music(1));
    }

    @Test
    public void mChapterEndSavesAndLoadsTheNextChapter() throws Exception {
        // From (4, 8), DOWN ends chapter 0; saved(0) reads 101 once chapter 1 loads, which opens
        // on its map 0.
        Phone.walkTo(4, 8);
        Phone.press(Phone.DOWN);
        Phone.await("chapter", 1, 10000);
        assertEquals(101, Phone.saved(0));
        Phone.await("gameMode", 1, 15000);
        assertEquals(0, Phone.number("currentMap"));
    }
}
