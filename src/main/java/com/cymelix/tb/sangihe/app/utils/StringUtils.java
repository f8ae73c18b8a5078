package com.cymelix.tb.sangihe.app.utils;

public class StringUtils {

    /**
     * Keeps the first four and the last three digits: 081234567890 becomes 0812*****890. Null or
     * empty gives "-"; a number too short to mask is shown as it is.
     */
    public static String maskPhone(String phone) {
        if (phone == null || phone.trim().isEmpty()) return "-";
        String p = phone.trim();
        if (p.length() <= 7) return p;
        StringBuilder masked = new StringBuilder(p.substring(0, 4));
        for (int i = 4; i < p.length() - 3; i++) masked.append('*');
        return masked.append(p.substring(p.length() - 3)).toString();
    }
}
