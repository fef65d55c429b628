/*
 * Holds one device's connection and stream settings, all given in a single constructor call. Only
 * ip and maxChannels can be changed afterwards. getAddress picks what to connect to: the stored
 * alias when useAlias is set, otherwise the first dot-separated label of domain.
 */
package com.jalvirix.wscam;

public class EquipmentConfig {

	private String type;

	private String domain;
	private String user;
	private String pass;
	private String port;
	private boolean p2pEnabled;
	private String ip;
	private boolean useAlias;
	private String alias;

	private boolean audio;
	private boolean talk;
	private int camIndex;
	private int streamDh;
	private int streamDv;
	private int maxChannels;
	private int streamR;

	public EquipmentConfig(String domain, String user, String pass,
			String port, String type, boolean p2pEnabled, String ip,
			boolean useAlias, String alias, boolean audio, boolean talk,
			int camIndex, int streamDh, int streamDv, int streamR,
			int maxchannels) {

		this.domain = domain;
		this.user = user;
		this.pass = pass;
		this.port = port;
		this.type = type;
		this.p2pEnabled = p2pEnabled;
		// ip and maxChannels are set through their public setters, the only two fields a caller
		// can change after construction.
		this.setIp(ip);
		this.useAlias = useAlias;
		// The name shown in the list, kept for direct devices too.
		this.alias = alias;
		this.audio = audio;
		this.talk = talk;
		this.camIndex = camIndex;
		this.streamDh = streamDh;
		this.streamDv = streamDv;
		this.streamR = streamR;
		this.setMaxChannels(maxchannels);
	}

	public String getType() {
		return this.type;
	}

	public void setMaxChannels(int maxChannels) {
		this.maxChannels = maxChannels;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getDomain() {
		return this.domain;
	}

	/**
	 * Splits on literal dots and keeps the first piece, so "cam1.example.net" gives "cam1". A
	 * domain with no dot comes back whole, and a null domain throws NullPointerException.
	 */
	public String getHost() {
		return this.domain.split("\\.")[0];
	}

	public String getUser() {
		return this.user;
	}

	public String getPass() {
		return this.pass;
	}

	public String getPort() {
		return this.port;
	}

	public boolean getUseAlias() {
		return this.useAlias;
	}

	public boolean getAudio() {
		return this.audio;
	}

	public String getIp() {
		return this.ip;
	}

	/**
	 * With useAlias false, a stored alias is ignored and the address is the host part of domain.
	 */
	public String getAddress() {
		if (this.useAlias) {
			return this.alias;
		} else {
			return this.getHost();
		}
	}

	public String getAlias() {
		return this.alias;
	}

	public int getCamIndex() {
		return this.camIndex;
	}

	public int getStreamDh() {
		return this.streamDh;
	}

	public int getStreamDv() {
		return this.streamDv;
	}

	public int getStreamR() {
		return this.streamR;
	}

	public int getMaxChannels() {
		return this.maxChannels;
	}

}
