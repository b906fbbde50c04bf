/*
 * Plays missions 2 to 5 in the running game. Each test starts at the title, enters a mission with
 * playMission, moves the camera with scrollToTile and forces kills by spawning a shot inside a
 * target's hit box. It then waits on MissionGame.state, where 21 is the completion screen, 14 a
 * message or briefing, 11 play and 101 the title. Player hp is topped up to 30000 so enemy fire
 * cannot end a long test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Mission completion and chaining, the gold bars, saved progress, and the enemies that missions
 * 2 to 5 bring.
 */
public class MissionTest extends Phone {
	@Before
	public void atTheTitle() {
		toTitle();
	}

	/**
	 * Scans slots 1 to actorCount for the first actor of the kind, skipping slots emptied by
	 * deaths.
	 */
	static Actor find(int kind) {
		for (int i = 1; i <= game.actorCount; i++) {
			Actor a = MissionGame.actors[i];
			if (a != null && a.kind == kind) {
				return a;
			}
		}
		return null;
	}

	static void shoot(Actor a) {
		// The shot starts 4 px inside the hit box's top-left corner, so it hits without
		// travelling.
		game.spawnBullet(0, a.posX + a.hitOffX + 4, a.posY + a.hitOffY + 4, game.tileImages[1], 1, 0, 5,
				1000, true, 1);
	}

	/**
	 * From 3 tiles left of the Thunder and rowsUp above it; as it falls it drops a mine.
	 */
	static void shootDownTheThunder(int rowsUp) {
		Actor thunder = find(11);
		// >> 4 turns pixels into 16-px tiles: posX 200 is tile 12, and the camera goes to tile 9.
		game.scrollToTile((thunder.posX >> 4) - 3, (thunder.posY >> 4) - rowsUp);
		sleep(200);
		shoot(thunder);
		sleep(500);
		assertTrue(find(4) != null);
	}

	/**
	 * The completion screen, then mission n's briefing.
	 */
	static void completesAndChainsTo(int n) {
		waitFor(21);
		waitFor(14);
		assertEquals(n, game.missionValue);
	}

	static boolean bulletOfType(int type) {
		for (int i = 0; i < MissionGame.maxBullets; i++) {
			if (MissionGame.bulletActive[i] && MissionGame.bulletType[i] == type) {
				return true;
			}
		}
		return false;
	}

	static void collect(Actor bar, int m) {
		// One tile right of the bar, so holding left walks onto it.
		game.scrollToTile((bar.posX >> 4) + 1, bar.posY >> 4);
		sleep(200);
		hold(LEFT, 500);
		waitFor(14);
		assertEquals("得到一块金条", MissionGame.messageLines[0]);
		// The fifth bar completes mission 2 instead of returning to play, so m is checked for the
		// first four only.
		if (m < 5) {
			waitFor(11);
			sleep(300);
			assertEquals(m, game.getVar("m"));
		}
	}

	@Test
	public void theExitCompletesMissionOneUnlocksAndChainsToTwo() throws Exception {
		playMission(1);
		game.scrollToTile(20, 25);
		sleep(300);
		game.keyPressed(DOWN);
		waitFor(21);
		game.keyReleased(DOWN);
		waitFor(14);
		assertEquals(2, game.missionValue);
		// saveData[1] is the highest unlocked mission; exiting through the pause menu must leave
		// it in record 1 of ST2.
		assertEquals(2, MissionGame.saveData[1]);
		press(RIGHT_SOFT, RIGHT_SOFT, DOWN, DOWN, SELECT);
		waitFor(101);
		RecordStore store = RecordStore.openRecordStore("ST2", false);
		assertEquals(2, store.getRecord(1)[1]);
		store.closeRecordStore();
	}

	@Test
	public void savedProgressSurvivesARestart() throws Exception {
		RecordStore store = RecordStore.openRecordStore("ST2", true);
		store.setRecord(1, new byte[] { 1, 4 }, 0, 2);
		store.closeRecordStore();
		// Stops the running loop and clears the in-memory progress, so the new game can only get 4
		// from the store.
		MissionGame.state = -1;
		sleep(300);
		MissionGame.saveData = new byte[2];
		game = new MissionGame();
		waitFor(101);
		press(SELECT);
		waitFor(103);
		assertEquals(4, game.missionMenu.items.length);
		press(RIGHT_SOFT);
	}

	@Test
	public void fiveGoldBarsCompleteMissionTwo() {
		playMission(2);
		MissionGame.player.hp = 30000;
		for (int m = 1; m <= 4; m++) {
			collect(find(5), m);
		}
		shootDownTheThunder(0);
		collect(find(5), 5);
		completesAndChainsTo(3);
	}

	@Test
	public void thunderDropsAMineAndItsFallCompletesMissionThreeEvenAfterADeath() {
		playMission(3);
		MissionGame.player.hp = 30000;
		shootDownTheThunder(2);
		assertEquals(22, MissionGame.state);
		killPlayer();
		assertEquals(2, game.lives);
		completesAndChainsTo(4);
	}

	@Test
	public void lionWalksItsWaypointsFiresAndSpawns() {
		playMission(4);
		MissionGame.player.hp = 30000;
		game.scrollToTile(12, 14);
		Actor lion = find(10);
		int x = lion.posX, y = lion.posY;
		boolean fired = false;
		// Runs until the lion has fired a type-11 shot and a kind 3 or 4 actor exists, for at most
		// 300 steps of 100 ms.
		for (int t = 0; t < 300 && (find(3) == null && find(4) == null || !fired); t++) {
			fired |= bulletOfType(11);
			MissionGame.player.hp = 30000;
			sleep(100);
		}
		assertTrue(fired);
		assertTrue(find(3) != null || find(4) != null);
		assertTrue(lion.posX != x || lion.posY != y);
		shoot(lion);
		completesAndChainsTo(5);
	}

	@Test
	public void birdPatrolsFiresItsBeamAndItsFallEndsTheGame() {
		playMission(5);
		game.scrollToTile(4, 6);
		Actor bird = find(16);
		boolean beam = false, angled = false;
		for (int t = 0; t < 100 && !(beam && angled); t++) {
			beam |= bulletOfType(5);
			angled |= bulletOfType(3);
			MissionGame.player.hp = 30000;
			// The bird's x stays within bounds[0] to bounds[1], give or take one step of its
			// speed.
			assertTrue(bird.posX >= MissionGame.bounds[0] - bird.speed);
			assertTrue(bird.posX <= MissionGame.bounds[1] + bird.speed);
			sleep(50);
		}
		assertTrue(beam && angled);
		shoot(bird);
		waitFor(21);
		// Mission 5 chains to nothing: missionValue stays 5 and the game goes back to the title.
		assertEquals(5, game.missionValue);
		waitFor(101);
	}
}
