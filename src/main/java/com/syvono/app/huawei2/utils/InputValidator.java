package com.syvono.app.huawei2.utils;

import java.util.regex.Pattern;

/**
 * Checks of what users type as account, email and mobile number.
 */
public class InputValidator {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    // Mainland mobile numbers: 11 digits starting with 1 and a second digit of 3 to 9.
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    public static boolean isPhoneNumber(String text) {
        return isValidMobile(text);
    }

    public static boolean isValidMobile(String text) {
        return text != null && MOBILE.matcher(text).matches();
    }
}
