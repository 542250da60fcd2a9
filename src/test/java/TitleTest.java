/*
 * Takes the title screens of the game's MIDlet in name order on one start: the splash and the
 * sound question, the menu cursor moved by keys and taps, the sound switch, the texts behind two
 * entries, Continue with no save, and Exit. All tests share one running MIDlet, so each relies on
 * the cursor and screen the test before left. Screen state 4 is the title menu, which the screens
 * for 9, 10, 13 and 14 reached from it return to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    // The default device's screen is 176 x 220.
    static final int WIDTH = 176, HEIGHT = 220;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_theSplashHandsOverToTheLogoAndTheSoundQuestion() throws Exception {
        // Behind the splash: the resources are loaded and the logo has played.
        assertTrue(((Object[]) Phone.get("GameCanvas", "texts")).length > 493);
        assertEquals(null, Phone.get("GameCanvas", "mainEntity"));
        // A tap on the left soft key's corner turns the sound on.
        Phone.tap(5, HEIGHT - 5);
        // Waits for the title menu, state 4.
        Phone.waitFor("GameCanvas", "screenState", 4, 2000);
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "soundOn"));
        // The chosen sound is 0 once sound is on.
        assertEquals(0, Phone.num("GameCanvas", "currentSound"));
    }

    @Test
    public void b_theCursorMovesWithKeysAndTaps() throws Exception {
        Phone.press(Phone.RIGHT);
        // The cursor starts at 0; two LEFTs from 1 wrap past 0 to 5, so there are six entries, 0
        // to 5.
        assertEquals(1, Phone.num("GameCanvas", "menuCursor"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.num("GameCanvas", "menuCursor"));
        // A tap right of the centre steps forward, here wrapping 5 to 0; left of it steps back.
        Phone.tap(WIDTH / 2 + 50, HEIGHT - 10);
        assertEquals(0, Phone.num("GameCanvas", "menuCursor"));
        Phone.tap(WIDTH / 2 - 50, HEIGHT - 10);
        assertEquals(5, Phone.num("GameCanvas", "menuCursor"));
        // Puts the cursor back at 0 for the next test.
        Phone.tap(WIDTH / 2 + 50, HEIGHT - 10);
    }

    @Test
    public void c_soundTurnsOffAndOn() throws Exception {
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Entry 2 is the sound switch; FIRE turns sound off.
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "soundOn"));
        // A tap between the arrows confirms.
        Phone.tap(WIDTH / 2, HEIGHT - 10);
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "soundOn"));
    }

    @Test
    public void d_helpAndAboutShowTheirTextsAndReturn() throws Exception {
        Phone.press(Phone.RIGHT);
        // Entry 3 opens screen 9, whose first row must hold text.
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 9, 2000);
        assertTrue(((Object[]) Phone.get(Phone.get("GameCanvas", "menu"), "rows"))[0].toString().length() > 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 4, 2000);
        // Coming back keeps the cursor on the entry that was opened.
        assertEquals(3, Phone.num("GameCanvas", "menuCursor"));
        Phone.press(Phone.RIGHT);
        // Entry 4 opens screen 10, which SOFT1 leaves.
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 10, 2000);
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 4, 2000);
        assertEquals(4, Phone.num("GameCanvas", "menuCursor"));
    }

    @Test
    public void e_continueWithNoSaveStartsANewGame() throws Exception {
        // Three RIGHTs from 4 go 5, 0, 1, onto the Continue entry.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // With no save it goes to screen 14 for campaign 0, as a new game would.
        Phone.waitFor("GameCanvas", "screenState", 14, 2000);
        assertEquals(0, Phone.num("GameCanvas", "campaignIndex"));
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 4, 2000);
    }

    @Test
    public void f_exitAsksAndEndsTheMidlet() throws Exception {
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // Screen 13 asks first; SOFT2 answers no and returns to the title.
        Phone.waitFor("GameCanvas", "screenState", 13, 2000);
        Phone.press(Phone.SOFT2);
        Phone.waitFor("GameCanvas", "screenState", 4, 2000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 13, 2000);
        // SOFT1 answers yes; three frames later InputState stops running and CMidlet is no longer
        // the current MIDlet.
        Phone.press(Phone.SOFT1);
        Phone.frames(3);
        assertFalse(((Boolean) Phone.get("InputState", "running")).booleanValue());
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet"));
    }
}
