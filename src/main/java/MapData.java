import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One map of a chapter with its objects, events and encounters. A chapter file (m0.png to m6.png)
 * holds 2 bytes that are skipped, the map count, the maps, then the start x and y. All numbers are
 * bytes unless said otherwise. A map is:
 * <ul>
 * <li>width, height, then the tiles row by row. A tile's bits 0-2 are its terrain frame of the
 * tile sheet (7 draws nothing) and bit 3 blocks walking;</li>
 * <li>the backgroundId of its battles;</li>
 * <li>the object count, then x, y, tile sheet frame and state of each (state 0 hides it);</li>
 * <li>the condition count, then type, min x, min y, max x and max y of each;</li>
 * <li>the action count, then type and params A, B, C and D of each;</li>
 * <li>the event count, then for each its state, its condition count and condition indexes, its
 * action count and action indexes;</li>
 * <li>the text as DataInput's UTF, the text count, then the first and last char of each text (two
 * shorts);</li>
 * <li>the encounter count, then enemy type and enemy frame of each.</li>
 * </ul>
 */
final class MapData {
    /** The tile sheet of the current chapter, shared by its maps. */
    static SpriteSheet tileSheet;

    /** Tiles are square, this many pixels a side. */
    private static final int TILE_SIZE = 24;

    /** The tile bit that stops the hero. */
    private static final int BLOCKED = 8;

    byte width;

    byte height;

    byte[][] tiles;

    int backgroundId;

    byte objectCount;

    byte[] objectX;

    byte[] objectY;

    byte[] objectTiles;

    byte[] objectStates;

    byte[] conditionTypes;

    byte[] condMinX;

    byte[] condMinY;

    byte[] condMaxX;

    byte[] condMaxY;

    byte[] actionTypes;

    byte[] actionParamA;

    byte[] actionParamB;

    byte[] actionParamC;

    byte[] actionParamD;

    byte eventCount;

    byte[] eventStates;

    byte[][] eventConditions;

    byte[][] eventActions;

    String text;

    short[] textStart;

    short[] textEnd;

    byte encounterCount;

    byte[] encounterEnemies;

    byte[] encounterFrames;

    /** The tile drawn at the middle of the screen. */
    byte cameraX;

    byte cameraY;

    /** Reads map number index of the chapter stream; a stream that ends early throws EOFException. */
    void load(InputStream in, byte index) throws IOException {
        DataInputStream input = new DataInputStream(in);
        width = input.readByte();
        height = input.readByte();
        tiles = new byte[height][width];
        for (int row = 0; row < height; row++) {
            input.readFully(tiles[row]);
        }
        backgroundId = input.readByte();
        objectCount = input.readByte();
        objectX = new byte[objectCount];
        objectY = new byte[objectCount];
        objectTiles = new byte[objectCount];
        objectStates = new byte[objectCount];
        for (int i = 0; i < objectCount; i++) {
            objectX[i] = input.readByte();
            objectY[i] = input.readByte();
            objectTiles[i] = input.readByte();
            objectStates[i] = input.readByte();
        }
        int count = input.readByte();
        conditionTypes = new byte[count];
        condMinX = new byte[count];
        condMinY = new byte[count];
        condMaxX = new byte[count];
        condMaxY = new byte[count];
        for (int i = 0; i < count; i++) {
            conditionTypes[i] = input.readByte();
            condMinX[i] = input.readByte();
            condMinY[i] = input.readByte();
            condMaxX[i] = input.readByte();
            condMaxY[i] = input.readByte();
        }
        count = input.readByte();
        actionTypes = new byte[count];
        actionParamA = new byte[count];
        actionParamB = new byte[count];
        actionParamC = new byte[count];
        actionParamD = new byte[count];
        for (int i = 0; i < count; i++) {
            actionTypes[i] = input.readByte();
            actionParamA[i] = input.readByte();
            actionParamB[i] = input.readByte();
            actionParamC[i] = input.readByte();
            actionParamD[i] = input.readByte();
        }
        eventCount = input.readByte();
        eventStates = new byte[eventCount];
        eventConditions = new byte[eventCount][];
        eventActions = new byte[eventCount][];
        for (int i = 0; i < eventCount; i++) {
            eventStates[i] = input.readByte();
            eventConditions[i] = new byte[input.readByte()];
            input.readFully(eventConditions[i]);
            eventActions[i] = new byte[input.readByte()];
            input.readFully(eventActions[i]);
        }
        text = input.readUTF();
        count = input.readByte();
        textStart = new short[count];
        textEnd = new short[count];
        for (int i = 0; i < count; i++) {
            textStart[i] = input.readShort();
            textEnd[i] = input.readShort();
        }
        encounterCount = input.readByte();
        encounterEnemies = new byte[encounterCount];
        encounterFrames = new byte[encounterCount];
        for (int i = 0; i < encounterCount; i++) {
            encounterEnemies[i] = input.readByte();
            encounterFrames[i] = input.readByte();
        }
    }

    /** True inside the map on a tile that does not block, with no shown object on it. */
    boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height || (tiles[y][x] & BLOCKED) != 0) {
            return false;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objectStates[i] != 0 && objectX[i] == x && objectY[i] == y) {
                return false;
            }
        }
        return true;
    }

    /** Draws the tiles around the camera, the shown objects, the hero and a waiting dialog. */
    void draw(Graphics g, byte facing, byte x, byte y) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int left = 120 - (TILE_SIZE >> 1) - cameraX * TILE_SIZE;
        int top = 160 - (TILE_SIZE >> 1) - cameraY * TILE_SIZE;
        // The sheet skips the tiles that fall off the screen.
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                tileSheet.drawSprite(g, tiles[row][column] & 7, left + column * TILE_SIZE, top + row * TILE_SIZE);
            }
        }
        for (int i = 0; i < objectCount; i++) {
            if (objectStates[i] != 0) {
                tileSheet.drawSprite(g, objectTiles[i], left + objectX[i] * TILE_SIZE, top + objectY[i] * TILE_SIZE);
            }
        }
        GameCanvas.manSprites.drawSprite(g, facing, left + x * TILE_SIZE, top + y * TILE_SIZE);
        drawDialog(g);
    }

    /** The text of dialog action number action, as it is paged and drawn. */
    String dialogText(int action) {
        byte textIndex = actionParamB[action];
        String dialog = text.substring(textStart[textIndex], textEnd[textIndex] + 1);
        // Param A of 1 or 2 puts a fixed speaker label in front of the text.
        if (actionParamA[action] == 1) {
            dialog = "\u7ea6\u7ff0: " + dialog;
        }
        if (actionParamA[action] == 2) {
            dialog = "\u5fae\u91d1: " + dialog;
        }
        return dialog;
    }

    /** Draws page subIndex of the text of a waiting action 6, paged as handleMapKey pages it. */
    private void drawDialog(Graphics g) {
        int row = GameCanvas.instance.eventRow;
        // A paint can come while a map change is under way, so the row is checked against this map.
        if (row < 0 || row >= eventCount || GameCanvas.scriptIndex >= eventActions[row].length) {
            return;
        }
        int action = eventActions[row][GameCanvas.scriptIndex];
        if (actionTypes[action] != 6) {
            return;
        }
        String dialog = dialogText(action);
        g.drawImage(GameCanvas.panelBorder4, 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(4274466);
        // Two lines of charsPerLine characters a page.
        int first = GameCanvas.subIndex * GameCanvas.charsPerLine * 2;
        for (int line = 0; line < 2 && first < dialog.length(); line++) {
            g.drawString(dialog.substring(first, Math.min(dialog.length(), first + GameCanvas.charsPerLine)), 15,
                    270 + line * (GameCanvas.fontHeight + 4), Graphics.TOP | Graphics.LEFT);
            first += GameCanvas.charsPerLine;
        }
    }
}
