/*
 * Carries the VN-channel real-name submit values as public mutable fields. The caller sets
 * birthday, name, gender, phone and OTP directly, and toString prints birthday and gender but only
 * the lengths of the other three.
 */
package com.calteren.jm.globalrealname.model;

/**
 * VN 通道实名提交 payload。
 *
 * 这里的 toString 仅输出长度等元信息，避免日志里打印明文 OTP。
 */
public class VnRealNameData {

    /**
     * 越南手机号国家码，写死 "84"。
     */
    public static final String PHONE_COUNTRY_CODE = "84";

    public String birthday;
    public String name;
    /**
     * Expected to hold one of the VnGender constants (1 to 3); it stays 0 if never set.
     */
    public int gender;
    public String phone;
    public String otp;

    @Override
    public String toString() {
        // A null field counts as length 0, so an OTP of "123456" shows as otpLen=6 and an unset
        // one as otpLen=0.
        return "VnRealNameData{"
                + "birthday=" + birthday
                + ", gender=" + gender
                + ", nameLen=" + (name == null ? 0 : name.length())
                + ", phoneLen=" + (phone == null ? 0 : phone.length())
                + ", otpLen=" + (otp == null ? 0 : otp.length())
                + "}";
    }

    /**
     * 越南通道性别值定义
     */
    public static final class VnGender {
        public static final int MALE = 1;
        public static final int FEMALE = 2;
        public static final int OTHER = 3;

        private VnGender() {}
    }
}
