/*
 * Plays one seeded battle through Phone, driving the game with key presses and checking its state
 * by reflection. The tests run in name order, not source order, and share the battle begun in
 * start, so c's item use comes before e's skill. Each test starts on the hero's turn that the
 * previous test's endOfRound left behind. choose, chooseFromList and endOfRound hold the menu key
 * sequences and the turn waits that the tests repeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toTitle();
        // The seed makes the level's enemy level 1, with a second one of level 1 in its battle.
        Phone.set("Unit", "random", new Random(59));
        Phone.newGame();
    }

    @Test
    public void a_anEnemyChasesTheHeroIntoABattle() throws Exception {
        Phone.meetTheEnemy();
        Phone.waitFor("GameCanvas", "transitionPos", -1, 5000);
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "inBattle"));
        // Side 1 of Unit.units holds the enemies; the seed makes it two.
        assertEquals(2, Phone.at(Phone.get("Unit", "unitCounts"), 1));
    }

    static Object unit(int side, int index) throws Exception {
        return ((Object[][]) Phone.get("Unit", "units"))[side][index];
    }

    // Picks option row (0 attack, 1 skill, 2 item, 3 defend) in the hero's box.
    static void choose(int row) throws Exception {
        // Waiting for state 0 first keeps the presses from starting before the hero's turn has
        // come.
        Phone.waitFor("GameCanvas", "battleState", 0, 10000);
        Phone.press(Phone.FIRE);
        // row DOWN presses move the cursor from the first row to the wanted one, so choose(3)
        // presses DOWN three times.
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    // Picks the first line of the skill (row 1, page 6) or item (row 2, page 7) list, up to the
    // choice of its target.
    static void chooseFromList(int row, int page) throws Exception {
        choose(row);
        // The list opens as screenState 17; the page check tells the skill list (6) from the item
        // list (7) before its first line is taken.
        Phone.waitFor("GameCanvas", "screenState", 17, 2000);
        assertEquals(page, Phone.num("GameCanvas", "menuPage"));
        Phone.press(Phone.FIRE);
        // Callers read GameCanvas.partnerHero after this to learn the target the cursor rests on,
        // then confirm it with FIRE.
        Phone.waitFor("GameCanvas", "battleState", 2, 2000);
    }

    // Waits for the enemies' turn to end and the hero's to come back, or for the victory.
    static void endOfRound() throws Exception {
        // The pause lets battleState leave 0 first; polled at once, the loop would end on the very
        // state the hero's command just left.
        Phone.frames(5);
        long end = System.currentTimeMillis() + 20000;
        // % 7 == 0 accepts 0, the hero's next turn, and 7, the victory; the 20 s limit ends the
        // wait without failing and leaves the asserts to catch a stuck battle.
        while (Phone.num("GameCanvas", "battleState") % 7 != 0 && System.currentTimeMillis() < end) {
            Phone.frames(1);
        }
    }

    @Test
    public void b_theHeroAttacksAnEnemyAndTheEnemiesHitBack() throws Exception {
        Object enemy = unit(1, 0);
        int hp = Phone.stat(enemy, 8);
        int heroHp = Phone.stat(Phone.hero(), 8);
        choose(0);
        Phone.waitFor("GameCanvas", "battleState", 2, 2000);
        Phone.press(Phone.FIRE);
        endOfRound();
        // Both stat 8 values must drop within the one round: the hero's attack landed and the
        // enemies' turn hit back.
        assertTrue(Phone.stat(enemy, 8) < hp);
        assertTrue(Phone.stat(Phone.hero(), 8) < heroHp);
    }

    @Test
    public void e_aSkillCostsManaAndHitsAnEnemy() throws Exception {
        int mp = Phone.stat(Phone.hero(), 13);
        chooseFromList(1, 6);
        // Read after chooseFromList, so the enemy checked is the one the skill is aimed at.
        Object enemy = Phone.get("GameCanvas", "partnerHero");
        int hp = Phone.stat(enemy, 8);
        Phone.press(Phone.FIRE);
        endOfRound();
        // Skill 20 costs 10 and adds 20 to the blow.
        assertEquals(mp - 10, Phone.stat(Phone.hero(), 13));
        // Strictly below hp - 20 means the blow did more than the skill's bonus alone.
        assertTrue(Phone.stat(enemy, 8) < hp - 20);
    }

    @Test
    public void c_anItemHealsTheHero() throws Exception {
        int hp = Phone.stat(Phone.hero(), 8);
        chooseFromList(2, 7);
        // The item's target starts on the hero, so FIRE at once uses it on the hero.
        assertEquals(Phone.hero(), Phone.get("GameCanvas", "partnerHero"));
        Phone.press(Phone.FIRE);
        // Healing is checked after three frames, before endOfRound lets the enemies strike again.
        Phone.frames(3);
        // Item 14 gives 100 back, up to the most the hero has.
        assertEquals(Math.min(hp + 100, Phone.stat(Phone.hero(), 9)), Phone.stat(Phone.hero(), 8));
        // 3 is one fewer than the 4 a new game holds, as MenuTest's count of 5 after buying one
        // shows.
        assertEquals(3, Phone.at(Phone.get("Unit", "inventory"), 14));
        endOfRound();
    }

    @Test
    public void d_defendingLastsUntilTheNextTurn() throws Exception {
        choose(3);
        assertEquals(Boolean.TRUE, Phone.get(Phone.hero(), "defending"));
        endOfRound();
        assertEquals(Boolean.FALSE, Phone.get(Phone.hero(), "defending"));
    }

    @Test
    public void f_victoryGivesExperienceGoldAndEachDropAndReturnsToTheMap() throws Exception {
        // Heals when stat 8 is below 50 so the hero outlasts the fight, otherwise attacks, one
        // round a pass, until battleState 7, the victory.
        while (Phone.num("GameCanvas", "battleState") != 7) {
            if (Phone.stat(Phone.hero(), 8) < 50) {
                chooseFromList(2, 7);
            } else {
                choose(0);
                Phone.waitFor("GameCanvas", "battleState", 2, 5000);
            }
            Phone.press(Phone.FIRE);
            endOfRound();
        }
        // Taken while the victory is still on screen, before inBattle turns false, so gold and
        // stock give the baseline that the rewards add to.
        int gold = Phone.num("Unit", "gold");
        int[] owned = {Phone.at(Phone.get("Unit", "inventory"), 14), Phone.at(Phone.get("Unit", "inventory"), 16)};
        int[] rewards = (int[]) Phone.get("Unit", "armyCounts");
        Phone.waitFor("GameCanvas", "inBattle", Boolean.FALSE, 30000);
        // Experience 1 and gold 6 a level from army row 0 for each enemy, and two drops (14, 16).
        assertEquals(2, rewards[0]);
        // 12 is 6 gold a level, times level 1, times the 2 enemies.
        assertEquals(gold + 12, Phone.num("Unit", "gold"));
        assertEquals(2, Phone.stat(Phone.hero(), 1));
        assertEquals(2, Phone.num("Unit", "armyCount"));
        assertEquals(owned[0] + 1, Phone.at(Phone.get("Unit", "inventory"), 14));
        assertEquals(owned[1] + 1, Phone.at(Phone.get("Unit", "inventory"), 16));
        // Back where the battle began, refilled.
        assertEquals(Phone.num("Unit", "savedHeroX"), Phone.num(Phone.hero(), "posX"));
        assertEquals(Phone.num("Unit", "savedHeroY"), Phone.num(Phone.hero(), "posY"));
        // meetTheEnemy stopped at posY 1490, so a value above 1400 puts the hero back in that part
        // of level 0.
        assertTrue(Phone.num(Phone.hero(), "posY") > 1400);
        assertEquals(Phone.stat(Phone.hero(), 9), Phone.stat(Phone.hero(), 8));
        assertEquals(0, Phone.at(Phone.get("Unit", "unitCounts"), 1));
    }
}
