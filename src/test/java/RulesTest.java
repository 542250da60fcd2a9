/*
 * Checks how the game's units compute battle damage, battle rewards and level-ups by calling its
 * classes by class and member name through Phone. Before any test, the game is started once and
 * Unit's random is replaced with a Random whose nextInt() returns 0, so rolls that go through
 * nextInt() are fixed. Each test spawns fresh units with spawn() and reads their stats by index,
 * so it does not depend on units left by another test.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's rules, on units that the game makes, with every random roll at 0. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.set("Unit", "random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
    }

    /**
     * Spawns a unit of the given type through Entity.spawn, passing the type, then -1 and two
     * zeros.
     */
    static Object spawn(int type) throws Exception {
        Integer zero = new Integer(0);
        return Phone.call("Entity", "spawn", new Object[] {new Integer(type), new Integer(-1), zero, zero});
    }

    /**
     * Returns Unit.computeDamage(attacker, target) unboxed; the tests expect it negative, a change
     * to hit points.
     */
    static int damage(Object attacker, Object target) throws Exception {
        return ((Integer) Phone.call("Unit", "computeDamage", new Object[] {attacker, target})).intValue();
    }

    @Test
    public void damageIsHalvedForMapEnemiesAndDefendersAndTakesTheAttackersBonus() throws Exception {
        Object hero = spawn(0);
        Object enemy = spawn(14);
        // Level times attack over the target's level, plus attack squared over its defence, less
        // half of a quarter (the roll is 0).
        int base = Phone.stat(hero, 0) * Phone.stat(hero, 18) / Phone.stat(enemy, 0) + Phone.stat(hero, 18) * Phone.stat(hero, 18) / Phone.stat(enemy, 23);
        // An eighth of base is taken off and the result negated: a base of 40 gives 40 - 5 = 35,
        // expected as -35.
        assertEquals(-(base - (base >> 3)), damage(hero, enemy));
        // With the enemy as attacker the raw sum is halved before the eighth comes off.
        int back = (Phone.stat(enemy, 0) * Phone.stat(enemy, 18) / Phone.stat(hero, 0) + Phone.stat(enemy, 18) * Phone.stat(enemy, 18) / Phone.stat(hero, 23)) >> 1;
        assertEquals(-(back - (back >> 3)), damage(enemy, hero));
        Phone.set(enemy, "defending", Boolean.TRUE);
        // Shift binds looser than minus, so this is (base - base/8) halved; a defending target
        // takes half.
        assertEquals(-(base - (base >> 3) >> 1), damage(hero, enemy));
        // The attacker's hpDelta of -20 is added on top of the defended result.
        Phone.set(hero, "hpDelta", new Integer(-20));
        assertEquals(-(base - (base >> 3) >> 1) - 20, damage(hero, enemy));
    }

    @Test
    public void rewardsAddUpTheEnemiesAndAGivenDropTwiceCountsTwo() throws Exception {
        // Empties side 1 so that only the two enemies spawned next count toward the rewards.
        Phone.call("Unit", "clearSide", 1);
        for (int i = 0; i < 2; i++) {
            Phone.call(spawn(14), "joinSide", new Object[] {new Integer(1)});
        }
        Phone.call("Unit", "computeRewards", new Object[0]);
        int[] rewards = (int[]) Phone.get("Unit", "armyCounts");
        // Army row 0 at level 1: 1 experience and 6 gold each; a roll of 0 drops item 14.
        assertEquals(2, rewards[0]);
        assertEquals(12, rewards[1]);
        // Both enemies drop the same item, so there is one drop entry: item 14 in rewards[2] and a
        // count of 2 in rewards[3].
        assertEquals(1, Phone.num("Unit", "armyCount"));
        assertEquals(14, rewards[2]);
        assertEquals(2, rewards[3]);
    }

    @Test
    public void experienceRaisesOneLevelACallRefillsAndNamesTheSkillOfTheLevel() throws Exception {
        Object hero = spawn(0);
        Object level = new Integer(2);
        // 12 experience raises level 1 to 2, which is returned, and stat 1 keeps the remaining 2,
        // so the first level costs 10.
        assertEquals(level, Phone.call(hero, "addExp", new Object[] {new Integer(12)}));
        assertEquals(2, Phone.stat(hero, 1));
        // Max men: 80 + 2 * 160 / 8, and the current count is refilled to it.
        assertEquals(120, Phone.stat(hero, 9));
        assertEquals(120, Phone.stat(hero, 8));
        // 2 + 5 = 7 is short of the next level, so 0 comes back.
        assertEquals(new Integer(0), Phone.call(hero, "addExp", new Object[] {new Integer(5)}));
        // Even 500 raises only one level: 7 + 500 = 507 less a cost of 28 leaves the 479 checked
        // next.
        assertEquals(new Integer(3), Phone.call(hero, "addExp", new Object[] {new Integer(500)}));
        assertEquals(479, Phone.stat(hero, 1));
        // Level 2 has no skill, so -1 comes back; level 5 names skill 21.
        assertEquals(new Integer(-1), Phone.call(hero, "skillForLevel", new Object[] {level}));
        assertEquals(new Integer(21), Phone.call(hero, "skillForLevel", new Object[] {new Integer(5)}));
        ((short[]) Phone.get(hero, "stats"))[0] = 30;
        // With stat 0, the level, forced to 30, addExp returns -1 instead of a level.
        assertEquals(new Integer(-1), Phone.call(hero, "addExp", new Object[] {new Integer(5)}));
    }
}
