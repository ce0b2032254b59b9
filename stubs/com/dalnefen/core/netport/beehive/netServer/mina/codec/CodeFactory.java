package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Stand-in for the host framework's codec factory: hands out the encoder and decoder it was built with.
 */
public class CodeFactory implements ProtocolCodecFactory {

	private final ProtocolEncoder encoder;

	private final ProtocolDecoder decoder;

	public CodeFactory(ProtocolEncoder encoder, ProtocolDecoder decoder) {
		this.encoder = encoder;
		this.decoder = decoder;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}

}
