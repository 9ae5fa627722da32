/*
 * Models one on-screen unit. The constructor copies per-type stats and resources from GameScreen
 * tables. A state machine then picks an animation sequence, times each action and animates
 * position, and draw renders the current frame with its overlays. tick advances one game step by
 * re-running selectFrameSequence, which moves seqPos and sets curFrame, flipMode and the offset
 * tables that draw reads afterwards. State changes go through trySetState, which refuses while a
 * timed action still runs, and endCurrentAction forces a return to state 1. Static arrays shared
 * by all instances hold the last two poses written by type 0, which draw uses as afterimages in
 * state 13.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	int slot;
	String bodyImagePath;
	String headImagePath;
	String shadowImagePath;
	String effectImagePath;
	String weaponImagePath;
	byte type;
	/**
	 * A category of 100 or more selects the one-or-two-sequence branch in selectFrameSequence, and
	 * exactly 100 changes how tick ends a timed state.
	 */
	byte category;
	byte rank;
	int health;
	int maxHealth;
	int hitCount;
	int maxRage;
	int defense;
	int attackDamage;
	int knockdownResistance;
	byte attackChance;
	byte attackInterval;
	int moveStep;
	int baseMoveStep;
	byte chaseRange;
	byte attackReach;
	byte aiMode;
	byte canAttack;
	byte movable;
	byte drawLayer;
	byte damageable;
	byte touchTrigger;
	Image bodyImage;
	Image headImage;
	SpriteData frameSet;
	int drawOffsetX;
	int drawOffsetY;
	int boxWidth;
	int boxHeight;
	int[] frameImageX;
	int[] frameImageY;
	byte[] frameImageW;
	byte[] frameImageH;
	/**
	 * Per-frame offsets indexed by curFrame. Facing 2 reads crouchDx, crouchShiftX, hitShiftY and
	 * crouchPartShiftX, and every other facing reads baseDx, baseShiftX, altShiftY and partShiftX.
	 */
	byte[] baseDx;
	byte[] baseDy;
	byte[] crouchDx;
	byte[] cellWidth;
	byte[] cellHeight;
	byte[] baseShiftX;
	byte[] baseShiftY;
	byte[] crouchShiftX;
	byte[] crouchShiftY;
	byte[] altShiftX;
	byte[] altShiftY;
	byte[] hitShiftX;
	byte[] hitShiftY;
	boolean[] flipped;
	byte[] partCount;
	/**
	 * partIndex[frame][i] is a 1-based index into partImageX, partImageY, partWidth and partHeight
	 * for the i-th overlay part of a frame, and partCount[frame] says how many parts that frame
	 * uses.
	 */
	byte[][] partIndex;
	byte[][] partShiftX;
	byte[][] partShiftY;
	byte[][] crouchPartShiftX;
	/**
	 * frameSequence[n] lists the 1-based frame numbers of animation n and frameCount[n] gives its
	 * length; selectFrameSequence picks n from state, facing and type.
	 */
	byte[][] frameSequence;
	byte[] frameCount;
	int[] partImageX;
	int[] partImageY;
	byte[] partWidth;
	byte[] partHeight;
	/**
	 * seq is the chosen animation, seqPos the position in it, and curFrame the 0-based frame it
	 * yields, seq[seqPos] minus 1.
	 */
	byte[] seq;
	int seqLength;
	int seqPos;
	int curFrame;
	/**
	 * Transform passed to drawRegion: 2 while facing is 2, otherwise 0.
	 */
	int flipMode;
	/**
	 * Offset tables chosen by selectFrameSequence for the current facing, so draw does not test
	 * facing again.
	 */
	byte[] frameDxA;
	byte[] frameDxB;
	byte[] frameDxC;
	byte[][] partDxTable;
	/**
	 * Values 1 to 4 select the cardinal animation groups; setDirection also accepts 5 to 8.
	 */
	byte facing;
	int slowTimer;
	/**
	 * Pair of cardinal codes written by setDirectionFromCode for the diagonal codes 5 to 8.
	 */
	byte[] lastMoveDirs;
	/**
	 * Counts draw calls, not ticks; the blink and flicker effects in draw test its low bits.
	 */
	long animTick;
	/**
	 * accumX and accumY are the values moveWithLimits checks against its bounds. They change
	 * together with posX and posY there, while moveInDirection alone changes only the position.
	 */
	int accumX;
	int accumY;
	int posX;
	int posY;
	boolean controlled;
	int kind;
	int showAlert;
	/**
	 * 0 for the untimed states 0 to 2, 2 for state 13 and 1 for every other state;
	 * selectFrameSequence derives stateDuration from it.
	 */
	public byte phase;
	public byte state;
	/**
	 * nextState chooses the animation. It equals state except during state 13, where tick walks it
	 * through a list of sub-states.
	 */
	public byte nextState;
	public static boolean[] idleStates = {true, true, true, false, false, false, false, false, false, false, false, false, false, true};
	/**
	 * Indexed by the new state in trySetState, which clears cooldown when the entry is true
	 * (states 3 to 6 and 13). A timed state above 13 would overrun these 14-entry arrays.
	 */
	public static boolean[] resetStates = {false, false, false, true, true, true, true, false, false, false, false, false, false, true};
	public static boolean[] loopStates = {true, true, true, true, true, true, true, true, true, true, false, false, false, false};
	/**
	 * stateTick counts ticks since the last timed state began; while it is below stateDuration,
	 * trySetState refuses any change.
	 */
	int stateTick;
	int stateDuration;
	int cooldown;
	/**
	 * Within this class canMove only affects layering in draw: when false, the body is drawn again
	 * over the first frameStep parts.
	 */
	boolean canMove;
	boolean isLooping;
	/**
	 * When true, draw shows the parts from index frameStep onward only on even animTick, so they
	 * blink.
	 */
	boolean flicker;
	/**
	 * Number of leading parts drawn beneath any body redraw. Types 21, 22, 23, 31 and 41 set it to
	 * 2, and nothing here sets it back.
	 */
	int frameStep;
	int lastValue;
	int phaseVariant;
	/**
	 * Index into the sub-state list that tick plays during state 13; endCurrentAction resets it to
	 * 0.
	 */
	int subStep;
	int itemRoll;
	int attackType;
	int pendingHit;
	boolean swinging;
	boolean dirDown;
	boolean dirUp;
	boolean dirLeft;
	boolean dirRight;
	/**
	 * Vertical draw shift used for hops. Negative values lift the sprite, while the shadow in draw
	 * subtracts the offset again and so stays at ground level.
	 */
	int verticalOffset;
	int lastStateCode;
	/**
	 * Static, so it is shared by every sprite. It is set to 120 when a sprite enters state 13 and
	 * to 60 when one leaves it.
	 */
	public static int roundTimer;
	int stepCount;
	int stepDelay;
	int tailCounter;
	/**
	 * Two-slot history written only by type 0 in tick: slot 1 holds the latest pose and slot 0 the
	 * one before. draw uses both as afterimages in state 13.
	 */
	static int[] prevDrawX;
	static int[] prevDrawY;
	static int[] prevFrame;
	static int[] prevFlip;
	/**
	 * Set on the landing ticks of states 10 and 12; draw then plays two dust frames and clears it.
	 */
	boolean flashing;
	int flashFrame;
	boolean unusedFlag;
	/**
	 * draw shows damageValue for six draws, rising two pixels on each.
	 */
	boolean showDamage;
	int damageValue;
	int damageAnim;

	/**
	 * Copies the stats for spriteType from GameScreen tables and builds five resource paths by
	 * prefixing "/" to per-type names. It loads the body image, the head image and the frame data,
	 * trying the archive first and falling back to defaultResources when the archive is absent or
	 * returns null. Any exception is logged and construction continues. resetAnimation and one
	 * tick then compute the first curFrame.
	 */
	public Sprite(int spriteType, int slot, boolean controlled, int kind) {
		this.lastMoveDirs = new byte[2];
		this.canMove = true;
		this.flicker = true;
		this.frameStep = 1;
		this.phaseVariant = 1;
		this.attackType = -1;
		this.type = (byte)spriteType;
		this.slot = slot;
		this.controlled = controlled;
		this.kind = kind;
		// Only the body, head and shadow paths are loaded in this class; the effect and weapon
		// paths are only stored.
		this.bodyImagePath = "/" + GameScreen.loadedNames[this.type];
		this.headImagePath = "/" + GameScreen.strTypes[this.type];
		this.shadowImagePath = "/" + GameScreen.hintTexts[this.type];
		this.effectImagePath = "/" + GameScreen.strExtra[this.type];
		this.weaponImagePath = "/" + GameScreen.strTail[this.type];
		this.category = GameScreen.unitCategory[this.type];
		this.rank = GameScreen.unitRank[this.type];
		this.maxHealth = GameScreen.unitMaxHealth[this.type];
		this.health = this.maxHealth;
		this.hitCount = 0;
		this.maxRage = GameScreen.unitMaxRage[this.type];
		this.defense = GameScreen.unitDefense[this.type];
		this.attackDamage = GameScreen.unitAttackDamage[this.type];
		this.knockdownResistance = GameScreen.unitKnockdownResistance[this.type];
		this.attackChance = GameScreen.unitAttackChance[this.type];
		this.attackInterval = GameScreen.unitAttackInterval[this.type];
		this.baseMoveStep = GameScreen.unitMoveStep[this.type];
		this.moveStep = this.baseMoveStep;
		this.chaseRange = GameScreen.unitChaseRange[this.type];
		this.attackReach = GameScreen.unitAttackReach[this.type];
		this.aiMode = GameScreen.unitAiMode[this.type];
		this.canAttack = GameScreen.unitCanAttack[this.type];
		this.movable = GameScreen.unitMovable[this.type];
		this.drawLayer = GameScreen.unitDrawLayer[this.type];
		this.damageable = GameScreen.unitDamageable[this.type];
		this.touchTrigger = GameScreen.unitTouchTrigger[this.type];

		try {
			// Paths no longer than one character after trimming are skipped, and the field stays
			// null.
			if(this.bodyImagePath.trim().length() > 1) {
				if(GameScreen.archive != null) {
					this.bodyImage = GameScreen.loadImage(GameScreen.archive, this.bodyImagePath);
				}

				if(this.bodyImage == null) {
					this.bodyImage = GameScreen.loadImage(GameScreen.defaultResources, this.bodyImagePath);
				}
			}

			if(this.headImagePath.trim().length() > 1) {
				if(GameScreen.archive != null) {
					this.headImage = GameScreen.loadImage(GameScreen.archive, this.headImagePath);
				}

				if(this.headImage == null) {
					this.headImage = GameScreen.loadImage(GameScreen.defaultResources, this.headImagePath);
				}
			}

			if(this.shadowImagePath.trim().length() > 1) {
				if(GameScreen.archive != null) {
					// This path is loaded as the frame data set through loadCard, not as an image.
					this.frameSet = GameScreen.loadCard(GameScreen.archive, this.shadowImagePath);
				}

				if(this.frameSet == null) {
					this.frameSet = GameScreen.loadCard(GameScreen.defaultResources, this.shadowImagePath);
				}
			}

			// Also runs when frameSet is null, in which case the offset and sequence arrays stay
			// unset.
			this.applyFrameData(this.frameSet);
		} catch (Exception e) {
			GameScreen.logException(e);
		}

		this.resetAnimation();
		this.tick();
	}

	/**
	 * Unpacks a loaded frame data set into this sprite's fields. The arrays are assigned by
	 * reference, so the sprite shares them with data. The mapping goes by position, not by
	 * matching names: drawOffsetX takes baseY and drawOffsetY takes baseX, for example. Null data
	 * leaves every field as it was.
	 */
	public final void applyFrameData(SpriteData data) {
		if(data != null) {
			this.drawOffsetX = data.baseY;
			this.drawOffsetY = data.baseX;
			this.boxWidth = data.offsetX;
			this.boxHeight = data.flags;
			this.frameImageX = data.srcX;
			this.frameImageY = data.srcY;
			this.frameImageW = data.spanX;
			this.frameImageH = data.spanY;
			this.baseDx = data.startX;
			this.baseDy = data.startY;
			this.crouchDx = data.endX;
			this.cellWidth = data.advanceX;
			this.cellHeight = data.advanceY;
			this.baseShiftX = data.clipX;
			this.baseShiftY = data.clipY;
			this.crouchShiftX = data.clipEndX;
			this.crouchShiftY = data.stepX;
			this.altShiftX = data.stepY;
			this.altShiftY = data.boxX;
			this.hitShiftX = data.boxY;
			this.hitShiftY = data.boxEndX;
			this.flipped = data.flipped;
			this.partCount = data.partCount;
			this.partIndex = data.partSrcX;
			this.partShiftX = data.partDstX;
			this.partShiftY = data.partDstY;
			this.crouchPartShiftX = data.partOffset;
			this.frameSequence = data.frameParts;
			this.frameCount = data.frameLengths;
			this.partImageX = data.groupX;
			this.partImageY = data.groupY;
			this.partWidth = data.groupW;
			this.partHeight = data.groupH;
		}
	}

	/**
	 * Puts the sprite at its origin facing 1 and randomises the first cooldown. It halves the
	 * stats when bestRecords[1] is 0 for kind 0, then enters state 1.
	 */
	public final void resetAnimation() {
		this.accumY = 0;
		this.accumX = 0;
		this.posY = 0;
		this.posX = 0;
		this.facing = 1;
		// A zero attackInterval is guarded because the modulo would throw. Otherwise cooldown starts
		// in 0..attackInterval-1.
		if(this.attackInterval != 0) {
			this.cooldown = Math.abs(GameCanvas.random.nextInt()) % this.attackInterval;
		} else {
			this.cooldown = 0;
		}

		// Integer halving: a maxHealth of 45 becomes 22.
		if(GameScreen.bestRecords[1] == 0 && this.kind == 0) {
			this.health /= 2;
			this.maxHealth /= 2;
			this.attackDamage /= 2;
			this.knockdownResistance /= 2;
			this.attackChance /= 2;
		}

		// At construction stateTick and stateDuration are both 0, so this request is accepted.
		this.trySetState((byte)1);
	}

	/**
	 * Returns false and changes nothing while the current timed action is still running. States 0,
	 * 1 and 2 only set state, nextState and phase 0, and keep stateTick and seqPos so the idle
	 * cycle carries on. Every other state restarts stateTick and seqPos and picks its sequence at
	 * once; such a state must be at most 13 for the resetStates lookup.
	 */
	public final boolean trySetState(byte newState) {
		if(this.stateTick < this.stateDuration) {
			return false;
		} else {
			if(newState != 0 && newState != 1 && newState != 2) {
				if(newState == 13) {
					this.phase = 2;
					roundTimer = 120;
				} else {
					this.phase = 1;
					if(newState == 5) {
						this.itemRoll = 0;
						if(this.type == 0) {
							int roll;
							// The roll is 0 to 99. Below 30 gives item 1 (30 percent), 30 to 44
							// gives item 2 (15 percent), and the rest give none.
							if((roll = Math.abs(GameCanvas.random.nextInt()) % 100) < 30) {
								this.itemRoll = 1;
							} else if(roll < 45) {
								this.itemRoll = 2;
							}
						}
					}
				}

				this.state = newState;
				this.nextState = newState;
				this.stateTick = 0;
				this.seqPos = 0;
				if(resetStates[newState]) {
					this.cooldown = 0;
				}

				this.selectFrameSequence();
			} else {
				this.nextState = newState;
				this.state = newState;
				this.phase = 0;
			}

			return true;
		}
	}

	/**
	 * Sets seq, seqLength, moveStep, the offset tables and the draw flags from nextState, facing
	 * and type. It then sets stateDuration from phase and advances seqPos. tick calls it every
	 * step, so the flags are rebuilt from the defaults below each time. moveStep and frameStep are
	 * not reset here, so a state a branch does not list keeps the previous moveStep.
	 */
	public final void selectFrameSequence() {
		this.isLooping = false;
		this.flicker = true;
		this.canMove = true;
		this.frameDxA = this.baseDx;
		this.frameDxB = this.baseShiftX;
		this.frameDxC = this.altShiftY;
		this.partDxTable = this.partShiftX;
		this.flipMode = 0;
		// Facing 4 reuses the facing-2 animations unflipped, while facing 2 gets flipMode 2 and
		// the crouch tables, so the two share frames as mirror images. frameFacing is 1, 2 or 3
		// for facings 1 to 4.
		byte frameFacing = this.facing;
		if(this.facing == 4) {
			frameFacing = 2;
		}

		if(this.facing == 2) {
			this.flipMode = 2;
			this.frameDxA = this.crouchDx;
			this.frameDxB = this.crouchShiftX;
			this.frameDxC = this.hitShiftY;
			this.partDxTable = this.crouchPartShiftX;
		}

		// A category of 100 or more uses only sequence 0, or sequence 1 in state 8, whatever the
		// facing.
		if(this.category >= 100) {
			switch (this.nextState) {
				case 1:
					this.seq = this.frameSequence[0];
					this.seqLength = this.frameCount[0];
					this.moveStep = this.baseMoveStep;
					break;
				case 8:
					this.seq = this.frameSequence[1];
					this.seqLength = this.frameCount[1];
					this.moveStep = this.baseMoveStep;
					break;
				default:
					this.seq = this.frameSequence[0];
					this.seqLength = this.frameCount[0];
					this.moveStep = this.baseMoveStep;
					break;
			}

			switch (this.type) {
				case 15:
					switch (this.nextState) {
						case 1:
							this.flicker = false;
							this.isLooping = true;
							break;
						case 8:
							this.flicker = false;
							break;
						default:
							this.flicker = false;
							break;
					}
					break;
				default:
					switch (this.nextState) {
						case 1:
							this.flicker = false;
							break;
						case 8:
							this.isLooping = true;
							this.flicker = false;
							break;
						default:
							this.flicker = false;
							break;
					}
					break;
			}
		} else if(this.type == 0) {
			// Each state owns a group of three sequences, one per frameFacing. For example, facing
			// 4 in state 3 gives frameFacing 2 and sequence index 2 + 8 = 10. State 6 uses the
			// single sequence 18 for every facing.
			switch (this.nextState) {
				case 0:
					this.seq = this.frameSequence[frameFacing - 1];
					this.seqLength = this.frameCount[frameFacing - 1];
					this.moveStep = this.baseMoveStep;
					if(this.facing != 3) {
						this.canMove = false;
					}

					this.isLooping = true;
					break;
				case 1:
					this.seq = this.frameSequence[frameFacing + 2];
					this.seqLength = this.frameCount[frameFacing + 2];
					this.moveStep = this.baseMoveStep;
					if(this.facing != 3) {
						this.canMove = false;
					}
					break;
				case 2:
					this.seq = this.frameSequence[frameFacing + 5];
					this.seqLength = this.frameCount[frameFacing + 5];
					this.moveStep = 7;
					if(this.facing != 3) {
						this.canMove = false;
					}

					this.isLooping = true;
					break;
				case 3:
					this.seq = this.frameSequence[frameFacing + 8];
					this.seqLength = this.frameCount[frameFacing + 8];
					this.moveStep = 2;
					if(this.facing == 3) {
						this.canMove = false;
					}
					break;
				case 4:
					this.seq = this.frameSequence[frameFacing + 11];
					this.seqLength = this.frameCount[frameFacing + 11];
					this.moveStep = 6;
					break;
				case 5:
					this.seq = this.frameSequence[frameFacing + 14];
					this.seqLength = this.frameCount[frameFacing + 14];
					this.moveStep = 4;
					if(this.facing == 3) {
						this.canMove = false;
					}
					break;
				case 6:
					this.seq = this.frameSequence[18];
					this.seqLength = this.frameCount[18];
					this.moveStep = 0;
					break;
				case 8:
					this.seq = this.frameSequence[frameFacing + 18];
					this.seqLength = this.frameCount[frameFacing + 18];
					this.moveStep = 0;
					if(this.facing == 3) {
						this.canMove = false;
					}
					break;
				case 9:
					this.seq = this.frameSequence[frameFacing + 24];
					this.seqLength = this.frameCount[frameFacing + 24];
					this.moveStep = 0;
					if(this.facing == 3) {
						this.canMove = false;
					}
					break;
				case 10:
				case 12:
					this.seq = this.frameSequence[frameFacing + 21];
					this.seqLength = this.frameCount[frameFacing + 21];
					this.moveStep = this.baseMoveStep;
					break;
				default:
					break;
			}
		} else {
			// frameFacing picks the animation within each group of three
			switch (this.nextState) {
				case 0:
					this.seq = this.frameSequence[frameFacing - 1];
					this.seqLength = this.frameCount[frameFacing - 1];
					break;
				case 1:
					this.seq = this.frameSequence[frameFacing + 2];
					this.seqLength = this.frameCount[frameFacing + 2];
					break;
				case 3:
					this.seq = this.frameSequence[frameFacing + 5];
					this.seqLength = this.frameCount[frameFacing + 5];
					break;
				case 4:
					this.seq = this.frameSequence[frameFacing + 23];
					this.seqLength = this.frameCount[frameFacing + 23];
					break;
				case 5:
					// Type 3 uses sequence 27 in state 5 whatever the facing; other types take 27
					// to 29 by frameFacing.
					if(this.type == 3) {
						this.seq = this.frameSequence[27];
						this.seqLength = this.frameCount[27];
						break;
					}
					this.seq = this.frameSequence[frameFacing + 26];
					this.seqLength = this.frameCount[frameFacing + 26];
					break;
				case 8:
					this.seq = this.frameSequence[frameFacing + 8];
					this.seqLength = this.frameCount[frameFacing + 8];
					break;
				case 9:
					this.seq = this.frameSequence[frameFacing + 17];
					this.seqLength = this.frameCount[frameFacing + 17];
					break;
				case 10:
					this.seq = this.frameSequence[frameFacing + 11];
					this.seqLength = this.frameCount[frameFacing + 11];
					break;
				case 11:
					this.seq = this.frameSequence[frameFacing + 14];
					this.seqLength = this.frameCount[frameFacing + 14];
					break;
				case 12:
					this.seq = this.frameSequence[frameFacing + 20];
					this.seqLength = this.frameCount[frameFacing + 20];
					break;
				default:
					break;
			}

			// Second pass that sets the movement step and draw flags for each group of types.
			// States that a group does not list keep the defaults set at the top of the method.
			switch (this.type) {
				case 1:
				case 2:
				case 3:
				case 32:
				case 34:
					switch (this.nextState) {
						case 0:
							this.moveStep = this.baseMoveStep;
							break;
						case 1:
							this.moveStep = this.baseMoveStep;
							break;
						case 3:
							this.moveStep = 1;
							this.flicker = false;
							break;
						case 4:
							this.flicker = false;
							break;
						case 5:
							this.moveStep = 0;
							this.isLooping = true;
							this.flicker = false;
							break;
						case 8:
							this.moveStep = 0;
							break;
						case 9:
							this.moveStep = 0;
							break;
						case 10:
							this.moveStep = this.baseMoveStep;
							break;
						case 11:
							this.moveStep = 0;
							break;
						default:
							break;
					}
					break;
				case 4:
				case 21:
				case 22:
				case 31:
				case 33:
				case 35:
					this.flicker = false;
					if(this.type == 21 || this.type == 31 || this.type == 22) {
						this.frameStep = 2;
					}

					switch (this.nextState) {
						case 0:
							this.moveStep = this.baseMoveStep;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 1:
							this.moveStep = this.baseMoveStep;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 3:
							this.moveStep = 1;
							this.flicker = true;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 8:
						case 9:
							this.moveStep = 0;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 10:
							this.moveStep = this.baseMoveStep;
							break;
						case 11:
							this.moveStep = 0;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						default:
							break;
					}
					break;
				case 13:
				case 16:
					this.flicker = false;
					switch (this.nextState) {
						case 0:
							this.moveStep = this.baseMoveStep;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 1:
							this.moveStep = this.baseMoveStep;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 3:
						case 4:
							this.moveStep = 2;
							if(this.facing == 3) {
								this.canMove = false;
							}
							this.flicker = true;
							break;
						case 5:
							this.moveStep = 8;
							this.isLooping = true;
							this.flicker = false;
							break;
						case 8:
						case 9:
							this.moveStep = 0;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 10:
							this.moveStep = this.baseMoveStep;
							break;
						case 11:
							this.moveStep = 0;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						default:
							break;
					}
					break;
				case 19:
					this.flicker = false;
					switch (this.nextState) {
						case 0:
							this.moveStep = this.baseMoveStep;
							break;
						case 1:
							this.moveStep = this.baseMoveStep;
							break;
						case 3:
							this.moveStep = 0;
							this.flicker = false;
							this.isLooping = true;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 8:
						case 9:
							this.moveStep = 0;
							break;
						case 10:
							this.moveStep = this.baseMoveStep;
							break;
						case 11:
							this.moveStep = 0;
							break;
						default:
							break;
					}
					break;
				case 23:
				case 41:
					this.frameStep = 2;
					this.flicker = false;
					switch (this.nextState) {
						case 0:
							this.moveStep = this.baseMoveStep;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 1:
							this.moveStep = this.baseMoveStep;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 3:
						case 4:
							this.moveStep = 2;
							if(this.facing == 3) {
								this.canMove = false;
							}
							this.flicker = true;
							break;
						case 8:
						case 9:
							this.moveStep = 0;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						case 10:
							this.moveStep = this.baseMoveStep;
							break;
						case 11:
							this.moveStep = 0;
							if(this.facing == 3) {
								this.canMove = false;
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}

		// Duration in ticks. Non-looping sequences advance on every second tick, so they need
		// twice seqLength. For example, a non-looping seqLength of 4 gives 8; state 9 doubles that
		// to 16, and attackType 3 then quarters it to 4. Phase 0 gives 0 so trySetState never
		// blocks, and phase 2 always lasts 80.
		switch (this.phase) {
			case 0:
				this.stateDuration = 0;
				break;
			case 1:
				if(this.isLooping) {
					this.stateDuration = this.seqLength;
				} else {
					this.stateDuration = this.seqLength << 1;
				}

				if(this.state == 9) {
					this.stateDuration <<= 1;
					switch (this.attackType) {
						case 3:
							this.stateDuration >>= 2;
							break;
						default:
							break;
					}
					break;
				}

				if(this.state == 10 && this.swinging) {
					this.stateDuration <<= 1;
				}
				break;
			case 2:
				this.stateDuration = 80;
				break;
			default:
				break;
		}

		// Looping sequences step on every tick and others on every even tick. Tick 0 never steps,
		// so a fresh state shows its first frame.
		if(this.isLooping) {
			if(this.stateTick != 0) {
				++this.seqPos;
			}
		} else if(this.stateTick != 0 && (this.stateTick & 1) == 0) {
			++this.seqPos;
		}

		// Timed phases hold the last frame once the sequence ends, and phase 0 wraps back to the
		// start. A negative seqPos, which tick sets in state 13 to restart a sub-state, becomes 0.
		if(this.seqPos >= 0) {
			if(this.seqPos >= this.seqLength) {
				if(this.phase != 0) {
					this.seqPos = this.seqLength - 1;
				} else {
					this.seqPos = 0;
				}
			}
		} else {
			this.seqPos = 0;
		}

		this.curFrame = this.seq[this.seqPos] - 1;
	}

	/**
	 * Advances one game step. It re-selects the frame, bumps the counters and records type 0's
	 * pose, then either ends an expired timed state or runs the per-tick motion of the current
	 * one. Selection runs before stateTick is incremented, so the frame was chosen with the
	 * previous tick count.
	 */
	public final void tick() {
		this.selectFrameSequence();
		++this.stateTick;
		++this.cooldown;
		++this.stepCount;
		// stepCount and stepDelay return to 0 on the 51st tick.
		if(this.stepCount > 50) {
			this.stepCount = 0;
			this.stepDelay = 0;
		}

		// Shifts the afterimage history so the previous latest pose becomes slot 0 and the current
		// pose becomes slot 1.
		if(this.type == 0) {
			prevDrawX[0] = prevDrawX[1];
			prevDrawY[0] = prevDrawY[1];
			prevFrame[0] = prevFrame[1];
			prevFlip[0] = prevFlip[1];
			prevDrawX[1] = this.posX;
			prevDrawY[1] = this.posY;
			prevFrame[1] = this.curFrame;
			prevFlip[1] = this.flipMode;
		}

		if(this.phase != 0) {
			if(this.stateTick >= this.stateDuration) {
				// Any speed change a state made is undone when that state times out.
				this.moveStep = this.baseMoveStep;
				// Only a category of exactly 100 takes this branch. Its state 8 ends with removal
				// when aiMode is 101, and otherwise returns to idle. Its other states just
				// stay past their duration.
				if(this.category == 100) {
					if(this.state == 8) {
						if(this.aiMode == 101) {
							AppHost.canvas.removeNpc(this.slot);
							return;
						}

						this.trySetState((byte)1);
						return;
					}
				} else {
					switch (this.state) {
						// State 9 first returns to idle through endCurrentAction. With attackType
						// 3 it then goes straight to state 12 with health 0, facing pendingHit.
						// The second change is accepted because endCurrentAction left stateTick at
						// 999.
						case 9:
							this.endCurrentAction();
							if(this.attackType == 3) {
								this.setDirection(this.pendingHit);
								this.health = 0;
								this.trySetState((byte)12);
								return;
							}
							break;
						// State 10 turns to the opposite facing through setDirectionFromCode
						// before entering state 11.
						case 10:
							this.swinging = false;
							this.setDirectionFromCode(this.facing);
							this.trySetState((byte)11);
							return;
						// Other types are removed when state 12 ends. Type 0 stays in state 12
						// with its time used up, so each later tick comes back here.
						case 12:
							this.swinging = false;
							if(this.type != 0) {
								AppHost.canvas.removeNpc(this.slot);
								return;
							}
							break;
						default:
							this.endCurrentAction();
							return;
					}
				}
			} else {
				if(this.type == 0) {
					// Facings 1 to 4 set exactly one of the four flags; other facings leave the
					// flags as they were.
					if(this.facing <= 4) {
						this.dirRight = false;
						this.dirLeft = false;
						this.dirUp = false;
						this.dirDown = false;
						switch (this.facing) {
							case 1:
								this.dirUp = true;
								break;
							case 2:
								this.dirRight = true;
								break;
							case 3:
								this.dirDown = true;
								break;
							case 4:
								this.dirLeft = true;
								break;
							default:
								break;
						}
					}

					switch (this.state) {
						// Hop with a smaller second bounce. From stateTick 1 the steps are 8, 6,
						// 4, 2, 0, -2, -4, -6, -8, so the sprite rises 20 by tick 5 and is back
						// down by tick 9. Ticks 11 to 13 apply 4, 0, -4. Ticks 10 and 14 are the
						// landings that start the dust.
						case 12:
							this.movable = 1;
							if(this.stateTick < 10) {
								this.verticalOffset -= 10 - (this.stateTick << 1);
							} else if(this.stateTick > 10 && this.stateTick < 14) {
								this.verticalOffset -= (4 - ((this.stateTick - 10) << 1)) << 1;
							} else {
								this.movable = 0;
							}

							if(this.stateTick != 10 && this.stateTick != 14) {
								break;
							}

							this.flashing = true;
							break;
						case 13: {
							// sequence of sub-states played one after another
							byte[] steps = new byte[10];
							if(this.phaseVariant == 1) {
								steps = new byte[]{3, 3, 4, 4, 5};
							} else if(this.phaseVariant == 2) {
								steps = new byte[]{3, 4, 5, 3, 4, 5};
							} else if(this.phaseVariant == 3) {
								steps = new byte[]{3, 4, 5, 6};
							}

							// steps[subStep] needs subStep below the list length, which the end
							// check below keeps true. Other sub-states last 6 ticks each, and
							// seqPos -1 makes the next selection restart at frame 0. Sub-state 6
							// instead runs its sequence to the last frame and calls
							// enterTitleState on ticks where seqPos is 1.
							if(steps[this.subStep] != 6) {
								if(this.stateTick != 0 && this.stateTick % 6 == 0) {
									this.seqPos = -1;
									++this.subStep;
								}
							} else {
								if(this.seqPos == 1) {
									AppHost.canvas.enterTitleState();
								}
								if(this.seqPos == this.seqLength - 1) {
									++this.subStep;
								}
							}

							// Example: variant 1 has five 6-tick sub-states, so subStep reaches 5
							// at tick 30 and the sequence ends well inside the 80-tick phase 2
							// duration.
							if(this.subStep >= steps.length) {
								this.endCurrentAction();
								return;
							}

							// The new nextState takes effect when selectFrameSequence runs on the
							// next tick.
							this.nextState = steps[this.subStep];
							switch (this.phaseVariant) {
								case 1:
									// During sub-state 5, variant 1 spawns an effect at the
									// frame's centre once every 6 ticks, and variant 2 spawns one
									// twice every 6 ticks.
									if(this.nextState == 5 && this.stateTick % 6 == 1) {
										GameScreen.addEffect(new Tile(this, 1, null, this.posX + this.frameDxB[this.curFrame] + (this.cellWidth[this.curFrame] >> 1), this.posY + this.baseShiftY[this.curFrame] + (this.cellHeight[this.curFrame] >> 1), 0, 0));
									}
									break;
								case 2:
									if(this.nextState == 5 && (this.stateTick % 6 == 1 || this.stateTick % 6 == 5)) {
										GameScreen.addEffect(new Tile(this, 2, null, this.posX, this.posY, 0, 0));
									}
									break;
								case 3:
									if(this.nextState == 6) {
										this.setDirection(1);
									}
									break;
								default:
									break;
							}
							break;
						}
						default:
							break;
					}
					return;
				}

				// Types other than 0 in state 12 have two cases. After state 13, the offset
				// shrinks by the remaining duration on each tick. Otherwise the hop is shorter:
				// steps 8, 4, 0, -4, -8 over ticks 1 to 5 (peak 12), then 4, 0, -4 over ticks 7 to
				// 9, with landings at ticks 6 and 10.
				if(this.state == 12) {
					if(this.lastStateCode == 13) {
						this.verticalOffset -= this.stateDuration - this.stateTick;
						return;
					}

					this.movable = 1;
					if(this.stateTick < 6) {
						this.verticalOffset -= (6 - (this.stateTick << 1)) << 1;
					} else if(this.stateTick > 6 && this.stateTick < 10) {
						this.verticalOffset -= (4 - ((this.stateTick - 6) << 1)) << 1;
					} else {
						this.movable = 0;
					}

					if(this.stateTick == 6 || this.stateTick == 10) {
						this.flashing = true;
						return;
					}
				} else if(this.state == 10) {
					// Parabolic arc: ticks 1 to 3 give -18, -12 and -2. Tick 4 would give 12, so
					// it is clamped to 0, which also zeroes moveStep and triggers the landing
					// dust.
					this.verticalOffset = -20 + this.stateTick * this.stateTick * 2;
					if(this.verticalOffset > 0) {
						this.verticalOffset = 0;
						this.moveStep = 0;
					}

					if(this.stateTick == 4) {
						this.flashing = true;
						return;
					}
				} else if(this.state == 3 && (this.type == 23 || this.type == 41) && this.stateTick == 3) {
					// Types 23 and 41 spawn a tile from the head image on tick 3 of state 3. Its
					// position and size come from the first part of frame 23 + frameFacing.
					byte frameFacing = this.facing;
					if(this.facing == 4) {
						frameFacing = 2;
					}

					GameScreen.addEffect(new Tile(this, 0, this.headImage, this.posX + this.partDxTable[23 + frameFacing][0], this.posY + this.partShiftY[23 + frameFacing][0], this.partWidth[this.partIndex[23 + frameFacing][0] - 1], this.partHeight[this.partIndex[23 + frameFacing][0] - 1]));
				}
			}
		}
	}

	/**
	 * Draws the sprite at posX + offsetX and posY + offsetY + verticalOffset, in layers. The
	 * shadow, health bars, blood and afterimages that go behind come first, then the body and
	 * parts, then the state overlays and the damage number. It also advances animTick and the dust
	 * and damage counters, so each call moves those effects along.
	 */
	public final void draw(Graphics graphics, int offsetX, int offsetY) {
		++this.animTick;
		// type 41 blinks during its first frames
		if(this.type == 41 && this.animTick < 10L && (this.animTick & 1L) == 0L) {
			return;
		}

		int originX = this.posX + offsetX;
		int originY = this.posY + offsetY + this.verticalOffset;
		int frameX = originX + this.frameDxB[this.curFrame];
		int frameY = originY + this.baseShiftY[this.curFrame];
		// verticalOffset is negative in the air, so lift shrinks the shadow as the sprite rises.
		// Example: an offset of -18 gives lift -3, so a side-facing shadow is 12 high and 18 wide,
		// and a vertical one is 22 high and 14 wide. Neither side goes below 4.
		int lift = this.verticalOffset / 6;
		int shadowHeight = 4;
		int shadowWidth = 4;
		graphics.setColor(0);
		if(this.nextState == 12 || this.nextState == 10) {
			if(this.facing != 1 && this.facing != 3) {
				shadowHeight = 15 + lift;
				shadowWidth = shadowHeight * 3 / 2;
			} else {
				shadowHeight = 25 + lift;
				shadowWidth = shadowHeight * 2 / 3;
			}

			if(shadowWidth < 4) {
				shadowWidth = 4;
			}

			if(shadowHeight < 4) {
				shadowHeight = 4;
			}

			// Subtracting verticalOffset pins the shadow to the ground, centred in the box at
			// drawOffsetX, drawOffsetY.
			graphics.setClip(originX + this.drawOffsetX + (this.boxWidth - shadowWidth) / 2, originY + this.drawOffsetY - this.verticalOffset + (this.boxHeight - shadowHeight) / 2, shadowWidth, shadowHeight);
			graphics.fillArc(originX + this.drawOffsetX + (this.boxWidth - shadowWidth) / 2, originY + this.drawOffsetY - this.verticalOffset + (this.boxHeight - shadowHeight) / 2, shadowWidth, shadowHeight, 0, 360);
		}

		if(this.kind == 2) {
			// The shift applies after the subtraction, so the 20-pixel bar is centred over the
			// cell. Example: a cellWidth of 16 puts barX 2 pixels left of frameX, and health 30 of
			// 60 fills 10 pixels.
			int barX = frameX - (20 - this.cellWidth[this.curFrame] >> 1);
			int barY = frameY;
			graphics.setClip(barX - 1, barY - 10, 22, 5);
			graphics.setColor(16776960);
			graphics.fillRect(barX, barY - 9, this.health * 20 / this.maxHealth, 3);
			graphics.setColor(0);
			graphics.drawRect(barX - 1, barY - 10, 21, 4);
			// The alert blinks during the first 40 draws and is visible on 3 of every 4. Anchor 20
			// is TOP | LEFT.
			if(this.showAlert == 1 && this.animTick < 40L && (this.animTick & 3L) < 3L) {
				int width = GameScreen.sldImage.getWidth();
				int height = GameScreen.sldImage.getHeight();
				int alertX = frameX - (width - this.cellWidth[this.curFrame] >> 1);
				int alertY = frameY - height - 10;
				graphics.setClip(alertX, alertY, width, height);
				graphics.drawImage(GameScreen.sldImage, alertX, alertY, 20);
			}
		}

		if(this.type == 41) {
			int barX = frameX - (20 - this.cellWidth[this.curFrame] >> 1);
			int barY = frameY;
			graphics.setClip(barX - 1, barY - 10, 22, 5);
			graphics.setColor(16711680);
			graphics.fillRect(barX, barY - 9, this.health * 20 / this.maxHealth, 3);
			graphics.setColor(0);
			graphics.drawRect(barX - 1, barY - 10, 21, 4);
		}

		// Facing 3 draws the blood before the body so it sits behind it; other facings draw it
		// after the body, in the state switch below.
		if(this.category != 100 && this.state == 8 && this.facing == 3) {
			int bloodX = frameX + this.cellWidth[this.curFrame] / 2 - 28;
			int bloodY = frameY - 20;
			graphics.setClip(bloodX, bloodY, 28, 28);
			int bloodFrame;
			if(this.stateTick < 3) {
				bloodFrame = 0;
			} else {
				bloodFrame = 1;
			}

			GameScreen.drawTile(graphics, GameScreen.bloodImage, bloodX, bloodY, bloodFrame, 28, 28, 2);
		}

		// afterimages of the previous two frames
		if(this.state == 13 && this.facing != 3) {
			for(int i = 0; i < 2; ++i) {
				byte[] ghostDx = this.baseDx;
				// Each ghost uses the offset table that matches its recorded flip, but the current
				// verticalOffset.
				if(prevFlip[i] == 2) {
					ghostDx = this.crouchDx;
				}

				GameScreen.drawRegion(graphics, this.bodyImage, this.frameImageX[prevFrame[i]], this.frameImageY[prevFrame[i]], this.frameImageW[prevFrame[i]], this.frameImageH[prevFrame[i]], prevFlip[i], prevDrawX[i] + offsetX + ghostDx[prevFrame[i]], prevDrawY[i] + offsetY + this.verticalOffset + this.baseDy[prevFrame[i]]);
			}
		}

		GameScreen.drawRegion(graphics, this.bodyImage, this.frameImageX[this.curFrame], this.frameImageY[this.curFrame], this.frameImageW[this.curFrame], this.frameImageH[this.curFrame], this.flipMode, originX + this.frameDxA[this.curFrame], originY + this.baseDy[this.curFrame]);
		// Part layering: the first frameStep parts go under any body redraw, and the body is drawn
		// again over them when canMove is false. The remaining parts go on top and are skipped on
		// odd animTick while flicker is set.
		if(this.partCount[this.curFrame] != 0) {
			for(int i = 0; i < this.frameStep; ++i) {
				if(i < this.partCount[this.curFrame]) {
					int part = this.partIndex[this.curFrame][i] - 1;
					GameScreen.drawRegion(graphics, this.headImage, this.partImageX[part], this.partImageY[part], this.partWidth[part], this.partHeight[part], this.flipMode, originX + this.partDxTable[this.curFrame][i], originY + this.partShiftY[this.curFrame][i]);
				}
			}

			if(!this.canMove) {
				GameScreen.drawRegion(graphics, this.bodyImage, this.frameImageX[this.curFrame], this.frameImageY[this.curFrame], this.frameImageW[this.curFrame], this.frameImageH[this.curFrame], this.flipMode, originX + this.frameDxA[this.curFrame], originY + this.baseDy[this.curFrame]);
			}

			for(int i = this.frameStep; i < this.partCount[this.curFrame]; ++i) {
				if(this.flicker && (this.animTick & 1L) == 0L || !this.flicker) {
					int part = this.partIndex[this.curFrame][i] - 1;
					GameScreen.drawRegion(graphics, this.headImage, this.partImageX[part], this.partImageY[part], this.partWidth[part], this.partHeight[part], this.flipMode, originX + this.partDxTable[this.curFrame][i], originY + this.partShiftY[this.curFrame][i]);
				}
			}
		}

		switch (this.state) {
			case 5:
				// The item image appears only while seqPos is 1, centred in the cell.
				if(this.type == 0 && this.seqPos == 1 && this.itemRoll != 0) {
					Image itemImage = GameScreen.stImage0;
					if(this.itemRoll == 2) {
						itemImage = GameScreen.stImage1;
					}

					graphics.drawImage(itemImage, frameX + (this.cellWidth[this.curFrame] - itemImage.getWidth() >> 1), frameY + (this.cellHeight[this.curFrame] - itemImage.getHeight() >> 1), 20);
				}
				break;
			case 8: {
				if(this.category == 100 || this.facing == 3) {
					break;
				}

				int bloodX = 0;
				int bloodY = 0;
				int transform = 0;
				int bloodFrame;
				if(this.stateTick < 3) {
					bloodFrame = 0;
				} else {
					bloodFrame = 1;
				}

				// Blood position by facing: facing 1 starts at the middle of the cell, facing 2
				// sits 28 pixels left of the frame with transform 2, and facing 4 starts at the
				// cell's right edge. bloodFrame switches from 0 to 1 at stateTick 3.
				switch (this.facing) {
					case 1:
						bloodX = frameX + this.cellWidth[this.curFrame] / 2;
						bloodY = frameY - 16;
						transform = 0;
						break;
					case 2:
						bloodX = frameX - 28;
						bloodY = frameY - 16;
						transform = 2;
						break;
					case 4:
						bloodX = frameX + this.cellWidth[this.curFrame];
						bloodY = frameY - 16;
						transform = 0;
						break;
					default:
						break;
				}

				graphics.setClip(bloodX, bloodY, 28, 28);
				GameScreen.drawTile(graphics, GameScreen.bloodImage, bloodX, bloodY, bloodFrame, 28, 28, transform);
				break;
			}
			case 9:
				// attackType 1 centres the ice image on the cell, and 3 centres the spark image on
				// every other draw. Any other value cycles three 33 by 16 faint frames above the
				// frame.
				switch (this.attackType) {
					case 1: {
						int iceX = frameX - (GameScreen.iceImage.getWidth() - this.cellWidth[this.curFrame] >> 1);
						int iceY = frameY - (GameScreen.iceImage.getHeight() - this.cellHeight[this.curFrame] >> 1);
						graphics.setClip(iceX, iceY, GameScreen.iceImage.getWidth(), GameScreen.iceImage.getHeight());
						graphics.drawImage(GameScreen.iceImage, iceX, iceY, 20);
						break;
					}
					case 3:
						if((this.animTick & 1L) == 0L) {
							int elecX = frameX - (GameScreen.elecImage.getWidth() - this.cellWidth[this.curFrame] >> 1);
							int elecY = frameY - (GameScreen.elecImage.getHeight() - this.cellHeight[this.curFrame] >> 1);
							graphics.setClip(elecX, elecY, GameScreen.elecImage.getWidth(), GameScreen.elecImage.getHeight());
							graphics.drawImage(GameScreen.elecImage, elecX, elecY, 20);
						}
						break;
					default: {
						int faintX = frameX - (33 - this.cellWidth[this.curFrame] >> 1);
						int faintY = frameY - 16;
						graphics.setClip(faintX, faintY, 33, 16);
						GameScreen.drawTile(graphics, GameScreen.faintImage, faintX, faintY, (int)this.animTick % 3, 33, 16, 0);
						break;
					}
				}
				break;
			case 10:
			case 12:
				if(this.flashing) {
					// (shadowWidth - 44) / 2 centres the 44 by 18 dust tile on the shadow
					// rectangle. flashFrame goes 0 then 1, after which flashing clears.
					int dustOffsetX = (shadowWidth - 44) / 2;
					int dustOffsetY = (shadowHeight - 18) / 2;
					GameScreen.drawTile(graphics, GameScreen.dustImage, originX + this.drawOffsetX + (this.boxWidth - shadowWidth) / 2 + dustOffsetX, originY + this.drawOffsetY - this.verticalOffset + (this.boxHeight - shadowHeight) / 2 + dustOffsetY, this.flashFrame, 44, 18, 0);
					++this.flashFrame;
					if(this.flashFrame == 2) {
						this.flashing = false;
						this.flashFrame = 0;
					}
				}

				if(this.swinging) {
					// For facings other than 2 and 4, three fire tiles run down the sprite,
					// zigzagging 4 pixels in x. For facings 2 and 4 they run across it.
					// Neighbouring tiles show opposite frames on each draw.
					if(this.facing != 2 && this.facing != 4) {
						for(int i = 0; i < 3; ++i) {
							GameScreen.drawTile(graphics, GameScreen.fireImage, frameX + ((i & 1) << 2), frameY + this.cellHeight[this.curFrame] * i / 3, (int)(this.animTick + i) & 1, 14, 13, 0);
						}
						break;
					}

					for(int i = 0; i < 3; ++i) {
						GameScreen.drawTile(graphics, GameScreen.fireImage, frameX + this.cellWidth[this.curFrame] * i / 3, frameY + ((i & 1) << 2), (int)(this.animTick + i) & 1, 14, 13, 0);
					}
				}
				break;
			case 13:
				// Facing 3 draws the afterimages over the body, newest first, so the older one
				// ends up on top.
				if(this.facing == 3) {
					for(int i = 1; i >= 0; --i) {
						byte[] ghostDx = this.baseDx;
						if(prevFlip[i] == 2) {
							ghostDx = this.crouchDx;
						}

						GameScreen.drawRegion(graphics, this.bodyImage, this.frameImageX[prevFrame[i]], this.frameImageY[prevFrame[i]], this.frameImageW[prevFrame[i]], this.frameImageH[prevFrame[i]], prevFlip[i], prevDrawX[i] + offsetX + ghostDx[prevFrame[i]], prevDrawY[i] + offsetY + this.verticalOffset + this.baseDy[prevFrame[i]]);
					}
				}

				// In sub-state 4, overlays from plCoords and heroLayout are drawn, each
				// alternating between its first two parts on successive draws. Facing 2 switches
				// to the mirrored offset table, as the body does.
				if(this.nextState == 4) {
					byte frameFacing = this.facing;
					byte[][] plOffsetX = GameScreen.plCoords.partDstX;
					if(this.facing == 4) {
						frameFacing = 2;
					}

					if(this.facing == 2) {
						plOffsetX = GameScreen.plCoords.partOffset;
					}

					int plIndex = frameFacing - 1;
					if(GameScreen.plCoords.partCount[plIndex] != 0) {
						int blink = (int)this.animTick % 2;
						int part = GameScreen.plCoords.partSrcX[plIndex][blink] - 1;
						GameScreen.drawRegion(graphics, GameScreen.plImage, GameScreen.plCoords.groupX[part], GameScreen.plCoords.groupY[part], GameScreen.plCoords.groupW[part], GameScreen.plCoords.groupH[part], this.flipMode, originX + plOffsetX[plIndex][blink], originY + GameScreen.plCoords.partDstY[plIndex][blink]);
					}

					byte[][] heroOffsetX = GameScreen.heroLayout.partDstX;
					if(this.facing == 2) {
						heroOffsetX = GameScreen.heroLayout.partOffset;
					}

					int heroIndex = frameFacing - 1;
					if(GameScreen.heroLayout.partCount[heroIndex] != 0) {
						int blink = (int)this.animTick % 2;
						int part = GameScreen.heroLayout.partSrcX[heroIndex][blink] - 1;
						GameScreen.drawRegion(graphics, GameScreen.heroImage, GameScreen.heroLayout.groupX[part], GameScreen.heroLayout.groupY[part], GameScreen.heroLayout.groupW[part], GameScreen.heroLayout.groupH[part], this.flipMode, originX + heroOffsetX[heroIndex][blink], originY + GameScreen.heroLayout.partDstY[heroIndex][blink]);
					}
				}

				// seqPos 4 and 5 show waitImages[0] as a mirrored pair around the centre on even
				// ticks. From seqPos 6, waitImages[1] stays centred below. On even ticks, seqPos 6
				// shows the full waitImages[2] pair, while later positions show only a narrow
				// strip of it.
				if(this.nextState == 6 && this.seqPos > 3) {
					int centerX = originX + this.frameDxA[this.curFrame] + (this.frameImageW[this.curFrame] >> 1);
					int topY = originY + this.baseDy[this.curFrame];
					if(this.seqPos < 6) {
						if((this.stateTick & 1) == 0) {
							GameScreen.drawImageAt(graphics, GameScreen.waitImages[0], centerX - GameScreen.waitImages[0].getWidth(), topY + 20, 0);
							GameScreen.drawImageAt(graphics, GameScreen.waitImages[0], centerX, topY + 20, 2);
						}
						break;
					}

					GameScreen.drawImageAt(graphics, GameScreen.waitImages[1], centerX - (GameScreen.waitImages[1].getWidth() >> 1), topY + 26, 0);
					if((this.stateTick & 1) == 0) {
						if(this.seqPos == 6) {
							GameScreen.drawImageAt(graphics, GameScreen.waitImages[2], centerX - GameScreen.waitImages[2].getWidth(), topY - 16, 0);
							GameScreen.drawImageAt(graphics, GameScreen.waitImages[2], centerX, topY - 16, 2);
							break;
						}

						int srcY = 21;
						int srcWidth = 3;
						int srcHeight = 28;
						if(this.seqPos == 7) {
							srcY = 13;
							srcWidth = 5;
							srcHeight = 37;
						}

						// Drawing at topY - 16 + srcY keeps the strip where it sits inside the
						// full image. seqPos 7 uses rows 13 to 49, 5 pixels wide, and later
						// positions use rows 21 to 48, 3 pixels wide.
						GameScreen.drawRegion(graphics, GameScreen.waitImages[2], 0, srcY, srcWidth, srcHeight, 0, centerX - srcWidth, topY - 16 + srcY);
						GameScreen.drawRegion(graphics, GameScreen.waitImages[2], 0, srcY, srcWidth, srcHeight, 2, centerX, topY - 16 + srcY);
					}
				}
				break;
			default:
				break;
		}

		if(this.showDamage) {
			// The width is a 7-pixel prefix glyph plus 5 pixels per digit, centred in the cell.
			// Example: 120 has 3 digits, so it is 22 pixels wide.
			int numberX = originX + this.frameDxB[this.curFrame] + (this.cellWidth[this.curFrame] - (String.valueOf(this.damageValue).length() * 5 + 7) >> 1);
			int numberY = originY + this.baseShiftY[this.curFrame] + this.cellHeight[this.curFrame] - 7 - (this.damageAnim << 1);
			GameScreen.drawRegion(graphics, GameScreen.numLargeImage, 50, 0, 7, 7, 0, numberX, numberY);
			GameScreen.drawNumber(graphics, GameScreen.numLargeImage, String.valueOf(this.damageValue), numberX + 7, numberY, 5, 0);
			++this.damageAnim;
			if(this.damageAnim > 5) {
				this.showDamage = false;
				this.damageAnim = 0;
			}
		}
	}

	/**
	 * Forces a return to idle state 1. A stateTick of 999 exceeds any duration selectFrameSequence
	 * can compute, because seqLength is at most 127, which gives at most 508; so trySetState
	 * cannot refuse, now or on later calls. Leaving state 13 also restores roundTimer to 60 and
	 * resets subStep.
	 */
	public final void endCurrentAction() {
		if(this.state == 13) {
			roundTimer = 60;
			this.subStep = 0;
		}

		this.swinging = false;
		this.stateTick = 999;
		this.trySetState((byte)1);
		this.dirRight = false;
		this.dirLeft = false;
		this.dirUp = false;
		this.dirDown = false;
	}

	/**
	 * Takes one step in direction 1 to 4 only while the matching accumulator has not reached its
	 * bound, then applies the same step to the position through moveInDirection. The bound is
	 * tested before stepping, so it can be passed by up to one step: accumY 98 with maxY 100 and
	 * step 4 ends at 102. Vertical steps are halved while slowTimer is above 4, and horizontal
	 * steps always use moveStep.
	 */
	public final void moveWithLimits(int direction, int minX, int minY, int maxX, int maxY) {
		int step = this.moveStep;
		if(this.slowTimer > 4) {
			step /= 2;
		}

		switch (direction) {
			case 1:
				if(this.accumY < maxY) {
					this.accumY += step;
					this.moveInDirection(direction);
				}
				break;
			case 2:
				if(this.accumX > minX) {
					this.accumX -= this.moveStep;
					this.moveInDirection(direction);
				}
				break;
			case 3:
				if(this.accumY > minY) {
					this.accumY -= step;
					this.moveInDirection(direction);
				}
				break;
			case 4:
				if(this.accumX < maxX) {
					this.accumX += this.moveStep;
					this.moveInDirection(direction);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Direction 1 adds to posY and 3 subtracts from it; direction 2 subtracts from posX and 4 adds
	 * to it. Other values do nothing. The step is computed as in moveWithLimits, so the
	 * accumulators and the position change by the same amount.
	 */
	public final void moveInDirection(int direction) {
		int step = this.moveStep;
		if(this.slowTimer > 4) {
			step /= 2;
		}

		switch (direction) {
			case 1:
				this.posY += step;
				break;
			case 2:
				this.posX -= this.moveStep;
				break;
			case 3:
				this.posY -= step;
				break;
			case 4:
				this.posX += this.moveStep;
				break;
			default:
				break;
		}
	}

	/**
	 * Accepts 1 to 8 and ignores any other value, leaving facing unchanged.
	 */
	public final void setDirection(int direction) {
		switch (direction) {
			case 1:
				this.facing = 1;
				break;
			case 2:
				this.facing = 2;
				break;
			case 3:
				this.facing = 3;
				break;
			case 4:
				this.facing = 4;
				break;
			case 5:
				this.facing = 5;
				break;
			case 6:
				this.facing = 6;
				break;
			case 7:
				this.facing = 7;
				break;
			case 8:
				this.facing = 8;
				break;
			default:
				break;
		}
	}

	/**
	 * Turns to the opposite of code: 1 and 3 swap, 2 and 4 swap, 5 and 8 swap, 6 and 7 swap.
	 * Diagonal codes also store a pair of cardinal codes in lastMoveDirs; for example, code 5
	 * gives facing 8 with {1, 4}.
	 */
	public final void setDirectionFromCode(int code) {
		switch (code) {
			case 1:
				this.setDirection(3);
				break;
			case 2:
				this.setDirection(4);
				break;
			case 3:
				this.setDirection(1);
				break;
			case 4:
				this.setDirection(2);
				break;
			case 5:
				this.setDirection(8);
				this.lastMoveDirs[0] = 1;
				this.lastMoveDirs[1] = 4;
				break;
			case 6:
				this.setDirection(7);
				this.lastMoveDirs[0] = 1;
				this.lastMoveDirs[1] = 2;
				break;
			case 7:
				this.setDirection(6);
				this.lastMoveDirs[0] = 3;
				this.lastMoveDirs[1] = 4;
				break;
			case 8:
				this.setDirection(5);
				this.lastMoveDirs[0] = 3;
				this.lastMoveDirs[1] = 2;
				break;
			default:
				break;
		}
	}

	static {
		// roundTimer starts at 60, the same value endCurrentAction restores.
		roundTimer = 60;
		prevDrawX = new int[2];
		prevDrawY = new int[2];
		prevFrame = new int[2];
		prevFlip = new int[2];
	}
}
