/*
 * Carries SystemContext across Dubbo calls. On the consumer side it adds the context map to the
 * call as one JSON attachment. It also adds a generic-call flag when OdySession reports one. On
 * the provider side it restores the map into SystemContext, strips the three internal attachments,
 * and clears SystemContext after the call. Its order of -3000 puts it after GrayFilter (-4000) in
 * the provider chain, so GrayFilter reads the gray group before it is removed here.
 */
package com.calvatro.soa.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.soa.dubbo.constant.DubboConstant;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上下文信息传递
 **/
@Activate(group = {Constants.PROVIDER, Constants.CONSUMER},
        order = -3000)
public class ContextFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(ContextFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        if (! RpcContext.getContext().isProviderSide()) {
            // consumer 端调用
            boolean odyGenericRpc = OdySession.genericRpcRequestThread();
            // The flag travels as the string "true"; on the provider this filter only deletes it.
            if (odyGenericRpc) {//标注是否泛化调用
                invocation.getAttachments().put(DubboConstant.GENERIC_RPC_THREAD_ATTACHMENT_KEY, "true");
            }
            Map<String, String> contextMap  = SystemContext.getContextMap();
            // A null map adds no attachment, so the provider never calls setContextMap for that
            // request.
            if (contextMap != null) { //传递上下文信息
                invocation.getAttachments().put(DubboConstant.SYSTEM_CONTEXT_ATTACHMENT_KEY, JSON.toJSONString(contextMap));
            }
            return invoker.invoke(invocation);
        } else {//provider 端调用
            if (RpcContext.getContext().isProviderSide()) {
                try {
                    //从attachment中获取上下文信息
                    String systemContextInfo = invocation.getAttachment(DubboConstant.SYSTEM_CONTEXT_ATTACHMENT_KEY, "");
                    // A missing attachment yields the "" default and is skipped. Malformed JSON
                    // throws into the catch below, which logs it and skips the removals, and the
                    // call still proceeds.
                    if (StringUtils.isNotBlank(systemContextInfo)) {
                        Map<String, String> contextMap = JSON.parseObject(systemContextInfo, new TypeReference<Map<String, String>>() {});
                        SystemContext.setContextMap(contextMap);
                    }
                    //移除attachment 中的context信息
                    invocation.getAttachments().remove(DubboConstant.SYSTEM_CONTEXT_ATTACHMENT_KEY);
                    invocation.getAttachments().remove(DubboConstant.GRAY_GROUP_ATTACHMENT_KEY);
                    invocation.getAttachments().remove(DubboConstant.GENERIC_RPC_THREAD_ATTACHMENT_KEY);

                    // The same keys are also removed from RpcContext, so neither map seen by the
                    // service still holds them.
                    RpcContext.getContext().removeAttachment(DubboConstant.SYSTEM_CONTEXT_ATTACHMENT_KEY);
                    RpcContext.getContext().removeAttachment(DubboConstant.GRAY_GROUP_ATTACHMENT_KEY);
                    RpcContext.getContext().removeAttachment(DubboConstant.GENERIC_RPC_THREAD_ATTACHMENT_KEY);
                } catch (Throwable e) {
                    logger.error(" provider filter set systemContext failed " , e);
                }
                Result result = null;
                try {
                    result = invoker.invoke(invocation);
                } catch (Throwable ex){
                    throw ex;
                } finally {
                    // Cleaning in finally, on success or failure, keeps a pooled provider thread
                    // from carrying this request's context into the next one.
                    SystemContext.clean();
                }
                return result;
            }
        }

        return invoker.invoke(invocation);
    }

    @Override
    public String toString() {
        return "OdyContextFilter";
    }
}
