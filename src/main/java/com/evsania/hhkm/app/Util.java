package com.evsania.hhkm.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public class Util {

    public static String getTodayDateTime() {
        return new SimpleDateFormat(Configuration.DATETIME_FORMAT_STANDARD).format(new Date());
    }

    /**
     * The first address of this device that is not a loopback, IPv4 or IPv6 as asked, or "" when
     * there is none.
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && useIPv4 == address.getHostAddress().indexOf(':') < 0) {
                        String host = address.getHostAddress();
                        // An IPv6 address may end in "%" and its zone.
                        return host.indexOf('%') < 0 ? host : host.substring(0, host.indexOf('%'));
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A JSON date (yyyyMMdd) in the standard format (yyyy-MM-dd); "20261217" gives "2026-12-17".
     */
    public static String getDateFormatStandard(String jsonDate) throws ParseException {
        Date date = new SimpleDateFormat(Configuration.DATE_FORMAT_JSON).parse(jsonDate);
        return new SimpleDateFormat(Configuration.DATE_FORMAT_STANDARD).format(date);
    }
}
