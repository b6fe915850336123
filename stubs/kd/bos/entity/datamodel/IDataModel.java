// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.entity.datamodel;

import java.util.*;
import java.math.*;
import java.io.*;
import java.util.function.*;
import java.util.concurrent.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    int[] batchCreateNewEntryRow(String a0, int a1);
    void beginInit();
    int createNewEntryRow(String a0);
    void deleteEntryData(String a0);
    void deleteEntryRow(String a0, int a1);
    void deleteEntryRows(String a0, int[] a1);
    void endInit();
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean a0);
    MainEntityType getDataEntityType();
    int getEntryCurrentRowIndex(String a0);
    DynamicObjectCollection getEntryEntity(String a0);
    int getEntryRowCount(String a0);
    DynamicObject getEntryRowEntity(String a0, int a1);
    Object getValue(String a0);
    Object getValue(String a0, int a1);
    void putContextVariable(String a0, boolean a1);
    void setDataChanged(boolean a0);
    void setValue(String a0, Object a1);
    void setValue(String a0, Object a1, int a2);
    void updateCache();
}
