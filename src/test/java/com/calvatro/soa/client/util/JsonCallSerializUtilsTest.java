/*
 * Tests the JSON call helpers: decoding text or bytes into a Class, SoaTypeReference or Type,
 * encoding one object or a parameter list to text, and routing encoding through the codec held by
 * the global config. The second test builds codec and aspect from class names with init, falling
 * back to defaults for a missing or unsuitable class, and shows init builds them only on its first
 * call.
 */
package com.calvatro.soa.client.util;

import com.calvatro.soa.client.annotation.config.DefaultSoaJsonCallAspect;
import com.calvatro.soa.client.annotation.config.DefaultSoaJsonCallCodec;
import com.calvatro.soa.client.annotation.config.SoaJsonCallCodec;
import com.calvatro.soa.client.annotation.config.SoaJsonCallGlobalConfig;
import com.calvatro.soa.client.business.SoaTypeReference;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JsonCallSerializUtilsTest {

    public static class Order {
        public String id;
        public Map<Integer, String> lines;
    }

    /**
     * Prefixes the default encoding so the test can tell which codec encodeParams2String used.
     */
    public static class TaggingCodec extends DefaultSoaJsonCallCodec {
        @Override
        public String encode(Object param) throws Exception {
            return "tagged:" + super.encode(param);
        }
    }

    @Test
    void paramsEncodedAndResultsDecodedByTheGlobalCodec() throws Exception {
        Order order = (Order) JsonCallSerializUtils.decodeParams("{\"id\":\"o1\",\"lines\":{\"1\":\"pen\"}}", Order.class);
        assertEquals("o1", order.id);
        // The JSON key "1" is read back as the Integer key 1, following the declared Map<Integer,
        // String> field.
        assertEquals("pen", order.lines.get(1));
        List<Order> orders = (List<Order>) JsonCallSerializUtils.decodeParams(
                "[{\"id\":\"o2\"}]".getBytes(StandardCharsets.UTF_8), new SoaTypeReference<List<Order>>() { });
        assertEquals("o2", orders.get(0).id);
        Type mapType = new SoaTypeReference<Map<String, Long>>() { }.getType();
        assertEquals(Map.of("a", 1L), JsonCallSerializUtils.decodeParams("{\"a\":1}", mapType));
        // a String result is the raw text, never parsed
        assertEquals("{\"a\":1}", JsonCallSerializUtils.decodeParams("{\"a\":1}", String.class));
        assertEquals("plain", JsonCallSerializUtils.decodeParams("plain", new SoaTypeReference<String>() { }));
        // Null bytes decode to null rather than failing; a source that is neither text nor bytes,
        // such as an Integer, raises IllegalStateException, and a String naming the target type
        // raises IllegalArgumentException.
        assertNull(JsonCallSerializUtils.decodeParams((byte[]) null, Order.class));
        assertThrows(IllegalStateException.class, () -> JsonCallSerializUtils.decodeParams(1, Order.class));
        assertThrows(IllegalArgumentException.class, () -> JsonCallSerializUtils.decodeParams("{}", "Order"));

        order.lines = Map.of(1, "pen");
        assertEquals("{\"id\":\"o1\",\"lines\":{\"1\":\"pen\"}}", JsonCallSerializUtils.encodeParams2String(order));
        // Several arguments become a JSON array and no arguments an empty one, while a single
        // argument is encoded on its own, not wrapped.
        assertEquals("[\"a\",2]", JsonCallSerializUtils.encodeParams2String("a", 2));
        assertEquals("[]", JsonCallSerializUtils.encodeParams2String());

        SoaJsonCallGlobalConfig global = SoaJsonCallGlobalConfig.getInstance();
        SoaJsonCallCodec codec = global.getJsonCallCodec();
        // The codec is shared global state, so it is restored in finally to keep other tests on
        // the original codec.
        global.setJsonCallCodec(new TaggingCodec());
        try {
            assertEquals("tagged:\"a\"", JsonCallSerializUtils.encodeParams2String("a"));
        } finally {
            global.setJsonCallCodec(codec);
        }
    }

    @Test
    void codecAndAspectFromClassNamesOnce() {
        SoaJsonCallGlobalConfig config = new SoaJsonCallGlobalConfig();
        config.setJsonCallCodecClass(TaggingCodec.class.getName());
        // An unknown aspect class name leaves the default aspect in place instead of failing init.
        config.setJsonCallAspectClass("no.such.Aspect");
        config.init();
        assertTrue(config.getJsonCallCodec() instanceof TaggingCodec);
        assertTrue(config.getJsonCallAspect() instanceof DefaultSoaJsonCallAspect);
        // a codec class that is no codec falls back to the default
        SoaJsonCallGlobalConfig wrong = new SoaJsonCallGlobalConfig();
        wrong.setJsonCallCodecClass(Order.class.getName());
        wrong.init();
        assertEquals(DefaultSoaJsonCallCodec.class, wrong.getJsonCallCodec().getClass());
        // init runs once: a later call with other settings builds nothing
        config.setJsonCallCodec(null);
        config.init();
        assertNull(config.getJsonCallCodec());
    }
}
