/*
 * Boots the MIDlet once a JVM in a headless MicroEmulator with in-memory RMS and keeps the game in
 * a static field shared by every test class. Key codes go straight into keyPressed and
 * keyReleased. Helpers wait by polling MissionGame.state every 50 ms, so tests run against the
 * game's own loop in real time.
 */
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game headless in MicroEmulator, once a JVM, and presses its keys.
 */
public class Phone {
	/**
	 * Negative codes for the arrows, select and the soft keys; digit keys are passed as characters
	 * such as '1'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;
	static MissionGame game;

	@BeforeClass
	public static void boot() {
		start();
	}

	static MissionGame start() {
		// game outlives each test class, so a later class finds it wherever the last left it; the
		// @Before methods bring it back to the title.
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
			game = GameMidlet.instance.game;
			waitFor(101);
		}
		return game;
	}

	static void press(int... keys) {
		for (int key : keys) {
			game.keyPressed(key);
			game.keyReleased(key);
			sleep(100);
		}
	}

	static void hold(int key, int ms) {
		game.keyPressed(key);
		sleep(ms);
		game.keyReleased(key);
	}

	static void waitFor(int state) {
		// Up to 200 polls of 50 ms, about 10 s, before failing with the state it was stuck in.
		for (int t = 0; t < 200 && MissionGame.state != state; t++) {
			sleep(50);
		}
		if (MissionGame.state != state) {
			throw new AssertionError("state " + MissionGame.state + ", not " + state);
		}
	}

	/**
	 * Back to the title as a player gets there: closing what is open, then the pause menu's exit.
	 */
	static void toTitle() {
		for (int t = 0; t < 100 && MissionGame.state != 101; t++) {
			// In the pause menu (18), down, down, select picks exit. In play (11), right soft
			// opens the pause menu, and in a message (14) or suspend (23) it closes it.
			if (MissionGame.state == 18) {
				press(DOWN, DOWN, SELECT);
			} else if (MissionGame.state == 11 || MissionGame.state == 14 || MissionGame.state == 23) {
				press(RIGHT_SOFT);
			} else {
				sleep(100);
			}
		}
		waitFor(101);
	}

	/**
	 * From the title: the mission list, then mission n, past its briefing into play.
	 */
	static void playMission(int n) {
		// Unlocks mission n in memory, so the list has at least n entries.
		MissionGame.saveData[1] = (byte) Math.max(n, MissionGame.saveData[1]);
		press(SELECT);
		waitFor(103);
		for (int i = 1; i < n; i++) {
			press(DOWN);
		}
		press(SELECT);
		waitFor(14);
		press(RIGHT_SOFT);
		waitFor(11);
	}

	/**
	 * Once the player can be hit again, an enemy shot takes its last hit point.
	 */
	static void killPlayer() {
		Actor p = MissionGame.player;
		while (p.age <= 21) {
			sleep(50);
		}
		// The shot below takes 10, so hp 1 makes it fatal.
		p.hp = 1;
		game.spawnBullet(1, p.posX + 10, p.posY + 10, game.tileImages[2], 1, 0, 60, 10, true, 2);
		sleep(500);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
