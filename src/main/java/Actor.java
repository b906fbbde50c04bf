/*
 * Holds one actor's per-kind values, copied at construction from MissionGame's tables, with its
 * world position (posX, posY) and screen position (viewX, viewY). stepView shifts only the world
 * position. moveWithin shifts both but refuses a step that would leave the given screen box.
 * occupies tests a point against the hit box inside the sprite frame, and draw picks the sprite
 * frame from the facing and animStep.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player (role 1) and every enemy or item. Each per-kind value comes from row kind of the
 * tables that MissionGame.loadLevelFile reads from /x.sgr and /x.sgs:
 * <pre>
 * /x.sgr column     field
 * actorHp          hp and maxHp
 * actorSpeed       speed, in px a step
 * actorWidth       width of a sprite frame
 * actorHeight      height of a sprite frame
 * actorHitOffX     hitOffX, the hit box's left from the frame's
 * actorHitOffY     hitOffY, its top
 * actorHitW        hitW
 * actorHitH        hitH
 * actorWeapon      weaponType, the shot kind it fires (a row of /x.bst)
 * actorShoots      shootChance: not 0, it shoots
 * actorMobile      mobile: 1, it moves
 * actorPassive     passive: 1, drawn over the shots and never in the way
 * actorPickup      pickup: 1, touching the player hurts it by the player's touchDamage
 * actorTouchDamage touchDamage, the damage its touch does
 * actorTargetable  targetable: 1, player fire hits it
 * actorAnimFrames  animFrames, frames a facing
 * actorFlagJ to L and unused are not read.
 * /x.sgs columns: its name | its sprite in the common pack | message, what dying does ("/x.s"
 * runs that script, an empty one explodes).
 * </pre>
 * A sprite has a row of animFrames frames for each facing, the rows in dirOrder's order.
 */
public class Actor {
	public int kind;
	public int index;
	public int role;
	public int hp;
	public int maxHp;
	public int posX;
	public int posY;
	public int viewX;
	public int viewY;
	public int width;
	public int height;
	public int hitOffX;
	public int hitOffY;
	public int hitW;
	public int hitH;
	/**
	 * 1 down, 2 left, 3 up, 4 right, 5 up-left, 6 up-right, 7 down-left, 8 down-right.
	 */
	public int dir = 1;
	public int pendingDir;
	public int speed;
	public int lastInput;
	public int weaponType;
	public int shootChance;
	public int mobile;
	public int passive;
	public int pickup;
	public int touchDamage;
	public int targetable;
	public int animFrames;
	public int animStep;
	public String message;
	/**
	 * Frames drawn since the last (re)start.
	 */
	public long age;
	private Image image;

	/**
	 * kind indexes every table directly, so a kind beyond their length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Actor(int kind, int index) {
		this.kind = kind;
		this.index = index;
		hp = maxHp = MissionGame.actorHp[kind];
		speed = MissionGame.actorSpeed[kind];
		width = MissionGame.actorWidth[kind];
		height = MissionGame.actorHeight[kind];
		hitOffX = MissionGame.actorHitOffX[kind];
		hitOffY = MissionGame.actorHitOffY[kind];
		hitW = MissionGame.actorHitW[kind];
		hitH = MissionGame.actorHitH[kind];
		weaponType = MissionGame.actorWeapon[kind];
		shootChance = MissionGame.actorShoots[kind];
		mobile = MissionGame.actorMobile[kind];
		passive = MissionGame.actorPassive[kind];
		pickup = MissionGame.actorPickup[kind];
		touchDamage = MissionGame.actorTouchDamage[kind];
		targetable = MissionGame.actorTargetable[kind];
		animFrames = MissionGame.actorAnimFrames[kind];
		message = MissionGame.actorMessages[kind];
		image = MissionGame.loadSprite(MissionGame.packCommon, "/" + MissionGame.actorSprites[kind],
				width, height);
	}

	public void setDir(int d) {
		dir = d;
	}

	/**
	 * The direction code of an input code: 1 up, 2 right, 3 down, 4 left.
	 */
	public static int dirCode(int input) {
		// Input up (1) gives facing 3, right (2) gives 4, down (3) gives 1 and left (4) gives 2;
		// any other input faces down.
		switch (input) {
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 1;
		case 4:
			return 2;
		default:
			return 1;
		}
	}

	public void turn(int input) {
		setDir(dirCode(input));
	}

	/**
	 * One step in the world while the camera scrolls by the same step, so the place on screen
	 * stays.
	 */
	public void stepView(int input) {
		posX += stepX(input);
		posY += stepY(input);
	}

	/**
	 * One step in the world and on screen, unless it would leave the screen box.
	 */
	public void moveWithin(int input, int minX, int minY, int maxX, int maxY) {
		// The whole frame, not just the hit box, must stay inside: with viewX 150, speed 4, width
		// 24 and maxX 176, a right step reaches 178 > 176 and nothing moves.
		int x = viewX + stepX(input);
		int y = viewY + stepY(input);
		if (x < minX || y < minY || x + width > maxX || y + height > maxY) {
			return;
		}
		viewX = x;
		viewY = y;
		stepView(input);
	}

	/**
	 * Right (2) gives +speed and left (4) gives -speed; stepY gives down (3) +speed and up (1)
	 * -speed, so each input moves on one axis and any other code stays put.
	 */
	private int stepX(int input) {
		return input == 2 ? speed : input == 4 ? -speed : 0;
	}

	private int stepY(int input) {
		return input == 3 ? speed : input == 1 ? -speed : 0;
	}

	/**
	 * Back to the map's origin, at the screen's top left.
	 */
	public void reset() {
		posX = posY = viewX = viewY = 0;
	}

	/**
	 * Left and top edges count, right and bottom do not: with posX 32, hitOffX 4 and hitW 16, x 36
	 * to 51 are inside and 52 is not.
	 */
	public boolean occupies(int x, int y) {
		return x >= posX + hitOffX && x < posX + hitOffX + hitW && y >= posY + hitOffY
				&& y < posY + hitOffY + hitH;
	}

	public void draw(Graphics g, int camX, int camY) {
		age++;
		int facing = 0;
		// dir's position in dirOrder is the sprite row; a dir not in dirOrder leaves row 0.
		for (int idx = 0; idx < MissionGame.dirOrder.length; idx++) {
			if (MissionGame.dirOrder[idx] == dir) {
				facing = idx;
			}
		}
		// The frame index is facing times frames a facing plus animStep, with animFrames 0 taken
		// as 1: facing 2, animFrames 3 and animStep 1 give frame 7.
		MissionGame.drawFrameClip(g, image, posX + camX, posY + camY,
				facing * Math.max(animFrames, 1) + animStep, width, height);
	}
}
