/*
 * Plain data holder for one outbound request on any transport. It carries the target address and
 * domains, codes, slot, timing, reply-parsing and Bluetooth handlers, and raw request and response
 * text.
 */
package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ble.IBleCmd;

public class CmdRequest {
    public String _req = "";
    /**
     * Request and response text start empty rather than null.
     */
    public String _rsp = "";
    public String _ip;          //目标server
    public String _domain;
    public String _domain2;
    public String _domain3;
    public String _method;
    public String _tid;
    public String _trcd;
    public String _code;
    public String _blecmd = "";
    public String _msg;
    public IBleCmd.BtMsg _btrsp;
    public TreeNode _keys;
    public int  _slot;
    public int  _port;
    /**
     * Starts at -1 until a result is stored.
     */
    public int  _ret = -1;
    public int  _mode;
    public int  _timeout;
    public Handler _h;          //响应解析器
    public Handler _hbs;        //蓝牙发送状态接收，仅蓝牙发送用到
    public Handler _hb;         //蓝牙接收，仅蓝牙发送用到
    public String _bleparm;
    public ConnBluetooth.MyBroadcastReceiver _recv;
    public long   _expire;
    public long   _tmsend;      //发送时间
    public String _seq;         //发送的序号
}
