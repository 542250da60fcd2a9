import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void defeatShowsGameOverAndContinueLoadsTheLastSave() throws Exception {
        Phone.start();
        Phone.toTitle();
        // The seed makes the level's enemy level 3, with a second one in its battle.
        Phone.set("Unit", "random", new Random(19));
        Phone.newGame();
        Phone.meetTheEnemy();
        long end = System.currentTimeMillis() + 90000;
        // The loop runs while the map screen (7) is up, at most 90 seconds. The hero only defends,
        // so the enemies win.
        while (Phone.num("GameCanvas", "screenState") == 7 && System.currentTimeMillis() < end) {
            if (((Boolean) Phone.get("GameCanvas", "dialogOpen")).booleanValue()) {
                // Defend (the fourth line), and let the enemies hit.
                Phone.press(Phone.UP);
                Phone.press(Phone.UP);
                Phone.press(Phone.FIRE);
            } else if (Phone.num("GameCanvas", "battleState") == 0) {
                // At battleState 0 the box is not open yet; FIRE opens it.
                Phone.press(Phone.FIRE);
            }
            Phone.frames(1);
        }
        // Screen 12 follows the defeat; SOFT1 on it continues from the save.
        assertEquals(12, Phone.num("GameCanvas", "screenState"));
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 7, 5000);
        Object hero = Phone.get("Unit", "hero");
        // The game saved at the campaign's start point.
        assertEquals(0, Phone.num("GameCanvas", "levelIndex"));
        assertEquals(75, Phone.num(hero, "posX"));
        assertEquals(1560, Phone.num(hero, "posY"));
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "inBattle"));
    }
}
