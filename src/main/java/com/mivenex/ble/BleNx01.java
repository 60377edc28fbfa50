/*
 * Drives a Bluetooth link to a vehicle module. It builds hex command frames, runs a validation
 * handshake, puts received chunks back together into frames, and decodes the replies.
 * setConnect(true) sets btmode to MODE_GET_RAND. checkThread then retries sendValid every fourth
 * tick until a B0 reply moves btmode to MODE_SET_RAND and a B2 reply moves it to MODE_VALID.
 * sendCmd transmits only in MODE_VALID and keeps the request in _req until onMessage settles it or
 * runThread times it out. Mode 01 status frames are written into the current device's lloc node.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothProfile;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcp;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * btmode is static, so the handshake stage is shared by every instance, while _req, buf and mlen
 * belong to each instance.
 */
public class BleNx01 extends IBleCmd {

	/**
	 * Passed as the en flag for the handshake frames, but getCmd only encrypts when mode is not
	 * 00.
	 */
	public static boolean btencode = false;
	/**
	 * Handshake stages in the order they are reached; runThread and sendValid compare them with <
	 * and >=, so the numeric order matters.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	static int btmode = MODE_UNKNOWN;
	int gsSequence = 0;
	static int gsi = 0;
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Expected length of the frame being assembled, in hex characters (twice the length byte); 0
	 * means the next chunk must start a new frame.
	 */
	int mlen = 0;
	/**
	 * The single request awaiting a reply; a later sendCmd replaces it, and it is cleared on
	 * reply, timeout or failure.
	 */
	CmdRequest _req;
	long _stime;
	long _thtime;
	String btrand = "";
	String btrandkey = "";
	String enbtrand = "";
	/**
	 * Fixed 16-character body sent in the B0 validation frame.
	 */
	String _paswd = "0000000000000000";
	Ntx ntx = new Ntx();
	public BleNx01() {
		_timer = null;
	}
	@Override
	public synchronized void sendCmd(CmdRequest req) {
		// The timeout check runs first, so an expired earlier request is answered before _req is
		// replaced.
		checkThread();
		// Outside MODE_VALID or without a link, failure is reported through _hb when present,
		// otherwise as EC0174 to the request's slot.
		if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
			if(req._hb!=null) {
				req._hb.sendEmptyMessage(0);
			} else {
				UtilsMsg.response(req._slot, req._mode, "EC0174");
			}
			_req = null;
			return;
		}
		_req = req;
		String cmd = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
		// Hard deadline 10,000 ms after sending; runThread answers EC0174 once it passes.
		_thtime = _stime + 10000;
		// An empty frame means the code is unmapped, there is no current device, or getCmd
		// rejected a missing module. In that last case getCmd has already set _req to null, hence
		// the check; otherwise the request goes to ConnTcp.putRequest.
		if (cmd.isEmpty()) {

			if (_req != null)
				ConnTcp.putRequest(_req);
			_req = null;

			return;
		}

		BluetoothControl.sendCfg(cmd);

	}

	@Override
	public void sendValid() {

		// Does nothing once validated or while not connected. In MODE_SET_RAND it sends the B2
		// frame; in MODE_GET_RAND or MODE_UNKNOWN it sends the B0 frame.
		if (btmode >= MODE_VALID || BluetoothControl.connState() != BluetoothProfile.STATE_CONNECTED)
			return;
		if (btmode == MODE_SET_RAND) {
			String cmd = cmdGetRand();
			BluetoothControl.sendCfg(cmd);
			checkThread();
		} else {
			String cmd = cmdValid();
			BluetoothControl.sendCfg(cmd);
			checkThread();
		}
	}

	@Override
	public void setConnect(boolean con) {
		// Dropping the link resets btmode and cancels the timer, so every reconnect restarts the
		// handshake from MODE_GET_RAND.
		if (!con) {

			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();

		} else {
			btmode = MODE_GET_RAND;
			checkThread();
			UtilsField.updateBtSt();

		}
	}

	/**
	 * Accumulated hex text of the frame in progress.
	 */
	String buf;
	@Override
	public synchronized boolean onRecvice(String msg) {

		// A chunk starting FF14 sets mlen to 0x14 * 2 = 40, and later chunks are appended until
		// buf holds 40 characters. A chunk that does not start with FF while no frame is open is
		// dropped.
		if (mlen > 0)
			buf += msg;
		else {
			if (msg.substring(0, 2).equals("FF")) {
				mlen = Integer.parseInt(msg.substring(2, 4), 16) * 2;
				buf = msg;
			}
		}
		if (mlen > 0 && buf.length() >= mlen) {
			onMessage();
			mlen = 0;
		}

		// Returns false whether or not a frame completed.
		return false;
	}

	/*稳态消息处理*/

	public void parserStatus01(BtMsg msg) {
		// Needs a current device and at least 10 hex characters of payload, else nothing is
		// updated.
		TreeNode dev = UtilsField.curdev();
		Hex.hex2char(msg.msg);
		if (dev == null || msg.msg.length() < 10)
			return;
		TreeNode lloc = dev.node("lloc");
		if (msg.trcd.equals("01")) {
			try {
				String vst = lloc.get("vst");
				// A missing, wrong-length or all-zero stored vst falls back to a default, whose
				// last six characters then form the tail of the new value.
				if (vst.isEmpty() || vst.length() != 16)
					vst = "0000001000000000";
				else if (vst.equals("0000000000000000"))
					vst = "0000001000000000";
				// Builds a 16-character vst from payload bytes 0-2, then byte 4 before byte 3,
				// then the old tail. For example, payload AABBCCDDEE with a vst ending 123456
				// gives AABBCCEEDD123456.
				String st = msg.msg.substring(0, 6) + msg.msg.substring(8, 10) + msg.msg.substring(6, 8) + vst.substring(10);
				lloc.set("vst", st);

				UtilsField.parseVstStatus(lloc);

				UtilsField.sendUpdate(0, null);

				// The waiting callback is fetched before the status is parsed again. It is
				// finished and cleared only when the parsed acc state equals the flag it waits
				// for.
				IAction.Delegate call = ConnTcpStatus.getWait();
				UtilsField.parseStatus(lloc);
				UtilsField.updateDevStatus(lloc);
				if (call != null) {

					if (UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()) {
						call.finishExecute(0, null);
						ConnTcpStatus.clearWait();
					}

				}
			} catch (NullPointerException ex) {

			} catch (Exception e) {
			}

		} else if (msg.trcd.equals("02")) {
			try {
				// Each field is stored only when it is not all F; for example, 00FA stores volt
				// 250. A payload shorter than 14 characters throws after the earlier fields are
				// set, and the catch keeps those fields.
				if (!msg.msg.substring(0, 4).equals("FFFF"))
					lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(0, 4), 16));

				if (!msg.msg.substring(4, 6).equals("FF"))
					lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));

				if (!msg.msg.substring(6, 8).equals("FF"))
					lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));

				if (!msg.msg.substring(8, 14).equals("FFFFFF"))
					lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(8, 14), 16));

			} catch (Exception e) {
			}
		} else if (msg.trcd.equals("03")) {
		} else if (msg.trcd.equals("04")) {
			try {
				// Same layout as trcd 02, except byte 0 is temp and byte 1 is skipped.
				if (!msg.msg.substring(0, 2).equals("FF"))
					lloc.set("temp", "" + Integer.parseInt(msg.msg.substring(0, 2), 16));

				if (!msg.msg.substring(4, 6).equals("FF"))
					lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));

				if (!msg.msg.substring(6, 8).equals("FF"))
					lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));

				if (!msg.msg.substring(8, 14).equals("FFFFFF"))
					lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(8, 14), 16));

			} catch (Exception e) {
			}
		} else if (msg.trcd.equals("09")) {
		} else if (msg.trcd.equals("0A")) {
		} else if (msg.trcd.equals("0B")) {
		} else if (msg.trcd.equals("21")) {
		} else if (msg.trcd.equals("22")) {

		}
	}

	/**
	 * Decodes like parserStatus01, but trcd 21 is also read with the 02 layout of volt, speed,
	 * fuel and mileage.
	 */
	public void parserStatus02(BtMsg msg) {

		TreeNode dev = UtilsField.curdev();
		Hex.hex2char(msg.msg);
		if (dev == null || msg.msg.length() < 10)
			return;

		TreeNode lloc = dev.node("lloc");

		if (msg.trcd.equals("01")) {

			try {
				String vst = lloc.get("vst");
				if (vst.isEmpty() || vst.length() != 16)
					vst = "0000001000000000";
				else if (vst.equals("0000000000000000"))
					vst = "0000001000000000";
				String st = msg.msg.substring(0, 6) + msg.msg.substring(8, 10) + msg.msg.substring(6, 8) + vst.substring(10);
				lloc.set("vst", st);

				UtilsField.parseVstStatus(lloc);

				UtilsField.sendUpdate(0, null);

				IAction.Delegate call = ConnTcpStatus.getWait();
				UtilsField.parseStatus(lloc);
				UtilsField.updateDevStatus(lloc);
				if (call != null) {

					if (UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()) {
						call.finishExecute(0, null);
						ConnTcpStatus.clearWait();
					}
				}
			} catch (NullPointerException ex) {

			} catch (Exception e) {
			}

		} else if (msg.trcd.equals("02")) {
			try {
				if (!msg.msg.substring(0, 4).equals("FFFF"))
					lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(0, 4), 16));

				if (!msg.msg.substring(4, 6).equals("FF"))
					lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));

				if (!msg.msg.substring(6, 8).equals("FF"))
					lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));

				if (!msg.msg.substring(8, 14).equals("FFFFFF"))
					lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(8, 14), 16));

			} catch (Exception e) {
			}
		} else if (msg.trcd.equals("03")) {
		} else if (msg.trcd.equals("04")) {
			try {
				if (!msg.msg.substring(0, 2).equals("FF"))
					lloc.set("temp", "" + Integer.parseInt(msg.msg.substring(0, 2), 16));

				if (!msg.msg.substring(4, 6).equals("FF"))
					lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));

				if (!msg.msg.substring(6, 8).equals("FF"))
					lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));

				if (!msg.msg.substring(8, 14).equals("FFFFFF"))
					lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(8, 14), 16));

			} catch (Exception e) {
			}
		} else if (msg.trcd.equals("09")) {
		} else if (msg.trcd.equals("0A")) {
		} else if (msg.trcd.equals("0B")) {
		} else if (msg.trcd.equals("21")) {
			try {
				if (!msg.msg.substring(0, 4).equals("FFFF"))
					lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(0, 4), 16));

				if (!msg.msg.substring(4, 6).equals("FF"))
					lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));

				if (!msg.msg.substring(6, 8).equals("FF"))
					lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));

				if (!msg.msg.substring(8, 14).equals("FFFFFF"))
					lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(8, 14), 16));
			} catch (Exception e) {
			}
		} else if (msg.trcd.equals("22")) {
		}
	}

	/**
	 * Handles one complete frame from buf. B0 and B2 advance btmode whether they arrive as the
	 * type or as the code inside a B1 reply. Other B1 replies settle _req, and non-B1 frames in
	 * mode 01 go to parserStatus01.
	 */
	public void onMessage() {

		BtMsg msg = new BtMsg();
		if (!getResponse(msg))
			return;

		if (msg.trcd == null || msg.type == null)
			return;

		if (msg.type.equals("B0")) {
			// After B0 the B2 frame is sent at once rather than on a later fourth tick.
			btmode = MODE_SET_RAND;
			sendValid();
		} else if (msg.type.equals("B2")) {
			btmode = MODE_VALID;
			UtilsField.setBtOnline(UtilsField.tid(), true);
		} else if (msg.type.equals("B1")) {
			if (msg.trcd.equals("B0")) {
				btmode = MODE_SET_RAND;
				sendValid();
			} else if (msg.trcd.equals("B2")) {
				btmode = MODE_VALID;
				UtilsField.setBtOnline(UtilsField.tid(), true);
			} else if (msg.trcd.equals("07") || msg.trcd.equals("20") || msg.trcd.equals("21") || msg.trcd.equals("28") || msg.trcd.equals("22")) {
				if (_req != null) {
					if (_req._seq != null) {
						if (_req._seq.equals(msg.trsq)) {
							if (msg.msg.substring(0, 2).equals("59")) {
								if (_req._hbs != null)
									_req._hbs.sendEmptyMessage(0);
								_req._bleparm = "suc";
								MyApplication.gsTxnRecv().clear();
								UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
								CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
								_req = null;
							} else {
								_req._bleparm = "suc";
								MyApplication.gsTxnRecv().clear();
								UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC0101");
								CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
							}
						}
					}
				}
				// The request is dropped if it matched, had no sequence, or was already gone; a
				// reply carrying another sequence leaves it waiting.
				if (_req == null || _req._seq == null || _req._seq.equals(msg.trsq)) {
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}
		} else {
			if (msg.mode.equals("01")) {
				parserStatus01(msg);
			} else if (msg.mode.equals("02")) {
				if (msg.trcd.equals("01")) {

				} else if (msg.trcd.equals("20")) {
				} else if (msg.trcd.equals("21")) {
				} else if (msg.trcd.equals("30")) {
				} else if (msg.trcd.equals("31")) {
				} else {
				}
			}
		}
		if (msg.mode.equals("02")) {
			if (msg.trcd.equals("01")) {

			} else if (msg.trcd.equals("02")) {
			} else if (msg.trcd.equals("03")) {
			} else if (msg.trcd.equals("04")) {
			} else if (msg.trcd.equals("05")) {
			} else if (msg.trcd.equals("21")) {
			} else if (msg.trcd.equals("22")) {

			}
		}

	}

	@Override
	public boolean getResponse(BtMsg msg) {
		boolean ret = false;
		// Takes exactly mlen characters as one frame, keeps any surplus in buf, and resets mlen
		// before parsing.
		if (buf.length() < mlen)
			return false;

		String rsp = buf.substring(0, mlen);

		buf = buf.substring(mlen);
		mlen = 0;

		ret = parseMsg(rsp, msg);
		return ret;
	}

	public boolean chkRsp(String msg) {

		return true;
	}

	public boolean parseMsg(String rsp, BtMsg msg) {

		// Frames under 40 hex characters (20 bytes) are rejected; chkRsp accepts everything.
		if (rsp.length() < 40 || !chkRsp(rsp))
			return false;

		msg.pack = rsp;

		if (btencode) {
		}
		// Offsets are in hex characters: sequence 8-10, mode 10-12, id 12-20, type 20-22.
		msg.trsq = rsp.substring(8, 10);
		msg.mode = rsp.substring(10, 12);
		msg.id = rsp.substring(12, 20);
		msg.type = rsp.substring(20, 22);
		msg.msg = rsp.substring(22, 38);

		// For B1 replies the code byte follows the type at 22-24; otherwise trcd equals the type.
		msg.trcd = msg.type;
		if (msg.msg == null)
			msg.msg = "";
		if (msg.type.equals("B1"))
			msg.trcd = rsp.substring(22, 24);
		// The payload finally kept runs from 24 to just before the checksum byte, so a
		// 40-character frame yields 14 characters.
		if (rsp.length() > 24)
			msg.msg = rsp.substring(24, rsp.length() - 2);
		return true;
	}

	private Timer _timer;
	private long _stimer;
	private int _validseq;
	private Lock _lock = new ReentrantLock();

	@Override
	public void clear() {

		_lock.lock();
		if (_timer != null) {

			_timer.cancel();
			_timer = null;

		}
		_lock.unlock();
	}

	@Override
	public synchronized void checkThread() {
		runThread();
	}

	private void runThread() {
		// Each call is one tick. While not validated it advances _validseq and retries the
		// handshake on every fourth tick. RSSI is read whenever _validseq is a multiple of 4, and
		// once validated the counter no longer moves.
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			if (btmode < MODE_VALID) {
				_validseq++;
				if (_validseq % 4 == 0)
					sendValid();
			}
			if (_validseq % 4 == 0)
				BluetoothControl.onReadRemoteRssi();
		}
		try {
			// The 10-second deadline is checked first and is answered through _hb when present.
			// Otherwise, once the time passes _expire minus 3, EC0177 is sent and the waiting
			// dialog hidden.
			if (_req != null) {
				if (_stimer > _thtime) {
					if(_req._hb!=null) {
						_req._hb.sendEmptyMessage(0);
					} else {
						UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					}
					_req = null;
				} else if (_stimer > _req._expire - 3) {

					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;

				}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}

	public String getCmd(String trcd, String mode, String dir, String msg, boolean en) {
		UtilsField.btkey(null);
		String tid = "0000000000";
		TreeNode dev = UtilsField.curdev();

		// The sequence runs 1 to 255 and then wraps to 0, and a number is used up even when no
		// frame results. It is also copied into the pending request's empty _seq so that onMessage
		// can match the reply.
		gsSequence++;
		if (gsSequence > 255)
			gsSequence = 0;

		_lsseq = String.format("%02X", gsSequence);
		_lstrcd = trcd;
		if (_req != null) {
			if (_req._seq == null || _req._seq.isEmpty())
				_req._seq = String.format("%02X", gsSequence);
		}

		if (dev == null) {

			return "";
		}
		// Any mode other than 00 needs module.01.serial as the tid. Without it the request is
		// dropped and the buymod01 action is raised.
		if (!mode.equals("00")) {
			tid = dev.get("module.01.serial");
			if (tid.isEmpty()) {
				// 没有购买模块
				_req = null;
				CmdHelper.ctrlAction("actions.device.buymod01", -1);
				UtilsDialog.hideWaiting();
				return "";
			}
		}
		// total frame length in bytes
		int tlen = 20;

		// Encryption applies only when en is set and mode is not 00. The body is replaced by
		// ntx.NtxEncode using key module.<mode>.C6, and the flag byte becomes 11 instead of 00.
		if (en && !mode.equals("00")) {
			String key = dev.get("module." + mode + ".C6");

			if (key.isEmpty()) {
				// 没有购买模块

				_req = null;
				CmdHelper.ctrlAction("actions.device.buymod01", -1);
				UtilsDialog.hideWaiting();
				return "";
			}
			String encode = ntx.NtxEncode(key, msg);
			msg = encode;

			msg = String.format("FF%02X%s11%02X%s%s%s%s", tlen,
					dir, gsSequence, "", tid, trcd, msg);
		} else {
			msg = String.format("FF%02X%s00%02X%s%s%s%s", tlen,
					dir, gsSequence, "", tid, trcd, msg);
		}

		// The checksum is the sum of the frame's byte values mod 256, appended as two hex digits;
		// for example, a sum of 1000 gives 232, written E8.
		char[] send = Hex.hex2char(msg);
		int len = send.length;
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += send[i];
		}

		int shl = sum % 256;

		msg = String.format("%s%02X", msg, shl);

		return msg;
	}

	public String cmdGetRand() {

		// Second handshake step: a B2 frame in mode 00 with an all-zero body, so no tid or key is
		// looked up.
		String msg = getCmd("B2", "00", "03", "0000000000000000", btencode);
		String sbuf = msg;

		return sbuf;
	}

	public String cmdValid() {
		String key = _paswd;
		// First handshake step: a B0 frame in mode 00 carrying _paswd.
		String msg = getCmd("B0", "00", "03", key, btencode);
		String sbuf = msg;

		return sbuf;
	}

	@Override
	public boolean isValid() {

		return btmode == MODE_VALID;
	}
	/**
	 * True from setConnect(true) until a disconnect, even before validation.
	 */
	public boolean isConnect() {

		return btmode != MODE_UNKNOWN;
	}

	public String cmdLock(String msg) {
		// The msg argument is ignored; the lock and unlock bodies differ only in their second
		// byte.
		String sbuf = getCmd("21", "01", "03", "214E000000000000", true);

		return sbuf;
	}

	public String cmdUnLock(String msg) {
		String sbuf = getCmd("21", "01", "03", "2159000000000000", true);
		return sbuf;
	}

	public String cmdTrunkOpen() {
		String sbuf = getCmd("21", "01", "03", "2100590000000000", true);
		return sbuf;
	}

	public String cmdTrunkClose() {
		String sbuf = getCmd("21", "01", "03", "21004E0000000000", true);
		return sbuf;
	}

	public String cmdStart(String msg) {

		return "";
	}

	public String cmdStop(String msg) {

		return "";
	}

	public String cmdPainc() {

		return "";
	}

	@Override
	public String getValid() {

		// Builds an unlock frame, which uses up a sequence number and may assign it to _req.
		return cmdUnLock("");
	}

	@Override
	public String getCmd(String trcd, TreeNode node) {
		String msg = "";
		if (trcd.equals("303130")) {
			msg = cmdTrunkOpen();
		} else if (trcd.equals("303131")) {
			msg = cmdTrunkClose();
		} else if (trcd.equals("303101")) {
			msg = getCmd("21", "01", "03", "2100005900000000", true);
		} else if (trcd.equals("303103")) {
			msg = getCmd("21", "01", "03", "2100000059000000", true);
		} else if (trcd.equals("303110")) {
			msg = cmdLock("");
		} else if (trcd.equals("303111")) {
			msg = cmdLock("");
		} else if (trcd.equals("303115")) {
			msg = cmdUnLock("");
		} else if (trcd.equals("303116")) {
			msg = cmdUnLock("");
		} else if (trcd.equals("303120")) {
			msg = getCmd("28", "05", "03", "2850640500000000", true);
		} else if (trcd.equals("303121")) {
			msg = getCmd("28", "05", "03", "2850640500000000", true);
		} else if (trcd.equals("303122")) {
			msg = getCmd("28", "05", "03", "2850640500000000", true);
		} else if (trcd.equals("303124")) {
			msg = getCmd("22", "05", "03", "2853640500000000", true);
		} else if (trcd.equals("303125")) {
			msg = getCmd("22", "05", "03", "2853640500000000", true);
		} else if (trcd.equals("303126")) {
			msg = getCmd("22", "05", "03", "2853640500000000", true);
		} else if (trcd.equals("303127")) {
			msg = getCmd("22", "05", "03", "2853640500000000", true);
		} else if (trcd.equals("303132")) {
			msg = getCmd("21", "08", "03", "2159000000000000", true);
		} else if (trcd.equals("303133")) {
			msg = getCmd("21", "08", "03", "214E000000000000", true);
		} else if (trcd.equals("303150")) {
			msg = getCmd("21", "03", "03", "2159000000000000", true);
		} else if (trcd.equals("303151")) {
			msg = getCmd("21", "03", "03", "214E000000000000", true);
		} else if (trcd.equals("303152")) {
			msg = getCmd("21", "02", "03", "2159000000000000", true);
		} else if (trcd.equals("303153")) {
			msg = getCmd("21", "02", "03", "214E000000000000", true);
		} else if (trcd.equals("303154")) {
			msg = getCmd("21", "04", "03", "2159000000000000", true);
		} else if (trcd.equals("303155")) {
			msg = getCmd("21", "04", "03", "214E000000000000", true);
		} else if (trcd.equals("303156")) {
			msg = getCmd("21", "04", "03", "2100005900000000", true);
		} else if (trcd.equals("303157")) {
			msg = getCmd("21", "04", "03", "2100004E00000000", true);
		} else if (trcd.equals("303158")) {
			msg = getCmd("21", "04", "03", "2100590000000000", true);
		} else if (trcd.equals("303159")) {
			msg = getCmd("21", "04", "03", "21004E0000000000", true);
		}
		return msg;
	}

	/**
	 * Record the sequence and command code of the last frame built by getCmd.
	 */
	String _lsseq = "kk";
	String _lstrcd = "00";

	@Override
	public int bleLock() {

		return 0;
	}

	@Override
	public int bleUnLock() {

		return 0;
	}

	@Override
	public int bleShake() {

		return 0;
	}

	@Override
	public void sendFirmInfo(String call) {

	}

	@Override
	public void sendFirm(String call) {

	}

	@Override
	public void sendFirmCheck(String call) {

	}

	@Override
	public void sendFirmUpdate(String call) {

	}

	@Override
	public void initFrimUpdate(OnBleMsg call, int flat) {

	}
}
