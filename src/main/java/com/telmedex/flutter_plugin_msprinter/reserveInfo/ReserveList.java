/*
 * Carries one reservation record as seven string fields, each with a plain getter and setter that
 * store and return the value as given, with no parsing, validation or defaulting.
 */
package com.telmedex.flutter_plugin_msprinter.reserveInfo;

public class ReserveList {
    private String machineCode;
    private String tableType;
    /**
     * Kept as text, so a party size is not checked to be numeric or positive.
     */
    private String howManyPeople;
    private String  reserveTime;
    /**
     * Stored apart from reserveNumber; the two setters never touch each other's field.
     */
    private String  reserveNo;
    private String  reserveNumber;
    /**
     * Returned exactly as set; nothing here checks its format.
     */
    private String  queryLink;

    public String getMachineCode() {
        return machineCode;
    }

    public void setMachineCode(String machineCode) {
        this.machineCode = machineCode;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public String getHowManyPeople() {
        return howManyPeople;
    }

    public void setHowManyPeople(String howManyPeople) {
        this.howManyPeople = howManyPeople;
    }

    public String getReserveTime() {
        return reserveTime;
    }

    public void setReserveTime(String reserveTime) {
        this.reserveTime = reserveTime;
    }

    public String getReserveNo() {
        return reserveNo;
    }

    public void setReserveNo(String reserveNo) {
        this.reserveNo = reserveNo;
    }

    public String getReserveNumber() {
        return reserveNumber;
    }

    public void setReserveNumber(String reserveNumber) {
        this.reserveNumber = reserveNumber;
    }

    public String getQueryLink() {
        return queryLink;
    }

    public void setQueryLink(String queryLink) {
        this.queryLink = queryLink;
    }
}
