/*
 * Maps a protocol to its argument decoder: one instance each of the JSON and Hessian decoders is
 * created when the class loads and shared by every caller.
 */
package com.calvatro.soa.protocol.server;

import com.calvatro.soa.common.constants.ProtocolType;
import com.calvatro.soa.common.exception.SoaException;

import java.util.HashMap;
import java.util.Map;

public class DecodeFactory {

    private static Map<String, Decode> decodeMap = new HashMap<String, Decode>();

    static {
        decodeMap.put(ProtocolType.JSON.getName(), new JsonProtocolDecode());
        decodeMap.put(ProtocolType.HESSIAN.getName(), new HessianProtocolDecode());
    }

    /**
     * Lookup is by the protocol's name, and any other protocol gets a SoaException instead of
     * null.
     */
    public static Decode findDecode(ProtocolType protocolType) throws Throwable {
        if (decodeMap.containsKey(protocolType.getName())) {
            return decodeMap.get(protocolType.getName());
        } else {
            throw new SoaException("Protocol " + protocolType.getName() + " is not support, Current only support " +
                "json and hessian decode!!!");
        }
    }
}
