/*
 * Implements a complete MIDP side-scrolling game on one Canvas. A background thread repaints about
 * every 25 ms, and paint both advances the game and draws it, switching on screen (splash, menus,
 * help, game) and, during play, on gameState. Each play tick rebuilds a visible-sprite list on
 * every fourth frame and advances animations and lifetimes. It then turns keys and sprite overlaps
 * into queued events and runs each event's bytecode from script; the effects move sprites, change
 * their state or type, and update inventory, ammo and level flags. Sprites live in parallel static
 * arrays indexed by slot, with boxes in eighth-pixel units offset by shared group offsets. Levels,
 * the collision-event table and images are read from resources, and progress, per-level flags and
 * settings are kept in RecordStore records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Set when the hero dies. keyPressed then drops every key except the right soft key (-4), and
     * the first key it accepts clears this flag.
     */
    public static boolean keyLocked = false;
    /**
     * True while a level or its images load. keyPressed and keyReleased return at once while it is
     * set.
     */
    public static boolean loading = false;

    /**
     * One player per sound resource. runEvent plays them by event id, and pickups, doors, menus
     * and deaths also play them directly.
     */
    public static SoundPlayer trackNewborn = new SoundPlayer("/newborn.mid");
    public static SoundPlayer trackPadaet = new SoundPlayer("/padaet.mid");
    public static SoundPlayer trackStrel1 = new SoundPlayer("/strel1.mid");
    public static SoundPlayer trackStreln = new SoundPlayer("/streln.mid");
    public static SoundPlayer trackDoor4 = new SoundPlayer("/door4.mid");
    public static SoundPlayer trackPosoh1 = new SoundPlayer("/posoh1.mid");
    public static SoundPlayer trackBoom = new SoundPlayer("/boom.mid");
    public static SoundPlayer trackPred01 = new SoundPlayer("/pred01.mid");
    public static SoundPlayer trackFly2 = new SoundPlayer("/fly2.mid");
    public static SoundPlayer trackDead1 = new SoundPlayer("/dead1.mid");
    public static SoundPlayer trackClose1 = new SoundPlayer("/close1.mid");
    public static SoundPlayer trackFlyedin1 = new SoundPlayer("/flyedin1.mid");
    public static SoundPlayer trackGreeboom = new SoundPlayer("/greeboom.mid");

    /**
     * Current SCREEN_ value. Only setScreen assigns it, after releasing all keys, and paint
     * switches on it.
     */
    public static int screen;
    /**
     * Set by showNotify during play. paint then skips game ticks and draws the pause box, and the
     * next key press clears it without acting on that key.
     */
    public static boolean suspended = false;

    /**
     * Key flags are set by keyPressed and cleared by keyReleased, by resetKeys or by the code that
     * consumes them. Menus reuse keyUp and keyKick as up and down, and keyMoveLeft and
     * keyMoveRight as left and right.
     */
    public static boolean keyJumpLeft = false;
    public static boolean keyUp = false;
    public static boolean keyJumpRight = false;
    public static boolean keyMoveLeft = false;
    public static boolean keyShoot = false;
    public static boolean keyMoveRight = false;
    public static boolean keyInventory = false;
    public static boolean keyKick = false;
    public static boolean keyExtra = false;
    public static boolean keyDoor = false;
    public static boolean keySelect = false;
    public static boolean keySoftRight = false;

    /**
     * Time the splash or a game session started, from System.currentTimeMillis. The splash uses it
     * for its 3 s and 4 s steps.
     */
    public long startTime;
    /**
     * Set the first time SCREEN_GAME is entered. After that, the menu's first item resumes the
     * game already in memory instead of reloading the saved one.
     */
    public static boolean difficultyApplied = false;

    private static GameCanvas instance = null;
    /**
     * Font.getFont takes face, style and size. Here 0 is the system face, plain style and medium
     * size, and 8 is the small size.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);


    private static final Font plainFont = Font.getFont(0, 0, 0);
    private static final Font boldFont = Font.getFont(0, Font.STYLE_BOLD, 0);

    // Thread object for graphics
    public Thread thread;

    // размеры экрана
    private static final int VIEW_WIDTH = 132;
    private static final int VIEW_HEIGHT = 176;

    /**
     * Each of the 100 slots owns LEN_SPRITE_BASE shorts of spriteData starting at slot * 10, so
     * slot 7's health is spriteData[79].
     */
    private static final int MAX_SPRITE_AMOUNT = 100;
    private static final int LEN_SPRITE_BASE = 10;

    // смещения полей спрайта в spriteData
    private static final int S_DX = 0;
    private static final int S_DY = 1;
    private static final int S_FLIP = 2;
    private static final int S_STATE = 3;
    private static final int S_ANIM_TIMER = 4;
    private static final int S_LIFETIME = 5;
    private static final int S_KIND = 6;
    private static final int S_ANCHOR_X = 7;
    private static final int S_ANCHOR_Y = 8;
    private static final int S_HEALTH = 9;

    private static final int PIXEL_OFFSET_X = 0;
    /**
     * Added before the >> 3 that turns eighth-pixel units into pixels, so x rounds down and y
     * rounds up. A top of 81 gives (81 + 7) >> 3 = 11 px.
     */
    private static final int PIXEL_OFFSET_Y = 7;

    // границы прокрутки камеры
    private static final int LB_X = 50;
    private static final int LB_Y = 50;
    /**
     * Outside the dead zone, the camera moves one tenth of the overshoot plus one pixel per tick
     * (see scrollCamera).
     */
    private static final int K_SCROLL = 10;

    /**
     * Level size in pixels as read by loadLevel, and world size in eighth-pixel units (<< 3).
     * These starting values are replaced on every load.
     */
    public static int levelWidth = 33 << 3;
    public static int levelHeight = 33 << 3;
    public static int levelIndex = 1;
    public static int worldWidth = levelWidth << 3;
    public static int worldHeight = levelHeight << 3;
    public static int cameraX = 0;
    public static int cameraY = 0;

    // Переменные для игровых механик

    // gameState: 0 - игра, 1 - инвентарь, 2 - просьба колдуньи, 3 - смена уровня
    private static final int GS_PLAYING = 0;
    private static final int GS_INVENTORY = 1;
    private static final int GS_RECIPE = 2;
    private static final int GS_LEVEL_CHANGE = 3;

    /**
     * Slot of the hero's main sprite, returned by spawnHero. Most hero checks and the HUD read
     * spriteData through it.
     */
    public static byte heroIndex;

    /**
     * Health cap chosen by difficulty in setScreen: 20, 10 or 5.
     */
    public static short maxHealth;
    /**
     * Set by effect 21 and on hero death. While it is set, updateInput handles only the soft keys,
     * and keyReleased leaves momentary keys set. setSpriteState clears it when called for a kind 1
     * sprite whose state is 0.
     */
    public static boolean scriptLock;
    /**
     * Item ids in pickup order, up to 40. inventorySize counts the used entries; pushInventory
     * appends and removeInventory compacts.
     */
    public static byte[] inventory = new byte[40];
    public static int inventorySize = 0;
    /**
     * Set when updateInput sees key 0, and read by door condition 7. paint clears it at the end of
     * every play tick, so it lasts one tick.
     */
    public static boolean enterRequested = false;
    /**
     * Set by effect 29 after currentLevel and roomIndex are taken from the door. paint then
     * switches to GS_LEVEL_CHANGE.
     */
    public static boolean levelDone = false;
    /**
     * Level and room to load, taken from a door's S_HEALTH packed as level << 8 | room. roomIndex
     * picks which door the hero starts at.
     */
    public static int currentLevel = 1;
    public static int roomIndex = 0;
    public static int maxAmmo = 30;
    public static int ammo;
    /**
     * Hero health kept across a level change and passed to spawnHero as the new hero's health.
     */
    public static int savedHealth;
    /**
     * Frames to wait in GS_LEVEL_CHANGE before loading. It is reset to 1 after each load.
     */
    public static int levelChangeDelay = 1;
    /**
     * Ring effects set by applyItem. loadLevel clears all three, so they last only in the current
     * level.
     */
    public static boolean unlimitedShots;
    public static boolean flyingRing;
    public static boolean heroHidden;
    public static boolean haveCrystal;
    /**
     * Destination level of a door the hero touched, shown as strings[24 + doorLevel]; 0 hides the
     * label. collectVisible resets it together with the two HUD flags.
     */
    public static byte doorLevel;
    /**
     * Type and count of shot and bottle pickups spawned in the level. Collecting one lowers its
     * count, and a touched door shows the matching icon beside the leave text while any remain.
     */
    public static int shotType;
    public static int shotPickups;
    public static int bottleType;
    public static int bottlePickups;
    public static boolean showShotHud;
    public static boolean showBottleHud;
    /**
     * Both end play, and paint draws the end text for each. heroDead also locks keys, and both set
     * menuStart when returning to the menu.
     */
    public static boolean gameWon;
    public static boolean heroDead;
    public static byte raisedCount;
    public static final byte[] raisedSprites = new byte[15];
    /**
     * Background style read from the level file. Types 0 and 3 scroll one wide image, and types 1
     * and 2 tile a prebuilt image; loadWorldImages also switches on it.
     */
    public static int worldType;
    /**
     * Range of tiled-background columns that show the image's second 64 px column. drawBackground
     * compares the column index x with them.
     */
    public static int hazardStart;
    public static int hazardEnd;
    /**
     * Spawn chances out of 10000, tested each time the visible list is rebuilt. broomCount limits
     * how many broom witches the level can still produce.
     */
    public static int fairyChance = 10;
    public static int broomChance = 10;
    public static int broomCount = 3;
    /**
     * Cleared by effects 27 and 28 so that another fairy or broom witch may spawn.
     */
    public static boolean fairyAlive = false;
    public static boolean broomAlive = false;
    /**
     * Shared offsets in eighth-pixel units. A sprite's absolute edges are groupOffset[groupXIndex]
     * or groupOffset[groupYIndex] plus its own edges. loadLevel uses groups 0 and 1 for level
     * objects, spawnHero uses 2 and 3, and trySpawnBroomWitch uses 4 and 5.
     */
    public static short[] groupOffset = new short[6];
    /**
     * Box edges in eighth-pixel units, relative to the sprite's group offsets. Boxes that only
     * touch do not overlap: [0,80) and [80,160) give clipLow 80, which is not below clipHigh 80.
     */
    public static short[] spriteLeft = new short[100];
    public static short[] spriteRight = new short[100];
    public static short[] spriteTop = new short[100];
    public static short[] spriteBottom = new short[100];
    /**
     * Index into groupOffset for each slot. spawnSprite puts the y edge into group 1 whenever the
     * x group is 0.
     */
    public static byte[] groupXIndex = new byte[100];
    public static byte[] groupYIndex = new byte[100];
    /**
     * Per-level record of pickups and enemies in level-file order. flagIndex maps a slot to its
     * flag number (-1 for none), and flagSet[n] true means object n is gone, which loadLevel
     * honours when a level save exists.
     */
    public static byte flagCount;
    public static byte[] flagIndex = new byte[100];
    public static boolean[] flagSet = new boolean[100];
    /**
     * Slots that update and collide this tick. collectVisible refills the list on every fourth
     * frame, and the other frames reuse it.
     */
    public static int visibleCount;
    public static byte[] visibleList = new byte[100];
    /**
     * commandStart[e] is where event e's bytes begin in script, filled by initSpriteTables as a
     * running sum of commandLength. Lengths 2, 2, 2, 7 give starts 0, 2, 4, 6, and 13 for event 4.
     */
    public static short[] commandStart = new short[59];
    public static final byte[] commandLength = {2, 2, 2, 7, 3, 3, 3, 1, 1, 4, 3, 6, 2, 4, 4, 3, 6, 7, 7, 4, 4, 2, 2, 4, 4, 7, 7, 18, 10, 10, 4, 5, 1, 1, 7, 7, 18, 2, 4, 7, 7, 18, 12, 12, 17, 6, 2, 17, 4, 2, 4, 4, 1, 1, 4, 3, 6, 3, 2};
    /**
     * Number of argument bytes after an effect opcode, indexed by opcode. branchParamCount holds
     * the same for a condition, indexed by condition number minus 1.
     */
    public static final byte[] paramCount = {0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 13, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0};
    public static final byte[] branchParamCount = {0, 0, 1, 1, 0, 1, 0, 0};
    public static int commandCursor = 0;
    public static int commandIndex = 0;
    /**
     * Bytecode for all events, back to back. runEvent reads commandLength[e] bytes starting at
     * commandStart[e]. A non-negative byte is an effect opcode and a negative byte is a condition,
     * each followed by its argument bytes.
     */
    public static byte[] script = new byte[] {
        0, 7, 1,
        6, 2, 9, 3, 0, 1, 4,
        4, 13, 7, 5, -8, -63,
        5, 8, -63, 5, 0, -63, 6, 7, 3, 8, 4, 2, -2, 13, 7, 3, 8, 4, 4, 13, 7, 3, 8, 11,
        13, 8, 21, 12, 13, 8, 21, 14, 4, -6, 3, 0, 1, 8, 4, 10, 11, 13, 23,
        4, 11, 15, 18, 12, 13, 23, 4, 11, 15, 18, 16, 10, 13, 26, 3, 8, 4, 20,
        11, 17, 12, 18, 13, 30, 15, -18, -4, 12, 4, 12, 11, 0, 1, 4, 13, 13, 32, 12, 0, 1, 4,
        13, 13, 32, 16, 10, 13, 26, 19, 6, 14, 0, 0, 0, 4, 18, 4, 0, 0, 0, 1, -1, 11, 20,
        10, 4, 15, 13, 7, 21, 26, -1, 12, 20, -10, 4, 15, 13, 7, 21, 26, -1, 20, 0, 13, 0, 22, 4, 9, 13, 22, 23, 24,
        11, 0, 1, 4, 21, 13, 41, 12, 0, 1, 4, 21, 13, 41, 13, 37, 16, 8, 19, 6, 14, 0, 0, 0, 4, 22, 4, 0, 20, 0, 1, -1,
        13, 43, 4, 20, 13, 40, 11, 0, 1, 4, 24, 13, 48, 12, 0, 1, 4, 24, 13, 48, 13, 44, 16, 4, 19, 6, 25,
        0, 0, -20, -4, 45, 4, 0, 0, 0, 1, -1, 11, 20, 20, 25, -50, 4, 15, 13, 7, 21, 26, -1, 12, 20, -20, 25, -50, 4,
        15, 13, 7, 21, 26, -1, 13, 55, 21, 19, 6, 26, 0, 0, 16, 5, 5, 5, 0,
        20, 0, 1,
        50, 13, 54, 0, 1, 4, -9, 26, -1,
        13, 17,
        21, 19, 6, 28, 0, 0, 19, 8, 5, 5, 0,
        0, 0, 1, -1, 4, 29, 13, 76,
        26,  -1, 12, -5, 13, 15, 11, -5, 13, 15, 27, 28, -6, 10,
        26,  1, 4,
        -1, 27, -7, -8, 4, 31, 13, 78,
        -7, 13, 18, -7, 29
    };

    /**
     * Maps an item id to the animation drawn as its icon in the inventory, recipe, HUD and
     * messages. spawnPickup also uses it as the pickup's initial state.
     */
    public static final byte[] itemAnimation = new byte[] {
        0, 0, 0, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 79, 80, 81
    };

    /**
     * spriteBase[slot] is slot * 10, set by spawnSprite. spriteData holds the S_ fields of every
     * slot.
     */
    public static short[] spriteBase = new short[100];
    public static short[] spriteData = new short[1000];
    /**
     * True for sprites that move by changing their group offsets. ungroupSprite folds the offsets
     * into the box and clears this flag.
     */
    public static boolean[] spriteGrouped = new boolean[100];
    /**
     * -1 marks a free slot. A value below -1 counts up by one on each tick the slot is visible,
     * until it reaches -1. Non-negative types 0 to 31 index moveMode, spriteLifetime, nextType,
     * endEvent and collisionTable.
     */
    public static byte[] spriteType = new byte[100];

    /**
     * Movement mode per type, applied in updateSprites.
     */
    public static final byte[] moveMode = new byte[] {
        0, 1, 1, 0, 1, 1, 2, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 0, 3, 0, 1, 1, 1, 1, 1, 0, 3, 0, 0, 0, 0, 0
    };

    /**
     * Event ids for sprite pairs: 8 collision results × 32 × 32 types, at (result << 10) + (typeA
     * << 5) + typeB, with -1 meaning no event. initSpriteTables fills it from /statecon.dat.
     */
    public static byte[] collisionTable;
    /**
     * Draw order: drawSprites draws the slot at spriteOrder[0] first. loadLevel puts sorceresses,
     * doors and scenery first, then the hero.
     */
    public static byte[] spriteOrder = new byte[100];

    /**
     * Ticks a type lives before updateTimers replaces it with nextType[type].
     */
    public static final short[] spriteLifetime = new short[]
    {
        10000, 10000, 2, 0, 1, 10000, 500, 10000, 10000, 10000, 1, 10, 100, 12, 1, 20, 
        10000, 10000, 500, 10000, 2, 8, 10000, 10000, 9, 1, 200, 10000, 1, 6, 10000, 10000
    };

    /**
     * Type a sprite takes when its lifetime runs out. -1 frees the slot, and an entry equal to its
     * own index restarts the same type.
     */
    public static final byte[] nextType = new byte[] {
        0, 1, 1, 3, 2, 5, -1, 7, 8, 9, 9, 12, 9, 12, -1, 2, 16, 17, -1, 19, 22, 20, 22, 23, 23, -1, -1, 27, -1, -1, 30, 31
    };

    /**
     * Event queued when a type's lifetime ends, or -1 for none. initSpriteTables fills it.
     */
    public static byte[] endEvent = new byte[32];
    /**
     * Per-animation data for 108 animations, set by setAnimation: length in ticks, following
     * animation, first part, part count and mirror flag.
     */
    public static byte[] animLength = new byte[108];
    public static byte[] animNext = new byte[108];
    public static byte[] animStart = new byte[108];
    public static byte[] animFrames = new byte[108];
    public static boolean[] animMirror = new boolean[108];
    /**
     * Per-part data for 122 parts, set by setFrame: offset from the anchor, source rectangle in
     * the sheet, and sheet index into images.
     */
    public static byte[] frameOffsetX = new byte[122];
    public static byte[] frameOffsetY = new byte[122];
    public static short[] frameDrawX = new short[122];
    public static short[] frameDrawY = new short[122];
    public static byte[] frameWidth = new byte[122];
    public static byte[] frameHeight = new byte[122];
    public static byte[] frameImage = new byte[122];
    /**
     * Sprite sheets by index. Slot 12 is the background and slot 2 holds the item icons, which
     * stay loaded when the other sheets are freed between levels and menus.
     */
    public static Image[] images = new Image[32];
    /**
     * Event queue for one tick: paint resets eventCount, addEvent appends (sprite, event) pairs,
     * and runEvents runs them in order.
     */
    public static int eventCount;
    public static byte[] eventId = new byte[100];
    public static byte[] eventSprite = new byte[100];

    /**
     * Scratch results shared between methods instead of return values. overlapAxis writes clipLow
     * and clipHigh, collideSprites writes the axis results and gap depths, and computeBox and
     * collideSprites write the a/b edges.
     */
    public static int clipLow;
    public static int clipHigh;
    public static int axisResult;
    public static int axisResult2;
    public static int[] gapDistances = new int[2];

    public static int aLeft;
    public static int aRight;
    public static int aTop;
    public static int aBottom;
    public static int bLeft;
    public static int bRight;
    public static int bTop;
    public static int bBottom;

    /**
     * Result of collideSprites for the current pair, and the event id looked up for each side.
     */
    public static int collisionResult;
    public static int effectA;
    public static int effectB;
    public static int lastScreen = 0;
    /**
     * Animation state the hero is set to on death. loadLevel sets 11, and the item of kind 20 sets
     * 101, which updateSprites handles as the crystal ending.
     */
    private static int endingState;
    /**
     * Arguments of the current opcode, copied from script by runEvent. Effect 19 uses all 13.
     */
    public static int[] scriptArgs = new int[13];


    /**
     * Ticks left to show the message icon. It is decremented only in frames that draw, so 15 lasts
     * about 30 ticks.
     */
    private static int messageTimer = 0;
    private static int messageId;
    /**
     * Scratch array of 40 counters. tryRecipe marks used inventory slots in it, while
     * drawInventory and drawRecipeRow count by item id. Every user clears it first.
     */
    public static final byte[] inventoryCounts = new byte[40];


    /**
     * Selected main-menu item. menuStart is 1 when there is nothing to continue, which hides item
     * 0.
     */
    private static int menuIndex;

    private static int menuStart = 0;
    public static int menuCount = 6;

    /**
     * First text line shown on the help or about screen.
     */
    public static int listScroll;

    public static int difficulty = 1;
    public static boolean soundOn = true;
    /**
     * Settings row under the cursor: 0 to 2 choose difficulty, 3 toggles sound.
     */
    public static int optionCursor;
    /**
     * animToggle flips each tick, and the world is drawn only when it is 0. animFrame cycles 0 to
     * 3, and the visible list is rebuilt at 0. loadLevel and updateSprites also store a spawned
     * sorceress slot in animFrame, which the next increment resets to 0 when it is above 3.
     */
    public static int animToggle;
    public static int animFrame;

    // Состояния экрана
    public static final int SCREEN_MAIN_MENU = 0;
    public static final int SCREEN_SETTINGS = 1;
    public static final int SCREEN_HELP = 2;
    public static final int SCREEN_ABOUT = 3;
    public static final int SCREEN_GAME = 4;
    public static final int SCREEN_LOADING = 5;
    public static final int SCREEN_SPLASH = 6;

    /**
     * Small-font line height plus half, used for menu rows and the door label.
     */
    public static final int lineHeight = smallFont.getHeight() * 3 / 2;

    /**
     * Counts splash frames. Stage 1 loads menu images, tables and settings, and from stage 3 on
     * the help and about texts are wrapped.
     */
    public static int startupStage = 0;
    public static int gameState;
    /**
     * welcomeStart is taken on the first frame after winning. The continue text then shows for
     * welcomeDelay ms before the exit prompt appears.
     */
    private static long welcomeStart = 0;
    private static int welcomeDelay = 3000;
    public static String[] helpLines;
    public static String[] aboutLines;
    public static int helpLineCount = 0;
    public static int aboutLineCount = 0;
    private static int lineSpacing = smallFont.getHeight() + 2;

    private static String[] strings = new String[50];
    /**
     * Help icons: x position, wrapped-line number and item id, drawn beside the help text while
     * their line is on screen.
     */
    private static final short[] helpIconX = new short[] {
        15, 15, 15, 15, 15, 15
    };

    private static final int[] helpIconLine = new int[] {
        37, 40, 43, 48, 51, 54
    };

    private static final byte[] helpIcon = new byte[] {
        6, 7, 8, 9, 10, 11
    };

    /**
     * recipeFinished stops tryRecipe from retrying until a pickup or key 0 clears it. recipeStep
     * is the current row.
     */
    private static boolean recipeFinished = false;
    private static int recipeStep = 0;

    /**
     * Rows of item ids the sorceress asks for, one row per step. Duplicates count, so row 0 needs
     * five of item 22 and one of item 5.
     */
    private static final int[][] recipeItems = new int[][] {
        {
            22, 22, 22, 22, 22, 5
        },
        {
            19, 19, 19, 19, 4
        },
        {
            21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 3
        }
    };

    /**
     * Items added when the matching row of recipeItems is completed.
     */
    private static final int[][] recipeRewards = new int[][] {
        {
            24
        },
        {
            23
        },
        {
            25
        }
    };

    /**
     * Spawn points in pixels, read from the level file. broomX is stored 50 px left of the file
     * value.
     */
    private static int fairyX = 50;
    private static int fairyY = 50;
    private static int broomX = 0;
    private static int broomY = 10;
    /**
     * Set by the right soft key during play. paint then frees images and returns to the main menu.
     */
    private static boolean menuRequested = false;
    /**
     * Set when a key press only ends the pause, so keyReleased ignores the release of that key.
     */
    public boolean ignoreKeyUp = false;
    /**
     * Lines shown by drawTextLines. setScreen points them at the wrapped help or about lines.
     */
    public static int textLineCount;
    public static String[] textLines;
    private static Image arrowImage;
    private static Image logoImage;
    private static Image panelImage;
    /**
     * Top-left corner of the text area in pixels. Nine lines of lineSpacing fit in it.
     */
    private static int textTop = 24;
    private static int textLeft = 2;
    public static Random random = new Random();

	/**
	 * Changes the type and restarts the lifetime counter, so updateTimers measures the new type's
	 * lifetime from zero. A type of -1 frees the slot.
	 */
	private static void setSpriteType(int slot, int type) {
        spriteType[slot] = (byte)type;
        spriteData[spriteBase[slot] + S_LIFETIME] = 0;
    }

	/**
	 * Tests one axis for two half-open ranges [a,b) and [c,d). Returns 2 when they do not overlap.
	 * Otherwise it returns 0 when the first range's midpoint lies before the second's, else 1,
	 * comparing sums instead of halves. Example: 0..80 against 40..200 gives sums 80 and 240, so
	 * the result is 0.
	 */
	private static int overlapAxis(int a,int b,int c,int d) {
        clipLow = a >= c?a:c;
        clipHigh = b <= d?b:d;
        if (clipLow < clipHigh) {
            return a + b < c + d?0:1;
        }
        return 2;
    }

	/**
	 * Returns -1 unless the two boxes overlap on both axes. Otherwise bit 1 is the x side and bit
	 * 0 the y side from overlapAxis, and bit 2 is set when the x penetration exceeds the y
	 * penetration. Example: x depth 40 and y depth 8 set bit 2; equal depths leave it clear.
	 */
	private static int collideSprites(int a,int b) {
        aLeft   = groupOffset[groupXIndex[a]] +  spriteLeft  [a];  
        aRight  = groupOffset[groupXIndex[a]] +  spriteRight [a];  
        bLeft   = groupOffset[groupXIndex[b]] +  spriteLeft  [b];    
        bRight  = groupOffset[groupXIndex[b]] +  spriteRight [b];   
        axisResult = overlapAxis(aLeft, aRight, bLeft, bRight);
        if (axisResult == 2) return -1;            
        
        aTop    = groupOffset[groupYIndex[a]] +  spriteTop   [a];   
        aBottom = groupOffset[groupYIndex[a]] +  spriteBottom[a];   
        bTop    = groupOffset[groupYIndex[b]] +  spriteTop   [b];   
        bBottom = groupOffset[groupYIndex[b]] +  spriteBottom[b];  
        axisResult2 = overlapAxis(aTop, aBottom, bTop, bBottom);
        if (axisResult2 == 2) {
            return -1; 
        }

        // Penetration depth on the first axis, measured from the side that overlapAxis reported.
        if (axisResult == 0) {
            gapDistances[0] = aRight - bLeft;
        }
        else {
            gapDistances[0] = bRight - aLeft;
        }

        if (axisResult2 == 0) {
            gapDistances[1] =aBottom - bTop;
        } 
        else {
            gapDistances[1] = bBottom - aTop;
        }
            
        if (gapDistances[0] > gapDistances[1]) {
            return 4 | (axisResult << 1) | axisResult2;
        }
        return (axisResult << 1) | axisResult2;
    }

	/**
	 * Tests each unordered pair of visible, live sprites once. resolveCollision looks up both
	 * directions, so the order in visibleList only decides the order of the queued events.
	 */
	private static void checkCollisions() {
        for (int idxA = 0; idxA < visibleCount; idxA++) {
            byte a = visibleList[idxA];
            if (spriteType[a] < 0) {
                continue;
            }
            for (int idxB = idxA + 1; idxB < visibleCount; idxB++) {
                byte b = visibleList[idxB];
                if (spriteType[b] >= 0) {
                    resolveCollision(a, b);
                }
            }
        }
    }

	/**
	 * Queues an event for a sprite. -1, the tables' no-event value, is dropped.
	 */
	private static void addEvent(int sprite,int event) {
        if (event == -1) {
            return;
        }  
        else {
            eventSprite[eventCount] = (byte)sprite;
            eventId[eventCount] = (byte)event;
            eventCount++;
            return;
        }
    }

	/**
	 * Plays the sound tied to some event ids, then interprets the event's bytes. updateInput also
	 * calls it directly for shooting and kicking, so those run at once instead of through the
	 * queue.
	 */
	private static void runEvent(int sprite,int event) {
        switch (event) {
            case 46:
                trackBoom.play();                
                break;
            case 47: 
                trackPosoh1.play();          
                break;
            case 29:
                trackGreeboom.play();
                break;
            case 42:
                trackFlyedin1.play();
                break;
            case 43:
                trackFlyedin1.play();
                break;
            case 6:
                trackFly2.play();
                break;
            case 3:
                trackPadaet.play();
                break;
            case 4:
                trackFly2.play();
                break;
            case 5:
                trackFly2.play();
                break;
            case 44:
                if (ammo <= 0 && !unlimitedShots) {
                    trackStreln.play();
                }
                else {
                    trackStrel1.play();
                }
                break;
            case 28:
                trackGreeboom.play();
                break;
            case 54:
                trackPred01.play();
                break;
            case 49:
                trackBoom.play();
                break;
        }
 
        // отрицательный код - условие, при ложном результате выполнение прерывается
        int stop = 0;
        // pos stops on each opcode. The inner loop copies the opcode's arguments into scriptArgs
        // and leaves pos on the last one, and the loop step moves on to the next opcode. Example:
        // bytes 13, 7 set state 7, and bytes -3, 5 continue only if the state is 5.
        for (int pos = commandStart[event]; 
            pos < commandStart[event] + commandLength[event] 
            && stop == 0; pos++
        ) {
            int op = pos;
            if (script[op] < 0) {
                // Condition numbers start at 1, so condition c takes branchParamCount[c - 1]
                // argument bytes.
                for (; pos < op + branchParamCount[-script[op] - 1]; pos++) {
                    scriptArgs[pos - op] = script[pos + 1];
                }

                if (!checkCondition(sprite, -script[op])) {
                    stop = 1;
                }          
            }
            else {
                for (; pos < op + paramCount[script[op]]; pos++) {
                    scriptArgs[pos - op] = script[pos + 1];
                }
                runEffect(sprite, script[op]);
            }
        }
    }

	/**
	 * The quick test reads both directions only in the result-0 slice of the table, and when both
	 * entries are -1 the pair is not tested. Otherwise each side gets the event for its own view.
	 * The other sprite sees the result with both side bits flipped (^ 3) and bit 2 kept, and each
	 * result owns a 1024-entry slice (<< 10).
	 */
	private static void resolveCollision(int a,int b) {
        if (collisionTable[(spriteType[a] << 5) + spriteType[b]] == -1 
        && collisionTable[(spriteType[b] << 5) + spriteType[a]] == -1) {
            return;
        }
        collisionResult = collideSprites(a, b);
        if (collisionResult != -1) {
            effectA = collisionTable[(collisionResult << 10) + (spriteType[a] << 5) + spriteType[b]];
            effectB = collisionTable[((collisionResult ^ 3) << 10) + (spriteType[b] << 5) + spriteType[a]];
            addEvent(a, effectA);
            addEvent(b, effectB);
        }
        else {
            return;
        }
    }

	/**
	 * Grouped sprites (spriteGrouped set) move by shifting the shared group offsets, which carries
	 * every sprite in the same groups along with them. Ungrouped sprites move their own box.
	 */
	private static void moveSprite(int sprite,int dx,int dy) {
        if (spriteGrouped[sprite]) {
            groupOffset[groupXIndex[sprite]] += dx;
            groupOffset[groupYIndex[sprite]] += dy;
        }  else {
            spriteLeft[sprite] += dx;
            spriteRight[sprite] += dx;
            spriteTop[sprite] += dy;
            spriteBottom[sprite] += dy;
        }
    }

	/**
	 * Adds to the velocity fields, not to the position.
	 */
	private static void addSpriteOffset(int sprite,int dx,int dy) {
        spriteData[spriteBase[sprite] + S_DX] += dx;
        spriteData[spriteBase[sprite] + S_DY] += dy;
    }

	/**
	 * Moves by the stored velocity, in eighth-pixel units per tick.
	 */
	private static void moveByVelocity(int s) {
        moveSprite(
            s,
            spriteData[spriteBase[s] + S_DX],
            spriteData[spriteBase[s] + S_DY]
        );
    }

	private static void moveByVelocityX(int s) {
        moveSprite(
            s,spriteData[spriteBase[s] + S_DX],
            0
        );
    }

	/**
	 * Each of these four helpers zeroes a velocity component only when it points in the named
	 * direction. A sprite pushing into a wall stops, while one moving away keeps its speed.
	 */
	private static void stopLeftward(int s) {
        if (spriteData[spriteBase[s] + S_DX] < 0) {
            spriteData[spriteBase[s] + S_DX] = 0;
        }
    }

	private static void stopRightward(int s) {
        if (spriteData[spriteBase[s] + S_DX] > 0) {
            spriteData[spriteBase[s] + S_DX] = 0;
        }
    }

	private static void stopUpward(int s) {
        if (spriteData[spriteBase[s] + S_DY] < 0) {
            spriteData[spriteBase[s] + S_DY] = 0;
        }
    }

	private static void stopDownward(int s) {
        if (spriteData[spriteBase[s] + S_DY] > 0) {
            spriteData[spriteBase[s] + S_DY] = 0;
        }
    }

	/**
	 * Fixed pushes of 12 units (1.5 px), used by script effects 6 to 9.
	 */
	private static void moveUp(int s) {
        moveSprite(s, 0, -12);
    }

	private static void moveDown(int i) {
        moveSprite(i, 0, 12);
    }

	private static void moveLeft(int i) {
        moveSprite(i, -12, 0);
    }

	private static void moveRight(int i) {
        moveSprite(i, 12, 0);
    }

	/**
	 * Gravity step: adds 4 units to the vertical velocity, then moves by the whole velocity.
	 * Starting from dy 0, it becomes 4 and then 8, so the sprite falls 0.5 px and then 1 px per
	 * tick.
	 */
	private static void fallStep(int action) {
        addSpriteOffset(action, 0, 4);
        moveByVelocity(action);
    }

	private static void setVelocity(int sprite,int dx,int dy) {
        spriteData[spriteBase[sprite] + S_DX] = (short)dx;
        spriteData[spriteBase[sprite] + S_DY] = (short)dy;
    }

	private static void toggleFlip(int sprite) {
        spriteData[spriteBase[sprite] + S_FLIP] = (short)(spriteData[spriteBase[sprite] + S_FLIP] ^ 1);
    }

	/**
	 * These four helpers force the sign of a velocity component while keeping its size. Effects
	 * 17, 18, 23 and 24 use them.
	 */
	private static void absVelX(int s) {
        spriteData[spriteBase[s] + S_DX] = (short)Math.abs(spriteData[spriteBase[s] + S_DX]);
    }

	private static void negAbsVelX(int s) {
        spriteData[spriteBase[s] + S_DX] = (short)-Math.abs(spriteData[spriteBase[s] + S_DX]);
    }

	private static void negAbsVelY(int s) {
        spriteData[spriteBase[s] + S_DY] = (short) - Math.abs(spriteData[spriteBase[s] + S_DY]);
    }

	private static void absVelY(int s) {
        spriteData[spriteBase[s] + S_DY] = (short)Math.abs(spriteData[spriteBase[s] + S_DY]);
    }

	/**
	 * Facing 0 is left and 1 is right. The anchor of a mirrored animation depends on facing, so it
	 * is refreshed when the current animation is mirrored.
	 */
	private static void faceLeft(int s) {
        spriteData[spriteBase[s] + S_FLIP] = 0;
        if (animMirror[spriteData[spriteBase[s] + S_STATE]]) {
            updateDrawAnchor(s);
        }
    }

	private static void faceRight(int s) {
        spriteData[spriteBase[s] + S_FLIP] = 1;
        if (animMirror[spriteData[spriteBase[s] + S_STATE]]) {
            updateDrawAnchor(s);
        }
    }

	/**
	 * Spawns a projectile in the highest free slot, searching down from 99. With facing 1 it
	 * starts offsetX right of the owner's left edge and keeps speedX and facing. Otherwise it
	 * starts the same distance left of the owner's right edge, with speedX negated and facing
	 * flipped. The owner's absolute top is converted into yGroup's frame by subtracting
	 * groupOffset[yGroup]. Only type 26 uses ammo, and not while unlimitedShots is set.
	 */
	private static void fireShot(int owner,int kind,int type,int xGroup,int yGroup,int offsetX,int width,int offsetY,int height,boolean grouped,int speedX,int speedY,int facing,int state) {
        
        if (type == 26 && !unlimitedShots) {
            if (ammo <= 0) {
                return ;
            }

            ammo--;            
        }

        int projectile = MAX_SPRITE_AMOUNT - 1;
        while (projectile >= 0) {
            if (spriteType[projectile] != -1) {
                projectile--;
                continue;
            }

            int x;
            int shotFacing;
            int velX;
            if (spriteData[spriteBase[owner] + S_FLIP] == 1) {
                x = spriteLeft[owner] + groupOffset[groupXIndex[owner]] + offsetX;
                shotFacing = facing;
                velX = speedX;
            } 
            else {
                x = spriteRight[owner] + groupOffset[groupXIndex[owner]] - offsetX - width;
                shotFacing = 1 - facing;
                velX = -speedX;
            }
            spawnSprite(projectile, kind, (byte)type, xGroup, yGroup, x, width, spriteTop[owner] + groupOffset[groupYIndex[owner]] - groupOffset[yGroup] + offsetY, height, grouped, velX, speedY, shotFacing, state, 1);
            break;
        }
    }

	private static void setVelX(int sprite,int value) {
        spriteData[spriteBase[sprite] + S_DX] = (short)value;
    }

	private static void setVelY(int sprite,int value) {
        spriteData[spriteBase[sprite] + S_DY] = (short)value;
    }

	/**
	 * Adds the current group offsets into the box and switches the sprite to group 0 on both axes,
	 * so it no longer follows its old group.
	 */
	private static void ungroupSprite(int i) {
        spriteLeft[i] += groupOffset[groupXIndex[i]];
        spriteRight[i] += groupOffset[groupXIndex[i]];
        spriteTop[i] += groupOffset[groupYIndex[i]];
        spriteBottom[i] += groupOffset[groupYIndex[i]];
        spriteGrouped[i] = false;
        groupXIndex[i] = 0;
        groupYIndex[i] = 0;
    }

	/**
	 * Adds to the S_HEALTH slot, which scripts also use as a general counter.
	 */
	private static void addHealth(int sprite,int amount) {
        spriteData[spriteBase[sprite] + S_HEALTH] += amount;
    }

	/**
	 * Clears the momentary keys. A full reset also clears the held move keys; a partial reset
	 * leaves left and right set.
	 */
	private static void resetKeys(boolean full) {
        keyJumpLeft = false;
        keyUp = false;
        keyJumpRight = false;

        if (full) {
            keyMoveLeft = false;
        }

        keyShoot = false;

        if (full) {
            keyMoveRight = false;
        }

        keyInventory = false;
        keyKick = false;
        keyExtra = false;
        keyDoor = false;
    }

    /**
     * Caches the sprite's pixel anchor for mirrored animations. S_ANCHOR_Y holds the top in
     * pixels. S_ANCHOR_X holds the left edge when facing is 1, and the negated right edge
     * otherwise, so drawFrame's mirroring can use it directly. Example: right edge 400 gives
     * 400 >> 3 = 50, stored as -50.
     */
    private static void updateDrawAnchor(int sprite) {
        spriteData[spriteBase[sprite] + S_ANCHOR_Y] = (short)((groupOffset[groupYIndex[sprite]] + spriteTop[sprite] + PIXEL_OFFSET_Y) >> 3);
        if (spriteData[spriteBase[sprite] + S_FLIP] == 1) {
            spriteData[spriteBase[sprite] + S_ANCHOR_X] = (short)((groupOffset[groupXIndex[sprite]] + spriteLeft[sprite] + PIXEL_OFFSET_X) >> 3);
        }
        else  {
            spriteData[spriteBase[sprite] + S_ANCHOR_X] = (short)(-((groupOffset[groupXIndex[sprite]] + spriteRight[sprite] + PIXEL_OFFSET_X) >> 3));
        }
    }

    // переключение состояние спрайта
	private static void setSpriteState(int sprite,int state) {
        // Any state change of a kind 1 sprite (the hero, in spawnHero) while its state is 0
        // releases scriptLock, and clears the momentary keys if the lock was set.
        if (spriteData[spriteBase[sprite] + S_KIND] == 1 && spriteData[spriteBase[sprite] + S_STATE] == 0) {
            if (scriptLock) {
                resetKeys(false);
            }
            scriptLock = false;
        }

        // State -1 hides a sprite, because drawFrame skips negative animations. Every state change
        // also restarts the animation timer.
        if (state >= 0 && animMirror[state]) {
            updateDrawAnchor(sprite);
        }

        spriteData[spriteBase[sprite] + S_STATE] = (short)state;
        spriteData[spriteBase[sprite] + S_ANIM_TIMER] = 0;
    }

	/**
	 * Frees the hero's body box (the first sprite of type 8 only), so enemies no longer notice him,
	 * then marks him hidden.
	 */
	private static void hideHero() {
        int i;
        for (i = 0; i < MAX_SPRITE_AMOUNT; i++) {
            if (spriteType[i] == 8) {
                spriteType[i] = -1;
                break;
            }
        }
        heroHidden = true;
    }

	/**
	 * Runs when the hero picks up an item, chosen by the item's kind stored in S_KIND. Cases that
	 * return skip marking the pickup flag at the end. Those are the rings and the case 17 item,
	 * which marks its flag itself only when it has one.
	 */
	private static void applyItem(int sprite) {
        // Cleared so that tryRecipe may run again after any pickup.
        recipeFinished = false;
        switch (spriteData[spriteBase[sprite] + S_KIND]) {
            case 3: 
            case 4: 
            case 5:

                pushInventory(spriteData[spriteBase[sprite] + S_KIND]);
                trackNewborn.play();
                // Each pickup lowers the count of that kind still in the level, which the door HUD
                // reads.
                --shotPickups; 
                break;
            case 6:

                pushInventory(spriteData[spriteBase[sprite] + S_KIND]);
                flyingRing = true;
                trackPred01.play();
                return;
            case 7:

                pushInventory(spriteData[spriteBase[sprite] + S_KIND]);
                hideHero();
                trackPred01.play();
                return;
            case 8:

                pushInventory(spriteData[spriteBase[sprite] + S_KIND]);
                unlimitedShots = true;
                trackPred01.play();
                return;
            case 9:

                // Healing stops at maxHealth and does nothing when health is already full.
                if (spriteData[spriteBase[heroIndex] + S_HEALTH] < maxHealth) {
                    spriteData[spriteBase[heroIndex] + S_HEALTH] += 5;
                    if (spriteData[spriteBase[heroIndex] + S_HEALTH] > maxHealth) {
                        spriteData[spriteBase[heroIndex] + S_HEALTH] = maxHealth;
                    }
                }
                trackPred01.play();
                break;
            case 10:


                ammo += 5;
                if (ammo > maxAmmo) {
                    ammo = maxAmmo;
                }
                trackPred01.play();
                break;
            case 11:


                if (spriteData[spriteBase[heroIndex] + S_HEALTH] < maxHealth) {
                    spriteData[spriteBase[heroIndex] + S_HEALTH] += 3;
                    if (spriteData[spriteBase[heroIndex] + S_HEALTH] > maxHealth) {
                        spriteData[spriteBase[heroIndex] + S_HEALTH] = maxHealth;
                    }
                }

                ammo += 3;
                if (ammo > maxAmmo) {
                    ammo = maxAmmo;
                }
                trackPred01.play();
                break;
            case 17:

                // Removes all enemies before marking the flag.
                clearEnemies();
                if (flagIndex[sprite] != -1) {
                    flagSet[flagIndex[sprite]] = true;
                }
                trackPred01.play();
                return;
            case 18:
                if (spriteData[spriteBase[heroIndex] + S_HEALTH] < maxHealth) {
                    spriteData[spriteBase[heroIndex] + S_HEALTH] = maxHealth;
                }
                ammo = maxAmmo;
                trackPred01.play();
                break;
            // Sets the crystal ending and empties health and ammo, then continues into the bottle
            // cases below.
            case 20:
                endingState = 101;
                ammo = 0;
                spriteData[spriteBase[heroIndex] + S_HEALTH] = -1;

            case 19:
            case 21:
            case 22:
                pushInventory(spriteData[spriteBase[sprite] + S_KIND]);
                trackNewborn.play();  
                --bottlePickups; 
                break;
            default:
                pushInventory(spriteData[spriteBase[sprite] + S_KIND]);
                trackPred01.play();
                break;
        }

        // Marks the pickup's flag so it is not spawned again from a level save.
        flagSet[flagIndex[sprite]] = true;
    }

	/**
	 * Moves only the top edge up by amount pixels, so the box grows upward.
	 */
	private static void raiseSprite(int sprite,int amount) {
        spriteTop[sprite] -= amount << 3;
    }

	/**
	 * Sets horizontal speed dx in the facing direction: positive when facing 1, negated otherwise.
	 */
	private static void setDirection(int sprite,int dx) {
        if (spriteData[spriteBase[sprite] + S_FLIP]== 1) {
            spriteData[spriteBase[sprite] + S_DX] = (short)dx;
        } 
        else {
            spriteData[spriteBase[sprite] + S_DX] = (short)-dx;
        }
    }

	/**
	 * Dispatches an effect opcode. Effects that take arguments read scriptArgs, which runEvent
	 * filled with paramCount[opcode] bytes.
	 */
	private static void runEffect(int sprite,int value) {
        switch (value) {
            case 17:
                negAbsVelX(sprite);
                break;
            case 0:
                stopLeftward(sprite);
                break;
            case 1:
                stopRightward(sprite);
                break;
            case 2:
                stopUpward(sprite);
                break;
            case 18:            
                absVelX(sprite);
                break;
            case 3:
                stopDownward(sprite);
                break;
            case 24:
                absVelY(sprite);
                break;
            case 6:
                moveLeft(sprite);
                break;
            case 7:
                moveRight(sprite);
                break;
            case 8:
                // Within one tick each sprite is raised by this effect at most once. raisedSprites
                // holds up to 15 entries and is reset through raisedCount at the start of every
                // tick.
                int i;
                for (i = 0; i < raisedCount; i++) {
                    if (raisedSprites[i] == sprite) {
                        return;
                    }
                }
                raisedSprites[raisedCount++] = (byte)sprite;
                moveUp(sprite);
                break;
            case 9:
                moveDown(sprite);
                break;
            case 10:
                toggleFlip(sprite);
                break;
            case 11:
                faceLeft(sprite);
                break;
            case 12:
                faceRight(sprite);
                break;
            case 23:
                negAbsVelY(sprite);
                break;
            case 14:
                applyItem(sprite);
                break;
            case 15:
                raiseSprite(sprite, scriptArgs[0]);
                break;
            case 20:
                setVelX(sprite, scriptArgs[0]);
                break;
            case 25:
                setVelY(sprite, scriptArgs[0]);
                break;
            case 13:
                setSpriteState(sprite, scriptArgs[0]);
                break;
            case 4:
                setSpriteType(sprite, scriptArgs[0]);
                break;
            case 16:
                setDirection(sprite, scriptArgs[0]);
                break;
            case 5:
                setVelocity(sprite, scriptArgs[0], scriptArgs[1]);
                break;
            case 19:
                fireShot(sprite, scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3], scriptArgs[4] << 3, scriptArgs[6] << 3, scriptArgs[5] << 3, scriptArgs[7] << 3, scriptArgs[8] == 1, scriptArgs[9], scriptArgs[10], scriptArgs[11], scriptArgs[12]);
                break;
            case 22:
                ungroupSprite(sprite);
                break;
            case 21:
                scriptLock = true;
                break;
            case 26:
                addHealth(sprite, scriptArgs[0]);
                break;
            case 27:
                fairyAlive = false;
                break;
            case 28:
                broomAlive = false;
                break;
            // Door effect. S_HEALTH holds level << 8 | room, so 515 gives level 2 and room 3.
            case 29:
                currentLevel = spriteData[spriteBase[sprite] + S_HEALTH] >> 8;
                roomIndex = spriteData[spriteBase[sprite] + S_HEALTH] - (currentLevel << 8);
                levelDone = true;
                break;
        }
    }

	/**
	 * True when the sprite is not moving down (dy <= 0).
	 */
	private static boolean isStopped(int sprite) {
        return spriteData[spriteBase[sprite] + S_DY] <= 0;
    }

    // проверка состояние спрайта
	private static boolean hasState(int sprite,int state) {
        return spriteData[spriteBase[sprite] + S_STATE] == state;
    }

	private static boolean hasType(int sprite,int type) {
        return spriteType[sprite] == type;
    }

	private static void pushInventory(int item) {
        inventory[inventorySize++] = (byte)item;
    }

	/**
	 * Removes one entry and shifts the rest down, keeping pickup order.
	 */
	private static void removeInventory(int slot) {
        int i;
        inventorySize--;
        for (i = slot; i < inventorySize; i++) {
            inventory[i] = inventory[i + 1];
        }
    }

	/**
	 * Tries to complete the current recipe row (items the sorceress asks for). It returns true
	 * only when every item was present. In that case the items are removed, the reward is added,
	 * and the next row becomes current. Once all rows are done, or a failed attempt is shown, it
	 * stays finished until recipeFinished is cleared.
	 */
	private static boolean tryRecipe() {
        if (recipeFinished) {
            return false;
        }          
    
        int i;
        if (recipeStep >= recipeItems.length) {
            recipeFinished = true;
            return false;
        }

        // Here inventoryCounts marks inventory slots already matched, indexed by slot, so two
        // wanted items never match the same entry.
        for (i = 0; i < 40; i++) {
            inventoryCounts[i] = 0;
        }

        for (i = 0; i < recipeItems[recipeStep].length; i++) {
            int j;
            boolean found = false;

            for (j = 0; j < inventorySize; j++) {
                if (inventoryCounts[j] == 0 && inventory[j] == recipeItems[recipeStep][i]) {
                    found = true;
                    inventoryCounts[j] = 1;
                    break;
                }
            }

            // Outside the inventory screen, a failure opens the request screen and marks the
            // recipe finished, so the same touch does not reopen it every tick.
            if (!found) {
                if (gameState != GS_INVENTORY) {
                    recipeFinished = true;
                    gameState = GS_RECIPE;
                }
                return false;
            }
        }

        // Removes the first matching entry for each wanted item. The matching pass above has
        // already shown that every removal finds one.
        for (i = 0; i < recipeItems[recipeStep].length; i++) {
            int j;

            for (j = 0; j < inventorySize; j++) {
                if (inventory[j] == recipeItems[recipeStep][i]) {
                    removeInventory(j);
                    break;
                }
            }
        }
        for (i = 0; i < recipeRewards[recipeStep].length; i++) {
            pushInventory(recipeRewards[recipeStep][i]);
        }
        
        recipeStep++;
        // Switches to the inventory screen to show the reward.
        gameState = GS_INVENTORY;
        return true;
    }

	/**
	 * Shows the icon of item id for 15 drawn frames, through drawMessage.
	 */
	private static void setMessage(int id) {
        messageId = id;
        messageTimer = 15;
    }

	/**
	 * Door lock check: the door's kind is the item id it needs. A missing item shows that item's
	 * icon and plays a different sound.
	 */
	private static boolean hasInventoryItem(int sprite) {
        int i;
        for (i = 0; i < inventorySize; i++) {
            if (inventory[i] == spriteData[spriteBase[sprite] + S_KIND]) {
                trackDoor4.play();
                return true;
            }
        }
        setMessage(spriteData[spriteBase[sprite] + S_KIND]);

        trackClose1.play();
            return false;
    }

	/**
	 * Evaluates condition numbers 1 to 8. Any other number is false, which stops the event.
	 */
	private static boolean checkCondition(int sprite,int condition) {
        switch (condition) {
            case 1:
                return isStopped(sprite);
            case 2:
                return !isStopped(sprite);
            case 3:
                return hasState(sprite, scriptArgs[0]);
            case 4:
                return hasType(sprite, scriptArgs[0]);
            case 5:
                return tryRecipe();
            case 6:
                // Passes while the counter in S_HEALTH is below one and a half times maxHealth,
                // which is 15 on normal difficulty.
                return spriteData[spriteBase[sprite] + S_HEALTH] < maxHealth * 3 / 2;
            case 7:
                // Publishes the door's destination level and the leave HUD, then passes only in a
                // tick where key 0 was pressed.
                if (sprite != heroIndex) {

                    doorLevel = (byte)(spriteData[spriteBase[sprite] + S_HEALTH] >> 8);
                    if (shotPickups > 0) {
                        showShotHud = true;
                    }
                    if (bottlePickups > 0) {
                        showBottleHud = true;
                    }
                }
                return enterRequested;
            case 8:
                return hasInventoryItem(sprite);
        }
        return false;
    }

	/**
	 * Runs the tick's queued events in queue order, after timers, input and collisions have all
	 * queued theirs.
	 */
	private static void runEvents() {
        int i;
        for (i = 0; i < eventCount; i++) {
            runEvent(eventSprite[i], eventId[i]);
        }
    }

	/**
	 * Frees the enemies and their parts: types 6, 9 to 13, 16 and 20 to 25.
	 */
	private static void clearEnemies() {
        int i;
        for (i = 0; i < MAX_SPRITE_AMOUNT; i++) {
            switch (spriteType[i]) {
                case 6:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 16:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    spriteType[i] = -1;
                    break;
            }
        }
    }

	/**
	 * Handles dead sprites, then applies the movement mode that moveMode assigns to each type. 1
	 * falls with gravity, 2 moves only horizontally, 3 moves by full velocity, and 0 does not
	 * move.
	 */
	private static void updateSprites() {
        for (int i = 0; i < visibleCount; i++) {
            byte sprite = visibleList[i];
            // Health of zero or less counts as death for every sprite.
            if (spriteData[spriteBase[sprite] + S_HEALTH] <= 0) {
                if (sprite == heroIndex) {
                    // On death the hero is hidden first and input is locked, before the ending is
                    // chosen.
                    if (!heroHidden) {
                        hideHero();
                    }
                    scriptLock = true;

                    // The ending runs only while the hero's state is 0. Once setSpriteState moves
                    // it to endingState, this branch no longer runs while that animation plays.
                    if (spriteData[spriteBase[heroIndex] + S_STATE] == 0) {
                        // With endingState 101, the first pass sets haveCrystal and runs event 6.
                        // The next pass in state 0 takes the else branch and, because haveCrystal
                        // is now set, wins the game.
                        if (endingState == 101 && !haveCrystal) {
                            haveCrystal = true;
                            runEvent(heroIndex, 6);
                        } else {
                            setSpriteState(heroIndex, endingState);
                            // The saved progress record is deleted on either ending.
                            deleteRecord("heri");

                            if (haveCrystal) {
                                trackNewborn.play();                               
                                animFrame = spawnSorceress(118, 119, 0, 107);
                                gameWon = true;
                                clearEnemies();
                            } else {
                                heroDead = true;
                                keyLocked = true;
                                trackDead1.play();
                            }
                        }

                    }
                } else {
                    // A killed enemy's flag is set so that a level save does not respawn it.
                    if (flagIndex[sprite] != -1) {
                        flagSet[flagIndex[sprite]] = true;
                    }
                    spriteType[sprite] = -1;
                }
            }

            if (spriteType[sprite] >= 0) {
                switch (moveMode[spriteType[sprite]]) {
                    case 1:
                        fallStep(sprite);
                        break;
                    case 2:
                        moveByVelocityX(sprite);
                        break;
                    case 3:
                        moveByVelocity(sprite);
                }
                continue;

            }
            // Types below -1 count up toward -1, one step per tick.
            if (spriteType[sprite] < -1) {
                spriteType[sprite]++;
                continue;

            }
            // Reached only with type -1; it hides the slot's animation.
            setSpriteState(sprite, -1);
        }
    }


	/**
	 * Advances animation and lifetime for the sprites visible this tick. When an animation runs
	 * past animLength it moves to animNext. When the lifetime runs past spriteLifetime for the
	 * type, the type changes to nextType, optionally queuing endEvent's event first.
	 */
	private static void updateTimers() {
        int i;

        for (i = 0; i < visibleCount; i++) {
            byte sprite = visibleList[i];

            if (spriteType[sprite] < 0) {
                continue;
            }
            // A negative state has no animation and is not timed.
            short frame = spriteData[spriteBase[sprite] + S_STATE];
            if (frame >= 0 && ++spriteData[spriteBase[sprite] + S_ANIM_TIMER] > animLength[frame]) {
                setSpriteState(sprite, animNext[frame]);
            }

            if (++spriteData[spriteBase[sprite] + S_LIFETIME] > 
                spriteLifetime[spriteType[sprite]]
            ) {
                // When the hero (kind 1) runs out of lifetime in type 4, its animation is reset to
                // state 0 first.
                if (spriteData[spriteBase[sprite] + S_KIND] == 1 && spriteType[sprite] == 4 && nextType[spriteType[sprite]] == 2) {
                    setSpriteState(sprite, 0);
                }

                if (endEvent[spriteType[sprite]] >= 0) {
                    addEvent(sprite, endEvent[spriteType[sprite]]);
                }
                // setSpriteType also resets the lifetime counter, so the new type starts its own
                // countdown. nextType -1 frees the sprite.
                setSpriteType(sprite, nextType[spriteType[sprite]]);
            }

            // In type 1 the hero shows state 6 while dy is positive and state 5 otherwise.
            if (spriteData[spriteBase[sprite] + S_KIND] == 1 && spriteType[sprite] == 1) {
                if (spriteData[spriteBase[sprite] + S_DY] > 0) {
                    setSpriteState(sprite, 6);
                } else {
                    setSpriteState(sprite, 5);
                }
            }
        }
    }

	/**
	 * Fills the shared aLeft/aRight/aTop/aBottom fields with the sprite's box in pixels.
	 */
	private static void computeBox(int sprite) {
        aLeft   = groupOffset[groupXIndex[sprite]] +  spriteLeft  [sprite] + PIXEL_OFFSET_X;
        aRight  = groupOffset[groupXIndex[sprite]] +  spriteRight [sprite] + PIXEL_OFFSET_X;
        aTop    = groupOffset[groupYIndex[sprite]] +  spriteTop   [sprite] + PIXEL_OFFSET_Y;
        aBottom = groupOffset[groupYIndex[sprite]] +  spriteBottom[sprite] + PIXEL_OFFSET_Y;
        aLeft   >>= 3;
        aRight  >>= 3;
        aTop    >>= 3;
        aBottom >>= 3;
    }

	/**
	 * Draws every part of one animation. frame is an animation index, and its parts run from
	 * animStart for animFrames entries. inWorld true means a world sprite drawn relative to the
	 * camera. inWorld false means a screen-space icon, where sprite may be -1 because it is never
	 * read for non-mirrored animations. fromBottom true anchors the part by its bottom edge instead
	 * of its top.
	 */
	private static void drawFrame(Graphics g,int sprite,int frame,int x,int y,boolean flip,int offsetX,boolean inWorld,boolean fromBottom) {
        int dx;
        int dy;
        int sx;
        int sy;

        if (frame < 0) {
            return;
        }

        for (int i = animStart[frame]; i < animStart[frame] + animFrames[frame]; i++) {
            byte ox = frameOffsetX[i];
            byte oy = frameOffsetY[i];

            if (!animMirror[frame]) {
                // Plain animations place each part at its offset from the given top-left x, y in
                // pixels.
                dx = ox + x; 
                dy = oy + y; 
            } 
            else  {
                // Mirrored animations use the pixel anchor cached by updateDrawAnchor instead of x
                // and y.
                dx = ox + spriteData[spriteBase[sprite] + S_ANCHOR_X];
                dy = oy + spriteData[spriteBase[sprite] + S_ANCHOR_Y];
            }

            if (fromBottom) {
                dy -= frameHeight[i];
            }

            sy = dy - frameDrawY[i];

            // Flipped world parts are reflected inside the box. For plain animations dx becomes
            // offsetX - ox - width, where offsetX is the right edge. With left 10, right 20, ox 2
            // and width 5, the part spans 13 to 18 instead of 12 to 17. Mirrored animations reach
            // the same value because their anchor x is the negated right edge.
            if (inWorld && flip) {
                if (!animMirror[frame]) {
                    dx = -dx - frameWidth[i] + x + offsetX;
                } 
                else {
                   dx = -dx - frameWidth[i];
                }

                // A flipped part is read from the lower half of its sheet, at column imageWidth -
                // drawX - width. That is where this sx and the half-height shift of sy place the
                // clip.
                sx = dx + (frameDrawX[i] + frameWidth[i] - images[frameImage[i]].getWidth());
                sy -= images[frameImage[i]].getHeight() >> 1;
            }
            else  {
                sx = dx - frameDrawX[i];
            }
                
            if (inWorld) {
                // Parts lying wholly outside the 132 × 176 view are skipped.
                if (dx - cameraX >= VIEW_WIDTH 
                || dy - cameraY >= VIEW_HEIGHT
                || dx - cameraX + frameWidth[i] < 0 
                || dy - cameraY + frameHeight[i] < 0
                ) {
                    continue;
                }
                g.setClip(dx - cameraX, dy - cameraY, frameWidth[i], frameHeight[i]);
                sx -= cameraX;
                sy -= cameraY;
            } 
            else if (flip) {
                // Flipped screen-space parts intersect the clip the caller set, which the help
                // screen uses to keep icons inside the text area.
                g.clipRect(dx, dy, frameWidth[i], frameHeight[i]);
            } 
            else {
                g.setClip(dx, dy, frameWidth[i], frameHeight[i]);
            }

            g.drawImage(images[frameImage[i]], sx, sy, 0);
        }
    }

	/**
	 * Draws a sprite's current animation at its pixel top-left. Facing 0 draws it flipped, and the
	 * right edge is passed for reflecting the parts.
	 */
	private static void drawSprite(Graphics g,int sprite) {
        drawFrame(
            g,
            sprite,
            spriteData[spriteBase[sprite] + S_STATE],
            (spriteLeft[sprite] + groupOffset[groupXIndex[sprite]] + PIXEL_OFFSET_X) >> 3,
            (spriteTop[sprite] + groupOffset[groupYIndex[sprite]] + PIXEL_OFFSET_Y) >> 3,
            spriteData[spriteBase[sprite] + S_FLIP] == 0,
            (spriteRight[sprite] + groupOffset[groupXIndex[sprite]] + PIXEL_OFFSET_X) >> 3,
            true,
            false
        );
    }

     /**
      * Draws in spriteOrder, so later entries cover earlier ones. Free slots are skipped, but
      * types below -1 are still drawn.
      */
     private static void drawSprites(Graphics g) {
        int i;

        for (i = 0; i < MAX_SPRITE_AMOUNT; i++) {
            byte sprite = spriteOrder[i];
            if (spriteType[sprite] != -1) {
                drawSprite(g, sprite);
            }
        }
    }

	/**
	 * Draws each distinct item once in a grid of five columns with rows 40 px apart, then prints
	 * counts above 1 in the same cells. Both passes advance x in the same order. For inventory 22,
	 * 22, 5 the first pass draws 22 and 5 in cells 0 and 1. The second prints 2 in cell 0 and
	 * zeroes each count so later copies are skipped.
	 */
	private static void drawInventory(Graphics g) {
        int x = -1;
        int y = 0;

        for (int i = 0; i < 40; i++) {
            inventoryCounts[i] = 0;
        }

        // An empty inventory shows strings[21] centred; anchor 33 is BOTTOM | HCENTER.
        if (inventorySize <= 0) {
            g.setColor(0xFFFF00);
            g.drawString(strings[21], 66, 88, 33);
            return;
        }
        for (int i = 0; i < inventorySize; i++) {
            if (inventoryCounts[inventory[i]]++ == 0) {
                if (++x >= 5) {
                    x = 0;
                    y += 2;
                }
                drawFrame(
                    g,
                    -1,
                    itemAnimation[inventory[i]],
                    15 + 20 * x,
                    34 + 20 * y,
                    false,
                    0,
                    false,
                    true
                );
            }
        }
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(0x00FF00);
        x = -1;
        y = 0;

        for (int i = 0; i < inventorySize; i++) {
            if (inventoryCounts[inventory[i]] > 0) {
                if (++x >= 5) {
                    x = 0;
                    y += 2;
                }
                if (inventoryCounts[inventory[i]] > 1) {
                    g.drawString(
                        "" + inventoryCounts[inventory[i]], 15 + 20 * x, 34 + 20 * y, 20
                    );
                }
                inventoryCounts[inventory[i]] = 0;
            }
        }
    }

     private static void drawBackground(Graphics g) {
        int startX;
        int endX;
        int startY;
        int endY;

        int tx;
        int ty;

        switch (worldType) {
            case 1:
            case 2:
                // Cells are 64 px wide (>> 6) and 128 px tall (>> 7), and the range covers every
                // cell touching the view. cameraX 100 gives columns 1 to 3, since (100 + 131) >> 6
                // = 3 and the exclusive end is 4.
                startX = cameraX >> 6;
                endX = ((cameraX + VIEW_WIDTH - 1) >> 6) + 1;
                startY = cameraY >> 7;
                endY = ((cameraY + VIEW_HEIGHT - 1) >> 7) + 1;

                int x;

                for (x = startX; x < endX; x++) {
                    for (int y = startY; y < endY; y++) {
                        tx = (x << 6) - cameraX;
                        ty = (y << 7) - cameraY;
                        g.setClip(tx, ty, 64, 128);

                        if (x >= hazardStart && x < hazardEnd) {
                            // Inside the hazard columns the image is shifted 64 px left, so the
                            // clip shows its second 64 px column.
                            g.drawImage(images[12], tx - 64, ty, 0);
                        } else {
                            g.drawImage(images[12], tx, ty, 0);
                        }
                    }
                }
                break;

            case 0:
            case 3:
                g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                // Image x is scaled so the image's right edge meets the screen's right edge when
                // the camera reaches the level's right side. With a 264 px image, a 528 px level
                // and cameraX 396, x is -396 × 132 / 396 = -132.
                g.drawImage(
                    images[12],
                    -cameraX * (images[12].getWidth() - VIEW_WIDTH) / (levelWidth - VIEW_WIDTH),
                    0,
                    0
                );
        }
    }

    /**
     * Keeps the hero inside a dead zone 50 to 72 px from the view's left and 50 to 91 px from its
     * top. Outside it the camera moves one tenth of the overshoot plus 1 px, so dx 30 gives (30 -
     * 50) / 10 - 1 = -3. The camera is then clamped to the level, offset by the groups of slots 0
     * and 1, the first two walls loadLevel spawns.
     */
    private static void scrollCamera() {
        int screenX = (spriteLeft[heroIndex] + groupOffset[groupXIndex[heroIndex]] + PIXEL_OFFSET_X) >> 3;
        int screenY = (spriteTop[heroIndex] + groupOffset[groupYIndex[heroIndex]] + PIXEL_OFFSET_Y) >> 3;

        int dx = screenX - cameraX;
        if (dx < LB_X) {
            cameraX += (dx - LB_X) / K_SCROLL - 1;
        } else if (dx > VIEW_WIDTH - LB_X - 10) {
            cameraX += (dx - VIEW_WIDTH + LB_X + 10) / K_SCROLL + 1;
        }

        int dy = screenY - cameraY;
        if (dy < LB_Y) {
            cameraY += (dy - LB_Y) / K_SCROLL - 1;
        } else if (dy > VIEW_HEIGHT - LB_Y - 35) {
            cameraY += (dy - VIEW_HEIGHT + LB_Y + 35) / K_SCROLL + 1;
        }

        int leftBorder = groupOffset[groupXIndex[0]] >> 3;
        int topBorder = groupOffset[groupYIndex[1]] >> 3;

        if (cameraX < leftBorder) {
            cameraX = leftBorder;
        } else if (cameraX > levelWidth - VIEW_WIDTH + leftBorder) {
            cameraX = levelWidth - VIEW_WIDTH + leftBorder;
        }

        if (cameraY < topBorder) {
            cameraY = topBorder;
        } else if (cameraY > levelHeight - VIEW_HEIGHT + topBorder) {
            cameraY = levelHeight - VIEW_HEIGHT + topBorder;
        }
    }


    /**
     * Rebuilds visibleList from every used slot whose pixel-box gap to the hero's box is under the
     * full view size for types 0 and 19, or 20 px less for other types. Types 26, 18 and 6 are
     * always included. It also clears the door label and HUD flags, which door conditions set
     * again during the tick.
     */
    private static void collectVisible() {
        int i;

        int heroLeft;
        int heroTop;
        int heroRight;
        int heroBottom;
        int limitX;
        int limitY;

        doorLevel = 0;
        showShotHud = false;
        showBottleHud = false;
        visibleCount = 0;

        computeBox(heroIndex);
        heroLeft = aLeft;
        heroTop = aTop;
        heroRight = aRight;
        heroBottom = aBottom;

        for (i = 0; i < MAX_SPRITE_AMOUNT; i++) {
            if (spriteType[i] == -1) {
                continue;
            }
            computeBox(i);

            if (spriteType[i] == 0 || spriteType[i] == 19) {
                limitX = VIEW_WIDTH;
                limitY = VIEW_HEIGHT;
            } else {
                limitX = VIEW_WIDTH - 20;
                limitY = VIEW_HEIGHT - 20;
            }

            // A type 0 sprite whose kind is 2 (a scenery decoration) is never collected, so it is
            // drawn but never updates or collides.
            if ((spriteType[i] != 0 || spriteData[spriteBase[i] + S_KIND] != 2)
                    && (spriteType[i] == 26
                    || spriteType[i] == 18
                    || spriteType[i] == 6
                    || heroLeft - aRight < limitX
                    && aLeft - heroRight < limitX
                    && heroTop - aBottom < limitY
                    && aTop - heroBottom < limitY)) {
                visibleList[visibleCount++] = (byte) i;
            }
        }

    }

    /**
     * Switches screens after releasing all keys and prepares the new screen's state. Entering the
     * game applies difficulty to maxHealth and maxAmmo.
     */
    private static void setScreen(int newScreen) {
        resetKeys(true);
        switch (newScreen) {
            case SCREEN_SETTINGS:
                optionCursor = difficulty;
                break;
            case SCREEN_HELP:
                textLines = helpLines;
                textLineCount = helpLineCount;
                listScroll = 0;
                break;
            case SCREEN_ABOUT:
                textLines = aboutLines;
                textLineCount = aboutLineCount;
                listScroll = 0;
                break;
            case SCREEN_GAME:
                switch (difficulty) {
                    case 0:
                        maxHealth = 20;
                        maxAmmo = 30;
                        break;
                    case 1:
                        maxHealth = 10;
                        maxAmmo = 20;
                        break;
                    case 2:
                        maxHealth = 5;
                        maxAmmo = 10;
                }

                difficultyApplied = true;
        }
        screen = newScreen;
    }

    private static final void drawPauseOverlay(Graphics g) {
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(0x000000);
        g.fillRect(33, 44, 66, 88);
        g.setColor(0x00FF00);
        g.drawString(strings[33], 66, 88 - lineHeight / 3, 17);
    }


    private static void drawGameOver(Graphics g) {
        g.drawString(strings[36], 66, 140, 33);
        g.drawString(strings[37], 66, 140, 17);
    }

	/**
	 * Runs both game logic and drawing for the current screen. The thread's repaint calls drive
	 * it, so each call is one tick.
	 */
	public void paint(Graphics g) {
		int i;
        g.setFont(plainFont);
		switch (screen) {
			case SCREEN_GAME:
				if (!suspended) {
					// Ticks advance only when the game is not paused, and the world is drawn on
					// every other tick.
					animToggle ^= 1;
					if (++animFrame > 3) {
						animFrame = 0;
					}
				}

                if (animToggle == 0) {
                    drawBackground(g);
                }  
             
				switch (gameState) {
                        
                    // The recipe and inventory overlays freeze the world: no tick runs, and only
                    // the right soft key, handled here, closes them.
                    case GS_RECIPE:
						drawSprites(g);
						drawHud(g);
						g.setColor(0x000000);
						g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
						g.fillRect(10, 10, 112, VIEW_WIDTH + 24);
						drawRecipeRow(g, strings[19], 10, recipeItems);
						drawRecipeRow(g, strings[20], 65, recipeRewards);
                        drawSoftKeys(g, null, strings[8], null);
						if (keySoftRight) {
							gameState = GS_PLAYING;
							keySoftRight = false;
							trackPadaet.play();
                        }
						return;

				case GS_INVENTORY:
						drawSprites(g);
						drawHud(g);
						g.setColor(0x000000);
						g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
						g.fillRect(10, 10, 112, VIEW_WIDTH + 24);
						drawInventory(g);
                        drawSoftKeys(g, null, strings[8], null);
						if (keySoftRight) {
							gameState = GS_PLAYING;
							keySoftRight = false;
							trackPadaet.play();
                        }
						return;

					case GS_LEVEL_CHANGE:
						drawSprites(g);
						drawHud(g);
						// Waits levelChangeDelay frames before loading, so the last frame stays on
						// screen.
						if (levelChangeDelay-- > 0) {
							return;
                        }
						// loading blocks the key handlers while the next level loads.
						loading = true;
                        SoundPlayer.prepare();
						levelChangeDelay = 1;
						// Before loading, progress goes to the heri record and this level's object
						// flags go to lev plus the level number, while levelIndex still names the
						// level being left.
						saveRecord("heri", -1);
						saveRecord("lev" + levelIndex, 0);
						savedHealth = spriteData[spriteBase[heroIndex] + S_HEALTH];

                    try {
                        loadLevel(currentLevel, false);
                    }
                    catch (IOException ioe) {

                    }

                    // Frees every sheet except slot 2, the item icons, before the next level's
                    // images load.
                    for (i = 0; i < images.length; i++) {
                            if (i == 2) {
                                continue;
                            }
							images[i] = null;
                    }

					// Requests garbage collection so the memory of the freed sheets can be reused
					// by the next load.
					System.gc();

                    loadAllImages();
					levelDone = false;
					gameState = GS_PLAYING;
					resetKeys(true);
					loading = false;
					return;
					default:
					if (!suspended) {
						// Order of a tick: visibility (every fourth frame) and random spawns,
						// timers, input, collisions, queued events, death and movement, then the
						// camera.
						eventCount = 0;
						raisedCount = 0;
						if (animFrame == 0) {
							trySpawnFairy();
							trySpawnBroomWitch();
							collectVisible();
                        }
						updateTimers();
						updateInput();
						checkCollisions();
						runEvents();
						updateSprites();
                        scrollCamera();
                    }
					if (animToggle == 0) {
						g.setFont(boldFont);
						drawSprites(g);
						g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                        g.setColor(0xFFFF00);
                        switch (worldType) {
                            case 0:
                                g.setColor(255);
                                break;
                            default:
                                g.setColor(0xFFFF00);
                                break;
                        }
						// Level name at the top right; anchor 24 is TOP | RIGHT. A touched door
						// adds its destination's name below it.
						g.drawString(strings[24 + levelIndex], VIEW_WIDTH, 0, 24);
						if (doorLevel > 0) {
							g.setColor(0x00FF00);
							g.drawString(strings[24 + doorLevel], VIEW_WIDTH, lineHeight, 24);
                        }
						drawHud(g);
						if (gameWon) {
							g.setColor(0xFFFF00);
							g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
							g.drawString(strings[22], 66, 37, 33);
							g.drawString(strings[23], 66, 37, 17);
							// The first frame after winning records the time. The continue text
							// then shows for welcomeDelay ms before the exit prompt.
							if (welcomeStart == 0) {
								welcomeStart = System.currentTimeMillis();
                            }
                            else if (System.currentTimeMillis() - welcomeStart < welcomeDelay) {
								g.drawString(strings[24], 66, 140, 33);
                            }
                            else {
								drawGameOver(g);
                            }
                        }
						if (messageTimer > 0) {
							messageTimer--;
							drawMessage(g);
                        }
						// The leave text appears at the bottom left while a touched door has
						// pickups remaining, and the icons are placed after its width.
						if (showShotHud || showBottleHud) {
							g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
							g.setColor(0x00FF00);
							g.drawString(strings[18], 2, VIEW_HEIGHT, 36);
                        }
						if (showShotHud) {
							drawFrame(g, -1, itemAnimation[shotType], smallFont.stringWidth(strings[18]) + 25, VIEW_HEIGHT - 2, false, 0, false, true);
                        }
						if (showBottleHud) {
							drawFrame(g, -1, itemAnimation[bottleType], smallFont.stringWidth(strings[18]) + 12, VIEW_HEIGHT - 2, false, 0, false, true);
                        }
                    }

                    enterRequested = false;

					if (levelDone) {
						gameState = GS_LEVEL_CHANGE;
                    }
                    // Returning to the menu frees the game sheets except slot 2, and hides
                    // Continue (item 0) after death or the crystal ending.
                    if (menuRequested) {
                        SoundPlayer.prepare();
                        
                        menuRequested = false;

                        for (i = 0; i < images.length; i++) {

                            if (i == 2) {
                                continue;
                            }
							images[i] = null;
                        }
                        System.gc();

						loadMenuImages();
						if (heroDead || haveCrystal) {
							menuStart = 1;
						}
						else {
							menuStart = 0;
                        }
						menuIndex = menuStart;
						setScreen(SCREEN_MAIN_MENU);
						return;

                    }
					// After death this text stays on screen. keyPressed accepts only the right
					// soft key, which leads back to the menu.
					if (heroDead) {
						g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
						if (worldType == 0) {
							g.setColor(0xFF0000);
                        }
						else {
							g.setColor(0xFFFF00);
                        }
						g.drawString(strings[34], 66, 88, 33);
						g.drawString(strings[35], 66, 88, 17);
						if (worldType == 0) {
							g.setColor(0x00FF00);
                        }
						else {
							g.setColor(0xFFFF00);
                        }
						drawGameOver(g);
                    }
                    
					if (suspended) {
						drawPauseOverlay(g);
                    }
					return;
                }
			case SCREEN_SETTINGS:
				// Leaving with the right soft key saves the settings to the sett record.
				if (keySoftRight) {
					saveRecord("sett", -2);
                    setScreen(SCREEN_MAIN_MENU);
					trackPadaet.play();
					return;

                }
				if (keyUp) {
					if (--optionCursor < 0) {
						optionCursor = 0;
                    }
					keyUp = false;
                }
				else if (keyKick) {
					if (++optionCursor > 3) {
						optionCursor = 3;
                    }
					keyKick = false;
                }
				else if (keyShoot || keySelect) {

                    switch (optionCursor) {
                        case 0:
                            difficulty = 0;
                            break;
                        case 1:
                            difficulty = 1;
                            break;
                        case 2:
                            difficulty = 2;
                            break;
                        case 3:
                            soundOn ^= true;
					        break;
                    }
					keyShoot = false;
					keySelect = false;
                }
				drawMenuBackground(g);
				int optionY = 0;

                // The pointer icon sits at the chosen row: 52 px plus one line per difficulty row,
                // and 127 for the sound row.
                switch (optionCursor) {
                    case 0:
                        optionY = 52;                         
                        break;             
                    case 1:
                        optionY = 52 + 1 * lineHeight;
                        break;
                    case 2:
                        optionY = 52 + 2 * lineHeight;
                        break;
                    case 3:   
                        optionY = 127;
                        break;
                }
				drawFrame(g, -1, itemAnimation[8], 10, optionY, false, 0, false, false);
				g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);

				for (i = 0; i < 3; i++) {
					if (difficulty == i) {
						g.setColor(0xFFFF00);
                    }
					else {
						g.setColor(0x000000);
                    }
					g.drawString(strings[10 + i], 28, 50 + i * lineHeight, 0);
                }
				g.setColor(0x000000);
				g.drawString(strings[15], 25, 125, 0);
				if (soundOn) {
					g.setColor(0xFFFF00);
					g.drawString(strings[13], 85, 125, 0);
                }
				else {
					g.drawString(strings[14], 85, 125, 0);
                }
				drawSoftKeys(g, strings[16], strings[6], strings[2]);
                // Applies the sound setting on every frame this screen is drawn.
                SoundPlayer.setEnabled(soundOn);
				return;
			case SCREEN_HELP:
				if (keyUp) {
					if (--listScroll < 0) {
						listScroll = 0;
                    }
					keyUp = false;

                }
				else if (keyKick) {
					// Scrolling stops once the last nine lines are shown, the page size used by
					// drawTextLines.
					if (++listScroll > textLineCount - 9) {
						listScroll--;
					}
					keyKick = false;

                }
                else if (keySelect || keySoftRight) {
					setScreen(SCREEN_MAIN_MENU);
                    trackPadaet.play();
					return;

                }
				drawMenuBackground(g);
                drawScrollArrows(g);
                drawTextLines(g, listScroll);

				for (i = 0; i < helpIcon.length; i++) {
					// helpIconLine values are line numbers in the wrapped help text where item
					// icons are drawn beside the text. Only those within the 9 shown lines are drawn.
					if (helpIconLine[i] <= listScroll || helpIconLine[i] > listScroll + 9) {
						continue;
                    }
					g.setClip(0, textTop + 2, VIEW_WIDTH, lineSpacing * 9);
                    drawFrame(g, -1, itemAnimation[helpIcon[i]], helpIconX[i], textTop + lineSpacing * (helpIconLine[i] - listScroll) - 1, true, 0, false, true);

                }
				drawSoftKeys(g, null, strings[6], strings[3]);
				return;
			case SCREEN_ABOUT:
				if (keyUp) {
					if (--listScroll < 0) {
						listScroll = 0;
                    }
					keyUp = false;

                }
				else if (keyKick) {
					if (++listScroll > textLineCount - 9) {
						listScroll--;
					}
					keyKick = false;

                }
                else if (keySelect || keySoftRight) {
					setScreen(SCREEN_MAIN_MENU);
                    trackPadaet.play();
					return;

                }
				drawMenuBackground(g);
                drawScrollArrows(g);
                drawTextLines(g, listScroll);
				drawSoftKeys(g, null, strings[6], strings[4]);
				return;
			case SCREEN_LOADING:
				// Drops the splash image and loads the item icon sheet, which stays loaded from
				// here on.
				images[0] = null;
                images[2] = loadImage("/bonuses.png");
				menuIndex = menuStart;
                setScreen(SCREEN_MAIN_MENU);
				trackNewborn.play();
                break;
            case SCREEN_MAIN_MENU: 
                // Left and right cycle through items menuStart to menuCount - 1, wrapping at both
                // ends.
                if (keyMoveLeft) {
                    trackNewborn.play();
                    if (--menuIndex < menuStart) {
                        menuIndex = menuCount - 1;
                    }
                    keyMoveLeft = false;
                }
				if (keyMoveRight) {
                    trackNewborn.play();
                    if (++menuIndex >= menuCount) {
                        menuIndex = menuStart; 
                    }
					keyMoveRight = false;
                }
				if (keyShoot || keySelect) {
					trackPadaet.play();
					keyShoot = false;
					keySelect = false;
					switch (menuIndex) {
                        case 0:
                            SoundPlayer.prepare();
							loading = true;
							unloadMenuImages();
							// First start of the session: loads saved progress, then its level,
							// taking that level's flags from its save.
							if (!difficultyApplied) {
								loadRecord("heri", -1);
								currentLevel = levelIndex;
                                try {
    								loadLevel(currentLevel, false);
                                }
                                catch (IOException e) {
                                
                                }
                            }
                            else {
                                gameState = GS_PLAYING;
                            }
                            loadAllImages();
							startTime = System.currentTimeMillis();
							setScreen(SCREEN_GAME);
							resetKeys(true);
							loading = false;
							return;
						case 1:
							loading = true;
                            SoundPlayer.prepare();
							unloadMenuImages();
							deleteRecord("heri");
							heroDead = false;
							roomIndex = 0;
							recipeStep = 0;
							inventorySize = 0;
							// Starting ammo falls with difficulty: 8, 5 or 2.
							ammo = 8 - difficulty * 3;
							// Deletes the saved flags of levels 1 to 20, then loads level 1 with
							// useProgress true so that no level save is read.
							for (i = 1; i <= 20; i++) {
								deleteRecord("lev" + i);
                            }
							gameState = GS_PLAYING;
							levelIndex = 1;
							currentLevel = levelIndex;
                            
                            try {
                                loadLevel(currentLevel, true);
                            }
                            catch (IOException ioe) {

                            }
							loadAllImages();
						    startTime = System.currentTimeMillis();
							setScreen(SCREEN_GAME);
							spriteData[spriteBase[heroIndex] + S_HEALTH] = maxHealth;
							resetKeys(true);
                            loading = false;
							return;
						case 2:
							setScreen(SCREEN_SETTINGS);
							return;
						case 3:
							setScreen(SCREEN_HELP);
							return;
						case 4:
							setScreen(SCREEN_ABOUT);
							return;
						case 5:

                            try {
                                // Exit asks the MIDlet to destroy itself.
                                Midlet.getInstance().destroyApp(false);
                            }
                            catch (MIDletStateChangeException e) {

                            }
                            

                            break;
                            default:
                            break;
					}
                }
				g.drawImage(logoImage, 0, 0, 0);
				g.drawImage(panelImage, 0, VIEW_HEIGHT, 36);
				g.setColor(0xFFFF00);
				// Only the selected item's label is drawn, centred at the bottom with anchor 33.
				g.drawString(strings[menuIndex], 66, 174, 33);
                return;
            case SCREEN_SPLASH:
				g.drawImage(images[0], 0, 0, 0);
				// Splash steps: the first frame only shows the splash image, and the second loads
				// menu images, tables and settings. From the third frame on, the texts are wrapped
				// on every frame until 4 s have passed.
				if (startupStage == 1) {
					loadMenuImages();
					initSpriteTables();
					// Continue is offered only when a saved progress record exists.
					menuStart = recordExists("heri") ? 0 : 1;
					loadRecord("sett", -2);
                    SoundPlayer.setEnabled(soundOn);
                }
				if (startupStage < 2) {
					startupStage++;
					return;

                }
				// After 3 s the menu logo covers the splash image.
				if (System.currentTimeMillis() - startTime > 3000) {
					g.drawImage(logoImage, 0, 0, 0);
                }
				startupStage++;
				if (startupStage >= 3) {
					wrapText(strings[7]);
					helpLines = textLines;
					helpLineCount = textLines.length;
					wrapText(strings[17]);
					aboutLines = textLines;
					aboutLineCount = textLines.length;
					if (System.currentTimeMillis() - startTime > 4000) {
						setScreen(SCREEN_LOADING);
                    }
                }
                return;
            }
	}

	/**
	 * Draws a recipe row for the current recipeStep as distinct icons with counters, using the
	 * same two-pass counting as drawInventory.
	 */
	private static void drawRecipeRow(Graphics g,String title,int y,int[][] data) {
        int i;
        int x = 0;

		for (i = 0; i < 40; i++) {
			inventoryCounts[i] = 0;
        }

		for (i = 0; i < data[recipeStep].length; i++) {
			if (inventoryCounts[data[recipeStep][i]]++ == 0) {
				drawFrame(g, -1, itemAnimation[data[recipeStep][i]], 15 + 20 * x++, y + 35, false, 0, false, true);
            }
        }
		g.setColor(0xFFFF00);
		g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		g.drawString(title, 15, y, 0);
		g.setColor(0x00FF00);
		x = 0;
		for (i = 0; i < data[recipeStep].length; i++) {
			if (inventoryCounts[data[recipeStep][i]] <= 0) {
				continue;
            }
			if (inventoryCounts[data[recipeStep][i]] > 1) {
				g.drawString("" + inventoryCounts[data[recipeStep][i]], 15 + 20 * x++, y + 35, 20);
            }
			inventoryCounts[data[recipeStep][i]] = 0;
        }
    }


	private static void drawMessage(Graphics g) {
		drawFrame(g, -1, itemAnimation[messageId], 60, 5, false, 0, false, false);
    }

	/**
	 * Draws health and ammo as bars of 2 px per point, clipped to the top 44 px. Health is read
	 * from the hero's S_HEALTH on every frame.
	 */
	private static void drawHud(Graphics g) {
		g.setClip(0, 0, VIEW_WIDTH, 44);
		g.setColor(0xFF0000);
		g.fillRect(5, 5, spriteData[spriteBase[heroIndex] + S_HEALTH] << 1, 5);
		g.setColor(0x0000FF);
		g.fillRect(5, 15, ammo << 1, 5);
    }


	/**
	 * Deleting a record store that does not exist throws, and any exception is ignored here.
	 */
	private static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
        }

    }


	/**
	 * Scans the names of this suite's record stores; listRecordStores returns null when there are
	 * none.
	 */
	private static boolean recordExists(String name) {
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					return true;
                }
            }
        }
        return false;
    }

	/**
	 * Settings record: a boolean for sound, then one byte for difficulty.
	 */
	private static void readSettings(DataInputStream dataInputStream) throws IOException {
		soundOn = dataInputStream.readBoolean();
		difficulty = dataInputStream.read();
    }

	/**
	 * Progress record: level, room, health, ammo and recipe step as one unsigned byte each, then
	 * inventory ids until the end of the record.
	 */
	private static void readState(DataInputStream dataInputStream) throws IOException {
		inventorySize = 0;
		levelIndex = dataInputStream.read();
		roomIndex = dataInputStream.read();
		savedHealth = dataInputStream.read();
		ammo = dataInputStream.read();
		recipeStep = dataInputStream.read();
		int n = dataInputStream.read();
        while (n != -1) {
            inventory[inventorySize++] = (byte)n;
            n = dataInputStream.read();
        }
    }

	/**
	 * Flags record: one byte per flag, 1 meaning set, read to the end. flagCount ends as the
	 * number of flags read.
	 */
	private static void readFlags(DataInputStream dataInputStream) throws IOException {
		flagCount = 0;
		int n = dataInputStream.read();
        while (n != -1) {
            flagSet[flagCount++] = n == 1;
            n = dataInputStream.read();
        }
    }

	/**
	 * Reads record 1 of the store and decodes it by kind: -2 settings, -1 progress, anything else
	 * level flags. A missing store throws and the exception is only printed; an empty first record
	 * deletes the store.
	 */
	private static void loadRecord(String name, int kind) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(name, false);
			if (recordStore.getRecord(1) == null) {
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(name);
				return;
            }
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			switch (kind) {
				case -2:
					readSettings(dataInputStream);
					break;
				case -1:
					readState(dataInputStream);
					break;
				default:
					readFlags(dataInputStream);
            }
			recordStore.closeRecordStore();
        } catch (Exception exception) {
			exception.printStackTrace();
        }
    }

	private static void writeSettings(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeBoolean(soundOn);
		dataOutputStream.write(difficulty);
    }


	/**
	 * Writes what readState reads, each number as one byte, so only the low 8 bits of each value
	 * are kept.
	 */
	private static void writeState(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.write(currentLevel);
		dataOutputStream.write(roomIndex);
		dataOutputStream.write(spriteData[spriteBase[heroIndex] + S_HEALTH]);
		dataOutputStream.write(ammo);
		dataOutputStream.write(recipeStep);
		int n = 0;
        // кольца (6, 7, 8) не сохраняются
        while (n < inventorySize) {
            if (n < inventorySize) {
                // Ring entries at position n are removed from the live inventory itself before the
                // next entry is written, so the rings are gone from memory as well.
                while (n < inventorySize) {
                    if (inventory[n] == 6 || inventory[n] == 7 || inventory[n] == 8) {
                        removeInventory(n);
                    }
                    else {
                        break;
                    }
                }
            }

            if (n < inventorySize) {
                dataOutputStream.write(inventory[n]);
            }
            n++;
        }
    }
	
	private static void writeFlags(DataOutputStream dataOutputStream) throws IOException {
		for (int i = 0; i < flagCount; i++) {
			dataOutputStream.write(flagSet[i] ? 1 : 0);
        }
    }
	
	/**
	 * Replaces the whole store: it deletes it, creates it again and adds a single record, so the
	 * data always sits in record 1 for loadRecord. Failures are printed and otherwise ignored.
	 */
	private static void saveRecord(String name, int kind) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(50);
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            switch (kind) {
                case -2: 
                    writeSettings(dataOutputStream);
                    break;
                case -1: 
                    writeState(dataOutputStream);
                    break;
                default: 
                    writeFlags(dataOutputStream);
            }
            try {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
            finally {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }


	public static Canvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
        }
        return instance;
    }

    /**
     * Fills the UI strings by index, shows the splash and starts the repaint thread. getInstance
     * returns this same instance.
     */
    public GameCanvas() {
        instance = this;
        strings[0] = "Continue";
		strings[1] = "New Game";
		strings[2] = "Settings";
		strings[3] = "Help";
		strings[4] = "About";
		strings[5] = "Exit";
		strings[7] = "You are young student of the sorceress initiated as a magician you have to come through the real test made by the sorceress. You are now turned into an old man. To be back the young one you have to find a crystal of life while traveling through the universes. Sorceress has the keys of these universes. But to get the key of the next world you have to find and bring to the sorceress all things she asks you for. You will meet devils, unicorns, trolls and other angers through your way. If you will be attentive and fill all of sorceress's asks, you will return your youth and became an initiate wizard. You can find rings:\n1    -\nflying\n2    -\ninvisibility\n3    -\nunlimited shoots\nBottles:\n4  -\nlife\n5    -\nshots\n6    -\nlife and shots. You can't bring rings out of room. Contorl keys: 1 - jump left, 2 - jump up, 3 - jump right, 5 - shoot, 0 - enter the door, 8 - staff kick, 4 - left, 6 - right, LSoftKey - inventory, RSoftKey - main menu. ";
		strings[6] = "back";
		strings[8] = "ok";
		strings[9] = "next";
		strings[10] = "easy";
		strings[11] = "normal";
		strings[12] = "hard";
		strings[13] = "on";
		strings[14] = "off";
		strings[15] = "sound";
		strings[16] = "select";
		strings[17] = "(c)Developer:\nSample Studio. www.studio.example\nPublisher: publisher.example";
		strings[18] = "leave";
		strings[19] = "Bring me";
		strings[20] = "I give you";
		strings[21] = "empty";
		strings[22] = "welcome to";
		strings[23] = "magic world!";
		strings[24] = "to be continue...";
		strings[25] = "world1";
		strings[26] = "world2";
		strings[27] = "room1";
		strings[28] = "room2";
		strings[29] = "room3";
		strings[30] = "room4";
		strings[31] = "room5";
		strings[32] = "room6";
		strings[33] = "pause";
		strings[34] = "You are dead,";
		strings[35] = "game over";
		strings[36] = "press RsoftKey";
		strings[37] = "to exit";
		setScreen(SCREEN_SPLASH);
        images[0] = loadImage("/logo.png");
        startTime = System.currentTimeMillis();
        startThread();
    }


	void startThread() {
		thread = new Thread(this);
		thread.start();
    }

	/**
	 * Stores one drawable part: sheet index, source x and y, width and height in the sheet, and
	 * offset from the anchor in pixels.
	 */
	private static void setFrame(int index,int image,int drawX,int drawY,int width,int height,int offsetX,int offsetY) {
		frameOffsetX[index] = (byte)offsetX;
		frameOffsetY[index] = (byte)offsetY;
		frameDrawX[index] = (short)drawX;
		frameDrawY[index] = (short)drawY;
		frameWidth[index] = (byte)width;
		frameHeight[index] = (byte)height;
		frameImage[index] = (byte)image;
    }

	/**
	 * Defines an animation. It lasts length ticks, then becomes animation next, and draws frames
	 * parts starting at part start. mirror selects drawing from the cached pixel anchor.
	 */
	private static void setAnimation(int index, int length, int next, int start, int frames, boolean mirror) {
		animLength[index] = (byte)length;
		animNext[index] = (byte)next;
		animStart[index] = (byte)start;
		animFrames[index] = (byte)frames;
		animMirror[index] = mirror;
    }

    // спавн спрайта в первом свободном слоте
	private static int spawnSprite(int kind, int type, int xGroup, int yGroup, int x, int width, int y, int height, boolean grouped, int velX, int velY, int facing, int state, int health) {
		for (int slot = 0; slot < MAX_SPRITE_AMOUNT; slot++) {
			if (spriteType[slot] == -1) {
				spawnSprite(slot, kind, (byte)type, xGroup, yGroup, x, width, y, height, grouped, velX, velY, facing, state, health);
				return slot;
            }
        }
        return -1;
    }

	/**
	 * Initialises the fields of one slot. Positions and sizes are truncated to whole pixels
	 * (multiples of 8), and the y group is forced to 1 when the x group is 0. setSpriteState then
	 * sets the state and anchor and restarts the animation timer.
	 */
	private static void spawnSprite(int spriteIndex, int kind, byte type, int xGroup, int yGroup, int x, int width, int y, int height, boolean grouped, int velX, int velY, int facing, int state, int health) {
        
        int groupYSlot;
        int left;
        int top;
        int alignedWidth;
        int alignedHeight;


		if (xGroup == 0) {
			groupYSlot = 1;
        }
		else {
			groupYSlot = yGroup;
        }
		// Example: x 100 becomes 96, and a width of 150 becomes 144.
		left = x >> 3 << 3;
		top = y >> 3 << 3;
		alignedWidth = width >> 3 << 3;
		alignedHeight = height >> 3 << 3;
		spriteType[spriteIndex] = type;
		groupXIndex[spriteIndex] = (byte)xGroup;
		groupYIndex[spriteIndex] = (byte)groupYSlot;
		spriteLeft[spriteIndex] = (short)left;
		spriteRight[spriteIndex] = (short)(left + alignedWidth);
		spriteTop[spriteIndex] = (short)top;
		spriteBottom[spriteIndex] = (short)(top + alignedHeight);
		spriteGrouped[spriteIndex] = grouped;
		spriteBase[spriteIndex] = (short)(spriteIndex * LEN_SPRITE_BASE);
		spriteData[spriteBase[spriteIndex] + S_DX] = (short)velX;
		spriteData[spriteBase[spriteIndex] + S_DY] = (short)velY;
		spriteData[spriteBase[spriteIndex] + S_FLIP] = (short)facing;
		spriteData[spriteBase[spriteIndex] + S_KIND] = (short)kind;
		spriteData[spriteBase[spriteIndex] + S_HEALTH] = (short)health;
		setSpriteState(spriteIndex, state);
    }

	/**
	 * Creates a solid block and a second sprite of type 3 that covers the 17 pixels just above it
	 * (136 units). Both go into the first free slots.
	 */
	private static void spawnBlock(int x, int y, int width, int height, int state) {
		int left = x << 3;
		int alignedWidth = width << 3;
		int top = y << 3;
		spawnSprite(0, 0, 0, 0, left, alignedWidth, top, height << 3, false, 0, 0, 1, state, 1);
		spawnSprite(0, 3, 0, 0, left, alignedWidth, top - 136, 136, false, 0, 0, 1, -1, 1);
    }


	/**
	 * Platform of type 19, taking pixel coordinates, with no animation.
	 */
	private static void spawnPlatform(int x, int y, int width, int height) {
		spawnSprite(0, 19, 0, 0, x << 3, width << 3, y << 3, height << 3, false, 0, 0, 1, -1, 1);
    }

	private static void spawnLoad(int type, int xGroup, int yGroup, int x, int width, int y, int height, boolean grouped, int facing, int state) {
		spawnSprite(5, type, xGroup, yGroup, x, width, y, height, grouped, 0, 0, facing, state, 3);
    }

	/**
	 * Resets both group offsets, then spawns the moving broom witch and its load 16 px right and 4
	 * px down in the same groups, so they move together.
	 */
	private static void spawnBroomWitch(int xGroup, int yGroup, int x, int width, int y, int height, int velX, int velY, int facing, int state) {
		groupOffset[xGroup] = 0;
		groupOffset[yGroup] = 0;
		spawnSprite(4, 6, xGroup, yGroup, x, width, y, height, true, velX, velY, facing, state, 1);
		spawnLoad(16, xGroup, yGroup, x + 128, 80, y + 32, 104, true, 1, -1);
    }

	/**
	 * Sorceress of type 27 at pixel x, y, with a 31 × 39 px box.
	 */
	private static int spawnSorceress(int x, int y, int facing, int state) {
		return spawnSprite(2, 27, 0, 0, x << 3, 248, y << 3, 312, false, 0, 0, facing, state, 1);
    }

	/**
	 * Door 8 px wide and 45 px tall at pixel x, y. Type 30 starts in animation 77 and other types
	 * in 78, and health carries the destination as level << 8 | room.
	 */
	private static int spawnDoor(int kind, int type, int x, int y, int health) {
		int state;
		if (type == 30) {
			state = 77;
        }
		else {
			state = 78;
        }
		return spawnSprite(kind, type, 0, 0, x << 3, 64, y << 3, 360, false, 0, 0, 1, state, health);
    }

	/**
	 * Spawns the hero as four grouped sprites in groups 2 and 3, so moving those groups moves all
	 * four. They are a type 7 box 50 × 20 px ending at the hero's feet, a type 8 box 20 × 35 px, a
	 * type 17 strip from far above down to the feet, and the hero itself, 10 × 35 px. The hero
	 * comes last so its slot is returned.
	 */
	private static int spawnHero(byte type, int x, int y, int facing, int state, int health) {
		int left = x << 3;
		int top = y << 3;



		spawnSprite(6, 7, 2, 3, left - 160, 80 + 320, top + 280 - 160, 160, true, 0, 0, 1, -1, 1);
		spawnSprite(7, 8, 2, 3, left - 40, 80 + 80, top, 280, true, 0, 0, 1, -1, 1);
		spawnSprite(8, 17, 2, 3, left - 40, 80 + 80, -10000, top + 280 - -10000, true, 0, 0, 1, -1, 1);

		return spawnSprite(1, type, 2, 3, left, 80, top, 280, true, 0, 0, facing, state, health);
    }

	/**
	 * The fairy spawns at the level's fairy point as type 18, moving 6 units right and 2 units
	 * down per tick.
	 */
	private static void trySpawnFairy() {
        if (!fairyAlive) {
			// Chance per check is fairyChance in 10000. Example: 10 gives 0.1 % per visibility
			// pass, which happens every fourth frame. At most one is alive until a script clears
			// fairyAlive.
			if (randomInt(10000) + 1 <= fairyChance) {
				spawnSprite(2, 18, 0, 0, fairyX << 3, 152, fairyY << 3, 120, false, 6, 2, 1, 35, 1);
				fairyAlive = true;
            }
        }
    }

	private static void trySpawnBroomWitch() {
		// Broom witches appear until broomCount reaches 0, one at a time.
		if (broomCount > 0 && !broomAlive) {
			if (randomInt(10000) + 1 <= broomChance) {
				spawnBroomWitch(4, 5, broomX << 3, 312, broomY << 3, 144, 12, 0, 1, 19);
				--broomCount;
				broomAlive = true;
            }
        }
    }

	/**
	 * Spawns an item as a type 5 sprite whose kind is the item id, sized to the first part of its
	 * icon animation, at pixel x, y. Shot items 3 to 5 and bottles 19 to 22 are counted for the
	 * door HUD.
	 */
	private static int spawnPickup(int type, int x, int y) {
        switch(type) {
            case 3: 
            case 4: 
            case 5:
                shotType = type;
                ++shotPickups;
                break;
            case 19:
            case 20:
            case 21:
            case 22: 
				bottleType = type;
                ++bottlePickups;
                break;
        }
        x <<= 3;
        y <<= 3;
		int frame = animStart[itemAnimation[type]];
		return spawnSprite(type, 5, 0, 0, x, frameWidth[frame] << 3, y, frameHeight[frame] << 3, false, 0, 0, 1, itemAnimation[type], 1);
    }
	
	/**
	 * Devil of type 20 with health 3, moving 8 units (1 px) per tick toward its facing.
	 * spawnUnicorn below does the same for type 23 at 4 units.
	 */
	private static int spawnDevil(int x, int y, int facing) {
		return spawnSprite(2, 20, 0, 0, x << 3, 80 + 40, y << 3, 128 + 128, false, facing == 1 ? 8 : -8, 0, facing, 37, 3);
    }

	private static int spawnUnicorn(int x, int y, int facing) {
		return spawnSprite(2, 23, 0, 0, x << 3, 80 + 40, y << 3, 96 + 16, false, facing == 1 ? 4 : -4, 0, facing, 44, 3);
    }


	/**
	 * Little-endian 16-bit value: bytes 0x10 and 0x02 give 16 + 512 = 528.
	 */
	private static int readShort(InputStream inputStream) throws IOException {
		return inputStream.read() + (inputStream.read() << 8);
    }

	/**
	 * Rebuilds the whole world from /level<n>.dat. Five boundary sprites take slots 0 to 4, then
	 * the level entries are spawned, then the hero at the start door, and finally the draw order
	 * is built. With useProgress false and a lev record present, objects whose flags are set are
	 * skipped.
	 */
	private static void loadLevel(int level, boolean useProgress) throws IOException {
        int n;

        int[] args = new int[5];

		gameWon = false;
		shotType = 0;
		shotPickups = 0;
		bottleType = 0;
		bottlePickups = 0;
		haveCrystal = false;
		endingState = 11;
		levelIndex = level;
        boolean hasSave = !useProgress && recordExists("lev" + level);
		if (hasSave) {
			loadRecord("lev" + level, 0);
		}
		// flagCount is reset after the save is read, since readFlags leaves it at the number read.
		// Entries then count up again while flagSet keeps the loaded values.
		flagCount = 0;
		unlimitedShots = false;
		flyingRing = false;
		heroHidden = false;

        for (int i = 0; i < MAX_SPRITE_AMOUNT; i++) {
            flagIndex[i] = -1;
        }
        for(int i = 0; i < 6; i++) {
            groupOffset[i] = 0;
        }
		animToggle = 1;
		scriptLock = false;

        for (int i = 0; i < MAX_SPRITE_AMOUNT; i++) {
            spriteType[i] = -1;
        }

		InputStream inputStream = Midlet.getInstance().getClass().getResourceAsStream("/level" 
        + level + ".dat");

		levelWidth = readShort(inputStream);
		levelHeight = readShort(inputStream);
        // The camera starts at half the level size, and scrollCamera corrects it on the first
        // tick.
        cameraX = levelWidth / 2;
        cameraY = levelHeight / 2;
		worldHeight = levelHeight << 3;
		worldWidth = levelWidth << 3;

		for (byte i = 0; i < MAX_SPRITE_AMOUNT; i++) {
            spriteOrder[i] = i;
        }
       
        // Boundary sprites in eighth-pixel units: left and right walls 125 px thick, a floor block
        // from spawnBlock with its strip above, and a ceiling.
        spawnSprite(0, 0, 0, 0, -1000, 1000, -240 - 1000, worldHeight + 2000 + 120 + 120, false, 0, 0, 1, -1, 1);
        spawnSprite(0, 0, 0, 0, worldWidth, 1000, -240 - 1000, worldHeight + 2000 + 120 + 120, false, 0, 0, 1, -1, 1);
        spawnBlock(-125, worldHeight / 8, (worldWidth + 2000) / 8, 125, -1);
        spawnSprite(0, 0, 0, 0, -1000, worldWidth + 2000, -240 - 1000, 1000, false, 0, 0, 0, -1, 1);

		int heroX = 30;
		int heroY = 30;
		// The header after the size holds the worldType, hazardStart and hazardEnd bytes; the
		// fairy's x and y shorts and chance; and the broom's x and y shorts, chance and count.
		worldType = inputStream.read();
		hazardStart = inputStream.read();
		hazardEnd = inputStream.read();
		fairyX = readShort(inputStream);
		fairyY = readShort(inputStream);
		fairyChance = inputStream.read();
		// The broom x is read with 50 px subtracted.
		broomX = readShort(inputStream) - 50;
		broomY = readShort(inputStream);
		broomChance = inputStream.read();
		broomCount = inputStream.read();

        // число спрайтов, рисуемых в начале порядка отрисовки
        byte orderedCount = 0;

        // Entry types: 0 solid block, 1 pickup, 2 and 3 enemies, 4 sorceress, 5 door, 6 scenery, 7
        // platform. Types 1 to 3 each take the next flag number whether or not they spawn, so
        // numbering stays stable.
        do {
            n = inputStream.read();
            if (n == -1) {
                continue;
            }
            switch (n) {
                case 1: 
					args[1] = readShort(inputStream);
					args[2] = readShort(inputStream);
					args[0] = inputStream.read();
                    if (hasSave) {
						// With a save, a set flag means the object is gone, so nothing spawns, but
						// the flag number is still used up.
						if (!flagSet[flagCount]) {
							flagIndex[spawnPickup(args[0], args[1], args[2])] = flagCount;
                        }
                    }
                    else {
						// Without a save, the spawned slot gets this flag number and the flag
						// starts clear.
						flagSet[flagIndex[spawnPickup(args[0], args[1], args[2])] = flagCount] = false;
                    }

					flagCount++;
                    break;
                case 2: 
					args[0] = readShort(inputStream);
					args[1] = readShort(inputStream);   
					args[2] = inputStream.read();
                    if (hasSave) {
						if (!flagSet[flagCount]) {
							flagIndex[spawnDevil(args[0], args[1], args[2])] = flagCount;
                        }
                        
                    }
                    else {
						flagSet[flagIndex[spawnDevil(args[0], args[1], args[2])] = flagCount] = false;
                    }

					flagCount++;
                    break;
                case 3: 
					args[0] = readShort(inputStream);
					args[1] = readShort(inputStream);   
					args[2] = inputStream.read();                  
                    if (hasSave) {
						if (!flagSet[flagCount]) {
							flagIndex[spawnUnicorn(args[0], args[1], args[2])] = flagCount;
                        }
                        
                    }
                    else {
						flagSet[flagIndex[spawnUnicorn(args[0], args[1], args[2])] = flagCount] = false;
                    }

					flagCount++;
                    break;
                case 0: 
					args[0] = readShort(inputStream);
					args[1] = readShort(inputStream);  
					args[2] = readShort(inputStream);
					args[3] = readShort(inputStream);
					args[4] = inputStream.read();  
					spawnBlock(args[0], args[1], args[2], args[3], args[4]);
					break;
                case 4: 
					args[0] = readShort(inputStream);
					args[1] = readShort(inputStream); 
					args[2] = inputStream.read();
					args[3] = inputStream.read();                       
					animFrame = spawnSorceress(args[0] - 5, args[1] + 1, args[2], args[3]);
					// Sorceresses, doors and scenery are marked -1 so they are drawn first, behind
					// everything else. orderedCount counts them.
					spriteOrder[animFrame] = -1;
					orderedCount++;
                    break;
                case 5: 
					args[0] = inputStream.read();
					args[1] = inputStream.read();  
					args[2] = readShort(inputStream);
					args[3] = readShort(inputStream);    
					args[4] = readShort(inputStream);    
					// The door whose target room (the low byte of its health) equals roomIndex
					// gives the hero's start position.
					if (roomIndex == args[4] - (args[4] >> 8 << 8)) {
						heroX = args[2];
						heroY = args[3];
                    }

					// Doors spawn 12 px right of the file x.
					animFrame = spawnDoor(args[0], args[1], args[2] + 12, args[3], args[4]);
					spriteOrder[animFrame] = -1;
					orderedCount++;
                    break;
                case 6: 
					args[0] = readShort(inputStream) << 3;
					args[1] = readShort(inputStream) << 3;
					args[2] = inputStream.read();
					// Scenery passes width and height -1, which align to -8 and leave an empty box
					// that never overlaps anything.
					animFrame = spawnSprite(2, 0, 0, 0, args[0], -1, args[1], -1, false, 0, 0, 1, args[2], 1);

					spriteOrder[animFrame] = -1;

					orderedCount++;
                    break;
                case 7: 
					args[0] = readShort(inputStream);
					args[1] = readShort(inputStream);                
					args[2] = readShort(inputStream);
					args[3] = readShort(inputStream);

					spawnPlatform(args[0], args[1], args[2], args[3]);
                    break;
            }

        }  while (n != -1);
        inputStream.close();
            
		// The hero spawns last, after all level objects, with health carried from the previous
		// level or the save.
		heroIndex = (byte)spawnHero((byte)1, heroX, heroY, 0, 0, savedHealth);
        int head = 0;
        int tail = MAX_SPRITE_AMOUNT - 1;

        // Moves every slot marked -1 to the front of spriteOrder. head walks forward over marked
        // entries, and a marked entry found from the tail is swapped with head. With slots 5 and 7
        // marked, position 0 gets 7 and position 1 gets 5, while slots 0 and 1 move to positions 7
        // and 5.
        while (tail >= head) {
            if (spriteOrder[head] == -1) {
                spriteOrder[head] = (byte)head++;
            }
            else if (spriteOrder[tail] == -1) {
                spriteOrder[tail] = (byte)head;
                spriteOrder[head] = (byte)tail;
                ++head;
            }
            else {
                --tail;
            }
        }
        // The hero takes position orderedCount, right after the back-layer sprites, so it draws
        // over them and under the rest.
        spriteOrder[heroIndex] = orderedCount;
        spriteOrder[orderedCount] = heroIndex;
        
    }

	/**
	 * Builds the 132 × 176 background in slot 12 from two tiles in a 4 × 4 grid: the first two
	 * columns use sheet 27 and the last two use sheet 28. The caller frees both tiles afterwards.
	 */
	private static void buildTileBackground() {
        images[12] = Image.createImage(VIEW_WIDTH, VIEW_HEIGHT);
        Graphics g = images[12].getGraphics();
        int width = images[27].getWidth();
        int height = images[27].getHeight();
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                if (col < 2) {
                    g.drawImage(images[27], col * width, row * height, 0);
                    continue;
                }
                g.drawImage(images[28], col * width, row * height, 0);
            }
        }
    }

    /**
     * Loads the sheets that depend on worldType. Types 1 and 2 use the same files with the two
     * tile images swapped.
     */
    private static void loadWorldImages() {
        switch (worldType) {
            case 0: 
                images[12] = loadImage("/bg1.png");
                images[22] = loadImage("/obg13.png");
                images[16] = loadImage("/platf3.png");
                images[24] = loadImage("/obg19.png");
                break;
            case 1: 
                images[14] = loadImage("/platf1.png");
                images[18] = loadImage("/obg2.png");
                images[26] = loadImage("/obg22.png");
                images[27] = loadImage("/pliti.png");
                images[28] = loadImage("/pliti_sv.png");
                buildTileBackground();
                images[27] = null;
                images[28] = null;
                break;
            case 2: 
                images[14] = loadImage("/platf1.png");
                images[18] = loadImage("/obg2.png");
                images[26] = loadImage("/obg22.png");
                images[28] = loadImage("/pliti.png");
                images[27] = loadImage("/pliti_sv.png");
                buildTileBackground();
                images[27] = null;
                images[28] = null;
                break;
            case 3: 
                images[12] = loadImage("/bg2.png");
                images[15] = loadImage("/platf2.png");
                images[22] = loadImage("/obg13.png");
                images[24] = loadImage("/obg19.png");
        }
    }

    /**
     * World sheets load first, because buildTileBackground borrows slots 27 and 28 and frees them.
     * The common sheets then refill 27 and 28.
     */
    private static void loadAllImages() {
        loadWorldImages();

        images[0] = loadImage("/mag.png");
        images[1] = loadImage("/platform.png");
        images[3] = loadImage("/edinorog.png");
        images[4] = loadImage("/elf.png");
        images[5] = loadImage("/fejaline.png");
        images[6] = loadImage("/herowin.png");
        images[7] = loadImage("/koldunja.png");
        images[8] = loadImage("/na_metle.png");
        images[9] = loadImage("/chert.png");
        images[10] = loadImage("/fx.png");
        images[11] = loadImage("/krov.png");
        images[13] = loadImage("/door.png");
        images[17] = loadImage("/obg1.png");
        images[19] = loadImage("/obg4.png");
        images[20] = loadImage("/obg8.png");
        images[21] = loadImage("/obg12.png");
        images[23] = loadImage("/obg14.png");
        images[25] = loadImage("/obg21.png");
        images[27] = loadImage("/obg20.png");
        images[28] = loadImage("/obg23.png");
        images[29] = loadImage("/obg24.png");
        images[30] = loadImage("/obg25.png");
        images[31] = loadImage("/obg7.png");
        trackNewborn.play();
    }

	/**
	 * Fills the part and animation tables, the event start offsets, the lifetime-end events and
	 * the collision table. The splash runs it once.
	 */
	private static void initSpriteTables() {
        setFrame(0, 0, 0, 0, 23, 35, -8, 0);
        setFrame(1, 0, 23, 0, 23, 35, -6, 0);
        setFrame(2, 0, 46, 0, 23, 35, -6, 0);
        setFrame(3, 0, 69, 0, 28, 35, -8, 0);
        setFrame(4, 0, 97, 0, 38, 35, -14, 0);
        setFrame(5, 0, 135, 0, 21, 35, -3, 0);
        setFrame(6, 0, 156, 6, 30, 29, -8, 6);
        setFrame(7, 0, 186, 13, 32, 22, -8, 13);
        setFrame(8, 0, 225, 6, 34, 29, -8, 6);
        setFrame(9, 0, 186, 0, 39, 10, -8, 25);
        
        setFrame(10, 1, 0, 0, 30, 17, -2, 0); 
        
        setFrame(11, 2, 0, 0, 13, 19, 0, 0);
        setFrame(12, 2, 13, 0, 13, 19, 0, 0); 
        
        setFrame(13, 8, 0, 0, 36, 28, -10, -5);
        setFrame(14, 8, 110, 6, 13, 8, 26, 2); 
        setFrame(15, 8, 110, 6, 13, 8, 26, 3); 
        setFrame(16, 8, 36, 0, 37, 28, -10, -4); 
        setFrame(17, 8, 73, 0, 50, 24, -11, -3); 
        
        setFrame(18, 4, 0, 37, 10, 13, 0, 0); 
        setFrame(19, 4, 13, 33, 13, 21, -2, 10); 
        setFrame(20, 4, 0, 20, 13, 17, -2, 14); 
        setFrame(21, 4, 13, 20, 11, 11, -1, 3); 
        setFrame(22, 4, 15, 0, 13, 20, -2, 11); 
        setFrame(23, 4, 13, 20, 11, 11, -1, 0); 
        setFrame(24, 4, 0, 0, 15, 20, -3, 11);
        setFrame(25, 4, 13, 20, 11, 11, -1, 0);
        setFrame(26, 4, 28, 0, 15, 20, -2, 11); 
        setFrame(27, 4, 13, 20, 11, 11, -1, 0); 
        
        setFrame(28, 4, 13, 33, 13, 21, -2, -8); 
        setFrame(29, 4, 0, 20, 13, 17, -2, -4); 
        setFrame(30, 4, 13, 20, 11, 11, -1, -15);
        setFrame(31, 4, 43, 0, 15, 20, -2, 11);
        setFrame(32, 4, 13, 20, 11, 11, -1, 0); 
        
        setFrame(33, 4, 46, 20, 13, 31, -2, 0);
        setFrame(34, 4, 26, 20, 20, 31, -2, 0); 
        setFrame(35, 5, 0, 0, 19, 15, 0, 0); 
        setFrame(36, 5, 19, 0, 21, 15, -1, 0);
        
        setFrame(37, 9, 0, 0, 31, 18, -13, 14); 
        setFrame(38, 9, 38, 46, 13, 14, 0, 0);
        setFrame(39, 9, 0, 18, 37, 18, -13, 14); 
        setFrame(40, 9, 38, 46, 13, 14, 0, 0);
        setFrame(41, 9, 0, 36, 31, 22, -13, 10); 
        setFrame(42, 9, 38, 46, 13, 14, 0, 0); 
        setFrame(43, 9, 37, 0, 31, 23, -12, 9); 
        setFrame(44, 9, 38, 46, 13, 14, 0, 0); 
        setFrame(45, 9, 37, 23, 26, 23, -7, 9); 
        setFrame(46, 9, 38, 46, 13, 14, 0, 0);
        
        setFrame(47, 3, 0, 0, 19, 14, -2, 0);
        setFrame(48, 3, 47, 15, 13, 10, 9, -9);
        setFrame(49, 3, 19, 0, 20, 14, -2, 0);
        setFrame(50, 3, 47, 15, 13, 10, 9, -9);
        setFrame(51, 3, 39, 0, 19, 15, -2, -1);
        setFrame(52, 3, 47, 15, 13, 10, 9, -9);
        setFrame(53, 3, 39, 0, 19, 15, -2, -1); 
        setFrame(54, 3, 0, 14, 16, 11, 9, -7); 
        setFrame(55, 3, 39, 0, 19, 15, -2, -1); 
        setFrame(56, 3, 16, 14, 15, 11, 9, -6); 
        
        setFrame(57, 10, 17, 10, 6, 7, -2, -1);
        setFrame(58, 10, 17, 10, 6, 7, -7, -1);
        setFrame(59, 10, 17, 0, 9, 5, -4, 0);
        setFrame(60, 10, 17, 5, 9, 5, -4, 0);
        setFrame(61, 10, 0, 0, 17, 17, -6, -6); 
        
        setFrame(62, 7, 0, 32, 21, 10, 5, 29); 
        
        setFrame(63, 7, 0, 0, 18, 21, 7, 8); 
        setFrame(64, 7, 0, 21, 12, 18, 10, 0); 
        
        setFrame(65, 7, 0, 32, 21, 10, 5, 29); 
        
        setFrame(66, 7, 21, 21, 24, 21, 3, 8); 
        setFrame(67, 7, 0, 21, 12, 18, 10, 0); 
        
        setFrame(68, 7, 0, 32, 21, 10, 5, 29); 
        
        setFrame(69, 7, 18, 0, 27, 21, -1, 8); 
        setFrame(70, 7, 0, 21, 12, 18, 9, 0); 
        
        setFrame(71, 2, 26, 0, 13, 19, 0, 0); 
        setFrame(72, 2, 39, 0, 11, 10, 0, 0); 
        
        setFrame(73, 2, 78, 19, 11, 11, 0, 0); 
        setFrame(74, 2, 78, 30, 11, 12, 0, 0); 
        setFrame(75, 2, 50, 0, 7, 11, 0, 0);
        
        setFrame(76, 2, 57, 0, 7, 11, 0, 0); 
        setFrame(77, 2, 64, 0, 7, 11, 0, 0); 
        setFrame(78, 2, 0, 20, 11, 10, 0, 0); 
        setFrame(79, 2, 11, 20, 11, 10, 0, 0);
        setFrame(80, 2, 22, 20, 11, 10, 0, 0); 
        setFrame(81, 2, 33, 20, 11, 10, 0, 0); 
        setFrame(82, 2, 39, 9, 11, 10, 0, 0); 
        setFrame(83, 2, 50, 11, 11, 12, 0, 0); 
        setFrame(84, 2, 61, 11, 11, 12, 0, 0); 
        setFrame(85, 2, 0, 30, 10, 13, 0, 0); 
        setFrame(86, 2, 10, 30, 10, 13, 0, 0);
        setFrame(87, 2, 20, 30, 10, 13, 0, 0); 
        setFrame(88, 2, 30, 30, 10, 13, 0, 0); 
        setFrame(89, 0, 279, 0, 32, 35, -8, 0); 
        setFrame(90, 0, 259, 0, 20, 35, -4, 0); 
        setFrame(91, 11, 0, 0, 20, 10, -8, -3); 
        
        setFrame(92, 13, 0, 0, 32, 45, -12, 0);
        setFrame(93, 13, 32, 0, 32, 45, -12, 0);
         setFrame(94, 2, 44, 23, 17, 19, 0, 0); 
         setFrame(95, 2, 61, 23, 17, 19, 0, 0);
         setFrame(96, 2, 72, 0, 17, 19, 0, 0);
         setFrame(97, 14, 0, 0, 48, 15, 0, 0);
         setFrame(98, 14, 0, 0, 48, 15, 48, 0); 
         setFrame(99, 14, 0, 0, 48, 15, 96, 0);
         setFrame(100, 15, 0, 0, 48, 15, 0, 0);
         setFrame(101, 15, 0, 0, 48, 15, 48, 0); 
         setFrame(102, 15, 0, 0, 48, 15, 96, 0); 
         setFrame(103, 16, 0, 0, 48, 15, 0, 0);
         setFrame(104, 16, 0, 0, 48, 15, 48, 0); 
         setFrame(105, 16, 0, 0, 48, 15, 96, 0);
         setFrame(106, 17, 0, 0, 18, 22, 0, 0);
         setFrame(107, 18, 0, 0, 36, 27, 0, 0); 
         setFrame(108, 19, 0, 0, 7, 12, 0, 0); 
         setFrame(109, 20, 0, 0, 13, 13, 0, 0); 
         setFrame(110, 21, 0, 0, 25, 16, 0, 0); 
         setFrame(111, 22, 0, 0, 38, 34, 0, 0); 
         setFrame(112, 23, 0, 0, 20, 13, 0, 0);
         setFrame(113, 24, 0, 0, 48, 52, 0, 0);
         setFrame(114, 25, 0, 0, 23, 22, 0, 0); 
         setFrame(115, 26, 0, 0, 15, 21, 0, 0);
         setFrame(116, 6, 0, 0, 19, 42, -4, -7); 
         setFrame(117, 27, 0, 0, 10, 9, 0, 0); 
         setFrame(118, 28, 0, 0, 58, 26, 0, 0); 
         setFrame(119, 29, 0, 0, 20, 14, 0, 0); 
         setFrame(120, 30, 0, 0, 20, 13, 0, 0);
         setFrame(121, 31, 0, 0, 16, 48, 0, 0);

         // An animation whose next index is its own loops. A length of 0 advances after every
         // tick, because the timer check is ++timer > length.
         setAnimation(0, 0, 0, 0, 1, false);
         setAnimation(1, 2, 2, 1, 1, true);
         setAnimation(2, 2, 3, 2, 1, true);
         setAnimation(3, 2, 4, 1, 1, true);
         setAnimation(4, 2, 1, 0, 1, true);
         setAnimation(5, 0, 5, 3, 1, false);
         setAnimation(6, 0, 6, 4, 1, false);
         setAnimation(7, 0, 7, 5, 1, false);
         setAnimation(8, 4, 9, 6, 1, false);
         setAnimation(9, 4, 10, 7, 1, false);
         setAnimation(10, 4, 0, 6, 1, false);
         setAnimation(11, 10, 12, 8, 1, false);
         setAnimation(12, 20, 12, 9, 1, false);
         setAnimation(13, 0, 13, 10, 1, false);
         setAnimation(17, 4, 0, 89, 1, false);
         setAnimation(18, 0, 18, 90, 1, false);
         setAnimation(19, 2, 20, 13, 2, false);
         setAnimation(20, 2, 21, 15, 2, false);
         setAnimation(21, 2, 19, 17, 1, false);
         setAnimation(22, 0, 22, 18, 1, false);
         setAnimation(23, 4, 24, 19, 1, false);
         setAnimation(24, 4, 25, 20, 2, false);
         setAnimation(25, 0, 25, 22, 2, false);
         setAnimation(26, 3, 27, 22, 2, true);
         setAnimation(27, 3, 28, 24, 2, true);
         setAnimation(28, 3, 29, 22, 2, true);
         setAnimation(29, 3, 26, 26, 2, true);
         setAnimation(30, 4, 31, 29, 2, false);
         setAnimation(31, 4, 22, 28, 1, false);
         setAnimation(32, 4, 33, 31, 2, false);
         setAnimation(33, 4, 34, 33, 1, false);
         setAnimation(34, 4, 32, 34, 1, false);
         setAnimation(35, 4, 36, 35, 1, false);
         setAnimation(36, 4, 35, 36, 1, false);
         setAnimation(37, 4, 38, 43, 2, true);
         setAnimation(38, 4, 39, 41, 2, true);
         setAnimation(39, 4, 40, 45, 2, true);
         setAnimation(40, 4, 37, 41, 2, true);
         setAnimation(41, 4, 42, 37, 2, false);
         setAnimation(42, 4, 41, 39, 2, false);
         setAnimation(43, 0, 43, 41, 2, false);
         setAnimation(44, 4, 45, 51, 2, true);
         setAnimation(45, 4, 46, 47, 2, true);
         setAnimation(46, 4, 47, 51, 2, true);
         setAnimation(47, 4, 44, 49, 2, true);
         setAnimation(48, 4, 49, 53, 2, false);
         setAnimation(49, 4, 44, 55, 2, false);
         setAnimation(50, 2, 51, 57, 1, true);
         setAnimation(51, 2, 52, 58, 2, true);
         setAnimation(52, 2, 53, 60, 1, true);
         setAnimation(53, 2, 52, 59, 1, true);
         setAnimation(54, 0, 54, 61, 1, true);
         setAnimation(55, 6, 0, 3, 1, false);
         setAnimation(14, 20, 14, 62, 3, false);
         setAnimation(15, 20, 16, 65, 3, false);
         setAnimation(16, 20, 14, 68, 3, false);
         setAnimation(56, 0, 56, 11, 1, false);
         setAnimation(57, 0, 57, 12, 1, false);
         setAnimation(58, 0, 58, 71, 1, false);
         setAnimation(59, 0, 59, 72, 1, false);
         setAnimation(60, 0, 60, 73, 1, false);
         setAnimation(61, 0, 61, 74, 1, false);
         setAnimation(62, 0, 62, 75, 1, false);
         setAnimation(63, 0, 63, 76, 1, false);
         setAnimation(64, 0, 64, 77, 1, false);
         setAnimation(65, 0, 65, 78, 1, false);
         setAnimation(66, 0, 66, 79, 1, false);
         setAnimation(67, 0, 67, 80, 1, false);
         setAnimation(68, 0, 68, 81, 1, false);
         setAnimation(69, 0, 69, 82, 1, false);
         setAnimation(70, 0, 70, 83, 1, false);
         setAnimation(71, 0, 71, 84, 1, false);
         setAnimation(72, 0, 72, 85, 1, false);
         setAnimation(73, 0, 73, 86, 1, false);
         setAnimation(74, 0, 74, 87, 1, false);
         setAnimation(75, 0, 75, 88, 1, false);
         setAnimation(76, 0, 76, 91, 1, false);
         setAnimation(77, 0, 77, 92, 1, false);
         setAnimation(78, 0, 78, 93, 1, false);
         setAnimation(79, 0, 79, 94, 1, false);
         setAnimation(80, 0, 80, 95, 1, false);
         setAnimation(81, 0, 81, 96, 1, false);
         setAnimation(82, 0, 82, 97, 1, false);
         setAnimation(83, 0, 83, 97, 2, false);
         setAnimation(84, 0, 84, 97, 3, false);
         setAnimation(85, 0, 85, 100, 1, false);
         setAnimation(86, 0, 86, 100, 2, false);
         setAnimation(87, 0, 87, 100, 3, false);
         setAnimation(88, 0, 88, 103, 1, false);
         setAnimation(89, 0, 89, 103, 2, false);
         setAnimation(90, 0, 90, 103, 3, false);
         setAnimation(91, 0, 91, 106, 1, false);
         setAnimation(92, 0, 92, 107, 1, false);
         setAnimation(93, 0, 93, 108, 1, false);
         setAnimation(94, 0, 94, 109, 1, false);
         setAnimation(95, 0, 95, 110, 1, false);
         setAnimation(96, 0, 96, 111, 1, false);
         setAnimation(97, 0, 97, 112, 1, false);
         setAnimation(98, 0, 98, 113, 1, false);
         setAnimation(99, 0, 99, 114, 1, false);
         setAnimation(100, 0, 100, 115, 1, false);
         setAnimation(101, 0, 101, 116, 1, false);
         setAnimation(102, 0, 102, 117, 1, false);
         setAnimation(103, 0, 103, 118, 1, false);
         setAnimation(104, 0, 104, 119, 1, false);
         setAnimation(105, 0, 105, 120, 1, false);
         setAnimation(106, 0, 106, 121, 1, false);
         setAnimation(107, 0, 107, 68, 3, false);

         // commandCursor and commandIndex are static and never reset, so this loop must run only
         // once per session.
         for (int i = 0; i < 59; ++i) {
             commandStart[commandIndex] = (short)commandCursor;
             commandCursor += commandLength[commandIndex];
             ++commandIndex;
         }

         // endEvent -1 means a type ends its lifetime without queuing an event.
         for (int i = 0; i < 32; i++) {
             endEvent[i] = -1;
         }
         endEvent[11] = 19;
         endEvent[12] = 23;
         endEvent[13] = 27;
         endEvent[15] = 30;
         endEvent[20] = 37;
         endEvent[21] = 36;
         endEvent[24] = 41;
         endEvent[18] = 52;
         endEvent[6] = 53;
         
         collisionTable = new byte[8192];

         for (int i = 0; i < collisionTable.length; i++) {
             collisionTable[i] = -1;
         }

         try {
            InputStream iStream = Midlet.getInstance().getClass().getResourceAsStream("/statecon.dat");
                        
            int n = 0;

            // The file is a list of triples: a little-endian table index, then the event id to
            // store there.
            do {
                n = iStream.read();
                if (n == -1) {
                    continue;
                }
                n += iStream.read() << 8;
                collisionTable[n] = (byte)iStream.read();
            } while (n != -1);
            iStream.close();
            
         }
         catch (IOException e) {
            e.printStackTrace();
         }
    }

	/**
	 * Turns keys into hero actions once per tick. The soft keys work even under scriptLock; after
	 * that, at most one action key is handled, in the order below. Jumps need the flying ring or
	 * hero type 2. Move and kick keys stay set, so they repeat every tick, and shooting and
	 * kicking run their events at once.
	 */
	private static void updateInput() {
		if (keySoftRight) {
			menuRequested = true;
			keySoftRight = false;

        }
		else if (keySelect) {
			gameState = GS_INVENTORY;
			keySelect = false;
        }
		if (scriptLock) {
			return;
        }
		if (keyJumpLeft) {
			if (flyingRing || spriteType[heroIndex] == 2) {
				addEvent(heroIndex, 4);
				spriteData[spriteBase[heroIndex] + S_FLIP] = 0;
            }
			keyJumpLeft = false;
        }
		else if (keyJumpRight) {
			if (flyingRing || spriteType[heroIndex] == 2) {
				addEvent(heroIndex, 5);
				spriteData[spriteBase[heroIndex] + S_FLIP] = 1;
            }
			keyJumpRight = false;

        }
		else if (keyUp) {
			if (flyingRing || spriteType[heroIndex] == 2) {
				addEvent(heroIndex, 6);
                keyUp = false;
            }

        }
		else if (keyMoveLeft) {
			addEvent(heroIndex, 7);
			spriteData[spriteBase[heroIndex] + S_FLIP] = 0;
			if (spriteData[spriteBase[heroIndex] + S_STATE] == 0) {
				setSpriteState(heroIndex, 1);
            }
        }
		else if (keyShoot) {
			runEvent(heroIndex, 44);
			keyShoot = false;

        }
		else if (keyMoveRight) {
			addEvent(heroIndex, 8);
			spriteData[spriteBase[heroIndex] + S_FLIP] = 1;
			if (spriteData[spriteBase[heroIndex] + S_STATE] == 0) {
				setSpriteState(heroIndex, 1);
            }
        }
		else if (keyInventory) {
			keyInventory = false;
        }
		else if (keyKick) {
			runEvent(heroIndex, 47);
        }
		else if (keyExtra) {
            // на самом деле эта клавиша ничего не значит
        }
		// Key 0 is handled even when another action ran, and it also lets tryRecipe run again.
		if (keyDoor) {
			enterRequested = true;
			recipeFinished = false;
			keyDoor = false;
        }
    }

    /**
     * Loading ignores all keys. After death only the right soft key (-4) is accepted, and any other
     * key is dropped. A key that resumes from pause is swallowed, and so is its release.
     */
    public void keyPressed(int keyCode) {
        if (loading) {
			return;
        }
		if (keyLocked && keyCode != -4) {
			return;
        }
		keyLocked = false;
		if (suspended) {
			ignoreKeyUp = true;
			suspended = false;
			return;
        }

        // Maps the negative device codes onto digit codes. -26 means shoot during the game and
        // select elsewhere.
        switch (keyCode) {
			case -26: 
				if (screen == SCREEN_GAME) {
					keyCode = 53;
					break;
                }
				keyCode = -1;
				break;
			case -61: 
				keyCode = 52;
				break;
			case -62: 
				keyCode = 54;
				break;
			case -59: 
				keyCode = 50;
				break;
			case -60: 
				keyCode = 56;
		}
        // Digit codes are the characters '0' to '9' (48 to 57): 1 and 3 jump, 2 is up, 4 and 6
        // move, 5 shoots, 7 is inventory, 8 kicks, 9 sets keyExtra and 0 is the door. -1 selects
        // and -4 is the right soft key.
        switch (keyCode) {
		    case -4: 
				keySoftRight = true;
				break;
			case -1: 
				keySelect = true;
				break;
			case 49: 
				keyJumpLeft = true;
				break;
			case 53: 
				keyShoot = true;
				break;
			case 51: 
				keyJumpRight = true;
				break;
			case 50: 
				keyUp = true;
				break;
			case 48: 
				keyDoor = true;
				break;
			case 52: 
				keyMoveLeft = true;
				break;
			case 54: 
				keyMoveRight = true;
				break;
			case 55: 
				keyInventory = true;
				break;
			case 56: 
				keyKick = true;
				break;
			case 57: 
				keyExtra = true;
		}
    }

    /**
     * Clears only the keys that are treated as held. During a script lock, release of the other
     * keys is ignored, so they stay set until resetKeys clears them.
     */
    public void keyReleased(int keyCode) {
        if (loading) {
			return;
        }
		if (this.ignoreKeyUp) {
			this.ignoreKeyUp = false;
			return;

        }
		// Same device-code mapping as keyPressed, except that -26 always means select.
		switch (keyCode) {
			case -62: 
				keyCode = 54;
				break;
			case -26: 
				keyCode = -1;
				break;
			case -61: 
				keyCode = 52;
				break;
			case -60: 
				keyCode = 56;
				break;
			case -59: 
				keyCode = 50;
        }

        switch (keyCode) {
			case -1: 
				keySelect = false;
				break;
			case -4: 
				keySoftRight = false;
				break;
			case 52: 
				keyMoveLeft = false;
				break;
			case 53: 
				keyShoot = false;
				break;
			case 54: 
				keyMoveRight = false;
		}
		if (scriptLock) {
			return;
        }
		switch (keyCode) {
			case 49: 
				keyJumpLeft = false;
				break;
			case 50: 
				keyUp = false;
				break;
			case 51: 
				keyJumpRight = false;
				break;
			case 48: 
				keyDoor = false;
				break;
			case 55: 
				keyInventory = false;
				break;
			// Releasing a move key while the hero is type 2 returns the hero to state 0.
			case 52: 
				if (spriteType[heroIndex] == 2) {
					setSpriteState(heroIndex, 0);
                }
				break;
			case 54: 
				if (spriteType[heroIndex] == 2) {
					setSpriteState(heroIndex, 0);
                }
				break;
			case 57: 
				keyExtra = false;
				break;
			case 56: 
				keyKick = false;
				break;
        }
    }

	/**
	 * Greedy word wrap to 110 px in the small font. A line grows a word at a time while it fits,
	 * and ends at the last word that fitted or at a newline. A single word wider than the line
	 * becomes a line of its own. The separator after each line is skipped, and at most 100 lines
	 * are kept.
	 */
	private static void wrapText(String text) {
        String[] lines = new String[100];
        int lineWidth = 110;
        int start = 0;
        int lineEnd;
        textLineCount = 0;
        listScroll = 0;
        for (; start < text.length(); start = lineEnd + 1) {
            int end = start - 1;
            boolean fits = false;
            int prevEnd;
            boolean prevFits;
            // строка растёт по словам, пока умещается по ширине
            do {
                prevEnd = end++;
                prevFits = fits;
                while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                    end++;
                }
                // fits is measured up to end, while prevEnd keeps the end before the latest word
                // in case that word overflows.
                fits = smallFont.stringWidth(text.substring(start, end)) < lineWidth;
            } while (fits && end < text.length() && text.charAt(end) != '\n');
            if (prevFits) {
                lineEnd = prevEnd;
            }
            else {
                lineEnd = end;
            }
            lines[textLineCount++] = text.substring(start, lineEnd);
        }
        textLines = new String[textLineCount];
        for (int i = 0; i < textLineCount; i++) {
            textLines[i] = lines[i];
        }
    }


	private static void loadMenuImages() {
        arrowImage = loadImage("/arrows.png");
        logoImage = loadImage("/mlogo.png");
        panelImage = loadImage("/panel.png");
    }

	private static void unloadMenuImages() {
        arrowImage = null;
        logoImage = null;
        panelImage = null;
        System.gc();
    }

	/**
	 * Green panel with a yellow border and a line at y 162 above the soft-key labels.
	 */
	private static void drawMenuBackground(Graphics g) {
        g.setColor(0x006900);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(0xFFFF00);
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.drawRect(0, 0, VIEW_WIDTH - 1, VIEW_HEIGHT - 1);
        g.drawLine(0, 162, VIEW_WIDTH, 162);
    }

	/**
	 * Each arrow is clipped to half the arrow image. The top half shows at the top while the text
	 * is scrolled, and the bottom half shows at the bottom while more than nine lines remain
	 * below.
	 */
	private static void drawScrollArrows(Graphics g) {
        g.setColor(0xFFFF00);
        if (listScroll > 0) {
            g.setClip(0, 19, VIEW_WIDTH, arrowImage.getHeight() / 2);
            g.drawImage(arrowImage, 66, 19, 17);
        }
        if (listScroll < textLineCount - 9) {
            g.setClip(0, 160 - arrowImage.getHeight() / 2, VIEW_WIDTH, arrowImage.getHeight() / 2);
            g.drawImage(arrowImage, 66, 160, 33);
        }
    }

	/**
	 * Left label at the bottom left, right label at the bottom right, and the middle text as a
	 * title at the top. A null label is skipped.
	 */
	private static void drawSoftKeys(Graphics g,String left,String right,String mid) {
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(0xFFFF00);
        if (left != null) {
            g.drawString(left, 3, VIEW_HEIGHT, 36);
        }
        if (right != null) {
            g.drawString(right, 129, VIEW_HEIGHT, 40);
        }
        if (mid != null) {
            g.setColor(0xFFFF00);
            g.drawString(mid, 66, 3, 17);
        }
    }

	/**
	 * Draws at most nine lines from startIdx, lineSpacing apart.
	 */
	private static void drawTextLines(Graphics g,int startIdx) {
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(0xFFA200);
        for (int i = startIdx; i < textLineCount && i < startIdx + 9; i++) {
            g.drawString(textLines[i], textLeft, textTop + lineSpacing * (i - startIdx), 0);
        }
    }


	/**
	 * Returns a value from 0 to divisor - 1 using the shared Random.
	 */
	public static int randomInt(int divisor) {
		return Math.abs(random.nextInt()) % divisor;
    }


	/**
	 * Returns null when the resource cannot be read, leaving that image slot empty.
	 */
	public static Image loadImage(String path) {
		
		try {
			return Image.createImage(path);
        }
        catch (IOException e) {
			return null;
        }
    }

    /**
     * Releases all keys when the canvas is hidden so none stays stuck, and calls
     * SoundPlayer.prepare.
     */
    public void hideNotify() {
		resetKeys(true);

        SoundPlayer.prepare();
    }

    /**
     * Returning to a game in progress pauses it until a key is pressed.
     */
    public void showNotify() {
		if (screen == SCREEN_GAME && gameState == GS_PLAYING) {
			suspended = true;
        }
    }

    /**
     * Requests a repaint about every 25 ms until Midlet.paused is set, and each repaint is one
     * game tick.
     */
    public void run() {

		while (!Midlet.paused) {
			repaint();
			Thread.yield();
            
            try {
                Thread.sleep(25);

            }
            catch (InterruptedException ie) {

            }
        }
        
    }
}
