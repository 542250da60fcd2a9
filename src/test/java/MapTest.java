/*
 * Walks one session from the title through level 0 in name order, each test starting where the
 * last one left the hero. It covers the campaign intro, the party's start spot, movement by keys
 * and pointer against walls, a pickup with the near-unit marker, and both kinds of portal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toTitle();
    }

    @Test
    public void a_newGameShowsTheCampaignIntro() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 14, 2000);
        assertEquals(0, Phone.num("GameCanvas", "campaignIndex"));
        // After 15 frames the intro text has scrolled, so the menu's scrollY is above 0.
        Phone.frames(15);
        assertTrue(Phone.num(Phone.get("GameCanvas", "menu"), "scrollY") > 0);
        // SOFT1 leaves the intro for the title (state 4) and FIRE opens the intro again, so b
        // starts on it.
        Phone.press(Phone.SOFT1);
        Phone.waitFor("GameCanvas", "screenState", 4, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 14, 2000);
    }

    @Test
    public void b_loadingPlacesThePartyOnTheMap() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("GameCanvas", "screenState", 7, 5000);
        assertEquals(0, Phone.num("GameCanvas", "levelIndex"));
        assertEquals(75, Phone.num(Phone.hero(), "posX"));
        assertEquals(1560, Phone.num(Phone.hero(), "posY"));
        // Side 0 holds the party; a count of 1 means the hero alone.
        assertEquals(1, Phone.at(Phone.get("Unit", "unitCounts"), 0));
    }

    @Test
    public void c_heroWalksWithKeysAndPointerAndWallsBlock() throws Exception {
        Phone.hold(Phone.RIGHT, 50);
        // The wall at x 160 stops the hero's box.
        assertEquals(151, Phone.num(Phone.hero(), "posX"));
        // Stage.scrollTo centres the view at x minus half the view width, so 88 is that half and
        // the view is not held at the level's left edge.
        assertEquals(151 - 88, Phone.num("Stage", "viewX"));
        Phone.hold(Phone.LEFT, 15);
        int x = Phone.num(Phone.hero(), "posX");
        assertTrue(x < 151);
        // Pointer coordinates are on screen, so the view offset is taken off the hero's map
        // position.
        int screenX = x - Phone.num("Stage", "viewX");
        int screenY = Phone.num(Phone.hero(), "posY") - Phone.num("Stage", "viewY");
        // A held pointer to the right walks the hero towards it.
        Phone.pointer(screenX + 60, screenY, 8);
        assertTrue(Phone.num(Phone.hero(), "posX") > x);
    }

    @Test
    public void d_pickupGivesItsItemOnceAndTheMarkerShowsNearUnits() throws Exception {
        // x 76 and 40 frames up bring the hero beside the pickup, so Unit.target holds it.
        Phone.walk(Phone.LEFT, "posX", 76);
        Phone.hold(Phone.UP, 40);
        Object pickup = Phone.get("Unit", "target");
        assertEquals(42, Phone.num(pickup, "type"));
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "dialogOpen"));
        assertEquals(1, Phone.at(Phone.get("Unit", "inventory"), 1));
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        // Taken once: the entity with id 100 is gone and flag 16 reads 1, so the item cannot be
        // picked up again.
        assertNull(Phone.call("Entity", "findById", 100));
        assertEquals(1, Phone.at(Phone.get("Unit", "flagBits"), 16));
        Phone.walk(Phone.UP, "posY", 1450);
        Object marker = Phone.get("Unit", "targetMarker");
        Object near = Phone.get("Unit", "target");
        assertEquals(Boolean.TRUE, Phone.get(marker, "visible"));
        assertEquals(Phone.num(near, "posX"), Phone.num(marker, "posX"));
    }

    @Test
    public void e_portalsWarpInTheLevelAndToAnother() throws Exception {
        Phone.walk(Phone.DOWN, "posY", 1560);
        // Presses stop as soon as the warp puts posX past 300, with 40 presses as the limit; each
        // press lasts four frames.
        for (int i = 0; i < 40 && Phone.num(Phone.hero(), "posX") < 300; i++) {
            Phone.press(Phone.LEFT);
        }
        // Warped to the paired portal at x 560.
        assertTrue(Phone.num(Phone.hero(), "posX") > 540 && Phone.num(Phone.hero(), "posX") <= 560);
        Phone.hold(Phone.RIGHT, 40);
        Phone.waitFor("GameCanvas", "screenState", 7, 5000);
        Phone.waitFor("GameCanvas", "levelIndex", 13, 5000);
        assertEquals(600, Phone.num(Phone.hero(), "posX"));
        assertEquals(385, Phone.num(Phone.hero(), "posY"));
    }
}
