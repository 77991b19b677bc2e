/*
 * Handles a located request: the context's service locator picks a ServiceProfile for the event,
 * and the call goes to that profile's URL through the processor for the client's protocol type.
 */
package com.calvatro.soa.client.event.handle;

import com.calvatro.soa.client.event.BaseEvent;
import com.calvatro.soa.client.event.SoaContext;
import com.calvatro.soa.client.protocol.ProtocolProcessFactory;
import com.calvatro.soa.client.protocol.ProtocolProcessor;
import com.calvatro.soa.common.dto.ServiceProfile;
import com.calvatro.soa.engine.exception.ProviderNotFindException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同步请求处理类
 */
public class SyncRequestHandler extends BaseHandler {
    Logger logger = LoggerFactory.getLogger(SyncRequestHandler.class);

    public SyncRequestHandler() {
    }

    @Override
    public Object doHandle(SoaContext context, BaseEvent event) throws Throwable {
        String protocolType = context.getClientProfile().getProtocolType();
        ServiceProfile sp = (ServiceProfile) context.getLocator().getService(event);
        String traceId = event.getReqestId();
        // A null profile means no provider was found; the exception carries the request id and the
        // client profile's text.
        if (sp == null) {
            throw new ProviderNotFindException(traceId, " Can't find service provider for :"
                    + context.getClientProfile().toString());
        }
        String sUrl = sp.getServiceUrl();
        // The chosen provider's host is stored on the event before the call, so it is already set
        // if processing fails.
        event.setTryHost(sp.getHostString());
        ProtocolProcessor protocolProcessor = ProtocolProcessFactory.createProcessor(protocolType);
        return protocolProcessor.process(context, event, sUrl);
    }


}
