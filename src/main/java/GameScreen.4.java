import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    static final String[] levelMenuItems = {"关卡选择", "游戏教学"};
    static final String[] aboutMenuItems = {"游戏简介", "操作说明", "版本信息", "制作人员", "玩家社区"};
    static final String[] heroNames = {"破阵退曹军", "纵火焚新野", "长坂救幼主", "赤壁震奸雄"};
    static final String[] continueMenuItems = {"继续本教学", "进入第一关"};
    static final String[] soundMenuItems = {"音乐音效:"};
    static final String[] buyLevelItems = {"购买本关", "返回重选"};
    byte previousState;
    static byte state;
    int frameCounter2;
    ListMenu mainMenu;
    ListMenu helpMenu;
    ListMenu currentMenu;
    ListMenu aboutMenu;
    ListMenu dialogMenu2;
    ListMenu buyMenu2;
    ListMenu dialogMenu;
    static Sprite player;
    static int scrollX;
    static int scrollY;
    boolean aggressive;
    int cursorY;
    boolean battleWon;
    boolean battleLost;
    int escortId;
    boolean holdPosition;
    static Sprite[] sprites2;
    int actorCount;
    int attackRange;
    int mapCols;
    int tileWidth;
    int tileHeight;
    int mapTilesX;
    int mapTilesY;
    int pendingAction;
    static String[] messageLines;
    public static int mode;
    boolean inputActive;
    static PakArchive defaultResources;
    static Image panelImage;
    static Image buttonImage;
    static Image heroImage;
    static SpriteData heroLayout;
    boolean dialogShown;
    Sprite heroAnim;
    public static boolean flagB;
    public static boolean flagC;
    public static boolean flagD;
    public static boolean dialogOpen;
    boolean fireLatched;
    int currentStage;
    int dragY;
    boolean checkFlag;
    boolean bossTauntShown;
    boolean attackDown;
    int bossPhase;

    private void showDialog(String text, Image image, int textColor, boolean centered, boolean scrolling, boolean enabled) {
        this.dialogShown = false;
        // Lines are wrapped to the screen width minus 40. Line height is 1.2 times the font
        // height, for example 15 becomes 18, so a 320 px screen shows (320 - 32) / 18 = 16 rows.
        String[] lines = wrapText(text, this.screenWidth - 40);
        int lineHeight = font.getHeight() * 6 / 5;
        (this.dialogMenu = new ListMenu(lines, image, 0, 0, (this.screenHeight - 32) / lineHeight, this.screenWidth - 35, lineHeight)).textColor = textColor;
        this.dialogMenu.style = 2;
        this.dialogMenu.centerVertically();
        this.dialogMenu.centerHorizontally();
        this.dialogMenu.setTextOffset(2, 5);
        this.dialogMenu.centered = centered;
        this.dialogMenu.scrolling = scrolling;
        this.dialogMenu.enabled = enabled;
        // `advanceState` returns to the saved state. Opening another dialog before that overwrites
        // the saved state.
        this.previousState = state;
        state = 107;
    }

    private void initHeroMenu() {
        (this.dialogMenu2 = new ListMenu(controlHelpTexts, buttonImage, panelImage, 0, 0, 6, this.screenWidth - 35, 32, 32, 16567206)).textColor = 16567206;
        this.dialogMenu2.centerVertically();
        this.dialogMenu2.centerHorizontally();
        this.dialogMenu2.setTextOffset(5, 5);
        this.previousState = state;
        state = 104;
    }

    protected final void keyReleased(int keyCode) {
        Math.abs(keyCode);
        // Releasing any key clears all four direction flags, so movement stops.
        dialogOpen = false;
        flagD = false;
        flagC = false;
        flagB = false;
        switch (state) {
            case 11:
                // In state 11, a release puts the player back to state 1.
                player.trySetState((byte) 1);
                if (this.fireLatched) {
                    this.fireLatched = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void damagePlayer(int damage, Sprite attacker) {
        // Damage is dropped entirely while the current action is not hurtable.
        if (Sprite.hurtableStates[player.currentAction]) {
            player.hp -= damage;
            player.damageTaken += damage;
            if (player.hp <= 0) {
                // With `checkFlag` set, the player is revived at 5 hp instead of ending the game.
                if (this.checkFlag) {
                    player.hp = 5;
                    return;
                }
                gameOver();
                return;
            }
            // An ongoing hit animation is not restarted.
            if (player.currentAction != 8) {
                player.endCurrentAction();
                player.trySetState((byte) 8);
            }
            // 被击倒的概率（百分比）
            int chance = 3;
            if (attacker != null) {
                switch (attacker.type) {
                    case 19:
                        chance = 10;
                        break;
                    default:
                        break;
                }
            }
            // The knock-down chance is 3%, or 10% against type 19.
            if (Math.abs(GameCanvas.random.nextInt()) % 100 < chance) {
                player.endCurrentAction();
                player.trySetState((byte) 9);
            }
        }
    }

    private void damageEscort(int damage, Sprite attacker) {
        // Nothing happens without a live escort, and a dying escort (state 12) is not hit again.
        if (this.escortId == -1) {
            return;
        }
        if (sprites2[this.escortId] == null) {
            return;
        }
        if (sprites2[this.escortId].currentAction == 12) {
            return;
        }
        sprites2[this.escortId].hp -= damage;
        if (sprites2[this.escortId].currentAction != 8) {
            sprites2[this.escortId].trySetState((byte) 8);
        }
        if (sprites2[this.escortId].hp <= 0) {
            if (this.battleWon) {
                System.out.println("Hostage Die");
            } else if (this.battleLost) {
                System.out.println("Soldier Die");
            }
            sprites2[this.escortId].endCurrentAction();
            sprites2[this.escortId].trySetState((byte) 12);
            // `attacker` must be non-null when the hit is lethal.
            sprites2[this.escortId].moveStep = attacker.moveStep + 1;
            sprites2[this.escortId].setDirection(attacker.facing);
        }
    }

    public final void damageActor(Sprite target, int damage, int source) {
        if (target != null) {
            if (target.currentAction == 12) {
                return;
            }
            // An actor already in state 9 that was last hit with weapon 3 ignores further damage.
            if (target.currentAction == 9 && target.lastHitWeapon == 3) {
                return;
            }
            target.hp -= damage;
            target.damageTaken += damage;
            // Source 0 is a hit from the player. Only unranked, moving actors remember which stage
            // weapon hit them.
            if (source == 0) {
                if (target.moveSpeed < 100 && target.rank < 10) {
                    target.lastHitWeapon = this.currentStage;
                }
                target.lastHitDirection = player.facing;
            }
            if (target.hp <= 0) {
                target.hp = 0;
                target.endCurrentAction();
                target.trySetState((byte) 12);
                // Source 1 takes the death direction from the escort, so `escortId` must be a
                // valid slot here. Any other source follows the player.
                if (source == 1) {
                    target.setDirection(sprites2[this.escortId].facing);
                    target.moveStep = sprites2[this.escortId].moveStep + 1;
                } else {
                    target.setDirection(player.facing);
                    // A kill during player action 13 throws the body a fixed 16 steps and marks a
                    // special death effect.
                    if (player.currentAction == 13) {
                        target.moveStep = 16;
                        target.deathEffect = 1;
                    } else {
                        target.moveStep = player.moveStep + 1;
                    }
                    target.killerAction = player.currentAction;
                }
            } else {
                if (target.currentAction != 8) {
                    target.trySetState((byte) 8);
                }
                if (source == 0) {
                    int threshold = Sprite.knockbackThreshold;
                    if (target.moveSpeed < 100 && target.rank >= 10) {
                        threshold = 90;
                    }
                    // A knockdown into state 10 needs four things: damage stacked to the
                    // threshold, `attackMode` 1, a roll above `resistance`, and a last weapon
                    // other than 1 or 3.
                    if (target.damageTaken >= threshold && player.attackMode == 1 && Math.abs(GameCanvas.random.nextInt()) % 100 > target.resistance && target.lastHitWeapon != 1 && target.lastHitWeapon != 3) {
                        target.endCurrentAction();
                        target.setDirection(player.facing);
                        target.trySetState((byte) 10);
                    } else if (target.currentAction == 9 && target.actionFrame > 5 && target.lastHitWeapon != 1 && target.lastHitWeapon != 3) {
                        target.endCurrentAction();
                        target.setDirection(player.facing);
                        target.trySetState((byte) 10);
                    } else {
                        // The base stagger chance is 5%. It is 20% on stage 1 and 25% on stage 3,
                        // and ranked actors (rank >= 10) use 2% whatever the stage.
                        int chance = 5;
                        if (this.currentStage == 1) {
                            chance = 20;
                        } else if (this.currentStage == 3) {
                            chance = 25;
                        }
                        if (target.moveSpeed < 100 && target.rank >= 10) {
                            chance = 2;
                        }
                        if (Math.abs(GameCanvas.random.nextInt()) % 100 < chance) {
                            target.endCurrentAction();
                            target.trySetState((byte) 9);
                        }
                    }
                }
            }
            // This runs after the state change above, so it only marks hits with weapon 2 that
            // knocked the target down or killed it.
            if (source == 0 && target.lastHitWeapon == 2 && (target.currentAction == 10 || target.currentAction == 12)) {
                target.knockedByWeapon = true;
            }
            // 首领受伤过重时喊话并召唤两名援兵
            if (target.type == 23 && !this.bossTauntShown && target.hp < target.maxHp * 2 / 3) {
                this.bossTauntShown = true;
                showMessage(6, "\u53ef\u6076\uff01\u8fd9\u7b49\u65e0\u540d\u5c0f\u5352\u4e5f\u8981\u903c\u6211\u4f7f\u51fa\u771f\u529f\u592b\u3002\u53d7\u6b7b\u5427\uff01");
                int placed = 0;
                // `mode` stays 4 while soldiers are added and is put back to 3 on both exits. The
                // spawn stops early once 119 actors exist.
                mode = 4;
                for (int n = 0; n < 2; n++) {
                    if (this.actorCount >= 119) {
                        mode = 3;
                        return;
                    }
                    int slot = freeActorSlot();
                    Sprite soldier;
                    (soldier = new Sprite(41, slot, false, 0)).setDirection(Math.abs(GameCanvas.random.nextInt() % 4) + 1);
                    // The loop keeps drawing random tiles until `canPlace` accepts one. `placed`
                    // is reset after each soldier so the second soldier also searches.
                    while (placed == 0) {
                        // The tile is drawn inside the visible window, keeping one tile clear of
                        // each edge. `-scrollX >> 4` turns the scroll offset into a tile column.
                        // `mapTilesX` must be above 2, or the modulo divides by zero.
                        int tileX = Math.abs(GameCanvas.random.nextInt()) % (this.mapTilesX - 2) + (-scrollX >> 4) + 1;
                        int tileY = Math.abs(GameCanvas.random.nextInt()) % (this.mapTilesY - 2) + (-scrollY >> 4) + 1;
                        soldier.posX = tileX * this.tileWidth - soldier.drawOffsetX;
                        soldier.posY = tileY * this.tileHeight - soldier.drawOffsetY;
                        if (canPlace(soldier)) {
                            placed = 1;
                        }
                    }
                    sprites2[slot] = soldier;
                    placed = 0;
                }
                mode = 3;
            }
        }
    }

    public static void healPlayer(int amount) {
        player.hp += amount;
        // HP is capped at `maxHp`. `healTimer` 0 restarts the heal display.
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
        player.healShown = true;
        player.healAmount = amount;
        player.healTimer = 0;
    }

    private static void addHitCount(int amount) {
        player.hitCount += amount;
        // `hitCount` never exceeds `attackPower`.
        if (player.hitCount >= player.attackPower) {
            player.hitCount = player.attackPower;
        }
    }

    private static void addAttackCooldown(int amount) {
        player.attackCooldown += amount;
    }

    private static void addPoints(int amount) {
        player.points += amount;
    }

    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    private void handleMovement() {
        // Only one key direction applies per frame, in the order down, up, right, left. Automatic
        // movement below is applied even in non-movable states.
        if (Sprite.movableStates[player.currentAction]) {
            if (flagC) {
                movePlayer(1);
            } else if (flagB) {
                movePlayer(3);
            } else if (dialogOpen) {
                movePlayer(4);
            } else if (flagD) {
                movePlayer(2);
            }
        }
        player.updateAutoMove();
        if (player.autoMoveDown) {
            movePlayer(1);
        } else if (player.autoMoveUp) {
            movePlayer(3);
        } else if (player.autoMoveRight) {
            movePlayer(4);
        } else if (player.autoMoveLeft) {
            movePlayer(2);
        }
        updateCamera();
    }

    private void initPlayer() {
        player = new Sprite(0, 0, false, 1);
        this.currentStage = 0;
        this.dragY = player.attackCooldown;
        player.hitCount = player.attackPower;
    }

    private void loadStage(int stage) {
        // Weapon art is reloaded only on a stage change, and stage 3 reuses the stage 1 files. The
        // body art below is reloaded on every call.
        if (this.currentStage != stage) {
            switch (stage) {
                case 3:
                    heroImage = null;
                    heroImage = defaultResources.getImage("/plw1.png");
                    heroLayout = null;
                    heroLayout = loadCard(defaultResources, "/plw1.crd");
                    break;
                default:
                    heroImage = null;
                    heroImage = defaultResources.getImage(new StringBuffer().append("/plw").append(stage).append(".png").toString());
                    heroLayout = null;
                    heroLayout = loadCard(defaultResources, new StringBuffer().append("/plw").append(stage).append(".crd").toString());
            }
        }

        this.currentStage = stage;
        // References are dropped before loading so the old images are not still held while the new
        // ones are read.
        player.headImage = null;
        player.frameSet = null;
        this.heroAnim.headImage = null;
        this.heroAnim.frameSet = null;
        player.headImage = defaultResources.getImage(new StringBuffer().append("/rllt").append(stage).append(".png").toString());
        player.frameSet = new SpriteData(defaultResources.loadBytes(new StringBuffer().append("/rl").append(stage).append(".crd").toString()));
        player.applyFrameData(player.frameSet);
        // `heroAnim` shares the player's head image and frame set instead of loading its own.
        this.heroAnim.headImage = player.headImage;
        this.heroAnim.frameSet = player.frameSet;
        this.heroAnim.applyFrameData(this.heroAnim.frameSet);
        // `currentStage` is already the new stage here. The offset over `attackCooldown` is 0, 4,
        // 12 and 22 for stages 0 to 3.
        switch (this.currentStage) {
            case 0:
                this.dragY = player.attackCooldown;
                break;
            case 1:
                this.dragY = player.attackCooldown + 4;
                break;
            case 2:
                this.dragY = player.attackCooldown + 12;
                break;
            case 3:
                this.dragY = player.attackCooldown + 22;
                break;
            default:
                this.dragY = player.attackCooldown;
        }

    }

    private static int directionBetween(Sprite a, Sprite b) {
        if (a == null || b == null) {
            return 1;
        }
        int ax = a.posX + a.drawOffsetX;
        int ay = a.posY + a.drawOffsetY;
        int aw = a.boxWidth >> 1;
        int ah = a.boxHeight >> 1;
        ax += aw;
        ay += ah;
        int bx = b.posX + b.drawOffsetX;
        int by = b.posY + b.drawOffsetY;
        int bw = b.boxWidth >> 1;
        int bh = b.boxHeight >> 1;
        bx += bw;
        by += bh;
        int dx = ax - bx;
        int dy = ay - by;
        // Ties go horizontal. The result is 4 when `a`'s centre is at or right of `b`'s, else 2.
        // Vertically it is 1 when `a` is at or below `b`, else 3. A null sprite gives 1.
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (ax >= bx) {
                return 4;
            } else {
                return 2;
            }
        } else if (ay >= by) {
            return 1;
        } else {
            return 3;
        }
    }

    private static boolean collides(Sprite a, Sprite b) {
        if (a == null || b == null) {
            return false;
        }
        int ax = a.posX + a.drawOffsetX;
        int ay = a.posY + a.drawOffsetY;
        int aw = a.boxWidth >> 1;
        int ah = a.boxHeight >> 1;
        ax += aw;
        ay += ah;
        int bx = b.posX + b.drawOffsetX;
        int by = b.posY + b.drawOffsetY;
        int bw = b.boxWidth >> 1;
        int bh = b.boxHeight >> 1;
        bx += bw;
        by += bh;
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        // `+` binds tighter than `>>`, so this is the half-sum of the two widths. For example,
        // widths 16 and 24 give 20, and with `alertRange` 4 the centres must be under 24 px apart.
        int wSum = a.boxWidth + b.boxWidth >> 1;
        int hSum = a.boxHeight + b.boxHeight >> 1;
        // Only `a`'s `alertRange` widens the test, so `collides(a, b)` and `collides(b, a)` can
        // differ.
        return dx < wSum + a.alertRange && dy < hSum + a.alertRange;
    }

    private boolean updateEnemy(Sprite actor) {
        // Returns true when the actor is skipped (`moveSpeed` >= 100) or has just started an
        // attack, and false otherwise.
        if (actor.moveSpeed >= 100) {
            return true;
        }
        // A non-zero phase only walks forward in the current facing, with no targeting.
        if (actor.phase != 0) {
            if (tryMove(actor)) {
                stepForward(actor);
            }

            return false;
        }
        int ax = actor.posX + actor.drawOffsetX;
        int ay = actor.posY + actor.drawOffsetY;
        int aw = actor.boxWidth >> 1;
        int ah = actor.boxHeight >> 1;
        ax += aw;
        ay += ah;
        int bx = player.posX + player.drawOffsetX;
        int by = player.posY + player.drawOffsetY;
        int bw = player.boxWidth >> 1;
        int bh = player.boxHeight >> 1;
        bx += bw;
        by += bh;
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        int tileDx = dx >> 4;
        int tileDy = dy >> 4;
        int wSum = actor.boxWidth + player.boxWidth >> 1;
        int hSum = actor.boxHeight + player.boxHeight >> 1;

        // `dropChance` selects the behaviour: 0 chases, 2 keeps a set distance, 33 follows a fixed
        // route.
        switch (actor.dropChance) {
            case 0:
                // When `battleWon` is set, the escort is a target these enemies attack on contact.
                if (this.escortId != -1 && this.battleWon && sprites2[this.escortId] != null && collides(actor, sprites2[this.escortId])) {
                    this.cursorY = actor.slot;
                    if (actor.spawnDelay == 1 && actor.cooldown > actor.wanderRange) {
                        actor.cooldown = 0;
                        if (Math.abs(GameCanvas.random.nextInt() % 100) < actor.hurtBoxWidth) {
                            actor.endCurrentAction();
                            actor.setDirectionFromCode(directionBetween(actor, sprites2[this.escortId]));
                            actor.trySetState((byte) 3);
                            return true;
                        }
                    }
                }

                // 人质在追击范围内时以人质为目标，否则改回主角
                if (this.escortId != -1 && this.battleWon && sprites2[this.escortId] != null) {
                    // The chase target switches to the escort only while it is within `fleeRange`
                    // tiles. Otherwise the distances are recomputed against the player.
                    bx = sprites2[this.escortId].posX + sprites2[this.escortId].drawOffsetX;
                    by = sprites2[this.escortId].posY + sprites2[this.escortId].drawOffsetY;
                    bw = sprites2[this.escortId].boxWidth >> 1;
                    bh = sprites2[this.escortId].boxHeight >> 1;
                    bx += bw;
                    by += bh;
                    dx = Math.abs(ax - bx);
                    dy = Math.abs(ay - by);
                    tileDx = dx >> 4;
                    tileDy = dy >> 4;
                    wSum = actor.boxWidth + sprites2[this.escortId].boxWidth >> 1;
                    hSum = actor.boxHeight + sprites2[this.escortId].boxHeight >> 1;
                    if (tileDx > actor.fleeRange || tileDy > actor.fleeRange) {
                        bx = player.posX + player.drawOffsetX;
                        by = player.posY + player.drawOffsetY;
                        bw = player.boxWidth >> 1;
                        bh = player.boxHeight >> 1;
                        bx += bw;
                        by += bh;
                        dx = Math.abs(ax - bx);
                        dy = Math.abs(ay - by);
                        tileDx = dx >> 4;
                        tileDy = dy >> 4;
                        wSum = actor.boxWidth + player.boxWidth >> 1;
                        hSum = actor.boxHeight + player.boxHeight >> 1;
                    }
                }

                if (tileDx <= actor.fleeRange && tileDy <= actor.fleeRange) {
                    if (actor.tailCounter <= 0) {
                        // Horizontal wins when dx >= 1.5 * dy, and vertical wins when dy > 1.5 *
                        // dx. In between the current facing is kept. For example, dx 20 and dy 30
                        // fails both tests (40 < 90 and 60 is not < 60), so the actor does not
                        // turn.
                        if (2 * dx >= 3 * dy) {//横坐标距离大
                            if (tileDy == 0) {
                                if (ax > bx) {
                                    actor.setDirection(2);
                                } else if (ax < bx) {
                                    actor.setDirection(4);
                                }
                            } else if (ay > by) {//纵坐标
                                actor.setDirection(3);
                            } else if (ay < by) {
                                actor.setDirection(1);
                            }
                        } else if (3 * dx < 2 * dy) {//纵坐标距离大
                            if (tileDx == 0) {
                                if (ay > by) {//继续向上移动
                                    actor.setDirection(3);
                                } else if (ay < by) {
                                    actor.setDirection(1);
                                }
                            } else if (ax > bx) {//横坐标
                                actor.setDirection(2);
                            } else if (ax < bx) {
                                actor.setDirection(4);
                            }
                        }

                        if (!tryMove(actor)) {//不能行动
                            if (this.aggressive) {
                                // A blocked aggressive actor sidesteps for about two tiles' worth
                                // of steps. With `tileWidth` 16 and `moveStep` 4 that is 8 frames.
                                // `moveStep` must not be 0.
                                actor.tailCounter = 2 * this.tileWidth / actor.moveStep;
                                if (actor.facing != 2 && actor.facing != 4) {//竖直方向受阻时改为横向
                                    if (ax > bx) {
                                        actor.setDirection(2);
                                    } else if (ax < bx) {
                                        actor.setDirection(4);
                                    }
                                } else if (ay > by) {
                                    actor.setDirection(3);
                                } else if (ay < by) {
                                    actor.setDirection(1);
                                }
                            }
                        } else {
                            stepForward(actor);
                        }
                    } else {
                        // While sidestepping, the chase direction is not recomputed. Hitting
                        // another wall stops the actor and may turn it.
                        --actor.tailCounter;
                        if (!tryMove(actor)) {
                            actor.trySetState((byte) 1);
                            maybeTurn(actor, 3);
                        } else {
                            stepForward(actor);
                        }
                    }

                    //靠近时攻击
                    if (dx < wSum + actor.alertRange && dy < hSum + actor.alertRange) {
                        this.cursorY = actor.slot;
                        // `cooldown` is cleared whenever the gate opens, even if the attack roll
                        // fails. `hurtBoxWidth` is used as the attack percentage, and the
                        // remainder-then-abs form always gives 0..99.
                        if (actor.spawnDelay == 1 && actor.cooldown > actor.wanderRange) {
                            actor.cooldown = 0;
                            if (Math.abs(GameCanvas.random.nextInt() % 100) < actor.hurtBoxWidth) {
                                actor.endCurrentAction();
                                actor.setDirectionFromCode(directionBetween(actor, player));
                                // The attack mix depends on type. Type 3 splits 40/30/30, with
                                // state 5 forced to face direction 1. Types 13 and 16 split
                                // 40/40/20. Types 23 and 41 split 60/40.
                                int roll = Math.abs(GameCanvas.random.nextInt()) % 100;
                                switch (actor.type) {
                                    case 3:
                                        if (roll < 40) {
                                            actor.trySetState((byte) 3);
                                        } else if (roll < 70) {
                                            actor.trySetState((byte) 4);
                                        } else {
                                            actor.setDirection(1);
                                            actor.trySetState((byte) 5);
                                        }
                                        break;
                                    case 13:
                                    case 16:
                                        if (roll < 40) {
                                            actor.trySetState((byte) 3);
                                        } else if (roll < 80) {
                                            actor.trySetState((byte) 4);
                                        } else {
                                            actor.trySetState((byte) 5);
                                        }
                                        break;
                                    case 23:
                                    case 41:
                                        if (roll < 60) {
                                            actor.trySetState((byte) 3);
                                        } else {
                                            actor.trySetState((byte) 4);
                                        }
                                        break;
                                    default:
                                        actor.trySetState((byte) 3);
                                }

                                return true;
                            }
                        }
                    }
                } else {
                    actor.trySetState((byte) 1);
                    maybeTurn(actor, 5);
                }

                // When `battleLost` is set, an enemy touching the escort may strike it as well.
                if (this.escortId != -1 && this.battleLost && sprites2[this.escortId] != null && collides(actor, sprites2[this.escortId])) {
                    this.cursorY = actor.slot;
                    if (actor.spawnDelay == 1 && actor.cooldown > actor.wanderRange) {
                        actor.cooldown = 0;
                        if (Math.abs(GameCanvas.random.nextInt() % 100) < actor.hurtBoxWidth) {
                            actor.endCurrentAction();
                            actor.setDirectionFromCode(directionBetween(actor, sprites2[this.escortId]));
                            actor.trySetState((byte) 3);
                            return true;
                        }
                    }
                }
                break;
            case 2:
                if (tileDx <= actor.fleeRange && tileDy <= actor.fleeRange) {
                    // Within 3 px of touching, the directions are reversed so the actor backs
                    // away. Beyond 20 px it approaches. In between it keeps its facing.
                    if (dx <= wSum + 3 && dy <= hSum + 3) {//足够近
                        if (dx >= dy) {
                            if (tileDy == 0) {//已经同排
                                if (ax > bx) {
                                    actor.setDirection(4);
                                } else if (ax < bx) {
                                    actor.setDirection(2);
                                }
                            } else if (ay > by) {
                                actor.setDirection(1);
                            } else if (ay < by) {
                                actor.setDirection(3);
                            }
                        } else if (tileDx == 0) {
                            if (ay > by) {
                                actor.setDirection(1);
                            } else if (ay < by) {
                                actor.setDirection(3);
                            }
                        } else if (ax > bx) {
                            actor.setDirection(4);
                        } else if (ax < bx) {
                            actor.setDirection(2);
                        }
                    } else if (dx > wSum + 20 || dy > hSum + 20) {
                        if (dx >= dy) {
                            if (tileDy == 0) {
                                if (ax > bx) {
                                    actor.setDirection(2);
                                } else if (ax < bx) {
                                    actor.setDirection(4);
                                }
                            } else if (ay > by) {
                                actor.setDirection(3);
                            } else if (ay < by) {
                                actor.setDirection(1);
                            }
                        } else if (tileDx == 0) {
                            if (ay > by) {
                                actor.setDirection(3);
                            } else if (ay < by) {
                                actor.setDirection(1);
                            }
                        } else if (ax > bx) {
                            actor.setDirection(2);
                        } else if (ax < bx) {
                            actor.setDirection(4);
                        }
                    }

                    if (!tryMove(actor)) {
                        if (this.aggressive) {
                            actor.trySetState((byte) 1);
                            maybeTurn(actor, 3);
                        } else if (this.holdPosition) {
                        }
                    } else {
                        stepForward(actor);
                    }
                } else {
                    actor.trySetState((byte) 1);
                    maybeTurn(actor, 5);
                }

                // Slot 0 is excluded by `cursorY > 0`. `cursorY` holds the last slot set by a
                // chasing actor.
                if (actor.showAlert == 1 && this.cursorY > 0 && sprites2[this.cursorY] != null && collides(actor, sprites2[this.cursorY]) && actor.spawnDelay == 1 && actor.cooldown > actor.wanderRange) {
                    actor.cooldown = 0;
                    if (Math.abs(GameCanvas.random.nextInt() % 100) < actor.hurtBoxWidth) {
                        actor.endCurrentAction();
                        actor.setDirectionFromCode(directionBetween(actor, sprites2[this.cursorY]));
                        actor.trySetState((byte) 3);
                    }
                }
                break;
            case 33:
                // 沿固定路线（图块坐标）移动
                int[] xx = {26, 40, 40, 48};
                int[] yy = {33, 33, 26, 26};
                // The route is a list of tile waypoints, and `bossPhase + 1` is the next one to
                // reach. The arrays have four entries, so `bossPhase` must be 0, 1 or 2 here. The
                // actor closes the column gap first, then the row gap. The check uses `posX` and
                // `posY` shifted by 4, not the box centre.
                int id = this.bossPhase + 1;
                if (actor.posX >> 4 < xx[id]) {
                    actor.setDirection(4);
                } else if (actor.posX >> 4 > xx[id]) {
                    actor.setDirection(2);
                } else if (actor.posY >> 4 < yy[id]) {
                    actor.setDirection(1);
                } else if (actor.posY >> 4 > yy[id]) {
                    actor.setDirection(3);
                }

                if (tryMove(actor)) {
                    stepForward(actor);
                }

                if (actor.posX >> 4 == xx[id] && actor.posY >> 4 == yy[id]) {
                    this.bossPhase = id;
                }

                if (this.bossPhase == 3) {
                    // After the last waypoint the actor is moved to column `mapCols + 2`, which is
                    // past the last map column. Shift binds looser than addition, so with
                    // `mapCols` 50 this is 52 * 16 = 832.
                    actor.posX = this.mapCols + 2 << 4;
                    this.attackDown = false;
                }
                break;
            default:
                break;
        }

        return false;
    }

    private void advanceState() {
        this.pendingAction = 0;
        this.currentMenu = null;
        messageLines = null;
        if (this.inputActive) {
            mode = 3;
        }

        // If the saved state equals the current one, it falls back to state 11 so the game does
        // not stay in the same state.
        if (state == this.previousState) {
            state = 11;
        } else {
            state = this.previousState;
        }

    }

}
