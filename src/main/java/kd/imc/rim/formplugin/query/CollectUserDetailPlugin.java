/*
 * Shows a read-only list of collecting users and their collection times, taken from the caller's
 * "collectUserList" custom param when the form is created.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class CollectUserDetailPlugin extends AbstractFormPlugin {

  private static final String ENTRY_KEY = "collect_user_col";
  private static final String FIELD_COLLECT_USER = "collect_user";
  private static final String FIELD_COLLECT_USER_TIME = "collect_user_time";

  @Override
  public void afterCreateNewData(EventObject e) {
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    List<Map<String, Object>> collectUserList =
        (List) customParams.get("collectUserList");
    fillEntry(collectUserList);
  }

  private void fillEntry(List<Map<String, Object>> collectUserList) {
    // Existing rows are removed first so the entry mirrors the passed list exactly; an empty or
    // null list leaves it empty.
    this.getModel().deleteEntryData(ENTRY_KEY);
    if (CollectionUtils.isEmpty(collectUserList)) {
      return;
    }
    for (Map<String, Object> row : collectUserList) {
      int index = this.getModel().createNewEntryRow(ENTRY_KEY);
      // Each map must use the field keys as its own keys; a missing key sets that cell to null.
      this.getModel().setValue(FIELD_COLLECT_USER, row.get(FIELD_COLLECT_USER), index);
      this.getModel().setValue(FIELD_COLLECT_USER_TIME, row.get(FIELD_COLLECT_USER_TIME), index);
    }
  }
}
