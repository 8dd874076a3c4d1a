/*
 * Form plugin that takes API definition text, either uploaded as a file or typed into the code
 * editor, and parses it with the parser for the format_type custom parameter. The parsed model is
 * serialized to JSON and passed to a new form of the entity named by api_entity. An upload only
 * fills the editor, so the "parse" operation always reads whatever the editor holds. When the
 * opened form closes with the close_current_win callback, this form closes too.
 */
package kd.isc.iscb.formplugin.apic.parse;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.DownLoadUtil;
import kd.isc.iscb.platform.core.api.parsers.ApiParserFactory;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ImportContentFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String PARSE = "parse";
    private static final String FORMAT_TYPE = "format_type";
    private static final String API_ENTITY = "api_entity";
    private static final String API_MODEL_STRING = "apiModelString";
    private static final String CLOSE_CURRENT_WIN = "close_current_win";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering here makes afterUpload run when a file is added to the attachment panel.
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (PARSE.equals(args.getOperateKey())) {
            try {
                CodeEdit codeEdit = (CodeEdit)this.getView().getControl("codeeditap");
                String text = codeEdit.getText();
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // 导入的数据格式类型
                String formatType = D.s(formShowParameter.getCustomParam(FORMAT_TYPE));
                String apiEntity = D.s(formShowParameter.getCustomParam(API_ENTITY));
                // Only null text is rejected. Empty text still reaches the parser.
                if (text == null) {
                    throw new IscBizException(
                            String.format(
                                    ResManager.loadKDString("请上传或填写%s格式数据后再进行解析。", "ImportContentFormPlugin_4", "isc-iscb-platform-formplugin"),
                                    formatType));
                }
                Model model = ApiParserFactory.getParser(formatType).parse(text);
                Map<String, Object> params = new HashMap<>(1);
                // The model travels as a JSON string under apiModelString, so the opened form must
                // deserialize it.
                params.put(API_MODEL_STRING, JSON.toJSONString(model));
                // Passing CLOSE_CURRENT_WIN as the callback id is what lets closedCallBack close
                // this window later.
                FormOpener.showAddNew(this, apiEntity, params, CLOSE_CURRENT_WIN);
            } catch (Throwable e) {
                // Any failure, including parser errors and an unknown format, is shown to the user
                // instead of being rethrown.
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is read. Each entry is expected to be a map with a "url"
        // key.
        if (urls.length > 0) {
            String url = (String)((Map)urls[0]).get("url");
            try {
                String data = DownLoadUtil.getData(url);
                CodeEdit codeEdit = (CodeEdit)this.getView().getControl("codeeditap");
                codeEdit.setText(data);
            } catch (Throwable e) {
                // Download or editor failures are rethrown as IscBizException, with the whole
                // first upload entry in the message and the cause kept.
                throw new IscBizException(String.format(ResManager.loadKDString("从redis缓存%s中获取api模型内容失败：",
                        "ImportContentFormPlugin_5", "isc-iscb-platform-formplugin"), urls[0]), e);
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        // Other callback ids leave this form open.
        if (CLOSE_CURRENT_WIN.equals(action)) {
            this.getView().close();
        }
    }

}
