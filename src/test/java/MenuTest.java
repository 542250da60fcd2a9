/*
 * Runs on one new game in name order: the game menu with its equipment, items, quest and system
 * pages, then the shop, then saving and continuing. Gold and item 14's count carry over from b
 * into c, and c's purchase after the save is what the restore must undo.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toTitle();
        Phone.newGame();
    }

    static int owned(int item) throws Exception {
        // The bag count of an item, read from Unit.inventory by item number.
        return Phone.at(Phone.get("Unit", "inventory"), item);
    }

    @Test
    public void a_theGameMenuUnequipsEquipsAndShowsItsPages() throws Exception {
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 8, 2000);
        assertEquals(0, Phone.num("GameCanvas", "menuPage"));
        int attack = Phone.stat(Phone.hero(), 18);
        // The weapon (item 1, +2 attack) comes off into the bag...
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Stat 2 holds item number 1 while the weapon is worn and 0 once it is off.
        assertEquals(0, Phone.stat(Phone.hero(), 2));
        assertEquals(1, owned(1));
        assertEquals(attack - 2, Phone.stat(Phone.hero(), 18));
        // ... and goes back on from the items page.
        Phone.press(Phone.RIGHT);
        // Each RIGHT moves one page on: 1 for items, then the quest page, then 3 for the system
        // page.
        assertEquals(1, Phone.num("GameCanvas", "menuPage"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.stat(Phone.hero(), 2));
        assertEquals(0, owned(1));
        assertEquals(attack, Phone.stat(Phone.hero(), 18));
        Phone.press(Phone.RIGHT);
        // No quest yet at the start of a new game.
        assertEquals("暂无任务", ((Object[]) Phone.get(Phone.get("GameCanvas", "menu"), "rows"))[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(3, Phone.num("GameCanvas", "menuPage"));
        // System page: sound off, then help and back.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "soundOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Help is screenState 9; FIRE returns to the menu (8) still on page 3, as checked below.
        Phone.waitFor("GameCanvas", "screenState", 9, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 8, 2000);
        assertEquals(3, Phone.num("GameCanvas", "menuPage"));
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 7, 2000);
    }

    @Test
    public void b_theShopBuysAndSellsAtHalfPrice() throws Exception {
        // The three walks bring the hero to the shopkeeper, entity type 9, which Unit.target must
        // hold before FIRE opens the shop (screenState 16).
        Phone.walk(Phone.RIGHT, "posX", 110);
        Phone.walk(Phone.UP, "posY", 1450);
        Phone.walk(Phone.LEFT, "posX", 60);
        assertEquals(9, Phone.num(Phone.get("Unit", "target"), "type"));
        int gold = Phone.num("Unit", "gold");
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 16, 2000);
        // Item 14 costs 50.
        Phone.press(Phone.FIRE);
        // The first FIRE picks the item and the second confirms; 5 owned means 4 before the buy.
        Phone.press(Phone.FIRE);
        assertEquals(gold - 50, Phone.num("Unit", "gold"));
        assertEquals(5, owned(14));
        // Not enough gold for item 15 (150): no offer.
        Phone.press(Phone.DOWN);
        // With too little gold, FIRE opens no dialog, so nothing is asked or bought.
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "dialogOpen"));
        Phone.press(Phone.RIGHT);
        // Page 5 is the sell list; selling item 14 returns half of its 50, so gold ends 25 under
        // the start.
        assertEquals(5, Phone.num("GameCanvas", "menuPage"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(gold - 25, Phone.num("Unit", "gold"));
        assertEquals(4, owned(14));
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 7, 2000);
    }

    @Test
    public void c_saveAndContinueRestoreTheGame() throws Exception {
        Phone.press(Phone.SOFT1);
        // From the menu, LEFT and FIRE reach the save, and the FIRE on its dialog confirms it.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "dialogOpen", Boolean.TRUE, 2000);
        Phone.press(Phone.FIRE);
        int gold = Phone.num("Unit", "gold");
        int x = Phone.num(Phone.hero(), "posX");
        int y = Phone.num(Phone.hero(), "posY");
        // Buy and walk after the save, then go back to the title and continue.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT1);
        assertEquals(gold - 50, Phone.num("Unit", "gold"));
        Phone.walk(Phone.RIGHT, "posX", x + 30);
        Phone.press(Phone.SOFT1);
        Phone.press(Phone.LEFT);
        // Four DOWNs reach the line leading to screenState 18, from which SOFT1 returns to the
        // title.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 18, 2000);
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 4, 2000);
        // RIGHT then FIRE on the title continues from the save instead of starting a new game.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 7, 5000);
        assertEquals(0, Phone.num("GameCanvas", "levelIndex"));
        assertEquals(x, Phone.num(Phone.hero(), "posX"));
        assertEquals(y, Phone.num(Phone.hero(), "posY"));
        assertEquals(gold, Phone.num("Unit", "gold"));
        // 4 is the count at the time of the save, after b's purchase and sale; the later purchase
        // is gone.
        assertEquals(4, owned(14));
        assertEquals(1, Phone.stat(Phone.hero(), 2));
    }
}
