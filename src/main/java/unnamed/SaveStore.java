/*
 * Keeps a football competition's state between matches and writes it to save slots and reads it
 * back. That state is the teams taking part, every round's fixtures and scores packed into ints,
 * penalty tie-breaks and the group table. setup and selectTeam configure a competition, then
 * processState is driven with numeric states. State 6 creates the round arrays, 10 loads the
 * user's current fixture into MatchState and opens the match screen, and 11 simulates the other
 * matches, stores the user's score and decides whether the user goes on. States 6 and 7 then share
 * a tail that builds the fixtures of nextRound. Most state is static, and in group mode rounds,
 * teams and the table arrays show one group at a time, so selectGroup must run before any method
 * that reads them; matchData is a scratch buffer that unpackMatch and its callers overwrite.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveStore {
   /**
    * Competition format as the code branches on it: 0 plays three group rounds then three knockout
    * rounds, 1 is a knockout, 2 ends after the user's one match, and 3 ends with a table whose
    * leader alone qualifies.
    */
   public byte mode;
   /**
    * Number of teams: 4 in group mode, otherwise 2 << (sizeParam + 1), so sizes 0, 1 and 2 give 4,
    * 8 and 16; mode 2 gives 2.
    */
   public byte teamCount;
   /**
    * Value copied to MatchState.difficulty; setup maps levels 0 to 3 onto 3, 5, 10 and 15.
    */
   public byte difficulty;
   /**
    * 1 when knockout ties are played over two legs; even rounds are then first legs and odd rounds
    * return legs.
    */
   public byte twoLegs;
   /**
    * Two bytes per team id; simulateRound sums their four nibbles into a strength of 0 to 60.
    */
   public byte[] abilities = GameCanvas.canvas.readResource("/hability.bin");
   /**
    * 0 when the user's team is at home in the current match, 1 when away.
    */
   public static byte userSide;
   /**
    * Team ids in play, indexed by the slot numbers that schedule and the table arrays use; in
    * group mode it holds the four teams of currentGroup.
    */
   public static byte[] teams;
   /**
    * Group last passed to selectGroup; 4 stands for the knockout stage of group mode.
    */
   public static byte currentGroup;
   public static byte userGroup;
   public static byte userTeam;
   /**
    * Current view of fixtures: rounds[r][m] is one match packed as described at unpackMatch, and
    * in group mode it points at an entry of groupRounds.
    */
   public static int[][] rounds;
   public static byte round;
   /**
    * Total rounds of the competition, doubled for two-legged knockouts.
    */
   public static byte roundCount;
   /**
    * Round whose fixtures the shared tail of processState builds; load and that tail copy it into
    * round.
    */
   public static byte nextRound;
   /**
    * Rounds in one leg: 2, 3 or 4 for 4, 8 or 16 knockout teams and 6 in group mode; schedule
    * treats a round at or past it as a second leg.
    */
   public static byte legRounds;
   /**
    * Indices 0 to 3 hold each group's three rounds of two matches; index 4 holds the knockout
    * rounds at indices 3, 4 and 5, with 0 to 2 left null.
    */
   public static int[][][] groupRounds;
   /**
    * Two bits per match index, 1 when the home side won the tie-break and 2 when the away side
    * did; indexed by round, or by round >> 1 for two-legged ties.
    */
   public static int[] tieBreaks;
   public static boolean qualified;
   /**
    * Table columns per slot in teams, refilled from scratch by computeTable.
    */
   public static byte[] points;
   public static byte[] wins;
   public static byte[] draws;
   public static byte[] losses;
   public static short[] goalDiff;
   public Image tableImage;
   /**
    * Per save slot, the saved mode plus one; 0 means the slot is empty.
    */
   public byte[] slotModes = new byte[4];
   public TextRenderer font;
   /**
    * Team ids by position; a team's group is its position divided by four.
    */
   public static byte[] teamOrder;
   /**
    * Set when the user is out or the competition's last round has been played.
    */
   public static boolean finished;
   /**
    * Scratch buffer of home id, away id, home goals and away goals; callers read it straight after
    * unpackMatch.
    */
   public static byte[] matchData = new byte[4];
   /**
    * Kit indices for home and away; state 10 adds 16 to pick a side's alternative kit.
    */
   public static byte[] kits = new byte[]{2, 2};
   public boolean inProgress;
   public boolean menuShown;
   public int modeParam;
   public int sizeParam;
   public int difficultyParam;
   public int legsParam;

   /**
    * Reads the stored slots at once so slotModes is filled before save or load run.
    */
   public SaveStore() {
      this.loadSlotModes();
   }

   /**
    * Stores team in slot index, slot 0 being the user's. Returns true when selection is complete:
    * at once in group mode, otherwise only once the last of teamCount slots is filled, e.g. index
    * 7 of 8.
    */
   public final boolean selectTeam(int team, int index) {
      teams[index] = (byte)team;
      if(index == 0) {
         userTeam = (byte)team;
      }

      if(this.mode == 0) {
         return true;
      } else {
         return index == this.teamCount - 1;
      }
   }

   /**
    * Records a new competition's settings and sizes the arrays; fixtures are only created later by
    * processState(6). Difficulty levels outside 0 to 3 leave the previous value in place.
    */
   public final void setup(int modeParam, int sizeParam, int difficultyParam, int legsParam) {
      this.modeParam = modeParam;
      this.sizeParam = sizeParam;
      this.difficultyParam = difficultyParam;
      this.legsParam = legsParam;
      this.mode = (byte)modeParam;
      if(this.mode == 2) {
         this.teamCount = 0;
         this.twoLegs = 0;
      } else {
         this.teamCount = (byte)(sizeParam + 1);
         this.twoLegs = (byte)legsParam;
      }

      // teamCount holds an exponent until here: 0 for mode 2, else sizeParam + 1, so the shift
      // gives 2, 4, 8 or 16.
      this.teamCount = (byte)(2 << this.teamCount);
      this.inProgress = true;
      // Identity order, so team t sits in group t >> 2, e.g. team 9 in group 2.
      teamOrder = new byte[16];

      for(byte t = 0; t < 16; ++t) {
         teamOrder[t] = t;
      }

      // Group mode means groups of four teams, with 3 group rounds followed by 3 knockout rounds,
      // all single matches.
      if(modeParam == 0) {
         this.teamCount = 4;
         this.twoLegs = 0;
         points = new byte[4];
         wins = new byte[4];
         draws = new byte[4];
         losses = new byte[4];
         goalDiff = new short[4];
         roundCount = 6;
         // legRounds 6 keeps schedule from treating any group round as a second leg.
         legRounds = 6;
      } else if(this.mode == 1) {
         teams = new byte[this.teamCount];
         switch(this.teamCount) {
         case 4:
            legRounds = 2;
            break;
         case 8:
            legRounds = 3;
            break;
         case 16:
            legRounds = 4;
         }

         // For example 8 teams over two legs give legRounds 3 and roundCount 6.
         roundCount = (byte)(this.twoLegs == 0?legRounds:legRounds << 1);
      }

      finished = false;
      switch(difficultyParam) {
      case 0:
         this.difficulty = 3;
         break;
      case 1:
         this.difficulty = 5;
         break;
      case 2:
         this.difficulty = 10;
         break;
      case 3:
         this.difficulty = 15;
      }

      // Reallocated for every mode, replacing the knockout array made above with one of the same
      // size; selectTeam fills it.
      teams = new byte[this.teamCount];
   }

   // A match is packed as home << 24 | away << 16 | home goals << 8 | away goals.
   public static void unpackMatch(byte[] target, byte roundIndex, int matchIndex) {
      // The shift binds tighter than the mask, so the mask is 0xff000000; the sign bits from the
      // arithmetic shift are dropped by the byte cast.
      target[0] = (byte)((rounds[roundIndex][matchIndex] & 0xff00 << 16) >> 24);
      target[1] = (byte)((rounds[roundIndex][matchIndex] & 0xff0000) >> 16);
      target[2] = (byte)((rounds[roundIndex][matchIndex] & 0xff00) >> 8);
      target[3] = (byte)(rounds[roundIndex][matchIndex] & 255);
   }

   /**
    * Points rounds at groupRounds[group] and, for groups 0 to 3, fills teams with the consecutive
    * ids 4 * group to 4 * group + 3, e.g. group 2 gives 8 to 11. Group 4 keeps teams as it was.
    */
   public final void selectGroup(int group) {
      if(teams != null) {
         currentGroup = (byte)group;
         if(group < 4) {
            for(byte t = 0; t < 4; ++t) {
               teams[t] = (byte)(t + 4 * group);
            }
         }

         rounds = groupRounds[group];
      }

   }

   /**
    * For tieBreaks[index] = 9 and pair 1 the shift is 2 and (9 & 12) >> 2 gives 2, the away side.
    * Unset bits read as 0.
    */
   public static byte getTieBreak(int index, int pair) {
      pair <<= 1;
      return (byte)((tieBreaks[index] & 3 << pair) >> pair);
   }

   /**
    * Allocates empty fixtures for group mode; the knockout set shrinks 4, 2, 1 from index 3. Every
    * int starts at 0, which buildRound relies on when it ORs teams into the first knockout round.
    */
   private static void createGroupRounds() {
      groupRounds = new int[5][][];

      for(int group = 0; group < 4; ++group) {
         groupRounds[group] = new int[3][];

         for(int r = 0; r < 3; ++r) {
            groupRounds[group][r] = new int[2];
         }
      }

      groupRounds[4] = new int[6][];
      groupRounds[4][3] = new int[4];

      for(int i = 4; i < 6; ++i) {
         groupRounds[4][i] = new int[groupRounds[4][i - 1].length >> 1];
      }

   }

   /**
    * Group mode returns the user's group set with six tie-break ints, one per round. A knockout
    * starts with size / 2 matches and halves each round; with two legs each size repeats, e.g. 8
    * teams give lengths 4, 4, 2, 2, 1, 1. Other types return count null rounds.
    */
   private int[][] createRounds(byte size, byte type, byte count) {
      int[][] result = new int[count][];
      switch(type) {
      case 0:
         createGroupRounds();
         result = groupRounds[userGroup];
         tieBreaks = new int[6];
         break;
      case 1:
         result = new int[count][];
         result[0] = new int[size >> 1];
         tieBreaks = new int[legRounds];
         if(this.twoLegs == 0) {
            for(int r = 1; r < count; ++r) {
               result[r] = new int[result[r - 1].length >> 1];
            }
            break;
         }

         result[1] = new int[size >> 1];

         for(int r = 2; r < count; ++r) {
            if((r & 1) == 0) {
               result[r] = new int[result[r - 1].length >> 1];
            } else {
               result[r] = new int[result[r - 1].length];
            }
         }
         break;
      default:
         break;
      }

      return result;
   }

   /**
    * Rebuilds the table for the current teams from the scores stored in rounds 0 to lastRound: 3
    * points for a win and 1 each for a draw. Group mode caps lastRound at 2 so knockout rounds
    * never count.
    */
   private void computeTable(int lastRound) {
      for(int t = 0; t < this.teamCount; ++t) {
         points[t] = 0;
         wins[t] = 0;
         draws[t] = 0;
         losses[t] = 0;
         goalDiff[t] = 0;
      }

      byte[] pair = new byte[2];
      if(this.mode == 0 && lastRound > 2) {
         lastRound = 2;
      }

      for(byte r = 0; r <= lastRound; ++r) {
         // The match count is taken from rounds[lastRound]; in group mode every round has two
         // matches.
         for(int m = rounds[lastRound].length - 1; m >= 0; --m) {
            unpackMatch(matchData, r, m);

            // Ids are mapped back to slot numbers by scanning teams; an id not found leaves that
            // entry of pair as it was for the previous match.
            for(byte t = (byte)(teams.length - 1); t >= 0; --t) {
               if(teams[t] == matchData[0]) {
                  pair[0] = t;
               }

               if(teams[t] == matchData[1]) {
                  pair[1] = t;
               }
            }

            goalDiff[pair[0]] += matchData[2] - matchData[3];
            goalDiff[pair[1]] += matchData[3] - matchData[2];
            if(matchData[2] > matchData[3]) {
               points[pair[0]] += 3;
               ++wins[pair[0]];
               ++losses[pair[1]];
            } else if(matchData[3] > matchData[2]) {
               points[pair[1]] += 3;
               ++wins[pair[1]];
               ++losses[pair[0]];
            } else {
               ++points[pair[0]];
               ++points[pair[1]];
               ++draws[pair[0]];
               ++draws[pair[1]];
            }
         }
      }

   }

   // Round-robin pairing for one round; the second leg swaps home and away.
   private static byte[] schedule(int round, int playerCount) {
      // Returns slot numbers, home then away per match, for a round robin of playerCount teams.
      // round is 0-based, and a value at or past legRounds is the same round of the second leg.
      boolean secondLeg;
      if(secondLeg = round >= legRounds) {
         round -= legRounds;
      }

      // From here round is 1-based, matching the numbers stored in scheduled.
      ++round;
      byte[] gameSlots = new byte[playerCount];
      --playerCount;
      // scheduled[i][j] is the round in which slot i meets slot i + j + 1, so after the decrement
      // row i holds playerCount - i opponents.
      byte[][] scheduled = new byte[playerCount][];

      for(int i = 0; i < playerCount; ++i) {
         scheduled[i] = new byte[playerCount - i];
         // Each row starts its search after the second entry of the row above, cycling through
         // rounds 1 to playerCount.
         byte prev = i == 0?0:scheduled[i - 1][1];

         for(int j = 0; j < scheduled[i].length; ++j) {
            boolean free = false;

            while(!free) {
               free = true;
               if(++prev > playerCount) {
                  prev = 1;
               }

               // scheduled[k][i - 1 - k] is the round in which earlier slot k met slot i, so that
               // round is skipped. For four teams the rows come out as [1, 2, 3], [3, 2] and [1]:
               // round 1 is 0-1 and 2-3, round 2 is 0-2 and 1-3, and round 3 is 0-3 and 1-2.
               for(int k = 0; k < i; ++k) {
                  if(scheduled[k][i - 1 - k] == prev) {
                     free = false;
                  }
               }
            }

            scheduled[i][j] = prev;
         }
      }

      int slot = 0;

      for(byte home = 0; home < playerCount; ++home) {
         for(byte away = 0; away < scheduled[home].length; ++away) {
            if(scheduled[home][away] == round) {
               gameSlots[slot++] = home;
               gameSlots[slot++] = (byte)(away + home + 1);
               // Even rounds of the first leg and odd rounds of the second leg swap sides. For
               // four teams round 2 yields 2-0 and 3-1, and each pairing's home side alternates
               // between legs.
               if(!secondLeg && (round & 1) == 0 || secondLeg && (round & 1) != 0) {
                  byte swap = gameSlots[slot - 2];
                  gameSlots[slot - 2] = gameSlots[slot - 1];
                  gameSlots[slot - 1] = swap;
               }
            }
         }
      }

      return gameSlots;
   }

   // Returns team indices ordered by points, then goal difference.
   private static byte[] sortStandings(byte[] teamPoints, short[] teamGoalDiff) {
      // Selection sort: each pass takes the unused team with the most points, with goal difference
      // breaking level points; when both are equal the lower index comes first. The used bit mask
      // limits this to 32 teams. Points 3, 6, 3, 0 with differences 1, 2, -1, -2 give order 1, 0,
      // 2, 3.
      byte count = (byte)teamPoints.length;
      byte[] order = new byte[count];
      int used = 0;
      int best = 0;

      for(int pos = 0; pos < count; ++pos) {
         byte bestPoints = -1;
         short bestDiff = -1000;

         for(int t = 0; t < count; ++t) {
            if((used & 1 << t) == 0 && (teamPoints[t] > bestPoints || teamPoints[t] == bestPoints && teamGoalDiff[t] > bestDiff)) {
               bestPoints = teamPoints[t];
               bestDiff = teamGoalDiff[t];
               best = t;
            }
         }

         order[pos] = (byte)best;
         used |= 1 << best;
      }

      return order;
   }

   /**
    * Fills one table cell with color and draws text at offset from its left edge, halfway down its
    * height.
    */
   private static void drawCell(Graphics graphics, String text, int color, int x, int y, int width, int height, int offset, int anchor, TextRenderer renderer) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
      renderer.drawString(graphics, text, x + offset, y + (height >> 1), anchor);
   }

   /**
    * The played return leg's lead for its home side over both legs, away goals counting double as
    * in buildRound. Leaves the first leg in matchData.
    */
   public static int tieMargin(int matchIndex) {
      // The first leg sits at round - 1 under the same match index. First leg 2-1, return leg 1-0:
      // 1 + 2 - 0 - 2 gives 1, so the return leg's home side goes through.
      unpackMatch(matchData, (byte)(round - 1), matchIndex);
      return MatchState.homeGoals + (matchData[3] << 1) - (MatchState.awayGoals << 1) - matchData[2];
   }

   /**
    * Scans the current round from its last match down for one involving userTeam and returns its
    * index, or -1 when none does. On success matchData still holds that match, which callers read
    * next.
    */
   public final byte findUserMatch() {
      byte m = (byte)(rounds[round].length - 1);

      do {
         if(m < 0) {
            return -1;
         }

         unpackMatch(matchData, round, m);
         --m;
      } while(matchData[0] != userTeam && matchData[1] != userTeam);

      // m was decremented after the matching unpack, so the index found is m + 1.
      return (byte)(m + 1);
   }

   /**
    * Draws the current teams' standings, in sortStandings order, into a 114-pixel-wide image: a
    * 10-pixel header, then a 10-pixel row and a 1-pixel black line per team. Height (teamCount +
    * 1) * 11 leaves room for the border too, e.g. 55 pixels for four teams. computeTable must have
    * run first.
    */
   private Image createTableImage() {
      int[][] colors = new int[][]{{0x071E00, 0x0D2C02}, {0x1F4610, 0x355F27}};
      int height = (this.teamCount + 1) * 11;
      Image image = Image.createImage(114, height);
      Graphics graphics = image.getGraphics();
      int y = 0;
      byte[] order = sortStandings(points, goalDiff);
      graphics.setColor(colors[0][0]);
      graphics.fillRect(0, 0, 10, 10);
      drawCell(graphics, "", colors[0][0], 0, 0, 10, 10, 0, 0, this.font);
      // Header cells are 50 wide, but each is drawn after the one to its left, so the next cell
      // paints over the overflow; columns start at 10, 60, 70, 80, 90 and 100.
      drawCell(graphics, App.screen.menuTexts[47], colors[0][0], 10, 0, 50, 10, 3, 16, this.font);
      drawCell(graphics, App.screen.menuTexts[48], colors[0][0], 60, 0, 50, 10, 5, 17, this.font);
      drawCell(graphics, App.screen.menuTexts[49], colors[0][0], 70, 0, 50, 10, 5, 17, this.font);
      drawCell(graphics, App.screen.menuTexts[50], colors[0][0], 80, 0, 50, 10, 5, 17, this.font);
      drawCell(graphics, App.screen.menuTexts[51], colors[0][0], 90, 0, 50, 10, 5, 17, this.font);
      drawCell(graphics, App.screen.menuTexts[52], colors[0][0], 100, 0, 50, 10, 7, 17, this.font);
      y += 10;

      for(int pos = 0; pos < this.teamCount; ++pos) {
         byte row;
         // Rows alternate colour pair and font palette by the parity of their position.
         if((row = (byte)(pos & 1)) == 0) {
            this.font.setPalette(0);
         } else {
            this.font.setPalette(1);
         }

         byte team = order[pos];
         drawCell(graphics, pos + 1 + "", colors[row][0], 0, y, 10, 10, 5, 17, this.font);
         drawCell(graphics, App.screen.countryNames[teams[team]], colors[row][1], 10, y, 50, 10, 3, 16, this.font);
         drawCell(graphics, points[team] + "", colors[row][0], 60, y, 10, 10, 5, 17, this.font);
         drawCell(graphics, wins[team] + "", colors[row][1], 70, y, 10, 10, 5, 17, this.font);
         drawCell(graphics, draws[team] + "", colors[row][0], 80, y, 10, 10, 5, 17, this.font);
         drawCell(graphics, losses[team] + "", colors[row][1], 90, y, 10, 10, 5, 17, this.font);
         drawCell(graphics, goalDiff[team] + "", colors[row][0], 100, y, 14, 10, 7, 17, this.font);
         y += 10;
         graphics.setColor(0);
         graphics.drawLine(0, y, 114, y);
         ++y;
      }

      graphics.setColor(0);
      graphics.drawRect(0, 0, 113, height - 1);
      return image;
   }

   /**
    * Writes the teams of round roundIndex into rounds, with scores left at 0, from results already
    * stored in earlier rounds. Cases in order: group rounds from schedule, group mode's first
    * knockout round from the four group tables, a knockout's opening round, two-legged rounds,
    * then single-match rounds. Any exception ends the build silently.
    */
   private void buildRound(int roundIndex) {
      try {
         if(this.mode == 0 && roundIndex < 3) {
            byte[] slots = schedule(roundIndex, this.teamCount);
            int slot = 0;

            for(int m = 0; m < slots.length >> 1; ++m) {
               // schedule returns slot numbers, which teams turns into ids.
               rounds[roundIndex][m] = teams[slots[slot]] << 24 | teams[slots[slot + 1]] << 16;
               slot += 2;
            }

            return;
         }

         if(this.mode == 0 && roundIndex == 3) {
            // The first two of each group meet in the first knockout round.
            for(int group = 0; group < 4; ++group) {
               this.selectGroup(group);
               this.computeTable(2);
               byte[] order = sortStandings(points, goalDiff);
               // Group winners are home in match group and runners-up away in match 3 - group, so
               // group 0's winner meets group 3's runner-up.
               groupRounds[4][3][group] |= (teams[order[0]] & 255) << 24;
               groupRounds[4][3][3 - group] |= (teams[order[1]] & 255) << 16;
            }

            // Leaves rounds on the knockout set for the caller.
            this.selectGroup(4);
            return;
         }

         if(roundIndex == 0) {
            for(int m = 0; m < rounds[0].length; ++m) {
               // Slots are paired in selection order: 0 against 1, 2 against 3 and so on.
               rounds[0][m] = teams[m << 1] << 24 | teams[(m << 1) + 1] << 16;
            }

            return;
         }

         if(this.twoLegs == 1) {
            for(int m = 0; m < rounds[roundIndex].length; ++m) {
               if((roundIndex & 1) == 1) {
                  // Return leg: same pairing with home and away swapped.
                  unpackMatch(matchData, (byte)(roundIndex - 1), m);
                  rounds[roundIndex][m] = matchData[1] << 24 | matchData[0] << 16;
               } else {
                  // Both legs count, as in simulateRound: each side's away goals count double,
                  // and a level result falls to the stored two-bit tie-break. Home and away are
                  // those of the return leg.
                  unpackMatch(matchData, (byte)(roundIndex - 2), m << 1);
                  // Two earlier ties, matches 2m and 2m + 1, feed match m. Example: first leg A
                  // 1-2 B, return leg B 0-1 A. B's total is 2 * 2 + 0 = 4 and A's is 1 + 2 * 1 =
                  // 3, so B, home in the return leg, goes through.
                  short awayTotal = matchData[2];
                  short homeTotal = (short)(matchData[3] << 1);
                  unpackMatch(matchData, (byte)(roundIndex - 1), m << 1);
                  awayTotal += matchData[3] << 1;
                  homeTotal += matchData[2];
                  byte first;
                  if(awayTotal <= homeTotal) {
                     if(homeTotal > awayTotal) {
                        first = matchData[0];
                     } else if(getTieBreak(roundIndex - 1 >> 1, m << 1) == 1) {
                        first = matchData[0];
                     } else {
                        first = matchData[1];
                     }
                  } else {
                     first = matchData[1];
                  }

                  unpackMatch(matchData, (byte)(roundIndex - 2), (m << 1) + 1);
                  short awayTotal2 = matchData[2];
                  short homeTotal2 = (short)(matchData[3] << 1);
                  unpackMatch(matchData, (byte)(roundIndex - 1), (m << 1) + 1);
                  awayTotal2 += matchData[3] << 1;
                  homeTotal2 += matchData[2];
                  byte second;
                  if(awayTotal2 <= homeTotal2) {
                     if(homeTotal2 > awayTotal2) {
                        second = matchData[0];
                     } else if(getTieBreak(roundIndex - 1 >> 1, (m << 1) + 1) == 1) {
                        second = matchData[0];
                     } else {
                        second = matchData[1];
                     }
                  } else {
                     second = matchData[1];
                  }

                  rounds[roundIndex][m] = first << 24 | second << 16;
               }
            }

            return;
         }

         // Single matches: the winner of match 2m is home and the winner of 2m + 1 away in match
         // m.
         for(int m = 0; m < rounds[roundIndex].length; ++m) {
            unpackMatch(matchData, (byte)(roundIndex - 1), m << 1);
            short homeGoals = matchData[2];
            short awayGoals = matchData[3];
            byte first;
            if(homeGoals > awayGoals) {
               first = matchData[0];
            } else if(awayGoals > homeGoals || getTieBreak(roundIndex - 1, m << 1) != 1) {
               first = matchData[1];
            } else {
               first = matchData[0];
            }

            unpackMatch(matchData, (byte)(roundIndex - 1), (m << 1) + 1);
            short homeGoals2 = matchData[2];
            short awayGoals2 = matchData[3];
            byte second;
            if(homeGoals2 > awayGoals2) {
               second = matchData[0];
            } else if(awayGoals2 > homeGoals2 || getTieBreak(roundIndex - 1, (m << 1) + 1) != 1) {
               second = matchData[1];
            } else {
               second = matchData[0];
            }

            rounds[roundIndex][m] = first << 24 | second << 16;
         }

         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Runs one step of the competition flow, and states not listed do nothing. States 6 and 7 fall
    * through to the code after the switch. That code moves round to nextRound and builds its
    * fixtures, for every group during the group stage and then back to the user's group.
    */
   public final synchronized void processState(byte state) {
      Runtime.getRuntime().gc();
      this.menuShown = false;
      switch(state) {
      case 3:
         return;
      case 5:
         this.font = new TextRenderer("/sf.fnt");
         this.font.addColor(0xFEFEFE);
         this.font.addColor(0xFFFF00);

         try {
            // Once round reaches nextRound and the competition is still running, the table counts
            // rounds up to round - 1 only; otherwise round is included.
            if(round >= nextRound && !finished) {
               this.computeTable(round - 1);
            } else {
               this.computeTable(round);
            }

            this.tableImage = this.createTableImage();
            return;
         } catch (Exception e) {
            return;
         }
      case 6:
         this.inProgress = true;
         // teams[0] holds the user's pick from selectTeam.
         userTeam = teams[0];

         for(int t = 0; t < 16; ++t) {
            if(teamOrder[t] == userTeam) {
               userGroup = (byte)(t >> 2);
               break;
            }
         }

         round = 0;
         nextRound = 0;
         // rounds, tieBreaks and, in group mode, groupRounds are created here, after setup and
         // team selection.
         rounds = this.createRounds(this.teamCount, this.mode, roundCount);
         if(this.mode == 0) {
            this.selectGroup(userGroup);
         }
         break;
      case 7:
         break;
      case 10:
         try {
            App.prepareMatch();
            MatchState.knockout = false;
            MatchState.returnLeg = false;
            if(this.mode == 0) {
               // Group mode points rounds at the user's group for rounds 0 to 2 and at the
               // knockout set after that.
               if(round < 3) {
                  this.selectGroup(userGroup);
               } else {
                  MatchState.knockout = true;
                  this.selectGroup(4);
               }
            }

            byte matchIndex = this.findUserMatch();
            if(this.mode == 1) {
               MatchState.knockout = true;
               // Odd rounds of a two-legged knockout are return legs; MatchState gets the first
               // leg's home goals for the same match index.
               if(this.twoLegs == 1 && (round & 1) != 0) {
                  MatchState.returnLeg = true;
                  unpackMatch(matchData, (byte)(round - 1), matchIndex);
                  MatchState.firstLegGoals = matchData[2];
               }
            }

            // Reloads the current round's match into matchData, which the first-leg lookup above
            // may have replaced.
            this.findUserMatch();
            byte[] palette = GameCanvas.canvas.readResource("/vs.pal");
            byte home = matchData[0];
            byte away = matchData[1];
            if(home == userTeam) {
               userSide = 0;
            } else {
               userSide = 1;
            }

            // Two bits per pairing tell which side wears its alternative kit.
            byte kitFlags = (byte)(palette[home * 4 + away / 4] >> away % 4 * 2 & 3);
            kits[0] = home;
            kits[1] = away;
            if((kitFlags & 1) > 0) {
               kits[0] += 16;
            }

            if((kitFlags & 2) > 0) {
               kits[1] += 16;
            }

            byte[] fields = GameCanvas.canvas.readResource("/field.bin");
            MatchState.pitchLevel = fields[home];
            String[] names = App.loadLines("/spais.txt", null, 0, null);
            MatchState.homeName = names[matchData[0]];
            MatchState.awayName = names[matchData[1]];
            byte[] systems = GameCanvas.canvas.readResource("/system.sys");
            byte[] strategies = GameCanvas.canvas.readResource("/estra.sys");
            byte[][] homeLineup = new byte[11][2];
            byte[][] awayLineup = new byte[11][2];
            // Each strategy selects a 20-byte block of systems: bytes 10-19 are columns, bytes 0-9
            // are rows. Slot 0 stays at 0,0 for the keeper.
            int homeOffset = strategies[matchData[0]] * 20;
            int awayOffset = strategies[matchData[1]] * 20;

            // Slot p + 1 gets the column and row of player p, so the outfield fills slots 1 to 10.
            for(int p = 0; p < 10; ++p) {
               homeLineup[p + 1][0] = systems[homeOffset + p + 10];
               homeLineup[p + 1][1] = systems[homeOffset + p];
               awayLineup[p + 1][0] = systems[awayOffset + p + 10];
               awayLineup[p + 1][1] = systems[awayOffset + p];
            }

            // placePlayers turns each lineup into sizes, pixel positions and shirt numbers in
            // MatchState's formation arrays.
            placePlayers(homeLineup, 1, MatchState.homeFormation);
            placePlayers(awayLineup, 2, MatchState.awayFormation);
            MatchState.difficulty = this.difficulty;

            // Clears the name strings before the collection below.
            for(int n = 0; n < names.length; ++n) {
               names[n] = null;
            }

            GameCanvas.canvas.resourceState = 0;
            System.gc();
            MatchState.kickedOff = false;
            GameCanvas.canvas.show(App.matchScreen);
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 11:
         // Shows a status screen while the other matches are simulated; menuTexts[16 + mode] picks
         // a text per mode.
         App.screen.setState(13);
         App.screen.statusText = App.screen.menuTexts[16 + this.mode];
         GameCanvas.canvas.show(App.screen);
         // During the group stage all four groups are simulated, then rounds is pointed back at
         // the user's group so findUserMatch and the table below work on it.
         if(this.mode == 0 && round < 3) {
            for(int group = 0; group < 4; ++group) {
               this.selectGroup(group);
               this.simulateRound();
            }

            this.selectGroup(userGroup);
         } else {
            this.simulateRound();
         }

         byte matchIndex = this.findUserMatch();
         // simulateRound also scored this match; clearing the low 16 bits drops that score before
         // the played result is stored.
         rounds[round][matchIndex] &= ~0xffff;
         rounds[round][matchIndex] |= (MatchState.homeGoals & 255) << 8;
         rounds[round][matchIndex] |= MatchState.awayGoals & 255;
         qualified = true;
         finished = false;
         // shift and mask address this match's two tie-break bits.
         int shift = matchIndex << 1;
         int mask = ~(3 << shift);
         if(this.mode == 2) {
            finished = true;
            this.inProgress = false;
            return;
         }

         // Decisions are made on single knockout matches, on return legs of two-legged ties and on
         // group mode rounds 3 to 5; first legs and group rounds skip this block.
         if(this.mode == 1 && (this.twoLegs == 0 || (round & 1) != 0) || this.mode == 0 && round > 2) {
            if(MatchState.homePenalties != 0 || MatchState.awayPenalties != 0) {
               if(this.twoLegs == 1) {
                  if((round & 1) != 0) {
                     tieBreaks[round >> 1] &= mask;
                     // Penalties are stored as 1 when the home side took more, else 2; two-legged
                     // ties file them under tie number round >> 1, on the return leg only.
                     tieBreaks[round >> 1] |= MatchState.homePenalties > MatchState.awayPenalties?1 << shift:2 << shift;
                  }
               } else {
                  tieBreaks[round] &= mask;
                  tieBreaks[round] |= MatchState.homePenalties > MatchState.awayPenalties?1 << shift:2 << shift;
               }
            }

            qualified = false;
            // The return leg decides on both legs.
            int margin = this.twoLegs == 1?tieMargin(matchIndex):MatchState.homeGoals - MatchState.awayGoals;
            // winner is 0 for the home side and 1 for the away side; a level margin goes to
            // whoever took more penalties, and to the away side when those are equal.
            byte winner;
            if(margin > 0) {
               winner = 0;
            } else if(margin < 0) {
               winner = 1;
            } else {
               winner = (byte)(MatchState.homePenalties > MatchState.awayPenalties?0:1);
            }

            // ~0xffffff keeps only the top byte, the home id, and >> 24 moves it down; team ids
            // below 128 stay positive.
            if((rounds[round][matchIndex] & ~0xffffff) >> 24 == userTeam && winner == 0 || (rounds[round][matchIndex] & 0xff0000) >> 16 == userTeam && winner == 1) {
               qualified = true;
            }

            // The run ends when the user is out or the final round has been played.
            if(!qualified || round == roundCount - 1) {
               finished = true;
            }

            return;
         }

         // Table deciders: the last group round in group mode, where the top two go through, and
         // the last round of mode 3, where only the leader qualifies and the run always ends.
         if(this.mode == 0 && round == 2 || this.mode == 3 && round == roundCount - 1) {
            qualified = false;
            // In group mode this is the user's group, as rounds and teams were pointed back at it
            // above.
            this.computeTable(round);
            byte[] positions = sortStandings(points, goalDiff);
            if(teams[positions[0]] == userTeam || teams[positions[1]] == userTeam && this.mode == 0) {
               qualified = true;
            }

            if(this.mode == 3 || !qualified) {
               finished = true;
            }

            return;
         }

         return;
      case 12:
         // menuShown is set only here and is cleared at the top of every call.
         this.menuShown = true;
         App.screen.setMenu(53, 56, 53);
         GameCanvas.canvas.show(App.screen);
         return;
      case 13:
         this.inProgress = false;
         App.screen.showCopa();
         GameCanvas.canvas.show(App.screen);
         return;
      default:
         return;
      }

      round = nextRound;
      if(this.mode == 0 && round < 3) {
         this.computeTable(round);
      }

      // Group rounds get fixtures in each group; from round 3 the knockout set is selected and
      // built once.
      if(this.mode == 0) {
         if(round < 3) {
            for(int group = 0; group < 4; ++group) {
               this.selectGroup(group);
               this.buildRound(round);
            }

            this.selectGroup(userGroup);
            return;
         }

         this.selectGroup(4);
      }

      this.buildRound(round);
   }

   /**
    * Each player takes four entries: size, x, y and shirt number. Rows below 4 get size 4,
    * below 7 get size 2, and the keeper gets 8. For column 3, row 2: x 72, y 168, size 4.
    */
   public static void placePlayers(byte[][] playerData, int side, short[] positions) {
      for(int i = 0; i < 11; ++i) {
         byte column = playerData[i][0];
         byte row = playerData[i][1];
         byte size = 1;
         // Rows 7 and up keep size 1.
         if(row < 7) {
            size = 2;
            if(row < 4) {
               size = 4;
            }
         }

         if(i == 0) {
            size = 8;
         }

         positions[i * 4] = size;
         positions[i * 4 + 1] = (short)(column * 24);
         // y counts up the pitch from 216 in 24-pixel rows, so row 9 gives 0.
         positions[i * 4 + 2] = (short)(216 - row * 24);
         positions[i * 4 + 3] = (short)(i + 1);
         UnitData unit;
         // Units are moved only when MatchState.units exists and UnitData.find returns one for
         // this side and shirt number.
         if(MatchState.units != null && (unit = UnitData.find(side, i + 1)) != null) {
            // Unit positions are fixed point with eight fraction bits, so pixel 72 becomes 18432.
            unit.posX = positions[i * 4 + 1] << 8;
            unit.posY = positions[i * 4 + 2] << 8;
            // Units on the user's side get their y mirrored to a negative value.
            if(unit.side == MatchState.getUserSide()) {
               unit.posY = -unit.posY;
            }
         }
      }

   }

   // Plays every match of the current round that is not the user's, from team abilities.
   private void simulateRound() {
      for(int m = rounds[round].length - 1; m >= 0; --m) {
         unpackMatch(matchData, round, m);
         byte[] strength = new byte[2];
         byte[] goals = new byte[2];

         for(int s = 0; s < 2; ++s) {
            // Team id t reads abilities bytes 2t and 2t + 1; half of App.random of the summed
            // strength is the raw goal count.
            byte first = this.abilities[matchData[s] << 1];
            byte second = this.abilities[(matchData[s] << 1) + 1];
            strength[s] = (byte)((first & 15) + ((first & 240) >> 4) + (second & 15) + ((second & 240) >> 4));
            goals[s] = (byte)(App.random(strength[s]) >> 1);
         }

         // The leading side's count is divided by half the trailing count, or halved when that
         // half is 0; the trailing side keeps its half. Raw 6-4 becomes 3-2 and 5-1 becomes 2-0,
         // and level counts are both halved, 4-4 to 2-2.
         if(goals[0] > goals[1]) {
            goals[1] >>= 1;
            if(goals[1] > 0) {
               goals[0] /= goals[1];
            } else {
               goals[0] >>= 1;
            }
         } else if(goals[1] > goals[0]) {
            goals[0] >>= 1;
            if(goals[0] > 0) {
               goals[1] /= goals[0];
            } else {
               goals[1] >>= 1;
            }
         } else {
            goals[0] >>= 1;
            goals[1] >>= 1;
         }

         // The OR assumes the score bits are still 0 from buildRound.
         rounds[round][m] |= (goals[0] & 255) << 8 | goals[1] & 255;
         byte tieWinner = (byte)(1 + App.random(1));
         // A level single knockout match gets a tie-break of 1 + App.random(1), stored under its
         // round.
         if((this.mode == 0 && round > 2 || this.mode == 1 && this.twoLegs == 0) && goals[0] == goals[1]) {
            tieBreaks[round] |= (tieWinner & 3) << m * 2;
         }

         // On a return leg, goals become two-leg totals with away goals doubled, as in tieMargin;
         // a level total stores the tie-break under tie number round >> 1. matchData is reloaded
         // at the top of the next pass.
         if(this.twoLegs == 1 && (round & 1) != 0) {
            goals[1] <<= 1;
            unpackMatch(matchData, (byte)(round - 1), m);
            goals[0] += matchData[3] << 1;
            goals[1] += matchData[2];
            if(goals[0] == goals[1]) {
               tieBreaks[round >> 1] |= (tieWinner & 3) << m * 2;
            }
         }
      }

   }

   /**
    * Writes the competition through GameCanvas.saveRecord as a byte[][]: a header, one record of
    * 4-byte ints per round, and a final tie-break record. Group mode always has 17 entries:
    * header, 4 groups of 3 rounds, 3 knockout rounds and tie-breaks. A single-leg knockout of 8
    * teams gives 1 + 3 + 1 = 5.
    */
   public final void save(int slot) {
      byte[][] data;
      if(this.mode == 0) {
         data = new byte[17][];
      } else {
         data = new byte[1 + rounds.length + 1][];
      }

      // Header layout: byte 0 is 0, 1 currentGroup, 2 mode + 1, 3 difficulty, 4 twoLegs, 5
      // finished, 6 qualified, 7 nextRound, 8 userTeam, 9 userGroup, 10 to 14 table array lengths,
      // 15 to 30 teamOrder, 31 teamCount, and from 32 the teams.
      data[0] = new byte[32 + this.teamCount];
      data[0][0] = 0;
      data[0][1] = currentGroup;
      // Stored plus one so that 0 can mean an empty slot in slotModes.
      data[0][2] = (byte)(this.mode + 1);
      data[0][3] = this.difficulty;
      data[0][4] = this.twoLegs;
      data[0][5] = (byte)(finished?1:0);
      data[0][6] = (byte)(qualified?1:0);
      data[0][7] = nextRound;
      data[0][8] = userTeam;
      data[0][9] = userGroup;
      if(points != null) {
         data[0][10] = (byte)points.length;
         data[0][11] = (byte)wins.length;
         data[0][12] = (byte)draws.length;
         data[0][13] = (byte)losses.length;
         data[0][14] = (byte)goalDiff.length;
      } else {
         // Only the table arrays' lengths are saved, and -1 marks that no table existed.
         data[0][10] = -1;
      }

      for(byte i = 0; i < 16; ++i) {
         if(teamOrder == null) {
            data[0][15 + i] = i;
         } else {
            data[0][15 + i] = teamOrder[i];
         }
      }

      data[0][31] = this.teamCount;

      for(int t = 0; t < this.teamCount; ++t) {
         data[0][32 + t] = teams[t];
      }

      byte roundIndex = 0;
      int record = 1;
      if(this.mode == 0) {
         for(int group = 0; group < 4; ++group) {
            // selectGroup moves rounds onto each group in turn; knockout rounds are saved from
            // index 3, since 0 to 2 of that set are null.
            this.selectGroup(group);

            for(int r = 0; r < rounds.length; ++r) {
               byte count = (byte)rounds[r].length;
               data[record] = new byte[count << 2];

               for(int m = 0; m < count; ++m) {
                  GameCanvas.putInt(rounds[r][m], data[record], m << 2);
               }

               ++record;
            }
         }

         rounds = groupRounds[4];

         for(int r = 3; r < rounds.length; ++r) {
            byte count = (byte)rounds[r].length;
            data[record] = new byte[count << 2];

            for(int m = 0; m < count; ++m) {
               GameCanvas.putInt(rounds[r][m], data[record], m << 2);
            }

            ++record;
         }
      } else {
         // One record per round follows in round order, with roundIndex walking the rounds.
         for(int rec = 1; rec < data.length - 1; ++rec) {
            byte count = (byte)rounds[roundIndex].length;
            data[rec] = new byte[count << 2];

            for(int m = 0; m < count; ++m) {
               GameCanvas.putInt(rounds[roundIndex][m], data[rec], m << 2);
            }

            ++roundIndex;
         }
      }

      byte last = (byte)(data.length - 1);
      // Without tie-breaks the last entry stays null, which load checks.
      if(tieBreaks != null) {
         data[last] = new byte[tieBreaks.length << 2];
         byte count = (byte)tieBreaks.length;

         for(int n = 0; n < count; ++n) {
            GameCanvas.putInt(tieBreaks[n], data[last], n << 2);
         }
      }

      if(this.mode == 0) {
         // Restores the group that was current before saving, since the loop left rounds and teams
         // on other groups.
         this.selectGroup(data[0][1]);
      }

      GameCanvas.saveRecord("slot" + slot, data);
      this.slotModes[slot] = (byte)(this.mode + 1);
   }

   /**
    * Reads only header byte 2 of each of the four slots; slots without a record keep 0, and the
    * loaded arrays are dropped at once.
    */
   private void loadSlotModes() {
      for(int slot = 0; slot < 4; ++slot) {
         byte[][] data;
         if((data = GameCanvas.loadRecord("slot" + slot)) != null) {
            this.slotModes[slot] = data[0][2];

            for(int n = 0; n < data.length; ++n) {
               data[n] = null;
            }
         }
      }

   }

   /**
    * Rebuilds state in the layout save writes. Returns false and marks the slot empty when no
    * record exists. Once a record is found it returns true, even when reading throws partway and
    * the exception is only printed.
    */
   public final boolean load(int slot) {
      try {
         byte[][] data;
         if((data = GameCanvas.loadRecord("slot" + slot)) == null) {
            this.slotModes[slot] = 0;
            return false;
         }

         currentGroup = data[0][1];
         this.mode = (byte)(data[0][2] - 1);
         this.difficulty = data[0][3];
         this.twoLegs = data[0][4];
         if(data[0][5] == 1) {
            finished = true;
         } else {
            finished = false;
         }

         if(data[0][6] == 1) {
            qualified = true;
         } else {
            qualified = false;
         }

         nextRound = data[0][7];
         round = nextRound;
         userTeam = data[0][8];
         userGroup = data[0][9];
         // Table arrays come back empty at the saved lengths; computeTable fills their values.
         if(data[0][10] != -1) {
            points = new byte[data[0][10]];
            wins = new byte[data[0][11]];
            draws = new byte[data[0][12]];
            losses = new byte[data[0][13]];
            goalDiff = new short[data[0][14]];
         }

         teamOrder = new byte[16];

         for(int t = 0; t < 16; ++t) {
            teamOrder[t] = data[0][15 + t];
         }

         this.teamCount = data[0][31];
         teams = new byte[this.teamCount];

         for(int t = 0; t < this.teamCount; ++t) {
            teams[t] = data[0][32 + t];
         }

         if(this.mode == 0) {
            // Group arrays are allocated first and then filled in the order save used, so their
            // shapes must match the saved records.
            createGroupRounds();
            roundCount = 6;
            legRounds = 6;
            int record = 1;

            for(int group = 0; group < 4; ++group) {
               this.selectGroup(group);

               for(int r = 0; r < rounds.length; ++r) {
                  byte count = (byte)rounds[r].length;

                  for(int m = 0; m < count; ++m) {
                     rounds[r][m] = GameCanvas.getInt(data[record], m << 2);
                  }

                  ++record;
               }
            }

            rounds = groupRounds[4];

            for(int r = 3; r < rounds.length; ++r) {
               // Knockout match counts come from the record length, four bytes per match.
               int count = data[record].length >> 2;

               for(int m = 0; m < count; ++m) {
                  rounds[r][m] = GameCanvas.getInt(data[record], m << 2);
               }

               ++record;
            }
         } else {
            // Every entry except the header and the tie-break record is a round.
            roundCount = (byte)(data.length - 2);
            rounds = new int[roundCount][];
            int r = 0;

            for(int rec = 1; rec < data.length - 1; ++rec) {
               byte count = (byte)(data[rec].length >> 2);
               rounds[r] = new int[count];

               for(int m = 0; m < count; ++m) {
                  rounds[r][m] = GameCanvas.getInt(data[rec], m << 2);
               }

               ++r;
            }
         }

         int last = data.length - 1;
         // A null last entry, saved when there were no tie-breaks, leaves tieBreaks as it was.
         if(data[last] != null) {
            tieBreaks = new int[data[last].length >> 2];
            byte count = (byte)tieBreaks.length;

            for(int n = 0; n < count; ++n) {
               tieBreaks[n] = GameCanvas.getInt(data[last], n << 2);
            }
         }

         // Picks the view the saved round needs: the user's group during rounds 0 to 2, the
         // knockout set after.
         if(this.mode == 0) {
            if(round < 3) {
               this.selectGroup(userGroup);
            } else {
               this.selectGroup(4);
            }
         }

         this.slotModes[slot] = data[0][2];
      } catch (Exception e) {
         e.printStackTrace();
      }

      return true;
   }
}
