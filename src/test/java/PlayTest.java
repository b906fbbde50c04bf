/*
 * Plays mission 1 through keys and direct calls. spawnActor and spawnBullet plant targets and
 * shots, runCommand runs single script lines, and paint into an off-screen image lets the HUD be
 * read back pixel by pixel. Each test starts from the title, and timing rests on sleeps long
 * enough for the game loop to act.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Play in mission 1: the start, moving, fire, the secondary weapon, enemy fire, lives, the hint,
 * the pause menu, trigger cells, suspend and the HUD.
 */
public class PlayTest extends Phone {
	@Before
	public void atTheTitle() {
		toTitle();
	}

	static Actor spawnBelowPlayer(int kind, int tileY) {
		// posX 38 puts it close to the player's starting x of 32, so the player's fire reaches it.
		Actor a = game.spawnActor(kind, 3, 2, tileY);
		a.posX = 38;
		return a;
	}

	static boolean fireUntilDead(int key, Actor a) {
		game.keyPressed(key);
		// A killed actor's slot in actors becomes null; the loop stops on that, or after 100 steps
		// of 40 ms.
		for (int t = 0; t < 100 && MissionGame.actors[a.index] != null; t++) {
			sleep(40);
		}
		game.keyReleased(key);
		return MissionGame.actors[a.index] == null;
	}

	@Test
	public void startingAMissionLoadsItsScriptThenPlays() {
		press(SELECT);
		waitFor(103);
		press(SELECT);
		// Right after select the state is 13, before the briefing at 14.
		assertEquals(13, MissionGame.state);
		waitFor(14);
		assertTrue(MissionGame.messageLines[0].startsWith("任务一"));
		press(RIGHT_SOFT);
		waitFor(11);
		assertEquals(1, game.missionValue);
		// Mission 1's script sets these: player x 32, nine actors and the exit at tile x 20.
		assertEquals(32, MissionGame.player.posX);
		assertEquals(9, game.actorCount);
		assertEquals(20, game.exitX);
	}

	@Test
	public void movingScrollsTheCameraAndWallsBlock() {
		playMission(1);
		hold(DOWN, 3000);
		Actor p = MissionGame.player;
		assertTrue(MissionGame.cameraY < 0);
		// viewY is posY shifted by cameraY, so a camera that has scrolled down has a negative
		// cameraY.
		assertEquals(p.posY + MissionGame.cameraY, p.viewY);
		// The wall starts at row 10, y 160.
		assertTrue(p.posY + p.hitOffY + p.hitH <= 160);
		// Within 10 px above the wall: the player stopped at it rather than short of it.
		assertTrue(p.posY + p.hitOffY + p.hitH > 150);
		int x = p.posX;
		hold(RIGHT, 500);
		assertTrue(p.posX > x);
	}

	@Test
	public void primaryFireKillsWithAnExplosion() {
		playMission(1);
		// Shots that reach the wall below first must not use up the three in flight.
		hold(SELECT, 2500);
		Actor crate = game.spawnActor(12, 1, 2, 5);
		game.keyPressed(SELECT);
		boolean exploded = false;
		for (int t = 0; t < 100 && !exploded; t++) {
			for (int i = 0; i < MissionGame.maxEffects; i++) {
				exploded |= MissionGame.effectActive[i] && MissionGame.effectType[i] == 1;
			}
			sleep(20);
		}
		game.keyReleased(SELECT);
		assertTrue(exploded);
		assertNull(MissionGame.actors[crate.index]);
	}

	@Test
	public void killsEarnTheSecondaryWeaponThatKeyThreeFires() {
		playMission(1);
		assertTrue(fireUntilDead(SELECT, spawnBelowPlayer(1, 5)));
		assertTrue(fireUntilDead(SELECT, spawnBelowPlayer(9, 5)));
		sleep(300);
		// The two kills raised RZ to 2.
		assertEquals(2, game.getVar("RZ"));
		// After '1', slot 1 holds weapon type 8 while weaponIndex stays 0; '3' then fires type-8
		// shots.
		press('1');
		assertEquals(8, game.weaponSlots[1]);
		assertEquals(0, game.weaponIndex);
		game.keyPressed('3');
		sleep(200);
		game.keyReleased('3');
		int spread = 0;
		for (int i = 0; i < MissionGame.maxBullets; i++) {
			if (MissionGame.bulletActive[i] && MissionGame.bulletType[i] == 8) {
				spread++;
			}
		}
		// One press gives a spread: at least three type-8 bullets in flight together.
		assertTrue(spread >= 3);
	}

	@Test
	public void enemyShotsHurtThePlayerOnlyAfterTheStart() {
		playMission(1);
		Actor p = MissionGame.player;
		// age 0 is a fresh start, when enemy shots pass through the player.
		p.age = 0;
		game.spawnBullet(1, p.posX + 10, p.posY + 10, game.tileImages[2], 1, 0, 60, 10, true, 2);
		sleep(400);
		assertEquals(p.maxHp, p.hp);
		while (p.age <= 21) {
			sleep(50);
		}
		game.spawnBullet(1, p.posX + 10, p.posY + 10, game.tileImages[2], 1, 0, 60, 10, true, 2);
		sleep(400);
		// Once age is past 21, the same shot takes 10 hp.
		assertEquals(p.maxHp - 10, p.hp);
	}

	@Test
	public void threeLivesThenTheFailureMessageAndTheTitle() {
		playMission(1);
		// Each death uses one of three lives; after the third, the failure message shows and right
		// soft returns to the title.
		for (int life = 3; life > 0; life--) {
			assertEquals(life, game.lives);
			killPlayer();
		}
		waitFor(14);
		assertEquals("任务失败！退出游戏。", MissionGame.messageLines[0]);
		press(RIGHT_SOFT);
		waitFor(101);
	}

	@Test
	public void leftSoftShowsTheMissionHint() {
		playMission(1);
		press(LEFT_SOFT);
		waitFor(14);
		String hint = "";
		for (int i = 1; i < MissionGame.messageLines.length; i++) {
			hint += MissionGame.messageLines[i];
		}
		// messageLines[0] is left out of the join; the rest must start with the first seven
		// characters of mission 1's objective.
		assertTrue(hint.startsWith(MissionGame.missionObjectives[0].substring(0, 7)));
		press(RIGHT_SOFT);
		waitFor(11);
	}

	@Test
	public void pauseMenuResumesShowsHelpAndExits() {
		playMission(1);
		press(RIGHT_SOFT);
		waitFor(18);
		// Down, select in the pause menu opens help (102); right soft goes back to the pause menu,
		// and up, select resumes play.
		press(DOWN, SELECT);
		waitFor(102);
		press(RIGHT_SOFT);
		waitFor(18);
		press(UP, SELECT);
		waitFor(11);
		// Pause, down twice to exit, select, and back at the title.
		press(RIGHT_SOFT, DOWN, DOWN, SELECT);
		waitFor(101);
	}

	@Test
	public void triggerCellsRunTheirScripts() {
		playMission(1);
		// From tile (20, 11), walking down for 1.2 s reaches a trigger cell whose script shows a
		// message and raises actorCount from 9 to 11.
		game.scrollToTile(20, 11);
		sleep(300);
		hold(DOWN, 1200);
		waitFor(14);
		assertEquals("伏兵出现！", MissionGame.messageLines[0]);
		assertEquals(11, game.actorCount);
	}

	@Test
	public void hideNotifySuspendsUntilRightSoft() {
		playMission(1);
		game.hideNotify();
		// 23 is the suspended state; other keys leave it as it is.
		assertEquals(23, MissionGame.state);
		press(DOWN);
		assertEquals(23, MissionGame.state);
		press(RIGHT_SOFT);
		assertEquals(11, MissionGame.state);
		// Hidden during a scripted camera pan, which locks input: right soft still resumes it.
		game.runCommand("i6,8,4");
		game.hideNotify();
		press(RIGHT_SOFT);
		waitFor(11);
	}

	@Test
	public void hudShowsHealthLivesWeaponAndTheRadarDot() {
		playMission(1);
		// Sets RZ to 2 by script, as two kills would, so the weapon icon is drawn.
		game.runCommand("8RZ=2");
		game.lives = 2;
		Image screen = Image.createImage(176, 220);
		boolean dot = false;
		for (int t = 0; t < 4; t++) {
			// Four paints 100 ms apart, each from frameCounter 0, give the radar dot several
			// chances to be drawn.
			game.frameCounter = 0;
			game.paint(screen.getGraphics());
			// The exit lies down and right of the player: code 13, 5 px right, 12 px down.
			dot |= pixel(screen, 157 + 5, 220 - 16 + 12) == 0xffff;
			sleep(100);
		}
		assertTrue(dot);
		// On the 176 x 220 screen, red at x 68, 21 px above the bottom, is the health bar.
		assertEquals(0xff0000, pixel(screen, 9 + 59, 220 - 21));
		assertEquals(pixel(game.lifeImage, 0, 0), pixel(screen, 8 + 42, 220 - 14));
		assertEquals(pixel(game.weaponImage, 17, 0), pixel(screen, 73 + 17, 220 - 24));
		assertNotNull(game.weaponImage);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB; the mask drops alpha so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}
}
