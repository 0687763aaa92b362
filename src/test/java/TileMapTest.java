/*
 * Tests TileMap built over a fresh Scene and Renderer. It covers decoding land, wall and object
 * entries, falling back to the second archives, resetting when no entry exists, raw sector files,
 * wall and object flags, path finding, height interpolation and blocking by floor type. Sectors
 * are 2304 cells, 48 by 48; byte index i lands at x = i / 48, y = i % 48.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;

public class TileMapTest {

    private TileMap map;

    @Before
    public void build() {
        map = new TileMap(new Scene(), new Renderer(512, 344));
        // Plane 1 with no data has no floor types, so no cell is blocked.
        map.rebuildRegion(2400, 2400, 1, true);
    }

    /** The literal value, then run bytes until count cells are covered. */
    private static byte[] runs(int literal, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(literal);
        // Each run byte is 128 plus up to 127 cells, so runs(0, 2304) is the literal, eighteen 255
        // bytes for 2286 cells and 145 for the last 17.
        for (int left = count - 1; left > 0; left -= Math.min(left, 127)) {
            out.write(128 + Math.min(left, 127));
        }
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] mapEntry(int floorType) {
        byte[] overlays = new byte[2304];
        byte[] roads = new byte[2304];
        byte[] diagonals = new byte[2304];
        byte[] otherDiagonals = new byte[2304];
        overlays[5] = 1;
        roads[6] = 2;
        diagonals[7] = 3;
        otherDiagonals[8] = 1;
        diagonals[9] = 2;
        otherDiagonals[9] = 3;
        // 2, then 130 covering two cells, then 1 at cell 3, then 2300 more cells make 2304; cells
        // 1 and 2 read back as roof 0.
        byte[] roofs = join(new byte[] {2, (byte) 130, 1}, runs(0, 2300));
        return join(overlays, roads, diagonals, otherDiagonals, roofs, runs(floorType, 2304), runs(6, 2304));
    }

    @Test
    public void decodesLandRunsMapBlocksAndObjectSkips() throws Exception {
        // 131 repeats the delta 10 for three more cells, so cells 0 to 3 each add 10, cell 4 adds
        // 120, and 2299 cells finish the 2304.
        byte[] heights = join(new byte[] {10, (byte) 131, 120}, runs(0, 2299));
        byte[] objects = join(new byte[] {(byte) 138, 2}, runs(0, 2293));
        // Entry names are m, the plane, then x and y as two digits each: plane 0, x 1, y 2 gives
        // m00102.
        map.primaryData = TestSupport.archive(true, "m00102.land", join(heights, runs(0, 2304)));
        map.auxData = TestSupport.archive(true, "m00102.walls", mapEntry(4), "m00102.objects", objects);
        map.loadTileData(1, 2, 0, 0);
        // Sums run along x for each y: (0,0) gets 64+10, (0,1) adds the three deltas met since.
        assertEquals(148 * 3, map.getVertexHeight(0, 0));
        assertEquals(148 * 3, map.getVertexHeight(1, 0));
        assertEquals(168 * 3, map.getVertexHeight(0, 1));
        assertEquals(208 * 3, map.getVertexHeight(0, 3));
        // The sum wraps at 128: 104 + 120 = 224, and 224 & 127 = 96, times 6 gives 576.
        assertEquals(((104 + 120) & 127) * 2 * 3, map.getVertexHeight(0, 4));
        assertEquals(70, map.getTileId(5, 5));
        assertEquals(1, map.getVerticalWall(0, 5));
        assertEquals(2, map.getHorizontalWall(0, 6));
        assertEquals(3, map.getOverlayCode(0, 7));
        // A fourth-plane value reads back as 12000 plus it, and at cell 9 it wins over the third
        // plane's 2: 12000 + 3.
        assertEquals(12001, map.getOverlayCode(0, 8));
        assertEquals(12003, map.getOverlayCode(0, 9));
        assertEquals(48002, map.getOverlayCode(0, 10));
        assertEquals(48000, map.getOverlayCode(0, 11));
        assertEquals(2, map.getRoofId(0, 0));
        assertEquals(0, map.getRoofId(0, 1));
        assertEquals(1, map.getRoofId(0, 3));
        assertEquals(4, map.getCellType(0, 2, 0));
        assertEquals(6, map.getDirection(0, 0));
        assertEquals(0, map.getDirection(0, 1));
    }

    @Test
    public void fallsBackToTheSecondArchivesAndResetsWithoutAMap() throws Exception {
        map.primaryData = TestSupport.archive(false, "other", new byte[1]);
        map.auxData = map.primaryData;
        map.fallbackData = TestSupport.archive(true, "m00304.land", join(runs(1, 2304), runs(0, 2304)));
        map.auxFallbackData = TestSupport.archive(true, "m00304.walls", mapEntry(7));
        map.loadTileData(3, 4, 0, 3);
        // Every delta is 1, so this cell reads 64 + 1 = 65, times 6 = 390.
        assertEquals(130 * 3, map.getVertexHeight(48, 48));
        assertEquals(7, map.getCellType(50, 50, 0));
        // Sector 5, 6 has no entry in any archive, so the cells reset: type 250 and overlay 0.
        map.loadTileData(5, 6, 0, 3);
        assertEquals(250, map.getCellType(50, 50, 0));
        assertEquals(0, map.getOverlayCode(48, 57));
    }

    @Test
    public void readsRawSectorFilesWithoutArchives() throws Exception {
        File base = Files.createTempDirectory("maps").toFile();
        new File(base, "data/maps").mkdirs();
        byte[] raw = new byte[20736];
        raw[0] = 3;
        raw[1] = 4;
        raw[2304 * 4] = 1;
        // The bytes at 9216 and 9217 give cell 0's overlay code as 1 × 256 + 44 = 300.
        raw[2304 * 4 + 1] = 44;
        raw[2304 * 7] = 9;
        Files.write(new File(base, "data/maps/m20102.raw").toPath(), raw);
        ArchiveReader.baseUrl = base.toURI().toURL();
        try {
            map.loadTileData(1, 2, 2, 0);
        } finally {
            ArchiveReader.baseUrl = null;
        }
        assertEquals(9, map.getVertexHeight(0, 0));
        // Raw heights are running sums times 3 with no base: 3 gives 9, then 3 + 4 gives 21.
        assertEquals(21, map.getVertexHeight(0, 1));
        assertEquals(300, map.getOverlayCode(0, 0));
        assertEquals(9, map.getCellType(0, 0, 2));
    }

    @Test
    public void wallAndObjectFlagsMarkBothCells() {
        map.setWallFlags(10, 10, 0, 0);
        map.setWallFlags(10, 10, 1, 0);
        // Two walls on one cell set bits 1 and 2 there, and bits 4 and 8 on the cells at y - 1 and
        // x - 1.
        assertEquals(3, map.getCellFlags(10, 10));
        assertEquals(4, map.getCellFlags(10, 9));
        assertEquals(8, map.getCellFlags(9, 10));
        map.clearWallFlags(10, 10, 0, 0);
        map.clearWallFlags(10, 10, 1, 0);
        assertEquals(0, map.getCellFlags(10, 10) | map.getCellFlags(10, 9) | map.getCellFlags(9, 10));
        map.setWallFlags(12, 12, 0, 2);
        assertEquals(0, map.getCellFlags(12, 12));
        map.setObjectFlags(20, 20, 1);
        // Object type 1 marks 0x40 on the cell at x + 1; type 2 sets 2 on its own cell and 8 at x
        // - 1.
        assertEquals(0x40, map.getCellFlags(21, 20));
        map.clearObjectFlags(20, 20, 1);
        assertEquals(0, map.getCellFlags(20, 20) | map.getCellFlags(21, 20));
        map.setObjectFlags(30, 30, 2);
        assertEquals(2, map.getCellFlags(30, 30));
        assertEquals(8, map.getCellFlags(29, 30));
        map.clearObjectFlags(30, 30, 2);
        assertEquals(0, map.getCellFlags(30, 30) | map.getCellFlags(29, 30));
    }

    @Test
    public void pathGoesRoundAWallAndStopsBesideABlockedTarget() {
        for (int y = 5; y <= 15; y++) {
            map.setWallFlags(10, y, 1, 0);
        }
        int[] xs = new int[9216];
        int[] ys = new int[9216];
        int count = map.findPath(5, 10, 15, 10, 15, 10, xs, ys, false);
        assertNotEquals(-1, count);
        boolean round = false;
        for (int i = 0; i < count; i++) {
            round |= ys[i] < 5 || ys[i] > 15;
        }
        // A wall along x = 10 for y 5 to 15 forces the path past one of its ends.
        assertEquals(true, round);
        assertEquals(15, xs[0]);
        map.setObjectFlags(40, 40, 0);
        // An object on the target makes it unreachable unless the last flag allows stopping beside
        // it; then a single step ends at x 39.
        assertEquals(-1, map.findPath(35, 40, 40, 40, 40, 40, xs, ys, false));
        assertEquals(1, map.findPath(35, 40, 40, 40, 40, 40, xs, ys, true));
        assertEquals(39, xs[0]);
    }

    @Test
    public void heightIsInterpolatedOnBothTriangles() {
        map.heights[0][0] = 10;
        map.heights[0][48] = 20;
        map.heights[0][1] = 30;
        map.heights[0][49] = 50;
        // Stored heights read back times 3 (10 → 30, 20 → 60, 30 → 90, 50 → 150) over a 128-unit
        // tile, so (32, 32) comes from corner (0, 0) as 30 + 7 + 15 = 52.
        assertEquals(30 + 32 * 30 / 128 + 32 * 60 / 128, map.getHeightAt(32, 32));
        // (100, 100) is taken from the far corner at 150, with 128 - 100 = 28 and slopes -60 and
        // -90.
        assertEquals(150 + 28 * -60 / 128 + 28 * -90 / 128, map.getHeightAt(100, 100));
    }

    @Test
    public void rebuildBlocksCellsByFloorType() throws Exception {
        map.auxData = TestSupport.archive(true, "m04949.walls", mapEntry(1));
        map.primaryData = map.auxData;
        map.rebuildRegion(2400, 2400, 0, true);
        assertEquals(0, map.getCellFlags(20, 20));
        // Floor type 1 leaves (20, 20) open on plane 0 but marks (60, 60) with 0x40; on plane 3,
        // (20, 20) gets 0xc0.
        assertEquals(0x40, map.getCellFlags(60, 60));
        map.rebuildRegion(2400, 2400, 3, true);
        assertEquals(0xc0, map.getCellFlags(20, 20));
    }
}
