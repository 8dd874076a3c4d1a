/*
 * Runs a six-step wizard that builds a data copy scheme. The user picks a source data source and
 * integration object, then target ones, fills in base info, saves the field mapping, sets the
 * target actions, and finally saves a start scheme (trigger). Four embedded sub-forms (base info,
 * action, field mapping, trigger) are shown in containers, and their page ids are cached under
 * their type keys so that getSubView can find them. The current step lives in the page cache under
 * "index" and is advanced by click(). Each Next first validates, then copies values between
 * sub-view models and pushes them with sendFormAction. Saving dispatches a toolbar save click to a
 * sub-page remotely and throws KDBizException when the returned client actions report an error.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.meta.SyncMetaJobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 配置向导处理类
 */
public class DataCopyGuideFormPlugin extends AbstractFormPlugin implements WizardStepsListener, TreeNodeClickListener,
        ListRowClickListener, SearchEnterListener, RowClickEventListener {
    /**
     * Keys of the four bill lists: source data sources, source objects, target data sources and
     * target objects. A data source's primary key is matched against the object list's GROUP
     * field.
     */
    private static final String SRC_DATA_SOURCE = "billlistap";
    private static final String SRC_META = "billlistap1";
    private static final String TAR_DATA_SOURCE = "billlistap3";
    private static final String TAR_META = "billlistap11";
    /**
     * Search box keys; search() pairs each one with one of the lists above.
     */
    private static final String SEARCH_SRC_SOURCE = "searchsrcsource";
    private static final String SEARCH_SRC_META = "searchsrcmeta";
    private static final String SEARCH_TAR_SOURCE = "searchtarsource";
    private static final String SEARCH_TAR_META = "searchtarmeta";
    /**
     * Wizard step numbers, stored as strings in the page cache under INDEX; click() moves from
     * PAGE_ONE to PAGE_SIX and PREV_STEP decrements.
     */
    private static final int PAGE_ONE = 1;
    private static final int PAGE_TWO = 2;
    private static final int PAGE_THREE = 3;
    private static final int PAGE_FOUR = 4;
    private static final int PAGE_FIVE = 5;
    private static final int PAGE_SIX = 6;
    private static final String INDEX = "index";
    /**
     * Button keys; initialize() toggles the same buttons by their literal names.
     */
    private static final String NEXT_STEP = "btnnext";
    private static final String PREV_STEP = "btnprev";
    private static final String BTN_OUT = "btnout";
    private static final String BTN_OVER = "btnover";
    private static final String BTN_NEW_TRIGGER = "btnnew";
    private static final String MODIFY_TRIGGER = "btnmodify";
    private static final String BAR_SAVE_TRIGGER = "barsave";
    /**
     * Entity and form numbers that are queried or opened by this plugin.
     */
    private static final String ISC_CONNECTION_TYPE = "isc_connection_type";
    private static final String ISC_DATABASE_LINK = "isc_database_link";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String ISC_DATA_SOURCE = "isc_data_source";
    private static final String ISC_DATA_COPY = "isc_data_copy";
    private static final String ISC_DATA_COPY_GUIDE = "isc_data_copy_guide";
    private static final String ISC_TRIGGER_GUIDE = "isc_trigger_guide";
    /**
     * Field on integration objects that holds their data source id; every object-list filter
     * matches on it.
     */
    private static final String GROUP = "group";
    /**
     * Role keys of the embedded sub-forms. Each one is also the page-cache key for that sub-page's
     * id and the "type" custom parameter it is opened with.
     */
    private static final String BASE_INFO = "base_info";
    private static final String FIELD_MAPPING = "field_mapping";
    private static final String ACTION = "action";
    private static final String TRIGGER = "trigger";
    /**
     * Entry on this form listing the trigger types, one row per TriggerType value, filled in
     * afterBindData.
     */
    private static final String TRIGGER_TYPE_ENTITY = "entryentity";

    /**
     * Field names that exist on more than one sub-form model, so their values can be copied
     * across.
     */
    private static final String DATA_COPY = "data_copy";
    private static final String TARGET_ACTIONS = "target_actions";
    private static final String TARGET_SCHEMA = "target_schema";
    private static final String SOURCE_SCHEMA = "source_schema";
    /**
     * Callback id of the exit confirmation, handled in callBackYes.
     */
    private static final String CLOSE_VIEW = "close_view";
    private static final String TRIGGER_TYPE = "trigger_type";

    /**
     * Wires buttons, lists, toolbars, search boxes and the wizard to this plugin, and starts all
     * four bill lists with no rows selected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        /* 添加所有按钮监听 */
        // 向导状态按钮
         addClickListeners("buttonap2", "buttonap3", "buttonap4", "buttonap5", "buttonap6", "buttonap7", "buttonap71");
        addClickListeners("buttonap51", "buttonap72", "buttonap61", "buttonap21", "buttonap31", "buttonap41",
                "buttonap711");

        EntryGrid filterEntries = this.getView().getControl(TRIGGER_TYPE_ENTITY);
        filterEntries.addRowClickListener(this);

        // The data source lists report row clicks so that listRowClick can re-filter the matching
        // object list.
        BillList srcDatasource = this.getControl(SRC_DATA_SOURCE);
        srcDatasource.addListRowClickListener(this);
        srcDatasource.setSelectedAll(false);
        BillList tarDatasource = this.getControl(TAR_DATA_SOURCE);
        tarDatasource.addListRowClickListener(this);
        tarDatasource.setSelectedAll(false);

        BillList src = this.getControl(SRC_META);
        src.addListRowClickListener(this);
        src.setSelectedAll(false);
        BillList tar = this.getControl(TAR_META);
        tar.addListRowClickListener(this);
        tar.setSelectedAll(false);

        // A filter is added here only if a data source row is already selected when listeners are
        // registered; otherwise the object lists stay unfiltered until a data source row is
        // clicked or a search is run.
        this.addFilter(srcDatasource, src);
        this.addFilter(tarDatasource, tar);

        // 下一步上一步按钮
        addClickListeners(NEXT_STEP, PREV_STEP, BTN_OUT, BTN_OVER, BTN_NEW_TRIGGER, MODIFY_TRIGGER);
        // 主流程向导
        Wizard wizard = this.getControl("wizardap");
        wizard.addWizardStepsListener(this);
        // 数据源及集成对象工具栏
        Toolbar srcSourceBar = this.getView().getControl("advcontoolbarap");
        srcSourceBar.addItemClickListener(this);
        Toolbar srcMetaBar = this.getView().getControl("advcontoolbarap1");
        srcMetaBar.addItemClickListener(this);
        Toolbar tarSourceBar = this.getView().getControl("advcontoolbarap2");
        tarSourceBar.addItemClickListener(this);
        Toolbar tarMetaBar = this.getView().getControl("advcontoolbarap11");
        tarMetaBar.addItemClickListener(this);
        // 搜索框
        Search searchSrcSource = this.getControl(SEARCH_SRC_SOURCE);
        searchSrcSource.addEnterListener(this);
        Search searchSrcMeta = this.getControl(SEARCH_SRC_META);
        searchSrcMeta.addEnterListener(this);
        Search searchTarSource = this.getControl(SEARCH_TAR_SOURCE);
        searchTarSource.addEnterListener(this);
        Search searchTarMeta = this.getControl(SEARCH_TAR_META);
        searchTarMeta.addEnterListener(this);
    }

    /**
     * Registers a set-filter listener that limits metaList to objects whose group equals the first
     * selected data source's key, and returns without registering when nothing is selected. The
     * filter is built once, so later selection changes go through filterMetaList instead.
     */
    private void addFilter(BillList datasourceList, BillList metaList) {
        ListSelectedRowCollection srcDatasourceSelectedRows = datasourceList.getSelectedRows();
        Object[] primaryKeyValues = srcDatasourceSelectedRows.getPrimaryKeyValues();
        if (primaryKeyValues.length < 1) {
            return;
        }
        // Only the first selected key is used, converted to long with D.l.
        QFilter filter = new QFilter(GROUP, "=", D.l(primaryKeyValues[0]));
        metaList.addSetFilterListener(event -> event.getQFilters().add(filter));
    }

    /**
     * Sets navigation buttons from the cached step. Step 0 or 1 shows only Next; step 6 shows
     * Prev, Finish and New but hides Next; any other step shows Prev and Next and hides Finish and
     * New.
     */
    @Override
    public void initialize() {
        super.initialize();
        int index = D.i(this.getPageCache().get(INDEX));
        if (index == 0 || index == 1) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"btnprev", "btnover", "btnnew"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"btnnext"});
        } else if (index == 6) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"btnnext"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"btnprev", "btnover", "btnnew"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"btnover", "btnnew"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"btnprev", "btnnext"});
        }
    }

    /**
     * Dispatches on the key of the Search control that fired. Data source searches filter by name
     * or number; object searches also keep the restriction to the selected data source. An unknown
     * key shows a tip.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String key = ((Search)evt.getSource()).getKey();
        switch (key) {
            case SEARCH_SRC_SOURCE:
                // 搜索数据源
                this.searchSource(SRC_DATA_SOURCE, SEARCH_SRC_SOURCE);
                break;
            case SEARCH_SRC_META:
                // 搜索元数据
                this.searchMeta(SRC_META, SRC_DATA_SOURCE, SEARCH_SRC_META);
                break;
            case SEARCH_TAR_SOURCE:
                this.searchSource(TAR_DATA_SOURCE, SEARCH_TAR_SOURCE);
                break;
            case SEARCH_TAR_META:
                this.searchMeta(TAR_META, TAR_DATA_SOURCE, SEARCH_TAR_META);
                break;
            default:
                this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("未知搜索：%s",
                                "DataCopyGuideFormPlugin_21", "isc-iscb-platform-formplugin"), key));
        }
    }

    /**
     * Replaces every QFilter on the object list with one filter combining the selected data
     * source's group and the search text, then refreshes the list. Clearing first keeps repeated
     * searches from piling up filters.
     */
    private void searchMeta(String meta, String dataSource, String searchMeta) {
        BillList srcMetaList = this.getControl(meta);
        List<QFilter> srcMetaFilters = srcMetaList.getFilterParameter().getQFilters();
        srcMetaFilters.clear();
        srcMetaFilters.add(getSearchMetaFilters(dataSource, searchMeta));
        this.getView().updateView(meta);
    }

    /**
     * Replaces the data source list's filters with the search-text filter and refreshes it, so
     * each search starts from an empty filter list.
     */
    private void searchSource(String dataSource, String searchSource) {
        BillList srcSourceList = this.getControl(dataSource);
        List<QFilter> srcFilters = srcSourceList.getFilterParameter().getQFilters();
        srcFilters.clear();
        srcFilters.add(getSearchFilters(searchSource));
        this.getView().updateView(dataSource);
    }

    /**
     * With no selected data source, returns the search filter alone; otherwise returns group = key
     * AND search filter. For example, data source 101 selected and text "ord" give group=101 and
     * (name ilike %ord% or number ilike %ord%).
     */
    private QFilter getSearchMetaFilters(String dataSourceKey, String searchMetaKey) {
        QFilter datasourceFilter = getDatasourceSelectRow(dataSourceKey);
        QFilter searchFilter = getSearchFilters(searchMetaKey);
        if (datasourceFilter == null) {
            return searchFilter;
        }
        return datasourceFilter.and(searchFilter);
    }

    /**
     * Builds a case-insensitive contains-match on name or number. It returns null when the control
     * is not found or its search key converts to null. For example, "abc" becomes name ilike
     * "%abc%" or number ilike "%abc%".
     */
    private QFilter getSearchFilters(String key) {
        Search search = this.getControl(key);
        QFilter filter;
        if (search != null) {
            String searchKey = D.s(search.getSearchKey());
            if (searchKey != null) {
                filter = new QFilter("name", "ilike", "%" + searchKey + "%");
                return filter.or(new QFilter("number", "ilike", "%" + searchKey + "%"));
            }
        }
        return null;
    }

    /**
     * Returns a group filter for the first selected row's key in the given data source list, or
     * null when no row is selected.
     */
    private QFilter getDatasourceSelectRow(String key) {
        BillList srcSourceList = this.getControl(key);
        Object[] sources = srcSourceList.getSelectedRows().getPrimaryKeyValues();
        QFilter datasourceFilter;
        if (sources.length < 1) {
            datasourceFilter = null;
        } else {
            datasourceFilter = new QFilter(GROUP, "=", D.l(sources[0]));
        }
        return datasourceFilter;
    }

    /**
     * Ignores events without a current row and events whose source is not a BillList.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        if (currentListSelectedRow == null) {
            return;
        }
        Object source = evt.getSource();
        if (source instanceof BillList) {
            this.billListClick(currentListSelectedRow, (BillList)source);
        }
    }

    /**
     * Only the two data source lists cause re-filtering; clicks on the object lists fall through
     * with no effect here.
     */
    private void billListClick(ListSelectedRow currentListSelectedRow, BillList billList) {
        String key = billList.getKey();
        Object pk = currentListSelectedRow.getPrimaryKeyValue();
        if (SRC_DATA_SOURCE.equals(key)) {
            this.filterMetaList(pk, SRC_META, SEARCH_SRC_META);
        } else if (TAR_DATA_SOURCE.equals(key)) {
            this.filterMetaList(pk, TAR_META, SEARCH_TAR_META);
        }
    }

    /**
     * Sets the object list's filter to group equals the clicked data source, combined with that
     * list's current search text, then refreshes it. A prior search therefore survives a change of
     * data source.
     */
    private void filterMetaList(Object pk, String meta, String searchMeta) {
        BillList metaList = this.getControl(meta);
        FilterParameter filterParameter = metaList.getFilterParameter();
        filterParameter.setFilter(new QFilter(GROUP, "=", pk));
        // Uses the raw primary key value, whereas addFilter and getDatasourceSelectRow convert it
        // with D.l first.
        filterParameter.setFilter(new QFilter(GROUP, "=", pk).and(getSearchFilters(searchMeta)));
        this.getView().updateView(meta);
    }

    /**
     * For the exit operation, asks for a Yes/No confirmation; the actual close happens in
     * confirmCallBack under the CLOSE_VIEW id.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate operation = (AbstractOperate)source;
            String operateKey = operation.getOperateKey();
            if (BTN_OUT.equals(operateKey)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE_VIEW, this);
                this.getView().showConfirm(ResManager.loadKDString("是否确定退出？", "DataCopyGuideFormPlugin_1",
                        "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
            }
        }
    }

    /**
     * After the save operation, saves the trigger sub-page. saveTrigger throws when the save
     * reports an error, so the success tip is only shown after a successful save. "msg_notify"
     * opens message notification setup.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate operation = (AbstractOperate)source;
            String operateKey = operation.getOperateKey();
            if (BAR_SAVE_TRIGGER.equals(operateKey)) {
                this.saveTrigger();
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "保存成功，启动方案需要启用后才能使用，使用前请到启动方案列表中启用。", "DataCopyGuideFormPlugin_2",
                        "isc-iscb-platform-formplugin"));
            } else if ("msg_notify".equals(operateKey)) {
                createMsgNotify();
            }
        }
    }

    /**
     * 跳转至消息通知配置界面
     */
    private void createMsgNotify() {
        // An id of 0 means the trigger sub-form has not been saved yet, so there is no id to link
        // a notification to.
        long triggerId = D.l(this.getSubView(TRIGGER).getModel().getValue("id"));
        if (triggerId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存启动方案。", "DataCopyGuideFormPlugin_3",
                    "isc-iscb-platform-formplugin"));
        } else {
            // Passes the saved trigger id as "guide_trigger" to the new notification form.
            Map<String, Object> param = new HashMap<>(2);
            param.put("guide_trigger", triggerId);
            FormOpener.showAddNew(this, "isc_message_notification", param);
        }
    }

    /**
     * 保存启动方案，并刷新启动方案界面
     */
    private void saveTrigger() {
        // Saves the trigger sub-page by its cached page id, then sends that view's pending actions
        // so the client shows the saved state.
        String triggerPageId = (String)this.getPageCache().get(TRIGGER);
        saveOperation(triggerPageId);
        BillView triggerView = this.getSubView(TRIGGER);
        this.getView().sendFormAction(triggerView);
    }

    /**
     * Acts only on Yes. Any exception from the follow-up is shown as an error message instead of
     * propagating out of the callback.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callback = evt.getCallBackId();
        try {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.callBackYes(callback);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private void callBackYes(String callback) {
        // The exit confirmation and the final "createCompleted" confirmation both close the
        // wizard.
        if (CLOSE_VIEW.equals(callback) || "createCompleted".equals(callback)) {
            this.getView().close();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 选中行改变时，仅未保存的启动方案允许修改启动类型
        if (evt.getRow() < 0) {
            return;
        }
        // The entity is taken from the grid's first selected row, not from evt.getRow(); its title
        // is mapped to a trigger type code.
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        DynamicObject entryRowEntity =
                this.getModel().getEntryRowEntity(TRIGGER_TYPE_ENTITY, entryGrid.getSelectRows()[0]);
        if (entryRowEntity != null) {
            String title = entryRowEntity.getString("title");
            String typeCode = TriggerType.getCodeByTitle(title);
            this.setTriggerType(typeCode);
        }
    }

    /**
     * Returns early when the trigger sub-form has no data loaded. An unsaved trigger (id 0) takes
     * the new type and is pushed to the client. A saved trigger keeps its type: choosing a
     * different one warns and re-selects the grid row of the old type by its seq.
     */
    private void setTriggerType(String selectType) {
        BillView triggerView = this.getSubView(TRIGGER);
        IDataModel triggerModel = triggerView.getModel();
        if (!triggerModel.isDataLoaded()) {
            return;
        }
        long id = D.l(triggerModel.getValue("id"));
        if (id == 0L) {
            triggerModel.setValue(TRIGGER_TYPE, selectType);
            this.getView().sendFormAction(triggerView);
        } else {
            String oldType = D.s(triggerModel.getValue(TRIGGER_TYPE));
            if (!oldType.equals(selectType)) {
                this.getView().showTipNotification(ResManager.loadKDString("已经创建的启动方案不可修改启动类型。",
                        "DataCopyGuideFormPlugin_4", "isc-iscb-platform-formplugin"));
                clickTriggerType(TriggerType.getSeqByCode(oldType));
            }
        }
    }

    /**
     * Dispatches toolbar items. Source and target variants share helpers parameterised by list
     * key, and "new link" and "new data source" open the same form for both sides. Unknown keys
     * show a tip.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "newsrclink":
            case "newtarlink":
                // 新建连接
                FormOpener.showForm(this, "isc_database_link_chose", null);
                break;
            case "viewsrclink":
                // 查看数据库链接
                this.viewLinkByDatasource(SRC_DATA_SOURCE);
                break;
            case "newsrcsource":
            case "newtarsource":
                FormOpener.showAddNew(this, ISC_DATA_SOURCE, null);
                break;
            case "viewsrcsource":
                // 查看数据源
                this.viewDatasource(SRC_DATA_SOURCE);
                break;
            case "refreshsrcsource":
                // 刷新数据源
                this.refreshBillList(SRC_DATA_SOURCE);
                break;
            case "viewsrcmeta":
                // 查看元数据对象
                this.openMetaBill(SRC_META);
                break;
            case "newsrcmeta":
                // 新建集成对象
                this.createMetaData(SRC_DATA_SOURCE);
                break;
            case "modifysrcmeta":
                // 编辑集成对象
                this.modifyMetaData(SRC_META);
                break;
            case "syncsrcmeta":
                // 同步元数据
                this.syncMetaData(SRC_DATA_SOURCE);
                break;
            case "refreshsrcmeta":
                // 刷新集成对象
                this.refreshBillList(SRC_META);
                break;
            case "viewtarlink":
                this.viewLinkByDatasource(TAR_DATA_SOURCE);
                break;
            case "refreshtarsource":
                this.refreshBillList(TAR_DATA_SOURCE);
                break;
            case "viewtarmeta":
                this.openMetaBill(TAR_META);
                break;
            case "viewtarsource":
                this.viewDatasource(TAR_DATA_SOURCE);
                break;
            case "newtarmeta":
                this.createMetaData(TAR_DATA_SOURCE);
                break;
            case "modifytarmeta":
                this.modifyMetaData(TAR_META);
                break;
            case "synctarmeta":
                this.syncMetaData(TAR_DATA_SOURCE);
                break;
            case "refreshtarmeta":
                this.refreshBillList(TAR_META);
                break;
            default:
                this.getView().showTipNotification(String
                        .format(ResManager.loadKDString("方案向导，未知按钮：%s", "DataCopyGuideFormPlugin_22", "isc-iscb-platform-formplugin"), itemKey));
        }
    }

    /**
     * 新建对象
     */
    private void createMetaData(String key) {
        // Opens a new integration object form with the first selected data source's key passed as
        // "guide_datasource", or shows a tip when no data source is selected.
        Map<String, Object> param = new HashMap<>(12);
        BillList sourceBillList = this.getControl(key);
        ListSelectedRowCollection selectedRows = sourceBillList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择数据源。", "DataCopyGuideFormPlugin_6", "isc-iscb-platform-formplugin"));
        } else {
            param.put("guide_datasource", selectedRows.getPrimaryKeyValues()[0]);
            FormOpener.showAddNew(this, ISC_METADATA_SCHEMA, param);
        }
    }

    /**
     * Reloads the list's rows, keeping its current filters.
     */
    private void refreshBillList(String key) {
        BillList billList = this.getControl(key);
        billList.refresh();
    }

    /**
     * 同步元数据
     */
    private void syncMetaData(String key) {
        // Starts a metadata sync job for the first selected data source, its key converted to
        // long, through FormOpener.startJob. Shows a tip and stops when none is selected.
        BillList datasource = this.getControl(key);
        Object[] pks = datasource.getSelectedRows().getPrimaryKeyValues();
        if (pks.length < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择数据源。", "DataCopyGuideFormPlugin_6", "isc-iscb-platform-formplugin"));
            return;
        }
        Job job = SyncMetaJobFactory.createJob(D.l(pks[0]), ResManager.loadKDString("同步元数据", "DataCopyGuideFormPlugin_7",
                "isc-iscb-platform-formplugin"));
        FormOpener.startJob(this, job);
    }

    /**
     * 编辑元数据对象
     */
    private void modifyMetaData(String key) {
        // Opens the first selected integration object modally in EDIT status. When the list has no
        // selection, only a tip is shown and the prepared parameter is discarded.
        BillShowParameter showMetaData = new BillShowParameter();
        showMetaData.setFormId(ISC_METADATA_SCHEMA);
        showMetaData.getOpenStyle().setShowType(ShowType.Modal);
        BillList srcMeta = this.getControl(key);
        Object[] pks = srcMeta.getSelectedRows().getPrimaryKeyValues();
        if (pks.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个集成对象。", "DataCopyGuideFormPlugin_8",
                    "isc-iscb-platform-formplugin"));
            return;
        }
        showMetaData.setPkId(pks[0]);
        showMetaData.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showMetaData);
    }

    /**
     * 查看元数据对象
     */
    private void openMetaBill(String key) {
        // Hands the first selected integration object's key to FormOpener.showView, or shows a tip
        // when none is selected.
        BillList meta = this.getControl(key);
        Object[] pks = meta.getSelectedRows().getPrimaryKeyValues();
        if (pks.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个集成对象。", "DataCopyGuideFormPlugin_8",
                    "isc-iscb-platform-formplugin"));
            return;
        }

        FormOpener.showView(this, ISC_METADATA_SCHEMA, pks[0]);
    }

    /**
     * 查看数据源
     */
    private void viewDatasource(String key) {
        // Opens the first selected data source modally in EDIT status, or shows a tip when none is
        // selected.
        BillShowParameter showDatasource = new BillShowParameter();
        showDatasource.setFormId(ISC_DATA_SOURCE);
        showDatasource.getOpenStyle().setShowType(ShowType.Modal);
        BillList datasource = this.getControl(key);
        Object[] pks = datasource.getSelectedRows().getPrimaryKeyValues();
        if (pks.length < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一个数据源。", "DataCopyGuideFormPlugin_9", "isc-iscb-platform-formplugin"));
            return;
        }
        showDatasource.setPkId(pks[0]);
        showDatasource.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showDatasource);
    }

    /**
     * 查看数据库链接
     */
    private void viewLinkByDatasource(String key) {
        // Resolves the link's form in three queries: the data source gives dblink_id, the link
        // gives database_type, and the connection type whose number equals that database_type
        // gives config_form. That form is opened modally in VIEW status on the link's id.
        BillShowParameter showLink = new BillShowParameter();
        showLink.getOpenStyle().setShowType(ShowType.Modal);
        BillList datasource = this.getControl(key);
        Object[] pks = datasource.getSelectedRows().getPrimaryKeyValues();
        if (pks.length < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一个数据源。", "DataCopyGuideFormPlugin_9", "isc-iscb-platform-formplugin"));
            return;
        }
        QFilter filter = new QFilter("id", "=", pks[0]);
        DynamicObject source = QueryServiceHelper.queryOne(ISC_DATA_SOURCE, "number,connection_type,dblink_id", new QFilter[]{filter});
        long dblink = source.getLong("dblink_id");
        // A dblink_id of 0, or a link row that cannot be found, means no connection is configured;
        // the tip names the data source's number.
        if (dblink == 0L) {
            String number = source.getString("number");
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("编码【%s】的数据源没有关联连接配置。", "DataCopyGuideFormPlugin_23", "isc-iscb-platform-formplugin"), number));
            return;
        }
        QFilter filter1 = new QFilter("id", "=", dblink);
        DynamicObject link = QueryServiceHelper.queryOne(ISC_DATABASE_LINK, "id,database_type", new QFilter[]{filter1});
        if (link == null) {
            String number = source.getString("number");
            this.getView().showTipNotification(String
                    .format(ResManager.loadKDString("编码【%s】的数据源没有关联连接配置。", "DataCopyGuideFormPlugin_23", "isc-iscb-platform-formplugin"), number));
            return;
        }
        // Connection types are looked up by number, which is what the link stores in
        // database_type.
        QFilter cnTypeFilter = new QFilter("number", "=", link.getString("database_type"));
        DynamicObject cnType =
                QueryServiceHelper.queryOne(ISC_CONNECTION_TYPE, "config_form", new QFilter[]{cnTypeFilter});

        showLink.setFormId(cnType.getString("config_form"));
        showLink.setPkId(dblink);
        showLink.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showLink);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String random = this.getRandom();
        // 显示基础信息
        showDataCopyView(random, "flexpanelap_base_info", BASE_INFO);
        // 显示操作配置
        showDataCopyView(random, "flexpanelap_action", ACTION);
        // 显示字段映射信息
        String fieldMappingPageId = showDataCopyView(random, "flexpanelap_mapping", FIELD_MAPPING);
        // 显示启动方案
        BillShowParameter showTrigger = new BillShowParameter();
        showTrigger.setFormId(ISC_TRIGGER_GUIDE);
        showTrigger.getOpenStyle().setShowType(ShowType.InContainer);
        showTrigger.getOpenStyle().setTargetKey("flexpanelap_trigger");
        showTrigger.setCustomParam("type", TRIGGER);
        String triggerPageId = TRIGGER + random;
        // The trigger form receives the field mapping page id as its "data_copy" parameter.
        showTrigger.setCustomParam(DATA_COPY, fieldMappingPageId);
        this.getPageCache().put(TRIGGER, triggerPageId);
        showTrigger.setPageId(triggerPageId);
        this.getView().showForm(showTrigger);
    }

    /**
     * A UUID with its hyphens removed: 32 hex characters.
     */
    private String getRandom() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Opens the shared data copy guide form in the given container, with "type" telling it which
     * role to play. It caches the page id under that type and returns it.
     */
    private String showDataCopyView(String random, String targetKey, String type) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(ISC_DATA_COPY_GUIDE);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCustomParam("type", type);
        String pageId = type + random;
        this.getPageCache().put(type, pageId);
        showParameter.setPageId(pageId);
        this.getView().showForm(showParameter);
        return pageId;
    }

    /**
     * Moves the wizard state on a button click. Every check throws KDBizException, so INDEX only
     * advances when the step's checks and saves succeed. Step 1 needs a source object. Step 2
     * needs a target object and fills both schemas into base info. Step 3 validates base info and
     * copies it to the mapping. Step 4 saves the mapping and spreads its id. Step 5 copies the
     * actions and saves again. Step 6 saves the trigger and asks to close.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        if (src instanceof Button) {
            int index = D.i(this.getPageCache().get(INDEX));
            String key = ((Button)src).getKey();
            // 按钮点击处理
            if (index == PAGE_ONE && NEXT_STEP.equals(key)) {
                this.checkSelectMetaData(SRC_META, ResManager.loadKDString("请选择源对象。", "DataCopyGuideFormPlugin_12",
                        "isc-iscb-platform-formplugin"));
                this.getPageCache().put(INDEX, D.s(PAGE_TWO));
            } else if (index == PAGE_TWO && NEXT_STEP.equals(key)) {
                this.checkSelectMetaData(TAR_META, ResManager.loadKDString("请选择目标对象。", "DataCopyGuideFormPlugin_13",
                        "isc-iscb-platform-formplugin"));
                BillView baseInfoView = this.getSubView(BASE_INFO);
                IDataModel baseInfoMode = baseInfoView.getModel();
                // The source list's selection is not rechecked here; setSrcInfo relies on the step
                // 1 check.
                this.setTarInfo(baseInfoMode);
                this.setSrcInfo(baseInfoMode);
                // The sub-page is a separate view, so its model changes reach the client only
                // through sendFormAction.
                this.getView().sendFormAction(baseInfoView);
                this.getPageCache().put(INDEX, D.s(PAGE_THREE));
            } else if (index == PAGE_THREE && NEXT_STEP.equals(key)) {
                this.setDataCopyBaseInfo();
                this.getPageCache().put(INDEX, D.s(PAGE_FOUR));
            } else if (index == PAGE_FOUR && NEXT_STEP.equals(key)) {
                this.createDataCopy();
                this.getPageCache().put(INDEX, D.s(PAGE_FIVE));
            } else if (index == PAGE_FIVE && NEXT_STEP.equals(key)) {
                this.updateDataCopyActions();
                this.getPageCache().put(INDEX, D.s(PAGE_SIX));
            } else if (index == PAGE_SIX && BTN_OVER.equals(key)) {
                IDataModel triggerModel = this.getSubView(TRIGGER).getModel();
                this.endTips(triggerModel);
            } else if (PREV_STEP.equals(key)) {
                index--;
                this.getPageCache().put(INDEX, D.s(index));
            }
        }
    }

    /**
     * 方案保存结束，并给出提示
     */
    private void endTips(IDataModel triggerModel) {
        // Saves the trigger first; if that throws, no confirmation is shown. The scheme's name
        // comes from the trigger's data_copy reference. Yes closes the wizard via
        // "createCompleted".
        this.saveTrigger();
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("createCompleted", this);
        DynamicObject dataCopy = (DynamicObject)triggerModel.getValue(DATA_COPY);
        String dataCopyName = dataCopy.getString("name");
        String text = String.format(
                ResManager.loadKDString("[%s]集成方案保存成功，是否结束方案设计？", "DataCopyGuideFormPlugin_24", "isc-iscb-platform-formplugin"),
                dataCopyName);
        this.getView().showConfirm(text, MessageBoxOptions.YesNo, confirmCallBacks);
    }

    private void updateDataCopyActions() {
        // Rebuilds the field mapping's target actions from the action sub-form. It empties the
        // entry first, so the row created for action i sits at index i and receives its four
        // fields there. It then copies panel fields, pushes the mapping view and saves it.
        BillView fieldMappingView = this.getSubView(FIELD_MAPPING);
        IDataModel fieldMappingModel = fieldMappingView.getModel();
        fieldMappingModel.deleteEntryData(TARGET_ACTIONS);
        // 目标操作赋值
        BillView actionView = this.getSubView(ACTION);
        IDataModel actionModel = actionView.getModel();
        DynamicObjectCollection targetActions = actionModel.getEntryEntity(TARGET_ACTIONS);
        for (int i = 0; i < targetActions.size(); i++) {
            DynamicObject targetAction = (DynamicObject)targetActions.get(i);
            fieldMappingModel.createNewEntryRow(TARGET_ACTIONS);
            fieldMappingModel.setValue("tar_action_label", targetAction.get("tar_action_label"), i);
            fieldMappingModel.setValue("tar_action_number", targetAction.get("tar_action_number"), i);
            fieldMappingModel.setValue("tar_action_type", targetAction.get("tar_action_type"), i);
            fieldMappingModel.setValue("tar_action_params", targetAction.get("tar_action_params"), i);
        }
        // 操作设置面板中的字段赋值
        Container proxyUserContainer = actionView.getControl("flexpanelap4");
        // Each control key in the flexpanelap4 panel is used as a property name on both models, so
        // every control there must be a field of both.
        List<Control> items = proxyUserContainer.getItems();
        for (Control item : items) {
            String prop = item.getKey();
            fieldMappingModel.setValue(prop, actionModel.getValue(prop));
        }
        this.getView().sendFormAction(fieldMappingView);
        // 保存字段映射和操作设置
        String fieldMappingPageId = (String)this.getPageCache().get(FIELD_MAPPING);
        saveOperation(fieldMappingPageId);
    }

    private void createDataCopy() {
        // 保存映射界面
        String fieldMappingPageId = (String)this.getPageCache().get(FIELD_MAPPING);
        saveOperation(fieldMappingPageId);
        // 设置id
        BillView dcFieldMappingView = this.getSubView(FIELD_MAPPING);
        long currentDataCopyId = D.l(dcFieldMappingView.getModel().getValue("id"));
        this.getView().sendFormAction(dcFieldMappingView);
        BillView baseInfoView = this.getSubView(BASE_INFO);
        // Writing the saved id into base info lets checkDataCopyBaseInfo accept the scheme's own
        // number when the user goes back to step 3 and presses Next again.
        baseInfoView.getModel().setValue("id", currentDataCopyId);
        this.getView().sendFormAction(baseInfoView);
        IDataModel baseInfoModel = baseInfoView.getModel();
        // 给操作配置界面赋值基本信息数据
        Object targetSchema = baseInfoModel.getValue(TARGET_SCHEMA);
        Object sourceSchema = baseInfoModel.getValue(SOURCE_SCHEMA);
        BillView actionView = this.getSubView(ACTION);
        IDataModel actionModel = actionView.getModel();
        actionModel.setValue(SOURCE_SCHEMA, sourceSchema);
        actionModel.setValue(TARGET_SCHEMA, targetSchema);
        actionView.updateView();
        this.getView().sendFormAction(actionView);

    }

    private void setDataCopyBaseInfo() {
        // Validates base info, then copies both schemas and every field bound to a control in the
        // fs_baseinfo container into the field mapping model, matching control key to property
        // name.
        BillView baseInfoView = this.getSubView(BASE_INFO);
        IDataModel baseInfoModel = baseInfoView.getModel();
        Object targetSchema = baseInfoModel.getValue(TARGET_SCHEMA);
        Object sourceSchema = baseInfoModel.getValue(SOURCE_SCHEMA);
        checkDataCopyBaseInfo(baseInfoView, baseInfoModel, targetSchema, sourceSchema);

        // 获取属性赋值
        BillView fieldMappingView = this.getSubView(FIELD_MAPPING);
        IDataModel fieldMappingModel = fieldMappingView.getModel();
        fieldMappingModel.setValue(SOURCE_SCHEMA, sourceSchema);
        fieldMappingModel.setValue(TARGET_SCHEMA, targetSchema);
        Container baseInfoContainer = baseInfoView.getControl("fs_baseinfo");
        List<Control> items = baseInfoContainer.getItems();
        for (Control item : items) {
            String prop = item.getKey();
            fieldMappingModel.setValue(prop, baseInfoModel.getValue(prop));
        }
        this.getView().sendFormAction(fieldMappingView);
    }

    /**
     * Throws on the first failing rule, in this order: target, source, number, duplicate number,
     * name, then developer prefix.
     */
    private void checkDataCopyBaseInfo(BillView baseInfoView, IDataModel baseInfoModel, Object targetSchema,
            Object sourceSchema) {
        if (targetSchema == null) {
            throw new KDBizException(ResManager.loadKDString("请选择目标对象。", "DataCopyGuideFormPlugin_13",
                    "isc-iscb-platform-formplugin"));
        }
        if (sourceSchema == null) {
            throw new KDBizException(ResManager.loadKDString("请选择源对象。", "DataCopyGuideFormPlugin_12",
                    "isc-iscb-platform-formplugin"));
        }
        String dcNumber = D.s(baseInfoModel.getValue("number"));
        if (dcNumber == null) {
            throw new KDBizException(ResManager.loadKDString("请填写编码。", "DataCopyGuideFormPlugin_15",
                    "isc-iscb-platform-formplugin"));
        }
        // A duplicate is an existing scheme with this number whose id differs from base info's id.
        // For example, unsaved base info (id 0) using scheme 55's number fails; once step 4 has
        // stored id 55 in base info, the same number passes.
        DynamicObject dc = QueryServiceHelper.queryOne(ISC_DATA_COPY, "id", new QFilter[] {new QFilter("number", "=", dcNumber)});
        if (dc != null) {
            long dataCopyId = D.l(baseInfoModel.getValue("id"));
            long id = dc.getLong("id");
            if (dataCopyId != id) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("已存在编码为[%s]的集成方案，请更换编码。", "DataCopyGuideFormPlugin_25", "isc-iscb-platform-formplugin"), dcNumber));
            }
        }
        String dcName = D.s(baseInfoModel.getValue("name"));
        if (dcName == null) {
            throw new KDBizException(ResManager.loadKDString("请填写名称。", "DataCopyGuideFormPlugin_18",
                    "isc-iscb-platform-formplugin"));
        }
        if (this.isInvalidIsv(baseInfoView, baseInfoModel)) {
            throw new KDBizException(
                    ResManager.loadKDString("请在【开发商】字段中补充完整业务云名称，不可修改前缀开发商信息，例如【kingdee.某某业务云】。", "DataCopyGuideFormPlugin_19",
                            "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Checks only when the current developer name equals "kingdee" ignoring case; a null name
     * becomes "undefined" and skips the check. The isv field must start with that name plus "."
     * and have more after it. For example, "kingdee." and "other" are invalid and "kingdee.abc" is
     * valid.
     */
    private boolean isInvalidIsv(BillView baseInfoView, IDataModel baseInfoModel) {
        String isvName = ISVService.getISVInfo().getName();
        isvName = isvName == null ? "undefined" : isvName;
        if ("kingdee".equalsIgnoreCase(isvName)) {
            String isv = D.s(baseInfoModel.getValue("isv"));
            String initIsvName = isvName + '.';
            // 开发商为空、不以【kingdee.】为前缀或只有前缀时，提示！
            if (isv == null || !isv.startsWith(initIsvName) || isv.equals(initIsvName)) {
                // Sends base info's pending actions before reporting the field as invalid.
                this.getView().sendFormAction(baseInfoView);
                return true;
            }
        }
        return false;
    }

    /**
     * Simulates clicking "bar_save" on the sub-page's "tbmain" toolbar through
     * FormService.batchInvokeAction, dispatched to the "iscb" app. It parses the returned JSON
     * list of client actions, where "a" is the action name and the first entry of "p" holds the
     * message. showErrMsg throws with title and info; ShowNotificationMsg throws unless its type
     * is "0". Other actions are ignored.
     */
    private void saveOperation(String pageId) {
        String param = "[{\"key\":\"tbmain\",\"methodName\":\"itemClick\",\"args\":[\"bar_save\",\"save\"],\"postData\":[{},[]]}]";
        String actionResult = D.s(DispatchServiceHelper.invokeBOSServiceByAppId("iscb", "FormService",
                "batchInvokeAction", new Object[] {pageId, param}));
        List<Map<String, Object>> lstActRet = (List<Map<String,Object>>) SerializationUtils.fromJsonString(actionResult, List.class);
        for (Map<String, Object> result : lstActRet) {
            String actionName = D.s(result.get("a"));
            List<Map<String, Object>> params = (List<Map<String, Object>>)result.get("p");
            // The first parameter is read for every action before its name is checked.
            Map<String, Object> msg = params.get(0);
            if ("showErrMsg".equalsIgnoreCase(actionName)) {
                throw new KDBizException(String.format("%s,%s", msg.get("errorTitle"), msg.get("errorInfo")));
            } else if ("ShowNotificationMsg".equalsIgnoreCase(actionName)) {
                // type 0 成功
                if (!"0".equals(D.s(msg.get("type")))){
                    throw new KDBizException(String.format("%s", msg.get("content")));
                }
            }
        }
    }

    /**
     * Finds the sub-page id cached under the role key and fetches that view from this form's view.
     */
    private BillView getSubView(String type) {
        String key = (String)this.getPageCache().get(type);
        return (BillView)this.getView().getView(key);
    }

    /**
     * Loads the full schema of the first selected target object through MetaDataSchema.get and
     * stores it in target_schema. It needs a selection, which click() checks just before calling
     * it.
     */
    private void setTarInfo(IDataModel model) {
        BillList billList = this.getControl(TAR_META);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject meta = MetaDataSchema.get(D.l(selectedRows.getPrimaryKeyValues()[0]));
        model.setValue(TARGET_SCHEMA, meta);
    }

    /**
     * Same as setTarInfo for the first selected source object, stored in source_schema.
     */
    private void setSrcInfo(IDataModel model) {
        BillList billList = this.getControl(SRC_META);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject meta = MetaDataSchema.get(D.l(selectedRows.getPrimaryKeyValues()[0]));
        model.setValue(SOURCE_SCHEMA, meta);
    }

    /**
     * Throws with the given message when the list has no selected row, which aborts click() before
     * INDEX changes.
     */
    private void checkSelectMetaData(String meta, String message) {
        if (this.notSelectMetaData(meta)) {
            throw new KDBizException(message);
        }
    }

    private boolean notSelectMetaData(String key) {
        BillList billList = this.getControl(key);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        return selectedRows.isEmpty();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化索引值，赋值为1
        this.getPageCache().put(INDEX, D.s(PAGE_ONE));
        // 启动方案类型赋值
        DynamicObjectCollection cardEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(TRIGGER_TYPE_ENTITY);
        cardEntry.clear();
        for (TriggerType typeInfo : TriggerType.values()) {
            this.setEntryValue(cardEntry, typeInfo.getTitle(), typeInfo.getUseScenario(), typeInfo.getUsePattern());
        }
        this.getView().updateView(TRIGGER_TYPE_ENTITY);
        // 默认选择手动类型
        clickTriggerType(TriggerType.manual.getSeq());
    }

    private void clickTriggerType(int seq) {
        // Passes seq straight to selectRows as a row index. It therefore selects the intended row
        // only when a type's seq equals its position in TriggerType.values(), which is the order
        // afterBindData fills the rows.
        EntryGrid control = (EntryGrid)this.getView().getControl(TRIGGER_TYPE_ENTITY);
        control.selectRows(seq);
    }

    /**
     * Appends one trigger type row with its title, use scenario and use pattern; entryRowClick
     * later maps the title back to a type code.
     */
    private void setEntryValue(DynamicObjectCollection cardEntry, String title, String useScenario, String usePattern) {
        // 构建需要的数据
        DynamicObject entry = cardEntry.addNew();
        entry.set("title", title);
        entry.set("scenario", useScenario);
        entry.set("pattern", usePattern);
    }

    /**
     * Wizard step update events are not supported; any call throws UnsupportedOperationException.
     */
    @Override
    public void update(StepEvent stepEvent) {
        throw new UnsupportedOperationException(
                ResManager.loadKDString("集成方案向导暂不支持update方法。", "DataCopyGuideFormPlugin_20",  "isc-iscb-platform-formplugin"));
    }

}
