/*
 * Serves as a CORBA Streamable holder for one UUID value, handing reads, writes and the type code
 * to UUIDHelper.
 */
package com.calvatro.soa.common.uuid;

public final class UUIDHolder implements org.omg.CORBA.portable.Streamable{
    //  instance variable
    public UUID value;

    public UUIDHolder() {
        this.value = null;
    }

    public UUIDHolder(UUID initial) {
        this.value = initial;
    }

    public void _read(org.omg.CORBA.portable.InputStream input) {
        value = UUIDHelper.read(input);
    }

    public void _write(org.omg.CORBA.portable.OutputStream output) {
        UUIDHelper.write(output, value);
    }

    public org.omg.CORBA.TypeCode _type() {
        return UUIDHelper.type();
    }
}
