/**
 * Definitions of floor, wall, roof and object types that TileMap reads, indexed by type id (a
 * cell's floor, wall and roof values are the id plus one).
 */
public class TileTable {

    // Floors: 1 grass, 2 water, 3 road, 4 wooden floor, 5 sand, 6 mud, 7 rock, 8 void,
    // 9 coast water, 10 path edge, 11 lava, 12 swamp. tileType 2 is solid ground, 4 a flat
    // surface and 5 blends with its neighbours along a diagonal wall.
    public static int[] tileType = {0, 4, 0, 0, 0, 0, 2, 2, 4, 5, 4, 4};
    public static int[] tileColor = {
        0x3c8c28, 0x2850b4, 0x7c7c7c, 0x8c6432, 0xd2be8c, 0x5a4628,
        0x505050, 0x000000, 0x2850b4, 0x6e6e46, 0xc83c14, 0x3c5a3c
    };
    public static int[] tileBlocking = {0, 1, 0, 0, 0, 0, 1, 1, 1, 0, 1, 1};

    // Walls: 1 stone wall, 2 wooden fence, 3 low hedge.
    public static int[] wallHeight = {192, 128, 64};
    public static int[] wallFrontTexture = {0x8c8c8c, 0x8c6432, 0x2d6e23};
    public static int[] wallBackTexture = {0x787878, 0x785028, 0x2d6e23};
    public static int[] wallType = {0, 0, 0};
    public static int[] wallBlocking = {1, 1, 0};

    // Roofs: 1 slate, 2 thatch.
    public static int[] roofHeight = {128, 96};
    public static int[] roofTexture = {0x464650, 0xb4a050};

    // Objects: 0 tree, 1 table, 2 gate post. Type 1 blocks its cells, type 2 one edge of them.
    public static int[] objectType = {1, 1, 2};
    public static int[] objectWidth = {1, 2, 1};
    public static int[] objectHeight = {1, 1, 1};
    public static int[] objectModel = {0, 1, 2};
}
