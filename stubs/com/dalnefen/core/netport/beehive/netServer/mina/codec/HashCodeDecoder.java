package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Stand-in for the host framework's HashCode decoder: reads the frames HashCodeEncoder writes,
 * waiting for whole frames, checks the hash code against this session's password, keeps the
 * sender's clientCode on the session and passes the text on as a String.
 */
public class HashCodeDecoder extends CumulativeProtocolDecoder {

	private final Charset charset;

	public HashCodeDecoder(String charsetName) {
		this.charset = Charset.forName(charsetName);
	}

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		if (!in.prefixedDataAvailable(4)) {
			return false;
		}
		int length = in.getInt();
		byte[] code = new byte[in.getUnsignedShort()];
		in.get(code);
		int hash = in.getInt();
		byte[] body = new byte[length - 2 - code.length - 4];
		in.get(body);
		String text = new String(body, charset);
		if ((text + session.getAttribute("password", "")).hashCode() != hash) {
			throw new ProtocolDecoderException("hash code check failed");
		}
		if (code.length > 0) {
			session.setAttribute("clientCode", new String(code, charset));
		}
		out.write(text);
		return true;
	}

}
