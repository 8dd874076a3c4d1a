/*
 * Turns a cloud market error message into a user hint. If the message contains the
 * authentication-failure text, it throws a KDBizException with localized instructions for applying
 * for resource access. Otherwise it returns without doing anything.
 */
package kd.isc.iscb.formplugin.solution;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 云市场获取解决方案信息的提示Util类
 */
public class CloudApplyInfoTipsUtil {
    public CloudApplyInfoTipsUtil(){};

    public static void replaceCloudMessagePrompt(String originMsg) {
        if(originMsg.indexOf("认证信息不正确") > -1){
            throw new KDBizException(ResManager.loadKDString("认证信息不正确，请通过【集成服务云】→【资源中心】→【应用密钥申请】申请公共资源云资源访问权限",
                    "CloudApplyInfoTipsUtil_1", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

}
