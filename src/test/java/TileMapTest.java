/*
 * Loads a three-by-two map of 16-pixel tiles and checks its size, its unit tiles on layers 0 and 1
 * addressed row first, and collision on layer 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TileMapTest {
    /** small.m10: 3 columns, 2 rows; an ally at row 1 column 2, a hostile at row 0 column 0, a wall at row 0 column 1. */
    private static TileMap small() {
        TileMap map = new TileMap((byte) 0);
        map.load("/small.m10", 6, 3, 0);
        return map;
    }

    @Test
    public void findsUnitTilesByRowAndColumn() {
        TileMap map = small();
        assertEquals(3, map.getCols(0));
        assertEquals(2, map.getRows(0));
        assertEquals(48, map.getWidth(0));
        assertEquals(32, map.getHeight(0));
        assertTrue(map.hasTile(1, 2, 0));
        assertFalse(map.hasTile(2, 1, 0));
        assertTrue(map.hasTile(0, 0, 1));
        assertFalse(map.hasTile(0, 0, 0));
    }

    @Test
    public void blocksOnLayerTwoAndOffTheMap() {
        TileMap map = small();
        // The wall at row 0, column 1 covers pixels 16 to 31 across and 0 to 15 down; points off
        // the map, such as x -1 or y 32 past the second row, count as blocked too.
        assertTrue(map.isBlocked(16, 0, 2));
        assertTrue(map.isBlocked(31, 15, 2));
        assertFalse(map.isBlocked(15, 15, 2));
        assertFalse(map.isBlocked(40, 20, 2));
        assertTrue(map.isBlocked(-1, 5, 2));
        assertTrue(map.isBlocked(20, 32, 2));
    }
}
