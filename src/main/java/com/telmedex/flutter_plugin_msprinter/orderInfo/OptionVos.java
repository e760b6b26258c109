/*
 * Holds one option as three independent strings, each read and written through a plain getter and
 * setter with no checks.
 */
package com.telmedex.flutter_plugin_msprinter.orderInfo;

public class OptionVos {
    private String optionName;
    private String groupName;
    /**
     * Set separately from the name and group; no setter derives it from them.
     */
    private String optionPrintStr;

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getOptionPrintStr() {
        return optionPrintStr;
    }

    public void setOptionPrintStr(String optionPrintStr) {
        this.optionPrintStr = optionPrintStr;
    }
}
