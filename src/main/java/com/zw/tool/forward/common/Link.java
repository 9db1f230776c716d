/*
 * Holds the forwarding state of one device: its two-way destination, its one-way destinations, and
 * the Netty channels to the device and to each destination. Destination channels are tracked by id
 * in channelMap, in serverChannels for closing them together, and in readyChannels for the ones
 * that device data is written to. connectAll starts only the two-way client itself and passes the
 * one-way starts to it as a successor. Losing the two-way channel closes the device channel and
 * every destination channel.
 */
package com.zw.tool.forward.common;

import com.zw.tool.forward.dto.DestinationDTO;
import com.zw.tool.forward.protocol.ProxyStarter;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.ChannelMatchers;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Link {
	private static final Logger log = LoggerFactory.getLogger(Link.class);

	private final Long deviceId;
	private final String mobile;
	private DestinationDTO biDestination;
	private final List<DestinationDTO> monoDestinations = new ArrayList<>();
	/**
	 * 连接到服务器的channel
	 */
	private Channel deviceChannel;
	private Channel biChannel;
	/**
	 * 连接到各平台的channel
	 */
	private final ChannelGroup serverChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	/**
	 * This group is the subset of serverChannels that sendToServer writes to. The two-way channel
	 * joins it on connect, a one-way channel only after serverChannelReady. Netty's
	 * DefaultChannelGroup removes a channel from the group once it closes.
	 */
	private final ChannelGroup readyChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	/**
	 * Maps a destination id to its channel, for both kinds. Unlike the groups, it is not cleared
	 * when a channel closes, so serverDisconnected and biChannelDisconnected remove the entries.
	 */
	private final Map<Long, Channel> channelMap = new HashMap<>();

	private byte[] registerInfo;
	private final Map<Long, byte[]> authCodes = new HashMap<>();

	private String deviceVersion = "未知";
	private final Map<Long, String> destVersions = new HashMap<>();

	public Link(Long deviceId, String mobile) {
		this.deviceId = deviceId;
		this.mobile = mobile;
	}

	public String getMobile() {
		return mobile;
	}

	public Long getDeviceId() {
		return deviceId;
	}


	public DestinationDTO getBiDestination() {
		return biDestination;
	}

	public void setBiDestination(DestinationDTO biDestination) {
		this.biDestination = biDestination;
	}

	public DestinationDTO getDestination(Long destId) {
		if (biDestination != null && Objects.equals(biDestination.getId(), destId)) {
			return biDestination;
		}
		for (DestinationDTO dest : monoDestinations) {
			if (Objects.equals(dest.getId(), destId)) {
				return dest;
			}
		}
		return null;
	}

	public List<DestinationDTO> getMonoDestinations() {
		return monoDestinations;
	}

	public Channel getDeviceChannel() {
		return deviceChannel;
	}

	public void setDeviceChannel(Channel deviceChannel) {
		this.deviceChannel = deviceChannel;
	}

	public Channel getBiChannel() {
		return biChannel;
	}

	public void setBiChannel(Channel biChannel) {
		this.biChannel = biChannel;
	}

	public Channel getServerChannel(Long id) {
		return channelMap.get(id);
	}

	public byte[] getRegisterInfo() {
		return registerInfo;
	}

	public void setRegisterInfo(byte[] registerInfo) {
		this.registerInfo = registerInfo;
	}

	public void putAuthCode(Long id, byte[] authCode) {
		authCodes.put(id, authCode);
	}

	public byte[] getAuthCode(Long id) {
		return authCodes.get(id);
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	/**
	 * Flag 0 becomes "2013" and 1 becomes "2019"; any other value keeps the previous label. The
	 * label starts as "未知" and is reset to it when the device disconnects.
	 */
	public void setDeviceVersion(int version) {
		if(version == 0) {
			deviceVersion = "2013";
		}else if(version == 1) {
			deviceVersion = "2019";
		}
	}

	public String getDestVersion(Long id) {
		return destVersions.getOrDefault(id, "未知");
	}

	/**
	 * Uses the same mapping per destination; an unset id reads back as "未知", and its entry goes
	 * when that destination disconnects.
	 */
	public void setDestVersion(Long id, int version) {
		if(version == 0) {
			destVersions.put(id, "2013");
		}else if(version == 1) {
			destVersions.put(id, "2019");
		}
	}

	/**
	 * 断开与设备的连接
	 */
	public void closeDeviceChannel() {
		if (deviceChannel != null) {
			deviceChannel.close();
		}
	}

	/**
	 * 设备连接断开
	 */
	public void deviceDisconnected() {
		deviceChannel = null;
		// Only the two-way channel is closed here, not the one-way channels.
		if (biChannel != null) {
			biChannel.close();
		}
		deviceVersion = "未知";
	}


	/**
	 * 断开与双向平台的连接
	 */
	public void closeBiChannel() {
		if (biChannel != null) {
			biChannel.close();
		}
	}

	/**
	 * 与双向平台连接成功
	 *
	 * @param id 配置id
	 * @param channel channel
	 */
	public void biChannelConnected(Long id, Channel channel) {
		biChannel = channel;
		serverChannels.add(channel);
		readyChannels.add(channel);
		channelMap.put(id, channel);
	}

	/**
	 * 断开与服务器的连接
	 */
	public void closeServerChannel(Long id) {
		Channel serverChannel = getServerChannel(id);
		if (serverChannel != null) {
			serverChannel.close();
		}
	}

	public void serverConnected(Long id, Channel channel) {
		serverChannels.add(channel);
		channelMap.put(id, channel);
	}

	public void serverDisconnected(Long id) {
		channelMap.remove(id);
		destVersions.remove(id);
	}

	public void serverChannelReady(Channel channel) {
		readyChannels.add(channel);
	}

	/**
	 * 向所有服务器发送数据
	 */
	public void sendToServer(Object data) {
		// Data goes to every ready channel, one-way ones included, but only while the two-way
		// channel is active. Otherwise it is dropped, and a log line names the two-way address.
		if (biChannel == null || !biChannel.isActive()) {
			log.info("设备[{}]未连接双向平台[{}:{}]", mobile, biDestination.getAddress(), biDestination.getPort());
		} else {
			readyChannels.writeAndFlush(data, ChannelMatchers.all(), true);
		}
	}

	/**
	 * 向设备发送消息
	 */
	public void sendToDevice(Object data) {
		// The void promise reports no completion; use the overload with a listener to react to the
		// write.
		deviceChannel.writeAndFlush(data, deviceChannel.voidPromise());
	}

	public void sendToDevice(Object data, ChannelFutureListener listener) {
		deviceChannel.writeAndFlush(data).addListener(listener);
	}

	/**
	 * 双向通道断开
	 */
	public void biChannelDisconnected(Long id) {
		biChannel = null;
		channelMap.remove(id);
		closeDeviceChannel();
		// Closes every destination channel still in the group, so losing the two-way link also
		// ends the one-way links and, above, the device connection.
		serverChannels.close();
		destVersions.remove(id);
	}

	/**
	 * 连接所有平台
	 */
	public boolean connectAll(Object initMsg) {
		// Status 0 means the two-way destination is disabled: nothing is started and false is
		// returned.
		if(biDestination.getStatus() == 0) {
			log.info("设备[{}]对应的双向平台未启用", mobile);
			return false;
		}
		// Skips one-way destinations with status 0. This runnable is passed to startBiClient, and
		// that call's result is returned.
		Runnable successor = () -> monoDestinations.forEach(dest -> {
			if(dest.getStatus() == 0) {
				return;
			}
			ProxyStarter.startMonoClient(this, dest);
		});
		return ProxyStarter.startBiClient(this, biDestination, initMsg, successor);
	}

	/**
	 * 连云平台
	 */
	public boolean connect(Long id) {
		// Reconnects only one-way destinations, and only while the device channel is active. It
		// returns false when a channel already exists for the id or the id is not one-way.
		if (deviceChannel != null && deviceChannel.isActive()) {
			if (channelMap.containsKey(id)) {
				return false;
			}
			for (DestinationDTO dest : monoDestinations) {
				if(Objects.equals(id, dest.getId())){
					ProxyStarter.startMonoClient(this, dest);
					return true;
				}
			}
		}
		return false;
	}

}
