import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen: the script interpreter (command dispatch, variables, labels and conditions),
// the panel and number drawing helpers, the string parsing utilities, and the pause and
// resume hooks.
public final class GameScreen extends GameCanvas implements Runnable {
	private static final byte	STATE_MAIN_MENU				= 11;
	private static final byte	STATE_LOADING				= 13;
	private static final byte	STATE_SCRIPT				= 15;
	private static final byte	STATE_CHAPTER_INTRO			= 16;
	private static final byte	STATE_PAUSE					= 53;
	private static final byte	STATE_SUBMENU				= 108;

	static final String			common					[]	= { "关卡选择",
			"游戏教学"																		};
	static final String			pause_list				[]	= { "返回游戏",
			"操作说明",
			"游戏设置",
			"退出游戏" };
	static final String			title_list				[]	= { "游戏简介",
			"操作说明",
			"版本信息",
			"制作人员",
			"玩家社区" };

	static final String			heros					[]	= { "破阵退曹军",
			"纵火焚新野",
			"长坂救幼主",
	"赤壁震奸雄",						 };

	static final String			complete_list		[]		= { "继续本教学",
			"进入第一关",	};
	static final String			settings			[]		= { "音乐音效:",		  };
	static final String			menu_list			[]		= { "道具菜单",
			"当前任务",
	"更换武器",						};

	static final String			buy_list_1			[]		= { "购买本关",
			"返回重选"						          };
	static final String			buy_list_2			[]		= { "免费道具",
			"购买满血",
	"购买满怒",						};
	byte prevState;
	byte resumeState;
	static byte state;

	ListMenu mainMenu;
	ListMenu bannerPanel;
	ListMenu levelMenuBox;
	ListMenu confirmMenu;
	ListMenu buyLevelMenu;
	ListMenu buyMenu3;
	ListMenu cheatMenu;
	ListMenu gameMenu;
	ListMenu confirmMenu2;

	static Sprite				player;

	static int scrollX;
	static int scrollY;
	int cursorX;
	int frameCounter;

	boolean hasHead;
	int headIndex;
	boolean spriteSelected;

	int itemIndex;
	int iconIndex;
	int actionSpeed;
	int fullHp;
	int rageLevel;

	static int action;
	int actionTicks;
	boolean actionActive;

	int chapterNumber;
	boolean autoPlay;
	boolean battleWon;
	boolean battleLost;
	int escortId;
	static Sprite[] sprites2;
	int actorCount;
	static int[] activeIndices = new int[50];
	Sprite currentSprite;

	int tileWidth;
	int tileHeight;
	public boolean fullRedraw;

	private static int				fadeStep;

	public int animFrame;
	private static Vector pendingEvents;
	public static Vector eventQueue;
	public static int mode;
	String currentScriptName;

	String currentTaskText;
	static PakArchive				archive;
	static PakArchive				defaultResources;

	static Image panelImage;
	static Image patternImage;
	static Image alertBg;
	int animStep;
	public static SoundPlayer audioManager;
	static int backdropPixels[];
	public static boolean flagB;
	public static boolean flagC;
	public static boolean flagD;
	public static boolean dialogOpen;
	public static boolean dialogClosed;

	boolean fireLatched;
	int dragDir;
	int selectX;
	int selectY;
	boolean achieved;

	boolean bossTauntShown;

	boolean attackDown;
	int autoIndex;

	int bossPhase;


	private void replayLevel() {
		removeNpc(cursorX);
	}



	private void resetSession(String script) {
		frameCounter = 0;
		state = STATE_LOADING;
		dialogClosed = true;
		fireLatched = false;
		autoPlay = false;
		battleWon = false;
		battleLost = false;
		escortId = -1;
		hasHead = false;
		headIndex = -1;
		spriteSelected = false;
		alertBg = null;
		currentTaskText = "无";
		attackDown = false;
		bossTauntShown = false;
	}




	private void returnToMenu() {
		animStep = 0;
		player.endCurrentAction();
		state = STATE_MAIN_MENU;
		dialogClosed = false;
	}

	/**
	 * Runs the script in /var.s to its end in one call. Nothing in this loop sets mode back to 3,
	 * so that script must not contain a command that sets mode 4 (a move, dialog, chapter intro or
	 * 'J' with x != -1), or the loop never ends.
	 */
	private void loadScript() {
		eventQueue = null;
		eventQueue = new Vector();
		pendingEvents = null;
		pendingEvents = new Vector();
		parseScript(archive, "/var.s");
		mode = 3;
		while (mode != 5)
			stepScript();
	}

	/**
	 * Like parseScript, but adds lines after the ones already queued without resetting the cursor,
	 * and counts every added line in animFrame.
	 */
	private boolean appendScript(PakArchive temp, String name) {
		if (name == null || name.trim().length() == 1)
			return false;
		if (temp.indexOf(name) < 0)
			temp = defaultResources;
		mode = 4;
		currentScriptName = name;
		// The trailing '\r' makes the last line end with a separator so it gets queued too. Each
		// piece starts with the previous '\r', which trim() drops along with any '\n'.
		name = (new StringBuffer()).append(temp.getString(name)).append('\r').toString();
		int x = 0;
		for (int i = 0; i < name.length(); i++)
			if (name.charAt(i) == '\r') {
				String pos = new String(name.substring(x, i).trim());
				x = i;
				if (pos.trim().length() > 0) {
					animFrame++;
					pendingEvents.addElement(pos);
				}
			}
		System.gc();
		mode = 3;
		return true;
	}

	/**
	 * Replaces the queue with the non-blank lines of the named script. A name missing from archive
	 * is read from defaultResources. A null or one-character name returns false with the queue
	 * emptied and mode unchanged.
	 */
	private boolean parseScript(PakArchive temp, String name) {		fadeStep = 0;
	animFrame = 0;
	pendingEvents.removeAllElements();
	if (name == null || name.trim().length() == 1)
		return false;
	if (temp.indexOf(name) < 0)
		temp = defaultResources;
	mode = 4;
	currentScriptName = name;
	name = (new StringBuffer()).append(temp.getString(name)).append('\r').toString();
	int x = 0;
	for (int i = 0; i < name.length(); i++)
		if (name.charAt(i) == '\r') {
			String pos = new String(name.substring(x, i).trim());
			x = i;
			if (pos.trim().length() > 0) {
				// Records the index of an 'I' line while animFrame is still 0. An 'I' at index 0
				// leaves it 0, so a later 'I' line can still set it.
				if (pos.charAt(0) == 'I' && animFrame == 0)
					animFrame = pendingEvents.size();
				pendingEvents.addElement(pos);
			}
		}
	System.gc();
	mode = 3;
	return true;
}

	private void jumpToScriptFile(String file) {
		mode = 5;
		parseScript(archive, file);
		// stepScript increments after executing, so -1 makes line 0 run next. If parseScript
		// returned early, mode stays 5 and the script stops.
		fadeStep = -1;
	}
	private void setVariable(String name, int value) {
		// The variable must already be declared with '7'; an unknown name gives index -1 here.
		Variable trigger = (Variable)eventQueue.elementAt(indexOfVariable(name));
		trigger.value = value;
		if (name.compareTo("s") == 0) dragDir = value;
	}

	/**
	 * The first character picks the command. The rest is comma-separated fields, read 1-based by
	 * splitField. Lines ending in ':' are labels and do nothing.
	 */
	private boolean executeCommand(String command) {
		if (command.charAt(command.length() - 1) == ':')
			return true;
		System.out.println((new StringBuffer()).append("Cmd:").append((int)command.charAt(0)).append(" [").append(command.substring(1)).append("]").toString());
		Variable variable = new Variable();
		switch (command.charAt(0)) {
		case 48: // '0'
			panMap(intField(command, 1), intField(command, 2));
			return true;

		case 49: // '1'
			showHeadDialog(intField(command, 1), splitField(command, 2));
			return true;

		case 50: // '2'
			showText("返回主界面\n请稍候...", 2000, false);
			flushFrame();
			resetGame();
			return true;

		case 51: // '3'
			loadMap(splitField(command, 1), splitField(command, 2));
			return true;

		case 52: // '4'
			int temp =intField(command, 2);
			showText(splitField(command, 1), temp, boolField(command, 3));
			return true;

		case 53: // '5'
			showDialog(splitField(command, 1), panelImage, 0xfccba6, false, false, true);
			state = STATE_SUBMENU;
			mode = 4;
			return true;

		case 54: // '6'
			jumpToScriptFile(splitField(command, 1));
			return true;

		// Declares a variable. Names match case-insensitively and the first match wins, so
		// declaring the same name again has no effect on lookups.
		case 55: // '7'
			String s = splitField(command, 1);
			int value = intField(command, 2);
			variable.name = s;
			variable.value = value;
			eventQueue.addElement(variable);
			break;

		// Form "8name=a op b" or "8name=a". Operators are tried in the order + - * / %, and the
		// first one present anywhere in the line wins. "x=-1" gives 0-1 = -1.
		case 56: // '8'
			String arith_signs[] = {
					"+", "-", "*", "/", "%"
			};
			String cmd = command.substring(1, command.length());
			Variable var = (Variable)eventQueue.elementAt(indexOfVariable(splitPart(cmd, 1, "=").trim()));
			int p1 = cmd.indexOf('=');
			int type = -1;
			int p2 = 0;
			for (int i = 0; i < arith_signs.length; i++)
				if ((p2 = cmd.indexOf(arith_signs[i])) >= 0) {
					type = i;
					break;
				}

			if (type >= 0) {
				String s1 = cmd.substring(p1 + 1, p2).trim();
				String s2 = cmd.substring(p2 + 1, cmd.length()).trim();
				int i1 = 0;
				int i2 = 0;
				i1 = valueOfVariable(s1);
				// An unknown name and a variable holding 0 both give 0, so the text is then parsed
				// as a literal. A name still gives 0.
				if (i1 == 0) i1 = parseInt(s1);
				i2 = valueOfVariable(s2);
				if (i2 == 0) i2 = parseInt(s2);
				int ret = 0;
				switch (type) {
				case 0: // '\0'
					ret = i1 + i2;
					break;

				case 1: // '\001'
					ret = i1 - i2;
					break;

				case 2: // '\002'
					ret = i1 * i2;
					break;

				case 3: // '\003'
					if (i2 != 0)
						ret = i1 / i2;
					else
						System.out.println("cmd error!");
					break;

				case 4: // '\004'
					ret = i1 % i2;
					break;
				}
				setVariable(var.name, ret);
			}
			else {
				String s3 = cmd.substring(p1 + 1, cmd.length()).trim();
				if (indexOfVariable(s3) >= 0)
					setVariable(var.name, valueOfVariable(s3));
				else
					setVariable(var.name, parseInt(s3));
			}
			break;

		// A false condition skips forward to the line that is exactly "a". The cursor stops on it,
		// so the line after it runs next. Blocks do not nest, and with no "a" the script runs off
		// its end. When the condition is true, "a" runs as a command with no case and does
		// nothing.
		case 57: // '9'
			String temp1 = splitField(command, 1);
			if (!evalCondition(temp1)) {
				int i = fadeStep;
				while (i < pendingEvents.size())  {
					String s4 = (String)pendingEvents.elementAt(i);
					if (s4.compareTo("a") == 0)
						break;
					fadeStep++;
					i++;
				}
			}
			return true;

		// Jumps to the matching "name:" line. If no such line exists, the cursor stays put.
		case 58: // ':'
			findLabel(splitField(command, 1));
			return true;

		case 59: // ';'
			mode = 5;
			pendingEvents.removeAllElements();
			animFrame = 0;
			// -1 so that a later parse starts at line 0.
			fadeStep = -1;
			return true;

		case 60: // '<'
			spawnNpc(intField(command, 1), parseDirection(splitField(command, 2).toLowerCase()), intField(command, 3), intField(command, 4), boolField(command, 5));
			return true;

		case 61: // '='
			startMove(intField(command, 1), intField(command, 2), intField(command, 3));
			return true;

		case 62: // '>'
			player.setDirection(parseDirection(splitField(command, 1).toLowerCase()));
			return true;

		case 64: // '@'
			removeNpc(intField(command, 1));
			return true;

		case 66: // 'B'
			setTargetAt(intField(command, 1), parseDirection(splitField(command, 2).toLowerCase()), intField(command, 3));
			return true;

		case 68: // 'D'
			autoPlay = true;
			return true;

		case 69: // 'E'
			replayLevel();
			return true;

		case 71: // 'G'
			currentTaskText = splitField(command, 1);
			return true;

		case 72: // 'H'
			resetSession(splitField(command, 1));
			return true;

		case 73: // 'I'
			returnToMenu();
			return true;

		case 74: // 'J'
			selectX = intField(command, 1);
			selectY = intField(command, 2);
			achieved = false;
			// -1 leaves the script running; any other x pauses it.
			if (selectX != -1)
				mode = 4;
			return true;

		case 75: // 'K'
			showEnding();
			return true;

		case 76: // 'L'
			showMainMenu();
			return true;

		case 77: // 'M'
			enterLevel(splitField(command, 1));
			return true;

		case 86: // 'V'
			applyFlag(player.flag);
			addMana(player.mana);
			return true;

		case 92: // '\\'
			intField(command, 1);
			return true;

		case 93: // ']'
			restoreEnergy();
			return true;

		case 94: // '^'
			recordBest(intField(command, 1));
			return true;

		case 100: // 'd'
			spawnNpcs(intField(command, 1), intField(command, 2), boolField(command, 3));
			return true;

		case 105: // 'i'
			int mp = intField(command, 1);
			healPlayer(mp);
			return true;

		case 106: // 'j'
			int score = intField(command, 1);
			addMana(score);
			return true;

		case 107: // 'k'
			int gold = intField(command, 1);
			addGold(gold);
			return true;

		case 108: // 'l'
			int count = intField(command, 1);
			addScore(count);
			return true;

		case 109: // 'm'
			moveToTile(intField(command, 1), intField(command, 2), intField(command, 3));
			return true;

		case 110: // 'n'
			restoreMove();
			return true;

		case 111: // 'o'
			spawnEscort(intField(command, 1), parseDirection(splitField(command, 2).toLowerCase()), intField(command, 3), intField(command, 4), intField(command, 5));
			return true;

		case 112: // 'p'
			int egg = intField(command, 1);
			int actionState = intField(command, 2);
			if (sprites2[egg] != null) {
				sprites2[egg].endCurrentAction();
				sprites2[egg].trySetState((byte)actionState);
			}
			return true;

		case 113: // 'q'
			frameCounter = 0;
			chapterNumber = intField(command, 1);
			prevState = state;
			state = STATE_CHAPTER_INTRO;
			mode = 4;
			return true;

		case 114: // 'r'
			centerView(intField(command, 1), intField(command, 2));
			return true;

		case 115: // 's'
			setHeadIcon(intField(command, 1));
			return true;

		case 116: // 't'
			int centerX = intField(command, 3);
			int centerY = intField(command, 4);
			// clear any actor standing on the target tile before spawning
			for (int i = 1; i <= actorCount; i++) {
				currentSprite = sprites2[i];
				if (currentSprite == null)
					continue;
				// Tile coordinates become pixels at 16 per tile: tile (3,2) tests the rect
				// (48,32,16,16). Slot 0 is never cleared.
				if (rectOverlap(currentSprite.posX + currentSprite.drawOffsetX, currentSprite.posY + currentSprite.drawOffsetY, currentSprite.boxWidth, currentSprite.boxHeight, centerX<<4, centerY<<4, 16, 16))
					removeNpc(currentSprite.slot);
			}
			boolean inCentre = boolField(command, 5);
			Sprite spawned = spawnNpc(intField(command, 1), parseDirection(splitField(command, 2).toLowerCase()), centerX,centerY, inCentre);
			attackDown = true;
			autoIndex = spawned.slot;
			bossPhase = 0;
			return true;

		case 117: // 'u'
			if (escortId != -1 && sprites2[escortId] != null) {
				int i3 = sprites2[escortId].posX >> 4;
				int j1 = sprites2[escortId].posY >> 4;
				// Sets "adou" only while the escort stands in tile columns 0..6 and rows 1..4.
				// "adou" must already be declared.
				if (i3 >= 0 && i3 <= 6 && j1 > 0 && j1 < 5)
					setVariable("adou", 1);
			}
			return true;
		}
		return true;
	}















	/**
	 * Turns an absolute tile into a tile delta from the view's current top-left. It keeps that
	 * origin for 'n'. With scrollX -64 the view sits at tile 4, so tile 10 is a 6-tile (96 px)
	 * pan.
	 */
	private void moveToTile(int tx, int ty, int speed) {
		fullHp = -scrollX >> 4;
		rageLevel = -scrollY >> 4;
		startMove(tx - fullHp, ty - rageLevel, speed);
	}

	/**
	 * Pans back to the origin kept by the last moveToTile. Because it goes through moveToTile, it
	 * also stores the current spot as the new origin.
	 */
	private void restoreMove() {
		moveToTile(fullHp, rageLevel, actionSpeed);
	}

	private void startMove(int x, int y, int speed) {
		itemIndex = x << 4;
		iconIndex = y << 4;
		actionSpeed = speed;
		prevState = state;
		state = STATE_SCRIPT;
		setAction(50);
		mode = 4;
	}

	private void setAction(int type) {

		flushFrame();

		action = type;
		actionActive = true;
		switch (type) {
		case 50: // '2'
			dialogClosed = true;
			return;
		}
	}

	/**
	 * Steps the remaining offset toward 0 by actionSpeed. The speed must divide the pixel
	 * distance: with 16 px and speed 3 it goes 1, -2, 1... and never ends.
	 */
	private void updateAction() {
		actionTicks++;
		switch (action) {
		case 50: // '2'
			if (itemIndex > 0) {
				itemIndex -= actionSpeed;
				scrollX -= actionSpeed;
			}
			if (itemIndex < 0) {
				itemIndex += actionSpeed;
				scrollX += actionSpeed;
			}
			if (iconIndex > 0) {
				iconIndex -= actionSpeed;
				scrollY -= actionSpeed;
			}
			if (iconIndex < 0) {
				iconIndex += actionSpeed;
				scrollY += actionSpeed;
			}
			if (itemIndex == 0 && iconIndex == 0)
				endAction(50);
			break;
		}
	}

	/**
	 * Ending a pan restores the state saved by startMove and resumes the script.
	 */
	private void endAction(int type) {
		actionActive = false;
		action = -1;
		switch (type) {
		case 50: // '2'
			dialogClosed = false;
			state = prevState;
			prevState = STATE_SCRIPT;
			mode = 3;
			break;
		}
	}

	private void centerView(int x, int y) {
		scrollX = -x * tileWidth;
		scrollY = -y * tileHeight;
		fullRedraw = true;
	}

	private void setHeadIcon(int island) {
		hasHead = true;
		headIndex = -1;
		for (int i = 0; i <= actorCount; i++)
			if (sprites2[i] != null && sprites2[i].type == island) {
				headIndex = i;
				break;
			}
		if (headIndex == -1) {
			hasHead = false;
			return;
		}
		// Only these types load a head image; any other type keeps the previous alertBg.
		switch (island) {
		case 13: // '\r'
		case 16: // '\020'
			alertBg = defaultResources.getImage("/head2.png");
			break;

		case 3: // '\003'
			alertBg = defaultResources.getImage("/head3.png");
			break;

		case 23: // '\027'
			alertBg = defaultResources.getImage("/head6.png");
			break;
		}
	}

	/**
	 * Only the first letter counts: l=2, r=4, u=3, anything else 1. An empty string throws.
	 */
	private static int parseDirection(String dir) {
		char d = dir.charAt(0);
		if (d == 'l')
			return 2;
		if (d == 'r')
			return 4;
		if (d == 'u')
			return 3;
		return 1;
	}

	/**
	 * Single-character operators, tried in the order < = > !. The left side is a variable name
	 * (unknown counts as 0) and the right side an integer literal. With no operator the result is
	 * false.
	 */
	private boolean evalCondition(String line) {
		String cd[] = {
				"<", "=", ">", "!"
		};

		int find = 0;
		int result = 0;
		for (int i = 0; i < cd.length; i++)
			if ((find = line.indexOf(cd[i])) >= 0) {
				result = i;
				break;
			}

		if (find < 0) return false;
		int value1 = valueOfVariable(line.substring(0, find));
		int value2 = parseInt(line.substring(find + 1, line.length()));

		switch (result) {
		case 0: // '\0'
			if (value1 < value2) return true;
			else return false;
		case 1: // '\001'
			if (value1 == value2) return true;
			return false;

		case 2: // '\002' - '>'
			if (value1 > value2) return true;
			return false;

		case 3: // '\003' - '!'
			if (value1 != value2) return true;
			return false;
		}

		return true;
	}

	private static void findLabel(String k) {
		for (int i = 0; i < pendingEvents.size(); i++) {
			String v = (String)pendingEvents.elementAt(i);
			v = v.toLowerCase();
			k = k.toLowerCase();
			if (v.compareTo((new StringBuffer()).append(k).append(":").toString()) == 0) {
				fadeStep = i;
				return;
			}
		}
	}

	private static int indexOfVariable(String k) {
		for (int i = 0; i < eventQueue.size(); i++) {
			Variable vi = (Variable)eventQueue.elementAt(i);
			String v = vi.name.toLowerCase();
			k = k.toLowerCase();
			if (v.compareTo(k) == 0)
				return i;
		}

		return -1;
	}

	private static int valueOfVariable(String k) {
		if (eventQueue == null) return 0;
		for (int i = 0; i < eventQueue.size(); i++) {
			Variable vi = (Variable)eventQueue.elementAt(i);
			if (vi == null) continue;
			String v = vi.name.toLowerCase();
			k = k.toLowerCase();
			if (v.compareTo(k) == 0)
				return vi.value;
		}

		return 0;
	}

	private static String splitField(String cmd, int n) {
		String pos;
		try {
			// Drops the command character. The added ',' terminates the last field. Fields are not
			// trimmed, so "05, 3" gives field 2 " 3", which intField reads as 0.
			String pos2 = new String(cmd.substring(1, cmd.length()).trim());
			pos = splitPart((new StringBuffer()).append(pos2).append(",").toString(), n, ",");
		}
		catch (Exception e) {
			return null;
		}
		return pos;
	}

	/**
	 * A missing field is null; the exception is caught and gives false.
	 */
	private boolean boolField(String cmd, int n) {
		try {
			String pos = splitField(cmd, n).toLowerCase();
			if (pos.compareTo("true") == 0)
				return true;
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}

	private int intField(String cmd, int n) {
		try {
			String pos = splitField(cmd, n);
			return parseInt(pos);
		}
		catch (Exception e) {
			return 0;
		}
	}

	private void stepScript() {
		if (mode == 3)
			if (fadeStep < pendingEvents.size()) {
				String line = (String)pendingEvents.elementAt(fadeStep);
				executeCommand(line);
				fadeStep++;
			}
			else {
				mode = 5;
				pendingEvents.removeAllElements();
				animFrame = 0;
				fadeStep = 0;
			}
	}

	/**
	 * Nine-slice panel: the image is a 3x3 grid of cells numbered 0..8 by row. w and h are rounded
	 * up to whole cells and recentred: with 8 px cells, w 100 becomes 104 and x0 moves left by 2.
	 */
	public static void drawPanel(Graphics g, Image panel, int x0, int y0, int w, int h, boolean showBg) {
		int xx = panel.getWidth() / 3;
		int yy = panel.getHeight() / 3;
		int lastX = w;
		int lastY = h;
		int gridx = w / xx;
		int gridy = h / yy;
		if (gridx * xx < w) {
			w = xx * (gridx + 1);
			x0 += (lastX - w) >> 1;
		}
		if (gridy * yy < h) {
			h = yy * (gridy + 1);
			y0 += (lastY - h) >> 1;
		}
		// 32 px pattern tiles, inset 8 px left and right and 10 px top and bottom, centred in the
		// interior. 20 is TOP|LEFT.
		if (showBg) {
			g.setClip(x0 + 8, y0 + 10, w - 16, h - 20);
			int gw = (w - 16 >> 5) + 1;
			int gh = (h - 20 >> 5) + 1;
			int xr = (w - 16) - (gw << 5) >> 1;
			int xy = (h - 20) - (gh << 5) >> 1;
			for (int x = 0; x < gw; x++) {
				for (int y = 0; y < gh; y++)
					g.drawImage(patternImage, ((x0 + 8) + (x << 5)) + xr, ((y0 + 10) + (y << 5)) + xy, 20);
			}

		}
		for (int i = 0; i < w / xx - 2; i++) {
			drawTile(g, panel, x0 + xx * (i + 1), y0, 1, xx, yy, 0);
			drawTile(g, panel, x0 + xx * (i + 1), (y0 + h) - yy, 7, xx, yy, 0);
		}

		for (int i = 0; i < h / yy - 2; i++) {
			drawTile(g, panel, x0, y0 + yy * (i + 1), 3, xx, yy, 0);
			drawTile(g, panel, (x0 + w) - xx, y0 + yy * (i + 1), 5, xx, yy, 0);
		}

		drawTile(g, panel, x0, y0, 0, xx, yy, 0);
		drawTile(g, panel, (x0 + w) - xx, y0, 2, xx, yy, 0);
		drawTile(g, panel, x0, (y0 + h) - yy, 6, xx, yy, 0);
		drawTile(g, panel, (x0 + w) - xx, (y0 + h) - yy, 8, xx, yy, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public static void drawNumber(Graphics g, Image ui, String number, int x, int y, int ww, int offset) {
		Object NUMBER_RES;
		for (int i = 0; i < number.length(); i++) {
			NUMBER_RES = number.substring(i, i + 1);
			// the digit's char code picks its cell in the strip
			int key = (i * (ww + offset) + x) - ww * ((NUMBER_RES).hashCode() - 48);
			g.setClip(i * (ww + offset) + x, y, ww, ui.getHeight());
			g.drawImage(ui, key, y, Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.panelHeight);
	}

	/**
	 * Draws 16-row strips, rounding up: a pane 40 rows high takes 3 strips (48 rows). fillBackdrop
	 * must have run first.
	 */
	private static void drawBackdrop(Graphics g, int paneHeight) {
		int sum = paneHeight >> 4;
		if ((paneHeight & 0xf) != 0) sum++;
		for (int i = 0; i < sum; i++)
			g.drawRGB(backdropPixels, 0, GameCanvas.screenWidth, 0, i << 4, GameCanvas.screenWidth, 16, true);
	}

	private static void fillBackdrop(int color) {
		backdropPixels = null;
		backdropPixels = new int[GameCanvas.screenWidth << 4];
		for (int i = 0; i < GameCanvas.screenWidth << 4; i++)
			backdropPixels[i] = color;
	}

	/**
	 * 1-based field n. In "a,b,c," field 2 spans 2..3, giving "b". Returns null when there is no
	 * such field.
	 */
	private static String splitPart(String dest, int n, String delim) {
		int from = indexOfNth(dest, n, delim);
		if (from == -1) return null;
		int end = endOfNth(dest, n, delim);
		return new String(dest.substring(from, end));
	}

	private static int indexOfNth(String dest, int pos, String split) {
		if (pos < 1) return -1;
		else if (pos == 1) return 0;
		int npos = 0;
		int n = 1;
		do {
			int index = dest.indexOf(split, npos);
			n++;
			if (index == -1) return -1;
			npos = index + split.length();
		} while (n != pos);
		return npos;
	}

	private static int endOfNth(String dest, int pos, String split) {
		int from = 0;
		if (pos < 1) return -1;
		int npos = 0;
		int n = 0;
		do {
			int index = dest.indexOf(split, from);
			n++;
			if (index == -1) return dest.length();
			if (n == pos) return index;
			npos = index + split.length();
			from = npos;
		} while (true);
	}

	/**
	 * Any unparsable text, including null and text with spaces, gives 0.
	 */
	private static int parseInt(String val) {
		int res;
		try {
			res = (Integer.valueOf(val)).intValue();
		}
		catch (Exception e) {
			return 0;
		}
		return res;
	}

	protected final void hideNotify() {
		// Keeps the state from before the first hide, so a second hide while paused does not
		// overwrite it with STATE_PAUSE.
		if (state!=STATE_PAUSE)
			resumeState=state;
		dialogOpen=false;
		flagC=false;
		flagD=false;
		flagB=false;
		if(audioManager!=null)
			audioManager.stop();
		state=STATE_PAUSE;
	}
	private void restoreState() {
		state = resumeState;
		if(audioManager!=null)
			SoundPlayer.play();
	}
}
