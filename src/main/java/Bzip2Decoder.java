class Bzip2Decoder {

	final int bufferSize = 4096;
	final int rangeCount = 16;
	final int alphaSize = 258;
	final int maxCodeLength = 23;
	final int minCodeLength = 1;
	final int groupCount = 6;
	final int groupSize = 50;
	final int headerSize = 4;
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

	/**
	 * Sizes below are literals that mirror the constants above, so changing a constant does not
	 * resize its array.
	 */
	Bzip2Decoder() {
		unzftab = new int[256];
		cftab = new int[257];
		cumulativeStarts = new int[257];
		inUse = new boolean[256];
		// One flag per range of 16 byte values, matching rangeCount.
		inUse16 = new boolean[16];
		seqToUnseq = new byte[256];
		mtfa = new byte[4096];
		mtfbase = new int[16];
		selectors = new byte[18002];
		selectorMtf = new byte[18002];
		// One row per coding group and one entry per symbol, giving groupCount by alphaSize.
		codeLengths = new byte[6][258];
		limit = new int[6][258];
		base = new int[6][258];
		perm = new int[6][258];
		minLens = new int[6];
	}
}
