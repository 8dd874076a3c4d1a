/*
 * Moves a test case definition between this form's data model and JSON. Import parses the text in
 * import_meta into a TestCaseBase, then rewrites the class name, the testmethod entry and the
 * testrule entry. The testmethod entry has one row per group, with its unit numbers as a JSON
 * array. The testrule entry has one row per rule, tagged with its unit number. Export runs the
 * reverse path, checks property-path rules, stores the JSON in export_meta, writes it to a temp
 * file and offers it for download; unit numbers are 1-based on the form and 0-based in the model
 * objects.
 */
package kd.isc.iscb.formplugin.tools;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.tools.model.Rule;
import kd.isc.iscb.formplugin.tools.model.TestCaseBase;
import kd.isc.iscb.formplugin.tools.model.TestGroup;
import kd.isc.iscb.formplugin.tools.model.TestUnit;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.except.IscBizException;

public class TestCaseMetaMakerPlugin extends AbstractFormPlugin {
    private static final String TEST_METHOD = "testmethod";
    private static final String TEST_RULE = "testrule";
    private static final String VALUE = "value";
    /**
     * Cached in registerListener; every later handler reads these fields and assumes that method
     * has already run.
     */
    private IDataModel model;
    private IFormView view;

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Subscribes to the toolbarap toolbar so that itemClick receives the import item.
        this.addItemClickListeners("toolbarap");
        this.model = this.getModel();
        this.view = getView();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if ("fileexport".equals(operateKey)) {
            OperationResult result = evt.getOperationResult();
            // Export goes on only when the fileexport operation reported no error or validation
            // messages; otherwise nothing is written or downloaded.
            if (!result.getAllErrorOrValidateInfo().isEmpty()) {
                return;
            }
            this.fileExport();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("import".equals(itemKey)) {
            this.importMeta();
            this.view.showSuccessNotification(ResManager.loadKDString(
                    "导入成功", "TestCaseMetaMakerPlugin_0",
                    "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * Builds the metadata from the form and refuses to export while any unit's first rule is a
     * propertyPath validator with a blank first parameter. Otherwise it serializes the metadata,
     * saves it to a temp file and downloads it.
     */
    private void fileExport() {
        TestCaseBase testCaseBase = exportMeta();
        List<TestUnit> testUnitList = testCaseBase.getTestMethods()
                .stream()
                .map(TestGroup::getTestUnits)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        List<String> errorList = new ArrayList<>();
        testUnitList.forEach(it -> {
            if (CollectionUtils.isEmpty(it.getRules())) {
                return;
            }

            // Only the first rule of each unit is checked; later rules of the same unit are not
            // validated here.
            Rule rule = it.getRules().get(0);

            if (rule.getValidator().startsWith("propertyPath")) {
                if (StringUtils.isBlank(rule.getParams().get(0))) {
                    // The reported row is index + 1 to match the 1-based numbering on the form, so
                    // unit index 2 is reported as row 3.
                    errorList.add(String.format(ResManager.loadKDString(
                            "请填写 测试单元 第%s行 属性路径", "TestCaseMetaMakerPlugin_10",
                            "isc-iscb-platform-formplugin", new Object[0]), it.getIndex() + 1));
                }
            }
        });
        // All messages are gathered first and shown together, one per line.
        if (!errorList.isEmpty()) {
            this.view.showMessage(String.join("\r\n", errorList));
            return;
        }

        // The metadata is rebuilt from the same model, which nothing has changed since the first
        // build, so the content matches what was validated.
        String content = JSON.toJSONString(this.exportMeta());
        this.model.setValue("export_meta", content);
        // getLocalPath appends ".json" again, so the file is named like <uuid>.json.json under the
        // temp folder.
        String tempFilePath = this.getLocalPath(UUID.randomUUID().toString() + ".json");
        try (OutputStream out = new FileOutputStream(tempFilePath)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // 失败时删除
            FileUtil.delete(tempFilePath);
            // The partly written file is removed before the failure is raised, with the original
            // exception kept as the cause.
            throw new IscBizException(ResManager.loadKDString(
                    "写入文件失败", "TestCaseMetaMakerPlugin_3",
                    "isc-iscb-platform-formplugin", new Object[0]), e);

        }


        // The download name comes from the classname field; for example "OrderTest" gives
        // "OrderTest_meta.json".
        ExportAndImportFormUtil.download(this.view, tempFilePath, testCaseBase.getName() + "_meta.json");
        this.view.showSuccessNotification(ResManager.loadKDString(
                "导出成功！", "TestCaseMetaMakerPlugin_4",
                "isc-iscb-platform-formplugin", new Object[0]));

    }

    /**
     * 获取本地路径
     *
     * @param name 文件名称
     * @return 文件路径
     */
    public String getLocalPath(String name) {
        // Files go to downloads/temp under FileUtil.USER_HOME.
        String filePath = FileUtil.USER_HOME + File.separator + "downloads" + File.separator + "temp";
        String fileName = name + ".json";
        try {
            File file = new File(filePath, fileName);
            // Missing parent folders are created first, then an empty file, so the returned path
            // points at an existing file.
            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    throw new IscBizException(String.format(ResManager.loadKDString(
                            "在%s下创建目录失败！", "TestCaseMetaMakerPlugin_11",
                            "isc-iscb-platform-formplugin", new Object[0]), filePath));
                }
            }
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    String tPath = filePath + File.separator + fileName;
                    throw new IscBizException(String.format(ResManager.loadKDString(
                            "在%s下创建文件失败！", "TestCaseMetaMakerPlugin_12",
                            "isc-iscb-platform-formplugin", new Object[0]), tPath));
                }
            }
        } catch (Exception e) {
            // The IscBizExceptions thrown above are caught here too and rewrapped under this
            // generic message, with the specific one kept as the cause.
            String ePath = filePath + File.separator + fileName;
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "在%s下创建文件或目录异常！", "TestCaseMetaMakerPlugin_13",
                    "isc-iscb-platform-formplugin", new Object[0]), ePath), e);
        }
        // An existing file at this path is reused as is; the FileOutputStream in fileExport
        // truncates it.
        return filePath + File.separator + fileName;
    }

    private void importMeta() {

        // A null parse result ends the import with a tip before any form value is changed.
        TestCaseBase meta = JSON.parseObject(this.getModelValue("import_meta"), TestCaseBase.class);
        if (meta == null) {
            this.view.showTipNotification(ResManager.loadKDString("解析元数据导入内容失败",
                    "TestCaseMetaMakerPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        this.model.setValue("classname", meta.getName());
        List<TestGroup> methods = meta.getTestMethods();

        // Old rows are dropped and exactly methods.size() blank rows are created, so row i
        // corresponds to group i.
        this.model.deleteEntryData("testmethod");
        this.model.batchCreateNewEntryRow("testmethod", methods.size());
        List<Rule> rulesAll = new ArrayList<>();
        for (int i = 0; i < methods.size(); i++) {
            TestGroup method = methods.get(i);
            this.model.setValue("groupindex", method.getIndex(), i);
            this.model.setValue("displayname", method.getDisplayName(), i);
            this.model.setValue("methodname", method.getMethod(), i);
            // Unit indices are stored 1-based, so units 0 and 2 become the text "[1,3]".
            List<Integer> indexList = method.getTestUnits().stream()
                    .map(TestUnit::getIndex)
                    .map(it -> it + 1)
                    .collect(Collectors.toList());
            this.model.setValue("testunits", JSON.toJSONString(indexList), i);
            // Rules from all groups are flattened into one list in group and unit order. Each rule
            // is tagged with its unit's 1-based number, which becomes the index0 cell linking the
            // rule row back to its unit.
            for (TestUnit testUnit : method.getTestUnits()) {
                Integer index = testUnit.getIndex() + 1;
                List<Rule> rules = testUnit.getRules();
                if (CollectionUtils.isEmpty(rules)) {
                    continue;
                }

                for (Rule rule : rules) {
                    rule.setIndex(index);
                    rulesAll.add(rule);
                }
            }
        }
        this.model.deleteEntryData("testrule");
        this.model.batchCreateNewEntryRow("testrule", rulesAll.size());
        for (int i = 0; i < rulesAll.size(); i++) {
            Rule rule = rulesAll.get(i);
            this.model.setValue("index0", rule.getIndex(), i);
            this.model.setValue("rule_description", rule.getDescription(), i);
            this.model.setValue("rule_type", rule.getValidator(), i);
            List<String> params = rule.getParams();

            // One parameter means a value-only validator; two mean property path then value. Any
            // other count leaves both cells blank.
            if (params.size() == 1) {
                this.model.setValue(VALUE, params.get(0), i);
            } else if (params.size() == 2) {
                this.model.setValue("propertypath", params.get(0), i);
                this.model.setValue(VALUE, params.get(1), i);
            }
        }

    }

    /**
     * Reverse of importMeta: the rules are grouped by unit first, then each testmethod row pulls
     * the rule lists for the unit numbers it lists.
     */
    private TestCaseBase exportMeta() {
        Map<Integer, List<Rule>> testUnits = this.getTestUnits();
        int count = this.model.getEntryRowCount(TEST_METHOD);
        List<TestGroup> testMethods = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            TestGroup testMethod = new TestGroup();
            // An empty groupindex cell reaches parseInt as "" and throws NumberFormatException.
            int index = Integer.parseInt(this.getModelValue("groupindex", i));
            testMethod.setIndex(index);
            testMethod.setDisplayName(this.getModelValue("displayname", i));
            testMethod.setMethod(this.getModelValue("methodname", i));
            List<Integer> tuList = JSON.parseArray(this.getModelValue("testunits", i), Integer.class);
            // A null parse of the testunits cell is treated as a group with no units.
            if (tuList == null) {
                tuList = new ArrayList<>();
            }
            for (int tu : tuList) {
                // Stored numbers are turned back to 0-based: "[1,3]" yields units 0 and 2. A unit
                // with no rule rows gets null from the map as its rule list.
                testMethod.getTestUnits().add(new TestUnit(tu - 1, testUnits.get(tu - 1)));
            }
            testMethods.add(testMethod);
        }
        TestCaseBase testCase = new TestCaseBase();
        testCase.setName(this.getModelValue("classname"));
        testCase.setTestMethods(testMethods);
        return testCase;
    }

    /**
     * Groups testrule rows by 0-based unit number, keeping row order within each unit.
     */
    private Map<Integer, List<Rule>> getTestUnits() {
        Map<Integer, List<Rule>> map = new HashMap<>();
        for (int i = 0; i < this.model.getEntryRowCount(TEST_RULE); i++) {
            // An index0 value of "3" becomes key 2. An empty cell makes parseInt throw.
            Integer index = Integer.parseInt(this.getModelValue("index0", i)) - 1;
            List<Rule> rules = map.computeIfAbsent(index, k -> new ArrayList<>());
            Rule rule = new Rule();
            rule.setDescription(this.getModelValue("rule_description", i));
            rule.setValidator(this.getModelValue("rule_type", i));
            // Only equals, contains and regex take the single value parameter. Every other
            // validator, including propertyPath ones, gets property path then value, which is why
            // fileExport checks params.get(0).
            if ("equals".equals(rule.getValidator()) ||
                    "contains".equals(rule.getValidator()) ||
                    "regex".equals(rule.getValidator())) {

                rule.getParams()
                        .add(this.getModelValue(VALUE, i));
            } else {
                rule.getParams()
                        .add(this.getModelValue("propertypath", i));
                rule.getParams()
                        .add(this.getModelValue(VALUE, i));
            }

            rules.add(rule);
        }
        return map;

    }

    private String getModelValue(String property) {
        // Reads a header field rather than an entry cell.
        return this.getModelValue(property, null);
    }

    @SuppressWarnings("SameParameterValue")
    private String getModelValue(String property, Integer index) {
        Object value;
        if (index == null) {
            value = this.model.getValue(property);
        } else {
            value = this.model.getValue(property, index.intValue());
        }
        // Null is mapped to "", so callers never receive null, though parseInt still fails on the
        // empty string.
        return value == null ? "" : value.toString();
    }
}
