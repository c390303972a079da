/*
 * Carries the values of one text message as a read-only data object: the thirteen-argument
 * constructor sets every field, and only getters follow. DoubleProtect.doubleProtectSMS hands such
 * an object to MailHelper to build a mail message.
 */
package com.melnozo.model.items.sms;

public class Sms {
    /**
     * Every field uses a boxed type, so any value may be null. Unboxing a getter result such as
     * getRead() into an int throws NullPointerException when no value was supplied.
     */
    private Long id;
    private Integer type;
    private Integer threadId;
    private String address;
    private Long person;
    private Long date;
    private Long dateSent;
    private Long dateDelivery;
    private Integer read;
    private String subject;
    private String body;
    private String name;
    private String phone;

    /**
     * Leaves all thirteen fields null.
     */
    public Sms() {
    }

    /**
     * Values are stored as given, with no checks.
     */
    public Sms(Long id, Integer type, Integer threadId, String address, Long person, Long date, Long dateSent, Long dateDelivery, Integer read, String subject, String body, String name, String phone) {
        this.id = id;
        this.type = type;
        this.threadId = threadId;
        this.address = address;
        this.person = person;
        this.date = date;
        this.dateSent = dateSent;
        this.dateDelivery = dateDelivery;
        this.read = read;
        this.subject = subject;
        this.body = body;
        this.name = name;
        this.phone = phone;
    }

    public Long getId() {
        return id;
    }

    public Integer getType() {
        return type;
    }

    public Integer getThreadId() {
        return threadId;
    }

    public String getAddress() {
        return address;
    }

    public Long getPerson() {
        return person;
    }

    public Long getDate() {
        return date;
    }

    public Long getDateSent() {
        return dateSent;
    }

    public Integer getRead() {
        return read;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public Long getDateDelivery() {
        return dateDelivery;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
