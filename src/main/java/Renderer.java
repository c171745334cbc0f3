import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Draws the tile map: each tile is its cell of the tileset image
 */
public class Renderer {
	int columns, rows;
	Image tileset;
	int tileWidth, tileHeight;
	byte[] tiles;

	/*
	 * Tileset cells per row of the tileset image
	 */
	int cellsPerRow;

	public Renderer(int columns, int rows, Image tileset, int tileWidth, int tileHeight, byte[] tiles) {
		this.columns = columns;
		this.rows = rows;
		this.tileset = tileset;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.tiles = tiles;
		// Cells count left to right, then row by row. A 64-pixel-wide tileset of 16-pixel tiles
		// has 4 to a row.
		cellsPerRow = tileset.getWidth() / tileWidth;
	}

	/*
	 * Paints the tiles that fall inside the clip, with the map's top-left corner at (x, y)
	 */
	public void draw(Graphics g, int x, int y) {
		int left = g.getClipX(), top = g.getClipY();
		// Clamped at 0 for the part of the clip left of or above the map.
		int firstX = Math.max(0, (left - x) / tileWidth);
		int firstY = Math.max(0, (top - y) / tileHeight);
		// The last column reaches the clip's right edge and is clamped to the map.
		int lastX = Math.min(columns - 1, (left + g.getClipWidth() - x) / tileWidth);
		int lastY = Math.min(rows - 1, (top + g.getClipHeight() - y) / tileHeight);

		for (int ty = firstY; ty <= lastY; ty++) {
			for (int tx = firstX; tx <= lastX; tx++) {
				int cell = tiles[tx + ty * columns];
				// With 4 cells to a row, cell 5 is taken from column 1, row 1 of the tileset.
				g.drawRegion(tileset, cell % cellsPerRow * tileWidth, cell / cellsPerRow * tileHeight, tileWidth, tileHeight, 0,
						x + tx * tileWidth, y + ty * tileHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
