/*
 * Drives an identity-card read over a Bluetooth reader. connect or connectTo builds a
 * BtReaderConnection, and readCard runs doRead on a worker thread with a timeout. doRead picks a
 * server list and repeatedly calls transact, which starts a TransactionThread that relays messages
 * between the reader and a remote server and wakes the caller through waitLock. On success that
 * thread calls handleCardResponse, which decrypts the body with the key from ManagerInfo and
 * delivers the text, parsed fields and photo to the IdCardListener. transmit, cardPowerOn and
 * cardPowerOff send single commands and need a connected reader.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.icardreader.codec.HexUtil;
import com.renletro.icardreader.codec.IdCardParser;
import com.renletro.message.Message2;
import com.renletro.reader.crypto.CardDecryptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ReaderDriver {
    
    private RetryPolicy retryPolicy;
    
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    boolean cancelled;
    private BtReaderConnection connection = null;
    private IdCardListener callback;
    ReaderManagerService manager; 
    public int maxRetries = 3;
    ManagerInfo info;
    private byte[] key;
    StateListener listener;
    /**
     * Monitor shared with TransactionThread, whose finally block notifies it however the
     * transaction ends.
     */
    Object waitLock = new Object();
    private Object stateLock = new Object();
    /**
     * Last measured or estimated server delay in milliseconds. readCard sets it to -1 before a
     * read and passes it to the callback afterwards.
     */
    long netDelay = 0;
    /**
     * Constructor of class
     * @param callback
     */
    public ReaderDriver(IdCardListener callback, StateListener listener, RetryPolicy retryPolicy,ManagerInfo info) {
        super();
        this.callback = callback;
        this.listener = listener;
        this.retryPolicy = retryPolicy;
        this.info = info;
        initManager();
        // The key is decoded from hex once, here, so later changes to info.key() do not affect
        // decryption.
        key = HexUtil.hexStringToBytes(info.key());
    }
    /**
     * Returns -1 when there is no connection. Otherwise it returns the thread's result code, and
     * the connection is reset after every transaction, even an interrupted one.
     */
    private int transact(ServerConnection remote) {
        int result;
        if (connection == null) {
            result = -1;
        } else {
            TransactionThread task = new TransactionThread(this,connection, remote);
            try {
                synchronized (waitLock) {
                    // Started while waitLock is held, so its notify cannot come before this wait.
                    task.start();
                	waitLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Interrupts the thread in case the wait ended by interruption while the thread
                // was still running. Its result field is then read as it stands.
                task.interrupt();
                connection.reset();
            }
            netDelay = task.getDelay();
            result = task.getResult();
        }
        return result;
    }
    
    void handleCardResponse(Message2 message) {
        CardDecryptor cardDecryptor = new CardDecryptor();
        byte[] clearText = cardDecryptor.decrypt(message.getBody(), key);
        byte[] idCard = new byte[256];
        // The body must reach at least offset 262: 3 leading bytes, then the 256 text bytes, then
        // the two photo-length bytes at 260 and 261.
        if (clearText == null || clearText.length < 262) {
            throw new IllegalArgumentException("身份证数据长度不正确");
        }
        
        // 明文中文字信息从偏移 3 开始，照片长度（低字节在前）位于偏移 260，照片数据从偏移 262 开始
        System.arraycopy(clearText, 3, idCard, 0, idCard.length);
        
        Map map = IdCardParser.fillIdCardFields(idCard, null);
        
        if (callback != null) {
            callback.idInfoText(idCard);
            callback.idInfo(map);
        }
        
        // This is a little-endian 16-bit length. For example, bytes 0x00 and 0x04 give 0 + (4 <<
        // 8) = 1024, so the photo occupies bytes 262 to 1285 and clearText must be at least 1286
        // bytes long.
        int photoLength = (clearText[260] & 255) + ((clearText[261] & 255) << 8);
        if (photoLength > clearText.length - 262) {
            throw new IllegalArgumentException("照片数据长度不正确");
        }
        
        byte[] image = new byte[photoLength];
        System.arraycopy(clearText, 262, image, 0, image.length);
        if (callback != null) {
            callback.idImage(image);
        }
    }
    
    private void initManager() {
        manager = ReaderManagerService.getManager().setManagerInfo(info);
        if (listener != null) {
            listener.stateChanged(0);
            listener.stateChanged(4);
        }
    }

    /**
     * 读卡，初始化完成后就可调用。
     */
    final int doRead() {
    	
        // -10 is also returned when no manager or usable server is available, while -1 means the
        // reader is not connected.
        int result = -10;
        
        GuidManager.getInstance().generateGuid();
        StorageLogger.writeLog("正在读取,流水号:"+GuidManager.getInstance().getGuid());
        ServerConnection remote = null;
        try {
        	ensureConnected();
        } catch (IOException e) {
        	e.printStackTrace();
			Log.e("BTReaderDriver", "", e);
			StorageLogger.writeLog(e.getMessage());
			return -1;
		}
        remote = new ServerConnection(listener);	
        try {
            synchronized (stateLock) {
                if (manager == null) {
                    stateLock.wait();
                }
            }
            if (manager == null) {
                return result;
            }
            if (manager == null) {
                return -10;
            }
            
            List<ReaderServerInfo> servers = new ArrayList<ReaderServerInfo>(manager.servers());
            // Uses the manager's list unless it is empty or its first entry has priority
            // Integer.MAX_VALUE. In that case the preferred servers from ManagerInfo are taken
            // instead and checked by the same test.
            if (servers == null || servers.size() == 0 || servers.get(0).priority() == Integer.MAX_VALUE) {
                servers = new ArrayList<ReaderServerInfo>(manager.getManagerInfo().preferServers());
            }
            
            if (servers == null || servers.size() == 0 || servers.get(0).priority() == Integer.MAX_VALUE) {
                return -10;
			}
            
            // If the first server's priority is above 400, the read is abandoned with -13 before
            // any transaction starts.
            if (servers.get(0).priority()>400) {
                return -13;
            }
            // retry counts every attempt, curRetry counts attempts on the current server, and
            // index is the next position in servers.
            int retry = 0;
            int index = 0;
            int curRetry = 0;
			while (true) {
			    if (retry == 0) {
			        remote.setServer(servers.get(index++));
			    } else if (curRetry >= 5) { // 连续 5 次失败后，切换到下一个服务器
			        StorageLogger.writeLog("服务器 ["+ remote.getServer()+  "] 已经连续 5 次失败，切换到下一个服务器");
			        Log.d("BTReaderDriver", "服务器 ["+ remote.getServer()+  "] 已经连续 5 次失败，切换到下一个服务器");
			        // index keeps growing, so the modulus wraps it; for example, with three
			        // servers and index 3 the first server is chosen again. A server with priority
			        // Integer.MAX_VALUE marks the end of the usable entries, so selection restarts
			        // from index 0.
			        ReaderServerInfo server = servers.get(index++ % servers.size());
			        if (server.priority() == Integer.MAX_VALUE) { // 已经到最后，从头来过
			            index = 0;
			            server = servers.get(index++);
			        }
			        remote.setServer(server);
			        curRetry = 0;
			    }
    		
    		
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}
    		
				StorageLogger.writeLog("使用服务器 [" +remote.getServer()+ "]进行解析");
				StorageLogger.writeLog("正在读取:"+(retry+1)+"次");
				result = transact(remote);
                remote.disconnect();
                retry++;
                curRetry++;
                // -8, -10 and -11 end the loop at once without asking retryPolicy, and so does
                // success (0).
                if (result == -8 || result == -10 || result == -11) {
                    break;
                }
    		
                if (result == 0) {
                    break;
                }
    		
				// retryPolicy is asked with retry + 1, so after the first attempt it receives 2.
				// With no policy, only one attempt is made.
				if (retryPolicy == null || !retryPolicy.tryAgain(retry + 1)) {
				    break;
				}
			}
        	return result;
        } catch (InterruptedException e) {
			Log.e("BTReaderDriver", "", e);
			StorageLogger.writeLog(e.getMessage());
		} finally {
			// Also runs after the returns inside the try, so the remote session is disconnected on
			// every path once it exists.
			remote.disconnect();
		}
        return -10;
    }
    
    /**
     * Signals failure by throwing IOException. doRead turns that into -1, while transmit and the
     * card power methods pass it on to their caller.
     */
    private void ensureConnected() throws IOException {
        // 状态 3 表示阅读器已连接
        if (connection == null || connection.getState() != 3) {
        	if (connection != null) {
				StorageLogger.writeLog("reader state: "+connection.getState());
			} else {
				StorageLogger.writeLog("reader null");
			}
            throw new IOException("阅读器未连接，请先连接阅读器再执行cardPowerOn");
        }
    }
    /**
     * Always replaces the connection with a new BtReaderConnection. An existing one is reset and
     * then stopped first, and a failure in either step is only printed, so the replacement still
     * happens.
     */
    public int connect(){
        if(connection==null){
            connection = new BtReaderConnection(listener);
        }
        else{
            try {
                connection.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                connection.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = new BtReaderConnection(listener);
        }
        return connection.connect();
    }
    public int readCard(long timeout) throws IOException {

    	cancelled = false;

        ReaderManagerService.getManager().setIsBusy(true);
        // results[0] keeps -5 if the timeout passes before doRead finishes. The worker keeps
        // running in that case, and its result is no longer returned.
        final int[] results = {-5,0};
        final Object readLock = new Object();
        // readLock is held while the worker starts, so the worker's notify cannot run until wait
        // has released the lock. Following Object.wait, a timeout of 0 waits without limit.
        synchronized (readLock) {
        	netDelay = -1;
        	new Thread(){  
                @Override
                public void run() {  
                	try {
						results[0] = doRead();
						callback.onNetDelayChange(netDelay);
					} catch (Exception e) {
						e.printStackTrace();
					}
                	try {
                		synchronized (readLock) {
                			readLock.notify();
						}
                	} catch (Exception e) {
						e.printStackTrace();
					}
                }  
            }.start();
        	
        	 try {
        	 	readLock.wait(timeout); //超时
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
       
        ReaderManagerService.getManager().setIsBusy(false);
        return results[0];
    };
    /**
     * 此方法用于连接指定Mac地址的阅读器
     * @param address
     */    
    public int connectTo(String address){
        // Unlike connect, the old connection is only stopped, not reset, before it is replaced.
        if(connection==null){
            connection = new BtReaderConnection(listener);
        }
        else{
            try {
                connection.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = new BtReaderConnection(listener);
        }
        return connection.connect(address);
    }
    public byte[] transmit(byte[] apdu) throws IOException {
        ensureConnected();
        
        Message2 reply = connection.transmit(new Message2().setType((byte) 18).setFlag((byte) 0).setBody(apdu));
        // A missing reply or one with a non-zero flag becomes an IOException, so callers only ever
        // receive a successful body.
        if (reply != null && reply.getFlag() == 0) {
            return reply.getBody();
        } else {
            throw new IOException("TransmitCard失败");
        }
    }

    public void cancel() {
        if (connection != null) {
            connection.stop();
        }
        cancelled = true;
    }

    public byte[] cardPowerOn() throws IOException {
        ensureConnected();
        // The checksum passed equals the type value: 0x11 for type 17 here, and 0x13 for type 19
        // in cardPowerOff.
        Message2 reply = connection.transmit(new Message2().setType((byte) 17).setFlag((byte) 0).setChecksum((byte)0x11));
        if (reply != null && reply.getFlag() == 0) {
            return reply.getBody();
        } else {
            throw new IOException("SIM卡上电失败");
        }
    }
    

    public void cardPowerOff() throws IOException {
        ensureConnected();
        // The reply is ignored, so power-off only fails when the reader is not connected or
        // transmit itself throws.
        connection.transmit(new Message2().setType((byte) 19).setFlag((byte) 0).setChecksum((byte)0x13));
    }
}
