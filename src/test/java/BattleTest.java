/*
 * Plays the chapter battles through the Phone helper on one running game: escape rules, the skill
 * and item commands, experience and levels, the enemy's mana skill, defeat, and the move to the
 * next chapter. NAME_ASCENDING runs the tests in letter order. Each test starts from the state the
 * one before left, such as the battle aFirstBattle leaves open or the chapter 2 map fChapterEnd
 * leaves, so a test cannot run alone or be moved. The helpers fightBoss, tryEscape, win and lose
 * hold the steps that several tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battles of chapters 1-6 and the chapter progression, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void start() throws Exception {
        // This runs once for the class, so every test drives the same game.
        Phone.start();
    }

    /** Walks up to the chapter's boss and examines it, which starts the scripted battle. */
    private static void fightBoss() throws Exception {
        // A stepCounter of 40 gives a battle on the next step, as eRandomEncounterCanBeEscaped
        // shows, so -30 is set before the walk to (4, 4).
        Phone.set("stepCounter", new Byte((byte) -30));
        Phone.walkTo(4, 4);
        // UP only turns the hero toward the boss, since isWalkable refuses a tile with a shown
        // object on it. The two FIRE presses examine the boss and lead into its battle, gameMode
        // 2.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.number("gameMode"));
    }

    /** Moves the command pointer of the 2x2 grid to escape and chooses it. */
    private static void tryEscape() throws Exception {
        // From command 0, DOWN gives 2 and RIGHT gives 3 on the 2x2 grid; if the pointer starts
        // anywhere else, the assertion fails.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(3, Phone.number("commandIndex"));
        Phone.press(Phone.FIRE);
    }

    /** Attacks until the enemy, left with 1 hp, is beaten; a miss gives another turn. */
    private static void win() throws Exception {
        // Each turn resets the enemy to 1 hp so one hit ends it, and the hero to 999 so the
        // enemy's answer cannot beat him. The ally is topped up only when lastMemberIndex is 1,
        // when the ally takes part. The 30-turn cap ends the loop if every attack misses.
        for (int i = 0; i < 30 && Phone.number("battlePhase") != 4; i++) {
            Phone.setElement("stats", 22, 1);
            Phone.setElement("stats", 2, 999);
            if (Phone.number("lastMemberIndex") == 1) {
                Phone.setElement("stats", 12, 999);
            }
            Phone.press(Phone.FIRE);
        }
        assertEquals(4, Phone.number("battlePhase"));
        assertEquals(0, Phone.number("battleResult"));
    }

    /** Fights on with the hero at 0 hp until the defeat, then leaves its message for the title. */
    private static void lose() throws Exception {
        // The enemy is set to 1000 hp so the hero's attack cannot end the battle first; with the
        // hero at 0 hp the defeat shows within three turns, and the FIRE after it reaches the
        // title, gameMode 11.
        for (int i = 0; i < 3 && Phone.number("showDefeat") == 0; i++) {
            Phone.setElement("stats", 22, 1000);
            Phone.setElement("stats", 2, 0);
            Phone.press(Phone.FIRE);
        }
        assertEquals(1, Phone.number("showDefeat"));
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.number("gameMode"));
    }

    @Test
    public void aFirstBattleRefusesEscapeAndLendsAnIronPipe() throws Exception {
        // The first boss is enemy type 3 with frame 1, and equipSlots[0] already holds item 1 when
        // its battle opens.
        Phone.startChapter(1);
        fightBoss();
        assertEquals(3, Phone.number("enemyType"));
        assertEquals(1, Phone.number("enemyFrame"));
        assertEquals(1, Phone.number("equipSlots", 0));
        // The escape is refused, and the battle stays open in phase 0 for the next test.
        tryEscape();
        assertEquals(2, Phone.number("gameMode"));
        assertEquals(0, Phone.number("battlePhase"));
    }

    @Test
    public void bSkillWithoutManaShowsTheMessage() throws Exception {
        // The pointer is still on command 3 from the refused escape, so UP moves it to 1, whose
        // FIRE opens phase 1.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.number("battlePhase"));
        // With stats[4] at 0 the skill cannot be paid for, so showNoMana is raised; the next FIRE
        // only clears it, and SOFT_RIGHT backs out.
        Phone.setElement("stats", 4, 0);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.number("showNoMana"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.number("showNoMana"));
        assertEquals(1, Phone.number("battlePhase"));
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void cItemShowsItsInfoAndHealsTheChosenMember() throws Exception {
        Phone.setElement("itemCounts", 20, 1);
        Phone.setElement("stats", 12, 50);
        // From command 1, LEFT gives 0 and DOWN gives 2, whose FIRE opens the item phase 2. One
        // copy of item 20 and 50 in stats[12] make the heal measurable.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.number("battlePhase"));
        // RIGHT shows the item's info on the menu screen (gameMode 1, menuState 10), and FIRE
        // returns to the battle.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.number("gameMode"));
        assertEquals(10, Phone.number("menuState"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.number("gameMode"));
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.number("battlePhase"));
        // In phase 3, RIGHT picks the second member: stats[12] goes from 50 to 60, the one copy is
        // used up, and the turn passes to the ally (actingMember 1).
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(60, Phone.number("stats", 12));
        assertEquals(0, Phone.number("itemCounts", 20));
        assertEquals(1, Phone.number("actingMember"));
    }

    @Test
    public void dWinGivesExperienceLevelAndRevivesTheKnockedOutAlly() throws Exception {
        // The ally at 0 hp sits out once the enemy has acted, and earns no experience.
        Phone.setElement("stats", 12, 0);
        // At 1000 hp the enemy survives this turn, so the ally can be seen sitting out before the
        // battle ends.
        Phone.setElement("stats", 22, 1000);
        int allyExperience = Phone.number("stats", 31);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.number("lastMemberIndex"));
        // From 254 the win adds 60, giving 314, and log[0] holds the 60; stats[0] then reads 11,
        // and log[1] is the fixed level-up line.
        Phone.setElement("stats", 30, 254);
        win();
        assertEquals(314, Phone.number("stats", 30));
        assertEquals(11, Phone.number("stats", 0));
        assertEquals(allyExperience, Phone.number("stats", 31));
        String[] log = (String[]) Phone.get("logLines");
        assertTrue(log[0].indexOf("60") > 0);
        assertEquals("\u7ea6\u7ff0\u5347\u7ea7", log[1]);
        // This FIRE returns to the map with the ally at 1 hp and lastMemberIndex back at 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.number("stats", 12));
        assertEquals(1, Phone.number("lastMemberIndex"));
        assertEquals(1, Phone.number("gameMode"));
        // The event on the outcome (condition 5) hides the boss and opens the exit.
        assertEquals(2, Phone.number("eventRow"));
        assertEquals(0, ((byte[]) Phone.map("objectStates"))[0]);
        // Tile 0 has bit 3 clear, so isWalkable lets the hero onto (4, 11), which fChapterEnd
        // steps on from (4, 10).
        assertEquals(0, ((byte[][]) Phone.map("tiles"))[11][4]);
        Phone.finishScript();
    }

    @Test
    public void eRandomEncounterCanBeEscaped() throws Exception {
        // One step down starts a random battle with enemy type 1 or 2, and here the escape
        // succeeds and returns to gameMode 1.
        Phone.set("stepCounter", new Byte((byte) 40));
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.number("gameMode"));
        assertTrue(Phone.number("enemyType") == 1 || Phone.number("enemyType") == 2);
        tryEscape();
        assertEquals(1, Phone.number("gameMode"));
    }

    @Test
    public void fChapterEndOpensTheNextChapter() throws Exception {
        Phone.set("stepCounter", new Byte((byte) -30));
        // DOWN from (4, 10) steps onto the exit dWin opened. The waits allow 10 seconds for
        // chapter 2, then the map and mapEntered 0.
        Phone.walkTo(4, 10);
        Phone.press(Phone.DOWN);
        Phone.await("chapter", 2, 10000);
        assertEquals(102, Phone.saved(0));
        Phone.await("gameMode", 1, 15000);
        Phone.await("mapEntered", 0, 5000);
        Phone.finishScript();
    }

    @Test
    public void gFrameThreeIgnoresEscapeAndDefeatReturnsToTheTitle() throws Exception {
        // With enemy frame 3 the escape does nothing, and the battle stays in gameMode 2.
        fightBoss();
        assertEquals(3, Phone.number("enemyFrame"));
        tryEscape();
        assertEquals(2, Phone.number("gameMode"));
        // The hero at 0 hp loses even while the ally stands.
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        lose();
    }

    @Test
    public void hAttackDamageAndTheEnemysSpecialSkill() throws Exception {
        Phone.startChapter(3);
        fightBoss();
        assertEquals(10, Phone.number("enemyType"));
        int enemyHp = Phone.number("stats", 22);
        Phone.press(Phone.FIRE);
        // One attack lowers the enemy's hp by lastDamage, never below 0; for example, 120 hp and
        // 30 damage leave 90.
        assertEquals(Math.max(0, enemyHp - Phone.number("lastDamage")), Phone.number("stats", 22));
        // The enemy's skill costs it mana; half its turns use it.
        for (int i = 0; i < 40 && Phone.number("stats", 24) == 50; i++) {
            Phone.setElement("stats", 22, 1000);
            Phone.setElement("stats", 2, 200);
            Phone.setElement("stats", 12, 200);
            Phone.press(Phone.FIRE);
        }
        assertEquals(25, Phone.number("stats", 24));
    }

    @Test
    public void iLastBattleDropsAndTheEndReturnsToTheTitle() throws Exception {
        // lose() ends the chapter 3 battle hAttack left open, so the title is showing before
        // chapter 6 starts.
        lose();
        Phone.startChapter(6);
        fightBoss();
        tryEscape();
        assertEquals(2, Phone.number("gameMode"));
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        win();
        // The win leaves one copy of item 29; finishScript then plays the ending back to the
        // title, gameMode 11.
        assertEquals(1, Phone.number("itemCounts", 29));
        Phone.press(Phone.FIRE);
        Phone.finishScript();
        assertEquals(11, Phone.number("gameMode"));
    }
}
