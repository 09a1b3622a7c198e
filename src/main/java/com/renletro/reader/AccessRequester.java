/*
 * Runs an access handshake as a connection interceptor, using the manager settings and server
 * given at construction. When authorisation is required, it sends one login message describing the
 * account, device and known servers, then reads one reply. A successful reply leaves the server's
 * access id on the connection as its ACCESS_ID attribute. The boolean result tells the caller
 * whether the connection may proceed.
 */
package com.renletro.reader;

import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renletro.net.Connection;
import com.renletro.net.Interceptor;
import com.renletro.message.Message2;
import com.renletro.message.TextMessage;
import com.renletro.icardreader.codec.HexUtil;
import com.renletro.reader.crypto.CardDecryptor;

import java.util.List;

public class AccessRequester implements Interceptor {
	private ManagerInfo managerInfo = null;
	private ReaderServerInfo server;

	public AccessRequester(ManagerInfo managerInfo, ReaderServerInfo server) {
		this.managerInfo = managerInfo;
		this.server = server;
	}

	@Override
	public boolean intercept(Connection conn, TextMessage msg) {
		// The incoming message is not used; each interception performs a full access request on
		// the connection.
		return requestAccess(conn);
	}

	public boolean requestAccess(Connection conn) {
		// Stays false unless authorisation is off or the server answers with code 0.
		boolean response = false;
		// Without authorisation there is nothing to negotiate
		if (!managerInfo.authorise()) {
			response = true;
		} else {
			try {
				TextMessage msg = new TextMessage();
				String sequence = GuidManager.getInstance().getGuid();

				// BEGIN: SERVER_NET_DELAY
				JSONArray serverDelays = new JSONArray();
				// Every server known to the manager service is reported as an {IP, DELAY} object
				// whose DELAY is that server's priority, so two servers give a two-element array.
				List<ReaderServerInfo> serversList = ReaderManagerService.getManager().servers();
				ReaderServerInfo servers[] = new ReaderServerInfo[serversList.size()];
				servers = serversList.toArray(servers);

				if (servers != null) {
					for (ReaderServerInfo server : servers) {
						JSONObject delay = new JSONObject();
						delay.put("IP", server.host());
						delay.put("DELAY", Integer.valueOf(server.priority()));
						serverDelays.add(delay);
					}
				}
				// END: SERVER_NET_DELAY

				CardDecryptor decryptor = new CardDecryptor();
				// The access password bytes and the key, given as hex with spaces stripped, go
				// through CardDecryptor.process, and the output is hex-encoded before being sent.
				byte[] data = decryptor.process(managerInfo.accessPassword().getBytes(), HexUtil.hexStringToBytes(managerInfo.key().replaceAll(" ", "")));
				String encryptedPassword = HexUtil.toHexString(data, 0, 0, data.length);
				msg.putField("ACCESS_ACCOUNT", managerInfo.accessAccount()).putField("ACCESS_PASSWORD", encryptedPassword)
						.putField("DEVICE_SN", managerInfo.deviceSn()).putField("DEVICE_CONNECT_METHOD", Integer.valueOf(managerInfo.connectMethod()))
						.putField("BUSINESS_DATA", managerInfo.datas()).putField("SEQUENCE", sequence)
						.putField("SERVER_NET_DELAY", serverDelays).putField("NET_DELAY", Integer.valueOf(server.priority()))
						.putField("TERMINAL", Build.MANUFACTURER + " " + Build.MODEL)
						.putField("TERMINAL_VERSION", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE)
						.putField("DRIVER_VERSION", managerInfo.driverVersion()).setType((byte) 0);

				conn.send(msg);

				// Keep the access id granted by the server on the connection
				Message2 reply = conn.receive();
				// Only a TextMessage reply with code 0 grants access; any other reply, or an
				// exception such as a missing code, leaves the result false.
				if ((reply != null) && (reply instanceof TextMessage)) {
					TextMessage textMessage = (TextMessage) reply;
					if (textMessage.getCode().intValue() == 0) {
						conn.setAttribute("ACCESS_ID", textMessage.getField("ACCESS_ID"));
						response = true;
					}
				}

			} catch (Exception e) {
				Log.e("", "", e);
				response = false;
			}
		}
		return response;
	}
}
