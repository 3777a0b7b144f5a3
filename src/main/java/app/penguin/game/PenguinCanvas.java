/*
 * Runs a 3D runner game in three worlds, each ending in a boss fight, and paint both advances and
 * draws every frame. An integer state picks the step: loading and title (0–3), per world the run,
 * clear pause, boss intro, fight and defeat (5–9, 11–15, 17–21), world loads (10, 16, 22), end
 * screens (23, 27), menu and info screens (25, 26, 28–30) and the story screen (31). paint first
 * renders the 3D scene for the state between bindTarget and releaseTarget, then draws 2D overlays.
 * Key and pointer handlers change state and player flags, and a music thread polls state.
 */
package app.penguin.game;

import com.jalbefen.CrazyPenguin3D.midlet.CrazyPenguin3DMIDlet;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

import audio.SoundPlayer;

/**
 * Runnable is the music loop started from paint, and CommandListener serves the single Exit
 * command added in the constructor.
 */
public class PenguinCanvas extends Canvas implements Runnable, CommandListener
{
    // Boss meshes and the obstacles they throw
    private Mesh platform;
    /**
     * Each boss has ten copies of one obstacle mesh, built in its loadBoss method and recycled by
     * toggling rendering; a mesh with rendering off counts as free when the spawn methods look for
     * one.
     */
    private Mesh[] stage1Obstacles;
    private Mesh leftWing;
    private Mesh[] stage2Obstacles;
    private Mesh rightWing;
    private Mesh[] stage3Obstacles;
    /**
     * Gates the heap logging in the release methods and the lastMessage line drawn at the top of
     * each frame; outOfMemory is only read together with this flag, so with it off a failed load
     * does not change what paint does.
     */
    private boolean showMemory = false;
    /** Currently selected entry of the in-game menu (0-2). */
    private int menuIndex;

    // Key codes and game actions
    final int key1      = '1';
    final int key2      = '2';
    final int key3      = '3';
    final int key4      = '4';
    final int key5      = '5';
    final int key6      = '6';
    final int key8      = '8';
    /**
     * The arrow and fire entries hold game-action values and are matched against
     * getGameAction(code), while the digit and star entries are raw key codes matched against code
     * itself, so each handler needs both kinds of switch.
     */
    final int keyDown   = Canvas.DOWN;
    final int keyFire   = Canvas.FIRE;
    final int keyGameA  = Canvas.GAME_A;
    final int keyLeft   = Canvas.LEFT;
    final int keyRight  = Canvas.RIGHT;
    final int keyStar   = Canvas.KEY_STAR;
    final int keyUp     = Canvas.UP;

    /**
     * Created once in loadPlayerRes together with player and then kept across worlds and
     * difficulties, so a non-null penguin also means player exists.
     */
    private Mesh penguin;
    /**
     * Three ground meshes rotated by scrollGround: the tile at groundIndex % 3 and the one after
     * it move each frame, the second one starting 1560 units further along negative z, and the
     * third waits hidden until the first passes z 915.
     */
    private Mesh[] groundTiles;

    // Sway states of the bosses when they get hit (0 start, 1 moving, 2 done)
    public final int platformSwayDone = 2;
    /**
     * Values for the three sway state machines run by initPlatformSway and its siblings. Done is
     * the resting value set by the constructor and forced when a fight ends; nothing in this class
     * sets Start, and the state fields are public.
     */
    public final int platformSwayMoving = 1;
    public final int platformSwayStart = 0;
    public final int leftSwayDone = 2;
    public final int leftSwayMoving = 1;
    public final int leftSwayStart = 0;
    public final int rightSwayDone = 2;
    public final int rightSwayMoving = 1;
    public final int rightSwayStart = 0;

    public boolean selectionMade;
    /**
     * Four bubble slots share an index across these arrays; the index also fixes the bubble's row
     * through bubbleY (0, 40, 80, 120), so at most four bonus bubbles can show at once.
     */
    private boolean[] bubbleActive;
    /**
     * True until a game is started from the menu or a world loads; while true the play states draw
     * with overviewCamera and identityTransform instead of the chase camera from
     * player.updateCamera.
     */
    private boolean useFixedCamera;
    private boolean showDemo;
    /**
     * Per stage 2 item: whether moveItems has already turned it upside down on the falling half of
     * its arc, so the turn happens once per jump and can be undone when the item is recycled.
     */
    public boolean[] flipped;
    /**
     * Set on pickup so a coin pays out once even if it stays in range for several frames;
     * moveCoins then slides it sideways instead of forward and clears the flag when it leaves on
     * x.
     */
    private boolean[] coinCollected;
    private boolean blockHit;
    /**
     * Read only by clearOldCoinData at a world change: when true the coin count carries over once
     * and the flag resets. It is public and this class never sets it true itself.
     */
    public boolean keepCoins;
    private boolean outOfMemory = false;
    /**
     * Set while the canvas is hidden: paint returns at once, keyPressed ignores input, keyReleased
     * clears every held direction and the music thread stops sound on each pass.
     */
    private boolean transitioning;
    /**
     * While true paint skips the whole 3D section, so the scene behind the pause menu is neither
     * advanced nor re-rendered and only the 2D menu is drawn.
     */
    private boolean menuOpen;
    private boolean showHud;
    /**
     * Per stage 3 hazard: which of its two positions moveLanes set last. checkLaneHits reads it to
     * choose the x threshold that counts as a hit, so both methods must agree on which position
     * means true.
     */
    private boolean[] laneFlip;
    private boolean titleShown;
    /**
     * Becomes true in the state 21 overlay when the third boss of difficulty 2 is beaten; it
     * chooses the win picture, win music and the shorter 4-second wait in state 23, and loadBoss3
     * clears it.
     */
    private boolean won;

    /**
     * Per boss: the loaded World and its group node 3, into which the boss, its obstacles and the
     * player are placed; that group is what the boss states render.
     */
    private Group stage1Root;
    private World stage1BossWorld;
    private Group stage2Root;
    private World stage2BossWorld;
    private Group stage3Root;
    private World stage3BossWorld;
    /**
     * Shared by the three bosses: built once from boss_background.png with repeat mode on both
     * axes and scrolled by growing its crop x each frame.
     */
    private Background bossBackground;
    private Mesh[] coins;
    /**
     * 90-degree camera used for the title backdrop and whenever useFixedCamera is set; the chase
     * view uses perspectiveCamera with 60 degrees.
     */
    private Camera overviewCamera;
    private long frameTime;
    private Command exitCommand;

    /**
     * Every per-difficulty array in this block is indexed by stage, which runs 0 to 2 during play,
     * so each needs at least three entries; startCredits only raises stage to 3 or 4 on the way to
     * the end screen.
     */
    float[] boss1RangeMax;
    float[] boss1RangeMin;
    /**
     * Degrees per frame that rotatePlatform turns boss 1 about x; the sign flips each time
     * platformSwayCount passes platformSwayLimit, which makes the boss rock.
     */
    private float platformRotateAngle;
    float[] stage1ObstacleSpeed;
    float[] stage1ObstacleDamage;
    /**
     * Sideways step of the defeated-boss wobble, shared by all three bounce methods; each use
     * negates it, so successive frames step left and right and the net drift is zero.
     */
    float platformSwingStep;
    /**
     * Value of the boss health bar, set to the matching target when the boss loads; the bar is
     * progress / target × 100 pixels wide, so 20 of a target of 40 draws 50 pixels.
     */
    float[] stage1Progress;
    float[] boss1HitDamage;
    float[] boss2RangeMax;
    float[] boss2RangeMin;
    private float leftWingAngle;
    float[] stage2ObstacleSpeed;
    float[] stage2ObstacleDamage;
    float[] stage2Progress;
    float[] boss2HitDamage;
    float[] boss3RangeMax;
    float[] boss3RangeMin;
    private float rightWingAngle;
    float[] stage3ObstacleSpeed;
    float[] stage3ObstacleDamage;
    float[] stage3Progress;
    float[] boss3HitDamage;
    /**
     * Forward speed per frame of each coin slot by difficulty; moveCoins picks the table by slot,
     * so slots can be tuned separately.
     */
    float[] coinSpeed0;
    float[] coinSpeed1;
    float[] coinSpeed2;
    float[] coinSpeed3;
    float[] stage1Target;
    float[] stage2Target;
    float[] stage3Target;
    /**
     * Units per frame that scrollGround moves the two active ground tiles. At stage 0 (12 per
     * frame) tile 0 goes from its start at z −630 to the recycle point at 915 in 1545 / 12, about
     * 129 frames.
     */
    float[] groundSpeed;
    float[] blockDamage;
    float[] blockSpeed;
    float[] itemDamage;
    float[] itemSpeed;
    float[] laneDamage;
    float[] laneSpeed;

    /**
     * Twelve stage 2 items on a 4×3 grid: column i / 3 fixes the x lane and row i % 3 fixes the
     * start z and a small extra forward speed.
     */
    private Mesh[] items;
    /**
     * Height step that moveItems last applied; it is overwritten for every drawn item, so after a
     * frame it holds the value of the last item moved.
     */
    public float itemJump;
    /**
     * Frames since each item launched, used as the time variable of its jump arc and reset to 0
     * when the item is recycled.
     */
    private int[] itemJumpTicks;
    public SoundPlayer soundPlayer;
    /**
     * Touch boxes of the three pause-menu entries as {x, y, width, height}; entry i matches
     * menuIndex i and sits 23 pixels below the previous one, like the cursor in drawOptionsMenu.
     */
    private int[][] optionButtons;
    /**
     * Help page shown, kept between 0 and helpImages.length − 1 by the key handlers and wrapped by
     * touch after page 2.
     */
    private int helpPage;
    private float cameraShift;

    private Background clearBackground;
    private Background stage1Background;
    private Background stage2Background;
    private Background stage3Background;

    /**
     * Bubble x positions: 240 is the hidden start and end, and drawBubbles slides them to 175 and
     * back.
     */
    private int[] bubbleX;
    private int[] bubbleY;
    /**
     * Top of the wanted poster: it starts at −100, drawWantedPoster slides it 16 pixels per frame
     * and stops it at 53, and the boss release methods put it back to −100 when they drop the
     * poster image.
     */
    int wantedY;
    private Camera perspectiveCamera;
    private Graphics3D graphics3D;
    /**
     * Language index the localized images were last loaded for; refreshLanguage compares it with
     * languageIndex to decide whether to drop them.
     */
    public int appliedLanguage;
    /**
     * HUD origin, left edge and bottom edge, set by paint each frame and shifted by 3 pixels while
     * the player is hurt; drawHud and drawHealthBar lay out from hudY − 60.
     */
    int hudX;
    int hudY;
    /**
     * Frames shown on the current story screen, incremented by paint and reset by advanceCredits;
     * drawCredits derives every animation step from it.
     */
    private int creditsTick;

    // UI resources
    Image pendingImage;
    /**
     * The 2D images below start null and are loaded the first time their screen is drawn; leaving
     * a screen or changing language nulls them again so memory is only held while needed.
     */
    Image aboutText;
    Image aboutBackground;
    private Image[] bubbleImages;
    private Image bossBackgroundImage;
    private Image[] bossHitImages;
    private Image wantedImage;
    private Image cloneImage;
    Image gameOverImage;
    private Image[] helpImages;
    private Image helpBackground;
    private Image scoreUi;
    Image menuImage;
    /**
     * Twelve glyphs loaded by loadUiImages: indices 0–9 are digits, 10 the slash and 11 the dash,
     * so a digit value can index the array directly.
     */
    Image[] numberImages;
    Image uiImage;
    Image uiBImage;
    Image scoreImage;
    Image clearImage;
    Image titleImage;
    Image upBossImage;
    Image upHpImage;
    Image upScoreImage;
    Image youWinImage;
    Image gameOverCgImage;
    Image gameOverCg2Image;
    private Image menu02Image;
    private Image[] languageImages;
    private Image languageCursor;
    private Image menu01Image;
    private Image menuCursor;
    private Image soundOffImage;
    private Image soundOnImage;
    Image cgBackgroundImage;
    Image cgTextImage;

    /**
     * Minimum milliseconds between respawns of each coin slot by difficulty; slots 1 to 3 add a
     * random 0–2999 ms in spawnCoins, slot 0 does not.
     */
    long[] coinDelay1;
    private long[] bubbleTimes;
    private long platformSwayTime;
    private long leftSwayTime;
    private long rightSwayTime;
    /**
     * Milliseconds each clear pause lasts before the boss loads; the pause states index it by
     * world (0–2), not by stage.
     */
    long[] stageDurations;
    private long[] coinSpawnTimes;
    private long frameCount;
    long[] coinDelay2;
    long[] coinDelay0;
    /**
     * Timestamps from System.currentTimeMillis for the timed phases; each phase compares now minus
     * its stamp with a fixed span, so a phase must set its stamp in the same step that enters its
     * state.
     */
    private long bossIntroTime;
    private long stageClearTime;
    private long gameOverTime;
    private long endScreenTime;
    private long savingTime;
    private long bossDefeatTime;
    private long creditsStartTime;
    private long[] laneTimes;
    long[] coinDelay3;
    /**
     * Chosen language: 0 means automatic, 1–3 pick the matching entry of languageCodes;
     * changeLanguage wraps it from 3 to 0 and back.
     */
    public int languageIndex;
    private long lastFrameTimeMs;
    /**
     * Time of the last successful lane launch; spawnLanes waits 4000 ms from it and only resets it
     * when a hazard actually starts.
     */
    private long laneSpawnTime;
    private long obstacleSpawnTime;

    /**
     * Created with penguin in loadPlayerRes, so it is null until state 1 has run; keyReleased and
     * stopPlayerMovement test for null because input can arrive earlier.
     */
    private Player player;
    /**
     * Touch boxes of the seven main-menu rows as {x, y, width, height}; the row index equals
     * menuSelection, and row 1 sits at −100, so the language row is reached through
     * languageButtons instead.
     */
    private int[][] menuButtons;
    /**
     * Touch boxes of the four language flags, 21 pixels apart like their drawings in drawMainMenu;
     * box i selects languageIndex i.
     */
    private int[][] languageButtons;
    /**
     * The main menu slides from menuY −100 toward 85 by 19 per frame: after 10 frames it is at 90,
     * and the next frame snaps it to 85. keyPressed ignores menu keys until menuY equals this
     * value.
     */
    int menuTargetY;
    int menuY;
    /**
     * Highlighted main-menu row 0–6; up and down wrap at both ends.
     */
    private int menuSelection;
    public CrazyPenguin3DMIDlet midlet;
    /**
     * Text drawn at the top of the screen when showMemory is on; it is static, so other classes
     * can set it without a reference to the canvas.
     */
    public static String lastMessage = "";

    private Light ambientLight;
    private Light keyLight;
    private Light fillLight;

    /**
     * Row of the newest high score to mark with the cursor on the score screen, or −1 for none;
     * reset when the score screen is left.
     */
    int highScoreIndex;
    private World stage1World;
    /**
     * Health given back by a slot 1 coin, capped at maxHealth.
     */
    int[] healthRestore;
    /**
     * Coins needed to clear the run of each world, by difficulty; drawHud shows the value after
     * the slash.
     */
    int[] stage1Goal;
    /**
     * Frames since the last direction change of each rotating boss. The first swing runs until the
     * count passes 20, later ones until it passes 40.
     */
    public int platformSwayCount;
    private int platformSwayLimit;
    private int platformSwayTicks;
    int[] stage2Goal;
    public int leftWingCount;
    private int leftWingLimit;
    private int leftSwayTicks;
    int[] stage3Goal;
    public int rightWingCount;
    private int rightWingLimit;
    private int rightSwayTicks;
    /**
     * Points added by addBonusScore when a boss is beaten, indexed by difficulty; drawWantedPoster
     * shows entries indexed by world number.
     */
    int[] bonusScore;
    /**
     * Points for picking up a coin in slot 2 or 3.
     */
    int[] coinScore;
    /**
     * Current step of the state machine run by paint; the key and pointer handlers also write it,
     * and the music thread reads it every 200 ms.
     */
    private int state;
    public int[] highScores;
    /**
     * State to return to when the pause menu closes; releasePreviousStageRes also reads it to
     * decide which world's resources to free.
     */
    private int savedState;
    /**
     * Player health, 0 to maxHealth (250). Every hit check that brings it to 0 stores the state in
     * savedState, stamps gameOverTime and switches to state 23.
     */
    public int health;
    public int stage;
    private int maxHealth;
    /**
     * Points the score loses on every frame of the run and fight states, floored at 0; from the
     * starting 2000 at a decay of 1 that takes 2000 frames.
     */
    int[] scoreDecay;
    /**
     * State the story screen hands over to when advanceCredits ends it.
     */
    private int nextState;
    private int hudTop;
    public int score;
    public int platformSwayState;
    public int leftSwayState;
    public int rightSwayState;
    public int world;
    /**
     * Coins collected in the current world, compared with the world's goal and drawn as a single
     * digit glyph.
     */
    public int coinCount;
    private int helpScroll;
    int[] stageTargetScore;

    /**
     * Group the coin meshes are currently children of, so loadCoins can detach them before adding
     * them to the next world's group.
     */
    private Group attachedGroup;
    /**
     * z where a recycled ground tile restarts: groundStart z minus 1560, so −2190 with the shown
     * start.
     */
    private float groundOffset;
    private int groundIndex;
    /** Start position of the ground tiles. */
    private final float[] groundStart;
    /**
     * Shared by every spawn and animation choice; see the constructor for its seed.
     */
    private Random random;
    /**
     * Entry 0 holds the resolved code for automatic mode and starts empty, which refreshLanguage
     * treats as not yet resolved; entries 1–3 are the fixed codes used in localized image names.
     */
    private String[] languageCodes;
    /**
     * Five stage 1 blocks wrapping meshes 300–304 of the stage 1 world, created in loadStage1Res.
     */
    private Obstacle[] obstacles;
    /**
     * Height of each black stripe in drawFade, 0 (open) to 16 (closed) in steps of 2; fadeBand is
     * the stripe pitch, so at 16 the stripes touch and cover the screen.
     */
    private int fadeHeight;
    private int fadeBand;

    // 3D scene objects
    private Group stage1Group;
    private Group stage2Group;
    private Group stage3Group;

    /**
     * Stage 3 hazards, meshes 30–33 of the stage 3 group; extraLane is hidden at load and never
     * launched by spawnLanes.
     */
    private Mesh leftLane;
    private Mesh rightLane;
    private Mesh centerLane;
    private Mesh extraLane;

    /**
     * Started by the first loading state that finds it null and never replaced, so the null checks
     * in the load states keep a second music loop from starting.
     */
    private Thread musicThread;
    /**
     * Whether the last touch landed on a menu box; handleTouchSelect only tests the language boxes
     * when no menu row matched.
     */
    boolean touchHit;
    /**
     * Camera transform shared by every fixed-camera render; it is never modified after
     * construction.
     */
    private Transform identityTransform;
    private long elapsedTime;
    private long startTime;

    /**
     * Sets every tuning table and starting value, registers the Exit command and prepares cameras
     * and lights through initGraphics. No scene is loaded here: paint states 0 and 1 load sound
     * and the title scene, so player stays null until the first frames have run.
     */
    public PenguinCanvas(CrazyPenguin3DMIDlet midlet)
    {
        showDemo = false;
        groundSpeed = new float[]{12.0f, 16.0f, 20.0f};
        blockSpeed = new float[]{12.0f, 15.0f, 18.0f};
        itemSpeed = new float[]{13.5f, 13.5f, 13.5f};
        laneSpeed = new float[]{8.0f, 8.0f, 8.0f};
        coinSpeed0 = new float[]{5.0f, 7.0f, 10.0f};
        coinSpeed1 = new float[]{5.0f, 7.0f, 10.0f};
        coinSpeed2 = new float[]{5.0f, 7.0f, 10.0f};
        coinSpeed3 = new float[]{5.0f, 7.0f, 10.0f};
        coinDelay0 = new long[]{20000L, 10000L, 10000L};
        coinDelay1 = new long[]{5000L, 5000L, 5000L};
        coinDelay2 = new long[]{7000L, 7000L, 7000L};
        coinDelay3 = new long[]{4000L, 4000L, 4000L};
        stage1ObstacleSpeed = new float[]{4.0f, 5.5f, 6.0f};
        stage2ObstacleSpeed = new float[]{4.0f, 5.5f, 6.0f};
        stage3ObstacleSpeed = new float[]{4.0f, 5.5f, 6.0f};
        stage1Goal = new int[]{2, 3, 5};
        stage2Goal = new int[]{2, 4, 6};
        stage3Goal = new int[]{3, 5, 7};
        healthRestore = new int[]{30, 35, 40};
        coinScore = new int[]{50, 100, 150};
        stageTargetScore = new int[]{200, 210, 250};
        boss1RangeMin = new float[]{10.0f, 10.0f, 10.0f};
        boss1RangeMax = new float[]{30.0f, 30.0f, 30.0f};
        boss2RangeMin = new float[]{10.0f, 10.0f, 10.0f};
        boss2RangeMax = new float[]{30.0f, 30.0f, 30.0f};
        boss3RangeMin = new float[]{10.0f, 10.0f, 10.0f};
        boss3RangeMax = new float[]{30.0f, 30.0f, 30.0f};
        blockDamage = new float[]{5.0f, 2.5f, 9.0f};
        itemDamage = new float[]{5.0f, 3.0f, 10.0f};
        laneDamage = new float[]{5.0f, 4.0f, 12.0f};
        stage1ObstacleDamage = new float[]{5.0f, 6.0f, 7.0f};
        stage2ObstacleDamage = new float[]{5.0f, 6.0f, 8.0f};
        stage3ObstacleDamage = new float[]{6.0f, 7.0f, 9.0f};
        stage1Target = new float[]{30.0f, 40.0f, 50.0f};
        stage2Target = new float[]{40.0f, 50.0f, 60.0f};
        stage3Target = new float[]{50.0f, 60.0f, 80.0f};
        boss1HitDamage = new float[]{10.0f, 10.0f, 10.0f};
        boss2HitDamage = new float[]{10.0f, 10.0f, 10.0f};
        boss3HitDamage = new float[]{10.0f, 10.0f, 10.0f};
        scoreDecay = new int[]{1, 1, 1};
        stageDurations = new long[]{7000L, 7000L, 7000L};
        state = 0;
        savedState = 0;
        nextState = 0;
        transitioning = false;
        selectionMade = false;
        exitCommand = new Command("Exit", 8, 1);
        stage1World = null;
        groundTiles = new Mesh[]{null, null, null};
        groundIndex = 0;
        groundOffset = 0.0f;
        obstacles = new Obstacle[]{null, null, null, null, null};
        bossBackgroundImage = null;
        bossHitImages = null;
        bossBackground = null;
        stage1Progress = new float[]{10.0f, 10.0f, 10.0f};
        stage2Progress = new float[]{10.0f, 10.0f, 10.0f};
        stage3Progress = new float[]{10.0f, 10.0f, 10.0f};
        bonusScore = new int[]{1500, 2000, 2500};
        platformSwingStep = 2.0f;
        wantedImage = null;
        cloneImage = null;
        wantedY = -100;
        stage1BossWorld = null;
        stage1Root = null;
        stageClearTime = 0L;
        bossIntroTime = 0L;
        platform = null;
        platformRotateAngle = 2.0f;
        platformSwayLimit = 20;
        stage1Obstacles = new Mesh[10];
        platformSwayCount = 0;
        platformSwayState = platformSwayDone;
        platformSwayTime = 0L;
        platformSwayTicks = 0;
        stage2BossWorld = null;
        stage2Root = null;
        leftWing = null;
        leftWingAngle = 2.0f;
        leftWingLimit = 20;
        stage2Obstacles = new Mesh[10];
        leftWingCount = 0;
        leftSwayState = leftSwayDone;
        leftSwayTime = 0L;
        leftSwayTicks = 0;
        stage3BossWorld = null;
        stage3Root = null;
        rightWing = null;
        rightWingAngle = 2.0f;
        rightWingLimit = 20;
        stage3Obstacles = new Mesh[10];
        rightWingCount = 0;
        rightSwayState = rightSwayDone;
        rightSwayTime = 0L;
        rightSwayTicks = 0;
        startTime = 0L;
        lastFrameTimeMs = 0L;
        frameTime = 0L;
        elapsedTime = 0L;
        perspectiveCamera = null;
        ambientLight = null;
        keyLight = null;
        fillLight = null;
        player = null;
        penguin = null;
        cameraShift = 0.0f;
        clearBackground = new Background();
        languageCodes = new String[]{"", "TC", "SC", "EN"};
        touchHit = false;
        menuButtons = new int[][]{{69, 132, 90, 17}, {-100, -100, 80, 20}, {69, 178, 57, 17}, {69, 202, 92, 20},
                {69, 224, 42, 20}, {69, 247, 56, 17}, {69, 271, 34, 17}};
        languageButtons = new int[][]{{153, 157, 18, 18}, {174, 157, 18, 18}, {195, 157, 18, 18}, {216, 157, 18, 18}};
        optionButtons = new int[][]{{69, 110, 43, 17}, {69, 133, 56, 17}, {69, 156, 34, 17}};
        titleShown = false;
        showHud = true;
        titleImage = null;
        pendingImage = null;
        uiImage = null;
        uiBImage = null;
        clearImage = null;
        gameOverImage = null;
        youWinImage = null;
        gameOverCgImage = null;
        gameOverCg2Image = null;
        scoreImage = null;
        menuImage = null;
        numberImages = new Image[12];
        aboutBackground = null;
        aboutText = null;
        upBossImage = null;
        upScoreImage = null;
        upHpImage = null;
        cgBackgroundImage = null;
        cgTextImage = null;
        hudX = 0;
        hudY = 0;
        appliedLanguage = 0;
        languageIndex = 0;
        menuIndex = 0;
        menuSelection = 0;
        helpPage = 0;
        creditsTick = 0;
        menu01Image = null;
        menu02Image = null;
        soundOffImage = null;
        soundOnImage = null;
        menuCursor = null;
        languageImages = null;
        languageCursor = null;
        menuOpen = false;
        helpScroll = 0;
        helpBackground = null;
        helpImages = null;
        scoreUi = null;
        frameCount = 0L;
        groundStart = new float[]{0.0f, 10.0f, -630.0f};
        blockHit = false;
        // Track order matters: run() plays by index into this list, from 0 for the title to 9 for
        // the win music.
        soundPlayer = new SoundPlayer(new String[]{"TITLE.MID", "BRIDGE.MID", "STAGE01.MID", "BOSS01.MID", "STAGE02.MID", "BOSS02.MID",
                "STAGE03.MID", "BOSS03.MID", "GAMEOVER.MID", "WIN.MID"});
        obstacleSpawnTime = 0L;
        // A fixed seed makes the sequence of spawns and animation choices repeat from launch to
        // launch.
        random = new Random(25565L);
        overviewCamera = new Camera();
        useFixedCamera = true;
        identityTransform = new Transform();
        musicThread = null;
        coins = new Mesh[4];
        coinSpawnTimes = new long[4];
        coinCollected = new boolean[]{false, false, false, false};
        attachedGroup = null;
        stage1Group = null;
        stage1Background = null;
        stage2Background = null;
        stage2Group = null;
        items = new Mesh[12];
        itemJumpTicks = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        itemJump = 0.0f;
        flipped = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false};
        stage3Background = null;
        stage3Group = null;
        leftLane = null;
        rightLane = null;
        centerLane = null;
        extraLane = null;
        laneTimes = new long[]{0L, 0L, 0L, 0L};
        laneFlip = new boolean[]{false, false, false, false};
        laneSpawnTime = 0L;
        endScreenTime = 0L;
        highScores = new int[5];
        bossDefeatTime = 0L;
        gameOverTime = 0L;
        creditsStartTime = 0L;
        stage = 0;
        // Same starting values as resetGame; the two places must stay in step.
        health = 250;
        maxHealth = 250;
        score = 2000;
        coinCount = 0;
        world = 0;
        keepCoins = false;
        savingTime = 0L;
        won = false;
        this.midlet = null;
        menuY = -100;
        menuTargetY = 85;
        highScoreIndex = -1;
        bubbleActive = new boolean[]{false, false, false, false};
        bubbleTimes = new long[]{0L, 0L, 0L, 0L};
        bubbleX = new int[]{240, 240, 240, 240};
        bubbleY = new int[]{0, 40, 80, 120};
        bubbleImages = new Image[4];
        fadeBand = 16;
        fadeHeight = 0;
        this.midlet = midlet;
        setFullScreenMode(true);
        setCommandListener(this);
        addCommand(exitCommand);
        // initGraphics runs last, after full-screen mode is requested, and takes the camera aspect
        // ratio from getWidth and getHeight.
        initGraphics();
    }

    /** Damage the player when a boss 1 obstacle reaches it. */
    private void checkStage1ObstacleHits()
    {
        // Hits are only tested while the player is in its normal state; a hit switches it to hurt,
        // so further obstacles cause no damage until Player returns it to normal.
        if (player.swingState == player.stateNormal)
        {
            float[] playerPos = player.getPosition();
            float[] pos = new float[3];
            int hits = 0;

            for (int i = 0; i < 10; i++)
            {
                stage1Obstacles[i].getTranslation(pos);

                // An obstacle hits when it is within 10 units on both x and z and the player is
                // below y −18; a player at y −18 or above is not hit.
                if (Math.abs(playerPos[0] - pos[0]) < 10.0f && Math.abs(playerPos[2] - pos[2]) < 10.0f && playerPos[1] < -18.0f)
                {
                    hits++;
                    player.swingState = player.stateHurt;
                }
            }

            if (hits > 0)
            {
                // Damage is the per-difficulty value times the hits counted this frame, truncated
                // to int: at stage 1 two hits remove 6 × 2 = 12, taking 250 health to 238.
                health = (int)(health - stage1ObstacleDamage[stage] * hits);

                // At zero health the current state is kept in savedState so
                // releasePreviousStageRes later frees this boss world, and state 23 shows the end
                // screen.
                if (health <= 0)
                {
                    health = 0;
                    savedState = state;
                    gameOverTime = System.currentTimeMillis();
                    state = 23;
                }
            }
        }

        // Runs on every frame whether or not the hit test ran, including while the player is hurt.
        player.update();
    }

    /** Damage the player when a boss 2 obstacle reaches it. */
    private void checkStage2ObstacleHits()
    {
        // Same box test and hurt rule as the boss 1 version, with the boss 2 obstacles and damage
        // table; at difficulty 2 each obstacle costs 8.
        if (player.swingState == player.stateNormal)
        {
            float[] playerPos = player.getPosition();
            float[] pos = new float[3];
            int hits = 0;

            for (int i = 0; i < 10; i++)
            {
                stage2Obstacles[i].getTranslation(pos);

                if (Math.abs(playerPos[0] - pos[0]) < 10.0f && Math.abs(playerPos[2] - pos[2]) < 10.0f && playerPos[1] < -18.0f)
                {
                    hits++;
                    player.swingState = player.stateHurt;
                }
            }

            if (hits > 0)
            {
                health = (int)(health - stage2ObstacleDamage[stage] * hits);

                if (health <= 0)
                {
                    health = 0;
                    savedState = state;
                    gameOverTime = System.currentTimeMillis();
                    state = 23;
                }
            }
        }

        player.update();
    }

    /** Damage the player when a boss 3 obstacle reaches it. */
    private void checkStage3ObstacleHits()
    {
        // Same box test and hurt rule as the boss 1 version, with the boss 3 obstacles and damage
        // table; at difficulty 2 each obstacle costs 9.
        if (player.swingState == player.stateNormal)
        {
            float[] playerPos = player.getPosition();
            float[] pos = new float[3];
            int hits = 0;

            for (int i = 0; i < 10; i++)
            {
                stage3Obstacles[i].getTranslation(pos);

                if (Math.abs(playerPos[0] - pos[0]) < 10.0f && Math.abs(playerPos[2] - pos[2]) < 10.0f && playerPos[1] < -18.0f)
                {
                    hits++;
                    player.swingState = player.stateHurt;
                }
            }

            if (hits > 0)
            {
                health = (int)(health - stage3ObstacleDamage[stage] * hits);

                if (health <= 0)
                {
                    health = 0;
                    savedState = state;
                    gameOverTime = System.currentTimeMillis();
                    state = 23;
                }
            }
        }

        player.update();
    }

    /** Collect coins touched by the player and apply their bonus. */
    private void checkCoinPickup()
    {
        // Unlike the hit checks this runs in any player state, so coins can be collected while
        // hurt.
        float[] pos = new float[3];
        float[] playerPos = player.getPosition();

        for (int i = 0; i < 4; i++)
        {
            if (coins[i].isRenderingEnabled())
            {
                coins[i].getTranslation(pos);

                // A coin is taken when drawn, within 13 units on x and z, with the player above y
                // −10, and not already collected; the flag keeps one coin from paying on every
                // frame it stays in range.
                if (Math.abs(playerPos[0] - pos[0]) < 13.0f && Math.abs(playerPos[2] - pos[2]) < 13.0f && playerPos[1] > -10.0f
                        && !coinCollected[i])
                {
                    coinCollected[i] = true;
                    spawnBubble(i);

                    // The slot fixes the reward: 0 counts toward the world goal, 1 restores
                    // health, 2 and 3 add points. At stage 1 a slot 1 coin with 240 health adds 35
                    // and is capped to 250.
                    switch (i)
                    {
                        case 0:
                            coinCount++;
                            break;

                        case 1:
                            health += healthRestore[stage];

                            if (health > maxHealth)
                            {
                                health = maxHealth;
                            }

                            break;

                        case 2:
                            score += coinScore[stage];
                            break;

                        case 3:
                            score += coinScore[stage];
                            break;
                    }
                }
            }
        }
    }

    /** Damage the player when it runs into a stage 1 block. */
    private void checkBlockHits()
    {
        if (player.swingState == player.stateNormal)
        {
            float[] playerPos = player.getPosition();

            for (int i = 0; i < obstacles.length; i++)
            {
                obstacles[i].update();

                if (obstacles[i].collidesWith(playerPos, player) && !blockHit)
                {
                    blockHit = true;
                    player.swingState = player.stateHurt;
                }
                else
                {
                    blockHit = false;
                }

                if (blockHit)
                {
                    health = (int)(health - blockDamage[stage]);

                    if (health <= 0)
                    {
                        health = 0;
                        savedState = state;
                        gameOverTime = System.currentTimeMillis();
                        state = 23;
                    }
                }
            }
        }

        player.update();
    }

    /** Damage the player when it is near a stage 2 item. */
    private void checkItemHits()
    {
        if (player.swingState == player.stateNormal)
        {
            float[] playerPos = player.getPosition();
            float[] pos = new float[3];

            for (int i = 0; i < items.length; i++)
            {
                boolean hit = false;
                items[i].getTranslation(pos);

                // Only a launched item counts. The box is 12 units on x and z. Height is not tested,
                // so an item also counts at the top of its jump.
                if (items[i].isRenderingEnabled() && Math.abs(playerPos[0] - pos[0]) < 12.0f && Math.abs(playerPos[2] - pos[2]) < 12.0f)
                {
                    hit = true;
                }

                if (hit)
                {
                    player.swingState = player.stateHurt;
                    // Damage applies once per item in range, since the hurt check sits outside the
                    // loop; two overlapping items at stage 2 cost 10 each, 20 in one frame.
                    health = (int)(health - itemDamage[stage]);

                    if (health <= 0)
                    {
                        health = 0;
                        savedState = state;
                        gameOverTime = System.currentTimeMillis();
                        state = 23;
                    }
                }
            }
        }

        player.update();
    }

    /** Damage the player when a stage 3 lane hazard catches it. */
    private void checkLaneHits()
    {
        if (player.swingState == player.stateNormal)
        {
            float[] playerPos = player.getPosition();
            float[] pos = new float[3];
            boolean hit = false;
            // Left and right hazards only count once past z 10. With the left hazard at its x 45
            // position (laneFlip true) any player x above −15 is hit, at its x 90 position only x
            // above 20; the right hazard mirrors this with the signs reversed.
            leftLane.getTranslation(pos);

            if (leftLane.isRenderingEnabled() && pos[2] > 10.0f
                    && (laneFlip[0] && playerPos[0] > -15.0f || !laneFlip[0] && playerPos[0] > 20.0f))
            {
                hit = true;
            }

            rightLane.getTranslation(pos);

            if (rightLane.isRenderingEnabled() && pos[2] > 10.0f
                    && (laneFlip[1] && playerPos[0] < 15.0f || !laneFlip[1] && playerPos[0] < -20.0f))
            {
                hit = true;
            }

            // The centre hazard only counts in a 5-unit z window just past 40 and only while the
            // player is below y −15.
            centerLane.getTranslation(pos);
            float laneZ = 40.0f;

            if (centerLane.isRenderingEnabled() && pos[2] > laneZ && pos[2] < laneZ + 5.0f && playerPos[1] < -15.0f)
            {
                hit = true;
            }

            // All three hazards fold into one flag, so overlapping hazards in the same frame still
            // cost laneDamage once.
            if (hit)
            {
                player.swingState = player.stateHurt;
                health = (int)(health - laneDamage[stage]);

                if (health <= 0)
                {
                    health = 0;
                    savedState = state;
                    gameOverTime = System.currentTimeMillis();
                    state = 23;
                }
            }
        }

        player.update();
    }

    /**
     * Adds the boss reward for the current difficulty: 1500, 2000 or 2500 points.
     */
    private void addBonusScore()
    {
        score += bonusScore[stage];
    }

    /** Bring coins back into play once their delay has passed. */
    private void spawnCoins()
    {
        // Each slot respawns only when its delay has passed and the coin is not drawn. Slot 0
        // waits exactly coinDelay0 (20 s at stage 0); slots 1 to 3 add 0–2999 ms drawn afresh on
        // every call, so their wait varies frame to frame.
        long now = System.currentTimeMillis();

        if (now - coinSpawnTimes[0] > coinDelay0[stage] && !coins[0].isRenderingEnabled())
        {
            // random.nextInt() % 30 ranges −29 to 29, so coins appear across the track at height
            // 20, 100 units ahead.
            float x = random.nextInt() % 30;
            coins[0].setTranslation(x, 20.0f, -100.0f);
            coins[0].setRenderingEnable(true);
            coinSpawnTimes[0] = now;
        }

        if (now - coinSpawnTimes[1] > coinDelay1[stage] + Math.abs(random.nextInt() % 3000) && !coins[1].isRenderingEnabled())
        {
            float x = random.nextInt() % 30;
            coins[1].setTranslation(x, 20.0f, -100.0f);
            coins[1].setRenderingEnable(true);
            coinSpawnTimes[1] = now;
        }

        if (now - coinSpawnTimes[2] > coinDelay2[stage] + Math.abs(random.nextInt() % 3000) && !coins[2].isRenderingEnabled())
        {
            float x = random.nextInt() % 30;
            coins[2].setTranslation(x, 20.0f, -100.0f);
            coins[2].setRenderingEnable(true);
            coinSpawnTimes[2] = now;
        }

        if (now - coinSpawnTimes[3] > coinDelay3[stage] + Math.abs(random.nextInt() % 3000) && !coins[3].isRenderingEnabled())
        {
            float x = random.nextInt() % 30;
            coins[3].setTranslation(x, 20.0f, -100.0f);
            coins[3].setRenderingEnable(true);
            coinSpawnTimes[3] = now;
        }
    }

    /** Spawn a random stage 1 block about once a second. */
    private void spawnBlocks()
    {
        long now = System.currentTimeMillis();

        // An attempt happens at least 1000 ms plus 0–99 ms after the last; the timer restarts even
        // when the chosen block is still in flight and nothing spawns.
        if (now - obstacleSpawnTime > 1000 + Math.abs(random.nextInt(100)))
        {
            int index = Math.abs(random.nextInt(5));

            if (!obstacles[index].mesh.isRenderingEnabled())
            {
                obstacles[index].update();

                // Kinds 0 and 1 get a random x from −39 to 39, and kind 0 is shifted 15 further;
                // other kinds keep the x their Obstacle already holds. Every block restarts at z
                // −450.
                if (obstacles[index].kind == 0 || obstacles[index].kind == 1)
                {
                    obstacles[index].position[0] = random.nextInt() % 40;
                }

                float offset = 0.0f;

                if (obstacles[index].kind == 0)
                {
                    offset = 15.0f;
                }

                obstacles[index].mesh.setTranslation(obstacles[index].position[0] + offset, obstacles[index].position[1], -450.0f);
                obstacles[index].mesh.setRenderingEnable(true);
            }

            obstacleSpawnTime = now;
        }
    }

    /** Randomly launch the stage 2 items laid out in a 4x3 grid. */
    private void spawnItems()
    {
        for (int i = 0; i < 12; i++)
        {
            // column (0–3) sets x at −30 + 20 × column and row (0–2) sets start z at −400 + 120 ×
            // row; item 7 is column 2, row 1, starting near x 10, z −280.
            int column = i / 3;
            int row = i % 3;

            // abs(nextInt() % 36) is 0 for about one value in 36, so each idle item launches with
            // roughly that chance per frame.
            if (!items[i].isRenderingEnabled() && Math.abs(random.nextInt() % 36) == 0)
            {
                items[i].setRenderingEnable(true);
                items[i].setTranslation(-30.0f + column * 20.0f + random.nextFloat() % 5.0f, -10.0f, -400.0f + row * 120.0f);
            }
        }
    }

    /** Start one of the stage 3 lane hazards at most every four seconds. */
    private void spawnLanes()
    {
        long now = System.currentTimeMillis();

        // Under 4000 ms since the last launch nothing happens; otherwise one hazard is picked, and
        // if it is already running nothing launches and the timer stays, so the next frame tries
        // again.
        if (now - laneSpawnTime < 4000L)
        {
            return;
        }

        // Every hazard starts at (20, −10, −300); moveLanes moves the side hazards to their x
        // positions on the next frame.
        switch (Math.abs(random.nextInt(100)) % 3)
        {
            case 0:
                if (!leftLane.isRenderingEnabled())
                {
                    leftLane.setRenderingEnable(true);
                    leftLane.setTranslation(20.0f, -10.0f, -300.0f);
                    laneSpawnTime = now;
                }

                break;

            case 1:
                if (!rightLane.isRenderingEnabled())
                {
                    rightLane.setRenderingEnable(true);
                    rightLane.setTranslation(20.0f, -10.0f, -300.0f);
                    laneSpawnTime = now;
                }

                break;

            case 2:
                if (!centerLane.isRenderingEnabled())
                {
                    centerLane.setRenderingEnable(true);
                    centerLane.setTranslation(20.0f, -10.0f, -300.0f);
                    laneSpawnTime = now;
                }

                break;
        }
    }

    /** Resolve the language code and drop the localized images when it changed. */
    public final void refreshLanguage()
    {
        // Runs when the chosen index changed since the last load or the automatic code in entry 0
        // is still empty.
        if (appliedLanguage != languageIndex || languageCodes[0].equals(""))
        {
            String newLang = "";

            if (languageIndex == 0)
            {
                // In automatic mode the MIDlet's stored language is used when it equals one of
                // entries 1–3; i counts the codes tried without a match, so it reaches 3 only when
                // nothing matched or nothing was stored.
                newLang = midlet.getLanguage();
                int i = 0;

                if (newLang == null || newLang.equals(""))
                {
                    i = 3;
                }
                else
                {
                    for (int j = 1; j < languageCodes.length; j++)
                    {
                        if (newLang.equals(languageCodes[j]))
                        {
                            languageCodes[0] = newLang;
                            break;
                        }

                        i++;
                    }
                }

                // No saved language: fall back to the device locale
                if (i == 3)
                {
                    // Expects a locale such as "zh-CN" or "zh-TW". The part after the separator
                    // selects SC for CN and TC for any other region or none, and every other
                    // language, or no locale, gets EN.
                    newLang = System.getProperty("microedition.locale");

                    if (newLang != null && newLang.startsWith("zh"))
                    {
                        if (newLang.length() > 3 && newLang.substring(3).equalsIgnoreCase("cn"))
                        {
                            languageCodes[0] = "SC";
                        }
                        else
                        {
                            languageCodes[0] = "TC";
                        }
                    }
                    else
                    {
                        languageCodes[0] = "EN";
                    }
                }
            }
            else
            {
                languageCodes[0] = languageCodes[languageIndex];
            }

            // Dropping the localized images makes the next draw or loadMenuRes reload them with
            // the new code, since each loader only loads when its field is null.
            menu01Image = null;
            soundOnImage = null;
            soundOffImage = null;
            menu02Image = null;
            helpImages = null;
            aboutText = null;
            // Recording the applied index stops the next call from dropping the images again while
            // the language stays the same.
            appliedLanguage = languageIndex;
        }
    }

    /** Handle the exit command. */
    public final void commandAction(Command cmd, Displayable displayable)
    {
        // An exception from exit is printed and the canvas keeps running.
        if (cmd == exitCommand)
        {
            try
            {
                CrazyPenguin3DMIDlet.exit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /** Run the highlighted main menu entry. */
    private void selectMenuItem()
    {
        // Row order matches menuButtons and drawMainMenu: 0 start, 1 language, 2 sound, 3 high
        // scores (28), 4 help (26), 5 about (30), 6 exit.
        switch (menuSelection)
        {
            case 0:
                // Starting a game from the menu switches to the chase camera; the title backdrop
                // before this used the fixed overview camera.
                useFixedCamera = false;
                resetGame();
                // State 4 drops the title image and plays the world 1 story before the run in
                // state 5.
                state = 4;
                return;

            case 1:
                // Confirming the language row applies languageIndex, which left, right or a flag
                // touch has already changed.
                refreshLanguage();
                break;

            case 2:
                // true marks the call as coming from the main menu, so no SAVING notice is shown.
                toggleSound(true);
                break;

            case 3:
                state = 28;
                break;

            case 4:
                state = 26;
                break;

            case 5:
                state = 30;
                break;

            case 6:
                CrazyPenguin3DMIDlet.exit();
                break;
        }
    }

    /** Draw the player's health bar at the bottom. */
    private void drawHealthBar(Graphics g)
    {
        // Red bar 50 pixels wide with a yellow part of width 50 × health / maxHealth: 125 of 250
        // health draws 25 pixels.
        hudTop = hudY - 60;
        float ratio = (float)health / maxHealth;
        g.setColor(255, 0, 0);
        g.fillRect(hudX + 60, 10 + hudTop, 50, 10);
        g.setColor(255, 255, 0);
        g.fillRect(hudX + 60, 10 + hudTop, (int)(50.0f * ratio), 10);
    }

    /** Draw score, coin goal and stage numbers on the HUD. */
    private void drawHud(Graphics g)
    {
        // Splits the score into five digits, least significant first: 2000 gives {0, 0, 0, 2, 0}.
        int value = score;
        int[] digits = new int[5];

        for (int i = 0; i < 5; i++)
        {
            digits[i] = value % 10;
            value /= 10;
        }

        hudTop = hudY - 60;
        boolean lowScore = false;

        // Leading zeros are skipped: lowScore stays true until the first non-zero digit from the
        // top, and the units digit is always drawn, so 2000 shows four digits and 0 shows a single
        // 0.
        if (digits[4] == 0)
        {
            lowScore = true;
        }
        else
        {
            g.drawImage(numberImages[digits[4]], hudX + 170, 9 + hudTop, Graphics.TOP | Graphics.LEFT);
        }

        if (digits[3] != 0 || !lowScore)
        {
            g.drawImage(numberImages[digits[3]], hudX + 181, 9 + hudTop, Graphics.TOP | Graphics.LEFT);
            lowScore = false;
        }

        if (digits[2] != 0 || !lowScore)
        {
            g.drawImage(numberImages[digits[2]], hudX + 192, 9 + hudTop, Graphics.TOP | Graphics.LEFT);
            lowScore = false;
        }

        if (digits[1] != 0 || !lowScore)
        {
            g.drawImage(numberImages[digits[1]], hudX + 203, 9 + hudTop, Graphics.TOP | Graphics.LEFT);
            lowScore = false;
        }

        g.drawImage(numberImages[digits[0]], hudX + 214, 9 + hudTop, Graphics.TOP | Graphics.LEFT);
        // Coin progress as count, slash, goal; the goal is only drawn in the run and fight states
        // of each world.
        g.drawImage(numberImages[coinCount], hudX + 79, 40 + hudTop, Graphics.TOP | Graphics.LEFT);
        g.drawImage(numberImages[10], hudX + 90, 40 + hudTop, Graphics.TOP | Graphics.LEFT);

        switch (state)
        {
            case 5:
            case 8:
                g.drawImage(numberImages[stage1Goal[stage]], hudX + 101, 40 + hudTop, Graphics.TOP | Graphics.LEFT);
                break;

            case 11:
            case 14:
                g.drawImage(numberImages[stage2Goal[stage]], hudX + 101, 40 + hudTop, Graphics.TOP | Graphics.LEFT);
                break;

            case 17:
            case 20:
                g.drawImage(numberImages[stage3Goal[stage]], hudX + 101, 40 + hudTop, Graphics.TOP | Graphics.LEFT);
                break;
        }

        // Difficulty and world, both shown counting from 1, separated by the dash glyph.
        g.drawImage(numberImages[stage + 1], hudX + 180, 40 + hudTop, Graphics.TOP | Graphics.LEFT);
        g.drawImage(numberImages[11], hudX + 191, 40 + hudTop, Graphics.TOP | Graphics.LEFT);
        g.drawImage(numberImages[world + 1], hudX + 203, 40 + hudTop, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same leading-zero rule as drawHud, with the digits centred 80 pixels below mid-screen;
     * score.png is loaded again on every call and drawn above them, and a load failure leaves only
     * the digits.
     */
    private void drawFinalScore(Graphics g)
    {
        int value = score;
        int[] digits = new int[5];

        for (int i = 0; i < 5; i++)
        {
            digits[i] = value % 10;
            value /= 10;
        }

        int y = getHeight() / 2 + 80;
        boolean lowScore = false;

        if (digits[4] == 0)
        {
            lowScore = true;
        }
        else
        {
            g.drawImage(numberImages[digits[4]], getWidth() / 2 - 26, y, Graphics.TOP | Graphics.LEFT);
        }

        if (digits[3] != 0 || !lowScore)
        {
            g.drawImage(numberImages[digits[3]], getWidth() / 2 - 15, y, Graphics.TOP | Graphics.LEFT);
            lowScore = false;
        }

        if (digits[2] != 0 || !lowScore)
        {
            g.drawImage(numberImages[digits[2]], getWidth() / 2 - 4, y, Graphics.TOP | Graphics.LEFT);
            lowScore = false;
        }

        if (digits[1] != 0 || !lowScore)
        {
            g.drawImage(numberImages[digits[1]], getWidth() / 2 + 7, y, Graphics.TOP | Graphics.LEFT);
            lowScore = false;
        }

        g.drawImage(numberImages[digits[0]], getWidth() / 2 + 18, y, Graphics.TOP | Graphics.LEFT);

        try
        {
            scoreImage = Image.createImage("/com/res2D/score.png");
            g.drawImage(scoreImage, getWidth() / 2, getHeight() / 2 + 60, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception ex)
        {
        }
    }

    public final void handleOptionTouch(int x, int y)
    {
        // A point hits a box when x is past the left edge and within the width, and y lies within
        // the height, both ends included.
        for (int i = 0; i < optionButtons.length; i++)
        {
            if (x > optionButtons[i][0] && x <= optionButtons[i][0] + optionButtons[i][2] && (y >= optionButtons[i][1] && y <= optionButtons[i][1] + optionButtons[i][3]))
            {
                menuIndex = i;
                // Key 5 confirms the entry through the normal key path.
                keyPressed(key5);
                touchHit = true;
                break;
            }
            else
            {
                touchHit = false;
            }
        }
    }

    public final void handleTouchSelect(int x, int y)
    {
        int row;

        // Menu rows are tested first; on a hit the row is selected and key 5 is faked so the
        // keyboard path runs it.
        for (row = 0; row < menuButtons.length; row++)
        {
            if (x > menuButtons[row][0] && x <= menuButtons[row][0] + menuButtons[row][2] && (y >= menuButtons[row][1] && y <= menuButtons[row][1] + menuButtons[row][3]))
            {
                menuSelection = row;
                keyPressed(key5);
                touchHit = true;
                break;
            }
            else
            {
                touchHit = false;
            }
        }

        // Only when no menu row matched: a flag sets languageIndex, selects the language row and
        // confirms it, which runs refreshLanguage.
        if (!touchHit)
        {
            for (int i = 0; i < languageButtons.length; i++)
            {
                if (x > languageButtons[i][0] && x <= languageButtons[i][0] + languageButtons[i][2] && (y >= languageButtons[i][1] && y <= languageButtons[i][1] + languageButtons[i][3]))
                {
                    languageIndex = i;
                    menuSelection = 1;
                    keyPressed(key5);
                    touchHit = true;
                    break;
                }
                else
                {
                    touchHit = false;
                }
            }
        }
    }

    /** Randomly fill free lanes with boss 1 obstacles. */
    private void spawnStage1Obstacles()
    {
        // Walks ten slots with values −40 to 50 in steps of 10, which zPos supplies as the x
        // coordinate; each slot spawns with about even odds, since nextInt() is positive roughly
        // half the time.
        for (int lane = 0; lane < 10; lane++)
        {
            float zPos = -40.0f + lane * 10.0f;
            boolean spawn = random.nextInt() > 0;
            boolean occupied = false;

            for (int i = 0; i < 10; i++)
            {
                float[] pos = new float[3];
                stage1Obstacles[i].getTranslation(pos);

                // A slot counts as taken when an obstacle already sits at that x with z below 50,
                // which keeps obstacles in the same slot apart.
                if (pos[0] == zPos && pos[2] < 50.0f)
                {
                    occupied = true;
                    break;
                }
            }

            if (spawn && !occupied)
            {
                // The first idle mesh of the ten starts there at y −10, z 0; when all ten are busy
                // the slot gets nothing.
                for (int i = 0; i < 10; i++)
                {
                    if (!stage1Obstacles[i].isRenderingEnabled())
                    {
                        stage1Obstacles[i].setTranslation(zPos, -10.0f, 0.0f);
                        stage1Obstacles[i].setRenderingEnable(true);
                        break;
                    }
                }
            }
        }
    }

    /** Randomly fill free lanes with boss 2 obstacles. */
    private void spawnStage2Obstacles()
    {
        // Same slot walk and spacing rule as spawnStage1Obstacles, using the boss 2 meshes.
        for (int lane = 0; lane < 10; lane++)
        {
            float zPos = -40.0f + lane * 10.0f;
            boolean spawn = random.nextInt() > 0;
            boolean occupied = false;

            for (int i = 0; i < 10; i++)
            {
                float[] pos = new float[3];
                stage2Obstacles[i].getTranslation(pos);

                if (pos[0] == zPos && pos[2] < 50.0f)
                {
                    occupied = true;
                    break;
                }
            }

            if (spawn && !occupied)
            {
                for (int i = 0; i < 10; i++)
                {
                    if (!stage2Obstacles[i].isRenderingEnabled())
                    {
                        stage2Obstacles[i].setTranslation(zPos, -10.0f, 0.0f);
                        stage2Obstacles[i].setRenderingEnable(true);
                        break;
                    }
                }
            }
        }
    }

    /** Randomly fill free lanes with boss 3 obstacles. */
    private void spawnStage3Obstacles()
    {
        // Same slot walk and spacing rule as spawnStage1Obstacles, using the boss 3 meshes.
        for (int lane = 0; lane < 10; lane++)
        {
            float zPos = -40.0f + lane * 10.0f;
            boolean spawn = random.nextInt() > 0;
            boolean occupied = false;

            for (int i = 0; i < 10; i++)
            {
                float[] pos = new float[3];
                stage3Obstacles[i].getTranslation(pos);

                if (pos[0] == zPos && pos[2] < 50.0f)
                {
                    occupied = true;
                    break;
                }
            }

            if (spawn && !occupied)
            {
                for (int i = 0; i < 10; i++)
                {
                    if (!stage3Obstacles[i].isRenderingEnabled())
                    {
                        stage3Obstacles[i].setTranslation(zPos, -10.0f, 0.0f);
                        stage3Obstacles[i].setRenderingEnable(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops the references to boss 1 meshes and the shared boss art so they can be collected;
     * loadBoss reloads anything it finds null. Nulling wantedImage also resets the poster to y
     * −100 for the next world.
     */
    private void releaseBoss1Res()
    {
        if (platform != null)
        {
            platform = null;
        }

        for (int i = 0; i < 10; i++)
        {
            if (stage1Obstacles[i] != null)
            {
                stage1Obstacles[i] = null;
            }
        }

        if (stage1Root != null)
        {
            stage1Root = null;
        }

        if (clearImage != null)
        {
            clearImage = null;
        }

        if (bossBackgroundImage != null)
        {
            bossBackgroundImage = null;
        }

        if (bossHitImages != null)
        {
            bossHitImages = null;
        }

        if (bossBackground != null)
        {
            bossBackground = null;
        }

        if (wantedImage != null)
        {
            wantedImage = null;
            wantedY = -100;
        }

        if (cloneImage != null)
        {
            cloneImage = null;
        }
    }

    /**
     * Boss 2 counterpart of releaseBoss1Res, dropping the same shared art.
     */
    private void releaseBoss2Res()
    {
        if (leftWing != null)
        {
            leftWing = null;
        }

        for (int i = 0; i < 10; i++)
        {
            if (stage2Obstacles[i] != null)
            {
                stage2Obstacles[i] = null;
            }
        }

        if (stage2Root != null)
        {
            stage2Root = null;
        }

        if (clearImage != null)
        {
            clearImage = null;
        }

        if (bossBackgroundImage != null)
        {
            bossBackgroundImage = null;
        }

        if (bossHitImages != null)
        {
            bossHitImages = null;
        }

        if (bossBackground != null)
        {
            bossBackground = null;
        }

        if (wantedImage != null)
        {
            wantedImage = null;
            wantedY = -100;
        }

        if (cloneImage != null)
        {
            cloneImage = null;
        }
    }

    /**
     * Boss 3 counterpart of releaseBoss1Res, dropping the same shared art.
     */
    private void releaseBoss3Res()
    {
        if (rightWing != null)
        {
            rightWing = null;
        }

        for (int i = 0; i < 10; i++)
        {
            if (stage3Obstacles[i] != null)
            {
                stage3Obstacles[i] = null;
            }
        }

        if (stage3Root != null)
        {
            stage3Root = null;
        }

        if (clearImage != null)
        {
            clearImage = null;
        }

        if (bossBackgroundImage != null)
        {
            bossBackgroundImage = null;
        }

        if (bossHitImages != null)
        {
            bossHitImages = null;
        }

        if (bossBackground != null)
        {
            bossBackground = null;
        }

        if (wantedImage != null)
        {
            wantedImage = null;
            wantedY = -100;
        }

        if (cloneImage != null)
        {
            cloneImage = null;
        }
    }

    /**
     * With coins[0] null the next loadCoins loads coins.M3G again and builds new meshes.
     */
    private void releaseCoins()
    {
        for (int i = 0; i < coins.length; i++)
        {
            coins[i] = null;
        }
    }

    /**
     * Called from state 1 before the title scene loads; the light objects made in initGraphics are
     * dropped together with the white clear background.
     */
    private void releaseLights()
    {
        graphics3D.resetLights();

        clearBackground = null;
        ambientLight = null;
        keyLight = null;
    }

    private void releaseTitle()
    {
        titleImage = null;
    }

    /**
     * Frees the blocks, ground and stage 1 world, then requests garbage collection before the boss
     * world is loaded; the freed byte count is only measured for logging when showMemory is on.
     */
    private void releaseStage1Res()
    {
        long startMem = Runtime.getRuntime().freeMemory();

        for (int i = 0; i < obstacles.length; i++)
        {
            obstacles[i].mesh = null;
            obstacles[i] = null;
        }

        stage1Background = null;
        groundTiles[0] = null;
        groundTiles[1] = null;
        groundTiles[2] = null;
        stage1World = null;

        // Collection is requested here so the freed stage memory is available before the next
        // Loader.load.
        System.gc();

        if (showMemory)
        {
            long diff = Runtime.getRuntime().freeMemory() - startMem;
            System.out.println("Freed " + diff + " bytes ...");
            logMemory(false, null);
        }
    }

    /**
     * Frees the twelve items and the stage 2 ground and background before boss 2 loads, with the
     * same optional logging.
     */
    private void releaseStage2Res()
    {
        long freeMem = Runtime.getRuntime().freeMemory();

        for (int i = 0; i < items.length; i++)
        {
            items[i] = null;
        }

        stage2Background = null;
        groundTiles[0] = null;
        groundTiles[1] = null;
        groundTiles[2] = null;

        System.gc();

        if (showMemory)
        {
            long diff = Runtime.getRuntime().freeMemory() - freeMem;
            System.out.println("Freed " + diff + " bytes ...");
            logMemory(false, null);
        }
    }

    /**
     * Frees the four hazards and the stage 3 ground and background before boss 3 loads, with the
     * same optional logging.
     */
    private void releaseStage3Res()
    {
        long freeMem = Runtime.getRuntime().freeMemory();

        leftLane = null;
        rightLane = null;
        centerLane = null;
        extraLane = null;

        stage3Background = null;
        groundTiles[0] = null;
        groundTiles[1] = null;
        groundTiles[2] = null;

        System.gc();

        if (showMemory)
        {
            long diff = Runtime.getRuntime().freeMemory() - freeMem;
            System.out.println("Freed " + diff + " bytes ...");
            logMemory(false, null);
        }
    }

    /** Release the resources of the stage that was interrupted. */
    private void releasePreviousStageRes()
    {
        // Maps the saved state to its phase: run and clear pause (5–6, 11–12, 17–18) free the
        // stage, intro to defeat (7–9, 13–15, 19–21) free the boss. Any other state frees only the
        // coins.
        switch (savedState)
        {
            case 5:
            case 6:
                releaseStage1Res();
                break;

            case 7:
            case 8:
            case 9:
                releaseBoss1Res();
                break;

            case 11:
            case 12:
                releaseStage2Res();
                break;

            case 13:
            case 14:
            case 15:
                releaseBoss2Res();
                break;

            case 17:
            case 18:
                releaseStage3Res();
                break;

            case 19:
            case 20:
            case 21:
                releaseBoss3Res();
                break;
        }

        // Coins are freed in every case, so the next loadCoins rebuilds them.
        releaseCoins();
    }

    /**
     * Called at each world change: the coin count restarts at 0 unless keepCoins asks to carry it
     * over once.
     */
    private void clearOldCoinData()
    {
        if (keepCoins)
        {
            keepCoins = false;
        }
        else
        {
            coinCount = 0;
        }
    }

    /**
     * fromMainMenu is false when called from the pause menu, which then shows the SAVING notice.
     */
    private void toggleSound(boolean fromMainMenu)
    {
        soundPlayer.enabled = !soundPlayer.enabled;

        // Turning sound on calls resumeDefault and turning it off calls stop, right away in both
        // cases.
        if (soundPlayer.enabled)
        {
            soundPlayer.resumeDefault();
        }
        else
        {
            soundPlayer.stop();
        }

        // From the in-game menu the SAVING notice (state 29) shows before the menu returns.
        if (!fromMainMenu)
        {
            savingTime = System.currentTimeMillis();
            state = 29;
        }
    }

    /**
     * The system calls this when the canvas leaves the screen; pausing through setTransitioning
     * also opens the pause menu if a run or fight was in progress.
     */
    protected final void hideNotify()
    {
        setTransitioning(true);
    }

    /** Shake boss 1 sideways after it got hit. */
    public final void initPlatformSway()
    {
        float[] pos = new float[3];
        platform.getTranslation(pos);

        // A shake takes three calls. The first sets x to -3. The second sets x to +3 if it comes
        // within 200 ms, and the third returns the boss to the origin and sets platformSwayDone. A
        // late second call skips the +3 step. The translation is set absolutely, so the boss snaps
        // to (x, 0, 0) whatever its previous position.
        switch (platformSwayState)
        {
            case platformSwayStart:
                platform.setTranslation(-3.0f, 0.0f, 0.0f);
                platformSwayTime = System.currentTimeMillis();
                platformSwayState = platformSwayMoving;
                break;

            case platformSwayMoving:

                if (System.currentTimeMillis() - platformSwayTime < 200L && platformSwayTicks == 0)
                {
                    platform.setTranslation(3.0f, 0.0f, 0.0f);
                    platformSwayTicks++;
                }
                else
                {
                    platformSwayTicks = 0;
                    platform.setTranslation(0.0f, 0.0f, 0.0f);
                    platformSwayState = platformSwayDone;
                }

                break;
        }
    }

    /** Shake boss 2 sideways after it got hit. */
    public final void initLeftWingSway()
    {
        float[] pos = new float[3];
        leftWing.getTranslation(pos);

        // Same three-call shake as initPlatformSway, applied to the boss 2 mesh.
        switch (leftSwayState)
        {
            case leftSwayStart:
                leftWing.setTranslation(-3.0f, 0.0f, 0.0f);
                leftSwayTime = System.currentTimeMillis();
                leftSwayState = leftSwayMoving;
                break;

            case leftSwayMoving:

                if (System.currentTimeMillis() - leftSwayTime < 200L && leftSwayTicks == 0)
                {
                    leftWing.setTranslation(3.0f, 0.0f, 0.0f);
                    leftSwayTicks++;
                }
                else
                {
                    leftSwayTicks = 0;
                    leftWing.setTranslation(0.0f, 0.0f, 0.0f);
                    leftSwayState = leftSwayDone;
                }

                break;
        }
    }

    /** Shake boss 3 sideways after it got hit. */
    public final void initRightWingSway()
    {
        float[] pos = new float[3];
        rightWing.getTranslation(pos);

        // Same three-call shake as initPlatformSway, applied to the boss 3 mesh.
        switch (rightSwayState)
        {
            case rightSwayStart:
                rightWing.setTranslation(-3.0f, 0.0f, 0.0f);
                rightSwayTime = System.currentTimeMillis();
                rightSwayState = rightSwayMoving;
                break;

            case rightSwayMoving:

                if (System.currentTimeMillis() - rightSwayTime < 200L && rightSwayTicks == 0)
                {
                    rightWing.setTranslation(3.0f, 0.0f, 0.0f);
                    rightSwayTicks++;
                }
                else
                {
                    rightSwayTicks = 0;
                    rightWing.setTranslation(0.0f, 0.0f, 0.0f);
                    rightSwayState = rightSwayDone;
                }

                break;
        }
    }

    /** Insert the current score into the high score table if it qualifies. */
    private boolean insertScore()
    {
        // Finds the first rank the score beats, shifts the lower entries down one place dropping
        // the last, and records the rank for the cursor. {5000, 3000, 1000, 0, 0} with 2500
        // becomes {5000, 3000, 2500, 1000, 0}; a score equal to an entry lands below it.
        for (int i = 0; i < 5; i++)
        {
            if (score > highScores[i])
            {
                for (int j = 4; j > i; j--)
                {
                    highScores[j] = highScores[j - 1];
                }

                highScores[i] = score;
                highScoreIndex = i;
                return true;
            }
        }

        return false;
    }

    /** Initialise Graphics3D state, cameras and lights. */
    private void initGraphics()
    {
        // Both cameras take their aspect ratio from the canvas size at this point and keep it.
        startTime = System.currentTimeMillis();
        graphics3D = Graphics3D.getInstance();
        clearBackground.setColor(0xFFFFFF);
        perspectiveCamera = new Camera();
        perspectiveCamera.setPerspective(60.0f, (float)getWidth() / getHeight(), 1.0f, 1000.0f);
        overviewCamera.setPerspective(90.0f, (float)getWidth() / getHeight(), 1.0f, 1000.0f);
        Transform camXform = new Transform();
        // The perspective camera is first placed 120 units back along z; paint replaces the camera
        // every frame, so this only holds until then.
        camXform.postTranslate(0.0f, 0.0f, 120.0f);
        graphics3D.setCamera(perspectiveCamera, camXform);
        ambientLight = new Light();
        ambientLight.setMode(Light.AMBIENT);
        keyLight = new Light();
        keyLight.setMode(Light.OMNI);
        fillLight = new Light();
        fillLight.setMode(Light.OMNI);
    }

    /**
     * Makes every coin slot wait its full delay from now, so moving coins into a new world does
     * not spawn them all at once.
     */
    private void resetCoinTimers()
    {
        long t = System.currentTimeMillis();

        for (int i = 0; i < 4; i++)
        {
            coinSpawnTimes[i] = t;
        }
    }

    /**
     * Same starting values as the constructor; called when a game starts from the menu and when
     * the pause menu quits.
     */
    private void resetGame()
    {
        stage = 0;
        health = 250;
        score = 2000;
        coinCount = 0;
        world = 0;
    }

    public final boolean isTransitioning()
    {
        return transitioning;
    }

    /** Key press handler for menus and gameplay. */
    protected final void keyPressed(int code)
    {
        // Input is dropped while the canvas is hidden.
        if (transitioning)
        {
            return;
        }

        // Any key on the title screen opens the main menu.
        if (state == 2)
        {
            state = 3;
        }
        else if (state == 3)
        {
            // Menu keys are ignored until the menu has finished sliding into place.
            if (menuY != menuTargetY)
            {
                return;
            }

            // Keys without a game action fall through to the number pad.
            switch (getGameAction(code))
            {
                case keyUp:
                    // Up wraps from the first row to the last.
                    if (menuSelection == 0)
                    {
                        menuSelection = 6;
                    }
                    else
                    {
                        menuSelection--;
                    }

                    break;

                case keyLeft:
                    changeLanguage(false);
                    break;

                case keyRight:
                    changeLanguage(true);
                    break;

                case keyDown:
                    if (menuSelection == 6)
                    {
                        menuSelection = 0;
                    }
                    else
                    {
                        menuSelection++;
                    }

                    break;

                case keyFire:
                    selectMenuItem();
                    break;

                default:
                    switch (code)
                    {
                        case key2:
                            if (menuSelection == 0)
                            {
                                menuSelection = 6;
                            }
                            else
                            {
                                menuSelection--;
                            }

                            break;

                        case key4:
                            changeLanguage(false);
                            break;

                        case key5:
                            selectMenuItem();
                            break;

                        case key6:
                            changeLanguage(true);
                            break;

                        case key8:
                            if (menuSelection == 6)
                            {
                                menuSelection = 0;
                            }
                            else
                            {
                                menuSelection++;
                            }

                            break;
                    }

                    break;
            }
        }
        else if (state != 5 && state != 6 && state != 7 && state != 8 && state != 11 && state != 12 && state != 13 && state != 14 && state != 17
                && state != 18 && state != 19 && state != 20)
        {
            // Reached for every state that is not play, title or menu: pause menu (25), help (26),
            // score and about screens (28, 30); other states ignore keys here.
            if (state == 25)
            {
                switch (getGameAction(code))
                {
                    case keyUp:
                        if (menuIndex == 0)
                        {
                            menuIndex = 2;
                        }
                        else
                        {
                            menuIndex--;
                        }

                        break;

                    case keyDown:
                        if (menuIndex == 2)
                        {
                            menuIndex = 0;
                        }
                        else
                        {
                            menuIndex++;
                        }

                        break;

                    case keyFire:
                        // Fire and key 5 run the same three entries: resume, sound, quit to title.
                        switch (menuIndex)
                        {
                            case 0:
                                state = savedState;
                                menuOpen = false;
                                menuIndex = 0;
                                break;

                            case 1:
                                toggleSound(false);
                                break;

                            case 2:
                                // Quit frees the interrupted world chosen by savedState and resets
                                // the game; state 1 reloads the title scene on the next paint.
                                state = 1;
                                stopPlayerMovement();
                                releasePreviousStageRes();
                                menuOpen = false;
                                resetGame();
                                menuIndex = 0;
                                break;
                        }

                        break;

                    // Game A leaves the menu the same way as resume.
                    case keyGameA:
                        state = savedState;
                        menuOpen = false;
                        menuIndex = 0;
                        break;

                    default:
                        // Digit keys mirror the arrows and fire; key 5 repeats the fire branch.
                        switch (code)
                        {
                            case key2:
                                if (menuIndex == 0)
                                {
                                    menuIndex = 2;
                                }
                                else
                                {
                                    menuIndex--;
                                }

                                break;

                            case key5:
                                switch (menuIndex)
                                {
                                    case 0:
                                        state = savedState;
                                        menuOpen = false;
                                        menuIndex = 0;
                                        break;

                                    case 1:
                                        toggleSound(false);
                                        break;

                                    case 2:
                                        state = 1;
                                        stopPlayerMovement();
                                        releasePreviousStageRes();
                                        menuOpen = false;
                                        resetGame();
                                        menuIndex = 0;
                                        break;
                                }

                                break;

                            case key8:
                                if (menuIndex == 2)
                                {
                                    menuIndex = 0;
                                }
                                else
                                {
                                    menuIndex++;
                                }

                                break;
                        }

                        break;
                }

                // Forces a repaint and waits for it, so the moved cursor is on screen before the
                // handler returns.
                repaint();
                serviceRepaints();
            }
            else if (state == 26)
            {
                // Up and down turn pages within 0 and helpImages.length − 1; fire or key 5 returns
                // to the menu and drops the help images.
                switch (getGameAction(code))
                {
                    case keyUp:
                        helpPage--;

                        if (helpPage < 0)
                        {
                            helpPage = 0;
                        }

                        break;

                    case keyDown:
                        helpPage++;

                        // Moving past the last page steps back, so the index stays in range.
                        if (helpPage + 1 > helpImages.length)
                        {
                            helpPage--;
                        }

                        break;

                    case keyFire:
                        // Leaving help resets the page so it opens at page 0 next time, and
                        // dropping the images lets loadHelp reload them in the current language.
                        helpPage = 0;
                        state = 3;
                        helpBackground = null;
                        helpImages = null;
                        break;

                    default:
                        switch (code)
                        {
                            case key2:
                                helpScroll -= 7;

                                if (helpScroll < 0)
                                {
                                    helpScroll = 0;
                                }

                                break;

                            case key5:
                                helpScroll = 0;
                                state = 3;
                                helpBackground = null;
                                helpImages = null;
                                break;

                            case key8:
                                helpPage++;

                                if (helpPage + 1 > helpImages.length)
                                {
                                    helpPage--;
                                }

                                break;
                        }

                        break;
                }
            }
            else if (state == 28 || state == 30)
            {
                // Any direction, fire or digit key leaves the score and about screens for the
                // menu, drops their images and clears the score cursor.
                switch (getGameAction(code))
                {
                    case keyUp:
                    case keyLeft:
                    case keyRight:
                    case keyDown:
                    case keyFire:
                        state = 3;
                        aboutBackground = null;
                        aboutText = null;
                        scoreUi = null;
                        highScoreIndex = -1;
                        break;
                }

                // Both switches run, since one key can be a game action and also a digit code.
                switch (code)
                {
                    case key2:
                    case key4:
                    case key5:
                    case key6:
                    case key8:
                        state = 3;
                        aboutBackground = null;
                        aboutText = null;
                        scoreUi = null;
                        highScoreIndex = -1;
                        break;
                }
            }
        }
        else
        {
            // During play the direction keys set movement flags that keyReleased clears, fire or 5
            // sets jumping, and Game A or star opens the pause menu keeping the state to resume.
            switch (getGameAction(code))
            {
                case keyUp:
                    player.raising = true;
                    break;

                case keyLeft:
                    player.movingLeft = true;
                    break;

                case keyRight:
                    player.movingRight = true;
                    break;

                case keyDown:
                    player.lowering = true;
                    break;

                case keyFire:
                    player.jumping = true;
                    break;

                // savedState must be stored before the state changes, since resume and
                // releasePreviousStageRes both read it.
                case keyGameA:
                    menuOpen = true;
                    savedState = state;
                    state = 25;
                    break;

                default:
                    switch (code)
                    {
                        case keyStar:
                            menuOpen = true;
                            savedState = state;
                            state = 25;
                            break;

                        case key2:
                            player.raising = true;
                            break;

                        case key4:
                            player.movingLeft = true;
                            break;

                        case key5:
                            player.jumping = true;
                            break;

                        case key6:
                            player.movingRight = true;
                            break;

                        case key8:
                            player.lowering = true;
                            break;
                    }

                    break;
            }
        }
    }

    /** Key release handler to stop continuous motion. */
    protected final void keyReleased(int code)
    {
        // Before the first stage load there is no player whose keys could be held.
        if (player == null)
        {
            return;
        }

        // setTransitioning calls this with −1 right after pausing; clearing every flag here means
        // no direction stays held while the canvas is hidden.
        if (transitioning)
        {
            player.raising = false;
            player.lowering = false;
            player.movingLeft = false;
            player.movingRight = false;
            return;
        }

        // Game actions are checked first, then raw digit codes, so a key mapped both ways still
        // releases its flag.
        switch (getGameAction(code))
        {
            case keyUp:
                player.raising = false;
                break;

            case keyLeft:
                player.movingLeft = false;
                break;

            case keyRight:
                player.movingRight = false;
                break;

            case keyDown:
                player.lowering = false;
                break;
        }

        // Key 5 has no release case, so the jumping flag set by key 5 or fire is not cleared here.
        switch (code)
        {
            case key2:
                player.raising = false;
                break;

            case key4:
                player.movingLeft = false;
                break;

            case key6:
                player.movingRight = false;
                break;

            case key8:
                player.lowering = false;
                break;
        }
    }

    /**
     * Repeats are ignored; held movement comes from the flags set in keyPressed.
     */
    protected final void keyRepeated(int code) { }

    /** Load boss 1 art and position boss elements. */
    private void loadBoss1()
    {
        try
        {
            // Loads boss 1's world; the clear banner, hit images and background are shared by all
            // bosses and only built when null.
            stage1BossWorld = (World)Loader.load("/com/res3D/stage1Boss.M3G")[0];

            // These checks let a boss reuse art still held from a previous boss, although the
            // release methods normally null it.
            if (clearImage == null)
            {
                clearImage = Image.createImage("/com/res2D/clear.png");
            }

            if (bossBackgroundImage == null)
            {
                bossBackgroundImage = Image.createImage("/com/res2D/boss_background.png");
            }

            if (bossHitImages == null)
            {
                bossHitImages = new Image[2];
                bossHitImages[0] = Image.createImage("/com/res2D/bossGotHit_01.png");
                bossHitImages[1] = Image.createImage("/com/res2D/bossGotHit_02.png");
            }

            // The background image is wrapped in an Image2D in RGB format and repeated on both
            // axes so its crop can keep growing as it scrolls.
            if (bossBackground == null)
            {
                bossBackground = new Background();
                bossBackground.setImage(new Image2D(Image2D.RGB, bossBackgroundImage));
                bossBackground.setImageMode(Background.REPEAT, Background.REPEAT);
            }
        }
        catch (OutOfMemoryError ex)
        {
            // An OutOfMemoryError only sets the flag that paint reads when showMemory is on.
            outOfMemory = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Node ids 3, 11 and 22 pick the group, the boss mesh and the obstacle template in the
        // boss file.
        stage1Root = (Group)stage1BossWorld.find(3);
        platform = (Mesh)stage1BossWorld.find(11);
        // The boss starts 100 units up; state 7 lowers it 5 per frame through dropPlatform, so it
        // lands after 20 frames.
        platform.setTranslation(0.0f, 100.0f, 0.0f);
        platform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        platform.preRotate(180.0f, 0.0f, 1.0f, 0.0f);
        Mesh obstacleMesh = (Mesh)stage1BossWorld.find(22);
        obstacleMesh.setRenderingEnable(false);

        for (int i = 0; i < 10; i++)
        {
            // The ten copies share the template's vertex, index and appearance data, so each can
            // be moved and hidden on its own while the template stays hidden.
            stage1Obstacles[i] = new Mesh(obstacleMesh.getVertexBuffer(), obstacleMesh.getIndexBuffer(0), obstacleMesh.getAppearance(0));
        }

        // Adds the copies in pairs i and i + 5; all ten end up in the boss group and hidden.
        for (int i = 0; i < 5; i++)
        {
            stage1Root.addChild(stage1Obstacles[i]);
            stage1Root.addChild(stage1Obstacles[i + 5]);
            stage1Obstacles[i].setRenderingEnable(false);
            stage1Obstacles[i + 5].setRenderingEnable(false);
        }

        // Boss health starts full at the target for this difficulty, 40 at stage 1.
        stage1Progress[stage] = stage1Target[stage];
    }

    /** Load boss 2 art and position boss elements. */
    private void loadBoss2()
    {
        try
        {
            stage2BossWorld = (World)Loader.load("/com/res3D/stage2Boss.M3G")[0];

            if (clearImage == null)
            {
                clearImage = Image.createImage("/com/res2D/clear.png");
            }

            if (bossBackgroundImage == null)
            {
                bossBackgroundImage = Image.createImage("/com/res2D/boss_background.png");
            }

            if (bossHitImages == null)
            {
                bossHitImages = new Image[2];
                bossHitImages[0] = Image.createImage("/com/res2D/bossGotHit_01.png");
                bossHitImages[1] = Image.createImage("/com/res2D/bossGotHit_02.png");
            }

            if (bossBackground == null)
            {
                bossBackground = new Background();
                bossBackground.setImage(new Image2D(Image2D.RGB, bossBackgroundImage));
                bossBackground.setImageMode(Background.REPEAT, Background.REPEAT);
            }
        }
        catch (OutOfMemoryError ex)
        {
            outOfMemory = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        stage2Root = (Group)stage2BossWorld.find(3);
        leftWing = (Mesh)stage2BossWorld.find(11);
        leftWing.setTranslation(0.0f, 100.0f, 0.0f);
        leftWing.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        leftWing.preRotate(180.0f, 0.0f, 1.0f, 0.0f);
        Mesh obstacleMesh = (Mesh)stage2BossWorld.find(22);
        obstacleMesh.setRenderingEnable(false);

        for (int i = 0; i < 10; i++)
        {
            stage2Obstacles[i] = new Mesh(obstacleMesh.getVertexBuffer(), obstacleMesh.getIndexBuffer(0), obstacleMesh.getAppearance(0));
            // Boss 2 obstacles get an extra 90-degree turn about x at creation, which boss 1's do
            // not.
            stage2Obstacles[i].postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        }

        for (int i = 0; i < 10; i++)
        {
            stage2Root.addChild(stage2Obstacles[i]);
            stage2Obstacles[i].setRenderingEnable(false);
        }

        stage2Progress[stage] = stage2Target[stage];
    }

    /** Load boss 3 art and position boss elements. */
    private void loadBoss3()
    {
        try
        {
            stage3BossWorld = (World)Loader.load("/com/res3D/stage3Boss.M3G")[0];

            if (clearImage == null)
            {
                clearImage = Image.createImage("/com/res2D/clear.png");
            }

            if (bossBackgroundImage == null)
            {
                bossBackgroundImage = Image.createImage("/com/res2D/boss_background.png");
            }

            if (bossHitImages == null)
            {
                bossHitImages = new Image[2];
                bossHitImages[0] = Image.createImage("/com/res2D/bossGotHit_01.png");
                bossHitImages[1] = Image.createImage("/com/res2D/bossGotHit_02.png");
            }

            if (bossBackground == null)
            {
                bossBackground = new Background();
                bossBackground.setImage(new Image2D(Image2D.RGB, bossBackgroundImage));
                bossBackground.setImageMode(Background.REPEAT, Background.REPEAT);
            }
        }
        catch (OutOfMemoryError ex)
        {
            outOfMemory = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        stage3Root = (Group)stage3BossWorld.find(3);
        rightWing = (Mesh)stage3BossWorld.find(11);
        rightWing.setTranslation(0.0f, 100.0f, 0.0f);
        rightWing.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        rightWing.preRotate(180.0f, 0.0f, 1.0f, 0.0f);
        Mesh obstacleMesh = (Mesh)stage3BossWorld.find(22);
        obstacleMesh.setRenderingEnable(false);

        for (int i = 0; i < 10; i++)
        {
            stage3Obstacles[i] = new Mesh(obstacleMesh.getVertexBuffer(), obstacleMesh.getIndexBuffer(0), obstacleMesh.getAppearance(0));
            stage3Obstacles[i].postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        }

        for (int i = 0; i < 10; i++)
        {
            stage3Root.addChild(stage3Obstacles[i]);
            stage3Obstacles[i].setRenderingEnable(false);
        }

        stage3Progress[stage] = stage3Target[stage];
        // Clearing won here means a new last-boss fight starts from an open result; only the state
        // 21 overlay sets it again.
        won = false;
    }

    /** Create the coin meshes once and move them into the given group. */
    private void loadCoins(Group group)
    {
        // Coins are built once from coins.M3G nodes 400 to 403 and reused across worlds; after
        // releaseCoins they are built again.
        if (coins[0] == null)
        {
            World world = null;

            try
            {
                world = (World)Loader.load("/com/res3D/coins.M3G")[0];
            }
            catch (OutOfMemoryError ex)
            {
                outOfMemory = true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            for (int i = 0; i < 4; i++)
            {
                // Each slot copies its own source mesh, so slot i always has the look of node 400
                // + i.
                Mesh coinMesh = (Mesh)world.find(400 + i);
                coins[i] = new Mesh(coinMesh.getVertexBuffer(), coinMesh.getIndexBuffer(0), coinMesh.getAppearance(0));
                coins[i].setRenderingEnable(false);
                coinCollected[i] = false;
                coins[i].setTranslation(-10.0f, 20.0f, -100.0f);
                coins[i].postRotate(90.0f, 1.0f, 0.0f, 0.0f);
            }
        }

        // In M3G a node can have only one parent group, so each coin leaves the previous group
        // before joining the new one.
        for (int i = 0; i < 4; i++)
        {
            if (attachedGroup != null)
            {
                attachedGroup.removeChild(coins[i]);
            }

            group.addChild(coins[i]);
        }

        // Coin delays restart from now in the new world.
        resetCoinTimers();

        if (attachedGroup != null)
        {
            attachedGroup = null;
        }

        // Remembering the group lets the next call detach the coins from it.
        attachedGroup = group;
    }

    private void loadHelp()
    {
        // Builds the three pages only when helpImages is null, which refreshLanguage and leaving
        // help both cause.
        if (helpImages == null)
        {
            try
            {
                if (helpBackground == null)
                {
                    helpBackground = Image.createImage("/com/res2D/helpBG.png");
                }

                helpImages = new Image[3];

                for (int i = 0; i < helpImages.length; i++)
                {
                    // Page names combine the page number with the current language code.
                    helpImages[i] = Image.createImage("/com/res2D/help_" + i + "_" + languageCodes[languageIndex] + ".png");
                }

                return;
            }
            catch (Exception ex)
            {
            }
        }
    }

    /** Decode and cache the score UI banner. */
    private void loadScoreBoard()
    {
        // The banner stays cached until the score screen is left.
        if (scoreUi == null)
        {
            try
            {
                scoreUi = Image.createImage("/com/res2D/score_ui.png");
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Loads the localized menu art and the four language flags and cursor, then the localized
     * sound labels and cursor, each group only when its first field is null; refreshLanguage nulls
     * the localized ones so they reload.
     */
    private void loadMenuRes() throws IOException
    {
        if (menu01Image == null)
        {
            menu01Image = Image.createImage("/com/res2D/menu_01_" + languageCodes[languageIndex] + ".png");
            languageImages = new Image[4];

            for (int i = 0; i < languageImages.length; i++)
            {
                languageImages[i] = Image.createImage("/com/res2D/lan_" + i + ".png");
            }

            languageCursor = Image.createImage("/com/res2D/lan_cursor.png");
        }

        // drawOptionsMenu loads the same three images when they are missing, so either screen can
        // be first.
        if (soundOffImage == null)
        {
            soundOffImage = Image.createImage("/com/res2D/sound_off_" + languageCodes[languageIndex] + ".png");
            soundOnImage = Image.createImage("/com/res2D/sound_on_" + languageCodes[languageIndex] + ".png");
            menuCursor = Image.createImage("/com/res2D/menu_cursor.png");
        }
    }

    /** Create the player once and attach it to the given group. */
    private void loadPlayerRes(Group group)
    {
        if (penguin == null)
        {
            World world = null;

            try
            {
                world = (World)Loader.load("/com/res3D/penguin.M3G")[0];
            }
            catch (OutOfMemoryError ex)
            {
                outOfMemory = true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Mesh 12 becomes the penguin, and a copy of mesh 22 is handed to Player with it.
            Mesh playerMesh = (Mesh)world.find(12);
            penguin = new Mesh(playerMesh.getVertexBuffer(), playerMesh.getIndexBuffer(0), playerMesh.getAppearance(0));
            Mesh dropSource = (Mesh)world.find(22);
            Mesh dropMesh = new Mesh(dropSource.getVertexBuffer(), dropSource.getIndexBuffer(0), dropSource.getAppearance(0));
            player = new Player(penguin, this, dropMesh);
        }

        // Runs on every call, also when the player already exists, so the player is handed the
        // group of the world being loaded.
        player.attachTo(group);
    }

    /** Decode stage 1 meshes and UI art. */
    private void loadStage1Res(boolean keepTitle)
    {
        try
        {
            // The same method serves the title backdrop and the start of each difficulty loop.
            stage1World = (World)Loader.load("/com/res3D/stage1.M3G")[0];
        }
        catch (OutOfMemoryError ex)
        {
            outOfMemory = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Node ids in the stage file: 10 background, 3 scene group, 13–15 ground tiles.
        stage1Background = (Background)stage1World.find(10);
        stage1Group = (Group)stage1World.find(3);
        groundIndex = 0;
        groundTiles[0] = (Mesh)stage1World.find(13);
        groundTiles[1] = (Mesh)stage1World.find(14);
        groundTiles[2] = (Mesh)stage1World.find(15);
        // Tile 0 starts at z −630 and tiles 1 and 2 at −2190 (groundOffset); tile 2 starts hidden
        // as the spare for scrollGround.
        groundTiles[0].setTranslation(groundStart[0], groundStart[1], groundStart[2]);
        groundTiles[0].postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        groundOffset = groundStart[2] - 1560.0f;
        groundTiles[1].setTranslation(groundStart[0], groundStart[1], groundOffset);
        groundTiles[1].postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        groundTiles[2].setTranslation(groundStart[0], groundStart[1], groundOffset);
        groundTiles[2].postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        groundTiles[2].setRenderingEnable(false);

        // Blocks wrap meshes 300 to 304, one Obstacle per index.
        for (int i = 0; i < 5; i++)
        {
            obstacles[i] = new Obstacle(i, (Mesh)stage1World.find(i + 300));
        }

        try
        {
            menuImage = Image.createImage("/com/res2D/menu.png");

            // keepTitle is true for title loads and false when the difficulty loop reloads stage
            // 1, so the title image is not loaded again mid-game.
            if (keepTitle)
            {
                titleImage = Image.createImage("/com/res2D/Title.png");
            }

            loadMenuRes();
        }
        catch (Exception ex)
        {
        }

        loadUiImages();
    }

    /** Load stage 2 geometry and build the jumping items. */
    private void loadStage2Res()
    {
        World world = null;

        try
        {
            world = (World)Loader.load("/com/res3D/stage2.M3G")[0];
        }
        catch (OutOfMemoryError ex)
        {
            outOfMemory = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        stage2Background = (Background)world.find(10);
        stage2Group = (Group)world.find(3);
        groundIndex = 0;
        groundTiles[0] = (Mesh)world.find(13);
        groundTiles[1] = (Mesh)world.find(14);
        groundTiles[2] = (Mesh)world.find(15);
        groundTiles[0].setTranslation(groundStart[0], groundStart[1], groundStart[2]);
        groundTiles[0].postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        groundOffset = groundStart[2] - 1560.0f;
        groundTiles[1].setTranslation(groundStart[0], groundStart[1], groundOffset);
        groundTiles[1].postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        groundTiles[2].setTranslation(groundStart[0], groundStart[1], groundOffset);
        groundTiles[2].postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        groundTiles[2].setRenderingEnable(false);
        // Nodes 20 and 21 are templates taken out of the scene; copies replace them.
        Mesh wingA = (Mesh)stage2Group.find(20);
        stage2Group.removeChild(wingA);
        Mesh wingB = (Mesh)stage2Group.find(21);
        stage2Group.removeChild(wingB);

        // Every third item (i % 3 == 2, the last row) copies node 20 and the rest copy node 21;
        // all start hidden and unflipped.
        for (int i = 0; i < items.length; i++)
        {
            if (i % 3 == 2)
            {
                items[i] = new Mesh(wingA.getVertexBuffer(), wingA.getIndexBuffer(0), wingA.getAppearance(0));
            }
            else
            {
                items[i] = new Mesh(wingB.getVertexBuffer(), wingB.getIndexBuffer(0), wingB.getAppearance(0));
            }

            stage2Group.addChild(items[i]);
            items[i].postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
            items[i].setRenderingEnable(false);
            flipped[i] = false;
        }

        wingA = null;
        wingB = null;
        loadUiImages();
    }

    /** Load stage 3 geometry, lane hazards and ground tiles. */
    private void loadStage3Res()
    {
        World world = null;

        try
        {
            world = (World)Loader.load("/com/res3D/stage3.M3G")[0];
        }
        catch (OutOfMemoryError ex)
        {
            outOfMemory = true;
        }
        catch (Exception e) { }

        stage3Background = (Background)world.find(10);
        stage3Group = (Group)world.find(3);
        groundIndex = 0;
        groundTiles[0] = (Mesh)world.find(13);
        groundTiles[1] = (Mesh)world.find(14);
        groundTiles[2] = (Mesh)world.find(15);
        groundTiles[0].setTranslation(groundStart[0], groundStart[1], groundStart[2]);
        groundTiles[0].postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        groundOffset = groundStart[2] - 1560.0f;
        groundTiles[1].setTranslation(groundStart[0], groundStart[1], groundOffset);
        groundTiles[1].postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        groundTiles[2].setTranslation(groundStart[0], groundStart[1], groundOffset);
        groundTiles[2].postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
        groundTiles[2].setRenderingEnable(false);
        // Nodes 30–33 are the hazards, all hidden until spawnLanes shows them.
        leftLane = (Mesh)stage3Group.find(30);
        rightLane = (Mesh)stage3Group.find(31);
        centerLane = (Mesh)stage3Group.find(32);
        extraLane = (Mesh)stage3Group.find(33);
        leftLane.setRenderingEnable(false);
        rightLane.setRenderingEnable(false);
        centerLane.setRenderingEnable(false);
        extraLane.setRenderingEnable(false);
        leftLane.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        rightLane.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        // The centre hazard is turned about z, the others about x.
        centerLane.postRotate(-90.0f, 0.0f, 0.0f, 1.0f);
        extraLane.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        // Phase timers start now, so each hazard's first position switch comes one second after it
        // is measured from here.
        long now = System.currentTimeMillis();

        for (int i = 0; i < 4; i++)
        {
            laneTimes[i] = now;
        }

        loadUiImages();
    }

    private void loadUiImages()
    {
        // Loaded once; a null uiImage means none of the set is loaded yet, and nothing in this
        // class nulls them afterwards.
        if (uiImage == null)
        {
            try
            {
                uiImage = Image.createImage("/com/res2D/ui.png");
                uiBImage = Image.createImage("/com/res2D/ui_b.png");
                numberImages[0] = Image.createImage("/com/res2D/number_0.png");
                numberImages[1] = Image.createImage("/com/res2D/number_1.png");
                numberImages[2] = Image.createImage("/com/res2D/number_2.png");
                numberImages[3] = Image.createImage("/com/res2D/number_3.png");
                numberImages[4] = Image.createImage("/com/res2D/number_4.png");
                numberImages[5] = Image.createImage("/com/res2D/number_5.png");
                numberImages[6] = Image.createImage("/com/res2D/number_6.png");
                numberImages[7] = Image.createImage("/com/res2D/number_7.png");
                numberImages[8] = Image.createImage("/com/res2D/number_8.png");
                numberImages[9] = Image.createImage("/com/res2D/number_9.png");
                numberImages[10] = Image.createImage("/com/res2D/number_slash.png");
                numberImages[11] = Image.createImage("/com/res2D/number_dash.png");
            }
            catch (Exception ex)
            {
            }
        }
    }

    /** Scroll the boss background image sideways. */
    private void scrollBossBackground()
    {
        // Because the image repeats on both axes, the crop x can grow every frame without
        // wrapping.
        bossBackground.setCrop(bossBackground.getCropX() + 5, bossBackground.getCropY(),
                bossBackground.getCropWidth(), bossBackground.getCropHeight());
    }

    private void moveStage1Obstacles()
    {
        // Each drawn obstacle moves toward +z by the difficulty speed and spins 45 degrees about x
        // per frame, hiding once past z 90; from z 0 at speed 4 that is the 23rd frame.
        float speed = stage1ObstacleSpeed[stage];
        float[] pos = new float[3];

        for (int i = 0; i < 10; i++)
        {
            if (stage1Obstacles[i].isRenderingEnabled())
            {
                stage1Obstacles[i].getTranslation(pos);
                stage1Obstacles[i].setTranslation(pos[0], pos[1], pos[2] + speed);
                stage1Obstacles[i].postRotate(45.0f, 1.0f, 0.0f, 0.0f);

                // Hiding is what frees the mesh for the spawn method.
                if (pos[2] + speed > 90.0f)
                {
                    stage1Obstacles[i].setRenderingEnable(false);
                }
            }
        }
    }

    /**
     * Same as the boss 1 version, except the spin is about y.
     */
    private void moveStage2Obstacles()
    {
        float speed = stage2ObstacleSpeed[stage];
        float[] pos = new float[3];

        for (int i = 0; i < 10; i++)
        {
            if (stage2Obstacles[i].isRenderingEnabled())
            {
                stage2Obstacles[i].getTranslation(pos);
                stage2Obstacles[i].setTranslation(pos[0], pos[1], pos[2] + speed);
                // Spinning about y, where boss 1 and boss 3 spin about x.
                stage2Obstacles[i].postRotate(45.0f, 0.0f, 1.0f, 0.0f);

                if (pos[2] + speed > 90.0f)
                {
                    stage2Obstacles[i].setRenderingEnable(false);
                }
            }
        }
    }

    /**
     * Same as the boss 1 version with the boss 3 meshes and speeds.
     */
    private void moveStage3Obstacles()
    {
        float speed = stage3ObstacleSpeed[stage];
        float[] pos = new float[3];

        for (int i = 0; i < 10; i++)
        {
            if (stage3Obstacles[i].isRenderingEnabled())
            {
                stage3Obstacles[i].getTranslation(pos);
                stage3Obstacles[i].setTranslation(pos[0], pos[1], pos[2] + speed);
                stage3Obstacles[i].postRotate(45.0f, 1.0f, 0.0f, 0.0f);

                if (pos[2] + speed > 90.0f)
                {
                    stage3Obstacles[i].setRenderingEnable(false);
                }
            }
        }
    }

    /** Move coins towards the player; collected coins fly off sideways. */
    private void moveCoins()
    {
        // Coins are moved every frame even when hidden; the spawn step resets their translation
        // when they return.
        float speed = 10.0f;
        float[] pos = new float[3];

        for (int i = 0; i < 4; i++)
        {
            switch (i)
            {
                case 0:
                    speed = coinSpeed0[stage];
                    break;

                case 1:
                    speed = coinSpeed1[stage];
                    break;

                case 2:
                    speed = coinSpeed2[stage];
                    break;

                case 3:
                    speed = coinSpeed3[stage];
                    break;
            }

            coins[i].getTranslation(pos);

            // A collected coin slides 5 units along x per frame instead of moving forward.
            if (coinCollected[i])
            {
                coins[i].setTranslation(pos[0] + 5.0f, pos[1], pos[2]);
            }
            else
            {
                coins[i].setTranslation(pos[0], pos[1], pos[2] + speed);
            }

            coins[i].postRotate(45.0f, 0.0f, 0.0f, 1.0f);

            // Leaving past z 100 hides the coin; from −100 at speed 5 that happens after about 40
            // frames.
            if (pos[2] + speed > 100.0f)
            {
                coins[i].setRenderingEnable(false);
            }

            // Past x 45 the coin is hidden and its collected flag cleared, which is how a
            // collected coin gets back into the pool.
            if (pos[0] + 5.0f > 50.0f)
            {
                coins[i].setRenderingEnable(false);
                coinCollected[i] = false;
            }
        }
    }

    /** Scroll the ground tiles and recycle the one that has passed. */
    private void scrollGround()
    {
        // Moves the current tile and the one after it together, keeping their 1560-unit spacing.
        float speed = groundSpeed[stage];
        float[] pos = new float[3];
        float[] nextPos = new float[3];
        groundTiles[groundIndex % 3].getTranslation(pos);
        pos[2] += speed;
        groundTiles[groundIndex % 3].setTranslation(pos[0], pos[1], pos[2]);
        groundTiles[(groundIndex + 1) % 3].getTranslation(nextPos);
        nextPos[2] += speed;
        groundTiles[(groundIndex + 1) % 3].setTranslation(nextPos[0], nextPos[1], nextPos[2]);

        // Once the current tile passes z 915 it is hidden, the spare third tile is shown at
        // groundOffset behind the second one, and the index advances, so the tiles cycle 0, 1, 2.
        if (pos[2] >= 915.0f)
        {
            groundTiles[groundIndex % 3].setRenderingEnable(false);
            groundTiles[(groundIndex + 2) % 3].setRenderingEnable(true);
            groundTiles[(groundIndex + 2) % 3].setTranslation(groundStart[0], groundStart[1], groundOffset);
            groundIndex++;

            if (groundIndex == 3)
            {
                groundIndex = 0;
            }
        }
    }

    /**
     * Blocks past z 80 are hidden; drawn ones advance their stored z by blockSpeed and then call
     * applyPosition.
     */
    private void moveBlocks()
    {
        float speed = blockSpeed[stage];

        for (int i = 0; i < obstacles.length; i++)
        {
            obstacles[i].update();

            // The position is tested before the move, so a block crossing 80 is moved once more
            // and hidden on the next frame.
            if (obstacles[i].position[2] > 80.0f)
            {
                obstacles[i].mesh.setRenderingEnable(false);
            }

            if (obstacles[i].mesh.isRenderingEnabled())
            {
                obstacles[i].position[2] += speed;
                obstacles[i].applyPosition();
            }
        }
    }

    /** Move the stage 2 items along a jump arc, flipping them at the top. */
    private void moveItems()
    {
        // All twelve items are walked; only drawn ones move.
        float speed = itemSpeed[stage];
        float[] pos = new float[3];

        for (int i = 0; i < 12; i++)
        {
            int row = i % 3;

            if (items[i].isRenderingEnabled())
            {
                items[i].getTranslation(pos);
                // Height step is 3t − 0.3t² for tick t, so items rise while t < 10 and fall after:
                // t = 4 adds 7.2 and t = 12 subtracts 7.2.
                itemJump = 3.0f * itemJumpTicks[i] + -0.6f * itemJumpTicks[i] * itemJumpTicks[i] / 2.0f;
                pos[1] += itemJump;
                // Forward speed grows by half a unit per row, so row 2 moves 1 unit per frame
                // faster than row 0.
                items[i].setTranslation(pos[0], pos[1], pos[2] + speed + row * 0.5f);
                itemJumpTicks[i]++;

                // The first falling frame turns the item over once; flipped keeps that to one turn
                // per jump.
                if (itemJump < 0.0f && !flipped[i])
                {
                    items[i].postRotate(180.0f, 1.0f, 0.0f, 0.0f);
                    flipped[i] = true;
                }

                // Below y −30 the item is recycled: hidden, turned back upright, its tick and flag
                // reset, ready for spawnItems.
                if (pos[1] < -30.0f)
                {
                    items[i].setRenderingEnable(false);
                    items[i].postRotate(180.0f, 1.0f, 0.0f, 0.0f);
                    itemJumpTicks[i] = 0;
                    flipped[i] = false;
                }
            }
        }
    }

    /** Move the stage 3 lane hazards, switching their position every second. */
    private void moveLanes()
    {
        // Each drawn hazard moves forward at laneSpeed and toggles on a 2-second cycle: the first
        // second at its outer spot (x 90, x −90 or y −35), the second at its inner one (x 45, x
        // −45 or y −20).
        float speed = laneSpeed[stage];
        float[] pos = new float[3];

        if (leftLane.isRenderingEnabled())
        {
            leftLane.getTranslation(pos);
            long phase = System.currentTimeMillis() - laneTimes[0];

            // The flag set here is what checkLaneHits uses to decide which side is unsafe.
            if (phase > 1000L)
            {
                leftLane.setTranslation(45.0f, pos[1], pos[2] + speed);
                laneFlip[0] = true;
            }
            else
            {
                leftLane.setTranslation(90.0f, pos[1], pos[2] + speed);
                laneFlip[0] = false;
            }

            // After 2 seconds the phase restarts from now.
            if (phase > 2000L)
            {
                laneTimes[0] = System.currentTimeMillis();
            }

            // Past z 100 the hazard is hidden and can be launched again; from −300 at speed 8 that
            // takes about 50 frames.
            if (pos[2] + speed > 100.0f)
            {
                leftLane.setRenderingEnable(false);
            }
        }

        if (rightLane.isRenderingEnabled())
        {
            rightLane.getTranslation(pos);
            long phase = System.currentTimeMillis() - laneTimes[1];

            if (phase > 1000L)
            {
                rightLane.setTranslation(-45.0f, pos[1], pos[2] + speed);
                laneFlip[1] = true;
            }
            else
            {
                rightLane.setTranslation(-90.0f, pos[1], pos[2] + speed);
                laneFlip[1] = false;
            }

            if (phase > 2000L)
            {
                laneTimes[1] = System.currentTimeMillis();
            }

            if (pos[2] + speed > 100.0f)
            {
                rightLane.setRenderingEnable(false);
            }
        }

        if (centerLane.isRenderingEnabled())
        {
            centerLane.getTranslation(pos);
            long phase = System.currentTimeMillis() - laneTimes[2];

            if (phase > 1000L)
            {
                centerLane.setTranslation(pos[0], -20.0f, pos[2] + speed);
                laneFlip[2] = true;
            }
            else
            {
                centerLane.setTranslation(pos[0], -35.0f, pos[2] + speed);
                laneFlip[2] = false;
            }

            if (phase > 2000L)
            {
                laneTimes[2] = System.currentTimeMillis();
            }

            if (pos[2] + speed > 100.0f)
            {
                centerLane.setRenderingEnable(false);
            }
        }
    }

    /** Advance the game state machine and draw the current frame. */
    protected final void paint(Graphics graphics)
    {
        if (outOfMemory && showMemory)
        {
            logMemory(true, graphics);
            return;
        }

        if (transitioning)
        {
            return;
        }

        // One timestamp is taken per frame and stored at the end as the start of the next frame.
        long now = System.currentTimeMillis();
        frameTime = now - lastFrameTimeMs;
        elapsedTime = now - startTime;

        // After a pause longer than a second, frameTime is replaced by the time since
        // initGraphics.
        if (frameTime > 1000L)
        {
            frameTime = elapsedTime;
        }

        if (!menuOpen)
        {
            // Every case in the switch below has to leave through break so releaseTarget is
            // reached; returning from inside would leave Graphics3D bound to this Graphics.
            graphics3D.bindTarget(graphics, true, Graphics3D.ANTIALIAS | Graphics3D.DITHER);
            Transform transform = new Transform();
            transform.setIdentity();

            switch (state)
            {
                case 0:
                    // First frame: sound loads, and state 1 loads the title scene on the next
                    // frame.
                    midlet.loadSound();
                    state = 1;
                    break;

                case 1:
                    // Loads stage 1 as the moving title backdrop with the player and coins, then
                    // starts the music thread if none is running.
                    releaseLights();
                    graphics3D.resetLights();
                    loadStage1Res(true);
                    loadPlayerRes(stage1Group);
                    loadCoins(stage1Group);

                    // Guarded so the loop, which never ends, is started only once.
                    if (musicThread == null)
                    {
                        musicThread = new Thread(this);
                        musicThread.start();
                    }

                    state = 2;
                    break;

                case 2:
                case 3:
                case 28:
                case 30:
                {
                    // Title, menu, score and about screens all render the stage 1 scene through
                    // the title camera while the ground scrolls behind the 2D art.
                    Transform cameraTransform = new Transform();
                    player.applyTitleCamera(cameraTransform);
                    graphics3D.setCamera(overviewCamera, cameraTransform);
                    scrollGround();
                    cameraTransform.setIdentity();
                    graphics3D.clear(stage1Background);
                    graphics3D.render(stage1Group, cameraTransform);
                    break;
                }

                case 4:
                    // Starts a game: the title image is dropped, coins reset and the world 1 story
                    // screen hands over to state 5.
                    releaseTitle();
                    coinCount = 0;
                    stopPlayerMovement();
                    startCredits(5);
                    break;

                case 5:
                {
                    // Per frame: spawn and move coins, scroll, move and spawn blocks, then test
                    // hits and pickups against the new positions, then render.
                    world = 0;
                    spawnCoins();
                    moveCoins();
                    scrollGround();
                    moveBlocks();
                    spawnBlocks();
                    checkBlockHits();
                    checkCoinPickup();
                    Transform cameraTransform = player.updateCamera(false);
                    graphics3D.clear(stage1Background);

                    // The camera transform is computed before this test, so player.updateCamera
                    // runs even with the fixed camera.
                    if (useFixedCamera)
                    {
                        graphics3D.setCamera(overviewCamera, identityTransform);
                    }
                    else
                    {
                        graphics3D.setCamera(perspectiveCamera, cameraTransform);
                    }

                    graphics3D.render(stage1Group, transform);

                    // Reaching the coin goal starts the clear pause; at stage 0 two coins are
                    // enough.
                    if (coinCount >= stage1Goal[stage])
                    {
                        stageClearTime = System.currentTimeMillis();
                        stopPlayerMovement();
                        state = 6;
                    }

                    break;
                }

                case 6:
                    // For stageDurations[0] ms the scene keeps scrolling with no hit tests while
                    // the overlay slides in the poster and fades out.
                    stopPlayerMovement();

                    if (System.currentTimeMillis() - stageClearTime < stageDurations[0])
                    {
                        scrollGround();
                        moveBlocks();
                        moveCoins();
                        graphics3D.clear(stage1Background);

                        if (useFixedCamera)
                        {
                            graphics3D.setCamera(overviewCamera, identityTransform);
                        }
                        else
                        {
                            graphics3D.setCamera(perspectiveCamera, player.updateCamera(false));
                        }

                        graphics3D.render(stage1Group, transform);
                        break;
                    }

                    // Stage 1 is freed before boss 1 loads so both worlds are never held at once;
                    // the player then joins the boss group.
                    releaseStage1Res();
                    loadBoss1();
                    player.attachTo(stage1Root);
                    bossIntroTime = System.currentTimeMillis();
                    state = 7;
                    break;

                case 7:
                    // A 5-second intro lowers the boss while the screen fades back in.
                    if (System.currentTimeMillis() - bossIntroTime < 5000L)
                    {
                        dropPlatform();
                        scrollBossBackground();
                        graphics3D.clear(bossBackground);

                        if (useFixedCamera)
                        {
                            graphics3D.setCamera(overviewCamera, identityTransform);
                        }
                        else
                        {
                            graphics3D.setCamera(perspectiveCamera, player.updateCamera(true));
                        }

                        graphics3D.render(stage1Root, transform);
                        break;
                    }

                    // The hurt state is cleared before the fight so the first obstacle can
                    // register.
                    player.swingState = player.stateNormal;
                    state = 8;
                    break;

                case 8:
                    // Fight step: the boss rocks, obstacles spawn, move and hit;
                    // checkBoss1Defeated decides when the fight ends, and the bonus is added once
                    // as the state leaves 8.
                    rotatePlatform();
                    spawnStage1Obstacles();
                    moveStage1Obstacles();
                    checkStage1ObstacleHits();
                    scrollBossBackground();
                    player.updateBossFight();

                    // The sway state is forced to done so the hit banner stops in the defeat
                    // phase.
                    if (player.checkBoss1Defeated(this))
                    {
                        state = 9;
                        platformSwayState = platformSwayDone;
                        bossDefeatTime = System.currentTimeMillis();
                        addBonusScore();
                    }

                    if (useFixedCamera)
                    {
                        graphics3D.setCamera(overviewCamera, identityTransform);
                    }
                    else
                    {
                        graphics3D.setCamera(perspectiveCamera, player.updateCamera(true));
                    }

                    graphics3D.clear(bossBackground);
                    graphics3D.render(stage1Root, transform);
                    break;

                case 9:
                    // Defeat phase for 5 seconds: leftover obstacles finish moving and the boss
                    // sinks and wobbles, then state 10 loads world 2.
                    stopPlayerMovement();
                    moveStage1Obstacles();
                    player.updateBossFight();
                    bouncePlatform();

                    if (System.currentTimeMillis() - bossDefeatTime > 5000L)
                    {
                        state = 10;
                    }

                    if (useFixedCamera)
                    {
                        graphics3D.setCamera(overviewCamera, identityTransform);
                    }
                    else
                    {
                        graphics3D.setCamera(perspectiveCamera, player.updateCamera(true));
                    }

                    scrollBossBackground();
                    graphics3D.clear(bossBackground);
                    graphics3D.render(stage1Root, transform);
                    break;

                case 10:
                    // Boss 1 is freed first, then world 2 is loaded and the player and coins move
                    // into its group; the world 2 story screen then hands over to state 11.
                    releaseBoss1Res();
                    loadStage2Res();
                    loadPlayerRes(stage2Group);
                    loadCoins(stage2Group);
                    useFixedCamera = false;
                    // Decides whether the coin count carries into world 2.
                    clearOldCoinData();

                    if (player != null)
                    {
                        player.swingState = player.stateNormal;
                    }

                    if (musicThread == null)
                    {
                        musicThread = new Thread(this);
                        musicThread.start();
                    }

                    startCredits(11);
                    break;

                case 11:
                    // world is set every frame so the HUD shows world 2.
                    world = 1;
                    scrollGround();
                    spawnItems();
                    moveItems();
                    checkItemHits();
                    spawnCoins();
                    moveCoins();
                    checkCoinPickup();
                    graphics3D.clear(stage2Background);

                    if (useFixedCamera)
                    {
                        graphics3D.setCamera(overviewCamera, identityTransform);
                    }
                    else
                    {
                        graphics3D.setCamera(perspectiveCamera, player.updateCamera(false));
                    }

                    graphics3D.render(stage2Group, transform);

                    // Reaching the world 2 goal starts its clear pause; at stage 0 that is two
                    // coins.
                    if (coinCount >= stage2Goal[stage])
                    {
                        stageClearTime = System.currentTimeMillis();
                        stopPlayerMovement();
                        state = 12;
                    }

                    break;

                case 12:
                    // Same pause as state 6 for world 2, timed by stageDurations[1], then boss 2
                    // loads.
                    stopPlayerMovement();

                    if (System.currentTimeMillis() - stageClearTime < stageDurations[1])
                    {
                        scrollGround();
                        moveItems();
                        moveCoins();
                        graphics3D.clear(stage2Background);

                        if (useFixedCamera)
                        {
                            graphics3D.setCamera(overviewCamera, identityTransform);
                        }
                        else
                        {
                            graphics3D.setCamera(perspectiveCamera, player.updateCamera(false));
                        }

                        graphics3D.render(stage2Group, transform);
                        break;
                    }

                    // Stage 2 is freed before boss 2 loads, the player joins the boss group and
                    // its hurt state is cleared here rather than at the end of the intro.
                    releaseStage2Res();
                    loadBoss2();
                    player.attachTo(stage2Root);
                    bossIntroTime = System.currentTimeMillis();
                    player.swingState = player.stateNormal;
                    state = 13;
                    break;

                case 13:
                    // Five-second intro lowering boss 2.
                    if (System.currentTimeMillis() - bossIntroTime < 5000L)
                    {
                        dropLeftWing();
                        scrollBossBackground();
                        graphics3D.clear(bossBackground);

                        if (useFixedCamera)
                        {
                            graphics3D.setCamera(overviewCamera, identityTransform);
                        }
                        else
                        {
                            graphics3D.setCamera(perspectiveCamera, player.updateCamera(true));
                        }

                        graphics3D.render(stage2Root, transform);
                        break;
                    }

                    state = 14;
                    break;

                case 14:
                    // Same fight step as state 8 with the boss 2 methods.
                    rotateLeftWing();
                    spawnStage2Obstacles();
                    moveStage2Obstacles();
                    checkStage2ObstacleHits();
                    scrollBossBackground();
                    player.updateBossFight();

                    if (player.checkBoss2Defeated(this))
                    {
                        state = 15;
                        leftSwayState = leftSwayDone;
                        bossDefeatTime = System.currentTimeMillis();
                        addBonusScore();
                    }

                    if (useFixedCamera)
                    {
                        graphics3D.setCamera(overviewCamera, identityTransform);
                    }
                    else
                    {
                        graphics3D.setCamera(perspectiveCamera, player.updateCamera(true));
                    }

                    graphics3D.clear(bossBackground);
                    graphics3D.render(stage2Root, transform);
                    break;

                case 15:
                    // Same defeat phase as state 9 for boss 2, leading to state 16.
                    stopPlayerMovement();
                    moveStage2Obstacles();
                    player.updateBossFight();
                    bounceLeftWing();

                    if (System.currentTimeMillis() - bossDefeatTime > 5000L)
                    {
                        state = 16;
                    }

                    if (useFixedCamera)
                    {
                        graphics3D.setCamera(overviewCamera, identityTransform);
                    }
                    else
                    {
                        graphics3D.setCamera(perspectiveCamera, player.updateCamera(true));
                    }

                    scrollBossBackground();
                    graphics3D.clear(bossBackground);
                    graphics3D.render(stage2Root, transform);
                    break;

                case 16:
                    // Frees boss 2 and loads world 3 the same way as state 10, then the world 3
                    // story hands over to state 17.
                    releaseBoss2Res();
                    loadStage3Res();
                    loadPlayerRes(stage3Group);
                    loadCoins(stage3Group);
                    useFixedCamera = false;
                    clearOldCoinData();

                    if (player != null)
                    {
                        player.swingState = player.stateNormal;
                    }

                    if (musicThread == null)
                    {
                        musicThread = new Thread(this);
                        musicThread.start();
                    }

                    startCredits(17);
                    break;

                case 17:
                    // world is set every frame so the HUD shows world 3.
                    world = 2;
                    scrollGround();
                    // Hazards are spawned and moved before the hit test, so it sees this frame's
                    // positions.
                    spawnLanes();
                    moveLanes();
                    checkLaneHits();
                    spawnCoins();
                    moveCoins();
                    checkCoinPickup();
                    graphics3D.clear(stage3Background);

                    if (useFixedCamera)
                    {
                        graphics3D.setCamera(overviewCamera, identityTransform);
                    }
                    else
                    {
                        graphics3D.setCamera(perspectiveCamera, player.updateCamera(false));
                    }

                    graphics3D.render(stage3Group, transform);

                    if (coinCount >= stage3Goal[stage])
                    {
                        stageClearTime = System.currentTimeMillis();
                        stopPlayerMovement();
                        state = 18;
                    }

                    break;

                case 18:
                    stopPlayerMovement();

                    // Same pause as state 6 for world 3, timed by stageDurations[2], then boss 3
                    // loads.
                    if (System.currentTimeMillis() - stageClearTime < stageDurations[2])
                    {
                        scrollGround();
                        moveLanes();
                        moveCoins();
                        graphics3D.clear(stage3Background);

                        if (useFixedCamera)
                        {
                            graphics3D.setCamera(overviewCamera, identityTransform);
                        }
                        else
                        {
                            graphics3D.setCamera(perspectiveCamera, player.updateCamera(false));
                        }

                        graphics3D.render(stage3Group, transform);
                        break;
                    }

                    releaseStage3Res();
                    loadBoss3();
                    player.attachTo(stage3Root);
                    bossIntroTime = System.currentTimeMillis();
                    player.swingState = player.stateNormal;
                    state = 19;
                    break;

                case 19:
                    if (System.currentTimeMillis() - bossIntroTime < 5000L)
                    {
                        dropRightWing();
                        scrollBossBackground();
                        graphics3D.clear(bossBackground);

                        if (useFixedCamera)
                        {
                            graphics3D.setCamera(overviewCamera, identityTransform);
                        }
                        else
                        {
                            graphics3D.setCamera(perspectiveCamera, player.updateCamera(true));
                        }

                        graphics3D.render(stage3Root, transform);
                        break;
                    }

                    state = 20;
                    break;

                case 20:
                    // Same fight step as state 8 with the boss 3 methods; here the camera is set
                    // before the player and defeat updates.
                    rotateRightWing();
                    spawnStage3Obstacles();
                    moveStage3Obstacles();
                    checkStage3ObstacleHits();
                    scrollBossBackground();
                    graphics3D.clear(bossBackground);

                    if (useFixedCamera)
                    {
                        graphics3D.setCamera(overviewCamera, identityTransform);
                    }
                    else
                    {
                        graphics3D.setCamera(perspectiveCamera, player.updateCamera(true));
                    }

                    // The defeat check comes after the camera was set, so the frame that ends the
                    // fight still renders from the fight camera.
                    player.updateBossFight();

                    if (player.checkBoss3Defeated(this))
                    {
                        state = 21;
                        rightSwayState = rightSwayDone;
                        bossDefeatTime = System.currentTimeMillis();
                        addBonusScore();
                    }

                    graphics3D.render(stage3Root, transform);
                    break;

                case 21:
                    stopPlayerMovement();
                    moveStage3Obstacles();
                    player.updateBossFight();
                    scrollBossBackground();
                    bounceRightWing();

                    if (System.currentTimeMillis() - bossDefeatTime > 5000L)
                    {
                        state = 22;
                    }

                    if (useFixedCamera)
                    {
                        graphics3D.setCamera(overviewCamera, identityTransform);
                    }
                    else
                    {
                        graphics3D.setCamera(perspectiveCamera, player.updateCamera(true));
                    }

                    graphics3D.clear(bossBackground);
                    graphics3D.render(stage3Root, transform);
                    break;

                case 22:
                    // After boss 3 it is freed, and the game either starts the next difficulty at
                    // world 1 or, after difficulty 2, ends.
                    releaseBoss3Res();
                    clearOldCoinData();

                    if (player != null)
                    {
                        player.swingState = player.stateNormal;
                    }

                    if (musicThread == null)
                    {
                        musicThread = new Thread(this);
                        musicThread.start();
                    }

                    // Loop back to stage 1 on the next difficulty
                    if (stage < 2)
                    {
                        // false keeps the title image from loading again for the next difficulty
                        // loop.
                        loadStage1Res(false);
                        loadPlayerRes(stage1Group);
                        loadCoins(stage1Group);
                        useFixedCamera = false;
                        // stage advances after loading, so the story screen for state 5 already
                        // shows the new difficulty.
                        stage++;
                        startCredits(5);
                        break;
                    }

                    // After difficulty 2 the end screen runs with won already set by the state 21
                    // overlay.
                    gameOverTime = System.currentTimeMillis();
                    savedState = state;
                    state = 23;
                    break;

                case 23:
                {
                    // Losing waits 12 seconds, then goes to state 27; winning waits 4 seconds,
                    // then plays the ending story, which chains to state 27.
                    long shown = System.currentTimeMillis() - gameOverTime;

                    // Without a win the end screen holds on its own timer and then moves on.
                    if (!won)
                    {
                        if (shown > 12000L)
                        {
                            endScreenTime = System.currentTimeMillis();
                            state = 27;
                        }

                        break;
                    }

                    // startCredits with 27 sets stage and world to 3, which makes advanceCredits
                    // chain a second story screen before state 27.
                    if (shown > 4000L)
                    {
                        endScreenTime = System.currentTimeMillis();
                        startCredits(27);
                    }

                    break;
                }

                case 27:
                    // One second into state 27 the last world and end images are freed and the
                    // title scene reloads.
                    if (System.currentTimeMillis() - endScreenTime > 1000L)
                    {
                        soundPlayer.stop();
                        // savedState still holds the state that led to the end screen, so the
                        // matching world is freed.
                        releasePreviousStageRes();

                        if (youWinImage != null)
                        {
                            youWinImage = null;
                        }

                        if (gameOverImage != null)
                        {
                            gameOverImage = null;
                        }

                        if (gameOverCgImage != null)
                        {
                            gameOverCgImage = null;
                        }

                        if (gameOverCg2Image != null)
                        {
                            gameOverCg2Image = null;
                        }

                        if (scoreImage != null)
                        {
                            scoreImage = null;
                        }

                        // Reloading the title scene lets state 2 or 28 render the backdrop on the
                        // next frame.
                        loadStage1Res(true);
                        loadPlayerRes(stage1Group);
                        loadCoins(stage1Group);

                        // A score that enters the table is saved through the MIDlet and shown on
                        // the score screen; otherwise play returns to the title.
                        if (insertScore())
                        {
                            midlet.saveScores();
                            state = 28;
                            break;
                        }

                        state = 2;
                    }

                    break;
            }

            graphics3D.releaseTarget();
        }

        // Vertical centre of the title image in the screens that show it.
        int titleY = 50;

        switch (state)
        {
            case 2:
                // The title appears with the fade opening; any key then opens the menu.
                graphics.drawImage(titleImage, getWidth() / 2, titleY, Graphics.HCENTER | Graphics.VCENTER);
                // Called every frame with true, so the stripes shrink from whatever height the
                // last fade left.
                drawFade(graphics, true);
                break;

            case 3:
                graphics.drawImage(titleImage, getWidth() / 2, titleY, Graphics.HCENTER | Graphics.VCENTER);
                drawMainMenu(graphics);
                break;

            case 5:
            case 8:
            case 11:
            case 14:
            case 17:
            case 20:
                // The HUD only shows in the run and fight states and is skipped when showHud is
                // off.
                if (showHud)
                {
                    drawBubbles(graphics);
                    hudX = 0;
                    hudY = getHeight();

                    // Shake the HUD while the player is hurt
                    if (player.swingState != player.stateNormal)
                    {
                        hudX += 3;
                        hudY += 3;
                    }
                    else
                    {
                        hudX = 0;
                        hudY = getHeight();
                    }

                    // The hurt overlay uiBImage is drawn on top of the normal HUD frame while the
                    // player is not in its normal state.
                    graphics.drawImage(uiImage, hudX, hudY, Graphics.LEFT | Graphics.BOTTOM);

                    if (player.swingState != player.stateNormal)
                    {
                        graphics.drawImage(uiBImage, hudX, hudY, Graphics.LEFT | Graphics.BOTTOM);
                    }

                    drawHud(graphics);
                    drawHealthBar(graphics);
                }

                // During a fight the boss health bar is drawn at the top; while a sway runs a hit
                // banner flickers between two images picked at random each frame.
                if (state == 8)
                {
                    if (platformSwayState != platformSwayDone)
                    {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRoundRect(68, 8, 104, 14, 3, 3);
                        // The image index also picks the side: image 0 at the left edge, image 1
                        // at x 185.
                        int frame = Math.abs(random.nextInt() % 2);
                        graphics.drawImage(bossHitImages[frame], frame == 0 ? 0 : 185, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.setColor(255, 0, 0);
                    graphics.fillRoundRect(70, 10, 100, 10, 3, 3);
                    graphics.setColor(255, 255, 0);
                    // Bar width is progress / target × 100 pixels, so 20 of a target of 40 draws
                    // 50.
                    graphics.fillRoundRect(70, 10, (int)(stage1Progress[stage] / stage1Target[stage] * 100.0f), 10, 3, 3);
                }

                if (state == 14)
                {
                    if (leftSwayState != leftSwayDone)
                    {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRoundRect(68, 8, 104, 14, 3, 3);
                        int frame = Math.abs(random.nextInt() % 2);
                        graphics.drawImage(bossHitImages[frame], frame == 0 ? 0 : 185, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.setColor(255, 0, 0);
                    graphics.fillRoundRect(70, 10, 100, 10, 3, 3);
                    graphics.setColor(255, 255, 0);
                    graphics.fillRoundRect(70, 10, (int)(stage2Progress[stage] / stage2Target[stage] * 100.0f), 10, 3, 3);
                }

                if (state == 20)
                {
                    if (rightSwayState != rightSwayDone)
                    {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRoundRect(68, 8, 104, 14, 3, 3);
                        int frame = Math.abs(random.nextInt() % 2);
                        graphics.drawImage(bossHitImages[frame], frame == 0 ? 0 : 185, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.setColor(255, 0, 0);
                    graphics.fillRoundRect(70, 10, 100, 10, 3, 3);
                    graphics.setColor(255, 255, 0);
                    graphics.fillRoundRect(70, 10, (int)(stage3Progress[stage] / stage3Target[stage] * 100.0f), 10, 3, 3);
                }

                // The score drains here, in the 2D pass, once per frame of the run and fight
                // states.
                score -= scoreDecay[stage];

                if (score <= 0)
                {
                    score = 0;
                }

                break;

            case 6:
                // The poster slides in after 2 seconds; the fade closes during the last second of
                // the pause so the boss loads behind black stripes.
                if (System.currentTimeMillis() - stageClearTime > 2000L)
                {
                    drawWantedPoster(graphics, 1);
                }

                // stageDurations[0] − 1000 is 6000 ms with the shown table, leaving 8 frames of
                // closing stripes well inside the last second.
                if (System.currentTimeMillis() - stageClearTime > stageDurations[0] - 1000L)
                {
                    drawFade(graphics, false);
                }

                break;

            case 7:
            case 13:
            case 19:
                // The fade reopens during the first 2 seconds of each boss intro.
                if (System.currentTimeMillis() - bossIntroTime < 2000L)
                {
                    drawFade(graphics, true);
                }

                break;

            case 9:
            case 15:
            case 21:
            {
                graphics.setColor(255, 255, 255);
                // The flashes fall at 200–400 ms and 800–1100 ms after the defeat, followed by the
                // clear banner and the score.
                long since = System.currentTimeMillis() - bossDefeatTime;

                // Two white flashes after the boss is beaten
                if (since > 200L && since < 400L || since > 800L && since < 1100L)
                {
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                }

                graphics.drawImage(clearImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

                // This is the only place won becomes true: the third boss beaten at difficulty 2.
                if (state == 21 && stage == 2)
                {
                    won = true;
                }

                drawFinalScore(graphics);
                break;
            }

            case 12:
                if (System.currentTimeMillis() - stageClearTime > 2000L)
                {
                    drawWantedPoster(graphics, 2);
                }

                if (System.currentTimeMillis() - stageClearTime > stageDurations[0] - 1000L)
                {
                    drawFade(graphics, false);
                }

                break;

            case 18:
                if (System.currentTimeMillis() - stageClearTime > 2000L)
                {
                    drawWantedPoster(graphics, 3);
                }

                if (System.currentTimeMillis() - stageClearTime > stageDurations[0] - 1000L)
                {
                    drawFade(graphics, false);
                }

                break;

            case 23:
            {
                // While losing, the picture is replaced once by the CG image between 4 and 5
                // seconds, and the score is drawn until that swap.
                long shown = System.currentTimeMillis() - gameOverTime;

                try
                {
                    if (won)
                    {
                        if (youWinImage == null)
                        {
                            youWinImage = Image.createImage("/com/res2D/you_win.png");
                        }

                        graphics.drawImage(youWinImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else
                    {
                        // The first frame only loads the picture; the CG swap is checked on later
                        // frames.
                        if (gameOverImage == null)
                        {
                            gameOverImage = Image.createImage("/com/res2D/gameover.png");
                        }
                        else if (shown > 4000L && shown < 5000L && gameOverCgImage == null)
                        {
                            gameOverCgImage = Image.createImage("/com/res2D/game_overCG_01.png");
                            gameOverImage = gameOverCgImage;
                        }

                        graphics.drawImage(gameOverImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                catch (Exception ex)
                {
                    // When an image fails to load, text is drawn instead in large yellow letters.
                    ex.printStackTrace();
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                    graphics.setColor(255, 255, 0);

                    if (won)
                    {
                        won = false;
                        graphics.drawString("YOU WIN!", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                    }
                    else
                    {
                        graphics.drawString("GAME OVER", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                    }
                }

                // Once a CG image has been loaded the score is no longer drawn.
                if (gameOverCgImage == null && gameOverCg2Image == null)
                {
                    drawFinalScore(graphics);
                }

                // Fade timing in ms: the stripes close at 3–4 s, 10.8–12 s and 18.8–20 s and open
                // at 4–5 s and 12–13 s, framing the picture swap and the 12-second exit of the
                // losing path.
                if (shown >= 3000L && shown < 4000L || shown >= 10800L && shown < 12000L || shown >= 18800L && shown < 20000L)
                {
                    drawFade(graphics, false);
                    break;
                }

                // The opening fade is skipped in frames that already drew a closing one, since
                // that branch leaves the switch first.
                if (shown >= 4000L && shown < 5000L || shown >= 12000L && shown < 13000L)
                {
                    drawFade(graphics, true);
                }

                break;
            }

            case 25:
                drawOptionsMenu(graphics);
                break;

            case 26:
                // Loads the pages on the first frame of help, then draws the background and the
                // current page.
                loadHelp();
                graphics.drawImage(helpBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(helpImages[helpPage], 0, 0, Graphics.TOP | Graphics.LEFT);
                break;

            case 28:
                drawHighScores(graphics);
                drawFade(graphics, true);
                break;

            case 29:
                // The saving notice shows for 200 ms, then the pause menu returns.
                if (System.currentTimeMillis() - savingTime < 200L)
                {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRoundRect(80, 130, 80, 25, 5, 5);
                    graphics.setColor(255, 255, 255);
                    graphics.drawRoundRect(81, 131, 77, 22, 5, 5);
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                    graphics.setColor(255, 255, 0);
                    graphics.drawString("SAVING", 83, 130, Graphics.LEFT | Graphics.TOP);
                    break;
                }

                // state 25 brings back the pause menu, which was open when sound was toggled.
                state = 25;
                break;

            case 30:
                graphics.drawImage(titleImage, getWidth() / 2, titleY, Graphics.HCENTER | Graphics.VCENTER);
                drawAbout(graphics);
                break;

            case 31:
                // Story screen: difficulty and world, both counted from 1, and the language pick
                // the images, and creditsTick advances one per frame.
                drawCredits(graphics, stage + 1, world + 1, languageCodes[languageIndex], creditsTick);
                creditsTick++;
                break;
        }

        // The menu icon in the corner is drawn in every state except the full-screen ones listed,
        // and only once menu.png has loaded.
        if (state != -1 && state != 26 && state != 9 && state != 15 && state != 21 && state != 31 && state != 28 && state != 23 && state != 30
                && state != 3 && menuImage != null)
        {
            graphics.drawImage(menuImage, 5, 5, Graphics.LEFT | Graphics.TOP);
        }

        if (showDemo)
        {
            graphics.setColor(0, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            graphics.drawString("Demo (DCC)", getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }

        if (showMemory)
        {
            graphics.setColor(0, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString(lastMessage, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }

        // The frame counter and timestamp are stored last, after all drawing for the frame.
        frameCount += 1L;
        lastFrameTimeMs = now;
    }

    /** Draw black stripes that close (increase == false) or open the screen. */
    private void drawFade(Graphics graphics, boolean increase)
    {
        // Draws 320 / fadeBand = 20 stripes spaced 16 apart; closing grows them 2 per frame up to
        // 16, covering the screen after 8 frames, opening shrinks them to 0. Callers choose the
        // direction every frame.
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);

        // The stripe count assumes a 320-pixel tall screen, independent of getHeight.
        int num = 320 / fadeBand;

        for (int n = 0; n < num; n++)
        {
            graphics.fillRect(0, 0 + fadeBand * n, getWidth(), fadeHeight);
        }

        graphics.setColor(color);

        // The height is changed after drawing, so the first call of a fade draws the previous
        // height.
        if (increase)
        {
            fadeHeight -= 2;

            if (fadeHeight < 0)
            {
                fadeHeight = 0;
            }
        }
        else
        {
            fadeHeight += 2;

            if (fadeHeight > 16)
            {
                fadeHeight = 16;
            }
        }
    }

    /** Pause or resume; pausing during play opens the in-game menu. */
    public final void setTransitioning(boolean flag)
    {
        // Pausing during a run or fight fakes the star key so the pause menu is open when the game
        // returns; keyPressed runs before transitioning is set, otherwise it would ignore the key.
        if (state == 5 || state == 6 || state == 7 || state == 8 || state == 11 || state == 12 || state == 13 || state == 14 || state == 17
                || state == 18 || state == 19 || state == 20)
        {
            keyPressed(keyStar);
        }

        // On resume the state is left as it was, so a game paused from play returns in the pause
        // menu.
        transitioning = flag;

        // Resuming calls resumeDefault for music; pausing releases all movement keys through
        // keyReleased(−1).
        if (!transitioning)
        {
            soundPlayer.resumeDefault();
        }
        else
        {
            keyReleased(-1);
        }
    }

    public final void pointerPressed(int x, int y)
    {
        // Touch maps onto the key handlers: on the title, score and about screens any tap acts as
        // key 5, and the menus hit-test their boxes. Play states take no touch input.
        switch (state)
        {
            case 2:
                keyPressed(key5);
                break;

            case 3:
                handleTouchSelect(x, y);
                break;

            case 25:
                handleOptionTouch(x, y);
                break;

            case 26:
                // Each tap turns a page; a tap after page 2 resets the page and faked key 5 leaves
                // help.
                helpPage++;

                if (helpPage > 2)
                {
                    helpPage = 0;
                    keyPressed(key5);
                }

                break;

            case 28:
                keyPressed(key5);
                break;

            case 30:
                keyPressed(key5);
                break;
        }

        // Repaints and waits so the result of the touch shows immediately.
        repaint();
        serviceRepaints();
    }

    /** Return the player to its normal state. */
    private void stopPlayerMovement()
    {
        // Clears the hurt state so no hurt HUD and no hit immunity carry into the next phase.
        if (player != null && player.swingState != player.stateNormal)
        {
            player.swingState = player.stateNormal;
        }
    }

    /** Rock boss 1 back and forth. */
    private void rotatePlatform()
    {
        // Turns 2 degrees a frame: the first swing lasts 21 frames (42 degrees), later ones 41
        // frames (82 degrees) each way, so the boss rocks between about −40 and +42 degrees of its
        // start.
        platform.postRotate(platformRotateAngle, 1.0f, 0.0f, 0.0f);
        platformSwayCount++;

        // The first limit of 20 is raised to 40 after the first swing and stays there.
        if (platformSwayCount > platformSwayLimit)
        {
            platformSwayLimit = 40;
            platformSwayCount = 0;
            platformRotateAngle = -platformRotateAngle;
        }
    }

    /** Rock boss 2 back and forth. */
    private void rotateLeftWing()
    {
        // Same rocking pattern as rotatePlatform for boss 2.
        leftWing.postRotate(leftWingAngle, 1.0f, 0.0f, 0.0f);
        leftWingCount++;

        if (leftWingCount > leftWingLimit)
        {
            leftWingLimit = 40;
            leftWingCount = 0;
            leftWingAngle = -leftWingAngle;
        }
    }

    /** Rock boss 3 back and forth. */
    private void rotateRightWing()
    {
        // Same rocking pattern as rotatePlatform for boss 3.
        rightWing.postRotate(rightWingAngle, 1.0f, 0.0f, 0.0f);
        rightWingCount++;

        if (rightWingCount > rightWingLimit)
        {
            rightWingLimit = 40;
            rightWingCount = 0;
            rightWingAngle = -rightWingAngle;
        }
    }

    /** Music loop: picks the track that belongs to the current state. */
    public final void run()
    {
        // Polls every 200 ms and asks SoundPlayer for the track of the current state; the request
        // repeats on every poll while the state stays the same.
        while (true)
        {
            // While paused sound is stopped on every pass.
            if (transitioning)
            {
                soundPlayer.stop();
            }
            else
            {
                try
                {
                    Thread.sleep(200L);
                }
                catch (InterruptedException ex) { }

                // Track indices follow the list given to SoundPlayer in the constructor.
                switch (state)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 28:
                        soundPlayer.play(0, true);  // TITLE.MID
                        break;

                    case 4:
                    case 5:
                        soundPlayer.play(2, true);  // STAGE01.MID
                        break;

                    case 6:
                        soundPlayer.play(1, true);  // BRIDGE.MID
                        break;

                    case 7:
                    case 8:
                    case 9:
                        soundPlayer.play(3, true);  // BOSS01.MID
                        break;

                    case 10:
                    case 11:
                        soundPlayer.play(4, true);  // STAGE02.MID
                        break;

                    case 12:
                        soundPlayer.play(1, true);  // BRIDGE.MID
                        break;

                    case 13:
                    case 14:
                    case 15:
                        soundPlayer.play(5, true);  // BOSS02.MID
                        break;

                    case 16:
                    case 17:
                        soundPlayer.play(6, true);  // STAGE03.MID
                        break;

                    case 18:
                        soundPlayer.play(1, true);  // BRIDGE.MID
                        break;

                    case 19:
                    case 20:
                    case 21:
                        soundPlayer.play(7, true);  // BOSS03.MID
                        break;

                    case 22:
                        soundPlayer.play(2, true);  // STAGE01.MID
                        break;

                    case 23:

                        // The win track loops; the game over track plays once.
                        if (won)
                        {
                            soundPlayer.play(9, true);  // WIN.MID
                        }
                        else
                        {
                            soundPlayer.play(8, false);  // GAMEOVER.MID
                        }

                        break;

                    case 25:
                    case 26:
                    case 30:
                    case 31:
                        // Menus, help, about and story screens call resumeDefault instead of
                        // choosing a track.
                        soundPlayer.resumeDefault();
                        break;
                }
            }
        }
    }

    /** Cycle the language selection when the language entry is highlighted. */
    private void changeLanguage(boolean forward)
    {
        // Only acts with the language row highlighted; the index wraps 3 to 0 going forward and 0
        // to 3 going back. The images change only when the row is confirmed.
        if (menuSelection == 1)
        {
            if (forward)
            {
                languageIndex = (languageIndex == 3)
                                ? 0
                                : (languageIndex + 1);
            }
            else
            {
                languageIndex = (languageIndex == 0)
                                ? 3
                                : (languageIndex - 1);
            }
        }
    }

    /** Show a bonus bubble for the collected coin type. */
    private void spawnBubble(int type)
    {
        // Shows a bubble naming the reward of the collected coin's slot.
        Image bubbleImg = null;

        // All three bubble images load on the first pickup and stay loaded; a failed load leaves
        // the bubble image null.
        if (upBossImage == null)
        {
            try
            {
                upBossImage = Image.createImage("/com/res2D/up_boss.png");
                upScoreImage = Image.createImage("/com/res2D/up_score.png");
                upHpImage = Image.createImage("/com/res2D/up_hp.png");
            }
            catch (Exception ex)
            {
            }
        }

        // Slot 0 coins show the boss bubble, slot 1 the health bubble, slots 2 and 3 the score
        // bubble.
        switch (type)
        {
            case 0:
                bubbleImg = upBossImage;
                break;

            case 1:
                bubbleImg = upHpImage;
                break;

            case 2:
            case 3:
                bubbleImg = upScoreImage;
                break;
        }

        // The first free slot takes it; when all four are busy the bubble is dropped.
        for (int i = 0; i < bubbleImages.length; i++)
        {
            if (!bubbleActive[i])
            {
                bubbleActive[i] = true;
                bubbleImages[i] = bubbleImg;
                bubbleTimes[i] = System.currentTimeMillis();
                break;
            }
        }
    }

    /** Render the about screen with localized art. */
    private void drawAbout(Graphics g)
    {
        // aboutBackground stays loaded between visits, while aboutText is dropped on leaving or on
        // a language change and reloaded here.
        try
        {
            if (aboutText == null)
            {
                if (aboutBackground == null)
                {
                    aboutBackground = Image.createImage("/com/res2D/aboutBG.png");
                }

                aboutText = Image.createImage("/com/res2D/about_" + languageCodes[languageIndex] + ".png");
            }
        }
        catch (Exception ex)
        {
        }

        g.drawImage(aboutBackground, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(aboutText, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Lower boss 1 into the arena. */
    private void dropPlatform()
    {
        // Lowers boss 1 by 5 per frame until it is at or below y 0; from 100 that takes 20 frames.
        float[] pos = new float[3];
        platform.getTranslation(pos);

        // Once at 0 the boss stays, since only the defeat phase moves it lower.
        if (pos[1] > 0.0f)
        {
            platform.setTranslation(pos[0], pos[1] - 5.0f, pos[2]);
        }
    }

    /** Let the defeated boss 1 sink while shaking sideways. */
    private void bouncePlatform()
    {
        // Only acts once the boss is at or below y 0: each frame it sinks 5 and steps 2 to one
        // side, alternating, so it jitters in place while falling.
        float[] pos = new float[3];
        platform.getTranslation(pos);

        // The intro has already brought the boss to 0, so the sinking starts on the first defeat
        // frame.
        if (pos[1] <= 0.0f)
        {
            platform.setTranslation(pos[0] - platformSwingStep, pos[1] - 5.0f, pos[2]);
            platformSwingStep *= -1.0f;
        }
    }

    /** Lower boss 2 into the arena. */
    private void dropLeftWing()
    {
        // Same descent as dropPlatform for boss 2.
        float[] pos = new float[3];
        leftWing.getTranslation(pos);

        if (pos[1] > 0.0f)
        {
            leftWing.setTranslation(pos[0], pos[1] - 5.0f, pos[2]);
        }
    }

    /** Let the defeated boss 2 sink while shaking sideways. */
    private void bounceLeftWing()
    {
        // Same sinking wobble as bouncePlatform for boss 2, sharing the one step value.
        float[] pos = new float[3];
        leftWing.getTranslation(pos);

        if (pos[1] <= 0.0f)
        {
            leftWing.setTranslation(pos[0] - platformSwingStep, pos[1] - 5.0f, pos[2]);
            platformSwingStep *= -1.0f;
        }
    }

    /** Lower boss 3 into the arena. */
    private void dropRightWing()
    {
        // Same descent as dropPlatform for boss 3.
        float[] pos = new float[3];
        rightWing.getTranslation(pos);

        if (pos[1] > 0.0f)
        {
            rightWing.setTranslation(pos[0], pos[1] - 5.0f, pos[2]);
        }
    }

    /** Let the defeated boss 3 sink while shaking sideways. */
    private void bounceRightWing()
    {
        // Same sinking wobble as bouncePlatform for boss 3, sharing the one step value.
        float[] pos = new float[3];
        rightWing.getTranslation(pos);

        if (pos[1] <= 0.0f)
        {
            rightWing.setTranslation(pos[0] - platformSwingStep, pos[1] - 5.0f, pos[2]);
            platformSwingStep *= -1.0f;
        }
    }

    /** Slide in the wanted poster with the boss bounty. */
    private void drawWantedPoster(Graphics g, int stageNum)
    {
        // stageNum is the world number (1–3); it picks wanted_01 to 03 and the bonus shown.
        if (wantedImage == null)
        {
            try
            {
                wantedImage = Image.createImage("/com/res2D/wanted_0" + stageNum + ".png");
            }
            catch (Exception ex)
            {
            }
        }

        g.drawImage(wantedImage, 37, wantedY, Graphics.TOP | Graphics.LEFT);

        // The clone overlay only shows at difficulties 0 and 1.
        if (stage != 2)
        {
            if (cloneImage == null)
            {
                try
                {
                    cloneImage = Image.createImage("/com/res2D/clone.png");
                }
                catch (Exception ex)
                {
                }
            }

            g.drawImage(cloneImage, 130, wantedY + 43, Graphics.TOP | Graphics.LEFT);
        }

        // Bonus digits are drawn from x 165 leftward in 15-pixel steps, units first; only a zero
        // ten-thousands digit is left out, so 1500 draws as four digits.
        int bonus = bonusScore[stageNum - 1];
        int[] digits = new int[5];
        boolean leading = false;

        // leading is only set at the top digit, after the lower ones are drawn, so lower zeros are
        // always drawn.
        for (int i = 0; i < 5; i++)
        {
            digits[i] = bonus % 10;
            bonus /= 10;

            if (i == 4 && digits[i] == 0)
            {
                leading = true;
            }
            else if (i == 4 || i == 0)
            {
                g.drawImage(numberImages[digits[i]], 165 - 15 * i, wantedY + 105, Graphics.TOP | Graphics.LEFT);
            }
            else if (digits[i] != 0 || !leading)
            {
                g.drawImage(numberImages[digits[i]], 165 - 15 * i, wantedY + 105, Graphics.TOP | Graphics.LEFT);
                leading = false;
            }
        }

        // Slides 16 pixels per frame from −100 and stops at 53 on the 10th frame.
        wantedY += 16;

        if (wantedY > 53)
        {
            wantedY = 53;
        }
    }

    /** Slide the active bonus bubbles in and back out. */
    private void drawBubbles(Graphics g)
    {
        // Each bubble slides in 20 pixels per frame toward x 175 for 1.5 seconds, then slides back
        // and frees its slot on reaching 240.
        long age = 0L;

        for (int i = 0; i < bubbleActive.length; i++)
        {
            if (bubbleActive[i])
            {
                age = System.currentTimeMillis() - bubbleTimes[i];
                g.drawImage(bubbleImages[i], bubbleX[i], bubbleY[i], Graphics.TOP | Graphics.LEFT);

                // The image is drawn at the old position, then the position is updated for the
                // next frame.
                if (age < 1500L)
                {
                    if (bubbleX[i] > 175)
                    {
                        bubbleX[i] -= 20;
                    }
                    else
                    {
                        bubbleX[i] = 175;
                    }
                }
                else if (bubbleX[i] < 240)
                {
                    bubbleX[i] += 20;
                }
                else
                {
                    bubbleX[i] = 240;
                    bubbleActive[i] = false;
                    bubbleImages[i] = null;
                }
            }
        }
    }

    /** Render the in-game menu and highlight the active entry. */
    private void drawOptionsMenu(Graphics g)
    {
        // The menu art loads on first open; errors are ignored, leaving the fields null.
        try
        {
            if (menu02Image == null)
            {
                menu02Image = Image.createImage("/com/res2D/menu_02_" + languageCodes[languageIndex] + ".png");

                if (soundOffImage == null)
                {
                    soundOffImage = Image.createImage("/com/res2D/sound_off_" + languageCodes[languageIndex] + ".png");
                    soundOnImage = Image.createImage("/com/res2D/sound_on_" + languageCodes[languageIndex] + ".png");
                    menuCursor = Image.createImage("/com/res2D/menu_cursor.png");
                }
            }
        }
        catch (Exception ex)
        {
        }

        g.drawImage(menu02Image, getWidth() / 2, 64, Graphics.HCENTER | Graphics.TOP);

        if (soundPlayer.enabled)
        {
            g.drawImage(soundOnImage, 136, 132, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            g.drawImage(soundOffImage, 136, 132, Graphics.LEFT | Graphics.TOP);
        }

        // Cursor row i sits at y 111 + 23i, matching the 23-pixel spacing of optionButtons.
        g.drawImage(menuCursor, 40, 111 + menuIndex * 23, Graphics.LEFT | Graphics.TOP);
    }

    /** Render the main menu sliding in from the top. */
    private void drawMainMenu(Graphics g)
    {
        // Slides the menu down 19 per frame until it reaches or passes menuTargetY, then pins it
        // there.
        if (menuTargetY > menuY)
        {
            menuY += 19;
        }
        else
        {
            menuY = menuTargetY;
        }

        // Loads the menu art here when the title load left it missing.
        if (menu01Image == null)
        {
            try
            {
                loadMenuRes();
            }
            catch (Exception ex)
            {
            }
        }

        g.drawImage(menu01Image, getWidth() / 2, menuY, Graphics.HCENTER | Graphics.TOP);

        // Flags are drawn 21 pixels apart starting at x 153, the same spacing used by
        // languageButtons.
        for (int i = 0; i < languageImages.length; i++)
        {
            g.drawImage(languageImages[i], 153 + i * 21, menuY + 72, Graphics.LEFT | Graphics.TOP);
        }

        g.drawImage(languageCursor, 153 + languageIndex * 21, menuY + 72, Graphics.LEFT | Graphics.TOP);

        if (soundPlayer.enabled)
        {
            g.drawImage(soundOnImage, getWidth() / 2 + 19, menuY + 94, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            g.drawImage(soundOffImage, getWidth() / 2 + 19, menuY + 94, Graphics.LEFT | Graphics.TOP);
        }

        // The cursor follows the menu slide: y is 49 + menuY + 23 × menuSelection.
        g.drawImage(menuCursor, 41, 49 + menuY + menuSelection * 23, Graphics.LEFT | Graphics.TOP);
    }

    /** Print heap usage to stdout when memory logging is on. */
    private void logMemory(boolean withGraphics, Graphics g)
    {
        if (!showMemory)
        {
            return;
        }

        if (withGraphics && g != null)
        {
            return;
        }

        System.out.println("Memory available : " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory());
    }

    /**
     * Resumes when the canvas returns; the pause menu opened on hide stays open until the player
     * picks an entry.
     */
    protected final void showNotify()
    {
        if (isTransitioning())
        {
            setTransitioning(false);
        }
    }

    /**
     * Five rows 38 pixels apart from y 82, digits drawn from x 185 leftward every 15 pixels; the
     * newest entry gets the menu cursor.
     */
    private void drawHighScores(Graphics g)
    {
        loadScoreBoard();
        int xDiff = 15;
        int yDiff = 38;
        int rightEdge = 185;
        int baseY = 82;
        boolean zeroCarry;
        int value;
        int[] digits = new int[5];
        // The banner is drawn first so the digits sit on top of it.
        g.drawImage(scoreUi, 14, 22, Graphics.TOP | Graphics.LEFT);

        for (int row = 0; row < 5; row++)
        {
            zeroCarry = false;
            value = highScores[row];

            // Same digit rule as the wanted poster: only a zero ten-thousands digit is skipped, so
            // 0 draws as 0000.
            for (int col = 0; col < 5; col++)
            {
                digits[col] = value % 10;
                value /= 10;

                if (col == 4 && digits[col] == 0)
                {
                    zeroCarry = true;
                }
                else if (col == 4 || col == 0)
                {
                    g.drawImage(numberImages[digits[col]], rightEdge - xDiff * col, baseY + yDiff * row, Graphics.TOP | Graphics.LEFT);
                }
                else if (digits[col] != 0 || !zeroCarry)
                {
                    g.drawImage(numberImages[digits[col]], rightEdge - xDiff * col, baseY + yDiff * row, Graphics.TOP | Graphics.LEFT);
                    zeroCarry = false;
                }
            }

            // highScoreIndex is only set by insertScore, so the cursor marks the score just
            // entered.
            if (highScoreIndex == row)
            {
                g.drawImage(menuCursor, 62, baseY + yDiff * row, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draw the story screen shown between stages. */
    private void drawCredits(Graphics g, int which, int worldNum, String code, int cycle)
    {
        // Loads the background and text for this screen once; advanceCredits drops them so the
        // next screen loads its own.
        if (cgBackgroundImage == null)
        {
            try
            {
                cgBackgroundImage = Image.createImage("/com/res2D/CGS_0" + worldNum + ".png");
                cgTextImage = Image.createImage("/com/res2D/CGStext_" + code + "_" + which + "_" + worldNum + ".png");
            }
            catch (Exception ex)
            {
            }
        }

        g.drawImage(cgBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // which is the difficulty plus one and chooses the text animation; values 4 and 5 from the
        // ending use the default slide.
        switch (which)
        {
            case 1:
            {
                // Scrolls the text up 3 pixels per frame from the bottom and holds it at y 60.
                int pos = getHeight() - cycle * 3;
                g.drawImage(cgTextImage, getWidth() / 2, pos < 60 ? 60 : pos, Graphics.TOP | Graphics.HCENTER);

                // advanceCredits is only asked once the animation is done, and it also waits for
                // 14 seconds to pass.
                if (pos < 60)
                {
                    advanceCredits();
                }

                break;
            }

            case 2:
            {
                // Drops the text in from above 3 pixels per frame and holds it at y 59.
                int posInv = 0 - cgTextImage.getHeight() + cycle * 3;
                g.drawImage(cgTextImage, getWidth() / 2, posInv > 59 ? 59 : posInv, Graphics.TOP | Graphics.HCENTER);

                if (posInv > 59)
                {
                    advanceCredits();
                }

                break;
            }

            case 3:
                g.drawImage(cgTextImage, getWidth() / 2, 60, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0, 0, 0);

                // Eight 40-pixel black bands shrink by 4 pixels per frame, fully open after 10
                // frames.
                for (int row = 0; row < 8; row++)
                {
                    g.fillRect(0, 0 + 40 * row, getWidth(), 40 - cycle * 4);
                }

                if (cycle >= 10)
                {
                    advanceCredits();
                }

                break;

            default:
            {
                // Two copies slide in from both sides 4 pixels per frame and meet at x 120 and the
                // mirrored position.
                int mirrored = -cgTextImage.getWidth() / 2 + cycle * 4;

                if (mirrored > 120)
                {
                    mirrored = 120;
                }

                g.drawImage(cgTextImage, mirrored, 60, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(cgTextImage, getWidth() - mirrored, 60, Graphics.TOP | Graphics.HCENTER);

                if (cycle >= 60)
                {
                    advanceCredits();
                }

                break;
            }
        }
    }

    /** Show the story screen, then continue with the given state. */
    private void startCredits(int target)
    {
        // Remembers the state to enter afterwards and switches to the story screen at once.
        nextState = target;
        state = 31;
        creditsStartTime = System.currentTimeMillis();

        // Targets 5, 11 and 17 fix the world for the story images; target 27 moves to the ending.
        if (target == 5)
        {
            world = 0;
        }
        else if (target == 11)
        {
            world = 1;
        }
        else if (target == 17)
        {
            world = 2;
        }
        else if (target == 27 && world == 3)
        {
            // Second ending call, made by advanceCredits: stage and world 4 pick the last story
            // screen.
            stage = 4;
            world = 4;
        }
        else if (target == 27)
        {
            // First ending call: stage and world 3 pick the first ending screen and make
            // advanceCredits chain a second one.
            stage = 3;
            world = 3;
        }
    }

    /** Leave the story screen after 14 seconds. */
    private void advanceCredits()
    {
        // After 14 seconds on the screen it enters nextState and drops the story images.
        if (System.currentTimeMillis() - creditsStartTime > 14000L)
        {
            state = nextState;
            creditsTick = 0;
            cgBackgroundImage = null;
            cgTextImage = null;

            // With stage 3 a second ending screen follows through startCredits.
            if (stage == 3)
            {
                startCredits(27);
            }
            else if (stage == 4)
            {
                // With stage 4 the game data resets for the next game before state 27 runs.
                won = false;
                stage = 0;
                world = 0;
            }
        }
    }
}
