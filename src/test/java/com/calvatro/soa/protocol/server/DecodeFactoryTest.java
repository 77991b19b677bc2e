/*
 * Checks that DecodeFactory returns the same Decode for repeated JSON lookups, and that a Decode
 * turns a Hessian2 stream into an argument array matching a method's parameters. With JSON, each
 * parameter arrives as a Hessian string holding JSON text and is bound to the generic parameter
 * type. That builds a list of Item objects, does not fail on an unknown field, and gives a null
 * argument for a Hessian null. With Hessian, the values are read straight into the declared
 * classes.
 */
package com.calvatro.soa.protocol.server;

import com.calvatro.soa.common.constants.ProtocolType;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DecodeFactoryTest {

    /**
     * Implements Serializable because Hessian2Output's default serializer factory writes only
     * serializable objects; the tests read the private fields directly because this class encloses
     * Item.
     */
    public static class Item implements Serializable {
        private String name;
        private int qty;
    }

    public interface Orders {
        /**
         * Mixes a generic List, a primitive, a String and a boxed Integer, so the JSON decode must
         * use each parameter's generic type.
         */
        void json(List<Item> items, int count, String note, Integer missing);

        void hessian(Item item, int count, String note);
    }

    /**
     * Lets a test lambda write values through Hessian calls that throw checked exceptions.
     */
    interface Writer {
        void write(Hessian2Output out) throws Exception;
    }

    /**
     * Serializes what the writer emits into memory and reopens it as the Hessian2Input a Decode
     * reads; the flush is needed because Hessian2Output buffers its bytes.
     */
    private static Hessian2Input input(Writer writer) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hessian2Output out = new Hessian2Output(bytes);
        writer.write(out);
        out.flush();
        return new Hessian2Input(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Finds the Orders method by name alone, which works because each name is declared once; an
     * unknown name throws.
     */
    private static Method method(String name) {
        for (Method m : Orders.class.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    void jsonArgumentsBindToGenericParameterTypes() throws Throwable {
        Decode decode = DecodeFactory.findDecode(ProtocolType.JSON);
        assertSame(decode, DecodeFactory.findDecode(ProtocolType.JSON));
        Object[] args = decode.decode(method("json"), input(out -> {
            out.writeString("[{\"name\":\"pen\",\"qty\":2,\"extra\":true}]");
            // The count arrives as the JSON text 3 and is expected back as the Integer 3 for the
            // int parameter.
            out.writeString("3");
            out.writeString("\"first\"");
            // A Hessian null, not a JSON string, stands for the missing Integer argument.
            out.writeNull();
        }));
        assertEquals(4, args.length);
        Item item = (Item) ((List<?>) args[0]).get(0);
        assertEquals("pen", item.name);
        assertEquals(2, item.qty);
        assertEquals(3, args[1]);
        assertEquals("first", args[2]);
        assertNull(args[3]);
    }

    @Test
    void hessianArgumentsReadAsDeclaredClasses() throws Throwable {
        Item sent = new Item();
        sent.name = "ink";
        sent.qty = 5;
        Object[] args = DecodeFactory.findDecode(ProtocolType.HESSIAN).decode(method("hessian"), input(out -> {
            // Written as an object, not as JSON text, because the Hessian decode reads each
            // argument as its declared class.
            out.writeObject(sent);
            out.writeInt(7);
            out.writeString("second");
        }));
        assertEquals("ink", ((Item) args[0]).name);
        assertEquals(5, ((Item) args[0]).qty);
        assertEquals(7, args[1]);
        assertEquals("second", args[2]);
    }
}
