/*
 * Holds one row of fourteen values as a plain data object. The fourteen-argument constructor sets
 * every field at once, and each field has a getter but no setter, so a part's values are fixed
 * once it is built. The no-argument constructor leaves every int at 0 and every String null.
 */
package com.melnozo.model.items.sms;

public class MmsPart {
    private int _id;
    private int mid;
    private int seq;
    private String ct;
    private String name;
    private int chset;
    private String cd;
    private String fn;
    private String cid;
    private String cl;
    private int ctt_s;
    private String ctt_t;
    private String _data;
    private String text;

    public MmsPart() {
    }

    /**
     * Arguments are stored exactly as given, with no null or range checks. Many neighbouring
     * parameters share a type, so a caller who swaps two of them puts values in the wrong fields
     * without any error.
     */
    public MmsPart(int _id, int mid, int seq, String ct, String name, int chset, String cd, String fn, String cid, String cl, int ctt_s, String ctt_t, String _data, String text) {
        this._id = _id;
        this.mid = mid;
        this.seq = seq;
        this.ct = ct;
        this.name = name;
        this.chset = chset;
        this.cd = cd;
        this.fn = fn;
        this.cid = cid;
        this.cl = cl;
        this.ctt_s = ctt_s;
        this.ctt_t = ctt_t;
        this._data = _data;
        this.text = text;
    }

    public int get_id() {
        return _id;
    }

    public int getMid() {
        return mid;
    }

    public int getSeq() {
        return seq;
    }

    public String getCt() {
        return ct;
    }

    public String getName() {
        return name;
    }

    public int getChset() {
        return chset;
    }

    public String getCd() {
        return cd;
    }

    public String getFn() {
        return fn;
    }

    public String getCid() {
        return cid;
    }

    public String getCl() {
        return cl;
    }

    public int getCtt_s() {
        return ctt_s;
    }

    public String getCtt_t() {
        return ctt_t;
    }

    public String get_data() {
        return _data;
    }

    public String getText() {
        return text;
    }
}
