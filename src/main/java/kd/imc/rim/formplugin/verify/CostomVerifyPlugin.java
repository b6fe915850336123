/*
 * A dialog for defining or editing a custom verification rule: a name, level, invoice type,
 * description, and a filter condition built in a filter grid over the fields of the
 * rim_verify_filter entity. The grid columns are built in beforeBindData, with each field's
 * comparison operators trimmed by removeSomeTypes. When the caller passes an "index", the dialog
 * is editing an existing rule, so the header fields are filled and a saved condition is
 * deserialized into the grid. On OK, the condition is serialized to JSON, checked for length and
 * bracket structure, and returned to the parent with the header values and the echoed index. Any
 * other click closes the dialog without returning data.
 */
package kd.imc.rim.formplugin.verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.ScriptUtils;

public class CostomVerifyPlugin extends AbstractFormPlugin {

    private static final String FILTERGRIDAP = "filtergridap";

    private static final String BTN_OK = "btnok";

    /**
     * Upper limit on the length of the serialized condition JSON; a longer configuration is
     * rejected in click before any other check.
     */
    private static int CONFIG_TEXT_MAX_LENGTH = 10000;

    /**
     * Fields whose operators are cut down to COMPARE_TYPES, the equality, membership and like
     * variants.
     */
    private static final Set<String> CUSTOM_CONFIG_FIELDS = new HashSet<>(
            Arrays.asList("items_spec_model", "items_goods_code", "seat_grade_name"));

    /**
     * Fields that lose field-to-field comparisons and null checks; items_spec_model and
     * items_goods_code are also in CUSTOM_CONFIG_FIELDS, so both filters apply to them in turn.
     */
    private static final Set<String> CUSTOM_CONFIG_FIELDS_1 = new HashSet<>(Arrays.asList("special_type_mark",
            "ticket_changes", "business_type", "items_zerotaxrate_flag", "items_spec_model", "items_goods_code",
            "authenticate_flag", "tax_recorded_status"));
    private static final Set<String> COMPARE_TYPES = Stream.of(CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL,
            CompareTypeEnum.IN, CompareTypeEnum.NOTIN, CompareTypeEnum.LIKE, CompareTypeEnum.NOTLIKE,
            CompareTypeEnum.LEFTLIKE, CompareTypeEnum.RIGHTLIKE).map(CompareTypeEnum::getId).collect(Collectors.toSet());

    private static final String KEY_ = "";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before afterBindData, which may load a saved condition into the grid whose columns
        // are configured here.
        this.iniFilterGrid();
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);

        // A non-null index means an existing rule is being edited; without it the form stays blank
        // as a new rule.
        Object index = customParams.get("index");
        if (index != null) {
            this.getModel().setValue("custom_name", customParams.get("custom_name"));
            this.getModel().setValue("custom_level", customParams.get("custom_level"));
            this.getModel().setValue("custom_invoice_type", customParams.get("custom_invoice_type"));
            this.getModel().setValue("custom_desc", customParams.get("custom_desc"));
            // custom_config is the JSON produced by click, parsed back into a FilterCondition so
            // the grid shows the saved rows.
            String custom_config = (String)customParams.get("custom_config");
            if (StringUtils.isNotEmpty(custom_config)) {
                FilterCondition parsedCondition = SerializationUtils.fromJsonString(custom_config, FilterCondition.class);
                filterGrid.SetValue(parsedCondition);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object index = customParams.get("index");
        // Fills the header fields as soon as the new data exists; afterBindData sets them again
        // and also restores the grid condition.
        if (index != null) {
            this.getModel().setValue("custom_name", customParams.get("custom_name"));
            this.getModel().setValue("custom_level", customParams.get("custom_level"));
            this.getModel().setValue("custom_invoice_type", customParams.get("custom_invoice_type"));
            this.getModel().setValue("custom_desc", customParams.get("custom_desc"));
        }

    }

    /**
     * Builds one filter column for each field-handle property of rim_verify_filter except id,
     * invoice_type_id and items_tax_rate, trimming each column's operator list.
     */
    private void iniFilterGrid() {
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // Existing rows are cleared so the grid starts empty; a saved condition is only applied
        // later in afterBindData.
        filterCondition.getFilterRow().clear();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_verify_filter");
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        List<Map<String, Object>> filterColumns = new ArrayList(8);
        Iterator propertyIterator = mainPros.iterator();

        while (propertyIterator.hasNext()) {
            IDataEntityProperty property = (IDataEntityProperty)propertyIterator.next();
            if (property instanceof IFieldHandle) {
                IFieldHandle handle = (IFieldHandle)property;
                String propertyName = property.getName();
                if (!"id".equals(propertyName) && !"invoice_type_id".equals(propertyName) && !"items_tax_rate".equals(propertyName)) {
                    FilterField filterField = handle.createFilterField(mainEntityType, property.getName());
                    Map<String, Object> filterColumn = filterField.createFilterColumn(true);
                    if (filterColumn != null) {
                        List<CompareTypeDto> compareTypes = (List)filterColumn.get("compareTypes");
                        List<CompareTypeDto> finalCompareTypes = this.removeSomeTypes(propertyName, compareTypes);
                        // An empty list from removeSomeTypes means no rule matched the field, so
                        // the column keeps the operators it was created with.
                        if (!CollectionUtils.isEmpty(finalCompareTypes)) {
                            filterColumn.put("compareTypes", finalCompareTypes);
                        }
                    }

                    filterColumns.add(filterColumn);
                }
            }
        }

        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber("rim_verify_filter");
    }

    /**
     * Returns the allowed operators for one field, or an empty list when no rule applies; the
     * caller treats empty as "keep all". The is_revise and creator rules overwrite any earlier
     * result and filter the full input list.
     */
    private List<CompareTypeDto> removeSomeTypes(String propertyName, List<CompareTypeDto> compareTypes) {
        List<CompareTypeDto> finalCollect = new ArrayList();
        // For example, invoice_code offered EQUAL, GREATER and LIKE keeps only EQUAL and LIKE,
        // because range comparisons are dropped for invoice code and number.
        if ("invoice_code".equals(propertyName) || "invoice_no".equals(propertyName)) {
            finalCollect = compareTypes.stream().filter((f) -> {
                return !CompareTypeEnum.GREATER.getId().equals(f.getId())
                        && !CompareTypeEnum.LESS.getId().equals(f.getId())
                        && !CompareTypeEnum.LESSOREQUAL.getId().equals(f.getId())
                        && !CompareTypeEnum.GREATEROREQUAL.getId().equals(f.getId());
            }).collect(Collectors.toList());
        } else if (CUSTOM_CONFIG_FIELDS.contains(propertyName)) {
            finalCollect = (compareTypes.stream().filter((f) -> {
                return COMPARE_TYPES.contains(f.getId());
            })).collect(Collectors.toList());
            // seat_grade_name keeps the COMPARE_TYPES subset minus LEFTLIKE and RIGHTLIKE, so only
            // EQUAL, NOTEQUAL, IN, NOTIN, LIKE and NOTLIKE remain if offered.
            if ("seat_grade_name".equals(propertyName)) {
                finalCollect = finalCollect.stream().filter((f) -> {
                    return !CompareTypeEnum.LEFTLIKE.getId().equals(f.getId())
                                    && !CompareTypeEnum.RIGHTLIKE.getId().equals(f.getId());
                }).collect(Collectors.toList());
            }
        } else if (propertyName.equals("items_tax_rate")) {
            Set<String> tmp = (Stream.of(CompareTypeEnum.GREATER, CompareTypeEnum.GREATEROREQUAL,
                        CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL)).map(CompareTypeEnum::getId)
                        .collect(Collectors.toSet());
            finalCollect = compareTypes.stream().filter((f) -> {
                return tmp.contains(f.getId());
            }).collect(Collectors.toList());
        }
        if (CUSTOM_CONFIG_FIELDS_1.contains(propertyName)) {
            // Fields such as special_type_mark match no earlier branch, so they start from the
            // full list. Fields that were already narrowed keep that narrower list unless it came
            // out empty.
            finalCollect = finalCollect.isEmpty() ? compareTypes : finalCollect;
            Function<CompareTypeDto, Boolean> isFieldCompare = (f) -> {
                // Ids containing "-" are treated as field-to-field comparisons; these and the four
                // null and not-null checks are removed.
                return f.getId().contains("-") || f.getId().equals(CompareTypeEnum.ISNULL.getId())
                        || f.getId().equals(CompareTypeEnum.ISNOTNULL.getId())
                        || f.getId().equals(CompareTypeEnum.COMBOBOXISNOTNULL.getId())
                        || f.getId().equals(CompareTypeEnum.COMBOBOXISNULL.getId());
            };
            finalCollect = finalCollect.stream().filter((f) -> {
                return !(Boolean)isFieldCompare.apply(f);
            }).collect(Collectors.toList());
        }
        if ("is_revise".equals(propertyName)) {
            // is_revise is limited to CHECKBOXEQUAL and CHECKBOXNOTEQUAL.
            Set<String> tmp = (Stream.of(CompareTypeEnum.CHECKBOXEQUAL, CompareTypeEnum.CHECKBOXNOTEQUAL)).map(CompareTypeEnum::getId)
                    .collect(Collectors.toSet());
            finalCollect = compareTypes.stream().filter((f) -> {
                return tmp.contains(f.getId());
            }).collect(Collectors.toList());
        }

        if ("creator".equals(propertyName)) {
            // creator is limited to CHECKBOXEQUAL alone.
            Set<String> tmp = (Stream.of(CompareTypeEnum.CHECKBOXEQUAL)).map(CompareTypeEnum::getId)
                    .collect(Collectors.toSet());
            finalCollect = compareTypes.stream().filter((f) -> {
                return tmp.contains(f.getId());
            }).collect(Collectors.toList());
        }
        return finalCollect;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if (BTN_OK.equals(control.getKey())) {
            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            String customConfig = SerializationUtils.toJsonString(filterCondition);
            // The length is checked on the serialized JSON, the same string that is later returned
            // as custom_config.
            if (customConfig.length() > CONFIG_TEXT_MAX_LENGTH) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("过滤条件配置错误，请修改。", "CostomVerifyPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            }

            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            StringBuilder sb = new StringBuilder();
            Iterator rowIterator = filterRowList.iterator();

            // Builds a boolean expression from the row brackets and logic to validate the bracket structure
            while(rowIterator.hasNext()) {
                SimpleFilterRow row = (SimpleFilterRow)rowIterator.next();
                // A bracket field may hold only its own bracket character and whitespace, so text
                // like "(a" aborts with the configuration error.
                if (!isBracketText(row.getLeftBracket(), '(') || !isBracketText(row.getRightBracket(), ')')) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("过滤条件配置错误，请修改。", "CostomVerifyPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
                    return;
                }

                if (StringUtils.isNotEmpty(row.getLeftBracket())) {
                    sb.append(row.getLeftBracket());
                }

                sb.append("true");
                if (StringUtils.isNotEmpty(row.getRightBracket())) {
                    sb.append(row.getRightBracket());
                }

                // Logic "0" joins rows with &&, anything else with ||. For example, rows ("(", "",
                // "0") and ("", ")", "1") give "(true&&true)||", and the trailing true below
                // completes "(true&&true)||true".
                if ("0".equals(row.getLogic())) {
                    sb.append("&&");
                } else {
                    sb.append("||");
                }
            }

            // This closes the dangling operator left by the last row, and on its own makes an
            // empty row list evaluate "true".
            sb.append("true");

            try {
                // Only whether evaluation throws matters, since every operand is true; any
                // exception rejects the configuration.
                ScriptUtils.eval(sb.toString());
            } catch (Exception e) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("过滤条件配置错误，请修改。", "CostomVerifyPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            }

            // All values are strings; the index is echoed back as a string only when editing, so
            // the parent can tell an edit from an addition.
            Map<String, String> result = new HashMap(4);
            result.put("custom_name", (String)this.getModel().getValue("custom_name"));
            result.put("custom_level", (String)this.getModel().getValue("custom_level"));
            result.put("custom_invoice_type", (String)this.getModel().getValue("custom_invoice_type"));
            result.put("custom_desc", (String)this.getModel().getValue("custom_desc"));
            result.put("custom_config", customConfig);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object index = customParams.get("index");
            if (index != null) {
                result.put("index", index.toString());
            }

            this.getView().returnDataToParent(result);
            this.getView().close();
        } else {
            // Any other click source closes the dialog without returning data to the parent.
            this.getView().close();
        }

    }

    /**
     * Returns true for null, for an empty string and for text made only of the given bracket and
     * whitespace, such as " ( ( "; any other character returns false.
     */
    private static boolean isBracketText(String text, char bracket) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != bracket && !Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    private List<CompareType> getCompareTypes() {
        CompareTypeEnum[] filter = new CompareTypeEnum[]{CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL};
        List<CompareType> list = new ArrayList(8);
        CompareTypeEnum[] types = filter;
        int count = filter.length;

        for(int i = 0; i < count; ++i) {
            CompareTypeEnum type = types[i];
            CompareType compare = new CompareType();
            compare.setId(type.getId());
            compare.setName(new LocaleString(type.name()));
            list.add(compare);
        }

        return list;
    }
}
