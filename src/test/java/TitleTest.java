/*
 * Checks the title screen through key presses against startMenu, helpMenu, aboutMenu and
 * missionMenu. The game persists between tests, so up is pressed before each test until the title
 * menu's selection is back at its first entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The splash, the title menu and what its entries open.
 */
public class TitleTest extends Phone {
	@Before
	public void atTheFirstEntry() {
		while (game.startMenu.selectedIndex() != 0) {
			press(UP);
		}
	}

	@Test
	public void startShowsTheTitleMenuAfterTheSplash() {
		assertNotNull(MissionGame.packCommon);
		assertNotNull(MissionGame.menuBackground);
		assertEquals("开始游戏", game.startMenu.items[game.startMenu.selectedIndex()]);
	}

	@Test
	public void titleMenuBrowsesItsFourEntriesAndWraps() {
		// Right moves like down and left like up: down, right from 0 gives 2.
		press(DOWN, RIGHT);
		assertEquals(2, game.startMenu.selectedIndex());
		press(DOWN, DOWN);
		assertEquals(0, game.startMenu.selectedIndex());
		press(UP);
		assertEquals(3, game.startMenu.selectedIndex());
		press(LEFT, LEFT, LEFT);
		assertEquals(0, game.startMenu.selectedIndex());
	}

	@Test
	public void helpScrollsToItsLastLineAndRightSoftGoesBack() {
		press(DOWN, SELECT);
		waitFor(102);
		MenuSlot help = game.helpMenu;
		// Pressing past the end must stop with the last line in the bottom row.
		for (int i = 0; i < help.items.length + 3; i++) {
			press(DOWN);
		}
		assertEquals(help.items.length, help.first + help.rows);
		press(UP);
		assertEquals(help.items.length - 1, help.first + help.rows);
		press(RIGHT_SOFT);
		waitFor(101);
	}

	@Test
	public void aboutOpensAndRightSoftGoesBack() {
		press(DOWN, DOWN, SELECT);
		waitFor(104);
		assertTrue(game.aboutMenu.items[1].indexOf("游戏关于") >= 0);
		press(RIGHT_SOFT);
		waitFor(101);
	}

	@Test
	public void missionListShowsTheUnlockedMissions() {
		// Three unlocked missions give three entries, the last one "关卡三".
		MissionGame.saveData[1] = 3;
		press(SELECT);
		waitFor(103);
		assertEquals(3, game.missionMenu.items.length);
		assertEquals("关卡三", game.missionMenu.items[2]);
		press(RIGHT_SOFT);
		waitFor(101);
	}
}
