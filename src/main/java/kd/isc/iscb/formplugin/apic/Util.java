/*
 * Builds the parameter maps and the sample JSON text shown for an API, choosing the shape from the
 * API type (PULL, EXECUTE, PUSH or TRANSFER) or, for flows, from a collection of variable
 * definitions. getJson and getFlowJson each join an input section and an output section. Each
 * section is a map serialized by fastjson with pretty printing and null values kept, tabs widened
 * to four spaces, and a localized label in front. The output sections in getJson, and every
 * section getFlowoutputParamsJson builds, go through IscApiUtil.setOutputByVersion first, so the
 * API's version settings decide their final envelope.
 */
package kd.isc.iscb.formplugin.apic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.openapi.v2.IscApiUtil;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Util {

    /**
     * PULL and EXECUTE give parameter names mapped to 1. PUSH and TRANSFER give the source-schema
     * sample under a single "data" key. Any other type, including null, throws
     * UnsupportedOperationException, because the equals calls are made on the literals.
     */
    public static Map<String, Object> getDataCopyInputParams(String type, DynamicObject dataCopy) {
        if ("PULL".equals(type) || "EXECUTE".equals(type)) {
            return getInputParams(dataCopy);
        } else if ("PUSH".equals(type) || "TRANSFER".equals(type)) {
            Map<String, Object> requires = SQLUtil.prepareRequires(dataCopy);
            Map<String, Object> input = new LinkedHashMap<String, Object>();
            JSONObject inputData = JsonSampleUtil.parseRequires(dataCopy.getLong("source_schema_id"), requires);
            input.put("data", inputData);
            return input;
        } else {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的接口类型-%s", "Util_24", "isc-iscb-platform-formplugin"), type));
        }
    }

    /**
     * 将请求参数实体 转化成 输入参数。
     */
    private static Map<String, Object> getInputParams(DynamicObject dataCopy) {
        // Insertion order follows the param_entries rows: rows "a" and "b" give {a=1, b=1}. A
        // repeated name keeps its first position.
        Map<String, Object> input = new LinkedHashMap<String, Object>();
        DynamicObjectCollection colParams = dataCopy.getDynamicObjectCollection("param_entries");
        if (!colParams.isEmpty()) {
            for (DynamicObject colParam : colParams) {
                String name = colParam.getString("params_name");
                input.put(name, 1);
            }
        }
        return input;
    }

    /**
     * flag only affects EXECUTE and PUSH: 0 adds the execution-result list sample, 1 adds a plain
     * data=1 sample, and any other value leaves out the output section. A null type throws
     * NullPointerException from the String switch, and an unknown type throws IscBizException.
     */
    public static String getJson(DynamicObject api, String type, DynamicObject schema, long flag) {
        String res = "";
        switch (type) {
            case "TRANSFER":
                // Input is appended before output. Each section starts with its own newline, so
                // the parts stay separated.
                res += addSourceObjectInputSample(schema);
                res += addTargetObjectOutputSample(api, schema);
                break;
            case "PULL":
                res += addParamInputSample(schema);
                res += addTargetObjectOutputSample(api, schema);
                break;
            case "EXECUTE":
                res += addParamInputSample(schema);
                if (flag == 0) {
                    res += addTargetExecutionOutputSample(api);
                } else if (flag == 1) {
                    res += addTargetExecutionOutputSample2(api);
                }
                break;
            case "PUSH":
                res += addSourceObjectInputSample(schema);
                if (flag == 0) {
                    res += addTargetExecutionOutputSample(api);
                } else if (flag == 1) {
                    res += addTargetExecutionOutputSample2(api);
                }
                break;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("未知类型：%s", "Util_25", "isc-iscb-platform-formplugin"), type));
        }
        return res;
    }

    /**
     * Output sample whose "data" is just the number 1, adjusted by setOutputByVersion before
     * serialization.
     */
    private static String addTargetExecutionOutputSample2(DynamicObject api) {
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        output.put("data", 1);
        IscApiUtil.setOutputByVersion(output, api);
        String json = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        // Any tab indentation from pretty printing becomes four spaces. The same replacement is
        // made in every sample builder.
        return "\n" + ResManager.loadKDString("输出样例：", "Util_26", "isc-iscb-platform-formplugin") + "\n" + json.replaceAll("\t", "    ");
    }

    private static String addParamInputSample(DynamicObject schema) {
        DynamicObjectCollection params = schema.getDynamicObjectCollection("param_entries");
        String s;
        // An empty parameter list prints the literal "{ }" instead of a serialized empty map.
        if (params.isEmpty()) {
            s = "\n" + ResManager.loadKDString("输入样例：", "Util_27", "isc-iscb-platform-formplugin") + "\n" + "{ }";
        } else {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (DynamicObject item : params) {
                String name = item.getString("params_name");
                map.put(name, 1);
            }
            s = JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
            s = "\n" + ResManager.loadKDString("输入样例：", "Util_27", "isc-iscb-platform-formplugin") + "\n" + s.replaceAll("\t", "    ");
        }
        return s;
    }

    private static String addSourceObjectInputSample(DynamicObject schema) {
        Map<String, Object> requires = SQLUtil.prepareRequires(schema);
        Map<String, Object> input = new LinkedHashMap<String, Object>();
        // The required fields are resolved against the schema named by source_schema_id. The
        // output sample uses target_schema_id instead.
        JSONObject inputData = JsonSampleUtil.parseRequires(schema.getLong("source_schema_id"), requires);
        input.put("data", inputData);
        String json = JSON.toJSONString(input, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        return "\n" + ResManager.loadKDString("输入样例：", "Util_27", "isc-iscb-platform-formplugin") + "\n" + json.replaceAll("\t", "    ");
    }

    private static String addTargetObjectOutputSample(DynamicObject api, DynamicObject schema) {
        Map<String, Object> target = SQLUtil.prepareTargetFields(schema);
        JSONObject data = JsonSampleUtil.parseRequires(schema.getLong("target_schema_id"), target);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        // The single record is wrapped in a one-element list so the sample shows "data" as an
        // array of records.
        response.put("data", Collections.singletonList(data));

        // Called after "data" is set and before serializing, so whatever it adds or changes
        // appears in the JSON.
        IscApiUtil.setOutputByVersion(response, api);

        String s = JSON.toJSONString(response, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        return "\n" + ResManager.loadKDString("输出样例：", "Util_26", "isc-iscb-platform-formplugin") + "\n" + s.replaceAll("\t", "    ");
    }

    private static String addTargetExecutionOutputSample(DynamicObject api) {
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        // Placeholder values for one execution result: a numeric id, empty source and target ids,
        // type UPDATE and an empty error message.
        response.put("id", 1);
        response.put("srcId", "");
        response.put("tarId", "");
        response.put("type", "UPDATE");
        response.put("errorMessage", "");
        output.put("data", Collections.singletonList(response));

        IscApiUtil.setOutputByVersion(output, api);

        String json = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        return "\n" + ResManager.loadKDString("输出样例：", "Util_26", "isc-iscb-platform-formplugin") + "\n" + json.replaceAll("\t", "    ");
    }

    public static String getFlowJson(DynamicObject api, DynamicObjectCollection collection, boolean asyn) {

        // The input section has no leading newline and the output section begins with two, so the
        // joined text has a blank line between them.
        String flowInputParamsJson = getFlowInputParamsJson(collection);
        String flowoutputParamsJson = getFlowoutputParamsJson(api, collection, asyn);
        String s = flowInputParamsJson + flowoutputParamsJson;
        return s;

    }

    public static String getFlowInputParamsJson(DynamicObjectCollection collection) {
        // A HashMap, so input keys may print in any order, unlike the ordered output maps below.
        Map<String, Object> input = new HashMap<String, Object>();
        for (DynamicObject meta : collection) {
            if (meta.getBoolean("is_input_param")) {
                setParamsEntity(meta, input);
            }
        }
        String json = JSON.toJSONString(input, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        return ResManager.loadKDString("输入样例：", "Util_27", "isc-iscb-platform-formplugin") + "\n" + json.replaceAll("\t", "    ");
    }

    public static String getFlowoutputParamsJson(DynamicObject api, DynamicObjectCollection collection, boolean asyn) {

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        String json = null;
        // In async mode "data" holds only id=1, whatever output variables exist. In sync mode it
        // holds the output map and an empty id.
        if (asyn) {
            Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
            dataMap.put("id", 1);
            output.put("data", dataMap);
        } else {
            Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
            Map<String, Object> outputParams = new LinkedHashMap<String, Object>();
            // outputParams is placed into dataMap before it is filled. Later puts still appear
            // because the same map object is shared.
            dataMap.put("output", outputParams);
            dataMap.put("id", "");
            output.put("data", dataMap);
            for (DynamicObject meta : collection) {
                if (meta.getBoolean("is_output_param")) {
                    setParamsEntity(meta, outputParams);
                }
            }
        }
        IscApiUtil.setOutputByVersion(output, api);

        json = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        return "\n\n" + ResManager.loadKDString("输出样例：", "Util_26", "isc-iscb-platform-formplugin") + "\n" + json.replaceAll("\t", "    ");
    }

    /**
     * Adds one entry named by var_name. A metadata-schema category becomes a nested sample map,
     * and a simple-value category becomes its default value. Categories are compared ignoring
     * case, and any other category adds nothing.
     */
    private static void setParamsEntity(DynamicObject meta, Map<String, Object> input) {
        Object var_name = meta.get("var_name");
        Object category = meta.get("var_category");
        Object defaultvalue = meta.get("default_value");
        boolean is_array = meta.getBoolean("is_array");
        if ("isc_metadata_schema".equalsIgnoreCase(D.s(category))) {
            DynamicObject var_type = (DynamicObject)meta.get("var_type");
            // Looks up the referenced schema by the primary key of var_type, so var_type must be
            // set for this category.
            DynamicObject metaSchema = MetaDataSchema.get(D.l(var_type.getPkValue()));
            Map map = parseMetaSchema(var_name, metaSchema);
            // Arrays are shown as a one-element list holding the single sample.
            if (is_array) {
                input.put(D.s(var_name), Collections.singletonList(map));
            } else {
                input.put(D.s(var_name), map);
            }
        } else if ("isc_type_simple_value".equalsIgnoreCase(D.s(category))) {
            if (is_array) {
                // For an array, the default is wrapped as is, so a null default stays null in the
                // list. For a single value, a null default becomes "" instead.
                input.put(D.s(var_name), Collections.singletonList(defaultvalue));
            } else {
                input.put(D.s(var_name), defaultvalue == null ? (Object)"" : defaultvalue);
            }
        }
    }

    /**
     * Recursive: each plain property maps to "", and each entries-type property maps to a
     * one-element list of its child schema's sample. A schema with props x (plain) and rows
     * (entries with a plain property y) gives {x="", rows=[{y=""}]}.
     */
    private static Map parseMetaSchema(Object var_name, DynamicObject metaSchema) {
        DynamicObjectCollection list = metaSchema.getDynamicObjectCollection("prop_entryentity");
        Map<String, Object> input = new HashMap<>();
        for (DynamicObject metaEntry : list) {
            String metaName = metaEntry.getString("prop_name");
            if (ApiToXmlUtil.isEntries(metaEntry.getString("data_type"))) {
                // The child schema is found inside metaSchema through the entry's data_schema
                // reference. Recursion depth follows the nesting depth.
                DynamicObject metaEntries = JsonSampleUtil.findMetaByDataSchema(metaSchema, metaEntry.getString("data_schema"));
                Map map = parseMetaSchema(var_name + "." + metaName, metaEntries);
                input.put(metaName, Collections.singletonList(map));
            } else {
                input.put(metaName, "");
            }
        }
        return input;
    }

}
