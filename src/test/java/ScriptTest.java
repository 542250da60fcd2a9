/*
 * Plays the game from a new game through its scripted scenes: talking to a character, a trigger
 * that leads to a battle, the end of a campaign and of the last campaign, and a member joining and
 * leaving the party. Input is given with key presses and single frames through Phone, and results
 * are read from game fields by name. The tests run in name order on one game started once, so each
 * begins where the one before stopped: b's trigger sets a flag, d ends on the title screen, and e
 * starts a new game when it finds that screen. play() keeps the game moving by answering scenes,
 * messages and battles until a given condition holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toTitle();
        Phone.newGame();
    }

    /**
     * Reads a Boolean field of a game class and unboxes it.
     */
    static boolean is(String className, String name) throws Exception {
        return ((Boolean) Phone.get(className, name)).booleanValue();
    }

    // Plays on as a person would: reads every scene and message, attacks in battles, until done.
    static void play(Callable done) throws Exception {
        // The loop fails once 90 seconds pass without the condition coming true.
        long end = System.currentTimeMillis() + 90000;
        while (!((Boolean) done.call()).booleanValue()) {
            assertTrue("still playing", System.currentTimeMillis() < end);
            // Only battle states 0 and 2 (even and below 3) get a press here; other battle states
            // fall through to the checks below.
            if (is("GameCanvas", "inBattle") && Phone.num("GameCanvas", "battleState") % 2 == 0
                    && Phone.num("GameCanvas", "battleState") < 3) {
                // Attack: open the box, take its first line, then confirm the first enemy.
                Phone.press(Phone.FIRE);
            } else if (is("GameCanvas", "detailOpen") || is("GameCanvas", "dialogOpen")) {
                Phone.press(Phone.FIRE);
            } else {
                // Nothing to answer, so one frame runs and the scene, walk or battle moves on.
                Phone.frames(1);
            }
        }
    }

    @Test
    public void a_talkOpensTheNpcsSceneEntryByEntry() throws Exception {
        // Walks to x 110, y 1462, where Unit.target is the character of type 7.
        Phone.walk(Phone.RIGHT, "posX", 110);
        Phone.walk(Phone.UP, "posY", 1462);
        Object npc = Phone.get("Unit", "target");
        assertEquals(7, Phone.num(npc, "type"));
        Phone.press(Phone.FIRE);
        assertTrue(is("GameCanvas", "detailOpen"));
        // While the scene is open, Stage takes no input.
        assertEquals(Boolean.FALSE, Phone.get("Stage", "inputEnabled"));
        // The two face each other: the hero up (3), the one spoken to down (2).
        assertEquals(3, Phone.num(Phone.hero(), "dir") & 3);
        assertEquals(2, Phone.num(npc, "dir") & 3);
        Phone.press(Phone.FIRE);
        // One FIRE moves the scene to step 3; DOWN then closes it and gives input back to Stage.
        assertEquals(3, Phone.num("GameCanvas", "detailStep"));
        Phone.press(Phone.DOWN);
        assertTrue(!is("GameCanvas", "detailOpen"));
        assertEquals(Boolean.TRUE, Phone.get("Stage", "inputEnabled"));
        // The right soft key skips a scene.
        Phone.press(Phone.FIRE);
        assertTrue(is("GameCanvas", "detailOpen"));
        Phone.press(Phone.SOFT2);
        assertTrue(!is("GameCanvas", "detailOpen"));
    }

    @Test
    public void b_aTriggerRunsItsScriptOnce() throws Exception {
        // The seed makes the script's enemy level 1 and alone in its battle.
        Phone.set("Unit", "random", new Random(1));
        Phone.walk(Phone.LEFT, "posX", 80);
        Phone.walk(Phone.UP, "posY", 1320);
        Phone.walk(Phone.RIGHT, "posX", 300);
        // Reaching x 300 on this row sets off the trigger, and Unit.inAction is set.
        assertTrue(is("Unit", "inAction"));
        // Waits until the script has made actor -2.
        play(() -> Boolean.valueOf(Phone.call("Entity", "findById", -2) != null));
        // Actor -2 walks down to y 1490 before its next line.
        play(() -> Boolean.valueOf(is("GameCanvas", "detailOpen") && Phone.num("GameCanvas", "detailIndex") == 4));
        assertEquals(1490, Phone.num(Phone.call("Entity", "findById", -2), "posY"));
        play(() -> Boolean.valueOf(is("GameCanvas", "inBattle")));
        // Actor -2 is gone once the battle starts.
        assertNull(Phone.call("Entity", "findById", -2));
        // After the battle: the quest update, then the flag that keeps the trigger from running again.
        play(() -> Boolean.valueOf(Phone.call("Entity", "findById", 200) == null));
        assertEquals(new Integer(0), Phone.call("Unit", "getQuest", new Object[0]));
        // Bit 0 of the first flag value is set.
        assertEquals(1, Phone.at(Phone.get("Unit", "flagBits"), 0) & 1);
        assertTrue(!is("Unit", "inAction"));
        // Hero mode is 0 again and Stage follows the hero after the script.
        assertEquals(0, Phone.num(Phone.hero(), "mode"));
        assertEquals(Phone.hero(), Phone.get("Stage", "followed"));
    }

    /**
     * Walks to the trigger at x 56, y 1220 and plays until screen state 14 shows the campaign's
     * end.
     */
    static void runTheCampaignsLastScript() throws Exception {
        Phone.walk(Phone.LEFT, "posX", 80);
        Phone.walk(Phone.UP, "posY", 1220);
        Phone.walk(Phone.LEFT, "posX", 56);
        assertTrue(is("Unit", "inAction"));
        play(() -> Boolean.valueOf(Phone.num("GameCanvas", "screenState") == 14));
    }

    @Test
    public void c_theCampaignsEndLeadsToTheNextCampaign() throws Exception {
        runTheCampaignsLastScript();
        // Finishing campaign 0 moves campaignIndex to 1.
        assertEquals(1, Phone.num("GameCanvas", "campaignIndex"));
        // FIRE continues: play resumes (state 7) on level 13 with the hero at x 710, y 385.
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 7, 5000);
        assertEquals(13, Phone.num("GameCanvas", "levelIndex"));
        assertEquals(710, Phone.num(Phone.hero(), "posX"));
        assertEquals(385, Phone.num(Phone.hero(), "posY"));
    }

    @Test
    public void d_theLastCampaignsEndOffersNoContinue() throws Exception {
        // Menu keys go back to the title (state 4); two FIREs there reach play again (state 7).
        Phone.press(Phone.SOFT1);
        Phone.press(Phone.LEFT);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 4, 2000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 7, 5000);
        // Stands for having played campaigns 1 and 2: this is now the last campaign.
        Phone.set("GameCanvas", "campaignIndex", new Integer(3));
        runTheCampaignsLastScript();
        // The last campaign's end moves campaignIndex from 3 to 4.
        assertEquals(4, Phone.num("GameCanvas", "campaignIndex"));
        Phone.press(Phone.FIRE);
        // SOFT2 does not leave screen 14 here; only SOFT1 goes back to the title.
        Phone.press(Phone.SOFT2);
        assertEquals(14, Phone.num("GameCanvas", "screenState"));
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 4, 2000);
    }

    @Test
    public void e_aMemberJoinsThePartyAndLeavesIt() throws Exception {
        // The seed makes the script's battle one the party wins.
        Phone.set("Unit", "random", new Random(1));
        // The title screen left by d would take no walking, so a new game starts first.
        if (Phone.num("GameCanvas", "screenState") == 4) {
            Phone.newGame();
        }
        Phone.walk(Phone.RIGHT, "posX", 110);
        Phone.walk(Phone.UP, "posY", 1462);
        Phone.walk(Phone.LEFT, "posX", 80);
        Phone.walk(Phone.UP, "posY", 320);
        Phone.walk(Phone.RIGHT, "posX", 340);
        assertTrue(is("Unit", "inAction"));
        // The view pans to the scene before its first line.
        play(() -> Boolean.valueOf(is("GameCanvas", "detailOpen")));
        // 88 is half of a 176-wide screen, so viewX 302 puts x 390 in the middle of the view.
        assertEquals(390 - 88, Phone.num("Stage", "viewX"));
        // Side 0 grows to two units; the new one, units[0][1], is of type 1.
        play(() -> Boolean.valueOf(Phone.at(Phone.get("Unit", "unitCounts"), 0) == 2));
        assertEquals(1, Phone.num(((Object[][]) Phone.get("Unit", "units"))[0][1], "type"));
        // After entity 201 is removed the member is still in the party.
        play(() -> Boolean.valueOf(Phone.call("Entity", "findById", 201) == null));
        assertEquals(2, Phone.at(Phone.get("Unit", "unitCounts"), 0));
        // Walking to x 600, y 300 runs a second script; once entity 206 is removed, side 0 is back
        // to one unit.
        Phone.walk(Phone.DOWN, "posY", 300);
        Phone.walk(Phone.RIGHT, "posX", 600);
        play(() -> Boolean.valueOf(Phone.call("Entity", "findById", 206) == null));
        assertEquals(1, Phone.at(Phone.get("Unit", "unitCounts"), 0));
        // The hero ends at y 310, not at the 300 walked to.
        assertEquals(310, Phone.num(Phone.hero(), "posY"));
    }
}
