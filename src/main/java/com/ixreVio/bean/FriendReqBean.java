package com.ixreVio.bean;

/**
 * A stored friend request: who sent it, to whom, its status and the sender's number.
 */
public class FriendReqBean {

    private String senderId;
    private String receiverId;
    private String status;
    private String phoneNumber;

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
