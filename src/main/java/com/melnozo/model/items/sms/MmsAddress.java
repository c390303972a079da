/*
 * Value object for one address entry of an MMS message: six fields set by the constructor and read
 * through getters, with no setters.
 */
package com.melnozo.model.items.sms;

public class MmsAddress {

    private int _id;
    private int msg_id;
    private int contact_id;
    private String address;
    private int type;
    private int charset;

    /**
     * Leaves the numbers at zero and the address null.
     */
    public MmsAddress(){

    }

    /**
     * Each argument goes to the field of the same name, in declaration order.
     */
    public MmsAddress(int _id, int msg_id, int contact_id, String address, int type, int charset) {
        this._id = _id;
        this.msg_id = msg_id;
        this.contact_id = contact_id;
        this.address = address;
        this.type = type;
        this.charset = charset;
    }

    public int get_id() {
        return _id;
    }

    public int getMsg_id() {
        return msg_id;
    }

    public int getContact_id() {
        return contact_id;
    }

    public String getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public int getCharset() {
        return charset;
    }

}
