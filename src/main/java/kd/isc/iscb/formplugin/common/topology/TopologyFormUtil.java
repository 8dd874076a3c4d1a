/*
 * Builds a node's display title from a comma-separated key whose first part is an entity type and
 * second a record id; later parts are ignored. Metadata schemas show their full name, with a label
 * containing "(E)" when their type is EVT_RSC. Other entities show their IscMetaEnum name, ':' and
 * their number.
 */
package kd.isc.iscb.formplugin.common.topology;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.constant.IscMetaEnum;
import kd.isc.iscb.util.dt.D;

public class TopologyFormUtil implements Const {
    /**
     * 获取节点名称
     *
     * @param title 由资源类型与资源ID组成的key
     * @return String
     */
    public static String getName(String title) {
        // Each call runs one query; the key needs at least two parts, and a non-schema type must
        // be an IscMetaEnum constant or valueOf throws.
        final String[] s = title.split(",");
        if ("isc_metadata_schema".equals(s[0])) {
            DynamicObject obj = QueryServiceHelper.queryOne(s[0], "type,full_name", new QFilter[]{new QFilter("id", "=", D.l(s[1]))});
            if ("EVT_RSC".equals(obj.getString("type"))) {
                return String.format(ResManager.loadKDString("事件源(E):%s", "TopologyFormUtil_4", "isc-iscb-platform-formplugin", new Object[0]), obj.getString("full_name"));
            } else {
                return String.format(ResManager.loadKDString("集成对象：%s", "TopologyFormUtil_5", "isc-iscb-platform-formplugin", new Object[0]), obj.getString("full_name"));
            }
        } else {
            DynamicObject obj = QueryServiceHelper.queryOne(s[0], "number", new QFilter[]{new QFilter("id", "=", D.l(s[1]))});
            return IscMetaEnum.valueOf(s[0]).getName() + ':' + obj.getString("number");
        }
    }
}
