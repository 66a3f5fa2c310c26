package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public final class QrEncoder {

    /**
     * Field types depend on the constructor. content is a String, IdentityRecord or c1, and
     * encoders is an EncoderSet, a String or a cached ac. Each method casts to the type it needs,
     * so it works only on instances built the matching way.
     */
    public final Object content;
    public Object encoders;
    public boolean bitcoinSigning;
    public Object encodeParams;

    public QrEncoder(String content, Charset encoding, boolean bitcoinSigning, EncodeParams encodeParams) {
        this.content = content;
        this.bitcoinSigning = bitcoinSigning;
        this.encoders = new EncoderSet(content, encoding);
        this.encodeParams = encodeParams;
    }

    public QrEncoder(IdentityRecord record, String label, boolean flag, String value) {
        this.content = record;
        this.encoders = label;
        this.bitcoinSigning = flag;
        this.encodeParams = value;
    }

    public c0 encodeOptimal(ac version) throws EncodeException {
        String content = (String) this.content;
        ResultSizeEstimate result;
        int len = content.length();
        int encoderCount = ((EncoderSet) encoders).charsetEncoders.length;
        // edges[i][j][k] holds the cheapest estimate covering the first i characters that ends
        // with encoder j in mode slot k (see insertEdge).
        ResultSizeEstimate[][][] edges = new ResultSizeEstimate[len + 1][encoderCount][4];

        addModeEdges(version, edges, 0, null);

        for (int i = 1; i <= len; i++) {
            for (int j = 0; j < encoderCount; j++) {
                for (int k = 0; k < 4; k++) {
                    ResultSizeEstimate edge = edges[i][j][k];
                    // Estimates that already cover the whole text are final; extending them would
                    // read past the end.
                    if (edge != null && i < len)
                        addModeEdges(version, edges, i, edge);
                }
            }
        }

        int minimibBit = Integer.MAX_VALUE;
        int minimumEncoder = -1;
        int minimumMode = -1;

        for (int j = 0; j < encoderCount; j++) {
            for (int k = 0; k < 4; k++) {
                ResultSizeEstimate edge = edges[content.length()][j][k];
                if (edge != null) {
                    int bitCount = edge.bitLength;

                    // Only a strictly smaller count wins, so ties keep the lowest encoder index,
                    // then the lowest mode slot.
                    if (bitCount < minimibBit) {
                        minimibBit = bitCount;

                        minimumEncoder = j;
                        minimumMode = k;
                    }
                }
            }
        }

        if (minimumEncoder < 0)
            throw new EncodeException("Internal error: failed to encode \"" + content + "\"");

        result = edges[content.length()][minimumEncoder][minimumMode];
        return new c0(this, version, result);
    }

    public void addModeEdges(ac version, ResultSizeEstimate[][][] edges,
            int pos, ResultSizeEstimate previous) {
        String ch = (String) content;

        EncoderSet encoders = (EncoderSet) this.encoders;
        CharsetEncoder[] encoderArray = encoders.charsetEncoders;
        int end = encoderArray.length;
        int preferred = encoders.priority;

        int start = 0;

        // If the preferred encoder can encode this character, only it gets a byte edge. Otherwise
        // every encoder that can encode the character is tried.
        if (preferred >= 0) {
            char typewritten = ch.charAt(pos);
            if (encoderArray[preferred].canEncode("" + typewritten)) {
                start = preferred;
                end = preferred + 1;
            }
        }

        for (int encoderIndex = start; encoderIndex < end; encoderIndex++) {
            char typedChar = ch.charAt(pos);

            if (encoderArray[encoderIndex].canEncode(typedChar + ""))
                insertEdge(edges, pos, new ResultSizeEstimate(
                        this,
                        j8.BYTE,
                        pos,
                        encoderIndex,
                        1,
                        previous,
                        version));
        }

        char typedChar = ch.charAt(pos);

        if (canEncodeInMode(j8.KANJI, typedChar))
            insertEdge(edges, pos, new ResultSizeEstimate(
                    this,
                    j8.KANJI,
                    pos,
                    0,
                    1,
                    previous,
                    version));

        int stringLen = ch.length();
        typedChar = ch.charAt(pos);

        if (canEncodeInMode(j8.ALPHANUMERIC, typedChar)) {
            // Two alphanumeric characters here, and up to three digits below, go into a single
            // edge when they are available.
            int optimalCount = 1;
            if (pos + 1 < stringLen) {
                boolean nextAlpha = canEncodeInMode(j8.ALPHANUMERIC, ch.charAt(pos + 1));

                if (nextAlpha)
                    optimalCount = 2;
            }
            insertEdge(edges, pos, new ResultSizeEstimate(
                    this,
                    j8.ALPHANUMERIC,
                    pos,
                    0,
                    optimalCount,
                    previous,
                    version));
        }

        if (canEncodeInMode(j8.NUMERIC, ch.charAt(pos))) {
            int optimalCount = 1;
            if (pos + 1 < stringLen && canEncodeInMode(j8.NUMERIC, ch.charAt(pos + 1))) {
                optimalCount = 2;
                if (pos + 2 < stringLen && canEncodeInMode(j8.NUMERIC, ch.charAt(pos + 2)))
                    optimalCount = 3;
            }
            insertEdge(edges, pos, new ResultSizeEstimate(
                    this,
                    j8.NUMERIC,
                    pos,
                    0,
                    optimalCount,
                    previous,
                    version));
        }
    }

    public static void insertEdge(ResultSizeEstimate[][][] edges, int pos, ResultSizeEstimate edge) {
        // The edge ends at pos + count, and its length field selects the encoder slot.
        ResultSizeEstimate[] modeHash = edges[pos + edge.count][edge.length];
        int mode;

        // The slot order here must match the ordinals tested in canEncodeInMode. Any other mode
        // throws.
        switch (edge.type.ordinal()) {
        case 6: {
            mode = 0;
            break;
        }
        case 2: {
            mode = 1;
            break;
        }
        case 1: {
            mode = 2;
            break;
        }
        case 4: {
            mode = 3;
            break;
        }
        default:
            throw new IllegalStateException("Illegal mode " + edge.type);
        }

        ResultSizeEstimate connection = modeHash[mode];
        // Only a strictly cheaper edge replaces one already in the slot.
        if (connection == null || connection.bitLength > edge.bitLength)
            modeHash[mode] = edge;
    }

    public static ac chooseVersion(int version) {
        version = PairingUtils.toZeroBased(version);
        switch (version) {
            case 0:
                return ac.c(9);
            case 1:
                return ac.c(26);
            default:
                return ac.c(40);
        }
    }

    public static boolean canEncodeInMode(j8 mode, char ch) {
        switch (mode.ordinal()) {
            case 6:
                return CharTables.isKanji(ch + "");
            case 1:
                return ch >= '0' && ch <= '9';
            case 2:
                int[] alphaTbl = CharTables.alphanumericCodes;
                // Characters from '`' upward are rejected before indexing, so the table needs at
                // least 96 entries.
                return (ch < '`' ? alphaTbl[ch] : -1) != -1;
            case 4:
                return true;
            default:
                return false;
        }
    }

    public FormatInfo readFormatInfo() {
        FormatInfo cached = (FormatInfo) encodeParams;
        if (cached != null)
            return cached;

        int formatInfoBits1 = 0;
        int p;
        // Bits are read in a fixed walk, and the first bit read ends up most significant.
        for (p = 0; p < 6; ++p) {
            formatInfoBits1 = appendMaskBit(p, 8, formatInfoBits1);
        }
        formatInfoBits1 = appendMaskBit(8, 7, appendMaskBit(8, 8, appendMaskBit(7, 8, formatInfoBits1)));
        for (p = 5; p >= 0; --p) {
            formatInfoBits1 = appendMaskBit(8, p, formatInfoBits1);
        }

        int dimension = ((c1) content).b;
        int formatInfoBits2 = 0;
        int jMin = dimension - 7;
        for (p = dimension - 1; p >= jMin; --p) {
            formatInfoBits2 = appendMaskBit(8, p, formatInfoBits2);
        }
        for (p = dimension - 8; p < dimension; ++p) {
            formatInfoBits2 = appendMaskBit(p, 8, formatInfoBits2);
        }

        FormatInfo result = FormatInfo.decode(formatInfoBits1, formatInfoBits2);
        if (result == null)
            result = FormatInfo.decode(formatInfoBits1 ^ 0x5412, formatInfoBits2 ^ 0x5412);

        // A null result is cached too, but the early return skips null, so a later call decodes
        // again before throwing.
        encodeParams = result;

        if (result == null)
            throw sneakyThrow(PreallocatedException.getInstance());
        return result;
    }

    public ac readVersion() {
        ac version = (ac) this.encoders;
        int i, j;

        if (version != null)
            return version;

        int dimension = ((c1) content).b;
        // Size is 17 plus 4 per version step: dimension 21 gives 1 and 45 gives 7. Versions up to
        // 6 need no version bits.
        int provisionalVersion = (dimension - 17) / 4;

        if (provisionalVersion <= 6)
            return ac.c(provisionalVersion);

        int versionBits = 0;
        int ijMin = dimension - 11;

        for (i = 5; i >= 0; --i) {
            for (j = dimension - 9; j >= ijMin; --j) {
                versionBits = appendMaskBit(j, i, versionBits);
            }
        }

        version = ac.b(versionBits);
        // Accept the decoded version only if its size agrees with the matrix. Otherwise read the
        // second copy with row and column swapped.
        if (version != null && version.a * 4 + 17 == dimension) {
            this.encoders = version;
            return version;
        }

        versionBits = 0;
        for (j = 5; j >= 0; --j) {
            for (i = dimension - 9; i >= ijMin; --i) {
                versionBits = appendMaskBit(j, i, versionBits);
            }
        }

        version = ac.b(versionBits);
        if (version != null && version.a * 4 + 17 == dimension) {
            this.encoders = version;
            return version;
        }

        throw sneakyThrow(PreallocatedException.getInstance());
    }

    public int appendMaskBit(int j, int i, int bitFrame) {
        c1 matrix = (c1) content;
        // bitcoinSigning swaps the coordinate order of every read.
        if (bitcoinSigning ? matrix.b(i, j) : matrix.b(j, i)) {
            bitFrame <<= 1;
            bitFrame++;
        } else {
            bitFrame <<= 1;
        }
        return bitFrame;
    }

    public void applyMask() {
        FormatInfo formatInfo = (FormatInfo) this.encodeParams;
        // Nothing is masked unless format info was read first.
        if (formatInfo != null) {
            int mask = PairingUtils.copyPrefix(8)[formatInfo.maskIndex];
            c1 matrix = (c1) content;
            int dimension = matrix.b;
            for (int y = 0; y < dimension; ++y) {
                for (int x = 0; x < dimension; ++x) {
                    if (PairingUtils.matchesRule(mask, y, x)) {
                        matrix.a(x, y);
                    }
                }
            }
        }
    }

    public QrEncoder(c1 bitMatrix) {
        int dimension = bitMatrix.b;

        // Valid sizes are 21 or more and 1 mod 4, such as 21, 25 and 29.
        if (dimension < 21 || (dimension & 0x03) != 1)
            throw sneakyThrow(PreallocatedException.getInstance());

        content = bitMatrix;
    }

    // Rethrows a possibly checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
