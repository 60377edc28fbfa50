/*
 * Defines string error codes for results and failures: six zeros for success and EC-prefixed codes
 * for failures. The codes are grouped by number range: device binding, control, memory and
 * requests in EC00xx and EC01xx, Bluetooth in EC017x, third-party in EC21xx, and EC9999 for
 * anything unknown.
 */
package com.mivenex.Utils;

public class ErrorCode {
    /** 正常 **/
    public final static String SUCCESS = "000000";

    /**
     * Declaration order does not follow numeric order, e.g. EC0130 is declared before EC0120 and
     * EC0174 after EC0177, so checking for a free code means reading the whole list.
     */
    public final static String EX_NO_DEVICE         = "EC0010";     // 未绑定设备
    public final static String EX_BIND_DEVICE       = "EC0000";     // 绑定设备开关未打开

    public final static String EX_CONTROL_DELAY     = "EC0100";     // 控制执行延迟
    public final static String EX_CONTROL_FAILED    = "EC0101";     // 控制失败，使用默认数据
    public final static String EX_MEMORY            = "EC0110";     // 内存不足
    public final static String EX_RESET_PASWD       = "EC0130";     // 请到电脑登录解绑设备
    public final static String EX_NETWORK_CLIENT    = "EC0120";     // 客户端发送请求失败[确认网络是否正常]
    public final static String EX_NETWORK_READ_TIMEOUT  = "EC0121"; // 网络通信故障
    /**
     * Two further network read codes with no message comment; they continue the EC012x network
     * series.
     */
    public final static String EX_NETWORK_READ_FAILED   = "EC0122";
    public final static String EX_NETWORK_READ_START    = "EC0123";
    public final static String EX_INVALID_RESPONSE  = "EC0150";     // 请求返回数据包无效
    public final static String EX_MAKE_REQUEST      = "EC0160";     // 创建请求对象失败
    public final static String EX_BT_NOTSUPPORT     = "EC0170";     // 此设备不支持蓝牙功能！
    public final static String EX_BT_NOT_ENABLE     = "EC0171";     // 请打开蓝牙开关！
    public final static String EX_BT_NOT_FOUND      = "EC0172";     // 请先搜索设备！
    public final static String EX_BT_NOT_BIND       = "EC0173";     // 未绑定蓝牙设备
    public final static String EX_BT_CONNECT        = "EC0175";     // 蓝牙连接失败
    public final static String EX_BT_READ           = "EC0176";     // 蓝牙数据读取失败
    public final static String EX_BT_READ_TIMEOUT   = "EC0177";     // 蓝牙数据读取超时
    public final static String EX_BT_SYNC_KEY       = "EC0174";     // 蓝牙秘钥同步失败，请[设备配对]之后尝试！
    public final static String EX_BT_KEY_INVALID    = "EC0178";     // 蓝牙秘钥无效，请[同步蓝牙秘钥]按钮按时同步一次！
    public final static String EX_BT_NOT_SUPPORT    = "EC0179";     // [不支持]该功能
    // 第三方异常
    public final static String THIRD_AUTH_FAILED    = "EC2100";     // 第三方认证失败
    public final static String THIRD_AUTH_INFO      = "EC2101";     // 第三方认证信息

    /** 未知异常 **/
    public final static String EX_UNKOWN = "EC9999";
}
