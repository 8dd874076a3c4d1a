/*
 * Drives the edit form for a data-comparison record that is built on a chosen integration scheme.
 * Picking a scheme loads that scheme and its source schema, rejects unsupported source types or
 * schemes without a usable candidate key, and fills an empty name and number from the scheme.
 * Timestamp fields for the CheckUpdate strategy and the filter columns are chosen in a
 * metadata-property popup. closedCallBack routes the popup's answer by action id, and a timestamp
 * answer rebuilds the comparison expression. Save is blocked on duplicate parameter names or on
 * empty timestamp settings, and the parameter names feed the filter-value combo.
 */
package kd.isc.iscb.formplugin.comp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.AutoMappingUtil;
import kd.isc.iscb.formplugin.util.CompareUtil;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompFormPlugin extends AbstractFormPlugin implements CellClickListener {

  /**
   * Matches a parenthesized run of digits such as "(3)"; getMax uses only the first match found in
   * each name.
   */
  private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\(\\d+\\))");

  private static final String ISC_DATA_COMP_EXE = "isc_data_comp_exe";
  private static final String ACTION_GET_TS_FIELD = "get_ts_field";
  private static final String ACTION_GET_FILTER = "get_filter";
  private static final String ISC_DATA_COPY = "isc_data_copy";
  private static final String DATA_COPY_ID = "data_copy_id";
  private static final String TARGET_SCHEMA_ID = "target_schema_id";
  private static final String SOURCE_SCHEMA_ID = "source_schema_id";
  private static final String FILTER_VALUE_VAR = "filter_value_var";
  private static final String NUMBER = "number";
  private static final String ISC_DATA_COMP = "isc_data_comp";
  private static final String NAME = "name";
  private static final String DATA_COPY = "data_copy";
  private static final String PARAM_NAME = "param_name";
  private static final String PARAMS_ENTRYENTITY = "params_entryentity";

  private static final String STRATEGY_CHECK_UPDATE = "CheckUpdate";
  private static final String STRATEGY = "strategy";
  private static final String DATA_SCOPE = "data_scope";
  private static final String TS_EXPR = "ts_expr";
  private static final String TAR_TS_FIELD = "tar_ts_field";
  private static final String SRC_TS_FIELD = "src_ts_field";
  private static final String BTN_VECTORAP1 = "vectorap1";
  private static final String BTN_VECTORAP = "vectorap";
  private static final String FILTER_COLUMN = "filter_column";
  private static final String FILTER_LABEL = "filter_label";
  /**
   * Same key as DATA_SCOPE, so both constants name the filter entry grid.
   */
  private static final String FILTER_ENTRIES = "data_scope";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Double clicks on the filter grid open the property picker; the two buttons pick the source
    // and target timestamp fields.
    EntryGrid filterEntries = this.getView().getControl(FILTER_ENTRIES);
    filterEntries.addCellClickListener(this);
    addClickListeners(BTN_VECTORAP, BTN_VECTORAP1);
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    String strategy = D.s(this.getModel().getValue(STRATEGY));
    // Only hides here; later strategy changes are handled in propertyChanged, which shows or hides
    // the same five controls.
    if (!STRATEGY_CHECK_UPDATE.equals(strategy)) {
      this.getView().setVisible(Boolean.FALSE, SRC_TS_FIELD, TAR_TS_FIELD, TS_EXPR, BTN_VECTORAP, BTN_VECTORAP1);
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Combo items are derived from the current parameter rows rather than stored, so they are
    // rebuilt once the data is bound.
    initFilterParamsCombo();
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);

    if (args.getSource() instanceof Save) {
      // The duplicate parameter check runs first and cancels the save before any timestamp checks.
      if (CustomFunctionUtil.isEntryDuplicate(PARAMS_ENTRYENTITY, PARAM_NAME, this.getModel(), this.getView())) {
        args.setCancel(true);
        return;
      }
      String strategy = D.s(this.getModel().getValue(STRATEGY));
      // The three checks run in order, and the first empty value shows its message and cancels.
      if (STRATEGY_CHECK_UPDATE.equals(strategy)) {
        //检验时间戳与表达式是否为空
        if (StringUtil.isEmpty(D.s(this.getModel().getValue(SRC_TS_FIELD)))) {
          this.getView().showTipNotification(ResManager.loadKDString("\"源单时间戳属性\"不能为空！", "DataCompFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), 10000);
          args.setCancel(true);
          return;
        }
        if (StringUtil.isEmpty(D.s(this.getModel().getValue(TAR_TS_FIELD)))) {
          this.getView().showTipNotification(ResManager.loadKDString("\"目标单时间戳属性\"不能为空！", "DataCompFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), 10000);
          args.setCancel(true);
          return;
        }
        if (StringUtil.isEmpty(D.s(this.getModel().getValue(TS_EXPR)))) {
          this.getView().showTipNotification(ResManager.loadKDString("\"判断表达式\"不能为空！", "DataCompFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), 10000);
          // No return follows, so execution reaches the status assignment below even when this
          // check cancels.
          args.setCancel(true);
        }
      }
      // Reached by every save that passes the checks above.
      this.getModel().setValue("status", Character.valueOf('C'));
    }

  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String name = e.getProperty().getName();
    ChangeData[] changeSet = e.getChangeSet();

    Object newValue = null;
    int rowIndex = -1;
    // Only the first change entry is used; with an empty change set newValue stays null and
    // rowIndex stays -1.
    if (changeSet.length > 0) {
      newValue = changeSet[0].getNewValue();
      rowIndex = e.getChangeSet()[0].getRowIndex();
    }

    if (STRATEGY.equals(name)) {
      // Any value other than the CheckUpdate string, null included, hides the timestamp controls.
      if (STRATEGY_CHECK_UPDATE.equals(newValue)) {
        this.getView().setVisible(Boolean.TRUE, SRC_TS_FIELD, TAR_TS_FIELD, TS_EXPR, BTN_VECTORAP, BTN_VECTORAP1);
      } else {
        this.getView().setVisible(Boolean.FALSE, SRC_TS_FIELD, TAR_TS_FIELD, TS_EXPR, BTN_VECTORAP, BTN_VECTORAP1);
      }
    }else if(PARAM_NAME.equals(name)){
      // The duplicate check only warns, and the row keeps the value; the save check later cancels.
      // The combo is rebuilt so it shows the new name.
      checkSameParamName(newValue, rowIndex);
      initFilterParamsCombo();
    }else if (DATA_COPY.equals(name) && (newValue instanceof DynamicObject)) {
      DynamicObject object = (DynamicObject) newValue;
      // Reloads the scheme by primary key to read its source schema and mapping entries.
      DynamicObject schema = BusinessDataServiceHelper.loadSingle(object.getPkValue(), ISC_DATA_COPY);

      DynamicObject sourceSchema = (DynamicObject) schema.get("source_schema");
      DynamicObject src = BusinessDataServiceHelper.loadSingle(sourceSchema.getPkValue(), "isc_metadata_schema");
      String type = D.s(src.get("type"));
      // Only ENTITY, TABLE and VIEW source types are accepted, case-insensitively; anything else
      // clears the selection. If clearing re-enters this method, the instanceof check skips the
      // null value.
      if (!"ENTITY".equalsIgnoreCase(type) && !"TABLE".equalsIgnoreCase(type)
          && !"VIEW".equalsIgnoreCase(type)) {
        this.getView().showTipNotification(String.format(ResManager.loadKDString("不支持源集成对象类型为 \"%s \" 的集成方案", "DataCompFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]), type), 10000);
        this.getModel().setValue(DATA_COPY, null);
        return;
      }

      DynamicObjectCollection mapping_collection = (DynamicObjectCollection) schema.get("mapping_entries");

      boolean hasCandidateKey = false;
      // For each candidate-key row, a target column without a dot that has no source column
      // rejects the scheme. A dotted target column with an empty source passes.
      for (DynamicObject obj : mapping_collection) {
        if (obj.getBoolean("candidate_key")) {
          hasCandidateKey = true;
          String srcColumn = D.s(obj.get("mapping_src_column"));
          String tarColumn = D.s(obj.get("mapping_tar_column"));
          // 暂不支持 源字段为固定值数据同步
          if (tarColumn != null && tarColumn.indexOf('.') < 0 && srcColumn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持候选键字段对应的源单字段为空的集成方案", "DataCompFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), 10000);
            this.getModel().setValue(DATA_COPY, null);
            return;
          }
        }
      }
      // At least one candidate-key row is required.
      if (!hasCandidateKey) {
        this.getView().showTipNotification(ResManager.loadKDString("不支持没有候选键字段的集成方案", "DataCompFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), 10000);
        this.getModel().setValue(DATA_COPY, null);
        return;
      }
      // Both helpers write only when the current name or number is empty, so values the user typed
      // are kept.
      setName(schema);
      setNumber(schema);
    }
  }

  /**
   * The new value is compared with every row except the edited one, and the message is shown once
   * at the first match. A null new value matches nothing.
   */
  private void checkSameParamName(Object newValue,int rowIndex) {
    DynamicObjectCollection param_entries = this.getModel().getEntryEntity(PARAMS_ENTRYENTITY);
    int i = -1;
    for (DynamicObject param_entry : param_entries) {
      i++;
      String paramsName = param_entry.getString(PARAM_NAME);
      String s = D.s(newValue);
      if(s == null) continue;
      if(i != rowIndex && s.equals(paramsName)){
        this.getView().showTipNotification(String.format(ResManager.loadKDString("参数名%s重复,请重新输入。", "DataCompFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]), newValue), 5000);
        return;
      }
    }
  }

  private void setName(DynamicObject schema) {
    String name1 = this.getModel().getValue(NAME).toString();
    if (StringUtil.isEmpty(name1)) {
      String schemaName = schema.getString(NAME);
      // Example: scheme "Orders" gives "Orders-数据对比". If that name and "Orders-数据对比(2)" already
      // exist, getMax returns 3 and the name becomes "Orders-数据对比(3)". If only the plain name
      // exists, the suffix is "(1)".
      String compName = String.format(ResManager.loadKDString("%s-数据对比", "DataCompFormPlugin_17", "isc-iscb-platform-formplugin", new Object[0]), schemaName);
      DynamicObject[] objects = BusinessDataServiceHelper.load(ISC_DATA_COMP,
          NAME, new QFilter[] { new QFilter(NAME, "like", compName + "%") });
      if (objects.length == 0) {
        this.getModel().setValue(NAME, compName);
      } else {
        int max = getMax(objects, NAME);
        this.getModel().setValue(NAME, compName + "(" + max + ")");
      }
    }
  }

  private void setNumber(DynamicObject schema) {
    String number = this.getModel().getValue(NUMBER).toString();
    if (StringUtil.isEmpty(number)) {
      // Same suffix rule as setName, applied to the scheme number plus "-DATACOMP".
      String schemaNumber = schema.getString(NUMBER)+"-DATACOMP";
      DynamicObject[] objectsFN = BusinessDataServiceHelper.load(ISC_DATA_COMP,
          NUMBER, new QFilter[] { new QFilter(NUMBER, "like", schemaNumber + "%") });
      if (objectsFN.length == 0) {
        this.getModel().setValue(NUMBER, schemaNumber);
      } else {
        int max = getMax(objectsFN, NUMBER);
        this.getModel().setValue(NUMBER, schemaNumber + "(" + max + ")");
      }
    }
  }

  /**
   * Returns one more than the largest parenthesized number; names without one count as 0, so the
   * result is at least 1. The first "(digits)" anywhere in the name is used, so a scheme name that
   * itself contains "(5)" yields 6.
   */
  private int getMax(DynamicObject[] objectsFN, String number) {
    int max = 0;
    Pattern pattern = NUMBER_PATTERN;
    for (DynamicObject obj : objectsFN) {
      String name = obj.getString(number);
      Matcher matcher = pattern.matcher(name);
      if (matcher.find()) {
        String group = matcher.group();
        // Strips the parentheses from the matched group before parsing.
        int num = Integer.parseInt(group.substring(group.indexOf('(') + 1, group.indexOf(')')));
        max = Math.max(max, num);
      }
    }
    return max + 1;
  }

  public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    // Rebuilding after a parameter row is deleted drops that row's name from the filter-value
    // combo.
    if(PARAMS_ENTRYENTITY.equals(e.getEntryProp().getName())){
      initFilterParamsCombo();
    }
  }
  /**
   * Replaces all combo items with one item per non-empty parameter name, using the name as both
   * value and caption; duplicate names give duplicate items.
   */
  private void initFilterParamsCombo() {
    DynamicObjectCollection param_entries = this.getModel().getEntryEntity(PARAMS_ENTRYENTITY);
    ComboEdit filter_value_var = this.getView().getControl(FILTER_VALUE_VAR);
    List<ComboItem> items = new ArrayList<>();
    for (DynamicObject param_entry : param_entries) {
      ComboItem comboItem = new ComboItem();
      String paramsName = param_entry.getString(PARAM_NAME);
      if (StringUtil.isEmpty(paramsName)){
        continue;
      }
      comboItem.setValue(paramsName);
      comboItem.setCaption(new LocaleString(paramsName));
      items.add(comboItem);
    }
    filter_value_var.setComboItems(items);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Object src = evt.getSource();
    String key = ((Control) src).getKey();
    if (BTN_VECTORAP.equals(key)) {
      // The index travels as $row and comes back to setTimeStamp, where 1 writes the source field
      // and any other value writes the target field.
      getTsField(SOURCE_SCHEMA_ID, 1);
    } else if (BTN_VECTORAP1.equals(key)) {
      getTsField(TARGET_SCHEMA_ID, 2);
    }
  }

  private void getTsField(String schema_id, int index) {
    // A value of 0 means no scheme has been chosen yet.
    long srcId = (long) this.getModel().getValue(DATA_COPY_ID);
    if (srcId == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请先选择集成方案！", "DataCompFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
      return;
    }
    DynamicObject object = BusinessDataServiceHelper.loadSingle(srcId, ISC_DATA_COPY);
    // schema_id is either source_schema_id or target_schema_id, so the picker lists the properties
    // of that side.
    Object source_schema_id = object.get(schema_id);
    Map<String, Object> param = new HashMap<>();
    param.put("id", source_schema_id);
    param.put("$row", index);
    // The picker's answer returns through closedCallBack under ACTION_GET_TS_FIELD.
    FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "DataCompFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]), param, ACTION_GET_TS_FIELD);
  }

  @Override
  public void cellClick(CellClickEvent cellClickEvent) {
  }

  @Override
  public void cellDoubleClick(CellClickEvent cellClickEvent) {
    long srcId = D.l(this.getModel().getValue(DATA_COPY_ID));
    if (srcId == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请先选择集成方案!", "DataCompFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
      return;
    }
    String fieldKey = cellClickEvent.getFieldKey();
    DynamicObject object = BusinessDataServiceHelper.loadSingle(srcId, ISC_DATA_COPY);
    Object source_schema_id = object.get(SOURCE_SCHEMA_ID);
    // Only the filter column and label cells open the picker, and only when the scheme has a
    // source schema id; the clicked row goes along as $row.
    if (fieldKey.equals(FILTER_COLUMN) || fieldKey.equals(FILTER_LABEL)) {
      if (D.l(source_schema_id) != 0) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", source_schema_id);
        param.put("$row", cellClickEvent.getRow());
        FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "DataCompFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]), param, ACTION_GET_FILTER);
      }
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    String action = evt.getActionId();
    // A list answer is handed to AutoMappingUtil as a whole, and a single map answer fills the row
    // named by its $row.
    if (action.equals(ACTION_GET_FILTER)) {
      Object returnData = evt.getReturnData();
      if (returnData instanceof List) {
        List<Map<String, Object>> data = (List) returnData;
        AutoMappingUtil.setReturnListValues(data, this.getView());
      } else {
        setReturnValues(returnData, action);
      }
    } else if (ACTION_GET_TS_FIELD.equals(action)) {
      Object returnData = evt.getReturnData();
      if (returnData instanceof Map) {
        Map<?, ?> map = (Map<?, ?>) returnData;
        Object rowValue = map.get("$row");
        if (rowValue != null) {
          setTimeStamp(map, rowValue);
        }
      }
      // Runs after every timestamp answer, even when the picker returned nothing.
      this.autoCreateExpr();
    } else if (StringUtils.equals(evt.getActionId(), "data_comp")) {
      this.getView().setStatus(OperationStatus.VIEW);
    } else if (StringUtils.equals(evt.getActionId(), "data_comp_param")) {
      this.getView().setStatus(OperationStatus.VIEW);
    }
  }

  /**
   * Both fields are stored as "field(type)" by setTimeStamp and parsed back here. Example:
   * "modifytime(datetime)" and "updated(datetime)" give "src.modifytime <= tar.updated". Any other
   * type pair, mismatched ones included, gets "==" after the warning. Nothing is written unless
   * both fields are set.
   */
  private void autoCreateExpr() {
    String src = D.s(this.getModel().getValue(SRC_TS_FIELD));
    String tar = D.s(this.getModel().getValue(TAR_TS_FIELD));
    if (src != null && tar != null) {

      int index = src.indexOf('(');
      String srcField = src.substring(0, index);
      String srcFieldType = src.substring(index + 1, src.indexOf(')'));
      int endIndex = tar.indexOf('(');
      String tarField = tar.substring(0, endIndex);
      String tarFieldType = tar.substring(endIndex + 1, tar.indexOf(')'));
      if (!srcFieldType.equalsIgnoreCase(tarFieldType)) {
        this.getView().showTipNotification(ResManager.loadKDString("源单时间戳属性类型与目标单时间戳属性类型不一样，请检查确认！", "DataCompFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]), 10000);
      }

      if ("datetime".equalsIgnoreCase(srcFieldType) && "datetime".equalsIgnoreCase(tarFieldType)) {
        this.getModel().setValue(TS_EXPR, "src." + srcField + " <= tar." + tarField);
      } else {
        this.getModel().setValue(TS_EXPR, "src." + srcField + " == tar." + tarField);
      }
    }
  }

  private void setTimeStamp(Map<?, ?> map, Object rowValue) {
    // The number sent as $row comes back as this value: 1 is the source side.
    int index = Integer.parseInt(rowValue.toString());
    Object number = map.get(NUMBER);
    String dataType = D.s(map.get("data_type"));
    // Builds the "field(type)" form that autoCreateExpr parses back.
    String field = number + "(" + dataType + ")";
    // Reference, multilingual, enum and entry types are refused; the null written below clears the
    // field, and autoCreateExpr then leaves the expression unchanged.
    if (dataType.contains("REF") || "ml_string".equalsIgnoreCase(dataType)
        || "ENUM".equalsIgnoreCase(dataType) || "ENTRIES".equalsIgnoreCase(dataType)) {
      this.getView().showTipNotification(ResManager.loadKDString("时间戳属性不支持REF、分录、多语言、枚举的类型", "DataCompFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
      field = null;
    }
    if (index == 1) {
      this.getModel().setValue(SRC_TS_FIELD, field);
    } else {
      this.getModel().setValue(TAR_TS_FIELD, field);
    }
  }

  private void setReturnValues(Object data, String action) {
    // Only a map that carries $row is applied; anything else is ignored.
    if (data instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) data;
      Object rowValue = map.get("$row");
      if (rowValue != null) {
        int index = Integer.parseInt(rowValue.toString());
        if (action.equals(ACTION_GET_FILTER)) {
          setFilterColumnValues(map, index);
        }
      }
    }
  }

  private void setFilterColumnValues(Map<?, ?> data, int index) {
    // Copies the picked property's number and name into the filter row, then refreshes the grid so
    // the change shows.
    DynamicObject row = this.getModel().getEntryRowEntity(FILTER_ENTRIES, index);
    row.set(FILTER_COLUMN, data.get(NUMBER));
    row.set(FILTER_LABEL, data.get(NAME));
    this.getView().updateView(FILTER_ENTRIES);
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    String operateKey = args.getOperateKey();
    // A successful save switches to view status. exec_comp1 reloads the saved record and runs the
    // comparison. comp_result1 opens the execution list with the data_comp callback.
    if ("save".equals(operateKey)) {
      setPageView(args);
    } else if ("exec_comp1".equals(operateKey)) {
      Object pkValue = this.getModel().getDataEntity().getPkValue();
      if (pkValue != null) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "isc_data_comp");
        CompareUtil.comp(this, dynamicObject);
      }
    } else if ("comp_result1".equals(operateKey)) {
      FormOpener.showList(this, ISC_DATA_COMP_EXE, "data_comp", args);
      setPageView(args);
    }
  }

  private void setPageView(AfterDoOperationEventArgs args) {
    // The form switches to view status only when the operation succeeded; on failure it stays
    // editable.
    boolean success = args.getOperationResult().isSuccess();
    if (success) {
      this.getView().setStatus(OperationStatus.VIEW);
    }
  }
}
