package kd.isc.iscb.formplugin.export;

/**
 * 人工映射匹配结果（值转换数据）下载的基类
 */
public abstract class AbstractMappingResultDownload {
}
