// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.property;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {
    FilterField createFilterField(MainEntityType a0, String a1);
}
