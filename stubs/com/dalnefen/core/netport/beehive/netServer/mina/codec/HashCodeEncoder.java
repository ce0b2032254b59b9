package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Stand-in for the host framework's HashCode encoder. A frame is: a 4-byte length of the rest; the
 * session's clientCode as a 2-byte-length-prefixed string; the 4-byte hash code of text + password;
 * the text.
 */
public class HashCodeEncoder extends ProtocolEncoderAdapter {

	private final Charset charset;

	public HashCodeEncoder(String charsetName) {
		this.charset = Charset.forName(charsetName);
	}

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		String text = message.toString();
		byte[] code = session.getAttribute("clientCode", "").toString().getBytes(charset);
		byte[] body = text.getBytes(charset);
		IoBuffer buf = IoBuffer.allocate(4 + 2 + code.length + 4 + body.length);
		buf.putInt(2 + code.length + 4 + body.length);
		buf.putShort((short) code.length);
		buf.put(code);
		buf.putInt((text + session.getAttribute("password", "")).hashCode());
		buf.put(body);
		buf.flip();
		out.write(buf);
	}

}
