package com.netease.mpay;

import java.util.regex.Pattern;

/**
 * Checks of the account names typed on the login pages, and the name shown in the welcome message.
 */
public class AccountValidator {
    /**
     * Matches the whole string, so "a@b" is rejected: at least one dot-separated part must follow
     * the domain.
     */
    private static final Pattern ACCOUNT = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    /**
     * Exactly eleven digits starting with 1; spaces or a leading plus sign do not match.
     */
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    // An account is a mailbox address, e.g. "player@163.com".
    public static boolean isValidAccount(String name) {
        return ACCOUNT.matcher(name).matches();
    }

    // A bare mobile number, e.g. "13800138000", which the pages suggest completing to a mailbox.
    public static boolean isPhoneNumber(String name) {
        return PHONE.matcher(name).matches();
    }

    // Accounts (login type 1) are greeted by their mailbox name without the domain; guest and Weibo
    // names are shown as they are.
    public static String formatName(String name, int loginType) {
        if (loginType == 1 && name != null && name.indexOf('@') > 0) {
            return name.substring(0, name.indexOf('@'));
        }
        return name;
    }
}
