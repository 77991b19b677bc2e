package com.calvatro.soa.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.utils.ReflectUtils;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.service.GenericException;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.calvatro.soa.dubbo.constant.DubboConstant;
import com.calvatro.soa.dubbo.generic.util.JsonPojoUtil;

import java.lang.reflect.Method;

/**
 * json泛化调用 (ody-generic)：带 genericRpcThread 标记的 $invoke，参数是 json 字符串，按真实方法的泛型参数类型还原后调用，
 * 返回值转为 json 字符串。必须在 dubbo 的 GenericFilter (order -20000) 之前执行，否则 $invoke 已被它处理。
 **/
@Activate(group = {Constants.PROVIDER}, order = -25000)
public class OdyGenericFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation inv) throws RpcException {
        // Calls without the mark, e.g. plain dubbo generic calls, are left to GenericFilter.
        if (!Constants.$INVOKE.equals(inv.getMethodName()) || inv.getArguments() == null || inv.getArguments().length != 3
                || GenericService.class.equals(invoker.getInterface())
                || !"true".equals(inv.getAttachment(DubboConstant.GENERIC_RPC_THREAD_ATTACHMENT_KEY))) {
            return invoker.invoke(inv);
        }
        // A null method name throws NullPointerException here, before the try, so it is not
        // wrapped in RpcException.
        String name = ((String) inv.getArguments()[0]).trim();
        String[] types = (String[]) inv.getArguments()[1];
        Object[] args = (Object[]) inv.getArguments()[2];
        try {
            // Null types find the method by name alone, which fails for an overloaded name.
            Method method = ReflectUtils.findMethodByMethodSignature(invoker.getInterface(), name, types);
            Class<?>[] params = method.getParameterTypes();
            if (args == null) {
                // Null arguments become one null per declared parameter, so realize always gets an
                // array as long as the method's parameter list.
                args = new Object[params.length];
            }
            args = JsonPojoUtil.realize(args, params, method.getGenericParameterTypes(), method);
            // The call continues as the real method with the caller's attachments, so later
            // filters and the service see an ordinary invocation.
            Result result = invoker.invoke(new RpcInvocation(method, args, inv.getAttachments()));
            if (result.hasException()) {
                // As GenericFilter does, so the consumer can always read the exception.
                return result.getException() instanceof GenericException ? result : new RpcResult(new GenericException(result.getException()));
            }
            // Only a successful result is generalized; its value returns to the consumer in JSON
            // form.
            return new RpcResult(JsonPojoUtil.generalize(result.getValue()));
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            // A failed method lookup or type resolution reaches the consumer as RpcException.
            throw new RpcException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return "OdyGenericFilter";
    }
}
