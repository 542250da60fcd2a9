import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
    @Test
    public void startsThroughTheSplashAndRunsTheTitleMenu() throws Exception {
        Phone.start();
        // Behind the splash: the resources are loaded and the logo has played.
        assertTrue(((Object[]) Phone.get("GameCanvas", "texts")).length > 493);
        assertTrue(Phone.num("GameCanvas", "screenTick") > 1);
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 4, 2000);
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "soundOn"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("GameCanvas", "menuCursor"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.num("GameCanvas", "menuCursor"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 13, 2000);
        Phone.press(Phone.SOFT1);
        Phone.frames(3);
        assertFalse(((Boolean) Phone.get("InputState", "running")).booleanValue());
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet"));
    }
}
