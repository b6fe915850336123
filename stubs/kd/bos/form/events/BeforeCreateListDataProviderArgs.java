// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.form.events;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {
    private Object fListDataProvider;
    public ListDataProvider getListDataProvider() { return (ListDataProvider) fListDataProvider; }
    public void setListDataProvider(ListDataProvider a0) { this.fListDataProvider = a0; kd.host.Host.call(this, "setListDataProvider", a0); }
}
