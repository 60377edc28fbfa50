/*
 * Holds server endpoints, ports and a timeout as static fields with built-in defaults, and init
 * overrides them from configuration keys under application.server. Each override applies only when
 * the configured string is non-empty, so unset keys keep their defaults. Getters return the
 * current static values, and none of them calls init, so init has to run before the values are
 * read. getHelp and getUpdate build their URLs from _domain, not from _urlhelp or _update.
 */
package com.mivenex.Utils;

public class Server {
    public static String  _domain  = "www.primary.example";
    public static String  _domain2 = "backup.example";
    public static String  _domain3 = "www.alternate.example";

    public static String  _ip      = "203.0.113.10";
    public static String  _srv     = "www.primary.example";
    public static String  _update  = "http://www.primary.example/";
    public static String  _urlcmd  = "https://www.primary.example/mobiinv/do.aspx";
    public static String  _urllog  = "http://www.primary.example/log/android";
    public static String  _urlhelp = "http://www.primary.example/app/";
    public static String  _url18gps = "http://45.112.205.98:8012/";	// 18gps platform
    public static String  _poi18gps = "http://poi.18gps.net/";		// 18gps address lookup
    public static String  _urlqq = "https://graph.qq.com/";		// QQ open API
    public static String  _urlwx = "https://api.weixin.qq.com/";	// WeChat open API

    public static int     _portst  = 3010;	// status
    public static int     _portcmd = 3050;	// command
    public static int     _portfile = 7311;
    public static int     _portecho = 7777;
    public static int     _timeout  = 15000;

    public static boolean _checked = false;
    public static long lgtime = 0;

    public static void init()
    {
        // The domain key gates domain2 and domain3. When a primary domain is configured, a missing
        // secondary domain is cleared to empty instead of keeping its default; when no primary
        // domain is configured, all three keep their defaults.
        if(!MyApplication.gsAppCfg().get("application.server.domain").isEmpty())
        {
            _domain  = MyApplication.gsAppCfg().get("application.server.domain");
            _srv = _domain;

            if(!MyApplication.gsAppCfg().get("application.server.domain2").isEmpty()) {
            	_domain2  = MyApplication.gsAppCfg().get("application.server.domain2");
            }else {
            	_domain2 = "";
            }
            if(!MyApplication.gsAppCfg().get("application.server.domain3").isEmpty()) {
            	_domain3  = MyApplication.gsAppCfg().get("application.server.domain3");
            }else {
            	_domain3 = "";
            }
        }

        // The IP, update URL, command URL and other URLs are overridden independently of the
        // domain key.
        if(!MyApplication.gsAppCfg().get("application.server.ip").isEmpty())
            _ip = MyApplication.gsAppCfg().get("application.server.ip");

        if(!MyApplication.gsAppCfg().get("application.server.update").isEmpty())
            _update = MyApplication.gsAppCfg().get("application.server.update");

        if(!MyApplication.gsAppCfg().get("application.server.urlcmd").isEmpty()) {
            _urlcmd = MyApplication.gsAppCfg().get("application.server.urlcmd");
        }

        if(!MyApplication.gsAppCfg().get("application.server.urllog").isEmpty())
            _urllog = MyApplication.gsAppCfg().get("application.server.urllog");

        if(!MyApplication.gsAppCfg().get("application.server.url18gps").isEmpty())
            _url18gps = MyApplication.gsAppCfg().get("application.server.url18gps");

        if(!MyApplication.gsAppCfg().get("application.server.poi18gps").isEmpty())
            _poi18gps = MyApplication.gsAppCfg().get("application.server.poi18gps");

        if(!MyApplication.gsAppCfg().get("application.server.urlqq").isEmpty())
            _urlqq = MyApplication.gsAppCfg().get("application.server.urlqq");

        if(!MyApplication.gsAppCfg().get("application.server.urlwx").isEmpty())
            _urlwx = MyApplication.gsAppCfg().get("application.server.urlwx");

        // Ports and the timeout are checked as strings for emptiness, then read with getInt. init
        // never changes _portfile or _portecho.
        if(!MyApplication.gsAppCfg().get("application.server.portcmd").isEmpty()) {
            _portcmd = MyApplication.gsAppCfg().getInt("application.server.portcmd");
        }

        if(!MyApplication.gsAppCfg().get("application.server.portst").isEmpty()) {
            _portst = MyApplication.gsAppCfg().getInt("application.server.portst");
        }

        if(!MyApplication.gsAppCfg().get("application.server.timeout").isEmpty()) {
            _timeout = MyApplication.gsAppCfg().getInt("application.server.timeout");
        }
    }

    public static boolean checkDomain()
    {
        return true;
    }
    public static String getIp()
    {
        return _ip;
    }
    public static String getDomain()
    {
        return _domain;
    }
    public static String getDomain2()
    {
        return _domain2;
    }
    public static String getDomain3()
    {
        return _domain3;
    }

    public static String getUrl()
    {
        return _urlcmd;
    }
    public static String getHelp()
    {
        // The result is the http scheme, _domain, the /app/ segment, the name from
        // Distribute.getDistribute() and a trailing slash.
        return "http://" + _domain + "/app/" + Distribute.getDistribute() + "/";
    }
    public static String getUpdate()
    {
        return "http://" + _domain + "/";
    }
    public static int getPortCmd()
    {
        return _portcmd;
    }
    public static int getPortStatus()
    {
        return _portst;
    }
    /**
     * Returns the log URL string, not a port number.
     */
    public static String getPortLog()
    {
        return _urllog;
    }

    public static int getPortFile() {
        return _portfile;
    }
    public static int getTimeout() {
        return _timeout;
    }
}
