/*
 * Wraps every client event handler with shared bookkeeping: handle counts the attempt, runs the
 * subclass's doHandle, marks the event as succeeded or failed and rethrows any error. When the
 * client profile has no fixed target and log.switch is on, it also fills a ClientBizLog that the
 * finally block may send asynchronously.
 */
package com.calvatro.soa.client.event.handle;

import com.calvatro.monitor.dto.ClientBizLog;
import com.calvatro.oma.monitor.utils.MonitorJmsSendUtil;
import com.calvatro.soa.client.event.BaseEvent;
import com.calvatro.soa.client.event.SoaContext;
import com.calvatro.soa.client.util.SoaMonitorClientUtil;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.util.SoaContextUtil;
import com.calvatro.soa.common.util.SoaUtil;
import com.calvatro.soa.engine.event.EventState;
import com.calvatro.soa.engine.handler.IEventHandler;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseHandler implements IEventHandler<SoaContext, BaseEvent, Object> {

    private Logger logger = LoggerFactory.getLogger(BaseHandler.class);

    @Override
    public Object handle(SoaContext context, BaseEvent event) throws Throwable {
        event.increaseExecCount();
        ClientBizLog cbLog = null;
        String globalId = SoaContextUtil.getTraceId();
        String reqId = event.getReqestId();
        String logSwitch = ProperitesContainer.provider().getProperty("log.switch", "on");
        // The property defaults to on, so a missing log.switch still logs; any other value such as
        // off, or a non-blank target, skips the log.
        if (SoaUtil.isBlankString(context.getClientProfile().getTarget()) && "on".equals(logSwitch)) {
            cbLog = SoaMonitorClientUtil.createClientBizLog(event, context, reqId, globalId, new Date());
        }
        Object r = null;
        // Arguments are read before doHandle runs so that a failure can attach them to the log.
        Object[] params = event.getInvocation().getArguments();
        try {
            r = this.doHandle(context, event);
            event.setState(EventState.sucess);
            event.setResult(r);
            if (cbLog != null) {
                cbLog.setRespTime(new Date());
                cbLog.setSuccessed(1);
            }
        } catch (Throwable e) {
            event.setState(EventState.failed);
            event.setErrorMessage(e.getMessage());
            if (cbLog != null) {
                cbLog.setInParamObjects(params);
                SoaMonitorClientUtil.setException(cbLog, e);
            }
            // Rethrowing hands the original exception to the caller after the event and log are
            // updated.
            throw e;
        } finally {
            // The log is sent only when getSuccessed() reads -1; the success path sets it to 1, so
            // a successful call is never sent here, and nothing is sent while the thread is
            // interrupted.
            if (!Thread.currentThread().isInterrupted() && cbLog != null) {
                cbLog.setProviderHost(event.getLastTryHost());
                cbLog.setCurtLayer(SoaContextUtil.getRequestHop());
                if (-1 == cbLog.getSuccessed().intValue()) {
                    cbLog.setLayerType(2);
                    MonitorJmsSendUtil.asyncSendClientBizLog(cbLog);
                }
            }
        }
        return r;
    }

    protected abstract Object doHandle(SoaContext context, BaseEvent event) throws Throwable;
}
