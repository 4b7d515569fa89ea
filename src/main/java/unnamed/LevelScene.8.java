package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class LevelScene extends Scene {
   private static final int[] scratchA = new int[4];
   private static final int[] posScratchA = new int[4];
   public static final Transform transform = new Transform();
   private static int frameCounter;
   private final int quarterExtent = (session.extent() >> 1) - (session.extent() >> 2);
   private boolean ready = true;
   private Car bonusActor;
   private Camera camera;
   private Transform cameraTransform;
   private Group sceneGroup;
   private Node sceneNode;
   private Image2D backgroundImage;
   private Image2D[] images;
   private byte viewMode;
   public static int raceMode;
   public static int selection = 0;
   private byte ruleFlags;
   private int finishDistance;
   private Emitter overlay;
   private boolean nearRival;
   private int[] timeGates;
   private int[] collectGates;
   private static int[][] gateStates;
   public static int[] resultTable;
   private int gatesPassed;
   private int blinkTimer = 0;
   private int[] gateBonuses;
   private boolean[] gatePassed;
   private int timeLeft;
   public Stats stats;
   private Car player;
   private Car[] actors;
   private Car[] cars;
   private Car[] ranking;
   private Car closestAhead;
   private Car closestBehind;
   private Car closestRacerAhead;
   private Car closestRacerBehind;
   private int racerBehindGap;
   private int bestLapTime;
   private byte lapCount;
   public static int layoutOffset;
   public static int laneRange;
   public static int layoutWidth;
   public static int layoutHeight;
   public static int layoutTop;
   public static int layoutBottom;
   public static boolean layoutReady;
   private int[] timeGatePositions;
   private int[] gatePositions;
   public int points;
   public static boolean layoutDirty;
   public int pursuerCount;
   private int progressCount;
   private int spawnCooldown;
   private int chaseGap = 0;
   private static boolean timeWarning = false;
   private static boolean muteGates = false;
   private static boolean freeRoam = false;
   private int spawnDelayMin = 1200;
   private int spawnDelayMax = 1600;
   private int baseState;
   private int currentState;
   private int nextSpawnDelay;
   private int spawnDistance;
   private boolean blockedAhead;
   private boolean blockedBehind;
   private int spawnCountdown;
   private int spawnIntervalMin;
   private int spawnIntervalMax;
   private int spawnedCount;
   private int spawnTotal;
   private int trafficCount;
   private int obstacleCount;
   private int racerCount;
   private int overrideCount;
   private int finishGap;
   private static boolean[] unlockedCars;
   private int focusIndex;
   private int messageTimer;
   public boolean overlayVisible;

   private final void updateActors(int dt) {
      Car nearestAhead = null;
      Car nearestBehind = null;
      Car racerAhead = null;
      Car racerBehind = null;
      int aheadDistance = Integer.MAX_VALUE;
      int behindDistance = Integer.MIN_VALUE;
      int racerAheadDistance = Integer.MAX_VALUE;
      int racerBehindDistance = Integer.MIN_VALUE;
      blockedAhead = false;
      blockedBehind = false;
      for (int i = 0; i < actors.length; i++) {
         Car actor;
         if ((actor = actors[i]).isActive()) {
            int previous = actor.previousPosition();
            actor.update(dt);
            if (actor.isActive()) {
               if (actor.isOpponent()) {
                  if (actor.lapsCompleted() >= 2 && (ruleFlags & 2) != 0) {
                     if (actor.finishTimer < 1500) {
                        actor.finishTimer += dt;
                     }
                  } else if (actor.lapsCompleted() > 0 && (ruleFlags & 2) == 0 && actor.finishTimer < 1500) {
                     actor.finishTimer += dt;
                  }
               }
               if (actor.finishTimer >= 1500) {
                  actor.throttle = 0;
                  actor.setThrottle(0);
               }
               int position = actor.position();
               if (!freeRoam) {
                  // a lap is counted when the position wraps past the line, or when the finish distance is reached
                  if (lapCount > 0 && actor.isRacer() && !actor.hasFinished()
                        && ((ruleFlags & 1) != 0 && actor.isLapArmed() && previous > position + 1310720
                        || (ruleFlags & 2) != 0 && position >= finishDistance)) {
                     actor.countLap();
                     actor.setLapArmed(false);
                     int mode = raceMode;
                     int laps = actor.lapsCompleted();
                     boolean isPlayer = actor == player;
                     if (mode == 1 && actor.isOpponent() && player.isRacing()) {
                        switch (actor.typeId()) {
                           case 10:
                              unlockedCars[0] = true;
                              break;
                           case 11:
                              unlockedCars[1] = true;
                              break;
                           case 12:
                              unlockedCars[2] = true;
                              break;
                           default:
                              break;
                        }
                     }
                     int lapTime = actor.lapTime();
                     if (laps > 0) {
                        actor.setTotalTime(actor.totalTime() + lapTime);
                        actor.resetLapTime();
                     }
                     if ((mode != 3 || mode != 7 || mode != 6) && laps >= lapCount) {
                        actor.markFinished();
                     }
                     if (isPlayer && laps != 0 && (mode != 3 || mode != 7 || mode != 6)) {
                        if (bestLapTime <= 0 || lapTime < bestLapTime) {
                           bestLapTime = lapTime;
                        }
                        if (actor.hasFinished()) {
                           recordPlayerFinish();
                           finishGap = ranking != null && ranking[racerCount - 1] == player && racerBehindGap != -2147483647
                                 ? -racerBehindGap >> 14 : 0;
                           switch (raceMode) {
                              case 3:
                              case 6:
                              case 7:
                                 break;
                              case 4:
                              case 5:
                                 if (level.state == 32) {
                                    finishRace(finishGap > 0);
                                    TextBuffer message = texts.getCurrent();
                                    texts.add(texts.getItem(198));
                                    messageTimer = 0;
                                    showMessage(message);
                                    level.setState(34);
                                 }
                                 break;
                              default:
                                 endRace();
                                 break;
                           }
                        }
                        if (mode == 1) {
                           if (raceOutcome() == -1) {
                              level.setState(35);
                           } else {
                              level.setState(34);
                           }
                        } else if (mode == 2) {
                           if (raceOutcome() == -1) {
                              level.setState(35);
                           } else {
                              level.setState(34);
                           }
                        }
                     } else if (!isPlayer && actor.hasFinished() && level.state == 32) {
                        switch (raceMode) {
                           case 4:
                           case 5:
                              {
                                 finishRace(false);
                                 TextBuffer message = texts.getCurrent();
                                 texts.add(texts.getItem(197));
                                 messageTimer = 0;
                                 showMessage(message);
                                 level.setState(35);
                                 break;
                              }
                           default:
                              break;
                        }
                     }
                  }
                  if (previous > position << 1 || (ruleFlags & 2) != 0) {
                     actor.syncPosition();
                  }
                  if (!actor.isLapArmed() && actor.isRacing() && actor.sectorIndex() > 2) {
                     actor.setLapArmed(true);
                  }
               }
               if (collectGates == null && timeGates == null) {
                  if (collectGates == null && timeGates == null && actor.isPlayer()) {
                     updateCheckpoints(dt);
                  }
               } else {
                  // gates are crossed between the previous and the current position
                  if (actor.isPlayer() && raceMode == 1) {
                     blinkTimer += dt;
                     blinkTimer = blinkTimer > 200 ? -200 : blinkTimer;
                     int[] states = gateStates[0];
                     for (int g = 0; g < collectGates.length; g++) {
                        if (states[g] <= 0) {
                           int warnAt = gatePositions[collectGates[g]] - 1638400;
                           if (previous < warnAt && position >= warnAt) {
                              playSound(265, true, false);
                           }
                           int passAt = gatePositions[collectGates[g]] - 131072;
                           if (previous < passAt && position >= passAt) {
                              collectGate(g, actor.speed(), actor);
                           }
                        }
                     }
                     updateCheckpoints(dt);
                  } else if (actor.isPlayer() && raceMode == 2) {
                     blinkTimer += dt;
                     blinkTimer = blinkTimer > 200 ? -200 : blinkTimer;
                     boolean[] passed = gatePassed;
                     for (int g = 0; g < gatePassed.length; g++) {
                        boolean done = passed[g];
                        timeWarning = false;
                        if (!done) {
                           if (timeLeft / 1000 <= 0) {
                              endRace();
                           }
                           if (timeLeft / 1000 <= 10) {
                              timeWarning = true;
                              TextBuffer message = texts.getCurrent();
                              texts.select(timeLeft / 1000);
                              texts.add(texts.getItem(54));
                              showMessage(message, false);
                           }
                           int warnAt = timeGatePositions[timeGates[g]] - 1638400;
                           if (previous < warnAt && position >= warnAt && !timeWarning && !muteGates) {
                              playSound(267, true, false);
                           }
                           int passAt = timeGatePositions[timeGates[g]] - 131072;
                           if (previous < passAt && position >= passAt) {
                              if (g + 1 < gateBonuses.length) {
                                 gateBonuses[g + 1] = gateBonuses[g + 1] + timeLeft;
                                 timeLeft = gateBonuses[g + 1];
                              }
                              gatePassed[g] = true;
                              timeWarning = false;
                              vibrate(500);
                              gatesPassed++;
                              if (!muteGates) {
                                 TextBuffer message = texts.getCurrent();
                                 texts.select(timeLeft / 1000);
                                 texts.add(new TextBuffer(" "));
                                 texts.add(texts.getItem(53));
                                 messageTimer = 0;
                                 showMessage(message);
                              }
                           }
                        }
                     }
                     updateCheckpoints(dt);
                  }
                  if (actor.isOpponent() && raceMode == 1) {
                     int[] states = gateStates[actor.racerIndex()];
                     for (int g = 0; g < collectGates.length; g++) {
                        if (states[g] <= 0) {
                           int passAt = gatePositions[collectGates[g]] - 131072;
                           if (previous < passAt && position >= passAt) {
                              collectGate(g, actor.speed(), actor);
                           }
                        }
                     }
                  }
                  actor.commitPosition();
               }
               if (!actor.isPlayer()) {
                  int relative = actor.relativePosition();
                  int lateral = Math.abs(actor.lateralOffset());
                  if (!actor.isRangeLocked()) {
                     actor.setInRange(lateral < 1048576 || freeRoam);
                  }
                  if (actor.isKind(4L)) {
                     if (relative >= 0 && (relative < aheadDistance || nearestAhead == null)) {
                        nearestAhead = actor;
                        aheadDistance = relative;
                     } else if (relative < 0 && (relative > behindDistance || nearestBehind == null)) {
                        nearestBehind = actor;
                        behindDistance = relative;
                     }
                  }
                  if (actor.isRacer()) {
                     if (relative >= 0 && (relative < racerAheadDistance || racerAhead == null)) {
                        racerAhead = actor;
                        racerAheadDistance = relative;
                     } else if (relative < 0 && (relative > racerBehindDistance || racerBehind == null)) {
                        racerBehind = actor;
                        racerBehindDistance = relative;
                     }
                     if (raceMode == 3 && pursuerCount > 0) {
                        if (lateral > 1048576) {
                           actor.setInRange(false);
                           actor.deactivate();
                        } else {
                           actor.setCollidable(false);
                           actor.setAnimation((short) 11);
                           actor.setState(128L);
                        }
                     }
                  }
                  if (session.targetCount() > 0 && progressCount >= session.targetCount() && actor.category == 4) {
                     if (lateral > 1048576) {
                        actor.setInRange(false);
                        actor.deactivate();
                        if (raceMode == 7) {
                           if (progressCount + 1 >= session.targetCount()) {
                              level.setState(34);
                              grantReward();
                              playSound(195, true, false);
                           } else {
                              level.setState(35);
                              playSound(196, true, false);
                           }
                        }
                     } else {
                        actor.setCollidable(false);
                        actor.setAnimation((short) 11);
                        actor.setState(128L);
                     }
                  }
                  if (actor.isKind(1L)) {
                     if (relative > 0) {
                        if (Math.abs(relative - 1245184) < 65536) {
                           blockedAhead = true;
                        }
                     } else if (Math.abs(relative + 65536) < 65536) {
                        blockedBehind = true;
                     }
                  }
                  if (actor.isKind(2147483648L) && relative < -2490368) {
                     if (bonusActor == actor) {
                        bonusActor = null;
                     }
                     actor.deactivate();
                  }
                  if (!this.player.isCrashed() && actor.isKind(2147483648L) && relative < 0 && actor.hasState(536870912L)) {
                     actor.clearState(536870912L);
                  }
               }
               actor.setUpdated(false);
            }
         }
      }
      if (session.gameType() == 0) {
         if (pursuerCount <= 0) {
            if (nearRival) {
               nearRival = false;
            }
         } else {
            int factor;
            int rate = (factor = session.difficultyFactor(session.difficulty())) != 0 ? factor : 131072;
            Car target;
            if (nearestBehind != null && nearestAhead != null) {
               target = Math.abs(nearestBehind.relativePosition()) < Math.abs(nearestAhead.relativePosition()) ? nearestBehind : nearestAhead;
            } else if (nearestBehind != null) {
               target = nearestBehind;
            } else {
               target = nearestAhead;
            }
            if (target != null) {
               if (player.speed() < player.maxSpeed() * 3 / 4) {
                  changeChaseGap(dt * rate / 1000);
               } else {
                  changeChaseGap(-(dt * rate / 600));
               }
               Car self = player;
               boolean close = self != null && target != null
                     ? !self.isPlayer() && !target.isPlayer() ? false
                     : Math.abs(self.lateralGap(target)) > 196608 ? false : Math.abs(self.forwardGap(target)) <= 131072 : false;
               if (nearRival != close) {
                  nearRival = close;
               }
               if (player.speed() < 163840 && Math.abs(target.relativePosition()) < 196608) {
                  changeChaseGap(dt * rate / 300);
               }
               if (chaseGap >= 10485760) {
                  level.setState(36);
               } else if (chaseGap <= -10485760) {
                  failChase();
               }
               if (pursuerCount >= 2) {
                  for (int i = 0; i < actors.length; i++) {
                     Car other;
                     if ((other = actors[i]).isActive() && other.isKind(4L) && other.relativePosition() < -655360
                           && (other != nearestBehind || nearestAhead != null) && raceMode != 3) {
                        catchActor(other);
                        other.deactivate();
                     }
                  }
               }
            }
         }
      }
      closestAhead = nearestAhead;
      closestBehind = nearestBehind;
      closestRacerAhead = racerAhead;
      closestRacerBehind = racerBehind;
      racerBehindGap = racerBehindDistance;
   }

   private void updateBackgroundActors(int dt) {
      for (int i = 0; i < actors.length; i++) {
         Car actor;
         if ((actor = actors[i]).isActive() && actor.isKind(4194304L)) {
            actor.update(dt);
         }
      }
   }

   public final void spawnBonus(int segment, int offset, int value) {
      if (bonusActor == null) {
         playSound(264, true, true);
         bonusActor = spawnActor(31, -1, segment, offset);
         bonusActor.setVariant(value);
         assignRole(bonusActor, 6);
         sortByPosition();
      }
   }

   public final void addTraffic() {
      trafficCount++;
   }

   public final void removeTraffic() {
      trafficCount--;
   }

   public final void addObstacle() {
      obstacleCount++;
   }

   public final void removeObstacle() {
      obstacleCount--;
   }

   public final void addRacer() {
      racerCount++;
   }

   public final void removeRacer() {
      racerCount--;
   }

   public final void beginOverride() {
      overrideCount++;
      currentState |= 1;
   }

   public final void endOverride() {
      overrideCount--;
      if (overrideCount <= 0) {
         currentState = baseState;
      }
   }

   private void updateTrafficSpawning(int dt) {
      int scaledDt = dt << 6;
      FixedMath game = session;
      Car self;
      int position = (self = this.player).position();
      int speed;
      int travelled = MathUtil.multiply(speed = self.speed(), scaledDt);
      Track track;
      int segment = (track = self.track()).segmentAt(position + 1245184);
      int flags = track.flagsOf(track.tileAt(segment));
      boolean clear = !blockedAhead && (flags & 2) == 0;
      spawnCountdown -= travelled;
      if (clear && speed > 245760) {
         int target = game.targetCount();
         if (spawnCountdown <= 0) {
            if (spawnCooldown >= 0) {
               spawnCooldown -= dt;
            }
            if (spawnTotal <= target + 2 && spawnTotal - progressCount <= 2) {
               game.countSpawn();
               int offset = session.random(0, laneRange);
               spawnedCount++;
               spawnActor(4, -1, segment, offset).setAnimation((short) 3);
               spawnedCount++;
               spawnTotal++;
               nextSpawnDelay = randomDelay(spawnDelayMin, spawnDelayMax);
               spawnDistance = randomDistance(786432, 5324800);
               spawnCountdown = randomInterval(spawnIntervalMin, spawnIntervalMax);
               sortByPosition();
            }
         }
      }
   }

   private void assignRacerIndices() {
      short index = 1;
      for (int i = 0; i < actors.length; i++) {
         if (actors[i] != null && actors[i].isOpponent()) {
            System.out.println("index " + index);
            actors[i].setIndex(index++);
         }
      }
   }

   public final Car findActorByType(int type) {
      for (int i = 0; i < 30; i++) {
         if (actors[i].typeId() == type) {
            return actors[i];
         }
      }
      return null;
   }

   private void buildSortedLists() {
      int racers = 0;
      for (int i = 0; i < actors.length; i++) {
         Car actor = actors[actors.length - i - 1];
         cars[i] = actor;
         if (ranking != null && actor.isRacer()) {
            ranking[racers] = actor;
            racers++;
         }
      }
   }

   private void sortByPosition() {
      Car[] sorted;
      int last = (sorted = this.cars).length;
      boolean done = false;
      last--;
      while (!done) {
         done = true;
         for (int i = 0; i < last; i++) {
            int position = sorted[i].position();
            if (sorted[i + 1].position() < position) {
               Car swapped = sorted[i];
               sorted[i] = sorted[i + 1];
               sorted[i + 1] = swapped;
               done = false;
            }
         }
         last--;
      }
   }

   private void sortRanking() {
      Car[] sorted;
      int length = (sorted = this.ranking).length;
      boolean done = false;
      int last = length - 1;
      while (!done) {
         done = true;
         for (int i = 0; i < last; i++) {
            int position = sorted[i].position();
            int nextPosition = sorted[i + 1].position();
            int laps = sorted[i].lapsCompleted();
            int nextLaps = sorted[i + 1].lapsCompleted();
            boolean racing = sorted[i].isRacing();
            boolean nextRacing = sorted[i + 1].isRacing();
            boolean swap;
            if (racing && !nextRacing) {
               swap = true;
            } else if (racing || !nextRacing) {
               if ((ruleFlags & 1) != 0) {
                  if (nextLaps < laps) {
                     swap = true;
                  } else if (laps == nextLaps && nextPosition < position) {
                     swap = true;
                  } else {
                     swap = false;
                  }
               } else if (nextPosition < position) {
                  swap = true;
               } else {
                  swap = false;
               }
            } else {
               swap = false;
            }
            if (swap) {
               Car swapped = sorted[i];
               sorted[i] = sorted[i + 1];
               sorted[i + 1] = swapped;
               done = false;
            }
         }
         last--;
      }
      // the leader ends up last in the array and gets rank 0
      int playerRank = player.rank();
      for (int i = 0; i < length; i++) {
         sorted[i].setRank(length - i - 1);
      }
      if (playerRank != player.rank()) {
         updateRankDisplay(focusIndex);
      }
   }
}
