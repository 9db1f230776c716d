package com.zw.tool.forward.protocol.msg;

/**
 * A JT808 message before framing: ProxyMsgHandler encodes the head and body, adds the check code
 * and escapes it.
 */
public class Msg {

    private final MsgHead head;

    private final MsgBody body;

    public Msg(MsgHead head, MsgBody body) {
        this.head = head;
        this.body = body;
    }

    public MsgHead getHead() {
        return head;
    }

    public MsgBody getBody() {
        return body;
    }
}
