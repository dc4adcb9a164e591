/*
 * Handles a grid cell being destroyed and the spawns and particles that follow. breakCell marks a
 * live cell of SceneData._map dead and updates counters. It also clears that row's lane values,
 * shows any script hint tied to the cell, and grants achievements at set kill totals. spawnWave
 * spawns one or two actors in group 4 above a source point, adds an effect there and emits a
 * random number of particles into the Particles arrays. spawnIndex and Particles.cursor are static
 * cursors that wrap, so successive calls fill successive slots.
 */
package unnamed;

public final class EnemySpawner {

        public static boolean spawnEnabled = false;
        public static int pendingSpawns;
        public static byte spawnRate = 12;
        public int[][] slots;
        public static int[][] lanes;
        public static int slotCount;
        public static int slotOffset;
        public static boolean debugSpawn = false;
        public static int spawnTotal = 0;
        static int  spawnIndex;

        public static void breakCell(int cellX, int row, boolean isBoss) {
                // The dead check makes repeat calls for the same cell do nothing, so each counter
                // rises once per cell.
                if (SceneData._map.isDead(cellX, row)) return;
                int n;
                Game.hitCount++;
                SceneData._map.setDead(cellX, row, true);
                Game.enemiesLeft--;
                PlayerStats.kills++;
                // pendingSpawns is only decremented while it is positive, so it never drops below
                // 0 here.
                if (pendingSpawns > 0) {
                        pendingSpawns--;
                }

                for (n = 0; n < lanes[row].length; ++n) {
                        lanes[row][n] = 0;
                }

                // A rank of 1 or more also marks the cell at column 5, row slotCount as dead.
                if (SceneData._map.getRank(cellX, row) >= 1) {
                        SceneData._map.setDead(5, slotCount, true);
                }

                // A result of 0 or more means a script is tied to this cell's id; its title and
                // text go to the hint, and removing it stops it from showing again.
                if ((n = Scripts.find(SceneData._map.getId(cellX, row))) >= 0) {
                        Game.hint.setTitle(Scripts.getTitle(n));
                        Game.hint.setText(Scripts.getText(n));
                        Scripts.remove(n);
                }

                // Power only grows while it is below 30, so one call can lift 29 to 32 at most.
                if (PlayerStats.power < 30 && isBoss) {
                        PlayerStats.power += 3;
                }

                // The first hint shows once, when power has reached 30 outside a dialog; otherwise
                // the second hint shows only the first time any cell breaks.
                if (PlayerStats.specialUses == 0 && PlayerStats.power >= 30 && Game.dialogState == 0) {
                        PlayerStats.specialUses++;
                        Game.hint.setTitle("bisha");
                        Game.hint.setText("test");
                } else if (PlayerStats.tipShown == 0) {
                        PlayerStats.tipShown = 1;
                        Game.hint.setTitle("bisha");
                        Game.hint.setText("tishi");
                }

                // The total is checked right after the increment, so each achievement fires only
                // on the call that makes the count exactly 50, 150 or 500.
                if (++Game.killTotal == 50) {
                        Game.unlockAchievement(6);
                } else if (Game.killTotal == 150) {
                        Game.unlockAchievement(7);
                } else if (Game.killTotal == 500) {
                        Game.unlockAchievement(8);
                }

        }

        public static void spawnWave(int srcRes, int srcFrame, int mode) {
                int originX = SceneData._map.getX(srcRes, srcFrame);
                int originY = SceneData._map.getY(srcRes, srcFrame);
                // A tier above 5 selects resource 79 here and particle kind 5 below.
                int tier = Rand.between(1, 10);
                int resId;
                if (tier > 5) {
                        // A pending shake request is used up here: both shake fields reset and the
                        // camera shakes.
                        if (Game.shakeRequest != 0) {
                                Game.shakeTimer = 0;
                                Game.shakeRequest = 0;
                                SceneData.camera.shake((byte)1, (byte)5, (byte)5, (short)10);
                        }

                        resId = 79;
                        // Every spawn sits 10 units above the source point.
                        SceneData._map.spawn(4, spawnIndex, originX, originY - 10, (short)resId, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                        ++spawnIndex;
                } else if (mode == 2) {
                        resId = 78;
                        SceneData._map.spawn(4, spawnIndex, originX, originY - 10, (short)resId, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                        ++spawnIndex;
                } else if (mode == 3) {
                        resId = 78;
                        SceneData._map.spawn(4, spawnIndex, originX, originY - 10, (short)resId, (byte)0, (byte)2, (byte)0, (byte)0, (byte)0, (short)-1);
                        ++spawnIndex;
                } else {
                        SceneData._map.spawn(4, spawnIndex, originX, originY - 10, (short)78, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                        // The second spawn takes the next slot; the index moves forward by 2 only
                        // after both calls.
                        SceneData._map.spawn(4, spawnIndex + 1, originX, originY - 10, (short)78, (byte)0, (byte)2, (byte)0, (byte)0, (byte)0, (short)-1);
                        spawnIndex += 2;
                }

                // The two-spawn branch can use slots 50 and 51 before this check returns the index
                // to 0.
                if (spawnIndex > 50) {
                        spawnIndex = 0;
                }

                SceneData._map.addEffect(4, originX, originY, (short)77, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)-1);
                int count = Rand.between(2, 4);
                // The source point is converted to screen coordinates because particles are placed
                // on screen.
                int laneRow = Camera.toScreenX(originX);
                int laneCol = Camera.toScreenY(originY);

                for (int slot = 0; slot < count; ++slot) {
                        Particles.kinds[Particles.cursor + slot] = tier > 5 ? (byte)5 : 0;
                        int[] sizes = Particles.sizes;
                        resId = Particles.cursor + slot;
                        sizes[resId] = Rand.between(4, 11);
                        Particles.posX[Particles.cursor + slot] = laneRow;
                        Particles.posY[Particles.cursor + slot] = laneCol;
                        Particles.speedX[Particles.cursor + slot] = Rand.nextInt(10);
                        Particles.speedY[Particles.cursor + slot] = Rand.nextInt(10);
                        // A zero speed becomes 3, so no particle has a zero speed on either axis.
                        if (Particles.speedX[Particles.cursor + slot] == 0) {
                                Particles.speedX[Particles.cursor + slot] = 3;
                        }

                        if (Particles.speedY[Particles.cursor + slot] == 0) {
                                Particles.speedY[Particles.cursor + slot] = 3;
                        }
                }

                // The cursor advances by count and wraps to 0 at 90 or more, so each burst starts
                // below 90 and runs count entries past that point.
                if ((Particles.cursor += count) >= 90) {
                        Particles.cursor = 0;
                }

        }



}
