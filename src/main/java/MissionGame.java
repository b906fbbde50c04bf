/*
 * Runs a tile-map action game on one canvas. A thread started by the constructor loops until state
 * goes below 0. Each pass ticks a line-based script, does the work of the current state (splash,
 * menus, play, loading, messages, death, pause or mission complete), then waits out frameDelay. In
 * play, key presses set held flags that updatePlayer turns into movement and shots, on-screen
 * enemies steer and fire, and bullets kept in parallel static arrays move, home and collide with
 * actors and with each other. paint draws the map from an off-screen buffer shifted a tile at a
 * time, then actors sorted by depth, bullets, explosions and the status bar. Mission scripts from
 * resource packs load maps, spawn actors, pan the camera and read and set variables in a shared
 * define table, holding themselves through loopState while a load, message or pan runs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MissionGame extends BaseCanvas implements Runnable {
	/**
	 * Index 0 is the about text and index 1 the help text. Both are wrapped by wrapText at screen
	 * width minus 30 and shown as MenuSlot lists in states 104 and 102.
	 */
	static final String[] infoTexts = {
		"\n[游戏关于]  \n\n    美女小莎酷爱赛车，是远近闻名的赛车手，她在赛车中作出很多超高难度的技巧。在一次专门为赛车手筹划的比赛上，小莎被要求解决掉各种各样的敌人，并且拿到隐藏的道具，才能通过比赛，得到高额奖金。\n\n版本号：1.0.0\n发行商\n 示例发行商\n\n客服电话\n000-00000000\n客服E-mail\n support@publisher.example\n\n",
		"\n[游戏帮助]\n\n按键说明：\n移动：方向键 或 2,4,6,8；\n右软键：游戏菜单；\n左软键：任务提示；\n5键：普通武器攻击；\n1键：选择副武器；\n3键：副武器攻击；\n游戏中每杀死一个小兵按“装甲整修(立即执行)”“散弹枪”“高能热波”“光子炮”顺序循环更换副武器。\n\n"
	};
	
	/**
	 * Entry order matches the menuIndex cases in handleKey for state 101: 0 opens mission select,
	 * 1 help, 2 about and 3 quits.
	 */
	static final String[] mainMenuItems = {
		"开始游戏", "游戏帮助", "游戏关于", "退出游戏"
	};
	/**
	 * Labels for the mission select list. The list holds saveData[1] entries, and entry i is
	 * labelled with numeral i.
	 */
	static final String[] missionNumerals = {
		"一", "二", "三", "四", "五"
	};
	/**
	 * Shown by the mission hint key during play. It is indexed by missionValue - 1 after
	 * missionValue is clamped to 1..5, so the index is 0 to 4.
	 */
	static final String[] missionObjectives = { 
		"绕过或杀了敌人，尽快进入第二关",
		"集齐5个金条",
		"彻底打倒'雷霆号'飞行器",
		"消灭'雄狮号'陆行器",
		"击落天上庞大的飞行器，终极强敌--神鸟号"
	};
	static final String[] onOffLabels = {
		"开", "关"
	};
	/**
	 * Cycled with frameCounter % 3 on the loading view (state 13), one entry per run tick.
	 */
	static final String[] loadingFrames = {
		"加载中...", "加载中..", "加载中."
	};
	/**
	 * Entry order matches selectedEntry in the state 18 branch of handleKey: 0 resumes, 1 opens
	 * help and 2 leaves for the title.
	 */
	static final String[] pauseItems = {
		"返回游戏", "游戏帮助", "退出游戏"
	};
	/**
	 * Mode shared by run, paint and handleKey. run loops while it is 0 or more, so -1 ends the
	 * game thread. Values used here: 100 splash, 101 title, 102 help, 103 mission select, 104
	 * about, 11 play, 13 loading, 14 message, 15 camera pan, 17 death, 18 pause, 21 mission
	 * complete, 22 timed play, 23 hidden.
	 */
	static byte state; 
	/**
	 * State to go back to when a help list or message closes. showMessage records the state it
	 * interrupted here.
	 */
	byte menuReturnState; 
	/**
	 * State saved by hideNotify and restored by resumeState. A hide while already in state 23
	 * keeps the earlier value.
	 */
	byte lastState;
	/**
	 * Held-key flags. handleKey sets them on press, dispatchKeyUp clears them on release, and
	 * updatePlayer reads them on the game thread, so movement lasts as long as the key is down.
	 */
	boolean moveUpHeld; 
	boolean moveDownHeld; 
	boolean moveLeftHeld; 
	boolean moveRightHeld; 
	/**
	 * While true, handleKey drops every key except in state 23. lockPlay and camera pans set it;
	 * returnToPlay and endCameraMove clear it.
	 */
	boolean inputLocked; 
	boolean starHeld; 
	boolean poundHeld; 
	boolean selectHeld; 
	/**
	 * Set by both fire keys. actionType tells fireWeapon whether the primary or the secondary
	 * weapon is used.
	 */
	boolean fireHeld; 
	static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE); 
	// Direction codes in rotation order.
	static byte[] dirOrder = { 3, 6, 4, 8, 1, 7, 2, 5 }; 
	/**
	 * Beam colours, picked per frame with bulletAge & 3 in drawBullets, so the four entries repeat
	 * every four frames.
	 */
	static int[] laserColors = { 65280, 255, 16776960, 16711680 };
	static int angle90 = 90; 
	static int angle180 = 180; 
	static int sPlayerDirection = 270; 
	static int spareA = 0; 
	static int spareB = 0; 
	private Thread gameThread; 
	/**
	 * Minimum milliseconds per run iteration. run spins with Thread.yield until this much time has
	 * passed, and message timers count in steps of it.
	 */
	public static int frameDelay; 
	/**
	 * Title-screen pack. loadLevelFile drops it and loadTitleScreen reopens it when it is null.
	 */
	static ResourcePack packMain; 
	/**
	 * Pack of the current level, replaced by enterLevel. loadScript falls back to packCommon when
	 * a name is not found here.
	 */
	static ResourcePack packLevel; 
	/**
	 * Shared pack, opened on splash frame 10. The bullet and actor tables, HUD images and mission
	 * scripts come from it.
	 */
	static ResourcePack packCommon; 
	String blankText = " "; 
	Random random = new Random(); 
	static Image splashImage; 
	static Image menuBackground; 
	static Image barImage;  
	static Image lifeImage; 
	static Image weaponImage; 
	static Image cannonImage; 
	static Image fontImage; 
	static Image hostageImage; 
	static Image itemImage; 
	static Image spareImage; 
	static Image arrowImage; 
	static Image helpImage;
	static Image adImage; 
	static Image completeImage; 
	static Image messageIcon; 
	static Image shotFragImage; 
	static Image bomb1Image; 
	static Image bomb2Image; 
	int menuIndex; 
	int selectedEntry; 
	MenuSlot helpMenu; 
	MenuSlot aboutMenu; 
	MenuSlot startMenu; 
	/**
	 * Two bytes kept as record 1 of the ST2 store. saveData[1] is the number of missions offered
	 * on the mission select list; setVar raises it for ms and resetGame writes it back.
	 */
	static byte[] saveData = new byte[2]; 
	/**
	 * Length in ms of a timed play period started by script command R. run compares it with the
	 * time since timedPlayStart.
	 */
	int timedPlayDuration; 
	long timedPlayStart; 
	/**
	 * Guard so a reentrant updatePlayer call returns at once instead of moving the player twice.
	 */
	boolean updatingPlayer = false; 
	/**
	 * Map file bytes: four header bytes (columns, rows, tile width, tile height), two bytes per
	 * cell for layers 0 and 1, then the trigger table and layer count. A negative cell byte marks
	 * a blocked cell.
	 */
	byte[] mapData; 
	Image mapImage;
	int mapLayerCount; 
	static Actor player; 
	/**
	 * Slot 0 holds the player once loadMap runs; enemies use slots 1 to actorCount, each at its
	 * own index. A null slot is a removed or killed actor, and loops skip it.
	 */
	static Actor[] actors; 
	/**
	 * spawnActor stops when actorCount reaches actorLimit - 1, so the highest slot used is 119.
	 */
	static byte actorLimit = 120; 
	static byte scriptCapacity = 100; 
	byte tileLayers = 2; 
	/**
	 * Offset from world to screen coordinates: screen x = world x + cameraX. Scrolling right or
	 * down makes it more negative; scrolling left or up is allowed only while the value is below
	 * 0.
	 */
	static int cameraX; 
	static int cameraY; 
	String currentLevel; 
	/**
	 * Parallel with triggerCells: entry i names the script started when the player enters cell
	 * triggerCells[i].
	 */
	String[] triggerScripts; 
	int[] triggerCells; 
	int mapCols; 
	int mapRows; 
	int tileWidth; 
	int tileHeight; 
	int mapTileWidthCount; 
	int mapTileHeightCount; 
	/**
	 * Number of used entries in the image cache, reset by clearSprites. spriteNames and
	 * spriteImages are parallel, with room for spriteCapacity names.
	 */
	static byte spriteCount; 
	static byte spriteCapacity = 30; 
	static String[] spriteNames = new String[spriteCapacity]; 
	static Image[] spriteImages = new Image[spriteCapacity]; 
	/**
	 * Outputs of canStep. cellIndexAt is the last map cell probed, wallHit is set when a map cell
	 * blocked the step, and touchedPlayer when an enemy ran into the player.
	 */
	int cellIndexAt; 
	boolean wallHit; 
	boolean touchedPlayer; 
	/**
	 * Read cursor into mapData, used by nextMapByte while loadMap parses the header and the
	 * trigger table.
	 */
	int readPos; 
	/**
	 * Counts run iterations. Many timers key off it: enemy updates on even values, splash timing,
	 * the complete screen, and the blinking radar and arrows. Several modes reset it.
	 */
	int frameCounter; 
	/**
	 * Frames the fire key has been held. fireWeapon fires the primary and spread weapons on odd
	 * counts, and dispatchKeyUp resets it, so the first frame of a new press fires.
	 */
	int keyHoldCount; 
	String pendingLevel = null; 
	/**
	 * Cell the player stood on at the last move, so a trigger cell starts its script only on entry
	 * and not on every frame spent inside it.
	 */
	int lastTileIndex; 
	String loadedPath; 
	String previousLevel; 
	String levelName = new String(" ");
	/**
	 * Highest actor slot handed out; loops run from 1 to actorCount inclusive. Removing an actor
	 * does not lower it.
	 */
	int actorCount; 
	/**
	 * 0 when the primary fire key was last pressed, 1 for the secondary key.
	 */
	int actionType; 
	/**
	 * Shots in flight for bullet types 1, 8, 9 and 10. fireWeapon adds to them and updateBullets
	 * subtracts on expiry, wall stops and hits, which caps how many shots of each weapon are out
	 * at once.
	 */
	int primaryInFlight; 
	int spreadInFlight; 
	int waveInFlight; 
	int beamInFlight; 
	int lives; 
	/**
	 * Mirror of script variable ms, set through setVar. It selects the mission hint and whether
	 * the complete screen announces a next mission.
	 */
	int missionValue; 
	int missionIndex;  
	/**
	 * Mirror of script variable RZ. While it is above 0, KEY_NUM1 grants choice (weaponIndex - 1)
	 * & 3 and resets RZ to 0, and the HUD shows the matching icon.
	 */
	int weaponIndex; 
	/**
	 * Explosion pool of parallel arrays. spawnEffect fills a slot and drawEffects advances and
	 * frees it, so an effect's length is counted in paints.
	 */
	static byte maxEffects = 50;  
	static boolean[] effectActive = new boolean[maxEffects]; 
	static int[] effectX = new int[maxEffects]; 
	static int[] effectY = new int[maxEffects]; 
	static byte[] effectFrame = new byte[maxEffects]; 
	static byte[] effectType = new byte[maxEffects]; 
	/**
	 * Bullet-kind names from /x.bss, read on the first level load and indexed by bullet type.
	 * tileNameIds gives the image name loaded into tileImages.
	 */
	String[] tileNames; 
	String[] tileNameIds; 
	String[] tileNameAlt; 
	Image[] tileImages; 
	/**
	 * Bullet-kind columns from /x.bst. Spawn calls pass tileAnimFrames as speed, tileAnimStep as
	 * lifetime in frames and tileFrames as damage. weaponLimits caps shots in flight per kind.
	 */
	int[] tileFrames; 
	int[] tileFrameCounts; 
	byte[] weaponLimits; 
	byte[] tileAnimFrames; 
	byte[] tileAnimStep; 
	/**
	 * Per-kind flags read by updateBullets: tileFlagB non-zero leaves an explosion when a shot
	 * expires, tileSolid 1 makes it home on the player, tileBlocked 0 makes walls stop it, and
	 * tileFlagC 1 lets player shots destroy it.
	 */
	byte[] tileFlagA; 
	byte[] tileFlagB; 
	byte[] tileSolid; 
	byte[] tileBlocked; 
	byte[] tileFlagC; 
	/**
	 * Bullet pool of parallel arrays, one slot per bullet. Owner 0 is the player and 1 an enemy.
	 * spawnBullet takes the first inactive slot; updateBullets moves, ages and collides the
	 * bullets.
	 */
	static byte maxBullets = 50; 
	static boolean[] bulletActive = new boolean[maxBullets]; 
	static int[] bulletX = new int[maxBullets]; 
	static int[] bulletY = new int[maxBullets]; 
	static Image[] bulletImage = new Image[maxBullets]; 
	static byte[] bulletDir = new byte[maxBullets]; 
	static byte[] bulletSpeed = new byte[maxBullets]; 
	static byte[] bulletLife = new byte[maxBullets]; 
	static int[] bulletDamage = new int[maxBullets]; 
	static boolean[] bulletPierce = new boolean[maxBullets]; 
	static byte[] bulletOwner = new byte[maxBullets]; 
	static int[] bulletAge = new int[maxBullets]; 
	static int[] bulletType = new int[maxBullets]; 
	static boolean[] bulletAltSlot = new boolean[maxBullets]; 
	/**
	 * Player shots can destroy at most this many enemy bullets per frame; updateBullets lists the
	 * candidates in nearbyBullets.
	 */
	static int nearbyCapacity = 10; 
	int[] nearbyBullets = new int[nearbyCapacity]; 
	int nearbyCount; 
	/**
	 * Actor-kind tables from /x.sgs and /x.sgr, read on the first level load and indexed by actor
	 * kind.
	 */
	static String[] actorNames; 
	static String[] actorSprites; 
	static String[] actorMessages; 
	static int[] actorHp; 
	static byte[] actorSpeed; 
	static int[] actorWidth; 
	static int[] actorHeight; 
	static int[] actorHitOffX; 
	static int[] actorHitOffY; 
	static int[] actorHitW; 
	static byte[] actorHitH; 
	static byte[] actorWeapon; 
	static byte[] actorShoots; 
	static byte[] actorMobile; 
	static byte[] actorPassive; 
	static byte[] actorPickup; 
	static byte[] actorTouchDamage; 
	static byte[] actorTargetable; 
	static byte[] actorAnimFrames; 
	static byte[] actorFlagJ; 
	static byte[] actorFlagK; 
	static byte[] actorFlagL; 
	static byte[] unused; 
	/**
	 * Remaining pixels of a script-driven camera pan and the pixels moved per tick. panCamera
	 * counts the remainders down to zero.
	 */
	int cameraDx; 
	int cameraDy; 
	int cameraStep; 
	/**
	 * Camera tile saved by jumpToTile; resumeCamera pans back to it.
	 */
	int camTileX; 
	int camTileY; 
	/**
	 * Pan mode; only 50 is handled. endCameraMove sets it to -1.
	 */
	static int cameraMode; 
	int cameraTicks; 
	/**
	 * True while a pan runs. updateGameFrame then leaves repainting to panCamera.
	 */
	boolean cameraFlying; 
	int startDelay = 20; 
	/**
	 * The shared tables and HUD images are read only on the first loadLevelFile call.
	 */
	boolean firstLoad = true; 
	/**
	 * Slots of actors on screen this frame, rebuilt by updateGameFrame. Entry 0 is always the
	 * player's slot; bullet collisions and drawing use only these actors.
	 */
	int[] visibleActorIdx = new int[50]; 
	int visibleActorCount = 0; 
	/**
	 * Bullet type of each weapon: [0] primary, [1] secondary. The fire key sets [0] to 1; KEY_NUM1
	 * sets [1] to 8, 9 or 10.
	 */
	byte[] weaponSlots = new byte[2]; 
	public static Image hlpSdImage; 
	/**
	 * Exit cell in tiles for the HUD radar, set by script command g. With both at 0 the radar dot
	 * is hidden.
	 */
	int exitX; 
	int exitY; 
	/**
	 * Sixteen dot offsets on a circle of radius 13 around the radar centre, 22.5 degrees apart.
	 * Index 0 is straight right (13, 0), 4 straight up (0, -13), 8 left and 12 down.
	 */
	byte[] radarDotX = { 
		13, 12, 9, 5, 0, -5, -9, -12, -13, -12, -9, -5, 0, 5, 9, 12 
	};
	byte[] radarDotY = { 
		0, -5, -9, -12, -13, -12, -9, -5, 0, 5, 9, 12, 13, 12, 9, 5 
	}; 
	int playerTileX; 
	int playerTileY; 
	int relDx; 
	int relDy; 
	int absDx; 
	int absDy;  
	int dirCode;  
	int hpValue = 0; 
	/**
	 * Seven pixel waypoints for a kind 10 actor, set by spawnActor, and the action taken on
	 * reaching each one.
	 */
	static int[] enemyTargetX = new int[7]; 
	static int[] enemyTargetY = new int[7]; 
	static int[] waypointAction = new int[7]; 
	/**
	 * Waypoint the kind 10 actor is heading for. randomReady false means a new one is drawn on the
	 * next update.
	 */
	public boolean randomReady = false; 
	public int randomIndex = 0; 
	/**
	 * Left and right x limits of a kind 16 patrol, 120 px apart, set by spawnActor.
	 */
	static int[] bounds = new int[2]; 
	/**
	 * x of the kind 16 beam, the actor's x + 34. Type 5 bullets are drawn and hit-tested at this
	 * column rather than at their own x.
	 */
	int bossBeamX = 0; 
	byte[] shakeTable2 = { 21, 11, 2, 0 };
	byte[] shakeTable = { 16, 13, 7, 6 }; 
	int spareField = 0; 
	/**
	 * When set, closing a message returns to the title screen. lockPlay clears it.
	 */
	boolean levelChanging; 
	MenuSlot pauseMenu; 
	MenuSlot messagePanel; 
	MenuSlot missionMenu; 
	/**
	 * Auto-close time of the open message in ms, 0 meaning wait for a key, and the time it has
	 * been open, which grows by frameDelay per tick.
	 */
	int messageTimer; 
	int messageElapsed;
	static String[] messageLines; 
	boolean menuEnabled = true; 
	String scriptName; 
	/**
	 * Index of the next script line; tickScript runs it and then increments it.
	 */
	private static int scriptIndex; 
	/**
	 * Lines of the running script, with blank lines left out.
	 */
	private static ObjectList scriptLines; 
	/**
	 * Script variables as Variable entries, matched by name without regard to case.
	 */
	public static ObjectList defineTable; 
	/**
	 * Script runner state: 3 runs one line per tick, 4 holds the script while a load, message, pan
	 * or timed play finishes, and 5 means no script is running. Trigger cells start a script only
	 * at 5.
	 */
	public static int loopState; 
	String currentPath; 
	/**
	 * Camera tile the map buffer was last drawn for; updateScroll compares it with the current
	 * one.
	 */
	int lastCamTileX; 
	int lastCamTileY; 
	/**
	 * Screen size in whole 16 px tiles, set by loadMap.
	 */
	int viewTilesX; 
	int viewTilesY; 
	/**
	 * Frames per row of the tileset image.
	 */
	int mapStride; 
	int mapCellCount; 
	public int[] tileXs; 
	public int[] tileYs; 
	/**
	 * Makes the next updateScroll redraw the whole buffer; loadMap sets it.
	 */
	public boolean needsFullRedraw = true; 
	Graphics offGraphics; 
	/**
	 * Map tiles around the view, one tile larger than the screen in each direction so the partial
	 * tiles at the edges are covered.
	 */
	Image mapBuffer; 
	/**
	 * One tile row high; updateScroll copies buffer rows through it to shift the map.
	 */
	Image scrollBuffer; 
	int minSortY; 
	int minSortPos; 
	int minYIdx;
	int actorCountVisible; 
	int actorDrawCount; 
	int[] actorSortY; 
	int[] sortOrder; 
	int[] actorDrawIdx; 
	Actor curActor; 
	int tileIndex; 
	int tileRight; 
	int tileBottom; 
	int tileLeft; 
	int tileTop; 
	Actor tmpActor; 
	Actor tmpActor2; 
	/**
	 * Half a bullet's frame size, its centre offset, reset by updateBullets for each bullet.
	 */
	int effectEndX; 
	int effectEndY; 
	int dxToActor; 
	int dyToActor; 
	int absDxToActor; 
	int absDyToActor; 
	/**
	 * Temporaries for turning one step through dirOrder, shared by the homing code and movePlayer.
	 */
	int cursorIdx; 
	int cursorTarget; 
	int rotSteps = 0; 
	int spriteTimer; 
	int rotIndex; 
	boolean rotReverse; 
	String debugInfo = "11111"; 
	String debugDefault = "22222"; 

	/**
	 * Reads progress from record store ST2, creating record 1 with both bytes 1 when the store is
	 * empty, so mission one is offered at first start. A store error is only printed. It then
	 * opens the title pack, enters the splash state and starts the game thread.
	 */
	public MissionGame() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("ST2", true);
			if (recordStore.getNumRecords() > 0) {
				saveData = recordStore.getRecord(1);
			} else {
				saveData[1] = 1;
				saveData[0] = 1;
				recordStore.addRecord(saveData, 0, saveData.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("db error ");
		}
		
		packMain = new ResourcePack("/ma.pak", true);
		splashImage = packMain.loadImage("/mo.png");
		startDelay = 30;
		state = 100;
		frameDelay = 80;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Writes both progress bytes over record 1; errors are dropped.
	 */
	private void saveRecord() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("ST2", true); 
			recordStore.setRecord(1, saveData, 0, saveData.length); 
			recordStore.closeRecordStore(); 
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Needs packCommon open: the splash calls it after frame 45, when the pack has been open since
	 * frame 10, and resetGame calls it to leave a level. It loads the menu images, builds the main
	 * menu and enters state 101.
	 */
	public void loadTitleScreen() {
		if (packMain == null) {
			packMain = new ResourcePack("/ma.pak", true);
		}
		splashImage = null;
		System.gc(); 
		menuBackground = packMain.loadImage("/m.png");
		adImage = packMain.loadImage("/ad.png");
		itemImage = packCommon.loadImage("/item.png");
		arrowImage = packMain.loadImage("/ar.png");
		messageIcon = packCommon.loadImage("/mm.png");
		hlpSdImage = packCommon.loadImage("/hlpSd.png"); 
		startMenu = new MenuSlot(null, mainMenuItems, 23, 85, mainMenuItems.length, 1, menuFont
				.stringWidth(mainMenuItems[0])); 
		startMenu.show(); 
		startMenu.update(); 
		startMenu.rows = 1; 
		MenuSlot.icon = itemImage; 
		menuIndex = 0; 
		state = 101; 
	}

	/**
	 * Fresh arrays drop every bullet of the previous map; loadMap calls this and then zeroes the
	 * in-flight counters.
	 */
	private void initBullets() {
		bulletActive = new boolean[maxBullets];
		bulletX = new int[maxBullets];
		bulletY = new int[maxBullets];
		bulletImage = new Image[maxBullets]; 
		bulletDir = new byte[maxBullets]; 
		bulletSpeed = new byte[maxBullets];
		bulletLife = new byte[maxBullets];
		bulletDamage = new int[maxBullets]; 
		bulletPierce = new boolean[maxBullets];
		bulletOwner = new byte[maxBullets]; 
		bulletAge = new int[maxBullets]; 
		bulletType = new int[maxBullets]; 
	}

	/**
	 * Runs once per play frame, after the enemies update. A first pass expires, moves, steers and
	 * collides each bullet; a second pass lets player shots destroy enemy bullets listed during
	 * the first. A plain shot that hits ends the whole method at once, so bullets after it are not
	 * moved this frame.
	 */
	private void updateBullets() {
		nearbyCount = 0; 
		effectEndX = 0; 
		effectEndY = 0;
		for (int i = 0; i < maxBullets; i++) { 
			if (bulletActive[i]) { 
				// Frames are square, so the image height is the frame size on both axes; half of
				// it puts the hit point at the bullet's centre.
				effectEndX = bulletImage[i].getHeight() / 2; 
				effectEndY = bulletImage[i].getHeight() / 2;
				// bulletLife is a frame count. The per-weapon counters are decremented here as
				// well as on hits and walls, so fireWeapon's limits recover.
				if (bulletAge[i] >= bulletLife[i]) { 
					bulletActive[i] = false; 
					switch (bulletType[i]) { 
					case 1:
						primaryInFlight--; 
						break;
					case 8:
						spreadInFlight--; 
						break;
					case 9:
						waveInFlight--; 
						break;
					case 10:
						beamInFlight--; 
						break;
					default:
						break;
					}
					// For kinds with tileFlagB set, an expired shot leaves a type 1 explosion
					// centred on it; its frames are about 24 px, hence the - 12.
					if (tileFlagB[bulletType[i]] != 0) { 
						spawnEffect(bulletX[i] + effectEndX - 12,
								bulletY[i] + effectEndY - 12, 1); 
					}
				} else { 
					// Live bullets of destructible kinds are listed for the second pass; past 10,
					// the rest cannot be destroyed this frame.
					if (tileFlagC[bulletType[i]] == 1 && nearbyCount < nearbyCapacity) { 
						nearbyBullets[nearbyCount] = i; 
						nearbyCount++; 
					}
					bulletAge[i]++; 
					// Direction codes: 1 moves down, 2 left, 3 up, 4 right, 5 up-left, 6 up-right,
					// 7 down-left, 8 down-right. Diagonals move speed - 2 on each axis; at speed
					// 6, code 8 moves 4 px right and 4 px down.
					switch (bulletDir[i]) { 
					case 1:
						bulletY[i] += bulletSpeed[i]; 
						break;
					case 2:
						bulletX[i] -= bulletSpeed[i]; 
						break;
					case 3:
						bulletY[i] -= bulletSpeed[i]; 
						break;
					case 4:
						bulletX[i] += bulletSpeed[i]; 
						break;
					case 5:
						bulletY[i] -= bulletSpeed[i] - 2; 
						bulletX[i] -= bulletSpeed[i] - 2; 
						break;
					case 6:
						bulletY[i] -= bulletSpeed[i] - 2; 
						bulletX[i] += bulletSpeed[i] - 2; 
						break;
					case 7:
						bulletY[i] += bulletSpeed[i] - 2; 
						bulletX[i] -= bulletSpeed[i] - 2; 
						break;
					case 8:
						bulletX[i] += bulletSpeed[i] - 2; 
						bulletY[i] += bulletSpeed[i] - 2; 
						break;
					default:
						break;
					}
					if (bulletType[i] == 10) { 
						// The beam follows the player.
						switch (player.dir) { 
						case 1: 
							// The two beams of a volley stay at fixed offsets from the player. For
							// up and down, the altSlot beam sits at +2 and the other 17 px further
							// along x; for left and right, the other sits 15 px further along y.
							// These match where fireWeapon spawned them.
							if (bulletAltSlot[i]) { 
								bulletX[i] = player.posX + 2;
								bulletY[i] = player.posY
										+ (player.height - tileImages[10].getHeight()) / 2; 
							} else {
								bulletX[i] = player.posX + 2 + 17;
								bulletY[i] = player.posY
										+ (player.height - tileImages[10].getHeight()) / 2; 
							}
							bulletDir[i] = 1; 
							break;
						case 2: 
							if (bulletAltSlot[i]) { 
								bulletX[i] = player.posX
										+ (player.width - tileImages[9]
												.getHeight()) / 2;
								bulletY[i] = player.posY + 2; 
							} else {
								bulletX[i] = player.posX
										+ (player.width - tileImages[9]
												.getHeight()) / 2;
								bulletY[i] = player.posY + 2 + 15; 
							}
							bulletDir[i] = 2; 
							break;
						case 3: 
							if (bulletAltSlot[i]) { 
								bulletX[i] = player.posX + 2;
								bulletY[i] = player.posY
										+ (player.height - tileImages[10].getHeight()) / 2; 
							} else {
								bulletX[i] = player.posX + 2 + 17;
								bulletY[i] = player.posY
										+ (player.height - tileImages[10].getHeight()) / 2; 
							}
							bulletDir[i] = 3; 
							break;
						case 4: 
							if (bulletAltSlot[i]) { 
								bulletX[i] = player.posX
										+ (player.width - tileImages[9]
												.getHeight()) / 2;
								bulletY[i] = player.posY + 2; 
							} else {
								bulletX[i] = player.posX
										+ (player.width - tileImages[9]
												.getHeight()) / 2;
								bulletY[i] = player.posY + 2 + 15; 
							}
							bulletDir[i] = 4; 
							break;
						default:
							break;
						}
					} else if (tileSolid[bulletType[i]] == 1 && bulletAge[i] % 3 == 0) { 
						// Homing bullet: turn one step towards the player.
						int dx = bulletX[i] - player.posX; 
						int dy = bulletY[i] - player.posY; 
						int adx = Math.abs(dx);
						int ady = Math.abs(dy);
						int newDir;
						// Inside a 3:1 ratio of the axes the bullet picks a diagonal, otherwise
						// the dominant axis. Example: dx 30, dy -5 (bullet right of and above the
						// player): 30 >= 15, so code 2, left. This runs only on every third frame
						// of the bullet's age.
						if (dx >= 0) { 
							if (dy >= 0) { 
								if (adx >= ady * 3) {
									newDir = 2; 
								} else if (ady >= adx * 3) {
									newDir = 3; 
								} else {
									newDir = 5; 
								}
							} else if (adx >= ady * 3) {
								newDir = 2; 
							} else if (ady >= adx * 3) {
								newDir = 1; 
							} else {
								newDir = 7; 
							}
						} else if (dy >= 0) { 
							if (adx >= ady * 3) {
								newDir = 4; 
							} else if (ady >= adx * 3) {
								newDir = 3; 
							} else {
								newDir = 6; 
							}
						} else if (adx >= ady * 3) {
							newDir = 4; 
						} else if (ady >= adx * 3) {
							newDir = 1; 
						} else {
							newDir = 8; 
						}
						// Find the current and wanted positions in the clockwise dirOrder ring.
						cursorIdx = 0; 
						cursorTarget = 0; 
						for (int k = 0; k < dirOrder.length; k++) { 
							if (dirOrder[k] == bulletDir[i]) {
								cursorIdx = k;
							}
							if (dirOrder[k] == newDir) {
								cursorTarget = k;
							}
						}
						rotReverse = false; 
						rotSteps = 0; 
						spriteTimer = 0; 
						rotIndex = cursorIdx; 
						// Count clockwise steps from current to wanted. More than 4 means the
						// other way round is shorter, so the bullet turns counterclockwise.
						// Example: facing 3 (index 0), wanted 7 (index 5): 5 steps, so it turns
						// one step back to 5 (index 7).
						while (rotIndex != cursorTarget) { 
							rotIndex++; 
							if (rotIndex >= dirOrder.length) {
								rotIndex = 0; 
							}
							rotSteps++; 
						}
						if (rotSteps > 4) { 
							rotReverse = true; 
						}
						if (rotReverse) { 
							if (cursorIdx > 0) {
								cursorIdx--; 
							} else {
								cursorIdx = dirOrder.length - 1; 
							}
						} else if (cursorIdx + 1 < dirOrder.length) {
							cursorIdx++; 
						} else {
							cursorIdx = 0;
						}
						bulletDir[i] = dirOrder[cursorIdx];
					}
					// Only bullet kinds with tileBlocked 0 stop on walls, and only while inside
					// the map. The bounds check keeps the cell index inside mapData. A stopped
					// shot gives its in-flight count back, as on expiry and on hits.
					if (tileBlocked[bulletType[i]] == 0
							&& bulletX[i] > 0 && bulletX[i] < mapCols << 4
							&& bulletY[i] > 0 && bulletY[i] < mapRows << 4
							&& !isTileWalkable((bulletX[i] >> 4) + (bulletY[i] >> 4) * mapCols)) { 
						bulletActive[i] = false; 
						switch (bulletType[i]) {
						case 1:
							primaryInFlight--;
							break;
						case 8:
							spreadInFlight--;
							break;
						case 9:
							waveInFlight--;
							break;
						case 10:
							beamInFlight--;
							break;
						default:
							break;
						}
					}
					// Player shot: tested against each on-screen actor except the player (entry
					// 0), and only actors with targetable 1.
					if (bulletOwner[i] == 0) { 
						if (visibleActorCount > 1) { 
							curActor = null; 
							for (int actorIdx = 1; actorIdx < visibleActorCount; actorIdx++) { 
								curActor = actors[visibleActorIdx[actorIdx]];
								if (curActor != null) { 
									if (curActor.targetable == 1) { 
										// A beam hits every actor along its line instead of at a
										// point and stays alive, so it damages each such actor
										// every frame. For code 1 (down), the actor's hit box must
										// span the beam's centre x and start below the beam.
										if (bulletType[i] == 10) {
											switch (bulletDir[i]) {
											case 1:
												if (curActor.posX
														+ curActor.hitOffX < bulletX[i]
														+ effectEndX
														&& curActor.posX
																+ curActor.hitOffX
																+ curActor.hitW > bulletX[i]
																+ effectEndX
														&& curActor.posY
																+ curActor.hitOffY > bulletY[i]
																+ effectEndY) {
													spawnEffect(bulletX[i],
															curActor.posY
																	+ curActor.hitOffY
																	+ (curActor.hitH >> 1),
															0);
													applyDamage(curActor,
															bulletDamage[i], 0);
												}
												break;
											case 2:
												if (curActor.posY
														+ curActor.hitOffY < bulletY[i]
														+ effectEndY
														&& curActor.posY
																+ curActor.hitOffY
																+ curActor.hitH > bulletY[i]
																+ effectEndY
														&& curActor.posX
																+ curActor.hitOffX < bulletX[i]
														+ effectEndX) {
													spawnEffect(curActor.posX
															+ curActor.hitOffX
															+ (curActor.hitW >> 1),
															bulletY[i], 0);
													applyDamage(curActor,
															bulletDamage[i], 0);
												}
												break;
											case 3:
												if (curActor.posX
														+ curActor.hitOffX < bulletX[i]
														+ effectEndX
														&& curActor.posX
																+ curActor.hitOffX
																+ curActor.hitW > bulletX[i]
																+ effectEndX
														&& curActor.posY
																+ curActor.hitOffY < bulletY[i]
														+ effectEndY) {
													spawnEffect(bulletX[i],
															curActor.posY
																	+ curActor.hitOffY
																	+ (curActor.hitH >> 1),
															0);
													applyDamage(curActor,
															bulletDamage[i], 0);
												}
												break;
											case 4:
												if (curActor.posY
														+ curActor.hitOffY < bulletY[i]
														+ effectEndY
														&& curActor.posY
																+ curActor.hitOffY
																+ curActor.hitH > bulletY[i]
																+ effectEndY
														&& curActor.posX
																+ curActor.hitOffX > bulletX[i]
														+ effectEndX) {
													spawnEffect(curActor.posX
															+ curActor.hitOffX
															+ (curActor.hitW >> 1),
															bulletY[i], 0);
													applyDamage(curActor,
															bulletDamage[i], 0);
												}
												break;
											default:
												break;
											}
										} else if (bulletX[i] + effectEndX > curActor.posX
												+ curActor.hitOffX
												&& bulletX[i] + effectEndX < curActor.posX
														+ curActor.hitOffX
														+ curActor.hitW
												&& bulletY[i] + effectEndY > curActor.posY
														+ curActor.hitOffY
												&& bulletY[i] + effectEndY < curActor.posY
														+ curActor.hitOffY
														+ curActor.hitH) {
											bulletActive[i] = false; 
											applyDamage(curActor,
													bulletDamage[i], 0);
											spawnEffect(bulletX[i],
													bulletY[i], 0); 
											switch (bulletType[i]) {
											case 1:
												primaryInFlight--; 
												break;
											case 8:
												spreadInFlight--; 
												break;
											case 9:
												waveInFlight--; 
												break;
											case 10:
												beamInFlight--; 
												break;
											default:
												break;
											}
											return;
										}
									}
									curActor = null;
								}
							}
						}
					} else if (bulletType[i] == 5 && varValue("tb") == 1) {
						if (player.hp > 0 && bulletAge[i] >= 5
								&& player.posX + player.hitOffX < bossBeamX + effectEndX
								&& player.posX + player.hitOffX + player.hitW > bossBeamX + effectEndX
								&& player.posY + player.hitOffY > bulletY[i] + effectEndY) {
							spawnEffect(bossBeamX, player.posY
									+ player.hitOffY, 0);
							damagePlayer(bulletDamage[i]);
						}
					} else if (player.hp > 0 && bulletX[i] + effectEndX > player.posX + player.hitOffX
								&& bulletX[i] + effectEndX < player.posX
										+ player.hitOffX + player.hitW
								&& bulletY[i] + effectEndY > player.posY + player.hitOffY
								&& bulletY[i] + effectEndY < player.posY
										+ player.hitOffY + player.hitH) { 
						// While age is under 20 the player cannot be hit. The overlapping
						// bullet stays alive and the rest of this pass is skipped.
						if (player.age < 20L) {
							return;
						}
						spawnEffect(bulletX[i] + effectEndX - 12,
								bulletY[i] + effectEndY - 12, 0); 
						bulletActive[i] = false; 
						damagePlayer(bulletDamage[i]); 
					}
				}
			}
		}
		// Player bullets against destructible enemy bullets.
		for (int i = 0; i < maxBullets; i++) { 
			if (bulletActive[i]) { 
				effectEndX = bulletImage[i].getHeight() / 2; 
				effectEndY = bulletImage[i].getHeight() / 2; 
				// Enemy bullets count as 13 px squares here. A beam clears any listed bullet along
				// its line; other shots are spent together with the bullet they touch.
				if (bulletOwner[i] == 0 && nearbyCount > 0) { 
					for (int nIdx = 0; nIdx < nearbyCount; nIdx++) { 
						if (bulletActive[nearbyBullets[nIdx]]) { 
							if (bulletType[i] == 10) { 
								switch (bulletDir[i]) {
								case 1:
									if (bulletX[nearbyBullets[nIdx]] < bulletX[i]
											+ effectEndX
											&& bulletX[nearbyBullets[nIdx]] + 13 > bulletX[i]
													+ effectEndX
											&& bulletY[nearbyBullets[nIdx]] > bulletY[i]
													+ effectEndY) {
										spawnEffect(bulletX[i],
												bulletY[nearbyBullets[nIdx]] + 6,
												0);
										bulletActive[nearbyBullets[nIdx]] = false;
									}
									break;
								case 2:
									if (bulletY[nearbyBullets[nIdx]] < bulletY[i]
											+ effectEndY
											&& bulletY[nearbyBullets[nIdx]] + 13 > bulletY[i]
													+ effectEndY
											&& bulletX[nearbyBullets[nIdx]] < bulletX[i]
													+ effectEndX) {
										spawnEffect(
												bulletX[nearbyBullets[nIdx]] + 6,
												bulletY[i], 0);
										bulletActive[nearbyBullets[nIdx]] = false;
									}
									break;
								case 3:
									if (bulletX[nearbyBullets[nIdx]] < bulletX[i]
											+ effectEndX
											&& bulletX[nearbyBullets[nIdx]] + 13 > bulletX[i]
													+ effectEndX
											&& bulletY[nearbyBullets[nIdx]] < bulletY[i]
													+ effectEndY) {
										spawnEffect(bulletX[i],
												bulletY[nearbyBullets[nIdx]] + 6,
												0);
										bulletActive[nearbyBullets[nIdx]] = false;
									}
									break;
								case 4:
									if (bulletY[nearbyBullets[nIdx]] < bulletY[i]
											+ effectEndY
											&& bulletY[nearbyBullets[nIdx]] + 13 > bulletY[i]
													+ effectEndY
											&& bulletX[nearbyBullets[nIdx]] > bulletX[i]
													+ effectEndX) {
										spawnEffect(
												bulletX[nearbyBullets[nIdx]] + 6,
												bulletY[i], 0);
										bulletActive[nearbyBullets[nIdx]] = false;
									}
									break;
								default:
									break;
								}
							} else if (bulletX[i] + effectEndX > bulletX[nearbyBullets[nIdx]] 
									&& bulletX[i] + effectEndX < bulletX[nearbyBullets[nIdx]] + 13
									&& bulletY[i] + effectEndY > bulletY[nearbyBullets[nIdx]]
									&& bulletY[i] + effectEndY < bulletY[nearbyBullets[nIdx]] + 13) {
								bulletActive[i] = false; 
								spawnEffect(bulletX[i], bulletY[i], 0); 
								bulletActive[nearbyBullets[nIdx]] = false; 
								switch (bulletType[i]) { 
								case 1:
									primaryInFlight--; 
									break;
								case 8:
									spreadInFlight--; 
									break;
								case 9:
									waveInFlight--; 
									break;
								case 10:
									beamInFlight--; 
									break;
								default:
									break;
								}
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Subtracts damage, and at 0 or below the actor dies. A message naming a .s file (the text
	 * from the first '.' on is exactly ".s") starts that script. A message of at most one
	 * character gives an explosion: type 2 for kinds 11, 13 and 15, type 1 otherwise. A null
	 * message gives neither. The slot is then cleared.
	 */
	private void applyDamage(Actor a, int damage, int source) {
		a.hp -= damage;
		if (a.hp <= 0) { 
			if (a.message != null) { 
				if (a.message.trim().length() > 1) { 
					String s = splitField(a.message, 1, "."); 
					if (a.message.substring(s.length(), a.message.length())
							.compareTo(".s") == 0) { 
						loadScript(packLevel, a.message); 
					}
				} else if (a.kind != 11 && a.kind != 13
						&& a.kind != 15) { 
					spawnEffect(a.posX, a.posY, 1); 
				} else {
					spawnEffect(a.posX, a.posY, 2); 
				}
			}
			// A dying kind 11 drops a kind 4 actor one tile right and three down from its top-left
			// tile, plus a kind 5 one row above that when script variable s is 21.
			if (a.kind == 11) {
				spawnActor(4, 1, (a.posX >> 4) + 1, (a.posY >> 4) + 3);
				if (getVar("s") == 21) {
					spawnActor(5, 1, (a.posX >> 4) + 1, (a.posY >> 4) + 2);
				}
			}
			actors[a.index] = null;
		}
	}

	/**
	 * No damage is taken while age is 20 or less. Reaching 0 hp switches to state 17, where
	 * run takes a life on the next tick.
	 */
	private void damagePlayer(int damage) {
		if (player.age > 20L) {
			player.hp -= damage;
		}
		if (player.hp <= 0) { 
			state = 17; 
			frameCounter = 0; 
			player.age = 0L; 
		}
	}

	/**
	 * Restores full hp and zeroes age, so the age-based grace in damagePlayer and updateBullets
	 * starts again.
	 */
	private void respawnPlayer() {
		player.age = 0L; 
		player.hp = player.maxHp; 
		// Timed play (R) holds the script with loopState 4; a death during it goes back to it.
		state = (byte) (loopState == 4 ? 22 : 11); 
	}

	/**
	 * One play tick. In state 15 (camera pan) the player, enemies and bullets are frozen. Only
	 * on-screen actors are updated, so off-screen enemies stand still; the visible list built here
	 * is also used by updateBullets and drawActors.
	 */
	private void updateGameFrame() {
		if (state != 15) { 
			updatePlayer(); 
			visibleActorCount = 1; 
			visibleActorIdx[0] = 0; 
			curActor = null;  
			// actorCount is the highest slot used, so the bound is actorCount + 1.
			for (int actorIdx = 1; actorIdx < actorCount + 1; actorIdx++) { 
				curActor = actors[actorIdx];
				if (curActor != null && isOnScreen(curActor)) { 
					visibleActorIdx[visibleActorCount] = actorIdx; 
					visibleActorCount++; 
					updateEnemy(curActor);
				}
			}
			updateBullets(); 
		}
		// While a pan runs, panCamera moves and repaints. In state 13 the pan waits and nothing is
		// repainted here.
		if (cameraFlying && state != 13) { 
			panCamera(); 
		}
		if (!cameraFlying) { 
			repaintNow(); 
		}
	}

	/**
	 * Game loop on its own thread. Each pass runs one script line, increments frameCounter, does
	 * the work of the current state, then waits out frameDelay ms. It ends when state goes below
	 * 0.
	 */
	public void run() {
		while (state >= 0) { 
			long currentTime = System.currentTimeMillis(); 
			// The script is ticked in every state and before the state switch, so a command that
			// changes state takes effect in the same pass.
			tickScript(); 
			frameCounter++; 
			switch (state) {
			case 11: 
			case 15: 
				updateGameFrame(); 
				break;
			case 13: 
			case 18:
			case 103: 
				repaintNow(); 
				break;
			case 14: 
				messageElapsed += frameDelay; 
				if (messagePanel != null) { 
					messagePanel.tick(); 
				}
				if (messageTimer != 0 && messageElapsed >= messageTimer) { 
					closeMessage(); 
				}
				repaintRegion(0, 0, screenWidth, screenHeight); 
				break;
			// Death takes a life and respawns, or, when none are left, shows the failure message.
			// Closing that message calls resetGame, because lives is 0 or less.
			case 17: 
				lives--; 
				if (lives > 0) { 
					respawnPlayer(); 
				} else {
					showMessage("任务失败！退出游戏。", 0, false); 
				}
				repaintRegion(0, 0, screenWidth, screenHeight); 
				break;
			// The mission complete screen stays for 25 frames, then the loading view returns while
			// the held script resumes; script command 1 entered this state with loopState 4.
			case 21: 
				if (frameCounter > 25) {
					completeImage = null; 
					state = 13; 
					loopState = 3; 
				}
				repaintNow(); 
				break;
			case 22: 
				updateGameFrame(); 
				// Timed play set up by script command R. The script stays held until
				// timedPlayDuration ms have passed.
				if (System.currentTimeMillis()
						- timedPlayStart >= timedPlayDuration) { 
					state = 11; 
					loopState = 3; 
				}
				break;
			// Splash timeline in frames: 10 opens the shared pack, 15 loads the splash image, and
			// from 46 loadTitleScreen runs, which leaves this state, so it runs once. At 80 ms per
			// frame the title appears after about 3.7 seconds.
			case 100: 
				if (frameCounter == 10) {
					packCommon = new ResourcePack("/co.pak", true); 
				}
				if (frameCounter == 15) {
					splashImage = packMain.loadImage("/sp.png"); 
				} else if (frameCounter > 45) {
					loadTitleScreen(); 
				}
				repaint(); 
				break;
			case 101: 
				if (startMenu != null) { 
					startMenu.update(); 
				}
				repaintNow(); 
				break;
			case 102:
				helpMenu.tick();
				repaint();
				break;
			case 104:
				aboutMenu.tick();
				repaint();
				break;
			default:
				break;
			}
			// Busy-waits with yields until frameDelay ms have passed since the start of this pass.
			for (; System.currentTimeMillis()
					- currentTime < frameDelay; Thread.yield()) {
				;
			}
		}
	}

	public static void drawImageAt(Graphics graphics, Image image, int x, int y) {
		if (image != null) {
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT); 
		}
	}

	/**
	 * Draws the text four times, offset one pixel diagonally, in the outline colour, then once on
	 * top in the text colour.
	 */
	public static void drawOutlinedText(Graphics graphics, String text, int x,
			int y, int outlineColor, int textColor) {
		graphics.setColor(outlineColor); 
		graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT); 
		graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT); 
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT); 
		graphics.setColor(textColor); 
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT); 
	}
 
	/**
	 * Splits text into lines no wider than maxWidth in menuFont pixels, breaking at '\n' and
	 * before the character that reaches the width. A '\n' is appended so the last line is kept.
	 * Example with 12 px characters and maxWidth 30: "ABC" breaks at C (36 px) into "AB", and C
	 * starts the next line.
	 */
	public static String[] wrapText(String text, int maxWidth) {
		int i = 0;
		int pixelWidth = 0; 
		ObjectList lines = new ObjectList(50); 
		text = new StringBuffer().append(text).append('\n').toString();
		for (int idx = 0; idx < text.length(); idx++) { 
			pixelWidth += menuFont.charWidth(text.charAt(idx)); 
			if (pixelWidth >= maxWidth || text.charAt(idx) == '\n') { 
				lines.add(new String(text.substring(i, idx))); 
				i = idx; 
				if (text.charAt(idx) == '\n') { 
					i++; 
				}
				// After a width break the breaking character is the first of the new line, so its
				// width is carried over; after a newline the count restarts at 0.
				pixelWidth = i == idx ? menuFont.charWidth(text.charAt(idx)) : 0; 
			}
		}
		String[] result = new String[lines.size()]; 
		for (int idx = 0; idx < lines.size(); idx++) {
			result[idx] = (String) lines.get(idx); 
		}
		return result; 
	}

	public void loadLevelFile(String levelFile) {
		if (menuBackground != null) {
			menuBackground = null;
		}
		if (arrowImage != null) {
			arrowImage = null;
		}
		if (startMenu != null) {
			startMenu = null;
		}
		if (missionMenu != null) {
			missionMenu = null;
		}
		System.gc();
		lockPlay("");
		if (firstLoad) {
			byte[] shotData = packCommon.loadBytes("/x.bst");
			// Big-endian record count in the first two bytes; the stream below skips the same
			// short before the records.
			int count = (shotData[0] << 8) | (shotData[1] & 0xFF);
			tileNames = new String[count];
			tileNameIds = new String[count];
			tileNameAlt = new String[count];
			tileImages = new Image[count];
			loadNameTable("/x.bss", count, tileNames, tileNameIds, tileNameAlt);
			for (int tileIdx = 0; tileIdx < count; tileIdx++) {
				tileImages[tileIdx] = loadSprite(packCommon, new StringBuffer()
						.append("/").append(tileNameIds[tileIdx]).toString(), 0,
						0);
			}
			ByteArrayInputStream stream = new ByteArrayInputStream(shotData);
			DataInputStream stream1 = new DataInputStream(stream);
			try {
				tileFrames = new int[count];
				tileFrameCounts = new int[count];
				weaponLimits = new byte[count];
				tileAnimFrames = new byte[count];
				tileAnimStep = new byte[count];
				tileFlagA = new byte[count];
				tileFlagB = new byte[count];
				tileSolid = new byte[count];
				tileBlocked = new byte[count];
				tileFlagC = new byte[count];
				// Each record is 16 bytes: a skipped short, two shorts, five bytes, two skipped
				// bytes and three bytes. A short file ends the loop through the ignored exception,
				// leaving later kinds at zero.
				stream1.readShort();
				for (int idx = 0; idx < count; idx++) {
					stream1.readShort(); 
					tileFrames[idx] = stream1.readShort();
					tileFrameCounts[idx] = stream1.readShort();
					weaponLimits[idx] = stream1.readByte();
					tileAnimFrames[idx] = stream1.readByte();
					tileAnimStep[idx] = stream1.readByte();
					tileFlagA[idx] = stream1.readByte();
					tileFlagB[idx] = stream1.readByte();
					stream1.readByte(); 
					stream1.readByte(); 
					tileSolid[idx] = stream1.readByte();
					tileBlocked[idx] = stream1.readByte();
					tileFlagC[idx] = stream1.readByte();
				}
				stream.close();
				stream1.close();
			} catch (Exception e) {
			}
			byte[] actorData = packCommon.loadBytes("/x.sgr");
			int actorKinds = (actorData[0] << 8) | (actorData[1] & 0xFF);
			actorNames = new String[actorKinds];
			actorSprites = new String[actorKinds];
			actorMessages = new String[actorKinds];
			loadNameTable("/x.sgs", actorKinds, actorNames, actorSprites, actorMessages);
			actorHp = new int[actorKinds];
			actorSpeed = new byte[actorKinds];
			actorWidth = new int[actorKinds];
			actorHeight = new int[actorKinds];
			actorHitOffX = new int[actorKinds];
			actorHitOffY = new int[actorKinds];
			actorHitW = new int[actorKinds];
			actorHitH = new byte[actorKinds];
			actorWeapon = new byte[actorKinds];
			actorShoots = new byte[actorKinds];
			actorMobile = new byte[actorKinds];
			actorPassive = new byte[actorKinds];
			actorPickup = new byte[actorKinds];
			actorTouchDamage = new byte[actorKinds];
			actorTargetable = new byte[actorKinds];
			actorAnimFrames = new byte[actorKinds];
			actorFlagJ = new byte[actorKinds];
			actorFlagK = new byte[actorKinds];
			actorFlagL = new byte[actorKinds];
			unused = new byte[actorKinds];
			try {
				ByteArrayInputStream actorStream = new ByteArrayInputStream(
						actorData);
				DataInputStream actorIn = new DataInputStream(actorStream);
				// Skip the count. Each record is 26 bytes: an hp short, a speed byte, five shorts
				// for size and hit box, then thirteen bytes starting with the hit height.
				actorIn.readShort();
				for (int idx = 0; idx < actorKinds; idx++) {
					actorHp[idx] = actorIn.readShort();
					actorSpeed[idx] = actorIn.readByte();
					actorWidth[idx] = actorIn.readShort();
					actorHeight[idx] = actorIn.readShort();
					actorHitOffX[idx] = actorIn.readShort();
					actorHitOffY[idx] = actorIn.readShort();
					actorHitW[idx] = actorIn.readShort();
					actorHitH[idx] = actorIn.readByte();
					actorWeapon[idx] = actorIn.readByte();
					actorShoots[idx] = actorIn.readByte();
					actorMobile[idx] = actorIn.readByte();
					actorPassive[idx] = actorIn.readByte();
					actorPickup[idx] = actorIn.readByte();
					actorTouchDamage[idx] = actorIn.readByte();
					actorTargetable[idx] = actorIn.readByte();
					actorAnimFrames[idx] = actorIn.readByte();
					actorFlagJ[idx] = actorIn.readByte();
					actorFlagK[idx] = actorIn.readByte();
					actorFlagL[idx] = actorIn.readByte();
					unused[idx] = actorIn.readByte();
				}
				actorIn.close();
				actorStream.close();
			} catch (Exception e) {
			}
			shotFragImage = packCommon.loadImage("/shtfr.png");
			bomb1Image = packCommon.loadImage("/bomb1.png");
			bomb2Image = packCommon.loadImage("/bomb2.png");
			barImage = packCommon.loadImage("/bar.png");
			lifeImage = packCommon.loadImage("/lifeb.png");
			weaponImage = packCommon.loadImage("/weapon.png");
			cannonImage = packCommon.loadImage("/cannon.png");
			fontImage = packCommon.loadImage("/font.png");
			hostageImage = packCommon.loadImage("/hostage.png");
			helpImage = packCommon.loadImage("/help.png");
			firstLoad = false;
		}
		// The title pack is dropped for the level; loadTitleScreen reopens it.
		packMain = null;
		System.gc(); 
		actors = new Actor[actorLimit]; 
		player = new Actor(0, 0); 
		player.role = 1;
		lives = 3;
		// The primary slot holds type 0 until the fire key switches it to 1; the secondary starts
		// at type 1.
		weaponSlots[0] = 0;
		weaponSlots[1] = 1;
		missionValue = 0; 
		actionType = 0; 
		cameraY = 0; 
		cameraX = 0;
		state = 13;
		repaintNow();
		// Definitions come first, since the mission script's commands read and set these
		// variables.
		initDefinitions();
		loadScript(packCommon, levelFile);
		loopState = 3;
		fireHeld = false;
		selectHeld = false;
		poundHeld = false;
		starHeld = false;
		inputLocked = false;
		moveRightHeld = false;
		moveLeftHeld = false;
		moveDownHeld = false;
		moveUpHeld = false;
	}

	// Reads a '|'-separated file into three parallel columns.
	private void loadNameTable(String fileName, int count, String[] first, String[] second,
			String[] third) {
		String text = packCommon.text(fileName);
		int counter = 0;
		int pos = 0;
		for (int idx = 0; idx < text.length(); idx++) {
			// Every '|' closes a field. Fields go to first, second and third in turn, with row =
			// field count / 3. Example with count 2: "a|b|c|d|e|f|" fills rows (a, b, c) and (d,
			// e, f), and reading stops after the sixth field.
			if (text.charAt(idx) == '|') {
				if (counter % 3 == 0) {
					first[counter / 3] = new String(text.substring(pos, idx));
				} else if (counter % 3 == 1) {
					second[counter / 3] = new String(text.substring(pos, idx));
				} else if (counter % 3 == 2) {
					third[counter / 3] = new String(text.substring(pos, idx));
				}
				counter++; 
				if (counter / 3 >= count) {
					return; 
				}
				pos = idx + 1; 
			}
		}
	}

	/**
	 * Takes the first free effect slot; when all 50 are active, slot 0 is overwritten.
	 */
	public void spawnEffect(int x, int y, int type) {
		int slot = 0;
		for (int idx = 0; idx < maxEffects; idx++) {
			if (!effectActive[idx]) {
				slot = idx;
				break;
			}
		}
		effectX[slot] = x;
		effectY[slot] = y;
		effectFrame[slot] = 0;
		effectActive[slot] = true;
		effectType[slot] = (byte) type;
	}

	/**
	 * Same slot rule as spawnEffect: the first inactive slot, or slot 0 when the pool is full.
	 * Direction, speed and life are narrowed to byte.
	 */
	public void spawnBullet(int owner, int x, int y, Image image, int dir, int speed, int life,
			int damage, boolean pierce, int type) {
		int slot = 0;
		for (int idx = 0; idx < maxBullets; idx++) {
			if (!bulletActive[idx]) {
				slot = idx;
				break;
			}
		}
		bulletActive[slot] = true;
		bulletOwner[slot] = (byte) owner;
		bulletX[slot] = x;
		bulletY[slot] = y;
		bulletImage[slot] = image;
		bulletDir[slot] = (byte) dir;
		bulletSpeed[slot] = (byte) speed;
		bulletLife[slot] = (byte) life;
		bulletDamage[slot] = damage;
		bulletPierce[slot] = pierce;
		bulletAge[slot] = 0;
		bulletType[slot] = type;
	}

	/**
	 * Variant for beams: altSlot picks which of the two beam offsets updateBullets keeps this shot
	 * at.
	 */
	public void spawnBullet(int owner, int x, int y, Image image, int dir, int speed, int life,
			int damage, boolean pierce, int type, boolean altSlot) {
		int slot = 0;
		for (int idx = 0; idx < maxBullets; idx++) {
			if (!bulletActive[idx]) {
				slot = idx;
				break;
			}
		}
		bulletActive[slot] = true;
		bulletOwner[slot] = (byte) owner;
		bulletX[slot] = x;
		bulletY[slot] = y;
		bulletImage[slot] = image;
		bulletDir[slot] = (byte) dir;
		bulletSpeed[slot] = (byte) speed;
		bulletLife[slot] = (byte) life;
		bulletDamage[slot] = damage;
		bulletPierce[slot] = pierce;
		bulletAge[slot] = 0;
		bulletType[slot] = type;
		bulletAltSlot[slot] = altSlot;
	}

	// Fires the actor's weapon.
	public void fireActorWeapon(Actor a) {
		// The bullet type comes from the actor. Its frame size is the image height, and the
		// default spawn point centres that frame on the actor. Speed, lifetime and damage come
		// from the bullet table, and every shot here has owner 1, an enemy.
		int type = a.weaponType;
		int x = a.posX + (a.width - tileImages[type].getHeight()) / 2;
		int y = a.posY + (a.height - tileImages[type].getHeight()) / 2;
		switch (a.kind) {
		// Kind 2 fires from a muzzle point chosen by facing, indexed by its position in dirOrder.
		// Example: facing 4 (right, index 2) spawns at (x + 35, y + 3).
		case 2: {
			byte[] offsetX = { 8, 28, 35, 31, 8, -12, -14, -6 };
			byte[] offsetY = { -18, -13, 3, 23, 21, 23, 3, -13 };
			spawnBullet(1, a.posX + offsetX[directionIndex(a.dir)], a.posY + offsetY[directionIndex(a.dir)],
					tileImages[type], a.dir, tileAnimFrames[type], tileAnimStep[type], tileFrames[type], true, type);
			break;
		}
		// Kinds 6 to 8 spawn the shot just outside the edge they face; for down, 12 px below the
		// centred point.
		case 6:
		case 7:
		case 8:
			switch (a.dir) {
			case 1:
				y += 12;
				break;
			case 2:
				x = a.posX - tileImages[type].getHeight();
				break;
			case 3:
				y = a.posY - tileImages[type].getHeight();
				break;
			case 4:
				x = a.posX + a.width;
				break;
			default:
				break;
			}
			spawnBullet(1, x, y, tileImages[type], a.dir, tileAnimFrames[type], tileAnimStep[type],
					tileFrames[type], true, type);
			break;
		// Kind 10 fires a five-way fan: left, down-left, down, down-right and right.
		case 10:
			spawnBullet(1, x, y, tileImages[type], 2, tileAnimFrames[type], tileAnimStep[type], tileFrames[type], true, type);
			spawnBullet(1, x, y, tileImages[type], 7, tileAnimFrames[type], tileAnimStep[type], tileFrames[type], true, type);
			spawnBullet(1, x, y, tileImages[type], 1, tileAnimFrames[type], tileAnimStep[type], tileFrames[type], true, type);
			spawnBullet(1, x, y, tileImages[type], 8, tileAnimFrames[type], tileAnimStep[type], tileFrames[type], true, type);
			spawnBullet(1, x, y, tileImages[type], 4, tileAnimFrames[type], tileAnimStep[type], tileFrames[type], true, type);
			break;
		case 16:
			// Fires straight down from bossBeamX, which updateEnemy sets to the actor's x + 34.
			spawnBullet(1, bossBeamX, a.posY + 30, tileImages[type], 1, tileAnimFrames[type], tileAnimStep[type],
					tileFrames[type], true, type);
			break;
		default:
			spawnBullet(1, x, y, tileImages[type], a.dir, tileAnimFrames[type], tileAnimStep[type],
					tileFrames[type], true, type);
			break;
		}
	}

	/**
	 * Empties every actor slot, the player's included, and the image cache; loadMap puts the
	 * player back in slot 0 right after.
	 */
	public static void clearSprites() {
		for (int idx = 0; idx < actorLimit; idx++) {
			actors[idx] = null;
		}
		spriteNames = null;
		spriteImages = null;
		System.gc();
		spriteNames = new String[spriteCapacity];
		spriteImages = new Image[spriteCapacity];
		spriteCount = 0;
	}

	// Loads an image once and serves it from the sprite cache afterwards.
	public static Image loadSprite(ResourcePack pack, String name, int width, int height) {
		// Linear search by exact name; a miss loads the image and appends it. The width and height
		// arguments do not change the result.
		int found = -1;
		for (int idx = 0; idx < spriteCount; idx++) {
			if (name.compareTo(spriteNames[idx]) == 0) {
				found = idx;
				break;
			}
		}
		if (found == -1) {
			spriteNames[spriteCount] = name;
			Image image = pack.loadImage(name);
			if (width == 0) {
				image.getHeight();
			}
			if (height == 0) {
				image.getHeight();
			}
			spriteImages[spriteCount] = image;
			spriteCount++;
			return spriteImages[spriteCount - 1];
		}
		return spriteImages[found];
	}

	/**
	 * Script command M: shows the loading view, frees the map image and the old level pack, and
	 * opens the pack named by level.
	 */
	public void enterLevel(String level) {
		state = 13;
		this.pendingLevel = level;
		releaseMapImage();
		packLevel = null;
		System.gc();
		levelName = level;
		packLevel = new ResourcePack(level, true);
	}

	/**
	 * Leftmost map column in view. cameraX is 0 or negative, so its magnitude is the scroll in
	 * pixels; cameraX -40 gives column 2. Columns use a fixed 16 px shift, while rows divide by
	 * tileHeight.
	 */
	public final int firstVisibleCol() {
		if (tileWidth <= 0) {
			return 0;
		}
		return Math.abs(cameraX) >> 4;
	}

	public final int firstVisibleRow() {
		if (tileHeight <= 0) {
			return 0;
		}
		return Math.abs(cameraY) / tileHeight;
	}

	/**
	 * Columns to draw: one extra for the partly visible tile unless the map's right edge lines up
	 * with the screen's. Example: 30 columns (480 px), a 240 px screen and cameraX -240 give 480 -
	 * 240 = 240, so no extra column.
	 */
	public final int visibleCols() {
		if ((mapCols << 4) + cameraX == screenWidth) {
			return mapTileWidthCount;
		}
		return mapTileWidthCount + 1;
	}

	public final int visibleRows() {
		if ((mapRows << 4) + cameraY == screenHeight) {
			return mapTileHeightCount;
		}
		return mapTileHeightCount + 1;
	}

	/**
	 * Cell index is row * mapCols + column.
	 */
	public final int tileValue(int tileX, int tileY, int layer) {
		return mapCellValue(mapCols * tileY + tileX, layer);
	}

	/**
	 * Cell bytes start after the four header bytes, two per cell. The sign only marks blocking, so
	 * abs gives the tile number: 0 is empty and n draws tileset frame n - 1.
	 */
	public final int mapCellValue(int cell, int layer) {
		return Math.abs(mapData[cell * 2 + layer + 4]);
	}

	public byte nextMapByte() {
		byte value = mapData[readPos];
		readPos++;
		return value;
	}

	/**
	 * Script command 3: loads a map from the level pack and its tileset, and resets camera,
	 * actors, bullets and in-flight counters. The script is held (loopState 4) while this runs.
	 * Columns and rows are signed bytes, so at most 127 each.
	 */
	public boolean loadMap(String mapFile, String tilesetFile) {
		loopState = 4;
		cameraY = 0;
		cameraX = 0;
		currentLevel = currentPath;
		needsFullRedraw = true;
		triggerScripts = null;
		clearSprites();
		System.gc();
		actorCount = 0;
		actors[0] = player;
		player.reset();
		initBullets();
		primaryInFlight = 0;
		spreadInFlight = 0;
		waveInFlight = 0;
		beamInFlight = 0;
		readPos = 0;
		mapData = packLevel.loadBytes(mapFile);
		mapCols = nextMapByte();
		mapRows = nextMapByte();
		tileWidth = nextMapByte();
		tileHeight = nextMapByte();
		// Skip the cell data; tile lookups read it in place from mapData.
		readPos += mapCols * mapRows * tileLayers;
		// Trigger cells and the scripts they start.
		byte entryCount = nextMapByte();
		triggerScripts = new String[entryCount];
		triggerCells = new int[entryCount];
		int slot = 0;
		for (int entry = 0; entry < entryCount; entry++) {
			// Each entry is a two-byte big-endian cell index, a length byte, then that many bytes
			// of script name.
			int cell = nextMapByte() << 8 | nextMapByte() & 0xff;
			byte length = nextMapByte();
			triggerCells[slot] = cell;
			String name = new String(mapData, readPos, length);
			readPos += length;
			triggerScripts[slot] = name;
			slot++;
		}
		mapLayerCount = nextMapByte();
		loadMapImage(tilesetFile);
		System.gc();
		this.loadedPath = tilesetFile;
		// Frame grid of the tileset image, in 16 px frames.
		int cols = mapImage.getWidth() >> 4;
		int rows = mapImage.getHeight() >> 4;
		mapStride = cols;
		int total = cols * rows;
		tileXs = new int[total];
		tileYs = new int[total];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				tileXs[row * cols + col] = col << 4;
				tileYs[row * cols + col] = row << 4;
			}
		}
		viewTilesX = mapTileWidthCount = screenWidth >> 4;
		viewTilesY = mapTileHeightCount = screenHeight >> 4;
		// One tile larger than the view on each axis, so a partly scrolled tile fits.
		mapBuffer = Image.createImage(viewTilesX + 1 << 4, viewTilesY + 1 << 4);
		offGraphics = mapBuffer.getGraphics();
		offGraphics.setColor(0);
		mapStride = mapImage.getWidth() >> 4;
		mapCellCount = mapCols * mapRows;
		// As wide as the buffer and one tile row high, used as scratch space for shifting it.
		scrollBuffer = Image.createImage((mapTileWidthCount + 1) * tileWidth, tileHeight);
		loopState = 3;
		return true;
	}

	public void releaseMapImage() {
		mapImage = null;
		System.gc();
	}

	/**
	 * Tries the level pack first, and the shared pack when that returns null.
	 */
	public void loadMapImage(String fileName) {
		System.gc();
		releaseMapImage();
		Image image = packLevel.loadImage(fileName);
		if (image == null) {
			image = packCommon.loadImage(fileName);
		}
		mapImage = image;
		System.gc();
	}

	/**
	 * Index of the first trigger entry for this cell that has a script, or -1.
	 */
	public int triggerAt(int cell) {
		for (int idx = 0; idx < triggerCells.length; idx++) {
			if (cell == triggerCells[idx] && triggerScripts[idx] != null) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Keys that start the selected mission: 5, 6 and KEY_NUM5.
	 */
	public static boolean isActionKey(int key) {
		if (key != 6 && key != KEY_NUM5 && key != 5) {
			return false;
		}
		return true;
	}

	/**
	 * Ignored while inputLocked is set during scripts and camera pans, except for the resume key
	 * when hidden (23). Script command P also calls this to fake key presses.
	 */
	private void handleKey(int key) {
		if (inputLocked && state != 23) {
			return;
		}
		switch (state) {
		case 11:
			switch (key) {
			case 1: 
			case KEY_NUM2:
				moveUpHeld = true;
				break; 
			case 2: 
			case KEY_NUM8:
				moveDownHeld = true;
				break; 
			case 3: 
			case KEY_NUM4:
				moveLeftHeld = true;
				break; 
			case 4: 
			case KEY_NUM6:
				moveRightHeld = true;
				break; 
			// Primary fire: switches slot 0 to bullet type 1 and holds fire until release.
			case 5: 
			case 8: 
			case KEY_NUM5: 
				actionType = 0; 
				fireHeld = true; 
				weaponSlots[0] = 1;
				return;
			case 6:
				// Mission hint: missionValue is clamped to 1..5 before indexing the objectives, so
				// a value of 0 shows mission one.
				if (missionValue < 1) {
					missionValue = 1; 
				}
				if (missionValue > 5) {
					missionValue = 5; 
				}
				showMessage(new StringBuffer().append("任务提示：\n")
						.append(missionObjectives[missionValue - 1])
						.toString(), 0, false);
				System.out.println(new StringBuffer()
						.append("missionS==================").append(
								missionValue).toString());
				break;
			// Opens the pause menu. In state 18 run only repaints, so play stops.
			case 7: {
				pauseMenu = new MenuSlot(null, pauseItems, 22, 12,
						pauseItems.length, 1, menuFont
								.stringWidth(pauseItems[0]));
				pauseMenu.prepare();
				pauseMenu.show();
				pauseMenu.update(); 
				state = 18;
				break;
			}
			case KEY_NUM1: 
				// Example: weaponIndex 6 gives 5 & 3 = 1, bullet type 8 in slot 1; weaponIndex 1
				// gives 0, healing half of maxHp, capped at maxHp.
				if (weaponIndex > 0) { 
					// Secondary weapon cycle: repair, then weapon types 8, 9 and 10.
					switch (weaponIndex - 1 & 3) { 
					case 0: 
						player.hp += player.maxHp / 2; 
						if (player.hp > player.maxHp) {
							player.hp = player.maxHp;
						}
						break;
					case 1: 
						weaponSlots[1] = 8; 
						break;
					case 2: 
						weaponSlots[1] = 9;
						break;
					case 3: 
						weaponSlots[1] = 10;
						break;
					default:
						break;
					}
					// Spends the choice: RZ back to 0 also zeroes weaponIndex through setVar and
					// hides the HUD icon.
					setVar("RZ", 0); 
				}
				break; 
			// Secondary fire uses whatever type slot 1 holds.
			case KEY_NUM3: 
				actionType = 1; 
				fireHeld = true; 
				break;
			default:
				break;
			}
			break;
		// Any key in state 12 resumes play and the script.
		case 12:
			loopState = 3;
			state = 11;
			break;
		case 14:
			if (key == 7) {
				messageElapsed = 0; 
				closeMessage(); 
			}
			break;
		case 18: 
			pauseMenu.onKey(key);
			selectedEntry = pauseMenu.selectedIndex();
			if (key == 7) {
				pauseMenu = null; 
				state = 11;
			}
			// Select keys act on the highlighted pause entry. Help returns to this pause menu
			// through menuReturnState 18.
			switch (key) {
			case 5:
			case 6:
			case KEY_NUM5:
				switch (selectedEntry) {
				case 0:
					pauseMenu = null; 
					state = 11;
					break;
				case 1: {
					String[] textItems = wrapText(infoTexts[1], screenWidth - 30);
					helpMenu = new MenuSlot(null, textItems, -2, 5, 10, 1, screenWidth - 20);
					helpMenu.showFrame = false;
					helpMenu.animated = false;
					helpMenu.textColor = 0xffffff;
					helpMenu.centered = false;
					helpMenu.closeOnSelect = true;
					menuReturnState = 18;
					state = 102;
					break;
				}
				// Quitting paints a message once, then resetGame returns to the title at once.
				case 2:
					showMessage(" 退出游戏 ", 5000, false);
					repaintNow();
					resetGame();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 23:
			if (key == 7) {
				resumeState();
			}
			break;
		case 101: 
			// Keys 3 and 4 reach the menu as 1 and 2, so both key pairs act alike there.
			if (key == 3) { 
				key = 1; 
			}
			if (key == 4) { 
				key = 2; 
			}
			startMenu.onKey(key); 
			menuIndex = startMenu.selectedIndex(); 
			switch (key) {
			case 5:
			case 6:
			case KEY_NUM5:
				switch (menuIndex) {
				case 0: {
					// One entry per unlocked mission, saveData[1] of them.
					String[] missions = new String[saveData[1]];
					System.out.println(new StringBuffer().append(
							"optionData[1] = ").append(saveData[1])
							.toString());
					for (int i1 = 0; i1 < saveData[1]; i1++) { 
						missions[i1] = new StringBuffer().append("关卡")
								.append(missionNumerals[i1]).toString();
						System.out.println(new StringBuffer().append(
								"missions_menu[i] = ").append(missions[i1])
								.toString());
					}
					missionMenu = new MenuSlot(null, missions, 22, 12,
							missions.length, 1, menuFont
									.stringWidth(missions[0]));
					missionMenu.prepare(); 
					missionMenu.show();
					missionMenu.update(); 
					state = 103;
					break;
				}
				case 1: {
					String[] textItems = wrapText(infoTexts[1], screenWidth - 30);
					helpMenu = new MenuSlot(null, textItems, -2, 5, 10, 1, screenWidth - 20);
					helpMenu.showFrame = false;
					helpMenu.animated = false;
					helpMenu.textColor = 0xffffff;
					helpMenu.centered = false;
					helpMenu.closeOnSelect = true;
					menuReturnState = 101;
					state = 102;
					break;
				}
				case 2: {
					String[] aboutItems = wrapText(infoTexts[0], screenWidth - 30);
					aboutMenu = new MenuSlot(null, aboutItems, -2, 5, 10, 1, screenWidth - 20);
					aboutMenu.showFrame = false;
					aboutMenu.animated = false;
					aboutMenu.textColor = 0xffffff;
					aboutMenu.centered = false;
					aboutMenu.closeOnSelect = true;
					state = 104;
					break;
				}
				// State -1 stops run and makes repaintNow skip serviceRepaints.
				case 3: 
					state = -1; 
					GameMidlet.quit(); 
					return; 
				default:
					break;
				}
				break;
			default:
				break;
			}
			repaintNow(); 
			break;
		case 102:
			helpMenu.onKey(key);
			if (key == 7) {
				helpMenu = null; 
				state = menuReturnState;
			}
			repaint();
			break;
		case 103: 
			missionMenu.onKey(key);
			missionIndex = missionMenu.selectedIndex();
			if (key == 7) {
				try {
					missionMenu = null;
					state = 101;
				} catch (Exception e) {
					debugInfo = new StringBuffer().append(e).append(
							"KEY_RIGHTPAD........").toString();
				}
			}
			// Mission n runs script /n.s from the shared pack, where n = missionIndex + 1.
			if (isActionKey(key)) {
				try {
					loadLevelFile(new StringBuffer().append("/").append(
							missionIndex + 1).append(".s").toString());
				} catch (Exception e) {
					e.printStackTrace();
					debugInfo = new StringBuffer().append(e).append(
							"missionSelected........").toString();
				}
			}
			break;
		case 104:
			aboutMenu.onKey(key);
			if (key == 7) {
				aboutMenu = null; 
				state = 101;
			}
			repaint();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the held flags for a released key. Corner keys 1, 3, 7 and 9 clear the two directions
	 * they stand for, and 3 also clears fire. keyHoldCount resets on any release.
	 */
	private void dispatchKeyUp(int key) {
		keyHoldCount = 0; 
		switch (key) { 
		case 1:
		case KEY_NUM2:
			moveUpHeld = false; 
			break; 
		case 2:
		case KEY_NUM8:
			moveDownHeld = false; 
			break; 
		case 3:
		case KEY_NUM4:
			moveLeftHeld = false; 
			break; 
		case 4: 
		case KEY_NUM6:
			moveRightHeld = false; 
			break; 
		case 5: 
		case 8: 
		case KEY_NUM5:
			fireHeld = false; 
			break;
		case KEY_POUND:
			poundHeld = false; 
			break;
		case KEY_STAR:
			starHeld = false; 
			break;
		case KEY_NUM1:
			moveUpHeld = false;
			moveLeftHeld = false;
			break;
		case KEY_NUM3: 
			moveUpHeld = false;
			moveRightHeld = false;
			fireHeld = false;
			break;
		case KEY_NUM7: 
			moveDownHeld = false;
			moveLeftHeld = false;
			break;
		case KEY_NUM9:
			moveDownHeld = false;
			moveRightHeld = false;
			break;
		default:
			break;
		}
	}

	public void keyPressed(int key) {
		// Key codes are taken as absolute values, so negative codes match the positive cases.
		key = Math.abs(key);
		handleKey(key);
	}

	protected void keyReleased(int key) {
		key = Math.abs(key);
		dispatchKeyUp(key);
	}

	/**
	 * serviceRepaints makes the paint finish before this returns, keeping drawing in step with the
	 * game thread; it is skipped once the game is quitting.
	 */
	public void repaintNow() {
		repaint(); 
		if (state != -1) {
			serviceRepaints(); 
		}
	}

	public void repaintRegion(int x, int y, int width, int height) {
		repaint(x, y, width, height); 
		if (state != -1) {
			serviceRepaints();
		}
	}

	/**
	 * Applies the facing queued by movePlayer, moves in one held direction with priority down, up,
	 * right, left, then fires if a fire key is held.
	 */
	public void updatePlayer() {
		if (updatingPlayer) {
			return; 
		}
		updatingPlayer = true; 
		if (player.pendingDir != 0 && player.dir != player.pendingDir) { 
			player.setDir(player.pendingDir);
			player.pendingDir = 0; 
		}
		if (moveDownHeld) { 
			movePlayer(3);
		} else if (moveUpHeld) {
			movePlayer(1);
		} else if (moveRightHeld) {
			movePlayer(2);
		} else if (moveLeftHeld) {
			movePlayer(4);
		}
		if (fireHeld) { 
			fireWeapon(); 
		}
		updatingPlayer = false; 
	}

	private void fireWeapon() {
		keyHoldCount++; 
		// Primary fire on every other frame of the hold: keyHoldCount 1, 3 and 5 fire. With three
		// shots already in flight, the frame passes without firing.
		if (actionType == 0 && (keyHoldCount & 1) == 1) { 
			// At most three primary shots can be in flight. Each one decrements primaryInFlight
			// when it expires, hits or stops on a wall.
			if (primaryInFlight > 2) { 
				return;
			}
			if (primaryInFlight < 0) {
				primaryInFlight = 0;
			}
			primaryInFlight++; 
			spawnBullet(0,
					player.posX
							+ (player.width - tileImages[weaponSlots[0]]
									.getHeight() >> 1),
					player.posY
							+ (player.height - tileImages[weaponSlots[0]]
									.getHeight() >> 1),
					tileImages[weaponSlots[0]], player.dir,
					tileAnimFrames[weaponSlots[0]],
					tileAnimStep[weaponSlots[0]],
					tileFrames[weaponSlots[0]], true, weaponSlots[0]);
		}
		if (actionType == 1) {
			switch (weaponSlots[1]) {
			case 8:
				if ((keyHoldCount & 1) == 1) { 
					// A volley adds 3, so the check keeps spreadInFlight + 3 within weaponLimits[8].
					// For example, a limit of 9 allows three volleys in flight.
					if (spreadInFlight > weaponLimits[8] - 3) { 
						return;
					}
					if (spreadInFlight < 0) { 
						spreadInFlight = 0;
					}
					spreadInFlight += 3; 
					int tankX = player.posX
							+ (player.width - tileImages[8].getHeight() >> 1);
					int tankY = player.posY
							+ (player.height - tileImages[8].getHeight() >> 1);
					// Spread: a centre shot in the facing direction plus one on each side in
					// dirOrder. Example: facing 4 (index 2) fires 6, 4 and 8.
					int dirIdx = 0; 
					for (int dirSlot = 0; dirSlot < dirOrder.length; dirSlot++) {
						if (dirOrder[dirSlot] == player.dir) {
							dirIdx = dirSlot; 
						}
					}
					int lowIdx = dirIdx - 1; 
					if (lowIdx < 0) {
						lowIdx += 8; 
					}
					int highIdx = dirIdx + 1; 
					if (highIdx > 7) {
						highIdx &= 7; 
					}
					spawnBullet(0, tankX, tankY, tileImages[8],
							dirOrder[lowIdx], tileAnimFrames[8],
							tileAnimStep[8], tileFrames[8], true, 8);
					spawnBullet(0, tankX, tankY, tileImages[8],
							dirOrder[dirIdx], tileAnimFrames[8],
							tileAnimStep[8], tileFrames[8], true, 8);
					spawnBullet(0, tankX, tankY, tileImages[8],
							dirOrder[highIdx], tileAnimFrames[8],
							tileAnimStep[8], tileFrames[8], true, 8);
				}
				break; 
			// Wave: two parallel shots on every frame of the hold, with no odd-frame gate. They
			// are 18 px apart for up and down and 15 px for left and right. Diagonal facings fire
			// nothing, and each volley counts 2 against the limit.
			case 9: 
				if (waveInFlight > weaponLimits[9] - 2) { 
					return;
				}
				if (waveInFlight < 0) { 
					waveInFlight = 0;
				}
				switch (player.dir) {
				case 1:
					waveInFlight += 2; 
					int nimX = player.posX;
					int nimY = player.posY
							+ (player.height - tileImages[9].getHeight() >> 1);
					spawnBullet(0, nimX, nimY, tileImages[9], 1,
							tileAnimFrames[9], tileAnimStep[9],
							tileFrames[9], true, 9);
					spawnBullet(0, nimX + 18, nimY, tileImages[9], 1,
							tileAnimFrames[9], tileAnimStep[9],
							tileFrames[9], true, 9);
					break;
				case 2: 
					waveInFlight += 2; 
					nimX = player.posX
							+ (player.width - tileImages[9].getHeight() >> 1);
					nimY = player.posY;
					spawnBullet(0, nimX, nimY, tileImages[9], 2,
							tileAnimFrames[9], tileAnimStep[9],
							tileFrames[9], true, 9);
					spawnBullet(0, nimX, nimY + 15, tileImages[9], 2,
							tileAnimFrames[9], tileAnimStep[9],
							tileFrames[9], true, 9);
					break;
				case 3: 
					waveInFlight += 2; 
					nimX = player.posX;
					nimY = player.posY
							+ (player.height - tileImages[9].getHeight() >> 1);
					spawnBullet(0, nimX, nimY, tileImages[9], 3,
							tileAnimFrames[9], tileAnimStep[9],
							tileFrames[9], true, 9);
					spawnBullet(0, nimX + 18, nimY, tileImages[9], 3,
							tileAnimFrames[9], tileAnimStep[9],
							tileFrames[9], true, 9);
					break;
				case 4: 
					waveInFlight += 2; 
					nimX = player.posX + (player.width - tileImages[9].getHeight() >> 1);
					nimY = player.posY;
					spawnBullet(0, nimX, nimY, tileImages[9], 4,
							tileAnimFrames[9], tileAnimStep[9],
							tileFrames[9], true, 9);
					spawnBullet(0, nimX, nimY + 15, tileImages[9], 4,
							tileAnimFrames[9], tileAnimStep[9],
							tileFrames[9], true, 9);
					break;
				default:
					break;
				}
				break; 
			// Beam: the altSlot pair that updateBullets keeps attached to the player, fired in the
			// four straight facings only.
			case 10: 
				if (beamInFlight > weaponLimits[10] - 2) {
					return;
				}
				if (beamInFlight < 0) {
					beamInFlight = 0;
				}
				switch (player.dir) {
				case 1:
					beamInFlight += 2; 
					int cannonX = player.posX + 2;
					int cannonY = player.posY
							+ (player.height - tileImages[10].getHeight() >> 1);
					spawnBullet(0, cannonX, cannonY, tileImages[10], 1,
							tileAnimFrames[10], tileAnimStep[10],
							tileFrames[10], true, 10, true);
					spawnBullet(0, cannonX + 17, cannonY, tileImages[10], 1,
							tileAnimFrames[10], tileAnimStep[10],
							tileFrames[10], true, 10, false);
					break;
				case 2: 
					beamInFlight += 2; 
					cannonX = player.posX
							+ (player.width - tileImages[9].getHeight() >> 1);
					cannonY = player.posY + 2;
					spawnBullet(0, cannonX, cannonY, tileImages[10], 2,
							tileAnimFrames[10], tileAnimStep[10],
							tileFrames[10], true, 10, true);
					spawnBullet(0, cannonX, cannonY + 15, tileImages[10], 2,
							tileAnimFrames[10], tileAnimStep[10],
							tileFrames[10], true, 10, false);
					break;
				case 3: 
					beamInFlight += 2; 
					cannonX = player.posX + 2;
					cannonY = player.posY
							+ (player.height - tileImages[10].getHeight() >> 1);
					spawnBullet(0, cannonX, cannonY, tileImages[10], 3,
							tileAnimFrames[10], tileAnimStep[10],
							tileFrames[10], true, 10, true);
					spawnBullet(0, cannonX + 17, cannonY, tileImages[10], 3,
							tileAnimFrames[10], tileAnimStep[10],
							tileFrames[10], true, 10, false);
					break;
				case 4: 
					beamInFlight += 2; 
					cannonX = player.posX
							+ (player.width - tileImages[9].getHeight() >> 1);
					cannonY = player.posY + 2;
					spawnBullet(0, cannonX, cannonY, tileImages[10], 4,
							tileAnimFrames[10], tileAnimStep[10],
							tileFrames[10], true, 10, true);
					spawnBullet(0, cannonX, cannonY + 15, tileImages[10], 4,
							tileAnimFrames[10], tileAnimStep[10],
							tileFrames[10], true, 10, false);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Acts on even frames only; on odd ones it returns true at once, otherwise false. It fills the
	 * shared dx/dy fields with the actor's offset from the player, positive when the actor is
	 * right of or below the player.
	 */
	public boolean updateEnemy(Actor a) {
		if (a.hp > 0) { 
			if ((frameCounter & 1) != 0) { 
				return true;
			}
			dxToActor = a.posX - player.posX; 
			dyToActor = a.posY - player.posY; 
			absDxToActor = Math.abs(dxToActor); 
			absDyToActor = Math.abs(dyToActor); 
			switch (a.kind) { 
			case 10: 
				// Walks between fixed waypoints and acts on arrival.
				if (!randomReady) { 
					randomIndex = Math.abs(random.nextInt() % 7); 
					randomReady = true; 
				}
				// Arrival needs both coordinates to match exactly. The waypoint's action then runs
				// and a new waypoint is drawn on the next update.
				if (enemyTargetX[randomIndex] == a.posX
						&& enemyTargetY[randomIndex] == a.posY) { 
					randomReady = false; 
					int tx = a.posX >> 4; 
					int ty = a.posY >> 4; 
					switch (waypointAction[randomIndex]) { 
					case 0: 
						fireActorWeapon(a);
						break;
					case 1: 
						fireActorWeapon(a);
						spawnActor(3, 1, tx - 1, ty + 1);
						spawnActor(3, 1, tx - 1, ty + 2);
						spawnActor(3, 1, tx - 1, ty + 3);
						break;
					case 2: 
						spawnActor(4, 1, tx - 1, ty + 3);
						break;
					default:
						break;
					}
					break;
				}
				// Otherwise head straight or diagonally towards the waypoint by comparing
				// coordinates.
				if (enemyTargetX[randomIndex] == a.posX
						&& enemyTargetY[randomIndex] > a.posY) { 
					a.setDir(1); 
				} else if (enemyTargetX[randomIndex] == a.posX
						&& enemyTargetY[randomIndex] < a.posY) {
					a.setDir(3); 
				} else if (enemyTargetX[randomIndex] > a.posX
						&& enemyTargetY[randomIndex] == a.posY) { 
					a.setDir(4);
				} else if (enemyTargetX[randomIndex] < a.posX
						&& enemyTargetY[randomIndex] == a.posY) {
					a.setDir(2);
				} else if (enemyTargetX[randomIndex] > a.posX 
						&& enemyTargetY[randomIndex] > a.posY) {
					a.setDir(8);
				} else if (enemyTargetX[randomIndex] > a.posX
						&& enemyTargetY[randomIndex] < a.posY) {
					a.setDir(6);
				} else if (enemyTargetX[randomIndex] < a.posX
						&& enemyTargetY[randomIndex] > a.posY) {
					a.setDir(7);
				} else if (enemyTargetX[randomIndex] < a.posX
						&& enemyTargetY[randomIndex] < a.posY) {
					a.setDir(5);
				}
				advanceActor(a); 
				break; 
			case 16: 
				// Patrols horizontally between the bounds.
				if (frameCounter % 40 == 0 && (Math.abs(random.nextInt()) & 1) == 0) {
					switch (a.dir) {
					case 2:
						a.setDir(4);
						break;
					case 4:
						a.setDir(2);
						break;
					default:
						break;
					}
				}
				// The bounds override the random turn at the ends of the patrol.
				if (a.posX <= bounds[0]) { 
					a.setDir(4); 
				} else if (a.posX >= bounds[1]) {
					a.setDir(2); 
				}
				advanceActor(a); 
				bossBeamX = a.posX + 34; 
				// Every 32 frames the main gun fires from bossBeamX; 16 frames later two shots go
				// down-left and down-right from x and x + 70.
				if ((frameCounter & 0x1f) == 0) {
					fireActorWeapon(a); 
				}
				if ((frameCounter & 0x1f) == 16) {
					spawnBullet(1, a.posX, a.posY + 22,
							tileImages[3], 7, tileAnimFrames[3],
							tileAnimStep[3], tileFrames[3], true, 3);
					spawnBullet(1, a.posX + 70, a.posY + 22,
							tileImages[3], 8, tileAnimFrames[3],
							tileAnimStep[3], tileFrames[3], true, 3);
				}
				break; 
			default:
				// Chasers turn 8-way towards the player, diagonally unless one axis is at least
				// three times the other. Example: dx 60, dy 10 (actor right of and below the
				// player): 60 >= 30, so code 2, left.
				if (a.kind != 1 && a.kind != 9) {
					if (dxToActor >= 0) { 
						if (dyToActor >= 0) { 
							if (absDxToActor >= absDyToActor * 3) { 
								a.setDir(2);
							} else if (absDyToActor >= absDxToActor * 3) {
								a.setDir(3);
							} else { 
								a.setDir(5);
							}
						} else if (absDxToActor >= absDyToActor * 3) {
							a.setDir(2);
						} else if (absDyToActor >= absDxToActor * 3) { 
							a.setDir(1);
						} else {
							a.setDir(7);
						}
					} else if (dyToActor >= 0) { 
						if (absDxToActor >= absDyToActor * 3) {
							a.setDir(4);
						} else if (absDyToActor >= absDxToActor * 3) {
							a.setDir(3);
						} else {
							a.setDir(6);
						}
					} else if (absDxToActor >= absDyToActor * 3) {
						a.setDir(4);
					} else if (absDyToActor >= absDxToActor * 3) {
						a.setDir(1);
					} else {
						a.setDir(8);
					}
				} else if (absDyToActor >= 20) { 
					if (dyToActor > 0) {
						a.setDir(3);
					} else {
						a.setDir(1);
					}
				} else if (absDxToActor >= 20) { 
					if (dxToActor > 0) {
						a.setDir(2);
					} else {
						a.setDir(4);
					}
				}
				// Fire roll every 16 frames for actors with shootChance set: kinds 1 and 2 fire on
				// two of the three outcomes, others on one.
				if ((frameCounter & 0xf) == 0 && a.shootChance != 0) { 
					if (a.kind != 1 && a.kind != 2) { 
						if (Math.abs(random.nextInt()) % 3 == 0) {
							fireActorWeapon(a); 
						}
					} else if (Math.abs(random.nextInt()) % 3 > 0) {
						fireActorWeapon(a); 
					}
				}
				// Only mobile actors move. Kind 3 holds position while within 64 px of the player
				// on both axes. After a wall blocks it, an actor turns perpendicular once and
				// moves only if that way is clear.
				if (a.mobile != 0) { 
					if (canStep(a)) { 
						if (a.kind == 3) { 
							if (absDxToActor < 64 && absDyToActor < 64) { 
								break;
							}
							advanceActor(a); 
							break;
						}
						advanceActor(a); 
						break;
					}
					if (wallHit) { 
						chooseDirection(a, 1); 
						if (canStep(a)) {
							advanceActor(a); 
						}
					}
				}
				break; 
			}
		}
		return false;
	}

	/**
	 * Ends the message opened by showMessage and resumes the script. The interrupted state comes
	 * back, except that a message opened from another message goes to play (11). With no lives
	 * left, or with levelChanging set, the game returns to the title.
	 */
	private void closeMessage() {
		messageElapsed = 0; 
		messagePanel = null; 
		loopState = 3; 
		if (state == menuReturnState) { 
			state = 11;
		} else { 
			state = menuReturnState;
		}
		if (lives <= 0 || levelChanging) { 
			resetGame(); 
		}
		repaintNow(); 
	}

	/**
	 * Frames run left to right, then top to bottom. Example: a 64 px sheet with 16 px frames has 4
	 * per row, so frame 5 is drawn at (x - 16, y - 16). The clip is left set, so callers reset it.
	 */
	public static void drawFrameClip(Graphics graphics, Image image, int x, int y,
			int frame, int tileWidth, int tileHeight) {
		if (image == null) {
			return; 
		}
		graphics.setClip(x, y, tileWidth, tileHeight); 
		int framesPerRow = image.getWidth() / tileWidth; 
		if (image != null) { 
			graphics.drawImage(image, x - (frame % framesPerRow) * tileWidth,
					y - (frame / framesPerRow) * tileHeight, Graphics.TOP | Graphics.LEFT); 
		}
	}

	/**
	 * Draws one frame of a grid image inside a clip, then resets the clip to the whole screen.
	 */
	public static void drawTileFrame(Graphics g, Image tileImage, int x,
			int y, int frame, int w, int h, int framesPerRow) {
		g.setColor(0); 
		g.setClip(x, y, w, h); 
		g.drawImage(tileImage, x - (frame % framesPerRow) * w,
				y - (frame / framesPerRow) * h, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// Shifts the map buffer by one tile and draws only the newly exposed row or column.
	public void updateScroll() {
		if (needsFullRedraw) { 
			redrawBuffer(); 
			needsFullRedraw = false; 
			return; 
		}
		int viewX = firstVisibleCol(); 
		int viewY = firstVisibleRow();
		int viewW = visibleCols(); 
		int viewH = visibleRows();
		// Assumes the camera moved at most one tile per axis since the last draw, so only one row
		// and one column can be new.
		if (lastCamTileX != viewX || lastCamTileY != viewY) { 
			int lastRow = viewY + viewH - 1; 
			int lastCol = viewX + viewW - 1; 
			Graphics bg = mapBuffer.getGraphics(); 
			Graphics sg = scrollBuffer.getGraphics(); 
			int toY = viewY + viewH; 
			int toX = viewX + viewW; 
			// Scrolling right: each buffer row is copied into the strip and back one tile to the
			// left, then the newly exposed right column is drawn. Rows are handled one at a time,
			// so source and target do not overlap.
			if (lastCamTileX < viewX) { 
				for (int scrollY = mapTileHeightCount; scrollY >= 0; scrollY--) { 
					drawImageAt(sg, mapBuffer, 0, -scrollY * tileHeight); 
					drawImageAt(bg, scrollBuffer, -tileWidth, scrollY * tileHeight); 
				}
				for (int tileVerticalIndex = viewY; tileVerticalIndex < toY; tileVerticalIndex++) {
					drawTile(bg, lastCol, tileVerticalIndex, viewX, viewY); 
				}
				lastCamTileX = viewX; 
			} else if (lastCamTileX > viewX) {
				for (int scrollY = mapTileHeightCount; scrollY >= 0; scrollY--) { 
					drawImageAt(sg, mapBuffer, 0, -scrollY * tileHeight); 
					drawImageAt(bg, scrollBuffer, tileWidth, scrollY
							* tileHeight); 
				}
				for (int tileVerticalIndex = viewY; tileVerticalIndex < toY; tileVerticalIndex++) {
					drawTile(bg, viewX, tileVerticalIndex, viewX, viewY); 
				}
				lastCamTileX = viewX; 
			}
			// Scrolling down copies rows upward starting at the top, so each row is read before it
			// is overwritten; scrolling up runs from the bottom for the same reason. The strip is
			// cleared before each copy.
			if (lastCamTileY < viewY) {
				for (int scrollY = 1; scrollY <= mapTileHeightCount; scrollY++) { 
					sg.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer
							.getHeight()); 
					drawImageAt(sg, mapBuffer, 0, -scrollY * tileHeight); 
					drawImageAt(bg, scrollBuffer, 0, (scrollY - 1) * tileHeight); 
				}
				for (int tileHorizontalIndex = viewX; tileHorizontalIndex < toX; tileHorizontalIndex++) {
					drawTile(bg, tileHorizontalIndex, lastRow, viewX, viewY); 
				}
				lastCamTileY = viewY; 
			} else if (lastCamTileY > viewY) {
				for (int scrollY = mapTileHeightCount; scrollY >= 0; scrollY--) {
					sg.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight()); 
					drawImageAt(sg, mapBuffer, 0, -scrollY * tileHeight); 
					drawImageAt(bg, scrollBuffer, 0, (scrollY + 1) * tileHeight); 
				}
				for (int tileHorizontalIndex = viewX; tileHorizontalIndex < toX; tileHorizontalIndex++) {
					drawTile(bg, tileHorizontalIndex, viewY, viewX, viewY); 
				}
				lastCamTileY = viewY; 
			}
		}
	}

	/**
	 * Clears the cell, then draws layer 0 and layer 1 over it. The screen position is relative to
	 * the view's first tile.
	 */
	public void drawTile(Graphics graphics, int tileX, int tileY, int viewOffsetX,
			int viewOffsetY) {
		if (tileX >= mapCols 
				|| tileY >= mapRows || tileX < 0 || tileY < 0) { 
			return; // Guard: tile out of map bounds
		}
		
		// Clear the cell before drawing its layers.
		graphics.setColor(0); 
		graphics.fillRect((tileX - viewOffsetX) * tileWidth, (tileY - viewOffsetY)
				* tileHeight, tileWidth, tileHeight); 
		
		// Bottom tile layer (layer 0): draw if present.
		if (tileValue(tileX, tileY, 0) != 0) { 
			drawTileFrame(graphics, mapImage, (tileX - viewOffsetX)
					* tileWidth, (tileY - viewOffsetY) * tileHeight,
					tileValue(tileX, tileY, 0) - 1, tileWidth, tileHeight, mapImage
							.getWidth()
							/ tileWidth);
		}
		
		// Top layer (layer 1): draw over layer 0 if present.
		if (tileValue(tileX, tileY, 1) != 0) { 
			drawTileFrame(graphics, mapImage, (tileX - viewOffsetX)
					* tileWidth, (tileY - viewOffsetY) * tileHeight,
					tileValue(tileX, tileY, 1) - 1, tileWidth, tileHeight, mapImage
							.getWidth()
							/ tileWidth);
		}
	}

	/**
	 * Clears the buffer, draws every visible tile, and records the camera tile for later one-tile
	 * scrolls.
	 */
	public void redrawBuffer() {
		Graphics bg = mapBuffer.getGraphics(); 
		bg.setColor(0); 
		bg.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight()); 
		int viewX = firstVisibleCol(); 
		int viewY = firstVisibleRow(); 
		int viewW = visibleCols(); 
		int viewH = visibleRows(); 
		for (int tileY = viewY; tileY < viewY + viewH; tileY++) { 
			for (int tileX = viewX; tileX < viewX
					+ viewW; tileX++) { 
				drawTile(bg, tileX, tileY, viewX, viewY); 
			}
		}
		lastCamTileX = viewX; 
		lastCamTileY = viewY; 
	}

	/**
	 * Places the buffer at the sub-tile offset. Example: cameraX -37 with 16 px tiles: -37 / 16
	 * truncates to -2, abs(-32) = 32, so the buffer is drawn at x -5.
	 */
	public void drawPlayfield(Graphics graphics) {
		int camX = cameraX + Math.abs(cameraX / tileWidth * tileWidth);
		int camY = cameraY + Math.abs(cameraY / tileHeight * tileHeight); 
		drawImageAt(graphics, mapBuffer, camX, camY); 
	}

	// Draws visible actors sorted by their bottom edge.
	public void drawActors(Graphics graphics) {
		minSortY = 0; 
		minSortPos = 0; 
		minYIdx = 0; 
		actorDrawCount = 0; 
		actorCountVisible = visibleActorCount; 
		curActor = null; 
		actorSortY = new int[actorCountVisible]; 
		sortOrder = new int[actorCountVisible]; 
		actorDrawIdx = new int[actorCountVisible];
		// On the first outer pass (sortFlag 1) the inner loop also fills each actor's sort key,
		// its bottom edge; later passes reuse the keys. Kinds 12 and 5 get key 0, so they are
		// drawn first, under the rest.
		int sortFlag = 1; 
		actorSortY[0] = player.posY + player.height; 
		sortOrder[0] = 0; 
		for (int sortIdx = 0; sortIdx < actorCountVisible; sortIdx++) {
			if (sortIdx < actorCountVisible - 1) { 
				minSortY = actorSortY[sortIdx]; 
				minYIdx = sortOrder[sortIdx]; 
				minSortPos = sortIdx; 
				for (int innerIdx = sortIdx + 1; innerIdx < actorCountVisible; innerIdx++) { 
					if (sortFlag != 0) { 
						curActor = actors[visibleActorIdx[innerIdx]]; 
						if (curActor == null) {
							continue;
						}
						// Passive actors are listed for drawFrontActors and left out of this pass.
						if (curActor.passive == 1) { 
							actorDrawIdx[actorDrawCount] = innerIdx; 
							actorDrawCount++; 
						}
						actorSortY[innerIdx] = curActor.posY + curActor.height; 
						sortOrder[innerIdx] = innerIdx; 
						if (curActor.kind == 12 || curActor.kind == 5) { 
							actorSortY[innerIdx] = 0; 
						}
					}
					if (actorSortY[innerIdx] < minSortY) { 
						minSortY = actorSortY[innerIdx]; 
						minYIdx = sortOrder[innerIdx]; 
						minSortPos = innerIdx; 
					}
				}
				sortFlag = 0; 
				// Selection sort step: the smallest key is swapped into position sortIdx and that
				// actor is drawn, so actors lower on screen are drawn later and overlap those
				// above.
				actorSortY[minSortPos] = actorSortY[sortIdx]; 
				actorSortY[sortIdx] = minSortY; 
				sortOrder[minSortPos] = sortOrder[sortIdx]; 
				sortOrder[sortIdx] = minYIdx; 
			}
			curActor = actors[visibleActorIdx[sortOrder[sortIdx]]]; 
			// Kind 17 is not drawn here; passive actors are drawn later, over the bullets.
			if (curActor != null && curActor.passive == 0 && curActor.kind != 17) {
				curActor.draw(graphics, cameraX, cameraY); 
			}
		}
		graphics.setClip(0, 0, screenWidth, screenPlayHeight); 
	}

	/**
	 * Draws the passive actors listed by drawActors after the bullets, so they appear on top.
	 */
	public void drawFrontActors(Graphics graphics) {
		if (actorDrawCount != 0) { 
			for (int drawIdx = 0; drawIdx < actorDrawCount; drawIdx++) { 
				curActor = actors[visibleActorIdx[actorDrawIdx[drawIdx]]]; 
				if (curActor != null) { 
					curActor.draw(graphics, cameraX, cameraY); 
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenPlayHeight); 
	}

	/**
	 * Culls only bullets past the right or bottom edge. Frame choice depends on the type: 1 and 8
	 * flip between two frames, 3 has two per direction, 9 adds the age bit to the direction index,
	 * 10 cycles four frames and draws its beam line, and others use the direction index when the
	 * image is wider than tall.
	 */
	public void drawBullets(Graphics graphics) {
		for (int bulletIdx = 0; bulletIdx < maxBullets; bulletIdx++) { 
			if (bulletActive[bulletIdx] && bulletX[bulletIdx] + cameraX < screenWidth && bulletY[bulletIdx] + cameraY < screenHeight) { 
				switch (bulletType[bulletIdx]) { 
				case 1:
				case 8: 
					drawFrameClip(graphics, bulletImage[bulletIdx], bulletX[bulletIdx]
							+ cameraX, bulletY[bulletIdx] + cameraY, bulletAge[bulletIdx] & 1, bulletImage[bulletIdx].getHeight(), bulletImage[bulletIdx].getHeight());
					break;
				case 3:
					drawFrameClip(graphics, bulletImage[bulletIdx], bulletX[bulletIdx]
							+ cameraX, bulletY[bulletIdx] + cameraY,
							(directionIndex(bulletDir[bulletIdx]) << 1)
									+ (bulletAge[bulletIdx] & 1), bulletImage[bulletIdx]
									.getHeight(), bulletImage[bulletIdx]
									.getHeight());
					break;
				case 5:
					// Vertical beam fired downwards from the boss.
					if (varValue("tb") == 1) { 
						drawFrameClip(graphics, bulletImage[bulletIdx], bossBeamX
								+ cameraX, bulletY[bulletIdx] + cameraY,
								bulletAge[bulletIdx] & 1, bulletImage[bulletIdx].getHeight(),
								bulletImage[bulletIdx].getHeight());
						// From age 5 the beam column below the bullet is drawn, with two colour
						// sets alternating each frame; updateBullets starts hitting at the same
						// age.
						if (bulletAge[bulletIdx] >= 5) { 
							graphics.setClip(0, 0, screenWidth, screenPlayHeight); 
							if ((bulletAge[bulletIdx] & 1) == 0) { 
								graphics.setColor(16711680); 
								graphics.fillRect(bossBeamX + cameraX + 3,
										bulletY[bulletIdx] + cameraY + 8, 8,
										screenHeight << 1); 
								graphics.setColor(12387075); 
								graphics.fillRect(bossBeamX + cameraX + 1, bulletY[bulletIdx]
										+ cameraY + 8, 2, screenHeight << 1);
								graphics.fillRect(bossBeamX + cameraX + 11, bulletY[bulletIdx]
										+ cameraY + 8, 2, screenHeight << 1);
								graphics.setColor(9044482); 
								graphics.fillRect(bossBeamX + cameraX,
										bulletY[bulletIdx] + cameraY + 8, 1,
										screenHeight << 1); 
								graphics.fillRect(bossBeamX + cameraX + 13,
										bulletY[bulletIdx] + cameraY + 8, 1,
										screenHeight << 1); 
							} else { 
								graphics.setColor(65535);
								graphics.fillRect(bossBeamX + cameraX + 3,
										bulletY[bulletIdx] + cameraY + 8, 8,
										screenHeight << 1); 
								graphics.setColor(244463); 
								graphics.fillRect(bossBeamX + cameraX + 1, bulletY[bulletIdx]
										+ cameraY + 8, 2, screenHeight << 1);
								graphics.fillRect(bossBeamX + cameraX + 11, bulletY[bulletIdx]
										+ cameraY + 8, 2, screenHeight << 1);
								graphics.setColor(157066); 
								graphics.fillRect(bossBeamX + cameraX,
										bulletY[bulletIdx] + cameraY + 8, 1,
										screenHeight << 1); 
								graphics.fillRect(bossBeamX + cameraX + 13,
										bulletY[bulletIdx] + cameraY + 8, 1,
										screenHeight << 1); 
							}
						}
					}
					break;
				case 9: 
					drawFrameClip(graphics, bulletImage[bulletIdx], bulletX[bulletIdx]
							+ cameraX, bulletY[bulletIdx] + cameraY,
							directionIndex(bulletDir[bulletIdx])
									+ (bulletAge[bulletIdx] & 1), bulletImage[bulletIdx]
									.getHeight(), bulletImage[bulletIdx]
									.getHeight());
					break;
				case 10:
					drawFrameClip(graphics, bulletImage[bulletIdx], bulletX[bulletIdx]
							+ cameraX, bulletY[bulletIdx] + cameraY, bulletAge[bulletIdx] & 3, bulletImage[bulletIdx].getHeight(), bulletImage[bulletIdx].getHeight()); 
					// The beam line runs from the bullet to the screen edge in its direction, 4 px
					// wide, offset to the middle of the frame.
					graphics.setColor(laserColors[bulletAge[bulletIdx] & 3]); 
					graphics.setClip(0, 0, screenWidth, screenPlayHeight);
					switch (bulletDir[bulletIdx]) { 
					case 1:
						graphics.fillRect(bulletX[bulletIdx] + cameraX + 3,
								bulletY[bulletIdx] + cameraY + 5, 4, screenHeight); 
						break;
					case 2:
						graphics.fillRect(bulletX[bulletIdx] + cameraX + 5 - screenWidth,
								bulletY[bulletIdx] + cameraY + 3, screenWidth, 4);
						break;
					case 3:
						graphics.fillRect(bulletX[bulletIdx] + cameraX + 3,
								bulletY[bulletIdx] + cameraY + 5 - screenHeight, 4, screenHeight);
						break;
					case 4:
						graphics.fillRect(bulletX[bulletIdx] + cameraX + 5,
								bulletY[bulletIdx] + cameraY + 3, screenWidth, 4);
						break;
					default:
						break;
					}
					graphics.setColor(0); 
					break;
				case 11:
					drawFrameClip(graphics, bulletImage[bulletIdx], bulletX[bulletIdx] + cameraX, bulletY[bulletIdx] + cameraY, bulletAge[bulletIdx] & 1, bulletImage[bulletIdx].getHeight(), bulletImage[bulletIdx].getHeight());
					break;
				default:
					if (bulletImage[bulletIdx].getWidth() != bulletImage[bulletIdx]
								.getHeight()) {
						drawFrameClip(graphics, bulletImage[bulletIdx], bulletX[bulletIdx] + cameraX,
								bulletY[bulletIdx] + cameraY,
								directionIndex(bulletDir[bulletIdx]),
								bulletImage[bulletIdx].getHeight(),
								bulletImage[bulletIdx].getHeight());
					} else {
						drawFrameClip(graphics, bulletImage[bulletIdx],
								bulletX[bulletIdx] + cameraX,
								bulletY[bulletIdx] + cameraY, 0,
								bulletImage[bulletIdx].getHeight(),
								bulletImage[bulletIdx].getHeight());
					}
					break;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenPlayHeight);
	}

	/**
	 * Each paint advances every effect one frame and frees it after its last: 4 frames for types 0
	 * and 1, 5 for type 2. Frame sizes are 15x15, 24x23 and 45x52.
	 */
	public void drawEffects(Graphics graphics) {
		for (int effectIdx = 0; effectIdx < maxEffects; effectIdx++) { 
			if (effectActive[effectIdx]) { 
				switch (effectType[effectIdx]) {
				case 0: 
					drawFrameClip(graphics, shotFragImage,
							effectX[effectIdx] + cameraX,
							effectY[effectIdx] + cameraY,
							effectFrame[effectIdx], 15, 15);
					effectFrame[effectIdx]++;
					if (effectFrame[effectIdx] >= 4) {
						effectActive[effectIdx] = false; 
					}
					break;
				case 1: 
					drawFrameClip(graphics, bomb1Image,
							effectX[effectIdx] + cameraX,
							effectY[effectIdx] + cameraY,
							effectFrame[effectIdx], 24, 23);
					effectFrame[effectIdx]++;
					if (effectFrame[effectIdx] >= 4) {
						effectActive[effectIdx] = false; 
					}
					break;
				case 2:
					drawFrameClip(graphics, bomb2Image,
							effectX[effectIdx] + cameraX,
							effectY[effectIdx] + cameraY,
							effectFrame[effectIdx], 45, 52);
					effectFrame[effectIdx]++; 
					if (effectFrame[effectIdx] >= 5) {
						effectActive[effectIdx] = false; 
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Draws the status bar: lost-life icons, the secondary weapon icon, the hp bar and the exit
	 * radar.
	 */
	public void drawHud(Graphics graphics) {
		graphics.drawImage(barImage, 0, screenPlayHeight
				- barImage.getHeight(), Graphics.TOP | Graphics.LEFT); 
		// One icon per lost life, from the rightmost of three slots. Example: lives 2 draws slot 3
		// at x 50. Lives above 3 count as 0, so all three show.
		int livesShown = lives; 
		if (livesShown > 3) {
			livesShown = 0; 
		}
		if (livesShown < 3) { 
			for (int lifeIdx = 3; lifeIdx > livesShown; lifeIdx--) { 
				graphics.drawImage(lifeImage, 8 + 21 * (lifeIdx - 1),
						screenPlayHeight - 14, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (weaponIndex > 0) { 
			// The icon follows the same four-step cycle as KEY_NUM1 in handleKey.
			int slot = (weaponIndex - 1) % 4; 
			drawFrameClip(graphics, weaponImage, 73 + 17 * slot,
					screenPlayHeight - 24, slot, 16, 16); 
		}
		graphics.setClip(0, 0, screenWidth, screenPlayHeight); 
		if (state != 17) { 
			// Full hp is 60 px; hp 50 of 100 gives 30 px.
			int barWidth = player.hp * 60 / player.maxHp; 
			graphics.setColor(16711680); 
			// For the first 10 ticks of age the bar is drawn as age * 2 segments of 3
			// px. For example, age 5 draws 30 px.
			if (player.age <= 10L) { 
				for (int tickIdx = 0; tickIdx < player.age * 2L; tickIdx++) {
					graphics.fillRect(tickIdx * 3 + 9,
							screenPlayHeight - 25, 3, 8);
				}
			} else {
				graphics.fillRect(9, screenPlayHeight - 25, barWidth, 8); 
			}
		}	
		// Radar dot pointing from the player towards the exit.
		if (exitX != 0 || exitY != 0) {
			playerTileX = player.posX >> 4; 
			playerTileY = player.posY >> 4; 
			relDx = exitX - playerTileX; 
			relDy = exitY - playerTileY; 
			absDx = Math.abs(relDx); 
			absDy = Math.abs(relDy); 
			dirCode = 0;
			// Sixteen sectors: a 12 to 5 ratio between the axes marks the boundary next to an
			// axis, and equal offsets the diagonal. Example: exit 10 tiles right and 2 up: 10 * 5
			// = 50 >= 2 * 12 = 24, so dirCode 1, a dot right and slightly up.
			if (relDx >= 0 && relDy < 0) { 
				if (absDx * 5 >= absDy * 12) { 
					dirCode = 1; 
				} else if (absDx >= absDy) { 
					dirCode = 2; 
				} else if (absDx * 12 >= absDy * 5) { 
					dirCode = 3; 
				} else {
					dirCode = 4; 
				}
			} else if (relDx < 0 && relDy < 0) { 
				if (absDx * 5 >= absDy * 12) { 
					dirCode = 7;
				} else if (absDx >= absDy) { 
					dirCode = 6;
				} else if (absDx * 12 >= absDy * 5) { 
					dirCode = 5; 
				} else {
					dirCode = 4; 
				}
			} else if (relDx < 0 && relDy >= 0) { 
				if (relDy == 0) { 
					dirCode = 8;
				} else if (absDx * 5 >= absDy * 12) { 
					dirCode = 9; 
				} else if (absDx >= absDy) { 
					dirCode = 10;
				} else if (absDx * 12 >= absDy * 5) { 
					dirCode = 11;
				} else {
					dirCode = 12; 
				}
			} else if (relDx >= 0 && relDy >= 0) { 
				if (relDy == 0) { 
					dirCode = 0;
				} else if (absDx * 5 >= absDy * 12) { 
					dirCode = 15;
				} else if (absDx >= absDy) { 
					dirCode = 14;
				} else if (absDx * 12 >= absDy * 5) { 
					dirCode = 13;
				} else {
					dirCode = 12; 
				}
			}
			// The dot blinks, drawn on even frames only.
			if ((frameCounter & 1) == 0) {
				graphics.setColor(0xffff); 
				graphics.fillRect(156 + radarDotX[dirCode], screenPlayHeight - 17 + radarDotY[dirCode], 3, 3);
			}
		}
	}

	/**
	 * Play states draw map, actors, bullets, front actors, effects and HUD. An exception in the
	 * scene is caught and stored in debugInfo so the HUD still draws. Menu, splash and message
	 * states draw their own screens.
	 */
	public void paint(Graphics graphics) {
		graphics.setFont(menuFont); 
		switch (state) { 
		case 11:
		case 15:
		case 17: 
		case 18: 
		case 22: 
			try {
				graphics.setColor(0); 
				graphics.fillRect(0, 0, screenWidth, screenHeight); 
				updateScroll(); 
				drawPlayfield(graphics); 
				graphics.setClip(0, 0, screenWidth, screenPlayHeight); 
				drawActors(graphics); 
				drawBullets(graphics); 
				drawFrontActors(graphics);
				drawEffects(graphics); 
			} catch (Exception e) {
				e.printStackTrace();
				debugInfo = new StringBuffer().append(e).append("paint..........").toString();
			}
			graphics.setClip(0, 0, screenWidth, screenPlayHeight); 
			drawHud(graphics); 
			if (pauseMenu != null) { 
				pauseMenu.draw(graphics); 
			}
			break;
		case 13:
			// Loading view: lines on every second pixel row, a centred icon and the animated
			// loading text.
			graphics.setColor(0, 255, 0); 
			for (int line = 0; line < screenPlayHeight / 2; line++) {
				graphics.drawLine(0, line * 2, screenWidth, line * 2);
			}
			graphics.setColor(16777215); 
			drawImageAt(graphics, itemImage,
					(screenWidth - itemImage.getWidth()) / 2,
					(screenPlayHeight - itemImage.getHeight()) / 2);
			int stringWidth = menuFont.stringWidth(loadingFrames[frameCounter % 3]); 
			graphics.drawString(loadingFrames[frameCounter % 3],
					(screenWidth - stringWidth) / 2,
					(screenPlayHeight - 20) / 2, Graphics.TOP | Graphics.LEFT); 
			break;
		case 14: 
			if (messagePanel == null) { 
				break; 
			}
			graphics.setColor(0); 
			graphics.fillRect(0, messagePanel.top - 5, screenWidth,
					messagePanel.height());
			messagePanel.draw(graphics); 
			if (adImage != null) {
				graphics.drawImage(adImage, screenWidth - 18,
						messagePanel.top + messagePanel.height() - 17
								+ frameCounter % 2, Graphics.TOP | Graphics.LEFT);
			}
			if (messageIcon != null) { 
				graphics.drawImage(messageIcon, 9, messagePanel.top - 30,
						Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 21:
			graphics.setColor(0); 
			graphics.fillRect(0, 0, screenWidth, screenPlayHeight); 
			if (completeImage != null) { 
				graphics.drawImage(completeImage, screenWidth / 2,
						screenPlayHeight - completeImage.getHeight() - 10,
						Graphics.HCENTER | Graphics.TOP); 
			}
			drawOutlinedText(graphics, "任务完成", (screenWidth
					- menuFont.stringWidth("任务完成")) / 2, 60, 0, 16776960); 
			if (missionValue < 5) {
				drawOutlinedText(graphics, "准备下一关！",
						(screenWidth - menuFont.stringWidth("准备下一关！")) / 2,
						85, 0, 16776960); 
				break;
			}
			drawOutlinedText(graphics, "任务全部完成！",
					(screenWidth - menuFont.stringWidth("任务全部完成！")) / 2,
					85, 0, 16776960); 
			break;
		case 23: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenPlayHeight);
			// Hidden screen: the pause text wrapped to screen width and centred in 22 px rows.
			String[] lines = wrapText("游戏暂停\n按右软键返回\n", screenWidth);
			for (int idx = 0; idx < lines.length; idx++) {
				drawOutlinedText(graphics, lines[idx], (screenWidth - menuFont
						.stringWidth(lines[idx])) / 2, (screenPlayHeight - lines.length
						* 22) / 2 + idx * 22, 16776960, 0);
			}
			break;
		}
		case 100: 
			if (frameCounter < 30) {
				graphics.setColor(16777215); 
			} else { 
				graphics.setColor(16777215); 
			}
			graphics.fillRect(0, 0, screenWidth, screenPlayHeight); 
			if (splashImage != null) {
				graphics.drawImage(splashImage, screenWidth / 2,
						screenPlayHeight / 2, Graphics.HCENTER | Graphics.VCENTER); 
			}
			break;
		case 101: 
		case 103: 
			graphics.setColor(255, 255, 255); 
			if (menuBackground != null) {
				graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT); 
			}
			// Title: the selected main menu entry centred near y 165, with animated arrows on both
			// sides using frames 0-1 on the left and 2-3 on the right.
			if (startMenu != null) { 
				drawOutlinedText(graphics,
						startMenu.items[startMenu.selectedIndex()],
						(screenWidth - menuFont.stringWidth(startMenu.items[startMenu
								.selectedIndex()])) / 2, 165 + (22 - BaseCanvas.fontHeight) / 2, 0, 16777215);
			}
			drawFrameClip(graphics, arrowImage, (screenWidth - menuFont
					.stringWidth(startMenu.items[startMenu.selectedIndex()])) / 2 - 16 - 3,
					165 + (22 - BaseCanvas.fontHeight) / 2 + 6,
					frameCounter % 2, 16, 9);
			drawFrameClip(graphics, arrowImage, (screenWidth + menuFont
					.stringWidth(startMenu.items[startMenu.selectedIndex()])) / 2 + 3,
					165 + (22 - BaseCanvas.fontHeight) / 2 + 6,
					2 + frameCounter % 2, 16, 9);
			graphics.setClip(0, 0, screenWidth, screenPlayHeight);
			if (missionMenu != null) { 
				graphics.setColor(65280); 
				for (int line = 0; line < screenPlayHeight / 2; line++) {
					graphics.drawLine(0, line * 2, screenWidth, line * 2);
				}
			}
			if (missionMenu != null) {
				missionMenu.draw(graphics); 
			}
			break;
		case 102:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenPlayHeight);
			helpMenu.draw(graphics);
			break;
		case 104:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenPlayHeight);
			aboutMenu.draw(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Position of a direction code in the clockwise dirOrder ring, used to pick per-direction
	 * frames. An unknown code gives 0.
	 */
	public int directionIndex(int dir) {
		for (int idx = 0; idx < dirOrder.length; idx++) { 
			if (dir == dirOrder[idx]) {
				return idx; 
			}
		}
		return 0; 
	}

	/**
	 * input is an input code: 1 scrolls up, 2 right, 3 down and 4 left in scrollCamera. The trigger
	 * cell is the one under the centre of the hit box.
	 */
	public void movePlayer(int input) {
		int oldDir = player.dir; 
		player.turn(input); 
		player.pendingDir = Actor.dirCode(input);
		// Cell under the centre of the hit box: row * mapCols + column.
		tileIndex = (player.posY + player.hitOffY + (player.hitH >> 1) >> 4)
				* mapCols
				+ (player.posX + player.hitOffX + (player.hitW >> 1) >> 4); 
		// Entering a trigger cell starts its script.
		int newTile = triggerAt(tileIndex); 
		// Runs only when no script is active (loopState 5) and the cell changed since the last
		// call.
		if (newTile != -1 && lastTileIndex != tileIndex && loopState == 5) {
			loadScript(packLevel, "/" + triggerScripts[newTile]);
			loopState = 3;
		}
		lastTileIndex = tileIndex;
		// The step is tested with the new facing; the camera or player moves only if the path is
		// clear.
		if (input <= 4) {
			player.lastInput = input; 
			if (canStep(player)) { 
				stepCamera(input); 
			}
		}
		// The facing then turns one 45 degree step from the old one towards the input. Example:
		// old 3 (index 0), wanted 1 (index 4): four steps, not more than four, so it turns
		// clockwise to 6. updatePlayer applies pendingDir on its next call.
		player.dir = oldDir; 
		if (player.dir == Actor.dirCode(input)) { 
			return;
		}
		cursorIdx = 0;
		cursorTarget = 0; 
		for (int idx = 0; idx < dirOrder.length; idx++) {
			if (dirOrder[idx] == player.dir) {
				cursorIdx = idx; 
			}
			if (dirOrder[idx] == Actor.dirCode(input)) {
				cursorTarget = idx; 
			}
		}
		rotReverse = false; 
		rotSteps = 0;
		spriteTimer = 0;
		rotIndex = cursorIdx;
		while (rotIndex != cursorTarget) {
			rotIndex++;
			if (rotIndex >= dirOrder.length) {
				rotIndex = 0; 
			}
			rotSteps++;
		}
		if (rotSteps > 4) { 
			rotReverse = true; 
		}
		if (rotReverse) {
			if (cursorIdx > 0) {
				cursorIdx--; 
			} else {
				cursorIdx = dirOrder.length - 1; 
			}
		} else if (cursorIdx + 1 < dirOrder.length) {
			cursorIdx++; 
		} else {
			cursorIdx = 0; 
		}
		player.setDir(dirOrder[cursorIdx]); 
	}

	/**
	 * Tests one step in the actor's direction without moving it. It sets wallHit when a map cell
	 * blocks the step and touchedPlayer when an enemy touches the player.
	 */
	public boolean canStep(Actor actor) {
		if (actor.passive == 1) { 
			return true; 
		}
		cellIndexAt = -1; 
		wallHit = false;
		touchedPlayer = false; 
		tileIndex = 0; 
		// Probe box: tileRight and tileBottom hold the hit box's left and top edges, and tileLeft
		// and tileTop the sprite's, all moved one step in the actor's direction.
		tileRight = actor.posX + actor.hitOffX; 
		tileBottom = actor.posY + actor.hitOffY; 
		tileLeft = actor.posX; 
		tileTop = actor.posY; 

		switch (actor.dir) { 
		case 1:
			tileBottom += actor.speed;
			tileTop += actor.speed; 
			break;
		case 2:
			tileRight -= actor.speed;
			tileLeft -= actor.speed; 
			break;
		case 3:
			tileBottom -= actor.speed;
			tileTop -= actor.speed; 
			break;
		case 4:
			tileRight += actor.speed; 
			tileLeft += actor.speed;
			break;
		case 5:
			tileBottom -= actor.speed;
			tileTop -= actor.speed;
			tileRight -= actor.speed; 
			tileLeft -= actor.speed; 
			break;
		case 6:
			tileBottom -= actor.speed;
			tileTop -= actor.speed; 
			tileRight += actor.speed; 
			tileLeft += actor.speed; 
			break;
		case 7:
			tileRight -= actor.speed; 
			tileLeft -= actor.speed;
			tileBottom += actor.speed;
			tileTop += actor.speed; 
			break;
		case 8:
			tileRight += actor.speed; 
			tileLeft += actor.speed;
			tileBottom += actor.speed; 
			tileTop += actor.speed; 
			break;
		default:
			break;
		}

		// Leaving the map counts as blocked but does not set wallHit.
		if (tileLeft < 0 || tileTop < 0 || tileLeft + actor.width >= mapCols << 4
				|| tileTop + actor.height >= mapRows << 4) { 
			return false; 
		}

		// Kind 10 ignores walls and other actors.
		if (actor.kind == 10) { 
			wallHit = false; 
			return true; 
		}
		
		// Check nine points of the hit box against the map.
		tileIndex = cellIndex(tileRight + (actor.hitW >> 1), tileBottom); 
		cellIndexAt = tileIndex;
		if (!isTileWalkable(tileIndex)) { 
			wallHit = true; 
			return false; 
		}
		tileIndex = cellIndex(tileRight + (actor.hitW >> 1), tileBottom
				+ actor.hitH); 
		cellIndexAt = tileIndex;
		if (!isTileWalkable(tileIndex)) { 
			wallHit = true; 
			return false; 
		}
		tileIndex = cellIndex(tileRight, tileBottom + (actor.hitH >> 1)); 
		cellIndexAt = tileIndex;
		if (!isTileWalkable(tileIndex)) { 
			wallHit = true; 
			return false; 
		}
		tileIndex = cellIndex(tileRight + actor.hitW, tileBottom
				+ (actor.hitH >> 1));
		cellIndexAt = tileIndex;
		if (!isTileWalkable(tileIndex)) {
			wallHit = true;
			return false;
		}
		tileIndex = cellIndex(tileRight, tileBottom); 
		cellIndexAt = tileIndex;
		if (!isTileWalkable(tileIndex)) { 
			wallHit = true;
			return false;
		}
		tileIndex = cellIndex(tileRight + actor.hitW, tileBottom); 
		cellIndexAt = tileIndex;
		if (!isTileWalkable(tileIndex)) { 
			wallHit = true;
			return false;
		}
		tileIndex = cellIndex(tileRight + actor.hitW, tileBottom
				+ actor.hitH);
		cellIndexAt = tileIndex;
		if (!isTileWalkable(tileIndex)) {
			wallHit = true;
			return false;
		}
		tileIndex = cellIndex(tileRight, tileBottom + actor.hitH); 
		cellIndexAt = tileIndex;
		if (!isTileWalkable(tileIndex)) { 
			wallHit = true;
			return false;
		}
		tileIndex = cellIndex(tileRight + (actor.hitW >> 1), tileBottom
				+ (actor.hitH >> 1));
		cellIndexAt = tileIndex;
		if (!isTileWalkable(tileIndex)) { 
			wallHit = true;
			return false; 
		}

		try {
			int freePath = 1; 
			// Then other non-passive actors within 5 tiles across and 4 down are checked against
			// the same nine probe points.
			for (int actorIdx = 0; actorIdx < actorCount + 1; actorIdx++) { 
				tmpActor = actors[actorIdx]; 
				if (tmpActor != null && tmpActor.passive != 1) {
					int dxTiles = Math.abs(tmpActor.posX - actor.posX) >> 4; 
					int dyTiles = Math.abs(tmpActor.posY - actor.posY) >> 4; 
					if (tmpActor.index != actor.index && dxTiles < 5 && dyTiles < 4) {
						if (tmpActor.occupies(tileRight, tileBottom)) {
							freePath = 0; 
						} else if (tmpActor.occupies(
								tileRight + actor.hitW,
								tileBottom)) {
							freePath = 0; 
						} else if (tmpActor.occupies(tileRight, tileBottom
								+ actor.hitH)) {
							freePath = 0; 
						} else if (tmpActor.occupies(tileRight + actor.hitW,
								tileBottom + actor.hitH)) {
							freePath = 0; 
						} else if (tmpActor.occupies(
								tileRight + (actor.hitW >> 1),
								tileBottom + (actor.hitH >> 1))) {
							freePath = 0; 
						} else if (tmpActor.occupies(
								tileRight + (actor.hitW >> 1), tileBottom)) {
							freePath = 0; 
						} else if (tmpActor.occupies(
								tileRight + (actor.hitW >> 1), tileBottom
										+ actor.hitH)) {
							freePath = 0; 
						} else if (tmpActor.occupies(tileRight, tileBottom
								+ (actor.hitH >> 1))) {
							freePath = 0; 
						} else if (tmpActor.occupies(tileRight + actor.hitW,
								tileBottom + (actor.hitH >> 1))) {
							freePath = 0; 
						}
						if (actor.kind == 16) { 
							if (tmpActor.occupies(tileRight
									+ (actor.hitW >> 2), tileBottom)) {
								freePath = 0; 
							} else if (tmpActor.occupies(
									tileRight + 3 * (actor.hitW >> 2),
									tileBottom)) {
								freePath = 0; 
							} else if (tmpActor.occupies(tileRight
									+ (actor.hitW >> 2), tileBottom
									+ actor.hitH)) {
								freePath = 0; 
							} else if (tmpActor.occupies(
									tileRight + 3 * (actor.hitW >> 2),
									tileBottom + actor.hitH)) {
								freePath = 0; 
							}
						}
						if (freePath == 0) { 
							// Non-player actor ran into the player.
							if (actor.role != 1 && actorIdx == 0 && actor.hp > 0) { 
								touchedPlayer = true; 
								if (actor.pickup == 1) { 
									applyDamage(actor, player.touchDamage, 1);
									if (actor.touchDamage != 0) {
										damagePlayer(actor.touchDamage); 
									}
								}
							}
							// When the player walks into a pickup actor, the actor takes the
							// player's touchDamage and the player takes the actor's. A kind 5
							// actor is collected at full damage, a message is shown and the step
							// is allowed.
							if (actor.role == 1) {
								tmpActor2 = actors[actorIdx];
								if (tmpActor2 != null) {
									if (tmpActor2.pickup == 1) { 
										applyDamage(tmpActor2,
												player.touchDamage, 1);
										if (tmpActor2.touchDamage != 0) {
											damagePlayer(tmpActor2.touchDamage); 
										}
									} else if (tmpActor2.kind == 5) { 
										applyDamage(tmpActor2,
												tmpActor2.maxHp, 0);
										showMessage("得到一块金条", 1000, false);
										return true; 
									}
								}
							}
							// Two non-player actors that both have mobile set pass through each
							// other. Any exception in this check counts as a free path.
							if (actor.role != 1 && actor.mobile == 1
									&& tmpActor.role != 1 && tmpActor.mobile == 1) { 
								return true; 
							}
							return false; 
						}
					}
				}
			}
			return true; 
		} catch (Exception e) {
			return true; 
		}
	}

	/**
	 * For odds of 1 the roll always happens. The result is dir + 1 or dir + 3, wrapped into 1 to 4,
	 * so a straight facing turns perpendicular and never reverses. Example: 4 + 3 = 7 wraps to 3.
	 */
	public void chooseDirection(Actor a, int odds) {
		int rollA = 0;
		if (random.nextInt() % odds == 0) { 
			rollA = Math.abs(random.nextInt() & 1); 
		}
		int newDir = a.dir + 2 * rollA + 1; 
		if (newDir > 4) {
			newDir = (newDir - 1 & 3) + 1; 
		}
		a.setDir(newDir);
	}

	/**
	 * Moves only actors with mobile set. Diagonal speed for kind 10 is speed + 2 on each axis.
	 */
	public void advanceActor(Actor actor) {
		if (actor.mobile == 1) {
			switch (actor.dir) {
			case 1:
				actor.posY += actor.speed;
				break;
			case 2:
				actor.posX -= actor.speed;
				break;
			case 3:
				actor.posY -= actor.speed;
				break;
			case 4:
				actor.posX += actor.speed;
				break;
			case 5:
				if (actor.kind == 10) {
					actor.posX -= actor.speed + 2;
					actor.posY -= actor.speed + 2;
				} else {
					actor.posX -= actor.speed - 1;
					actor.posY -= actor.speed - 1;
				}
				break;
			case 6:
				if (actor.kind == 10) {
					actor.posX += actor.speed + 2;
					actor.posY -= actor.speed + 2;
				} else {
					actor.posX += actor.speed - 1;
					actor.posY -= actor.speed - 1;
				}
				break;
			case 7:
				if (actor.kind == 10) {
					actor.posX -= actor.speed + 2;
					actor.posY += actor.speed + 2;
				} else {
					actor.posX -= actor.speed - 1;
					actor.posY += actor.speed - 1;
				}
				break;
			case 8:
				if (actor.kind == 10) {
					actor.posX += actor.speed + 2;
					actor.posY += actor.speed + 2;
				} else {
					actor.posX += actor.speed - 1;
					actor.posY += actor.speed - 1;
				}
				break;
			default:
				break;
			}
			// The animation step advances only on moves, wrapping at animFrames.
			if (++actor.animStep >= actor.animFrames) { 
				actor.animStep = 0;
			}
		}
	}

	// A cell is walkable when layer 0 is positive and layer 1 is not negative.
	public boolean isTileWalkable(int cell) {
		// Example: a layer 0 byte of -3 is blocked until unblockTile turns it into 3.
		if (mapData[cell * 2 + 4] <= 0) { 
			return false; 
		}
		if (mapData[cell * 2 + 5] < 0) { 
			return false; 
		}
		return true; 
	}

	/**
	 * Example: (40, 20) with 30 columns is row 1, column 2, so cell 32.
	 */
	public int cellIndex(int x, int y) {
		return (y >> 4) * mapCols + (x >> 4); 
	}

	/**
	 * Overlap of the actor's sprite box with the screen in world coordinates, where (-cameraX,
	 * -cameraY) is the screen's top-left.
	 */
	public boolean isOnScreen(Actor actor) {
		if (actor.posX + actor.width > -cameraX
				&& actor.posY + actor.height > -cameraY
				&& actor.posX < -cameraX + screenWidth
				&& actor.posY < -cameraY + screenHeight) { 
			return true; 
		}
		return false; 
	}

	/**
	 * Uses the player's screen position. The camera scrolls only once the player's centre has
	 * reached the middle of the screen in the direction of travel; before that the player moves on
	 * screen.
	 */
	public boolean isPlayerOnSide(int dir) {
		int centerX = player.viewX + (player.width >> 1); 
		int centerY = player.viewY + (player.height >> 1); 
		int halfW = screenWidth >> 1;
		int halfH = screenHeight >> 1;
		if (dir == 2) { 
			if (centerX < halfW) {
				return false; 
			}
			return true; 
		}
		if (dir == 4) { 
			if (centerX > halfW) {
				return false; 
			}
			return true; 
		}
		if (dir == 3) { 
			if (centerY < halfH) {
				return false; 
			}
			return true; 
		}
		if (dir == 1) { 
			if (centerY > halfH) {
				return false; 
			}
			return true; 
		}
		return true; 
	}

	/**
	 * 1 scrolls the view up, 2 right, 3 down and 4 left. Vertical steps are halved when lastInput
	 * is above 4.
	 */
	public boolean scrollCamera(int dir, int step) {
		int diagStep = step;
		if (player.lastInput > 4) {
			diagStep = step / 2; 
		}
		switch (dir) {
		case 1:
			if (cameraY < 0) {
				cameraY += diagStep; 
				return true; 
			}
			return false; 
		case 2: 
			// Scroll right while the map's right edge is still past the screen. Example: a 480 px
			// map on a 240 px screen allows it while cameraX > -240.
			if (cameraX - step > screenWidth - (mapCols << 4) - step) {
				cameraX -= step; 
				return true; 
			}
			return false; 
		case 3:
			if (cameraY - diagStep > screenHeight - (mapRows << 4) - diagStep) {
				cameraY -= diagStep; 
				return true; 
			}
			return false; 
		case 4: 
			if (cameraX < 0) {
				cameraX += step; 
				return true; 
			}
			return false; 
		default:
			return true; 
		}
	}

	/**
	 * When the camera scrolled, stepView updates the player for it; otherwise moveWithin moves the
	 * player inside the screen rectangle.
	 */
	private void stepCamera(int dir) {
		if (isPlayerOnSide(dir) && scrollCamera(dir, player.speed)) { 
			player.stepView(dir); 
		} else {
			player.moveWithin(dir, 0, 0, screenWidth, screenHeight); 
		}
	}

	/**
	 * Script command 0: places the camera at a tile by resetting the player and stepping whole
	 * tiles right, then down, through stepCamera, so scroll limits and the player's screen
	 * position are handled as in play.
	 */
	public void scrollToTile(int tileX, int tileY) {
		loopState = 4; 
		cameraY = 0; 
		cameraX = 0;
		player.reset(); 
		player.lastInput = 1; 
		int savedSpeed = player.speed; 
		player.speed = tileWidth; 
		for (int stepX = 0; stepX < tileX << 4; stepX += player.speed) {
			stepCamera(2);
		}
		player.speed = tileHeight;
		for (int stepY = 0; stepY < tileY << 4; stepY += player.speed) {
			stepCamera(3);
		}
		player.speed = savedSpeed; 
		loopState = 3; 
	}

	/**
	 * Opens a message in state 14 and holds the script until closeMessage. Text wraps at screen
	 * width minus 40, and the panel gets at most 5 rows. A timer of 0 waits for the close key;
	 * showLabel adds two blank lines on top and sets closeOnSelect.
	 */
	public void showMessage(String text, int timer, boolean showLabel) {
		messageTimer = timer; 
		if (showLabel) { 
			text = new StringBuffer().append("\n\n").append(text)
					.toString();
		}
		messageLines = wrapText(text, screenWidth - 40); 
		int count = messageLines.length; 
		if (count > 5) {
			count = 5; 
		}
		messagePanel = new MenuSlot(null, messageLines, 0, 34,
				count, 1, screenWidth - 26); 
		messagePanel.showFrame = false; 
		messagePanel.animated = false; 
		messagePanel.closeOnSelect = showLabel; 
		messagePanel.rows = 1; 
		messagePanel.show(true);
		messagePanel.prepare();
		menuReturnState = state; 
		state = 14; 
		loopState = 4; 
	}

	/**
	 * Back to the title: saves progress, frees level data and the script, and shows the main menu.
	 */
	public void resetGame() {
		saveRecord(); 
		frameCounter = 0;
		levelName = " "; 
		loadedPath = null;
		mapImage = null; 
		spareImage = null; 
		triggerScripts = null; 
		clearSprites();
		mapData = null;
		pauseMenu = null;
		messageIcon = null; 
		System.gc(); 
		scriptLines.clear();
		loadTitleScreen();
	}

	/**
	 * Gives the actor the next slot (actorCount + 1) and places it at tile coordinates, 16 px per
	 * tile. Returns null when slots run out. Slots of removed actors are not reused.
	 */
	public Actor spawnActor(int kind, int dir, int tileX, int tileY) {
		if (actorCount >= actorLimit - 1) { 
			return null; 
		}
		actorCount++; 
		System.out.println(new StringBuffer().append("npcMax = ").append(
				actorCount).toString());
		loopState = 4; 
		Actor npc = new Actor(kind, actorCount); 
		npc.setDir(dir); 
		npc.posX = tileX << 4; 
		npc.posY = tileY << 4;
		if (npc.kind == 10) { 
			// Waypoints and the action taken on reaching each one.
			enemyTargetX[0] = enemyTargetX[3] = enemyTargetX[6] = npc.posX; 
			enemyTargetX[1] = enemyTargetX[2] = npc.posX - 60; 
			enemyTargetX[4] = enemyTargetX[5] = npc.posX + 60; 
			enemyTargetY[0] = enemyTargetY[1] = enemyTargetY[5] = npc.posY; 
			enemyTargetY[2] = enemyTargetY[3] = enemyTargetY[4] = npc.posY + 60;
			enemyTargetY[6] = npc.posY + 120; 
			waypointAction[0] = waypointAction[2] = waypointAction[4] = 0;
			waypointAction[1] = waypointAction[3] = waypointAction[5] = 1;
			waypointAction[6] = 2;
		} else if (npc.kind == 16) { 
			bounds[0] = npc.posX; 
			bounds[1] = npc.posX + 120; 
		}
		actors[actorCount] = npc; 
		loopState = 3; 
		return npc; 
	}

	public void removeActor(int index) {
		actors[index] = null; 
	}

	/**
	 * Script command H: loading view with input locked, until returnToPlay runs for command I.
	 */
	public void lockPlay(String scriptName) {
		this.scriptName = scriptName; 
		frameCounter = 0;
		state = 13;
		inputLocked = true; 
		menuEnabled = false; 
		levelChanging = false; 
		repaintNow();
	}

	/**
	 * Script command I: back to play with input unlocked.
	 */
	public void returnToPlay() {
		state = 11; 
		menuEnabled = true; 
		inputLocked = false; 
	}

	/**
	 * Creates empty tables and runs /var.s to the end on the calling thread, ticking until
	 * loopState is 5, so its definitions exist before the mission script starts.
	 */
	public void initDefinitions() {
		defineTable = new ObjectList(scriptCapacity); 
		scriptLines = new ObjectList(scriptCapacity); 
		loadScript(packCommon, "/var.s"); 
		loopState = 3; 
		while (loopState != 5) { 
			tickScript(); 
		}
	}

	/**
	 * Replaces the running script with the named file and restarts at its first line; tickScript
	 * runs it from its next call. A name not in the given pack is read from the shared pack.
	 */
	private boolean loadScript(ResourcePack pack, String scriptName) {
		if (scriptName == null) { 
			return false; 
		}
		scriptName = scriptName.trim(); 
		if (pack.find(scriptName) < 0) {
			pack = packCommon; 
		}
		loopState = 4; 
		currentPath = scriptName; 
		String text = new StringBuffer().append(pack.text(scriptName))
				.append('\r').toString(); 
		int lineEnd = 0;
		int lineStart = 0;
		scriptIndex = 0; 
		scriptLines.clear(); 
		for (int charIdx = 0; charIdx < text.length(); charIdx++) {
			// Lines end at '\r'. The next line starts at the '\r' itself, which trim removes along
			// with any '\n'. Blank lines are dropped.
			if (text.charAt(charIdx) == '\r') { 
				String line = new String(text.substring(lineStart, charIdx).trim());
				lineStart = charIdx; 
				if (line.trim().length() > 0) { 
					scriptLines.add(line); 
				}
			}
		}
		System.gc(); 
		loopState = 3; 
		return true; 
	}

	private void loadNextScript(String scriptName) {
		previousLevel = pendingLevel; 
		loopState = 5; 
		loadScript(packLevel, scriptName); 
		scriptIndex = -1;
	}

	public int getVar(String name) {
		return ((Variable) defineTable.get(varIndex(name))).value;
	}

	/**
	 * Sets a variable and mirrors RZ, HT and ms into fields. The lookup ignores case but the
	 * mirror checks do not. An ms above saveData[1] unlocks more missions.
	 */
	private void setVar(String name, int value) {
		((Variable) defineTable.get(varIndex(name))).value = value; 
		if (name.compareTo("RZ") == 0) { 
			weaponIndex = value;
		}
		if (name.compareTo("HT") == 0) {
			hpValue = value;
		}
		if (name.compareTo("ms") == 0) {
			missionValue = value;
			if (missionValue > saveData[1]) {
				saveData[1] = (byte) missionValue;
				System.out.println(new StringBuffer().append(
						"set optionData[1] = ").append(saveData[1]).toString());
			}
		}
	}

	// Runs one script line; the first character selects the command.
	public final boolean runCommand(String command) {
		// A line ending in ':' is a label and does nothing.
		if (command.charAt(command.length() - 1) == ':') { 
			return true;
		}
		debugInfo = new StringBuffer().append("CID:").append(
				(int) command.charAt(0)).append("[").append(command).append("]")
				.toString();
		System.out.println(command); 
		Variable newVar = new Variable(); 
		// Arguments follow the command character, separated by commas. argValue reads a variable
		// when a name matches, else a number.
		switch (command.charAt(0)) {
		case '0':
			scrollToTile(argValue(command, 1), argValue(command, 2));
			break;
		// Mission complete: full hp, the complete image, state 21 with the script held, and RZ, HT
		// and m reset to 0.
		case '1': 
			frameCounter = 0;
			player.hp = player.maxHp; 
			try {
				completeImage = Image.createImage("/ds.png"); 
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("dsImg is not fiand......................");
			}
			state = 21; 
			loopState = 4; 
			setVar("RZ", 0);
			setVar("HT", 0);
			setVar("m", 0);
			break;
		case '2':
			resetGame();
			break;
		case '3': 
			loadMap(argField(command, 1), argField(command, 2));
			break;
		// Message arguments: text, duration in ms and label flag. A duration below 0 becomes 1000;
		// a missing or unparsable one reads 0, which waits for the key.
		case '4': {
			int messageDuration = argValue(command, 2); 
			if (messageDuration < 0) {
				messageDuration = 1000; 
			}
			showMessage(argField(command, 1), messageDuration,
					argIsTrue(command, 3));
			break;
		}
		case '6': 
			loadNextScript(argField(command, 1));
			break;
		// Declares a variable. A name already present is added again, and lookups find the first
		// entry.
		case '7': {
			String name = argField(command, 1);
			int value = argValue(command, 2);
			newVar.name = name;
			newVar.value = value;
			defineTable.add(newVar);
			break; 
		}
		// Assignment: "8x=y+2" sets x to y + 2. The first operator found in the order +, -, *, /,
		// % is used. A side that reads 0 as a variable is parsed as a number, so "y" with y unset
		// gives 0 and "2" gives 2. Without an operator, the right side is a variable or a number.
		case '8': {
			String[] operators = { "+", "-", "*", "/", "%" }; 
			String body = command.substring(1, command.length());
			Variable target = (Variable) defineTable
					.get(varIndex(splitField(body, 1, "=").trim()));
			int eqIdx = body.indexOf('=');
			int opPos = 0; 
			int opIdx = -1; 
			for (int opSlot = 0; opSlot < operators.length; opSlot++) {
				opPos = body.indexOf(operators[opSlot]); 
				if (opPos >= 0) {
					opIdx = opSlot; 
					break; 
				}
			}
			if (opIdx >= 0) { 
				String leftText = body.substring(eqIdx + 1, opPos).trim();
				String rightText = body.substring(opPos + 1, body.length())
						.trim();
				int leftVal = varValue(leftText);
				if (leftVal == 0) { 
					leftVal = parseIntSafe(leftText); 
				}
				int rightVal = varValue(rightText);
				if (rightVal == 0) { 
					rightVal = parseIntSafe(rightText); 
				}
				int result = 0; 
				switch (opIdx) { 
				case 0:
					result = leftVal + rightVal; 
					break;
				case 1:
					result = leftVal - rightVal; 
					break;
				case 2:
					result = leftVal * rightVal; 
					break;
				case 3:
					// Division by 0 leaves result 0 and prints an error.
					if (rightVal != 0) { 
						result = leftVal / rightVal; 
						break;
					}
					System.out.println("cmd error!"); 
					break;
				case 4:
					result = leftVal % rightVal; 
					break;
				default:
					break;
				}
				setVar(target.name, result); 
			} else { 
				String valueText = body.substring(eqIdx + 1, body.length())
						.trim();
				if (varIndex(valueText) >= 0) { 
					setVar(target.name, varValue(valueText));
				} else {
					setVar(target.name, parseIntSafe(valueText));
				}
			}
			System.out.println(new StringBuffer().append(
					"RZ====================").append(getVar("RZ")).toString());
			System.out.println(new StringBuffer().append(
					"HT====================").append(getVar("HT")).toString());
			System.out.println(new StringBuffer().append(
					"m====================").append(getVar("m")).toString());
			break; 
		}
		case '9':
			// A false condition skips lines up to the "a" marker.
			if (!evalCondition(argField(command, 1))) { 
				// The loop starts on this line and stops on the "a" line; tickScript then steps
				// past it, so the marker is skipped too. When the condition is true, the "a" line
				// later reaches runCommand and does nothing.
				for (int skipIdx = scriptIndex; skipIdx < scriptLines
						.size() && ((String) scriptLines.get(skipIdx)).compareTo("a") != 0; skipIdx++) {
					scriptIndex++; 
				}
			}
			break;
		// Ends the script at once.
		case ';': 
			loopState = 5; 
			scriptIndex = scriptLines.size(); 
			break;
		// Spawn arguments: kind, direction name, tile x and tile y.
		case '<':
			spawnActor(argValue(command, 1), dirFromName(argField(
					command, 2).toLowerCase()), argValue(command, 3),
					argValue(command, 4));
			break;
		// Pan by dx and dy pixels at step pixels per tick; panCamera ends it when both remainders
		// reach exactly 0.
		case '=': 
			startCameraMove(argValue(command, 1), argValue(command, 2),
					argValue(command, 3));
			break;
		case '>':
			player.setDir(dirFromName(argField(command, 1).toLowerCase()));
			break; 
		case '@': 
			removeActor(argValue(command, 1));
			break;
		case 'H': 
			lockPlay(argField(command, 1));
			break;
		case 'I':
			returnToPlay(); 
			break;
		case 'M':
			enterLevel(argField(command, 1));
			break;
		case 'P': 
			handleKey(argValue(command, 1));
			break;
		case 'Q':
			dispatchKeyUp(argValue(command, 1));
			break;
		// Timed play for the given ms; run keeps the script held until the time passes.
		case 'R': 
			frameCounter = 0;
			timedPlayDuration = argValue(command, 1);
			timedPlayStart = System.currentTimeMillis();
			state = 22;
			loopState = 4; 
			break;
		case 'g': 
			setExit(argValue(command, 1), argValue(command, 2));
			break;
		case 'h':
			unblockTile(argValue(command, 1), argValue(command, 2));
			break;
		case 'i':
			jumpToTile(argValue(command, 1), argValue(command, 2),
					argValue(command, 3));
			break;
		case 'j':
			resumeCamera(); 
			break;
		default:
			break;
		}
		return true; 
	}

	public void setExit(int x, int y) {
		exitX = x; 
		exitY = y; 
		System.out.println(new StringBuffer().append("exitx exity = ").append(
				exitX).append(" ").append(exitY).toString());
	}

	// Turns negative (blocked) layer values of a cell positive.
	public void unblockTile(int x, int y) {
		// Cell is x + y * mapCols. Only negative layer bytes are flipped, so a call on an open
		// cell changes nothing.
		int cell = x + y * mapCols; 
		for (int layer = 0; layer < tileLayers; layer++) {
			if (mapData[cell * 2 + layer + 4] < 0) {
				mapData[cell * 2 + layer + 4] *= -1; 
			}
		}
	}

	/**
	 * Pans from the current camera tile to the target tile and remembers the start tile for
	 * resumeCamera.
	 */
	public void jumpToTile(int tileX, int tileY, int step) {
		camTileX = -cameraX >> 4;
		camTileY = -cameraY >> 4;
		startCameraMove((tileX << 4) - (camTileX << 4), (tileY << 4)
				- (camTileY << 4), step);
	}

	/**
	 * Script command j: pans back to the tile saved by the last jumpToTile, at that pan's step.
	 */
	public void resumeCamera() {
		jumpToTile(camTileX, camTileY, cameraStep);
	}

	/**
	 * Starts a pan in state 15 with input locked and the script held; panCamera moves it each
	 * tick.
	 */
	public void startCameraMove(int moveX, int moveY, int step) {
		cameraDx = moveX; 
		cameraDy = moveY; 
		cameraStep = step; 
		state = 15; 
		setCameraMode(50); 
		loopState = 4; 
	}

	/**
	 * Repaints first, then marks the pan active; mode 50 also locks input.
	 */
	public void setCameraMode(int mode) {
		repaintNow(); 
		cameraMode = mode; 
		cameraFlying = true; 
		switch (mode) {
		case 50:
			inputLocked = true; 
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the camera one step on each axis whose remainder is not 0, and ends the pan when both
	 * are exactly 0. Example: dx 48 with step 16 takes three ticks.
	 */
	public void panCamera() {
		cameraTicks++; 
		switch (cameraMode) { 
		case 50:
			if (cameraDx > 0) { // Camera must still move toward positive X.
				cameraDx -= cameraStep; 
				cameraX -= cameraStep;
			}
			if (cameraDx < 0) { // Camera must still move toward negative X.
				cameraDx += cameraStep; 
				cameraX += cameraStep;
			}
			if (cameraDy > 0) { // Camera must still move toward positive Y.
				cameraDy -= cameraStep; 
				cameraY -= cameraStep;
			}
			if (cameraDy < 0) { // Camera must still move toward negative Y.
				cameraDy += cameraStep; 
				cameraY += cameraStep;
			}
			if (cameraDx == 0 && cameraDy == 0) { // Pan is finished on both axes.
				endCameraMove(50); 
			}
			break;
		default:
			break;
		}
		repaintNow(); 
	}

	/**
	 * Unlocks input, returns to play and resumes the script.
	 */
	public void endCameraMove(int mode) {
		cameraFlying = false; 
		cameraMode = -1; 
		switch (mode) { 
		case 50:
			inputLocked = false; 
			state = 11; 
			loopState = 3; 
			break;
		default:
			break;
		}
	}

	/**
	 * Direction names by first letter: l gives 2 (left), r gives 4 (right) and u gives 3 (up).
	 */
	public int dirFromName(String name) {
		char first = name.charAt(0); 
		if (first == 'l') { 
			return 2; 
		}
		if (first == 'r') { 
			return 4; 
		}
		if (first == 'u') { 
			return 3; 
		}
		return 1; // Any other name gives 1.
	}

	/**
	 * Condition of the form name, operator, number, such as "s=21". Operators are tried in the
	 * order <, =, >, ! and the first one present is used; ! means not equal. The left side is a
	 * variable (0 when missing) and the right a number. No operator gives false.
	 */
	public final boolean evalCondition(String expr) {
		String[] ops = { "<", "=", ">", "!" }; 
		int opIdx = 0;
		int opPos = 0; 
		for (int opSlot = 0; opSlot < ops.length; opSlot++) { 
			opPos = expr.indexOf(ops[opSlot]); 
			if (opPos >= 0) { 
				opIdx = opSlot; 
				break; 
			}
		}
		if (opPos < 0) { 
			return false; 
		}
		int leftVal = varValue(expr.substring(0, opPos)); 
		int rightVal = parseIntSafe(expr
				.substring(opPos + 1, expr.length())); 
		switch (opIdx) { 
		case 0:
			return leftVal < rightVal; 
		case 1:
			return leftVal == rightVal; 
		case 2:
			return leftVal > rightVal; 
		case 3:
			return leftVal != rightVal; 
		default:
			return true; 
		}
	}

	/**
	 * First variable with this name, ignoring case, or -1.
	 */
	public final int varIndex(String name) {
		for (int idx = 0; idx < defineTable.size(); idx++) { 
			if (((Variable) defineTable.get(idx)).name.toLowerCase().compareTo(
					name.toLowerCase()) == 0) {
				return idx; 
			}
		}
		return -1; 
	}

	/**
	 * Value of the first match, or 0 when missing, so a missing variable and one holding 0 read
	 * the same.
	 */
	public final int varValue(String name) {
		for (int idx = 0; idx < defineTable.size(); idx++) { // Scan variable entries until the requested name is found.
			Variable var = (Variable) defineTable.get(idx); 
			if (var.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return var.value; 
			}
		}
		return 0; 
	}

	/**
	 * Field n (from 1) of the comma-separated arguments after the command character. Example:
	 * "<3,down,5,7" field 2: the body gets a trailing comma and splitField returns "down". A
	 * missing field gives null.
	 */
	public final String argField(String command, int fieldNumber) {
		try {
			String body = new String(command.substring(1, command.length())
					.trim());
			return splitField(new StringBuffer().append(body).append(",")
					.toString(), fieldNumber, ",");
		} catch (Exception e) {
			return null; 
		}
	}

	public final boolean argIsTrue(String command, int fieldNumber) {
		try {
			if (argField(command, fieldNumber).toLowerCase().compareTo("true") != 0) {
				return false; 
			}
			return true; 
		} catch (Exception e) {
			return false; // Invalid argument text makes the flag false.
		}
	}

	/**
	 * The name of an existing variable gives its value; otherwise the text is parsed, and a
	 * missing or bad field gives 0.
	 */
	public final int argValue(String command, int fieldNumber) {
		try {
			String field = argField(command, fieldNumber).trim(); 
			if (varIndex(field) >= 0) { 
				return varValue(field); 
			}
			return parseIntSafe(field); 
		} catch (Exception e) {
			return 0; 
		}
	}

	/**
	 * Called once per frame by run, before the mode switch, so a script advances one line per
	 * frame. A line that throws is skipped. When the end is reached, the list is cleared and
	 * loopState becomes 5. initDefinitions also steps /var.s through here from the key thread, so
	 * a line runs on one thread at a time.
	 */
	public final synchronized void tickScript() {
		if (loopState == 3) { // Run one script line per tick while the script state is active.
			if (scriptIndex < scriptLines.size()) { 
				try {
					runCommand((String) scriptLines.get(scriptIndex)); 
				} catch (Exception e) {
				}
				scriptIndex++; 
			} else {
				loopState = 5; 
				scriptLines.clear(); 
			}
		}
	}

	/**
	 * Field fieldIndex (from 1) between delimiters, or null when there are fewer fields. Example:
	 * "a.b.c" with "." and field 3 gives start 4 and end 5, so "c".
	 */
	public static String splitField(String text, int fieldIndex,
			String delimiter) {
		int start = findDelimiterStart(text, fieldIndex, delimiter); 
		if (start == -1) { 
			return null; 
		}
		return new String(text.substring(start, findDelimiterEnd(text,
				fieldIndex, delimiter))); 
	}

	/**
	 * Start of field fieldIndex: just after delimiter number fieldIndex - 1, or -1 when there are
	 * not that many.
	 */
	public static int findDelimiterStart(String text, int fieldIndex,
			String delimiter) {
		if (fieldIndex < 1) { 
			return -1; 
		}
		if (fieldIndex == 1) { 
			return 0; 
		}
		int pos = 0; 
		int tokenIndex = 1; // Tokens are counted as separators are found.
		do {
			int next = text.indexOf(delimiter, pos); 
			tokenIndex++; 
			if (next == -1) { 
				return -1;
			}
			pos = next + delimiter.length(); 
		} while (tokenIndex != fieldIndex); 
		return pos; 
	}

	/**
	 * End of field fieldIndex: the position of delimiter number fieldIndex, or the text length
	 * when the field is the last.
	 */
	public static int findDelimiterEnd(String text, int fieldIndex,
			String delimiter) {
		if (fieldIndex < 1) { // If the requested index is invalid, no end position can be found.
			return -1; 
		}
		int tokenIndex = 0; 
		int pos = 0; 
		for (;;) {
			int next = text.indexOf(delimiter, pos); 
			// Count each discovered separator while scanning.
			tokenIndex++; 
			if (next == -1) { 
				return text.length(); 
			}
			if (tokenIndex == fieldIndex) { // Return the start of the separator once the requested token is complete.
				return next; 
			}
			pos = next + delimiter.length(); 
		}
	}

	/**
	 * Integer value of the text, or 0 for anything that does not parse, null included.
	 */
	public static int parseIntSafe(String text) {
		try {
			return Integer.valueOf(text).intValue(); 
		} catch (Exception e) {
			return 0; 
		}
	}

	/**
	 * Called when the canvas is hidden. It remembers the state unless already hidden, releases the
	 * movement keys and shows the paused screen. run has no case for state 23, so only script
	 * ticks continue until key 7 calls resumeState.
	 */
	protected void hideNotify() {
		if (state != 23) {
			lastState = state;
		}
		starHeld = false;
		moveRightHeld = false;
		moveLeftHeld = false;
		moveDownHeld = false;
		moveUpHeld = false;
		state = 23;
		repaint();
	}

	public void showNotify() {
	}
	
	/**
	 * Goes back to the state saved by hideNotify.
	 */
	public void resumeState() {
		state = lastState;
		repaint();	
	}
}
