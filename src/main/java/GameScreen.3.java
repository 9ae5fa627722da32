import javax.microedition.lcdui.Image;

// Game screen: key handling for the in-game controls and the menu screens.
public final class GameScreen extends GameCanvas implements Runnable {

    String pendingName = null;

    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
    static final String[] levelMenuItems = {"关卡选择", "游戏教学"};
    static final String[] pauseMenuItems = {"返回游戏", "操作说明", "游戏设置", "退出游戏"};
    static final String[] aboutMenuItems = {"游戏简介", "操作说明", "版本信息", "制作人员", "玩家社区"};
    static final String[] heroNames = {"破阵退曹军", "纵火焚新野", "长坂救幼主", "赤壁震奸雄"};
    static final String[] continueMenuItems = {"继续本教学", "进入第一关"};
    static final String[] soundMenuItems = {"音乐音效:"};
    static final String[] itemMenuItems = {"道具菜单", "当前任务", "更换武器"};
    static final String[] buyLevelItems = {"购买本关", "返回重选"};
    static final String[] buyItems = {"免费道具", "购买满血", "购买满怒"};
    static final String[] gameMenuItems = {"游戏音乐", "游戏桌面", "游戏攻略"};

    byte previousState;

    static byte state;
    int frameCounter2;

    ListMenu mainMenu;
    ListMenu helpMenu;
    ListMenu aboutMenu;

    ListMenu dialogMenu2;
    ListMenu gameMenuList;
    ListMenu buyMenu;
    ListMenu bannerPanel;
    ListMenu buyMenu2;
    ListMenu dialogMenu;
    ListMenu levelMenuBox;
    ListMenu confirmMenu;
    ListMenu buyLevelMenu;
    ListMenu buyMenu3;
    ListMenu cheatMenu;
    ListMenu gameMenu;
    ListMenu confirmMenu2;

    static Sprite player;
    Tile currentArmy;

    static int scrollY;

    int cursorOffsets[];

    int frameCounter;
    long lastCheckTime;
    boolean autoPlay;
    int escortId;

    int actorCount;
    static int[] activeIndices = new int[50];
    static String[] loadedNames;

    static String[] strTypes;

    static String[] hintTexts;
    static byte[] saveBuffer;
    static byte[] cachedRecords;
    static String[] dialogLines;

    int cursorIndex;
    public static int mode;

    String currentTaskText;

    static PakArchive archive;

    static Image panelImage;

    static Image menuFrameImage;

    static Image ppImage;
    int animMax;
    public static byte[] bestRecords = new byte[4];
    public static byte[] levelUnlocked = new byte[4];
    int cursorRow;
    boolean dialogShown;
    Sprite heroAnim;

    public static SoundPlayer audioManager;

    public static boolean flagB;
    public static boolean flagC;
    public static boolean flagD;
    public static boolean dialogOpen;
    public static int doubleTapWindow = 500;
    int secondTapCount;
    long lastSoftKeyTime;
    int tapCount;
    long lastTapTime;
    boolean fireLatched;
    int currentStage;
    int dragDistance;
    boolean checkFlag;

    /**
     * Dispatches one key press on the static state. Each menu state owns one ListMenu, which is
     * built when the state is entered and set to null when it is left. Keys 5, 6 and 53 choose an
     * entry and key 7 backs out. In play, 1-4 pair with the number-key codes 50, 56, 52 and 54 for
     * the four directions.
     */
    private void handleKeyEvent(int key) {

        // Folding the sign means a key code and its negation take the same branch in every state.
        key = Math.abs(key);
        switch (state) {

        default:
            break;

        case 11:
            switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 50:
            case 52:
            case 54:
            case 56:
                // count quick repeated direction presses
                if (player.pendingAction == 0) {
                    if (System.currentTimeMillis() - lastTapTime < doubleTapWindow) {
                        tapCount++;
                    } else {
                        tapCount = 0;
                    }
                    lastTapTime = System.currentTimeMillis();
                }
                if (tapCount == 1) {
                    tapCount = 0;
                    fireLatched = true;
                }
                // Each direction only sets its flag here. Nothing in this method clears these
                // flags.
                switch (key) {
                case 1:
                case 50:
                    flagB = true;
                    break;
                case 2:
                case 56:
                    flagC = true;
                    break;
                case 3:
                case 52:
                    flagD = true;
                    break;
                case 4:
                case 54:
                    dialogOpen = true;
                    break;
                }
                break;
            case 5:
            case 53:
                // A latched fire press does a state-4 attack with dragDistance 1 and clears the
                // latch. It skips the combo counting below.
                if (fireLatched) {
                    dragDistance = 1;
                    player.trySetState((byte) 4);
                    fireLatched = false;
                    break;
                }
                player.trySetState((byte) 3);
                // count quick repeated fire presses while an attack can be chained
                if ((player.currentAction == 3 || player.currentAction == 4)
                        && player.comboWindow[player.frameIndex]) {
                    if (System.currentTimeMillis() - lastSoftKeyTime < doubleTapWindow) {
                        secondTapCount++;
                    } else {
                        secondTapCount = 0;
                    }
                }
                // At 2 the count resets and the attack chains one step: action 3 goes to state 4,
                // and action 4 goes to state 5. endCurrentAction runs first so that trySetState
                // sees a free player.
                if (secondTapCount == 2) {
                    secondTapCount = 0;
                    if (player.currentAction == 3) {
                        dragDistance = 0;
                        player.endCurrentAction();
                        player.trySetState((byte) 4);
                    } else if (player.currentAction == 4) {
                        player.endCurrentAction();
                        player.trySetState((byte) 5);
                    }
                }
                // This timestamp is updated on every fire press that was not latched, even outside
                // the combo window. A latched press breaks out before this line and leaves it
                // unchanged.
                lastSoftKeyTime = System.currentTimeMillis();
                break;
            case 6:
                // The pause menu (state 31) and the item menu (state 32) are rebuilt on every
                // open, so the cursor starts at the top.
                mainMenu = new ListMenu(pauseMenuItems, panelImage, 0, 0, pauseMenuItems.length, 55, 26);
                mainMenu.centerVertically();
                mainMenu.centerHorizontally();
                mainMenu.show();
                mainMenu.setVisible(true);
                state = 31;
                break;
            case 7:
                helpMenu = new ListMenu(itemMenuItems, panelImage, 0, 0, itemMenuItems.length, 55, 26);
                helpMenu.centerVertically();
                helpMenu.centerHorizontally();
                helpMenu.show();
                helpMenu.setVisible(true);
                state = 32;
                break;
            case 8:
            case 49:
            case 51:
                // Skill costs are 25, 50 and 100 rage. Rage is taken before state 51 begins, and a
                // short balance only shows the hint text.
                switch (player.skillType) {
                case 1:
                    if (player.rage >= 25) {
                        player.rage -= 25;
                        animMax = 7;
                        state = 51;
                        break;
                    }
                    layoutText("怒气不足，请于道具菜单获取。", 0, false);
                    break;
                case 2:
                    if (player.rage >= 50) {
                        player.rage -= 50;
                        animMax = 18;
                        // The effect is centred on the current frame: posX + frameOffsetX +
                        // frameWidth/2. For example, 100 + (-10) + 40/2 = 110. The same rule gives
                        // the y value.
                        currentArmy = new Tile(player, 0, ppImage,
                                player.posX + player.frameOffsetX[player.frameIndex] + (player.frameWidth[player.frameIndex] >> 1),
                                player.posY + player.frameOffsetY[player.frameIndex] + (player.frameHeight[player.frameIndex] >> 1),
                                26, 26);
                        addSprite(currentArmy);
                        state = 51;
                        break;
                    }
                    layoutText("怒气不足，请于道具菜单获取。", 0, false);
                    break;
                case 3:
                    if (player.rage >= 100) {
                        player.rage -= 100;
                        animMax = 17;
                        state = 51;
                        break;
                    }
                    layoutText("怒气不足，请于道具菜单获取。", 0, false);
                    break;
                }
                break;
            case 9:
            case 42:
                // Cycles the skill 1→2→3→1, since 3 % 3 + 1 = 1. A skillType of 0 becomes 1.
                player.skillType = player.skillType % 3 + 1;
                break;
            }
            break;

        case 12:
            // Keys are ignored until frameCounter passes 3.
            if (frameCounter > 3) {
                switch (key) {
                case 1:
                case 50:
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                    break;
                case 2:
                case 5:
                case 53:
                case 56:
                    cursorIndex++;
                    // Stepping past the last line ends the dialog. state must be restored before
                    // previousState is overwritten with 12.
                    if (cursorIndex >= dialogLines.length) {
                        mode = 3;
                        state = previousState;
                        previousState = 12;
                    }
                    break;
                }
            }
            break;

        case 14:
	            switch (key) {
            case  7:
                advanceState();
                break;
            }
            break;

        case 17:
	            switch (key) {
            case  5:
            	showText("返回主界面\n请稍候...", 2000, false);
                flushFrame();
                dialogMenu = null;
                resetGame();
                break;
            }
            break;

        case 53:
	            switch (key) {
            case  7:
                restoreState();
                break;
            }
            break;

        case 31:
	            // The menu sees the key before getSelected is read, so a confirm acts on the entry
	            // after this press.
	            mainMenu.handleKey(key);
	            switch (key) {
	            case  7:
	                mainMenu = null;
	                state = 11;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                switch (mainMenu.getSelected()) {
	                case 3:
	                	showText("返回主界面\n请稍候...", 2000, false);
	                    flushFrame();
	                    // The player's timer and action are reset before resetGame runs.
	                    player.stateTimer = 9999;
	                    player.currentAction = player.actionFrame = 0;
	                    resetGame();
	                    break;
	                case 1:
	                    initHeroMenu();
	                    break;
	                case 0:
	                    mainMenu = null;
	                    state = 11;
	                    break;
	                case 2:
	                    // The menu gets its own copy of the labels, so the static array is not
	                    // handed to it.
	                    String[] strLabels = new String[soundMenuItems.length];
	                    for (int w = 0; w < strLabels.length; ++w) {
	                        strLabels[w] = soundMenuItems[w];
	                    }
	                    buyMenu = new ListMenu(strLabels, panelImage, 0, 0, strLabels.length, 100, 50);
	                    buyMenu.centerVertically();
	                    buyMenu.centerHorizontally();
	                    buyMenu.setTextOffset(5, 5);
	                    buyMenu.show();
	                    buyMenu.setVisible(true);
	                    // Recording 31 here makes state 34 skip buyMenu.handleKey, and it tells
	                    // the back key where to return.
	                    previousState = state;
	                    state = 34;
	                    break;
	                }

	                break;
	            }

	            break;
        case 32:
	            helpMenu.handleKey(key);
	            switch (key) {
	            case  7:
	                helpMenu = null;
	                state = 11;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                switch (helpMenu.getSelected()) {
	                case 0:
	                    buyMenu3 = new ListMenu(buyItems, panelImage, 0, 0, buyItems.length, 55, 26);
	                    buyMenu3.centerVertically();
	                    buyMenu3.centerHorizontally();
	                    buyMenu3.show();
	                    buyMenu3.setVisible(true);
	                    state = 37;
	                    break;
	                case 1:
	                	layoutText("当前任务:\n" + currentTaskText, 0, false);
	                    break;

	                case 2:
	                    // Only the first bestRecords[3] weapons are owned. Later rows get the
	                    // not-owned text but stay in the list, so row indexes match weapon
	                    // indexes.
	                    String[] teachLabels = new String[weaponNames.length];
	                    int index = 0;
	                    while (index < teachLabels.length) {
	                        if (index < bestRecords[3]) {
	                            teachLabels[index] = weaponNames[index];
	                        } else {
	                            teachLabels[index] = "该武器尚未获得，不能使用。";
	                        }

	                        ++index;
	                    }

	                    levelMenuBox = new ListMenu(teachLabels, menuFrameImage, panelImage, 0, 0, 4, GameCanvas.screenWidth - 35, 32, 32,
	                                                                                       16567206);
	                    // move the cursor to the weapon in use
	                    index = 0;
	                    // Each simulated key 2 moves the cursor down one row, so it ends on row
	                    // currentStage.
	                    while (index < currentStage) {
	                        levelMenuBox.handleKey(2);
	                        ++index;
	                    }
                        levelMenuBox.textColor = 16567206;
	                    levelMenuBox.centerVertically();
	                    levelMenuBox.centerHorizontally();
	                    levelMenuBox.setTextOffset(5, 5);
	                    previousState = state;
	                    state = 35;
	                    break;
	                }

	                break;
	            }

	            break;
        case 33:
	            aboutMenu.handleKey(key);
	            switch (key) {
	            case  7:
	                aboutMenu = null;
	                state = 103;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                switch (aboutMenu.getSelected()) {
	                case 4:
	                	AppHost.instance.openLink("http://www.examplesoft.example/wapbbs/wap_listb.asp?boardID=3");
	                    break;
	                case 0:
	                	showDialog(
	                    		"\n\n真三国无双II\n\n"+
	                    		"三国有虎将，子龙世无双！"+
	                    		"东汉末年，群雄割据，赵云身为刘备帐下大将之一，不仅武艺盖世，更兼品德无双、智谋出众。其身经百战，建功无数，终辅刘备成就霸业。英雄气概冠于寰宇，传奇事迹老幼皆知，无愧为“三国第一虎将”！本作着重描述赵云数场经典战役，关卡设计巧妙，在游戏的同时，从一定程度上良好地体现了《三国演义》原作精髓。\n\n"
	                    		,null,16777215, false, true, false);
	                    break;
	                case 2:
	                	showDialog("\n\n真三国无双II\n\n"+
	                    		"版本号: 1.0\n\n"+
	                    		"示例工作室\nExampleSoft版权所有\n\n"+
	                    		"公司网址：\n" + "www.examplesoft.example"+"\n\n\n\n", null,16777215, true, true, false);
	                    dialogShown = true;
	                    break;
	                case 3:
	                	showDialog("\n\n真三国无双II\n\n"+
	                    		"出品人: 何一\n项目经理: 吕二\n策划顾问: 施三\n\n"+
	                    		"策划: 孔四\n美术: 曹五 严六 华七\n程序: 吕二 金八\n测试: 魏九 陶十"+"\n\n特别感谢:\n"+ "姜甲 戚乙 谢丙 邹丁(玩家)\n"
	                    ,null,16777215, false, true, false);
	                    break;
	                case 1:
	                    initHeroMenu();
	                    break;
	                }

	                break;
	            }

	            break;
        case 34:
	         		// When opened from the pause menu, this menu does not receive key presses;
	         		// only the toggle keys below act.
	         		if (previousState != 31) {
	                buyMenu.handleKey(key);
	            }
	            switch (key) {
	            case  4:
	            case  52:
	            case  54:
	            case  3:
	                switch (buyMenu.getSelected()) {
	                case 1:
	                    // Toggles between 0 and 1: 0→1 and 1→0. Any other stored value maps by its
	                    // low bit, so 2→1.
	                    bestRecords[1] = (byte) (bestRecords[1] + 1 & 1);
	                    break;
	                case 0:
	                    // bestRecords[0] == 1 means music is on. The player is only touched when
	                    // audioManager exists.
	                    if (bestRecords[0] == 1) {
	                        bestRecords[0] = 0;
	                        if (audioManager != null) {
	                            audioManager.stop();
	                        }
	                    } else {
	                        bestRecords[0] = 1;
							if (audioManager != null) {
								SoundPlayer.play();
							}
	                    }
	                    break;
	                }
	            break;

	            case  7:
	                buyMenu = null;
	                state = previousState;
	                // On back, whichever parent menu still exists is shown again, with
	                // gameMenuList checked first.
	                if (gameMenuList != null) {
	                    gameMenuList.show();
	                } else if (mainMenu != null) {
	                    mainMenu.show();
	                }
	                break;
	            }
	            break;
        case 35:
	            levelMenuBox.handleKey(key);
	            switch (key) {
	            case  7:
	            case 11:
	                levelMenuBox = null;
	                state = previousState;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                final int selected = levelMenuBox.getSelected();
	                // Choosing a row that is not owned does nothing, and the menu stays open.
	                if (selected >= bestRecords[3]) {
	                    break;
	                }
	                // selectWeapon runs only when the weapon actually changes.
	                if (currentStage != selected) {
	                    selectWeapon(selected);
	                }

	                levelMenuBox = null;
	                state = previousState;
	                break;
	            }
	            break;
        case 37:
	            buyMenu3.handleKey(key);
	            switch (key) {
	            case  7:
	                buyMenu3 = null;
	                state = 32;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                switch (buyMenu3.getSelected()) {
	                case 1:
	                    // Nothing is granted unless the purchase confirms.
	                    if (!PurchaseHelper.confirm(2, "满血购买成功！")) {
	                        break;
	                    }
	                    healPlayer(player.maxHealth);
	                    break;
	                case 2:
	                    if (!PurchaseHelper.confirm(2, "满怒购买成功！")) {
	                        break;
	                    }
	                    addMana(player.attackPower);
	                    break;
	                case 0:
	                    gameMenu = new ListMenu(gameMenuItems, panelImage, 0, 0, gameMenuItems.length, 55, 26);
	                    gameMenu.centerVertically();
	                    gameMenu.centerHorizontally();
	                    gameMenu.show();
	                    gameMenu.setVisible(true);
	                    state = 39;
	                    break;
	                }

	                break;
	            }
	            break;
        case 38:
	            cheatMenu.handleKey(key);
	            switch (key) {
	            case  5:
	            case  6:
	            case  53:
	                switch (cheatMenu.getSelected()) {
	                case 0:
	                    if (!PurchaseHelper.confirm(2, "复活购买成功！")) {
	                        break;
	                    }
	                    healPlayer(player.maxHealth);
	                    // Revive order: heal, end the current action, then force state 1 and
	                    // jumpHeight 1, and return to play.
	                    player.endCurrentAction();
	                    player.trySetState((byte) 1);
	                    player.jumpHeight = 1;
	                    cheatMenu = null;
	                    state = 11;
	                    break;
	                case 1:
	                    layoutText("游戏失败！\n返回主界面...", 2000, false);
	                    flushFrame();
	                    resetGame();
	                    break;
	                }

	                break;
	            }
	            break;
        case 39:
	            gameMenu.handleKey(key);
	            switch (key) {
	            case  7:
	                gameMenu = null;
	                state = 37;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                // Only the third entry opens a submenu. The others leave state 39 as it is.
	                switch (gameMenu.getSelected()) {
	                case 2:
	                    confirmMenu2 = new ListMenu(guideItems, panelImage, 0, 0, 4, 55, 26);
	                    confirmMenu2.centerVertically();
	                    confirmMenu2.centerHorizontally();
	                    confirmMenu2.show();
	                    confirmMenu2.setVisible(true);
	                    state = 40;
	                    break;
	                }

	            default:
	                break;
	            }
	            break;
        case 40:
	            confirmMenu2.handleKey(key);
	            switch (key) {
	            case  7:
	                confirmMenu2 = null;
	                state = 39;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                confirmMenu2.getSelected();
	                break;
	            default:
	                break;
	            }
	            break;
        case 102:
	            if (key == 5 || key == 53) {
	                // Confirming the title screen builds the main menu fresh each time.
	                gameMenuList =
	                    new ListMenu(mainMenuItems, null, 0, 60, mainMenuItems.length, 25 + 50 + 41, 23 + 7);
	                state = 103;
	            }
	            break;
        case 103:
	            gameMenuList.handleKey(key);
	            cursorRow = gameMenuList.getSelected();
	            switch (key) {
	            case  5:
	            case  6:
	            case  53:
	                switch (cursorRow) {
	                case 3:
	                	// No case here handles state -1, so later keys fall to default and do
	                	// nothing.
	                	state = -1;
	                	break;
	                case 0:
	                    bannerPanel = new ListMenu(levelMenuItems, panelImage, 0, 100, levelMenuItems.length, 70, 26);
	                    bannerPanel.centerVertically();
	                    bannerPanel.centerHorizontally();
	                    bannerPanel.show();
	                    bannerPanel.setVisible(true);
	                    state = 105;
	                    break;
	                case 1:
	                    String[] aboutMenuLabels = new String[aboutMenuItems.length];
	                    for (int i = 0; i < aboutMenuLabels.length; ++i) {
	                        aboutMenuLabels[i] = aboutMenuItems[i];
	                    }
	                    aboutMenu = new ListMenu(aboutMenuLabels, panelImage, 0, 0, aboutMenuLabels.length, 25 + 5 + 15 + 8, 23 + 3);
	                    aboutMenu.centerHorizontally();
	                    aboutMenu.centerVertically();
	                    aboutMenu.show();
	                    aboutMenu.setVisible(true);
	                    state = 33;
	                    break;
	                case 2:
	                    String[] strLabels = new String[soundMenuItems.length];
	                    for (int w = 0; w < strLabels.length; ++w) {
	                        strLabels[w] = soundMenuItems[w];
	                    }
	                    buyMenu = new ListMenu(strLabels, panelImage, 0, 0, strLabels.length, 100, 50);
	                    buyMenu.centerVertically();
	                    buyMenu.centerHorizontally();
	                    buyMenu.setTextOffset(5, 5);
	                    buyMenu.show();
	                    buyMenu.setVisible(true);
	                    previousState = state;
	                    state = 34;
	                    break;
	                }

	                break;
	            }
	            break;
        case 104:
	            dialogMenu2.handleKey(key);
	            switch (key) {
	            case  7:
	                heroAnim.endCurrentAction();
	                dialogMenu2 = null;
	                state = previousState;
	                break;
	            case  1:
	            case  2:
	            case  50:
	            case  56:
	                heroAnim.endCurrentAction();
	                break;
	            }
	            break;
        case 105:
	            bannerPanel.handleKey(key);
	            int bannerSelection = bannerPanel.getSelected();
	            switch (key) {
	            case  7:
	                bannerPanel = null;
	                state = 103;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                switch (bannerSelection) {
	                case 1:
	                    checkFlag = true;
	                    loadStage("/0.s");
	                    break;
	               	case 0:
	                    checkFlag = false;
	                    // One label per cleared stage. bestRecords[2] must lie between 0 and
	                    // heroNames.length (4), or the copy overruns heroNames.
	                    String[] stageLabels = new String[bestRecords[2]];
	                    int stage = 0;
	                    while (stage < bestRecords[2]) {
	                        stageLabels[stage] = heroNames[stage];
	                        ++stage;
	                    }

	                    buyMenu2 = new ListMenu(stageLabels, panelImage, 0, 100, stageLabels.length, 70, 26);
	                    buyMenu2.centerVertically();
	                    buyMenu2.centerHorizontally();
	                    buyMenu2.show();
	                    buyMenu2.setVisible(true);
	                    state = 106;
	                    break;
	                }

	                break;
	            }
	            break;
        case 106:
	            buyMenu2.handleKey(key);
	            switch (key) {
	            case  7:
	                buyMenu2 = null;
	                state = 105;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                frameCounter2 = buyMenu2.getSelected();
	                // A stage whose levelUnlocked entry is not 1 goes to the buy menu. An unlocked
	                // one loads "/" + (index + 1) + ".s", so index 0 loads "/1.s". The tutorial
	                // uses "/0.s".
	                if (levelUnlocked[frameCounter2] != 1) {
	                    buyLevelMenu = new ListMenu(buyLevelItems, panelImage, 0, 100, buyLevelItems.length, 70, 26);
	                    buyLevelMenu.centerVertically();
	                    buyLevelMenu.centerHorizontally();
	                    buyLevelMenu.show();
	                    buyLevelMenu.setVisible(true);
	                    state = 110;
	                    break;
	                }
	                loadStage("/" + (frameCounter2 + 1) + ".s");
	                break;
	            }
	            break;
        case 107:
        case 108:
            dialogMenu.handleKey(key);
            // States 107 and 108 share one dialog, which only key 7 closes. Closing from 108 also
            // sets mode 3.
            if (key != 7) {
                break;
            }
            dialogMenu = null;
            if (state == 108) {
                mode = 3;
            }
            state = previousState;
            break;
        case 110:
	            buyLevelMenu.handleKey(key);
	            switch (key) {
	            case  7:
	                buyLevelMenu = null;
	                state = 106;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                // The selection is read before the menu is dropped. The state returns to 106
	                // whatever the outcome. Only entry 0 with a confirmed purchase unlocks the
	                // stage, and that is saved at once.
	                int buySelection = buyLevelMenu.getSelected();
	                buyLevelMenu = null;
	                state = 106;
	                if (buySelection != 0 || !PurchaseHelper.confirm(2, "关卡购买成功！")) {
	                    break;
	                }
	                levelUnlocked[frameCounter2] = 1;
	                saveRecords();
	                break;
	            }
	            break;
        case 36:
	            confirmMenu.handleKey(key);
	            int confirmSelection = confirmMenu.getSelected();
	            switch (key) {
	            case  7:
	                confirmMenu = null;
	                state = previousState;
	                break;
	            case  5:
	            case  6:
	            case  53:
	                confirmMenu = null;
	                switch (confirmSelection) {
	                case 0:
	                    state = previousState;
	                    break;
	                case 1:
	                    // The old archive reference is dropped before the new one is opened and
	                    // stage 1 loaded.
	                    archive = null;
	                    archive = new PakArchive("/oe.pak", true);
	                    loadStage("/1.s");
	                    break;
	                }
	            }
	            break;
        }
    }

}
