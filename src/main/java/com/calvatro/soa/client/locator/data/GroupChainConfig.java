/*
 * Holds the group source for a lookup chain together with whether a missing provider should raise
 * an exception. The one-argument constructor copies that flag from the group type, and the
 * two-argument one overrides it.
 */
package com.calvatro.soa.client.locator.data;

/**
 * 配置文件
 * 异常处理策略：
 *    若找不到提供者，根据 noProviderThrowException 决定是否抛出异常
 *
 * soaGroupType  Group的来源
 * noProviderThrowException 没有提供者时是否抛出异常，默认取 soaGroupType 的配置
 */
public class GroupChainConfig {

    private SoaGroupType soaGroupType;

    private boolean noProviderThrowException;

    public GroupChainConfig(SoaGroupType soaGroupType) {
        this.soaGroupType = soaGroupType;
        // The flag is copied once here, so a later change to the enum constant's flag does not
        // reach configs already built; a null type throws a NullPointerException.
        this.noProviderThrowException = soaGroupType.isNoProviderThrowException();
    }

    public GroupChainConfig(SoaGroupType soaGroupType, Boolean noProviderThrowException) {
        this.soaGroupType = soaGroupType;
        // Unboxing a null Boolean here throws a NullPointerException.
        this.noProviderThrowException = noProviderThrowException;
    }

    public SoaGroupType getSoaGroupType() {
        return soaGroupType;
    }

    public void setSoaGroupType(SoaGroupType soaGroupType) {
        this.soaGroupType = soaGroupType;
    }

    public boolean isNoProviderThrowException() {
        return noProviderThrowException;
    }

    public void setNoProviderThrowException(boolean noProviderThrowException) {
        this.noProviderThrowException = noProviderThrowException;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}

        GroupChainConfig that = (GroupChainConfig) o;

        // Equality and hashCode use only the group type, so two configs that differ only in the
        // exception flag are equal and count as the same set element or map key.
        return soaGroupType == that.soaGroupType;
    }

    @Override
    public int hashCode() {
        return soaGroupType.hashCode();
    }

    @Override
    public String toString() {
        return "GroupChainConfig{" +
                "soaGroupType=" + soaGroupType +
                ", noProviderThrowException=" + noProviderThrowException +
                '}';
    }
}
