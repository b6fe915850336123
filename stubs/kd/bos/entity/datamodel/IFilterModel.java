// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.datamodel;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.entity.filter.FilterParameter;

public interface IFilterModel {
    FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> a0);
    FilterParameter getFastFilterParameter(List<Map<String, List<Object>>> a0);
    FilterParameter getSchemeFilterParameter(List<Map<String, List<Object>>> a0);
}
