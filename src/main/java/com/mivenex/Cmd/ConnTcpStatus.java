/*
 * Keeps one background TCP thread that connects to the status server, sends a length-prefixed
 * request and then keeps reading length-prefixed frames, handing each body to UtilsMsg.status.
 * Callers and the thread share static state: the session key the thread was started for, a
 * reconnect flag, the time of the last received frame, and a single waiting callback with a 30 s
 * deadline, the callback and deadline guarded by one lock. putRequest starts a new thread when the
 * key changed or the thread is dead, and otherwise forces a reconnect after 15 s of silence. A 3 s
 * timer started through checkThread fails an expired wait and asks CmdHelper.runUpdateState to
 * restart things when no thread exists.
 */
package com.mivenex.Cmd;

import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnTcpStatus {
	
	/**
	 * Session key the running thread belongs to; TcpThread.run leaves its loop as soon as its own
	 * copy no longer equals this value.
	 */
	private static String _ssk = "";
	/**
	 * Reconnect request read by the thread's next loop pass; it is cleared there and the socket is
	 * dropped only when no frame arrived in the last 5 s.
	 */
	private static boolean _reconn = false;
	private static TcpThread _conn = null;
	/**
	 * Request of the current thread; checkConn treats null as no thread ever started.
	 */
	private static CmdRequest _req = null;
	
	private static IAction.Delegate _call = null;
	private static int _flag = 0;
	private static long _wtime = 0;
	private static Lock _lock = new ReentrantLock();
	private static Timer _timer = null;
	/**
	 * Time of the last complete frame; the 13 s timer check, the 15 s putRequest check and the 5 s
	 * reconnect check all measure silence from it.
	 */
	private static long _trecv = 0;
	/**
	 * Stamp of the thread's last foreground loop pass; checkConn treats more than 20 s without one
	 * as a stalled thread.
	 */
	private static long _tloop = 0;
	
	public static void Execute() {
	}
	
	/**
	 * Creates the shared timer only once, first tick 3 s after creation, then every 3 s; does
	 * nothing in the background.
	 */
	public static void checkThread() {
	//	一定时间没有收到数据
		
		_lock.lock();
		if (_timer == null) {
			_timer = new Timer();
			_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (MyApplication.isBackground()) {
						return;
					}
					_lock.lock();
					// waitStart sets the deadline 30 s ahead, so a callback registered at t=0 is
					// failed with -1 at the first tick after t=30000, roughly 30 to 33 s later.
					if (_wtime < System.currentTimeMillis() && _call != null) {
					//	超时
						_call.exceptinExecute(-1, null);
						_call = null;
					}
					_lock.unlock();
					
					// After more than 13 s without a frame, a living thread only has its silence
					// clock restarted, so the check is not repeated on every tick; without a
					// thread CmdHelper is asked to restart.
					if (System.currentTimeMillis() - _trecv > 13000) {
						if (_conn != null) {
							_trecv = System.currentTimeMillis();
						} else {
							CmdHelper.runUpdateState();
						}
					}
				}
			}, 3000, 3000);
		}
		_lock.unlock();
	}

	/**
	 * Always returns 0; the reconnect branch hands the new request to the thread and closes its
	 * socket, so a blocked read fails, run drops the socket and the next pass connects and sends
	 * the new request.
	 */
	public static int putRequest(CmdRequest req) {
		_lock.lock();
		if (UtilsField.ssk().equals(_ssk) && _conn != null && _conn.isAlive()) {
			if (System.currentTimeMillis() - _trecv > 15000) {
				_req = req;
				// This timeout is only applied as the read timeout when connect falls back to the
				// plain IP address.
				_req._timeout = 30000;
				_conn._req = req;
				_reconn = true;
				_conn.close();
			}
		} else {
			// Replacing the key makes any older thread leave its loop on its next pass.
			_ssk = UtilsField.ssk();
			_conn = new TcpThread(_ssk, req);
			_req = req;
			_req._timeout = 30000;
			_conn.start();
		}
		
		_lock.unlock();

		checkThread();

		return 0;
	}


	//	标记重连tcp
	public static int reconnRequest() {
		// Only sets the flag; the thread acts on it at its next loop pass.
		_reconn = true;

		return 0;
	}
	
	/**
	 * Does nothing unless UtilsField.login() is positive; otherwise restarts through CmdHelper
	 * when no request was ever made or the thread loop has been idle for over 20 s.
	 */
	public static void checkConn() {
		if (UtilsField.login() <= 0 ) {
			return;
		}
		checkThread();
		if (_req == null) {
			CmdHelper.runUpdateState();
		} else if (System.currentTimeMillis() - _tloop > 20000) {
			CmdHelper.runUpdateState();
		}
	}
	
//	 设置等待，只等一个消息
	public static void waitStart(IAction.Delegate call, int st) {
		// Only one waiter exists at a time: an earlier callback is failed with -1 before the new
		// one replaces it.
		_lock.lock();
		if (_call != null) {
		//	超时
			_call.exceptinExecute(-1, null);
			_call = null;
		}
		_wtime = System.currentTimeMillis() + 30 * 1000;
		_call = call;
		_flag = st;		
		_lock.unlock();
		
		checkThread();
	}

	/**
	 * Returns null once the wait was cleared or timed out.
	 */
	public static IAction.Delegate getWait() {
		return _call;
	}

	public static void clearWait() {
		_lock.lock();
		_call = null;
		_lock.unlock();
	}

	public static int getWaitFlag() {
		return _flag;
	}
	
	/**
	 * Owns the socket and its streams; only the thread itself and close() touch them.
	 */
	public static class TcpThread extends Thread {
		
		private InputStream 	sockInStream;
	    private PrintWriter 	sockOutStream; 
		private Socket client;
		
		private String _recv;
		/**
		 * Request whose address, port and payload drive connect and sendMsg; putRequest may swap
		 * it for a new one.
		 */
		private CmdRequest _req;
		
		private String _tssk = "";
		
		public TcpThread(String ssk, CmdRequest req) {
			_tssk = ssk;
			_req = req;
			
		
		}

		/**
		 * Empties the thread's key so the run loop stops at its next equality check.
		 */
		public void reset() {
			_tssk = "";
		}

		/**
		 * Stores the result code on the request and posts it with arg1 to the request's handler,
		 * when it has one.
		 */
		public void response(int arg1, String code) {
			_req._code = code;
			if (_req._h != null){
				Message m = new Message();
				m.obj = _req;
				m.arg1 = arg1;
				_req._h.sendMessage(m);
			}
		}
		
		@Override
		public void run() {
			long t = System.currentTimeMillis();
			for (;;) {
				// Stops this thread once putRequest has started a thread for a different key.
				if (!_tssk.equals(_ssk)) {
					break;
				}
				try {
					if (_reconn) {
						Log.i("lzhstatus", "reconnected");
						_reconn = false;
						if (System.currentTimeMillis() - _trecv > 5000) {
							close();
						}
					}
					// Moving to the background ends the loop and closes the socket; a later
					// putRequest starts a new thread.
					if (!MyApplication.isBackground()) {
						Log.i("lzhstatus", "tcp st");
						_tloop = System.currentTimeMillis();
						// Without a socket, send() connects, sends the request and reads the first
						// reply; with one, the next frame is read, and any failure (including the
						// 15 s read timeout) closes the socket so the following pass reconnects.
						if (client == null) {
							send();
						} else {
							int ret = readMsg();
							if (ret != 0) {
								close();
							} else {
								// a frame was read: the next one is read at once, so pushed frames
								// do not wait in the socket behind newer poll answers
								continue;
							}
						}
						// One-second pause between reconnect attempts and after a failed read.
						Thread.sleep(1000);
					} else {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Makes sure the socket is released when the loop ends.
			close();
		}
		
		/**
		 * Maps execute's result to an error code reported through UtilsMsg.process; a result of 0
		 * reports nothing, and a server closing before the first header (readMsg -2) reports
		 * EC0120.
		 */
		public void send() {
			switch (execute()) {
			case -3:
				UtilsMsg.process(_req, 1, "EC0120");
			break;
			case -2:
				UtilsMsg.process(_req, 1, "EC0120");
			break;
			case -1:
				UtilsMsg.process(_req, 1, "EC0122");
			break;
			case 1:
				UtilsMsg.process(_req, 1, "EC0121");
			break;
			default:
			break;
			}
		}

		/**
		 * The loop body runs once, its breaks acting as early exits: -2 when no address connects,
		 * -3 when the socket reports not connected, otherwise readMsg's result.
		 */
		public int execute() {
			int status = 0;
			while(true) {
			//	连接服务器
				if (!connect()) {
				//	连接服务器失败
					status = -2;
					break;
				}
			//	发送请求
				if (!sendMsg()) {
					status = 0;
				}
			//	收
				if (!client.isConnected()) {
					status = -3;
				} else {
					status = readMsg();
				}
				break;
			}
			return status;
		}
		
		/**
		 * Tries the domain, then domain2, then domain3, then the IP; the first three use a 10 s
		 * connect and 15 s read timeout, the IP a 1.5 s connect and the request's own read
		 * timeout.
		 */
		public boolean connect() {
		/*
		**	connect to server by platform address
		*/
			boolean bRet = false;
			InetAddress localSo = null;
			try {
				localSo = InetAddress.getByName(_req._domain);
			} catch (Exception e) {
				localSo = null;
			}
			if (localSo != null) {
				try {
					InetSocketAddress isa = new InetSocketAddress(localSo, _req._port);
					client = new Socket();
					client.connect(isa, 10000);
					sockOutStream = new PrintWriter(client.getOutputStream(), true);
					sockInStream = client.getInputStream();
					client.setSoTimeout(15000);
					bRet = true;
					Log.i("lzhTcp", "ConnTcpStatus connect success");
					
				} catch (Exception e) {
					bRet = false;
				}
			}
			
			if (!bRet) {
			//	connect to server by backup address
				localSo = null;
				// With domain2 and the IP both empty the method gives up here without trying
				// domain3.
				if (_req._domain2.isEmpty()) {
					if (_req._ip.isEmpty()) {
						client = null;
						return bRet;
					} else {
						// The copy stays on the request, so later calls also try the IP as the
						// second address.
						_req._domain2 = _req._ip;
					}
				}
				try {
					localSo = InetAddress.getByName(_req._domain2);
				} catch (Exception e) {
					localSo = null;
				}

				if (localSo != null) {
					try {
						
						InetSocketAddress isa = new InetSocketAddress(localSo, _req._port);
						client = new Socket();
						client.connect(isa, 10000);
						sockOutStream = new PrintWriter(client.getOutputStream(), true);
						sockInStream = client.getInputStream();
						client.setSoTimeout(15000);

						bRet = true;
						Log.i("lzhTcp", "ConnTcpStatus connect success");
					} catch (Exception e) {
						bRet = false;
					}
				}
			}
			if (!bRet) {
			//	connect to server by backup address
				localSo = null;
				// An empty domain3 ends the method before the IP step is reached.
				if (_req._domain3.isEmpty()) {
					client = null;
					return bRet;
				}
				try {
					localSo = InetAddress.getByName(_req._domain3);
				} catch (Exception e) {
					localSo = null;
				}

				if (localSo != null) {
					try {
						
						InetSocketAddress isa = new InetSocketAddress(localSo, _req._port);
						client = new Socket();
						client.connect(isa, 10000);
						sockOutStream = new PrintWriter(client.getOutputStream(), true);
						sockInStream = client.getInputStream();
						client.setSoTimeout(15000);

						bRet = true;
						Log.i("lzhTcp", "ConnTcpStatus connect success");
					} catch (Exception e) {
						bRet = false;
					}
				}
			}
			if (!bRet) {
			//	connect to server by ip address
				localSo = null;
				if (_req._ip.isEmpty()) {
					return bRet;
				}
				try {
					localSo = InetAddress.getByName(_req._ip);
				} catch (Exception e) {
					localSo = null;
					client = null;
					Log.i("lzhTcp", "ConnTcpStatus connect faild");
				}

				if (localSo != null) {
					try {
						
						InetSocketAddress isa = new InetSocketAddress(localSo, _req._port);
						client = new Socket();
						client.connect(isa, 1500);
						sockOutStream = new PrintWriter(client.getOutputStream(), true);
						sockInStream = client.getInputStream();
						client.setSoTimeout(_req._timeout);

						bRet = true;
						Log.i("lzhTcp", "ConnTcpStatus connect success");
					} catch (Exception e) {
						bRet = false;
						client = null;
						Log.i("lzhTcp", "ConnTcpStatus connect faild");
					}
				}
			}
			return bRet;
		}

		public boolean sendMsg() {
		// 向服务器发送请求
			sockOutStream.print(String.format("%08d", _req._req.getBytes().length));
			sockOutStream.print(_req._req);
			sockOutStream.flush();
			return true;
		}
		
		/**
		 * Returns 0 after a full frame, -2 when the peer closed before a header, and -1 on a
		 * missing stream, timeout or other failure.
		 */
		public int readMsg() {
			
			int result = -1;
			byte[] rec = new byte[4096];
			if (sockInStream == null) {
				return result;
			}
			_recv = "";
			try {
				int len = ConnTcp.readPrefix(sockInStream, rec);
				// Eight bytes are treated as a complete header; any other non-negative count
				// leaves the result at 0 without data.
				if (len == 8) {
					String lenStr = new String(rec, 0, 8);
					int body = Integer.parseInt(lenStr);
					Log.i("lzhTcp", "readMsg body " + body);
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					// Reads at most 512 bytes per call until the declared length is used up; a
					// 1300-byte body takes at least three reads, e.g. 512, 512 and 276.
					while (body > 0) {
						if (body > 512) {
							len = sockInStream.read(rec, 0, 512);
						} else {
							len = sockInStream.read(rec, 0, body);
						}
						buf.write(rec, 0, len);
						body -= len;
					}
					_recv = buf.toString();
					Log.i("lzhstatus tcp", "status body :" + body);
					// Feeds the silence checks of the timer, putRequest and the reconnect flag.
					_trecv = System.currentTimeMillis();
					UtilsMsg.status(_req, 0, _recv);
				} else if (len < 0) {
					Log.i("lzhTcp", "readMsg close ");
					return -2;
				}
				result = 0;
			} catch (SocketTimeoutException e) {
				Log.i("lzhTcp", "readMsg timeout ");
			} catch (SocketException e) {
				Log.i("lzhTcp", "readMsg SocketException ");
			} catch (Exception e) {
				Log.i("lzhTcp", "readMsg timeout " + e.toString());
			}
			return result;
		}

		/**
		 * Nulling the socket and streams sends the next loop pass down the send() path and makes
		 * readMsg return -1 until then.
		 */
		public void close() {
			try {
				if (client != null) {
					client.close();
					client = null;
					sockInStream = null;
					sockOutStream = null;
				}
			} catch (Exception e) {
			}
		}
	}
}
