/*
 * Up wraps from the title menu's first entry to exit; selecting it leaves state -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 退出游戏 on the title ends the game's loop and the MIDlet.
 */
public class ExitTest extends Phone {
	@Test
	public void exitEndsTheGame() throws Exception {
		start();
		press(UP, SELECT);
		assertEquals(-1, MissionGame.state);
	}
}
