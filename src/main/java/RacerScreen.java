/*
 * Runs a pseudo-3D road racing game on a 128 by 128 screen as one state machine: the state field
 * decides what onUpdate simulates, which keys onKeyPressed accepts and what onPaint draws. A race
 * is built when a car is confirmed in state 2, which fills roadCurve, roadSlope, hazardSegments,
 * checkpoints and the rival arrays; onUpdate then moves the car one segment per 1000 units of
 * accumulated speed, and drawRoad projects the next ten segments from the same arrays. Steering
 * and throttle flags are set by key presses, cleared by releases and read each tick. Sound,
 * vibration, unlocked tracks, best laps and best scores are kept as one slash-separated string in
 * a record store and rewritten on settings exit and at each race finish.
 */
import java.util.Random;

final class RacerScreen implements GameScreen {
   private GameCanvasBase host;
   /**
    * Cycles 0 to 3 once per drawRoad call; in the crash state it picks which of the four spin
    * poses is drawn.
    */
   private int spinFrame = 0;
   /**
    * Screen y of the crashed car's bottom edge; it starts on the ground line (128 minus the car
    * sprite height) and the crash ends once it drops below that line again.
    */
   private int crashY = 0;
   /**
    * Upward speed of the crash bounce in pixels per tick; onUpdate lowers it by one each tick, so
    * the car rises, hangs and falls.
    */
   private int crashSpeed = 0;
   /**
    * Sideways push added to lateralOffset on each crash tick: +8 when the car was left of centre,
    * -8 otherwise.
    */
   private int crashDrift = 0;
   private ModeSwitch events;
   private TextRenderer textRenderer;
   private boolean soundOn = true;
   private boolean vibrationOn = true;
   /**
    * Which settings line is highlighted: true for sound, false for vibration.
    */
   private boolean settingsOnFirst = true;
   /**
    * Scale of the road projection: a row's half width is roadScale / row + 5, so 75 for the
    * nearest row 1 and 12 for the farthest row 10.
    */
   private int roadScale = 70;
   private boolean steerLeft = false;
   private boolean steerRight = false;
   private boolean accelHeld = false;
   private boolean brakeHeld = false;
   /**
    * Set once every control is released; while set, onUpdate applies a speed-dependent drag.
    */
   private boolean coasting = false;
   private boolean blinkPhase = false;
   /**
    * Zero when idle; reaching a checkpoint raises it to 1, then drawRoad counts it up past 15 back
    * to 0 while it flashes image 7.
    */
   private byte flashTimer = 0;
   /**
    * Ticks of the current lap, reset at each lap end and capped at 100980. Every display divides
    * by 17 to get seconds, so the cap shows as 99:00:00.
    */
   private int raceTime = 0;
   /**
    * Race score for tracks 0 and 1; each finished lap adds 100980 minus that lap's ticks, so
    * faster laps score more.
    */
   private int[] totalScores = new int[]{0, 0};
   private int[] bestScores = new int[]{0, 0};
   /**
    * Car's sideways position, 0 in the road's middle; the segment step clamps it to ±155 and then
    * ±151, and beyond ±150 or ±200 it counts as running against the border.
    */
   private int lateralOffset = 0;
   /**
    * Steering heading; only its difference from roadCenter is used, and steering keeps that
    * difference within ±50.
    */
   private int targetOffset = 0;
   /**
    * Running sum of roadCurve over passed segments. Because targetOffset does not follow it, a
    * bend changes targetOffset - roadCenter on its own, and that difference drifts the car
    * sideways unless the player steers against it.
    */
   private int roadCenter = 0;
   /**
    * 0 straight, 1 and 2 leaning left, 3 and 4 leaning right; drawRoad draws 3 and 4 as mirrored
    * copies of frames 1 and 2.
    */
   private byte carFrame = 0;
   private int segmentIndex = 0;
   /**
    * Progress inside the current segment: speed is added each tick and each full 1000 moves one
    * segment, so speed 500 advances a segment every second tick.
    */
   private int distanceAccum = 0;
   private int speed = 0;
   /**
    * Chosen car, 0 to 2.
    */
   private byte carIndex = 0;
   /**
    * Track chosen on the track screen, 0 or 1; indexes fuelRefills, bestLapTimes and totalScores.
    */
   private byte menuTrack = 0;
   private byte mainMenuIndex = 0;
   private Random rng = null;
   /**
    * Four segment indexes: a quarter, half and three quarters of the lap, then 0. Only the next
    * one in order is checked, and reaching it adds fuel.
    */
   private int[] checkpoints;
   /**
    * Fuel added at each checkpoint, indexed by track; a race starts with this amount plus 20.
    */
   private static final byte[] fuelRefills = new byte[]{32, 30, 25};
   private int checkpointIndex = 0;
   /**
    * One curve value per segment, length trackLength, built when a car is confirmed; positive and
    * negative values bend the road opposite ways.
    */
   private byte[] roadCurve;
   /**
    * One vertical slope value per segment, added by drawRoad to row heights to make hills.
    */
   private byte[] roadSlope;
   /**
    * Lap being driven, 1 to 3; it becomes 4 on the tick the race finishes.
    */
   private byte lapNumber = 1;
   private int trackLength = 0;
   /**
    * Pending bend warning: -2, -1, 1 or 2 by direction and strength, shown while turnWarningTimer
    * runs.
    */
   private byte turnWarning = 0;
   private int turnWarningTimer = 0;
   /**
    * Per-car tables indexed by carIndex: throttle strength, top speed and steering step.
    */
   private final int[] accelTable = new int[]{1500, 2300, 5000};
   private final int[] speedCap = new int[]{1000, 900, 930};
   private final int[] steerStep = new int[]{5, 3, 7};
   /**
    * Rival cars on the track: 8 on track 0, 12 on track 1, 15 on track 2.
    */
   private int rivalCount = 8;
   /**
    * Parallel arrays of length rivalCount, one entry per rival, all reallocated when a race is
    * built.
    */
   private byte[] rivalCarType;
   private byte[] rivalCarKind;
   private int[] rivalSegment;
   private int[] rivalSpeed;
   private int[] rivalLane;
   /**
    * Progress of each rival inside its segment, counted to 1000 like distanceAccum.
    */
   private int[] rivalProgress;
   /**
    * Screen x of each rival's centre, written by drawRoad and read by onUpdate's collision test,
    * so collisions use the last painted position.
    */
   private int[] rivalScreenX;
   /**
    * Segment pairs: entry 2k is where hazard k starts and entry 2k+1 where it ends.
    */
   private int[] hazardSegments;
   /**
    * Ticks since fuel last dropped; at 17 it resets and fuel falls by one.
    */
   private byte fuelTick = 0;
   private byte fuel = 0;
   /**
    * Ticks spent in the current state, used by the timed states 0, 1, 4 and 6.
    */
   private int stateTicks = 0;
   /**
    * Highest track index that can be started; raised by finishing the track below it.
    */
   private byte unlockedTracks = 0;
   /**
    * Shortest of the three lap times of the race just finished, reset to the cap of 100980 when a
    * race is built.
    */
   private int bestLapRaw = 100980;
   private int[] lapTimes = new int[]{100980, 100980, 100980};
   private int[] bestLapTimes = new int[]{100980, 100980, 100980};
   /**
    * Persistent store holding the encoded settings string as record 1.
    */
   private StringStore records;
   private int menuScroll = 0;
   /**
    * Flags returned by the last drawTextBox call: bit 1 allows scrolling up, bit 2 scrolling down.
    */
   private int textScrollFlags = 0;
   private int pauseCursor = 0;
   /**
    * State that opened the settings screen, so confirming settings can go back to the pause menu.
    */
   private int pausedFrom = 0;
   /**
    * Current screen: 0 splash, 1 title image, 2 car choice, 3 track choice, 4 countdown, 5 racing,
    * 6 finish, 7 out of fuel, 8 pause, 9 main menu, 10 instructions, 11 about, 12 settings, 13
    * high scores, 14 lap times, 15 crash.
    */
   private int state = 0;
   /**
    * True on a tick with rival or border contact; it shakes the car in drawRoad and keeps the
    * contact event mode.
    */
   private boolean inContact = false;
   /**
    * Per-row colours for rows 1 to 10; drawRoad alternates between the A and B tables to draw
    * stripes.
    */
   private int[] roadColorA;
   private int[] roadColorB;
   private int[] grassColorA;
   private int[] grassColorB;
   private boolean blinkToggle = false;
   private static Pivot menuCursorImage;
   private static Pivot countdownImage;
   private static Pivot timeUpImage;
   private static Pivot readyImage;
   private static Pivot finishImage;
   private static Pivot steerLeftImage;
   private static Pivot steerRightImage;
   private static Pivot gentleTurnImage;
   private static Pivot sharpTurnImage;
   private static Pivot titleLogo;
   private static Pivot lockedLogo;
   /**
    * Indexed [kind][frame]; only kind 0 exists, and the frame picks distance and lean.
    */
   private static Pivot[][] carFrames;
   private static Pivot[] flagFrames;
   private static Pivot titleBar;
   private static Pivot titleBarTop;
   private static Pivot progressTrack;
   private static Pivot progressMarker;
   private static Pivot[] spinFrames;
   /**
    * Indexed [kind][variant]; the player uses [0][carIndex] and rivals [kind][rivalCarType]. The
    * values go where other drawSprite calls pass an image number.
    */
   private static short[][] carColors;
   private static String[] mainMenuItems;
   private static String[] pauseMenuItems;
   private SpriteSheet resources;
   /**
    * True when this tick moved the car a segment; drawRoad then flips flipFrame so the stripes
    * move with the car.
    */
   private boolean segmentAdvanced = false;
   /**
    * Swaps which stripe colour goes on odd and even rows.
    */
   private boolean flipFrame = false;

   /**
    * Uses the host's screen buffer as the image source for all drawing. It then opens the settings
    * store: an empty store is seeded with the defaults encoded from the field initialisers,
    * otherwise record 1 is parsed. It starts in splash state 0.
    */
   RacerScreen(GameCanvasBase host) {
      this.host = host;
      this.resources = host.getScreenBuffer();
      this.textRenderer = new TextRenderer();
      this.events = new ModeSwitch();
      this.records = new StringStore("N40_EN_RoadRacerExtremeBronze");
      if (this.records.getRecordCount() == 0) {
         this.records.setString(this.encodeSettings());
      } else {
         this.loadSettings(this.records.getString(1));
      }

      this.initColors();
      this.resources.clearImages();
      this.state = 0;
      // Timing here counts ticks, not milliseconds.
      host.setFrameDelay(58);
   }

   /**
    * Fills rows 1 to 10 of the four colour tables; index 0 is left unset because drawRoad only
    * uses rows 1 to 10.
    */
   private void initColors() {
      this.roadColorA = new int[11];
      this.roadColorB = new int[11];
      this.grassColorA = new int[11];
      this.grassColorB = new int[11];

      for(int i = 10; i > 0; --i) {
         // Road shades are tinted by -8 per row index, so neighbouring rows differ; the grass
         // factor of 0 gives every row the same tint of its base colour.
         this.roadColorA[i] = GfxUtil.tintColor(-7835285, i * -8);
         this.roadColorB[i] = GfxUtil.tintColor(-7835285, i * -8);
         this.grassColorA[i] = GfxUtil.tintColor(-6710887, i * 0);
         this.grassColorB[i] = GfxUtil.tintColor(-7829368, i * 0);
      }

   }

   /**
    * Splits the record on '/' and parses the fields in the order encodeSettings writes them. Only
    * text followed by a '/' becomes a field, so the '*' padding after the last slash is dropped.
    */
   private void loadSettings(String data) {
      int fieldIndex = 0;
      int length = data.length();
      String current = "";
      String[] fields = new String[8];

      for(int i = 0; i < length; ++i) {
         if (data.charAt(i) != '/') {
            current = current + data.charAt(i);
         } else {
            fields[fieldIndex] = current;
            current = "";
            ++fieldIndex;
         }
      }

      // A missing field leaves null in fields and a non-number makes parseInt throw. Either one
      // ends parsing here, and the settings not yet assigned keep their current values. Any text
      // other than "true" reads as false.
      try {
         if (fields[0].equals("true")) {
            this.soundOn = true;
         } else {
            this.soundOn = false;
         }

         if (fields[1].equals("true")) {
            this.vibrationOn = true;
         } else {
            this.vibrationOn = false;
         }

         this.unlockedTracks = (byte)Integer.parseInt(fields[2]);
         this.bestLapTimes[0] = Integer.parseInt(fields[3]);
         this.bestLapTimes[1] = Integer.parseInt(fields[4]);
         this.bestLapTimes[2] = Integer.parseInt(fields[5]);
         this.bestScores[0] = Integer.parseInt(fields[6]);
         this.bestScores[1] = Integer.parseInt(fields[7]);
      } catch (Exception e) {
      }

   }

   /**
    * Rewrites record 1; called when leaving the settings screen and when a race finishes.
    */
   private void saveSettings() {
      this.records.saveString(this.encodeSettings(), 1);
   }

   /**
    * Writes eight fields, each followed by '/'. With the defaults the text is
    * true/true/0/100980/100980/100980/0/0/, 37 characters, so three '*' are added to reach 40.
    */
   private String encodeSettings() {
      String encoded = this.soundOn + "/" + this.vibrationOn + "/" + this.unlockedTracks + "/" + this.bestLapTimes[0] + "/" + this.bestLapTimes[1] + "/" + this.bestLapTimes[2] + "/" + this.bestScores[0] + "/" + this.bestScores[1] + "/" + "";

      // pad the record to a fixed minimum length
      for(int length = encoded.length(); length < 40; ++length) {
         encoded = encoded + "*";
      }

      return encoded;
   }

   /**
    * Runs one tick. States 0, 1 and 4 time their screens and return, and the other non-race states
    * only count stateTicks. States 5 and 15 reach the race simulation after the switch, which
    * updates steering, speed, rivals, segment advance, laps, checkpoints, fuel, collisions and the
    * lap clock in that order.
    */
   public final void onUpdate() {
      switch(this.state) {
      case 0:
         // The splash lasts 52 ticks before the title image.
         if (this.stateTicks > 51) {
            this.stateTicks = 0;
            this.state = 1;
         }

         ++this.stateTicks;
         return;
      case 1:
         // The title image gives way to the main menu on its third tick, or earlier on any key.
         if (this.stateTicks > 1) {
            if (this.soundOn && this.events != null) {
               Indicator.stopSound();
            }

            this.gotoTitle();
         }

         ++this.stateTicks;
         return;
      case 4:
         // The countdown runs 52 ticks before racing starts; onPaint switches its banner after
         // tick 30.
         if (this.stateTicks > 51) {
            this.gotoRace();
         }

         ++this.stateTicks;
         return;
      case 5:
         break;
      case 15:
         // The bounce continues while the car is at or above the ground line. With crashSpeed 7
         // the y values run 98, 93, 89, 86, 84, 83, 83, 84 and so on until y passes 104. Because
         // this branch breaks instead of returning, the race logic below also runs on every crash
         // tick.
         if (this.crashY <= 128 - carFrames[0][0].height) {
            --this.crashSpeed;
            // The heading eases back to roadCenter by 3 per tick and stops exactly on it instead
            // of overshooting.
            if (this.targetOffset - this.roadCenter < 0) {
               this.targetOffset += 3;
               if (this.targetOffset - this.roadCenter > 0) {
                  this.targetOffset = this.roadCenter;
               }
            } else if (this.targetOffset - this.roadCenter > 0) {
               this.targetOffset += -3;
               if (this.targetOffset - this.roadCenter < 0) {
                  this.targetOffset = this.roadCenter;
               }
            }

            this.lateralOffset += this.crashDrift;
            this.crashY -= this.crashSpeed;
            break;
         }

         // Landing ends the crash at standstill; the race logic below still runs this tick.
         this.speed = 0;
         this.gotoRace();
         break;
      default:
         ++this.stateTicks;
         return;
      }

      // Cleared each tick and set again below by a rival or border contact; if it stays false the
      // contact event mode is cleared at the end.
      this.inContact = false;
      boolean insideHazard = false;
      boolean atHazardEnd = false;

      // Scans the ten segments ahead. insideHazard needs a segment at least 10 past a hazard start
      // and at least 10 before its end, and atHazardEnd a segment exactly on an end. Border
      // contact crashes the car only while one of them is set.
      for(int ahead = 1; ahead <= 10; ++ahead) {
         for(int h = 0; h < this.hazardSegments.length; h += 2) {
            if (this.segmentIndex + ahead == this.hazardSegments[h]) {
               // A hazard's start row is drawn, but is no crash by itself.
            } else if (this.segmentIndex + ahead >= this.hazardSegments[h] + 10 && this.segmentIndex + ahead <= this.hazardSegments[h + 1] - 10) {
               insideHazard = true;
            } else if (this.segmentIndex + ahead == this.hazardSegments[h + 1]) {
               atHazardEnd = true;
            }
         }
      }

      // The first steering tick shows lean frame 1 and later ticks frame 2; after release the
      // frame steps back 2, 1, 0 over three ticks.
      if (this.steerLeft) {
         if (this.carFrame != 1 && this.carFrame != 2) {
            this.carFrame = 1;
         } else {
            this.carFrame = 2;
         }

         // Each tick moves the heading one unit left, plus one more when it lands on a multiple of
         // steerStep. With step 5, going from -4 to -5 jumps on to -6, so a smaller step steers
         // faster. Past -50 from roadCenter it is pinned.
         if (this.targetOffset - this.roadCenter > -50) {
            --this.targetOffset;
            if (this.targetOffset % this.steerStep[this.carIndex] == 0) {
               --this.targetOffset;
            }
         } else {
            this.targetOffset = this.roadCenter - 50;
         }
      } else if (this.steerRight) {
         if (this.carFrame != 3 && this.carFrame != 4) {
            this.carFrame = 3;
         } else {
            this.carFrame = 4;
         }

         if (this.targetOffset - this.roadCenter < 50) {
            ++this.targetOffset;
            if (this.targetOffset % this.steerStep[this.carIndex] == 0) {
               ++this.targetOffset;
            }
         } else {
            this.targetOffset = this.roadCenter + 50;
         }
      } else if (this.carFrame == 4) {
         this.carFrame = 3;
      } else if (this.carFrame == 2) {
         this.carFrame = 1;
      } else {
         this.carFrame = 0;
      }

      // The brake only acts with no throttle or steering held, taking 50 off per tick.
      if (!this.accelHeld && !this.steerLeft && !this.steerRight) {
         if (this.brakeHeld) {
            this.speed -= 50;
         }
      } else {
         // Throttle or steering lifts speed to at least 200 at once, so steering also applies the
         // throttle gain below.
         if (this.speed < 200) {
            this.speed = 200;
         }

         // Acceleration shrinks as speed grows, and at least 5 is always added. For car 0 it is
         // 1500 / 300 + 5 = 10 per tick at speed 200, and 1500 / 1000 + 5 = 6 at 900. The result
         // is then capped by speedCap for the chosen difficulty.
         this.speed += this.accelTable[this.carIndex] / (this.speed + 100) + 5;
         if (this.speed > this.speedCap[this.carIndex]) {
            this.speed = this.speedCap[this.carIndex];
         }
      }

      // Braking can go below 0, so speed is clamped before the drag formulas divide by speed + 1
      // and speed + 100.
      if (this.speed < 0) {
         this.speed = 0;
      }

      // Coasting drag grows as speed falls: 7000 / 501 = 13 at speed 500 and 69 at 100. It can go
      // negative, which the clamp below catches.
      if (this.coasting) {
         this.speed -= 7000 / (this.speed + 1);
      } else if (this.steerLeft || this.steerRight) {
         if (this.speed > 800) {
            // Above speed 800, steering costs more than the throttle gives back. For car 0 at 900
            // that is 1800 / 1000 + 5 = 6.
            this.speed -= (this.accelTable[this.carIndex] + 300) / (this.speed + 100) + 5;
         } else {
            // Below 800 the drag is 1000 / (speed + 100) + 5. Car 0 at speed 400 loses 7 here but
            // gained 1500 / 500 + 5 = 8 above, so it still speeds up slowly.
            this.speed -= 1000 / (this.speed + 100) + 5;
         }
      }

      // Rivals move like the player: progress 1000 is one segment, and passing the last segment
      // wraps to 0. A rival at 500 moves a segment every second tick.
      for(int rival = 0; rival < this.rivalCount; ++rival) {
         this.rivalProgress[rival] += this.rivalSpeed[rival];
         if (this.rivalProgress[rival] >= 1000) {
            this.rivalProgress[rival] -= 1000;
            ++this.rivalSegment[rival];
            if (this.rivalSegment[rival] + 1 > this.trackLength) {
               this.rivalSegment[rival] = 0;
            }
         }
      }

      if (this.speed < 0) {
         this.speed = 0;
      }

      // the car stops advancing while pushed against the road border
      boolean canAdvance = true;
      if (this.lateralOffset > 150 && this.targetOffset - this.roadCenter > 0) {
         canAdvance = false;
      } else if (this.lateralOffset < -150 && this.targetOffset - this.roadCenter < 0) {
         canAdvance = false;
      }

      this.distanceAccum += this.speed;
      this.segmentAdvanced = false;
      // Speed is at most 1000 after the caps, so a tick advances one segment at most.
      if (this.distanceAccum >= 1000) {
         this.distanceAccum -= 1000;
         // Against the border the segment is not counted, but the lateral, lap and checkpoint
         // steps below still run.
         if (canAdvance) {
            ++this.segmentIndex;
            this.segmentAdvanced = true;
         }

         // Without steering the car drifts by the heading difference scaled by speed: a difference
         // of 20 at speed 650 moves it 20 * 650 / 1300 = 10.
         if (!this.steerLeft && !this.steerRight) {
            this.lateralOffset += (this.targetOffset - this.roadCenter) * this.speed / 1300;
            if (this.lateralOffset > 155) {
               this.lateralOffset = 155;
            }

            if (this.lateralOffset < -155) {
               this.lateralOffset = -155;
            }
         } else {
            // While steering the whole difference is applied each segment. Hitting ±155 also
            // halves the difference, so the car stops pressing outward as hard.
            this.lateralOffset += this.targetOffset - this.roadCenter;
            if (this.lateralOffset > 155) {
               this.lateralOffset = 155;
               this.targetOffset += (this.roadCenter - this.targetOffset) / 2;
            }

            if (this.lateralOffset < -155) {
               this.lateralOffset = -155;
               this.targetOffset += (this.roadCenter - this.targetOffset) / 2;
            }
         }

         // Steering left above speed 600 while the heading is still more than 5 right of
         // roadCenter, or the mirror case, switches to event mode 6. A segment step without either
         // case returns mode 6 to mode 0.
         if (this.steerLeft && this.speed > 600 && this.targetOffset - this.roadCenter > 5) {
            if (this.soundOn && this.events != null && this.events.mode != 6) {
               Indicator.stopSound();
               this.events.switchToMode6();
            }
         } else if (this.steerRight && this.speed > 600 && this.targetOffset - this.roadCenter < -5) {
            if (this.soundOn && this.events != null && this.events.mode != 6) {
               Indicator.stopSound();
               this.events.switchToMode6();
            }
         } else if (this.events != null && this.events.mode == 6) {
            this.events.switchToMode0();
            Indicator.stopSound();
         }

         // Passing the last segment wraps to 0 and stores raceTime for the lap just driven; lap 1
         // goes into lapTimes[0].
         if (this.segmentIndex + 1 > this.trackLength) {
            this.segmentIndex = 0;
            this.lapTimes[this.lapNumber - 1] = this.raceTime;
            ++this.lapNumber;
            if (this.menuTrack < 2) {
               this.totalScores[this.menuTrack] += 100980 - this.raceTime;
            }

            // After the third lap: unlock the next track, keep the best single lap and the higher
            // race score, persist them, and switch to finish state 6.
            if (this.lapNumber > 3) {
               // Finishing track 0 while unlockedTracks is 0 raises it to 1; finishing track 2
               // unlocks nothing.
               if (this.menuTrack != 2 && this.menuTrack >= this.unlockedTracks) {
                  this.unlockedTracks = (byte)(this.menuTrack + 1);
               }

               for(int i = 0; i < 3; ++i) {
                  if (this.lapTimes[i] < this.bestLapRaw) {
                     this.bestLapRaw = this.lapTimes[i];
                  }
               }

               if (this.bestLapRaw < this.bestLapTimes[this.menuTrack]) {
                  this.bestLapTimes[this.menuTrack] = this.bestLapRaw;
               }

               for(int i = 0; i < 2; ++i) {
                  if (this.totalScores[i] > this.bestScores[i]) {
                     this.bestScores[i] = this.totalScores[i];
                  }
               }

               this.saveSettings();
               if (this.soundOn && this.events != null) {
                  Indicator.stopSound();
                  this.events.switchToMode4();
               }

               this.resources.clearImages();
               // segmentIndex is 0 here, so this leaves the car on segment 1 for the finish view.
               this.segmentIndex = (this.segmentIndex + 1) % this.trackLength;
               this.stateTicks = 0;
               this.state = 6;
            } else {
               // The clock restarts, so each lapTimes entry holds one lap, not a running total.
               this.raceTime = 0;
            }
         }

         // Checkpoints are taken strictly in order. checkpoints[3] is 0, so crossing the start
         // line also refills before the index wraps back to 0. Fuel rises by 32 on track 0 and 30
         // on track 1 and is capped at 99 below.
         if (this.state != 6 && this.state != 7 && this.checkpoints[this.checkpointIndex] == this.segmentIndex) {
            ++this.flashTimer;
            ++this.checkpointIndex;
            if (this.checkpointIndex >= this.checkpoints.length) {
               this.checkpointIndex = 0;
            }

            if (this.soundOn && this.events != null) {
               this.events.switchToMode0();
            }

            this.fuel += fuelRefills[this.menuTrack];
         }

         // The bend of the segment just entered shifts roadCenter; a curve of 2 held for 25
         // segments moves it by 50, which the player must steer against.
         this.roadCenter += this.roadCurve[(this.segmentIndex + 1) % this.trackLength];
         if (this.lateralOffset > 151) {
            this.lateralOffset = 151;
         } else if (this.lateralOffset < -151) {
            this.lateralOffset = -151;
         }

         // Looks 9 and 10 segments ahead. When the curve changes sign or strength between them, a
         // turn warning is started: ±1 for a gentle bend and ±2 for a sharp one. drawRoad shows it
         // while turnWarningTimer counts from 1 to 14.
         int nearSegment = (this.segmentIndex + 9) % this.trackLength;
         int farSegment = (this.segmentIndex + 10) % this.trackLength;
         if (canAdvance) {
            if (this.roadCurve[farSegment] <= -2 && this.roadCurve[nearSegment] > -2) {
               this.turnWarning = -2;
               this.turnWarningTimer = 1;
            } else if (this.roadCurve[farSegment] < 0 && this.roadCurve[nearSegment] >= 0) {
               this.turnWarning = -1;
               this.turnWarningTimer = 1;
            } else if (this.roadCurve[farSegment] >= 2 && this.roadCurve[nearSegment] < 2) {
               this.turnWarning = 2;
               this.turnWarningTimer = 1;
            } else if (this.roadCurve[farSegment] > 0 && this.roadCurve[nearSegment] <= 0) {
               this.turnWarning = 1;
               this.turnWarningTimer = 1;
            }
         }
      }

      // Fuel falls one unit every 17 ticks, the same 17 ticks the displays count as a second. It
      // is capped at 99 and never goes below 0; onPaint ends the race when it reaches 0.
      ++this.fuelTick;
      if (this.fuel > 99) {
         this.fuel = 99;
      }

      if (this.fuelTick >= 17) {
         this.fuelTick = 0;
         --this.fuel;
         if (this.fuel < 0) {
            this.fuel = 0;
         }
      }

      // Only rivals on the next segment can touch the car, which sits at screen x 64. Widths lose
      // 3 pixels, so both halves are 20 for kind 0. A rival at x 80 overlaps because 64 + 20 = 84
      // > 80 - 20 = 60, but one at x 110 does not, since 84 is less than 90.
      for(int rival = 0; rival < this.rivalCount; ++rival) {
         if (this.rivalSegment[rival] == this.segmentIndex + 1) {
            int playerWidth = carFrames[0][0].width - 3;
            int rivalX = this.rivalScreenX[rival];
            int rivalWidth = carFrames[this.rivalCarKind[rival]][0].width - 3;
            boolean overlap = false;
            if (64 < rivalX) {
               if (64 + playerWidth / 2 > rivalX - rivalWidth / 2) {
                  overlap = true;
               }
            } else if (rivalX + rivalWidth / 2 > 64 - playerWidth / 2) {
               overlap = true;
            }

            if (overlap) {
               this.inContact = true;
               // Hitting a rival more than 300 faster than it crashes the car. Otherwise the car
               // is slowed to 100 below the rival's speed, or to 0.
               if (this.speed - this.rivalSpeed[rival] > 300) {
                  this.startCrash();
               }

               if (this.events != null && this.soundOn && this.events.mode != 5) {
                  this.events.switchToMode5();
               }

               if (this.events != null && this.vibrationOn) {
                  Indicator.vibrate();
               }

               if (this.speed > this.rivalSpeed[rival]) {
                  this.speed = this.rivalSpeed[rival] - 100;
                  if (this.speed < 0) {
                     this.speed = 0;
                  }
               }
            }
         }
      }

      // Beyond ±200 at over 330 the car shakes and vibrates, and crashes only near a hazard.
      if ((this.lateralOffset > 200 || this.lateralOffset < -200) && this.speed > 330) {
         this.inContact = true;
         if (this.events != null && this.soundOn && this.events.mode != 5) {
            this.events.switchToMode5();
         }

         if (this.events != null && this.vibrationOn) {
            Indicator.vibrate();
         }

         if (insideHazard || atHazardEnd) {
            this.startCrash();
         }
      }

      // Beyond ±150 at over 600 the car loses a twentieth of its speed per tick, for example 50 at
      // speed 1000.
      if ((this.lateralOffset > 150 || this.lateralOffset < -150) && this.speed > 600) {
         this.inContact = true;
         this.speed -= this.speed / 20;
         if (this.events != null && this.soundOn && this.events.mode != 5) {
            this.events.switchToMode5();
         }

         if (this.events != null && this.vibrationOn) {
            Indicator.vibrate();
         }

         if (insideHazard || atHazardEnd) {
            this.startCrash();
         }
      }

      // Mode 5 marks contact; it is dropped as soon as a tick passes without any.
      if (!this.inContact && this.events.mode == 5) {
         this.events.mode = -1;
      }

      ++this.raceTime;
      if (this.raceTime > 100980) {
         this.raceTime = 100980;
      }

      ++this.stateTicks;
   }

   /**
    * Handles a key by state. The digit character codes 50, 52, 53, 54 and 56 ('2', '4', '5', '6',
    * '8') share each case with a negative code, so both keys act alike.
    */
   public final void onKeyPressed(int key) {
      switch(this.state) {
      case 1:
         if (this.soundOn && this.events != null) {
            Indicator.stopSound();
         }

         this.gotoTitle();
         return;
      case 2:
         // difficulty selection before the race
         switch(key) {
         // Confirming resets every race field and builds the chosen track from the tables below,
         // then starts the countdown in state 4.
         case -20:
         case -16:
         case 53:
            this.resources.clearImages();
            this.segmentAdvanced = false;
            this.inContact = false;
            this.flashTimer = 0;
            this.lateralOffset = 0;
            this.targetOffset = 0;
            this.roadCenter = 0;
            this.carFrame = 0;
            this.distanceAccum = 0;
            this.speed = 0;
            this.checkpointIndex = 0;
            this.trackLength = 0;
            this.turnWarning = 0;
            this.turnWarningTimer = 0;
            this.fuelTick = 0;
            this.stateTicks = 0;
            this.raceTime = 0;
            this.bestLapRaw = 100980;
            this.totalScores = new int[]{0, 0};
            // Starting fuel is 52 on track 0 and 50 on track 1.
            this.fuel = (byte)(fuelRefills[this.menuTrack] + 20);
            this.lapNumber = 1;
            this.segmentIndex = 0;
            int writePos = 0;
            int hazardIndex = 0;
            int slopeIndex = 0;
            int[] curves;
            int[] hazards;
            int[] slopes;
            // curves: pairs of (curve, length); hazards: pairs of (position, offset); slopes: (position, slope, start, length)
            if (this.menuTrack == 0) {
               curves = new int[]{0, 40, 1, 10, 0, 25, 1, 18, 0, 40, 1, 18, 0, 30, -1, 18, 0, 25, 1, 18, 0, 15, 2, 25, 0, 30, 1, 18, 0, 70, -1, 12, 0, 25, -1, 13, 0, 40, -1, 15, 0, 60, 1, 8, 0, 30, -1, 18, 0, 35, -1, 18, 0, 15, -1, 18, 0, 30, 2, 23, 0, 25, 2, 20, 0, 70, 2, 20, 0, 30, 1, 14, 0, 15, 1, 12, 0, 35, -1, 12, 0, 30, -1, 8, 0, 60, 2, 20, 0, 40, 2, 20, 0, 25, 1, 13, 0, 30, 1, 15, 0, 10, -1, 10, 0, 50, 1, 8, 0, 40, -1, 8, 0, 45, 1, 8, 0, 25, -2, 25, 0, 30, 2, 25, 0, 10, -1, 15, 0, 30, 0, 20};
               hazards = new int[]{1, 10, 2, 20, 15, 20, 21, 10, 26, 10, 27, 10};
               slopes = new int[]{1, -1, 10, 40, 2, -4, 30, 20, 2, 1, 50, 30, 5, -1, 0, 20, 6, -2, 10, 30, 6, 1, 40, 20, 8, 1, 20, 30, 9, -2, 0, 30, 10, 2, 0, 30, 13, -5, 30, 30, 15, -2, 15, 20, 16, 1, 5, 30, 17, -2, 10, 20, 18, -1, 10, 20, 19, -1, 60, 10, 23, -3, 10, 20, 24, 3, 10, 20, 25, -2, 10, 20, 26, 2, 10, 20, 26, -1, 35, 40, 30, 1, 10, 10};
            } else {
               curves = new int[]{0, 10, 2, 50, 0, 10, -1, 10, 0, 10, -1, 20, 0, 10, -1, 10, 0, 30, -2, 15, 0, 10, 2, 15, 0, 20, 2, 20, 0, 60, -1, 10, 0, 10, 1, 10, 0, 10, -1, 10, 0, 10, 1, 10, 0, 10, -1, 10, 0, 10, 1, 10, 0, 10, -2, 20, 0, 60, 2, 50, 0, 20, 2, 15, 0, 10, -2, 15, 0, 10, 1, 10, 0, 80, -1, 20, 0, 20, 1, 20, 0, 10, 2, 15, -2, 20, 1, 20, 0, 30, 3, 20, 0, 10, 1, 10, 0, 10, -1, 10, 0, 10, 1, 15, 0, 40, -2, 20, 0, 30, 2, 20, 0, 60, 2, 20, 0, 10, 1, 15, 0, 70, 1, 10, 0, 10, -1, 20, 0, 10, 1, 10, 0, 10, -1, 25, 0, 10, -2, 15};
               hazards = new int[]{9, 0, 10, 0, 11, 0, 12, 0};
               slopes = new int[]{5, -3, 0, 50, 7, 2, 0, 30, 8, -2, 10, 40, 14, 1, 10, 40, 16, -2, 20, 80};
            }

            // Each hazards pair yields one entry, so starts and ends alternate in hazardSegments,
            // and onUpdate and drawRoad read it in pairs.
            this.hazardSegments = new int[hazards.length / 2];

            // Sums segment lengths into trackLength. i / 4 numbers each group of two curve pairs,
            // and a hazard whose group matches gets trackLength so far plus its offset. The sum is
            // then undone and the same i repeated, so several hazards can share a group. On track
            // 0, at i = 5 the sum is 40 + 10 + 25 = 75, so hazard (1, 10) gives 85. At i = 9 it is
            // 133, so (2, 20) gives 153, forming the pair (85, 153).
            for(int i = 1; i < curves.length; i += 2) {
               boolean inserted = false;
               this.trackLength += curves[i];
               if (hazardIndex << 1 < hazards.length && i / 4 == hazards[hazardIndex << 1]) {
                  this.hazardSegments[hazardIndex] = this.trackLength + hazards[(hazardIndex << 1) + 1];
                  ++hazardIndex;
                  inserted = true;
               }

               if (inserted) {
                  this.trackLength -= curves[i];
                  i -= 2;
               }
            }

            this.roadCurve = new byte[this.trackLength];
            this.roadSlope = new byte[this.trackLength];

            // Writes each curve run into roadCurve. A slope entry whose group is i / 4 is written
            // first, relative to writePos at the group's start, and the same i is repeated. On
            // track 0, entry (1, -1, 10, 40) is met at i = 4 with writePos 50, so segments 60 to
            // 99 get slope -1.
            for(int i = 0; i < curves.length; i += 2) {
               if (slopeIndex << 2 < slopes.length && slopes[slopeIndex << 2] == i / 4) {
                  for(int s = writePos + slopes[(slopeIndex << 2) + 2]; s < writePos + slopes[(slopeIndex << 2) + 2] + slopes[(slopeIndex << 2) + 3]; ++s) {
                     this.roadSlope[s] = (byte)slopes[(slopeIndex << 2) + 1];
                  }

                  ++slopeIndex;
                  i -= 2;
               } else {
                  for(int s = 0; s < curves[i + 1]; ++s) {
                     this.roadCurve[writePos++] = (byte)curves[i];
                  }
               }
            }

            // For a track of 1003 segments the checkpoints are 250, 500, 750 and 0, since the
            // division by 4 comes first.
            this.checkpoints = new int[4];

            for(int i = 0; i < 3; ++i) {
               this.checkpoints[i] = this.trackLength / 4 * (i + 1);
            }

            this.checkpoints[3] = 0;
            this.rivalCount = 8;
            if (this.menuTrack == 1) {
               this.rivalCount = 12;
            } else if (this.menuTrack == 2) {
               this.rivalCount = 15;
            }

            this.rivalCarKind = new byte[this.rivalCount];
            this.rivalCarType = new byte[this.rivalCount];
            this.rivalSegment = new int[this.rivalCount];
            this.rivalSpeed = new int[this.rivalCount];
            this.rivalLane = new int[this.rivalCount];
            this.rivalProgress = new int[this.rivalCount];
            this.rivalScreenX = new int[this.rivalCount];

            // Rivals get a variant of 0 to 2, lanes -102, -54, -6, 42 and 90 repeating, and speeds
            // 400 to 800. Their start segment is trackLength / (i + 1) plus up to 300, so they are
            // spread around the lap.
            for(int i = 0; i < this.rivalCount; ++i) {
               this.rivalCarType[i] = (byte)this.randomInt(2);
               this.rivalCarKind[i] = 0;
               this.rivalSegment[i] = (this.trackLength / (i + 1) + this.randomInt(300)) % this.trackLength;
               this.rivalLane[i] = -150 + (i % 5 + 1) * 48;
               this.rivalSpeed[i] = 400 + this.randomInt(400);
            }

            this.stateTicks = 0;
            this.state = 4;
            return;
         case -18:
            this.gotoTrackSelect();
            return;
         case -14:
         case 52:
            // carIndex cycles 0 to 2. It indexes the three-entry accelTable, speedCap and
            // steerStep, and picks the car colour column.
            ++this.carIndex;
            if (this.carIndex > 2) {
               this.carIndex = 0;
            }
            return;
         case -13:
         case 54:
            --this.carIndex;
            if (this.carIndex < 0) {
               this.carIndex = 2;
            }
            return;
         default:
            return;
         }
      case 3:
         // track selection
         switch(key) {
         case -20:
         case -16:
         case 53:
            // Only tracks up to unlockedTracks can start; a locked track is still shown, with a
            // LOCKED label.
            if (this.menuTrack <= this.unlockedTracks) {
               this.resources.clearImages();
               this.stateTicks = 0;
               this.state = 2;
            }
            return;
         case -18:
            this.gotoTitle();
            return;
         case -14:
         case 52:
            // menuTrack flips between 0 and 1 in both directions, so track 2 is never chosen here.
            --this.menuTrack;
            if (this.menuTrack < 0) {
               this.menuTrack = 1;
            }
            return;
         case -13:
         case 54:
            ++this.menuTrack;
            if (this.menuTrack > 1) {
               this.menuTrack = 0;
            }
            return;
         default:
            return;
         }
      case 5:
         // racing
         switch(key) {
         case -18:
         case -16:
            this.gotoPauseMenu();
            return;
         case -14:
         case 52:
            // Each control key clears coasting and the opposite control, so one steering direction
            // and one of throttle or brake are held at a time.
            this.steerRight = false;
            this.coasting = false;
            this.steerLeft = true;
            return;
         case -13:
         case 54:
            this.steerLeft = false;
            this.coasting = false;
            this.steerRight = true;
            return;
         case -12:
         case 56:
            this.coasting = false;
            this.accelHeld = false;
            this.brakeHeld = true;
            return;
         case -11:
         case 50:
         case 53:
            this.brakeHeld = false;
            this.coasting = false;
            this.accelHeld = true;
            return;
         default:
            return;
         }
      case 6:
         switch(key) {
         case -20:
         case -18:
         case -16:
         case 53:
            // Confirming the finish screen shows the lap times, state 14.
            this.state = 14;
            return;
         default:
            return;
         }
      case 7:
         switch(key) {
         case -20:
         case -18:
         case -16:
         case 53:
            if (this.soundOn && this.events != null) {
               Indicator.stopSound();
               this.events.switchToMode1();
            }

            this.gotoTitle();
            return;
         default:
            return;
         }
      case 8:
         // pause menu
         switch(key) {
         case -20:
         case -16:
         case 53:
            if (this.pauseCursor != 0) {
               if (this.pauseCursor == 1) {
                  this.gotoSettings();
                  return;
               }

               if (this.pauseCursor == 2) {
                  this.gotoTitle();
                  return;
               }
               return;
            }
            // the first entry resumes the race
         case -18:
            this.gotoRace();
            return;
         case -12:
         case 56:
            ++this.pauseCursor;
            if (this.pauseCursor > 2) {
               this.pauseCursor = 0;
            }
            return;
         case -11:
         case 50:
            --this.pauseCursor;
            if (this.pauseCursor < 0) {
               this.pauseCursor = 2;
            }
            return;
         default:
            return;
         }
      case 9:
         // main menu
         switch(key) {
         case -20:
         case -16:
         case 53:
            // Entries follow the order of mainMenuItems.
            switch(this.mainMenuIndex) {
            case 0:
               this.gotoTrackSelect();
               return;
            case 1:
               this.menuScroll = 0;
               this.state = 13;
               if (this.soundOn && this.events != null) {
                  Indicator.stopSound();
                  this.events.switchToMode1();
               }
               return;
            case 2:
               this.gotoSettings();
               return;
            case 3:
               this.menuScroll = 0;
               this.state = 10;
               if (this.soundOn && this.events != null) {
                  Indicator.stopSound();
                  this.events.switchToMode1();
               }
               return;
            case 4:
               this.menuScroll = 0;
               this.state = 11;
               if (this.soundOn && this.events != null) {
                  Indicator.stopSound();
                  this.events.switchToMode1();
               }
               return;
            case 5:
               if (this.soundOn && this.events != null) {
                  Indicator.stopSound();
               }

               // EXIT GAME stops the sound first, then hands back to the host.
               this.host.stop();
               return;
            default:
               return;
            }
         case -18:
            return;
         case -12:
         case 56:
            // Both directions wrap around the menu length.
            ++this.mainMenuIndex;
            if (this.mainMenuIndex >= mainMenuItems.length) {
               this.mainMenuIndex = 0;
            }
            return;
         case -11:
         case 50:
            --this.mainMenuIndex;
            if (this.mainMenuIndex < 0) {
               this.mainMenuIndex = (byte)(mainMenuItems.length - 1);
            }
            return;
         default:
            return;
         }
      case 10:
      case 11:
      case 13:
         // scrollable text pages
         switch(key) {
         case -18:
            this.gotoTitle();
            return;
         case -12:
         case 56:
            // Scrolling follows the flags from the last paint, so a page scrolls only as far as
            // drawTextBox reported more text.
            if ((this.textScrollFlags & 2) == 2) {
               ++this.menuScroll;
            }
            return;
         case -11:
         case 50:
            if ((this.textScrollFlags & 1) == 1) {
               --this.menuScroll;
               if (this.menuScroll < 0) {
                  this.menuScroll = 0;
               }
            }
            return;
         default:
            return;
         }
      case 12:
         // settings
         switch(key) {
         case -20:
         case -16:
         case -14:
         case -13:
         case 52:
         case 54:
            // Left, right and select toggle whichever setting is highlighted.
            if (this.settingsOnFirst) {
               this.soundOn = !this.soundOn;
               return;
            }

            this.vibrationOn = !this.vibrationOn;
            return;
         case -18:
         case 53:
            // Saving happens on every exit from settings, even with nothing changed.
            this.saveSettings();
            if (this.pausedFrom == 8) {
               this.gotoPauseMenu();
               return;
            }

            this.gotoTitle();
            return;
         case -12:
         case -11:
         case 50:
         case 56:
            // Up and down only switch between the two settings lines.
            this.settingsOnFirst = !this.settingsOnFirst;
            return;
         default:
            return;
         }
      case 14:
         switch(key) {
         case -20:
         case -18:
         case -16:
            this.gotoTrackSelect();
            return;
         default:
            return;
         }
      default:
      }
   }

   /**
    * Clears the released control and starts coasting once nothing is held, so the coasting drag
    * applies only with every control up.
    */
   public final void onKeyReleased(int key) {
      switch(key) {
      case -14:
      case 52:
         this.steerLeft = false;
         break;
      case -13:
      case 54:
         this.steerRight = false;
         break;
      case -12:
      case 56:
         this.brakeHeld = false;
         break;
      case -11:
      case 50:
      case 53:
         this.accelHeld = false;
      }

      if (!this.coasting && !this.steerLeft && !this.steerRight && !this.accelHeld && !this.brakeHeld) {
         this.coasting = true;
      }

   }

   /**
    * Returns 0 to max inclusive: nextInt() % (max + 1) lies between -max and max, and the sign is
    * dropped. randomInt(4) - 2 therefore spans -2 to 2. The generator is created on first use,
    * seeded from the clock.
    */
   private int randomInt(int max) {
      if (this.rng == null) {
         this.rng = new Random(System.currentTimeMillis());
      }

      int value = this.rng.nextInt() % (max + 1);
      return value < 0 ? -value : value;
   }

   /**
    * Draws the screen for the current state. In states 5 and 15 it also ends the race when fuel is
    * 0, moving to state 7, so running out of fuel is caught at paint time, not in onUpdate.
    */
   public final void onPaint(SpriteSheet g) {
      switch(this.state) {
      case 0: {
         g.setColor(0);
         g.fillRect(0, 0, 128, 128);
         int logoWidth = this.host.getScreenBuffer().getImageWidth(20);
         int logoHeight = this.host.getScreenBuffer().getImageHeight(20);
         // Centres the splash image, and its clip, on the screen.
         int logoX = 64 - logoWidth / 2;
         int logoY = 64 - logoHeight / 2;
         GfxUtil.setClip(g, logoX, logoY, logoWidth, logoHeight);
         g.drawImage(20, logoX, logoY);
         return;
      }
      case 1:
         GfxUtil.setClip(g, 0, 0, 128, 128);
         g.drawImage(21, 0, 0);
         return;
      case 2: {
         g.drawImage(14, 0, 0);
         g.setBaseColor(46, 0, 0);
         g.fillRect(0, this.resources.getImageHeight(14), 128, 110);
         g.setClipRect(7, 64, 14, 19);
         g.drawImage(8, -68, 29);
         g.setClipRect(104, 64, 14, 19);
         g.drawImage(8, 15, 29);
         g.setClipRect(0, 116, 128, 12);
         g.drawImage(8, 0, 45);
         g.setClipRect(35, 100, 10, 13);
         g.drawImage(16, 35, 100);
         // Each car shows two 43-pixel bars at y 100 and 108, cut from image 12 by shifting the
         // image so a different part falls inside each clip.
         if (this.carIndex == 0) {
            g.setClipRect(45, 100, 43, 4);
            g.drawImage(12, 45, 100);
            g.setClipRect(45, 108, 43, 4);
            g.drawImage(12, 2, 108);
         } else if (this.carIndex == 1) {
            g.setClipRect(45, 100, 43, 4);
            g.drawImage(12, 2, 100);
            g.setClipRect(45, 108, 43, 4);
            g.drawImage(12, -41, 108);
         } else {
            g.setClipRect(45, 100, 43, 4);
            g.drawImage(12, -85, 100);
            g.setClipRect(45, 108, 43, 4);
            g.drawImage(12, 45, 108);
         }

         int frameWidth = this.resources.getImageWidth(13) / 3;
         int frameHeight = this.resources.getImageHeight(13);
         // Image 13 holds the three cars side by side; shifting it left by frameWidth * carIndex
         // leaves only the chosen third inside the clip.
         g.drawImageClipped(13, (128 - frameWidth) / 2, 50, frameWidth, frameHeight, -frameWidth * this.carIndex, 0);
         return;
      }
      case 3: {
         GfxUtil.setClip(g, 0, 0, 128, 93);
         g.drawImage(0, 0, -15);
         g.setBaseColor(46, 0, 0);
         GfxUtil.drawSprite(g, (short)22, 2, 2, titleBarTop);
         GfxUtil.drawSprite(g, (short)23, 2, 19, titleBar);
         g.setClipRect(0, 45, 128, 110);
         g.fillRect(0, 45, 128, 110);
         g.setClipRect(33, 63, 60, 45);
         g.drawImage(15, 33, 63);
         g.setClipRect(11, 77, 14, 19);
         g.drawImage(8, -64, 42);
         g.setClipRect(100, 77, 14, 19);
         g.drawImage(8, 11, 42);
         g.setClipRect(0, 45, 128, 12);
         g.drawImage(8, 0, -13);
         Pivot logo;
         if (this.menuTrack == 0) {
            logo = titleLogo;
         } else {
            logo = lockedLogo;
         }

         GfxUtil.drawSprite(g, (short)17, 63 - logo.width / 2, 85 - logo.height / 2, logo);
         // A locked track gets the LOCKED label and skips the bottom strip of image 8.
         if (this.menuTrack > this.unlockedTracks) {
            this.textRenderer.drawText(g, "LOCKED", 64, 90, 0, 0, 128, 0, 128, 1);
            return;
         }

         g.setClipRect(0, 116, 128, 12);
         g.drawImage(8, 0, 45);
         return;
      }
      case 4: {
         this.drawRoad(g);
         Pivot banner;
         // The banner switches from countdownImage to readyImage after countdown tick 30.
         if (this.stateTicks > 30) {
            banner = readyImage;
         } else {
            banner = countdownImage;
         }

         GfxUtil.drawSprite(g, (short)11, (128 - banner.width) / 2, (128 - banner.height) / 2, banner);
         return;
      }
      case 5:
      case 15:
         this.drawRoad(g);
         if (this.fuel <= 0) {
            if (this.soundOn && this.events != null) {
               Indicator.stopSound();
               this.events.switchToMode3();
            }

            this.resources.clearImages();
            this.state = 7;
            return;
         }
         break;
      case 6: {
         Pivot banner = finishImage;
         // The road is drawn only in the first 10 finish ticks; after that image 18 and the banner
         // stay over the last frame.
         if (this.stateTicks < 10) {
            this.drawRoad(g);
         }

         int imageWidth = this.resources.getImageWidth(18);
         int imageHeight = this.resources.getImageHeight(18);
         g.drawImage(18, (128 - imageWidth) / 2, (128 - imageHeight) / 2 - 20);
         GfxUtil.drawSprite(g, (short)11, (128 - banner.width) / 2, (128 - banner.height) / 2 + 20, banner);
         return;
      }
      case 7: {
         Pivot banner = timeUpImage;
         GfxUtil.drawSprite(g, (short)11, (128 - banner.width) / 2, (128 - banner.height) / 2, banner);
         return;
      }
      case 8:
         clearScreen(g);
         this.textRenderer.drawText(g, "PAUSED", 64, 18, 0, 0, 128, 0, 108, 1);
         GfxUtil.setClip(g, 19, 44 + 11 * this.pauseCursor, 109, 56 + 11 * this.pauseCursor);

         for(int i = 0; i < pauseMenuItems.length; ++i) {
            String item = pauseMenuItems[i];
            // The selected entry is marked with a leading '>' and padded with two spaces.
            if (i == this.pauseCursor) {
               item = ">" + item + "  ";
            }

            this.textRenderer.drawText(g, item, 64, 45 + i * 11, 0, 0, 128, 0, 128, 1);
         }

         this.drawSoftkeys(g, "SELECT", "BACK");
         return;
      case 9: {
         GfxUtil.setClip(g, 0, 0, 128, 128);
         g.drawImage(21, 0, 0);
         GfxUtil.setClip(g, 0, 0, 128, 128);
         // The main menu shows one item at a time between the ^ and @ markers.
         this.textRenderer.drawText(g, mainMenuItems[this.mainMenuIndex], 64, 100, 0, 0, 128, 0, 128, 1);
         int arrowX = (128 - menuCursorImage.width) / 2;
         this.textRenderer.drawText(g, "^", arrowX, 92, 0);
         this.textRenderer.drawText(g, "@", arrowX, 109, 0);
         this.drawSoftkeys(g, "SELECT", "");
         return;
      }
      case 10:
         clearScreen(g);
         this.drawTitle(g, "INSTRUCTIONS");
         this.drawTextBox(g, "Maximize your speed! Accelerate and steer to past all opponents. Challenge your best with 360 Speed!\n\n2/5/up :\naccelerate\n4/left :\nturn left\n6/right :\nturn right\n8/down :\nbrake\nleft/right softkey :\npause");
         this.drawSoftkeys(g, null, "BACK");
         return;
      case 11:
         clearScreen(g);
         this.drawTitle(g, "ABOUT");
         this.drawTextBox(g, "Nimbus Games\n360 Speed\nv.1.0.0\n\nProgram by Nimbus Games\n(c) Nimbus Games 2006.\nAll rights reserved.");
         this.drawSoftkeys(g, null, "BACK");
         return;
      case 12: {
         clearScreen(g);
         this.drawTitle(g, "SETTINGS");
         String soundLabel = this.soundOn ? "SOUND On" : "SOUND Off";
         if (this.settingsOnFirst) {
            soundLabel = ">" + soundLabel + "  ";
         }

         // Each label is centred from its own measured width, which includes the '>' marker.
         int labelX = (128 - this.textRenderer.measureText(soundLabel)) / 2;
         this.textRenderer.drawText(g, soundLabel, labelX, 54, 0, 0, 128, 0, 128, 0);
         String vibrationLabel = this.vibrationOn ? "VIBRATION On" : "VIBRATION Off";
         if (!this.settingsOnFirst) {
            vibrationLabel = ">" + vibrationLabel + "  ";
         }

         labelX = (128 - this.textRenderer.measureText(vibrationLabel)) / 2;
         this.textRenderer.drawText(g, vibrationLabel, labelX, 85, 0, 0, 128, 0, 128, 0);
         this.drawSoftkeys(g, "SELECT", "CONFIRM");
         return;
      }
      case 13: {
         clearScreen(g);
         // Times are shown as minutes:seconds:hundredths with 17 ticks to a second and zero
         // padding: 2057 ticks is 121 seconds, and 205700 / 17 = 12100 gives hundredths 00, so it
         // reads 2:01:00.
         String text = "Track 1\n\nBest Time\n" + this.bestLapTimes[0] / 17 / 60 + ":" + (this.bestLapTimes[0] / 17 % 60 < 10 ? "0" : "") + this.bestLapTimes[0] / 17 % 60 + ":" + (this.bestLapTimes[0] * 100 / 17 % 100 < 10 ? "0" : "") + this.bestLapTimes[0] * 100 / 17 % 100 + "\n" + "High Score" + "\n" + this.bestScores[0] + "\n\n\n" + "Track" + " 2\n\n" + "Best Time" + "\n" + this.bestLapTimes[1] / 17 / 60 + ":" + (this.bestLapTimes[1] / 17 % 60 < 10 ? "0" : "") + this.bestLapTimes[1] / 17 % 60 + ":" + (this.bestLapTimes[1] * 100 / 17 % 100 < 10 ? "0" : "") + this.bestLapTimes[1] * 100 / 17 % 100 + "\n" + "High Score" + "\n" + this.bestScores[1];
         this.drawTitle(g, "HIGH SCORES");
         this.drawTextBox(g, text);
         this.drawSoftkeys(g, null, "BACK");
         return;
      }
      case 14: {
         clearScreen(g);
         String laps = "" + (this.lapTimes[0] / 17 / 60) + ":" + (this.lapTimes[0] / 17 % 60 < 10 ? "0" : "") + this.lapTimes[0] / 17 % 60 + ":" + (this.lapTimes[0] * 100 / 17 % 100 < 10 ? "0" : "") + this.lapTimes[0] * 100 / 17 % 100 + "\n\n" + (this.lapTimes[1] / 17 / 60) + ":" + (this.lapTimes[1] / 17 % 60 < 10 ? "0" : "") + this.lapTimes[1] / 17 % 60 + ":" + (this.lapTimes[1] * 100 / 17 % 100 < 10 ? "0" : "") + this.lapTimes[1] * 100 / 17 % 100 + "\n\n" + (this.lapTimes[2] / 17 / 60) + ":" + (this.lapTimes[2] / 17 % 60 < 10 ? "0" : "") + this.lapTimes[2] / 17 % 60 + ":" + (this.lapTimes[2] * 100 / 17 % 100 < 10 ? "0" : "") + this.lapTimes[2] * 100 / 17 % 100;
         // The total uses the sum of the three laps with the same format.
         String total = "Total Time\n" + ((this.lapTimes[0] + this.lapTimes[1] + this.lapTimes[2]) / 17 / 60) + ":" + ((this.lapTimes[0] + this.lapTimes[1] + this.lapTimes[2]) / 17 % 60 < 10 ? "0" : "") + (this.lapTimes[0] + this.lapTimes[1] + this.lapTimes[2]) / 17 % 60 + ":" + ((this.lapTimes[0] + this.lapTimes[1] + this.lapTimes[2]) * 100 / 17 % 100 < 10 ? "0" : "") + (this.lapTimes[0] + this.lapTimes[1] + this.lapTimes[2]) * 100 / 17 % 100;
         this.drawTitle(g, "lap time");
         this.textRenderer.drawText(g, laps, 20, 29, 0, 20, 118, 38, 108, 0);
         this.textRenderer.drawText(g, total, 20, 90, 0, 20, 128, 38, 128, 0);
         this.drawSoftkeys(g, null, "BACK");
         return;
      }
      default:
      }
   }

   /**
    * Draws text in the box from x 14 to 114 and y 39 to 98, scrolled by menuScroll, and keeps the
    * returned flags. The flags draw the ^ and @ markers here and limit scrolling in onKeyPressed,
    * so a page must be painted before its scroll keys take effect.
    */
   private void drawTextBox(SpriteSheet g, String text) {
      try {
         this.textScrollFlags = this.textRenderer.drawText(g, text, 14, 39, this.menuScroll, 14, 114, 39, 98, 0);
      } catch (Exception e) {
         System.out.println(this.menuScroll);
      }

      if ((this.textScrollFlags & 1) == 1) {
         this.textRenderer.drawText(g, "^", 118, 36, 1);
      }

      if ((this.textScrollFlags & 2) == 2) {
         this.textRenderer.drawText(g, "@", 118, 98, 1);
      }

   }

   private void drawTitle(SpriteSheet g, String title) {
      this.textRenderer.drawText(g, title, 64, 18, 0, 0, 128, 0, 128, 1);
   }

   /**
    * A null left label draws nothing; the right label is always drawn.
    */
   private void drawSoftkeys(SpriteSheet g, String left, String right) {
      if (left != null) {
         this.textRenderer.drawText(g, left, 2, 116, 0, 0, 128, 0, 128, 0);
      }

      this.textRenderer.drawText(g, right, 126, 116, 0, 0, 128, 0, 128, 2);
   }

   private static void clearScreen(SpriteSheet g) {
      g.setColor(0);
      g.setClipRect(0, 0, 128, 128);
      g.fillRect(0, 0, 128, 128);
   }

   /**
    * Renders the road for the ten segments ahead, then the player car and the HUD. A first loop
    * sums curve and slope, and a far-to-near scan finds the horizon and any hazard start or end
    * rows. The draw pass then fills each row between its near edge and the previous row's, placing
    * flags and rival sprites. It also advances spinFrame, blinkPhase, blinkToggle, flipFrame and
    * the flash and turn-warning timers, so these run at paint rate.
    */
   private void drawRoad(SpriteSheet g) {
      boolean hazardStart = false;
      boolean insideHazard = false;
      boolean hazardEnd = false;
      boolean drawFlags = false;
      int[] rivalBaseX = new int[this.rivalCount];
      int leftFlagX = 0;
      int rightFlagX = 0;
      int flagY = 0;
      int flagRow = 0;
      int hazardLeft = 0;
      int hazardRight = 0;
      int hazardBottom = 0;
      int hazardHeight = 0;
      int[] roadX = new int[4];
      int[] rowY = new int[4];
      int[] edgeX = new int[4];
      int farCenter = 64;
      int slopeSum = 0;
      // After the loop below this is the row 10 half width, 70 / 10 + 5 = 12.
      int halfWidth = this.roadScale / 11 + 5;
      g.setColor(-16777216);
      GfxUtil.setClip(g, 0, 22, 128, 128);
      g.fillRect(0, 0, 128, 40);
      g.setColor(12811613);
      g.fillRect(0, 40, 128, 88);
      // curveSum starts from the negated heading difference, so steering shifts the whole road
      // sideways while the player car stays at the screen centre.
      int curveSum = 0 - (this.targetOffset - this.roadCenter);

      // accumulate curve and slope over the visible segments
      for(int row = 1; row < 11; ++row) {
         halfWidth = this.roadScale / row + 5;
         curveSum += this.roadCurve[(this.segmentIndex + row) % this.trackLength];
         slopeSum += this.roadSlope[(this.segmentIndex + row) % this.trackLength];
         if (row != 1) {
            farCenter += curveSum;
         }
      }

      // The values below describe the far edge of row 10, which serves as the far side of the
      // first polygon drawn.
      int centerX = farCenter - this.lateralOffset - curveSum;
      int baseY = 64;
      int prevRoadLeft = centerX - (halfWidth << 1) + curveSum;
      int prevRoadRight = centerX + (halfWidth << 1) + curveSum;
      int prevLeftY = halfWidth + 64 + slopeSum;
      int prevRightY = halfWidth + 64 + slopeSum;
      int prevEdgeLeft = centerX - (halfWidth << 1) * 12 / 10 + curveSum;
      int prevEdgeRight = centerX + (halfWidth << 1) * 12 / 10 + curveSum;
      int prevOuterLeft = prevRoadLeft;
      int prevOuterRight = prevRoadRight;
      int prevRowY = prevLeftY;
      int skyY = prevLeftY;
      int horizonY = prevLeftY;
      int scanSlope = slopeSum;
      int scanCurve = curveSum;
      int scanBaseY = 64;
      int scanCenter = centerX;
      int scanY = prevLeftY;
      int scanLeft = prevRoadLeft;
      int scanRight = prevRoadRight;
      int bannerX = 0;
      int hazardRow = 0;
      boolean searchingHorizon = true;

      // first pass: find the horizon and any hazard boundaries in view
      for(int row = 10; row > 0; --row) {
         scanCurve -= this.roadCurve[(this.segmentIndex + row) % this.trackLength];
         scanSlope -= this.roadSlope[(this.segmentIndex + row) % this.trackLength];
         int rowHalf = this.roadScale / row + 5;
         int rowBottom = scanBaseY + rowHalf + scanSlope;
         // The horizon goes at the first row whose next bottom edge is not above the current one,
         // where a crest hides the road beyond.
         if (searchingHorizon && rowBottom >= scanY) {
            horizonY = scanY;
            searchingHorizon = false;
         }

         for(int h = 0; h < this.hazardSegments.length; h += 2) {
            if (this.segmentIndex + row == this.hazardSegments[h]) {
               hazardStart = true;
               hazardLeft = scanLeft;
               hazardRight = scanRight;
               hazardBottom = scanY;
               hazardHeight = rowHalf;
               hazardRow = row;
            } else if (this.segmentIndex + row >= this.hazardSegments[h] + 10 && this.segmentIndex + row <= this.hazardSegments[h + 1] - 10) {
               insideHazard = true;
            } else if (this.segmentIndex + row == this.hazardSegments[h + 1]) {
               hazardEnd = true;
               hazardLeft = scanLeft;
               hazardRight = scanRight;
               hazardBottom = scanY;
               hazardHeight = rowHalf;
               hazardRow = row;
            }
         }

         scanY = rowBottom;
         scanLeft = scanCenter - (rowHalf << 1) * 12 / 10 + scanCurve;
         scanRight = scanCenter + (rowHalf << 1) * 12 / 10 + scanCurve;
         scanCenter -= scanCurve;
         scanBaseY = (scanBaseY * 15 - scanSlope) / 15;
      }

      // Inside a hazard the screen is filled with one colour and image 10 is drawn near the far
      // left edge. Otherwise the sky scrolls with the heading and image 1 sits at the horizon; at
      // a hazard end the normal ground is drawn only inside the end row's box.
      if (insideHazard) {
         g.setColor(-12445166);
         GfxUtil.setClip(g, 0, 0, 128, 128);
         g.fillRect(0, 0, 128, 128);
         bannerX = prevEdgeLeft - 7;
         g.setColor(16777215);
         GfxUtil.setClip(g, bannerX + 13 - 12, prevLeftY - 19, 67, 19);
         if (prevLeftY - 19 < horizonY) {
            g.drawImage(10, bannerX - 1 + 13 - 12, prevLeftY - 19 - 1);
         }
      } else {
         if (hazardEnd) {
            g.setColor(-12445166);
            GfxUtil.setClip(g, 0, 0, 128, 128);
            g.fillRect(0, 0, 128, 128);
            GfxUtil.setClip(g, hazardLeft, hazardBottom - hazardHeight, hazardRight - hazardLeft, hazardHeight);
            g.setColor(12811613);
            g.fillRect(0, 40, 128, 88);
         } else {
            GfxUtil.setClip(g, 0, 0, 128, 128);
         }

         // The sky offset is wrapped into 0 to skyWidth and drawn twice to tile: with width 128
         // and targetOffset 20, x is 108 and the copies sit at 108 and -20.
         int skyX = -this.targetOffset;
         int skyWidth = this.host.getScreenBuffer().getImageWidth(0);
         int skyHeight = this.host.getScreenBuffer().getImageHeight(0);

         while(skyX > skyWidth) {
            skyX -= skyWidth;
         }

         while(skyX < 0) {
            skyX += skyWidth;
         }

         g.drawImage(0, skyX, skyY - skyHeight);
         g.drawImage(0, skyX - skyWidth, skyY - skyHeight);
         g.drawImage(1, 0, horizonY);
      }

      int prevHalf = this.roadScale / 11 + 5;
      int[] polyX = new int[4];
      int[] polyY = new int[4];
      if (hazardStart) {
         polyX[0] = hazardLeft;
         polyX[1] = hazardLeft;
         polyX[2] = hazardRight;
         polyX[3] = hazardRight;
         polyY[0] = hazardBottom;
         polyY[1] = hazardBottom - hazardHeight;
         polyY[2] = hazardBottom - hazardHeight;
         polyY[3] = hazardBottom;
      }

      if (polyX[2] - polyX[0] != 0 && polyY[0] - polyY[2] != 0) {
         g.setColor(-12445166);
         g.fillRect(hazardLeft, hazardBottom - hazardHeight, hazardRight - hazardLeft, hazardHeight);
         GfxUtil.fillPolygon(g, polyX, polyY, -12445166);
      }

      // second pass: draw road rows from far to near
      for(int row = 10; row > 0; --row) {
         curveSum -= this.roadCurve[(this.segmentIndex + row) % this.trackLength];
         slopeSum -= this.roadSlope[(this.segmentIndex + row) % this.trackLength];
         int rowHalf = this.roadScale / row + 5;
         roadX[0] = prevRoadLeft;
         roadX[1] = centerX - (rowHalf << 1) + curveSum;
         roadX[2] = centerX + (rowHalf << 1) + curveSum;
         roadX[3] = prevRoadRight;
         rowY[0] = prevLeftY;
         rowY[1] = baseY + rowHalf + slopeSum;
         rowY[2] = baseY + rowHalf + slopeSum;
         rowY[3] = prevRightY;
         edgeX[0] = prevEdgeLeft;
         edgeX[1] = centerX - (rowHalf << 1) * 12 / 10 + curveSum;
         edgeX[2] = centerX + (rowHalf << 1) * 12 / 10 + curveSum;
         edgeX[3] = prevEdgeRight;
         boolean visible = false;
         // A row whose near edge lies above the previous row is hidden behind a crest; its road,
         // flags and rivals are skipped.
         if (rowY[1] >= rowY[0]) {
            visible = true;
            if (hazardEnd && row > hazardRow) {
               GfxUtil.setClip(g, hazardLeft, hazardBottom - hazardHeight, hazardRight - hazardLeft, hazardHeight);
            } else {
               GfxUtil.setClip(g, 0, 0, 128, 128);
            }

            // The wider polygon is filled first and the narrower one over it, with the colour
            // table picked by row parity and flipFrame so the stripes move as segments pass.
            GfxUtil.fillPolygon(g, edgeX, rowY, row % 2 == (this.flipFrame ? 0 : 1) ? this.roadColorA[row] : this.roadColorB[row]);
            GfxUtil.fillPolygon(g, roadX, rowY, row % 2 == (this.flipFrame ? 0 : 1) ? this.grassColorA[row] : this.grassColorB[row]);
            // Flags stand every 15th segment, away from hazards; only the last qualifying row, the
            // nearest, is kept.
            if (!insideHazard && !hazardEnd && (this.segmentIndex + row) % 15 == 0 && (!hazardStart || row <= hazardRow)) {
               flagRow = row;
               drawFlags = true;
               leftFlagX = centerX - (rowHalf << 1) * 12 / 10 + curveSum;
               rightFlagX = centerX + (rowHalf << 1) * 12 / 10 + curveSum;
               flagY = rowY[1];
            }

            // Near a hazard every fourth segment gets polygons 10 pixels outside each road edge,
            // drawn only where they stay clear of the banner at bannerX.
            if ((insideHazard || hazardEnd && row < hazardRow || hazardStart && row > hazardRow) && (this.segmentIndex + row) % 4 == 0) {
               polyX[0] = edgeX[1] - rowHalf / 15 - 10;
               polyX[1] = edgeX[1] - rowHalf / 15 - 10;
               polyX[2] = edgeX[0] + rowHalf / 15 - 10;
               polyX[3] = edgeX[0] + rowHalf / 15 - 10;
               polyY[0] = rowY[1] - rowHalf * 12 / 10 - rowHalf / 15;
               polyY[1] = rowY[1] - rowHalf + rowHalf / 15;
               polyY[2] = rowY[0] - prevHalf + rowHalf / 15;
               polyY[3] = rowY[0] - prevHalf * 12 / 10 - rowHalf / 15;
               if (polyX[1] < polyX[2] && polyX[3] < bannerX) {
                  g.setColor(-24318);
                  GfxUtil.fillPolygon(g, polyX, polyY, -24318);
               }

               polyX[0] = edgeX[2] + rowHalf / 15 + 10;
               polyX[1] = edgeX[2] + rowHalf / 15 + 10;
               polyX[2] = edgeX[3] - rowHalf / 15 + 10;
               polyX[3] = edgeX[3] - rowHalf / 15 + 10;
               if (polyX[1] > polyX[2] && polyX[3] > bannerX + 67 + 7) {
                  g.setColor(-24318);
                  GfxUtil.fillTriangle(g, polyX, polyY, 0, 1, 3);
                  GfxUtil.fillTriangle(g, polyX, polyY, 3, 1, 2);
                  GfxUtil.fillPolygon(g, polyX, polyY, -24318);
               }

               polyX[0] = edgeX[1] - 10;
               polyX[1] = edgeX[1] - 10;
               polyX[2] = edgeX[0] - 10;
               polyX[3] = edgeX[0] - 10;
               polyY[0] = rowY[1] - rowHalf * 12 / 10;
               polyY[1] = rowY[1] - rowHalf;
               polyY[2] = rowY[0] - prevHalf;
               polyY[3] = rowY[0] - prevHalf * 12 / 10;
               if (polyX[1] < polyX[2] && polyX[3] < bannerX) {
                  g.setColor(-256);
                  GfxUtil.fillPolygon(g, polyX, polyY, -256);
               }

               polyX[0] = edgeX[2] + 10;
               polyX[1] = edgeX[2] + 10;
               polyX[2] = edgeX[3] + 10;
               polyX[3] = edgeX[3] + 10;
               if (polyX[1] > polyX[2] && polyX[3] > bannerX + 67 + 7) {
                  g.setColor(-256);
                  GfxUtil.fillPolygon(g, polyX, polyY, -256);
               }
            }
         }

         // Draws grids of image 10 across the hazard's start row and the boxes beside it, each
         // clipped to keep them near that row.
         if (hazardStart && row == hazardRow) {
            int midX = (hazardLeft + hazardRight) / 2;
            if (hazardLeft < 128) {
               GfxUtil.setClip(g, hazardLeft, hazardBottom - (hazardHeight << 1) > 12 ? hazardBottom - (hazardHeight << 1) : 12, hazardRight - hazardLeft, hazardHeight);

               for(int col = -1; col >= -2; --col) {
                  for(int line = -1; line >= -2; --line) {
                     this.drawMarker(g, col, line, midX, hazardBottom, hazardHeight);
                  }
               }

               for(int col = 0; col <= 1; ++col) {
                  for(int line = -1; line >= -2; --line) {
                     this.drawMarker(g, col, line, midX, hazardBottom, hazardHeight);
                  }
               }
            }

            if (hazardLeft - hazardHeight < 128) {
               GfxUtil.setClip(g, hazardLeft - hazardHeight, hazardBottom - (hazardHeight << 1) > 12 ? hazardBottom - (hazardHeight << 1) : 12, hazardHeight, hazardHeight << 1);

               for(int col = -1; col >= -2; --col) {
                  for(int line = -1; line >= -3; --line) {
                     this.drawMarker(g, col, line, midX, hazardBottom, 0);
                  }
               }
            }

            if (hazardRight < 128) {
               GfxUtil.setClip(g, hazardRight, hazardBottom - (hazardHeight << 1) > 12 ? hazardBottom - (hazardHeight << 1) : 12, hazardHeight, hazardHeight << 1);

               for(int col = 0; col <= 1; ++col) {
                  for(int line = -1; line >= -3; --line) {
                     this.drawMarker(g, col, line, midX, hazardBottom, 0);
                  }
               }
            }

            hazardStart = false;
         }

         for(int rival = 0; rival < this.rivalCount; ++rival) {
            if (visible) {
               if (row == flagRow) {
                  if (drawFlags) {
                     int flagIndex;
                     if (flagRow > 6) {
                        flagIndex = 1;
                     } else {
                        flagIndex = 0;
                     }

                     Pivot flag = flagFrames[flagIndex];
                     leftFlagX -= flag.width;
                     flagY -= flag.height;
                     GfxUtil.drawSprite(g, (short)3, leftFlagX, flagY, flag);
                     GfxUtil.drawSprite(g, (short)3, rightFlagX, flagY, flag);
                  }

                  drawFlags = false;
               }

               // progress minus distanceAccum is the rival's position relative to the player's
               // within-segment offset. A negative value borrows a segment: rival progress 200
               // with player progress 700 gives 500 into the previous segment.
               int segment = this.rivalSegment[rival];
               int progress = this.rivalProgress[rival] - this.distanceAccum;
               if (progress < 0) {
                  progress += 1000;
                  --segment;
               }

               // The sprite is moved between this row and the farther one in proportion to
               // progress.
               int yOffset = (prevRowY - rowY[1]) * progress / 1000;
               // Lanes map -180 to 180 onto the road width, so lane -102 sits 78 / 360 across: 31
               // pixels in on a road from x 0 to 144.
               int laneX = roadX[0] + (roadX[3] - roadX[0]) * (this.rivalLane[rival] + 180) / 360;
               int xOffset = (prevOuterLeft + (prevOuterRight - prevOuterLeft) * (this.rivalLane[rival] + 180) / 360 - laneX) * progress / 1000;
               rivalBaseX[rival] = roadX[0] + (roadX[3] - roadX[0]) * (this.rivalLane[rival] + 180) / 360;
               this.rivalScreenX[rival] = rivalBaseX[rival] + xOffset;
               if (segment == (this.segmentIndex + row) % this.trackLength) {
                  boolean mirrored = false;
                  int frameIndex;
                  // The frame is chosen by distance (rows over 6, rows 2 to 6, row 1) and by the
                  // segment's bend; bends one way draw the mirrored frame.
                  if (row > 6) {
                     if (this.roadCurve[segment] > 0) {
                        frameIndex = 6;
                        mirrored = true;
                     } else if (this.roadCurve[segment] < 0) {
                        frameIndex = 6;
                        mirrored = false;
                     } else {
                        frameIndex = 5;
                     }
                  } else if (row > 1) {
                     if (this.roadCurve[segment] > 0) {
                        frameIndex = 4;
                        mirrored = true;
                     } else if (this.roadCurve[segment] < 0) {
                        frameIndex = 4;
                        mirrored = false;
                     } else {
                        frameIndex = 3;
                     }
                  } else if (this.roadCurve[segment] > 0) {
                     frameIndex = 1;
                     mirrored = true;
                  } else if (this.roadCurve[segment] < 0) {
                     frameIndex = 1;
                     mirrored = false;
                  } else {
                     frameIndex = 0;
                  }

                  Pivot sprite = carFrames[this.rivalCarKind[rival]][frameIndex];
                  int spriteX = this.rivalScreenX[rival] - sprite.width / 2;
                  int spriteY = rowY[1] - sprite.height + yOffset;
                  if (mirrored) {
                     GfxUtil.drawSpriteFlipped(g, carColors[this.rivalCarKind[rival]][this.rivalCarType[rival]], spriteX, spriteY, sprite);
                  } else {
                     GfxUtil.drawSprite(g, carColors[this.rivalCarKind[rival]][this.rivalCarType[rival]], spriteX, spriteY, sprite);
                  }
               }
            }
         }

         // This row's near edge becomes the next row's far edge; centerX and baseY step by curve
         // and slope, so nearer rows bend and rise.
         prevRoadLeft = roadX[1];
         prevRoadRight = roadX[2];
         prevLeftY = rowY[1];
         prevRightY = rowY[2];
         prevEdgeLeft = edgeX[1];
         prevEdgeRight = edgeX[2];
         centerX -= curveSum;
         // baseY eases by the slope: with baseY 64 and slopeSum 15 it becomes (960 - 15) / 15 =
         // 63.
         baseY = (baseY * 15 - slopeSum) / 15;
         prevHalf = rowHalf;
         prevOuterLeft = roadX[0];
         prevOuterRight = roadX[3];
         prevRowY = rowY[1];
      }

      if (this.state == 15) {
         // spinning car after a crash
         if (this.spinFrame == 0) {
            Pivot frame = spinFrames[0];
            int x = 64 - frame.width / 2;
            int y = this.crashY - frame.height;
            GfxUtil.drawSprite(g, carColors[0][this.carIndex], x, y, frame);
         } else if (this.spinFrame == 1) {
            Pivot frame = spinFrames[1];
            int x = 64 - frame.height / 2;
            int y = this.crashY - frame.width;
            GfxUtil.drawSprite(g, carColors[0][this.carIndex], x, y, frame);
         } else if (this.spinFrame == 2) {
            Pivot frame = spinFrames[0];
            int x = 64 - frame.width / 2;
            int y = this.crashY - frame.height;
            g.drawRegion(carColors[0][this.carIndex], x, y, frame.width, frame.height, -frame.offsetX, -frame.offsetY, 2);
         } else {
            Pivot frame = spinFrames[1];
            int x = 64 - frame.height / 2 + frame.width / 2;
            int y = this.crashY - frame.width;
            GfxUtil.drawSpriteFlipped(g, carColors[0][this.carIndex], x, y, frame);
         }
      } else {
         int shake;
         // Contact shakes the car by -2 to 2 pixels each frame.
         if (this.inContact) {
            shake = -2 + this.randomInt(4);
         } else {
            shake = 0;
         }

         if (this.carFrame < 3) {
            Pivot frame = carFrames[0][this.carFrame];
            int x = (128 - frame.width) / 2 + shake;
            int y = 128 - frame.height;
            GfxUtil.drawSprite(g, carColors[0][this.carIndex], x, y, frame);
         } else {
            Pivot frame = carFrames[0][this.carFrame - 2];
            int x = (128 - frame.width) / 2 + shake;
            int y = 128 - frame.height;
            GfxUtil.drawSpriteFlipped(g, carColors[0][this.carIndex], x, y, frame);
         }

         // The steering arrow alternates between two sprites each frame to blink.
         if (this.steerRight) {
            Pivot arrow;
            if (this.blinkPhase) {
               arrow = steerRightImage;
            } else {
               arrow = steerLeftImage;
            }

            GfxUtil.drawSpriteFlipped(g, 6, 54 - arrow.width, 128 - arrow.height, arrow);
         } else if (this.steerLeft) {
            Pivot arrow;
            if (this.blinkPhase) {
               arrow = steerRightImage;
            } else {
               arrow = steerLeftImage;
            }

            GfxUtil.drawSprite(g, (short)6, 74, 128 - arrow.height, arrow);
         }
      }

      this.blinkPhase = !this.blinkPhase;
      GfxUtil.setClip(g, 0, 8, 128, 128);
      g.setClipRect(49, 0, 128, 17);
      g.drawImage(2, 0, 0);
      // Offsets and widths pick the lap digit out of image 5 for laps 1, 2 and 3; lap 4 on the
      // finish tick shows the lap 3 digit.
      byte[] lapOffsets = new byte[]{0, 22, 38, 55};
      byte[] lapWidths = new byte[]{18, 14, 15, 16};
      g.setClipRect(85, 2, lapWidths[0], 10);
      g.drawImage(5, 85, -32);
      if (this.lapNumber == 1) {
         g.setClipRect(108, 2, lapWidths[1], 10);
         g.drawImage(5, 108 - lapOffsets[1], -32);
      } else if (this.lapNumber == 2) {
         g.setClipRect(108, 2, lapWidths[2], 10);
         g.drawImage(5, 108 - lapOffsets[2], -32);
      } else {
         g.setClipRect(108, 2, lapWidths[3], 10);
         g.drawImage(5, 108 - lapOffsets[3], -32);
      }

      // speedometer
      g.setClipRect(96, 85, 32, 42);
      g.drawImage(4, 96, 85);
      g.setColor(11141120);
      g.fillArc(100, 90, 23, 23, -this.speed * 200 / 1000 - 150, 0);
      // The shown value is speed * 303 / 1000: 303 at 1000 and 151 at 500. At the car's cap one is
      // added on random frames so the last digit flickers.
      int shownSpeed = this.speed * 303 / 1000;
      if (this.speed == this.speedCap[this.carIndex]) {
         shownSpeed += this.randomInt(1);
      }

      int[] digits = new int[3];
      digits[0] = shownSpeed % 10;
      digits[1] = shownSpeed / 10 % 10;
      digits[2] = shownSpeed / 100 % 10;
      g.setClipRect(102, 110, 7, 9);
      // Digits are 8 pixels apart in image 5; shifting the image by the digit times 8 brings that
      // digit under the 7-pixel clip.
      g.drawImage(5, 102 - (digits[2] << 3), 110);
      g.setClipRect(109, 110, 7, 9);
      g.drawImage(5, 109 - (digits[1] << 3), 110);
      g.setClipRect(116, 110, 7, 9);
      g.drawImage(5, 116 - (digits[0] << 3), 110);
      // remaining fuel blinks faster as it runs low
      if (this.fuel == 0 || this.fuel >= 5 || this.raceTime % (this.fuel + 1) != 0) {
         digits[0] = this.fuel % 10;
         digits[1] = this.fuel / 10 % 10;
         // Offsets and widths of the large digits in image 5; entry 10 is the separator used by
         // the clock.
         byte[] bigOffsets = new byte[]{0, 8, 15, 23, 31, 40, 48, 56, 64, 72, 80};
         byte[] bigWidths = new byte[]{7, 6, 7, 7, 8, 7, 7, 7, 7, 7, 4};
         g.setClipRect(57, 24, bigWidths[digits[1]], 12);
         g.drawImage(5, 57 - bigOffsets[digits[1]], 14);
         g.setClipRect(64, 24, bigWidths[digits[0]], 12);
         g.drawImage(5, 64 - bigOffsets[digits[0]], 14);
         // Below 5 fuel each drawn frame switches the event mode to 1.
         if (this.fuel < 5 && this.soundOn && this.events != null) {
            this.events.switchToMode1();
         }
      }

      // A warning stays for paint frames 1 to 14 of turnWarningTimer, then stops until onUpdate
      // starts a new one.
      if (this.turnWarningTimer > 0 && this.turnWarningTimer < 15) {
         if (this.turnWarning == -2) {
            GfxUtil.drawSpriteFlipped(g, 30, (128 - sharpTurnImage.height) / 2, 45, sharpTurnImage);
         } else if (this.turnWarning == -1) {
            GfxUtil.drawSpriteFlipped(g, 30, (128 - gentleTurnImage.height) / 2, 45, gentleTurnImage);
         } else if (this.turnWarning == 1) {
            GfxUtil.drawSprite(g, (short)30, (128 - gentleTurnImage.height) / 2, 45, gentleTurnImage);
         } else if (this.turnWarning == 2) {
            GfxUtil.drawSprite(g, (short)30, (128 - sharpTurnImage.height) / 2, 45, sharpTurnImage);
         }

         ++this.turnWarningTimer;
      }

      // The checkpoint image blinks on every other frame until flashTimer passes 15.
      if (this.flashTimer != 0) {
         ++this.flashTimer;
         if (this.flashTimer > 15) {
            this.flashTimer = 0;
         }

         if (this.blinkToggle) {
            g.setClipRect(32, 63, 68, 10);
            g.drawImage(7, 32, 63);
         }
      }

      // Hundredths come from the same 17-tick second: 34 ticks give 3400 / 17 = 200, so 00.
      int hundredths = this.raceTime * 100 / 17 % 100;
      byte[] smallOffsets = new byte[]{0, 7, 13, 21, 29, 36, 43, 51, 59, 67};
      byte[] smallWidths = new byte[]{6, 5, 7, 7, 6, 6, 7, 7, 7, 7};
      digits[0] = hundredths % 10;
      digits[1] = hundredths / 10 % 10;
      g.setClipRect(49, 3, smallWidths[digits[1]], 9);
      g.drawImage(5, 49 - smallOffsets[digits[1]], -20);
      g.setClipRect(56, 3, smallWidths[digits[0]], 9);
      g.drawImage(5, 56 - smallOffsets[digits[0]], -20);
      int[] timeDigits = new int[3];
      byte[] timeOffsets = new byte[]{0, 8, 15, 23, 31, 40, 48, 56, 64, 72, 80};
      byte[] timeWidths = new byte[]{7, 6, 7, 7, 8, 7, 7, 7, 7, 7, 4};
      g.setClipRect(0, 0, 49, 17);
      g.drawImage(2, 0, 0);
      g.drawImage(19, 0, 1);
      int seconds = this.raceTime / 17 % 60;
      int minutes = this.raceTime / 17 / 60;
      timeDigits[0] = minutes % 10;
      timeDigits[1] = minutes / 10 % 10;
      g.setClipRect(7, 0, timeWidths[timeDigits[1]], 12);
      g.drawImage(5, 7 - timeOffsets[timeDigits[1]], -10);
      g.setClipRect(14, 0, timeWidths[timeDigits[0]], 12);
      g.drawImage(5, 14 - timeOffsets[timeDigits[0]], -10);
      g.setClipRect(22, 0, timeWidths[10], 12);
      g.drawImage(5, 22 - timeOffsets[10], -10);
      timeDigits[0] = seconds % 10;
      timeDigits[1] = seconds / 10 % 10;
      g.setClipRect(25, 0, timeWidths[timeDigits[1]], 12);
      g.drawImage(5, 25 - timeOffsets[timeDigits[1]], -10);
      g.setClipRect(33, 0, timeWidths[timeDigits[0]], 12);
      g.drawImage(5, 33 - timeOffsets[timeDigits[0]], -10);
      g.setClipRect(41, 0, timeWidths[10], 12);
      g.drawImage(5, 41 - timeOffsets[10], -10);
      // The clock ends with the separator drawn twice, beside the hundredths drawn at x 49 and 56.
      g.setClipRect(41 + timeWidths[10], 0, timeWidths[10], 12);
      g.drawImage(5, 41 + timeWidths[10] - timeOffsets[10], -10);

      // times of the completed laps
      for(int lap = 1; lap < (this.lapNumber <= 3 ? this.lapNumber : 3); ++lap) {
         int lapIndex = lap - 1;
         int lineY = lapIndex * 12;
         int[] lapDigits = new int[2];
         // The translation puts the lap list at x 80 and y 24; it is undone at the end of each
         // pass so the offsets never add up.
         g.translate(80, 24);
         int lapHundredths = this.lapTimes[lapIndex] * 100 / 17 % 100;
         int lapSeconds = this.lapTimes[lapIndex] / 17 % 60;
         int lapMinutes = this.lapTimes[lapIndex] / 17 / 60;
         byte[] lapDigitOffsets = new byte[]{0, 7, 12, 19, 26, 33, 40, 47, 54, 61, 68, 72};
         byte[] lapDigitWidths = new byte[]{6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5};
         lapDigits[0] = lapMinutes % 10;
         lapDigits[1] = lapMinutes / 10 % 10;
         g.setClipRect(0, lineY, lapDigitWidths[lapDigits[1]], 7);
         g.drawImage(5, 0 - lapDigitOffsets[lapDigits[1]], lineY - 43);
         g.setClipRect(6, lineY, lapDigitWidths[lapDigits[0]], 7);
         g.drawImage(5, 6 - lapDigitOffsets[lapDigits[0]], lineY - 43);
         g.setClipRect(12, lineY, lapDigitWidths[10], 7);
         g.drawImage(5, 12 - lapDigitOffsets[10], lineY - 43);
         lapDigits[0] = lapSeconds % 10;
         lapDigits[1] = lapSeconds / 10 % 10;
         g.setClipRect(15, lineY, lapDigitWidths[lapDigits[1]], 7);
         g.drawImage(5, 15 - lapDigitOffsets[lapDigits[1]], lineY - 43);
         g.setClipRect(21, lineY, lapDigitWidths[lapDigits[0]], 7);
         g.drawImage(5, 21 - lapDigitOffsets[lapDigits[0]], lineY - 43);
         g.setClipRect(27, lineY, lapDigitWidths[11], 7);
         g.drawImage(5, 27 - lapDigitOffsets[11], lineY - 43);
         lapDigits[0] = lapHundredths % 10;
         lapDigits[1] = lapHundredths / 10 % 10;
         g.setClipRect(32, lineY, lapDigitWidths[lapDigits[1]], 7);
         g.drawImage(5, 32 - lapDigitOffsets[lapDigits[1]], lineY - 43);
         g.setClipRect(38, lineY, lapDigitWidths[lapDigits[0]], 7);
         g.drawImage(5, 38 - lapDigitOffsets[lapDigits[0]], lineY - 43);
         g.translate(-80, -24);
      }

      // lap progress bar
      int trackSpan = progressTrack.height - progressMarker.height;
      GfxUtil.drawSprite(g, (short)25, 3, 26, progressTrack);
      // The marker climbs as the lap advances. trackSpan is 86 - 5 = 81, so at segment 500 of 1000
      // the offset is 40, the marker is drawn at y 67 and the bar below it is 39 pixels tall.
      int markerOffset = this.segmentIndex * trackSpan / this.trackLength;
      GfxUtil.drawSprite(g, (short)26, 3, trackSpan + 26 - markerOffset, progressMarker);
      int barHeight = markerOffset - 1;
      int barY = trackSpan + 26 + 3 - barHeight + 1;
      g.setColor(-8613);
      GfxUtil.setClip(g, 4, barY, 3, barHeight);
      g.fillRect(4, barY, 3, barHeight);
      if (++this.spinFrame > 3) {
         this.spinFrame = 0;
      }

      this.blinkToggle = !this.blinkToggle;
      // Stripes only move on ticks that advanced a segment, so they stand still while the car is
      // stopped or held at the border.
      if (this.segmentAdvanced) {
         this.flipFrame = !this.flipFrame;
      }

   }

   /**
    * Draws image 10 in a grid of 71 by 52 cells around centerX and the hazard bottom, skipping
    * cells wholly off the screen to the left, right or bottom.
    */
   private void drawMarker(SpriteSheet g, int column, int line, int centerX, int bottom, int height) {
      int x = centerX + column * 71;
      int y = bottom - height + line * 52;
      if (x + 71 >= 0 && x < 128 && y < 128) {
         g.drawImage(10, x, y - 20);
      }

   }

   private void startCrash() {
      this.crashY = 128 - carFrames[0][0].height;
      // The upward speed is 10 * (700 + randomOffset(500)) / 1000, which is 7 when the random part
      // is 0.
      this.crashSpeed = 10 * (700 + GfxUtil.randomOffset(500)) / 1000;
      if (this.lateralOffset < 0) {
         this.crashDrift = 8;
      } else {
         this.crashDrift = -8;
      }

      // Every control is released, so the car neither steers nor accelerates during the bounce
      // until new key presses arrive.
      this.steerLeft = false;
      this.steerRight = false;
      this.coasting = true;
      this.brakeHeld = false;
      this.accelHeld = false;
      this.coasting = false;
      this.state = 15;
   }

   /**
    * The cursor always starts on RESUME.
    */
   private void gotoPauseMenu() {
      this.pauseCursor = 0;
      this.state = 8;
   }

   private void gotoSettings() {
      this.menuScroll = 0;
      // Records the calling state so confirming settings can return to the pause menu when it was
      // opened there.
      this.pausedFrom = this.state;
      this.state = 12;
      if (this.soundOn && this.events != null) {
         Indicator.stopSound();
         this.events.switchToMode1();
      }
   }

   private void gotoTitle() {
      this.resources.clearImages();
      this.state = 9;
      if (this.soundOn && this.events != null) {
         this.events.switchToMode2();
      }

   }

   /**
    * Loaded images are kept when pausedFrom is 8 or 15 and cleared otherwise before racing
    * resumes.
    */
   private void gotoRace() {
      if (this.pausedFrom != 8 && this.pausedFrom != 15) {
         this.resources.clearImages();
      }

      this.state = 5;
   }

   private void gotoTrackSelect() {
      this.resources.clearImages();
      this.stateTicks = 0;
      // The track screen always opens on track 0.
      this.menuTrack = 0;
      this.state = 3;
      if (this.soundOn && this.events != null) {
         Indicator.stopSound();
         this.events.switchToMode1();
      }

   }

   /**
    * Pauses only while racing or crashing; other states ignore it.
    */
   public final void onPause() {
      if (this.state == 5 || this.state == 15) {
         this.gotoPauseMenu();
      }

   }

   static {
      menuCursorImage = new Pivot(303, 0, 8, 4);
      countdownImage = new Pivot(0, 0, 72, 21);
      timeUpImage = new Pivot(0, 41, 58, 34);
      readyImage = new Pivot(0, 21, 55, 20);
      finishImage = new Pivot(0, 75, 64, 18);
      steerLeftImage = new Pivot(0, 0, 22, 8);
      steerRightImage = new Pivot(22, 0, 26, 8);
      gentleTurnImage = new Pivot(0, 0, 18, 18);
      sharpTurnImage = new Pivot(18, 0, 18, 18);
      titleLogo = new Pivot(0, 0, 59, 38);
      lockedLogo = new Pivot(2, 38, 60, 33);
      // Only one car kind exists. Frames 3 and 4, and frames 5 and 6, use the same regions, so
      // those pairs differ only by whether drawRoad mirrors them.
      carFrames = new Pivot[][]{{new Pivot(0, 0, 43, 24), new Pivot(45, 0, 48, 24), new Pivot(100, 0, 53, 24), new Pivot(160, 12, 24, 12), new Pivot(160, 12, 24, 12), new Pivot(162, 0, 20, 10), new Pivot(162, 0, 20, 10)}};
      flagFrames = new Pivot[]{new Pivot(0, 0, 13, 42), new Pivot(14, 14, 11, 28)};
      titleBar = new Pivot(0, 0, 87, 13);
      titleBarTop = new Pivot(0, 0, 93, 15);
      progressTrack = new Pivot(0, 0, 5, 86);
      progressMarker = new Pivot(0, 0, 5, 5);
      spinFrames = new Pivot[]{new Pivot(0, 0, 43, 24), new Pivot(185, 0, 23, 43)};
      carColors = new short[][]{{27, 28, 29}, {30, 31, 32}, {33, 34, 35}};
      mainMenuItems = new String[]{"NEW GAME", "HIGH SCORES", "SETTINGS", "INSTRUCTIONS", "ABOUT", "EXIT GAME"};
      pauseMenuItems = new String[]{"RESUME", "SETTINGS", "BACK TO TITLE"};
   }
}
