package kd.isc.iscb.formplugin.dc.ext;

/**
 * 精斗云、云星辰连接的常量，连接配置插件和连接工具实现它以直接引用
 */
public interface LinkConst {
}
