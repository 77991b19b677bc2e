/*
 * Mutable holder describing one argument of an annotated call: its name, its type given as a
 * string, a default value kept as text, and whether null is disallowed. toString prints all four
 * fields.
 */
package com.calvatro.soa.client.annotation.data;

public class AnnotationArgumentConfig {
    /**
     * Stored as text whatever argsType says, so any conversion to that type happens elsewhere.
     */
    private String defaultValue;
    /**
     * A primitive that starts false, so an argument allows null unless notNull is set.
     */
    private boolean notNull;
    private String argsType;
    private String name;

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public boolean isNotNull() {
        return this.notNull;
    }

    public String getArgsType() {
        return this.argsType;
    }

    public String getName() {
        return this.name;
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setNotNull(final boolean notNull) {
        this.notNull = notNull;
    }

    public void setArgsType(final String argsType) {
        this.argsType = argsType;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "AnnotationArgumentConfig(defaultValue=" + this.getDefaultValue() + ", notNull=" + this.isNotNull() + ", argsType=" + this.getArgsType() + ", name=" + this.getName() + ")";
    }
}
