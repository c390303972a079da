/*
 * Value object for one MMS message. It has 29 scalar fields fixed by the constructor and read
 * through getters, plus sets of parts and addresses that grow through the add methods. There are
 * no setters for the scalar fields, so after construction only the two sets can change.
 */
package com.melnozo.model.items.sms;

import java.util.HashSet;
import java.util.Set;

public class Mms {

    /**
     * Both fields are HashSets: an element added twice counts once only if its equals says so, and
     * iteration order need not match the order of adding.
     */
    private Set<MmsPart> parts = new HashSet<MmsPart>();
    private Set<MmsAddress> address = new HashSet<MmsAddress>();
    private int _id;
    private int thread_id;
    /**
     * The only long field; every other number here is an int.
     */
    private long date;
    private int msg_box;
    private int read;
    private String m_id;
    private String sub;
    private int sub_cs;
    private String ct_t;
    private String ct_l;
    private int exp;
    private String m_cls;
    private int m_type;
    private int v;
    private int m_size;
    private int pri;
    private int rr;
    private int rpt_a;
    private int resp_st;
    private int st;
    private String tr_id;
    private int retr_st;
    private String retr_txt;
    private int retr_txt_cs;
    private int read_status;
    private int ct_cls;
    private String resp_txt;
    private int d_tm;
    private int d_rpt;

    /**
     * Leaves every number at zero, every string null and both sets empty.
     */
    public Mms(){

    }

    /**
     * Arguments are assigned in declaration order; most are int, so two swapped int arguments
     * still compile and quietly store the wrong values.
     */
    public Mms(int _id, int thread_id, long date, int msg_box, int read, String m_id, String sub, int sub_cs, String ct_t, String ct_l,
               int exp, String m_cls, int m_type, int v, int m_size, int pri, int rr, int rpt_a, int resp_st, int st, String tr_id,
               int retr_st, String retr_txt, int retr_txt_cs, int read_status, int ct_cls, String resp_txt, int d_tm, int d_rpt){
        this._id = _id;
        this.thread_id = thread_id;
        // The date is stored as given; no unit conversion happens here.
        this.date = date;
        this.msg_box = msg_box;
        this.read = read;
        this.m_id = m_id;
        this.sub = sub;
        this.sub_cs = sub_cs;
        this.ct_t = ct_t;
        this.ct_l = ct_l;
        this.exp = exp;
        this.m_cls = m_cls;
        this.m_type = m_type;
        this.v = v;
        this.m_size = m_size;
        this.pri = pri;
        this.rr = rr;
        this.rpt_a = rpt_a;
        this.resp_st = resp_st;
        this.st = st;
        this.tr_id = tr_id;
        this.retr_st = retr_st;
        this.retr_txt = retr_txt;
        this.retr_txt_cs = retr_txt_cs;
        this.read_status = read_status;
        this.ct_cls = ct_cls;
        this.resp_txt = resp_txt;
        this.d_tm = d_tm;
        this.d_rpt = d_rpt;
    }

    /**
     * Returns the live set, not a copy, so adding through it has the same effect as addPart.
     */
    public Set<MmsPart> getParts() {
        return parts;
    }

    /**
     * Neither constructor fills the sets, so parts and addresses must be added after construction.
     */
    public void addPart(MmsPart part) {
        this.parts.add(part);
    }

    /**
     * Also returns the live set, like getParts.
     */
    public Set<MmsAddress> getAddress() {
        return address;
    }

    public void addAddress(MmsAddress address) {
        this.address.add(address);
    }

    public int get_id() {
        return _id;
    }

    public int getThread_id() {
        return thread_id;
    }

    public long getDate() {
        return date;
    }

    public int getMsg_box() {
        return msg_box;
    }

    public int getRead() {
        return read;
    }

    public String getM_id() {
        return m_id;
    }

    public String getSub() {
        return sub;
    }

    public int getSub_cs() {
        return sub_cs;
    }

    public String getCt_t() {
        return ct_t;
    }

    public String getCt_l() {
        return ct_l;
    }

    public int getExp() {
        return exp;
    }

    public String getM_cls() {
        return m_cls;
    }

    public int getM_type() {
        return m_type;
    }

    public int getV() {
        return v;
    }

    public int getM_size() {
        return m_size;
    }

    public int getPri() {
        return pri;
    }

    public int getRr() {
        return rr;
    }

    public int getRpt_a() {
        return rpt_a;
    }

    public int getResp_st() {
        return resp_st;
    }

    public int getSt() {
        return st;
    }

    public String getTr_id() {
        return tr_id;
    }

    public int getRetr_st() {
        return retr_st;
    }

    public String getRetr_txt() {
        return retr_txt;
    }

    public int getRetr_txt_cs() {
        return retr_txt_cs;
    }

    public int getRead_status() {
        return read_status;
    }

    public int getCt_cls() {
        return ct_cls;
    }

    public String getResp_txt() {
        return resp_txt;
    }

    public int getD_tm() {
        return d_tm;
    }

    public int getD_rpt() {
        return d_rpt;
    }

}
