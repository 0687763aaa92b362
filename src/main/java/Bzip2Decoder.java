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

	byte[] inputBuffer;
	int inputPosition;
	int inputLimit;
	int bitBuffer;
	int bitCount;

	byte[] outputBuffer;
	int outputPosition;
	int outputLimit;

	int blockSize;
	int blockChecksum;
	byte pendingByte;
	int tableIndex;
	boolean randomised;
	int origPointer;
	int blockLength;
	int inUseCount;
	int byteCount;
	int index;
	int selectorCount;
	int counter;

	int[] blockWords;
	int dataOffset;

	int[] cumulativeCounts;
	int[] cumulativeStarts;

	public static int[] sharedWords;
	int currentGroup;

	boolean[] inUseBytes;
	boolean[] inUseRanges;

	byte[] seqToUnseq;
	byte[] blockBuffer;
	int[] rangeBases;
	byte[] selectors;
	byte[] selectorsMtf;

	byte[][] codeLengths;
	int[][] limits;
	int[][] bases;
	int[][] permutations;

	int[] minLengths;
	int groupIndex;

	/**
	 * Sizes below are literals that mirror the constants above, so changing a constant does not
	 * resize its array.
	 */
	Bzip2Decoder() {
		blockWords = new int[256];
		cumulativeCounts = new int[257];
		cumulativeStarts = new int[257];
		inUseBytes = new boolean[256];
		// One flag per range of 16 byte values, matching rangeCount.
		inUseRanges = new boolean[16];
		seqToUnseq = new byte[256];
		blockBuffer = new byte[4096];
		rangeBases = new int[16];
		selectors = new byte[18002];
		selectorsMtf = new byte[18002];
		// One row per coding group and one entry per symbol, giving groupCount by alphaSize.
		codeLengths = new byte[6][258];
		limits = new int[6][258];
		bases = new int[6][258];
		permutations = new int[6][258];
		minLengths = new int[6];
	}
}
