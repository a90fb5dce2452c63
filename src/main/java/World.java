/*
 * Loads one scene from a binary stream into parallel byte arrays: a nibble-packed tile grid,
 * objects, conditions, commands, events, a separated text table and encounter pairs. It then draws
 * the scene as an isometric view into Game.backBuffer and copies that to the screen. load must run
 * before isPassable or render, because both read the arrays it allocates. render draws the world
 * through drawWorld unless the current event step is a full-screen caption, and then overlays the
 * current command's dialog, message box or caption. drawWorld shares a cached view with Game:
 * frontBuffer, objectCache, viewCacheX and viewCacheY record which scene and origin the saved
 * image shows, so later frames can shift that image instead of redrawing every tile.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// World tile map, scene objects, and per-scene action/dialog data
public final class World {
    /**
     * Shared by every World instance for tile and object frames; tiles only ever use frames 0 to
     * 6, taken from the low three bits of a tile value.
     */
    public static SpriteSheet sprites;
    /**
     * Idle animation counter, wrapped at 8 by drawWorld: ticks 0 to 3 show one idle frame and
     * ticks 4 to 7 show the other.
     */
    public int frame = 0;
    /**
     * Walk animation counter, wrapped at 4 by drawWorld: ticks 0 and 1 show one walk frame and
     * ticks 2 and 3 show the other.
     */
    public int stepFrame = 0;
    public byte height;
    public byte width;
    public byte objectCount;
    /**
     * Compared with Game.objectCache to tell whether the cached front buffer was drawn from this
     * scene.
     */
    private byte viewKey;
    /**
     * Indexed [x][y], with values 0 to 15 from one nibble each; isPassable treats values below 7
     * as walkable, and drawWorld skips any value whose low three bits are all set.
     */
    public byte[][] tiles;
    /**
     * objX, objY, objSprite and objActive are parallel arrays of length objectCount; only entries
     * with objActive above 0 are drawn.
     */
    public byte[] objX;
    public byte[] objY;
    public byte[] objSprite;
    public byte[] objActive;
    /**
     * The map cell drawn at the base screen position; load does not set originX or originY, so
     * they keep whatever value they held before load ran.
     */
    public byte originX;
    public byte originY;
    public byte eventCount;
    private byte conditionCount;
    private byte commandCount;
    private byte textCount;
    /**
     * Per event, indexes into the condition arrays.
     */
    public byte[][] eventConditions;
    /**
     * Per event, indexes into the command arrays; render reads the entry at Game.scriptStep of the
     * current event.
     */
    public byte[][] eventCommands;
    public byte[] eventState;
    public byte[] conditionType;
    public byte[] commandType;
    public byte[] conditionArg1;
    public byte[] conditionArg2;
    public byte[] conditionArg3;
    public byte[] conditionArg4;
    public byte[] commandArg1;
    public byte[] commandArg2;
    public byte[] commandArg3;
    public byte[] commandArg4;
    /**
     * The whole decoded text, with separators still in it; textStarts and textEnds hold inclusive
     * char bounds for each entry.
     */
    public String text;
    public short[] textStarts;
    public short[] textEnds;
    public byte encounterCount;
    public byte extraHigh;
    public byte[] encounterEnemy;
    public byte[] encounterScene;
    /**
     * Each log string holds a label and the milliseconds spent in one stage of the most recent
     * drawWorld call, and starts as "0".
     */
    public static String drawBufLog = "0";
    public static String drawTiledLog = "0";
    public static String drawObjectLog = "0";
    public static String saveBufLog = "0";
    public static String drawPeopleLog = "0";
    public static String drawScreenLog = "0";
    
    /**
     * Every section reads its counts before its data, so the fields must be read in exactly this
     * order. A stream that ends early throws EOFException from DataInputStream. A count byte above
     * 127 reads as negative, and sizing an array with it throws NegativeArraySizeException.
     */
    public void load(InputStream input, byte viewKey) throws IOException {
        this.viewKey = viewKey;
        DataInputStream in = new DataInputStream(input);
        this.width = in.readByte();
        this.height = in.readByte();
        
        // Tiles are packed two per byte, high nibble first
        this.tiles = new byte[this.width][this.height];
        // Rounds up to whole bytes because + binds before >>: a 5 by 3 map has 15 cells, so (15 +
        // 1) >> 1 = 8 bytes, and the low nibble of the last byte goes unused.
        byte[] packed = new byte[this.width * this.height + 1 >> 1];
        in.readFully(packed);
        
        int packedIndex = 0;
        int highNibble = 1;
        // y is the outer loop, so the stream holds the map row by row even though the array is
        // indexed [x][y].
        for (byte y = 0; y < this.height; ++y) {
            for (byte x = 0; x < this.width; ++x) {
                // The byte is sign-extended before the shift, so the & 0xF mask is what keeps the
                // result within 0 to 15; the byte 0xA3 yields 10 for the high nibble and 3 for the
                // low one.
                this.tiles[x][y] = (highNibble != 0) ? ((byte)(packed[packedIndex] >>> 4 & 0xF)) : ((byte)(packed[packedIndex] & 0xF));
                // packedIndex moves on only after a low nibble has been taken, which pairs each
                // byte with two consecutive cells.
                highNibble = ((highNibble == 0) ? 1 : 0);
                if (highNibble != 0) {
                    ++packedIndex;
                }
            }
        }
        
        this.objectCount = in.readByte();
        this.objX = new byte[this.objectCount];
        this.objY = new byte[this.objectCount];
        this.objSprite = new byte[this.objectCount];
        this.objActive = new byte[this.objectCount];
        // Each object takes four bytes, read in the order x, y, sprite, active.
        for (int i = 0; i < this.objectCount; ++i) {
            this.objX[i] = in.readByte();
            this.objY[i] = in.readByte();
            this.objSprite[i] = in.readByte();
            this.objActive[i] = in.readByte();
        }
        
        // Conditions are interleaved: each holds its type, then arg1 unless the type is 1, then one
        // byte from each later arg array while its index is below that array's count. Changing
        // this order breaks every later field.
        this.conditionCount = in.readByte();
        // These three counts size args 2 to 4 separately from conditionCount.
        byte conditionArg2Count = in.readByte();
        byte conditionArg3Count = in.readByte();
        byte conditionArg4Count = in.readByte();
        this.conditionType = new byte[this.conditionCount];
        this.conditionArg1 = new byte[this.conditionCount];
        // Args 2 to 4 are sized by their own counts, so only the first conditionArg2Count,
        // conditionArg3Count or conditionArg4Count conditions carry those bytes.
        this.conditionArg2 = new byte[conditionArg2Count];
        this.conditionArg3 = new byte[conditionArg3Count];
        this.conditionArg4 = new byte[conditionArg4Count];
        for (byte idx = 0; idx < this.conditionCount; ++idx) {
            this.conditionType[idx] = in.readByte();
            // Type 1 stores no arg1 byte and its conditionArg1 stays 0.
            if (this.conditionType[idx] != 1) {
                this.conditionArg1[idx] = in.readByte();
            }
            // With conditionCount 3 and conditionArg2Count 1, condition 0 reads type, arg1 and
            // arg2, while conditions 1 and 2 read only type and arg1.
            if (idx < conditionArg2Count) {
                this.conditionArg2[idx] = in.readByte();
            }
            if (idx < conditionArg3Count) {
                this.conditionArg3[idx] = in.readByte();
            }
            if (idx < conditionArg4Count) {
                this.conditionArg4[idx] = in.readByte();
            }
        }
        
        // Commands use the same interleaved layout as conditions, and types 1 and 16 store no
        // arg1 byte.
        this.commandCount = in.readByte();
        // These counts play the same role for command args 2 to 4 as the condition counts above.
        byte commandArg2Count = in.readByte();
        byte commandArg3Count = in.readByte();
        byte commandArg4Count = in.readByte();
        this.commandType = new byte[this.commandCount];
        this.commandArg1 = new byte[this.commandCount];
        this.commandArg2 = new byte[commandArg2Count];
        this.commandArg3 = new byte[commandArg3Count];
        this.commandArg4 = new byte[commandArg4Count];
        for (byte idx = 0; idx < this.commandCount; ++idx) {
            this.commandType[idx] = in.readByte();
            if (this.commandType[idx] != 1 && this.commandType[idx] != 16) {
                this.commandArg1[idx] = in.readByte();
            }
            if (idx < commandArg2Count) {
                this.commandArg2[idx] = in.readByte();
            }
            if (idx < commandArg3Count) {
                this.commandArg3[idx] = in.readByte();
            }
            if (idx < commandArg4Count) {
                this.commandArg4[idx] = in.readByte();
            }
        }
        
        // Each event is a state byte, then length-prefixed condition indexes and length-prefixed
        // command indexes. render uses the command indexes on the command arrays.
        this.eventCount = in.readByte();
        this.eventConditions = new byte[this.eventCount][];
        this.eventCommands = new byte[this.eventCount][];
        this.eventState = new byte[this.eventCount];
        // For example, the bytes 0, 2, 5, 6, 1, 9 give an event with state 0, conditions [5, 6]
        // and commands [9].
        for (byte event = 0; event < this.eventCount; ++event) {
            this.eventState[event] = in.readByte();
            byte conditionsLength = in.readByte();
            this.eventConditions[event] = new byte[conditionsLength];
            for (byte x = 0; x < conditionsLength; ++x) {
                this.eventConditions[event][x] = in.readByte();
            }
            byte commandsLength = in.readByte();
            this.eventCommands[event] = new byte[commandsLength];
            for (byte x = 0; x < commandsLength; ++x) {
                this.eventCommands[event][x] = in.readByte();
            }
        }
        
        this.textCount = in.readByte();
        // An unsigned big-endian 16-bit byte length: the bytes 0x01 and 0x2C give 300 bytes, which
        // is 150 chars.
        int textBytes = (in.readUnsignedByte() << 8) + in.readUnsignedByte();
        // The arrays hold one more slot than textCount, because n separators split the text into n
        // + 1 entries.
        this.textStarts = new short[this.textCount + 1];
        this.textEnds = new short[this.textCount + 1];
        
        // Text is stored as big-endian UTF-16 chars, entries separated by '|'
        byte[] textData = new byte[textBytes];
        in.readFully(textData);
        StringBuffer buffer = new StringBuffer();
        for (int ci = 0; ci < textBytes; ci += 2) {
            // Shifting the high byte sign-extends it, but the char cast keeps only the low 16
            // bits: 0x80 and 0x01 give -32768 + 1, which casts to char 0x8001.
            buffer.append((char)((textData[ci] << 8) + (textData[ci + 1] & 0xFF)));
        }
        this.text = new String(buffer);
        
        // start holds the index of the last separator seen, beginning at -1. For "ab|cd", the '|'
        // at 2 gives entry 0 the bounds 0 to 1, and the lines after the loop give entry 1 the
        // bounds 3 to 4. In "a||b" the middle entry gets start 2 and end 1, which render's
        // substring turns into an empty string.
        byte textIndex = 0;
        short start = -1;
        for (short pos = 0; pos < textBytes >> 1; ++pos) {
            if (buffer.charAt(pos) == '|') {
                this.textStarts[textIndex] = (short)(start + 1);
                this.textEnds[textIndex] = (short)(pos - 1);
                ++textIndex;
                start = pos;
            }
        }
        // The last entry is always written, so text with no separator becomes a single entry
        // covering all of it, and zero text bytes give start 0 and end -1, which is an empty
        // entry.
        this.textStarts[textIndex] = (short)(start + 1);
        this.textEnds[textIndex] = (short)((textBytes >> 1) - 1);
        
        // High nibble is a separate value, low nibble is the pair count
        this.encounterCount = in.readByte();
        // A count byte of 0 or a negative one leaves encounterEnemy, encounterScene and extraHigh as
        // they were, which is null after a fresh load.
        if (this.encounterCount > 0) {
            // The count byte 0x23 gives extraHigh 2 and three enemy and scene pairs, which is six
            // more bytes; extraHigh is only reached for a positive byte, so it lies in 0 to 7.
            this.extraHigh = (byte)(this.encounterCount >> 4);
            this.encounterCount &= 15;
            this.encounterEnemy = new byte[this.encounterCount];
            this.encounterScene = new byte[this.encounterCount];
            for (byte x2 = 0; x2 < this.encounterCount; ++x2) {
                this.encounterEnemy[x2] = in.readByte();
                this.encounterScene[x2] = in.readByte();
            }
        }
    }
    
    /**
     * Cells outside the map are blocked, so callers can probe neighbours without checking bounds;
     * tile values 0 to 6 pass and 7 to 15 block.
     */
    public boolean isPassable(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return false;
        }
        return this.tiles[x][y] < 7;
    }
    
    /**
     * Draws tiles, objects and the character into Game.backBuffer, then copies it to graphics. The
     * view is centered when the character's cell equals Game.restX and Game.restY. Otherwise the
     * whole world is offset half a step toward the facing direction, which gives an in-between
     * position while walking.
     */
    private void drawWorld(Graphics graphics, int facing, int cellX, int cellY) {
        boolean centered;
        int baseX;
        int baseY;
        if (Game.restX == cellX && Game.restY == cellY) {
            baseX = 105;
            baseY = 144;
            centered = true;
        }
        else {
            // Facings 1 and 7 move x by -8 and facings 3 and 5 by +8, while facings 1 and 3 move y
            // by -4 and facings 5 and 7 by +4; facing 5 gives a base of (113, 148), and even
            // facings keep (105, 144).
            baseX = 105 + ((facing == 1 || facing == 7) ? -8 : 0) + ((facing == 3 || facing == 5) ? 8 : 0);
            baseY = 144 + ((facing == 1 || facing == 3) ? -4 : 0) + ((facing == 7 || facing == 5) ? 4 : 0);
            centered = false;
        }
        
        long startMillis = System.currentTimeMillis();
        Graphics buffer = Game.backBuffer.getGraphics();
        buffer.setColor(0);
        buffer.fillRect(0, 0, 240, 320);
        
        // A cell dx, dy away from the origin lands at baseX + 16 * (dx - dy) and baseY + 8 * (dx +
        // dy), so one step in x moves 16 right and 8 down. A full redraw happens when there is no
        // cached image, the scene differs, or the origin has moved more than one cell in combined
        // x and y distance.
        if (Game.frontBuffer == null || Game.objectCache != this.viewKey || Math.abs(Game.viewCacheX - this.originX) + Math.abs(Game.viewCacheY - this.originY) > 1) {
            for (byte x = 0; x < this.width; ++x) {
                for (byte y = 0; y < this.height; ++y) {
                    // Values 7 and 15 draw nothing, and values 8 to 14 draw frames 0 to 6, so tile
                    // 9 shows frame 1 even though isPassable blocks it.
                    if ((this.tiles[x][y] & 0x7) != 0x7) {
                        sprites.drawFrame(buffer, this.tiles[x][y] & 0x7, baseX + (x - this.originX << 4) - (y - this.originY << 4), baseY + (x - this.originX << 3) + (y - this.originY << 3));
                    }
                }
            }
            // Objects are drawn after all tiles and in index order, so later objects cover earlier
            // ones and every object covers the tiles.
            for (byte index = 0; index < this.objectCount; ++index) {
                if (this.objActive[index] > 0) {
                    sprites.drawFrame(buffer, this.objSprite[index], baseX + (this.objX[index] - this.originX << 4) - (this.objY[index] - this.originY << 4), baseY + (this.objX[index] - this.originX << 3) + (this.objY[index] - this.originY << 3));
                }
            }
        }
        else {
            // Otherwise the cached image is reused, moved by the projected origin difference: a
            // cache one cell ahead in x shifts it by (16, 8).
            int shiftX = (Game.viewCacheX - this.originX << 4) - (Game.viewCacheY - this.originY << 4);
            int shiftY = (Game.viewCacheX - this.originX << 3) + (Game.viewCacheY - this.originY << 3);
            if (!centered) {
                // These per-facing amounts equal the baseX and baseY offsets above, so the cached
                // image moves with the same half-step as the freshly drawn parts.
                shiftX = shiftX - ((facing == 1) ? 8 : 0) - ((facing == 7) ? 8 : 0) + ((facing == 3) ? 8 : 0) + ((facing == 5) ? 8 : 0);
                shiftY = shiftY - ((facing == 1) ? 4 : 0) + ((facing == 7) ? 4 : 0) - ((facing == 3) ? 4 : 0) + ((facing == 5) ? 4 : 0);
            }
            buffer.setColor(0);
            buffer.fillRect(0, 0, 240, 320);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            buffer.drawImage(Game.frontBuffer, shiftX, shiftY, 20);
            drawBufLog = new StringBuffer().append("drawBufG: ").append(System.currentTimeMillis() - startMillis).toString();
            
            long tiledStart = System.currentTimeMillis();
            // Each of the four clauses applies only when the cached origin differs in that
            // direction. It then limits redrawn tiles to the screen edge band that the shift
            // exposed: x below 16, y below 8, x at or beyond 201, or y at or beyond 294. Tiles
            // outside those bands are left to the shifted image.
            if (shiftX != 0 || shiftY != 0) {
                for (byte x = 0; x < this.width; ++x) {
                    for (byte y = 0; y < this.height; ++y) {
                        if ((this.tiles[x][y] & 0x7) != 0x7) {
                            short sx = (short)(baseX + (x - this.originX << 4) - (y - this.originY << 4));
                            short sy = (short)(baseY + (x - this.originX << 3) + (y - this.originY << 3));
                            if ((Game.viewCacheX <= this.originX || sx < 16 || sy < 8) && (Game.viewCacheY >= this.originY || sx < 16 || sy >= 294) && (Game.viewCacheX >= this.originX || sx >= 201 || sy >= 294) && (Game.viewCacheY <= this.originY || sx >= 201 || sy < 8)) {
                                sprites.drawFrame(buffer, this.tiles[x][y] & 0x7, sx, sy);
                            }
                        }
                    }
                }
            }
            drawTiledLog = new StringBuffer().append("drawTiled: ").append(System.currentTimeMillis() - tiledStart).toString();
            
            startMillis = System.currentTimeMillis();
            boolean anyDrawn = false;
            // An object is drawn only if isFrameInside returns false for every rectangle whose
            // direction applies. Once one object is drawn, anyDrawn forces every later active
            // object to be drawn too, so they still cover it as in the full redraw.
            if (Game.viewCacheX != this.originX || Game.viewCacheY != this.originY || Game.objectCache != this.viewKey) {
                for (byte index = 0; index < this.objectCount; ++index) {
                    if (this.objActive[index] > 0) {
                        short sx = (short)(baseX + (this.objX[index] - this.originX) * 16 - (this.objY[index] - this.originY) * 16);
                        short sy = (short)(baseY + (this.objX[index] - this.originX) * 8 + (this.objY[index] - this.originY) * 8);
                        if (anyDrawn || (Game.viewCacheX <= this.originX || !sprites.isFrameInside(this.objSprite[index], sx, sy, 16, 8, 239, 319)) && (Game.viewCacheY >= this.originY || !sprites.isFrameInside(this.objSprite[index], sx, sy, 16, 0, 239, 303)) && (Game.viewCacheX >= this.originX || !sprites.isFrameInside(this.objSprite[index], sx, sy, 0, 0, 209, 303)) && (Game.viewCacheY <= this.originY || !sprites.isFrameInside(this.objSprite[index], sx, sy, 0, 8, 209, 319))) {
                            sprites.drawFrame(buffer, this.objSprite[index], sx, sy);
                            anyDrawn = true;
                        }
                    }
                }
            }
        }
        
        // The cache is refreshed only for a centered view, and this copy happens before the
        // character is drawn. The saved frontBuffer therefore holds tiles and objects without the
        // character, taken at the recorded scene and origin.
        if (centered && (Game.viewCacheX != this.originX || Game.viewCacheY != this.originY || Game.objectCache != this.viewKey)) {
            Game.objectCache = this.viewKey;
            Game.viewCacheX = this.originX;
            Game.viewCacheY = this.originY;
            graphics.drawImage(Game.backBuffer, 0, 0, 20);
            drawObjectLog = new StringBuffer().append("drawObject: ").append(System.currentTimeMillis() - startMillis).toString();
            long saveStart = System.currentTimeMillis();
            // Game.frontBuffer is the mutable image that the Game constructor creates.
            Game.frontBuffer.getGraphics().drawImage(Game.backBuffer, 0, 0, 20);
            saveBufLog = new StringBuffer().append("Save SB: ").append(System.currentTimeMillis() - saveStart).toString();
            startMillis = System.currentTimeMillis();
        }
        
        // The character is drawn, and the animation counters advance, only when its cell lies
        // inside the map.
        if (cellX >= 0 && cellY >= 0 && cellX < this.width && cellY < this.height) {
            ++this.frame;
            ++this.stepFrame;
            if (this.stepFrame == 4) {
                this.stepFrame = 0;
            }
            if (this.frame == 8) {
                this.frame = 0;
            }
            // Facings below 2 use frames 0 to 3, below 4 use 4 to 7, below 6 use 8 to 11 and below
            // 8 use 12 to 15; in each group the first two frames are the idle pair and the last
            // two the walk pair. A facing of 8 or more draws no character.
            if (facing < 2) {
                if (centered) {
                    if (this.frame < 4) {
                        // The character uses the fixed 105 and 144 rather than baseX and baseY, so
                        // it stays put while the world slides under it; a cell equal to the origin
                        // lands at (105, 144).
                        Game.actorSprite.drawFrame(buffer, 0, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                    else if (this.frame < 8) {
                        Game.actorSprite.drawFrame(buffer, 1, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                    else {
                        this.frame = 0;
                        Game.actorSprite.drawFrame(buffer, 0, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                }
                else if (this.stepFrame < 2) {
                    Game.actorSprite.drawFrame(buffer, 2, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                }
                else if (this.stepFrame < 4) {
                    Game.actorSprite.drawFrame(buffer, 3, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                }
                else if (this.stepFrame < 5) {
                    Game.actorSprite.drawFrame(buffer, 1, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    this.stepFrame = 0;
                }
                else {
                    Game.actorSprite.drawFrame(buffer, 2, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    this.stepFrame = 0;
                }
            }
            else if (facing < 4) {
                if (centered) {
                    if (this.frame < 4) {
                        Game.actorSprite.drawFrame(buffer, 4, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                    else if (this.frame < 8) {
                        Game.actorSprite.drawFrame(buffer, 5, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                    else {
                        this.frame = 0;
                        Game.actorSprite.drawFrame(buffer, 4, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                }
                else if (this.stepFrame < 2) {
                    Game.actorSprite.drawFrame(buffer, 6, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                }
                else if (this.stepFrame < 4) {
                    Game.actorSprite.drawFrame(buffer, 7, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                }
                else if (this.stepFrame < 5) {
                    Game.actorSprite.drawFrame(buffer, 5, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    this.stepFrame = 0;
                }
                else {
                    Game.actorSprite.drawFrame(buffer, 6, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    this.stepFrame = 0;
                }
            }
            else if (facing < 6) {
                if (centered) {
                    if (this.frame < 4) {
                        Game.actorSprite.drawFrame(buffer, 8, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                    else if (this.frame < 8) {
                        Game.actorSprite.drawFrame(buffer, 9, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                    else {
                        this.frame = 0;
                        Game.actorSprite.drawFrame(buffer, 8, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                }
                else if (this.stepFrame < 2) {
                    Game.actorSprite.drawFrame(buffer, 10, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                }
                else if (this.stepFrame < 4) {
                    Game.actorSprite.drawFrame(buffer, 11, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                }
                else if (this.stepFrame < 5) {
                    Game.actorSprite.drawFrame(buffer, 9, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    this.stepFrame = 0;
                }
                else {
                    Game.actorSprite.drawFrame(buffer, 10, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    this.stepFrame = 0;
                }
            }
            else if (facing < 8) {
                if (centered) {
                    if (this.frame < 4) {
                        Game.actorSprite.drawFrame(buffer, 12, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                    else if (this.frame < 8) {
                        Game.actorSprite.drawFrame(buffer, 13, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                    else {
                        this.frame = 0;
                        Game.actorSprite.drawFrame(buffer, 12, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    }
                }
                else if (this.stepFrame < 2) {
                    Game.actorSprite.drawFrame(buffer, 14, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                }
                else if (this.stepFrame < 4) {
                    Game.actorSprite.drawFrame(buffer, 15, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                }
                else if (this.stepFrame < 5) {
                    Game.actorSprite.drawFrame(buffer, 13, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    this.stepFrame = 0;
                }
                else {
                    Game.actorSprite.drawFrame(buffer, 14, 105 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 144 + (cellX - this.originX << 3) + (cellY - this.originY << 3));
                    this.stepFrame = 0;
                }
            }
            
            // Redraw objects that overlap the character so they appear in front of it
            buffer.setClip(109, 127, 22, 30);
            for (byte index = 0; index < this.objectCount; ++index) {
                if (this.objActive[index] > 0 && (cellX <= this.objX[index] && cellY <= this.objY[index] || Game.restX <= this.objX[index] && Game.restY <= this.objY[index]) && (cellX != this.objX[index] || cellY != this.objY[index]) && (Game.restX != this.objX[index] || Game.restY != this.objY[index]) && sprites.isFrameVisible(this.objSprite[index], baseX + (this.objX[index] - this.originX << 4) - (this.objY[index] - this.originY << 4), baseY + (this.objX[index] - this.originX << 3) + (this.objY[index] - this.originY << 3), 109 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 127 + (cellX - this.originX << 3) + (cellY - this.originY << 3), 130 + (cellX - this.originX << 4) - (cellY - this.originY << 4), 156 + (cellX - this.originX << 3) + (cellY - this.originY << 3))) {
                    sprites.drawFrame(buffer, this.objSprite[index], baseX + (this.objX[index] - this.originX << 4) - (this.objY[index] - this.originY << 4), baseY + (this.objX[index] - this.originX << 3) + (this.objY[index] - this.originY << 3));
                }
            }
            // Restoring the full clip keeps later drawing on this buffer from being cut to the
            // character box.
            buffer.setClip(0, 0, 240, 320);
        }
        drawPeopleLog = new StringBuffer().append("draw People: ").append(System.currentTimeMillis() - startMillis).toString();
        long screenStart = System.currentTimeMillis();
        // The second copy to the screen carries the character and the objects redrawn over it.
        graphics.drawImage(Game.backBuffer, 0, 0, 20);
        drawScreenLog = new StringBuffer().append("draw Screen: ").append(System.currentTimeMillis() - screenStart).toString();
    }
    
    /**
     * Game.instance.currentEvent of -1 means no event is running, and in that case only the world
     * is drawn.
     */
    public void render(Graphics graphics, int facing, int cellX, int cellY) {
        // Type 8 is a full-screen caption, so the world is not drawn under it. The currentEvent
        // check runs first, so the array lookup is skipped when no event runs.
        if (Game.instance.currentEvent == -1 || this.commandType[this.eventCommands[Game.instance.currentEvent][Game.scriptStep]] != 8) {
            this.drawWorld(graphics, facing, cellX, cellY);
        }
        if (Game.instance.currentEvent == -1) {
            return;
        }
        // The step's entry in the event's command list indexes every command array.
        byte command = this.eventCommands[Game.instance.currentEvent][Game.scriptStep];
        switch (this.commandType[command]) {
            // For type 6, commandArg2 gives the text entry, and commandArg1 values 1 and 2 each
            // insert a different fixed prefix; any other value adds none.
            case 6: {
                int panelTop = 250;
                byte textIndex = this.commandArg2[command];
                String caption = this.text.substring(this.textStarts[textIndex], this.textEnds[textIndex] + 1);
                if (this.commandArg1[command] == 1) {
                    caption = new StringBuffer(caption).insert(0, "\u8fc8\u514b\u5c14\uff1a").toString();
                }
                if (this.commandArg1[command] == 2) {
                    caption = new StringBuffer(caption).insert(0, "\u6797\u80af\uff1a").toString();
                }
                Game.drawPanel(graphics, 0, 1 + panelTop, 238, 318, true);
                // Each page holds two lines of textCharsPerLine chars: with 10 chars per line,
                // page 1 takes chars 20 to 39, or up to the end of the caption if it is shorter.
                int lineOffset = Game.dialogPage * Game.textCharsPerLine * 2;
                String line = caption.substring(lineOffset, (lineOffset + (Game.textCharsPerLine << 1) < caption.length()) ? (lineOffset + (Game.textCharsPerLine << 1)) : caption.length());
                graphics.setColor(0);
                if (line.length() <= Game.textCharsPerLine) {
                    graphics.drawString(line, 240 - Game.textCharsPerLine * Game.font.charWidth('\u4e2d') >> 1, (320 - panelTop - 2 * Game.font.getHeight() - (Game.font.getHeight() >> 2) >> 1) + panelTop, 20);
                }
                else {
                    graphics.drawString(line.substring(0, Game.textCharsPerLine), 240 - Game.textCharsPerLine * Game.font.charWidth('\u4e2d') >> 1, (320 - panelTop - 2 * Game.font.getHeight() - (Game.font.getHeight() >> 2) >> 1) + panelTop, 20);
                    graphics.drawString(line.substring(Game.textCharsPerLine, line.length()), 240 - Game.textCharsPerLine * Game.font.charWidth('\u4e2d') >> 1, (320 - panelTop - 2 * Game.font.getHeight() - (Game.font.getHeight() >> 2) >> 1) + panelTop + Game.font.getHeight() + (Game.font.getHeight() >> 2), 20);
                }
                if (Game.dialogPage == 0) {
                    // Highlight the speaker name prefix on the first page
                    graphics.setColor(9800176);
                    graphics.drawString(line.substring(0, line.indexOf("\uff1a") + 1), 240 - Game.textCharsPerLine * Game.font.charWidth('\u4e2d') >> 1, (320 - panelTop - 2 * Game.font.getHeight() - (Game.font.getHeight() >> 2) >> 1) + panelTop, 20);
                    break;
                }
                break;
            }
            case 7: {
                // For type 7, commandArg1 gives the text entry, and Game.drawMessageBox does all
                // of its drawing.
                byte textIndex = this.commandArg1[command];
                Game.drawMessageBox(graphics, this.text.substring(this.textStarts[textIndex], this.textEnds[textIndex] + 1));
                break;
            }
            // For type 8, commandArg1 gives the text entry; the screen is cleared to black and the
            // caption is drawn in white.
            case 8: {
                byte textIndex = this.commandArg1[command];
                String caption = this.text.substring(this.textStarts[textIndex], this.textEnds[textIndex] + 1);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                // Rows of textCharsPerLine chars are centered at x 120 with anchor 17, which is
                // Graphics.TOP | Graphics.HCENTER. Rows step by one font height from the same
                // start as the two-line block, so captions longer than two rows extend further
                // down. An empty caption draws no rows.
                for (byte row = 0; caption.length() > Game.textCharsPerLine * row; ++row) {
                    if (caption.length() > Game.textCharsPerLine * (row + 1)) {
                        graphics.drawString(caption.substring(Game.textCharsPerLine * row, Game.textCharsPerLine * (row + 1)), 120, (320 - 2 * Game.font.getHeight() - (Game.font.getHeight() >> 2) >> 1) + Game.font.getHeight() * row, 17);
                    }
                    else {
                        graphics.drawString(caption.substring(Game.textCharsPerLine * row, caption.length()), 120, (320 - 2 * Game.font.getHeight() - (Game.font.getHeight() >> 2) >> 1) + Game.font.getHeight() * row, 17);
                    }
                }
                break;
            }
        }
    }
}
