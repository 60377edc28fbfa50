/*
 * Talks to a third-party GPS web service over HTTP GET, chaining login, device-list and position
 * requests through handlers on the main looper. login18 sends the stored credentials, and hLogin
 * keeps the returned session key and id, then calls queryList. hList rebuilds UtilsField.devices()
 * and calls queryDetail, whose handler writes each device's latest location. ssk and id are static
 * state shared by every query, and while ssk is empty each query method diverts to checkLogin
 * instead. JSON responses are parsed into the shared MyApplication.gsTxnRecv() tree, which each
 * parsing handler clears first.
 */
package com.mivenex.Cmd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.net.URLEncoder;

public class Third18GPS
{
	/**
	 * Only read by login18, which passes it to UtilsField.getCmdMode to choose the login request's
	 * mode.
	 */
	public static TreeNode cfg=new TreeNode();
	/**
	 * Session token from a successful login; an empty value means no session and makes every query
	 * method call checkLogin(false) instead of sending.
	 */
	public static String ssk="";
	public static String id="";
	/**
	 * A message with arg1 0 carries a completed request. When "success" is "true", mds and id
	 * become the session and the device list is requested. When grade is "-2000", the stored name
	 * and password are blanked, so the next checkLogin(true) prompts instead of retrying.
	 * Exceptions are swallowed, so a malformed reply leaves the session unchanged.
	 */
	static Handler hLogin = new Handler(Looper.getMainLooper()) 
	{
		public void handleMessage(Message msg) 
		{
			try{
				if (msg.arg1==0)
				{
					CmdRequest l=(CmdRequest) msg.obj;
					if (l._rsp.length()>0)
					{
						// The parse fills a tree shared by all handlers; without clearing it, keys
						// from an earlier response would survive into this one.
						MyApplication.gsTxnRecv().clear();
						if (TreeJson.parse(MyApplication.gsTxnRecv(), l._rsp))
						{
							if (MyApplication.gsTxnRecv().get("success").equals("true"))
							{
								ssk=MyApplication.gsTxnRecv().get("mds");
								id=MyApplication.gsTxnRecv().get("id");
								queryList();
							}
							else if (MyApplication.gsTxnRecv().get("grade").equals("-2000"))
							{
								UtilsBt.setThName("");
								UtilsBt.setThPaswd("");
							}
						}
					}
				}
			}catch(Exception e){
			}
		}
	};
	static Handler hList = new Handler(Looper.getMainLooper()) 
	{
		public void handleMessage(Message msg) 
		{
			try{
				if (msg.arg1==0)
				{
					CmdRequest l=(CmdRequest) msg.obj;
					if (l._rsp.length()>0)
					{
						MyApplication.gsTxnRecv().clear();
						if (TreeJson.parse(MyApplication.gsTxnRecv(), l._rsp))
						{
							if (MyApplication.gsTxnRecv().get("success").equals("true"))
							{
								TreeNode data=MyApplication.gsTxnRecv().node("data");
								// Clearing first drops devices no longer on the server. Entries
								// are keyed by sim_id, so a device listed under two groups merges
								// into one node.
								UtilsField.devices().clear();
								for(String key0:data.enumerator(-1))
								{
									TreeNode list=data.node(key0).node("List");
									TreeNode devs=UtilsField.devices();
									for(String key:list.enumerator(-1))
									{
										TreeNode item=list.node(key);
										TreeNode dev=devs.node(item.get("sim_id"));
										dev.set("tid", item.get("sim_id"));
										dev.set("lloc.tid", item.get("sim_id"));
										dev.set("dev_name", item.get("user_name"));
										dev.set("expire_date", item.get("1540972800000"));
										dev.set("create_time", item.get("installationTime"));
									}
								}
								// The detail query runs only after the device list is complete,
								// because queryDetail builds its id list from these keys.
								UtilsField.setDefaultTid();
								queryDetail();
							}
						}
					}
				}
			}catch(Exception e){
			}
		}
	};
	/**
	 * The detail reply is column-keyed: each row's "key" node maps a field name to an integer, and
	 * each record stores that field under the integer formatted as four hex digits in brackets.
	 * For example, if sim_id maps to 26, the tid is read from "[001A]".
	 */
	static Handler hDetl = new Handler(Looper.getMainLooper()) 
	{
		public void handleMessage(Message msg) 
		{
			try{
				if (msg.arg1==0)
				{
					CmdRequest l=(CmdRequest) msg.obj;
					if (l._rsp.length()>0)
					{
						MyApplication.gsTxnRecv().clear();
						if (TreeJson.parse(MyApplication.gsTxnRecv(), l._rsp))
						{
							if (MyApplication.gsTxnRecv().get("success").equals("true"))
							{
								TreeNode data=MyApplication.gsTxnRecv().node("data");
								// Current time in seconds, to compare with the server time stored
								// below, which is also converted to seconds.
								long tt=System.currentTimeMillis()/1000;
								for(String key0:data.enumerator(-1))
								{
									TreeNode row=data.node(key0);
									// "key" maps field names to the column keys used in "records"
									TreeNode keys=row.node("key");
									TreeNode list=row.node("records");
									TreeNode cur=UtilsField.curdev();
									UtilsField.devices();
									for(String key:list.enumerator(-1))
									{
										TreeNode item=list.node(key);
										String tid=item.get(String.format("[%04X]", keys.getInt("sim_id")));
										TreeNode dev=UtilsField.getDevice(tid);
										if (dev!=null) {
											TreeNode lloc=dev.node("lloc");
											// Both timestamps arrive in milliseconds and are
											// stored as seconds by integer division, e.g. 5000
											// becomes "5".
											lloc.set("tdt", "" + item.getLong(String.format("[%04X]", keys.getInt("sys_time")))/1000);
											lloc.set("sdt", "" + item.getLong(String.format("[%04X]", keys.getInt("server_time")))/1000);
											lloc.set("lat", item.get(String.format("[%04X]", keys.getInt("weidu"))));
											lloc.set("lng", item.get(String.format("[%04X]", keys.getInt("jingdu"))));
											lloc.set("speed", item.get(String.format("[%04X]", keys.getInt("su"))));
											lloc.set("dir", item.get(String.format("[%04X]", keys.getInt("hangxiang"))));
											lloc.set("speed", item.get(String.format("[%04X]", keys.getInt("su"))));
											String sdt=lloc.get("sdt");
											// A device counts as online when its last server time
											// is under 300 seconds old. With tt=1000 and sdt=800
											// the gap is 200, so the online flags are set to "1".
											if (tt - lloc.getLong("sdt")<60*5) {
												lloc.set("gsmst", "2"); 
												lloc.set("gsmol", "1"); 
												lloc.set("gpsol", "1");
												if (tid.equals(UtilsField.tid())) {
													cur.set("lloc.gsmst", "0");
													cur.set("lloc.gpsol", "1");
												}
											}
											else {
												lloc.set("gsmst", "0");
												lloc.set("gsmol", "0");
												lloc.set("gpsol", "0");
												if (tid.equals(UtilsField.tid()))
													cur.set("lloc.gpsol", "0");
											}
											// Runs after this record's flags are written, so it
											// sees the values chosen above.
											UtilsField.updateOnline(lloc);
											cur.set("lloc.gsmol", "0");
											lloc.set("gsmol", "0");
											lloc.set("gsmst", "0");
										}
									}
									// One update notification per data row, and only when that row
									// had records.
									if (list.size()>0)
										UtilsField.sendUpdate(0, null);
								}
							}
						}
					}
				}
			}catch(Exception e){
			}
		}
	};
	
	/**
	 * This reply body is used as plain address text, not parsed as JSON. The queried lat and lng
	 * travel back in _bleparm and _trcd, so they are stored with the address on the device they
	 * were asked for.
	 */
	static Handler hAddr = new Handler(Looper.getMainLooper()) 
	{
		public void handleMessage(Message msg) 
		{
			try{
				if (msg.arg1==0)
				{
					CmdRequest l=(CmdRequest) msg.obj;
					if (l._rsp.length()>0)
					{
						TreeNode dev=UtilsField.getDevice(l._tid);
						if (dev!=null)
						{
							dev.set("alat", l._bleparm);
							dev.set("alng", l._trcd);
							dev.set("lloc.addr", l._rsp);
						}
					}
				}
			}catch(Exception e){
			}
		}
	};

	/**
	 * Each data entry holds a Point string of points separated by semicolons, with comma-separated
	 * fields. Only points with at least seven fields and "0" in the seventh are kept. Rows get
	 * five-hex-digit keys from "[00000]" upward. For example, "lng,lat,5000,35.7,90,x,0" yields
	 * g=lng, t=lat, u=5, s=35 and d=90.
	 */
	static Handler hHis = new Handler(Looper.getMainLooper()) 
	{
		public void handleMessage(Message msg) 
		{
			try{
				if (msg.arg1==0)
				{
					CmdRequest l=(CmdRequest) msg.obj;
					if (l._rsp.length()>0)
					{
						MyApplication.gsTxnRecv().clear();
						if (TreeJson.parse(MyApplication.gsTxnRecv(), l._rsp))
						{
							if (MyApplication.gsTxnRecv().get("success").equals("true"))
							{
								TreeNode data=MyApplication.gsTxnRecv().node("data");
								// Rows are written back into the shared response tree, so the
								// delegate given that tree finds them under body.rows.
								TreeNode rows=MyApplication.gsTxnRecv().node("body.rows");
								int idx=0;
								for(String key:data.enumerator(-1))
								{
									TreeNode item=data.node(key);
									String pt=item.get("Point");
									if (!pt.isEmpty())
									{
										String[] ar=pt.split(";");
										int i=0;
										for(i=0;i<ar.length;i++)
										{
											// point fields: lng,lat,time(ms),speed,direction,...,flag
											String[] list=ar[i].split(",");
											if (list.length>6 && list[6].equals("0"))
											{
												TreeNode his=rows.node(String.format("[%05X]", idx++));
												his.set("t", list[1]);
												his.set("g", list[0]);
												his.set("u", "" + Long.parseLong(list[2])/1000);
												his.set("s", "" + (int)Double.parseDouble(list[3]));
												his.set("d", list[4]);
											}
										}
									}
								}
								if (data.enumerator(-1).size()>0)
									UtilsField.sendUpdate(0, null);
							}
						}
					}
				}
			}catch(Exception e){
			}
			// This sits outside the try, so the caller is notified even when the request failed or
			// parsing threw. It is then cleared, so each request reports once.
			if (Third18GPS._dhis!=null) {
				Third18GPS._dhis.finishExecute(0, MyApplication.gsTxnRecv());
				Third18GPS._dhis=null;
			}
		}
	};

	/**
	 * Returns false only when there is no session and no stored credentials while bLogin is true.
	 * In that case it shows a non-cancelable dialog whose "登陆" button opens the login controller.
	 * With bLogin false it calls login18, which sends nothing when credentials are missing. With a
	 * session already held, it refreshes positions instead.
	 */
	public static boolean checkLogin(boolean bLogin) {
		boolean bOk = true;
		if (ssk.isEmpty()) {
			if (UtilsBt.getThName().isEmpty() || UtilsBt.getThPaswd().isEmpty()) {
				if (bLogin) {
					// Dialogs need the UI thread, and the waiting indicator is hidden first so it
					// does not sit over the prompt.
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						public void run() {
							UtilsDialog.hideWaiting();
							AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
							builder.setTitle("您还没有输入GPS账号和密码,现在输入?").setIcon(android.R.drawable.ic_dialog_info)
									.setNegativeButton("登陆", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											ControllerHelper.showLogin("LoginController");
										}
									});
									builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									builder.setCancelable(false);
									builder.show();
								}
						});
					bOk=false;
				}
				else {
					login18();
				}
			}
			else {
				login18();
			}
		}
		else
			queryDetail();
		return bOk;
	}
	public static void login18() {
		int mode=UtilsField.getCmdMode(cfg);
		if (!UtilsBt.getThName().isEmpty() && !UtilsBt.getThPaswd().isEmpty()) {
			CmdRequest l=new CmdRequest();
			l._ip = Server.getIp();
			l._port = Server.getPortCmd();
			l._timeout = Server.getTimeout();
			l._slot=0;
			l._mode=mode;
			// "+08" is URL-encoded so the plus sign is not read as a space by the server.
			l._domain = Server._url18gps+"GetDateServices.asmx/loginSystem?LoginName="+URLEncoder.encode(UtilsBt.getThName())+"&LoginPassword="+URLEncoder.encode(UtilsBt.getThPaswd())+"&LoginType=ENTERPRISE&language=cn&ISMD5=0&timeZone="+URLEncoder.encode("+08")+"&apply=APP&loginUrl="+URLEncoder.encode(Server._url18gps);
			l._method = "HTTPGET";
			l._req="";
			l._h = Third18GPS.hLogin;
			ConnHttps.putRequest(l);	
		}
	}

	public static void queryList() {
		if (ssk.isEmpty()) {
			checkLogin(false);
		}
		else {
			CmdRequest l=new CmdRequest();
			l._ip = Server.getIp();
			l._port = Server.getPortCmd();
			l._timeout = Server.getTimeout();
			l._slot=0;
			l._mode=1;
			l._domain = Server._url18gps+"GetDateServices.asmx/GetDate?method=GetDviceListAll&mds="+ssk+"&id="+id+"&pageCount=0";
			l._method = "HTTPGET";
			l._req="";
			l._h = Third18GPS.hList;
			ConnHttps.putRequest(l);
		}
	}
	
	public static void queryDetail() {
		if (ssk.isEmpty()) {
			checkLogin(false);
		}
		else {
			CmdRequest l=new CmdRequest();
			l._ip = Server.getIp();
			l._port = Server.getPortCmd();
			l._timeout = Server.getTimeout();
			l._slot=0;
			l._mode=1;
			 // Builds a comma-separated list of every device key, e.g. "A,B,C", for the macids
			 // parameter.
			 String tids="";
			for(String key:UtilsField.devices().enumerator(-1)) {
				if (tids.isEmpty())
					tids=key;
				else
					tids+=","+key;
			}
			// With no known devices, it fetches the list instead; hList then calls queryDetail
			// again with the filled list.
			if (tids.isEmpty())
				queryList();
			else {
				l._domain = Server._url18gps+"GetDateServices.asmx/GetDate?method=GetGpsInfoByMacsUtc&option=cn&mds="+ssk+"&id="+id+"&macids="+tids;
				l._method = "HTTPGET";
				l._req="";
				l._h = Third18GPS.hDetl;
				ConnHttps.putRequest(l);
			}
		}
	}
	
	/**
	 * The lookup goes to the separate POI server, but it still requires a session, like the other
	 * queries.
	 */
	public static void queryAddr(String tid, String lat, String lng) {
		if (ssk.isEmpty()) {
			checkLogin(false);
		}
		else {
			CmdRequest l=new CmdRequest();
			l._ip = Server.getIp();
			l._port = Server.getPortCmd();
			l._timeout = Server.getTimeout();
			l._slot=0;
			l._mode=1;
			l._domain = Server._poi18gps+"poi?lat="+lat+"&lon="+lng;
			l._method = "HTTPGET";
			l._req="";
			l._bleparm=lat;
			l._trcd=lng;
			l._tid=tid;
			l._h = Third18GPS.hAddr;
			ConnHttps.putRequest(l);
		}
	}
	/**
	 * Only one pending history callback is held; a second queryHistory before the first reply
	 * replaces it, and the first caller is never notified.
	 */
	static IAction.Delegate _dhis=null;
	public static void queryHistory(String bgdt, String eddt, IAction.Delegate h) {
		if (ssk.isEmpty()) {
			checkLogin(false);
		}
		else {
			_dhis=h;
			CmdRequest l=new CmdRequest();
			l._ip = Server.getIp();
			l._port = Server.getPortCmd();
			l._timeout = Server.getTimeout();
			l._slot=0;
			l._mode=1;
			// The begin and end values get "000" appended, turning second values into millisecond
			// strings. The track is always for the current device, UtilsField.tid().
			l._domain = Server._url18gps+"GetDateServices.asmx/GetDate?method=getOneHistoryTravel&macid="+UtilsField.tid()+"&from="+bgdt+"000&to="+eddt+"000&playLBS=false&timeunuseful=1513127149651&mds="+ssk;
			l._method = "HTTPGET";
			l._req="";
			l._h = Third18GPS.hHis;
			ConnHttps.putRequest(l);
		}
	}


	public static void getAddr() {
		
	}
}
