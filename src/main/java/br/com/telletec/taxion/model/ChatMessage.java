/*
 * Holds one chat line with its position, sender, text body and an optional reply.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class ChatMessage implements Serializable {

    private int index;
    private Kind kind;
    private String body, sender, reply;

    public enum Kind {TEXT}

    public ChatMessage() {
    }

    public ChatMessage(int index, String body, Kind kind, String sender) {
        this.index = index;
        this.body = body;
        this.kind = kind;
        this.sender = sender;
        // Starts the reply as an empty string. The no-argument constructor instead leaves reply,
        // and every other reference field, null.
        reply = "";
    }

    public int getIndex() {
        return index;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getBody() {
        return body;
    }

    public String getSender() {
        return sender;
    }

    public String getReply() {
        return reply;
    }
}
