import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's static state. GameCore calls it Game and GameLoop calls it GameState (an empty
 * subclass), so every member here is one value under one name.
 */
public class Game {
    // ---- screens, keys and frames
    static int screenId = -1;
    static int prevScreenId;
    static int subState;
    static int subTimer;
    static int stepCounter;
    static int frameToggle;
    static int menuScroll;
    static int backScreen = -1;
    static int leftSoftKey = -1;
    static int rightSoftKey = -1;
    static int hudFlags;
    static boolean redraw;
    static boolean exitRequested;
    static boolean introReady;
    static boolean timedOut;
    static int frameCounter;
    static long frameTime;
    /**
     * Milliseconds since the previous frame, held to 1..200 by MainCanvas.run so a stall never
     * counts as more than 200.
     */
    static long deltaTime;
    /**
     * deltaTime times 8: a 50 ms frame gives 400.
     */
    static long frameStep;
    static long lastFrameTime;
    static long lastTime;
    static long stateStartTime;
    static int inputPressed;
    static int keysActive;
    static int keysDown;
    static int keysReleased;
    /**
     * Bits of keys down at this moment: set on press, cleared on release. MainCanvas only ever
     * adds bits to keysDown and keysReleased.
     */
    static int keysHeld;
    static int keysPrev;
    static int inputCooldown;
    static int keyMode;
    static boolean pressed;
    static boolean triggerReady;
    static boolean noSteer;
    static String version;

    // ---- resources and text
    static InputStream resourceStream;
    static int resourceCount;
    static int resourcePos;
    static int[] resourceOffsets;
    static byte[][] resourceCache;
    static byte[] streamBuffer;
    static int streamPos;
    static byte[] textData;
    static short[] textOffsets;
    static int textIdx;
    static byte[] titleData;
    static String titleText;
    static int[] scratch;
    static int bufferSize;
    static Sprite[] fonts;
    static int fontIdx;

    // ---- images and sprites
    static Image splashImage;
    static Image logoImage;
    static Image bannerImage;
    static Image[][] frameImages;
    static byte[][] frameOffsets;
    static byte[] animFrameCounts;
    static short[] animFirstFrames;
    static int frameCount;
    static int spriteCount;
    static Sprite hudSprite;
    static Sprite hudSprite2;
    static Sprite inMsgSprite;
    static Sprite menuLayout;
    static Sprite menuSprite;
    static Sprite pngSprite;
    static Sprite titleSprite;
    static Sprite dialogLayout;
    static Sprite garageLayout;
    static Sprite carPanel;
    static Sprite carSheet;
    static Sprite carSheet2;
    static Sprite rivalSheet;
    static Sprite hudSprites;
    static Sprite raceSprites;
    static Sprite nearLayer;
    static Sprite farLayer;
    static short[] rivalRows;
    static Object backdrop, backgroundImage, hudData, lapText, lapDataA, lapDataB, lapLayout, resultLayout, pauseLayout;
    static Object raceLayout, raceSprite, trackSpriteA, trackSpriteB, trackSpriteC, trackSprites, trackSprites2, trackSprites3;
    static Object hudSpriteA, hudSpriteB, hudSpriteC, hudSpriteD, hudSpriteE, hudSpriteF, hudSpriteG, hudSpriteH;
    static Object hudSpriteI, hudSpriteJ, hudSpriteK, titleImage, titleImage2, road, levelInfo, trackInfo, trackObjects;
    static Object trackMarks, rivalSet;

    // ---- menus
    static int[][] menuItems;
    static int selection;
    static int menuTop;
    static boolean toggled;
    static boolean vibrationOn = true;
    static boolean soundMuted;
    static boolean tipsOn;
    static boolean careerStarted;
    static int cursorX;
    static int scrollIndex;
    static int scrollMax;
    static boolean textDirty;
    static String credits;
    static boolean pausedFlag;
    static boolean introSeen;
    static boolean hintsSeen;
    static boolean newGame;
    static boolean backFromRace;

    // Menu rows: text id, target screen (-1 acts in place), flags (0x80000000 locked, 0x40000000 skipped).
    static int[][] mainMenuPlain = { { 1, 11, 0 }, { 2, 16, 0 }, { 5, 13, 0 }, { 7, 14, 0 }, { 8, 38, 0x40000000 } };
    /**
     * The four main menus differ only in their fifth row: its target screen, and in mainMenuPlain
     * also the skip flag.
     */
    static int[][] mainMenuChoice = { { 1, 11, 0 }, { 2, 16, 0 }, { 5, 13, 0 }, { 7, 14, 0 }, { 8, 36, 0 } };
    static int[][] mainMenuConfirm = { { 1, 11, 0 }, { 2, 16, 0 }, { 5, 13, 0 }, { 7, 14, 0 }, { 8, 38, 0 } };
    static int[][] mainMenuFull = { { 1, 11, 0 }, { 2, 16, 0 }, { 5, 13, 0 }, { 7, 14, 0 }, { 8, 37, 0 } };
    static int[][] optionsMenu = { { 9, 9, 0 }, { 10, 12, 0 } };
    static int[][] playerMenu = { { 13, 9, 0 }, { 14, 9, 0 }, { 15, 9, 0 }, { 16, 9, 0 }, { 17, 9, 0 } };
    static int[][] settingsMenu = { { 6, 15, 0 }, { 293, -1, 0 }, { 325, -1, 0 }, { 23, -1, 0 } };
    static int[][] pauseMenu = { { 343, -1, 0 }, { 5, 21, 0 }, { 6, 15, 0 }, { 11, 4, 0 } };
    static int[][] pauseSettingsMenu = { { 293, -1, 0 }, { 325, -1, 0 } };

    // ---- career
    static int cup;
    static int slot;
    static int score;
    static int totalScore;
    /**
     * Per cup and track. 0 is closed, and setLevel opens a cup by writing 1 to track 0. isOwned
     * and getUnlockedCount count 3 or more as won.
     */
    static byte[][] unlocks = new byte[5][4];
    static boolean[] tipsShown = new boolean[12];
    static DataBlock levelA;
    static DataBlock levelB;
    static DataBlock levelC;
    static boolean freeRace;
    static int raceType;
    static boolean advancePending;
    static int nextDialog;
    static boolean won;
    static int stars;
    static boolean hasRaceSetup;
    /**
     * -1 means no dialog; MainCanvas draws the dialog panel only while one is set.
     */
    static int dialogId = -1;
    static int scrollPos;
    static int scrollStep;
    static int dialogEnd;
    static int bonusA;
    static int bonusB;
    static int bonusC;
    static int roundTotal;
    static int penaltyTotal;
    static int messageIndex = -1;
    static long tipTime;

    // ---- garage and race setup
    static int selectedCar;
    static int setupRow;
    static int setupChoice;
    static int freeTrack;
    static int freeRaceType;
    static int freeClass;
    static int playerVehicle;
    static int rivalVehicle;
    static int trackSel;
    static int trackPick;
    static int[][] carStats;

    // ---- race
    static Actor player;
    static Actor[] rivals;
    static Actor[] actors;
    static Actor target;
    static Actor transitionActor;
    static Camera camera;
    static Hud hud;
    static Effect[] effects;
    static int effectCount;
    static int firstEffect;
    static int lastEffect;
    static int effectImageBase;
    static boolean effectsPaused;
    static int[] camPos = new int[3];
    static int[] projTrack;
    static int[][] trackSeg;
    static int[][] segX;
    static int[][] segY;
    static int[][] segZ;
    static int[][] segDx;
    static int[][] segDy;
    static int[][] segCurves;
    static int[][] segScale;
    static int[][] screenXs;
    static int[][] screenYs;
    static int[][] screenWs;
    static int[][] scales;
    static int[][] sceneBaseScale;
    static int[][] sceneClipY;
    static int[] sceneSlots;
    static int[] segRes;
    static int[] curX, curY, curZ, curScale, curBaseScale, curScreenX, curScreenY, curScreenW;
    static int[] curCurves, curTrackSeg, curSegDx, curSegDy, curSegScale;
    static int[] pathTop;
    static int[] pathBottom;
    static int[] trackHeader;
    static int segCount;
    static short[][] segments;
    static int[] segLen;
    static int[][] segPtsA;
    static int[][] segAngle;
    static int[][] segPtsC;
    static short[][] segPtsD;
    static short[][] segPtsE;
    static int roadHalfWidth;
    static int laneCount;
    static int laneWidth;
    static int trackRows;
    static int[] laneValues;
    static int[] laneOwners;
    static byte[] objLightType, objLayer, objWidth, objHeight, objDepth, objOffsetX, objOffsetY, objAnimType, objKind;
    static byte[] objShapeCount;
    static boolean[] objHidden, objCollides, objBreakable, objSolid, objNarrow;
    static short[][] objAnim, objYRange, objImages, objLight;
    static short[][][] objFrameLists, objShapes;
    static int roadBottomY;
    static int roadClipY;
    static int roadMinY;
    static int horizonLine;
    static int viewAngle;
    static int skyColor;
    static int layerOffset;
    static int farLayerWidth;
    static int nearLayerWidth;
    static long polyCount;
    static int aiTimer;
    static int aiDelay;
    static int timeIndex;
    static int lastTimeIndex;
    static int timeElapsed;
    static long hudTime;
    static int tickCount;
    static int raceStep;
    static int startDistance;
    static int lapsDone;
    static int lapsTotal;
    static int playerSpeed;
    static int shuffleTimer;
    static int spriteShift;
    static boolean rivalActive;
    static boolean pendingReset;
    static boolean lockOnShown;
    static boolean showLockOn;
    static int lockBlink, lockColor, lockFade, lockPulse;
    static int flameFrame = 1;
    static int lastGaugeFrame;
    static int driveMode;
    static boolean transitionActive;
    static int transitionKind;
    static int transitionTimer;
    static SoundPlayer soundPlayer;

    // ---- tables
    // Per cup and track: 0 unlock dialog, 1 tracks won to open it, 2 /track chunk, 3 race type (race, points,
    // elimination), 4 rivals, 5 laps, 6 points goal, 7 briefing, 8 win and 9 loss dialogs, 10 rival car,
    // 11-13 prizes for 3, 4 and 5 stars.
    static int[][][] levelParams = new int[5][4][];

    static {
        for (int c = 0; c < 5; c++) {
            for (int t = 0; t < 4; t++) {
                // Each cell gets its own array, so changing one at run time touches only that
                // track. Cup 2, track 3 gives { 8, 3, 3, 0, 4, 3, 200, 5, 6, 7, 0, 300, 600, 900
                // }.
                int prize = 100 * (c + 1);
                levelParams[c][t] = new int[] { 8, t, t, t % 3, 3 + c / 2, 3, 100 + 50 * c, 5, 6, 7, c % 2, prize, 2 * prize, 3 * prize };
            }
        }
    }
    // Dialog scripts 0-4 open the cups, 5 is the briefing, 6 the win, 7 the loss, 8 a new track.
    static int[] cupDialogs = { 0, 1, 2, 3, 4 };
    /**
     * Script 5 holds two pages, so its dialogEnd is 8.
     */
    static int[][] dialogScripts = { { 98, 0, 3, 0 }, { 99, 0, 3, 0 }, { 100, 0, 3, 0 }, { 101, 0, 3, 0 }, { 102, 0, 3, 0 },
            { 103, 0, 3, 0, 107, 0, 7, 2 }, { 115, 0, 3, 3 }, { 118, 0, 3, 1 }, { 114, 0, 3, 0 } };
    static int[] difficultyPct = { 100, 80, 60 };
    // Bonus by the share of laps led: above low percent, up to high percent.
    static int[][] bonusTable = { { -1, 49, 0 }, { 49, 99, 100 }, { 99, 100, 300 } };
    static int[] cupBase = { 150 };
    static int[] carIdx = { 0, 1 };
    static int[] carNames = { 18, 19 };
    static int[] statNames = { 20, 21, 22, 24 };
    static int[] setupChoiceCounts = { 4, 3, 1 };
    static int[][] creditRanges = { { 133, 140 }, { 141, 150 } };
    static int[] helpTopics = { 25, 26, 27 };
    /**
     * Indexed by topic, then by page. The page counts differ, so scrollIndex must stay below the
     * length of the chosen topic's row.
     */
    static int[][] helpPages = { { 28, 29 }, { 30 }, { 31 } };
    static int[][] messages = { { 0, 88 } };
    // Sky per /track chunk, the road's r, g, b, and how often (ms) GameCore.updateAi runs
    static int[] skyColors = { 0x6090d0, 0x80b0e0, 0xd07850, 0x203060 };
    static int[] roadColor = { 0x68, 0x68, 0x70 };
    static int[] aiPeriod = { 500 };
    static int[] aiLimit = { 20 };
    // Rubber band, by the player's speed against speedRef (0 faster, 1 slower) and for rivals ahead of (0) and
    // behind (1) the player: speed boost step in percent and skill step, the boost held within aiLimit percent
    static int[][][] aiTable = { { { -2, 0 }, { 6, 1 } }, { { -6, -1 }, { 2, 0 } } };
    static int[] speedRef = { 150 };
    // Rival driving by skill: acceleration, top speed, unused, aggression. At each AI turn a rival holds
    // rockets or a missile (item penalty[k] + chance + 1 of pick k) with weights[skill][k] percent odds a try;
    // chance per cup, track and pick: -1 never, else 0.
    static int[][] speedTable = { { 4, 150, 0, 10 }, { 4, 160, 0, 20 }, { 5, 170, 0, 30 }, { 5, 180, 0, 40 },
            { 5, 190, 0, 50 }, { 6, 200, 0, 60 }, { 6, 210, 0, 70 }, { 6, 220, 0, 80 } };
    static int[][] weights = { { 15, 0 }, { 20, 5 }, { 25, 10 }, { 30, 15 }, { 35, 20 }, { 40, 25 }, { 45, 30 }, { 50, 35 } };
    /**
     * All 0 at start: every pick is allowed on every track until an entry is set to -1.
     */
    static int[][][] chance = new int[5][4][2];
    static int[] penalty = { 0, 1 };
    // Outline of each /track chunk (x, y on the ground, z up; closed) and its tilt in degrees, for screen 18
    static int[][] ringOutline = { { 45, -5, 0 }, { 45, -41, 0 }, { 38, -74, 0 }, { 4, -80, 17 }, { -32, -78, 0 },
            { -49, -50, 0 }, { -47, -14, 0 }, { -45, 22, 0 }, { -43, 58, 0 }, { -18, 80, 0 }, { 18, 77, 11 },
            { 48, 64, 0 }, { 49, 30, 0 }, { 45, -5, 0 } };
    static int[][] hillsOutline = { { 37, 23, 0 }, { 39, -5, 0 }, { 51, -30, 0 }, { 53, -56, 0 }, { 33, -74, 6 },
            { 8, -80, 0 }, { -14, -59, 0 }, { -26, -30, 16 }, { -35, 0, 0 }, { -53, 26, 0 }, { -45, 57, 0 },
            { -19, 80, 0 }, { 11, 80, 0 }, { 32, 59, 0 }, { 36, 31, 0 }, { 37, 23, 0 } };
    /**
     * Indexed by free track: tracks 0 and 2 share the ring, and 1 and 3 the hills. Each outline
     * repeats its first point last to close it.
     */
    static int[][][] curves = { ringOutline, hillsOutline, ringOutline, hillsOutline };
    static int[] curveAngle = { 55, 55, 55, 55 };

    static void syncStore() {
        Thread.yield();
    }

    static void clearStreamState() {
        GameCore.clearStreamBuffer();
    }

    // Keys that the game itself set held (the slowdown after the line) are dropped; keys still down stay.
    static void setKeyMode(int mode) {
        keyMode = mode;
        keysActive &= keysHeld;
    }

    static void selectCar(int mode) {
        setKeyMode(mode);
    }

    static void drawText(Graphics g, int id, int x, int y, int anchor) {
        drawText(g, GameCore.getText(id), x, y, anchor);
    }

    static void drawText(Graphics g, String s, int x, int y, int anchor) {
        Sprite font = fonts[fontIdx];
        // The width of 1000 lies far past the 128-pixel screen; MainCanvas.drawBlock passes 112
        // where text has to wrap.
        font.drawText(s, font.wrapText(s, 1000), x, y, 0, 1, anchor);
    }

    static void drawLabel(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, anchor);
    }

    static void drawLabelId(Graphics g, int id, int x, int y, int anchor) {
        drawText(g, id, x, y, anchor);
    }

    // The screen was drawn in full: the next paints leave it until a change asks for a redraw.
    static void resetFrame() {
        redraw = false;
    }

    static void setLevel(int cup, boolean open) {
        // All four tracks of the cup are cleared first, so this also takes back the cup's won
        // tracks. Only track 0 opens, with 1, which is below the 3 that counts as won.
        for (int i = 0; i < 4; i++) {
            unlocks[cup][i] = (byte) (open && i == 0 ? 1 : 0);
        }
    }

    static void loadSound(int id) {
        soundPlayer.load(id, GameCore.readResourceChunk(id, false));
    }

    static void releaseSounds() {
        soundPlayer.release();
    }

    // Sounds 0 and 1 are music and repeat until reset. Mode 1 starts the sound over, mode 0 keeps it
    // going when it already plays.
    static void playSound(int id, int mode) {
        if (mode == 1 || soundPlayer.playing != id) {
            // -1 repeats without end, 1 plays once.
            soundPlayer.start(id, id < 2 ? -1 : 1);
        }
    }

    static void resetMusic() {
        soundPlayer.stop();
    }

    // Career loader (screen 9): back from a race result it unlocks, otherwise it opens the cup.
    static void startLoading() {
        // Screen 33 is the race result.
        backFromRace = prevScreenId == 33;
        stepCounter = 0;
        frameTime = 0L;
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    // Dialog scripts: pages of 4 ints (text id, skip, index of the speaker entry, speaker).
    static void startDialog(int id) {
        dialogId = id;
        scrollPos = 0;
        scrollStep = 0;
        // dialogEnd counts ints, four per page; an id below 0 gives an empty script.
        dialogEnd = id < 0 ? 0 : dialogScripts[id].length;
    }

    // The career loader (screen 9) saves the tracks and the cup it has just opened.
    static void openDialog(int id) {
        startDialog(id);
        if (screenId == 9) {
            GameCore.persistProgress(true);
        }
    }

    // Each place gained in the race earns 10 points; a place lost costs them again.
    static void scorePlacesGained(int places) {
        if (places != 0 && screenId == 32) {
            // Two places gained add 20; nothing is scored outside screen 32.
            addScore(places * 10);
        }
    }

    // Points of the player (hits, places); a points race ends when they reach the goal.
    static void addScore(int points) {
        player.score += points;
        hudFlags |= 1;
        // The points are always added; only a points race (raceType 1) on screen 32 checks whether
        // the goal ends it.
        if (raceType == 1 && screenId == 32) {
            GameCore.checkRaceEnd();
        }
    }

    // The second car is won with the first cup.
    static boolean isOwned(int car) {
        // Car 0 is always owned. Any other index counts as owned once track 3 of cup 0 holds 3 or
        // more.
        return car == 0 || unlocks[0][3] >= 3;
    }

    static boolean isBankOpen(int car) {
        return isOwned(car);
    }

    // A free race runs on a track the career has opened.
    static boolean isTrackOpen(int track) {
        // Reads cup 0 whatever the current cup, so track is 0..3 of the first cup.
        return unlocks[0][track] != 0;
    }

    // Tracks of the current cup won with three stars or more
    static int getUnlockedCount() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            // A value of 1 only marks a track as opened, so it is not counted.
            if (unlocks[cup][i] >= 3) {
                count++;
            }
        }
        return count;
    }

    static int toTrackIndexA() {
        return cup;
    }

    static int toTrackIndexB() {
        return slot;
    }

    static void enterHelp() {
        GameCore.setNextState(0);
        selection = 0;
        scrollIndex = 0;
        leftSoftKey = 3;
        rightSoftKey = 4;
    }

    // Screen 19: after the boot loading it only hands on; from the career menu it asks before a new career.
    static void enterNewCareerPrompt() {
        menuLayout = inMsgSprite;
        hudSprite2 = pngSprite;
        leftSoftKey = 54;
        rightSoftKey = 55;
    }

    static void leaveNewCareerPrompt() {
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    static void updateNewCareerPrompt() {
        // From the boot loading it hands on at once, before any key is read.
        if (prevScreenId == 2) {
            GameCore.setScreen(4);
        } else if ((inputPressed & 0xc020) != 0) {
            // Any of bits 0xc020 wipes the save and sets cup 0 before persisting, so the loader on
            // screen 9 starts a blank career. Bit 0x10000 declines and returns to screen 11.
            GameCore.resetSaveData();
            cup = 0;
            GameCore.persistProgress(true);
            GameCore.setScreen(9);
        } else if ((inputPressed & 0x10000) != 0) {
            GameCore.setScreen(11);
        }
    }

    // Screen 100: the welcome of a new career, then the track hub.
    static void enterWelcome() {
        leftSoftKey = 37;
        rightSoftKey = -1;
    }

    static void leaveWelcome() {
        newGame = false;
    }

    static void updateWelcome() {
        if ((inputPressed & 0xc020) != 0) {
            GameCore.setScreen(10);
        }
    }

    // Screen 38 hands on to the portal's question (screen 36), which returns through the menu loader.
    static void enterMoreGames() {
        hasRaceSetup = true;
        backScreen = -1;
    }

    static void updateMoreGames() {
        GameCore.setScreen(36);
    }

    static void releaseEntryScreen() {
        // The garage (screen 17) keeps the menu assets.
        if (screenId != 17) {
            GameCore.releaseMenuAssets();
        }
    }

    // The trigger is ready again once FIRE and 5 are let go (firing makes it wait for that).
    static void pollInput() {
        if ((keysActive & 0x4020) == 0) {
            triggerReady = true;
        }
    }

    // A pickup taken comes back to its place ten seconds later.
    static void moveEffects(int elapsed) {
        for (int i = 0; i < effectCount; i++) {
            Effect e = effects[i];
            // tick counts milliseconds only while the pickup is taken; once it passes 10000 the
            // pickup returns.
            if (e.done && (e.tick += elapsed) > 10000) {
                e.done = false;
                // It comes back on its starting row with subFrame 0, whatever subFrame it had
                // before.
                e.row = e.startRow;
                e.subFrame = e.tick = 0;
            }
        }
    }

    // After the first projection of a race: the view turns from 0, the horizon starts at the camera's, speed in KMH.
    static void setupTrack() {
        viewAngle = 0;
        horizonLine = camera.horizonY;
        driveMode = 2;
        firstEffect = 0;
        showLockOn = true;
        lockOnShown = transitionActive = false;
    }

    // Each rival makes for a lane of its own and drives with the skill of the cup (free race: the middle one).
    static void updateRivals() {
        for (int i = 0; i < rivals.length; i++) {
            Actor r = rivals[i];
            // Skill is the base plus i % 3, so rivals 0 and 3 drive alike. Cup 4, rival 2 gets
            // skill 6, row { 6, 210, 0, 70 }. Only rows 0..6 are reached here.
            int[] row = speedTable[r.skill = (freeRace ? 2 : cup) + i % 3];
            // applyAi runs last, after the lane and the stats are set.
            r.targetLane = r.slot = GameCore.chooseSlot(r, 0, 0);
            r.accel = row[0];
            r.topSpeed = row[1];
            r.aggression = row[3];
            r.applyAi();
        }
    }

    // Frame `frame` of the rival sheet in palette `group`, scaled in 8 sizes into frame slot base + group * 13 + frame
    // for GameCore.drawSpriteFrame, standing on its bottom middle.
    static int buildRow(int base, int frame, int group) {
        rivalSheet.setPalette(group);
        rivalSheet.cacheFrame(frame);
        Image image = rivalSheet.frameImages[frame];
        int w = image.getWidth();
        int h = image.getHeight();
        // getRGB writes w * h ints, row by row.
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        // Thirteen slots per palette group: base 100, group 2, frame 5 gives 131. The frame must
        // stay below 13 or it lands in the next group's slots. The anchor -w/2, -h puts the bottom
        // middle on the point.
        GameCore.buildSpriteFrames(base += group * 13 + frame, pixels, 8, -w / 2, -h, w, h);
        return base;
    }

    static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    // The lock-on marker: the corners, corner px long, of a square size px from (x, y) each way; a dot in
    // the middle once it has closed in to targetSize on a target.
    static void drawLockOn(Graphics g, int color, int x, int y, int corner, int size, int targetSize) {
        g.setColor(color);
        for (int i = 0; i < 4; i++) {
            // i runs top left, top right, bottom left, bottom right.
            int dx = (i & 1) == 0 ? -1 : 1;
            int dy = i < 2 ? -1 : 1;
            // With size 10 and corner 4 at (64, 80), the top-left corner draws (54, 70) to (60,
            // 70) and (54, 70) to (54, 76).
            g.drawLine(x + dx * size, y + dy * size, x + dx * (size - corner), y + dy * size);
            g.drawLine(x + dx * size, y + dy * size, x + dx * size, y + dy * (size - corner));
        }
        // The dot already shows one pixel before the marker reaches targetSize.
        if (size <= targetSize + 1) {
            g.fillRect(x - 1, y - 1, 2, 2);
        }
    }
}
