/*
 * A plain holder for six monitoring values: a byte total and a key-value string for each of hmget,
 * hgetAll and zrange. All start null and are only touched through getters and setters.
 * MonitorConfig inherits them.
 */
package com.sf.framework.cacheproxy.redis;

/**
 * 监控信息
 */
public class RedisFigure {
    //本次拉取数据总大小
    private Long hmgetBytes;
    /**
     * Paired with hmgetBytes. The byte fields are boxed Longs, so an unset value reads as null
     * rather than 0 and must be null-checked before unboxing.
     */
    private String hmgetKeyValue;
    private Long hgetAllBytes;
    private String hgetAllKeyValue;
    /**
     * Unlike the hmget and hgetAll pairs, this getter and setter are declared first in the class.
     */
    private Long zrangeBytes;
    private String zrangeKeyValue;

    public Long getZrangeBytes() {
        return zrangeBytes;
    }

    public void setZrangeBytes(Long zrangeBytes) {
        this.zrangeBytes = zrangeBytes;
    }

    public Long getHmgetBytes() {
        return hmgetBytes;
    }

    public void setHmgetBytes(Long hmgetBytes) {
        this.hmgetBytes = hmgetBytes;
    }

    public Long getHgetAllBytes() {
        return hgetAllBytes;
    }

    public void setHgetAllBytes(Long hgetAllBytes) {
        this.hgetAllBytes = hgetAllBytes;
    }

    public String getHgetAllKeyValue() {
        return hgetAllKeyValue;
    }

    public void setHgetAllKeyValue(String hgetAllKeyValue) {
        this.hgetAllKeyValue = hgetAllKeyValue;
    }

    public String getHmgetKeyValue() {
        return hmgetKeyValue;
    }

    public void setHmgetKeyValue(String hmgetKeyValue) {
        this.hmgetKeyValue = hmgetKeyValue;
    }

    public String getZrangeKeyValue() {
        return zrangeKeyValue;
    }

    public void setZrangeKeyValue(String zrangeKeyValue) {
        this.zrangeKeyValue = zrangeKeyValue;
    }
}
