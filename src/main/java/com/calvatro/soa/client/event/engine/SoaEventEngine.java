/*
 * Runs SOA client calls and picks the mode by request type: exec may first set a debug gray route,
 * then runs the call on the caller's thread, on a pooled thread with a timeout, or on a pooled
 * thread that reports back through a callback. Each mode first calls initMateData to put per-call
 * attributes, span and request id into SoaContextUtil. It then gets a handler from the factory,
 * tracks EventState on the event, and fills and sends a ClientBizLog when logging applies. Pool
 * tasks copy the caller's SystemContext map and InvocationContext onto the worker thread and clean
 * both when done.
 */
package com.calvatro.soa.client.event.engine;

import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.architecture.caddy.common.utils.ProjectUtil;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.common.utils.object.TicketUtils;
import com.calvatro.monitor.dto.ClientBizLog;
import com.calvatro.oma.monitor.utils.MonitorJmsSendUtil;
import com.calvatro.soa.client.event.ASyncCallbackFuture;
import com.calvatro.soa.client.event.BaseEvent;
import com.calvatro.soa.client.event.DefaultAsyncCallbackFuture;
import com.calvatro.soa.client.event.SoaContext;
import com.calvatro.soa.client.event.handle.HandlerUtil;
import com.calvatro.soa.client.event.handle.SoaHandlerFactory;
import com.calvatro.soa.client.event.util.EngineUtil;
import com.calvatro.soa.client.util.SoaMonitorClientUtil;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.constants.RequestType;
import com.calvatro.soa.common.dto.ClientProfile;
import com.calvatro.soa.common.dto.RequestService;
import com.calvatro.soa.common.exception.SoaException;
import com.calvatro.soa.common.util.InvocationContext;
import com.calvatro.soa.common.util.SoaAssert;
import com.calvatro.soa.common.util.SoaContextUtil;
import com.calvatro.soa.common.util.SoaExecutors;
import com.calvatro.soa.common.util.SoaMonitorUtil;
import com.calvatro.soa.common.util.SoaUtil;
import com.calvatro.soa.common.util.StringUtils;
import com.calvatro.soa.engine.IEventEngine;
import com.calvatro.soa.engine.event.EventState;
import com.calvatro.soa.engine.exception.EngineException;
import com.calvatro.soa.engine.handler.IEventHandler;
import com.calvatro.soa.engine.handler.IHandlerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoaEventEngine implements IEventEngine<SoaContext, BaseEvent, Object> {

    private static Logger logger = LoggerFactory.getLogger(SoaEventEngine.class);

    /**
     * Builds a fresh handler for each event; each of the three run modes calls it once per call.
     */
    private IHandlerFactory<SoaContext, BaseEvent, Object> handlerFactory = new SoaHandlerFactory();

    /**
     * Shared by syncPoolExec and asyncExec; getTpes exposes it and shutdown stops it.
     */
    private ThreadPoolExecutor tpes =
            SoaExecutors.newCachedThreadPool(-1);

    /**
     * Created eagerly, and the constructor is private, so getEngine returns this one instance on
     * every call.
     */
    private static SoaEventEngine engine = new SoaEventEngine();

    public static SoaEventEngine getEngine(){
        return engine;
    }

    private SoaEventEngine(){
    }

    @Override
    public Object syncInnerThreadExec(SoaContext context, BaseEvent event) {
        SoaAssert.isNull(event, "Execute event must not null!!!");
        Object result = null;
        Date invokeStart = new Date(event.getStart());

        // Must run before the two reads below, because initMateData is what sets the request id.
        initMateData(context, event);
        String reqId = SoaContextUtil.getRequestId();
        String globalId = SoaContextUtil.getTraceId();

        ClientBizLog cbLog = null;
        String logSwitch = ProperitesContainer.provider().getProperty("log.switch", "on");
        // A business log is built only when the profile has no fixed target and log.switch is
        // "on", which is the default when the property is missing.
        if (SoaUtil.isBlankString(context.getClientProfile().getTarget()) && "on".equals(logSwitch)) {
            cbLog = SoaMonitorClientUtil.createClientBizLog(event, context, reqId, globalId, new Date(event.getStart()));
        }
        Object[] params = event.getParameter();

        // Created outside the try, so a factory failure reaches the caller directly and no log is
        // sent.
        IEventHandler<SoaContext, BaseEvent, Object> handler = handlerFactory.create(event);
        event.setState(EventState.processing);
        try {
            // Runs in the caller's thread with no timeout; event expire time is not used on this
            // path.
            result = handler.handle(context, event);
            event.setState(EventState.sucess);
            if (cbLog != null) {
                cbLog.setRespTime(new Date());
                cbLog.setSuccessed(1);
                cbLog.setInParamObjects(params);
                cbLog.setOutParamObject(result);
            }
        } catch (Throwable e) {
            // Any failure is swallowed here: the state becomes failed and the method returns the
            // still-null result instead of throwing.
            event.setState(EventState.failed);
            if (cbLog != null) {
                cbLog.setInParamObjects(params);
                SoaMonitorClientUtil.setException(cbLog, e);
            }
            logger.error("\ntraceId:" + globalId + ", providerHost:" + event.getTryHostList() + ",serviceMethod:" + event.getServiceMethod(), e);
            return result;
        } finally {

            // The finally sends the log after both success and failure; the provider host is the
            // last host the handler tried.
            if (cbLog != null) {
                cbLog.setProviderHost(event.getLastTryHost());
                cbLog.setLayerType(1);
                MonitorJmsSendUtil.asyncSendClientBizLog(cbLog);
            }
            // Resets SoaContextUtil state on the calling thread so the next call on this thread
            // starts fresh.
            SoaContextUtil.clean();
        }
        return result;

    }

    @Override
    public Object syncPoolExec(SoaContext context, BaseEvent event) {
        SoaAssert.isNull(event, "Execute event must not null!!!");

        initMateData(context, event);

        Object result = null;
        Future<Object> f = null;
        String reqId = SoaContextUtil.getRequestId();
        String globalId = SoaContextUtil.getTraceId();
        // Captured on the caller's thread, because the pool thread has its own thread-bound
        // context and would otherwise run without it.
        final Map<String, String> transferMap = SystemContext.getContextMap();
        ClientBizLog cbLog = null;
        String logSwitch = ProperitesContainer.provider().getProperty("log.switch", "on");
        if (SoaUtil.isBlankString(context.getClientProfile().getTarget()) && "on".equals(logSwitch)) {
            cbLog = SoaMonitorClientUtil.createClientBizLog(event, context, reqId, globalId, new Date(event.getStart()));
        }

        final InvocationContext ic = SoaContextUtil.getInvocationContext();
        final Object[] params = event.getParameter();

        try {
            final IEventHandler<SoaContext, BaseEvent, Object> handler = handlerFactory.create(event);
            f = tpes.submit(new Callable<Object>() {
                @Override
                public Object call() throws EngineException {
                    Object r = null;
                    try {
                        // Restores the caller's context on the worker before the handler runs, so
                        // the remote call carries the same trace data.
                        SystemContext.setContextMap(transferMap);
                        SoaContextUtil.setInvocationContext(ic);
                        event.setState(EventState.processing);
                        r = handler.handle(context, event);
                    } catch (Throwable e) {
                        // Only network failures are retried; any other failure marks the event
                        // failed with its error message and yields null from the task, so the
                        // caller tells it from a null result through the event state.
                        if (HandlerUtil.isNetworkException(e)) {
                            // The value from EngineUtil.retry becomes the task's result.
                            r = EngineUtil.retry(handler, event, context);
                        } else {
                            event.setState(EventState.failed);
                            event.setErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
                        }
                        return r;
                    } finally {
                        // Pool threads are reused, so both contexts are cleared here to stop them
                        // leaking into the next task on this thread.
                        SoaContextUtil.clean();
                        SystemContext.clean();
                    }
                    return r;
                }
            });

            try {
                // Waits at most the event's expire time. For example, with 3000 and MILLISECONDS,
                // a handler still running after 3 seconds ends in TimeoutException.
                result = f.get(event.getExpireTime(), event.getExpireTimeUnit());
            } catch (TimeoutException e) {
                logger.error("soa call timeout for event {}", event);
                // Interrupts the worker, then rethrows so the outer catch logs the timeout and
                // returns null.
                f.cancel(true);
                throw e;
            }
            if (cbLog != null) {
                cbLog.setRespTime(new Date());
                // Success is read from the event state, not from the result, because a non-network
                // failure also ends the task with null.
                if (event.getState().equals(EventState.sucess)) {
                    cbLog.setSuccessed(1);
                } else {
                    cbLog.setSuccessed(-1);
                }
                cbLog.setInParamObjects(params);
                cbLog.setOutParamObject(result);
            }
        } catch (Throwable e) {
            // Covers handler creation, pool rejection, timeout, interruption and
            // ExecutionException. The method returns result, which stays null unless get had
            // already returned.
            String errMsg = e.getMessage();
            event.setErrorMessage(errMsg == null ? e.toString() : errMsg);
            if (cbLog != null) {
                cbLog.setInParamObjects(params);
                SoaMonitorClientUtil.setException(cbLog, e);
            }
            logger.error("\ntraceId:" + globalId + ", providerHost:" + event.getTryHostList() + ",serviceMethod:" + event.getServiceMethod(), e);
            return result;
        } finally {
            // Clears the caller thread's SoaContextUtil state before the log is sent; the log was
            // filled with ids read earlier.
            SoaContextUtil.clean();
            if (cbLog != null) {
                cbLog.setProviderHost(event.getLastTryHost());
                cbLog.setLayerType(1);
                MonitorJmsSendUtil.asyncSendClientBizLog(cbLog);
            }
        }
        return result;
    }




    @Override
    public Future<Object> asyncExec(SoaContext context, BaseEvent event) {

        SoaAssert.isNull(event, "Execute event must not null!!!");

        initMateData(context, event);

        Future<Object> f = null;
        String reqId = SoaContextUtil.getRequestId();
        String globalId = SoaContextUtil.getTraceId();
        ClientBizLog cbLogTmp = null;
        String logSwitch = ProperitesContainer.provider().getProperty("log.switch", "on");
        if (SoaUtil.isBlankString(context.getClientProfile().getTarget()) && "on".equals(logSwitch)) {
            cbLogTmp = SoaMonitorClientUtil.createClientBizLog(event, context, reqId, globalId, new Date(event.getStart()));
        }

        final InvocationContext ic = SoaContextUtil.getInvocationContext();
        final Map<String, String> transferMap = SystemContext.getContextMap();
        // Kept so the callback is told which caller thread started the call, although it runs on a
        // pool thread.
        final Thread curThread = Thread.currentThread();

        ASyncCallbackFuture callBackListener = context.getClientProfile().getCallbackFuture();
        // The profile's callback future must be a DefaultAsyncCallbackFuture. Any other type
        // throws ClassCastException here, outside the try, which reaches the caller.
        final DefaultAsyncCallbackFuture callback = (DefaultAsyncCallbackFuture) callBackListener;
        final ClientBizLog cbLog = cbLogTmp;

        final Object[] params = event.getInvocation().getArguments();
        try {
            final IEventHandler<SoaContext, BaseEvent, Object> handler = handlerFactory.create(event);
            if (cbLog != null) {
                // Records the pool's state at submit time, before the task is queued.
                cbLog.setMemo(SoaMonitorUtil.getThreadPoolInfo(tpes));
            }
            f = tpes.submit(new Callable<Object>() {
                @Override
                public Object call() throws EngineException {
                    Object r = null;
                    try {
                        SystemContext.setContextMap(transferMap);
                        SoaContextUtil.setInvocationContext(ic);
                        event.setState(EventState.processing);
                        r = handler.handle(context, event);
                        // On a first-try success the handler's result goes straight to the
                        // callback.
                        callback.onComplete(curThread, event.getServiceMethod(), r);
                    } catch (Throwable e) {
                        if (HandlerUtil.isNetworkException(e)) {
                            logger.error("\ntraceId:" + globalId + ", providerHost:" + event.getTryHostList() + "serviceMethod:" + event.getServiceMethod() + ",soa engin will retry exec", e);
                            r = EngineUtil.retry(handler, event, context);
                            // A recovered retry hands its result to the callback; a failed one is
                            // reported by onFailed in finally.
                            if (!event.getState().equals(EventState.failed)) {
                                callback.onComplete(curThread, event.getServiceMethod(), r);
                            }
                        } else {
                            event.setState(EventState.failed);
                            event.setErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
                        }
                        // This line runs for both network and other failures, so every failed
                        // attempt is logged on the worker thread.
                        logger.error("\ntraceId:" + globalId + ", providerHost:" + event.getTryHostList() + ",serviceMethod:" + event.getServiceMethod(), e);
                        return r;
                    } finally {
                        // Fires for any failed end, whether the first try failed or the retry did,
                        // so the callback hears exactly one of onComplete or onFailed in those
                        // cases.
                        if (event.getState().equals(EventState.failed)) {
                            callback.onFailed(curThread, event.getServiceMethod(), new EngineException("soa async exec failed:" + (cbLog != null ? cbLog.getExceptionDesc() : null)));
                        }
                        SoaContextUtil.clean();
                        SystemContext.clean();
                        // The log is completed on the worker after the call ends, so its response
                        // time covers the whole remote call.
                        if (cbLog != null) {
                            cbLog.setRespTime(new Date());
                            if (event.getState().equals(EventState.sucess)) {
                                cbLog.setSuccessed(1);
                            } else {
                                cbLog.setSuccessed(-1);
                            }
                            cbLog.setInParamObjects(event.getInvocation().getArguments());
                            cbLog.setProviderHost(event.getLastTryHost());
                            cbLog.setLayerType(1);
                            MonitorJmsSendUtil.asyncSendClientBizLog(cbLog);
                        }
                    }
                    return r;
                }
            });
            // The Future is not returned: the caller always gets null from this method and
            // receives the outcome only through the callback.
            SoaContextUtil.clean();
            return null;
        } catch (Throwable e) {
            // Failures before or during submission are only logged; the callback is not notified
            // in this case.
            logger.error("\ntraceId:" + globalId + ", providerHost:" + event.getTryHostList() + ",serviceMethod:" + event.getServiceMethod(), e);
            return null;
        }
    }

    /**
     * The next three modes are not supported and always throw SoaException.
     */
    @Override
    public void asyncReliableExec(SoaContext context, BaseEvent event) throws SoaException {
        throw new SoaException("Not supported yet!!!");
    }

    @Override
    public Object oneWayExec(SoaContext context, BaseEvent event) throws SoaException {
        throw new SoaException("Not supported yet!!!");
    }

    @Override
    public void schedulerExec(SoaContext context, BaseEvent event) throws SoaException {
        throw new SoaException("Not supported yet!!!");
    }

    @Override
    public Object exec(SoaContext eventContext, BaseEvent event) {
        int type = event.getRequestType().getIndex();
        Object result = null;
        boolean cleanDebugInfo = false;
        try {
            // A debug route is looked up only when the session has no gray camps yet, so a route
            // already set by an upstream request is kept.
            if (StringUtils.isBlank(OdySession.getGrayCamps())) {
                final String debugAddress = getDebugGrayGroup(eventContext.getClientProfile());
                if (StringUtils.isNotBlank(debugAddress)) {
                    // Remembers that this call set the camps, so the finally clears only a value
                    // it set itself and leaves no route behind on this thread for later calls.
                    cleanDebugInfo = true;
                    logger.info("{}soa debug request found , serviceName:{} debug address:{} ",
                            "Soa said: ", eventContext.getClientProfile().getServiceName(), debugAddress);
                    OdySession.setGrayCamps(debugAddress);
                }
            }
            // SyncInner runs inline and ASync runs asyncExec, which returns null. Every other
            // request type goes through syncPoolExec.
            if (RequestType.SyncInner.getIndex() == type) {
                result = syncInnerThreadExec(eventContext, event);
            } else if (RequestType.ASync.getIndex() == type) {
                result = asyncExec(eventContext, event);
            } else {
                result = syncPoolExec(eventContext, event);
            }
        } finally {
            if (cleanDebugInfo) {
                OdySession.setGrayCamps(null);
            }
        }
        return result;
    }

    public void initMateData(SoaContext context, BaseEvent event) {
        SoaContextUtil.setAttribute("invokeTime", new Date(event.getStart()));
        String clientAppName = ProjectUtil.getProjectName();
        // Falls back to the client profile's app name when the project name is missing or equals
        // ProjectUtil.projectName.
        if (clientAppName == null || ProjectUtil.projectName.equals(clientAppName)) {
            clientAppName = context.getClientProfile().getClientAppName();
        }
        SoaContextUtil.setAttribute("pool.id", clientAppName);
        String clientVersion = context.getClientProfile().getClientVersion();

        SoaContextUtil.setAttribute("clt.vsn", clientVersion);
        //外部请求参数
        String campsName = OdySession.getTrace().getCampsName();
        SoaContextUtil.setAttribute("reqGateCamps", campsName);
        SoaContextUtil.setAttribute("reqPluginCamps", OdySession.getTrace().getPluginName());
        try {
            // Each outgoing call moves the span one level down from the caller's span, so nested
            // calls form a chain under one trace.
            String preLaySpan = SoaContextUtil.getSpan();
            String nextLaySpan = SoaContextUtil.incSpanLevel(preLaySpan);
            String traceId = OdySession.getTrace().getTraceTicket();
            // With no trace yet, a new trace id is made and stored back on the session trace, so
            // later calls in the same session share it.
            if (traceId == null) {
                traceId = TicketUtils.generateTraceId();
                OdySession.getTrace().setTraceTicket(traceId);
            }
            // For example, trace id "abc" with next span "1.2" gives the request id "abc1.2"; the
            // event itself keeps only the trace id.
            String reqId = traceId + nextLaySpan;
            event.setReqestId(traceId);
            SoaContextUtil.setRequestId(reqId);
            SoaContextUtil.setSpan(nextLaySpan);
            OdySession.getTrace().setTraceSpan(nextLaySpan);
        } catch (Throwable e) {
            logger.error("Increment trace link span error:{}", e);
        }
        try {
            RequestService requestService = event.getRequestService();
            if (requestService != null) {
                //取客户单设置的Timeout设为服务端超时时间
                long timeout = requestService.getTimeout();
                SoaContextUtil.setAttribute("readTimeout", timeout);
            }
        } catch (Exception e) {
            logger.error("set jsonCall timeout error", e);
        }
    }

    /**
     * 小流量调试，依次去读取以下properties:
     * <tt>soa.client.debug.route.{serviceAppCode}</tt>
     * <tt>soa.client.debug.route.{serviceAppName}</tt>
     * <tt>soa.client.debug.route</tt>
     * 以第一个读到的非空值作为输出返回
     * @param clientProfile
     * @return String
     */
    private String getDebugGrayGroup(ClientProfile clientProfile) {

        // With app code "order" and app name "orderApp", the loop tries
        // soa.client.debug.route.order, then soa.client.debug.route.orderApp, then
        // soa.client.debug.route.
        String debugAddress = null;
        List<String> dynamicParts = new ArrayList<String>();
        if (StringUtils.isNotBlank(clientProfile.getServiceAppCode())) {
            dynamicParts.add(clientProfile.getServiceAppCode());
        }
        if (StringUtils.isNotBlank(clientProfile.getServiceAppName())) {
            dynamicParts.add(clientProfile.getServiceAppName());
        }
        // The empty part is always added last, so the bare key is the final fallback.
        dynamicParts.add("");
        for (String dynamicPart : dynamicParts) {
            debugAddress = getDebugGrayGroup(dynamicPart);
            if (StringUtils.isNotBlank(debugAddress)) {
                return debugAddress;
            }
        }
        // Reached only when no key held a non-blank value; it returns whatever the bare-key lookup
        // gave, which may be null or blank.
        return debugAddress;
    }

    private String getDebugGrayGroup(String dynamicPart) {

        StringBuilder fullPath = new StringBuilder("soa.client.debug.route");
        // A blank part adds no suffix, which leaves the base key without a trailing dot.
        if (StringUtils.isNotBlank(dynamicPart)) {
            fullPath.append(".").append(dynamicPart);
        }
        return ProperitesContainer.client().getProperty(fullPath.toString());
    }

    public ThreadPoolExecutor getTpes() {
        return this.tpes;
    }

    @Override
    public void shutdown() {
        // After shutdown the pool rejects new tasks. syncPoolExec then returns null from its
        // catch, and asyncExec logs the error and returns null. syncInnerThreadExec does not use
        // the pool and keeps working.
        this.tpes.shutdown();
    }

}
