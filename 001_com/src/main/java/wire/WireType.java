package wire;

/** Protocol buffer wire types; the value goes into the low three bits of a tag. */
public enum WireType {
    VARINT(0),
    LENGTH_DELIMITED(2);

    private final int value;

    WireType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
