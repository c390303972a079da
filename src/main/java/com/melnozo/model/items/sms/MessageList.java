/*
 * Holds the SMS and MMS messages that MessagesProtection writes to XML and reads back; both lists
 * start empty.
 */
package com.melnozo.model.items.sms;

import java.util.ArrayList;
import java.util.List;

public class MessageList {

    private List<Sms> smsList = new ArrayList<Sms>();

    private List<Mms> mmsList = new ArrayList<Mms>();

    public MessageList(){

    }

    public List<Sms> getSmsList() {
        return smsList;
    }

    /**
     * Replaces the list object itself, so later addSms calls append to the list passed in; passing
     * null makes them throw.
     */
    public void setSmsList(List<Sms> smsList) {
        this.smsList = smsList;
    }

    public void addSms(Sms sms){
        this.smsList.add(sms);
    }

    public List<Mms> getMmsList() {
        return mmsList;
    }

    public void setMmsList(List<Mms> mmsList) {
        this.mmsList = mmsList;
    }

    public void addMms(Mms mms){
        this.mmsList.add(mms);
    }

}
