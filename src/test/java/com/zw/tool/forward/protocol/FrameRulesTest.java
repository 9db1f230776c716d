/*
 * Checks the JT808 frame rules of the program's codec against hand-written bytes. It covers head
 * decoding and re-encoding in the 2013 layout (6-byte BCD mobile) and the 2019 layout (0x4000 in
 * the properties, a version byte and a 10-byte BCD mobile). It also covers unescaping with
 * check-code verification, outbound encoding through ProxyMsgHandler in an EmbeddedChannel, and
 * BCD mobile conversion. The decode helper appends three bytes after each head: two body bytes and
 * the check position. The encode helper rebuilds a head from the decoded fields, so encoding
 * cannot reuse decoder state.
 */
package com.zw.tool.forward.protocol;

import com.zw.tool.forward.protocol.handler.ProxyMsgHandler;
import com.zw.tool.forward.protocol.msg.Body0100;
import com.zw.tool.forward.protocol.msg.Msg;
import com.zw.tool.forward.protocol.msg.MsgHead;
import com.zw.tool.forward.protocol.util.CoderUtils;
import com.zw.tool.forward.protocol.util.T808DecodeUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class FrameRulesTest {

    /** 0x0102, 2013 head: BCD[6] mobile, serial 7, a 2-byte body and the check byte. */
    private static final byte[] HEAD_2013 = {0x01, 0x02, 0x00, 0x02, 0x01, 0x38, 0x00, 0x00, 0x00, 0x01, 0x00, 0x07};

    /** 0x0200, 2019 head: version 1, BCD[10] mobile, serial 0x0102, a 2-byte body and the check. */
    private static final byte[] HEAD_2019 = {0x02, 0x00, 0x40, 0x02, 0x01, 0, 0, 0, 0, 0x01, 0x38, 0x00, 0x00, 0x00,
            0x01, 0x01, 0x02};

    @Test
    void headsDecodeAndEncodeInBothLayouts() {
        MsgHead head2013 = decode(HEAD_2013);
        assertThat(head2013.getMsgId()).isEqualTo(0x0102);
        assertThat(head2013.getType()).isEqualTo(0);
        assertThat(head2013.getVersion()).isEqualTo(0);
        // The BCD bytes 01 38 00 00 00 01 read as 13800000001, with the leading zero nibble
        // dropped.
        assertThat(head2013.getMobile()).isEqualTo("13800000001");
        assertThat(head2013.getMsgSn()).isEqualTo(7);
        assertThat(head2013.getBodySize()).isEqualTo(2);
        // Round trip: the decoded fields, encoded by a fresh head, must give back the exact 12
        // head bytes.
        assertThat(encode(head2013)).isEqualTo(HEAD_2013);

        MsgHead head2019 = decode(HEAD_2019);
        assertThat(head2019.getMsgId()).isEqualTo(0x0200);
        // type reports the layout: 0 for 2013, and 1 when the properties carry 0x4000.
        assertThat(head2019.getType()).isEqualTo(1);
        assertThat(head2019.getVersion()).isEqualTo(1);
        assertThat(head2019.getMobile()).isEqualTo("13800000001");
        assertThat(head2019.getMsgSn()).isEqualTo(0x0102);
        assertThat(encode(head2019)).isEqualTo(HEAD_2019);

        // a body length that does not match the frame is refused
        ByteBuf shortBody = Unpooled.wrappedBuffer(HEAD_2013, new byte[]{0x09, 0x00});
        // The head declares a 2-byte body, so decode needs three bytes after the 12-byte head
        // (body plus check), but only two follow here.
        assertThatThrownBy(() -> new MsgHead().decode(shortBody)).hasMessage("消息体长度有误");
    }

    @Test
    void unescapeChecksTheCheckCode() {
        // Between the flags, 7d 02 unescapes to 7e and 7d 01 to 7d. The last byte, 02, is the
        // check, and 01 ^ 7e ^ 7d = 02, so it passes.
        byte[] good = {0x7e, 0x01, 0x7d, 0x02, 0x7d, 0x01, 0x02, 0x7e};
        ByteBuf out = Unpooled.buffer();
        T808DecodeUtils.unescape(out, good);
        // The check byte stays at the end of the unescaped output.
        assertThat(ByteBufUtil.getBytes(out)).containsExactly(0x01, 0x7e, 0x7d, 0x02);

        // The same frame with check 03, which no longer equals the XOR of the content.
        byte[] bad = {0x7e, 0x01, 0x7d, 0x02, 0x7d, 0x01, 0x03, 0x7e};
        assertThatThrownBy(() -> T808DecodeUtils.unescape(Unpooled.buffer(), bad)).hasMessage("校验码错误");
    }

    @Test
    void encodedMsgIsFlaggedCheckedAndEscaped() {
        MsgHead head = new MsgHead();
        head.setMsgId(0x0100);
        head.setMobile("13800000001");
        head.setType(0);
        head.setVersion(0);
        // Writing outbound through the handler runs the program's encoder, and readOutbound hands
        // the frame buffer to the test, which releases it.
        EmbeddedChannel channel = new EmbeddedChannel(new ProxyMsgHandler());
        channel.writeOutbound(new Msg(head, new Body0100(new byte[]{0x7e, 0x31, 0x7d})));
        ByteBuf written = channel.readOutbound();
        byte[] frame = ByteBufUtil.getBytes(written);
        written.release();

        // The unescaped content is a 2013 head with body size 3 and serial 0, then the body. Its
        // XOR works out to 0x08, which is not a flag byte, so the check is written unescaped.
        byte[] plain = {0x01, 0x00, 0x00, 0x03, 0x01, 0x38, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x7e, 0x31, 0x7d};
        byte check = 0;
        for (byte b : plain) {
            check ^= b;
        }
        // Only the body's 0x7e and 0x7d are escaped, to 7d 02 and 7d 01, while the head bytes pass
        // unchanged.
        assertThat(frame).containsExactly(0x7e, 0x01, 0x00, 0x00, 0x03, 0x01, 0x38, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00,
                0x7d, 0x02, 0x31, 0x7d, 0x01, check, 0x7e);

        // one escaped byte whose check code needs escaping too fills the whole frame
        EncodeByteProcessor processor = new EncodeByteProcessor();
        // reset(1) announces one content byte, so processing it completes the frame: the byte
        // escaped, its check (0x7e, the XOR of that single byte) escaped too, and both flags.
        processor.reset(1);
        processor.process((byte) 0x7e);
        assertThat(processor.getData()).containsExactly(0x7e, 0x7d, 0x02, 0x7d, 0x02, 0x7e);
    }

    @Test
    void bcdMobileKeepsInnerZerosAndDropsLeadingOnes() {
        // Eleven digits are zero-padded on the left to fill six bytes; with ten bytes, the digits
        // fill the last six and the rest are zeros.
        assertThat(CoderUtils.toBCDBytes("13800000001", 6)).containsExactly(0x01, 0x38, 0x00, 0x00, 0x00, 0x01);
        assertThat(CoderUtils.toBCDBytes("013800000001", 10)).containsExactly(0, 0, 0, 0, 0x01, 0x38, 0x00, 0x00, 0x00, 0x01);
        ByteBuf bcd = Unpooled.wrappedBuffer(new byte[]{0x00, 0x01, 0x38, 0x00, 0x00, 0x00, 0x01});
        // Reading seven bytes drops the leading zeros but keeps the zeros inside the number.
        assertThat(CoderUtils.readBCDString(bcd, 7)).isEqualTo("13800000001");
    }

    private static MsgHead decode(byte[] head) {
        MsgHead decoded = new MsgHead();
        decoded.decode(Unpooled.wrappedBuffer(head, new byte[]{0x11, 0x22, 0x33}));
        return decoded;
    }

    private static byte[] encode(MsgHead head) {
        MsgHead fresh = new MsgHead();
        fresh.setMsgId(head.getMsgId());
        fresh.setMobile(head.getMobile());
        fresh.setMsgSn(head.getMsgSn());
        fresh.setType(head.getType());
        fresh.setVersion(head.getVersion());
        // Set to 2 to match both reference heads, since no body is attached to measure.
        fresh.setBodySize(2);
        ByteBuf buf = Unpooled.buffer();
        fresh.encode(buf);
        return ByteBufUtil.getBytes(buf);
    }
}
