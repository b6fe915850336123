// Stand-in for the host platform (not the real platform): the host runner. It does the platform's part for one plug-in,
// driven by a scenario file (JSON), prints every platform action and the end state. See README.md.
package kd.host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.Option;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public final class HostRunner {
    private static final List<String> DEFAULT_OPEN = Arrays.asList("initialize", "preOpenForm", "registerListener",
            "afterCreateNewData", "beforeBindData", "afterBindData");
    private File baseDir = new File(".");
    private Object plugin;
    private ListView view;
    private Object result;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: HostRunner scenario.json [more.json ...]");
            System.exit(2);
        }
        for (String a : args) {
            run(new File(a));
        }
        // the end state is printed: a job's own worker threads must not keep the process alive (tests call run in-process)
        System.exit(0);
    }

    /** runs one scenario file and returns what it printed */
    public static String run(File scenario) throws IOException {
        HostRunner r = new HostRunner();
        r.baseDir = scenario.getAbsoluteFile().getParentFile();
        return r.run(JSON.parseObject(new String(Files.readAllBytes(scenario.toPath()), StandardCharsets.UTF_8), JSONObject.class,
                com.alibaba.fastjson.parser.Feature.OrderedField));
    }

    public String run(JSONObject sc) {
        Host.reset();
        try {
            setUp(sc);
            Class<?> pluginClass = Class.forName(sc.getString("plugin"));
            // "static": a static factory of the plugin class gives the object instead of the no-argument constructor
            plugin = sc.containsKey("static") ? call(pluginClass, sc.getString("static"), sc.getJSONArray("staticArgs"))
                    : pluginClass.getDeclaredConstructor().newInstance();
            Host.print("[host] " + sc.getString("plugin") + (sc.containsKey("form") ? " on " + sc.getString("form") : ""));
            if (plugin instanceof AbstractFormPlugin) {
                runForm(sc);
            } else if (plugin instanceof AbstractOperationServicePlugIn) {
                runOperation(sc);
            } else if (plugin instanceof kd.bos.schedule.form.AbstractTaskClick) {
                view = new ListView(sc.getString("form") == null ? "form" : sc.getString("form"), "view");
                kd.bos.schedule.form.AbstractTaskClick tc = (kd.bos.schedule.form.AbstractTaskClick) plugin;
                tc.setMainView(view);
                JSONObject task = sc.getJSONObject("task");
                tc.setTask(new kd.bos.schedule.api.TaskInfo(task != null && task.getBooleanValue("end"), task == null ? null : task.getString("data")));
                tc.click(new kd.bos.schedule.form.event.ClickEventArgs(view));
            } else if (plugin instanceof AbstractTask) {
                ((AbstractTask) plugin).execute(RequestContext.get(), toMap(sc.getJSONObject("params")));
            } else if (sc.containsKey("post")) {
                result = post(sc.getString("post"), sc.get("body"));
            }
            if (sc.containsKey("call")) {
                result = call(plugin, sc.getString("call"), sc.getJSONArray("args"));
                // "then": a method called on what "call" returned (a factory, then the instance it made)
                if (sc.containsKey("then") && result != null) {
                    result = call(result, sc.getString("then"), sc.getJSONArray("thenArgs"));
                }
            }
            // "calls": several calls in turn, [{call, args, then, thenArgs}], each printing its return or exception;
            // an argument string "$.path" is that path of the previous return (e.g. a task number it handed out)
            JSONArray calls = sc.getJSONArray("calls");
            Object last = result;
            for (int i = 0; calls != null && i < calls.size(); i++) {
                JSONObject c = calls.getJSONObject(i);
                try {
                    Object r = call(plugin, c.getString("call"), fromLast(c.getJSONArray("args"), last));
                    if (c.containsKey("then") && r != null) {
                        r = call(r, c.getString("then"), fromLast(c.getJSONArray("thenArgs"), last));
                    }
                    last = r;
                    Host.print("[return] " + Host.text(r));
                } catch (InvocationTargetException e) {
                    fail(e.getCause());
                }
            }
        } catch (InvocationTargetException e) {
            fail(e.getCause());
        } catch (ReflectiveOperationException | IOException | RuntimeException e) {
            fail(e);
        } finally {
            Servers.stop();
        }
        printEnd();
        return String.join("\n", Host.OUT);
    }

    private void fail(Throwable e) {
        Host.print("[exception] " + e);
        StackTraceElement[] st = e.getStackTrace();
        for (int i = 0; i < st.length && i < 6; i++) {
            Host.print("[exception]   at " + st[i]);
        }
    }

    private void setUp(JSONObject sc) throws IOException {
        JSONObject ctx = sc.getJSONObject("context");
        RequestContext rc = new RequestContext();
        if (ctx != null) {
            if (ctx.containsKey("userId")) {
                rc.setUserId(ctx.getString("userId"));
            }
            if (ctx.containsKey("orgId")) {
                rc.setOrgId(ctx.getLongValue("orgId"));
            }
            if (ctx.containsKey("tenantId")) {
                rc.setTenantId(ctx.getString("tenantId"));
            }
            if (ctx.containsKey("accountId")) {
                rc.setAccountId(ctx.getString("accountId"));
            }
            if (ctx.containsKey("userName")) {
                rc.setUserName(ctx.getString("userName"));
            }
        }
        RequestContext.set(rc);
        JSONObject refs = sc.getJSONObject("refs");
        if (refs != null) {
            for (String k : refs.keySet()) {
                Host.STORE.refs.put(k, refs.getString(k));
            }
        }
        JSONObject metadata = sc.getJSONObject("metadata");
        if (metadata != null) {
            loadMetadata(metadata);
        }
        JSONObject data = sc.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                Host.STORE.load(entity, data.getJSONArray(entity));
            }
        }
        JSONArray sql = sc.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            try {
                HostDb.run(sql.getString(i));
            } catch (java.sql.SQLException e) {
                throw new IllegalArgumentException("scenario sql: " + sql.getString(i), e);
            }
        }
        JSONObject files = sc.getJSONObject("files");
        if (files != null) {
            for (String url : files.keySet()) {
                HostFiles.put(url, Files.readAllBytes(local(files.getString(url)).toPath()));
            }
        }
        JSONObject cache = sc.getJSONObject("cache");
        for (String region : cache == null ? new java.util.HashSet<String>() : cache.keySet()) {
            HostCache.region(region).putAll(cache.getJSONObject(region));
        }
        // "locks": data locks held before the run, [{"id", "entity", "op", "groupid", "userid", "GLOBALSESSION", "client"}]
        JSONArray locks = sc.getJSONArray("locks");
        for (int i = 0; locks != null && i < locks.size(); i++) {
            JSONObject l = locks.getJSONObject(i);
            Map<String, String> info = new LinkedHashMap<>();
            for (String k : l.keySet()) {
                info.put(k, l.getString(k));
            }
            kd.bos.mutex.DataMutex.hold(l.getString("id"), l.getString("entity"), l.getString("op"), info);
        }
        JSONObject settings = sc.getJSONObject("settings");
        if (settings != null) {
            Host.SETTINGS.putAll(settings);
        }
        JSONObject servers = sc.getJSONObject("servers");
        if (servers != null) {
            Servers.start(servers);
        }
    }

    /**
     * typed fields of entities: {"entity": {"field": "date" | "datetime" | "decimal:<scale>" | "multilang" | "org:<function>" | {"value": "name", ...}}};
     * an object gives a combo field with its items
     */
    private static void loadMetadata(JSONObject metadata) {
        for (String entity : metadata.keySet()) {
            JSONObject fields = metadata.getJSONObject(entity);
            for (String field : fields.keySet()) {
                Object t = fields.get(field);
                kd.bos.dataentity.metadata.IDataEntityProperty prop;
                if (t instanceof JSONObject) {
                    kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp(field);
                    for (Map.Entry<String, Object> item : ((JSONObject) t).entrySet()) {
                        combo.getComboItems().add(new kd.bos.entity.ValueMapItem(item.getKey(),
                                new kd.bos.dataentity.entity.LocaleString(String.valueOf(item.getValue()))));
                    }
                    prop = combo;
                } else if ("date".equals(t)) {
                    prop = new kd.bos.entity.property.DateProp(field);
                } else if ("integer".equals(t)) {
                    prop = new kd.bos.entity.property.IntegerProp(field);
                } else if ("multilang".equals(t)) {
                    prop = new kd.bos.entity.property.MuliLangTextProp(field);
                } else if ("datetime".equals(t)) {
                    prop = new kd.bos.entity.property.DateTimeProp(field);
                } else if (String.valueOf(t).startsWith("org:")) {
                    prop = new kd.bos.entity.property.OrgProp(field, String.valueOf(t).substring(4));
                } else if (String.valueOf(t).startsWith("decimal")) {
                    String[] p = String.valueOf(t).split(":");
                    prop = new kd.bos.entity.property.DecimalProp(field, p.length > 1 ? Integer.parseInt(p[1]) : 2);
                } else {
                    throw new IllegalArgumentException("scenario metadata: unknown field type " + t + " of " + entity + "." + field);
                }
                Host.STORE.type(entity).putProperty(prop);
            }
        }
    }

    private File local(String name) {
        File f = new File(name);
        return f.isAbsolute() || f.exists() ? f : new File(baseDir, name);
    }

    // ---- form, bill, list and report plug-ins ----

    private void runForm(JSONObject sc) throws ReflectiveOperationException {
        AbstractFormPlugin p = (AbstractFormPlugin) plugin;
        String form = sc.getString("form") == null ? "form" : sc.getString("form");
        view = new ListView(form, "view");
        FormShowParameter param = plugin instanceof AbstractListPlugin ? new ListShowParameter() : new FormShowParameter();
        param.setFormId(form);
        JSONObject params = sc.getJSONObject("params");
        if (params != null) {
            for (String k : params.keySet()) {
                // "jsonParams": values as a shown page reads them back after the platform's round trip (JSONObject, JSONArray)
                param.setCustomParam(k, sc.getBooleanValue("jsonParams") ? params.get(k) : toJava(params.get(k)));
            }
        }
        if (sc.containsKey("caption")) {
            // "caption": the page's title as its menu or opener gives it
            param.setCaption(sc.getString("caption"));
        }
        view.setFormShowParameter(param);
        if (sc.containsKey("list")) {
            view.setListEntity(sc.getString("list"));
        }
        JSONObject controls = sc.getJSONObject("controls");
        if (controls != null) {
            for (String k : controls.keySet()) {
                view.controlTypes.put(k, controls.getString(k));
            }
        }
        // "gridFields": {"grid key": ["field key", ...]}, the fields an entry grid shows
        JSONObject gridFields = sc.getJSONObject("gridFields");
        for (String k : gridFields == null ? new java.util.HashSet<String>() : gridFields.keySet()) {
            ((kd.bos.form.control.EntryGrid) view.getControl(k)).fieldKeys.addAll(gridFields.getJSONArray(k).toJavaList(String.class));
        }
        JSONObject cache = sc.getJSONObject("pageCache");
        if (cache != null) {
            for (String k : cache.keySet()) {
                view.getPageCache().put(k, cache.getString(k));
            }
        }
        JSONObject reportFilter = sc.getJSONObject("reportFilter");
        if (reportFilter != null) {
            for (String k : reportFilter.keySet()) {
                view.getQueryParam().getFilter().getFilterItems().add(new kd.bos.entity.report.FilterItemInfo(k, toJava(reportFilter.get(k))));
            }
        }
        JSONObject model = sc.getJSONObject("model");
        if (model != null) {
            view.model().setDataEntity(MemStore.fromJson(view.model().getDataEntityType(), model));
        }
        // the form's fields typed by the scenario's metadata are fields of its model (e.g. a plug-in walking its combo fields)
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : Host.STORE.type(form).getProperties()) {
            if (!(prop instanceof kd.bos.entity.MainEntityType.Prop)) {
                view.model().getDataEntityType().putProperty(prop);
            }
        }
        p.setView(view);
        view.model().addPropertyChangeListener(p::propertyChanged);
        initOnCreate = sc.getBooleanValue("initOnCreate");
        JSONArray open = sc.getJSONArray("open");
        List<String> openEvents = new ArrayList<>();
        if (open == null) {
            openEvents.addAll(DEFAULT_OPEN);
        } else {
            for (int i = 0; i < open.size(); i++) {
                openEvents.add(open.getString(i));
            }
        }
        for (String ev : openEvents) {
            if (!fireOpen(p, ev)) {
                return;
            }
        }
        JSONArray events = sc.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            fire(p, events.getJSONObject(i));
        }
    }

    private boolean initOnCreate;

    private boolean fireOpen(AbstractFormPlugin p, String ev) throws ReflectiveOperationException {
        Host.print("[event] " + ev);
        switch (ev) {
            case "initialize":
                p.initialize();
                return true;
            case "preOpenForm":
                PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view.getFormShowParameter());
                p.preOpenForm(pre);
                if (pre.isCancel()) {
                    Host.print("[view] open cancelled: " + pre.getCancelMessage());
                    return false;
                }
                return true;
            case "registerListener":
                p.registerListener(new EventObject(view));
                return true;
            case "afterCreateNewData":
                // "initOnCreate": true in the scenario keeps the model in its init state while the new data is filled in,
                // so values set there fire no propertyChanged
                if (initOnCreate) {
                    view.model().beginInit();
                }
                try {
                    p.afterCreateNewData(new EventObject(view.getModel()));
                } finally {
                    if (initOnCreate) {
                        view.model().endInit();
                    }
                }
                return true;
            case "beforeBindData":
                p.beforeBindData(new EventObject(view));
                return true;
            case "afterBindData":
                p.afterBindData(new EventObject(view));
                return true;
            case "afterLoadData":
                p.afterLoadData(new EventObject(view.getModel()));
                return true;
            case "afterCopyData":
                p.afterCopyData(new EventObject(view.getModel()));
                return true;
            default:
                call(p, ev, new JSONArray());
                return true;
        }
    }

    private Control control(String key, String defaultKey) {
        return view.getControl(key == null ? defaultKey : key);
    }

    private void fire(AbstractFormPlugin p, JSONObject e) throws ReflectiveOperationException {
        Host.print("[event] " + e.toJSONString());
        if (e.containsKey("set")) {
            JSONObject set = e.getJSONObject("set");
            for (String k : set.keySet()) {
                if (e.containsKey("row")) {
                    view.getModel().setValue(k, toJava(set.get(k)), e.getIntValue("row"));
                } else {
                    view.getModel().setValue(k, toJava(set.get(k)));
                }
            }
        } else if (e.containsKey("currentRow")) {
            // {"currentRow": "entry", "row": n}: the entry's current row moves to n, its rows stay
            view.model().setEntryCurrentRowIndex(e.getString("currentRow"), e.getIntValue("row"));
        } else if (e.containsKey("entry")) {
            String entry = e.getString("entry");
            DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
            rows.clear();
            JSONArray list = e.getJSONArray("rows");
            for (int i = 0; list != null && i < list.size(); i++) {
                DynamicObject row = MemStore.fromJson(rows.getRowType(), list.getJSONObject(i));
                rows.add(row);
            }
            if (e.containsKey("current")) {
                view.model().setEntryCurrentRowIndex(entry, e.getIntValue("current"));
            }
        } else if (e.containsKey("select")) {
            view.select((List<?>) toJava(e.getJSONArray("select")));
        } else if (e.containsKey("click")) {
            Control c = control(e.getString("click"), null);
            BeforeClickEvent before = new BeforeClickEvent(c);
            p.beforeClick(before);
            if (!before.isCancel()) {
                p.click(new EventObject(c));
            }
        } else if (e.containsKey("item")) {
            Control bar = control(e.getString("toolbar"), "toolbarap");
            BeforeItemClickEvent before = new BeforeItemClickEvent(bar, e.getString("item"));
            p.beforeItemClick(before);
            if (!before.isCancel()) {
                p.itemClick(new ItemClickEvent(bar, e.getString("item")));
            }
        } else if (e.containsKey("op")) {
            // "class": the operation's class (a FormOperate with a key constructor, e.g. kd.bos.entity.operate.Delete)
            FormOperate op = e.containsKey("class")
                    ? (FormOperate) Class.forName(e.getString("class")).getConstructor(String.class).newInstance(e.getString("op"))
                    : new FormOperate(e.getString("op"));
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                Host.print("[op] " + e.getString("op") + " cancelled");
                return;
            }
            Host.print("[op] " + e.getString("op"));
            p.afterDoOperation(new AfterDoOperationEventArgs(op, e.getString("op"),
                    new OperationResult(!e.containsKey("success") || e.getBooleanValue("success"))));
        } else if (e.containsKey("hyperlink")) {
            hyperlink(p, e);
        } else if (e.containsKey("confirm")) {
            p.confirmCallBack(new MessageBoxClosedEvent(view, e.getString("confirm"),
                    MessageBoxResult.valueOf(e.getString("result") == null ? "Yes" : e.getString("result"))));
        } else if (e.containsKey("closed")) {
            // "json": return data handed back as a JSONObject (as a form returning one does), "data": as plain maps and lists
            // "rows": the primary keys of the rows picked in a list, handed back as a ListSelectedRowCollection
            Object returned = e.containsKey("json") ? e.getJSONObject("json") : toJava(e.get("data"));
            if (e.containsKey("hashMap")) {
                // "hashMap": a HashMap as a form's returnDataToParent(customParams) hands it back: nested objects stay
                // JSONObject, whole numbers that fit are Integer (as custom params set from int values)
                java.util.HashMap<String, Object> map = new java.util.HashMap<>();
                for (Map.Entry<String, Object> v : e.getJSONObject("hashMap").entrySet()) {
                    Object val = v.getValue();
                    if (val instanceof Number && !(val instanceof java.math.BigDecimal) && ((Number) val).longValue() == ((Number) val).intValue()) {
                        val = ((Number) val).intValue();
                    }
                    map.put(v.getKey(), val);
                }
                returned = map;
            }
            if (e.containsKey("date")) {
                // "date": a date picked in a dialog ("yyyy-MM-dd"), handed back as a java.util.Date
                returned = e.getDate("date");
            }
            if (e.containsKey("rows")) {
                kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                for (Object pk : e.getJSONArray("rows")) {
                    picked.add(new kd.bos.entity.datamodel.ListSelectedRow(MemStore.plain(pk)));
                }
                returned = picked;
            }
            p.closedCallBack(new ClosedCallBackEvent(view, e.getString("closed"), returned));
        } else if (e.containsKey("beforeClosed")) {
            // {"beforeClosed": true}: the form is about to close
            p.beforeClosed(new kd.bos.form.events.BeforeClosedEvent(view));
        } else if (e.containsKey("upload")) {
            Control c = control(e.getString("upload"), null);
            JSONArray files = e.getJSONArray("files");
            Object[] urls = new Object[files.size()];
            Object[] names = new Object[files.size()];
            List<Map<String, Object>> infos = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                File f = local(files.getString(i));
                try {
                    urls[i] = HostFiles.put(HostFiles.newUrl("upload", f.getName()), Files.readAllBytes(f.toPath()));
                } catch (IOException ex) {
                    throw new IllegalArgumentException("upload file " + f, ex);
                }
                names[i] = f.getName();
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("name", f.getName());
                info.put("url", urls[i]);
                info.put("size", f.length());
                infos.add(info);
            }
            if (c instanceof kd.bos.form.control.AttachmentPanel) {
                ((kd.bos.form.control.AttachmentPanel) c).getAttachmentData().addAll(infos);
            }
            p.beforeUpload(new BeforeUploadEvent(c, infos));
            p.upload(new UploadEvent(c, urls, names));
            p.afterUpload(new UploadEvent(c, urls, names));
        } else if (e.containsKey("custom")) {
            JSONObject c = e.getJSONObject("custom");
            Object args = c.get("eventArgs");
            p.customEvent(new CustomEventArgs(view, c.getString("key"), c.getString("eventName"),
                    args == null || args instanceof String ? (String) args : JSON.toJSONString(args)));
        } else if (e.containsKey("tree")) {
            Control c = control(e.getString("control"), "treeviewap");
            ((TreeNodeClickListener) plugin).treeNodeClick(new TreeNodeEvent(c, e.getString("tree")));
        } else if (e.containsKey("tab")) {
            Control c = control(e.getString("control"), "tabap");
            ((TabSelectListener) plugin).tabSelected(new TabSelectEvent(c, e.getString("tab")));
        } else if (e.containsKey("search")) {
            Control c = control(e.getString("control"), "searchap");
            ((SearchEnterListener) plugin).search(new SearchEnterEvent(c, e.getString("search")));
        } else if (e.containsKey("listRowDoubleClick")) {
            // a double click on the list row of primary key "listRowDoubleClick"
            Object pk = toJava(e.get("listRowDoubleClick"));
            view.setFocusRowPk(pk);
            ((AbstractListPlugin) p).listRowDoubleClick(new kd.bos.list.events.ListRowClickEvent(control("billlistap", null),
                    new kd.bos.entity.datamodel.ListSelectedRow(pk)));
        } else if (e.containsKey("rowDoubleClick")) {
            Control c = control(e.getString("rowDoubleClick"), "entryentity");
            ((RowClickEventListener) plugin).entryRowDoubleClick(new RowClickEvent(c, e.getIntValue("row")));
        } else if (e.containsKey("gridSelect")) {
            JSONArray rows = e.getJSONArray("rows");
            int[] idx = new int[rows.size()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = rows.getIntValue(i);
            }
            ((kd.bos.form.control.EntryGrid) control(e.getString("gridSelect"), null)).selectRows(idx);
        } else if (e.containsKey("mobileSearch")) {
            ((kd.bos.form.control.events.MobileSearchTextChangeListener) plugin).click(
                    new kd.bos.form.control.events.MobileSearchTextChangeEvent(control(e.getString("control"), "seach_input"), e.getString("mobileSearch")));
        } else if (e.containsKey("mobileSearchCancel")) {
            ((kd.bos.form.control.events.MobileSearchCancelListener) plugin).cancel();
        } else if (e.containsKey("f7")) {
            ListShowParameter list = new ListShowParameter();
            Control edit = control(e.getString("f7"), null);
            if (!Host.LISTENERS.getOrDefault(edit, Collections.emptyList()).contains(plugin)) {
                // the platform calls beforeF7Select only on a listener added to the field's control
                Host.print("[f7] " + e.getString("f7") + " has no F7 listener");
            } else {
                BeforeF7SelectEvent f7 = new BeforeF7SelectEvent(edit, new kd.bos.entity.MainEntityType.Prop(e.getString("f7")), list);
                ((BeforeF7SelectListener) plugin).beforeF7Select(f7);
                Host.print("[f7] " + e.getString("f7") + " filters=" + f7.getCustomQFilters() + " list filters="
                        + list.getListFilterParameter().getQFilters() + (f7.isCancel() ? " cancelled" : ""));
            }
        } else if (e.containsKey("filter")) {
            List<QFilter> filters = new ArrayList<>();
            SetFilterEvent ev = new SetFilterEvent(view, filters, new ArrayList<>());
            ((AbstractListPlugin) p).setFilter(ev);
            Host.print("[list] filters " + ev.getQFilters() + " " + ev.getCustomQFilters());
        } else if (e.containsKey("packageData")) {
            for (DynamicObject row : Host.STORE.query(view.getListEntity(), "*", null, null, -1)) {
                ((AbstractListPlugin) p).packageData(new PackageDataEvent(control(e.getString("packageData"), null), row));
            }
        } else if (e.containsKey("filterInit")) {
            // a filter container initialising: "filterInit": its common columns [{"field", "kind" (common, date), "defaults": [...]}]
            List<kd.bos.filter.FilterColumn> columns = new ArrayList<>();
            JSONArray cols = e.getJSONArray("filterInit");
            for (int i = 0; i < cols.size(); i++) {
                JSONObject col = cols.getJSONObject(i);
                kd.bos.filter.FilterColumn c = "date".equals(col.getString("kind")) ? new kd.bos.filter.CommonDateFilterColumn()
                        : new kd.bos.filter.CommonFilterColumn();
                c.setFieldName(col.getString("field"));
                c.setDefaultValues((List<Object>) toJava(col.getJSONArray("defaults") == null ? new JSONArray() : col.getJSONArray("defaults")));
                columns.add(c);
            }
            ((kd.bos.filter.FilterContainer) control(e.getString("control"), "filtercontainerap"))
                    .fireInit(new kd.bos.form.control.events.FilterContainerInitEvent(columns));
        } else if (e.containsKey("filterSearch")) {
            // a search on a filter container: {"common": {"FieldName": [...], "Value": [...]}, "fast", "custom", "scheme": filter
            // rows [{"FieldName": [f], "Compare": [compare type id], "Value": [...]}]}; a kind left out is null
            JSONObject fs = e.getJSONObject("filterSearch");
            Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
            for (String kind : new String[]{"fast", "custom", "scheme"}) {
                values.put(kind + "filter", (List<Map<String, List<Object>>>) toJava(fs.get(kind)));
            }
            ((kd.bos.filter.FilterContainer) control(e.getString("control"), "filtercontainerap"))
                    .fireSearch(new kd.bos.form.control.events.SearchClickEvent(
                            (Map<String, List<Object>>) toJava(fs.get("common")), values, new HostFilterModel()));
        } else if (e.containsKey("showBill")) {
            // a list opening one of its bills: beforeShowBill with the bill's show parameter, whose custom params are printed
            kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
            bill.setFormId(e.getString("showBill"));
            ((AbstractListPlugin) p).beforeShowBill(new kd.bos.list.events.BeforeShowBillFormEvent(view, bill));
            Host.print("[list] show bill " + e.getString("showBill") + " custom params " + Host.text(bill.getCustomParams()));
        } else if (e.containsKey("listData")) {
            // the list's rows as its data provider hands them out ("listData": how many), the provider the plug-in sets in
            // beforeCreateListDataProvider or the platform's own
            kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
            ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            kd.bos.mvc.list.ListDataProvider provider = args.getListDataProvider() == null
                    ? new kd.bos.mvc.list.ListDataProvider() : args.getListDataProvider();
            provider.setHostEntity(view.getListEntity());
            for (DynamicObject row : provider.getData(0, e.getIntValue("listData"))) {
                Host.print("[list] row " + row);
            }
        } else if (e.containsKey("invoke")) {
            // "invoke": a method "pkg.Class.method" of another class (on a new instance when it has a no-argument constructor),
            // called with "args" where "$plugin" is this plug-in
            String target = e.getString("invoke");
            int dot = target.lastIndexOf('.');
            JSONArray raw = e.getJSONArray("args");
            List<Object> args = new ArrayList<>();
            for (int i = 0; raw != null && i < raw.size(); i++) {
                args.add("$plugin".equals(raw.get(i)) ? p : raw.get(i));
            }
            Class<?> cls = Class.forName(target.substring(0, dot));
            Object on = cls;
            try {
                on = cls.getConstructor().newInstance();
            } catch (NoSuchMethodException ex) {
                // a class of static helpers only
            }
            result = call(on, target.substring(dot + 1), args.toArray());
            Host.print("[return] " + Host.text(result));
        } else if (e.containsKey("cache")) {
            // what another part of the page put in its page cache meanwhile
            JSONObject cache = e.getJSONObject("cache");
            for (String k : cache.keySet()) {
                Object v = cache.get(k);
                view.getPageCache().put(k, v == null || v instanceof String ? (String) v : JSON.toJSONString(v));
            }
        } else if (e.containsKey("query")) {
            // a report's search: verifyQuery, and when it passes beforeQuery and setSortAndFilter on "columns" of the result grid
            kd.bos.report.plugin.AbstractReportFormPlugin rp = (kd.bos.report.plugin.AbstractReportFormPlugin) p;
            kd.bos.entity.report.ReportQueryParam q = view.getQueryParam();
            if (!rp.verifyQuery(q)) {
                Host.print("[report] query refused");
                return;
            }
            rp.beforeQuery(q);
            List<kd.bos.report.events.SortAndFilterEvent> columns = new ArrayList<>();
            JSONArray keys = e.getJSONArray("columns");
            for (int i = 0; keys != null && i < keys.size(); i++) {
                columns.add(new kd.bos.report.events.SortAndFilterEvent(false, false));
            }
            rp.setSortAndFilter(columns);
            StringBuilder cols = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                cols.append(i > 0 ? ", " : "").append(keys.getString(i)).append(columns.get(i).getFilter() ? " filter" : "")
                        .append(columns.get(i).getSort() ? " sort" : "");
            }
            StringBuilder items = new StringBuilder();
            for (kd.bos.entity.report.FilterItemInfo f : q.getFilter().getFilterItems()) {
                items.append(items.length() > 0 ? ", " : "").append(f.getPropName()).append('=').append(Host.text(f.getValue()));
            }
            Host.print("[report] query items {" + items + "} filters " + q.getFilter().getQFilters() + " sort=" + q.getSortInfo()
                    + " columns [" + cols + "]");
        } else if (e.containsKey("call")) {
            result = call(p, e.getString("call"), e.getJSONArray("args"));
            Host.print("[return] " + Host.text(result));
        } else {
            throw new IllegalArgumentException("event not known to the runner: " + e);
        }
    }

    private void hyperlink(AbstractFormPlugin p, JSONObject e) {
        String field = e.getString("hyperlink");
        int row = e.getIntValue("row");
        DynamicObject rowData;
        Control src;
        if (plugin instanceof AbstractListPlugin && !e.containsKey("grid")) {
            src = control("billlistap", null);
            Object pk = e.containsKey("pk") ? toJava(e.get("pk")) : null;
            view.setFocusRowPk(pk);
            DynamicObject d = pk == null ? null : Host.STORE.get(view.getListEntity(), pk);
            rowData = d == null ? new DynamicObject(null) : d.copy();
            HyperLinkClickEvent ev = new HyperLinkClickEvent(src, field, row, rowData);
            ((AbstractListPlugin) plugin).billListHyperLinkClick(new HyperLinkClickArgs(src, ev));
            if (plugin instanceof HyperLinkClickListener) {
                ((HyperLinkClickListener) plugin).hyperLinkClick(ev);
            }
            return;
        }
        src = control(e.getString("grid"), "entryentity");
        rowData = view.getModel().getEntryRowEntity(e.getString("grid") == null ? "entryentity" : e.getString("grid"), row);
        ((HyperLinkClickListener) plugin).hyperLinkClick(new HyperLinkClickEvent(src, field, row, rowData));
    }

    // ---- operation plug-ins ----

    private void runOperation(JSONObject sc) {
        AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) plugin;
        String entity = sc.getString("form");
        String key = sc.getString("operation");
        Option option = new Option();
        JSONObject params = sc.getJSONObject("params");
        if (params != null) {
            for (String k : params.keySet()) {
                option.setVariableValue(k, params.getString(k));
            }
        }
        op.setOption(option);
        List<DynamicObject> rows = new ArrayList<>();
        JSONArray pks = sc.getJSONArray("rows");
        for (int i = 0; pks != null && i < pks.size(); i++) {
            DynamicObject d = Host.STORE.get(entity, pks.get(i));
            if (d == null) {
                Host.print("[operation] no " + entity + " #" + pks.get(i));
            } else {
                rows.add(d.copy());
            }
        }
        Host.print("[operation] " + key + " on " + rows.size() + " row(s) of " + entity);
        op.onPreparePropertys(new PreparePropertysEventArgs(new ArrayList<>()));
        AddValidatorsEventArgs va = new AddValidatorsEventArgs(new ArrayList<>());
        op.onAddValidators(va);
        for (AbstractValidator v : va.getValidators()) {
            ExtendedDataEntity[] ext = new ExtendedDataEntity[rows.size()];
            for (int i = 0; i < ext.length; i++) {
                ext[i] = new ExtendedDataEntity(rows.get(i), i);
            }
            v.setContext(entity, key, ext, option);
            v.initializeConfiguration();
            v.initialize();
            v.validate();
            rows.removeIf(r -> v.errors().containsKey(r.getPkValue()));
        }
        if (rows.isEmpty()) {
            Host.print("[operation] " + key + " stopped: no row passed");
            return;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(key, rows);
        op.beforeExecuteOperationTransaction(before);
        if (before.isCancel()) {
            Host.print("[operation] " + key + " cancelled");
            return;
        }
        DynamicObject[] arr = rows.toArray(new DynamicObject[0]);
        op.beginOperationTransaction(new BeginOperationTransactionArgs(key, arr));
        op.endOperationTransaction(new EndOperationTransactionArgs(key, rows));
        op.afterExecuteOperationTransaction(new AfterOperationArgs(key, arr));
        for (DynamicObject d : arr) {
            if ("delete".equals(key)) {
                Host.STORE.delete(entity, d.getPkValue());
            } else {
                Host.STORE.save(d);
            }
        }
    }

    // ---- open API and plain calls ----

    private Object post(String path, Object body) throws ReflectiveOperationException {
        ApiMapping base = plugin.getClass().getAnnotation(ApiMapping.class);
        String prefix = base == null ? "" : base.value();
        for (Method m : plugin.getClass().getMethods()) {
            ApiPostMapping pm = m.getAnnotation(ApiPostMapping.class);
            if (pm != null && path.equals(prefix + pm.value())) {
                Object[] args = new Object[m.getParameterCount()];
                if (args.length > 0) {
                    args[0] = TypeUtils.cast(body instanceof JSON ? body : JSON.toJSON(body), m.getGenericParameterTypes()[0],
                            com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
                }
                Host.print("[api] POST " + path);
                Object r = m.invoke(plugin, args);
                Host.print("[api] response " + Host.text(r instanceof String ? r : JSON.toJSON(r)));
                return r;
            }
        }
        throw new IllegalArgumentException("no @ApiPostMapping for " + path);
    }

    /** calls a method by name, its arguments converted from JSON to its parameter types */
    public static Object call(Object target, String name, Object... rawArgs) throws ReflectiveOperationException {
        List<Object> raw = rawArgs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rawArgs));
        if (raw.size() == 1 && raw.get(0) instanceof JSONArray) {
            raw = new ArrayList<>((JSONArray) raw.get(0));
        } else if (raw.size() == 1 && raw.get(0) == null) {
            raw.clear();
        }
        for (int pass = 0; pass < 2; pass++) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != raw.size() || (pass == 0 && !direct(m, raw))) {
                    continue;
                }
                Type[] types = m.getGenericParameterTypes();
                Object[] args = new Object[types.length];
                try {
                    for (int i = 0; i < types.length; i++) {
                        Object a = raw.get(i);
                        args[i] = a == null || m.getParameterTypes()[i].isInstance(a) ? a
                                : TypeUtils.cast(a, types[i], com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
                    }
                } catch (RuntimeException ex) {
                    continue;
                }
                m.setAccessible(true);
                Host.print("[call] " + c.getSimpleName() + "." + name + "(" + Host.text(args) + ")");
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
            }
        }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + " with " + raw.size() + " argument(s)");
    }

    private static boolean direct(Method m, List<Object> raw) {
        for (int i = 0; i < raw.size(); i++) {
            Class<?> t = m.getParameterTypes()[i];
            Object a = raw.get(i);
            if (a != null && !t.isInstance(a) && !(t.isPrimitive() && a instanceof Number) && !(t == boolean.class && a instanceof Boolean)) {
                return false;
            }
        }
        return true;
    }

    /** a copy of the arguments with each "$.path" string replaced by that path of the previous return */
    private static Object fromLast(Object arg, Object last) {
        if (arg instanceof String && ((String) arg).startsWith("$.")) {
            return com.alibaba.fastjson.JSONPath.eval(JSON.toJSON(last), (String) arg);
        }
        if (arg instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object o : (JSONArray) arg) {
                copy.add(fromLast(o, last));
            }
            return copy;
        }
        if (arg instanceof JSONObject) {
            JSONObject copy = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) arg).entrySet()) {
                copy.put(e.getKey(), fromLast(e.getValue(), last));
            }
            return copy;
        }
        return arg;
    }

    /** JSON values as the platform hands them: objects to maps, arrays to lists, whole numbers to longs */
    public static Object toJava(Object v) {
        if (MemStore.isDate(v)) {
            return DynamicObject.toDate(((JSONObject) v).getString("$date"));
        }
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                m.put(e.getKey(), toJava(e.getValue()));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                l.add(toJava(o));
            }
            return l;
        }
        return MemStore.plain(v);
    }

    private static Map<String, Object> toMap(JSONObject o) {
        @SuppressWarnings("unchecked")
        Map<String, Object> m = o == null ? new LinkedHashMap<>() : (Map<String, Object>) toJava(o);
        return m;
    }

    private void printEnd() {
        if (view != null) {
            Host.print("[end] model " + view.model().getDataEntity());
            if (!((PageCache) view.getPageCache()).values().isEmpty()) {
                Host.print("[end] page cache " + Host.text(((PageCache) view.getPageCache()).values()));
            }
        }
        Host.print("[end] store changes: " + Host.STORE.changes.size());
        if (result != null) {
            Host.print("[end] return " + Host.text(result));
        }
    }
}
