package unnamed;

/**
 * The protocol's contact fields: field i is the bit 1L << i. Index 20 (1048576) is the preferred
 * TEL. Bits 59, 61 and 62 of a record's flags mark a name string, a delete and an add.
 */
public interface Protocol {
    long[] protocolKeys = {
        1L << 0, 1L << 1, 1L << 2, 1L << 3, 1L << 4, 1L << 5, 1L << 6, 1L << 7, 1L << 8, 1L << 9,
        1L << 10, 1L << 11, 1L << 12, 1L << 13, 1L << 14, 1L << 15, 1L << 16, 1L << 17, 1L << 18,
        1L << 19, 1L << 20, 1L << 21, 1L << 22, 1L << 23, 1L << 24, 1L << 25, 1L << 26, 1L << 27,
        1L << 28, 1L << 29, 1L << 30, 1L << 31, 1L << 32, 1L << 33, 1L << 34, 1L << 35, 1L << 36,
        1L << 37, 1L << 38, 1L << 39, 1L << 40, 1L << 41, 1L << 42
    };

    long[] fieldFlags = protocolKeys;
}
