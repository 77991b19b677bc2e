/*
 * Runs on the provider side only, ahead of ContextFilter because of its lower order. It marks the
 * thread as serving an RPC, stores in OdySession any gray group the caller attached, and calls on.
 * Whatever the outcome, it clears the session in finally.
 */
package com.calvatro.soa.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.calvatro.architecture.caddy.trace.session.OdySession;
import com.calvatro.soa.dubbo.constant.DubboConstant;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dubbo灰度过滤器
 **/
@Activate(group = {Constants.PROVIDER}, order = -4000)
public class GrayFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(GrayFilter.class);
    private static final String LOG_PREFIX = "DubboGrayFilter :";

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        //标识来自于RPC调用
        OdySession.markRpcRequestThread();

        try {
            //从attachment中获取从上一个consumer调用传过来的灰度分组信息
            String grayGroup = invocation.getAttachment(DubboConstant.GRAY_GROUP_ATTACHMENT_KEY);
            // A blank or missing group leaves the session without a gray group, so routing of this
            // thread's outgoing calls falls back to local config or to ungrouped providers.
            if (StringUtils.isNotBlank(grayGroup)) {
                //接收到来自上一个consumer的服务调用，把分组信息存储起来
                if (logger.isInfoEnabled()) {
                    logger.info("{} dubbo 灰度分组:{} 接收到请求:{}", LOG_PREFIX, grayGroup, invocation);
                }
                OdySession.setGrayGroup(grayGroup);
            }
            return invoker.invoke(invocation);
        } catch (Throwable e) {
            throw e;
        } finally {
            OdySession.remove();
        }
    }

    @Override
    public String toString() {
        return "OdyGrayFilter";
    }
}
