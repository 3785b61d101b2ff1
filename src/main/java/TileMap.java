/*
 * The level map: layers of 16-pixel tiles of one size. Layer 0 holds the allies' tiles and 1 the
 * hostiles' (GameCanvas places a unit on each occupied tile), both drawn under the units; layer 2
 * blocks walking and is drawn over them.
 *
 * The .m10 format: one unsigned byte of columns, one of rows, then per layer rows * columns
 * bytes in row order, each a tile number, 0 for an empty tile. Tile art is the sheet
 * /tile<sheet>.png, cells of 16x16 in rows of a given count; tile n is cell n. Layer 0 is the
 * floor: its empty tiles show the ground cell.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private final byte sheet;
    private Image tiles;
    private int sheetCols;
    private int groundTile;
    private int cols;
    private int rows;
    private byte[][] layers;

    /**
     * Draws its tiles from /tile<sheet>.png.
     */
    public TileMap(byte sheet) {
        this.sheet = sheet;
    }

    /**
     * Reads a map of layerCount layers. sheetCols is the sheet's cells per row and groundTile the
     * cell shown on empty floor tiles. A missing file leaves the map empty.
     */
    public void load(String path, int sheetCols, int layerCount, int groundTile) {
        this.sheetCols = sheetCols;
        this.groundTile = groundTile;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            cols = in.readUnsignedByte();
            rows = in.readUnsignedByte();
            layers = new byte[layerCount][cols * rows];
            for (int l = 0; l < layerCount; l++) in.readFully(layers[l]);
            in.close();
            tiles = Image.createImage("/tile" + sheet + ".png");
        } catch (Exception e) {
        }
    }

    public int getCols(int layer) {
        return cols;
    }

    public int getRows(int layer) {
        return rows;
    }

    public int getWidth(int layer) {
        return cols << 4;
    }

    public int getHeight(int layer) {
        return rows << 4;
    }

    private int tileAt(int row, int col, int layer) {
        if (row < 0 || col < 0 || row >= rows || col >= cols) return -1;
        return layers[layer][row * cols + col] & 0xFF;
    }

    public boolean hasTile(int row, int col, int layer) {
        return tileAt(row, col, layer) > 0;
    }

    /**
     * True when world pixel (x, y) lies on an occupied tile of the layer or off the map.
     */
    public boolean isBlocked(int x, int y, int layer) {
        return tileAt(y >> 4, x >> 4, layer) != 0;
    }

    /**
     * Draws the tiles of one layer that the w x h window over world point (ox, oy) shows, with
     * that point at screen point (dx, dy). With clip, drawing stays inside the window; layer 0
     * first fills it black, so the area off the map shows black.
     */
    public void drawLayer(Graphics g, int layer, boolean clip, int dx, int dy, int ox, int oy, int w, int h) {
        if (clip) g.setClip(dx, dy, w, h);
        if (layer == 0) {
            g.setColor(0);
            g.fillRect(dx, dy, w, h);
        }
        for (int row = oy >> 4; row <= (oy + h - 1) >> 4; row++) {
            for (int col = ox >> 4; col <= (ox + w - 1) >> 4; col++) {
                int tile = tileAt(row, col, layer);
                if (tile == 0 && layer == 0) tile = groundTile;
                else if (tile <= 0) continue;
                g.drawRegion(tiles, tile % sheetCols << 4, tile / sheetCols << 4, 16, 16, 0,
                        dx + (col << 4) - ox, dy + (row << 4) - oy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
