// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.servicehelper.basedata;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** base data an org may use: created by that org, or shared (no creating org); no org gives no filter */
    public static QFilter getBaseDataFilter(String a0, Long a1) {
        return a1 == null ? null : new QFilter("createorg", "=", a1).or(new QFilter("createorg", "is null", null));
    }
}
