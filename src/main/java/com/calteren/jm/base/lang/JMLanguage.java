package com.calteren.jm.base.lang;

/**
 * 多语言业务入参侧的语言标识。
 * <p>{@link #code} 为资源文件 {@code Calteren_<code>.json} 中的语言标识，也是接入侧传入
 * {@link JMLang#setGameLanguage(String)} 的值。</p>
 */
public enum JMLanguage {
    /** 英语 */
    EN("en"),

    /** 简体中文 */
    ZH_CN("zh-cn"),

    /** 繁体中文 */
    ZH_TW("zh-tw"),

    /** 泰语 */
    TH("th"),

    /** 韩语 */
    KO("ko"),

    /** 印尼语 */
    IN("in"),

    /** 日语 */
    JA("ja"),

    /** 越南语 */
    VI("vi"),

    /** 葡萄牙语 */
    PT("pt"),

    /** 西班牙语 */
    ES("es");

    private final String code;

    JMLanguage(String code) {
        this.code = code;
    }

    /**
     * @return 语言标识，例如 {@code "zh-cn"} / {@code "en"}
     */
    public String getCode() {
        return code;
    }

    /**
     * 根据语言标识获取枚举。
     *
     * @param code 语言标识
     * @return 对应枚举；未匹配时返回 {@code null}
     */
    public static JMLanguage fromCode(String code) {
        if (code == null) {
            return null;
        }
        // This is a linear scan over ten constants. Codes are lowercase, and regional ones use a
        // hyphen.
        for (JMLanguage lang : values()) {
            if (lang.code.equals(code)) {
                return lang;
            }
        }
        // Unknown codes and the empty string both end here.
        return null;
    }
}
