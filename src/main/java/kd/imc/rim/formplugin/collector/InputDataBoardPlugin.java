package kd.imc.rim.formplugin.collector;

/**
 * 录入数据看板。看板的数据取自预汇总的明细（rim_idb_detail），做法见 {@link InputDataBoardByDBPlugin}；
 * 绑定本类的看板表单与其相同，看板的日志也记在本类名下。
 */
public class InputDataBoardPlugin extends InputDataBoardByDBPlugin {
}
