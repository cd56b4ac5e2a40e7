import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InventoryTest {
    /**
     * actionIds holds three ints per bag slot, item id first: slot 2 is element 6.
     */
    static int selected(String slotField) { return ((int[]) EmulatorHarness.field("actionIds"))[EmulatorHarness.num(slotField) * 3]; }

    /** Steps the open bag's slotField right until it holds the item. */
    static void choose(EmulatorHarness h, String slotField, int item) {
        // At most 8 steps right; the assertion fails if the item never comes up.
        for (int i = 0; i < 8 && selected(slotField) != item; i++) h.keys("right w250");
        assertEquals(item, selected(slotField));
    }

    /** Opens the bag in combine mode, picks the first item, then the second, and confirms. */
    static void combine(EmulatorHarness h, int first, int second) {
        h.openBag();
        // markerStyle 2 is combine mode. DOWN switches to it only when it is not already set.
        if (EmulatorHarness.num("markerStyle") != 2) h.keys("down w200");
        choose(h, "currentCell", first);
        // The first OK fixes the first item; pendingSlot then picks the second.
        h.keys("fire w300");
        choose(h, "pendingSlot", second);
        h.keys("fire");
    }

    /** The bag: browsing past the Notebook, its task list through Use on (closed to play, and after the game menu's Resume), using the wick on the Guide, a failed combine, combining oil and wick into the lamp. */
    @Test
    public void bagBrowsesUsesAndCombinesItems() throws Exception {
        EmulatorHarness h = EmulatorHarness.start("GameMidlet");
        try {
            h.newGame();
            h.talkToGuide();
            h.pickUpWick();
            // Closes the message box left open by pickUpWick.
            h.fireUntil(() -> EmulatorHarness.num("menuState") == 1, 6);
            h.openBagAtGuide();
            assertEquals("bag", 11, EmulatorHarness.num("menuState"));
            int cell = EmulatorHarness.num("currentCell");
            h.keys("right w300");
            assertNotEquals("browse", cell, EmulatorHarness.num("currentCell"));
            cell = EmulatorHarness.num("currentCell");
            h.keys("left w300");
            assertNotEquals("browse back", cell, EmulatorHarness.num("currentCell"));
            // The cursor passes over the Notebook; only Use on it may open its list.
            for (int i = 0; i < 5; i++) h.keys("right w250");
            assertEquals("passing the Notebook opens nothing", 11, EmulatorHarness.num("menuState"));
            choose(h, "currentCell", 4);
            h.keys("fire w300");
            assertEquals("Use on the Notebook opens the task list", 12, EmulatorHarness.num("menuState"));
            h.keys("fire w300");
            assertEquals("task list closed to play", 1, EmulatorHarness.num("menuState"));
            h.openBag();
            choose(h, "currentCell", 4);
            // OK opens the task list, then BACK opens the game menu over it.
            h.keys("fire w300 rs");
            assertTrue("game menu over the list", h.waitState(7, 13, 2000));
            GameMenuTest.pick(h, 42);
            assertTrue("the list again", h.waitState(12, -1, 2000));
            h.keys("fire");
            assertTrue("play after Resume and close", h.waitState(1, -1, 2000));
            h.openBag();
            choose(h, "currentCell", 3);
            h.keys("fire");
            assertTrue("wick used on the Guide", h.fireUntil(() -> StoryTest.playing(2), 25));
            // This pair does not combine: the hero speaks and the step stays 2.
            combine(h, 8, 1);
            assertTrue("the hero speaks after a failed combine", h.waitState(16, -1, 2000));
            assertTrue(h.fireUntil(() -> EmulatorHarness.num("menuState") == 1, 6));
            assertEquals(2, EmulatorHarness.num("stepIndex"));
            // Items 1 and 3 combine into item 7 and advance to step 3.
            combine(h, 1, 3);
            assertTrue("lamp made", h.fireUntil(() -> EmulatorHarness.num("stepIndex") == 3, 15));
            assertTrue(PickupTest.inBag(7));
        } finally {
            h.close();
        }
    }
}
