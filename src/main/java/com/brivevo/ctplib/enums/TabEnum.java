/*
 * Fixed list of five tabs, each carrying a string tag and a position.
 */
package com.brivevo.ctplib.enums;

/**
 * The tabs of MainScreen. The name is the tab's tag and the index its position, so the indexes
 * must follow the order in which MainScreen adds the tabs.
 */
public enum TabEnum {

    CITIES("cities", 0),
    YELLOW_PAGES("yellow_pages", 1),
    NEAR_ME("near_me", 2),
    TRIP("trip", 3),
    SETTINGS("settings", 4);

    /**
     * getName returns this tag, not the constant's name(): CITIES gives "cities", while name()
     * gives "CITIES".
     */
    private String name;
    private int index;

    private TabEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
