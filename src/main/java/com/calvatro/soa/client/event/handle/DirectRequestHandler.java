/*
 * Sends an event straight to the URL fixed in the client profile, with no service locator, through
 * the processor for the profile's protocol type. BaseHandler builds a business log only when that
 * target is blank, so a direct call that passes the blank check is not logged.
 */
package com.calvatro.soa.client.event.handle;

import com.calvatro.soa.client.event.BaseEvent;
import com.calvatro.soa.client.event.SoaContext;
import com.calvatro.soa.client.protocol.ProtocolProcessFactory;
import com.calvatro.soa.client.protocol.ProtocolProcessor;
import com.calvatro.soa.common.util.SoaUtil;
import com.calvatro.soa.engine.exception.HandlerException;

/**
 * DirectRequestEvent处理器
 */
public class DirectRequestHandler extends BaseHandler {
    @Override
    protected Object doHandle(SoaContext context, BaseEvent event) throws Throwable {
        String protocolType = context.getClientProfile().getProtocolType();
        String sUrl = context.getClientProfile().getTarget();
        String reqId = event.getReqestId();
        if (SoaUtil.isBlankString(sUrl)) {
            throw new HandlerException(reqId, "Target url must not null!!!");
        }
        String host = SoaUtil.getHostFromUrl(sUrl);
        event.setTryHost(host);
        ProtocolProcessor protocolProcessor = ProtocolProcessFactory.createProcessor(protocolType);
        return protocolProcessor.process(context, event, sUrl);
    }
}
