/*
 * Ten border kinds, each holding the fixed string returned by getValue. A constant's name and its
 * value differ (LEFT gives "border-left"), so JSON must be written with getValue, not name().
 */
package dravedor.os.xlg;

/**
 * luckysheet边框类型，值即borderInfo中的borderType
 */
public enum BorderType {
    LEFT("border-left"),
    RIGHT("border-right"),
    TOP("border-top"),
    BOTTOM("border-bottom"),
    ALL("border-all"),
    OUTSIDE("border-outside"),
    INSIDE("border-inside"),
    HORIZONTAL("border-horizontal"),
    VERTICAL("border-vertical"),
    NONE("border-none");

    private final String value;

    BorderType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
