/*
 * Contract for publishing a provider service: regist adds it to the registry, updateProfile
 * rewrites its stored profile and unRegist removes it.
 */
package com.calvatro.soa.register;

import com.calvatro.soa.common.dto.ServiceProfile;
import com.calvatro.soa.common.exception.InvalidParamException;
import com.calvatro.soa.provider.ProviderConfig;

/**
 * @Description: 提供服务的注册接口
 */
public interface IServiceProviderRegister {

    void regist(ServiceProfile profile,ProviderConfig providerConfig) throws InvalidParamException;

    void updateProfile(ServiceProfile newProfile);

    void unRegist(ServiceProfile profile,ProviderConfig providerConfig);


}
