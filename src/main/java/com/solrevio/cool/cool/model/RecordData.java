/*
 * A plain holder for one lamp entry: its name and address, plus an optional bound lamp's name and
 * address. It has no logic of its own, and isCon is the only public field.
 */
package com.solrevio.cool.cool.model;

/**
 * One lamp, or a pair of lamps when bindMac is set, as listed and saved in the "abledb" database.
 */
public class RecordData {
    /**
     * Row id in the database; 0 until the record is first saved.
     */
    private long id;
    private String name;
    private String macId;
    private String bindName;
    /**
     * Null for a lamp saved alone. When set, the entry names a pair and is handled as two
     * addresses.
     */
    private String bindMac;
    /**
     * Whether the lamp was connected from the scan list; shown there and never saved.
     */
    public transient boolean isCon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacId() {
        return macId;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }

    public String getBindName() {
        return bindName;
    }

    public void setBindName(String bindName) {
        this.bindName = bindName;
    }

    public String getBindMac() {
        return bindMac;
    }

    public void setBindMac(String bindMac) {
        this.bindMac = bindMac;
    }
}
