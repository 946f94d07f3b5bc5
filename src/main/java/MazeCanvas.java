/*
 * Runs a maze chase game on a full-screen Nokia canvas. It unpacks maze layouts and images from
 * packed resources, draws the maze once into an offscreen image, and then moves and draws the
 * actors each time the canvas paints. The constructor loads the sprite sheet and digit images.
 * loadLevel decodes a level into mapString, wallMask, openMask, cellTypes and the maze image, then
 * resetPositions and initActors place the actors. A paint in STATE_PLAY with no popup showing
 * takes each active actor through stopAtWall, the velocity step, draw, handleCellContent (which
 * calls chooseDirection for actors other than index 0) and updateActor. keyPressed only stores a
 * requested direction, and the Pman game object and MazeActor's static camera offsets hold the
 * state these methods share.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are in 1/256 pixel, hence the >> 8 shifts throughout. Maze cells are 4 pixels, so one
 * cell is 1024 units, and masking with ~0x3ff snaps a coordinate to a cell edge.
 */
public class MazeCanvas extends FullCanvas {

    /**
     * MAZE_ROWS rows are decoded per level, and the map is 32 cells wide, so a cell's index is row
     * * 32 + col. MAZE_WIDTH and MAZE_HEIGHT are the maze image size in pixels.
     */
    private static final int MAZE_ROWS = 31;
    private static final int MAZE_WIDTH = 110;
    private static final int MAZE_HEIGHT = 122;

    /**
     * Number of level chunks in resource group 0, as returned by loadChunk(0, -1); loadLevel wraps
     * game.level modulo this value.
     */
    private static int levelCount;

    /**
     * Camera offset in pixels; paint draws the maze at (-scrollX, -scrollY) on screens that are
     * not tall. The maxScroll values are maze size minus screen size, so they go negative on
     * screens larger than the maze.
     */
    int scrollX;
    int scrollY;
    int maxScrollX;
    int maxScrollY;

    /**
     * Half the screen size minus 4; setCamera subtracts it from the player's pixel position so the
     * player stays near the middle of the screen.
     */
    int centerX;
    int centerY;

    int screenWidth;
    int screenHeight;
    /**
     * The larger of screen and maze size on each axis, used as the area to clear.
     */
    int bufferWidth;
    int bufferHeight;

    /**
     * Frames of frightened mode left, counted down once per painted frame and set when the index 0
     * actor eats a power pellet.
     */
    int powerTimer;
    /**
     * Counted up in loadLevel and down as the index 0 actor eats; reaching 0 ends the level.
     */
    int pelletsLeft;
    /**
     * Frames until the fruit is hidden again; 0 means no countdown.
     */
    int fruitTimer;
    /**
     * Y at which the 90 by 50 score panel is drawn on screens that are not tall; -50 puts it fully
     * above the top edge.
     */
    int panelY;
    /**
     * popupX and popupY are maze coordinates of the small popup, popupIconX and popupIconY pick
     * its source area in the sprite sheet, and popupTimer counts its remaining frames.
     */
    int popupX;
    int popupY;
    int popupIconY;
    int popupIconX;
    int popupWidth;
    int popupTimer;

    /**
     * Top-left at which tall screens draw the maze: half the difference between screen and maze
     * size, negative when the screen is smaller.
     */
    int mazeX;
    int mazeY;
    int lastKey;
    /**
     * Clip origin for the play area: 0 on scrolling axes, and the centring scroll offset on fixed
     * axes, set in resetPositions.
     */
    int clipX;
    int clipY;
    int viewWidth;
    int viewHeight;

    /**
     * When true, the next paint only clears the screen to black and returns, so nothing moves that
     * frame.
     */
    boolean redrawAll;
    /**
     * Set when the screen is at least as large as the maze on that axis; setCamera then leaves
     * that scroll value alone.
     */
    boolean fixedX;
    boolean fixedY;
    /**
     * Flipped every third frame during the last 49 frames of power time.
     */
    boolean blink;
    /**
     * Set for screens over 143 px high; these show the whole maze unscrolled, with the score,
     * round and lives drawn around it.
     */
    boolean tall;

    /**
     * One char per cell from cellChars, 32 per row; chars below '4' count as walkable in the mask
     * pass.
     */
    String mapString;
    /**
     * Both arrays hold exit bits per cell. wallMask has every open exit of a walkable cell;
     * openMask keeps them only where a turn is possible.
     */
    int openMask[];
    int wallMask[];
    /**
     * Numeric cell contents: 1 pellet, 2 power pellet, set to 0 once eaten.
     */
    int cellTypes[];

    /**
     * Rows of 8 per actor index, read from (index << 3) plus the offset from stepTable. The four
     * entries from there are the order in which chooseDirection tries direction bits, and entries
     * 16 to 19 are the order of its wander branch.
     */
    int directionTable[] = {
        0,0,0,0,0,0,0,0,1,2,4,8,1,2,4,8,
        1,2,4,8,1,2,8,4,1,4,2,8,1,4,2,8,
        4,1,8,2,4,1,8,2
    };
    /**
     * Sixteen entries per actor index, walked by actor.stepIndex. A value below 5 is an offset
     * into that actor's directionTable row; 5 selects the wander branch.
     */
    int stepTable[] = {
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
        0,1,2,3,4,0,1,2,3,4,5,1,2,3,4,0,
        0,2,4,1,3,5,4,0,2,4,1,3,5,2,0,0,
        0,5,1,5,2,5,3,0,1,2,3,5,4,3,2,0,
        0,1,2,3,5,4,2,0,5,2,3,4,5,1,2,0
    };
    /**
     * Maps each direction bit to its reverse: 1 with 2, and 4 with 8.
     */
    int oppositeDir[] = { 0, 2, 1, 0, 8, 0, 0, 0, 4 };
    /**
     * Maps a direction bit to the sprite row drawn for actors other than index 0;
     * handleCellContent gives index 0 the same rows directly.
     */
    int directionRow[] = { 0, 2, 3, 0, 1, 0, 0, 0, 0 };

    /**
     * Six rows of five speeds: one row per level up to 5, one column per actor index, in
     * 1/256 px per frame.
     */
    int speedTable[] = {
        512, 428, 300, 256, 480, 512, 460, 500, 356,
        500, 700, 580, 540, 456, 620, 700, 620, 570,
        526, 680, 700, 680, 600, 560, 700, 740, 700,
        640, 600, 720
    };
    /**
     * Frightened frames per level, the last used for 5 and above.
     */
    int powerDurations[] = { 340, 240, 180, 100, 60, 30 };
    /**
     * Start of the speedTable row for the current level, set by resetPositions.
     */
    int speedOffset = 0;

    Pman game;
    Display display;
    public Image spriteSheet;
    public Image titleImage;
    public Image mazeImage;
    public Image popupImage;
    /**
     * Ten 4 by 7 digit images cut from the sprite sheet in the constructor and drawn by
     * drawNumber.
     */
    public Image[] digitImages = new Image[10];
    Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * mazeGraphics and mazeDirect draw into mazeImage, and popupGraphics into popupImage, the
     * score panel.
     */
    Graphics mazeGraphics;
    Graphics popupGraphics;
    DirectGraphics mazeDirect;
    Graphics[] digitGraphics = new Graphics[10];

    /**
     * Maps a 4-bit cell code to its map char: 0 empty, 1 pellet, 2 power pellet, and 3 to 15 all
     * become the wall char '4'.
     */
    String cellChars = "0124444444444444";

    /**
     * Swaps codes 3 and 4, 7 and 8, 9 and 10, 11 and 12, and 13 and 14, and keeps the rest, giving
     * the code of the mirrored tile for the right half of the maze.
     */
    int[] mirrorTable = { 0, 1, 2, 4, 3, 5, 6, 8, 7, 10, 9, 12, 11, 14, 13, 15 };
    

    /**
     * Sizes the view from the screen, creates the offscreen images and loads the images; the level
     * itself is built later by loadLevel.
     */
    MazeCanvas(Display display, Pman gameContext) {
        game = gameContext;
        this.display = display;
        screenWidth = getWidth();
        screenHeight = getHeight();

        scrollY = 0;
        scrollX = 0;
        redrawAll = true;
        fixedY = false;
        fixedX = false;
        fruitTimer = 0;

        // Example on a 128 by 128 screen: maxScrollX is 110 - 128 = -18, so fixedX is set and
        // mazeX is 9. maxScrollY is -6, so Y is fixed too, and mazeY is 3.
        maxScrollX = MAZE_WIDTH - screenWidth;
        maxScrollY = MAZE_HEIGHT - screenHeight;
        mazeX = (screenWidth - MAZE_WIDTH) >> 1;
        mazeY = (screenHeight - MAZE_HEIGHT) >> 1;

        if (screenHeight > 143) {
            tall = true;
        }
        viewWidth = MAZE_WIDTH;
        viewHeight = MAZE_HEIGHT;
        centerX = screenWidth / 2 - 4;
        centerY = screenHeight / 2 - 4;

        if (maxScrollX <= 0) {
            fixedX = true;
        }
        if (maxScrollY <= 0) {
            fixedY = true;
        }

        bufferWidth = (screenWidth < MAZE_WIDTH ? MAZE_WIDTH : screenWidth);
        bufferHeight = (screenHeight < MAZE_HEIGHT ? MAZE_HEIGHT : screenHeight);

        // The maze image has exactly the maze size; bufferWidth may be larger, but fills beyond
        // the image edge are clipped away.
        mazeImage = Image.createImage(MAZE_WIDTH, MAZE_HEIGHT);

        mazeGraphics = mazeImage.getGraphics();
        mazeDirect = DirectUtils.getDirectGraphics(mazeGraphics);

        // The panel is 50 px tall, so panelY -50 starts it hidden above the screen.
        popupImage = Image.createImage(90, 50);
        popupGraphics = popupImage.getGraphics();
        panelY = -50;

        try {
            // Group 0 holds the levels and group 1 the images. In group 1, chunk 0 or 1 is the
            // sprite sheet for colour or monochrome displays, and chunk 2 or 3 is the matching
            // title image. A load failure here is swallowed.
            levelCount = loadChunk(0, -1)[0];
            int colorOffset = display.isColor() ? 0 : 1;
            byte[] spriteData = loadChunk(1, colorOffset);
            spriteSheet = Image.createImage(spriteData, 0, spriteData.length);
            byte[] titleData = loadChunk(1, colorOffset + 2);
            titleImage = Image.createImage(titleData, 0, titleData.length);
        } catch (Exception e) {
        }

        // Digit d is the 4 by 7 area at x 60 + 4 * d, y 32 of the sprite sheet; drawing the sheet
        // at that negative offset into the small image copies only that area. Digit 3, for
        // example, comes from x 72.
        for (int digitIndex = 0; digitIndex < 10; digitIndex++) {
            digitImages[digitIndex] = Image.createImage(4, 7);
            digitGraphics[digitIndex] = digitImages[digitIndex].getGraphics();
            digitGraphics[digitIndex].drawImage(spriteSheet, -((digitIndex << 2) + 60), -32, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Resource layout: entry count, one skipped byte, a table of 16-bit little-endian offsets, then the chunk data.
    // A chunk index of -1 returns only the entry count minus one.
    public byte[] loadChunk(int groupIndex, int chunkIndex) {
        // Returned as it is if the stream cannot be opened or read: a single zero byte.
        byte[] data = { 0 };

        try {
            // The resource is named "/" plus the group number, so group 1 reads "/1".
            DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/" + groupIndex));
            int entryCount = dataStream.read();
            dataStream.read();

            if (chunkIndex == -1) {
                data[0] = (byte) (entryCount - 1);
                dataStream.close();
                return data;
            }

            // The table holds entryCount 16-bit entries and chunk i spans entries i and i+1, so
            // the last index is entryCount - 2, one less than the count returned for -1.
            data = new byte[entryCount * 2];
            dataStream.readFully(data);

            // Offsets count from the end of the offset table, since the stream is already past the
            // table when skipBytes runs. Chunk 1, for example, reads table bytes 2 and 3 as its
            // start and bytes 4 and 5 as its end.
            int startOffset = readUnsigned16(data[chunkIndex << 1], data[(chunkIndex << 1) + 1]);
            int endOffset = readUnsigned16(data[(chunkIndex << 1) + 2], data[(chunkIndex << 1) + 3]);
            int chunkLength = endOffset - startOffset;

            dataStream.skipBytes(startOffset);
            data = new byte[chunkLength];
            dataStream.readFully(data);
            dataStream.close();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Joins two signed bytes into an unsigned little-endian value. A low byte of 16 and a high
     * byte of (byte) 0x81, which is -127 signed and 129 unsigned, give 16 + 129 * 256 = 33040.
     */
    private int readUnsigned16(byte loByte, byte hiByte) {
        return (loByte >= 0 ? loByte : loByte + 256) + ((hiByte >= 0 ? hiByte : hiByte + 256) << 8);
    }

    /**
     * Fills the buffer-sized area of the maze image with black.
     */
    public void clearMaze() {
        mazeGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        mazeGraphics.setColor(0);
        mazeGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Renders the score panel into popupImage and records revealY as panelY. On screens that are
     * not tall, paint draws the panel at that y in STATE_SUCCESS and STATE_DIE.
     */
    public void drawScorePanel(int revealY) {
        panelY = revealY;
        popupGraphics.setColor(68);
        popupGraphics.fillRect(0, 0, 90, 50);
        popupGraphics.setColor(16776960);
        popupGraphics.drawRect(0, 0, 89, 49);
        popupGraphics.drawRect(2, 2, 85, 45);
        popupGraphics.setColor(16777213);
        popupGraphics.setFont(smallFont);
        popupGraphics.drawString("Score", 45, 10, Graphics.TOP | Graphics.HCENTER);
        popupGraphics.setFont(mediumFont);
        popupGraphics.setColor(16777096);
        popupGraphics.drawString(game.score + "", 45, 20, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Overwrites the same popupImage with the high score and last score; panelY is left unchanged,
     * so this appears wherever the panel was last placed.
     */
    public void drawHighScores() {
        popupGraphics.setColor(0);
        popupGraphics.fillRect(0, 0, 90, 50);
        popupGraphics.setColor(16776960);
        popupGraphics.setFont(smallFont);
        popupGraphics.drawString("HIGH SCORE", 45, 0, Graphics.TOP | Graphics.HCENTER);
        popupGraphics.drawString("LAST SCORE", 45, 25, Graphics.TOP | Graphics.HCENTER);
        popupGraphics.setColor(65535);
        popupGraphics.drawString(game.hi_score + "", 45, 10, Graphics.TOP | Graphics.HCENTER);
        popupGraphics.drawString(game.score + "", 45, 35, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Also raises hi_score and sets new_hi once the score passes it.
     */
    public void drawScore(Graphics g) {
        // Six digits in the strip 9 px above the maze; the high score is redrawn only in a frame
        // where the score overtakes it.
        drawNumber(g, mazeX + 21, mazeY - 9, game.score, 6);
        if (game.score > game.hi_score) {
            game.new_hi = true;
            game.hi_score = game.score;
            drawHighScore(g);
        }
    }

    public void drawHighScore(Graphics g) {
        // Drawn at the same height as the score, 55 px further right.
        drawNumber(g, mazeX + 76, mazeY - 9, game.hi_score, 6);
    }

    /**
     * Spare lives use three 8 by 8 slots, right to left and 9 px apart. Slot i shows the life icon
     * when i + 1 < lives and is blacked out otherwise, so with 3 lives slots 0 and 1 show icons
     * and slot 2 is cleared.
     */
    public void drawLives(Graphics g) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        g.setColor(0);
        for (int livesIndex = 0; livesIndex < 3; livesIndex++) {
            // The clip limits each draw to the slot, so drawing the sheet 24 px further left shows
            // only the icon at x 24 of its top row.
            g.setClip(mazeX + 103 - livesIndex * 9, mazeY + 123, 8, 8);
            if (livesIndex + 1 >= game.lives) {
                g.fillRect(mazeX + 103 - livesIndex * 9, mazeY + 123, 8, 8);
            } else {
                directGraphics.drawImage(spriteSheet, mazeX + 103 - 24 - livesIndex * 9, mazeY + 123, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }

    public void drawRound(Graphics g) {
        // Two-digit round number in the strip below the maze.
        drawNumber(g, mazeX + 21, mazeY + 123, game.round, 2);
    }

    /**
     * Draws exactly digitCount digits from right to left, least significant first and 5 px apart,
     * so zeros pad the left and higher digits are dropped. The value 1234 with 6 digits shows
     * 001234, with the 4 at baseX + 30 and the leading 0 at baseX + 5.
     */
    public void drawNumber(Graphics g, int baseX, int y, int value, int digitCount) {
        int x = baseX + digitCount * 5;
        for (int digitIndex = 0; digitIndex < digitCount; digitIndex++) {
            g.drawImage(digitImages[value % 10], x, y, Graphics.TOP | Graphics.LEFT);
            value /= 10;
            x -= 5;
        }
    }

    /**
     * Centres a popup 4 px right of the player's position, in maze coordinates, and clamps it
     * inside the maze width. Type 1 is 67 wide and taken from x 23 of the sheet, and any other
     * type is 23 wide from x 0. iconIndex selects an 8 px band starting at y 53, so index 7 uses y
     * 109.
     */
    public void showPopup(int type, int iconIndex, int duration) {
        popupWidth = (type == 1 ? 67 : 23);
        popupX = (game.player.posX >> 8) - (popupWidth >> 1) + 4;
        if (popupX < 0) {
            popupX = 0;
        }
        if (popupX + popupWidth > MAZE_WIDTH) {
            popupX = MAZE_WIDTH - popupWidth;
        }
        popupY = game.player.posY >> 8;
        popupIconX = (type == 1 ? 23 : 0);
        popupIconY = (iconIndex << 3) + 53;
        popupTimer = duration;
    }

    /**
     * Same layout as showPopup at a given point, but only the left edge is clamped.
     */
    public void showPopupAt(int type, int iconIndex, int duration, int targetX, int targetY) {
        popupWidth = (type == 1 ? 67 : 23);
        popupX = targetX - (popupWidth >> 1) + 4;
        if (popupX < 0) {
            popupX = 0;
        }
        popupY = targetY;
        popupIconX = (type == 1 ? 23 : 0);
        popupIconY = (iconIndex << 3) + 53;
        popupTimer = duration;
    }

    /**
     * Clamps to 0 first and to maxScroll last, so a negative maxScroll wins. On a fixed axis the
     * result is then ignored, and the scroll keeps the centring value from resetPositions.
     */
    public void setCamera(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x >= maxScrollX) {
            x = maxScrollX;
        }
        if (y >= maxScrollY) {
            y = maxScrollY;
        }
        if (!fixedX) {
            scrollX = x;
        }
        if (!fixedY) {
            scrollY = y;
        }
        // The static camera offset, with 1 px added, is refreshed on every call, and each actor
        // draw and popup in paint uses it.
        MazeActor.cameraX = -scrollX + 1;
        MazeActor.cameraY = -scrollY + 1;
    }

    /**
     * Rebuilds the maze image and cell data for game.level and game.round, then places the actors.
     * It must run before paint reaches STATE_PLAY, because handleCellContent and stopAtWall index
     * the arrays it creates.
     */
    public void loadLevel() {
        redrawAll = true;
        pelletsLeft = 0;
        int lowNibble = 1;
        int mapOffset = 0;
        // level cycles through the stored mazes; colorRow cycles five wall colours, so round
        // 7 uses row 1, read from sprite y 36.
        byte[] levelData = loadChunk(0, game.level % levelCount);
        int colorRow = (game.round - 1) % 5;
        // 256 blocks of four spaces give 1024 chars, which is 32 rows of 32. Only the first 31
        // rows are overwritten; the rest stay spaces.
        StringBuffer mapBuilder = new StringBuffer(256);
        for (int index = 0; index < 256; index++) {
            mapBuilder.append("    ");
        }
        // Opens the clip to the whole image before drawCellSprite narrows it cell by cell.
        mazeGraphics.setClip(0, 0, bufferWidth + 1, bufferHeight + 1);
        mazeGraphics.setColor(0x000000);
        mazeGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

        // Each byte holds two cells (low nibble first); the left half is mirrored onto the right half.
        for (int row = 0; row < MAZE_ROWS; row++) {
            for (int col = 0; col < 16; col++) {
                int byteValue = levelData[mapOffset] >= 0 ? levelData[mapOffset] : levelData[mapOffset] + 256;
                // lowNibble 1 takes the low nibble and stays on the byte; 0 takes the high nibble
                // and advances, so each row uses 8 bytes and the maze 248.
                int cellValue = lowNibble != 0 ? byteValue & 0xf : byteValue >> 4;
                lowNibble = (lowNibble == 0 ? 1 : 0);
                if (lowNibble != 0) {
                    mapOffset++;
                }
                // Codes 0 and 15 draw nothing. A pellet counts 2 because its mirrored copy on the
                // right half is a pellet too.
                if ((cellValue > 0) && (cellValue < 15)) {
                    drawCellSprite(col, row, cellValue, colorRow);
                    if (cellValue == 1) {
                        pelletsLeft += 2;
                    }
                }
                // The left cell goes to row * 32 + col and its mirror, with the mirrored code, to
                // row * 32 + 31 - col; row 2, col 3 fills indices 67 and 92.
                mapBuilder.setCharAt((row << 5) + col, cellChars.charAt(cellValue));
                mapBuilder.setCharAt((row << 5) + (31 - col), cellChars.charAt(mirrorTable[cellValue]));
            }
        }

        // drawCellSprite leaves the clip on the last cell, so it is widened again before later
        // drawing into the maze image, such as erasing eaten pellets.
        mazeGraphics.setClip(0, 0, bufferWidth + 1, bufferHeight + 1);
        mapString = mapBuilder.toString();
        int tileCount = mapString.length();
        openMask = new int[tileCount];
        wallMask = new int[tileCount];
        cellTypes = new int[tileCount];

        // Bits: 1 up, 2 down, 4 left, 8 right. openMask keeps only junctions and corners.
        for (int tileIndex = 34; tileIndex < tileCount - 34; tileIndex++) {
            openMask[tileIndex] = 0;
            int openCount = 0;
            if (mapString.charAt(tileIndex) < '4') {
                if (mapString.charAt(tileIndex - 32) < '4') {
                    openMask[tileIndex] = 1;
                    openCount++;
                }
                if (mapString.charAt(tileIndex + 32) < '4') {
                    openMask[tileIndex] |= 0x2;
                    openCount++;
                }
                if (mapString.charAt(tileIndex - 1) < '4') {
                    openMask[tileIndex] |= 0x4;
                    openCount++;
                }
                if (mapString.charAt(tileIndex + 1) < '4') {
                    openMask[tileIndex] |= 0x8;
                    openCount++;
                }
                wallMask[tileIndex] = openMask[tileIndex];
                // Exits up, down and right give 11 and stay, while up and down alone give 3 and
                // are cleared. Actors steered by openMask therefore choose only at turns and
                // junctions, while the wallMask user can reverse anywhere.
                if (openCount < 2 || (openMask[tileIndex] == 3) || (openMask[tileIndex] == 12)) {
                    openMask[tileIndex] = 0;
                }
            }
        }

        for (int cellIndex = 0; cellIndex < cellTypes.length; cellIndex++) {
            // Digit chars '0' to '4' become 0 to 4; spaces in the unused rows give negative
            // values, which match no content case.
            cellTypes[cellIndex] = mapString.charAt(cellIndex) - '0';
        }

        resetPositions();
        System.gc();
    }

    /**
     * Takes tile code cell from the sheet, 4 px per code across, with its colour row at y 32 + 4 *
     * colorRow. It draws the tile at (col * 4 - 9, row * 4 - 1), and the mirrored tile at 106
     * minus that x; col 10, row 5 lands at (31, 19) and its mirror at (75, 19).
     */
    public void drawCellSprite(int col, int row, int cell, int colorRow) {
        int drawX = (col << 2) - 9;
        int drawY = (row << 2) - 1;
        mazeGraphics.setClip(drawX, drawY, 4, 4);
        mazeDirect.drawImage(spriteSheet, drawX - (cell << 2), drawY - (32 + (colorRow << 2)), Graphics.TOP | Graphics.LEFT, 0);
        mazeGraphics.setClip(106 - drawX, drawY, 4, 4);
        mazeDirect.drawImage(spriteSheet, 106 - drawX - (mirrorTable[cell] << 2), drawY - (32 + (colorRow << 2)), Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * Resets timers, the level's speed row and the centring scroll, then places the actors;
     * loadLevel calls it last.
     */
    public void resetPositions() {
        powerTimer = 0;
        fruitTimer = 0;
        // speedOffset picks a 5-entry row of speedTable, one column per actor index: level 2
        // gives 10, so index 0 runs at 700, about 2.7 px per frame.
        speedOffset = (game.level < 6 ? game.level : 5) * 5;
        // Centring offset: a 176 px wide screen gives -(176 - 110) / 2 = -33, so the +1 in cameraX
        // draws the maze 34 px in.
        scrollX = -(screenWidth - MAZE_WIDTH) / 2;
        scrollY = -(screenHeight - MAZE_HEIGHT) / 2;
        MazeActor.cameraX = -scrollX + 1;
        MazeActor.cameraY = -scrollY + 1;
        clipX = 0;
        clipY = 0;

        if (fixedX) {
            clipX = scrollX;
        }
        if (fixedY) {
            clipY = scrollY;
        }

        initActors();
    }

    /**
     * Resets all six entries of game.ghosts and configures the first five from ghostDefaults at
     * speed 1, then sets the starting motion. The player runs left at its level speed, ghost 1
     * heads left at 1 px per frame, ghosts 2 to 4 start in state 3 moving vertically, and the
     * fruit waits inactive.
     */
    public void initActors() {
        // Per actor: kind, sprite, x, y, wait time
        int[] ghostDefaults = { 1, 0, 52, 88, 1, 1, 6, 50, 40, 1, 2, 7, 42, 53, 150, 3, 8, 50, 53, 80, 2, 9, 58, 53, 200 };

        for (int ghostIndex = 0; ghostIndex < 6; ghostIndex++) {
            game.ghosts[ghostIndex].reset();
        }

        // Each group of five fills one actor: the third group gives ghost 2 setCell(2, 7),
        // position (42, 53) and waitTimer 150.
        for (int defaultIndex = 0; defaultIndex < ghostDefaults.length; defaultIndex += 5) {
            game.ghosts[defaultIndex / 5].setCell(ghostDefaults[defaultIndex], ghostDefaults[defaultIndex + 1]);
            game.ghosts[defaultIndex / 5].setPosition(ghostDefaults[defaultIndex + 2], ghostDefaults[defaultIndex + 3]);
            game.ghosts[defaultIndex / 5].waitTimer = ghostDefaults[defaultIndex + 4];
            game.ghosts[defaultIndex / 5].active = true;
            game.ghosts[defaultIndex / 5].setSpeed(1);
        }

        game.player.startAnim(1, 5, true);
        game.player.setVelocity(-speedTable[speedOffset], 0);
        game.player.dir = 4;
        game.player.requestedDir = -1;

        game.ghosts[1].dir = 4;
        game.ghosts[1].setVelocity(-256, 0);
        game.ghosts[2].state = 3;
        game.ghosts[2].setVelocity(0, 256);
        game.ghosts[3].state = 3;
        game.ghosts[3].setVelocity(0, -256);
        game.ghosts[4].state = 3;
        game.ghosts[4].setVelocity(0, 256);
        game.fruit.setVelocity(0, 0);
        // The fruit's sprite column follows the level, capped at 3, in row 12.
        game.fruit.setCell((game.level < 4 ? game.level : 3), 12);
        game.fruit.setPosition(52, 64);
        game.fruit.state = MazeActor.BONUS;
        game.fruit.active = false;
    }

    /**
     * Runs one frame of both game logic and drawing. Movement, eating, timers and state changes
     * all happen here, so the game advances only as often as the canvas is repainted.
     */
    protected void paint(Graphics g) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        // The camera is set first so the maze blit and the actor draws use this frame's position.
        setCamera((game.player.posX >> 8) - centerX, (game.player.posY >> 8) - centerY);

        if (redrawAll) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            redrawAll = false;
            return;
        }

        // Tall screens draw the whole maze at its fixed place; other screens draw it scrolled.
        if (tall) {
            g.drawImage(mazeImage, mazeX, mazeY, Graphics.TOP | Graphics.LEFT);
        } else {
            directGraphics.drawImage(mazeImage, -scrollX, -scrollY, Graphics.TOP | Graphics.LEFT, 0);
        }

        if (game.state == Pman.STATE_PLAY) {
            g.setColor(0);
            // Clears 6 and 8 px wide areas just outside the left and right maze edges at y 53, the
            // level of the side tunnel.
            g.fillRect(-scrollX - 6, -scrollY + 53, 6, 8);
            g.fillRect(-scrollX + MAZE_WIDTH, -scrollY + 53, 8, 8);
        }

        // A popup in STATE_PLAY ends the frame here, so actors, the fruit timer and the power timer
        // all pause until popupTimer reaches 0.
        if (popupTimer > 0) {
            popupTimer--;
            g.setClip(popupX + MazeActor.cameraX, popupY + MazeActor.cameraY, popupWidth, 8);
            directGraphics.drawImage(spriteSheet, MazeActor.cameraX + popupX - popupIconX, MazeActor.cameraY + popupY - popupIconY, Graphics.TOP | Graphics.LEFT, 0);
            if (game.state == Pman.STATE_PLAY) {
                return;
            }
        }

        switch (game.state) {
            case Pman.STATE_PLAY:
                // Wrap through the side tunnel
                if ((game.player.posX >> 8) < -4) {
                    // The wrap is 108 px wide: an actor at x -5 reappears at 103.
                    game.player.posX += 108 << 8;
                } else if ((game.player.posX >> 8) > 106) {
                    game.player.posX -= 108 << 8;
                }
                game.player.findCollision();
                // Actors 0 to 4 in order. Wall checks come before the step so a blocked actor
                // halts at the cell edge, and cell handling comes after, so turns take effect from
                // the next frame's step.
                for (int ghostIndex = 0; ghostIndex < 5; ghostIndex++) {
                    MazeActor ghostActor = game.ghosts[ghostIndex];
                    if (ghostActor.active) {
                        // States 3 and above are the scripted moves in updateActor and skip the
                        // wall check.
                        if (ghostActor.state < 3) {
                            stopAtWall(ghostActor);
                        }
                        ghostActor.posX += ghostActor.velX;
                        ghostActor.posY += ghostActor.velY;
                        ghostActor.draw(g, directGraphics);
                        handleCellContent(ghostActor);
                        updateActor(ghostActor);
                    }
                }
                if (game.fruit.active) {
                    game.fruit.draw(g, directGraphics);
                }
                // HUD digits are redrawn only when the score or lives differ from the values last
                // shown.
                if (tall) {
                    if (game.score != game.shownScore) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawScore(g);
                        game.shownScore = game.score;
                        // One extra life is given once the score passes 20000, shown with popup
                        // icon 7 for 20 frames. Screens that are not tall get the same award
                        // without the HUD redraw.
                        if (!game.extraLifeGiven && game.score > 20000) {
                            showPopup(1, 7, 20);
                            game.extraLifeGiven = true;
                            game.lives++;
                        }
                    }
                    if (game.lives != game.shownLives) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawLives(g);
                        game.shownLives = game.lives;
                    }
                } else if (!game.extraLifeGiven && game.score > 20000) {
                    showPopup(1, 7, 20);
                    game.extraLifeGiven = true;
                    game.lives++;
                }
                // Restores the play-area clip for the next frame.
                g.setClip(clipX, clipY, viewWidth, viewHeight);
                break;
            case Pman.STATE_SUCCESS:
                // Only the player is drawn. On screens that are not tall, the strip above the maze
                // is blacked out and the score panel is drawn at panelY.
                game.player.draw(g, directGraphics);
                if (!tall) {
                    g.setColor(0);
                    g.setClip(0, 0, bufferWidth, bufferHeight);
                    g.fillRect(0, -1, bufferWidth, -scrollY);
                    g.setClip((screenWidth - 90) / 2, clipY, viewWidth, viewHeight);
                    directGraphics.drawImage(popupImage, (screenWidth - 90) / 2, panelY, Graphics.TOP | Graphics.LEFT, 0);
                }
                break;
            case Pman.STATE_NEW_ROUND:
                for (int actorIndex = 0; actorIndex < 5; actorIndex++) {
                    game.ghosts[actorIndex].draw(g, directGraphics);
                }
                // Tall screens draw three small areas of the sprite sheet through clips above and
                // below the maze, then redraw the whole HUD.
                if (tall) {
                    g.setClip(mazeX, (screenHeight >> 1) - 70, 23, 7);
                    directGraphics.drawImage(spriteSheet, (screenWidth >> 1) - 115, (screenHeight >> 1) - 109, Graphics.TOP | Graphics.LEFT, 0);
                    g.setClip((screenWidth >> 1) - 55 + 70, (screenHeight >> 1) - 70, 9, 7);
                    directGraphics.drawImage(spriteSheet, (screenWidth >> 1) - 138 + 70, (screenHeight >> 1) - 109, Graphics.TOP | Graphics.LEFT, 0);
                    g.setClip(mazeX, (screenHeight >> 1) + 62, 24, 7);
                    directGraphics.drawImage(spriteSheet, (screenWidth >> 1) - 115, (screenHeight >> 1) + 16, Graphics.TOP | Graphics.LEFT, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawScore(g);
                    drawHighScore(g);
                    drawRound(g);
                    drawLives(g);
                }
                g.setClip(clipX, clipY, viewWidth, viewHeight);
                break;
            case Pman.STATE_DIE:
                // Drawn from 4 down to 0, so actor 0 ends up on top.
                for (int ghostIndex = 4; ghostIndex > -1; ghostIndex--) {
                    if (game.ghosts[ghostIndex].active) {
                        game.ghosts[ghostIndex].draw(g, directGraphics);
                    }
                }
                if (!tall) {
                    g.setColor(0);
                    g.setClip(0, 0, bufferWidth, bufferHeight);
                    g.fillRect(0, -1, bufferWidth, -scrollY);
                    g.setClip((screenWidth - 90) / 2, clipY, viewWidth, viewHeight);
                    // The panel is drawn only once panelY has moved below its hidden position of
                    // -50.
                    if (panelY > -50) {
                        directGraphics.drawImage(popupImage, (screenWidth - 90) / 2, panelY, Graphics.TOP | Graphics.LEFT, 0);
                    }
                }
        }
        // The fruit disappears when its timer runs out.
        if (fruitTimer > 0) {
            fruitTimer--;
            if (fruitTimer == 0) {
                game.fruit.active = false;
            }
        }
        if (powerTimer > 0) {
            if (powerTimer < 50) {
                if (powerTimer % 3 == 0) {
                    blink = !blink;
                }
            }
            powerTimer--;
            // At expiry only FLEE ghosts return to NORMAL and get their own sprite column 5 +
            // index back; ghosts in other states keep their state.
            if (powerTimer == 0) {
                for (int ghostIndex = 1; ghostIndex < 5; ghostIndex++) {
                    if (game.ghosts[ghostIndex].state == MazeActor.FLEE) {
                        game.ghosts[ghostIndex].state = MazeActor.NORMAL;
                        game.ghosts[ghostIndex].col = 5 + ghostIndex;
                    }
                }
                return;
            }
        }
    }

    /**
     * Applies the tunnel wrap and the scripted states. State 3 bobs in the house until waitTimer
     * runs out, and state 4 walks out to (50, 40) and rejoins play. DEAD ends at the door, and
     * state 5 then goes back down into the house.
     */
    public void updateActor(MazeActor actor) {
        if ((actor.posX >> 8) < -4) {
            actor.posX += 108 << 8;
        } else if ((actor.posX >> 8) > 106) {
            actor.posX -= 108 << 8;
        }
        if (actor.state == 3) {
            actor.setPosition(actor.posX >> 8, (actor.posY + actor.velY) >> 8);
            // Bounces between y 50 and 56 px, which is 12800 and 14336 in 1/256 px.
            if (actor.posY > 14336 || actor.posY < 12800) {
                actor.velY = -actor.velY;
            }
            if (actor.waitTimer == 0) {
                actor.setVelocity(0, 0);
                actor.state = 4;
            } else {
                actor.waitTimer--;
            }
        } else if (actor.state == 4) {
            // One pixel per frame, first along x to 50, then up to y 40.
            if ((actor.posX >> 8) < 50) {
                actor.posX += 256;
            } else if ((actor.posX >> 8) > 50) {
                actor.posX -= 256;
            } else if ((actor.posY >> 8) > 40) {
                actor.posY -= 256;
            } else {
                actor.state = MazeActor.NORMAL;
                actor.dir = 4;
                // Leaves heading left at its level speed, with a 4-frame delay before
                // chooseDirection can turn it.
                actor.setVelocity(-speedTable[speedOffset + actor.index], 0);
                actor.delay = 4;
            }
        } else if (actor.state == MazeActor.DEAD) {
            // Caught once it is at y 40 with x between 48 and 52, then snapped to the door.
            if ((actor.posX >> 8) > 47 && (actor.posX >> 8) < 53 && (actor.posY >> 8) == 40) {
                actor.setPosition(50, 40);
                actor.setVelocity(0, 0);
                actor.state = 5;
            }
        } else if (actor.state == 5) {
            if ((actor.posY >> 8) < 53) {
                actor.posY += 512;
            } else {
                // Restores its normal sprite column, then state 4 takes it out again.
                actor.col = 5 + actor.index;
                actor.state = 4;
            }
        }
    }

    /**
     * handleCellContent calls this at a turning cell. It sets requestedDir to an exit of mask
     * other than the way back, and handleCellContent applies that in the same call if openMask
     * allows it. It also sets the delay, so the actor does not decide again on the following
     * frames in the same cell.
     */
    public void chooseDirection(MazeActor actor, int mask) {
        int stepValue;
        // The delay is 5 minus the whole pixels per frame of the actor's speed in row 0 of
        // speedTable, at least 1: index 0 (512) waits 3 frames and indices 1 to 4 wait 4.
        actor.delay = (5 - (speedTable[actor.index] >> 8)) > 0 ? (5 - (speedTable[actor.index] >> 8)) : 1;
        // Exits other than the way back
        stepValue = mask - oppositeDir[actor.dir];
        // 99 marks that no direction has been chosen yet.
        actor.requestedDir = 99;
        // A single exit left means no choice. Example: moving left (reverse 8) into a corner with
        // mask 10 leaves 2, so the actor goes down.
        if ((stepValue == 1) || (stepValue == 2) || (stepValue == 4) || (stepValue == 8)) {
            actor.requestedDir = stepValue;
        } else {
            int modeAdjust = 0;
            // Values below 5 use the ordered table; 5 wanders.
            if (stepTable[(actor.index << 4) + actor.stepIndex] < 5) {
                for (int dirIndex = 0; dirIndex < 4; dirIndex++) {
                    // Adding 10 in FLEE and 20 in DEAD selects the second and third group of
                    // cases. NORMAL moves toward the player, FLEE moves away from it, and DEAD
                    // heads for the point at x 50, y 40 px. The first direction in the actor's
                    // order that is open and passes its test wins.
                    switch (directionTable[(actor.index << 3) + dirIndex + stepTable[(actor.index << 4) + actor.stepIndex]] + ((actor.state == MazeActor.FLEE ? 10 : actor.state == MazeActor.DEAD ? 20 : 0))) {
                        case 1:
                            if ((stepValue & 1) == 1) {
                                if (game.player.posY < actor.posY) {
                                    actor.requestedDir = 1;
                                }
                            }
                            break;
                        case 2:
                            if ((stepValue & 2) == 2) {
                                if (game.player.posY > actor.posY) {
                                    actor.requestedDir = 2;
                                }
                            }
                            break;
                        case 4:
                            if ((stepValue & 4) == 4) {
                                if (game.player.posX < actor.posX) {
                                    actor.requestedDir = 4;
                                }
                            }
                            break;
                        case 8:
                            if ((stepValue & 8) == 8) {
                                if (game.player.posX > actor.posX) {
                                    actor.requestedDir = 8;
                                }
                            }
                            break;
                        case 11:
                            if ((stepValue & 1) == 1) {
                                if (game.player.posY > actor.posY) {
                                    actor.requestedDir = 1;
                                }
                            }
                            break;
                        case 12:
                            if ((stepValue & 2) == 2) {
                                if (game.player.posY < actor.posY) {
                                    actor.requestedDir = 2;
                                }
                            }
                            break;
                        case 14:
                            if ((stepValue & 4) == 4) {
                                if (game.player.posX > actor.posX) {
                                    actor.requestedDir = 4;
                                }
                            }
                            break;
                        case 18:
                            if ((stepValue & 8) == 8) {
                                if (game.player.posX < actor.posX) {
                                    actor.requestedDir = 8;
                                }
                            }
                            break;
                        case 21:
                            if ((stepValue & 1) == 1) {
                                if (actor.posY > 10240) {
                                    actor.requestedDir = 1;
                                }
                            }
                            break;
                        case 22:
                            if ((stepValue & 2) == 2) {
                                if (actor.posY < 10240) {
                                    actor.requestedDir = 2;
                                }
                            }
                            break;
                        case 24:
                            if ((stepValue & 4) == 4) {
                                if (actor.posX > 12800) {
                                    actor.requestedDir = 4;
                                }
                            }
                            break;
                        case 28:
                            if ((stepValue & 8) == 8) {
                                if (actor.posX < 12800) {
                                    actor.requestedDir = 8;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (actor.requestedDir != 99) {
                        return;
                    }
                }
                // No ordered direction passed. With a side exit and the player on another pixel
                // row, the actor goes left if that is open, else right; otherwise up if open, else
                // down.
                if (((stepValue & 12) > 0) && ((game.player.posY >> 8) != (actor.posY >> 8))) {
                    if ((stepValue & 4) > 0) {
                        actor.requestedDir = 4;
                    } else {
                        actor.requestedDir = 8;
                    }
                } else if ((stepValue & 1) > 0) {
                    actor.requestedDir = 1;
                } else {
                    actor.requestedDir = 2;
                }
            } else {
                // Wander takes the first open exit in the order up, down, left, right, so
                // stepValue 12 gives left. The step index then advances and runs from 0 to 14.
                for (int dirIndex = 0; dirIndex < 4; dirIndex++) {
                    int dirBit = stepValue & directionTable[16 + dirIndex];
                    if (dirBit > 0) {
                        actor.requestedDir = dirBit;
                        break;
                    }
                }
                actor.stepIndex++;
                if (actor.stepIndex == 15) {
                    actor.stepIndex = 0;
                }
            }
        }
    }

    /**
     * Handles the actor's current cell: actors other than index 0 pick a direction at turning
     * cells, and index 0 eats pellets and power pellets. It then applies requestedDir if the
     * cell's mask has that exit, setting velocity, sprite row and dir.
     */
    public void handleCellContent(MazeActor actor) {
        int actorIndex = actor.index;
        // The cell is ((x + 12) / 4, (y + 4) / 4) in pixels: an actor at (52, 88) is in column 16,
        // row 23, which is index 752.
        int cellIndex = ((actor.posX + 3072) >> 10) + (((actor.posY + 1024) >> 10) << 5);
        int maskValue;
        if (actorIndex > 0) {
            // openMask limits these actors to new directions at corners and junctions, and only
            // once their delay has run down.
            maskValue = openMask[cellIndex];
            if ((actor.delay == 0) && (maskValue > 0) && (actor.state < 3)) {
                chooseDirection(actor, maskValue);
            } else if (actor.delay > 0) {
                actor.delay--;
            }
        } else {
            // wallMask lets a pending key direction take effect at the first cell with that exit.
            maskValue = wallMask[cellIndex];
            if (cellTypes[cellIndex] == 1) {
                game.score += 10;
                pelletsLeft--;
                // Clearing the last pellet ends the level by switching to STATE_SUCCESS.
                if (pelletsLeft == 0) {
                    game.tick = 0;
                    game.state = Pman.STATE_SUCCESS;
                }
                // The fruit appears for 90 frames when 180 pellets remain and again at 80.
                if ((pelletsLeft == 180) || (pelletsLeft == 80)) {
                    fruitTimer = 90;
                    game.fruit.active = true;
                }
                // The pellet is marked eaten and its pixel erased from the maze image, at the
                // cell's top-left plus 4.
                cellTypes[cellIndex] = 0;
                mazeGraphics.setColor(0);

                mazeGraphics.fillRect(4 + ((actor.posX & ~0x3ff) >> 8), 4 + ((actor.posY & ~0x3ff) >> 8), 1, 1);
            } else if (cellTypes[cellIndex] == 2) {
                // Frightened time shrinks with level: level 0 gives 340 frames, 5 and above
                // give 30.
                powerTimer = powerDurations[game.level < 6 ? game.level : 5];
                blink = false;
                game.bet = 200;
                cellTypes[cellIndex] = 0;
                mazeGraphics.setColor(0);
                // A power pellet is erased as a 3 by 3 square.
                mazeGraphics.fillRect(3 + ((actor.posX & ~0x3ff) >> 8), 3 + ((actor.posY & ~0x3ff) >> 8), 3, 3);

                // NORMAL ghosts 1 to 4 turn around and become FLEE with sprite column 10; ghosts
                // in any other state are left alone.
                for (int ghostIndex = 1; ghostIndex < 5; ghostIndex++) {
                    if (game.ghosts[ghostIndex].state == MazeActor.NORMAL) {
                        if (game.ghosts[ghostIndex].dir > -1) {
                            game.ghosts[ghostIndex].velX = -game.ghosts[ghostIndex].velX;
                            game.ghosts[ghostIndex].velY = -game.ghosts[ghostIndex].velY;
                            game.ghosts[ghostIndex].dir = oppositeDir[game.ghosts[ghostIndex].dir];
                        }
                        game.ghosts[ghostIndex].state = MazeActor.FLEE;
                        game.ghosts[ghostIndex].col = 10;
                    }
                }
            }
        }
        // FLEE runs at 300, DEAD at 768 (3 px per frame), and every other state at the level's
        // table value.
        int speed = (actor.state == MazeActor.FLEE ? 300 : actor.state == MazeActor.DEAD ? 768 : speedTable[actorIndex + speedOffset]);
        // A request whose bit is not in the mask stays pending and is retried on later calls. A
        // turn snaps the other axis to the cell grid, so the actor stays aligned with the
        // corridor.
        switch (actor.requestedDir) {
            case 1:
                if ((maskValue & 1) == 1) {
                    actor.setVelocity(0, -speed);
                    actor.row = (actorIndex == 0 ? 2 : directionRow[1]);
                    actor.dir = actor.requestedDir;
                    actor.requestedDir = -1;
                    actor.posX &= ~0x3ff;
                }
                break;
            case 2:
                if ((maskValue & 2) == 2) {
                    actor.setVelocity(0, speed);
                    actor.row = (actorIndex == 0 ? 3 : directionRow[2]);
                    actor.dir = actor.requestedDir;
                    actor.requestedDir = -1;
                    actor.posX &= ~0x3ff;
                }
                break;
            case 4:
                if ((maskValue & 4) == 4) {
                    actor.setVelocity(-speed, 0);
                    actor.row = (actorIndex == 0 ? 1 : directionRow[4]);
                    actor.dir = actor.requestedDir;
                    actor.requestedDir = -1;
                    actor.posY &= ~0x3ff;
                }
                break;
            case 8:
                if ((maskValue & 8) == 8) {
                    actor.setVelocity(speed, 0);
                    actor.row = (actorIndex == 0 ? 0 : directionRow[8]);
                    actor.dir = actor.requestedDir;
                    actor.requestedDir = -1;
                    actor.posY &= ~0x3ff;
                }
                break;
            case 16:
                // 16 stops the actor and falls through to default, which does nothing more.
                actor.setVelocity(0, 0);
            default:
                break;
        }
    }

    /**
     * Halts an actor heading into a cell whose wallMask is 0 by zeroing its velocity on that axis
     * and snapping to a cell edge. Up and left test the cell the next step would reach. Down and
     * right test cells ahead computed from the pixel position, and a second cell further on can
     * push the actor forward to the next edge.
     */
    public void stopAtWall(MazeActor actor) {
        switch (actor.dir) {
            case 1:
                if (wallMask[((actor.posX + 3328) >> 10) + (((actor.posY + actor.velY + 1024) >> 10) << 5)] == 0) {
                    actor.posY &= ~0x3ff;
                    actor.velY = 0;
                }
                break;
            case 2:
                int col = ((actor.posX >> 8) + 5) >> 2;
                int row = ((actor.posY >> 8) + 4) >> 2;
                int offset = col + (row << 5);
                // Offset 34 is one row down and two columns right of the computed cell; 66 is two
                // rows down in the same column.
                if (wallMask[34 + offset] == 0) {
                    actor.posY &= ~0x3ff;
                    actor.velY = 0;
                } else if (wallMask[66 + offset] == 0) {
                    if ((4 - (actor.posY & 768)) < actor.velY) {
                        actor.posY += 1024;
                        actor.posY &= ~0x3ff;
                        actor.velY = 0;
                    }
                }
                break;
            case 4:
                if (wallMask[((actor.posX + actor.velX + 3072) >> 10) + (((actor.posY + 1024) >> 10) << 5)] == 0) {
                    actor.posX &= ~0x3ff;
                    actor.velX = 0;
                }
                break;
            case 8:
                col = ((actor.posX >> 8) + 4) >> 2;
                row = ((actor.posY >> 8) + 5) >> 2;
                offset = col + (row << 5);
                // Offsets 3 and 4 are three and four columns right, in the same row.
                if (wallMask[3 + offset] == 0) {
                    actor.posX &= ~0x3ff;
                    actor.velX = 0;
                } else if (wallMask[4 + offset] == 0) {
                    if ((4 - (actor.posX & 768)) < actor.velX) {
                        actor.posX += 1024;
                        actor.posX &= ~0x3ff;
                        actor.velX = 0;
                    }
                }
            default:
        }
    }

    /**
     * Maps game actions to direction bits, with FIRE acting as down. The choice waits in
     * requestedDir until handleCellContent finds that exit open. Other keys leave it unchanged,
     * and lastKey keeps the raw code either way.
     */
    public void keyPressed(int keyCode) {
        lastKey = keyCode;
        switch (getGameAction(keyCode)) {
            case UP:
                game.player.requestedDir = 1;
                break;
            case LEFT:
                game.player.requestedDir = 4;
                break;
            case RIGHT:
                game.player.requestedDir = 8;
                break;
            case DOWN:
                game.player.requestedDir = 2;
                break;
            case FIRE:
                game.player.requestedDir = 2;
                break;
        }
    }
}
