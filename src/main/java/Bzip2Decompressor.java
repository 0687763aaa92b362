/**
 * Decodes a bzip2-format block stream from a byte array into a caller-supplied output array, and
 * returns how many bytes were written. decompress fills a Bzip2Decoder with the buffer positions
 * and calls decodeBlocks. For each block, decodeBlocks reads the header, symbol map, selectors and
 * Huffman tables, decodes the move-to-front and run symbols into the shared static tt array, then
 * links tt for the inverse Burrows-Wheeler transform. unRle walks those links and expands the
 * final run-length stage into the output, and readBits supplies every bit, most significant first.
 * Decoding stops at a block whose first header byte is 23, or once the output array is full.
 */
class Bzip2Decompressor {

    /**
     * skip is the offset in src where reading starts, and srcLen is stored as the available input
     * count as given. The result is dstLen minus the unused output: dstLen 1000 with 200 left
     * unused returns 800. Each call builds a fresh Bzip2Decoder, so nothing carries over between
     * calls except the static tt table.
     */
    public static final int decompress(byte dst[], int dstLen, byte src[], int srcLen, int skip) {
        Bzip2Decoder state = new Bzip2Decoder();
        state.input = src;
        state.nextIn = skip;
        state.output = dst;
        state.nextOut = 0;
        state.availIn = srcLen;
        state.availOut = dstLen;
        state.bitsLive = 0;
        state.bitBuffer = 0;
        state.totalInLo = 0;
        state.totalInHi = 0;
        state.totalOutLo = 0;
        state.totalOutHi = 0;
        state.blockNo = 0;
        decodeBlocks(state);
        return dstLen - state.availOut;
    }

    /**
     * Undoes the run-length encoding of the current block into the output buffer.
     */
    private static void unRle(Bzip2Decoder state) {
        // The run state is copied into locals and written back at the end, so a block can be
        // expanded in pieces. outChar is the byte being repeated, outRunLength the copies still
        // owed, blockUsed the number of tt entries fetched, and prevChar the byte already fetched
        // but not yet emitted.
        byte lastByte = state.outChar;
        int runCount = state.outRunLength;
        int used = state.blockUsed;
        int prevChar = state.prevChar;
        int[] tt = Bzip2Decoder.tt;
        int tPos = state.tPos;
        byte[] dst = state.output;
        int dstPos = state.nextOut;
        int remaining = state.availOut;
        int initialDstCount = remaining;
        // size is blockSize + 1, and no entry is fetched once used reaches it.
        int size = state.blockSize + 1;
        tryLoop: while (true) {
            // First pay out any run still owed: copies of lastByte are written until the output is
            // full, and runCount then holds what is left, so the next call continues the run.
            if (runCount > 0) {
                while (true) {
                    if (remaining == 0) {
                        break tryLoop;
                    }
                    if (runCount == 1) {
                        break;
                    }
                    dst[dstPos] = lastByte;
                    runCount--;
                    dstPos++;
                    remaining--;
                }
                if (remaining == 0) {
                    runCount = 1;
                    break tryLoop;
                }
                dst[dstPos] = lastByte;
                dstPos++;
                remaining--;
            }
            // loop starts true, so the first pass skips the run branch and fetches a byte. It is
            // false only when the byte just fetched equals the one before it, and that sends the
            // next pass into the run branch.
            boolean loop = true;
            while (true) {
                // Run branch, entered after two equal bytes. A third and a fourth equal byte raise
                // runCount to 3 and then to a count byte plus 4, so bytes x x x x 5 expand to nine
                // copies of x. A differing byte becomes prevChar and ends the run at its current
                // length. The payout code at the top of tryLoop writes the run.
                if (!loop) {
                    runCount = 2;
                    int entry = tt[tPos];
                    byte next = (byte) (entry & 0xff);
                    // Each tt entry holds a byte in its low 8 bits and the index of the following
                    // entry above them.
                    tPos = entry >> 8;
                    used++;
                    if (used != size) {
                        if (next != prevChar) {
                            prevChar = next;
                        } else {
                            runCount = 3;
                            entry = tt[tPos];
                            next = (byte) (entry & 0xff);
                            tPos = entry >> 8;
                            used++;
                            if (used != size) {
                                if (next != prevChar) {
                                    prevChar = next;
                                } else {
                                    entry = tt[tPos];
                                    next = (byte) (entry & 0xff);
                                    tPos = entry >> 8;
                                    used++;
                                    runCount = (next & 0xff) + 4;
                                    entry = tt[tPos];
                                    prevChar = (byte) (entry & 0xff);
                                    tPos = entry >> 8;
                                    used++;
                                }
                            }
                        }
                    }
                    continue tryLoop;
                }
                loop = false;
                // Single-byte path: lastByte is emitted when the following byte differs; otherwise
                // control drops into the run branch.
                if (used != size) {
                    lastByte = (byte) prevChar;
                    int entry = tt[tPos];
                    byte next = (byte) (entry & 0xff);
                    tPos = entry >> 8;
                    used++;
                    if (next != prevChar) {
                        prevChar = next;
                        // With the output full, runCount 1 leaves lastByte owed for the next call,
                        // and the fetched byte stays in prevChar.
                        if (remaining == 0) {
                            runCount = 1;
                            break;
                        }
                        dst[dstPos] = lastByte;
                        dstPos++;
                        remaining--;
                        loop = true;
                        continue;
                    }
                    // An equal byte fetched as the block's last entry is written as a single byte,
                    // and the next pass then ends the loop.
                    if (used != size) {
                        continue;
                    }
                    if (remaining == 0) {
                        runCount = 1;
                        break;
                    }
                    dst[dstPos] = lastByte;
                    dstPos++;
                    remaining--;
                    loop = true;
                    continue;
                }
                // The block is used up with nothing owed; runCount 0 lets decodeBlocks see that
                // the block is finished.
                runCount = 0;
                break;
            }
            break;
        }
        // totalOutLo and totalOutHi form one 64-bit output count, and a low word that is smaller
        // after the addition carries into the high word.
        int initialSize = state.totalOutLo;
        state.totalOutLo += initialDstCount - remaining;
        if (state.totalOutLo < initialSize) {
            state.totalOutHi++;
        }
        state.outChar = lastByte;
        state.outRunLength = runCount;
        state.blockUsed = used;
        state.prevChar = prevChar;
        Bzip2Decoder.tt = tt;
        state.tPos = tPos;
        state.output = dst;
        state.nextOut = dstPos;
        state.availOut = remaining;
    }

    private static void decodeBlocks(Bzip2Decoder state) {
        // blockSize100k is fixed at 1, so tt is created once with 100000 entries and reused by
        // later blocks and calls.
        state.blockSize100k = 1;
        if (Bzip2Decoder.tt == null) {
            Bzip2Decoder.tt = new int[state.blockSize100k * 100000];
        }
        boolean moreBlocks = true;
        while (moreBlocks) {
            // block header
            byte value = readByte(state);
            // A first header byte of 23 ends decoding. Otherwise the rest of the six-byte header
            // and the four following bytes (the block CRC in the bzip2 format) are read and
            // discarded. blockNo only counts blocks.
            if (value == 23) {
                return;
            }
            value = readByte(state);
            value = readByte(state);
            value = readByte(state);
            value = readByte(state);
            value = readByte(state);
            state.blockNo++;
            value = readByte(state);
            value = readByte(state);
            value = readByte(state);
            value = readByte(state);
            // The randomised bit only chooses whether a StringTable message is printed.
            if (readBit(state) != 0) {
                state.randomised = true;
            } else {
                state.randomised = false;
            }
            if (state.randomised) {
                System.out.println(StringTable.instance.get(11136));
            }
            // origPtr is a 24-bit big-endian value, so bytes 0x00 0x01 0x02 give 258. It is the
            // row where the inverse transform starts.
            state.origPtr = 0;
            value = readByte(state);
            state.origPtr = state.origPtr << 8 | value & 0xff;
            value = readByte(state);
            state.origPtr = state.origPtr << 8 | value & 0xff;
            value = readByte(state);
            state.origPtr = state.origPtr << 8 | value & 0xff;

            // symbols in use
            for (int i = 0; i < 16; i++) {
                if (readBit(state) == 1) {
                    state.inUse16[i] = true;
                } else {
                    state.inUse16[i] = false;
                }
            }

            // inUse is cleared for every block because the loop below only sets entries.
            for (int i = 0; i < 256; i++) {
                state.inUse[i] = false;
            }

            for (int i = 0; i < 16; i++) {
                if (state.inUse16[i]) {
                    for (int j = 0; j < 16; j++) {
                        if (readBit(state) == 1) {
                            state.inUse[i * 16 + j] = true;
                        }
                    }
                }
            }

            buildSymbolMap(state);
            // alphaSize adds two to the used-byte count: symbols 0 and 1 code runs, inUseCount + 1
            // ends the block, and 2 to inUseCount stand for move-to-front positions 1 to
            // inUseCount - 1.
            int alphaSize = state.inUseCount + 2;
            // positions below has room for six tables, so groupCount is expected to be at most 6.
            int groupCount = readBits(3, state);
            int selectorCount = readBits(15, state);

            // selectors, stored move-to-front coded
            for (int i = 0; i < selectorCount; i++) {
                // Each selector is unary, the number of 1 bits before a 0, so bits 1 1 0 give 2.
                int j = 0;
                while (readBit(state) != 0) {
                    j++;
                }
                state.selectorMtf[i] = (byte) j;
            }

            byte positions[] = new byte[6];
            for (byte v = 0; v < groupCount; v++) {
                positions[v] = v;
            }

            // This undoes the move-to-front step. The value picks a position in the list of table
            // numbers, and that table moves to the front: list 0 1 2 with value 2 yields table 2
            // and leaves list 2 0 1.
            for (int i = 0; i < selectorCount; i++) {
                byte v = state.selectorMtf[i];
                byte tmp = positions[v];
                for (; v > 0; v--) {
                    positions[v] = positions[v - 1];
                }
                positions[0] = tmp;
                state.selectors[i] = tmp;
            }

            // code lengths, delta coded
            for (int group = 0; group < groupCount; group++) {
                // Each table's lengths start from a 5-bit value carried from symbol to symbol. A 1
                // bit followed by 0 adds 1, a 1 bit followed by 1 subtracts 1, and a 0 bit ends
                // the symbol; from 5, the bits 1 0 1 1 0 give 5 again.
                int length = readBits(5, state);
                for (int i = 0; i < alphaSize; i++) {
                    while (readBit(state) != 0) {
                        if (readBit(state) == 0) {
                            length++;
                            continue;
                        }
                        length--;
                    }
                    state.codeLengths[group][i] = (byte) length;
                }
            }

            // minLen and maxLen bound the lengths that createHuffmanTables fills, and minLens
            // keeps the first read width used with this table.
            for (int group = 0; group < groupCount; group++) {
                byte minLen = 32;
                byte maxLen = 0;
                for (int i = 0; i < alphaSize; i++) {
                    if (state.codeLengths[group][i] > maxLen) {
                        maxLen = state.codeLengths[group][i];
                    }
                    if (state.codeLengths[group][i] < minLen) {
                        minLen = state.codeLengths[group][i];
                    }
                }

                createHuffmanTables(state.limit[group], state.base[group], state.perm[group], state.codeLengths[group], minLen, maxLen, alphaSize);
                state.minLens[group] = minLen;
            }

            int endOfBlock = state.inUseCount + 1;
            int maxBlockSize = 100000 * state.blockSize100k;
            int groupNo = -1;
            for (int i = 0; i <= 255; i++) {
                state.unzftab[i] = 0;
            }

            // The move-to-front list of 256 sequence numbers is kept as 16 rows of 16 at the top
            // of mtfa, starting at index 3840, with mtfbase[i] the start of row i. The free space
            // below lets rows slide down instead of moving the whole list.
            int mtfPos = 4095;
            for (int i = 15; i >= 0; i--) {
                for (int j = 15; j >= 0; j--) {
                    state.mtfa[mtfPos] = (byte) (i * 16 + j);
                    mtfPos--;
                }

                state.mtfbase[i] = mtfPos + 1;
            }

            // groupNo steps from -1 to 0, and groupPos counts down the symbols left in the current
            // group; the next selector's table is loaded when it reaches 0.
            int blockLength = 0;
            groupNo++;
            int groupPos = state.groupSize;
            byte selected = state.selectors[0];
            int groupMinLen = state.minLens[selected];
            int[] limit = state.limit[selected];
            int[] perm = state.perm[selected];
            int[] base = state.base[selected];
            groupPos--;
            int codeLength = groupMinLen;
            // Huffman decoding reads minLen bits, then appends one bit at a time while the code
            // exceeds limit for its length. The code minus base for that length indexes perm.
            int code = readBits(codeLength, state);
            for (; code > limit[codeLength]; codeLength++, code = code << 1 | readBit(state)) {
            }
            int symbol = perm[code - base[codeLength]];
            while (symbol != endOfBlock) {
                if (symbol != 0 && symbol != 1) {
                    // move-to-front coded symbol
                    int n = symbol - 1;
                    byte uc;
                    // Positions under 16 lie in row 0 and are shifted in place, four entries per
                    // step and then one at a time.
                    if (n < 16) {
                        int start = state.mtfbase[0];
                        uc = state.mtfa[start + n];
                        for (; n > 3; n -= 4) {
                            int p = start + n;
                            state.mtfa[p] = state.mtfa[p - 1];
                            state.mtfa[p - 1] = state.mtfa[p - 2];
                            state.mtfa[p - 2] = state.mtfa[p - 3];
                            state.mtfa[p - 3] = state.mtfa[p - 4];
                        }
                        for (; n > 0; n--) {
                            state.mtfa[start + n] = state.mtfa[start + n - 1];
                        }
                        state.mtfa[start] = uc;
                    } else {
                        // A farther entry is taken out of its row and the gap is closed. Each row
                        // from that one down to row 1 then starts one slot earlier and takes the
                        // last entry of the row before it, and uc goes into a new first slot of
                        // row 0. For example, n = 37 is row 2, offset 5.
                        int line = n / 16;
                        int offset = n % 16;
                        int p = state.mtfbase[line] + offset;
                        uc = state.mtfa[p];
                        for (; p > state.mtfbase[line]; p--) {
                            state.mtfa[p] = state.mtfa[p - 1];
                        }
                        state.mtfbase[line]++;
                        for (; line > 0; line--) {
                            state.mtfbase[line]--;
                            state.mtfa[state.mtfbase[line]] = state.mtfa[state.mtfbase[line - 1] + 16 - 1];
                        }
                        state.mtfbase[0]--;
                        state.mtfa[state.mtfbase[0]] = uc;
                        // Once row 0 starts at index 0 there is no room below it, so all rows are
                        // copied back to the top of mtfa.
                        if (state.mtfbase[0] == 0) {
                            // compact the move-to-front table back to the end of the array
                            int k = 4095;
                            for (int i = 15; i >= 0; i--) {
                                for (int j = 15; j >= 0; j--) {
                                    state.mtfa[k] = state.mtfa[state.mtfbase[i] + j];
                                    k--;
                                }
                                state.mtfbase[i] = k + 1;
                            }
                        }
                    }
                    // mtfa holds sequence numbers, which seqToUnseq maps to byte values. unzftab
                    // counts each byte value for the inverse transform.
                    state.unzftab[state.seqToUnseq[uc & 0xff] & 0xff]++;
                    Bzip2Decoder.tt[blockLength] = state.seqToUnseq[uc & 0xff] & 0xff;
                    blockLength++;
                    if (groupPos == 0) {
                        groupNo++;
                        groupPos = state.groupSize;
                        byte next = state.selectors[groupNo];
                        groupMinLen = state.minLens[next];
                        limit = state.limit[next];
                        perm = state.perm[next];
                        base = state.base[next];
                    }
                    groupPos--;
                    codeLength = groupMinLen;
                    code = readBits(codeLength, state);
                    for (; code > limit[codeLength]; codeLength++, code = code << 1 | readBit(state)) {
                    }
                    symbol = perm[code - base[codeLength]];
                    continue;
                }
                // run of the front symbol
                int runLength = -1;
                int weight = 1;
                do {
                    if (symbol == 0) {
                        runLength += weight;
                    } else if (symbol == 1) {
                        runLength += 2 * weight;
                    }
                    weight *= 2;
                    if (groupPos == 0) {
                        groupNo++;
                        groupPos = state.groupSize;
                        byte next = state.selectors[groupNo];
                        groupMinLen = state.minLens[next];
                        limit = state.limit[next];
                        perm = state.perm[next];
                        base = state.base[next];
                    }
                    groupPos--;
                    codeLength = groupMinLen;
                    code = readBits(codeLength, state);
                    for (; code > limit[codeLength]; codeLength++, code = code << 1 | readBit(state)) {
                    }
                    symbol = perm[code - base[codeLength]];
                } while (symbol == 0 || symbol == 1);
                runLength++;
                byte uc = state.seqToUnseq[state.mtfa[state.mtfbase[0]] & 0xff];
                state.unzftab[uc & 0xff] += runLength;
                for (; runLength > 0; runLength--) {
                    Bzip2Decoder.tt[blockLength] = uc & 0xff;
                    blockLength++;
                }
            }
            state.outRunLength = 0;
            state.outChar = 0;
            // cftab becomes cumulative counts: cftab[c] is the number of bytes in the block
            // smaller than c, which is where the first c sorts.
            state.cftab[0] = 0;
            for (int i = 1; i <= 256; i++) {
                state.cftab[i] = state.unzftab[i - 1];
            }

            for (int i = 1; i <= 256; i++) {
                state.cftab[i] += state.cftab[i - 1];
            }

            // inverse Burrows-Wheeler transform
            for (int i = 0; i < blockLength; i++) {
                byte uc = (byte) (Bzip2Decoder.tt[i] & 0xff);
                Bzip2Decoder.tt[state.cftab[uc & 0xff]] |= i << 8;
                state.cftab[uc & 0xff]++;
            }

            // Decoding starts at the link stored at origPtr. The first byte is fetched into
            // prevChar and counted in blockUsed before unRle expands the rest.
            state.tPos = Bzip2Decoder.tt[state.origPtr] >> 8;
            state.blockUsed = 0;
            state.tPos = Bzip2Decoder.tt[state.tPos];
            state.prevChar = (byte) (state.tPos & 0xff);
            state.tPos >>= 8;
            state.blockUsed++;
            state.blockSize = blockLength;
            unRle(state);
            // Another block is read only when this one was fully expanded with no run owed;
            // otherwise the output is full and decoding ends.
            if (state.blockUsed == state.blockSize + 1 && state.outRunLength == 0) {
                moreBlocks = true;
            } else {
                moreBlocks = false;
            }
        }
    }

    private static byte readByte(Bzip2Decoder state) {
        return (byte) readBits(8, state);
    }

    private static byte readBit(Bzip2Decoder state) {
        return (byte) readBits(1, state);
    }

    /**
     * Bits are taken most significant first from bitBuffer, which is refilled one input byte at a
     * time. With buffer 10110, 5 live bits and count 3, the result is 101 = 5 and 2 bits stay
     * live. Only the low bitsLive bits are used, so bits shifted off the top of the int are not
     * needed.
     */
    private static int readBits(int count, Bzip2Decoder state) {
        do {
            if (state.bitsLive >= count) {
                int k = state.bitBuffer >> state.bitsLive - count & (1 << count) - 1;
                state.bitsLive -= count;
                return k;
            }
            state.bitBuffer = state.bitBuffer << 8 | state.input[state.nextIn] & 0xff;
            state.bitsLive += 8;
            state.nextIn++;
            state.availIn--;
            state.totalInLo++;
            // totalInLo and totalInHi form one 64-bit input count, and a wrap of the low word to 0
            // carries into the high word.
            if (state.totalInLo == 0) {
                state.totalInHi++;
            }
        } while (true);
    }

    /**
     * Lists the used byte values in ascending order: inUse set at 65 and 97 gives seqToUnseq 65,
     * 97 and inUseCount 2.
     */
    private static void buildSymbolMap(Bzip2Decoder state) {
        state.inUseCount = 0;
        for (int i = 0; i < 256; i++) {
            if (state.inUse[i]) {
                state.seqToUnseq[state.inUseCount] = (byte) i;
                state.inUseCount++;
            }
        }

    }

    /**
     * Builds canonical decode tables. perm lists symbols by length and then by index, limit[len]
     * is the largest code of that length, and base[len] is subtracted from a code to index perm.
     * With lengths 1, 2, 2 for symbols 0 to 2, limit[1] = 0, limit[2] = 3, base[1] = 0 and base[2]
     * = 1. Code 0 then gives symbol 0, code 10 gives perm[1] = 1, and code 11 gives perm[2] = 2.
     */
    private static void createHuffmanTables(int limit[], int base[], int perm[], byte length[], int minLen, int maxLen, int alphaSize) {
        int pp = 0;
        for (int i = minLen; i <= maxLen; i++) {
            for (int j = 0; j < alphaSize; j++) {
                if (length[j] == i) {
                    perm[pp] = j;
                    pp++;
                }
            }

        }

        // 23 entries cover lengths up to 21, since counts are stored at length + 1.
        for (int i = 0; i < 23; i++) {
            base[i] = 0;
        }

        // Counting at length + 1 and then summing makes base[len] the number of symbols shorter
        // than len.
        for (int j = 0; j < alphaSize; j++) {
            base[length[j] + 1]++;
        }

        for (int i = 1; i < 23; i++) {
            base[i] += base[i - 1];
        }

        for (int i = 0; i < 23; i++) {
            limit[i] = 0;
        }

        int vec = 0;
        // vec walks the codes in canonical order: it adds the count for each length, records the
        // last code of that length, then doubles for the next length.
        for (int i = minLen; i <= maxLen; i++) {
            vec += base[i + 1] - base[i];
            limit[i] = vec - 1;
            vec <<= 1;
        }

        // base is rewritten to the first code of length i minus the count of shorter symbols, so
        // code - base[i] is the code's position in perm.
        for (int i = minLen + 1; i <= maxLen; i++) {
            base[i] = (limit[i - 1] + 1 << 1) - base[i];
        }

    }
}
