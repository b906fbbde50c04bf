/*
 * Calls the game's script and step methods directly while mission 1 is in play. Play is set up
 * once for the class, so variables left by one test remain for the next. A command is its code
 * digit and its text, with 8 assigning as in "8m=m*3".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on: script assignments and conditions, the packs' lookups and the
 * actors' steps.
 */
public class RulesTest extends Phone {
	@BeforeClass
	public static void inPlay() {
		playMission(1);
	}

	@Test
	public void assignmentsTakeVariablesOrNumbersAndMirrorMs() {
		game.runCommand("8m=4");
		// The right side may use the variable itself: 4 * 3 is 12; then s = 12 - 2 = 10, and 10 %
		// 4 is 2.
		game.runCommand("8m=m*3");
		assertEquals(12, game.getVar("m"));
		game.runCommand("8s=m-2");
		game.runCommand("8s=s%4");
		assertEquals(2, game.getVar("s"));
		game.runCommand("8m=-3");
		assertEquals(-3, game.getVar("m"));
		// Assigning ms sets missionValue and raises saveData[1] to 4; assigning 2 afterwards
		// leaves it at 4.
		game.runCommand("8ms=4");
		assertEquals(4, game.missionValue);
		assertEquals(4, MissionGame.saveData[1]);
		game.runCommand("8ms=2");
		assertEquals(4, MissionGame.saveData[1]);
	}

	@Test
	public void conditionsCompareAVariableWithANumber() {
		game.runCommand("8tb=5");
		// The operator is one character: = equal, < less, > greater, ! not equal.
		assertTrue(game.evalCondition("tb=5"));
		assertTrue(game.evalCondition("tb<6"));
		assertTrue(game.evalCondition("tb>4"));
		assertTrue(game.evalCondition("tb!4"));
		assertFalse(game.evalCondition("tb!5"));
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void aMissingVariableThrows() {
		game.getVar("none");
	}

	@Test
	public void packsFindTheirEntriesAndNothingElse() {
		ResourcePack common = MissionGame.packCommon;
		assertTrue(common.text("/var.s").startsWith("7RZ,0\r"));
		assertEquals(12, common.loadImage("/item.png").getWidth());
		assertEquals(2 + 26 * 18, common.loadBytes("/x.sgr").length);
		assertEquals(-1, common.find("/mo.png"));
		assertNull(common.loadImage("/mo.png"));
		assertNull(common.text("/none.s"));
		assertEquals(-1, new ResourcePack("/none.pak", true).find("/var.s"));
	}

	@Test
	public void diagonalStepsAreEvenOnBothAxes() {
		for (int kind = 9; kind <= 10; kind++) {
			Actor a = new Actor(kind, 1);
			// Kind 10 moves speed + 2 on each axis diagonally and kind 9 moves speed - 1, equal on
			// x and y in all four diagonals.
			int step = kind == 10 ? a.speed + 2 : a.speed - 1;
			for (int dir = 5; dir <= 8; dir++) {
				a.posX = a.posY = 100;
				a.setDir(dir);
				game.advanceActor(a);
				assertEquals(step, Math.abs(a.posX - 100));
				assertEquals(step, Math.abs(a.posY - 100));
			}
		}
	}
}
