/*
 * Lists the sources a group can come from, each with a description and a default for whether a
 * missing provider raises an exception; only the gated-launch source defaults to not raising.
 */
package com.calvatro.soa.client.locator.data;

public enum SoaGroupType{
    /**
     * 从 OMA 获取的 group
     */
    FROM_OMA("正常 group ", true),
    /**
     * 灰度
     */
    FROM_GATED_LAUNCH("灰度 group ", false),
    /**
     * 插件
     */
    FROM_PLUGIN_GROUP("插件 group ", true);

    private boolean noProviderThrowException;

    private String desc;

    SoaGroupType(String desc , boolean noProviderThrowException) {
        this.desc = desc;
        this.noProviderThrowException = noProviderThrowException;
    }

    public boolean isNoProviderThrowException() {
        return noProviderThrowException;
    }

    /**
     * Enum constants are shared across the JVM, so this setter changes the flag for every user of
     * the constant.
     */
    public void setNoProviderThrowException(boolean noProviderThrowException) {
        this.noProviderThrowException = noProviderThrowException;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
