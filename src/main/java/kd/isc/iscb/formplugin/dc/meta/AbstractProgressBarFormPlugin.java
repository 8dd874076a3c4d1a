/*
 * Drives a form's progress bar from values kept in the page cache, with start, stop and exit
 * buttons. Start resets the bar, sets the "startprogress" flag to "true" and "progress" to "0",
 * then calls the subclass's doTask with the page id. execute can run a background thread that
 * writes "progress" into a cache opened by that page id. onProgress, called back by the bar, reads
 * the flag, "progress" and an optional "text" entry to build the shown percent and message. Stop
 * only sets the flag to "false", which changes the message to cancelled.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.text.NumberFormat;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.util.misc.StringUtil;

public abstract class AbstractProgressBarFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static Log logger = LogFactory.getLog(AbstractProgressBarFormPlugin.class);

	/**
	 * ok按钮
	 */
	public static final String KEY_BTNSTART = "btnok";
	/**
	 * stop按钮
	 */
	public static final String KEY_BTNSTOP = "btnstop";
	/***
	 * 关闭按钮
	 */
	public static final String KEY_BTNEXIT = "btnexit";
	/***
	 * 进度条控件
	 */
	public static final String KEY_PROGRESSBAR = "progressbarap";

	@Override
	public void initialize() {
		super.initialize();
		// The bar is started when the plugin initializes, so onProgress polling begins before any
		// button is pressed and shows the not-started state until start() writes the flag.
		ProgressBar progressBar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
		progressBar.start();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 注册进度条事件
		ProgressBar progressBar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
		// Without this registration onProgress is never called and the bar stays still.
		progressBar.addProgressListener(this);

		// 注册三个按钮事件
		addClickListeners(KEY_BTNSTART, KEY_BTNSTOP, KEY_BTNEXIT);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		// start
		if (StringUtils.equals(KEY_BTNSTART, control.getKey())) {
			// 不可用
			getView().setEnable(Boolean.FALSE, KEY_BTNSTART);
			// 可用
			getView().setEnable(Boolean.TRUE, KEY_BTNSTOP);
			// 开始进度
			start();
		}
		// stop
		else if (StringUtils.equals(KEY_BTNSTOP, control.getKey())) {
			// 停止进度
			stop();
		}
		// exit
		else if (StringUtils.equals(KEY_BTNEXIT, control.getKey())) {
			// 关闭
			getView().invokeOperation("close");
		}
	}

	public void stop() {
		// 设置true/false
		this.getPageCache().put("startprogress", "false");
	}

	protected void start() {
		ProgressBar progressBar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
		// 重置信息
		progressBar.setPercent(0,
				ResManager.loadKDString(" 开始执行 ...", "AbstractProgressBarFormPlugin_0", "isc-iscb-platform-formplugin"));

		// 设置true/false
		this.getPageCache().put("startprogress", "true");
		// 设置初始值为0
		this.getPageCache().put("progress", "0");

		// 开始执行业务
		doTask(this.getView().getPageId());
	}

	/**
	 * 执行业务
	 */
	protected abstract void doTask(String pageId);

	public void execute(final String pageId) {
		// A cache is opened by page id rather than through getPageCache(), so the worker thread
		// can write to it without this plugin's view; a null id gives no cache and no thread.
		final PageCache pageCache = (pageId == null) ? null : new PageCache(pageId);
		// progress
		final NumberFormat numberFormat = NumberFormat.getInstance();
		// With at most two fraction digits, a value of 37 formats as "37" and 37.5 as "37.5".
		numberFormat.setMaximumFractionDigits(2);

		// The thread is only started once start() has put a value under "startprogress".
		if (pageCache != null && pageCache.get("startprogress") != null) {
			// 执行任务
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// 开始任务...
					for (int i = 0; i < 100; i++) {
						// 设置百分比
						float value = Math.min(100f, (i + 1) * 100f / 100f);
						// The value is simply i + 1, so progress moves from 1 to 100 in steps of
						// one, about every 100 ms, for about ten seconds in all.
						String progress = numberFormat.format(value);

						// 设置progress
						pageCache.put("progress", progress);

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							logger.warn(e);
							// The interrupt flag is set again after logging, so code further up
							// can still see the interruption.
							Thread.currentThread().interrupt();
						}
					}
				}
			});

			// 开始线程
			thread.start();
		}
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {

		// if start?
		String startProgress = this.getPageCache().get("startprogress");
		// A blank flag means start() has not run; the bar shows 0 and "not started".
		if (StringUtils.isBlank(startProgress)) {
			// set progress
			progressEvent.setProgress(0);
			// set text
			progressEvent
					.setText(ResManager.loadKDString(" 未开始 ", "AbstractProgressBarFormPlugin_1", "isc-iscb-platform-formplugin"));
			return;
		}

		// 进度
		int progress = 0;
		// 状态
		String text = ResManager.loadKDString(" 进行中 ...", "AbstractProgressBarFormPlugin_2", "isc-iscb-platform-formplugin");
		String cacheProgress = this.getPageCache().get("progress");
		if (StringUtils.isNotBlank(cacheProgress)) {
			// A cached "37.5" gives progress 37 and text "37.5%".
			progress = Double.valueOf(cacheProgress).intValue();
			text = cacheProgress + "%";
		}

		// 百分比
		if (progress >= 100) {
			// Any value of 100 or more is capped at 100 and shown as complete.
			progress = 100;
			text = ResManager.loadKDString(" 完成 ", "AbstractProgressBarFormPlugin_3", "isc-iscb-platform-formplugin");
		}

		// 结束
		if ("false".equals(startProgress)) {
			// A stopped run keeps its last percent but shows the cancelled message, even if it
			// reached 100.
			text = ResManager.loadKDString(" 已取消执行 ", "AbstractProgressBarFormPlugin_4", "isc-iscb-platform-formplugin");
		}
		
		// A non-empty "text" entry in the cache overrides every message chosen above.
		if(!StringUtil.isEmpty(this.getPageCache().get("text"))){
			text = this.getPageCache().get("text");
		}
		
		// set progress
		progressEvent.setProgress(progress);

		// set text
		progressEvent.setText(text);
	}

}
