package unnamed;

import java.util.EnumMap;

/**
 * Decodes the five-digit extension after a UPC/EAN code. Buffers are reused between calls, so an
 * instance handles one decode at a time.
 */
public final class UpcEanExtensionReader {

    /**
     * Entry i is the five-bit parity mask for check digit i; e.g. 24 is binary 11000, meaning the
     * first two digits use the alternate parity.
     */
    public static final int[] CHECK_PATTERNS = {24, 20, 18, 17, 12, 6, 3, 10, 9, 5};

    public final int[] counters;
    public final StringBuilder digits;

    public UpcEanExtensionReader(int variant) {
        // Every variant uses the same buffers.
        counters = new int[4];
        digits = new StringBuilder();
    }

    public DecodedItem decode(int rowNumber, BitArray row, int[] extensionStartRange) throws NotFoundException {
        StringBuilder stringBuilder = digits;
        // Both buffers carry state from the previous call and must be cleared first.
        stringBuilder.setLength(0);
        int[] counters = this.counters;
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
        counters[3] = 0;

        int end = row.size;
        int rowOffset = extensionStartRange[1];

        int checkParity;
        checkParity = 0;

        // Stops early at the row end; the length check below then rejects a partial read.
        for (int x = 0; x < 5 && rowOffset < end; x++) {
            int bestMatch = UpcEanReader.decodeDigit(row, counters, rowOffset, UpcEanReader.L_AND_G_PATTERNS);
            // Values of 10 and up mark the alternate parity; % 10 keeps the digit itself.
            stringBuilder.append((char) ('0' + bestMatch % 10));

            for (int counter : counters) {
                rowOffset += counter;
            }
            if (bestMatch >= 10) {
                // Shift binds looser than minus: the first digit sets bit 4 and the last sets bit
                // 0, matching how CHECK_PATTERNS reads.
                checkParity |= 1 << 4 - x;
            }
            // Skips the gap between digits; no gap follows the fifth.
            if (x != 4) {
                rowOffset = row.getNextUnset(row.getNextSet(rowOffset));
            }
        }

        if (stringBuilder.length() != 5) {
            throw NotFoundException.a();
        }

        int checkDigit;
        // The index of the matching mask is the implied check digit; 10 means no mask matched.
        for (checkDigit = 0; checkDigit < 10; checkDigit++) {
            if (checkParity == CHECK_PATTERNS[checkDigit]) {
                break;
            }
        }

        if (checkDigit == 10) {
            throw NotFoundException.a();
        }
        String extensionData = stringBuilder.toString();
        // The parity-implied digit must equal the weighted sum of the digits, or the read is
        // rejected.
        if (checkDigit(extensionData) != checkDigit) {
            throw NotFoundException.a();
        }

        String result = stringBuilder.toString();
        EnumMap<ResultMetadataType, Object> extensionResultMetadata = null;

        if (result.length() == 5) {
            // The first digit picks the currency: 0 pound, 5 dollar, anything else no symbol.
            String currency = switch (result.charAt(0)) {
                case '0' -> "£";
                case '5' -> "$";
                default -> "";
            };

            String suggestedPrice;
            switch (result) {
                // 90000 gives no price and so no metadata; 99991 and 99990 map to fixed texts.
                case "90000" -> suggestedPrice = null;
                case "99991" -> suggestedPrice = "0.00";
                case "99990" -> suggestedPrice = "Used";
                default -> {
                    // Amount in hundredths, e.g. 1234 becomes 12.34
                    int rawAmount = Integer.parseInt(result.substring(1));
                    String unitsString = String.valueOf(rawAmount / 100);
                    // Single-digit hundredths get a leading zero, e.g. "51205" gives 1205 and then
                    // "$12.05".
                    int hundredths = rawAmount % 100;
                    String hundredthsString;
                    if (hundredths < 10) {
                        hundredthsString = "0" + hundredths;
                    } else {
                        hundredthsString = String.valueOf(hundredths);
                    }

                    suggestedPrice = currency + unitsString + '.' + hundredthsString;
                }
            }

            if (suggestedPrice != null) {
                extensionResultMetadata = new EnumMap<>(ResultMetadataType.class);
                extensionResultMetadata.put(ResultMetadataType.SUGGESTED_PRICE, suggestedPrice);
            }
        }
        // Start point is the middle of the extension start range; end point is where decoding
        // stopped. Both lie on this row.
        float left = (float) (extensionStartRange[0] + extensionStartRange[1]) / 2.0F;
        float right = (float) rowNumber;
        Point2[] points2 = new Point2[2];
        points2[0] = new Point2(left, right);
        points2[1] = new Point2((float) rowOffset, right);
        DecodedItem decodedItem =
                new DecodedItem(result, null, points2, BarcodeFormat.UPC_EAN_EXTENSION);
        if (extensionResultMetadata != null) {
            decodedItem.addMetadata(extensionResultMetadata);
        }
        return decodedItem;
    }

    /**
     * Digits at odd distance from the right end weigh 3, the rest weigh 9. For example, "12345"
     * gives (4+2)*3 + (5+3+1) = 27, and 27*3 % 10 = 1.
     */
    private static int checkDigit(String extensionData) {
        int sum = 0;
        int length = extensionData.length();

        for (int i = length - 2; i >= 0; i -= 2) {
            sum += extensionData.charAt(i) - 48;
        }

        int checksum = sum * 3;

        for (int i = length - 1; i >= 0; i -= 2) {
            checksum += extensionData.charAt(i) - 48;
        }

        return checksum * 3 % 10;
    }
}
