/**
 * Holds the working state of a bzip2-style block decoder: input and output cursors with a bit
 * buffer, per-block header values, symbol-usage maps, move-to-front tables and per-group Huffman
 * code tables. The constructor only allocates the fixed-size arrays from the constants, and every
 * counter starts at zero.
 */
class Bzip2Decoder {

	final int bufferSize = 4096;
	final int rangeCount = 16;
	final int alphaSize = 258;
	final int maxCodeLength = 23;
	final int minCodeLength = 1;
	final int groupCount = 6;
	final int groupSize = 50;
	final int headerSize = 4;
	/**
	 * Capacity of both the selectors and selectorMtf arrays.
	 */
	final int maxSelectors = 18002;

	byte[] input;
	int nextIn;
	int availIn;
	int bitBuffer;
	int bitsLive;

	byte[] output;
	int nextOut;
	int availOut;

	int blockSize100k;
	int blockChecksum;
	byte outChar;
	int tPos;
	boolean randomised;
	int origPtr;
	int blockSize;
	int inUseCount;
	int blockUsed;
	int index;
	int selectorCount;
	int outRunLength;
	int prevChar;
	int blockNo;
	int totalInLo;
	int totalInHi;
	int totalOutLo;
	int totalOutHi;

	int[] unzftab;
	int dataOffset;

	int[] cftab;
	int[] cumulativeStarts;

	/**
	 * Static, so one array is shared by every decoder instance.
	 */
	public static int[] tt;
	int currentGroup;

	boolean[] inUse;
	boolean[] inUse16;

	byte[] seqToUnseq;
	byte[] mtfa;
	int[] mtfbase;
	byte[] selectors;
	byte[] selectorMtf;

	byte[][] codeLengths;
	int[][] limit;
	int[][] base;
	int[][] perm;

	int[] minLens;
	int groupIndex;

	Bzip2Decoder() {
		unzftab = new int[256];
		cftab = new int[257];
		cumulativeStarts = new int[257];
		inUse = new boolean[256];
		inUse16 = new boolean[rangeCount];
		seqToUnseq = new byte[256];
		mtfa = new byte[bufferSize];
		mtfbase = new int[rangeCount];
		selectors = new byte[maxSelectors];
		selectorMtf = new byte[maxSelectors];
		// One row per coding group and a slot per alphabet symbol, so each of these tables is 6 by
		// 258.
		codeLengths = new byte[groupCount][alphaSize];
		limit = new int[groupCount][alphaSize];
		base = new int[groupCount][alphaSize];
		perm = new int[groupCount][alphaSize];
		minLens = new int[groupCount];
	}
}
