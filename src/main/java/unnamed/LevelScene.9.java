package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class LevelScene extends BaseScreen {
   private static final int[] scratchA = new int[4];
   private static final int[] scratchB = new int[4];
   private static final int[] spareVector = new int[4];
   private static final int[] scratchC = new int[2];
   public static final Transform identityTransform = new Transform();
   private static int sceneValue;
   private int baseCooldown = 0;
   private boolean active = true;
   private static int viewWidth;
   private static int viewHeight;
   private static int viewBaseX;
   private Actor target;
   private World world;
   private Camera camera;
   private Transform cameraTransform2;
   private Group[] groups;
   private Image2D texture;
   private Image2D[] textures;
   public static int sharedState;
   public static int sharedCount = 0;
   private byte carCount;
   private byte flags;
   private int menuOffset;
   private int focusIndex;
   private int currentPos;
   private int alertIndex;
   private Hud effects;
   private AffineMatrix inputHandler;
   private static int[][] gridLayout;
   public static int[] frameTable;
   private int bonusCount;
   private int frameCount = 0;
   private Node[] bodyNodes;
   private Node[] markerNodes;
   private Node[] arrowNodes;
   private Animator[] bodySlots;
   private Animator[] markerAnimators;
   private Animator[] arrowAnimators;
   private int blinkTimer;
   private boolean showEffects = true;
   private Actor trackedActor;
   private Actor player;
   private Actor[] actors;
   private Actor[] backgroundActors;
   private int boostLevel;
   private boolean transitionActive;
   private int transitionTarget;
   private int transitionDuration;
   private int transitionElapsed;
   private int transitionValue = 4915200;
   private int transitionStart;
   public static int laneOffset;
   public static int secondaryOffset;
   public static boolean showOverlays;
   private PathSpline terrain;
   private Zone[] bounds;
   private int[] itemDataA;
   private int[] gapThresholdsB;
   private short[] itemValues;
   private short[] itemSlots;
   private byte[] itemTypes;
   private boolean[] itemActive;
   public int anchorX;
   public static boolean boostEnabled;
   private int pendingFlags;
   private int introFlag;
   private Emitter hud;
   private Actor currentTarget;
   private boolean active2;
   private int currentIndex;
   private static boolean debugMode = false;
   private final int screenW = canvas.width();
   private final int screenH = canvas.height();
   private int pointerX;
   private int pointerY;
   private int pendingState;
   private int pendingCommand;
   private int actionFlags;
   private boolean consumeKeys;
   private int[] viewport;
   private int cooldownTimer;
   private int dirtyFlags;
   private int lastFlags;
   private static boolean leftPressed;
   private static boolean rightPressed;
   private static int distance;
   private boolean pendingExit;
   private final TextBuffer softKeyLeft;
   private int flashA;
   private final TextBuffer helpCommand;
   private int flashC;
   private static boolean animating;
   private int countdown;
   private int fallSpeed;
   public boolean mirrored;
   public static int gameMode;

   // Enables rendering only for the track sections around the tracked position,
   // spawning the items of sections that become visible and removing those of hidden ones.
   private void initTrack() {
      PathSpline var1 = this.terrain;
      int var2 = this.trackedActor.getLane();
      if(this.currentIndex != -1) {
         var2 = this.currentIndex;
      }

      int var3 = 262144;
      if(debugMode || this.active2 && this.currentTarget.getAltitude() < 0) {
         var3 = 786432;
      }

      int var26 = var1.wrapOffset(var2 - var3);
      int var4 = var1.wrapOffset(var2 + 1310720);
      int var5 = var1.findSegment(var26);
      int var6 = var1.findSegment(var4);
      boolean var7;
      int var8;
      int var9;
      if(1 == canvas.getLayout(canvas.getLayoutId())) {
         var7 = true;
      } else {
         var7 = false;
      }

      if(var7) {
         var9 = var1.getFlagC(var5);
         var8 = var1.getFlagC(var6);
      } else {
         var8 = var1.getFlagC(var5);
         var9 = var1.getFlagC(var6);
      }

      boolean var10 = var9 < var8;
      Group[] var11 = this.groups;

      for(int var12 = 0; var12 < this.carCount; ++var12) {
         if(var12 == var8) {
            var10 = true;
         }

         if(var10 != ((Node)var11[var12]).isRenderingEnabled()) {
            ((Node)var11[var12]).setRenderingEnable(var10);
            int var13;
            Actor var14;
            int var15;
            if(var10) {
               int var18 = var12;
               LevelScene var17 = this;
               GameCanvas var21 = canvas;
               var13 = var17.itemDataA.length;

               for(var15 = 0; var15 < var13; ++var15) {
                  if(var17.itemSlots[var15] == var18 && (var21.getTypeFlags(var17.itemTypes[var15]) & 16) == 0
                        && (var17.itemTypes[var15] != 4 && var17.itemTypes[var15] != 6 || !var17.itemActive[var15])
                        && (var14 = var17.acquireSprite(var17.itemTypes[var15], -1, var17.gapThresholdsB[var15], var17.itemDataA[var15])) != null) {
                     var14.setSlot((short) var15);
                     var14.setValue(var17.itemValues[var15] << 16);
                     var17.itemActive[var15] = true;
                  }
               }

               if(var17.backgroundActors != null && var17.backgroundActors[0] != null) {
                  var17.initBackground();
               }

               int var19 = -1;
               if(var17.focusIndex == var18 && (var17.flags & 2) == 0 && var17.player.isAlive()) {
                  var19 = var17.menuOffset;
               } else if(var17.alertIndex == var18 && var17.currentPos != var17.terrain.getTotalLength()) {
                  var19 = var17.currentPos;
               }

               if(var19 != -1 && var17.showEffects) {
                  var17.spawnBurst(0, var19, -81920);
                  var17.spawnBurst(1, var19, 81920);
               }
            } else {
               int var20 = var12;
               LevelScene var23 = this;
               Actor[] var22 = this.actors;
               var13 = var22.length;

               for(int var24 = 0; var24 < var13; ++var24) {
                  short var25 = (var14 = var22[var24]).getSlotIndex();
                  if(var14.isVisible() && (var14.hasFlag(16L) && var25 >= 0 && var23.itemSlots[var25] == var20 || var14.hasFlag(4194304L) && var14.getSlot() == var20)) {
                     var14.deactivate();
                  }
               }
            }
         }

         if(var12 == var9) {
            var10 = false;
         }
      }

   }

   // Starts moving the transition value towards a new target over the given time.
   private void startTimer(int var1, int var2) {
      if(this.transitionActive) {
         this.transitionValue = this.transitionTarget;
      }

      this.transitionActive = true;
      this.transitionTarget = var1;
      this.transitionStart = this.transitionValue;
      this.transitionDuration = var2;
      this.transitionElapsed = 0;
   }

   public final void paintOverlay(Graphics var1) {
      int var2;
      if((var2 = frontend.screenId) != 31 && var2 != 29) {
         frontend.drawScene(var1, 0, 0, this.screenW, this.screenH, false);
      }
   }

   public final void onKeyEvent(int var1, int[] var2) {
      if(this.isLevelComplete() || frontend.screenId == 28) {
         if(this.actionFlags != 0 && var1 == 0) {
            var2[1] |= this.actionFlags;
         }
      }

      frontend.handleInput(var1, var2);
      sound.handleKey(var1, var2);
      switch(var1) {
      case 0:
         if(!frontend.isBlocked()) {
            int var6 = var2[1];
            var1 = var2[0];
            if(this.actionFlags != 0) {
               var6 |= this.actionFlags;
               if(this.consumeKeys) {
                  this.actionFlags = 0;
               }
            }

            switch(frontend.screenId) {
            case 28:
               if(var6 != 131072 && var6 != 4096 && var6 != 32 || tickCount < 100) {
                  return;
               }

               this.handleKeyEvent();
               return;
            case 29:
               return;
            case 32:
            case 33:
            case 41:
               boostEnabled = hasBits(131072, var6);
               if(debugMode) {
                  return;
               }

               Actor var4;
               (var4 = this.player).halt();
               var4.setMoving(false);
               this.pendingFlags = 0;
               if(hasBits(32784, var6)) {
                  this.pendingFlags |= 1;
               }

               if(hasBits(65600, var6)) {
                  this.pendingFlags |= 2;
               }

               if(this.boostLevel > 655360 && this.introFlag > 0 && frontend.screenId == 32) {
                  if((var6 & 8196) != 0) {
                     if(!var4.isBoosting()) {
                        var4.setBoosting(true);
                     }
                  } else if(this.boostLevel > 0) {
                     this.player.setBoosting(false);
                  }
               }

               if(hasBits(16640, var6)) {
                  if(var4.getSpeed() >> 12 > 0) {
                     canvas.playSfx(4);
                  }

                  var4.setMoving(true);
                  return;
               }

               if(this.checkInput(var6, var1, 4128, 0)) {
                  if(!animating) {
                     if(this.player.getSpeed() > 163840 && this.fallSpeed > 1638400) {
                        LevelScene var7 = this;
                        animating = true;
                        var7.countdown = 0;
                        var7.startTimer(3604480, 1000);
                     }
                  } else {
                     this.resetCountdown();
                  }

                  this.addFlags(0);
               }

               return;
            case 39:
            case 40:
               if(this.checkInput(var6, var1, 4128, 1)) {
                  this.handleKeyEvent();
                  return;
               }
               break;
            default:
               return;
            }

            return;
         }

         return;
      case 1:
         if(var2[0] == 0) {
            this.pointerX = var2[1];
            this.pointerY = var2[2];
            this.pendingState = 0;
            this.pendingCommand = -1;
            return;
         } else if(var2[0] == 1) {
            this.pointerX = var2[1];
            this.pointerY = var2[2];
            return;
         } else if(var2[0] == 2) {
            this.pointerX = -1;
            this.pointerY = -1;
            this.pendingState = -1;
            this.pendingCommand = -1;
            this.actionFlags = 0;
            return;
         }
      default:
         return;
      }
   }

   public final void resetInputState() {
      this.pointerX = -1;
      this.pointerY = -1;
      this.pendingState = -1;
      this.pendingCommand = -1;
      this.actionFlags = 0;
   }

   private static boolean hasBits(int var0, int var1) {
      if((var0 & var1) != 0) {
         return true;
      }

      return false;
   }

   private final void applySpacing(Actor var1, int var2, int var3, Actor var4, int var5, boolean var6) {
      int var7 = var6?var2 + var3 + var5:var2 - var3 - var5;
      int var8 = FixedMath.mul(524288, Math.min(65536, FixedMath.mul(Math.abs(var1.getY() - var4.getY()), 13429)));
      if(var4 != this.player) {
         if(var6) {
            var1.setX(var2);
            var4.setY(var7);
            var4.setVelocity(var8);
         } else {
            var1.setY(var2);
            var4.setX(var7);
            var4.setVelocity(-var8);
         }
      }

      if(var1.distanceTo(var4) < var1.getWidth() + var4.getWidth() >> 2) {
         var2 = var1.getX();
         int var11 = var4.getLimit();
         int var9 = FixedMath.mul(var3, 98304);
         int var10 = FixedMath.mul(var5, 98304);
         if(var6 && var2 + var9 > var11 - var10) {
            var4.moveToX(var2 + var9 + var10);
         } else if(!var6 && var2 - var9 < var11 + var10) {
            var4.moveToX(var2 - var9 - var10);
         }

      }
   }

   private static void matchSpeed(Actor var0, Actor var1) {
      int var2 = var0.getX();
      int var3 = var1.getX();
      int var4 = var1.getSpeed();
      if(!Actor.isAhead(var0, var1)) {
         var4 -= var0.getSpeed();
      }

      var4 = Math.min(var4, 614400);
      var4 = FixedMath.mul(229376, FixedMath.div(var4, 614400));
      if(var2 > var3) {
         var0.addSpeed(-var4);
      } else if(var2 < var3) {
         var0.addSpeed(var4);
      }

      var0.setTarget(0, 0);
   }

   private void spawnMissile(int var1, int var2, int var3) {
      if(this.blinkTimer > 0) {
         return;
      }

      Animator[] var4 = this.bodySlots;

      int var5;
      for(var5 = 0; var5 < 5 && var4[var5].isRunning(); ++var5) {
         ;
      }

      if(var5 < 5) {
         Actor var7;
         if((var7 = this.acquireSprite(20, -1, 0, 0)) != null) {
            var7.setPosition(var2, var3);
            var7.setAngle(var1);
            Animator var10 = var4[var5];
            var10.play(15, true, false);
            Node var8 = this.bodyNodes[var5];
            GameCanvas.prepareNode(var8);
            GameCanvas.setNodeLayer(var8, 8);
            var7.attachAnimator(var10);
            ((Group)var7.getNodes()[1]).addChild(var8);
            this.blinkTimer = 200;
         }
      }
   }

   public final void spawnSmoke(int var1, int var2, int var3, int var4) {
      Animator[] var5 = this.markerAnimators;

      int var6;
      for(var6 = 0; var6 < 5 && var5[var6].isRunning(); ++var6) {
         ;
      }

      if(var6 < 5) {
         Actor var7;
         if((var7 = this.acquireSprite(20, -1, 0, 0)) != null) {
            var7.setPosition(var2, var3);
            var7.setSpeed(var4);
            var7.setAngle(var1);
            Animator var8 = var5[var6];
            var8.play(16, true, false);
            Node var9 = this.markerNodes[var6];
            GameCanvas.prepareNode(var9);
            GameCanvas.setNodeLayer(var9, 8);
            var7.attachAnimator(var8);
            ((Group)var7.getNodes()[1]).addChild(var9);
         }
      }
   }

   public final void spawnSpark(int var1, int var2, int var3, int var4, int var5, int var6) {
      Animator[] var7 = this.markerAnimators;

      int var8;
      for(var8 = 0; var8 < 5 && var7[var8].isRunning(); ++var8) {
         ;
      }

      if(var8 < 5) {
         Actor var11;
         if((var11 = this.acquireSprite(20, -1, 0, 0)) != null) {
            var11.setPosition(var2, var3);
            var11.setSpeed(var4);
            var11.setAngle(var1);
            Animator var12 = var7[var8];
            var12.play(17, true, false);
            Node var9 = this.markerNodes[var8];
            GameCanvas.prepareNode(var9);
            GameCanvas.setNodeLayer(var9, 8);
            var11.attachAnimator(var12);
            Node[] var13 = var11.getNodes();
            ((Group)var13[1]).addChild(var9);
            ((Group)var13[1]).getTransform(identityTransform);
            GameCanvas.rotateTransform(identityTransform, var5, 65536, 0, 0);
            GameCanvas.rotateTransform(identityTransform, var6, 0, 65536, 0);
            ((Group)var13[1]).setTransform(identityTransform);
         }
      }
   }

   private void spawnBurst(int var1, int var2, int var3) {
      if(var1 < 2) {
         Actor var4;
         if((var4 = this.acquireSprite(21, -1, 0, 0)) != null) {
            var4.setPosition(var2, 0);
            var4.setAngle(0);
            var4.moveToX(var3);
            Animator var6 = this.arrowAnimators[var1];
            var6.play(12, true, true);
            Node var5 = this.arrowNodes[var1];
            GameCanvas.prepareNode(var5);
            GameCanvas.setNodeLayer(var5, 8);
            var4.attachAnimator(var6);
            ((Group)var4.getNodes()[1]).addChild(var5);
         }
      }
   }

   public final Actor copyFrom(Actor var1, int var2) {
      Actor var3;
      (var3 = this.acquireSprite(33, -1, 0, 0)).copyFrom(var1);
      return var3;
   }

   private final void initLighting() {
      int var1 = this.screenW;
      int var2 = this.screenH;
      int[] var3;
      (var3 = this.viewport)[2] = this.screenW;
      var3[3] = 0;
      var3[0] = var1;
      var3[1] = var2 - this.viewport[3];
      messages.getState(2);
   }

   private final void addFlags(int var1) {
      if(var1 == -1) {
         var1 &= 0xfffffdff | this.lastFlags;
      }

      this.dirtyFlags |= var1;
   }

   private final void updateGameState(int var1) {
      switch(frontend.screenId) {
      case 28:
      case 40:
         this.dirtyFlags = 0;
         this.addFlags(262144);
         return;
      case 30:
         this.dirtyFlags = 0;
         this.addFlags(393216);
         return;
      case 34:
         this.dirtyFlags = 0;
         this.addFlags(131072);
         return;
      case 39:
         distance += var1;
         this.dirtyFlags = 0;
         this.addFlags(262144);
         if(gameMode == 2) {
            if(distance < 4000) {
               leftPressed = true;
               rightPressed = false;
               return;
            }

            if(distance >= 4000 && distance < 8000) {
               leftPressed = false;
               rightPressed = true;
               return;
            }

            distance = 16000;
            leftPressed = false;
            rightPressed = false;
            return;
         }

         if(distance < 4000) {
            leftPressed = true;
            rightPressed = false;
            return;
         }

         distance = 16000;
         leftPressed = false;
         rightPressed = false;
         return;
      case 42:
         this.dirtyFlags = 0;
         return;
      default:
         this.addFlags(16);
         if(frontend.screenId == 32) {
            if(this.active) {
               this.baseCooldown = this.player.getLane();
               this.active = false;
            }

            this.addFlags(1);
         }

         if(!this.isLevelComplete()) {
            this.cooldownTimer -= var1;
            if(this.cooldownTimer < 0) {
               this.cooldownTimer += 4000;
            }
         }

         this.lastFlags = 512;
         this.addFlags(this.lastFlags);
         this.dirtyFlags &= -3;
         if(this.player != null) {
            this.addFlags(4);
         }

      }
   }

   private boolean isLevelComplete() {
      switch(frontend.screenId) {
      case 37:
      case 38:
      case 39:
      case 40:
      case 43:
      case 44:
      case 45:
      case 46:
      case 48:
         if(!this.pendingExit) {
            canvas.lockInput();
            this.pendingExit = true;
         }

         return true;
      case 41:
      case 42:
      case 47:
      default:
         return false;
      }
   }

   private final void drawBoostMeter(Graphics var1, int var2, int var3) {
      if(this.introFlag > 0) {
         int var4 = FixedMath.mul(655360, FixedMath.div(this.boostLevel, 6553600));
         var4 >>= 16;

         int var5;
         for(var5 = 0; var5 < 10; ++var5) {
            SpriteDraw.draw(var1, 46, 0, var2 - var5 * 6, var3);
         }

         if(var4 >= 0) {
            var1.setColor(1489663);

            for(var5 = 0; var5 < var4; ++var5) {
               int var6 = var2 + 4 - var5 * 6;
               var1.drawLine(var6, var3, var6 - 2, var3 + 7);
               --var6;
               var1.drawLine(var6, var3, var6 - 2, var3 + 7);
               --var6;
               var1.drawLine(var6, var3, var6 - 2, var3 + 7);
            }

         }
      }
   }

   private void showMessage(TextBuffer var1) {
      if(this.flashA <= 0) {
         this.helpCommand.setLength(0);
         this.helpCommand.append(var1);
         this.flashC = 3000;
      }
   }

   private void showMessageTimed(TextBuffer var1, boolean var2) {
      this.softKeyLeft.setLength(0);
      this.softKeyLeft.append(var1);
      this.flashA = var2?750:3000;
      this.flashC = 0;
   }

   private void showDialog(int var1, boolean var2, boolean var3) {
      TextBuffer var4 = messages.getCurrent();
      messages.removeAt(var1);
      this.showMessageTimed(var4, var3);
   }

   private void awardPoints(int var1, int var2, Actor var3) {
      int var4 = var2 >> 12;
      int var5;
      if(var4 > 0) {
         var5 = var4;
      } else {
         var5 = 1;
      }

      if(var3.isRunning()) {
         if(var3.getVelocity() <= 0) {
            var5 += canvas.randomRange(13, 16);
         } else {
            var5 -= canvas.randomRange(6, 9);
         }
      }

      if((var4 = var3.getKind()) != -1) {
         gridLayout[var4][var1] = var5;
         frameTable[var4] += var5;
      }

      if(var3.getTypeId() == 100) {
         this.setCooldown(500);
         ++this.bonusCount;
         TextBuffer var6 = messages.getCurrent();
         messages.select(GameCanvas.formatValue(var5));
         messages.add(new TextBuffer(" "));
         messages.add(messages.getItem(245));
         this.flashA = 0;
         this.showMessage(var6);
      }

   }

   private void initShadows() {
      boolean var1;
      int var3;
      if((this.flags & 2) != 0) {
         var1 = true;
         var3 = 3;
      } else {
         var1 = false;
         var3 = 2;
      }

      PathSpline var4 = this.terrain;
      short[][] var5 = new short[var3][];
      int[] var6 = new int[var3];
      int[] var2 = scratchA;
      int[] var7 = scratchB;
      int var8 = var4.getCount();
      var5[0] = new short[(var8 + (var1?0:1)) * 2];
      var6[0] = 13421772;

      for(int var9 = 0; var9 < var8; ++var9) {
         var4.evaluate(var4.getDistance(var9), var2, (int[])null, (int[])null);
         var5[0][var9 * 2 + 0] = (short)(var2[0] >> 16);
         var5[0][var9 * 2 + 1] = (short)(var2[2] >> 16);
      }

      if(!var1) {
         var5[0][var8 * 2 + 0] = var5[0][0];
         var5[0][var8 * 2 + 1] = var5[0][1];
      }

      var5[1] = new short[4];
      var6[1] = 16777215;
      var4.evaluate(this.menuOffset, var2, var7, (int[])null);
      FixedMath.normalize(var7);
      var5[1][0] = (short)(var2[0] + FixedMath.mul(var7[2], -229376) >> 16);
      var5[1][1] = (short)(var2[2] - FixedMath.mul(var7[0], -229376) >> 16);
      var5[1][2] = (short)(var2[0] + FixedMath.mul(var7[2], 229376) >> 16);
      var5[1][3] = (short)(var2[2] - FixedMath.mul(var7[0], 229376) >> 16);
      if(var1) {
         var5[2] = new short[4];
         var6[2] = 16777215;
         var4.evaluate(this.currentPos, var2, var7, (int[])null);
         FixedMath.normalize(var7);
         var5[2][0] = (short)(var2[0] + FixedMath.mul(var7[2], -229376) >> 16);
         var5[2][1] = (short)(var2[2] - FixedMath.mul(var7[0], -229376) >> 16);
         var5[2][2] = (short)(var2[0] + FixedMath.mul(var7[2], 229376) >> 16);
         var5[2][3] = (short)(var2[2] - FixedMath.mul(var7[0], 229376) >> 16);
      }

      this.effects = new Hud();
      this.effects.init(var5, var6);
      this.inputHandler = new AffineMatrix();
      Actor[] var11 = this.actors;
      int var12 = var11.length;

      for(int var13 = 0; var13 < var12; ++var13) {
         Hud var10 = var11[var13].getTransformNode();
         this.effects.add(var10);
         var10.reset();
         var10.setVisible(false);
      }

   }

   // Projects an actor to screen coordinates, falling back to a position relative to the player
   // when the projection fails, and clamps the result to the view.
   private final void projectToScreen(int[] var1, Actor var2) {
      int[] var3;
      (var3 = scratchB)[0] = var2.getPosX();
      var3[1] = var2.getPosY() + 29491;
      var3[2] = var2.getPosZ();
      GameCanvas.projectPoint(var1, var3, viewWidth, viewHeight, this.cameraTransform2);
      byte var4 = 0;
      int var6 = var4 + viewHeight;
      int var7 = var1[0];
      int var8 = var1[1];
      if(var7 == Integer.MAX_VALUE) {
         var7 = var2.getX() - this.player.getX();
         var7 = viewBaseX + (FixedMath.mul(viewWidth << 15, var7) + 32768 >> 16);
         var8 = var6;
      }

      var7 = Math.min(var4 + viewWidth, Math.max(0, var7));
      var8 = Math.min(this.screenH, Math.max(0, var8));
      var1[0] = var7;
      var1[1] = var8;
   }

   private final void drawLabel(Graphics var1, Actor var2) {
      int[] var3;
      this.projectToScreen(var3 = scratchA, var2);
      int var4 = var3[0];
      int var5 = var3[1];
      SpriteDraw.draw(var1, 20, 0, var4, var5);
      int var6 = var2.getHeight() + 1;
      TextBuffer var7 = messages.getCurrent();
      canvas.formatNumber(var6, false, var7);
      messages.addSegmentFor(var7, 1, var4 + 1, var5 + 1, 33);
   }

   private final void drawMarkers(Graphics var1) {
      int[] var2 = scratchA;

      for(int var3 = 0; var3 < 30; ++var3) {
         if(this.actors[var3].type == 34 && this.actors[var3].count != 0) {
            this.projectToScreen(var2, this.actors[var3]);
            Actor.drawIcon(var1, var2[0], var2[1] + 30);
         }
      }

   }

   private final void drawHighlight(Graphics var1, Actor var2) {
      if(showOverlays) {
         int[] var3;
         this.projectToScreen(var3 = scratchA, var2);
         var2.draw(var1, var3[0], var3[1] + 2);
      }

   }

   private void drawArrow(Graphics var1, Actor var2) {
      int[] var3;
      this.projectToScreen(var3 = scratchC, var2);
      int var4 = var3[0];
      int var5 = var3[1];
      if(this.hud.isActive()) {
         this.hud.paint(var1, var4, var5);
      } else {
         this.hud.start(54, 4);
      }
   }

   private byte findZone(int var1, int var2, int var3) {
      for(byte var4 = 0; var4 < this.carCount; ++var4) {
         Zone var6 = this.bounds[var4];
         if(var1 >= var6.left && var1 <= var6.right && var2 >= var6.top && var2 <= var6.bottom) {
            return var4;
         }
      }

      return -1;
   }

   private void resetCountdown() {
      animating = false;
      this.countdown = 0;
      this.startTimer(4915200, 500);
   }
}
