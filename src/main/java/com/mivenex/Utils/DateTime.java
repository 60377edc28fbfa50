/*
 * Turns epoch timestamps into text, either with SimpleDateFormat patterns or with format's own
 * single-letter codes. A process-wide counter supplies the numbers for format's q code. Small
 * inputs are treated as seconds and scaled to milliseconds: below 10^11 in fomatDate and
 * fomatGmtDate, below about 10^10 in format.
 */
package com.mivenex.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTime {
    public  static int gsTreeValDateTimeVal = 1;
    /**
     * Sequence used by the q code, shared by every caller of format; it is incremented on each use
     * and wraps back to 1 after 999999999.
     */
    public static long gsDateTimeSequence = 1;

    public static int timezone(){
        TimeZone tz = TimeZone.getDefault();
        // Raw offset converted to seconds, without daylight saving, e.g. UTC+8 gives 28800.
        return tz.getRawOffset()/1000;	//获取时区
    }

    public static String fomatDate(long tm, String fmt) {
        // Values below 10^11 are taken as seconds, e.g. 1700000000 becomes 1700000000000 ms.
        if(tm<100000000000l)
            tm *= 1000;
        SimpleDateFormat df = new SimpleDateFormat(fmt);
        Date dt = new Date(tm);
        return df.format(dt);
    }

    public static String fomatGmtDate(long tm, String fmt) {
        if(tm<100000000000l)
            tm *= 1000;
        // No time zone is set on this formatter, so it formats in the default zone exactly as
        // fomatDate does.
        SimpleDateFormat df = new SimpleDateFormat(fmt);
        Date dt = new Date(tm);
        return df.format(dt);
    }

    public static String fomatExpire(String tm, String fmt) {
        // A 10-digit string is seconds and gets three zeros appended; a length other than 10 or 13
        // returns the never-expires text without parsing.
        if(tm.length()==10)
            tm += "000";
        else
        if(tm.length()!=13)
            return "永不过期";
        SimpleDateFormat df = new SimpleDateFormat(fmt);
        Date dt = new Date(Long.parseLong(tm));
        return df.format(dt);
    }

    public static String getCurDateTime() {
        return fomatGmtDate(System.currentTimeMillis(), "yyyyMMdd");
    }

    public static String format(String dt, String f, int offset) {
        String s = "";
        try {
            // Non-numeric input makes parseLong throw, and the empty string is returned.
            s = format(Long.parseLong(dt), f, offset);
        } catch(Exception e) {}
        return s;
    }
    /**
     * 时间格式化
     * @param dt    时间
     * @param f     格式
     * @param offset  时差
     * <pre>
     * y yy
     * Y yyyy
     * m mm
     * d dd
     * H HH
     * i ii
     * s ss
     * u uuu
     * q[n] 自动编号 qqq
     * </pre>
     * @return 格式化后的时间
     */
    public static String format(long dt, String f, int offset) {
        String gsResult = "";
        char[] fmt = f.toCharArray();
        int len = f.length();
        long tm;
        tm = System.currentTimeMillis();
        if(len == 0) {
            gsResult = "";
        } else if(dt < 999999999) {	//时间值过小时显示占位符
            // Values below 999999999 yield the placeholder; values below 9999999999 are seconds
            // and are multiplied by 1000 below.
            gsResult = "----";
        } else {
            if(dt<9999999999l)
                dt *= 1000L;
            Date date = new Date();
            // offset is added in milliseconds. The value -1 instead adds Date.getTimezoneOffset()
            // minutes converted to ms, e.g. -480 in UTC+8 shifts by -28800000.
            long time = dt+(offset==-1?date.getTimezoneOffset()*60000L:offset);
            date.setTime(time);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            for (int i=0; i<len; i++) {
                switch(fmt[i]) {
                    case 'Y':
                        gsResult += String.format("%04d", cal.get(Calendar.YEAR)); break;
                    case 'y':
                        // Prints the year minus 2000 as two digits; a year before 2000 gives a
                        // negative number.
                        gsResult += String.format("%02d", cal.get(Calendar.YEAR)-2000); break;
                    case 'm':
                        gsResult += String.format("%02d", cal.get(Calendar.MONTH)+1); break;
                    case 'd':
                        gsResult += String.format("%02d", cal.get(Calendar.DATE)); break;
                    case 's':
                        gsResult += String.format("%02d", cal.get(Calendar.SECOND)); break;
                    case 'i':
                        gsResult += String.format("%02d", cal.get(Calendar.MINUTE)); break;
                    case 'h':
                    case 'H':
                        gsResult += String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)); break;
                    case 'u':
                        gsResult += String.format("%03d", cal.get(Calendar.MILLISECOND)); break;
                    case 'q':
                        // q must be followed by a digit 1–9, otherwise it is dropped. For example,
                        // q3 with the counter at 42 appends the last three of 000000042, which is
                        // 042, and skips the digit.
                        if((i+1>=len) || (fmt[i+1]<'1') || (fmt[i+1]>'9')) break;
                        int slen = fmt[i+1]-'0';
                        String tmp = String.format("%09d", gsDateTimeSequence++);
                        gsResult += tmp.substring(9-slen);
                        i++;
                        if(gsDateTimeSequence>999999999)	gsDateTimeSequence = 1;
                        break;
                    default : gsResult += fmt[i]; break;
                }
            }
        }
        return gsResult;
    }

    public static String format(String string) {
        long t = System.currentTimeMillis();
        // Formats the current time with offset 0, i.e. in the default zone with no extra shift.
        return format(t, string, 0);
    }
}
